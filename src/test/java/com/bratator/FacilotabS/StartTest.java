/*
 * Checks how the app's first screen starts in a fresh process. The launcher intent and the HOME
 * intent must both open FullScreenMainActivity with the language list visible. An activity built
 * before any permission is granted must finish at once and go through pause, stop and destroy
 * without an exception.
 */
package com.bratator.FacilotabS;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A new tablet (no account yet): the launcher opens the app shell on its first-run language choice. */
    @Test
    public void launcherOpensFirstRunLanguageScreen() throws Exception {
        NewProcess.start();
        // Permissions come before the launch; without them the screen closes itself, as the third
        // test shows.
        AppStart.grantPermissionsAsUser();
        Activity activity = AppStart.launchLauncher();

        assertEquals(FullScreenMainActivity.class, activity.getClass());
        View languages = activity.findViewById(R.id.lv_left_lang);
        assertNotNull(languages);
        assertTrue(languages.isShown());
    }

    /** Android's HOME (the tablet's home key) opens the app's home replacement, which opens the app the same way. */
    @Test
    public void homeKeyOpensTheApp() throws Exception {
        NewProcess.start();
        AppStart.grantPermissionsAsUser();
        // setPackage limits resolution to this app's home activity, so no other home activity on
        // the device is chosen.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = AppStart.launch(home);

        assertEquals(FullScreenMainActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.lv_left_lang).isShown());
    }

    /**
     * A new tablet whose permissions are not granted yet: the app's screen, with nothing to show, closes itself and
     * Android destroys it without the app crashing.
     */
    @Test
    public void screenClosedBeforePermissionsIsDestroyedCleanly() throws Exception {
        NewProcess.start();
        // setup drives the activity through create, start and resume without granting permissions.
        ActivityController<FullScreenMainActivity> screen = Robolectric.buildActivity(FullScreenMainActivity.class).setup();
        // The activity is already finishing right after setup, meaning it closed itself during
        // start-up.
        assertTrue(screen.get().isFinishing());

        // The rest of the lifecycle is driven here, so the destroy path runs and any exception in
        // it fails the test.
        screen.pause().stop().destroy();
        assertTrue(screen.get().isDestroyed());
    }
}
