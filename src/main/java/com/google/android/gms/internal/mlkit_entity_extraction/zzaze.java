/*
 * Message type with an int and a zzbry field beside zzf. zzb serves its runtime requests, and its
 * descriptor array passes zzazd.zza on to zzac.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaze extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzaze zzb = new zzaze();
    private int zzf;
    private int zzg;
    /**
     * Assigned from zzW() each time an instance is constructed, including the default instance
     * zzb.
     */
    private zzbry zzh = zzW();

    static {
        zzbrs.zzaf(zzaze.class, zzb);
    }

    private zzaze() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        // Case 0 answers operation 1 with the fixed byte 1; case 6 answers operation 7 with the
        // cached zzbrm.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    // Rebuilt on each request; zzazd.zza is the only entry that is not a string.
                    Object[] objects = {"", "", zzazd.zza, ""};
                    return zzac(zzb, "", objects);
                }
            case 3:
                return new zzaze();
            case 4:
                return new zzazc(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzaze.zze;
                    if (cached == null) {
                        synchronized (zzaze.class) {
                            cached = zzaze.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzaze.zze = cached;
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
