/*
 * Holds a message with an int, a boolean and a string, each paired with a bit in zzf that records
 * it was set. The static access methods do the writes, and zza() hands out a zzbbr builder from
 * the shared default instance. zzb(int, Object, Object) answers numbered requests for the
 * descriptor, new instances, a builder, the default instance and a lazily built parser.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbbs
        extends zzbrs
        implements zzbth {
    /**
     * Presence bits: 1 for zzg, 2 for zzh, 4 for zzi.
     */
    int zzf;
    int zzg;
    boolean zzh;
    String zzi = "";

    private zzbbs() {
    }

    public static zzbbr zza() {
        return (zzbbr) zzb.zzO();
    }

    static void access$7700(zzbbs message, String value) {
        // getClass() throws NullPointerException on a null value before anything changes, so
        // neither bit 4 nor zzi is touched.
        value.getClass();
        message.zzf |= 4;
        message.zzi = value;
    }

    static void access$15400(zzbbs message, boolean value) {
        message.zzf |= 2;
        message.zzh = value;
    }

    // The argument is not used; the field is always set to 6.
    static void access$17300(zzbbs message, int value) {
        message.zzg = 6;
        message.zzf |= 1;
    }

    @Override
    protected final Object zzb(int i, Object obj, Object obj2)
    {
        // Requests are numbered from 1, so i - 1 maps them to cases 0 to 6; i = 2 and any value
        // outside 1 to 7 fall to default and return null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", zzbco.zza, "", ""});
            case 3:
                return new zzbbs();
            case 4:
                return new zzbbr(null);
            case 5:
                return zzb;
            // Double-checked locking: the unlocked read of volatile zze skips the lock once a
            // parser exists, and the re-read inside the lock keeps two racing threads from both
            // storing a new zzbrm.
            case 6:
            {zzbto parser = zze;
                if (parser == null) {
                    synchronized (zzbbs.class) {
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
        // Creates the default instance stored in zzb and passes it with the class to zzbrs.zzaf at
        // class initialization, before zza() or case 5 can return it.
        zzbrs.zzaf(zzbbs.class, zzb = new zzbbs());
    }

    static final zzbbs zzb;
    private static volatile zzbto zze;
}
