/*
 * A zzbrs subclass with an int, a boolean and another int. zzb answers each op with a byte, a zzac
 * result, a new instance, a zzbfy companion, the default instance or a lazily built zzbrm. Its
 * objects array carries the zzbfz checker, and the static block makes and registers the default
 * instance.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbga extends zzbrs implements zzbth {

    private int zzf;
    private boolean zzg;
    private int zzh;

    private zzbga() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // zzbfz.zza in the last slot accepts only 0, 1 and 2, so a value of 3 fails that
                // check.
                Object[] objects = new Object[]{"", "", "", zzbfz.zza};
                return zzac(zzb, "", objects);
            }
            case 3:
                return new zzbga();
            case 4:
                return new zzbfy(null);
            case 5:
                return zzb;
            case 6: {
                zzbto _parser = zze;
                if (_parser == null) {
                    // The recheck happens under the class monitor, so only the first thread to
                    // arrive creates the zzbrm.
                    synchronized (zzbga.class) {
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
        zzbga instance = new zzbga();
        zzb = instance;
        // Registration comes after zzb is assigned, so zzaf and op 6 share one instance.
        zzbrs.zzaf(zzbga.class, instance);
    }

    static final zzbga zzb;
    private static volatile zzbto zze;
}
