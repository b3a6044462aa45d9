/*
 * Mirrors the device's status-bar notifications into the app's own notification store and reacts
 * to them while the licence check passes. Each posted or removed notification is filtered and
 * converted by parseStatusBarNotification into a StructNotification with a capped title, a capped
 * message and its usable actions. That copy is stored and announced with an
 * ACTION_REFRESH_ACTIVITY broadcast. After each change the ongoing-call check may open or dismiss
 * an alert dialog that shows the call's actions as buttons. For postings that are not calls, the
 * current account's settings decide whether a ringtone plays and whether an important-app screen
 * is launched after a 3 second debounce. A runtime receiver accepts commands to log, reload,
 * cancel or fire notifications, and all delayed work runs on one main-looper handler whose
 * runnable fields keep ringtone and important-screen jobs from stacking.
 */
package com.bratator.FacilotabS;

import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Notification.ManagerNotification;
import com.bratator.utils.Notification.StructActionNotification;
import com.bratator.utils.Notification.StructNotification;
import com.bratator.utils.Ringtone.ManagerRingtone;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationListener extends NotificationListenerService {

    /**
     * Upper bound in characters for both the title and the message kept per notification; longer
     * text is cut, not rejected.
     */
    private final int MAX_LENGTH_MESSAGE = 255;
    /**
     * Broadcast actions accepted by NotificationListenerBroadcast; each one is registered in
     * onCreate, so adding one here also needs an addAction there and a case in onReceive.
     */
    public static final String ACTION_DETAILS = "com.bratator.FacilotabS.market.notification.service.details";
    public static final String ACTION_RELOAD_NOTIFICATION = "com.bratator.FacilotabS.market.notification.service.action.reload";
    public static final String ACTION_EXEC_NOTIFICATION = "com.bratator.FacilotabS.market.notification.service.action.exec";
    public static final String ACTION_REMOVE_NOTIFICATION = "com.bratator.FacilotabS.market.notification.service.action.remove";
    public static final String ACTION_IMPORTANT_NOTIFICATION = "com.bratator.FacilotabS.market.notification.service.action.important";

    /**
     * Extra keys read by the receiver: the status-bar key, the package name (also sent in refresh
     * broadcasts), and the action title matched in executeNotification.
     */
    public static final String EXTRA_KEY_NOTIFICATION = "com.bratator.FacilotabS.market.notification.service.extra.key";
    public static final String EXTRA_PACKAGE_NOTIFICATION = "com.bratator.FacilotabS.market.notification.service.extra.package";
    public static final String EXTRA_TEXT_ACTION = "com.bratator.FacilotabS.market.notification.service.extra.text";

    /**
     * Sent by sendNotificationRefresh after each stored change so an open screen can reload its
     * list.
     */
    public static final String ACTION_REFRESH_ACTIVITY = "com.bratator.FacilotabS.market.notification.activity.refresh";
    public static final String ACTION_STARTED_NOTIFICATION_ACTIVITY = "com.bratator.FacilotabS.market.notification.activity.started";
    /**
     * Preference flag read by showNextNotificationImportant; while it is true no
     * important-notification screen is launched.
     */
    public static final String NAME_FLAG_IN_APP_NOTIFICATION = "in_app_notification";
    /**
     * Preference key holding a "|"-terminated list of package names, for example "a.b|c.d|".
     * showNotificationImportant appends to it, and RShowNextImportant only launches when it is not
     * empty.
     */
    public static final String KEY_PACKAGES_IMPORTANT = "KEY_PACKAGES_IMPORTANT";

    /**
     * Shared app state that gives the licence, the current account and the notification manager.
     * controlFacilotab replaces it with BaseSplitActivity's instance whenever one exists, and it
     * may stay null if construction in onCreate failed.
     */
    private StructFacilotab facilotab;

    /**
     * Store filled from status-bar events; reloadNotifications empties it before refilling.
     */
    private ManagerNotification managerNotification;
    private NotificationListenerBroadcast nlb;
    /**
     * Pending important-screen job, kept so that a new request can cancel it and restart the 3
     * second delay.
     */
    private RShowNextImportant rShowNextImportant;
    /**
     * Dialog currently shown for an ongoing call, or null when none is open.
     */
    private Dialog mOnGoing = null;
    /**
     * Key of the notification shown in mOnGoing; it is "" while no dialog is open and stops the
     * same notification from rebuilding the dialog.
     */
    private String keyOnGoing = "";
    /**
     * Main-looper handler for the ringtone and important-screen delays; removeCallbacks on it
     * cancels a pending job.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set from the moment a ringtone is scheduled until duration plus 500 ms after it starts, or
     * until it is skipped or fails; while it is set, further ringtone requests are ignored.
     */
    private RPlayRingtone rPlayRingtone = null;


    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the receiver is registered, so a reload broadcast that arrives at once
        // finds the store ready.
        managerNotification = new ManagerNotification(getApplicationContext());

        nlb = new NotificationListenerBroadcast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DETAILS);
        intentFilter.addAction(ACTION_RELOAD_NOTIFICATION);
        intentFilter.addAction(ACTION_EXEC_NOTIFICATION);
        intentFilter.addAction(ACTION_REMOVE_NOTIFICATION);
        intentFilter.addAction(ACTION_IMPORTANT_NOTIFICATION);
        // Registered as not exported, so only broadcasts from this app or the system reach it;
        // onDestroy unregisters it.
        ContextCompat.registerReceiver(this, nlb, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The UI's shared instance is preferred; otherwise a standalone one is built with the
        // tablet language check set. A failure is only logged and leaves facilotab null, and the
        // event handlers then skip their work until controlFacilotab finds a shared instance.
        try {
            final LanguageManager lManager = new LanguageManager(getApplicationContext(), null);
            lManager.setValideLanguageTablet(true);
            facilotab = BaseSplitActivity.getFacilotabClass() != null ?
                    BaseSplitActivity.getFacilotabClass() :
                    new StructFacilotab(getApplicationContext(), null, lManager,
                            null);
        } catch (final Exception e) {
            GestionLog.logError("NotificationListener.onCreate : " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(nlb);
    }

    /**
     * Each posting goes through these steps in order: filter, adopt the shared state, check the
     * licence, then store it, announce it with its package name, recheck the ongoing-call dialog
     * and, unless the category is "call", run the ringtone and important-app checks. A null
     * notification is dropped before any of this.
     */
    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        if (sbn != null) {
            GestionLog.log("onNotificationPosted : " + sbn.getKey());

            if (sbn.getNotification() == null || (sbn.getNotification().priority != Notification.PRIORITY_MAX && (sbn.getNotification().flags & 512) == 512)) {
                // ignore group summary notifications unless they have maximum priority
                return;
            }

            // Must run before the licence test so that a shared instance created after onCreate is
            // the one used.
            controlFacilotab();

            // Without state or licence nothing is stored, announced or shown.
            if (facilotab == null || facilotab.getManageLicence() == null || !facilotab.getManageLicence().hasAccessCompV6())
                return;

            final StructNotification notification = parseStatusBarNotification(sbn);
            if (notification != null) {
                managerNotification.addNotification(notification);
                sendNotificationRefresh(notification.getPackageName());
                controlNotificationOnGoing();
                // Call notifications only reach the dialog path through
                // controlNotificationOnGoing, never the ringtone or the important screen.
                if (!"call".equals(notification.getCategory())) {
                    controlNotificationPosted(notification.getPackageName());
                }
            }
        }
    }

    /**
     * Mirror of onNotificationPosted for removals. The parsed copy is deleted, the refresh
     * broadcast carries no package extra, and the dialog check can dismiss the call dialog once
     * its notification is gone.
     */
    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        if (sbn != null) {
            GestionLog.log("onNotificationRemoved : " + sbn.getKey());

            if (sbn.getNotification() == null || (sbn.getNotification().priority != Notification.PRIORITY_MAX && (sbn.getNotification().flags & 512) == 512)) {
                // ignore group summary notifications unless they have maximum priority
                return;
            }

            controlFacilotab();

            if (facilotab == null || facilotab.getManageLicence() == null || !facilotab.getManageLicence().hasAccessCompV6())
                return;

            final StructNotification notification = parseStatusBarNotification(sbn);
            if (notification != null) {
                managerNotification.deleteNotification(notification);
                sendNotificationRefresh(null);
                controlNotificationOnGoing();
            }
        }
    }

    /**
     * Rebuilds the store from the active notifications each time the listener connects, which
     * covers anything posted while it was not connected; the catch keeps a failure inside this
     * callback.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        try {
            reloadNotifications();
        } catch (final Exception e) {
            GestionLog.logError("NotificationListener.onListenerConnected : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    /**
     * Clears the store first, so without a licence it stays empty instead of keeping old entries.
     * It then adds each active notification that passes the same filter as onNotificationPosted,
     * without sending refresh broadcasts or running the dialog, ringtone or important checks.
     * ACTION_RELOAD_NOTIFICATION also reaches it.
     */
    private void reloadNotifications() {
        managerNotification.deleteAllNotifications();

        controlFacilotab();

        if (facilotab == null || facilotab.getManageLicence() == null || !facilotab.getManageLicence().hasAccessCompV6())
            return;

        final StatusBarNotification[] statusBarNotifications = getActiveNotifications();
        if (statusBarNotifications != null) {
            for (final StatusBarNotification _sbn : statusBarNotifications) {
                if (_sbn.getNotification().priority != Notification.PRIORITY_MAX && (_sbn.getNotification().flags & 512) == 512)
                    // ignore group summary notifications unless they have maximum priority
                    continue;

                final StructNotification notification = parseStatusBarNotification(_sbn);
                if (notification != null) {
                    managerNotification.addNotification(notification);
                }
            }
        }
    }

    /**
     * Adopts BaseSplitActivity's instance whenever one exists; when none exists the current field
     * is kept, whether that is the one from onCreate or null.
     */
    private void controlFacilotab() {
        if (BaseSplitActivity.getFacilotabClass() != null) {
            if (facilotab != BaseSplitActivity.getFacilotabClass()) {
                facilotab = BaseSplitActivity.getFacilotabClass();
            }
        }
    }

    /**
     * packageLastNoti is set for postings and null for removals, so a receiver can tell which app
     * posted last.
     */
    private void sendNotificationRefresh(@Nullable final String packageLastNoti) {
        try {
            Intent i = new Intent(NotificationListener.ACTION_REFRESH_ACTIVITY);
            if (packageLastNoti != null) {
                i.putExtra(NotificationListener.EXTRA_PACKAGE_NOTIFICATION, packageLastNoti);
            }
            sendBroadcast(i);
        } catch (final Exception e) {
            GestionLog.logError("NotificationListener.sendNotificationRefresh : " + e.getMessage());
        }
    }

    /**
     * Builds the stored copy from the system object, with title and message taken from the capped
     * text helpers below. The post time prefers the notification's own when value and falls back
     * to the system post time when when is 0.
     */
    private StructNotification parseStatusBarNotification(final StatusBarNotification data) {
        StructNotification notification = new StructNotification();
        notification.setKeyNotification(data.getKey());
        notification.setPackageName(data.getPackageName());
        notification.setClearable(data.isClearable());
        notification.setCategory(getCategory(data));
        notification.setTitle(getTitleNotification(data.getNotification(), data.getPackageName()));
        notification.setMessage(getMessageNotification(data.getNotification()));
        notification.setTag(data.getTag());
        notification.setOnGoing(data.isOngoing());
        notification.setPriority(data.getNotification().priority);
        if (data.getNotification().when != 0) {
            notification.setPostTime(data.getNotification().when);
        } else {
            notification.setPostTime(data.getPostTime());
        }
        // Action order is kept, and it decides button placement in controlNotificationOnGoing. On
        // API 28 and later the semantic is stored and reply actions are dropped; older systems
        // keep every action with no semantic set.
        if (data.getNotification().actions != null && data.getNotification().actions.length > 0) {
            for (Notification.Action _action : data.getNotification().actions) {
                final StructActionNotification action = new StructActionNotification();
                action.setText(_action.title != null ? _action.title.toString() : "");

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    action.setSemantic(_action.getSemanticAction());
                    if (action.getSemantic() == Notification.Action.SEMANTIC_ACTION_REPLY) {
                        // do not keep this type of action
                        continue;
                    }
                }
                notification.addAction(action);
            }
        }
        return notification;
    }

    /**
     * Returns the notification's own category when set. When it is null and the notification has a
     * tag, the active notification whose key is this key with the tag text replaced by "null" is
     * looked up, and the first non-null category among the results is used; if none is found the
     * result stays null. Errors are logged and the value read so far is returned.
     */
    private  String getCategory(final StatusBarNotification data) {
        String category = "";
        try {
            category = data.getNotification().category;
            if (category == null && data.getTag() != null) {
                StatusBarNotification[] statusBarNotifications = getActiveNotifications(
                        new String[]{data.getKey().replace(data.getTag(), "null")});
                if (statusBarNotifications != null && statusBarNotifications.length > 0) {
                    for (StatusBarNotification _data : statusBarNotifications) {
                        if (_data.getNotification().category != null) {
                            category = _data.getNotification().category;
                            break;
                        }
                    }
                }
            }
        } catch (final Exception e) {
            GestionLog.logError("NotificationListener.getCategory : " + e.getMessage());
        }

        return category;
    }

    /**
     * Chooses the first non-blank of big title, title and app name, where whitespace-only text
     * counts as blank; the chosen value is not trimmed. Returns "" when all three are missing.
     */
    private String getTitleNotification(Notification notification, final String packageName) {
        String action = "";

        CharSequence extra = notification.extras.getCharSequence(Notification.EXTRA_TITLE_BIG);
        if (extra != null) {
            action = extra.toString();
        }

        if (action.trim().length() == 0) {
            extra = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (extra != null) {
                action = extra.toString();
            }

            if (action.trim().length() == 0) {
                final String appName = ManagerPackageInfo.getNameApp(getApplicationContext(), packageName);
                if (appName != null) {
                    action = appName;
                }
            }
        }

        // Example: a 300-character title keeps its first 255 characters.
        if (action.length() > MAX_LENGTH_MESSAGE) {
            action = action.substring(0, MAX_LENGTH_MESSAGE);
        }

        return action;
    }

    /**
     * On API 24 and later a messaging-style notification yields all its messages joined with " ·
     * ", for example "Hi" and "On my way" give "Hi · On my way"; otherwise the big text is used.
     * If that is blank the plain text is tried. The result is trimmed, capped at 255 characters
     * and trimmed again so that a cut at a space leaves no trailing blank.
     */
    private String getMessageNotification(final Notification notification) {

        StringBuilder text = new StringBuilder();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification);
            if (style != null) {
                List<NotificationCompat.MessagingStyle.Message> messages = style.getMessages();
                boolean atLeastOne = false;
                for (NotificationCompat.MessagingStyle.Message _m : messages) {
                    if (atLeastOne) {
                        text.append(" \u00B7 ");
                    }
                    text.append(_m.getText());
                    atLeastOne = true;
                }
            } else {
                CharSequence extra = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                if (extra != null) {
                    text = new StringBuilder(extra.toString());
                }
            }
        } else {
            CharSequence extra = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            if (extra != null) {
                text = new StringBuilder(extra.toString());
            }
        }

        // Also reached when a messaging style exists but its messages are blank, so EXTRA_TEXT is
        // the last fallback on every path.
        if (text.toString().trim().length() == 0) {
            CharSequence extra = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (extra != null) {
                text = new StringBuilder(extra.toString());
            }
        }

        String _t = text.toString().trim();
        if (_t.length() > MAX_LENGTH_MESSAGE) {
            _t = _t.substring(0, MAX_LENGTH_MESSAGE);
        }
        return _t.trim();
    }

    /**
     * Only asks the system to dismiss the notification; the store changes later through
     * onNotificationRemoved.
     */
    private void removeNotification(final String key) {
        cancelNotification(key);
    }

    /**
     * Fires the action whose title equals the action text on the first matching notification, then
     * cancels the notification. If no title matches, only a reply action matches, or sending
     * fails, the content intent of the first result is sent instead. When the key is no longer
     * active the app is launched by package name. The key is cancelled after each send that does
     * not throw and after the package launch.
     */
    private void executeNotification(final String packageName, final String key, final String action) {
        StatusBarNotification[] statusBarNotifications = getActiveNotifications(
                new String[]{key});
        if (statusBarNotifications != null && statusBarNotifications.length > 0) {
            if (action != null && action.length() > 0) {
                for (final StatusBarNotification n : statusBarNotifications) {
                    Notification.Action[] actions = n.getNotification().actions;
                    if (actions != null && actions.length > 0) {
                        for (final Notification.Action a : actions) {
                            if (action.equals(a.title.toString())) {
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                        && a.getSemanticAction() == Notification.Action.SEMANTIC_ACTION_REPLY) {
                                    // reply actions are not executed
                                    break;
                                }
                                try {
                                    // The empty Intent adds no fill-in extras;
                                    // OnFinishIntentNotification only logs the outcome.
                                    a.actionIntent.send(getApplicationContext(), 0, new Intent(), new OnFinishIntentNotification(), null);
                                    cancelNotification(key);

                                    return;
                                } catch (final PendingIntent.CanceledException ex) {
                                    GestionLog.log("executeNotification action : " + ex.getMessage());
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }

            // fall back to the content intent of the first notification
            final StatusBarNotification n = statusBarNotifications[0];
            try {
                n.getNotification().contentIntent.send(getApplicationContext(), 0, new Intent(), new OnFinishIntentNotification(), null);
                cancelNotification(key);
            } catch (final PendingIntent.CanceledException ex) {
                GestionLog.log("executeNotification : " + ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            ManagerPackageInfo.launchPackageName(packageName, getApplicationContext());
            cancelNotification(key);
        }
    }

    /**
     * Logs a full dump of one status-bar notification: its extras, messages and actions. Only
     * ACTION_DETAILS reaches it, and it changes no state.
     */
    private void showDetails(final StatusBarNotification data) {
        GestionLog.log("=");
        GestionLog.log("=====================================");
        GestionLog.log("showDetails : " + data.getPackageName());
        GestionLog.log("getNotification : " + data.getNotification());
        GestionLog.log("StatusBarNotification : " + data);
        GestionLog.log("StatusBarNotification getKey: " + data.getKey());
        GestionLog.log("StatusBarNotification getTag: " + data.getTag());

        GestionLog.log("StatusBarNotification tickerText: " + data.getNotification().tickerText);
        GestionLog.log("StatusBarNotification extras: " + data.getNotification().extras);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GestionLog.log("StatusBarNotification EXTRA_MESSAGES: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_MESSAGES));
        }
        GestionLog.log("StatusBarNotification EXTRA_TEXT: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        GestionLog.log("StatusBarNotification EXTRA_SUMMARY_TEXT: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        GestionLog.log("StatusBarNotification EXTRA_SUB_TEXT: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        GestionLog.log("StatusBarNotification EXTRA_INFO_TEXT: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
        GestionLog.log("StatusBarNotification EXTRA_TEXT_LINES: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT_LINES));
        GestionLog.log("StatusBarNotification EXTRA_TITLE: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
        GestionLog.log("StatusBarNotification EXTRA_BIG_TEXT: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GestionLog.log("StatusBarNotification EXTRA_MESSAGES: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_MESSAGES));
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            GestionLog.log("StatusBarNotification EXTRA_HISTORIC_MESSAGES: " + data.getNotification().extras.getCharSequence(Notification.EXTRA_HISTORIC_MESSAGES));
        }
        GestionLog.log("StatusBarNotification getId: " + data.getId());
        GestionLog.log("getNotification category: " + data.getNotification().category);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GestionLog.log("StatusBarNotification getShortcutId: " + data.getNotification().getShortcutId());
            GestionLog.log("StatusBarNotification getChannelId: " + data.getNotification().getChannelId());
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GestionLog.log("StatusBarNotification getUid: " + data.getUid());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(data.getNotification());
            if (style != null) {
                List<NotificationCompat.MessagingStyle.Message> listMessage = style.getMessages();
                GestionLog.log("listMessage.size() : " + listMessage.size());
                for (NotificationCompat.MessagingStyle.Message _mess : listMessage) {
                    GestionLog.log("mess : " + _mess.getText());
                }
            }
        }

        final Notification.Action[] actions = data.getNotification().actions;
        if (actions != null && actions.length > 0) {
            for (final Notification.Action a : actions) {
                GestionLog.log("---- action ----");
                GestionLog.log("actions.title : " + a.title);
                GestionLog.log("actions.actionIntent : " + a.actionIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    GestionLog.log("actions.getSemanticAction : " + a.getSemanticAction());
                }

            }
        }
    }

    /**
     * Handler for the mask button, which is shown when the call notification has a single action.
     * It removes the entry from the shared store without touching the status bar, then closes the
     * dialog.
     */
    private class ClickHideMessageOnGoing implements GestionMessage.Function {

        private final StructNotification notification;

        public ClickHideMessageOnGoing(final StructNotification notification) {
            this.notification = notification;
        }

        @Override
        public void runFunction() {
            if (facilotab != null) {
                // delete Notification
                facilotab.getManagerNotification().deleteNotification(notification);
            }
            clearMessage();
        }
    }

    /**
     * Handler for an action button. It removes the entry from the shared store, passes the
     * package, key and button title to the shared manager's sendNotificationAction, then closes
     * the dialog. The title is the text stored from the action, the same kind of text
     * executeNotification compares with action titles.
     */
    private class ClickNotification implements GestionMessage.Function {

        private final StructNotification notification;
        private final String text;

        public ClickNotification(final StructNotification notification, final String text) {
            this.notification = notification;
            this.text = text;
        }

        @Override
        public void runFunction() {
            if (facilotab != null) {
                // delete Notification
                facilotab.getManagerNotification().deleteNotification(notification);

                facilotab.getManagerNotification().sendNotificationAction(
                        notification.getPackageName(), notification.getKeyNotification(), text);
            }
            clearMessage();
        }
    }

    /**
     * Resetting keyOnGoing lets the same notification open the dialog again later; nothing happens
     * when no dialog is open.
     */
    private void clearMessage() {
        if (mOnGoing != null) {
            keyOnGoing = "";
            GestionMessage.forceDismiss(mOnGoing);
            mOnGoing = null;
        }
    }

    /**
     * Asks the shared store for ongoing call notifications and shows the first one as a dialog
     * whose buttons are its actions. The dialog is left as it is when it already shows that key.
     * It is cleared when there is no such notification or the notification has no actions.
     */
    private void controlNotificationOnGoing() {
        if (facilotab == null) {
            return;
        }

        List<StructNotification> list = new ArrayList<>();
        if (facilotab.getManagerNotification() != null &&
                facilotab.getManagerNotification().loadNotificationsOnGoingCall(list)) {
            StructNotification notification = list.get(0);

            // Button layout by action count: one action puts the mask button on the left and the
            // action on the right; two actions go left and right; three or more go left, center
            // and right, and any action after the third gets no button.
            if (notification.getListActions().size() > 0) {
                if (keyOnGoing.equals(notification.getKeyNotification())) {
                    // Stops the same dialog from being rebuilt on every posting or removal.
                    return;
                }

                Map<Integer, String> mapP = new HashMap<>();
                List<StructActionNotification> listActions = notification.getListActions();

                Map<Integer, GestionMessage.Function> listFunction = new HashMap<>();
                for (int i = 0; i < listActions.size(); i++) {
                    if (listActions.size() == 1) {
                        mapP.put(R.string.BTN_POS_LEFT, facilotab.getContext().getString(R.string.txt_btn_mask));
                        listFunction.put(R.string.BTN_POS_LEFT, new ClickHideMessageOnGoing(notification));

                        mapP.put(R.string.BTN_POS_RIGHT, listActions.get(i).getText());
                        listFunction.put(R.string.BTN_POS_RIGHT, new ClickNotification(notification, listActions.get(i).getText()));
                    } else if (listActions.size() == 2) {
                        if (i == 0) {
                            mapP.put(R.string.BTN_POS_LEFT, listActions.get(i).getText());
                            listFunction.put(R.string.BTN_POS_LEFT, new ClickNotification(notification, listActions.get(i).getText()));
                        } else {
                            mapP.put(R.string.BTN_POS_RIGHT, listActions.get(i).getText());
                            listFunction.put(R.string.BTN_POS_RIGHT, new ClickNotification(notification, listActions.get(i).getText()));
                        }
                    } else {
                        if (i == 0) {
                            mapP.put(R.string.BTN_POS_LEFT, listActions.get(i).getText());
                            listFunction.put(R.string.BTN_POS_LEFT, new ClickNotification(notification, listActions.get(i).getText()));
                        } else if (i == 1) {
                            mapP.put(R.string.BTN_POS_CENTER, listActions.get(i).getText());
                            listFunction.put(R.string.BTN_POS_CENTER, new ClickNotification(notification, listActions.get(i).getText()));
                        } else if (i == 2) {
                            mapP.put(R.string.BTN_POS_RIGHT, listActions.get(i).getText());
                            listFunction.put(R.string.BTN_POS_RIGHT, new ClickNotification(notification, listActions.get(i).getText()));
                        }
                    }
                }
                // The dialog body is the title and the message on two lines.
                final SpannableString content = new SpannableString(notification.getTitle() + "\n" + notification.getMessage());

                // An older dialog for a different call is dismissed directly, without resetting
                // keyOnGoing, which is set just below.
                if (mOnGoing != null) {
                    GestionMessage.forceDismiss(mOnGoing);
                }
                keyOnGoing = notification.getKeyNotification();
                final StructAccount account = facilotab.getAccountCurrent();
                // The default size is 30 when no account is selected. Otherwise it is the account
                // text size times the coef_size_text resource, for example 20 × 1.5 gives 30 after
                // truncation to int.
                int sizeText = 30;
                if (account != null) {
                    TypedValue typedValue = new TypedValue();
                    getApplicationContext().getResources().getValue(R.integer.coef_size_text, typedValue, true);
                    final float coef_size_text = typedValue.getFloat();
                    sizeText  = (int) (account.getParams().getParamsPerso().getTextSize() * coef_size_text);
                }

                mOnGoing = GestionMessage.showAlertDialog(getApplicationContext(), sizeText,
                        null, content, mapP, listFunction, true,
                        null, false, false, true);
            } else {
                if (mOnGoing != null) {
                    clearMessage();
                }
            }
        } else {
            if (mOnGoing != null) {
                clearMessage();
            }
        }
    }

    /**
     * Does nothing while no current account is selected.
     */
    private void controlNotificationPosted(final String packageName) {
        if (facilotab == null || facilotab.getAccountCurrent() == null) {
            return;
        }

        // Membership is an exact match in the account's important list. The ringtone check runs
        // for every posting that is not a call, important or not.
        boolean important = facilotab.getAccountCurrent().getParams().getParamsPerso().getListPackageNameNotificationImportant().contains(packageName);
        controlPlayRingtone(packageName, important);
        if (important) {
            showNotificationImportant(packageName);
        }
    }

    /**
     * Records the package in preferences and restarts the 3 second timer, so a burst of important
     * postings leads to one launch 3 seconds after the last one. This path schedules no ringtone,
     * because controlPlayRingtone has already decided.
     */
    private void showNotificationImportant(final String packageName) {
        String listPkgNameImportant = SharedInfosPrefs.getData(KEY_PACKAGES_IMPORTANT,
                getApplicationContext(), "");
        // A package already listed is not added again.
        if (!listPkgNameImportant.contains(packageName)) {
            listPkgNameImportant += packageName +"|";
            SharedInfosPrefs.setData(KEY_PACKAGES_IMPORTANT, listPkgNameImportant,
                    getApplicationContext());
        }

        if (rShowNextImportant != null) {
            handler.removeCallbacks(rShowNextImportant);
        }
        rShowNextImportant = new RShowNextImportant(false);
        handler.postDelayed(rShowNextImportant, 3_000);
    }

    /**
     * The launch target depends on two flags. Nothing happens while NAME_FLAG_IN_APP_NOTIFICATION
     * is set. With "in_app" unset, the NotificationActivity class of the market package is
     * started; otherwise a fixed action code is written to action.txt and the market package is
     * launched.
     */
    public static void showNextNotificationImportant(final Context context) {
        if (!SharedInfosPrefs.getDataBoolean(NAME_FLAG_IN_APP_NOTIFICATION, context, false)) {
            if (!SharedInfosPrefs.getDataBoolean("in_app", context, false)) {
                ManagerPackageInfo.launchClass("com.bratator.FacilotabS.NotificationActivity",
                        "com.bratator.FacilotabS.market", context);
            } else {
                FileHelper.setDataFile(ManageDisk.getPathFile(context,
                                "action.txt", null,
                                ManageDisk.TFolder.tfDefault),
                        "11", context);
                ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market",
                        context);
            }
        }
    }

    /**
     * Requires a current account, which its only caller checks. Mode tmafAll plays for the market
     * package and for apps in the account's app list; tmafAddSupp plays for important apps and the
     * market package; tmafNone plays for the market package only. Any other mode plays nothing.
     * The app-list test relies on StructApplication equality.
     */
    private void controlPlayRingtone(final String packageName, final boolean important) {
        final StructParamsGlobal.StructParamsPerso paramsPerso = facilotab.getAccountCurrent().getParams().getParamsPerso();
        boolean play = false;
        switch (paramsPerso.gettPlayRingtone()) {
            case tmafAll:
                play = packageName.equals("com.bratator.FacilotabS.market");
                if (!play) {
                    StructApplication app = ManagerPackageInfo.getAppInfo(getApplicationContext(), packageName);
                    if (app != null) {
                        if (facilotab.getAccountCurrent().getListAppsUser().contains(app)) {
                            play = true;
                        }
                    }
                }
                break;
            case tmafAddSupp:
                play = important || packageName.equals("com.bratator.FacilotabS.market");
                break;
            case tmafNone:
                play = packageName.equals("com.bratator.FacilotabS.market");
                break;
            default:
        }

        // Only one ringtone is scheduled at a time; the 500 ms delay lets postings that arrive
        // together share one ringtone.
        if (play && rPlayRingtone == null) {
            rPlayRingtone = new RPlayRingtone();
            handler.postDelayed(rPlayRingtone, 500);
        }
    }

    /**
     * Plays the account's default ringtone at its volume for its duration, then clears
     * rPlayRingtone duration plus 500 ms later. For example, a 2000 ms duration blocks new
     * ringtones for 2500 ms after playback starts. A volume of 0 or an error clears the field at
     * once, so later postings can play again.
     */
    private class RPlayRingtone implements Runnable {

        @Override
        public void run() {
            try {
                final StructParamsGlobal.StructParamsPerso paramsPerso = facilotab.getAccountCurrent().getParams().getParamsPerso();
                if (paramsPerso.getVolumeRingtone() > 0) {
                    ManagerRingtone.playRingtone(getApplicationContext(),
                            paramsPerso.getDefaultRington(getApplicationContext()),
                            paramsPerso.getDurationRingtone(),
                            paramsPerso.getVolumeRingtone());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rPlayRingtone = null;
                        }
                    }, paramsPerso.getDurationRingtone() + 500L);
                } else {
                    rPlayRingtone = null;
                }
            } catch (final Exception e) {
                rPlayRingtone = null;
                GestionLog.logError("NotificationListener.RPlayRingtone : " + e.getMessage());
            }
        }
    }

    /**
     * Launches the important-notification screen when the preference list is not empty.
     * playRingtone is true only when started from ACTION_IMPORTANT_NOTIFICATION, and it then also
     * schedules a ringtone unless one is pending.
     */
    private class RShowNextImportant implements Runnable {

        private final boolean playRingtone;

        public RShowNextImportant(boolean playRingtone) {
            this.playRingtone = playRingtone;
        }

        @Override
        public void run() {
            try {
                String listPkgNameImportant = SharedInfosPrefs.getData(KEY_PACKAGES_IMPORTANT,
                        getApplicationContext(), "");
                if (!listPkgNameImportant.isEmpty()) {
                    showNextNotificationImportant(getApplicationContext());
                    if (playRingtone && rPlayRingtone == null) {
                        rPlayRingtone = new RPlayRingtone();
                        handler.postDelayed(rPlayRingtone, 500);
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("NotificationListener.RShowNextImportant : " + e.getMessage());
            }
        }
    }

    /**
     * Receiver for the command broadcasts registered in onCreate. It runs each action on this
     * service and logs any exception instead of letting it escape onReceive.
     */
    class NotificationListenerBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                switch (intent.getAction()) {
                    // Logs every active notification through showDetails.
                    case ACTION_DETAILS:
                        StatusBarNotification[] statusBarNotifications = getActiveNotifications();
                        for (final StatusBarNotification data : statusBarNotifications) {
                            showDetails(data);
                        }
                        break;
                    case ACTION_RELOAD_NOTIFICATION:
                        reloadNotifications();
                        break;
                    // A missing or empty key is ignored.
                    case ACTION_REMOVE_NOTIFICATION:
                        String key = intent.getExtras().getString(EXTRA_KEY_NOTIFICATION);
                        if (key != null && key.length() > 0) {
                            removeNotification(key);
                        }
                        break;
                    // Needs a package and a non-empty key. The action title is optional; a null or
                    // empty one goes straight to the content intent.
                    case ACTION_EXEC_NOTIFICATION:
                        key = intent.getExtras().getString(EXTRA_KEY_NOTIFICATION);
                        String packageName = intent.getExtras().getString(EXTRA_PACKAGE_NOTIFICATION);
                        if (packageName != null && key != null && key.length() > 0) {
                            String action = intent.getExtras().getString(EXTRA_TEXT_ACTION);
                            executeNotification(packageName, key, action);
                        }
                        break;
                    // Same 3 second restart as showNotificationImportant, but the resulting job
                    // also plays a ringtone.
                    case ACTION_IMPORTANT_NOTIFICATION:
                        if (rShowNextImportant != null) {
                            handler.removeCallbacks(rShowNextImportant);
                        }
                        rShowNextImportant = new RShowNextImportant(true);
                        handler.postDelayed(rShowNextImportant, 3_000);
                        break;
                }
            } catch (Exception ex) {
                GestionLog.logError("NotificationListenerBroadcast : " + ex.getMessage());
            }
        }
    }

    /**
     * Static helper that triggers reloadNotifications; it only takes effect while the service runs
     * with its receiver registered.
     */
    public static void sendReloadNotifications(final Context context) {
        try {
            Intent intent = new Intent(NotificationListener.ACTION_RELOAD_NOTIFICATION);
            context.sendBroadcast(intent);
        } catch (final Exception e) {
            GestionLog.logError("NotificationListener.sendReloadNotifications : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Callback for PendingIntent.send that only logs the sent intent, the result code i, the
     * result data s and the extras bundle.
     */
    public class OnFinishIntentNotification implements PendingIntent.OnFinished {
        @Override
        public void onSendFinished(PendingIntent pendingIntent, Intent intent, int i, String s, Bundle bundle) {
            GestionLog.log("onSendFinished : ");
            GestionLog.log("intent : " + intent);
            GestionLog.log("i : " + i);
            GestionLog.log("s : " + s);
            GestionLog.log("bundle : " + bundle);
        }
    }
}
