/*
 * Message type holding an int and a zzazs message reference beside zzf. Its zzb switch gives field
 * info, new instances, zzazn builders, the default instance and one cached zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzazo extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzazo zzb = new zzazo();
    private int zzf;
    private int zzg;
    /**
     * Null in every new instance, including the default one, as nothing here assigns it.
     */
    private zzazs zzh;

    static {
        zzbrs.zzaf(zzazo.class, zzb);
    }

    private zzazo() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        // Operation 2 and anything outside 1 to 7 fall through to default and return null.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    // zzbam.zza sits between the descriptor entries; the array is rebuilt on each
                    // request.
                    Object[] objects = {"", "", zzbam.zza, ""};
                    return zzac(zzb, "", objects);
                }
            case 3:
                return new zzazo();
            case 4:
                return new zzazn(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzazo.zze;
                    if (cached == null) {
                        synchronized (zzazo.class) {
                            cached = zzazo.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzazo.zze = cached;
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
