/*
 * Wraps a zzawd in zzg next to an int and a zzbal, and uses zzb to return, by selector, a constant
 * byte, the zzac result, new zzawe or zzawb objects, the default instance, or a zzbrm built once.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzawe extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzawe zzb = new zzawe();
    private int zzf;
    private zzawd zzg;
    private int zzh;
    private zzbal zzi;

    static {
        zzbrs.zzaf(zzawe.class, zzb);
    }

    /**
     * Private, so instances come only from the static zzb field and from selector 4 in zzb.
     */
    private zzawe() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object extra) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", ""});
            case 3:
                return new zzawe();
            case 4:
                return new zzawb(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked lazy creation of the shared parser.
                zzbto parser = zze;
                // After the first build, later calls take this unlocked path and return the cached
                // zzbrm without contending for the class lock.
                if (parser == null) {
                    synchronized (zzawe.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzbrm(zzb);
                            zze = parser;
                        }
                    }
                }
                return parser;
            default:
                return null;
        }
    }
}
