/*
 * Message type with an int and a String field. zzbed names it three times in its table, and its
 * own zzb requests follow the same numbering as the other message types here.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbdv extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbdv zzb;
   private int zzf;
   private int zzh;
   private String zzg;

   private zzbdv() {
      // The String starts non-null at construction, so the default instance registered in the
      // static block has it set.
      this.zzg = "";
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
         objects = new Object[]{"", "", ""};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbdv();
      case 4:
         return new zzbdu(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         if ((parser = zze) == null) {
            synchronized(zzbdv.class) {
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbdv.class, zzb = new zzbdv());
   }
}
