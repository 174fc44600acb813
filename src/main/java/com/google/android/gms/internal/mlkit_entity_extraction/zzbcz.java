/*
 * Message type with three int fields whose zzb method maps request numbers to actions: the default
 * instance, a new zzbcz, a new zzbcy, or a field table naming zzbjj.zza and zzbam.zza.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcz extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbcz zzb;
   private int zzf;
   private int zzg;
   private int zzh;

   private zzbcz() {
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
         objects = new Object[]{"", "", zzbjj.zza, "", zzbam.zza};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbcz();
      case 4:
         return new zzbcy(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         if ((parser = zze) == null) {
            synchronized(zzbcz.class) {
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      // zzb is assigned inside the argument expression, so it already holds the default instance
      // when zzaf receives the class, and later requests 6 and 7 can rely on it.
      zzbrs.zzaf(zzbcz.class, zzb = new zzbcz());
   }
}
