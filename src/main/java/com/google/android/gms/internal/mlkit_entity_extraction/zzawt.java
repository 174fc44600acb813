/*
 * Answers selector calls on zzb with a constant byte, the zzac result, a fresh zzawt or zzaws, the
 * default instance, or one lazily made zzbrm; zzawu holds a zzawt in its zzg field.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzawt extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    /**
     * Default instance, created before the static block runs so that zzaf never receives null.
     */
    static final zzawt zzb = new zzawt();
    private int zzf;
    private int zzg;
    private zzbbe zzh;
    private boolean zzi;
    private zzbij zzj;

    static {
        zzbrs.zzaf(zzawt.class, zzb);
    }

    private zzawt() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object extra) {
        // Selectors start at 1: selector 1 hits case 0 and returns the byte 1, selector 6 hits
        // case 5 and returns zzb, and selector 2 falls to default.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", zzbam.zza, "", "", ""});
            case 3:
                return new zzawt();
            case 4:
                return new zzaws(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked lazy creation of the shared parser.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzawt.class) {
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
