/*
 * Works the anonymous-statistics box in a demo account's licence settings and checks the choice
 * after reopening the entry and after a new process. Unlike the other classes, it ends with
 * NewProcess.end, and it calls NewProcess.start itself in the middle of the test for the new
 * start.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.widget.CheckBox;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Settings › "1. Licence" › informations: the choice of sending anonymous statistics (Firebase Analytics and
 * Crashlytics, started from the app's manifest on its stand-in configuration) is kept. Once accepted the box is no
 * longer offered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class StatisticsConsentTest {

    private static final String BOX = "J'accepte l'envoi de statistiques anonymes";

    @After
    public void leave() throws Exception {
        NewProcess.end();
    }

    /**
     * Going through another entry and back makes the licence screen show again, so its box
     * reflects the kept choice.
     */
    private static void reopenLicence(Activity activity) {
        openSettingsEntry(activity, "6. Affichage");
        openSettingsEntry(activity, "1. Licence");
    }

    @Test
    public void statisticsChoiceIsKeptOnReopeningAndNewStart() throws Exception {
        Activity activity = startWithDemoAccount();
        openSettings(activity);
        openSettingsEntry(activity, "1. Licence");
        tap(activity, BOX);
        // Two taps tick and then untick the box. When the entry is reopened, the box is still
        // offered and is unchecked.
        tap(activity, BOX);
        reopenLicence(activity);
        assertFalse(((CheckBox) shown(activity, BOX)).isChecked());

        // One tap accepts. After that the box is gone, both on reopening and after
        // NewProcess.start and a new launch.
        tap(activity, BOX);
        reopenLicence(activity);
        assertNull(texts(activity).toString(), shown(activity, BOX));

        NewProcess.start();
        Activity restarted = AppStart.launchLauncher();
        openSettings(restarted);
        openSettingsEntry(restarted, "1. Licence");
        assertNull(texts(restarted).toString(), shown(restarted, BOX));
    }
}
