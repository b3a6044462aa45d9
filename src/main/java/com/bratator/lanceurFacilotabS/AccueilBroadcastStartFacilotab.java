/*
 * Sets Accueil.bootcompleted, then runs the blocking launch loop from a new Accueil instance on
 * the receiver's thread; exceptions are written to the log file.
 */
package com.bratator.lanceurFacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccueilBroadcastStartFacilotab extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Accueil.bootcompleted = true;
            // The instance is made with new, so onCreate never runs and PUBLIC_PATH keeps its
            // field default.
            new Accueil().launchFacilotab(context, "AccueilStartFacilotabReceiver");
        } catch (Exception e) {
            try {
                Accueil.appendLog("catch on receive StartFacilotab");
            } catch (Exception e2) {
                Accueil.appendLog("AccueilBroadcastStartFacilotab - catch !!!! " + e2.getMessage());
            }
        }
    }
}
