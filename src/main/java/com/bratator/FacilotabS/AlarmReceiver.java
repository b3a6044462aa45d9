/*
 * Handles alarms whose intent categories hold an alarm ID written as decimal text. The slideshow
 * alarm may write action code "5" to action.txt and launch the market package, while the core
 * alarm passes control to BroadcastReceverForCore.activeWakeup to wake the screen briefly.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

public class AlarmReceiver extends BroadcastReceiver {
	public static final int ID_ALARM_DIAPO = 20170905; 
	public static final int ID_ALARM_CORE = 20190322;
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			for (String action : intent.getCategories()) {
				if (action.equals(String.valueOf(ID_ALARM_DIAPO))){

					PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
					boolean isScrenOn = powerManager.isInteractive();

					// Needs the intern flag or a dark screen, and more than one minute since the
					// stored interaction time; e.g. last interaction 10:00:00 and now 10:00:45
					// gives 45000 ms, which is not over 60000, so nothing happens.
					if ((
							SharedInfosPrefs.isIntern(context) || !isScrenOn)
						&&
							GestionDate.getTimeToday()- SharedInfosPrefs.getDataLong("interaction_facilotab",context)>GestionDate.NB_MILLISECONDE_PER_MINUTE
							){

						FileHelper.setDataFile(ManageDisk.getPathFile(context, "action.txt", null, ManageDisk.TFolder.tfDefault), "5",context);
						ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", context);
					}
					// Stops at the first slideshow match, so no later category in the same intent
					// is examined.
					return;

				} else if (action.equals(String.valueOf(ID_ALARM_CORE))){
					BroadcastReceverForCore.activeWakeup(context);
				}
			}

		} catch (Exception e) {
			GestionLog.logError("AlarmReceiver.onReceive : " + e.getMessage());
		}
	}
}
