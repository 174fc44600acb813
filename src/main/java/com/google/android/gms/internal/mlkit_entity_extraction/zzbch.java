/*
 * Declares a message with a long, a float and presence bits in zzf. It has no setters, and its zzb
 * dispatcher returns, by request number, the descriptor, a new zzbch, a zzbcg builder, the default
 * instance or the parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbch
        extends zzbrs
        implements zzbth {
    private int zzf;
    private long zzg;
    private float zzh;


    private zzbch() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", ""});
            case 3:
                return new zzbch();
            case 4:
                return new zzbcg(null);
            case 5:
                return zzb;
            case 6:
            {
                // Reads volatile zze once into a local so the fast path returns without locking;
                // the synchronized block re-reads it so only one zzbrm is ever stored.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbch.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzbrm(zzb);
                            zze = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                return null;
        }
    }

    static {
        zzbrs.zzaf(zzbch.class, zzb = new zzbch());
    }

    static final zzbch zzb;
    private static volatile zzbto zze;
}
