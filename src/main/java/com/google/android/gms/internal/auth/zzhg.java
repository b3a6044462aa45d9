/*
 * Reads and writes double and float values at a raw offset j in obj through the Unsafe held in
 * zza. It stores them as their long or int bit patterns, so a value round-trips exactly, NaN
 * payloads included. Boolean reads and writes go to static zzhj helpers, and the zzhj.zza flag
 * picks which pair is used.
 */
package com.google.android.gms.internal.auth;

import sun.misc.Unsafe;

final class zzhg extends zzhi {
    zzhg(Unsafe unsafe) {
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
