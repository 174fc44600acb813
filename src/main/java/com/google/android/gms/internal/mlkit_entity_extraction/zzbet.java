/*
 * Groups references typed zzbbn, zzazs and zzbbe with three floats and two ints, served through
 * zzb: an integer code returns a byte flag, an eight-entry table for zzac, a new instance, a new
 * zzbes, the shared default, or a zzbrm built once over that default. The static block creates
 * that default and passes it to zzbrs.zzaf when the class loads.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbet extends zzbrs implements zzbth {
    private int zzf;
    private zzbbn zzg;
    private zzazs zzh;
    private zzbbe zzi;
    private float zzj;
    private float zzk;
    private int zzl;
    private float zzm;

    private zzbet() {
    }


    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        switch (method - 1) {
            case 0:
                return (byte) 1;

            case 2: {
                // All eight entries are strings; unlike several other tables in this package, this
                // one carries no zzbam.zza.
                Object[] objects = new Object[]{"", "", "", "", "", "", "", ""};

                return zzac(zzb, "", objects);
            }

            case 3: {
                return new zzbet();
            }

            case 4: {
                return new zzbes(null);
            }

            case 5: {
                return zzb;
            }

            case 6: {
                // Lazily create the shared parser (double-checked locking).
                zzbto _local = zze;
                if (_local == null) {
                    synchronized (zzbet.class) {
                        _local = zze;
                        if (_local == null) {
                            // The zzbrm is built over the default instance zzb, so zzb must
                            // already be set, which the static block ensures before any call can
                            // arrive.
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
        zzbet defaultInstance = new zzbet();

        zzb = defaultInstance;

        zzbrs.zzaf(zzbet.class, defaultInstance);
    }

    private volatile static zzbto zze;

    static final zzbet zzb;
}
