/*
 * Record holding a nested zzbgq in zzg plus three ints. zzb returns byte 1, its table, new
 * instances, zzbbf builders, the shared zzb, or a zzbrm created once and kept in the volatile zze.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbg extends zzbrs implements zzbth {
  private static volatile zzbto zze;
  static final zzbbg zzb = new zzbbg();
  private int zzf;
  private zzbgq zzg;
  private int zzh;
  private int zzi;

  static {
    zzbrs.zzaf(zzbbg.class, zzb);
  }

  private zzbbg() {
  }

  @Override
  protected final Object zzb(int operation, Object argument, Object extra) {
    switch (operation - 1) {
      case 0:
        return (byte) 1;
      case 2:
        {
          // The table gives zzbjj.zza and zzbam.zza to zzac among its string entries, so removing
          // or moving an entry changes the array zzac reads.
          Object[] objects = new Object[] {"", "", "", zzbjj.zza, "", zzbam.zza};
          return zzac(zzb, "", objects);
        }
      case 3:
        return new zzbbg();
      case 4:
        return new zzbbf(null);
      case 5:
        return zzb;
      case 6:
        {
          // Double-checked lazy creation of the shared parser.
          zzbto cached = zzbbg.zze;
          if (cached == null) {
            synchronized (zzbbg.class) {
              cached = zzbbg.zze;
              if (cached == null) {
                cached = new zzbrm(zzb);
                zzbbg.zze = cached;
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
