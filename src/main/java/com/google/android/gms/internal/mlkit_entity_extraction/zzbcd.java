/*
 * Declares a message like zzbcb but with one long instead of two: a nested zzbcf, a long, two ints
 * and the presence bits in zzf. The zzb dispatcher maps request numbers 1 to 7 onto the
 * descriptor, instances, a zzbcc builder, the default instance and a single lazily created parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcd
        extends zzbrs
        implements zzbth {
    private int zzf;
    private zzbcf zzg;
    private long zzh;
    private int zzi;
    private int zzj;

    private zzbcd() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2)
    {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", "", "", zzbam.zza});
            case 3:
                return new zzbcd();
            case 4:
                return new zzbcc(null);
            case 5:
                return zzb;
            case 6:
            {zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbcd.class) {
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
        // zzb is assigned here, so every case 5 request returns this same instance.
        zzbrs.zzaf(zzbcd.class, zzb = new zzbcd());
    }

    static final zzbcd zzb;
    private static volatile zzbto zze;
}
