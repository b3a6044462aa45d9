/*
 * Tests the app's notification listener end to end: a chat package is installed, the listener is
 * bound as Android binds one, and notifications are posted to it directly. What the app kept is
 * read back through ManagerNotification for the WHATSAPP package, and the settings screen is
 * driven with the Person helpers. TabletRingtones stands in for the media store so the ringtone
 * list has entries, and each test ends with a new process so its databases and statics do not
 * reach the next test.
 */
package com.bratator.FacilotabS;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.CheckBox;

import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.Notification.ManagerNotification;
import com.bratator.utils.Notification.StructNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13 Notifications: what other apps post reaches the app's listener, its database and its notification screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class NotificationsTest {

    /**
     * Package name shared by the installed package, the posted notifications and the
     * stored-notification query, so all three must agree.
     */
    private static final String WHATSAPP = "com.whatsapp";

    @After
    public void leave() throws Exception {
        // Dropping the statics after each test leaves no reference to this test's databases or
        // StructFacilotab for the next one.
        NewProcess.start();
    }

    /** The demonstration tablet with WhatsApp installed and the app's notification access granted. */
    private static Activity startWithWhatsApp() throws Exception {
        Activity activity = startWithDemoAccount();
        Application app = RuntimeEnvironment.getApplication();
        // A package with a label only; its launcher entry is added below so that a MAIN/LAUNCHER
        // query lists it among the installed apps.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = WHATSAPP;
        whatsapp.applicationInfo = new ApplicationInfo();
        whatsapp.applicationInfo.packageName = WHATSAPP;
        whatsapp.applicationInfo.nonLocalizedLabel = "WhatsApp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = WHATSAPP;
        launcher.activityInfo.name = WHATSAPP + ".Main";
        launcher.activityInfo.applicationInfo = whatsapp.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        // Grants notification listener access to the app's NotificationListener component.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotificationListener.class), true);
        return activity;
    }

    /**
     * Android, the access granted, binds the notification listener that the app's manifest declares (the service
     * for NotificationListenerService, which only Android may bind) and tells it that it is connected.
     */
    private static NotificationListenerService boundListener() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The listener is found through the manifest rather than named here, so the service
        // declared there is the one exercised.
        Intent bind = new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ServiceInfo declared = app.getPackageManager().queryIntentServices(bind, 0).get(0).serviceInfo;
        // Android binds a listener only when it is protected by this permission, so a declaration
        // without it fails here.
        assertEquals(android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, declared.permission);
        NotificationListenerService listener = Robolectric.buildService(
                Class.forName(declared.name).asSubclass(NotificationListenerService.class),
                bind.setClassName(app, declared.name)).create().bind().get();
        // Called by hand, in Android's place, once the service is bound.
        listener.onListenerConnected();
        return listener;
    }

    /** The tablet's ringtones, as Android's media store lists them to RingtoneManager (Robolectric has none). */
    public static class TabletRingtones extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Non-audio queries get null; among audio URIs only the internal one has rows, so
            // external storage lists no ringtones.
            if (!uri.getPath().contains("/audio/"))
                return null;
            MatrixCursor ringtones = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                ringtones.addRow(new Object[]{1, "Carillon", uri, "carillon"});
                ringtones.addRow(new Object[]{2, "Harpe", uri, "harpe"});
            }
            return ringtones;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A WhatsApp notification as Android gives it to a listener. */
    private static StatusBarNotification posted(int id, Notification notification) {
        // The package is both the posting and the op package; the post time is now, as is the
        // builder's when.
        return new StatusBarNotification(WHATSAPP, WHATSAPP, id, null, 10123, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis());
    }

    private static Notification.Builder message(String from, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat").setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(from).setContentText(text).setWhen(System.currentTimeMillis());
    }

    private static List<StructNotification> stored() {
        List<StructNotification> list = new ArrayList<>();
        // Fills a new list with the rows stored for the WHATSAPP package only.
        new ManagerNotification(RuntimeEnvironment.getApplication()).getListNotifications(list, WHATSAPP);
        return list;
    }

    /**
     * In Settings › Notifications, a ringtone touched in "Sonnerie" is kept and WhatsApp is chosen as an important
     * app in "Applications": its notification is kept and, 3 s later, the app brings up its notification screen
     * (ViewNotification), which lists it.
     */
    @Test
    public void importantAppNotificationIsKeptAndListed() throws Exception {
        // Registered before the app starts, so every ringtone query the app makes reaches this
        // provider.
        Robolectric.setupContentProvider(TabletRingtones.class, MediaStore.AUTHORITY);
        Activity activity = startWithWhatsApp();
        openSettings(activity);
        openSettingsEntry(activity, "14. Notifications");
        tap(activity, "Sonnerie");
        tap(activity, "Harpe");
        // The row touched, _id 2 in TabletRingtones, is saved as the account's ringtone URI.
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/2",
                BaseSplitActivity.getFacilotabClass().getAccountCurrent().getParams().getParamsPerso().getRingtone());
        tap(activity, "Applications");
        tap(activity, "WhatsApp");
        tap(activity, "Accueil");
        // The activities started while moving through the settings are drained next, so the intent
        // read after the notification is the one it caused.
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) ;

        NotificationListenerService listener = boundListener();
        // Posted straight to the listener, as Android does when the other app posts.
        listener.onNotificationPosted(posted(7, message("Paul", "Bonjour Jeanne").build()));

        // Kept because the WHATSAPP package was chosen as an important app in the settings above.
        assertEquals(1, stored().size());
        // the app is in front: it leaves the command "11" (important notifications) and starts itself again
        waitFor(3500);
        // The 3500 ms wait leaves half a second past the three-second delay before the started
        // intent is read.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        // Launched through AppStart, so a process end during the restart is handled as on a
        // tablet.
        Activity screen = AppStart.launch(started);
        // The visible texts are the failure message, so a missing title shows what the screen did
        // list.
        assertNotNull(texts(screen).toString(), shown(screen, "Notifications de WhatsApp"));
        assertNotNull(shown(screen, "Paul"));
        assertNotNull(shown(screen, "Bonjour Jeanne"));
    }

    /**
     * In Settings › Notifications, the person ticks "Applications importantes seulement" under "Jouer une sonnerie":
     * that box stays ticked, the other two are cleared, and the ringtone plays for important apps only.
     */
    @Test
    public void importantAppsOnlyRingtoneBoxStaysTicked() throws Exception {
        Activity activity = startWithWhatsApp();
        openSettings(activity);
        openSettingsEntry(activity, "14. Notifications");
        // The choice ticked before any tap.
        assertTrue(((CheckBox) shown(activity, "Cette application seulement")).isChecked());

        tap(activity, "Applications importantes seulement");

        // The three boxes act as one choice: ticking one clears the other two.
        assertTrue(((CheckBox) shown(activity, "Applications importantes seulement")).isChecked());
        assertFalse(((CheckBox) shown(activity, "Cette application seulement")).isChecked());
        assertFalse(((CheckBox) shown(activity, "Toutes les applications")).isChecked());
        // The ticked box is saved in the account's personal parameters as this gettPlayRingtone
        // value.
        assertEquals(StructParamsGlobal.TModeActionFavorisWeb.tmafAddSupp,
                BaseSplitActivity.getFacilotabClass().getAccountCurrent().getParams().getParamsPerso().gettPlayRingtone());
    }

    /**
     * A group summary (which only repeats its messages) is not kept, a message's reply action is left out
     * while its other actions are kept, and a notification removed in Android leaves the list.
     */
    @Test
    public void summariesAndReplyActionsAreLeftOutAndRemovalIsFollowed() throws Exception {
        startWithWhatsApp();
        NotificationListenerService listener = boundListener();
        // One immutable PendingIntent serves both actions; only their semantic actions and remote
        // input differ.
        PendingIntent action = PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, new Intent("x"), PendingIntent.FLAG_IMMUTABLE);

        // A group summary: it must not be stored, so a single row is expected below.
        listener.onNotificationPosted(posted(1, message("WhatsApp", "2 messages").setGroup("chats").setGroupSummary(true).build()));
        // The reply action carries a RemoteInput and the reply semantic action; the mark-as-read
        // action has neither.
        Notification withActions = message("Paul", "Tu viens ?")
                .addAction(new Notification.Action.Builder(null, "Répondre", action)
                        .addRemoteInput(new RemoteInput.Builder("reply").build())
                        .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build())
                .addAction(new Notification.Action.Builder(null, "Marquer comme lu", action)
                        .setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ).build())
                .build();
        StatusBarNotification paul = posted(2, withActions);
        listener.onNotificationPosted(paul);

        List<StructNotification> stored = stored();
        assertEquals(1, stored.size());
        assertEquals("Paul", stored.get(0).getTitle());
        // Of the two actions posted, only the one that is not a reply remains.
        assertEquals(1, stored.get(0).getListActions().size());
        assertEquals("Marquer comme lu", stored.get(0).getListActions().get(0).getText());

        // The same object that was posted, now reported as removed.
        listener.onNotificationRemoved(paul);
        assertEquals(0, stored().size());
    }
}
