/*
 * Moves a package list, stored as a ';'-separated text file in the account's folder, into the
 * application database on a background thread. The constructor starts the migration at once. The
 * thread calls transition, which adds one shown StructApplication per package to the
 * ApplicationBdd. On success it deletes the text file and calls the onFinish listener. A missing
 * file counts as success.
 */
package com.bratator.utils.Application;

import android.content.Context;

import com.bratator.FacilotabS.util.InfosSynchros.GestionInfosSynchros;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.regex.Pattern;

public class TransitionTextToBdd {
	private final static String separatorDataFile = ";";
	
	private StructAccount accountCurrent;
	private ApplicationBdd applicationBdd;
	private Context context;
	private OnEventTransition onEventTransition;
	private MigrateDatasApps migrateDatasApps;
	
	public interface OnEventTransition {
		public void onFinish();
	}
	
	public TransitionTextToBdd(Context context, StructAccount accountCurrent, ApplicationBdd applicationBddBdd, 
			OnEventTransition onEventTransition) {
		
		this.context = context;
		this.accountCurrent = accountCurrent;
		this.applicationBdd = applicationBddBdd;
		this.onEventTransition = onEventTransition;
		
		// The listener must be ready before construction; onFinish runs on the worker thread, not
		// the caller's.
		migrateDatas();
	}
	
	/**
	 * transition des apps en textes vers la bdd
	 */
	public boolean transition() {
		boolean isOk = false;
		try {
			File aFile = null;
			// lit la liste des packages séparés par ';'
			String path = ManageDisk.getPathFile(context, "defaultGames.txt", accountCurrent.getMailNorm() + GestionInfosSynchros.SLASH, ManageDisk.TFolder.tfDefault);
			aFile = new File(path);
			
			if (aFile.exists()) {
				String file = FileHelper.getDatasFile(aFile, context);
				// Pattern.quote makes the separator literal. An empty file splits into one empty
				// package name, which is still added.
				String[] apps = file.split(Pattern.quote(separatorDataFile));
				for (String s : apps) {
					StructApplication app = new StructApplication();
					app.setPackageName(s);
					app.setIsShow(true);
					applicationBdd.addApplication(app);
				}
			}
			
			isOk = true;
		} catch (Exception e) {
			GestionLog.logError("error TransitionTextToBdd.transition : " + e.getMessage());
			isOk = false;
		}
		
		return isOk;
	}
	
	/**
	 * mise à jour des ancienne donnée
	 */
	public void migrateDatas() {
		// Prevents a second thread from starting while one is running; onPostExecute clears the
		// field when the thread finishes.
		if (migrateDatasApps == null) {
			migrateDatasApps = new MigrateDatasApps();
			migrateDatasApps.start();
		}
	}
	
	private class MigrateDatasApps extends Thread {
		
		@Override
		public void run() {
			try {
				onPostExecute(doInBackground());
			} catch (Exception e) {
				GestionLog.logError("error TransitionTextToBdd.MigrateDatasApps.run : " + e.getMessage());
			}
		}
		
		protected Boolean doInBackground(final String... args) {
			boolean isOk = false;
			try {
				isOk = transition();
			} catch (Exception e) {
				GestionLog.logError("Error MigrateDatasApps.doInBackground : " + e.getMessage());
				isOk = false;
			}
			
			return isOk;
		}
		
		protected void onPostExecute(Boolean result) {
			// The file is removed only after a successful transition, so a failed run leaves it in
			// place.
			if (result) {
				String path = ManageDisk.getPathFile(context, "defaultGames.txt", accountCurrent.getMailNorm() + GestionInfosSynchros.SLASH, ManageDisk.TFolder.tfDefault);
				File file = new File(path);
				if (file.exists())
					file.delete();
				
				if (onEventTransition != null)
					onEventTransition.onFinish();
			}
			
			migrateDatasApps = null;
		}
	}
	
}
