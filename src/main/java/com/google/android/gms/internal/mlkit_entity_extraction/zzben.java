/*
 * Holds an int and two references, typed zzbbn and zzbbe, and answers requests through the
 * integer-coded method zzb. A code selects the byte 1, a three-string table for zzac, a new
 * instance, a new zzbem, the shared default, or one zzbrm built lazily over that default. The
 * static block creates and registers the default when the class loads.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzben extends zzbrs implements zzbth {
    private int zzf;
    private zzbbn zzg;
    private zzbbe zzh;

    private zzben() {
    }


    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        switch (method - 1) {
            case 0:
                return (byte) 1;

            case 2: {
                Object[] objects = new Object[]{"", "", ""};

                return zzac(zzb, "", objects);
            }

            case 3: {
                return new zzben();
            }

            case 4: {
                return new zzbem(null);
            }

            case 5: {
                return zzb;
            }

            case 6: {
                // Lazily create the shared parser (double-checked locking).
                zzbto _local = zze;
                if (_local == null) {
                    synchronized (zzben.class) {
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
        zzben defaultInstance = new zzben();

        // zzb is assigned before zzbrs.zzaf is called, so any code reached from that call that
        // reads zzb sees the instance rather than null.
        zzb = defaultInstance;

        zzbrs.zzaf(zzben.class, defaultInstance);
    }

    private volatile static zzbto zze;

    static final zzben zzb;
}
