/*
 * Declares a message with a presence-bit int zzf, a nested zzbbw and two ints, with no setters of
 * its own. All access goes through the zzb(int, Object, Object) dispatcher, which serves the
 * descriptor from zzac, fresh instances, a zzbbt builder, the shared default instance and one
 * lazily built zzbrm parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbu
        extends zzbrs
        implements zzbth {
    private int zzf;
    private zzbbw zzg;
    private int zzh;
    private int zzi;

    private zzbbu() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2)
    {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", zzbjj.zza, "", zzbam.zza});
            case 3:
                return new zzbbu();
            case 4:
                return new zzbbt(null);
            case 5:
                return zzb;
            // Built at most once: volatile zze plus the re-check under the class lock means racing
            // callers all get the same parser.
            case 6:
            {zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbbu.class) {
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
        zzbrs.zzaf(zzbbu.class, zzb = new zzbbu());
    }

    static final zzbbu zzb;
    private static volatile zzbto zze;
}
