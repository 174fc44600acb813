/*
 * Record with a long and six ints behind the bit set zzf. zzb answers the numbered dispatch: its
 * table for zzac includes zzbbp.zza and zzbbd.zza, case 4 returns zzbbo builders, and case 6
 * caches one zzbrm over zzb in zze.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbq extends zzbrs implements zzbth {
  private static volatile zzbto zze;
  static final zzbbq zzb = new zzbbq();
  private int zzf;
  private long zzg;
  private int zzh;
  private int zzi;
  private int zzj;
  private int zzk;
  private int zzl;
  private int zzm;

  static {
    zzbrs.zzaf(zzbbq.class, zzb);
  }

  private zzbbq() {
  }

  @Override
  protected final Object zzb(int operation, Object argument, Object extra) {
    switch (operation - 1) {
      case 0:
        return (byte) 1;
      case 2:
        {
          Object[] objects = new Object[] {"", "", "", zzbbp.zza, "", zzbbd.zza, "", "", "", ""};
          return zzac(zzb, "", objects);
        }
      case 3:
        return new zzbbq();
      case 4:
        return new zzbbo(null);
      case 5:
        return zzb;
      case 6:
        {
          // Double-checked lazy creation of the shared parser.
          zzbto cached = zzbbq.zze;
          // Once zzbrm is cached, later calls return it without locking. Only the first calls
          // compete for the class lock, and the recheck inside it lets just one object be stored.
          if (cached == null) {
            synchronized (zzbbq.class) {
              cached = zzbbq.zze;
              if (cached == null) {
                cached = new zzbrm(zzb);
                zzbbq.zze = cached;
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
