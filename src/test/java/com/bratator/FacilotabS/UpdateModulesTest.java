/*
 * Robolectric tests of what the app does once it or a related package has been replaced. The app's
 * own ACTION_MY_PACKAGE_REPLACED receiver must delete the downloaded update APK, clear INFO_MAJ
 * and open SplashScreen. If an older settings module is installed, it must instead keep the APK
 * and schedule a retry to itself in 5 s. broadcast delivers through Robolectric and idles the main
 * looper. packageBroadcast builds each manifest receiver itself and calls onReceive directly.
 * installSettingsModule and downloadedUpdate set up the package and file state that the receivers
 * inspect.
 */
package com.bratator.FacilotabS;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 Update and modules: what happens once Android has installed a new version of the app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateModulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(Intent intent) {
        // idle() runs the receivers, which are delivered on the main looper, before the test
        // checks files and activities.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Android gives a package broadcast to each receiver that the manifest declares for it (Robolectric's own
     * delivery leaves out the data scheme of the manifest's filters, so it matches none of them).
     */
    private void packageBroadcast(Intent intent) throws Exception {
        // The query matches the manifest filters, package: scheme included. Each receiver is built
        // by reflection through its no-argument constructor and called in the order returned.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0))
            Class.forName(receiver.activityInfo.name).asSubclass(BroadcastReceiver.class).getDeclaredConstructor().newInstance()
                    .onReceive(app, intent);
    }

    private void installSettingsModule(int versionCode) {
        PackageInfo info = new PackageInfo();
        // Package of the settings module the receiver checks; only versionCode differs between
        // calls.
        info.packageName = "com.bratator.facilotabsettings";
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private File downloadedUpdate() throws Exception {
        File apk = ManageDisk.getFile(app, "FacilotabS-06.02.05.apk", null, ManageDisk.TFolder.tfCache);
        apk.getParentFile().mkdirs();
        // Only the file's existence is checked; INFO_MAJ gets the version written in the file
        // name.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        SharedInfosPrefs.setData("INFO_MAJ", "06.02.05", app);
        return apk;
    }

    @Test
    public void replacedAppDropsTheDownloadedUpdateAndOpensAgain() throws Exception {
        File apk = downloadedUpdate();
        File other = ManageDisk.getFile(app, "guide.pdf", null, ManageDisk.TFolder.tfCache);
        // A second cache file that must survive, since only the update APK is to be removed.
        Files.write(other.toPath(), new byte[]{'%'});

        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));

        assertFalse(apk.exists());
        assertTrue(other.exists());
        assertNull(SharedInfosPrefs.getData("INFO_MAJ", app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app.getPackageName(), "com.bratator.FacilotabS.SplashScreen"), started.getComponent());
        assertEquals("1", started.getStringExtra("KEY_MY_PACKAGE_REPLACED"));
    }

    @Test
    public void withAnOlderSettingsModuleTheAppWaitsAndTriesAgainInFiveSeconds() throws Exception {
        installSettingsModule(10600);
        File apk = downloadedUpdate();
        long before = System.currentTimeMillis();

        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));

        // No activity and the APK kept: version 10600 of the module counts as too old.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(apk.exists());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, retry.getType());
        // The bounds allow for the time the broadcast took: with before = 1000 and the check at
        // 1030, any trigger from 6000 to 6030 passes.
        assertTrue(retry.getTriggerAtMs() >= before + 5000 && retry.getTriggerAtMs() <= System.currentTimeMillis() + 5000);
        // The alarm's saved intent names ReceiverMyPackageReplaced explicitly and carries category
        // "302", so broadcasting it reruns the same receiver.
        Intent again = shadowOf(retry.operation).getSavedIntent();
        assertEquals(ReceiverMyPackageReplaced.class.getName(), again.getComponent().getClassName());
        assertTrue(again.hasCategory("302"));

        // once the settings module is recent enough, the retry opens the app
        installSettingsModule(10700);
        // With 10700 installed, the same retry now deletes the APK and starts SplashScreen.
        broadcast(again);
        assertFalse(apk.exists());
        assertEquals("com.bratator.FacilotabS.SplashScreen", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Android tells the receivers of package changes (the launcher part's) of each package replaced. */
    @Test
    public void launcherPartChecksForModuleUpdatesAndReopensTheAppWhenItIsReplaced() throws Exception {
        // Another package's replacement starts neither a service nor an activity.
        packageBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.whatsapp")));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The market package's replacement asks the settings module's service to check for updates
        // and reopens SplashScreen.
        packageBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.bratator.FacilotabS.market")));
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName("com.bratator.facilotabsettings", "com.bratator.facilotabsettings.serviceSettings"), check.getComponent());
        assertEquals("com.bratator.facilotabSettings.checkMaj", check.getAction());
        assertEquals("com.bratator.FacilotabS.SplashScreen", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
