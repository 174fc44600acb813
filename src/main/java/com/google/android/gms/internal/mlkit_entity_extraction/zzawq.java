/*
 * Stores a zzawp in zzg with an int and a zzbal, and returns through zzb, by selector, a constant
 * byte, the zzac result, new zzawq or zzawn objects, the default instance, or a zzbrm built once.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzawq extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzawq zzb = new zzawq();
    private int zzf;
    private zzawp zzg;
    private int zzh;
    private zzbal zzi;

    static {
        zzbrs.zzaf(zzawq.class, zzb);
    }

    /**
     * Private constructor, so new instances arise only from the zzb field and from selector 4.
     */
    private zzawq() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object extra) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", ""});
            case 3:
                return new zzawq();
            case 4:
                return new zzawn(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked lazy creation of the shared parser.
                zzbto parser = zze;
                // Unlocked first read; once zze is set, every later call returns here without
                // synchronizing.
                if (parser == null) {
                    synchronized (zzawq.class) {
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
