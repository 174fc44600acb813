/*
 * A zzbrs subclass with zzbbn, zzbga and zzbbe fields plus two ints. Its zzb dispatch turns each
 * op into a byte, a zzac result over five strings, a new instance, a zzbfw companion, the default
 * instance or a zzbrm that is created once and reused. The default instance is built and
 * registered with zzbrs.zzaf in the static block.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbfx extends zzbrs implements zzbth {

    private int zzf;
    private zzbbn zzg;
    private zzbga zzh;
    private zzbbe zzi;
    private int zzj;

    /**
     * Private, so new objects come only from the static block and op 4.
     */
    private zzbfx() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // All five slots handed to zzac are strings; no checker object is included.
                Object[] objects = new Object[]{"", "", "", "", ""};
                return zzac(zzb,
                        "",
                        objects);
            }
            case 3:
                return new zzbfx();
            case 4:
                return new zzbfw(null);
            case 5:
                return zzb;
            case 6: {
                // Without the second null check below under the lock, two threads that both saw
                // null here could each store a different zzbrm.
                zzbto _parser = zze;
                if (_parser == null) {
                    synchronized (zzbfx.class) {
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
        zzbfx instance = new zzbfx();
        zzb = instance;
        // zzb is already assigned when zzaf runs, so op 6 and the registry agree on one object.
        zzbrs.zzaf(zzbfx.class, instance);
    }

    static final zzbfx zzb;
    private static volatile zzbto zze;
}
