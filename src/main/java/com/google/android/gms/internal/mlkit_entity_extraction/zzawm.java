/*
 * Holds a zzawl in zzg plus an int and a zzbal, and hands out through zzb by selector a constant
 * byte, the zzac result, new zzawm or zzawj objects, the default instance, or a once-built zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzawm extends zzbrs implements zzbth {
    /**
     * Lazily filled cache for the zzbrm; volatile is needed so the double-checked read in case 6
     * is sound.
     */
    private static volatile zzbto zze;
    static final zzawm zzb = new zzawm();
    private int zzf;
    private zzawl zzg;
    private int zzh;
    private zzbal zzi;

    static {
        zzbrs.zzaf(zzawm.class, zzb);
    }

    private zzawm() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object extra) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", ""});
            case 3:
                return new zzawm();
            case 4:
                return new zzawj(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked lazy creation of the shared parser.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzawm.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzbrm(zzb);
                            zze = parser;
                        }
                    }
                }
                return parser;
            default:
                // Selector 2 and any selector below 1 or above 7 end here with null.
                return null;
        }
    }
}
