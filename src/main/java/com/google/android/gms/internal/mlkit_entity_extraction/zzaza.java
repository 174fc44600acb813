/*
 * Message type with a zzbcu reference and an int beside zzf, whose zzb switch serves numbered
 * runtime requests and creates the shared zzbrm only once.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaza extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzaza zzb = new zzaza();
    private int zzf;
    private zzbcu zzg;
    private int zzh;

    static {
        // Runs once when the class loads, after the default instance has been created.
        zzbrs.zzaf(zzaza.class, zzb);
    }

    private zzaza() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        // Operation 5 lands on case 4 and returns a new zzayz builder made with a null argument.
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    Object[] objects = {"", "", "", zzbam.zza};
                    return zzac(zzb, "", objects);
                }
            case 3:
                return new zzaza();
            case 4:
                return new zzayz(null);
            case 5:
                return zzb;
            case 6:
                {
                    zzbto cached = zzaza.zze;
                    if (cached == null) {
                        // Locking on the class object puts every thread on the same monitor, so at
                        // most one zzbrm is ever stored.
                        synchronized (zzaza.class) {
                            cached = zzaza.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzaza.zze = cached;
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
