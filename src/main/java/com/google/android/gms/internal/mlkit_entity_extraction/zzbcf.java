/*
 * Declares a message with a boolean, two strings and a zzbsc field, nested inside zzbcb and zzbcd.
 * The zzb dispatcher serves its descriptor, instances, a zzbce builder, the default instance and
 * the shared parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcf
        extends zzbrs
        implements zzbth {
    private int zzf;
    private boolean zzj;
    private String zzg;
    private zzbsc zzh;
    private String zzi;

    private zzbcf() {
        // The strings start as empty rather than null, and zzh is filled from zzbrs.zzY(), in
        // every new instance including the default one.
        zzg = "";
        zzh = zzbrs.zzY();
        zzi = "";
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2)
    {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new zzbcf();
            case 4:
                return new zzbce(null);
            case 5:
                return zzb;
            case 6:
            {zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbcf.class) {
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
        zzbrs.zzaf(zzbcf.class, zzb = new zzbcf());
    }

    static final zzbcf zzb;
    private static volatile zzbto zze;
}
