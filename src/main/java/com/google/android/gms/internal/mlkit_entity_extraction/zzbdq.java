/*
 * Message type with two int fields and one String field. Its field table holds only string
 * entries, and its parser is cached in the volatile zze once the first request 7 creates it.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbdq extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbdq zzb;
   private int zzf;
   private int zzg;
   private int zzi;
   private String zzh;

   private zzbdq() {
      // The String field is set at construction, so a fresh instance holds no null there until
      // some other code changes it.
      this.zzh = "";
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
         objects = new Object[]{"", "", "", ""};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbdq();
      case 4:
         return new zzbdp(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         if ((parser = zze) == null) {
            synchronized(zzbdq.class) {
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbdq.class, zzb = new zzbdq());
   }
}
