/*
 * Holds an int and references typed zzbbn and zzbbe behind zzb, whose integer code selects a byte
 * flag, a three-string table for zzac, a new instance, a new zzbfk, the shared default, or a zzbrm
 * built once over that default. The static block creates the default and passes it to zzbrs.zzaf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbfl extends zzbrs implements zzbth {
    private int zzf;
    private zzbbn zzg;
    private zzbbe zzh;

    private zzbfl() {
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
                return new zzbfl();
            }

            case 4: {
                return new zzbfk(null);
            }

            case 5: {
                return zzb;
            }

            case 6: {
                // Lazily create the shared parser (double-checked locking).
                zzbto _local = zze;
                if (_local == null) {
                    synchronized (zzbfl.class) {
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
        zzbfl defaultInstance = new zzbfl();

        // Setting zzb first means a later call to zzb with code 6 or 7 never sees a null default.
        zzb = defaultInstance;

        zzbrs.zzaf(zzbfl.class, defaultInstance);
    }

    private volatile static zzbto zze;

    static final zzbfl zzb;
}
