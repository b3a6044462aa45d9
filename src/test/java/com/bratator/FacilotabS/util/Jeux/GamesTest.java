package com.bratator.FacilotabS.util.Jeux;

import android.app.Application;
import android.os.SystemClock;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J12 Games: the games list from the server, which games are bought, and the ones an account hides. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String game(int id, String name) {
        return "<app dispName=\"" + name + "\" appName=\"jeu" + id + "\" gameName=\"jeu" + id + "\" id_jeu=\"" + id
                + "\" pack_play_store=\"pack_all_games\" URL=\"http://127.0.0.1/jeux/" + id + "\" TS=\"1\"/>";
    }

    private File writeGamesList(String content) throws Exception {
        File file = new File(ManageDisk.getPathFile(app, "xmlApps.xml", null, ManageDisk.TFolder.tfDefault));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static List<Integer> ids(List<StructureInfoJeux> games) {
        return games.stream().map(StructureInfoJeux::getId).collect(Collectors.toList());
    }

    private StructAccount account(String email) {
        return new StructAccount(app, new FacilotabBdd(app), email, "");
    }

    @Test
    public void gamesListShowsWhatIsBoughtAndTheAccountCanHideTheOthers() throws Exception {
        writeGamesList("<apps>" + game(1, "Mots croisés") + game(2, "Sudoku") + game(3, "Géoquiz") + game(0, "Jeu de test")
                + "<achat id_jeu=\"1\" statut=\"1\"/><achat id_jeu=\"3\" statut=\"0\"/></apps>");

        StructAccount jeanne = account("jeanne.martin@example.com");
        GestionJeux games = jeanne.getGestionJeux();
        games.setEmail(jeanne.getEmail());
        // the test game is never shown
        assertEquals(List.of(1, 2, 3), ids(games.getListInfoJeux()));
        assertEquals("Géoquiz", games.getListInfoJeux().get(2).getDispName());
        assertEquals(List.of(2, 3), ids(games.getListNoBuy()));
        assertFalse(games.isNoBuyAllInMask());

        // "hide the games not bought", as the games settings do it
        List<StructureInfoJeux> mask = games.getListInfoJeuxMask();
        mask.addAll(games.getListNoBuy());
        assertTrue(games.saveInfoMask(jeanne.getMailNorm(), mask));

        GestionJeux nextStart = account("jeanne.martin@example.com").getGestionJeux();
        nextStart.setEmail("jeanne.martin@example.com");
        assertEquals(List.of(2, 3), ids(nextStart.getListInfoJeuxMask()));
        assertTrue(nextStart.isNoBuyAllInMask());
        // another account of the tablet hides nothing
        nextStart.setEmail("paul.durand@example.com");
        assertTrue(nextStart.getListInfoJeuxMask().isEmpty());
        assertFalse(nextStart.isNoBuyAllInMask());
    }

    @Test
    public void unreadableListIsDroppedAndNewGamesAreAnnouncedOnTheirOpenDay() throws Exception {
        File broken = writeGamesList("<apps>" + game(1, "Sudoku") + "<app id_jeu=");
        assertTrue(new GestionJeux(app, null, null).getListInfoJeux().isEmpty());
        assertFalse(broken.exists());

        // Android's clock tells the same time as the tablet's wall clock
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date(now));
        writeGamesList("<apps><nextOpenDay rollingOpenDay=\"" + today + "\"/>" + game(1, "Sudoku") + game(2, "Tarot")
                + "<achat id_jeu=\"1\" statut=\"1\"/></apps>");
        GestionJeux games = new GestionJeux(app, null, null);
        long midnight = new SimpleDateFormat("yyyy/MM/dd").parse(today).getTime();
        // a game not bought opens today: announced once, to mail read before today
        assertEquals(1, games.getNbNewsGames(midnight - 1));
        assertEquals(0, games.getNbNewsGames(midnight));

        writeGamesList("<apps><nextOpenDay rollingOpenDay=\"" + today + "\"/>" + game(1, "Sudoku")
                + "<achat id_jeu=\"1\" statut=\"1\"/></apps>");
        assertEquals(0, new GestionJeux(app, null, null).getNbNewsGames(midnight - 1));
    }
}
