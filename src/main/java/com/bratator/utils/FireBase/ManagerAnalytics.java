/*
 * Reports usage to Firebase Analytics: how long the user stayed on a web domain, a game or an app,
 * plus user properties describing the current account. Each tracked item is kept in shared
 * preferences as a pipe-separated record holding its start time. When a different item arrives, a
 * worker thread reads the previous record, computes its duration in minutes, logs an event for it,
 * then overwrites the record. Screen on/off, dreaming and shutdown/reboot broadcasts feed the same
 * path, and a stored shutdown time caps the duration of records started before it. Nothing is sent
 * unless collection is enabled.
 */
package com.bratator.utils.FireBase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;
import java.util.regex.Pattern;

public class ManagerAnalytics {

    /**
     * Milliseconds used twice: as the delay before an unknown external app is recorded, and as the
     * minimum duration for a known app to be reported when it lasted under two minutes.
     */
    private final long TIME_MIN_EVENT_APP_VALID = 2000L;

    /**
     * Separator inside stored records; records are split with Pattern.quote because "|" is a regex
     * metacharacter.
     */
    private final String SEP_DATA = "|";

    // Members
    private final String KEY_AUTHORIZATION_ANALYTICS = "KEY_AUTHORIZATION_ANALYTICS";
    /**
     * Non-standard power-off action, listened for alongside the standard shutdown and reboot
     * actions.
     */
    private final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";

    private static final String KEY_TIME_SHUTDOWN = "KEY_TIME_SHUTDOWN";
    /**
     * Ten seconds: the window after a stored shutdown time during which isCurrentShutdown returns
     * true.
     */
    private static final long DURATION_TIME_SHUTDOWN_MAX = GestionDate.NB_MILLISECONDE_PER_SECONDE * (long)10;

    // Members
    private Context ctx;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Cached collection flag; it gates sending of URL, app and account events.
     */
    private boolean isEnabled = false;

    // Members
    private Handler handler;
    /**
     * Set by the shutdown receiver; once true, ThreadSendStatsApp.setPreviousData stores an empty
     * string instead of a record.
     */
    private boolean isShutDown = false;

    /**
     * Read from preferences once in the constructor, -1 when none is stored. The shutdown receiver
     * writes the preference but does not update this field, so only a later instance sees a new
     * shutdown time.
     */
    private long lastTimeShutDown;

    /**
     * A single runnable instance, so that removeCallbacks can cancel a pending unknown-app post.
     */
    private RAddAppUnknown rAddAppUnknown = new RAddAppUnknown();
    private ReceiverScreenOnOff receiverScreenOnOff = null;
    private ReceiverShutDown receiverShutDown = null;

// =====================================================================================================================

    public ManagerAnalytics(Context ctx) {
        lastTimeShutDown = -1;

        this.ctx = ctx;
        // If any step throws, mFirebaseAnalytics is set to null, and logEvent then skips sending.
        try {
            lastTimeShutDown = SharedInfosPrefs.getDataLong(KEY_TIME_SHUTDOWN, ctx, -1);

            registerReceiverScreenOnOff();
            registerReceiverShutDown();
            handler = new Handler(Looper.getMainLooper());
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.ctx);
            // Sets an anonymous user id (hashed "no_user" plus device identification) before any
            // account is known.
            setUserId(null, null);
            // Reapplies the stored or manifest flag; setEnabledAnalytics also writes it back, so a
            // manifest value that reads as true becomes persisted.
            setEnabledAnalytics(isEnabledAnalytics());
            // Marks the screen on before pushing the screen event, so the worker thread reads the
            // new state. The stored record then either gets its timer restarted or, if it began
            // before the last shutdown, is reported up to that shutdown.
            SharedInfosPrefs.setScreenOn(true, this.ctx);
            actionScreenOnOff();
        } catch (Exception e) {
            mFirebaseAnalytics = null;
            GestionLog.logError("ManagerAnalytics.create : " + e.getMessage());
            e.printStackTrace();
        }
    }

// =====================================================================================================================

    static public boolean isCurrentShutdown(Context ctx) {
        boolean result = false;
        try {
            long lastTimeShutDown = SharedInfosPrefs.getDataLong(KEY_TIME_SHUTDOWN, ctx, -1);
            // Example: shutdown stored at t and now t+4000 gives 4000 < 10000, so true. With
            // nothing stored, -1 makes the difference huge, so false.
            result = GestionDate.getTimeToday() - lastTimeShutDown < DURATION_TIME_SHUTDOWN_MAX;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Requires mFirebaseAnalytics to be non-null; it updates Firebase, the cached flag and the
     * stored preference, in that order.
     */
    public void setEnabledAnalytics(boolean enabled) {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        isEnabled = enabled;
        SharedInfosPrefs.setDataBoolean(KEY_AUTHORIZATION_ANALYTICS, enabled, ctx, true);
    }

    /**
     * Preferences are reread only while the cached flag is false. The manifest fallback value is
     * returned but not cached in isEnabled.
     */
    public boolean isEnabledAnalytics() {
        if (!isEnabled) {
            isEnabled = SharedInfosPrefs.getDataBoolean(KEY_AUTHORIZATION_ANALYTICS, ctx, false, true);
        }
        boolean enabled = isEnabled;
        if (!enabled) {
            // Fall back to the manifest meta-data flag without storing it
            try {
                Bundle metaData = ctx.getPackageManager()
                        .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData;
                // metaData is null when the manifest declares no meta-data; the
                // NullPointerException catch covers that and leaves the result false.
                Object flag = metaData.get("firebase_analytics_collection_enabled");
                if (flag instanceof Boolean) {
                    enabled = ((Boolean) flag).booleanValue();
                } else if (flag instanceof String) {
                    // Only the exact string "true" enables collection; any other string, or a
                    // missing key, keeps false.
                    enabled = ((String) flag).equals("true");
                }
            } catch (PackageManager.NameNotFoundException e) {
                GestionLog.logError("Failed to load meta-data, NameNotFound: " + e.getMessage());
            } catch (NullPointerException e) {
                GestionLog.logError("Failed to load meta-data, NullPointer: " + e.getMessage());
            }
        }
        return enabled;
    }

    /**
     * Runs on its own thread because setDefaultParams may load data and sleep while waiting for
     * applications.
     */
    public void changeAccount(final StructAccount account, final StructFacilotab facilotab) {
        if (isEnabled) {
            new ThreadChangeAccount(account, facilotab).start();
        }
    }

    private void setUserId(String id, String partner) {
        // Example: a null or empty id becomes "no_user" plus the device identification, and an
        // email gets the same suffix. The result is then MD5-hashed, so the raw value is not sent
        // as the user id.
        id = (id == null || id.isEmpty() ? "no_user" : id) + SystemInfos.getIdentificationFacilotab(ctx);
        // An empty partner is turned into null, which makes Firebase remove the "partner" user
        // property instead of storing an empty value.
        if (partner != null && partner.length() == 0) {
            partner = null;
        }

        id = GestionString.md5(id);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        mFirebaseAnalytics.setUserId(id);
        mFirebaseAnalytics.setUserProperty("partner", partner);
    }

    /**
     * Only Long and String values are copied into the Bundle; entries of other types are skipped.
     * Returns true only when the Firebase call was made without an exception.
     */
    private boolean logEvent(String action, BuilderParams params) {
        boolean result = false;
        try {
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                Object value;

                for (Map.Entry<String, Object> item : params.getListParams().entrySet()) {
                    value = item.getValue();
                    if (value instanceof Long) {
                        bundle.putLong(item.getKey(), Long.parseLong(String.valueOf(value)));
                    } else if (value instanceof String) {
                        bundle.putString(item.getKey(), String.valueOf(value));
                    }
                }

                mFirebaseAnalytics.logEvent(action, bundle);
                result = true;
            }
        } catch (Exception e) {
            GestionLog.logError("ManagerAnalytics.logEvent : " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    public void launchUrlGames(final String url) {
        launchUrl(url, true);
    }

    public void launchUrl(final String url) {
        launchUrl(url, false);
    }

    /**
     * The games flag selects both the stored-record key and the event name used by
     * ThreadSendStatsUrl.
     */
    private void launchUrl(final String url, final boolean isGamesF) {
        if (isEnabled) {
            new ThreadSendStatsUrl(url, isGamesF).start();
        }
    }

    public void launchApp(String packageName, String nameApp, String cat) {
        launchApp(packageName, nameApp, cat, false);
    }

    private void launchApp(String packageName, String nameApp, String cat, boolean isActionScreenOnOff) {
        if (isEnabled) {
            // Every call first cancels a pending unknown-app post, so a real app reported within
            // the delay replaces it.
            handler.removeCallbacks(rAddAppUnknown);

            // Because && binds tighter than ||, this queues the delayed post when packageName is
            // null, or when it is "unknown" in category "app_ext", unless the call comes from a
            // screen event.
            if (!isActionScreenOnOff && (packageName == null || packageName.equals("unknown") && cat.equals("app_ext")) ) {
                handler.postDelayed(rAddAppUnknown, TIME_MIN_EVENT_APP_VALID);
            } else {
                new ThreadSendStatsApp(packageName, nameApp, cat, isActionScreenOnOff).start();
            }
        }
    }

    private void actionScreenOnOff() {
        if (isEnabled) {
            // Screen changes reuse the unknown external-app marker with the screen flag set.
            // ThreadSendStatsApp then never replaces the stored record; it only reports it or
            // restarts its timer.
            launchApp("unknown", "unknown", "app_ext", true);
        }
    }

    private void actionShutDown() {
        // The flag is set even when collection is disabled, so no app record is written after a
        // shutdown broadcast in this instance.
        isShutDown = true;
        if (isEnabled) {
            handler.removeCallbacks(rAddAppUnknown);
        }
    }

    /**
     * Maps the activation type to a label. It stays "unknown" when there is no licence manager, no
     * info or activation, or a type outside the switch. facilotab is dereferenced directly.
     */
    private void setUserPropertyLicence(StructFacilotab facilotab) {
        String licence = "unknown";
        ManageLicence manageLicence = facilotab.getManageLicence();

        if (manageLicence != null) {
            StructInfoLicence infoLicence = manageLicence.getInfosLicenceActivation();
            if (infoLicence != null && infoLicence.gettActivation() != null) {
                switch (infoLicence.gettActivation()) {
                    case taDemo:
                        licence = "Decouverte";
                        break;
                    case taStandard:
                        licence = "Classic";
                        break;
                    case taPro:
                        licence = "Pro";
                        break;
                    case taAboStandard:
                        licence = "Classic abo";
                        break;
                    case taAboPro:
                        licence = "Pro abo";
                        break;
                }
            }
        }

        mFirebaseAnalytics.setUserProperty("licence", licence);
    }

    private void unregisterReceiverScreenOnOff() {
        try {
            if (receiverScreenOnOff != null) {
                ctx.unregisterReceiver(receiverScreenOnOff);
            }
        } catch (Exception e) {
            GestionLog.logError("unregisterReceiverScreenOnOff : " + e.getMessage());
        }
    }

    private void registerReceiverScreenOnOff() {
        try {
            // Unregistering first and reusing the receiver object keeps repeated calls from
            // registering it twice; a failure to unregister is only logged.
            unregisterReceiverScreenOnOff();
            if (receiverScreenOnOff == null) {
                receiverScreenOnOff = new ReceiverScreenOnOff();
            }

            IntentFilter filterScreenOn = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filterScreenOn.addAction(Intent.ACTION_SCREEN_ON);
            filterScreenOn.addAction(Intent.ACTION_DREAMING_STARTED);
            filterScreenOn.addAction(Intent.ACTION_DREAMING_STOPPED);

            // The overload that takes a receiver flag exists from API 33; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(receiverScreenOnOff, filterScreenOn, Context.RECEIVER_EXPORTED);
            }
            else {
                ctx.registerReceiver(receiverScreenOnOff, filterScreenOn);
            }
        } catch (Exception e) {
            GestionLog.logError("registerReceiverScreenOnOff : " + e.getMessage());
        }
    }

    private void unregisterReceiverShutDown() {
        try {
            if (receiverShutDown != null) {
                ctx.unregisterReceiver(receiverShutDown);
            }
        } catch (Exception e) {
            GestionLog.logError("unregisterReceiverShutDown : " + e.getMessage());
        }
    }

    private void registerReceiverShutDown() {
        try {
            // Same unregister-then-register sequence as the screen receiver, applied to the
            // shutdown actions.
            unregisterReceiverShutDown();
            if (receiverShutDown == null) {
                receiverShutDown = new ReceiverShutDown();
            }

            IntentFilter filterShutDown = new IntentFilter(Intent.ACTION_SHUTDOWN);
            filterShutDown.addAction(Intent.ACTION_REBOOT);
            filterShutDown.addAction(ACTION_QUICKBOOT_POWEROFF);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.registerReceiver(receiverShutDown, filterShutDown, Context.RECEIVER_EXPORTED);
            }
            else {
                ctx.registerReceiver(receiverShutDown, filterShutDown);
            }
        } catch (Exception e) {
            GestionLog.logError("registerReceiverShutDown : " + e.getMessage());
        }
    }

// =====================================================================================================================
// Internal Classes
// =====================================================================================================================

    private class ThreadSendStatsUrl extends Thread {

        /**
         * Separate keys, so web and game sessions are timed independently of each other.
         */
        private final String KEY_STATS_PREVIOUS_EVENT_URL = "KEY_STATS_PREVIOUS_EVENT_URL";
        private final String KEY_STATS_PREVIOUS_EVENT_GAMES = "KEY_STATS_PREVIOUS_EVENT_GAMES";

        private final String url;
        private final boolean isGamesF;

        public ThreadSendStatsUrl(String url, boolean isGamesF) {
            this.url = url;
            this.isGamesF = isGamesF;
        }

        @Override
        public void run() {
            try {
                String url_domain = getInfoUrlSend();

                if (controlPreviousEvent(url_domain)) {
                    setPreviousData(url_domain);
                }
            } catch (Exception e) {
                GestionLog.logError("ManagerAnalytics.ThreadSendStatsUrl : " + e.getMessage());
                e.printStackTrace();
            }

            // Interrupting the current thread at the end of run has no further effect, because the
            // thread finishes right after.
            interrupt();
        }

        /**
         * Returns null for a null URL; otherwise it returns the domain, or for games the
         * lowercased directory name.
         */
        private String getInfoUrlSend() {
            String url_domain = null;

            if (url == null) {
                return null;
            }

            if (isGamesF) {
                String director;

                // Example: ".../files/games/Puzzle/index.html" yields "puzzle"; 12 is the length
                // of "files/games/". If either marker is missing, substring throws, run logs it,
                // and no record changes.
                int index_l = url.indexOf("/index.html");
                int index_f = url.indexOf("files/games/");
                director = url.substring(index_f + 12, index_l).toLowerCase();
                url_domain = director;
            } else {
                url_domain = GestionString.getDomaine(url);
            }

            return url_domain;
        }


        private void setPreviousData(String url_domain) {
            // The record is "domain|now". A null domain stores "", which on the next call fails
            // the two-field check, so the next item starts fresh without sending anything.
            String data = url_domain == null ? "" : url_domain + SEP_DATA + GestionDate.getTimeToday();
            SharedInfosPrefs.setData(isGamesF ? KEY_STATS_PREVIOUS_EVENT_GAMES : KEY_STATS_PREVIOUS_EVENT_URL, data, ctx);
        }

        private String getPreviousData() {
            return SharedInfosPrefs.getData(isGamesF ? KEY_STATS_PREVIOUS_EVENT_GAMES : KEY_STATS_PREVIOUS_EVENT_URL, ctx, null);
        }

        private void sendStats(String url_domain, long lastTimeOK, long elapsedTimeMinute) {
            BuilderParams params = BuilderParams.getInstance()
                    .addParams("url_domain", url_domain)
                    .addParams("hour", "" + GestionDate.getHour(lastTimeOK))
                    .addParams("duration", elapsedTimeMinute)
                    .addParams("type_connection", GestionConnectivity.isWifiConnected(ctx) ? "wifi" : (GestionConnectivity.isMobileConnected(ctx) ? "data" : "no_connected"));
            logEvent(isGamesF ? "launch_games" : "launch_url", params);
        }

        /**
         * Returns true when the record should be replaced: no record, a malformed one, or a
         * different domain (after sending stats for the old one). The same domain returns false,
         * so the original start time is kept and the duration keeps growing.
         */
        private boolean controlPreviousEvent(String url_domain) {
            boolean result = false;

            String previousData = getPreviousData();
            boolean isPreviousDataNull = previousData == null;

            if (!isPreviousDataNull) {
                String[] tabPrevious = previousData.split(Pattern.quote(SEP_DATA));

                if (tabPrevious.length != 2 || !GestionString.tryStrToLong(tabPrevious[1])) {
                    return true;
                }

                long lastTimeOK = Long.parseLong(tabPrevious[1]);
                long currentTimeOk = GestionDate.getTimeToday();

                // A record started before the last shutdown is ended at the shutdown time rather
                // than now. Example: start at 1,000,000 and shutdown at 1,300,000 gives 300,000
                // ms, so 5 minutes.
                if (lastTimeShutDown != -1 && lastTimeOK < lastTimeShutDown) {
                    currentTimeOk = lastTimeShutDown;
                }

                long elapsedTime = currentTimeOk - lastTimeOK;
                long elapsedTimeMinute = 0;
                // Anything up to one minute counts as 1. Longer spans are truncated, so 90 s also
                // gives 1 and 150 s gives 2.
                if (elapsedTime > GestionDate.NB_MILLISECONDE_PER_MINUTE) {
                    elapsedTimeMinute = elapsedTime / GestionDate.NB_MILLISECONDE_PER_MINUTE;
                } else {
                    elapsedTimeMinute = 1;
                }

                // A null domain still closes out and reports the previous domain.
                if (url_domain == null || !url_domain.equals(tabPrevious[0])) {
                    sendStats(tabPrevious[0], lastTimeOK, elapsedTimeMinute);
                    result = true;
                }
            }

            result = result || isPreviousDataNull;

            return result;
        }
    }

// =====================================================================================================================

    private class ThreadSendStatsApp extends Thread {

        /**
         * The record is "package|name|category|startTime"; every check below requires exactly four
         * fields with a numeric fourth field.
         */
        private final String KEY_STATS_PREVIOUS_EVENT_APP = "KEY_STATS_PREVIOUS_EVENT_APP";

        private String packageName;
        private String nameApp;
        private String cat;
        private boolean isActionScreenOnOff;
        /**
         * The screen state is read from preferences once, at the start of run, and used by both
         * branches.
         */
        private boolean isScreenOn;

        public ThreadSendStatsApp(String packageName, String nameApp, String cat, boolean isActionScreenOnOff) {
            this.packageName = packageName;
            this.nameApp = nameApp;
            this.cat = cat;
            this.isActionScreenOnOff = isActionScreenOnOff;
        }

        @Override
        public void run() {
            try {
                isScreenOn = SharedInfosPrefs.isScreenOn(ctx);

                if (!isActionScreenOnOff) {
                    controlNameApp();
                }

                // A screen-on event whose record did not start before the last shutdown only
                // restarts that record's timer, so the time the screen was off is not counted for
                // the app shown before it.
                if (isActionScreenOnOff && isScreenOn && !isRestartTab()) {
                    setDateStartEvent();
                } else if (controlPreviousEvent(packageName, nameApp, cat)) {
                    // While the screen is off, null or "unknown" packages are not stored, so the
                    // record of the app last in the foreground survives until the screen comes
                    // back.
                    if (!isScreenOn) {
                        if (packageName != null && !packageName.equals("unknown")) {
                            setPreviousData(packageName, nameApp, cat);
                        }
                    } else {
                        setPreviousData(packageName, nameApp, cat);
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("ManagerAnalytics.ThreadSendStatsApp : " + e.getMessage());
                e.printStackTrace();
            }

            interrupt();
        }

        private void controlNameApp() {
            // Looks up a missing display name from package info. It is skipped for screen events
            // and for unknown packages, and the name can stay null if the lookup fails.
            if (nameApp == null && packageName != null && !packageName.equals("unknown")) {
                StructApplication structApp = ManagerPackageInfo.getAppInfo(ctx, packageName);
                if (structApp != null) {
                    nameApp = structApp.getAppName();
                }
            }
        }

        private void setPreviousData(String packageName, String nameApp, String cat) {
            // Stores "" when the package is null or after a shutdown broadcast, which makes the
            // next call start fresh.
            String data = packageName == null || isShutDown ? "" : packageName + SEP_DATA + nameApp + SEP_DATA + cat + SEP_DATA + GestionDate.getTimeToday();
            SharedInfosPrefs.setData(KEY_STATS_PREVIOUS_EVENT_APP, data, ctx);
        }

        private String getPreviousData() {
            return SharedInfosPrefs.getData(KEY_STATS_PREVIOUS_EVENT_APP, ctx, null);
        }

        private void sendStats(String packageName, String nameApp, String cat, long lastTimeOK, long elapsedTimeMinute) {
            BuilderParams params = BuilderParams.getInstance()
                    .addParams("package_name", packageName)
                    .addParams("app_name", nameApp)
                    .addParams("app_category", cat)
                    .addParams("hour", "" + GestionDate.getHour(lastTimeOK))
                    .addParams("duration", elapsedTimeMinute)
                    .addParams("type_connection", GestionConnectivity.isWifiConnected(ctx) ? "wifi" : (GestionConnectivity.isMobileConnected(ctx) ? "data" : "no_connected"));
            logEvent("launch_app", params);
        }

        /**
         * Returns true when the caller should store the new app: no record, a malformed record, or
         * a different app (non-screen calls only). Screen events can report the previous record
         * but never ask to replace it.
         */
        private boolean controlPreviousEvent(String packageName, String nameApp, String cat) {
            boolean result = false;

            String previousData = getPreviousData();
            boolean isPreviousDataNull = previousData == null;

            if (!isPreviousDataNull) {
                String[] tabPrevious = previousData.split(Pattern.quote(SEP_DATA));

                if (tabPrevious.length != 4 || !GestionString.tryStrToLong(tabPrevious[3])) {
                    return true;
                }

                long lastTimeOK = Long.parseLong(tabPrevious[3]);
                long currentTimeOk = GestionDate.getTimeToday();

                if (lastTimeShutDown != -1 && lastTimeOK < lastTimeShutDown) {
                    currentTimeOk = lastTimeShutDown;
                }

                long elapsedTime = currentTimeOk - lastTimeOK;
                long elapsedTimeMinute;
                if (elapsedTime > GestionDate.NB_MILLISECONDE_PER_MINUTE) {
                    elapsedTimeMinute = elapsedTime / GestionDate.NB_MILLISECONDE_PER_MINUTE;
                } else {
                    elapsedTimeMinute = 1;
                }

                // All three of package, name and category are compared, so the same package under
                // another category counts as a change.
                if (!packageName.equals(tabPrevious[0]) || !nameApp.equals(tabPrevious[1]) || !cat.equals(tabPrevious[2])) {
                    boolean isPreviousCatAppExt = tabPrevious[2].equals("app_ext");
                    // An unknown external app following a known external app is ignored, so a
                    // transient unknown state does not end the timing of that app.
                    if (!isActionScreenOnOff && isPreviousCatAppExt && cat.equals(tabPrevious[2]) && packageName.equals("unknown")) {
                        result = false;
                    } else {
                        // Reports only with the screen on or on a screen event, and only if the
                        // app lasted at least two minutes, or was a known app lasting over two
                        // seconds. Example: "unknown" for 90 s gives duration 1, so nothing is
                        // sent; a known app for 5 s is sent with duration 1.
                        if ((isScreenOn || isActionScreenOnOff) && (elapsedTimeMinute > 1 || (!tabPrevious[0].equals("unknown") && elapsedTime > TIME_MIN_EVENT_APP_VALID))) {
                            sendStats(tabPrevious[0], tabPrevious[1], tabPrevious[2], lastTimeOK, elapsedTimeMinute);
                        }
                        result = !isActionScreenOnOff;
                    }
                }
            }

            result = result || isPreviousDataNull;

            return result;
        }

        private void setDateStartEvent() {
            // Rewrites the stored record's fields with the current time; missing or malformed
            // records are left untouched.
            String previousData = getPreviousData();

            if (previousData != null) {
                String[] tabPrevious = previousData.split(Pattern.quote(SEP_DATA));
                if (tabPrevious.length != 4 || !GestionString.tryStrToLong(tabPrevious[3])) {
                    return;
                }

                setPreviousData(tabPrevious[0], tabPrevious[1], tabPrevious[2]);
            }
        }

        /**
         * True when the stored record started before the shutdown time loaded at construction,
         * meaning it is left over from before that shutdown.
         */
        private boolean isRestartTab() {
            boolean result = false;
            String previousData = getPreviousData();

            if (previousData != null) {
                String[] tabPrevious = previousData.split(Pattern.quote(SEP_DATA));
                if (tabPrevious.length != 4 || !GestionString.tryStrToLong(tabPrevious[3])) {
                    return result;
                }

                long startDate = Long.parseLong(tabPrevious[3]);

                result = lastTimeShutDown != -1 && startDate < lastTimeShutDown;
            }

            return result;
        }
    }

// =====================================================================================================================

    private class RAddAppUnknown implements Runnable {

        @Override
        public void run() {
            // Runs on the main looper after the delay and records the unknown external app as a
            // normal, non-screen event.
            new ThreadSendStatsApp("unknown", "unknown", "app_ext", false).start();
        }
    }

// =====================================================================================================================

    private class ReceiverScreenOnOff extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Dreaming is treated like screen off and its end like screen on. The state is
                // written before actionScreenOnOff so the worker thread reads it.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) || intent.getAction().equals(Intent.ACTION_DREAMING_STOPPED)) {
                    SharedInfosPrefs.setScreenOn(true, ctx);
                    actionScreenOnOff();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) || intent.getAction().equals(Intent.ACTION_DREAMING_STARTED)) {
                    SharedInfosPrefs.setScreenOn(false, ctx);
                    actionScreenOnOff();
                }
            } catch (Exception e) {
                GestionLog.logError("ReceiverScreenOnOff.onReceive : " + e.getMessage());
            }
        }
    }

// =====================================================================================================================

    private class ReceiverShutDown extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_SHUTDOWN) || intent.getAction().equals(Intent.ACTION_REBOOT) || intent.getAction().equals(ACTION_QUICKBOOT_POWEROFF)) {
                    // The timestamp is persisted so that isCurrentShutdown and the next
                    // ManagerAnalytics instance can see it.
                    SharedInfosPrefs.setDataLong(KEY_TIME_SHUTDOWN, GestionDate.getTimeToday(), ctx);
                    actionShutDown();
                }
            } catch (Exception e) {
                GestionLog.logError("ReceiverShutDown.onReceive : " + e.getMessage());
            }
        }
    }

// =====================================================================================================================

    private class ThreadChangeAccount extends Thread {
        private final StructAccount account;
        private final StructFacilotab facilotab;

        public ThreadChangeAccount(StructAccount account, StructFacilotab facilotab) {
            this.account = account;
            this.facilotab = facilotab;
        }

        @Override
        public void run() {
            try {
                String userId = account != null ? account.getEmail() : null;
                // The partner code comes from facilotab's partner; the account only supplies the
                // email used for the user id.
                String partner = facilotab != null ? facilotab.getPartner().getCode() : null;

                setUserId(userId, partner);
                setDefaultParams(account, facilotab);
            } catch (Exception e) {
                GestionLog.logError("ManagerAnalytics.ThreadChangeAccount : " + e.getMessage());
                e.printStackTrace();
            }

            interrupt();
        }

        private void setDefaultParams(StructAccount account, StructFacilotab facilotab) throws Exception {
            String emailTest = "no_user";
            int nb_account = 0;
            int nb_helper = 0;
            int nb_contacts = 0;
            int nb_fav_web = 0;
            int nb_fav_app = 0;
            int nb_medias = 0;
            String user_gender = "?";
            String user_cp = "unknown";
            String user_age = "unknown";
            String account_demo = "0";

            // Without an account, or with an empty email, only the defaults are sent and ref_user
            // becomes "no_user" followed by the hashed device identification.
            if (account == null || account.getEmail().isEmpty()) {
                emailTest += GestionString.md5(SystemInfos.getIdentificationFacilotab(ctx));
            } else {
                // Only the two listed gender values map to a letter; any other value keeps "?".
                switch (this.account.getSexe()) {
                    case tsH:
                        user_gender = "H";
                        break;
                    case tsF:
                        user_gender = "F";
                        break;
                }
                user_cp = account.getCodePostal().length() > 0 ? account.getCodePostal() : user_cp;
                user_age = account.getStructBirthday().getAge() > 0 ? "" + account.getStructBirthday().getAge() : user_age;

                nb_helper = account.getListContactsHelpings().size();
                nb_contacts = account.getListContacts().size();

                // Loads the web favourites synchronously if needed, so the count reflects stored
                // data.
                if (!account.getGestionFavoriWeb().isLoaded(true, null)) {
                    account.getGestionFavoriWeb().loadListWebs(true);
                }
                nb_fav_web = account.getGestionFavoriWeb().getListFavs().size();

                GestionDatasApplications gestionApp = facilotab.getGestionDatasApps(null, null);
                if (gestionApp.isLoaded() == false) {
                    // Polls once a second, with no time limit, until the application list has
                    // entries, then fetches the data manager again and loads it before counting.
                    while (facilotab.getListApplications().size() == 0) {
                        sleep(1000);
                    }

                    gestionApp = facilotab.getGestionDatasApps(null, null);
                    gestionApp.loadListApplications(true);
                }
                nb_fav_app = gestionApp.getListApps().size();

                nb_medias = account.getNbImagesMax();
                nb_account = facilotab.getNbAccount(false);
                // ref_user becomes the MD5 of the email, so the raw address is not sent as a
                // property.
                emailTest = GestionString.md5(account.getEmail());
                account_demo = account.isMailDemo() ? "1" : account_demo;
            }

            // Counts are converted to strings because Firebase user properties only take string
            // values.
            mFirebaseAnalytics.setUserProperty("nb_helper", "" + nb_helper);
            mFirebaseAnalytics.setUserProperty("nb_contacts", "" + nb_contacts);
            mFirebaseAnalytics.setUserProperty("nb_fav_web", "" + nb_fav_web);
            mFirebaseAnalytics.setUserProperty("nb_fav_app", "" + nb_fav_app);
            mFirebaseAnalytics.setUserProperty("nb_medias", "" + nb_medias);
            mFirebaseAnalytics.setUserProperty("nb_accounts", "" + nb_account);
            mFirebaseAnalytics.setUserProperty("version_code", "60204");
            mFirebaseAnalytics.setUserProperty("user_gender", user_gender);
            mFirebaseAnalytics.setUserProperty("user_cp", user_cp);
            mFirebaseAnalytics.setUserProperty("user_age", user_age);
            mFirebaseAnalytics.setUserProperty("account_demo", account_demo);
            mFirebaseAnalytics.setUserProperty("ref_user", emailTest);
            // ref_tab hashes the device identification alone, so it stays the same across account
            // changes on one device.
            mFirebaseAnalytics.setUserProperty("ref_tab", GestionString.md5(SystemInfos.getIdentificationFacilotab(ctx)));

            // The licence property is set last, after the account properties.
            setUserPropertyLicence(facilotab);
        }
    }

// =====================================================================================================================
}
