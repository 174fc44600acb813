/*
 * Message type with an int, a zzbbn, a zzblw, a zzbbe and two zzbry fields. The default instance
 * is held in zzf and the cached parser in zzg, not in zzb and zze as in the sibling types. Its
 * field table passes zzbdf.zza and zzbdg.zza.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbdi extends zzbrs implements zzbth {
   private static volatile zzbto zzg;
   /**
    * Two fixed zzbrz helpers, a zzbdd and a zzbde, shared by every instance because they are
    * static and final.
    */
   private static final zzbrz zzb = new zzbdd();
   private static final zzbrz zze = new zzbde();
   static final zzbdi zzf;
   private int zzh;
   private zzbbn zzi;
   private zzblw zzj;
   private zzbbe zzm;
   private zzbry zzk;
   private zzbry zzl;

   private zzbdi() {
      // Both zzbry fields are filled from zzbrs.zzW() at construction, before any request can read
      // them.
      this.zzk = zzbrs.zzW();
      this.zzl = zzbrs.zzW();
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
         objects = new Object[]{"", "", "", "", zzbdf.zza, "", zzbdg.zza, ""};
         return zzac(zzf, "", objects);
      case 3:
         return new zzbdi();
      case 4:
         return new zzbdh(null);
      case 5:
         return zzf;
      case 6:
         zzbto parser;
         if ((parser = zzg) == null) {
            synchronized(zzbdi.class) {
               if ((parser = zzg) == null) {
                  parser = (zzg = new zzbrm(zzf));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbdi.class, zzf = new zzbdi());
   }
}
