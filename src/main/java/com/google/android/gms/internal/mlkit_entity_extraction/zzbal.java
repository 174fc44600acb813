/*
 * Defines a class of six long fields and one int, whose zzb(int, Object, Object) acts on a method
 * number. That number selects a byte flag, a zzac result, a new instance, a zzbak builder, the
 * shared zzb or a cached parser. Its seven-entry zzac array holds only strings, with no validators
 * or classes.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbal extends zzbrs implements zzbth {
    private long zzg;
    private long zzh;
    private long zzi;
    private long zzj;
    private long zzk;
    private int zzf;
    private long zzl;
    private static volatile zzbto zze;
    static final zzbal zzb = new zzbal();

    private zzbal() {
    }

    @Override
    protected final Object zzb(int method, Object arg0, Object arg1) {
        // Method 1 maps to case 0 and returns the byte 1; a number with no case, such as 9, falls
        // to default and returns null.
        int i = method - 1;
        Object[] objects;
        switch (i) {
            case 0:
                return (byte) 1;
            case 2:
                objects = new Object[]{"", "", "", "", "", "", ""};
                return zzac(zzb, "", objects);
            case 3:
                return new zzbal();
            case 4:
                return new zzbak(null);
            case 5:
                return zzb;
            case 6:
                // The lock is taken only while zze is still null and zze is rechecked inside it,
                // so one zzbrm is shared.
                zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbal.class) {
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
        zzbrs.zzaf(zzbal.class, zzb);
    }
}
