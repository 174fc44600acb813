/*
 * Builds zzbct messages: zza sets zzg and zzb sets zzh through zzbct's access methods, each
 * calling zzA() first and returning this.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcs extends zzbrl implements zzbth {
    zzbcs(zzatz unused) {
        super(zzbct.zzb);
    }

    private zzbcs() {
        super(zzbct.zzb);
    }

    public final zzbcs zza(boolean value) {
        this.zzA();
        zzbct.access$14000((zzbct) this.zza, value);
        return this;
    }

    public final zzbcs zzb(boolean value) {
        this.zzA();
        zzbct.access$15400((zzbct) this.zza, value);
        return this;
    }
}
