/*
 * Robolectric tests of the demonstration account, using Person's helpers to start with it, tap
 * texts and read what is shown. One test checks the screen-off timeout held in Settings.System,
 * the other the demo mailbox. The mailbox test installs AndroidKeyStore first; leave removes it
 * and resets the process.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.provider.Settings;

import com.bratator.FacilotabS.AndroidKeyStore;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The demonstration account of the first screen: its greeting and mailbox; its settings offer the demo modes, training or shop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class DemoModeTest {

    @After
    public void leave() throws Exception {
        AndroidKeyStore.remove();
        NewProcess.start();
    }

    private static long screenTimeout() {
        // Returns -1 when the setting was never written, so an unset timeout fails the checks
        // instead of passing.
        return Settings.System.getLong(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /** The demo starts in training mode (30 min before standby); the shop mode brings the screen's standby to 2 min. */
    @Test
    public void shopModeShortensTheStandbyOfTheDemoAccount() throws Exception {
        Activity activity = startWithDemoAccount();
        // 30 min is 1 800 000 ms.
        assertEquals(30 * 60 * 1000, screenTimeout());
        openSettings(activity);
        openSettingsEntry(activity, "Mode démonstration");
        tap(activity, "Mode magasin");

        // Shop mode writes 120 000 ms to the system setting and sets the account's own inactivity
        // time to 2.
        assertEquals(2 * 60 * 1000, screenTimeout());
        assertEquals(2, BaseSplitActivity.getFacilotabClass().getAccountCurrent().getParams().getParamsPerso().getTimeInactivity());
    }

    /** The demo account is greeted by its name; its three messages list their senders and subjects, and open with text and pictures. */
    @Test
    public void demoMessagesOpenWithTextAndPictures() throws Exception {
        AndroidKeyStore.install(); // the tablet's key store, where the app keeps its messages encrypted
        Activity activity = startWithDemoAccount();
        assertNotNull(texts(activity).toString(), shown(activity, "Bonjour Démonstration"));

        tap(activity, "Messages");
        for (String row : new String[]{"Envoyé par Marie DUBOIS", "Envoyé par Paul MARTIN", "Nos vacances", "Envoyé par Sandrine", "Les photos du jardin"})
            assertNotNull(row + " in " + texts(activity), shown(activity, row));
        tap(activity, "Les photos du jardin");
        assertNotNull(texts(activity).toString(), shown(activity, "Envoyé par Sandrine"));
        assertNotNull(texts(activity).toString(), shown(activity, "Voici deux photos du jardin."));
        // the app shows the message's pictures from a thread of its own
        assertTrue(waitUntil(() -> activity.findViewById(R.id.iv_connection2).isShown()));
        assertNull(shown(activity, "Touchez pour recharger la photo"));
    }
}
