/*
 * Fired each minute by the alarm from Accueil.startInterval. When the top task's base activity
 * belongs to the target package, it runs Accueil.launchFacilotab from a new instance and blocks
 * the receiver until that loop ends.
 */
package com.bratator.lanceurFacilotabS;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class AccueilIntervalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            ActivityManager activityManager;
            String foregroundTaskPackageName = "";
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
            // getRunningTasks(1) returns at most the top task; an empty list throws here and the
            // catch logs the failure.
            ActivityManager.RunningTaskInfo fg = taskInfo.get(0); //the fg activity
            foregroundTaskPackageName = fg.baseActivity.getPackageName();

            if (foregroundTaskPackageName.equalsIgnoreCase("com.bratator.FacilotabS.market")) {
                new Accueil().launchFacilotab(context, "AccueilIntervalReceiver");
            }

        } catch (Exception e) {
            Accueil.appendLog("failed to retrieve focus activity");
        }

    }
}
