/*
 * Robolectric tests of the Applications feature. The install helper registers packages in the
 * shadow package manager, with or without a launcher activity. Some tests drive the screens
 * through Person and AppStart: the suggested and installed apps in Settings, and starting a chosen
 * app from the Applications tile. Others call StructAccount, GestionDatasApplications and
 * ParserXMLApplication directly, to check how chosen apps are stored, moved out of an older text
 * file, hidden once uninstalled and merged with a server XML list. The last test runs
 * ServiceSecurity against shadow usage statistics. AppStart.grantPermissionsAsUser runs before
 * each test and NewProcess.end after it.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.Person;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.Screens;
import com.bratator.FacilotabS.ServiceSecurity;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.utils.Application.ParserXMLApplication;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11 Applications: the apps Android has installed, those the person puts on the Applications tile (Settings ›
 * 13. Applications), the apps the app suggests (downloaded from the web-services stand-in), and the account's
 * stored choices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class ApplicationsTest {

    /**
     * The one application object shared by every helper in this class; files, preferences and
     * services are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's package manager. Packages installed or deleted through it are
     * the ones the tests later expect the app to list or drop.
     */
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    @Before
    public void newTablet() {
        AppStart.grantPermissionsAsUser();
    }

    @After
    public void end() throws Exception {
        // JUnit calls @After even when the test fails, so NewProcess.end runs after every test.
        NewProcess.end();
    }

    /**
     * Registers a package at version 1.0. The label goes in nonLocalizedLabel, which Android's
     * label loading returns directly without resources. The system argument sets FLAG_SYSTEM.
     */
    private void install(String packageName, String label, boolean launcher, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packages.installPackage(info);
        // With launcher set, the package gets an activity named after the package plus ".Main",
        // with a MAIN/LAUNCHER filter. Without it the package has no entry activity, and the first
        // test checks that such a package is not offered. The tile later starts exactly this
        // ComponentName.
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    /** A tablet in use on mobile data: the app is started, and once it has asked its suggestions, Settings › 13. Applications. */
    private Activity openApplicationsSettings(BooleanSupplier downloaded) throws Exception {
        // The account is put in use before the launcher starts. The test then blocks until the
        // caller's condition says the suggestions arrived, so the list opens on downloaded data
        // rather than mid-download.
        AccountOnTablet.inUse();
        Activity activity = AppStart.launchLauncher();
        assertTrue(Person.waitUntil(downloaded));
        Person.openSettings(activity);
        // Settings is paged with the down button until "13. Applications" is on screen. The limit
        // of six pages keeps a missing entry from scrolling forever.
        for (int page = 0; page < 6 && Person.shown(activity, "13. Applications") == null; page++)
            Person.tap(activity.findViewById(R.id.ib_down));
        Person.tap(activity, "13. Applications");
        return activity;
    }

    /** The names of the list shown on the applications settings (none while it is not shown yet). */
    private static List<String> listed(Activity activity) {
        // Screens.shown gives null while lv_left_apps is not on screen. Returning an empty list
        // then lets callers poll with waitUntil instead of failing on a null view.
        ListView shown = (ListView) Screens.shown(activity.getWindow().getDecorView(), R.id.lv_left_apps);
        List<String> names = new ArrayList<>();
        if (shown == null)
            return names;
        Adapter list = shown.getAdapter();
        // Every adapter item is cast to StructApplication, so the list must hold only those; names
        // keep the adapter's order.
        for (int i = 0; i < list.getCount(); i++)
            names.add(((StructApplication) list.getItem(i)).getAppName());
        return names;
    }

    @Test
    public void suggestionsAreTheStandInsAndAChosenAppOpensFromTheTile() throws Exception {
        // The two packages differ only in the launcher flag, so the "Autres applications" list can
        // be checked to keep the first and leave out the second.
        install("fr.meteo.plus", "Météo Plus", true, false);
        install("fr.service.sans.icone", "Service", false, false);
        // newTablet(true) gives the tablet mobile data, so the suggestions can be downloaded.
        Person.newTablet(true);
        // the suggestions it downloads are kept for the next time the list is loaded
        File held = ManageDisk.getFile(app, "suggestApps.txt", null, ManageDisk.TFolder.tfCache);
        // The condition looks for the name with '+' in place of spaces in the cached file. It
        // holds once the download has been written there, before the list is opened.
        Activity activity = openApplicationsSettings(() -> FileHelper.getDatasFile(held, app).contains("Radio+en+direct"));

        // the suggestions the app downloaded, once the person refreshes the list
        Person.tap(activity, "Actualiser");
        // The list must equal exactly these four names, order included. "Actualiser" makes the
        // screen reload it, and the wait polls until the reload has shown it.
        assertTrue(Person.waitUntil(() -> listed(activity).equals(List.of("WhatsApp", "Radio en direct", "Jitsi Meet", "Google Maps"))));
        // The description of a suggestion is shown on screen alongside its name.
        assertTrue(String.join("\n", Person.texts(activity)).contains("Écoutez vos stations préférées"));

        // the person adds an installed app (apps without an icon on the launcher are not offered)
        Person.tap(activity, "Autres applications");
        assertTrue(listed(activity).contains("Météo Plus"));
        assertFalse(listed(activity).contains("Service"));
        // Choosing the app in Settings, going home and opening the Applications tile must put it
        // on the grid. Tapping it there must start the launcher activity that install registered,
        // read back as the next started intent.
        Person.tap(activity, "Météo Plus");
        Person.tap(activity, "Accueil");
        Person.tap(activity, "Applications");
        Person.tap(activity, "Météo Plus");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("fr.meteo.plus", "fr.meteo.plus.Main"), started.getComponent());
    }

    /** A downloaded list the app can't read does not replace the suggestions it holds. */
    @Test
    public void anUnreadableDownloadKeepsTheSuggestionsHeld() throws Exception {
        Person.newTablet(true);
        // The served suggestions file is overwritten with a single line in an unexpected form. The
        // download itself succeeds, but its content cannot be read.
        Files.write(Person.webServices.file("downloads/suggestions/suggestApps.txt").toPath(),
                "fr.casse | Sans description ni ordre".getBytes(StandardCharsets.UTF_8));
        // Here the only thing to wait for is that the request reached the web services, since the
        // unreadable content gives no name to look for in the cache.
        Activity activity = openApplicationsSettings(() -> !Person.webServices.received("/pub/docs/suggestApps.txt").isEmpty());
        Person.tap(activity, "Actualiser");
        // The expected four differ from the first test's downloaded ones: they are the suggestions
        // held before, kept because the new list was rejected.
        assertTrue(Person.waitUntil(() -> listed(activity).equals(List.of("WhatsApp", "Zoom", "YouTube", "Google Maps"))));
    }

    /** The tablet's apps as the app lists them when it starts (StructFacilotab, ServiceSynchro). */
    private List<StructApplication> installedApps() {
        List<StructApplication> list = new ArrayList<>();
        // getInstalledApps fills the list passed in and returns whether it succeeded. The assert
        // stops the test here if the packages could not be read.
        assertTrue(ManagerPackageInfo.getInstalledApps(list, app, true, true, true));
        return list;
    }

    private static List<String> names(List<StructApplication> apps) {
        return apps.stream().map(StructApplication::getPackageName).collect(Collectors.toList());
    }

    /** An account as the app opens it, with its apps manager once the move of older app lists is done. */
    private StructAccount open(String email) {
        // The account gets the tablet's installed apps before its apps manager is asked for, since
        // the grid later hides whatever is not in that list.
        StructAccount account = new StructAccount(app, new FacilotabBdd(app), email, "");
        account.setListAppTablette(installedApps());
        List<Boolean> done = new ArrayList<>();
        // The callback fires once the older lists have been moved. It is recorded in a list the
        // effectively-final lambda can add to.
        account.getGestionDatasApps(() -> done.add(true));
        // Each round idles the main looper by 20 ms and sleeps the test thread 10 ms, up to 200
        // rounds, so roughly 6 seconds at most. The loop serves both a callback posted to the main
        // thread and one finished on another thread.
        for (int i = 0; i < 200 && done.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Exactly one callback is required: none means a timeout, two means it fired twice.
        assertEquals(List.of(true), done);
        return account;
    }

    private static StructApplication find(List<StructApplication> apps, String packageName) {
        // orElseThrow makes an unknown package fail the test with NoSuchElementException instead
        // of returning null.
        return apps.stream().filter(a -> a.getPackageName().equals(packageName)).findFirst().orElseThrow();
    }

    @Test
    public void anUninstalledAppLeavesTheGridButStaysStoredAndOlderListsAreMoved() throws Exception {
        install("com.whatsapp", "WhatsApp", true, false);
        install("fr.meteo.plus", "Météo Plus", true, false);
        install("fr.radio.direct", "Radio", true, false);
        // an older version kept the chosen apps in a text file
        String folder = new StructAccount(app, new FacilotabBdd(app), "paul.applis@example.com", "").getMailNorm() + "/";
        File older = new File(ManageDisk.getPathFile(app, "defaultGames.txt", folder, ManageDisk.TFolder.tfDefault));
        older.getParentFile().mkdirs();
        // Two of the three installed packages are listed, separated by ';'. The third installed
        // app is left unchosen.
        Files.write(older.toPath(), "com.whatsapp;fr.radio.direct".getBytes(StandardCharsets.UTF_8));

        StructAccount account = open("paul.applis@example.com");
        // Opening the account consumes the older file: it must be gone once the move callback has
        // fired.
        assertFalse(older.exists());
        GestionDatasApplications grid = account.getGestionDatasApps();
        assertTrue(grid.loadListApplications(true));
        // The grid holds the two moved apps in the reverse of the file's order, and the test pins
        // that order.
        assertEquals(List.of("fr.radio.direct", "com.whatsapp"), names(grid.getListApps()));

        packages.deletePackage("fr.radio.direct");
        // After the package is deleted, the account gets a fresh installed list. The grid reloaded
        // from it must leave out the deleted app.
        account.setListAppTablette(installedApps());
        grid = account.getGestionDatasApps();
        assertTrue(grid.loadListApplications(true));
        assertEquals(List.of("com.whatsapp"), names(grid.getListApps()));
        // With isLoaded cleared, getNbApps still counts 2. The uninstalled app stays stored even
        // though getListApps shows only the installed one.
        grid.setIsLoaded(false);
        assertEquals(2, grid.getNbApps());
    }

    @Test
    public void listFromTheServerAddsInstalledAppsHidesRemovedOnesAndTakesServerIds() throws Exception {
        install("com.whatsapp", "WhatsApp", true, false);
        install("fr.meteo.plus", "Météo Plus", true, false);
        install("fr.radio.direct", "Radio", true, false);
        StructAccount account = open("marie.applis@example.com");
        GestionDatasApplications grid = account.getGestionDatasApps();
        List<StructApplication> installed = installedApps();
        // Two apps are chosen locally first, so they get local ids. These ids are read back and
        // written into the server XML below.
        assertTrue(grid.addApp(find(installed, "fr.meteo.plus"), false));
        assertTrue(grid.addApp(find(installed, "fr.radio.direct"), false));
        long meteoId = find(grid.getListApps(), "fr.meteo.plus").getIdApp();
        long radioId = find(grid.getListApps(), "fr.radio.direct").getIdApp();

        // The server list holds four entries: com.whatsapp under server id 120 and shown; an app
        // that is not installed; the weather app under its local id but with isShow 0; and a
        // map_application that links the radio's local id to web id 130.
        String server = "<applications>"
                + "<application idApp=\"120\" appName=\"WhatsApp\" packageName=\"com.whatsapp\" versionName=\"2.1\" versionCode=\"5\" ordre=\"0\" isShow=\"1\" date_edit=\"0\"/>"
                + "<application idApp=\"121\" appName=\"Absente\" packageName=\"org.pas.installee\" versionName=\"1\" versionCode=\"1\" ordre=\"3\" isShow=\"1\" date_edit=\"0\"/>"
                + "<application idApp=\"" + meteoId + "\" appName=\"Météo Plus\" packageName=\"fr.meteo.plus\" versionName=\"1\" versionCode=\"1\" ordre=\"1\" isShow=\"0\" date_edit=\"0\"/>"
                + "<map_application idApp=\"" + radioId + "\" idWeb=\"130\"/>"
                + "</applications>";
        ParserXMLApplication parser = new ParserXMLApplication(account);
        assertTrue(parser.readerXML(new ByteArrayInputStream(server.getBytes(StandardCharsets.UTF_8)), null));
        // isEdited reports that reading the server list changed what the account stores.
        assertTrue(parser.isEdited());

        // A freshly opened account reads back what the parser stored. The hidden app and the
        // uninstalled app are absent, the server's app comes first with ordre 0, and it carries id
        // 120. The radio now carries 130 from the map entry instead of its local id.
        List<StructApplication> grid2 = open("marie.applis@example.com").getGestionDatasApps().getListApps();
        assertEquals(List.of("com.whatsapp", "fr.radio.direct"), names(grid2));
        assertEquals(120, grid2.get(0).getIdApp());
        assertEquals(130, grid2.get(1).getIdApp());
    }

    /** The text of the message box on the screen, or null. */
    private static String dialogText() {
        // Only a dialog still showing counts, so one already dismissed reads as null. The text
        // comes from its dialogtext view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialogtext)).getText().toString() : null;
    }

    /**
     * On a tablet whose account has a password, the person, who last used the radio app two days ago, opens
     * Android's settings first thing today: the guard says the settings are not allowed and brings the app back
     * in front, not the radio of two days ago (the guard looks back one day at most).
     */
    @Test
    public void androidSettingsOpenedFirstTodayOnAPasswordTabletBringTheAppBack() throws Exception {
        StructAccount account = AccountOnTablet.create("marie@example.fr");
        install("fr.radio.direct", "Radio", true, false);
        // The account's default data must be stored before the guard starts reading it.
        assertTrue(new FacilotabBdd(app).updateNewAccountDefault(account.getIdAccount()));
        account.getParams().getParamsPerso().setPassword("1234");
        // licences checked with the server today: the guard downloads none
        SharedInfosPrefs.setData("licenceActivation", "", app);
        SharedInfosPrefs.setDataLong("lastLicenceControl", GestionDate.getTimeToday(), app);
        // Static flag shared with the guard's thread. It is cleared here and again in finally, so
        // this test neither starts nor ends with it set.
        ThreadSecurity.facilotabBlocked = false;
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The radio's foreground event is two days old, beyond the guard's one-day look-back. The
        // guard must therefore not choose it as the app to bring back.
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("fr.radio.direct")
                .setTimeStamp(System.currentTimeMillis() - 2 * GestionDate.NB_MILLISECONDE_PER_DAY)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // create then startCommand(0, 1) runs the service the way a start would, with flags 0 and
        // start id 1.
        ServiceController<ServiceSecurity> guard = Robolectric.buildService(ServiceSecurity.class).create().startCommand(0, 1);
        try {
            // the guard asks for access to the usage statistics; the person gives it
            Screens.waitFor("the usage-access question", () -> app.getString(R.string.msg_need_permission_stats).equals(dialogText()));
            // Daily usage statistics for this app's own package are added before the answer: first
            // used an hour ago, last used a minute ago.
            shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(app.getPackageName()).setFirstTimeStamp(System.currentTimeMillis() - 3600_000)
                    .setLastTimeStamp(System.currentTimeMillis() - 60_000).setLastTimeUsed(System.currentTimeMillis() - 60_000).build());
            Person.waitFor(1600);
            Screens.touch(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonRight));
            Person.waitFor(1000);
            // what the app started until then (the usage-access settings, the app itself) is behind
            while (shadowOf(app).getNextStartedActivity() != null)
                continue;

            // Android's settings come in front
            shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.android.settings")
                    .setTimeStamp(System.currentTimeMillis() - 1000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
            Screens.waitFor("the blocked-settings message", () -> app.getString(R.string.msg_bad_access_settings).equals(dialogText()));
            Person.waitFor(400);
            List<String> launched = new ArrayList<>();
            // Every started activity that names a component is collected. Implicit intents without
            // one are skipped.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                if (started.getComponent() != null)
                    launched.add(started.getComponent().getPackageName());
            assertFalse("something is brought in front", launched.isEmpty());
            // At least one start is required, and every collected start must be this app's
            // package; repeats of it are allowed.
            assertEquals(List.of(app.getPackageName()), launched.stream().distinct().collect(Collectors.toList()));
        } finally {
            // The service is destroyed even when an assert fails.
            guard.destroy();
            // Each ThreadSecurity still alive after the service is destroyed gets up to 5 seconds
            // to finish, before the shared flag is reset.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread instanceof ThreadSecurity)
                    thread.join(5000);
            ThreadSecurity.facilotabBlocked = false;
        }
    }
}
