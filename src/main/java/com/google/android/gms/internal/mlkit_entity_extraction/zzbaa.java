/*
 * Defines a class of long, boolean, String, int, zzbsc and zzbaf fields whose zzb(int, Object,
 * Object) acts on a method number. Depending on that number it returns a byte flag, a zzac result
 * built from a descriptor array, a new zzbaa, a new zzazz builder, the shared zzb instance, or one
 * lazily made zzbrm parser. The private constructor means new instances come only from inside this
 * class.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbaa extends zzbrs implements zzbth {
    private long zzi;
    private boolean zzm;
    private String zzh = "";
    private String zzj = "";
    private zzbsc zzl = zzY();
    private zzbaf zzg;
    private int zzk;
    private int zzf;
    private static volatile zzbto zze;
    static final zzbaa zzb = new zzbaa();

    private zzbaa() {
    }

    @Override
    protected final Object zzb(int method, Object arg0, Object arg1) {
        // The number is shifted down by one, so method 7 reaches case 6 and gets the parser;
        // method 2 lands on the absent case 1 and returns null.
        int i = method - 1;
        Object[] objects;
        switch (i) {
            case 0:
                return (byte) 1;
            case 2:
                objects = new Object[]{"", "", "", "", "", "", "", zzbaj.class, ""};
                return zzac(zzb, "", objects);
            case 3:
                return new zzbaa();
            case 4:
                return new zzazz(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked locking on the volatile zze: the unlocked read skips the lock
                // once set, and the second read inside the lock stops two racing first calls from
                // each building a zzbrm.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbaa.class) {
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
        // Runs after zzb is assigned, since static initializers execute in textual order.
        zzbrs.zzaf(zzbaa.class, zzb);
    }
}
