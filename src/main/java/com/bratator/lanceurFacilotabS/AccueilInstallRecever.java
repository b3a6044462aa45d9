/*
 * Reacts to package broadcasts whose data names the target package by starting the settings
 * service with its check action and opening this app's splash activity in a new task. Other
 * packages are ignored, and all exceptions are swallowed.
 */
package com.bratator.lanceurFacilotabS;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AccueilInstallRecever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // For package: URIs the scheme-specific part is the package name; a null data URI
            // throws and is swallowed below.
            if (intent.getData().getSchemeSpecificPart()
                    .equalsIgnoreCase(com.bratator.lanceurFacilotabS.Accueil.COM_CDIP_FACILOTAB))
            {
                Intent monServiceIntent = new Intent();
                monServiceIntent.setComponent(new ComponentName("com.bratator.facilotabsettings","com.bratator.facilotabsettings.serviceSettings"));
                monServiceIntent.setAction("com.bratator.facilotabSettings.checkMaj");
                context.startService(monServiceIntent);

                Intent myIntent = new Intent();
                myIntent.setClassName(context.getApplicationContext().getPackageName(), "com.bratator.FacilotabS.SplashScreen");
                // NEW_TASK is required when starting an activity from a receiver context.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
        } catch (Exception e) {
        }
    }

}
