/*
 * Turns Firebase Crashlytics collection on or off, remembers the choice in shared preferences, and
 * reports caught exceptions only while collection counts as enabled. initCrashlytics reads the
 * current setting through isEnabledCrashlytics and writes it back to both the SDK and the
 * preference, so it belongs early in app start-up. The enabled check prefers the stored flag and
 * falls back to the manifest meta-data entry only when that flag reads false.
 */
package com.bratator.utils.FireBase;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ManagerCrashlytics {
    private static final String KEY_AUTHORIZATION_CRASHLYTICS = "KEY_AUTHORIZATION_CRASHLYTICS";

    public static boolean existInstance() {
        return FirebaseCrashlytics.getInstance() != null;
    }

    public static void initCrashlytics(Context _context) {
        setEnabledCrashlytics(isEnabledCrashlytics(_context), _context);
    }

    /**
     * Skips both the SDK call and the preference write when no instance is returned, so the stored
     * flag changes only together with the SDK setting.
     */
    public static void setEnabledCrashlytics(boolean enabledCrashlytics, Context _context) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if(crashlytics != null) {
            crashlytics.setCrashlyticsCollectionEnabled(enabledCrashlytics);
            SharedInfosPrefs.setDataBoolean(KEY_AUTHORIZATION_CRASHLYTICS, enabledCrashlytics, _context, true);
        }
    }

    public static boolean isEnabledCrashlytics(Context _context) {
        boolean ret = false;

        ret = SharedInfosPrefs.getDataBoolean(KEY_AUTHORIZATION_CRASHLYTICS, _context, true, true);
        if(!ret) {
            try {
                // Fallback when the stored flag is false: the meta-data value may be a Boolean or
                // the string "true"; any other type or a missing key leaves ret false. The
                // NullPointerException catch covers an application with no meta-data bundle.
                ApplicationInfo app = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                Object enabled = bundle.get("firebase_crashlytics_collection_enabled");
                if(enabled instanceof Boolean)
                    ret = (boolean) enabled;
                else if(enabled instanceof String)
                    ret = String.valueOf(enabled).equals("true");
            } catch (PackageManager.NameNotFoundException ex) {
                GestionLog.logError("Failed to load meta-data, NameNotFound: " + ex.getMessage());
            } catch (NullPointerException e) {
                GestionLog.logError("Failed to load meta-data, NullPointer: " + e.getMessage());
            }
        }

        return ret;
    }

    public static void sendException(Context _context, Throwable _throwable) {
        try {
            // Checked on each call, so turning collection off stops reports from the next call on.
            if(isEnabledCrashlytics(_context)) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (crashlytics != null) {
                    crashlytics.recordException(_throwable);
                }
            }
        } catch (Exception ex) {
            GestionLog.logError("ManagerCrashlytics.sendException : " + ex.getMessage());
        }
    }
}
