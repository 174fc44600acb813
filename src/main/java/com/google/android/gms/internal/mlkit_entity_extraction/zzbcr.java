/*
 * Starts from zzbcu.zzb and fills it from other builders: each setter calls zzA(), takes zzx()
 * from its argument, casts it to zzbct or zzbcq and hands it to a zzbcu access method.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcr extends zzbrl implements zzbth {
    zzbcr(zzatz unused) {
        super(zzbcu.zzb);
    }

    private zzbcr() {
        super(zzbcu.zzb);
    }

    public final zzbcr zza(zzbcs builder) {
        this.zzA();
        zzbcu.access$14000((zzbcu) this.zza, (zzbct) builder.zzx());
        return this;
    }

    public final zzbcr zzb(zzbcn builder) {
        this.zzA();
        zzbcu.access$7700((zzbcu) this.zza, (zzbcq) builder.zzx());
        return this;
    }
}
