/*
 * A zzbrs subclass with an int, a zzbga, another int and a long. zzb returns, per op, a byte, the
 * zzac result for a five-slot objects array, a new instance, a zzbfu companion, the default
 * instance or a lazily shared zzbrm. The static block creates the default instance and registers
 * it with zzbrs.zzaf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbfv extends zzbrs implements zzbth {

    private int zzf;
    private zzbga zzg;
    private int zzh;
    private long zzi;

    private zzbfv() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // zzbam.zza sits at index 3 of five slots, between string entries.
                Object[] objects = new Object[]{"", "", "", zzbam.zza, ""};
                return zzac(zzb,
                        "",
                        objects);
            }
            case 3:
                return new zzbfv();
            case 4:
                return new zzbfu(null);
            case 5:
                return zzb;
            case 6: {
                zzbto _parser = zze;
                if (_parser == null) {
                    // The lock is taken on the class object, so every thread contends on the same
                    // monitor for the single zzbrm.
                    synchronized (zzbfv.class) {
                        _parser = zze;
                        if (_parser == null) {
                            _parser = new zzbrm(zzb);
                            // The volatile write happens only after construction finishes, so
                            // readers outside the lock never see a partly made zzbrm.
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
        zzbfv instance = new zzbfv();
        zzb = instance;
        // zzaf receives the same instance that op 6 returns.
        zzbrs.zzaf(zzbfv.class, instance);
    }

    static final zzbfv zzb;
    private static volatile zzbto zze;
}
