/*
 * When it receives a broadcast, clears the boot-completed flag that ReceiverBootCompleted sets;
 * any exception is ignored.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratator.utils.SharedInfosPrefs;

public class ReceiverShutdown extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		try { 
			SharedInfosPrefs.setBootCompleted(false, context) ;
		}catch(Exception exception){
		}
	}

}
