/*
 * Message type with two int fields and a zzbsc field whose field table names zzbdt.class, linking
 * it to the zzbdt message type. Instances come only from request 4 or the static default, since
 * the constructor is private.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbdm extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbdm zzb;
   private int zzf;
   private int zzh;
   private zzbsc zzg;

   private zzbdm() {
      // zzg is filled from zzbrs.zzY() when the object is built, so every instance, the default
      // one included, starts with it set.
      this.zzg = zzbrs.zzY();
   }

   @Override
   protected final Object zzb(int method, Object firstArg, Object secondArg) {
      Object[] objects;
      switch(method - 1) {
      case 0:
         return (byte)1;
      case 1:
      default:
         return null;
      case 2:
         objects = new Object[]{"", "", zzbdt.class, ""};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbdm();
      case 4:
         return new zzbdl(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         if ((parser = zze) == null) {
            synchronized(zzbdm.class) {
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbdm.class, zzb = new zzbdm());
   }
}
