/*
 * Holds a long, three ints and a zzbaf reference behind zzb, which maps an integer code to a byte
 * flag, a table for zzac, a new instance, a new zzbfc, the shared default, or a zzbrm built over
 * that default on first use. The static block sets up and registers the default.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

/**
 * Marked deprecated, so the compiler warns wherever other code names this class.
 */
@Deprecated
public final class zzbfd extends zzbrs implements zzbth {
    private int zzf;
    private long zzg;
    private int zzh;
    private zzbaf zzi;
    private int zzj;

    private zzbfd() {
    }


    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        switch (method - 1) {
            case 0:
                return (byte) 1;

            case 2: {
                Object[] objects = new Object[]{"", "", "", zzbam.zza, "", ""};

                return zzac(zzb, "", objects);
            }

            case 3: {
                return new zzbfd();
            }

            case 4: {
                return new zzbfc(null);
            }

            case 5: {
                return zzb;
            }

            case 6: {
                // Lazily create the shared parser (double-checked locking).
                zzbto _local = zze;
                if (_local == null) {
                    synchronized (zzbfd.class) {
                        _local = zze;
                        if (_local == null) {
                            // Only the first thread to find zze null inside the lock builds the
                            // zzbrm; later callers reuse it.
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
        zzbfd defaultInstance = new zzbfd();

        zzb = defaultInstance;

        zzbrs.zzaf(zzbfd.class, defaultInstance);
    }

    private volatile static zzbto zze;

    static final zzbfd zzb;
}
