/*
 * Message type with four int fields and one float, answering zzb requests like its sibling types.
 * Its field table passes zzbdb.zza between string entries, and the parser is created once on first
 * demand and cached in zze.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbdc extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbdc zzb;
   private int zzf;
   private int zzg;
   private float zzh;
   private int zzi;
   private int zzj;

   private zzbdc() {
   }

   @Override
   protected final Object zzb(int method, Object firstArg, Object secondArg) {
      Object[] objects;
      switch(method - 1) {
      case 0:
         return (byte)1;
      case 1:
      // Request 2 and any number outside 1 to 7, including 0 and negatives, fall through to this
      // branch and return null.
      default:
         return null;
      case 2:
         objects = new Object[]{"", "", zzbdb.zza, "", "", ""};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbdc();
      case 4:
         return new zzbda(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         if ((parser = zze) == null) {
            synchronized(zzbdc.class) {
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbdc.class, zzb = new zzbdc());
   }
}
