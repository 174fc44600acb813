/*
 * Message type with one zzbry field. It also keeps a static zzazp as zzb, so its default instance
 * is zze and the shared zzbrm is cached in zzf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzazs extends zzbrs implements zzbth {
    private static volatile zzbto zzf;
    /**
     * Created before zze because static fields initialise in source order.
     */
    private static final zzbrz zzb = new zzazp();
    static final zzazs zze = new zzazs();
    /**
     * Assigned from zzW() each time an instance is constructed, zze included.
     */
    private zzbry zzg = zzW();

    static {
        zzbrs.zzaf(zzazs.class, zze);
    }

    private zzazs() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    // Two entries only, the last being zzazr.zza, passed to zzac with zze.
                    Object[] objects = {"", zzazr.zza};
                    return zzac(zze, "", objects);
                }
            case 3:
                return new zzazs();
            case 4:
                return new zzazq(null);
            case 5:
                return zze;
            case 6:
                {
                    zzbto cached = zzazs.zzf;
                    if (cached == null) {
                        synchronized (zzazs.class) {
                            cached = zzazs.zzf;
                            if (cached == null) {
                                // Built from zze, not from zzb, which here is a zzazp.
                                cached = new zzbrm(zze);
                                zzazs.zzf = cached;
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
