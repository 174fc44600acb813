/*
 * Declares a message with one int field zzg and its presence bits in zzf. The descriptor array
 * given to zzac includes zzbbx.zza. The zzb dispatcher also returns new instances, a zzbby
 * builder, the default instance and a lazily created parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbz
        extends zzbrs
        implements zzbth {
    private int zzf;
    private int zzg;

    private zzbbz() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2)
    {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", zzbbx.zza});
            case 3:
                return new zzbbz();
            case 4:
                return new zzbby(null);
            case 5:
                return zzb;
            case 6:
            {zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbbz.class) {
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
        // Runs once at class load: the new default instance goes into zzb and, with the class, to
        // zzbrs.zzaf.
        zzbrs.zzaf(zzbbz.class, zzb = new zzbbz());
    }

    static final zzbbz zzb;
    private static volatile zzbto zze;
}
