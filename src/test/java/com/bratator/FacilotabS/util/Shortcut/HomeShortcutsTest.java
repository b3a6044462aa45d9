/*
 * Tests the home tiles a person arranges in the shortcuts settings. Two UI tests go through the
 * settings screens and the home screen: one adds, moves, removes and edits tiles, and one syncs a
 * request favourite from a fake server, makes it a tile and touches it. The two other tests call
 * GestionDatasShortcut directly and read back through AccountOnTablet.reopen, so their assertions
 * check what the database holds. The expected orders are built from DEFAULT_TILES or
 * NEW_ACCOUNT_TILES with the with helper. Each test ends with AccountOnTablet.newProcess.
 */
package com.bratator.FacilotabS.util.Shortcut;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceSynchro;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.SystemInfos;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home shortcuts: the tiles a person arranges in Settings › "9. Raccourcis" and touches on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class HomeShortcutsTest {

    /**
     * The tiles of an account made with AccountOnTablet.create, in their stored order.
     */
    private static final List<String> DEFAULT_TILES = List.of("Contacts", "Messages", "Galerie", "Applications", "Internet", "Jeux",
            "Actualités", "Agenda");
    /** The tiles of a new account without e-mail. */
    private static final List<String> NEW_ACCOUNT_TILES = List.of("Contacts", "Galerie", "Applications", "Internet", "Jeux",
            "Actualités", "Agenda");

    @After
    public void endProcess() throws Exception {
        // Runs after every test, so none of them inherits the previous one's accounts or process
        // state.
        AccountOnTablet.newProcess();
    }

    private static List<String> labels(List<StructShortcut> tiles) {
        List<String> labels = new ArrayList<>();
        for (StructShortcut tile : tiles)
            labels.add(tile.getLibelle());
        return labels;
    }

    /** The home tiles in their order, as the app reads them back from the account's database. */
    private static List<String> stored(StructAccount account) {
        // Reading back through a reopened account checks the stored order, not the in-memory list
        // that was just changed.
        return labels(AccountOnTablet.reopen(account).getGestionDatasShortcuts(null).getListShortcut());
    }

    /**
     * Inserts the extra names at index in a copy. For example, with(NEW_ACCOUNT_TILES, 7,
     * "Éphéméride", "Météo") is the seven tiles followed by those two.
     */
    private static List<String> with(List<String> tiles, int index, String... more) {
        List<String> list = new ArrayList<>(tiles);
        list.addAll(index, List.of(more));
        return list;
    }

    /** The tiles the screen (the home screen or the shortcuts settings) shows, in their order. */
    private static List<String> tiles(Activity activity) {
        List<String> texts = texts(activity);
        // Takes "Contacts" as the first tile and every text after it as tiles; if "Contacts" is
        // not shown, indexOf gives -1 and subList throws.
        return texts.subList(texts.indexOf("Contacts"), texts.size());
    }

    /** Touches the tile of that name (the settings pane scrolls: the lowest row may show only its upper part). */
    private static void touchTile(Activity activity, String name) {
        // The tap goes to the label's parent, the tile itself, because the label alone may be
        // partly scrolled out.
        tap((View) shown(activity, name).getParent());
    }

    /** On the choice screen, touches the entry, turning the list's pages down until it shows. */
    private static void choose(Activity activity, String entry) {
        // At most three page-downs; the final tap happens whether or not the entry has shown by
        // then.
        for (int page = 0; page < 3 && shown(activity, entry) == null; page++)
            tap(activity.findViewById(R.id.fl_contenu).findViewById(R.id.ib_down));
        tap(activity, entry);
    }

    /**
     * In one settings session the person adds two tiles (one the home has already is refused), moves one left,
     * removes it and opens the choice screen of another with "Modifier"; the home screen shows the tiles so arranged.
     */
    @Test
    public void tilesArrangedInTheSettingsShowOnTheHomeScreen() throws Exception {
        Activity activity = startWithNewAccount();
        openSettings(activity);
        openSettingsEntry(activity, "9. Raccourcis");

        // "Galerie" is already on the home, so saving it is refused with a dialog, and
        // "Éphéméride" is then chosen on the same screen.
        tap(activity, "Ajouter");
        tap(activity, "Tablette Seniors");
        tap(activity, "Galerie");
        tap(activity, "Enregistrer");
        assertNotNull(shownInDialog("Ce raccourci existe déjà."));
        tap(shownInDialog("OK"));
        tap(activity, "Éphéméride");
        tap(activity, "Enregistrer");
        tap(activity, "Ajouter");
        tap(activity, "Favoris");
        choose(activity, "Météo");
        tap(activity, "Enregistrer");
        // New tiles go at index 7, after the seven tiles of a new account, in the order they were
        // added.
        assertEquals(with(NEW_ACCOUNT_TILES, 7, "Éphéméride", "Météo"), tiles(activity));

        touchTile(activity, "Météo");
        // Météo swaps places with the Éphéméride tile on its left.
        tap(activity, "Vers la gauche");
        assertEquals(with(NEW_ACCOUNT_TILES, 7, "Météo", "Éphéméride"), tiles(activity));
        // Removes the tile still selected, Météo.
        tap(activity.findViewById(R.id.btn_remove_shortcut));
        assertEquals(with(NEW_ACCOUNT_TILES, 7, "Éphéméride"), tiles(activity));

        touchTile(activity, "Éphéméride");
        tap(activity, "Modifier");
        // the choice screen, on the app's own tiles, offers to rename the selected one
        assertNotNull(shown(activity, "Personnaliser"));

        tap(activity, "Accueil");
        assertEquals(with(NEW_ACCOUNT_TILES, 7, "Éphéméride"), tiles(activity));
    }

    /**
     * A "request" favourite (the server's favourites sync gives them; a person can't make one) made a tile and
     * renamed: touching the tile calls its address and says how it went, instead of opening the page; the home
     * screen keeps its tiles, and touching the tile again calls the address again.
     */
    @Test
    public void requestFavouriteTileCallsItsAddress() throws Exception {
        // Loopback on a free port, with the system's default backlog.
        HttpServer lamp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger lampCalls = new AtomicInteger();
        // Counts every request, so the taps can be told from any other read, and answers 200 with
        // "OK".
        lamp.createContext("/", exchange -> {
            lampCalls.incrementAndGet();
            byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lamp.start();
        try {
            // Play has installed the app's web module, which web tiles need
            Application app = RuntimeEnvironment.getApplication();
            // Marks the "web" split as installed in the package info, since web tiles need it.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).splitNames = new String[]{"web"};
            // a tablet in use, on for a while
            newTablet(true);
            AccountOnTablet.inUse();
            AppStart.bootedLongAgo();
            Activity activity = AppStart.launchLauncher();
            // on the server's side, the account's favourites hold the request favourite
            File favourites = webServices.file("sync/" + SystemInfos.getSerial(app) + "/marie.dupont@mail.example/favoris.xml");
            favourites.getParentFile().mkdirs();
            Files.writeString(favourites.toPath(), "<favoris><favori id=\"9001\" actif=\"1\" titre=\"Lampe\" url=\"http://127.0.0.1:"
                    + lamp.getAddress().getPort() + "/on\" id_parent=\"0\" ordre=\"1\" date_edit=\"1700000000\" lock=\"0\" type_ouverture=\"32\"/></favoris>");
            // The sync pass is done once FullScreenMainActivity.INFOS_UPDATED_ACTION has been
            // broadcast, so the favourite is on the tablet before the settings are opened.
            assertNotNull("the app did not start ServiceSynchro", AppStart.runStartedService(ServiceSynchro.class, null));
            assertTrue("ServiceSynchro's pass", waitUntil(() -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(sent -> FullScreenMainActivity.INFOS_UPDATED_ACTION.equals(sent.getAction()))));

            openSettings(activity);
            openSettingsEntry(activity, "9. Raccourcis");
            tap(activity, "Ajouter");
            tap(activity, "Favoris");
            choose(activity, "Lampe");
            tap(activity, "Personnaliser");
            ((EditText) activity.findViewById(R.id.et_libelle)).setText("Lampe du salon");
            tap(activity.findViewById(R.id.btn_add));
            tap(activity, "Accueil");

            tap(activity, "Lampe du salon");
            assertTrue(waitUntil(() -> shownInDialog("Lampe du salon : réussi") != null));
            // the message closes by itself on the home screen as it was
            assertTrue(waitUntil(() -> shownInDialog("Lampe du salon") == null));
            assertNull(shown(activity, "Ouverture en cours…"));
            // (the home screen also reads the address once, looking for a news feed)
            int calls = lampCalls.get();
            tap(activity, "Lampe du salon");
            assertTrue(waitUntil(() -> lampCalls.get() == calls + 1));
        } finally {
            // Stops the server at once, even when an assertion has failed.
            lamp.stop(0);
        }
    }

    /**
     * Hiding the ephemeris brings the assistance tile: at the end, or in 12th place when the bar already has 12 tiles
     * (the later ones move one place on); showing the ephemeris again takes it away.
     */
    @Test
    public void assistanceTileTakesTheEphemerisPlace() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        GestionDatasShortcut tiles = account.getGestionDatasShortcuts(null);

        account.getParams().getParamsPerso().setShowEphemeris(false);
        // The third argument is whether the ephemeris is hidden, so this load adds or removes the
        // assistance tile.
        tiles.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
        // With eight tiles, the assistance tile goes at the end, index 8.
        assertEquals(with(DEFAULT_TILES, 8, "Assistance"), stored(account));

        account.getParams().getParamsPerso().setShowEphemeris(true);
        tiles.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
        // Showing the ephemeris again takes the assistance tile away.
        assertEquals(DEFAULT_TILES, stored(account));

        // Four app tiles make twelve in all.
        for (String name : List.of("Radio", "Journal", "Loto", "Météo")) {
            StructShortcut tile = new StructShortcut();
            tile.setTypeShortcut(StructShortcut.TShortcut.tsApp);
            tile.setData("com.example." + name.toLowerCase());
            tile.setLibelle(name);
            assertTrue(tiles.addShortcut(tile, true, null));
        }
        account.getParams().getParamsPerso().setShowEphemeris(false);
        tiles.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
        // With twelve tiles, the assistance tile takes the 12th place, index 11, after Radio,
        // Journal and Loto, and Météo moves on one place.
        assertEquals(with(DEFAULT_TILES, 8, "Radio", "Journal", "Loto", "Assistance", "Météo"), stored(account));
    }

    /** The last tile moved right, or the first moved left, stays where it is, on the screen's list and in the database. */
    @Test
    public void tilesAtTheEndsStayWhenMovedOutward() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        GestionDatasShortcut tiles = account.getGestionDatasShortcuts(null);
        tiles.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
        List<StructShortcut> list = tiles.getListShortcut();

        // Both moves report false: the last tile cannot go right and the first cannot go left.
        assertFalse(tiles.moveToRight(list.get(list.size() - 1), null));
        assertFalse(tiles.moveToLeft(list.get(0), null));
        // Neither the list on the screen nor the stored order has changed.
        assertEquals(DEFAULT_TILES, labels(tiles.getListShortcut()));
        assertEquals(DEFAULT_TILES, stored(account));
    }
}
