/*
 * Defines a class of int and boolean fields plus a zzbry field from zzW(), whose zzb(int, Object,
 * Object) acts on a method number. That number selects a byte flag, a zzac descriptor result, a
 * new zzbaf, a zzbac builder, the shared instance or a lazily made parser. Unlike the other
 * classes here, zze is the shared instance and zzf caches the parser, while zzb holds a zzbab;
 * zzbaa has a zzbaf field.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbaf extends zzbrs implements zzbth {
    private int zzg;
    private boolean zzj;
    private boolean zzk;
    private boolean zzl;
    private boolean zzm;
    private int zzh;
    private int zzi;
    private int zzn;
    private boolean zzq;
    private boolean zzr;
    private int zzo;
    private boolean zzs;
    private boolean zzt;
    private int zzu;
    private static final zzbrz zzb = new zzbab();
    private static volatile zzbto zzf;
    static final zzbaf zze = new zzbaf();
    private zzbry zzp = zzW();

    private zzbaf() {
    }

    @Override
    protected final Object zzb(int method, Object arg0, Object arg1) {
        int i = method - 1;
        Object[] objects;
        switch (i) {
            case 0:
                return (byte) 1;
            case 2:
                // Of the 17 entries, positions 3 and 11 hold the validators zzbad.zza and
                // zzbae.zza, each accepting only 0 to 2.
                objects = new Object[]{"", "", "", zzbad.zza, "", "", "", "", "", "", "", zzbae.zza, "", "", "", "", ""};
                return zzac(zze, "", objects);
            case 3:
                return new zzbaf();
            case 4:
                return new zzbac(null);
            case 5:
                return zze;
            case 6:
                // The same double-checked locking as the other classes, on the volatile zzf, so at
                // most one zzbrm is built over zze.
                zzbto parser = zzf;
                if (parser == null) {
                    synchronized (zzbaf.class) {
                        parser = zzf;
                        if (parser == null) {
                            parser = new zzbrm(zze);
                            zzf = parser;
                        }
                    }
                }
                return parser;
            default:
                return null;
        }
    }

    static {
        // Registers the class with zze, which is already set because its initializer comes earlier
        // in the file.
        zzbrs.zzaf(zzbaf.class, zze);
    }
}
