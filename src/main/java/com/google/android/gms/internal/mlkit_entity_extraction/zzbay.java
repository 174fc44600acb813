/*
 * Builds a zzbaz starting from zzbaz.zze. Each setter calls zzA first, writes into zza cast to
 * zzbaz through an access$ method and returns this for chaining, while zze only reads and skips
 * zzA.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbay extends zzbrn implements zzbth {

    /**
     * The argument is ignored; both constructors pass zzbaz.zze to zzbrn.
     */
    zzbay(zzatz unused) {
        super(zzbaz.zze);
    }

    private zzbay() {
        super(zzbaz.zze);
    }

    public final zzbay zza(zzazj builder) {
        zzA();
        // The zzx() result is cast to zzazk, so an object of another type throws
        // ClassCastException here.
        zzbaz.access$17300((zzbaz) zza, (zzazk) builder.zzx());
        return this;
    }

    public final zzbay zzb(zzbbr builder) {
        zzA();
        zzbaz.access$15400((zzbaz) zza, (zzbbs) builder.zzx());
        return this;
    }

    public final zzbay zzc(zzbci builder) {
        zzA();
        zzbaz.access$14000((zzbaz) zza, (zzbcm) builder.zzx());
        return this;
    }

    public final zzbay zzd(zzbkn builder) {
        zzA();
        zzbaz.access$7700((zzbaz) zza, (zzbko) builder.zzx());
        return this;
    }

    public final zzbko zze() {
        return ((zzbaz) zza).zze();
    }

    public final zzbay zzf(int i) {
        zzA();
        zzbaz.access$21700((zzbaz) zza, i);
        return this;
    }

    public final zzbay zzg(int i) {
        zzA();
        zzbaz.access$21100((zzbaz) zza, i);
        return this;
    }

}
