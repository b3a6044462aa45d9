/*
 * Turns standby on from the settings of a new account, checks the standby screen's clock, date and
 * mail notice, then touches the screen to get back home. shownView returns a TextView only when it
 * is visible, so a hidden clock fails the null check instead of giving text that isn't on screen.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.widget.TextView;

import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J19 Standby: Settings › Veille › "Activer la veille" (ViewMain.launchWaking(true)) shows the app's standby screen.
 * Inactivity and the one-shot command "1" call launchWaking(false), which only lets Android turn the screen off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class StandbyTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    private static TextView shownView(Activity activity, int id) {
        // Expects the id to be in the layout: if findViewById returned null, isShown would throw.
        TextView view = activity.findViewById(id);
        return view.isShown() ? view : null;
    }

    /** The standby shows the hour, the date and that no mail waits; a touch goes back to the home screen. */
    @Test
    public void standbyShowsClockAndDateAndWakesUpOnTouch() throws Exception {
        Activity activity = startWithNewAccount();

        openSettings(activity);
        openSettingsEntry(activity, "16. Veille");
        tap(activity, "Activer la veille");

        TextView hour = shownView(activity, R.id.tv_hour);
        assertNotNull(texts(activity).toString(), hour);
        // The hour is one or two digits, a colon and two digits, as in 9:05 or 14:30. The date
        // must end with a one- or two-digit day, a word of letters and four digits.
        assertTrue(hour.getText().toString(), hour.getText().toString().matches("\\d{1,2}:\\d{2}"));
        String date = shownView(activity, R.id.tv_date).getText().toString();
        assertTrue(date, date.matches(".*\\b\\d{1,2} \\p{L}+ \\d{4}"));
        assertNotNull(shown(activity, "aucun nouveau message"));

        // Touching the ll_veille layout ends standby, and the home greeting shows again.
        tap(activity.findViewById(R.id.ll_veille));
        assertNotNull(texts(activity).toString(), shown(activity, "Bonjour Jeanne"));
    }
}
