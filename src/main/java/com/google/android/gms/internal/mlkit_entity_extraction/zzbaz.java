/*
 * Holds one record with well over a hundred nested-object fields, two int bit sets (zzg, zzh) and
 * a few scalars, and answers a numbered dispatch in zzb. zzb returns a cached initialization byte,
 * a table for zzac, new instances, zzbay builders, the shared zze, or a zzbrm built once and
 * cached in zzf. The static access$ helpers are how fields get written: each stores a value and
 * sets its bit in zzg or zzh. zze() reads zzk back with a fallback.
 */
package com.google.android.gms.internal.mlkit_entity_extraction;

public final class zzbaz extends zzbro implements zzbth {
  private static volatile zzbto zzf;
  static final zzbaz zze = new zzbaz();
  private zzbgl zzA;
  private zzbhj zzB;
  private zzbhq zzC;
  private zzbho zzD;
  private zzbhs zzE;
  private zzbib zzF;
  private zzbio zzG;
  private zzbhh zzH;
  private zzbji zzI;
  private zzayd zzJ;
  private zzaxw zzK;
  private zzayb zzL;
  private zzayh zzM;
  private zzayf zzN;
  private zzayj zzO;
  private zzayl zzP;
  private zzayn zzQ;
  private zzayp zzR;
  private zzayr zzS;
  private zzaxi zzT;
  private zzaxn zzU;
  private zzaxk zzV;
  zzbbs zzW;
  zzazk zzX;
  private zzauk zzY;
  private zzauo zzZ;
  private zzayy zzaA;
  private zzayw zzaB;
  private zzayu zzaC;
  private zzbfj zzaD;
  private zzbfn zzaE;
  private zzbfl zzaF;
  private zzavk zzaG;
  private zzbft zzaH;
  private zzbfv zzaI;
  private zzbfx zzaJ;
  private zzavs zzaK;
  private zzbke zzaL;
  private zzbkq zzaM;
  private zzbgs zzaN;
  private zzbgu zzaO;
  private zzbgw zzaP;
  private zzawe zzaQ;
  private zzbbi zzaR;
  private zzbbb zzaS;
  private zzbgc zzaT;
  private zzbgh zzaU;
  private zzbgf zzaV;
  private zzavw zzaW;
  private zzbep zzaX;
  private zzber zzaY;
  private zzbet zzaZ;
  private zzavo zzaa;
  private zzauu zzab;
  private zzawa zzac;
  private zzawi zzad;
  private zzaxg zzae;
  private zzawm zzaf;
  private zzawq zzag;
  private zzbju zzaj;
  private zzbbq zzak;
  private zzbbz zzal;
  private zzaxt zzam;
  private zzbbg zzan;
  private zzbbu zzao;
  private zzbar zzap;
  private zzazo zzaq;
  private zzazm zzar;
  private zzazu zzas;
  private zzbcz zzat;
  private zzbcx zzau;
  private zzaug zzav;
  private zzbkv zzaw;
  private zzbkz zzax;
  private zzbkx zzay;
  private zzaxp zzaz;
  private zzbfh zzbA;
  private zzbiu zzbB;
  private zzbiy zzbC;
  private zzbiw zzbD;
  private zzaxc zzbE;
  private zzbkk zzbF;
  private zzazy zzbG;
  private zzazy zzbH;
  private zzazy zzbI;
  private zzavc zzba;
  private zzbej zzbb;
  private zzbel zzbc;
  private zzben zzbd;
  private zzauy zzbe;
  private zzbev zzbf;
  private zzbex zzbg;
  private zzbez zzbh;
  private zzavg zzbi;
  private zzbjy zzbj;
  private zzbcb zzbk;
  private zzbcd zzbl;
  private zzbch zzbm;
  private zzbiq zzbn;
  private zzawy zzbo;
  private zzbkg zzbp;
  private zzbig zzbq;
  private zzawu zzbr;
  private zzbka zzbs;
  private zzbeh zzbt;
  private zzbff zzbu;
  private zzbfd zzbv;
  private zzbfh zzbw;
  private zzbfh zzbx;
  private zzbaa zzby;
  private zzbaa zzbz;
  int zzg;
  int zzh;
  private int zzi;
  private int zzj;
  zzbko zzk;
  int zzl;
  private boolean zzm;
  int zzn;
  zzbcm zzo;
  private zzazi zzp;
  private zzazf zzq;
  private zzaza zzr;
  private zzbfp zzs;
  private zzbfr zzt;
  private zzbjc zzu;
  private zzbja zzv;
  private zzbdi zzw;
  private zzbdk zzx;
  private zzbgj zzy;
  private zzbgo zzz;
  /**
   * Starts at 2. Case 0 of zzb returns it and the default case overwrites it with 0 or 1, so 2
   * means it has not yet been set.
   */
  private byte zzbJ = 2;
  /**
   * zzah and zzai start from zzY() rather than null for every instance, the shared zze included.
   */
  private zzbsc zzah = zzY();
  private zzbsc zzai = zzY();

  static {
    zzbrs.zzaf(zzbaz.class, zze);
  }

  /**
   * value.getClass() throws NullPointerException on a null value before anything is stored, so
   * neither zzk nor bit 1 of zzg changes.
   */
  static void access$7700(zzbaz message, zzbko value) {
    value.getClass();
    message.zzk = value;
    message.zzg |= 1;
  }

  static void access$14000(zzbaz message, zzbcm value) {
    value.getClass();
    message.zzo = value;
    message.zzg |= 0x10;
  }

  /**
   * zzW and zzX are tracked in the second bit set zzh, at bits 0x40 and 0x80, not in zzg.
   */
  static void access$15400(zzbaz message, zzbbs value) {
    value.getClass();
    message.zzW = value;
    message.zzh |= 0x40;
  }

  static void access$17300(zzbaz message, zzazk value) {
    value.getClass();
    message.zzX = value;
    message.zzh |= 0x80;
  }

  private zzbaz() {
  }

  public static zzbay zza() {
    return (zzbay) zze.zzO();
  }

  public static zzbaz zzd() {
    return zze;
  }

  /**
   * Stores the argument minus one and sets bit 2 of zzg; for example, value 3 stores 2.
   * access$21700 does the same for zzn with bit 8.
   */
  static void access$21100(zzbaz message, int value) {
    message.zzl = value - 1;
    message.zzg |= 2;
  }

  static void access$21700(zzbaz message, int value) {
    message.zzn = value - 1;
    message.zzg |= 8;
  }

  @Override
  protected final Object zzb(int operation, Object argument, Object extra) {
    // The switch is on operation minus one, so operation 1 reaches case 0 and operation 7 reaches
    // case 6. Operation 2 and numbers outside 1 to 7 fall to default.
    switch (operation - 1) {
      case 0:
        return zzbJ;
      case 2:
        {
          Object[] objects = new Object[] {"", "", "", "", "", "", zzbao.zza, "", "", "", "",
              "", "", "", "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", zzbwe.class, "", "",
              "", "", "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", zzaxu.zza, "", "", "", "", "",
              "", "", "", zzbxk.class, "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "", "",
              "", "", "", "", "", "", "", "", "", "", ""};
          // zzac gets the shared instance, a string and the table above as one array, so the order
          // of the entries is what it sees.
          return zzac(zze,
              "",
              objects);
        }
      case 3:
        return new zzbaz();
      case 4:
        return new zzbay(null);
      case 5:
        return zze;
      case 6:
        {
          // Double-checked lazy creation of the shared parser.
          zzbto cached = zzbaz.zzf;
          if (cached == null) {
            synchronized (zzbaz.class) {
              cached = zzbaz.zzf;
              if (cached == null) {
                cached = new zzbrm(zze);
                zzbaz.zzf = cached;
              }
            }
          }
          return cached;
        }
      default:
        // Records whether an argument was passed: null stores 0 and anything else stores 1, which
        // case 0 returns later. This case itself returns null.
        zzbJ = argument == null ? (byte) 0 : (byte) 1;
        return null;
    }
  }

  public final zzbko zze() {
    zzbko value = this.zzk;
    // When zzk is unset, the caller gets zzbko.zzd() in its place.
    return value == null ? zzbko.zzd() : value;
  }
}
