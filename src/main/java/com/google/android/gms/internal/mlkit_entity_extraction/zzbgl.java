/*
 * A zzbrs subclass with zzbbn, zzbgq and zzbbe fields, an int and a float. Its zzb maps each op to
 * a byte, the zzac result over six strings, a new instance, a zzbgk companion, the default
 * instance or a lazily created zzbrm. The static block builds the default instance and registers
 * it through zzbrs.zzaf.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbgl extends zzbrs implements zzbth {

    private int zzf;
    private zzbbn zzg;
    private zzbgq zzh;
    private zzbbe zzi;
    private int zzj;
    private float zzk;

    /**
     * Private, so new objects come only from the static block and op 4.
     */
    private zzbgl() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        // For example, op 6 becomes case 5 and returns zzb, while op 8 has no case and returns
        // null.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // All six entries are strings; no checker object is passed in this array.
                Object[] objects = new Object[]{"", "", "", "", "", ""};
                return zzac(zzb,
                        "",
                        objects);
            }
            case 3:
                return new zzbgl();
            case 4:
                return new zzbgk(null);
            case 5:
                return zzb;
            case 6: {
                zzbto _parser = zze;
                // The null test is repeated under the lock because another thread may have stored
                // a zzbrm after the first read.
                if (_parser == null) {
                    synchronized (zzbgl.class) {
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
        zzbgl instance = new zzbgl();
        zzb = instance;
        // zzaf gets the instance that op 6 hands out.
        zzbrs.zzaf(zzbgl.class, instance);
    }

    static final zzbgl zzb;
    private static volatile zzbto zze;
}
