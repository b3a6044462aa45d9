/*
 * Broadcast receiver that reacts to any broadcast it gets by writing a debug log line tagged with
 * its own class name.
 */
package com.bratator.lanceurFacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccueilAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        log("Alarm received");
    }

    public void log(String content) {
        Log.d(this.getClass().getName(), content);
    }

}
