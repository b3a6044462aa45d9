/*
 * Reads the intent's action and does nothing else; exceptions are swallowed.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverCmdMails extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			intent.getAction();
		} catch (Exception e) {
		}
	}
}
