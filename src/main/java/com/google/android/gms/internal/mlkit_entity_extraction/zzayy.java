/*
 * Message type holding a zzbgq reference and an int beside zzf, managed through its zzb switch:
 * field info, new instances, zzayx builders, the class-load default instance and one cached zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzayy extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzayy zzb = new zzayy();
    private int zzf;
    /**
     * Starts null in every instance, including the default one, since nothing here assigns it.
     */
    private zzbgq zzg;
    private int zzh;

    static {
        zzbrs.zzaf(zzayy.class, zzb);
    }

    private zzayy() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        // Operation 6 lands on case 5 and returns the very default instance that zzaf received,
        // not a new one.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    // Each request builds a new array; zzbam.zza travels with the descriptor
                    // entries into zzac.
                    Object[] objects = {"", "", "", zzbam.zza};
                    return zzac(zzb, "", objects);
                }
            case 3:
                return new zzayy();
            case 4:
                return new zzayx(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzayy.zze;
                    if (cached == null) {
                        synchronized (zzayy.class) {
                            cached = zzayy.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzayy.zze = cached;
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
