/*
 * Defines a class of ints, a boolean and a float, whose zzb(int, Object, Object) acts on a method
 * number. That number selects a byte flag, a zzac descriptor result, a new instance, a zzbas
 * builder, the shared zzb or a lazily made parser. zzbar has a field of this type.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbax extends zzbrs implements zzbth {
    private int zzf;
    private int zzg;
    private boolean zzk;
    private float zzl;
    private int zzh;
    private int zzi;
    private int zzj;
    private static volatile zzbto zze;
    static final zzbax zzb = new zzbax();

    private zzbax() {
    }

    @Override
    protected final Object zzb(int method, Object arg0, Object arg1) {
        int i = method - 1;
        Object[] objects;
        switch (i) {
            case 0:
                return (byte) 1;
            case 2:
                // The four validators zzbav, zzbat, zzbaw and zzbau, each accepting only 0 to 2,
                // sit at positions 2, 4, 6 and 8.
                objects = new Object[]{"", "", zzbav.zza, "", zzbat.zza, "", zzbaw.zza, "", zzbau.zza, "", ""};
                return zzac(zzb, "", objects);
            case 3:
                return new zzbax();
            case 4:
                return new zzbas(null);
            case 5:
                return zzb;
            case 6:
                // Rechecking zze inside the lock means only one zzbrm is stored even if threads
                // race.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbax.class) {
                        parser = zze;
                        if (parser == null) {
                            parser = new zzbrm(zzb);
                            zze = parser;
                        }
                    }
                }
                return parser;
            default:
                return null;
        }
    }

    static {
        zzbrs.zzaf(zzbax.class, zzb);
    }
}
