/*
 * Robolectric scenarios for what the home screen and the standby show for the day: the weather
 * place lookup and its forecast, the saint and proverb taken from the bundled CSV calendar, and
 * the event files the agenda module leaves. openPlaceLookup walks the settings to the lookup,
 * search types and submits a query, and city reads the place name shown on the home screen. Each
 * test starts with a new account and drives the app by tapping visible texts. NewProcess.start is
 * called after each test.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J10 Weather, saint's day, agenda: what the home screen and the standby show for the day. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class EphemerisTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    /** Settings › Affichage › Réglages › "Choisir le lieu de la météo", then the place shown beside it. */
    private static void openPlaceLookup(Activity activity) {
        openSettings(activity);
        openSettingsEntry(activity, "6. Affichage");
        tap(activity, "Réglages");
        tap(activity, "Choisir le lieu de la météo");
        // The last tap, on the place label, opens the lookup itself.
        tap(activity.findViewById(R.id.tv_place));
    }

    /**
     * Sets the query text directly and then presses the search button, so the search runs on
     * exactly this string.
     */
    private static void search(Activity activity, String typed) {
        ((EditText) activity.findViewById(R.id.et_place)).setText(typed);
        tap(activity.findViewById(R.id.ib_search));
    }

    /**
     * tv_city holds the place name that the home screen shows beside the weather.
     */
    private static String city(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_city)).getText().toString();
    }

    /**
     * The places of the lookup that match the town typed are listed; the one chosen names the home screen's weather,
     * with its forecast for today and tomorrow; another town chosen later shows its own forecast.
     */
    @Test
    public void chosenTownShowsItsForecastOnTheHomeScreen() throws Exception {
        // Android's clock tells the same day as the weather service
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Activity activity = startWithNewAccount();
        // the tablet finds no location of its own: the app gives up after 30 s on each of its three providers
        waitFor(90_000);

        openPlaceLookup(activity);
        // A blank query is refused with a dialog, which must be dismissed before the next search.
        search(activity, " ");
        assertNotNull(shownInDialog("Saisissez un lieu."));
        tap(shownInDialog("OK"));
        search(activity, "annecy");
        // Results arrive later, so the test waits for one expected place before checking that
        // another town is absent.
        assertTrue(waitUntil(() -> shown(activity, "Annecy-le-Vieux, Haute-Savoie, France") != null));
        assertNull(shown(activity, "Lyon"));
        // Of the matches, the plain Annecy entry is chosen, not Annecy-le-Vieux.
        tap(activity, "Annecy, Haute-Savoie, France");
        tap(activity, "Accueil");
        // the place is set up at this showing of the home screen, its forecast loaded at the next one
        tap(activity, "Contacts");
        tap(activity, "Accueil");
        // If the wait fails, the message carries every text on screen. The temperatures are those
        // the weather service gives for this place.
        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Aujourd'hui : min 12°, max 27°") != null));
        assertNotNull(shown(activity, "Demain : min 10°, max 18°"));
        assertEquals("Annecy, Haute-Savoie, France", city(activity));

        // Second pass: changing the place must replace the first town's forecast with the new one.
        openPlaceLookup(activity);
        // the lookup opens on the places found for the town already chosen
        assertTrue(waitUntil(() -> !activity.findViewById(R.id.pb_load_place).isShown()));
        search(activity, "Lyon");
        assertTrue(waitUntil(() -> shown(activity, "Lyon, Rhône, France") != null));
        tap(activity, "Lyon, Rhône, France");
        // A single return home is enough here, unlike the first time, when the place was set up at
        // one showing and its forecast loaded at the next.
        tap(activity, "Accueil");
        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Aujourd'hui : min 14°, max 22°") != null));
        assertNotNull(shown(activity, "Demain : min 15°, max 29°"));
        assertEquals("Lyon, Rhône, France", city(activity));
    }

    /**
     * The home screen shows the saint and the proverb of the day from the app's calendar (one row a day of a leap
     * year: 29 February is always counted) and the next events that the agenda module leaves for it.
     */
    @Test
    public void homeShowsSaintAndProverbOfTheDayAndTheNextEvents() throws Exception {
        Activity activity = startWithNewAccount();
        LocalDate today = LocalDate.now();
        String[] row = null;
        // The calendar is read as ISO-8859-1 so accented names match the screen. Rows start with
        // the day and then the month, both unpadded, followed by the fields. The loop has no
        // break, so the last matching row wins.
        for (String line : Files.readAllLines(Paths.get("src/main/assets/ephemeride.csv"), StandardCharsets.ISO_8859_1))
            if (line.startsWith(today.getDayOfMonth() + ";" + today.getMonthValue() + ";"))
                row = line.split(";");
        // Field 3 is the saint, and a fourth field, when present, adds a second name after a
        // comma. Field 2 is the proverb.
        assertNotNull(texts(activity).toString(), shown(activity, "Fête du jour : " + row[3] + (row.length > 4 ? ", " + row[4] : "")));
        assertNotNull(shown(activity, "Dicton du jour : " + row[2]));

        // The agenda folder under the app's files folder is where the agenda module leaves its
        // files.
        File agenda = new File(RuntimeEnvironment.getApplication().getFilesDir(), "agenda");
        // The two lines of events_next.txt come out on screen as one text joined by a newline.
        Files.write(new File(agenda, "events_next.txt").toPath(), "Mardi 10h : coiffeur\nJeudi 14h : loto".getBytes(StandardCharsets.UTF_8));
        // Leaving home and coming back makes the home screen read the file again.
        tap(activity, "Contacts");
        tap(activity, "Accueil");
        assertNotNull(texts(activity).toString(), shown(activity, "Prochain événement : Mardi 10h : coiffeur\nJeudi 14h : loto"));
    }

    /**
     * The standby shows today's events that the agenda module leaves, each in a file named after its time: the
     * lasting ones (-1) and those of the last hour on; older ones, and those of another day, are dropped.
     */
    @Test
    public void standbyShowsTodaysEventsAndDropsThePastOnes() throws Exception {
        // Android's clock tells the same time as the tablet's wall clock
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Activity activity = startWithNewAccount();
        // Each event file is named after its time in epoch milliseconds, or -1 for an event that
        // lasts.
        File today = new File(RuntimeEnvironment.getApplication().getFilesDir(), "agenda/today");
        today.mkdirs();
        long now = System.currentTimeMillis();
        Files.write(new File(today, "-1.txt").toPath(), "Anniversaire de Paul".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(today, now + ".txt").toPath(), "Kiné à 16h".getBytes(StandardCharsets.UTF_8));
        // Worked times: two hours is 7,200,000 ms and a day is 86,400,000 ms before now. Both are
        // older than the last hour, so both files must go.
        File twoHoursAgo = new File(today, (now - 2 * 3600_000L) + ".txt"), yesterday = new File(today, (now - 24 * 3600_000L) + ".txt");
        Files.write(twoHoursAgo.toPath(), "Facteur".getBytes(StandardCharsets.UTF_8));
        Files.write(yesterday.toPath(), "Pharmacie".getBytes(StandardCharsets.UTF_8));

        openSettings(activity);
        openSettingsEntry(activity, "16. Veille");
        // Turning the standby on shows it at once, with today's events read.
        tap(activity, "Activer la veille");

        // The -1 event and the one at now are both kept and shown, in that order.
        assertNotNull(texts(activity).toString(), shown(activity, "Prochain événement : Anniversaire de Paul\nKiné à 16h"));
        // Dropped events are deleted from disk, not just hidden.
        assertFalse(twoHoursAgo.exists());
        assertFalse(yesterday.exists());
    }
}
