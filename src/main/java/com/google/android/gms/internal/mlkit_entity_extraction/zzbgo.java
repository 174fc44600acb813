/*
 * A zzbrs subclass that keeps its default instance in zze and its shared zzbrm in zzf, while zzb
 * holds a zzbgm object. The constructor seeds two fields through the inherited zzW and zzY. zzb
 * answers ops with a byte, a zzac result over an array that includes zzbjm.class, a new instance,
 * a zzbgn companion, the default instance or a lazily built zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbgo extends zzbrs implements zzbth {

    /**
     * Static initializers run in text order, so this value exists before the static block below
     * builds the default instance.
     */
    private static final zzbrz zzb = new zzbgm();

    private int zzg;
    private zzbgq zzh;
    private long zzj;
    private long zzk;
    private zzbry zzi;
    private zzbsc zzl;

    private zzbgo() {
        // zzi and zzl take their starting values from zzW and zzY on every construction, including
        // the default instance's, instead of keeping the field default.
        zzi = zzW();
        zzl = zzY();
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        // With op - 1, ops 1 and 3 to 7 have cases; op 2 and any other value return null.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // Besides the strings, the array holds zzbam.zza at index 3 and the class literal
                // zzbjm.class in the last slot.
                Object[] objects = new Object[]{
                        "",
                        "",
                        "",
                        zzbam.zza,
                        "",
                        "",
                        "",
                        zzbjm.class
                };
                // Here the default instance passed to zzac is zze, not zzb.
                return zzac(zze,
                        "",
                        objects);
            }
            case 3:
                return new zzbgo();
            case 4:
                return new zzbgn(null);
            case 5:
                return zze;
            case 6: {
                zzbto _parser = zzf;
                // The volatile zzf is read once unlocked and rechecked under the class lock, so
                // only one zzbrm is ever published.
                if (_parser == null) {
                    synchronized (zzbgo.class) {
                        _parser = zzf;
                        if (_parser == null) {
                            _parser = new zzbrm(zze);
                            zzf = _parser;
                        }
                    }
                }

                return _parser;
            }
        }
        return null;
    }

    static {
        zzbgo instance = new zzbgo();
        zze = instance;
        // zze is assigned before zzaf runs, so the registry and op 6 see the same object.
        zzbrs.zzaf(zzbgo.class, instance);
    }

    static final zzbgo zze;
    private static volatile zzbto zzf;
}
