/*
 * A zzbrs subclass with two ints, a float and a zzbcu field. zzb maps each op to a byte, the zzac
 * result over four strings, a new instance, a zzbgp companion, the default instance or one shared
 * zzbrm. The default instance is made and registered with zzbrs.zzaf when the class initializes.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbgq extends zzbrs implements zzbth {

    private int zzf;
    private int zzg;
    private float zzh;
    private zzbcu zzi;

    /**
     * Private, so instances come only from the static block and op 4.
     */
    private zzbgq() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        // For example, op 1 becomes case 0 and returns the byte 1; op 2 hits no case and returns
        // null.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // All four slots passed to zzac are strings.
                Object[] objects = new Object[]{"", "", "", ""};
                return zzac(zzb,
                        "",
                        objects);
            }
            case 3:
                return new zzbgq();
            case 4:
                return new zzbgp(null);
            case 5:
                return zzb;
            case 6: {
                zzbto _parser = zze;
                if (_parser == null) {
                    synchronized (zzbgq.class) {
                        _parser = zze;
                        if (_parser == null) {
                            // The zzbrm is built around the default instance zzb, which the static
                            // block sets before it calls zzaf.
                            _parser = new zzbrm(zzb);
                            zze = _parser;
                        }
                    }
                }

                return _parser;
            }
        }
        return null;
    }

    static {
        zzbgq instance = new zzbgq();
        zzb = instance;
        // zzb is already assigned, so zzaf and op 6 share one object.
        zzbrs.zzaf(zzbgq.class, instance);
    }

    static final zzbgq zzb;
    private static volatile zzbto zze;
}
