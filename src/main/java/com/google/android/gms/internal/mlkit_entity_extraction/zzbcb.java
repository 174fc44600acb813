/*
 * Declares a message holding a nested zzbcf, two longs, two ints and a presence-bit int zzf, with
 * no setters of its own. Callers go through the zzb dispatcher, which returns the zzac descriptor
 * (whose array includes zzbam.zza), new zzbcb and zzbca objects, the default instance, or the
 * shared parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcb
        extends zzbrs
        implements zzbth {
    private int zzf;
    private zzbcf zzg;
    private long zzh;
    private int zzi;
    private long zzj;
    private int zzk;

    private zzbcb() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2)
    {
        // Case 0 answers request 1 with the byte 1; a request with no case, such as 2, returns
        // null rather than throwing.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", "", "", "", zzbam.zza});
            case 3:
                return new zzbcb();
            case 4:
                return new zzbca(null);
            case 5:
                return zzb;
            case 6:
            {zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbcb.class) {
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
        zzbrs.zzaf(zzbcb.class, zzb = new zzbcb());
    }

    static final zzbcb zzb;
    private static volatile zzbto zze;
}
