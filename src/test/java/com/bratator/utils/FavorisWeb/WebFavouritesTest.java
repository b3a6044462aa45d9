package com.bratator.utils.FavorisWeb;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Web favourites: the sites a person keeps in Settings › "18. Favoris", and opens from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WebFavouritesTest {

    @After
    public void endProcess() throws Exception {
        // the app's action thread, which outlives the test, posts the clock and battery updates queued by the last
        // touches within a few hundred ms: they run here, not in the next test, where they would open the app's
        // preferences on this test's files
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        AccountOnTablet.newProcess();
    }

    /** "title:order" of the account's favourites as the app reads them back from its database. */
    private static List<String> stored(StructAccount account) {
        GestionFavoriWeb favourites = AccountOnTablet.reopen(account).getGestionFavoriWeb();
        assertTrue(favourites.loadListWebs(true));
        List<String> list = new ArrayList<>();
        for (StructFavoriWeb f : favourites.getListFavs())
            list.add(f.getLibelle() + ":" + f.getOrdre());
        return list;
    }

    /** A web site on the local network: its page answers, any other address is not found. */
    private static HttpServer site() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            byte[] page = "<html><title>Le journal</title></html>".getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().equals("/journal");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
            if (found)
                exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        return site;
    }

    /** On the favourite's page, the person types its address and name and validates. */
    private static void enter(Activity activity, String address, String name) {
        ((EditText) activity.findViewById(R.id.et_url)).setText(address);
        ((EditText) activity.findViewById(R.id.et_libelle)).setText(name);
        tap(activity, "Valider");
    }

    /**
     * Settings › "18. Favoris": the person adds a site, whose address the app checks; after a new start of the app the
     * favourite is still there to make a home tile of, and the tile opens the site.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void favouriteAddedInTheSettingsIsKeptAndOpens() throws Exception {
        HttpServer site = site();
        try {
            String address = "http://127.0.0.1:" + site.getAddress().getPort() + "/journal";
            // Play has installed the app's web module, which web tiles need
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).splitNames = new String[]{"web"};
            Activity activity = startWithNewAccount();
            openSettings(activity);
            openSettingsEntry(activity, "18. Favoris");
            tap(activity, "Ajouter");
            enter(activity, address, "Le journal");
            // the app checks the address on a thread of its own, then lists the favourite
            assertTrue(waitUntil(() -> shown(activity, "Le journal") != null));

            NewProcess.start();
            Activity again = AppStart.launchLauncher();
            openSettings(again);
            openSettingsEntry(again, "9. Raccourcis");
            tap(again, "Ajouter");
            tap(again, "Favoris");
            for (int page = 0; page < 3 && shown(again, "Le journal") == null; page++)
                tap(again.findViewById(R.id.fl_contenu).findViewById(R.id.ib_down));
            tap(again, "Le journal");
            tap(again, "Enregistrer");
            tap(again, "Accueil");
            shadowOf(app).clearNextStartedActivities();
            tap(again, "Le journal");
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(address, opened.getDataString());
        } finally {
            site.stop(0);
        }
    }

    /**
     * An address already among the favourites is refused; one that is not found is kept only once the person
     * answers "Oui" to the app's question.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void addressIsCheckedBeforeTheFavouriteIsKept() throws Exception {
        HttpServer site = site();
        try {
            Activity activity = startWithNewAccount();
            openSettings(activity);
            openSettingsEntry(activity, "18. Favoris");
            tap(activity, "Ajouter");
            enter(activity, "https://www.meteo.example/", "Encore la météo");
            assertTrue(waitUntil(() -> shownInDialog("Cette adresse est déjà enregistrée.") != null));
            tap(shownInDialog("OK"));

            enter(activity, "http://127.0.0.1:" + site.getAddress().getPort() + "/ancien-journal", "Ancien journal");
            assertTrue(waitUntil(() -> shownInDialog("Cette adresse n'est pas valide.") != null));
            tap(shownInDialog("Oui"));
            assertTrue(waitUntil(() -> shown(activity, "Ancien journal") != null));
            assertNull(shown(activity, "Encore la météo"));
        } finally {
            site.stop(0);
        }
    }

    /**
     * A tablet updated from a version that kept the favourites database in one folder for all accounts: after the app
     * starts, the person still finds the favourite in Settings › "18. Favoris".
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void favouriteOfTheOldSharedFolderIsKept() throws Exception {
        Activity activity = startWithNewAccount();
        openSettings(activity);
        openSettingsEntry(activity, "18. Favoris");
        tap(activity, "Ajouter");
        enter(activity, "https://journal.example/", "Le journal");
        assertTrue(waitUntil(() -> shownInDialog("Cette adresse n'est pas valide.") != null));
        tap(shownInDialog("Oui"));
        assertTrue(waitUntil(() -> shown(activity, "Le journal") != null));
        // the older version's layout: the account's favourites database in the shared folder web/Favoris_/
        Context app = RuntimeEnvironment.getApplication();
        String mailNorm = BaseSplitActivity.getFacilotabClass().getAccountCurrent().getMailNorm();
        NewProcess.start();
        File folder = ManageDisk.getFile(app, null, "web/Favoris_" + mailNorm + "/", ManageDisk.TFolder.tfDefault);
        File shared = ManageDisk.getFile(app, null, "web/Favoris_/", ManageDisk.TFolder.tfDefault);
        for (File file : folder.listFiles())
            assertTrue(file.renameTo(new File(shared, file.getName())));
        assertTrue(folder.delete());

        Activity again = AppStart.launchLauncher();
        openSettings(again);
        openSettingsEntry(again, "18. Favoris");
        for (int page = 0; page < 3 && shown(again, "Le journal") == null; page++)
            tap(again.findViewById(R.id.fl_contenu).findViewById(R.id.ib_down));
        assertNotNull(shown(again, "Le journal"));
    }

    /**
     * Settings › "18. Favoris" › "Réglages": the person ticks "Tout modifier", an edit mode not chosen yet; it stays
     * ticked, the other modes untick, and the page shows it chosen when the person comes back to it.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void editModeTickedInTheWebSettingsStaysTicked() throws Exception {
        Activity activity = startWithNewAccount();
        openSettings(activity);
        openSettingsEntry(activity, "18. Favoris");
        tap(activity.findViewById(R.id.btn_configs));
        CheckBox all = (CheckBox) shown(activity, "Tout modifier");
        assertFalse(all.isChecked());
        tap(all);
        assertTrue(all.isChecked());
        assertFalse(((CheckBox) shown(activity, "Ajouter et supprimer des favoris")).isChecked());
        assertFalse(((CheckBox) shown(activity, "Aucune modification")).isChecked());

        tap(activity.findViewById(R.id.btn_favoris));
        tap(activity.findViewById(R.id.btn_configs));
        assertTrue(((CheckBox) shown(activity, "Tout modifier")).isChecked());
    }

    /** Favourites kept by an older version in a text file move into the database when the account's base is made. */
    @Test
    public void oldTextFavouritesMoveIntoTheDatabase() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        File text = ManageDisk.getFile(app, "Favoris.txt", "web/Favoris_" + account.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
        text.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("https://journal.example/[FAV_LBL]Mon journal\nhttps://www.meteo.example/[FAV_LBL] ");
        }

        account.getGestionFavoriWeb();
        String flag = StructFavoriWeb.DATA_BASE_NAME + account.getEmail();
        for (long end = System.currentTimeMillis() + 10_000; !"0".equals(SharedInfosPrefs.getData(flag, app)) && System.currentTimeMillis() < end; )
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

        // in the file's order; a blank title shows the site's name
        assertEquals(List.of("Mon journal:0", "meteo.example:1"), stored(account));
        assertFalse(text.exists());
        assertTrue(new File(text.getParent(), "old_Favoris.txt").exists());
    }
}
