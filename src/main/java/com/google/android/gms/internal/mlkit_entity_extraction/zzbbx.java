/*
 * Supplies one shared int check, zza, that zzbbz lists in the object array it passes to zzac.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

final class zzbbx
        implements zzbrw {
    private zzbbx() {
    }

    // Accepts only the values 0 and 1.
    @Override
    public final boolean zza(int i)
    {
        switch (i) {
            case 0:
            case 1:
                return true;
            default:
                return false;
        }
    }

    static final zzbrw zza = new zzbbx();
}
