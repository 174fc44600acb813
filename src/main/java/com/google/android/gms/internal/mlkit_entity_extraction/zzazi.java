/*
 * Message type with two zzbcu references, a long, a boolean and a zzbry field. It also holds a
 * static zzazg as zzb, so its default instance is zze and the cached zzbrm sits in zzf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzazi extends zzbrs implements zzbth {
    private static volatile zzbto zzf;
    /**
     * Initialised before zze, because static fields are set in source order; nothing shown here
     * reads it.
     */
    private static final zzbrz zzb = new zzazg();
    static final zzazi zze = new zzazi();
    private int zzg;
    private zzbcu zzh;
    private zzbcu zzi;
    private long zzk;
    private boolean zzl;
    /**
     * Set from zzW() whenever an instance is constructed, including zze.
     */
    private zzbry zzj = zzW();

    static {
        zzbrs.zzaf(zzazi.class, zze);
    }

    private zzazi() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    Object[] objects = {"", "", "", "", zzbam.zza, "", ""};
                    // Passes zze, the default instance, since zzb here is the zzazg object rather
                    // than a zzazi.
                    return zzac(zze,
                            "",
                            objects);
                }
            case 3:
                return new zzazi();
            case 4:
                return new zzazh(null);
            case 5:
                return zze;
            case 6:
                {
                    zzbto cached = zzazi.zzf;
                    if (cached == null) {
                        synchronized (zzazi.class) {
                            cached = zzazi.zzf;
                            if (cached == null) {
                                cached = new zzbrm(zze);
                                zzazi.zzf = cached;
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
