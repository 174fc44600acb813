/*
 * Message type with an int, a boolean and a String, built through zzazj. Its fields are
 * package-private so that builder can write them directly, and zzb serves the runtime's numbered
 * requests.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzazk extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzazk zzb = new zzazk();
    /**
     * Presence mask kept by zzazj: bit 1 goes with zzg, 2 with zzh and 4 with zzi, so setting zzh
     * and zzi gives 2 | 4 = 6.
     */
    int zzf;
    int zzg;
    boolean zzh;
    String zzi = "";

    static {
        zzbrs.zzaf(zzazk.class, zzb);
    }

    private zzazk() {}

    /**
     * Obtains a builder from the default instance via zzO and casts it to zzazj, the type that
     * case 4 of zzb creates.
     */
    public static zzazj zza() {
        return (zzazj) zzb.zzO();
    }

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    Object[] objects = {"", "", zzbco.zza, "", ""};
                    return zzac(zzb,
                            "",
                            objects);
                }
            case 3:
                return new zzazk();
            case 4:
                return new zzazj(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzazk.zze;
                    if (cached == null) {
                        synchronized (zzazk.class) {
                            cached = zzazk.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzazk.zze = cached;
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
