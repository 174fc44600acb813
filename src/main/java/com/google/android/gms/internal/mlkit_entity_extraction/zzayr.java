/*
 * Message type with four private fields, none touched by code here. Its zzb switch creates fresh
 * instances and zzayq builders, returns the default instance registered at class load, and lazily
 * creates one shared zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzayr extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzayr zzb = new zzayr();
    private int zzf;
    private zzbbn zzg;
    private zzaxz zzh;
    private zzbbe zzi;

    static {
        zzbrs.zzaf(zzayr.class, zzb);
    }

    private zzayr() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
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
                return new zzayr();
            case 4:
                return new zzayq(null);
            case 5:
                return zzb;
            case 6:
                {
                    // Reads the volatile field once into a local, so the fast path costs a single
                    // volatile read when the zzbrm already exists.
                    zzbto cached = zzayr.zze;
                    if (cached == null) {
                        synchronized (zzayr.class) {
                            // Rechecked under the class lock so two threads that both saw null
                            // cannot each store their own zzbrm.
                            cached = zzayr.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzayr.zze = cached;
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
