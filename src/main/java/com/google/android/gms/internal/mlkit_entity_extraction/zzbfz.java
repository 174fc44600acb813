/*
 * A stateless int checker shared through its single instance zza; zzbga places it in the objects
 * array that its zzb builds.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

final class zzbfz implements zzbrw {
    static final zzbrw zza = new zzbfz();

    // Accepts only the enum numbers 0 to 2.
    @Override
    public final boolean zza(int number) {
        switch (number) {
            // Any other value, such as 3 or -1, returns false.
            default:
                return false;
            case 0:
            case 1:
            case 2:
                break;
        }
        return true;
    }

    private zzbfz() {
    }
}
