/*
 * Marks a clean shutdown on any broadcast it receives by clearing the shared_bool flag and setting
 * clean_shutdown to true, both committed synchronously. Accueil.onCreate reads clean_shutdown on
 * the next start, keeps the start-level file and then resets the flag.
 */
package com.bratator.lanceurFacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bratator.FacilotabS.R;

public class AccueilBroadCastService extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.shared_bool), Context.MODE_PRIVATE).edit();
            editor.putBoolean(context.getString(R.string.shared_bool), false);
            editor.commit();
            editor = context.getSharedPreferences(context.getString(R.string.clean_shutdown), Context.MODE_PRIVATE).edit();
            editor.putBoolean(context.getString(R.string.clean_shutdown), true);
            editor.commit();
        } catch (Exception e) {
            Accueil.appendLog("AccueilBroadCastService - catch !!!! " + e.getMessage());
        }
    }
}
