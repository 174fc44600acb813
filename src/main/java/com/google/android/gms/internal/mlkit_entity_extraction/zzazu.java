/*
 * Message type with one int beside zzf, served through the numbered zzb switch. Its default
 * instance is fixed at class load and its zzbrm is created at most once.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzazu extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzazu zzb = new zzazu();
    private int zzf;
    private int zzg;

    static {
        // Runs after zzb is assigned, so zzaf sees the finished default instance.
        zzbrs.zzaf(zzazu.class, zzb);
    }

    private zzazu() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    Object[] objects = {"", "", zzbam.zza};
                    return zzac(zzb, "", objects);
                }
            case 3:
                return new zzazu();
            case 4:
                // Operation 5 maps here and yields a new zzazt builder.
                return new zzazt(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzazu.zze;
                    if (cached == null) {
                        // Double-checked locking: the volatile zze plus the recheck inside the
                        // lock keep all threads on one zzbrm.
                        synchronized (zzazu.class) {
                            cached = zzazu.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzazu.zze = cached;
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
