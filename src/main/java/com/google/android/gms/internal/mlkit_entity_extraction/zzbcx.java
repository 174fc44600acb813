/*
 * Message type with three int fields, built only through zzb's numbered requests or the static
 * default. Request 3 builds its field table from an array that lists zzbcw.zza and zzbam.zza among
 * string entries, and request 7 returns one zzbrm shared by all callers.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcx extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbcx zzb;
   private int zzf;
   private int zzg;
   private int zzh;

   private zzbcx() {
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
         objects = new Object[]{"", "", zzbcw.zza, "", zzbam.zza};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbcx();
      case 4:
         return new zzbcv(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         // The volatile read skips the lock once zze is set. The second check inside the lock
         // stops two racing threads from each building their own zzbrm.
         if ((parser = zze) == null) {
            synchronized(zzbcx.class) {
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbcx.class, zzb = new zzbcx());
   }
}
