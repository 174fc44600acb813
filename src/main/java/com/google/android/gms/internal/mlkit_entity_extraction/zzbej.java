/*
 * Holds two int fields and exposes them only through zzb, where an integer code picks a byte flag,
 * a field table for zzac, a new instance, a new zzbei, the shared default instance, or a single
 * zzbrm built over that default. The static block creates the default and passes it to zzbrs.zzaf,
 * so zzb is set before any dispatch.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbej extends zzbrs implements zzbth {
    private int zzf;
    private int zzg;

    private zzbej() {
    }


    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        switch (method - 1) {
            case 0:
                return (byte) 1;

            case 2: {
                // The one non-string entry, zzbam.zza, is the third element of the table that goes
                // to zzac together with the default instance.
                Object[] objects = new Object[]{"", "", zzbam.zza};
                return zzac(zzb, "", objects);
            }

            case 3: {
                return new zzbej();
            }

            case 4: {
                return new zzbei(null);
            }

            case 5: {
                return zzb;
            }

            case 6: {
                // Lazily create the shared parser (double-checked locking).
                zzbto _local = zze;
                if (_local == null) {
                    synchronized (zzbej.class) {
                        _local = zze;
                        if (_local == null) {
                            _local = new zzbrm(zzb);
                            zze = _local;
                        }
                    }
                }


                return _local;
            }
            default:
                return null;
        }
    }

    static {
        zzbej defaultInstance = new zzbej();

        zzb = defaultInstance;

        zzbrs.zzaf(zzbej.class, defaultInstance);
    }

    private volatile static zzbto zze;

    static final zzbej zzb;
}
