package com.google.android.gms.internal.mlkit_entity_extraction;

/**
 * Stateless check shared through the single instance in zza, and named in zzbef's field table. Any
 * int other than 0, 1 or 2 is rejected, negatives included, so 3 or -1 both give false.
 */
final class zzbdr implements zzbrw {
   static final zzbrw zza = new zzbdr();

   private zzbdr() {
   }

   // Accepts only the values 0, 1 and 2.
   @Override
   public final boolean zza(int number) {
      boolean accepted;
      switch(number) {
      case 0:
      case 1:
      case 2:
         accepted = true;
         break;
      default:
         accepted = false;
      }

      return accepted;
   }
}
