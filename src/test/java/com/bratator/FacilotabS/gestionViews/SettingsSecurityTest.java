/*
 * Sets a settings code of 1234 on a new account through Settings › Système, then works with the
 * code screen that the settings key shows. accountWithSettingsCode ends on the home screen,
 * enterCode fills the code field and taps "Continuer", and slowTapOnBackground sends a hand-built
 * down and up touch to the code screen's background. The tests check four cases: a wrong code is
 * refused, the right code opens the full settings, an empty code gives a shorter list without
 * Connexion or Système, and leaving the code screen goes back one screen.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** J18 Settings security: a settings code set in the system settings guards the settings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class SettingsSecurityTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    /** An account whose settings code, typed in Settings › Système, is 1234; back on the home screen. */
    private static Activity accountWithSettingsCode() throws Exception {
        Activity activity = startWithNewAccount();
        openSettings(activity);
        openSettingsEntry(activity, "22. Système");
        EditText code = activity.findViewById(R.id.et_password);
        // The field is tapped first so that it has focus; leaving for the home screen then takes
        // the focus away, which is when the code is kept.
        tap(code);
        code.setText("1234");
        // the code is kept when the field loses the focus
        tap(activity, "Accueil");
        return activity;
    }

    /**
     * The code screen's field has the same et_password id as the field in the system settings.
     */
    private static void enterCode(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.et_password)).setText(code);
        tap(activity, "Continuer");
    }

    /** The settings key now asks for the code: a wrong code is refused, the right one opens the settings. */
    @Test
    public void settingsOpenOnlyWithTheCode() throws Exception {
        Activity activity = accountWithSettingsCode();

        openSettings(activity);
        assertNotNull(texts(activity).toString(), shown(activity, "Saisissez le code pour accéder aux réglages."));
        enterCode(activity, "9999");
        assertNotNull(shownInDialog("Code d'accès aux réglages incorrect."));
        tap(shownInDialog("OK"));
        // After the refusal the settings title is absent, so the settings did not open.
        assertNull(shown(activity, "Réglages : Jeanne Martin"));

        enterCode(activity, "1234");
        assertNotNull(texts(activity).toString(), shown(activity, "Réglages : Jeanne Martin"));
        openSettingsEntry(activity, "22. Système");
        assertNotNull(shown(activity, "Mot de passe"));
    }

    /** Without a code, the person gets the settings that need none, not the system ones. */
    @Test
    public void noCodeOpensRestrictedSettings() throws Exception {
        Activity activity = accountWithSettingsCode();

        openSettings(activity);
        // An empty code is accepted and opens the settings that need no code.
        enterCode(activity, "");

        assertNotNull(texts(activity).toString(), shown(activity, "6. Affichage"));
        assertNull(shown(activity, "2. Connexion"));
        // The list is paged. Système is looked for on the first page and on the two pages reached
        // with ib_down, three pages in all, and is found on none of them.
        for (int page = 0; page < 2; page++) {
            assertNull(shown(activity, "22. Système"));
            tap(activity.findViewById(R.id.ib_down));
        }
        assertNull(shown(activity, "22. Système"));
    }

    /** The person taps the code screen's background, outside the field, resting the finger 0.6 s before lifting it. */
    private static void slowTapOnBackground(Activity activity) {
        View background = activity.findViewById(R.id.ll_background_access);
        int[] xy = new int[2];
        background.getLocationInWindow(xy);
        // The point lies halfway into the background's left and top padding, inside the view and
        // away from the content laid out within the padding.
        float x = xy[0] + background.getPaddingLeft() / 2f, y = xy[1] + background.getPaddingTop() / 2f;
        long t = SystemClock.uptimeMillis();
        // The events go to the root view so that normal dispatch brings them to the background.
        // Both carry t as their down time, and the up event is stamped 600 ms later to match the
        // wait between them.
        background.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(600);
        background.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y, 0));
        // The second wait gives the screen change after the tap time to finish before the checks.
        waitFor(1000);
    }

    /**
     * On the Applications screen the settings key asks for the code; one tap on that screen's background (the finger
     * resting 0.6 s) closes it and goes back exactly one screen, to Applications, not on to the home screen.
     */
    @Test
    public void oneTapOnTheCodeScreenGoesBackOneScreen() throws Exception {
        Activity activity = accountWithSettingsCode();
        tap(activity, "Applications");
        openSettings(activity);
        assertNotNull(texts(activity).toString(), shown(activity, "Saisissez le code pour accéder aux réglages."));

        slowTapOnBackground(activity);

        assertNull(shown(activity, "Saisissez le code pour accéder aux réglages."));
        // The Applications prompt is shown and the home greeting is not, so exactly one screen was
        // left.
        assertNotNull(texts(activity).toString(), shown(activity, "Touchez une application pour l'ajouter."));
        assertNull(shown(activity, "Bonjour Jeanne"));
    }
}
