/*
 * After a package update, looks up the package read by getAppInfo. If that package is absent or
 * its version code is 10700 or above, stored update info and cached .apk files are removed and
 * SplashScreen is launched with KEY_MY_PACKAGE_REPLACED set. Otherwise an alarm sends this
 * receiver a broadcast 5 s later, so the check runs again.
 */
package com.bratator.FacilotabS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

public class ReceiverMyPackageReplaced extends BroadcastReceiver {

	private static final int ID_ALARM_RESTART = 302 ;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		try {
			StructApplication structApplication = ManagerPackageInfo.getAppInfo(context, "com.bratator.facilotabsettings");
			if(structApplication == null || structApplication.getVersionCode() >= 10700) {
				removeInfosMaj(context);
				HashMap<String, String> hashMap = new HashMap<String, String>() ;
				hashMap.put("KEY_MY_PACKAGE_REPLACED", "1") ;
				ManagerPackageInfo.launchClass("com.bratator.FacilotabS.SplashScreen", "com.bratator.FacilotabS.market", context, hashMap, null);
			} else {
				startAlarmRestart(context);
			}
		} catch (Exception e) {
			GestionLog.logError("ReceiverMyPackageReplaced.onReceive : "+e.getMessage());
		}
			
	}

	private void removeInfosMaj(Context context) {

		try {
			File f = ManageDisk.getFile(context, null, null, ManageDisk.TFolder.tfCache);
			SharedInfosPrefs.removeData("INFO_MAJ", context) ;

			// Only names ending in .apk, in any letter case, are listed and deleted.
			File[] files = f.listFiles(new FilterApkFile()) ;
			for (File file : files) {
				file.delete() ;
			}

		} catch (Exception e) {
			GestionLog.logError("ReceiverMyPackageReplaced.removeInfosMaj : "+e.getMessage());
		}	
	}

	private void startAlarmRestart(Context context) {

		AlarmManager		mgr = null;
		PendingIntent		pi = null;

		mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		Intent		it = new Intent(context, ReceiverMyPackageReplaced.class);
		// Cancels any alarm already set with this request code and the intent without a category.
		pi = PendingIntent.getBroadcast(context, ID_ALARM_RESTART, it, PendingIntent.FLAG_IMMUTABLE);

		if (pi != null){
			mgr.cancel(pi);
		}

		// The category changes the intent's identity for PendingIntent matching, so this
		// PendingIntent is distinct from the cancelled one. FLAG_UPDATE_CURRENT refreshes it if it
		// already exists.
		it.addCategory(Integer.toString(ID_ALARM_RESTART));
		pi = PendingIntent.getBroadcast(context, ID_ALARM_RESTART, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Fires 5000 ms after the time from GestionDate.getTimeToday(), waking the device if
		// needed.
		mgr.set(AlarmManager.RTC_WAKEUP, GestionDate.getTimeToday() + 5000, pi);
	}

	private class FilterApkFile implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name)
		{
			return (name.toLowerCase().endsWith(".apk"));
		}
	}
}
