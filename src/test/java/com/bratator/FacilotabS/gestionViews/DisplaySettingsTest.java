package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;

import com.bratator.FacilotabS.AppStart;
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
import static org.junit.Assert.assertTrue;

/** J15 Display settings: text size and theme chosen in the settings screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class DisplaySettingsTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    private static int textSize() {
        return BaseSplitActivity.getFacilotabClass().getAccountCurrent().getParams().getParamsPerso().getTextSize();
    }

    /**
     * The dark theme restarts the app in the dark style (the app asks Android to start it again before it ends its
     * process); the text size chosen before is kept through the restart.
     */
    @Test
    public void textSizeAndDarkThemeAreApplied() throws Exception {
        Activity activity = startWithDemoAccount();
        openSettings(activity);
        tap(activity, "7. Texte et clavier");
        tap(activity, "40");
        assertEquals(40, textSize());
        tap(activity, "6. Affichage");
        tap(activity, "Thème");

        Activity restarted = restartsTheApp(() -> tap(activity, "Sombre"));

        assertTrue("no start asked before the end", activity.getIntent().filterEquals(AppStart.startAskedAtEnd));
        assertEquals(R.style.theme_dark, ManagerInterface.getIdThemeSave(RuntimeEnvironment.getApplication()));
        assertEquals(40, textSize());
        assertTrue(restarted.findViewById(R.id.ll_perso_apps).isShown());
    }

    /** With the font for macular degeneration (DMLA), the app takes the large variant of each theme. */
    @Test
    public void dmlaFontTakesTheLargeVariantOfTheTheme() throws Exception {
        Activity activity = startWithDemoAccount();
        openSettings(activity);
        tap(activity, "7. Texte et clavier");
        Activity restarted = restartsTheApp(() -> tap(activity, "Police adaptée à la DMLA"));
        assertEquals(R.style.AppTranslucent_eido, ManagerInterface.getIdThemeSave(RuntimeEnvironment.getApplication()));

        openSettings(restarted);
        tap(restarted, "6. Affichage");
        tap(restarted, "Thème");
        restartsTheApp(() -> tap(restarted, "Sombre"));

        assertEquals(R.style.theme_dark_eido, ManagerInterface.getIdThemeSave(RuntimeEnvironment.getApplication()));
    }
}
