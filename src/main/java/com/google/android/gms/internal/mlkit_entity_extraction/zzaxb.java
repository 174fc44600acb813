/*
 * Answers selector requests through zzb with a constant byte, the zzac result, a fresh zzaxb or
 * zzaxa, the default instance, or a zzbrm built on first request; zzaxc stores a zzaxb in zzg.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzaxb extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    /**
     * Default instance, declared before the static block so it is non-null when zzaf receives it.
     */
    static final zzaxb zzb = new zzaxb();
    private int zzf;
    private int zzg;
    private boolean zzh;
    private zzbbe zzi;
    private zzbkm zzj;

    static {
        zzbrs.zzaf(zzaxb.class, zzb);
    }

    private zzaxb() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object extra) {
        // Subtracting one maps selector 7 to case 6, which builds or returns the zzbrm, and
        // selector 2 to case 1, which has no branch and returns null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", zzbam.zza, "", "", ""});
            case 3:
                return new zzaxb();
            case 4:
                return new zzaxa(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked lazy creation of the shared parser.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzaxb.class) {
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
