/*
 * Holds a message of four strings, an int, a long and two booleans, with presence bits in zzf set
 * by the static access methods that the zzbcn builder calls. The bits are 1 for zzg, 2 for zzh, 8
 * for zzj, 0x10 for zzk, 0x20 for zzl and 0x40 for zzm. zzb(int, Object, Object) returns the
 * descriptor, whose array includes zzbcp.zza and zzbco.zza, plus instances, a builder, the default
 * instance and the shared parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbcq
        extends zzbrs
        implements zzbth {
    int zzf;
    private int zzi;
    int zzl;
    long zzm;
    private boolean zzn;
    private boolean zzo;
    String zzg;
    String zzh;
    String zzj;
    String zzk;

    private zzbcq() {
        // Strings start as empty, so a fresh or default message holds no null string.
        zzg = "";
        zzh = "";
        zzj = "";
        zzk = "";
    }

    public static zzbcn zza() {
        return (zzbcn) zzb.zzO();
    }

    static void access$7700(zzbcq message, String value) {
        // Rejects null with NullPointerException through getClass() before the bit is set;
        // access$14000 and access$15400 check the same way.
        value.getClass();
        message.zzf |= 1;
        message.zzg = value;
    }

    static void access$14000(zzbcq message, String value) {
        value.getClass();
        message.zzf |= 8;
        message.zzj = value;
    }

    static void access$15400(zzbcq message, String value) {
        value.getClass();
        message.zzf |= 0x10;
        message.zzk = value;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", "", "", zzbcp.zza, "", "", "", zzbco.zza, "", "", ""});
            case 3:
                return new zzbcq();
            case 4:
                return new zzbcn(null);
            case 5:
                return zzb;
            case 6: {
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbcq.class) {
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

    static void access$20300(zzbcq message, String value) {
        message.zzf |= 2;
        message.zzh = value;
    }

    static void access$21100(zzbcq message, long value) {
        message.zzf |= 0x40;
        message.zzm = value;
    }

    static void access$21700(zzbcq message, int value) {
        // Stores value - 1, so the int the builder accepts runs one above the stored field; for
        // example, 1 becomes 0.
        message.zzl = value - 1;
        message.zzf |= 0x20;
    }

    static {
        zzbrs.zzaf(zzbcq.class, zzb = new zzbcq());
    }

    static final zzbcq zzb;
    private static volatile zzbto zze;
}
