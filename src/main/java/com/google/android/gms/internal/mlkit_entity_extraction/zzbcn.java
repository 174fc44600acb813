/*
 * Builds zzbcq messages: each of the six setters calls zzA(), forwards the value to one zzbcq
 * access method and returns this for chaining.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcn extends zzbrl implements zzbth {
    private zzbcn() {
        super(zzbcq.zzb);
    }

    public final zzbcn zza(String value) {
        this.zzA();
        zzbcq.access$15400((zzbcq) this.zza, value);
        return this;
    }

    public final zzbcn zzb(String value) {
        this.zzA();
        zzbcq.access$7700((zzbcq) this.zza, value);
        return this;
    }

    public final zzbcn zzc(long value) {
        this.zzA();
        zzbcq.access$21100((zzbcq) this.zza, value);
        return this;
    }

    public final zzbcn zzd(String value) {
        this.zzA();
        zzbcq.access$14000((zzbcq) this.zza, value);
        return this;
    }

    public final zzbcn zze(String value) {
        this.zzA();
        zzbcq.access$20300((zzbcq) this.zza, value);
        return this;
    }

    /**
     * The stored number is one less than the argument: zzf(3) leaves zzl at 2 and zzf(0) leaves
     * -1.
     */
    public final zzbcn zzf(int value) {
        this.zzA();
        zzbcq.access$21700((zzbcq) this.zza, value);
        return this;
    }

    /**
     * The argument is ignored; zzbcq's zzb creates builders through this constructor, passing
     * null.
     */
    zzbcn(zzatz unused) {
        super(zzbcq.zzb);
    }
}
