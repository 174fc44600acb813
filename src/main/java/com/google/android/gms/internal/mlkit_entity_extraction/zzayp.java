/*
 * Message type whose zzb switch answers numbered runtime requests. Its default instance is built
 * and passed to zzbrs.zzaf while the class loads, and the zzbrm it hands out is built once and
 * cached.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzayp extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    /**
     * Initialised before the static block, as static initialisers run in source order, so zzaf
     * gets a non-null instance.
     */
    static final zzayp zzb = new zzayp();
    private int zzf;
    private zzbbn zzg;
    private zzaxz zzh;
    private zzbbe zzi;

    static {
        zzbrs.zzaf(zzayp.class, zzb);
    }

    private zzayp() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        // Subtracting one maps operation 1 to case 0 and 7 to case 6; operation 2 has no case, so
        // like any value outside 1 to 7 it returns null.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    Object[] objects = {"", "", "", ""};
                    return zzac(zzb,
                            "",
                            objects);
                }
            case 3:
                return new zzayp();
            case 4:
                return new zzayo(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzayp.zze;
                    if (cached == null) {
                        synchronized (zzayp.class) {
                            cached = zzayp.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzayp.zze = cached;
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
