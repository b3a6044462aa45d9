/*
 * Turns system broadcasts into queued view actions. Time ticks go to either the main activity or
 * the dream service, chosen by the constructor flag, while connectivity and screen events always
 * go to FullScreenMainActivity, and screen changes are also stored in preferences.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.bratator.FacilotabS.util.ActionsThread.TActionView;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;

public class BroadcastRecever extends BroadcastReceiver{

    /**
     * Chooses which component's queue gets the per-minute date and hour updates: the activity when
     * true, DreamService when false.
     */
    boolean isApp;

    public BroadcastRecever(boolean isApp) {
        this.isApp = isApp;
    }

    @Override
    public void onReceive(Context context, Intent intentExterne) {
        try{

            String action = intentExterne.getAction();

            // ACTION_TIME_TICK arrives once a minute, so the date and hour views refresh each
            // minute.
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                if (isApp) {
                    FullScreenMainActivity.addAction(TActionView.updateDate);
                    FullScreenMainActivity.addAction(TActionView.updateHour);
                } else {
                    DreamService.addAction(TActionView.updateDate);
                    DreamService.addAction(TActionView.updateHour);
                }

            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                FullScreenMainActivity.addAction(TActionView.updateConnexion);

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // The screen state is written to preferences before the activity is notified, so
                // anything reading the flag during that handling sees the new value.
                SharedInfosPrefs.setScreenOn(true, context);
                FullScreenMainActivity.addAction(TActionView.updateConnexion);
                FullScreenMainActivity.ScreenOnFacilotab(context);


            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                SharedInfosPrefs.setScreenOn(false, context);
                FullScreenMainActivity.ScreenOffFacilotab(context);
            }



        }catch(Exception e){
            GestionLog.logError("error onReceiven BroadcastRecever : " + e.getCause());
        }

    }
}
