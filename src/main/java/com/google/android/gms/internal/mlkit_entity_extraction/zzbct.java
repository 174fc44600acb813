/*
 * Holds a message of four booleans with presence bits in zzf. The zzbcs builder sets only zzg (bit
 * 1) and zzh (bit 2) through the static access methods, and zza() returns such a builder from the
 * default instance. zzb(int, Object, Object) serves the descriptor, instances, the builder, the
 * default instance and a parser created once.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbct
        extends zzbrs
        implements zzbth {
    int zzf;
    boolean zzg;
    boolean zzh;
    private boolean zzi;
    private boolean zzj;

    private zzbct() {
    }

    public static zzbcs zza() {
        return (zzbcs) zzb.zzO();
    }

    static void access$14000(zzbct message, boolean value) {
        message.zzf |= 1;
        message.zzg = value;
    }

    static void access$15400(zzbct message, boolean value) {
        message.zzf |= 2;
        message.zzh = value;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2)
    {
        // Request numbers are one-based, so case 6 answers request 7 with the parser, and
        // unmatched numbers return null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new zzbct();
            case 4:
                return new zzbcs(null);
            case 5:
                return zzb;
            case 6:
            {zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbct.class) {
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
        zzbrs.zzaf(zzbct.class, zzb = new zzbct());
    }

    static final zzbct zzb;
    private static volatile zzbto zze;
}
