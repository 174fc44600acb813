/*
 * Record with an int bit set zzf, a long, several ints and booleans, and a field set from zzY().
 * zza() starts a zzbbm builder, whose setters reach the two access$ helpers below, while zzb
 * handles the numbered dispatch shared with the other records.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbn extends zzbrs implements zzbth {
  private static volatile zzbto zze;
  static final zzbbn zzb = new zzbbn();
  int zzf;
  long zzg;
  int zzh;
  private boolean zzi;
  private boolean zzj;
  private boolean zzk;
  private boolean zzl;
  private int zzm;
  private boolean zzo;
  private boolean zzp;
  private zzbsc zzn = zzY();

  static {
    zzbrs.zzaf(zzbbn.class, zzb);
  }

  private zzbbn() {
  }

  public static zzbbm zza() {
    return (zzbbm) zzb.zzO();
  }

  @Override
  protected final Object zzb(int operation, Object argument, Object extra) {
    switch (operation - 1) {
      case 0:
        return (byte) 1;
      case 2:
        {
          Object[] objects = new Object[] {"", "", "", zzbam.zza, "", "", "", "", "", "",
              zzbjm.class, "", ""};
          return zzac(zzb, "", objects);
        }
      case 3:
        return new zzbbn();
      case 4:
        return new zzbbm(null);
      case 5:
        return zzb;
      case 6:
        {
          // Double-checked lazy creation of the shared parser.
          zzbto cached = zzbbn.zze;
          if (cached == null) {
            synchronized (zzbbn.class) {
              cached = zzbbn.zze;
              if (cached == null) {
                cached = new zzbrm(zzb);
                zzbbn.zze = cached;
              }
            }
          }
          return cached;
        }
      default:
        return null;
    }
  }

  /**
   * Sets bit 1 of zzf to mark zzg as present, then stores the long unchanged.
   */
  static void access$14000(zzbbn message, long value) {
    message.zzf |= 1;
    message.zzg = value;
  }

  static void access$15400(zzbbn message, int value) {
    // Stores one less than the argument and sets bit 2. For example, zzbbm.zzb(1) leaves zzh at 0
    // with bit 2 set, so a set field holding 0 can be told apart from an unset one.
    message.zzh = value - 1;
    message.zzf |= 2;
  }
}
