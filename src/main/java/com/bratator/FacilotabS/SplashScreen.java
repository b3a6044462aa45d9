/*
 * Forwards the launch, with any extras, to FullScreenMainActivity and closes itself.
 */
package com.bratator.FacilotabS;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity (MAIN/LAUNCHER, and the class every relaunch names): it opens the app shell,
 * FullScreenMainActivity, handing on the extras it was started with (e.g. KEY_MY_PACKAGE_REPLACED).
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, FullScreenMainActivity.class);
        // Without extras the intent carries none, rather than an empty bundle.
        if (getIntent().getExtras() != null)
            intent.putExtras(getIntent().getExtras());
        startActivity(intent);
        // Finishing removes this activity from the back stack, so Back from the app shell does not
        // return here.
        finish();
    }
}
