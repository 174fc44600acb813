/*
 * Answers the inherited dispatch call zzb for a zzbrs subclass with three private int and long
 * fields. Depending on op, zzb returns a constant byte, the zzac result for an objects array, a
 * fresh instance, a zzbfm companion, the shared default instance or one lazily built zzbrm. Class
 * initialization creates that default instance and registers it with zzbrs.zzaf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbfn extends zzbrs implements zzbth {

    private int zzf;
    private int zzg;
    private long zzh;

    private zzbfn() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        // Because of op - 1, op 1 hits case 0 and ops 3 to 7 hit cases 2 to 6; op 2 or any other
        // value reaches the final null.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = new Object[]{"", "", zzbam.zza, ""};
                return zzac(zzb, "", objects);
            }
            case 3:
                return new zzbfn();
            case 4:
                return new zzbfm(null);
            case 5:
                return zzb;
            case 6: {
                zzbto _parser = zze;
                if (_parser == null) {
                    synchronized (zzbfn.class) {
                        _parser = zze;
                        if (_parser == null) {
                            _parser = new zzbrm(zzb);
                            // zze is volatile, so a thread that reads it as non-null also sees a
                            // fully built zzbrm, and the recheck under the lock keeps it to one
                            // instance.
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
        zzbfn instance = new zzbfn();
        zzb = instance;
        // zzb is assigned first, so zzaf gets the same object that op 6 later returns.
        zzbrs.zzaf(zzbfn.class, instance);
    }

    static final zzbfn zzb;
    private static volatile zzbto zze;
}
