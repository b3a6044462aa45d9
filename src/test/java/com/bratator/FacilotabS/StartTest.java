package com.bratator.FacilotabS;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A new tablet (no account yet): the launcher opens the app shell on its first-run language choice. */
    @Test
    public void launcherOpensFirstRunLanguageScreen() throws Exception {
        AppStart.grantPermissionsAsUser();
        Activity activity = AppStart.launchLauncher();

        assertEquals(FullScreenMainActivity.class, activity.getClass());
        View languages = activity.findViewById(R.id.lv_left_lang);
        assertNotNull(languages);
        assertTrue(languages.isShown());
    }
}
