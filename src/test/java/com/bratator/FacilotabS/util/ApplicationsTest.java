package com.bratator.FacilotabS.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.utils.Application.GestionAppsSynchro;
import com.bratator.utils.Application.GestionLoadSuggestApp;
import com.bratator.utils.Application.ParserXMLApplication;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J11 Applications: the tablet's installed apps, the ones chosen for the grid, stored per account. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    @Before
    public void newTablet() {
        AppStart.grantPermissionsAsUser();
    }

    private void install(String packageName, String label, boolean launcher, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packages.installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    /** The tablet's apps as the app lists them when it starts (StructFacilotab, ServiceSynchro). */
    private List<StructApplication> installedApps() {
        List<StructApplication> list = new ArrayList<>();
        assertTrue(ManagerPackageInfo.getInstalledApps(list, app, true, true, true));
        return list;
    }

    private static List<String> names(List<StructApplication> apps) {
        return apps.stream().map(StructApplication::getPackageName).collect(Collectors.toList());
    }

    /** An account as the app opens it, with its apps manager once the move of older app lists is done. */
    private StructAccount open(String email) {
        StructAccount account = new StructAccount(app, new FacilotabBdd(app), email, "");
        account.setListAppTablette(installedApps());
        List<Boolean> done = new ArrayList<>();
        account.getGestionDatasApps(() -> done.add(true));
        for (int i = 0; i < 200 && done.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertEquals(List.of(true), done);
        return account;
    }

    private static StructApplication find(List<StructApplication> apps, String packageName) {
        return apps.stream().filter(a -> a.getPackageName().equals(packageName)).findFirst().orElseThrow();
    }

    @Test
    public void appsChosenForTheGridAreStoredAndListedInTheirOrder() throws Exception {
        install("com.whatsapp", "WhatsApp", true, false);
        install("fr.meteo.plus", "Météo Plus", true, false);
        install("com.android.deskclock", "Horloge", true, true);
        install("fr.service.sans.icone", "Service", false, false);
        install("com.bratator.facilotabweb", "Web du module", true, false);

        // apps without an icon on the launcher and the app's own modules are not offered
        List<StructApplication> installed = installedApps();
        assertEquals(List.of("com.android.deskclock", "fr.meteo.plus", "com.whatsapp"), names(installed));

        StructAccount account = open("jeanne.applis@example.com");
        GestionDatasApplications grid = account.getGestionDatasApps();
        assertTrue(grid.addApp(find(installed, "com.whatsapp"), true));
        assertTrue(grid.addApp(find(installed, "fr.meteo.plus"), true));
        // each choice waits in the account's list of changes to send to the server
        String pending = new String(Files.readAllBytes(new File(ManageDisk.getPathFile(app, GestionAppsSynchro.NAME_XML_FILE_PER,
                account.getMailNorm() + "/", ManageDisk.TFolder.tfDefault)).toPath()), StandardCharsets.UTF_8);
        assertTrue(pending.contains("packageName=\"com.whatsapp\"") && pending.contains("packageName=\"fr.meteo.plus\""));

        // the next start of the app finds them again, in the order they were added
        List<StructApplication> grid2 = open("jeanne.applis@example.com").getGestionDatasApps().getListApps();
        assertEquals(List.of("com.whatsapp", "fr.meteo.plus"), names(grid2));
        assertEquals("Météo Plus", grid2.get(1).getAppName());
        assertTrue(grid2.get(0).getOrdre() < grid2.get(1).getOrdre());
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
        Files.write(older.toPath(), "com.whatsapp;fr.radio.direct".getBytes(StandardCharsets.UTF_8));

        StructAccount account = open("paul.applis@example.com");
        assertFalse(older.exists());
        GestionDatasApplications grid = account.getGestionDatasApps();
        assertTrue(grid.loadListApplications(true));
        assertEquals(List.of("fr.radio.direct", "com.whatsapp"), names(grid.getListApps()));

        packages.deletePackage("fr.radio.direct");
        account.setListAppTablette(installedApps());
        grid = account.getGestionDatasApps();
        assertTrue(grid.loadListApplications(true));
        assertEquals(List.of("com.whatsapp"), names(grid.getListApps()));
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
        assertTrue(grid.addApp(find(installed, "fr.meteo.plus"), false));
        assertTrue(grid.addApp(find(installed, "fr.radio.direct"), false));
        long meteoId = find(grid.getListApps(), "fr.meteo.plus").getIdApp();
        long radioId = find(grid.getListApps(), "fr.radio.direct").getIdApp();

        String server = "<applications>"
                + "<application idApp=\"120\" appName=\"WhatsApp\" packageName=\"com.whatsapp\" versionName=\"2.1\" versionCode=\"5\" ordre=\"0\" isShow=\"1\" date_edit=\"0\"/>"
                + "<application idApp=\"121\" appName=\"Absente\" packageName=\"org.pas.installee\" versionName=\"1\" versionCode=\"1\" ordre=\"3\" isShow=\"1\" date_edit=\"0\"/>"
                + "<application idApp=\"" + meteoId + "\" appName=\"Météo Plus\" packageName=\"fr.meteo.plus\" versionName=\"1\" versionCode=\"1\" ordre=\"1\" isShow=\"0\" date_edit=\"0\"/>"
                + "<map_application idApp=\"" + radioId + "\" idWeb=\"130\"/>"
                + "</applications>";
        ParserXMLApplication parser = new ParserXMLApplication(account);
        assertTrue(parser.readerXML(new ByteArrayInputStream(server.getBytes(StandardCharsets.UTF_8)), null));
        assertTrue(parser.isEdited());

        List<StructApplication> grid2 = open("marie.applis@example.com").getGestionDatasApps().getListApps();
        assertEquals(List.of("com.whatsapp", "fr.radio.direct"), names(grid2));
        assertEquals(120, grid2.get(0).getIdApp());
        assertEquals(130, grid2.get(1).getIdApp());
    }

    @Test
    public void suggestedAppsAreReadFromTheShippedListUpToABrokenEntry() throws Exception {
        File suggest = ManageDisk.getFile(app, "suggestApps.txt", null, ManageDisk.TFolder.tfCache);
        assertTrue(ManagerPackageInfo.prepareFileFromAssets(app, "suggestApps.txt", suggest.getPath()));
        List<StructApplication> suggested = new GestionLoadSuggestApp(suggest).getListSuggestApps();
        assertEquals("com.whatsapp", suggested.get(0).getPackageName());
        assertEquals("Messages, appels et appels vidéo avec vos proches", suggested.get(0).getInfoApp());
        assertEquals(1, suggested.get(0).getOrdreSuggest());

        Files.write(suggest.toPath(), "fr.radio.direct<Radio+%C3%A0+la+carte<%C3%89coutez<2<26>fr.casse<Sans ordre>fr.apres<Apr%C3%A8s<x<3"
                .getBytes(StandardCharsets.UTF_8));
        List<StructApplication> broken = new GestionLoadSuggestApp(suggest).getListSuggestApps();
        assertEquals(1, broken.size());
        assertEquals("Radio à la carte", broken.get(0).getAppName());
        assertEquals(26, broken.get(0).getMinSdk());
    }
}
