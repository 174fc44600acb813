/*
 * Holds a message whose setters are static access methods called by the zzbci builder, each
 * pairing a value with a bit in zzf: 1 for the nested zzbcu, 8 for zzj, 0x10 for zzk. The repeated
 * field zzm is extended from an Iterable. zzb(int, Object, Object) supplies the descriptor,
 * instances, the builder, the default instance and a lazily created parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcm
        extends zzbrs
        implements zzbth {
    int zzf;
    zzbcu zzg;
    private long zzh;
    private int zzi;
    long zzj;
    int zzk;
    private long zzl;
    zzbry zzm;

    private zzbcm() {
        zzm = zzW();
    }

    static void access$7700(zzbcm message, zzbcu value) {
        // A null value throws NullPointerException here, before zzg or bit 1 changes.
        value.getClass();
        message.zzg = value;
        message.zzf |= 1;
    }

    static void access$14000(zzbcm message, zzbcl value) {
        // Stores the number from value.zza() rather than the object; a null value throws before
        // bit 0x10 is set.
        message.zzk = value.zza();
        message.zzf |= 0x10;
    }

    static void access$15400(zzbcm message, Iterable iterable) {
        // When zzc() reports false, zzm is first replaced by zzbrs.zzX(list), so zzbpn.zzJ
        // receives the iterable and whatever list this check left in zzm.
        zzbry list = message.zzm;
        if (!list.zzc()) {
            message.zzm = zzbrs.zzX(list);
        }
        zzbpn.zzJ(iterable, message.zzm);
    }

    public static zzbci zza() {
        return (zzbci) zzb.zzO();
    }

    static void access$20300(zzbcm message, long value) {
        message.zzf |= 8;
        message.zzj = value;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", "", zzbam.zza, "", "", zzbck.zza, "", ""});
            case 3:
                return new zzbcm();
            case 4:
                return new zzbci(null);
            case 5:
                return zzb;
            case 6: {
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbcm.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzbrm(zzb);
                            zze = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                return null;
        }
    }

    static {
        zzbrs.zzaf(zzbcm.class, zzb = new zzbcm());
    }

    static final zzbcm zzb;
    private static volatile zzbto zze;
}
