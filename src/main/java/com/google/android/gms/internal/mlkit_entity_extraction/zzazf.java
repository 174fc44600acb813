/*
 * Message type holding zzbbn and zzbcu references, a long, and two zzbsc fields taken from zzY().
 * Its zzb switch supplies field info naming zzaze.class, new instances, zzazb builders, the
 * default instance and one cached zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzazf extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzazf zzb = new zzazf();
    private int zzf;
    private zzbbn zzg;
    private zzbcu zzh;
    private long zzk;
    /**
     * Both zzi and zzj are assigned from separate zzY() calls whenever an instance is constructed,
     * the default one included.
     */
    private zzbsc zzi = zzY();
    private zzbsc zzj = zzY();

    static {
        zzbrs.zzaf(zzazf.class, zzb);
    }

    private zzazf() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    // zzaze.class appears twice, once after each of two descriptor entries, and is
                    // the only class reference in the array.
                    Object[] objects = {"", "", "", "", zzaze.class, "", zzaze.class, ""};
                    return zzac(zzb,
                            "",
                            objects);
                }
            case 3:
                return new zzazf();
            case 4:
                return new zzazb(null);
            case 5:
                return zzb;
            case 6:
                {
                    // Fast path: a non-null read skips the lock entirely.
                    zzbto cached = zzazf.zze;
                    if (cached == null) {
                        synchronized (zzazf.class) {
                            cached = zzazf.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzazf.zze = cached;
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
