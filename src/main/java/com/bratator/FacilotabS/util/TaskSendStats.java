/*
 * Background task that sends stats with the account count via GestionWS.sendStats, throttled by a
 * timestamp kept in SharedInfosPrefs.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.os.AsyncTask;

import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionWS;
import com.bratator.utils.SharedInfosPrefs;

public class TaskSendStats extends AsyncTask{
	private Context ctx = null;
	private int nbAccount = 0;
	
	public TaskSendStats(Context ctx, int nbAccount) {
		this.ctx = ctx;
		this.nbAccount = nbAccount;
	}
	@Override
	protected Object doInBackground(Object... params) {
			
		long timestamp = SharedInfosPrefs.getTimestampStats(ctx);
		// Sends only when more than seven days have passed since the stored timestamp. The
		// timestamp moves only on success, so a failed send is retried on the next run.
		if((GestionDate.getTimeToday() - timestamp) > GestionDate.NB_MILLISECONDE_PER_DAY * 7) {
			//SI la dernière synchro à plus d'une semaine
			if(GestionWS.sendStats(nbAccount, ctx)) {
				SharedInfosPrefs.setTimestampStats(GestionDate.getTimeToday(), ctx);
			}
		}
		
		return null;
	}

}
