/*
 * Message type with int, long, int and boolean fields beside zzf. The zzb switch serves its
 * runtime requests and keeps one zzbrm, built on first need under the class lock.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzayw extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzayw zzb = new zzayw();
    private int zzf;
    private int zzg;
    private long zzh;
    private int zzi;
    private boolean zzj;

    static {
        zzbrs.zzaf(zzayw.class, zzb);
    }

    private zzayw() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        // Example: operation 4 becomes case 3 and yields a fresh zzayw through the private
        // constructor, which only this class can call.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    Object[] objects = {"", "", "", "", zzbam.zza, ""};
                    return zzac(zzb,
                            "",
                            objects);
                }
            case 3:
                // A fresh instance, not the default zzb; its fields start at their Java defaults
                // of zero and false.
                return new zzayw();
            case 4:
                return new zzayv(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzayw.zze;
                    if (cached == null) {
                        synchronized (zzayw.class) {
                            cached = zzayw.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzayw.zze = cached;
                            }
                        }
                    }
                    // Every later call returns this same object, since once stored the volatile
                    // field is never reset here.
                    return cached;
                }
            default:
                return null;
        }
    }
}
