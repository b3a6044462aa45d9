/*
 * Typed key-value storage over two lazily created PrefsBdd stores, a plain one and a secure one,
 * held in static fields for the whole process. The setData/getData, setDataLong/getDataLong and
 * setDataBoolean/getDataBoolean families default to the plain store, and only their longest
 * overloads take a secure flag. Named accessors wrap fixed keys or keys read from string resources
 * on top of these. Boot completion is kept as a future deadline timestamp. Activation keys live in
 * the secure store as one string of semicolon-terminated entries, read first-in.
 */
package com.bratator.utils;

import android.content.Context;

import com.bratator.FacilotabS.R;
import com.bratator.utils.Preferences.PrefsBdd;

import java.util.regex.Pattern;

public class SharedInfosPrefs {
	
	public final static String KEY_LAST_EMAIL = "last_email";

    public final static String KEY_TYPE_BTN_ACCUEIL = "type_btn_accueil";

    public final static String KEY_TYPE_BTN_BACK = "type_btn_back";

    public final static String KEY_TYPE_BTN_SHOW = "type_btn_facilotab";

    public final static String KEY_ACTIVE_SCAN = "KEY_ACTIVE_SCAN";

    public final static String KEY_INSTALL_CURRENT = "current_install";

    public final static String KEY_INSTALL_AUTO_MAJ = "install_auto";



    private static final String KEY_SHOW_BTN_HOME = "key_show_btn_home";

    private static final String KEY_CONNECTED = "key_connected";

    private static final String KEYS_ACTIVATION_SAVED = "keys_activation";

    /**
     * Delay added to the time when boot completion is recorded. isBootCompleted stays false until
     * it has passed.
     */
    private final static long TIME_WAIT_AFTER_BOOT_COMPLETED = GestionDate.NB_MILLISECONDE_PER_MINUTE * 5; // 5min

    private final static String KEY_INFO_BOOT_COMPLETED = "boot_completed";

    public final static String KEY_APPS_ADDED = "apps_added";

    public final static String KEY_CREATE_FACILOTAB = "create_facilotab";

    public final static String KEY_INTERACTION_FACILOTAB = "interaction_facilotab";

    /**
     * Each cached store is built on first use with the Context of that first call, and is then
     * reused whatever Context later callers pass.
     */
    private static PrefsBdd prefsBdd = null;

    private static PrefsBdd prefsBddSecure = null;

    private static PrefsBdd getPrefsBdd(Context context) {

        return getPrefsBdd(context, false);

    }

    /**
     * secure picks which of the two cached fields is returned, creating that store on first
     * request. The plain and secure stores are never the same instance.
     */
    private static PrefsBdd getPrefsBdd(Context context, boolean secure) {

        if(secure) {

            if(prefsBddSecure == null) {

                prefsBddSecure = new PrefsBdd(context, true);

            }

            return prefsBddSecure;

        } else {

            if(prefsBdd == null) {

                prefsBdd = new PrefsBdd(context, false);

            }

            return prefsBdd;

        }

    }

    /**
     * The key name comes from a string resource, so the stored key changes if that resource text
     * changes.
     */
    public static void setTimestampStats(long timestamp, Context context) {

        String nomArgument = context.getResources().getString(R.string.SHARED_TS_STATS);

        getPrefsBdd(context).putLong(nomArgument, timestamp);

    }

    public static long getTimestampStats(Context context) {

        String nomArgument = context.getResources().getString(R.string.SHARED_TS_STATS);

        // The default of 0 stands for a timestamp that was never recorded.
        return getPrefsBdd(context).getLong(nomArgument, 0);

    }

    public static void setIntern(boolean bIsIntern, Context context) {

        String nomArgument = context.getResources().getString(R.string.SHARED_IS_INTERN);

        getPrefsBdd(context).putBoolean(nomArgument, bIsIntern);

    }

    public static boolean isIntern(Context context) {

        String nomArgument = context.getResources().getString(R.string.SHARED_IS_INTERN);

        return getPrefsBdd(context).getBoolean(nomArgument, false);

    }

    public static void setConnected(boolean value, Context context) {

        getPrefsBdd(context).putBoolean(KEY_CONNECTED, value);

    }

    public static boolean isConnected(Context context) {

        return getPrefsBdd(context).getBoolean(KEY_CONNECTED, false);

    }

    /**
     * Removes through PrefsBdd.removeString and returns its result. This overload acts on the
     * plain store only.
     */
    public static boolean removeData(String key, Context context) {

        return removeData(key, context, false);

    }

    public static boolean removeData(String key, Context context, boolean secure) {

        return getPrefsBdd(context, secure).removeString(key);

    }

    public static void setData(String key, String value, Context context) {
    	
    	setData(key, value, context, false);

    }

    public static void setData(String key, String value, Context context, boolean secure) {

        getPrefsBdd(context, secure).putString(key, value);

    }

    public static String getData(String key, Context context) {

        // Passes null as the default, which StructInfoDownload.loadInfoProgress relies on to
        // detect a missing entry.
        return getData(key, context, null);

    }

    public static String getData(String key, Context context, String defaultValue) {

        return getData(key, context, defaultValue, false);

    }

    public static String getData(String key, Context context, String defaultValue, boolean secure) {

        return getPrefsBdd(context, secure).getString(key, defaultValue);

    }

    public static void setDataLong(String key, long value, Context context) {

        setDataLong(key, value, context, false);
    }

    public static void setDataLong(String key, long value, Context context, boolean secure) {

        getPrefsBdd(context, secure).putLong(key, value);

    }

    public static long getDataLong(String key, Context context) {

        // The default is -1 here, so a stored -1 cannot be told apart from a missing key.
        return getDataLong(key, context, -1);

    }

    public static long getDataLong(String key, Context context, long defaultValue) {

        return getDataLong(key, context, defaultValue, false);

    }

    public static long getDataLong(String key, Context context, long defaultValue, boolean secure) {

        return getPrefsBdd(context, secure).getLong(key, defaultValue);

    }

    public static void setDataBoolean(String key, boolean value, Context context) {

        setDataBoolean(key, value, context, false);

    }

    public static void setDataBoolean(String key, boolean value, Context context, boolean secure) {

        getPrefsBdd(context, secure).putBoolean(key, value);

    }

    public static boolean getDataBoolean(String key, Context context) {

        return getDataBoolean(key, context, false);

    }

    public static boolean getDataBoolean(String key, Context context, boolean defaultValue) {

        return getDataBoolean(key, context, defaultValue, false);

    }

    public static boolean getDataBoolean(String key, Context context, boolean defaultValue, boolean secure) {

        return getPrefsBdd(context, secure).getBoolean(key, defaultValue);

    }

    /**
     * Works like setData on the plain store, with the key chosen by the caller.
     */
    public static void setUidLast(String key, String uid, Context context) {

        getPrefsBdd(context).putString(key, uid);

    }

    public static String getUidLast(String key, String defaultValue, Context context) {

        return getPrefsBdd(context).getString(key, defaultValue);

    }

    public static boolean isVeilleActive(Context context) {

        String nomArgument = context.getResources().getString(R.string.SHARED_VEILLE_ACTIVE);

        return getPrefsBdd(context).getBoolean(nomArgument, false);

    }

    public static void setVeilleActive(Boolean mode, Context context) {

        String nomArgument = context.getResources().getString(R.string.SHARED_VEILLE_ACTIVE);

        getPrefsBdd(context).putBoolean(nomArgument, mode);

    }

    public static boolean isScreenOn(Context context) {

        String nomArgument = context.getResources().getString(R.string.SHARED_SCREEN_ON);

        // A stored flag, unrelated to ManagerSystem.isscreenOn, that reads true when never
        // written.
        return getPrefsBdd(context).getBoolean(nomArgument, true);

    }

    public static void setScreenOn(Boolean mode, Context context) {

        String nomArgument = context.getResources().getString(R.string.SHARED_SCREEN_ON);

        getPrefsBdd(context).putBoolean(nomArgument, mode);

    }

    /**
     * A stored value above 0 is a deadline, and the method returns true only once
     * GestionDate.getTimeToday() exceeds it. A value of 0 means nothing was recorded: the deadline
     * is set to now plus five minutes and the method returns false, so the first call starts the
     * wait. A value of -1, from setBootCompleted(false), returns false without starting it. For
     * example, if the deadline was recorded at t, calls return false until getTimeToday() passes t
     * plus five minutes.
     */
    public static boolean isBootCompleted(Context context) {

        boolean res = false;

        long date =  getDataLong(KEY_INFO_BOOT_COMPLETED, context, 0);

        if(date > 0) {

            res = GestionDate.getTimeToday() > date;

        } else if(date == 0) {

            setBootCompleted(true, context);

        }

        return  res;

    }

    /**
     * true stores the deadline getTimeToday() plus five minutes. false stores -1, which
     * isBootCompleted treats as not completed and never re-arms.
     */
    public static void setBootCompleted(Boolean value, Context context) {

        if(value) {

            setDataLong(KEY_INFO_BOOT_COMPLETED, GestionDate.getTimeToday() + TIME_WAIT_AFTER_BOOT_COMPLETED, context);

        } else {

            setDataLong(KEY_INFO_BOOT_COMPLETED, -1, context);

        }

    }

    public static boolean needShowBtnHome(Context context) {

        return getDataBoolean(KEY_SHOW_BTN_HOME, context, false);

    }

    public static void setShowBtnHome(Boolean value, Context context) {

        setDataBoolean(KEY_SHOW_BTN_HOME, value, context);

    }

    /**
     * Appends key plus ';' without checking for duplicates. For example, "" becomes "A;" and then
     * "A;B;", and adding A again gives "A;B;A;".
     */
    public static void addKeyActivation(String key, Context context) {

        PrefsBdd prefsBddSecure = getPrefsBdd(context, true);

        prefsBddSecure.putString(KEYS_ACTIVATION_SAVED, prefsBddSecure.getString(KEYS_ACTIVATION_SAVED, "") + key + ";");

    }

    public static void removeKeyActivation(String key, Context context) {

        PrefsBdd prefsBddSecure = getPrefsBdd(context, true);

        // replace removes every occurrence of key plus ';'. For example, removing A from "A;B;A;"
        // leaves "B;".
        prefsBddSecure.putString(KEYS_ACTIVATION_SAVED, prefsBddSecure.getString(KEYS_ACTIVATION_SAVED, "").replace(key + ";", ""));

    }

    public static String getNextKeyActivation(Context context) {

        PrefsBdd prefsBddSecure = getPrefsBdd(context, true);

        // split drops trailing empty parts, but an empty string still yields one empty element. So
        // "A;B;" gives "A" and an empty list gives "".
        String []tabAll = prefsBddSecure.getString(KEYS_ACTIVATION_SAVED, "").split(Pattern.quote(";"));

        if(tabAll != null && tabAll.length > 0) return tabAll[0];

        return "";

    }

    public static boolean existKeyActivation(Context context) {

        // Returns true when the first stored entry is non-empty.
        return SharedInfosPrefs.getNextKeyActivation(context).length() > 0;

    }
}
