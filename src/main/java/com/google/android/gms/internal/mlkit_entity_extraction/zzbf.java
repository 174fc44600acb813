/*
 * Accepts only the numbers 0 and 1: zza(1) returns true, while zza(2) or zza(-1) falls to the
 * default branch and returns false.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

final class zzbf implements zzbrw {
    static final zzbrw zza = new zzbf();


    private zzbf() {
    }


    @Override
    public final boolean zza(int number) {
        switch (number) {
            default:
                return false;

            case 0:
            case 1: {
                return true;
            }
        }
    }
}
