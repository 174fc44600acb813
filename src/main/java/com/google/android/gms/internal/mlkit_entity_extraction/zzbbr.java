package com.google.android.gms.internal.mlkit_entity_extraction;

/**
 * Builder over zzbbs: each setter calls zzA() before writing a boolean, a string or an int into
 * zza through zzbbs's static helpers, then returns this.
 */
public final class zzbbr extends zzbrl implements zzbth {
  zzbbr(zzatz marker) {
    super(zzbbs.zzb);
  }

  private zzbbr() {
    super(zzbbs.zzb);
  }

  public final zzbbr zza(boolean value) {
    zzA();
    zzbbs.access$15400((zzbbs) zza, value);
    return this;
  }

  public final zzbbr zzb(String value) {
    zzA();
    zzbbs.access$7700((zzbbs) zza, value);
    return this;
  }

  public final zzbbr zzc(int value) {
    zzA();
    zzbbs.access$17300((zzbbs) zza, 7);
    return this;
  }
}
