/*
 * Launches a new tablet whose device locale is French, as set by the Config qualifiers. It checks
 * that tapping "english" on the first screen replaces that screen's French texts with English ones
 * at once. It also checks that the language dialog of the next step is in English, with no French
 * "Suivant" left visible.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The app's texts in the language chosen on the first screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class LanguageTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    /**
     * A new French tablet: English chosen on the first screen turns that screen's texts English, and the next
     * step, which asks the person to set the tablet's language too (the app cannot change it), reads in English.
     */
    @Test
    public void englishChosenOnTheFirstScreenTurnsItsTextsAndTheNextStepEnglish() throws Exception {
        newTablet(true);
        Activity activity = AppStart.launchLauncher();
        // Before the tap the first screen is in French, matching fr-rFR, so the English texts that
        // follow come from the choice alone.
        assertNotNull(texts(activity).toString(), shown(activity, "Activer le compte de démonstration"));

        tap(activity, "english");

        assertNotNull(texts(activity).toString(), shown(activity, "Turn on the demo account"));
        assertNotNull(shown(activity, "Next"));
        // The French label must be gone, not just joined by the English one.
        assertNull(shown(activity, "Suivant"));
        assertNotNull(shownInDialog("To change the language, tap"));
        assertNotNull(shownInDialog("Got it"));
    }
}
