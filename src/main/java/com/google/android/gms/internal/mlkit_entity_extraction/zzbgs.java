/*
 * A zzbrs subclass with an int, a zzbgz field and another int. zzb answers each op with a byte, a
 * zzac result over a four-slot array ending in zzbam.zza, a new instance, a zzbgr companion, the
 * default instance or one lazily created zzbrm. The default instance is built and registered with
 * zzbrs.zzaf in the static block.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbgs extends zzbrs implements zzbth {

    private int zzf;
    private zzbgz zzg;
    private int zzh;

    /**
     * Private, so new objects come only from the static block and op 4.
     */
    private zzbgs() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        // Ops 1 and 3 to 7 have branches; op 2 or any other value returns null.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                Object[] objects = new Object[]{"", "", "", zzbam.zza};
                return zzac(zzb, "", objects);
            }
            case 3:
                return new zzbgs();
            case 4:
                return new zzbgr(null);
            case 5:
                return zzb;
            case 6: {
                zzbto _parser = zze;
                if (_parser == null) {
                    // The class monitor makes the check and the creation one step, so racing
                    // threads cannot each store their own zzbrm.
                    synchronized (zzbgs.class) {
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
        zzbgs instance = new zzbgs();
        zzb = instance;
        // zzb is assigned first, so zzaf receives the instance that op 6 returns.
        zzbrs.zzaf(zzbgs.class, instance);
    }

    static final zzbgs zzb;
    private static volatile zzbto zze;
}
