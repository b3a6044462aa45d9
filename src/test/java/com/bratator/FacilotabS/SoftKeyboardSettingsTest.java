package com.bratator.FacilotabS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;

import com.bratator.utils.FileHelper;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J24: the keyboard's settings entry (Android's keyboard list → "Paramètres") opens the app on its keyboard settings. */
@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardSettingsTest {

    @Test
    public void settingsEntryAsksTheAppForItsKeyboardSettings() throws Exception {
        NewProcess.start();
        // what Android's keyboard list reads: the settings activity of the input method's android.view.im entry
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo keyboard = app.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE).setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        String settingsActivity = new InputMethodInfo(app, keyboard).getSettingsActivity();
        assertEquals(SettingsKeyboardActivity.class.getName(), settingsActivity);

        Activity settings = Robolectric.buildActivity(SettingsKeyboardActivity.class,
                new Intent().setClassName(app, settingsActivity)).setup().get();

        File action = ManageDisk.getFile(settings, "action.txt", null, ManageDisk.TFolder.tfDefault);
        assertEquals("12", FileHelper.getDatasFile(action, settings));
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
    }
}
