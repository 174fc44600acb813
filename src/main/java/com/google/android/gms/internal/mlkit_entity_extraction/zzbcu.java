/*
 * Message type holding a zzbcq, two zzbct values and a boolean, with a bitmask in zzf that records
 * which fields were set. The static setters write a field and set its bit, and zzb answers
 * numbered requests with the shared default instance, a fresh instance, a fresh zzbcr or a lazily
 * built zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcu extends zzbrs implements zzbth {
   private static volatile zzbto zze;
   static final zzbcu zzb;
   int zzf;
   zzbcq zzg;
   zzbct zzh;
   private zzbct zzi;
   private boolean zzj;

   // Sets zzg and marks it as present in zzf.
   static void access$7700(zzbcu message, zzbcq value) {
      // getClass throws NullPointerException on a null value before any field or bit changes, so a
      // failed call leaves the message as it was.
      value.getClass();
      message.zzg = value;
      message.zzf |= 1;
   }

   // Sets zzh and marks it as present in zzf.
   static void access$14000(zzbcu message, zzbct value) {
      value.getClass();
      message.zzh = value;
      // Bit 2 is separate from bit 1, so calling both setters leaves zzf at 3 whatever the order.
      message.zzf |= 2;
   }

   private zzbcu() {
   }

   public static zzbcr zza() {
      return (zzbcr)zzb.zzO();
   }

   @Override
   protected final Object zzb(int method, Object firstArg, Object secondArg) {
      Object[] objects;
      // Requests are numbered from 1, so method 7 reaches case 6 and returns the parser, while
      // method 1 reaches case 0.
      switch(method - 1) {
      case 0:
         return (byte)1;
      case 1:
      default:
         return null;
      case 2:
         objects = new Object[]{"", "", "", "", ""};
         return zzac(zzb, "", objects);
      case 3:
         return new zzbcu();
      case 4:
         return new zzbcr(null);
      case 5:
         return zzb;
      case 6:
         zzbto parser;
         if ((parser = zze) == null) {
            synchronized(zzbcu.class) {
               if ((parser = zze) == null) {
                  parser = (zze = new zzbrm(zzb));
               }
            }
         }

         return parser;
      }
   }

   static {
      zzbrs.zzaf(zzbcu.class, zzb = new zzbcu());
   }
}
