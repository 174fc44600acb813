/*
 * A stateless int checker exposed as its single instance zza, answering whether a number is in its
 * accepted set.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

final class zzbg implements zzbrw {
    static final zzbrw zza = new zzbg();

    // Accepts only the enum numbers 0 and 1.
    @Override
    public final boolean zza(int number) {
        switch (number) {
            default:
                // Everything else, for example 2 or -1, returns false.
                return false;
            case 0:
            case 1:
                break;
        }
        return true;
    }

    private zzbg() {
    }
}
