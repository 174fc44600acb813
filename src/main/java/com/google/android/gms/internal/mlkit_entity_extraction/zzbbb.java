/*
 * Record with two int fields that answers the numbered dispatch in zzb. Depending on the operation
 * it returns byte 1, a three-entry table for zzac, a new instance, a zzbba builder, the shared
 * zzb, or a zzbrm created lazily in zze.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbb extends zzbrs implements zzbth {
  private static volatile zzbto zze;
  static final zzbbb zzb = new zzbbb();
  private int zzf;
  private int zzg;

  static {
    zzbrs.zzaf(zzbbb.class, zzb);
  }

  private zzbbb() {
  }

  @Override
  protected final Object zzb(int operation, Object argument, Object extra) {
    switch (operation - 1) {
      case 0:
        // This class keeps no initialization field, so case 0 returns 1 on every call.
        return (byte) 1;
      case 2:
        {
          Object[] objects = new Object[] {"", "", zzbam.zza};
          return zzac(zzb, "", objects);
        }
      case 3:
        return new zzbbb();
      case 4:
        return new zzbba(null);
      case 5:
        return zzb;
      case 6:
        {
          // Double-checked lazy creation of the shared parser.
          zzbto cached = zzbbb.zze;
          if (cached == null) {
            synchronized (zzbbb.class) {
              cached = zzbbb.zze;
              if (cached == null) {
                cached = new zzbrm(zzb);
                zzbbb.zze = cached;
              }
            }
          }
          return cached;
        }
      default:
        return null;
    }
  }
}
