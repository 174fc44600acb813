/*
 * Record of four ints and a boolean. zzb dispatches on operation minus one to return byte 1, a
 * table holding zzbbd.zza for zzac, a new zzbbe, a zzbbc builder, the shared zzb, or the zzbrm
 * cached in zze.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbe extends zzbrs implements zzbth {
  private static volatile zzbto zze;
  static final zzbbe zzb = new zzbbe();
  private int zzf;
  private int zzg;
  private int zzh;
  private int zzi;
  private boolean zzj;

  static {
    zzbrs.zzaf(zzbbe.class, zzb);
  }

  private zzbbe() {
  }

  @Override
  protected final Object zzb(int operation, Object argument, Object extra) {
    switch (operation - 1) {
      case 0:
        return (byte) 1;
      case 2:
        {
          Object[] objects = new Object[] {"", "", zzbbd.zza, "", "", ""};
          return zzac(zzb, "", objects);
        }
      case 3:
        return new zzbbe();
      case 4:
        return new zzbbc(null);
      case 5:
        return zzb;
      case 6:
        {
          // Double-checked lazy creation of the shared parser.
          zzbto cached = zzbbe.zze;
          // The first, unlocked read skips the lock once zze is set. The second read, inside the
          // lock, stops two threads from each installing their own zzbrm.
          if (cached == null) {
            synchronized (zzbbe.class) {
              cached = zzbbe.zze;
              if (cached == null) {
                cached = new zzbrm(zzb);
                zzbbe.zze = cached;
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
