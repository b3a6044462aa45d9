package com.bratator.FacilotabS.util.Jeux;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.widget.CheckBox;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J12 Games: the games list of the games server, and the games the person hides in the settings. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    /** The mask file the settings write for the games (ids separated by "|"). */
    private String mask() throws Exception {
        return new String(Files.readAllBytes(new File(ManageDisk.getPathFile(app, "mask.txt", "games/",
                ManageDisk.TFolder.tfDefault)).toPath()), StandardCharsets.UTF_8);
    }

    private static boolean checked(Activity activity, String game) {
        return ((CheckBox) shown(activity, game)).isChecked();
    }

    /** Settings › "12. Jeux", once the list shows the given game. */
    private static void openGamesSettings(Activity activity, String game) throws Exception {
        openSettings(activity);
        openSettingsEntry(activity, "12. Jeux");
        assertTrue(waitUntil(() -> shown(activity, game) != null));
    }

    /**
     * Settings › "12. Jeux" lists the games of the server's list (web-services stand-in, data/games/games.txt) by
     * their display names; touching a game's row hides it, touching it again shows it; "Masquer les jeux" hides every
     * game not bought (here all: purchases are Play's, which answers unpaid).
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void settingsListTheServersGamesAndHideWhatThePersonTouches() throws Exception {
        Activity activity = startWithNewAccount();
        openGamesSettings(activity, "Mots croisés");
        assertTrue(texts(activity).containsAll(List.of("Mots croisés", "Sudoku", "Géoquiz", "Solitaire")));
        assertTrue(checked(activity, "Sudoku"));

        tap(shown(activity, "Sudoku"));
        assertEquals("2|", mask());
        assertFalse(checked(activity, "Sudoku"));
        tap(shown(activity, "Sudoku"));
        assertEquals("", mask());
        assertTrue(checked(activity, "Sudoku"));

        tap(activity, "Masquer les jeux");
        assertEquals("1|2|3|4|", mask());
        assertFalse(checked(activity, "Géoquiz"));
    }

    /**
     * The person hides every game not bought with "Masquer les jeux", then touches Sudoku's row to show it again: at
     * the next start of the app, Sudoku is still shown in the settings.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void gameShownAgainByHandAfterHidingAllStaysShown() throws Exception {
        Activity activity = startWithNewAccount();
        openGamesSettings(activity, "Sudoku");
        tap(activity, "Masquer les jeux");
        tap(shown(activity, "Sudoku"));

        NewProcess.start();
        Activity restarted = AppStart.launchLauncher();
        openGamesSettings(restarted, "Sudoku");
        assertTrue(checked(restarted, "Sudoku"));
    }

    private File writeGamesList(String content) throws Exception {
        File file = new File(ManageDisk.getPathFile(app, "xmlApps.xml", null, ManageDisk.TFolder.tfDefault));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String game(int id, String name) {
        return "<app dispName=\"" + name + "\" appName=\"jeu" + id + "\" gameName=\"jeu" + id + "\" id_jeu=\"" + id
                + "\" pack_play_store=\"pack_all_games\" URL=\"http://127.0.0.1/jeux/" + id + "\" TS=\"1\"/>";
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
