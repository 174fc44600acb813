/*
 * Defines a class of three ints and a zzbax field, whose zzb(int, Object, Object) acts on a method
 * number like its neighbours. It returns a byte flag, a zzac descriptor result, a new zzbar, a
 * zzbaq builder, the shared zzb or a lazily made parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbar extends zzbrs implements zzbth {
    private int zzf;
    private zzbax zzg;
    private int zzh;
    private int zzi;
    private static volatile zzbto zze;
    static final zzbar zzb = new zzbar();

    private zzbar() {
    }

    @Override
    protected final Object zzb(int method, Object arg0, Object arg1) {
        int i = method - 1;
        Object[] objects;
        switch (i) {
            case 0:
                return (byte) 1;
            case 2:
                // Six entries, with validators zzbjj.zza at position 3 and zzbam.zza at position
                // 5.
                objects = new Object[]{"", "", "", zzbjj.zza, "", zzbam.zza};
                return zzac(zzb, "", objects);
            case 3:
                return new zzbar();
            case 4:
                return new zzbaq(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked locking on the volatile zze keeps one zzbrm even under concurrent
                // first calls.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbar.class) {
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
        // zzb is already assigned here, because static initializers run in textual order.
        zzbrs.zzaf(zzbar.class, zzb);
    }
}
