/*
 * Builds zzbcm messages: each setter calls zzA() before changing the message held in zza, then
 * returns this so calls can chain. zzd takes zzx() from a zzbcr builder and stores it as the
 * nested zzbcu.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbci extends zzbrl implements zzbth {
    zzbci(zzatz unused) {
        super(zzbcm.zzb);
    }

    private zzbci() {
        super(zzbcm.zzb);
    }

    public final zzbci zza(Iterable iterable) {
        zzA();
        zzbcm.access$15400((zzbcm) zza, iterable);
        return this;
    }

    public final zzbci zzb(zzbcl value) {
        zzA();
        zzbcm.access$14000((zzbcm) zza, value);
        return this;
    }

    /**
     * Sets bit 0x8 and zzj directly, doing the same as zzbcm.access$20300.
     */
    public final zzbci zzc(long value) {
        zzA();
        zzbcm message = (zzbcm) zza;
        message.zzf |= 0x8;
        message.zzj = value;
        return this;
    }

    public final zzbci zzd(zzbcr builder) {
        zzA();
        zzbcm.access$7700((zzbcm) zza, (zzbcu) builder.zzx());
        return this;
    }
}
