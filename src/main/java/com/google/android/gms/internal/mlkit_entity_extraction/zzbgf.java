/*
 * A zzbrs subclass with zzbbn and zzbbe fields, an int, a float and another int. Its zzb maps each
 * op to a byte, the zzac result for a seven-slot objects array ending in zzbge.zza, a new
 * instance, a zzbgd companion, the default instance or a once-created zzbrm. The static block
 * builds and registers the default instance.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbgf extends zzbrs implements zzbth {

    private int zzf;
    private zzbbn zzg;
    private zzbbe zzh;
    private int zzi;
    private float zzj;
    private int zzk;

    /**
     * Private, so new objects come only from the static block and op 4 of zzb.
     */
    private zzbgf() {
    }

    // Generated message dispatch keyed by operation number.
    @Override
    protected final Object zzb(int op, Object arg0, Object arg1) {
        // Only ops 1 and 3 to 7 have branches; op 2 and any other value return null, whatever arg0
        // and arg1 hold.
        switch (op - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // Six strings come first, and zzbge.zza takes the last position, index 6.
                Object[] objects = new Object[]{
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        zzbge.zza
                };
                return zzac(zzb,
                        "",
                        objects);
            }
            case 3:
                return new zzbgf();
            case 4:
                return new zzbgd(null);
            case 5:
                return zzb;
            case 6: {
                // The unlocked read is the fast path; the lock is taken only while zze is still
                // null.
                zzbto _parser = zze;
                if (_parser == null) {
                    synchronized (zzbgf.class) {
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
        zzbgf instance = new zzbgf();
        zzb = instance;
        // zzaf receives the instance already stored in zzb, the one op 6 returns.
        zzbrs.zzaf(zzbgf.class, instance);
    }

    static final zzbgf zzb;
    private static volatile zzbto zze;
}
