/*
 * Builder for zzazk: each setter calls zzA(), writes into the message held in zza, sets that
 * field's bit in zzf and returns this for chaining.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzazj extends zzbrl implements zzbth {
    zzazj(zzatz marker) {
        super(zzazk.zzb);
    }

    private zzazj() {
        super(zzazk.zzb);
    }

    public final zzazj zza(boolean value) {
        zzA();
        zzazk message = (zzazk) zza;
        message.zzf |= 2;
        message.zzh = value;
        return this;
    }

    public final zzazj zzb(String value) {
        zzA();
        zzazk message = (zzazk) zza;
        // A null value throws NullPointerException here, before the bit or the field changes.
        value.getClass();
        message.zzf |= 4;
        message.zzi = value;
        return this;
    }

    // Always stores 6; the argument is not used.
    public final zzazj zzc(int value) {
        zzA();
        zzazk message = (zzazk) zza;
        message.zzg = 6;
        message.zzf |= 1;
        return this;
    }
}
