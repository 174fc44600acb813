/*
 * Declares a message of three floats and a presence-bit int, referenced from zzbbu's zzg field.
 * Its zzb(int, Object, Object) dispatcher returns, by request number, the descriptor, a new
 * instance, a zzbbv builder, the default instance or the cached parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbw
        extends zzbrs
        implements zzbth {
    private int zzf;
    private float zzg;
    private float zzh;
    private float zzi;

    private zzbbw() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2)
    {
        // Subtracting 1 lines request numbers 1 to 7 up with cases 0 to 6; number 2 has no case
        // and, like unknown numbers, yields null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", ""});
            case 3:
                return new zzbbw();
            case 4:
                return new zzbbv(null);
            case 5:
                return zzb;
            case 6:
            {zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbbw.class) {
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
        zzbrs.zzaf(zzbbw.class, zzb = new zzbbw());
    }

    static final zzbbw zzb;
    private static volatile zzbto zze;
}
