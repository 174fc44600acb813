package com.google.android.gms.internal.mlkit_entity_extraction;

/**
 * Builder over zzbbn: each setter calls zzA() first, writes into zza through zzbbn's static
 * helpers, and returns this so calls can be chained.
 */
public final class zzbbm extends zzbrl implements zzbth {
  private zzbbm() {
    super(zzbbn.zzb);
  }

  public final zzbbm zza(long value) {
    zzA();
    zzbbn.access$14000((zzbbn) zza, value);
    return this;
  }

  public final zzbbm zzb(int value) {
    zzA();
    zzbbn.access$15400((zzbbn) zza, value);
    return this;
  }

  zzbbm(zzatz marker) {
    super(zzbbn.zzb);
  }
}
