/*
 * Defines a class of int, long and boolean fields and two zzbsc fields from zzY(), whose zzb(int,
 * Object, Object) acts on a method number like the other classes here. Case 2 hands zzac a
 * 19-entry array with validators zzbai.zza and zzbah.zza at positions 2 and 4 and zzbjo.class at
 * positions 13 and 15. zzbaa's own array names zzbaj.class.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbaj extends zzbrs implements zzbth {
    private int zzf;
    private int zzg;
    private long zzl;
    private long zzm;
    private int zzh;
    private int zzn;
    private int zzo;

    private int zzs;
    private int zzt;
    private boolean zzi;
    private boolean zzj;
    private boolean zzk;
    private zzbsc zzp = zzY();
    private zzbsc zzq = zzY();
    private boolean zzr;
    private static volatile zzbto zze;
    static final zzbaj zzb = new zzbaj();

    private zzbaj() {
    }

    @Override
    protected final Object zzb(int method, Object arg0, Object arg1) {
        // For example, method 5 gives i = 4 and returns a new zzbag made with a null argument.
        int i = method - 1;
        Object[] objects;
        switch (i) {
            case 0:
                return (byte) 1;
            case 2:
                objects = new Object[]{"", "", zzbai.zza, "", zzbah.zza, "", "", "", "", "", "", "", "", zzbjo.class, "", zzbjo.class, "", "", ""};
                return zzac(zzb, "", objects);
            case 3:
                return new zzbaj();
            case 4:
                return new zzbag(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked locking on the volatile zze builds at most one zzbrm even when
                // threads race on the first call.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbaj.class) {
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
        zzbrs.zzaf(zzbaj.class, zzb);
    }
}
