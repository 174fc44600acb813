/*
 * Message type with six int fields after zzf, whose field table holds seven string entries and no
 * other objects. zzb returns the default instance, a new zzbeb or zzbea, or a parser cached in
 * zze.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbeb extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbeb zzb;
   private int zzf;
   private int zzg;
   private int zzh;
   private int zzi;
   private int zzj;
   private int zzk;
   private int zzl;

   private zzbeb() {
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
         objects = new Object[]{"", "", "", "", "", "", ""};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbeb();
      case 4:
         return new zzbea(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         if ((parser = zze) == null) {
            synchronized(zzbeb.class) {
               // Only the first thread to find zze null inside the lock creates the zzbrm, so
               // every caller gets one shared parser.
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbeb.class, zzb = new zzbeb());
   }
}
