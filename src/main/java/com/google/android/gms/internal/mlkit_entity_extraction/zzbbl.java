/*
 * Record with two ints and a float, answering the same numbered dispatch in zzb. Case 2 describes
 * the fields to zzac, with zzbbk.zza in the table, and case 6 builds one zzbrm over zzb.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbl extends zzbrs implements zzbth {
  private static volatile zzbto zze;
  static final zzbbl zzb = new zzbbl();
  private int zzf;
  private int zzg;
  private float zzh;

  static {
    zzbrs.zzaf(zzbbl.class, zzb);
  }

  private zzbbl() {
  }

  @Override
  protected final Object zzb(int operation, Object argument, Object extra) {
    // Operation 1 maps to case 0 and operation 7 to case 6. Operation 2 and unknown numbers return
    // null.
    switch (operation - 1) {
      case 0:
        return (byte) 1;
      case 2:
        {
          Object[] objects = new Object[] {"", "", zzbbk.zza, ""};
          return zzac(zzb, "", objects);
        }
      case 3:
        return new zzbbl();
      case 4:
        return new zzbbj(null);
      case 5:
        return zzb;
      case 6:
        {
          // Double-checked lazy creation of the shared parser.
          zzbto cached = zzbbl.zze;
          if (cached == null) {
            synchronized (zzbbl.class) {
              cached = zzbbl.zze;
              if (cached == null) {
                cached = new zzbrm(zzb);
                zzbbl.zze = cached;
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
