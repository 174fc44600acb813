/*
 * Message type with many fields: ints, a long, two booleans, two Strings and a zzbaf reference.
 * Its zzb switch supplies field info that passes zzazx.zza, zzazw.zza and zzbam.zza to zzac, plus
 * new instances, zzazv builders, the default instance and a single cached zzbrm.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzazy extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzazy zzb = new zzazy();
    private int zzf;
    private int zzg;
    private long zzi;
    private zzbaf zzj;
    private int zzk;
    private boolean zzl;
    private int zzm;
    private boolean zzn;
    private int zzo;
    private int zzq;
    /**
     * Both String fields start non-null in every instance, including the default one, unlike zzj,
     * which starts null.
     */
    private String zzh = "";
    private String zzp = "";

    static {
        zzbrs.zzaf(zzazy.class, zzb);
    }

    private zzazy() {}

    // Serves the runtime's numbered requests: initialized flag, field info, new instance, builder, default instance and the shared zzbrm.
    @Override
    protected final Object zzb(int operation, Object argument, Object extra) {
        switch (operation - 1) {
            case 0:
                return (byte) 1;
            case 2:
                {
                    // Fifteen entries are built per request; the three that are not strings are
                    // zzazx.zza, zzazw.zza and zzbam.zza, in that order.
                    Object[] objects = {"", "", zzazx.zza, "", "", "", "", zzazw.zza, "", "", "",
                            "", zzbam.zza, "", ""};
                    return zzac(zzb,
                            "",
                            objects);
                }
            case 3:
                return new zzazy();
            case 4:
                return new zzazv(null);
            case 5:
                return zzb;
            case 6:
                {
                    // Non-null here means the zzbrm already exists and no lock is taken.
                    zzbto cached = zzazy.zze;
                    if (cached == null) {
                        synchronized (zzazy.class) {
                            cached = zzazy.zze;
                            if (cached == null) {
                                cached = new zzbrm(zzb);
                                zzazy.zze = cached;
                            }
                        }
                    }
                    return cached;
                }
            default:
                return null;
        }
    }
}
