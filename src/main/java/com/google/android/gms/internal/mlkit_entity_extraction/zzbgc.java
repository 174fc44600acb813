/*
 * A zzbrs subclass with two int fields. zzb returns a byte, a zzac result over a three-slot array,
 * a new instance, a zzbgb companion, the default instance or one shared zzbrm, chosen by op. The
 * default instance is created and passed to zzbrs.zzaf during class initialization.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbgc extends zzbrs implements zzbth {

    private int zzf;
    private int zzg;

    /**
     * Private, so instances come only from the static block and op 4.
     */
    private zzbgc() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        // Op 5, for instance, becomes case 4 and returns a new zzbgb; op 2 and any unlisted op
        // return null.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = new Object[]{"", "", zzbam.zza};
                return zzac(zzb, "", objects);
            }
            case 3:
                return new zzbgc();
            case 4:
                return new zzbgb(null);
            case 5:
                return zzb;
            case 6: {
                zzbto _parser = zze;
                if (_parser == null) {
                    synchronized (zzbgc.class) {
                        _parser = zze;
                        if (_parser == null) {
                            // zze is assigned only after the zzbrm is fully constructed, and the
                            // volatile write publishes it to every later reader.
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
        zzbgc instance = new zzbgc();
        zzb = instance;
        // zzb is set before this call, so the registry gets the object that op 6 returns.
        zzbrs.zzaf(zzbgc.class, instance);
    }

    static final zzbgc zzb;
    private static volatile zzbto zze;
}
