/*
 * A zzbrs subclass with an int, a zzbgz, another int and a long. Per op, zzb returns a byte, the
 * zzac result for a five-slot array, a new instance, a zzbgt companion, the default instance or a
 * zzbrm that is created once. The static block sets up the default instance and registers it
 * through zzbrs.zzaf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbgu extends zzbrs implements zzbth {

    private int zzf;
    private zzbgz zzg;
    private int zzh;
    private long zzi;

    /**
     * Private, so instances come only from the static block and op 4.
     */
    private zzbgu() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        // For example, op 7 becomes case 6 and yields the shared zzbrm; op 2 becomes case 1 and
        // yields null.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // zzbam.zza is at index 3, followed by one string.
                Object[] objects = new Object[]{"", "", "", zzbam.zza, ""};
                return zzac(zzb,
                        "",
                        objects);
            }
            case 3:
                return new zzbgu();
            case 4:
                return new zzbgt(null);
            case 5:
                return zzb;
            case 6: {
                zzbto _parser = zze;
                // The lock is taken only while zze is still null, and the null test is repeated
                // inside it before a zzbrm is built.
                if (_parser == null) {
                    synchronized (zzbgu.class) {
                        _parser = zze;
                        if (_parser == null) {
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
        zzbgu instance = new zzbgu();
        zzb = instance;
        // zzaf gets the object already in zzb, the same one op 6 returns.
        zzbrs.zzaf(zzbgu.class, instance);
    }

    static final zzbgu zzb;
    private static volatile zzbto zze;
}
