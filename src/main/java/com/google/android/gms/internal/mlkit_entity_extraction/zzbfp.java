/*
 * Dispatch for a zzbrs subclass that holds four fields of other message types and three ints. zzb
 * maps each operation number to a constant byte, the zzac result for an array of seven strings, a
 * new instance, a zzbfo companion, the default instance or a shared zzbrm. The static block builds
 * and registers the default instance.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbfp extends zzbrs implements zzbth {

    private int zzf;
    private zzbbn zzg;
    private zzbmb zzh;
    private zzbbe zzi;
    private zzbax zzj;
    private int zzk;
    private int zzl;

    /**
     * Private, so outside the static block new objects come only from op 4 of zzb.
     */
    private zzbfp() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = new Object[]{"", "", "", "", "", "", ""};
                // For op 3, zzac receives the default instance zzb, not a new object.
                return zzac(zzb,
                        "",
                        objects);
            }
            case 3:
                return new zzbfp();
            case 4:
                return new zzbfo(null);
            case 5:
                return zzb;
            case 6: {
                // This first read takes no lock, so once another thread has published the zzbrm,
                // no thread needs the monitor again.
                zzbto _parser = zze;
                if (_parser == null) {
                    synchronized (zzbfp.class) {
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
        zzbfp instance = new zzbfp();
        zzb = instance;
        // zzaf is called after zzb is set, so the registry call and op 6 see the same object.
        zzbrs.zzaf(zzbfp.class, instance);
    }

    static final zzbfp zzb;
    private static volatile zzbto zze;
}
