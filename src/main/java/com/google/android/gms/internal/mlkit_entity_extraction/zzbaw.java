/*
 * Accepts only 0, 1 and 2 and returns false otherwise; zzbax lists this zza third among its four
 * validators.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

final class zzbaw implements zzbrw {
    static final zzbrw zza = new zzbaw();

    private zzbaw() {
    }

    @Override
    public final boolean zza(int value) {
        switch (value) {
            case 0:
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }
}
