/*
 * Record with an int, a nested zzbgz and another int. zzb hands out byte 1, its table, new
 * instances, zzbbh builders, the shared zzb, and a zzbrm created lazily in zze.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbi extends zzbrs implements zzbth {
  private static volatile zzbto zze;
  /**
   * Built before the static block passes it to zzaf. Case 5 returns it, and case 6 wraps it in the
   * zzbrm.
   */
  static final zzbbi zzb = new zzbbi();
  private int zzf;
  private zzbgz zzg;
  private int zzh;

  static {
    zzbrs.zzaf(zzbbi.class, zzb);
  }

  private zzbbi() {
  }

  @Override
  protected final Object zzb(int operation, Object argument, Object extra) {
    switch (operation - 1) {
      case 0:
        return (byte) 1;
      case 2:
        {
          Object[] objects = new Object[] {"", "", "", zzbam.zza};
          return zzac(zzb, "", objects);
        }
      case 3:
        return new zzbbi();
      case 4:
        return new zzbbh(null);
      case 5:
        return zzb;
      case 6:
        {
          // Double-checked lazy creation of the shared parser.
          zzbto cached = zzbbi.zze;
          if (cached == null) {
            synchronized (zzbbi.class) {
              cached = zzbbi.zze;
              if (cached == null) {
                cached = new zzbrm(zzb);
                zzbbi.zze = cached;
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
