/*
 * Message type holding two ints, a long and an int beside zzf. Its zzb switch supplies field info,
 * fresh instances, zzays builders, the default instance from class load and a single cached zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzayu extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzayu zzb = new zzayu();
    private int zzf;
    private int zzg;
    private int zzh;
    private long zzi;
    private int zzj;

    static {
        zzbrs.zzaf(zzayu.class, zzb);
    }

    private zzayu() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        switch (operation - 1) {
            case 0:
                // The constant 1 is returned without looking at any field, so every instance gives
                // the same answer.
                return (byte) 1;
            case 2:
                {
                    // A new array is built on each request and given to zzac with the default
                    // instance; it carries zzayt.zza and zzbam.zza between the descriptor entries.
                    Object[] objects = {"", "", zzayt.zza, "", "", "", zzbam.zza};
                    return zzac(zzb,
                            "",
                            objects);
                }
            case 3:
                return new zzayu();
            case 4:
                return new zzays(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzayu.zze;
                    if (cached == null) {
                        synchronized (zzayu.class) {
                            cached = zzayu.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzayu.zze = cached;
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
