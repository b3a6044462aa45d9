/*
 * Robolectric tests for the tablet guard service and the floating Home overlay, each run from the
 * fresh process state that newTabletOffline sets up. The tests drive the real services through
 * ServiceController. The guard's ThreadSecurity runs in real time on its own thread, so waitFor
 * alternates real sleeps with main-looper idling so that whatever the thread posts gets handled.
 * Dialog texts are read through ShadowDialog, foreground apps are fed in as usage events, and
 * launches are read back from the shadow application. stopServices has to reset facilotabBlocked,
 * Person.webServices and the default crash handler, because that state is static and outlives a
 * single test.
 */
package com.bratator.FacilotabS;

import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.ThreadSecurity;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: the tablet guard (ServiceSecurity and its ThreadSecurity) and the floating Home button (OverlayService). */
@RunWith(RobolectricTestRunner.class)
public class TabletProtectionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Saved before the services install their own handler, so stopServices can put it back and
     * later tests start with the handler they had.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Null until a test starts the guard; stopServices destroys it only when it is set.
     */
    private ServiceController<ServiceSecurity> security;

    @Before
    public void newTabletOffline() throws Exception {
        // a new process, offline (the guard's servers are outside hosts)
        NewProcess.start();
        // The flag is static, so a lock left by lockServiceBlocksThisTablet would otherwise still
        // be set when the next test starts.
        ThreadSecurity.facilotabBlocked = false;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        AppStart.grantPermissionsAsUser();
        // licences checked with the server today (the guard then needs no licence download); the trial runs
        SharedInfosPrefs.setData("licenceActivation", "", app);
        SharedInfosPrefs.setDataLong("lastLicenceControl", GestionDate.getTimeToday(), app);
    }

    @After
    public void stopServices() throws InterruptedException {
        // The service is destroyed first, then each ThreadSecurity still alive is joined for up to
        // 5 s, so a thread from one test cannot write prefs or post dialogs into the next.
        if (security != null)
            security.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof ThreadSecurity)
                thread.join(5000);
        ThreadSecurity.facilotabBlocked = false;
        // The lock test runs a server in Person.webServices; stopping it and setting it to null
        // keeps its files out of other tests.
        if (Person.webServices != null)
            Person.webServices.stop();
        Person.webServices = null;
        // the services install their own crash handler for the process
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    private void startGuard() {
        // No flags and start id 1, as for a first start.
        security = Robolectric.buildService(ServiceSecurity.class).create().startCommand(0, 1);
    }

    /** Lets the guard's thread run (it works in real time) and the main thread handle what it posts, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Each turn sleeps 50 ms of real time, giving ThreadSecurity time to work, then runs the
        // main-looper tasks due within 50 ms of looper time, where dialogs and launches happen.
        // After 8000 ms of real time it fails with a message such as "waited in vain for the
        // lock".
        for (long start = System.currentTimeMillis(); !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() - start > 8000)
                throw new AssertionError("waited in vain for " + what);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was ever shown or the latest one is dismissed, so waitFor keeps
        // polling instead of matching stale text.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialogtext)).getText().toString() : null;
    }

    /** A finger on a dialog button, once the dialog's click-guard time is over. */
    private static void press(int buttonId) {
        // Advancing 1600 ms of looper time first lets the click-guard time run out before the
        // touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        View button = ShadowDialog.getLatestDialog().findViewById(buttonId);
        long now = SystemClock.uptimeMillis();
        // A DOWN then UP at (1,1) goes through dispatchTouchEvent, the path a real finger takes;
        // idle() then runs what the click posts.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The event's timestamp is secondsAgo before now: 20 gives 20000 ms in the past. Calls with
     * 20, 10 and 1 therefore form an ordered history whose latest entry is the app in front.
     */
    private void foreground(UsageStatsManager usage, String packageName, long secondsAgo) {
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setTimeStamp(System.currentTimeMillis() - secondsAgo * 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    private String launchedPackage() {
        // Each call consumes the queued intents it reads, skipping those with no component. It
        // returns the package of the first explicit intent, or null once the queue is empty.
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && started.getComponent() == null)
            started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getPackageName();
    }

    private String actionFile() {
        return FileHelper.getDatasFile(ManageDisk.getFile(app, "action.txt", null, ManageDisk.TFolder.tfDefault), app);
    }

    @Test
    public void settingsOpenedOnAPasswordTabletAreClosedAndTheAppComesBack() throws Exception {
        // the account of the tablet has a local password (set in the app's settings)
        StructAccount account = AccountOnTablet.create("marie@example.fr");
        // The new account becomes the tablet's default, so the guard reads its parameters; the
        // test fails if the database update fails.
        assertTrue(new FacilotabBdd(app).updateNewAccountDefault(account.getIdAccount()));
        account.getParams().getParamsPerso().setPassword("1234");
        // Key under which this account's secure flag is kept in SharedInfosPrefs, checked after
        // the question is answered.
        String flag = ThreadSecurity.getFlagSecure(account);

        startGuard();
        // the guard first asks for access to the usage statistics, which tell it which app is in front
        waitFor("the usage-access question", () -> app.getString(R.string.msg_need_permission_stats).equals(dialogText()));
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A daily record for the app, first seen an hour ago and last used 60 s ago, gives the
        // usage query data to return once the question is accepted.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(app.getPackageName()).setFirstTimeStamp(System.currentTimeMillis() - 3600_000)
                .setLastTimeStamp(System.currentTimeMillis() - 60_000).setLastTimeUsed(System.currentTimeMillis() - 60_000).build());
        // The right button accepts; afterwards the account's flag must hold FLAG_NEED_SECURE.
        press(R.id.dialogButtonRight);
        assertEquals(ThreadSecurity.FLAG_NEED_SECURE, SharedInfosPrefs.getDataLong(flag, app));

        // the person goes from the app to another app, then opens Android's settings
        foreground(usage, "com.example.radio", 20);
        foreground(usage, app.getPackageName(), 10);
        foreground(usage, "com.android.settings", 1);
        waitFor("the blocked-settings message", () -> app.getString(R.string.msg_bad_access_settings).equals(dialogText()));
        // 400 ms more of looper time lets the app be brought back after the message;
        // launchedPackage then finds the app's own package.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(app.getPackageName(), launchedPackage());
    }

    /** The remote lock: at each of its starts the guard asks the lock service about this tablet, and blocks it if told so. */
    @Test
    public void lockServiceBlocksThisTablet() throws Exception {
        Person.newTablet(true);
        AccountOnTablet.inUse();
        AppStart.launchLauncher();
        // The service start that the launcher requested is delivered here, and the controller is
        // kept in security so that stopServices destroys it.
        security = AppStart.runStartedService(ServiceSecurity.class, security);
        // The answer arrives from the guard's thread, so wait until it is stored; while the serial
        // is not listed, it starts with "0|".
        waitFor("the lock service's answer", () -> SharedInfosPrefs.getData("facilotab_blocked", app) != null);
        assertTrue(SharedInfosPrefs.getData("facilotab_blocked", app).startsWith("0|"));

        // the server locks this tablet; the guard asks again at its next start (Android restarts it: it is sticky)
        Files.write(Person.webServices.file("licence/locked-serials.txt").toPath(),
                SystemInfos.getSerial(app).getBytes(StandardCharsets.UTF_8));
        // Destroying and rebuilding the service repeats the restart of a sticky service; the new
        // instance asks again and finds this serial listed.
        security.destroy();
        security = Robolectric.buildService(ServiceSecurity.class).create().startCommand(0, 1);
        waitFor("the lock", () -> ThreadSecurity.facilotabBlocked);
        // After the lock the stored value has 1 as its first and last fields and a number between
        // them.
        assertTrue(SharedInfosPrefs.getData("facilotab_blocked", app).matches("1\\|\\d+\\|1"));
    }

    @Test
    public void floatingHomeButtonShowsOverOtherAppsAndBringsTheAppBack() {
        ServiceController<OverlayService> overlay = Robolectric.buildService(OverlayService.class).create();
        // the account does not allow the Home button: the app tells the service so
        overlay.withIntent(new Intent(app, OverlayService.class).setAction(app.getString(R.string.CMD_HOME_ACCESS))
                .putExtra(app.getString(R.string.DATA_HOME_ACCESS), false)).startCommand(0, 1);
        // the person opens another app from the app (ManagerPackageInfo.launchPackageName → StructFacilotab.setForceHome)
        StructFacilotab.setInfoBtnHome(true, null, app);
        // deliverStartedServices then hands the service any intents these calls queued for it.
        StructFacilotab.setForceHome(true, app);
        deliverStartedServices(overlay);
        View home = homeButton(overlay.get());
        // With home access refused, the view is in the window manager but stays GONE.
        assertEquals(View.GONE, home.getVisibility());

        // with the Home button allowed, it shows
        overlay.withIntent(new Intent(app, OverlayService.class).setAction(app.getString(R.string.CMD_HOME_ACCESS))
                .putExtra(app.getString(R.string.DATA_HOME_ACCESS), true)).startCommand(0, 2);
        // Set again after access is allowed and delivered anew, so the service handles the button
        // request under the new setting.
        StructFacilotab.setInfoBtnHome(true, null, app);
        deliverStartedServices(overlay);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(app.getString(R.string.accueil), ((TextView) home.findViewById(R.id.tv_welcome)).getText().toString());

        // a tap on it brings the app back to its home screen and hides it
        View button = home.findViewById(R.id.ll_welcome);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The UP comes 100 ms after the DOWN at the same point, a short tap.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getPackageName(), launchedPackage());
        // After the tap, action.txt must hold "3".
        assertEquals("3", actionFile());
        assertEquals(View.GONE, home.getVisibility());
        // stopServices only handles the guard, so the overlay is destroyed here.
        overlay.destroy();
    }

    /** Android hands the service the commands the app sent it, then its timer runs. */
    private void deliverStartedServices(ServiceController<OverlayService> overlay) {
        // Drains every service intent the app queued and hands each to the overlay with start id
        // 3; the 2 s of looper time then let the service's timer run.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; )
            overlay.withIntent(sent).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static View homeButton(OverlayService service) {
        View added = null;
        // The overlay's views live in the window manager, not in an activity; the last view
        // holding ll_welcome is taken as the button.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        for (View view : windows.getViews())
            if (view.findViewById(R.id.ll_welcome) != null)
                added = view;
        assertNotNull("the Home button is added over other apps", added);
        return added;
    }
}
