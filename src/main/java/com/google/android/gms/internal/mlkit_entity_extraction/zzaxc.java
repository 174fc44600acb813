/*
 * Holds a zzaxb in zzg with an int and a zzbal, and returns through zzb, by selector, a constant
 * byte, the zzac result, new zzaxc or zzawz objects, the default instance, or a zzbrm created
 * once.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaxc extends zzbrs implements zzbth {
    /**
     * Null until the first selector-7 call; volatile makes the double-checked read in case 6 see a
     * complete zzbrm.
     */
    private static volatile zzbto zze;
    static final zzaxc zzb = new zzaxc();
    private int zzf;
    private zzaxb zzg;
    private int zzh;
    private zzbal zzi;

    static {
        zzbrs.zzaf(zzaxc.class, zzb);
    }

    private zzaxc() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object extra) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", ""});
            case 3:
                return new zzaxc();
            case 4:
                return new zzawz(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked lazy creation of the shared parser.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzaxc.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzbrm(zzb);
                            zze = parser;
                        }
                    }
                }
                return parser;
            default:
                // Any selector with no case, including 2 and values beyond 7, returns null.
                return null;
        }
    }
}
