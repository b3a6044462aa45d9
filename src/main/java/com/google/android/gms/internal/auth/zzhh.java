/*
 * Gets and puts double and float values at offset j of obj through the Unsafe in zza. It converts
 * through Double.doubleToLongBits and Float.floatToIntBits, so the memory holds exact bit
 * patterns. Boolean access is handed to static zzhj methods: zzq or zzr to read, and one of two
 * setters to write, chosen by the zzhj.zza flag.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhh extends zzhi {
    zzhh(Unsafe unsafe) {
        super(unsafe);
    }

    @Override
    public final double zza(Object obj, long j) {
        return Double.longBitsToDouble(zza.getLong(obj, j));
    }

    @Override
    public final float zzb(Object obj, long j) {
        return Float.intBitsToFloat(zza.getInt(obj, j));
    }

    @Override
    public final void zzc(Object obj, long j, boolean z) {
        if (zzhj.zza) {
            zzhj.access$7900(obj, j, z);
        } else {
            zzhj.access$8900(obj, j, z);
        }
    }

    @Override
    public final void zzd(Object obj, long j, double d) {
        zza.putLong(obj, j, Double.doubleToLongBits(d));
    }

    @Override
    public final void zze(Object obj, long j, float f) {
        zza.putInt(obj, j, Float.floatToIntBits(f));
    }

    @Override
    public final boolean zzf(Object obj, long j) {
        if (zzhj.zza) {
            return zzhj.zzq(obj, j);
        }
        return zzhj.zzr(obj, j);
    }
}
