package com.bratator.FacilotabS;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import com.bratator.utils.SharedInfosPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does: the activity that the manifest's MAIN/LAUNCHER (or HOME)
 * filter resolves to, then each activity it starts in turn.
 */
public class AppStart {

    /** What the person does on a new tablet before using the app: grant what Android's dialogs ask for. */
    public static void grantPermissionsAsUser() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_MEDIA_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_MMS, Manifest.permission.WRITE_SETTINGS,
                "android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        ShadowSettings.setCanDrawOverlays(true);
        // Every Android device has its own id; Robolectric's has none until given one
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5eb1c0de0a1b2c3d");
        // Android knows which package runs under the app's uid; Robolectric's package manager is told
        shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        // and the tablet has its shared storage
        ShadowEnvironment.addExternalDir("emulated");
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        for (String op : new String[]{"android:manage_external_storage", AppOpsManager.OPSTR_WRITE_SETTINGS})
            shadowOf(appOps).setMode(op, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
    }

    /** The app ended its process (System.exit): Android starts it again in a new one. */
    static class ProcessEnded extends Error {
    }

    /** The activity start the app asked Android for when it last ended its process (null if none). */
    public static Intent startAskedAtEnd;

    /**
     * Launches the activity that the given intent resolves to, follows the activities it starts, and returns the
     * last. When the app ends its process (as it does to apply a new theme), Android starts the launcher again in a
     * new process: the app's StructFacilotab is dropped and the launcher intent launched again.
     */
    @SuppressWarnings("removal")
    public static Activity launch(Intent intent) throws Exception {
        SecurityManager previous = catchProcessEnd();
        try {
            for (int restarts = 0; ; restarts++) {
                try {
                    return follow(intent);
                } catch (ProcessEnded ended) {
                    if (restarts == 3)
                        throw new AssertionError("the app ended its process at each start");
                    // the app's state for its process (threads it left running still hold its databases)
                    java.lang.reflect.Field facilotab = BaseSplitActivity.class.getDeclaredField("facilotab");
                    facilotab.setAccessible(true);
                    facilotab.set(null, null);
                }
            }
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * Makes System.exit end the app's process only (ProcessEnded) and not the JVM; returns the security manager
     * to put back.
     */
    @SuppressWarnings("removal")
    static SecurityManager catchProcessEnd() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                // Android makes that start in the new process, which the restart of the launcher stands for
                startAskedAtEnd = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                throw new ProcessEnded();
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkConnect(String host, int port) {
            }

            @Override
            public void checkConnect(String host, int port, Object context) {
            }
        });
        return previous;
    }

    private static Activity follow(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity last = null;
        while (intent != null) {
            String className = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(className);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            last = controller.get();
            intent = shadowOf(last).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && !intent.getComponent().getPackageName().equals(app.getPackageName()))
                intent = null;
        }
        return last;
    }

    /**
     * Android runs the given service on each start the app asked for since the last call (the starts of other
     * services are dropped): it creates the service at its first start, then hands it each command. Returns the
     * service running, or the one given when the app asked for none.
     */
    public static <T extends Service> ServiceController<T> runStartedService(Class<T> serviceClass, ServiceController<T> running) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; )
            if (sent.getComponent() != null && sent.getComponent().getClassName().equals(serviceClass.getName()))
                running = (running == null ? Robolectric.buildService(serviceClass, sent).create() : running).withIntent(sent).startCommand(0, 0);
        return running;
    }

    /** The tablet has been on for a while: the deadline the boot receiver sets (five minutes after boot) is past. */
    public static void bootedLongAgo() {
        SharedInfosPrefs.setDataLong("boot_completed", 1, RuntimeEnvironment.getApplication());
    }

    public static Activity launchLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The texts of the visible views under the given one, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
