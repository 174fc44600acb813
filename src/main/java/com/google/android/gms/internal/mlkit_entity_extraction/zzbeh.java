/*
 * Keeps a group of int, long, String and typed reference fields behind one dispatch method, zzb,
 * which maps an integer code to a byte flag, a field table passed to zzac, a new instance, a new
 * zzbdn, the shared default instance, or a lazily built zzbrm over that default. The static block
 * creates the default once and passes it to zzbrs.zzaf before any dispatch can run.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbeh extends zzbrs implements zzbth {
    private int zzf;
    private int zzg;
    private zzbef zzh;
    private zzbdz zzi;
    private zzbdx zzj;
    private zzbeb zzk;
    private zzbed zzl;
    private zzbdm zzm;
    private long zzn;
    private zzbdq zzo;
    /**
     * This initializer runs on every construction, so the default instance built in the static
     * block also calls zzW() once.
     */
    private zzbry zzp = zzW();
    private String zzq = "";

    private zzbeh() {
    }


    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        // The code is shifted down by one, so code 1 lands in case 0 and code 7 in case 6; code 2
        // has no case and returns null, as does any unlisted code.
        switch (method - 1) {
            case 0:
                return (byte) 1;

            case 2: {
                Object[] objects = new Object[]{"", "", zzbeg.zza, "", "", "", "", "", "", "", "", "", ""};

                return zzac(zzb, "", objects);
            }

            case 3: {
                return new zzbeh();
            }

            case 4: {
                return new zzbdn(null);
            }

            case 5: {
                return zzb;
            }

            case 6: {
                // Lazily create the shared parser (double-checked locking).
                zzbto _local = zze;
                if (_local == null) {
                    synchronized (zzbeh.class) {
                        _local = zze;
                        if (_local == null) {
                            _local = new zzbrm(zzb);
                            zze = _local;
                        }
                    }
                }


                return _local;
            }
            default:
                return null;
        }
    }

    static {
        zzbeh defaultInstance = new zzbeh();

        zzb = defaultInstance;

        zzbrs.zzaf(zzbeh.class, defaultInstance);
    }

    private volatile static zzbto zze;

    static final zzbeh zzb;
}
