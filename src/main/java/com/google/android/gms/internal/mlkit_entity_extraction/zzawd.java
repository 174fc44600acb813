/*
 * Dispatches zzb on an integer selector to give a constant byte, the zzac result, a new zzawd or
 * zzawc, the default instance, or a single lazily built zzbrm; zzawe stores a zzawd in its zzg
 * field.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzawd extends zzbrs implements zzbth {
    private static volatile zzbto zze;
    static final zzawd zzb = new zzawd();
    private int zzf;
    private int zzg;
    private zzbbe zzh;
    private boolean zzi;
    private zzbgz zzj;

    static {
        // Runs once, at class initialization, and passes the class together with its already
        // constructed default instance to zzbrs.zzaf.
        zzbrs.zzaf(zzawd.class, zzb);
    }

    private zzawd() {
    }

    @Override
    protected final Object zzb(int i, Object obj, Object extra) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return zzac(zzb, "", new Object[]{"", "", zzbam.zza, "", "", ""});
            case 3:
                return new zzawd();
            case 4:
                return new zzawc(null);
            case 5:
                return zzb;
            case 6:
                // Double-checked lazy creation of the shared parser.
                zzbto parser = zze;
                if (parser == null) {
                    // The second read under the class lock stops two threads that both saw null
                    // from each creating and publishing its own zzbrm.
                    synchronized (zzawd.class) {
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
}
