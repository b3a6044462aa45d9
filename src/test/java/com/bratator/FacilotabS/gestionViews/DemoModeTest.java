package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.provider.Settings;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.NewProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;

/** The demonstration account of the first screen: its settings offer the demo modes, training or shop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class DemoModeTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    private static long screenTimeout() {
        return Settings.System.getLong(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /** The demo starts in training mode (30 min before standby); the shop mode brings the screen's standby to 2 min. */
    @Test
    public void shopModeShortensTheStandbyOfTheDemoAccount() throws Exception {
        Activity activity = startWithDemoAccount();
        assertEquals(30 * 60 * 1000, screenTimeout());
        openSettings(activity);
        openSettingsEntry(activity, "Mode démonstration");
        tap(activity, "Mode magasin");

        assertEquals(2 * 60 * 1000, screenTimeout());
        assertEquals(2, BaseSplitActivity.getFacilotabClass().getAccountCurrent().getParams().getParamsPerso().getTimeInactivity());
    }
}
