/*
 * Message type with three zzbsc fields and no int, each filled at construction. Its field table
 * pairs an entry with zzbdv.class three times, tying each field to the zzbdv message type.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbed extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbed zzb;
   private zzbsc zzf;
   private zzbsc zzg;
   private zzbsc zzh;

   private zzbed() {
      // All three fields are set before the object is returned, so the default instance and
      // request-4 instances never start with any of them null.
      this.zzf = zzbrs.zzY();
      this.zzg = zzbrs.zzY();
      this.zzh = zzbrs.zzY();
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
         objects = new Object[]{"", zzbdv.class, "", zzbdv.class, "", zzbdv.class};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbed();
      case 4:
         return new zzbec(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         if ((parser = zze) == null) {
            synchronized(zzbed.class) {
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbed.class, zzb = new zzbed());
   }
}
