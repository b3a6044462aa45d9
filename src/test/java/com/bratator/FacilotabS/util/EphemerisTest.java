package com.bratator.FacilotabS.util;

import android.app.Application;
import android.os.SystemClock;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.meteo.GestionMeteo;
import com.bratator.FacilotabS.util.meteo.StructureInfoMeteo;
import com.bratator.FacilotabS.util.meteo.StructureInfoMeteoDay;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J10 Weather, saint's day, agenda: what the home screen and the ephemeris show for the day. */
@RunWith(RobolectricTestRunner.class)
public class EphemerisTest {

    /** A two-day forecast as the weather service answers it (temperatures in Kelvin). */
    private static final String FORECAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><weatherdata>"
            + "<location><name>Annecy</name><country>FR</country></location><forecast>"
            + "<time day=\"2025-06-21\"><symbol number=\"800\" name=\"ciel dégagé\" var=\"01d\"/>"
            + "<temperature day=\"295.15\" min=\"285.15\" max=\"300.15\"/></time>"
            + "<time day=\"2025-06-22\"><symbol number=\"501\" name=\"pluie modérée\" var=\"10d\"/>"
            + "<temperature day=\"288.15\" min=\"283.15\" max=\"291.65\"/></time>"
            + "</forecast></weatherdata>";

    private final Application app = RuntimeEnvironment.getApplication();

    private StructAccount account(String email) {
        return new StructAccount(app, new FacilotabBdd(app), email, "");
    }

    private static File write(String path, String content) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String place(String status, String address) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><GeocodeResponse><status>" + status + "</status>"
                + "<result><formatted_address>" + address + "</formatted_address>"
                + "<geometry><location><lat>45.899</lat><lng>6.129</lng></location></geometry></result></GeocodeResponse>";
    }

    @Test
    public void homeShowsForecastSaintOfTheDayAndNextEvents() throws Exception {
        String base = ManageDisk.getPathFile(app, null, null, ManageDisk.TFolder.tfDefault);
        write(base + "weather.xml", FORECAST);
        StructureInfoMeteo meteo = new GestionMeteo(app, null, account("jeanne.martin@example.com")).getInfoMeteo();
        assertEquals("Annecy", meteo.getName());
        List<StructureInfoMeteoDay> days = meteo.getListInfoMeteoDay();
        assertEquals(2, days.size());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2025-06-21"), days.get(0).getDate());
        assertEquals(StructureInfoMeteoDay.TypeMeteo.soleil, days.get(0).getType());
        assertEquals(12.0, days.get(0).getTempMin(), 0.01);
        assertEquals(27.0, days.get(0).getTempMax(), 0.01);
        assertEquals(StructureInfoMeteoDay.TypeMeteo.pluie, days.get(1).getType());
        assertEquals(18.5, days.get(1).getTempMax(), 0.01);

        // the saint's day comes from the CSV shipped in the assets
        GestionFeteDiction fete = new GestionFeteDiction(app);
        List<Boolean> loaded = new ArrayList<>();
        fete.updateInfoFeteDiction(loaded::add);
        assertEquals(List.of(true), loaded);
        assertEquals("Rodolphe", fete.getFete(21, 6));
        assertEquals("Juin fleuri, vrai paradis.", fete.getDiction(21, 6));

        // the agenda module leaves the next events in a text file
        GestionAgenda.PreparePaths(app);
        write(base + "agenda/events_next.txt", "Mardi 10h : coiffeur\nJeudi 14h : loto");
        assertEquals("Mardi 10h : coiffeur<br>Jeudi 14h : loto", new GestionAgenda(null, null, app).getEvents());
    }

    @Test
    public void saintOfDayFollowsALeapYearCalendar() throws Exception {
        GestionFeteDiction fete = new GestionFeteDiction(app);
        fete.updateInfoFeteDiction(null);
        assertEquals("Jour de l'An, Marie", fete.getFete(1, 1));
        assertEquals("Auguste", fete.getFete(29, 2));
        assertEquals("Aubin", fete.getFete(1, 3));
        assertEquals("Quand mars se déguise en été, avril prend ses habits fourrés.", fete.getDiction(1, 3));
        assertEquals("Sylvestre", fete.getFete(31, 12));
        assertEquals("", fete.getFete(32, 12));
    }

    @Test
    public void todaysEventsKeepCurrentAndLastingOnesAndDropThePast() throws Exception {
        // Android's clock tells the same time as the tablet's wall clock
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
        GestionAgenda.PreparePaths(app);
        String today = GestionAgenda.PATH_FOLDER_TODAY;
        write(today + "-1.txt", "Anniversaire de Paul");
        write(today + now + ".txt", "Kiné à 16h");
        File twoHoursAgo = write(today + (now - 2 * 3600000L) + ".txt", "Facteur");
        File yesterday = write(today + (now - 24 * 3600000L) + ".txt", "Pharmacie");

        assertEquals("Anniversaire de Paul\nKiné à 16h", new GestionAgenda(null, null, app).getEventsToday());
        assertFalse(twoHoursAgo.exists());
        assertFalse(yesterday.exists());
        assertEquals(2, GestionAgenda.getNbEventToday());
        // a file that is not named after a time has no place in the order and is left alone
        File note = write(today + "note.txt", "Sans heure");
        new GestionAgenda(null, null, app).getEventsToday();
        assertTrue(note.exists());
    }

    @Test
    public void chosenTownIsKeptOnlyWhileItsLookedUpPlaceMatches() throws Exception {
        StructAccount account = account("paul.durand@example.com");
        account.getParams().getParamsPerso().setActiveWeatherLocal(false);
        account.getParams().getParamsPerso().setWeatherPlace("Annecy, France");
        String base = ManageDisk.getPathFile(app, null, null, ManageDisk.TFolder.tfDefault);
        write(base + "weather.xml", FORECAST);

        File found = write(account.getPathFolder() + "place.xml", place("OK", "Annecy, France"));
        // the town the person chose names the forecast
        assertEquals("Annecy, France", new GestionMeteo(app, null, account).getInfoMeteo().getName());
        assertTrue(found.exists());

        // a place that is not the chosen town, or a failed lookup, is dropped so that it is looked up again
        File other = write(account.getPathFolder() + "place.xml", place("OK", "Annecy-le-Vieux, France"));
        new GestionMeteo(app, null, account);
        assertFalse(other.exists());
        File failed = write(account.getPathFolder() + "place.xml", place("ZERO_RESULTS", "Annecy, France"));
        new GestionMeteo(app, null, account);
        assertFalse(failed.exists());
    }
}
