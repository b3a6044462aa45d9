/*
 * Robolectric tests of the licence page and the trial warnings, in French landscape for the whole
 * class. The trial is measured from the first-start time the app keeps in preferences.
 * firstStartedDaysAgo rewrites that value so a test can place the tablet anywhere in the trial.
 * The tests then read the texts of Settings › "1. Licence" or the dialog shown at launch, and
 * NewProcess.end runs after each one.
 */
package com.bratator.utils.Licence;

import android.app.Activity;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.utils.GestionDate;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J20 Licence: Settings › "1. Licence" shows the tablet's licence as the licence server lists it. The server's
 * stand-in knows no licence (it refuses them all), so the tablet runs the 30-day trial counted from the app's first
 * start, then has none. Nothing here makes or passes a licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class LicenceTest {

    /**
     * Milliseconds in one day, taken from the app's own date helper so both sides count alike.
     */
    private static final long DAY = GestionDate.NB_MILLISECONDE_PER_DAY;

    @After
    public void leave() throws Exception {
        NewProcess.end();
    }

    /** What the app stored at its first start on this tablet, so many days ago. */
    private static void firstStartedDaysAgo(double days) {
        // The multiplication is done in double before the cast, so fractional days keep their
        // part: 27.5 days puts the first start 27.5 × DAY milliseconds before today's time.
        SharedInfosPrefs.setDataLong("installTimeApp", GestionDate.getTimeToday() - (long) (days * DAY),
                RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void newTabletShowsTheTrialItsServerGivesNoLicence() throws Exception {
        // The expected end is computed from the test's clock before the app starts, 30 days ahead,
        // in the French full weekday, day, month and year pattern the page shows.
        String trialEnd = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRENCH)
                .format(new Date(System.currentTimeMillis() + 30 * DAY));
        Activity activity = startWithNewAccount();
        openSettings(activity);
        openSettingsEntry(activity, "1. Licence");

        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.contains("Facilotab Découverte"));
        assertTrue(texts.toString(), texts.contains("Licence de démonstration"));
        assertTrue(texts.toString(), texts.contains("Licence valable jusqu'au " + trialEnd));
        // The first request recorded for the licence endpoint must carry this tablet's serial.
        assertEquals(SystemInfos.getSerial(activity), webServices.received("infosLicence.php").get(0).serial());
    }

    /** In the trial's last days each start of the app says how many are left; after 30 days the tablet has no licence. */
    @Test
    public void trialWarnsInItsLastDaysThenEnds() throws Exception {
        newTablet(true);
        AccountOnTablet.inUse();
        // A start 27.5 days ago leaves 2.5 days of a 30-day trial, and the expected dialog says 2,
        // the whole days left.
        firstStartedDaysAgo(27.5);
        AppStart.launchLauncher();
        assertTrue(waitUntil(() -> shownInDialog("Votre licence expire dans 2 jours.") != null));

        // 31 days is past the 30-day trial; the value is written before the new process starts, so
        // the next launch reads it.
        firstStartedDaysAgo(31);
        NewProcess.start();
        Activity activity = AppStart.launchLauncher();
        openSettings(activity);
        openSettingsEntry(activity, "1. Licence");
        List<String> texts = texts(activity);
        // With the trial over, the page shows no licence at all rather than the trial's name.
        assertTrue(texts.toString(), texts.contains("Aucune information de licence"));
        assertFalse(texts.toString(), texts.contains("Facilotab Découverte"));
    }
}
