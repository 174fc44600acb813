/*
 * Holds a zzavz in zzg, alongside an int and a zzbal, and uses zzb to hand out, by selector, a
 * constant byte, the zzac result, new zzawa or zzavx objects, the default instance, or a zzbrm
 * created once and reused.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzawa extends zzbrs implements zzbth {
    /**
     * Volatile, so a thread that reads a non-null value here without the lock also sees a fully
     * built zzbrm.
     */
    private static volatile zzbto zze;
    static final zzawa zzb = new zzawa();
    private int zzf;
    private zzavz zzg;
    private int zzh;
    private zzbal zzi;

    static {
        zzbrs.zzaf(zzawa.class, zzb);
    }

    private zzawa() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object extra) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", ""});
            case 3:
                return new zzawa();
            case 4:
                return new zzavx(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked lazy creation of the shared parser.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzawa.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzbrm(zzb);
                            zze = parser;
                        }
                    }
                }
                return parser;
            // Covers selector 2 and every selector outside 1 through 7, since no case exists for
            // them.
            default:
                return null;
        }
    }
}
