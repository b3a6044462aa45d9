package com.bratator.FacilotabS.util;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.OverlayService;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.GestionXmlInfosMail;
import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.NewsUpdate.NewsUpdateBdd;
import com.bratator.FacilotabS.util.NewsUpdate.StructNewsUpdate;
import com.bratator.utils.Application.GestionLoadSuggestApp;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.Application.Visio.ManageVisioInfos;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.FireBase.ManagerCrashlytics;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Notification.ManagerNotification;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

@SuppressWarnings("JavaDoc")
public class StructFacilotab implements FileManager.InterfaceFileManager
{
	protected static final String KEY_AUTHORIZATION_CGU = "KEY_AUTHORIZATION_CGU";
	private static final String KEY_INFO_MAJ_CGU = "KEY_INFO_MAJ_CGU";

	private BaseSplitActivity activityApp;
	private Context contextApp;
	private ControlInAppBilling controlInAppBilling;
	private ThreadControlUpdateCGU threadControlUpdateCGU;
	private ControleInstallation controleInstallation;
	private boolean isFirstLoad;
	private StructAccount accountCurrent;
	private StructPartner partner;
	private List<StructApplication> listApplications;
	private LoadListApplications loadListApps;
	private ManageLicence manageLicence;
	private RRestartLoadListApplication rRestartLoadListApplication;
	private Handler handler;
	private ManagerNotification managerNotification;
	private ManagerInterface miActivity;
	private ManageVisioInfos mvi;
	private DownloadInfosMails downloadInfosMails;
	private Map<String, List<StructInfosMail>> listImaps;
	private Map<String, List<StructInfosMail>> listSmtps;
	private ThreadReloadConfig threadReloadConfig;
	private NewsUpdateBdd newUpdateBdd;
    private ManagerAnalytics managerAnalytics;

    public ManageVisioInfos getMvi() {
        return mvi;
    }

    public ManagerAnalytics getManagerAnalytics() {
        return managerAnalytics;
    }

    private enum TReason
	{
		trNull,
		trAddAccount;
	}

	public interface OnConfigPartner {
		void onFinish(boolean isChange);
		void onError(GestionXmlPartner.TStatusPartner tpResult);
	}

	public interface EventCGU{
		void OnUpdate(boolean updateOk);
	}

	public boolean isAcceptedCGU(EventCGU eventCGU)
	{
		boolean autorisationCGU = isAcceptedCGU(eventCGU, contextApp);
		// The background check starts only once acceptance is stored, no check is already running
		// and a listener is given.
		if(autorisationCGU && threadControlUpdateCGU == null && eventCGU != null){
			threadControlUpdateCGU = new ThreadControlUpdateCGU(eventCGU);
			threadControlUpdateCGU.start();
		}
		return autorisationCGU;
	}

	public static boolean isAcceptedCGU(EventCGU eventCGU, Context context)
	{
		return SharedInfosPrefs.getDataBoolean(KEY_AUTHORIZATION_CGU, context, false);
	}

	/**
	 * Refusing does nothing: an earlier acceptance is kept, not revoked.
	 */
	public void setAcceptedCGU(boolean accept, int version)
	{
		if(accept)
		{
			SharedInfosPrefs.setDataBoolean(KEY_AUTHORIZATION_CGU, true, contextApp);
			saveInfoCGU(version);
		}
	}

	public void setAcceptedCollectStats(boolean acceptCollect)
	{
		// Both collectors are switched together, and only when Crashlytics exists, so analytics
		// and crash reporting never diverge.
		if(managerAnalytics != null && ManagerCrashlytics.existInstance()){
			managerAnalytics.setEnabledAnalytics(acceptCollect);
			managerAnalytics.changeAccount(getAccountCurrent(), this);
			ManagerCrashlytics.setEnabledCrashlytics(acceptCollect, contextApp);
		}
	}

	private void saveInfoCGU(int version)
	{
		// Saves "<versionCode>|<version>", for example "42|3", read back by controlUpdateCGU.
		SharedInfosPrefs.setData(KEY_INFO_MAJ_CGU, ManagerPackageInfo.getVersionCode(contextApp,
				"com.bratator.FacilotabS.market") + "|" + version, contextApp, true);
	}

	private String getInfoCGU()
	{
		return SharedInfosPrefs.getData(KEY_INFO_MAJ_CGU, contextApp, null, true);
	}

	public static void setForceHome(boolean isVisible, Context context){
		try{
			Intent itHome = new Intent(context, OverlayService.class);
			itHome.setAction(context.getString(R.string.CMD_HOME_ACCESS));
			itHome.putExtra(context.getString(R.string.DATA_HOME_FORCE_SHOW), isVisible);
			context.startService(itHome);
		}catch (Exception e){
			GestionLog.logError("error StructFacilotab.setForceHome : " + e.getMessage());
		}
	}

	public ControlInAppBilling getControlInAppBilling() {
		return controlInAppBilling;
	}

	private class ThreadControlUpdateCGU extends Thread{
		private final EventCGU event;

		public ThreadControlUpdateCGU(EventCGU eventCGU){
			this.event = eventCGU;
		}

		@Override
		public void run() {
			try{
				if(this.event != null && GestionConnectivity.isConnected(contextApp, true)){
					sendUpdate(controlUpdateCGU());
				}
			}catch (Exception e){
				GestionLog.logError("StructFacilotab.ThreadControlUpdateCGU.run: " + e.getMessage());
			}

			// Clearing the field lets isAcceptedCGU start a new check on a later call; only one
			// check runs at a time.
			threadControlUpdateCGU = null;
			interrupt();
		}

		private boolean controlUpdateCGU() throws Exception{
			final String infoCGU = getInfoCGU();
			boolean updateCGU = false;
			if(infoCGU != null){
				// The stored value is "<versionCode>|<cguVersion>", as written by saveInfoCGU; a
				// value without a separator would make tabData[1] throw, which run() catches and
				// logs, so no update is reported.
				final String[] tabData = infoCGU.split(Pattern.quote("|"));
				// When either part is not a number, the record is rebuilt from the CGU version
				// published on the web instead of asking the user again.
				if (!GestionString.tryStrToInt(tabData[0]) || !GestionString.tryStrToInt(tabData[1]))
				{
					final int versionCGU = GestionWS.getVersionCGUWeb(contextApp);
					saveInfoCGU(versionCGU);
				}else{
					final int versionCodeLaunch = Integer.parseInt(tabData[0]);
					final int versionCGULaunch = Integer.parseInt(tabData[1]);
					final int versionCodeCurrent = ManagerPackageInfo.getVersionCode(contextApp, "com.bratator.FacilotabS.market");
					// The web version is only checked after the app version code changed since the
					// last save; while it is unchanged no request is made and false is returned.
					if(versionCodeLaunch != versionCodeCurrent)
					{
						// A newer web CGU means acceptance must be asked again; otherwise the
						// record is stamped with the current version code and the known CGU
						// version.
						if(GestionWS.getVersionCGUWeb(contextApp) > versionCGULaunch)
							updateCGU  = true;
						else
							saveInfoCGU(versionCGULaunch);
					}
				}
			}else if(isAcceptedCGU(null)){
				final int versionCGU = GestionWS.getVersionCGUWeb(contextApp);
				saveInfoCGU(versionCGU);
			}
			return updateCGU;
		}

		private void sendUpdate(final boolean update){
			if(update){
				// Acceptance is revoked before the callback runs, so isAcceptedCGU returns false
				// from then on until setAcceptedCGU is called again.
				SharedInfosPrefs.setDataBoolean(KEY_AUTHORIZATION_CGU, false, contextApp);
			}
			// The callback is always delivered through handler, even when no update is needed, so
			// listeners get OnUpdate(false) as well.
			handler.post(new Runnable() {
				@Override
				public void run() {
					event.OnUpdate(update);
				}
			});
		}
	}

	public String getEmailPurchase(){
		String emailPurchase;
		// Demo, temporary or empty-email accounts fall back to the first account known to the
		// Gmail credential, or "" when there is none.
		if(getAccountCurrent().isMailDemo() || getAccountCurrent().isMailTemp() || getAccountCurrent().getEmail().length() == 0){
			GestionApiGmail apiGmail = new GestionApiGmail(activityApp, null);
			final Account[] listAccount = apiGmail.getmCredential().getAllAccounts();
			emailPurchase = listAccount.length > 0 ? listAccount[0].name : "";
		}else{
			emailPurchase = getAccountCurrent().getEmail();
		}
		return emailPurchase;
	}

	private class RControlPurchase implements Runnable
	{
		@Override
		public void run()
		{
            controlPurchases();
		}
	}

	public void controlPurchases(){
        // While an in-app purchase is running, the check is retried every 5 seconds; licences are
        // reloaded only after it ends.
        if(getControlInAppBilling().isCurrentPurchase()){
            handler.postDelayed(new RControlPurchase(), 5000);//contrôle que les achats in appli ne sont plus utilisé puis recontrole les licences
        }else{
			getControlInAppBilling().loadListPurchases(new OnEventPurchase(manageLicence != null && !manageLicence.activLicenceActivation()));
        }
    }

	private void refreshViewCurrent()
	{
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				try{
					if(miActivity != null)
						miActivity.refreshViewCurrent(false);	
				}catch (Exception e){
					GestionLog.logError("StructFacilotab.refreshViewCurrent : " + e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	public ManagerNotification getManagerNotification(){
		return managerNotification;
	}

	public boolean loadListNewsUpdate(List<StructNewsUpdate> listNewsUpdate, boolean onlyNoSeen) {
		// True only when the database exists, the read succeeds and at least one entry was added
		// to the caller's list.
		return newUpdateBdd != null && newUpdateBdd.getListNewsUpdate(listNewsUpdate, onlyNoSeen) && listNewsUpdate.size() > 0;
	}

	public void setNewsUpdateSeen(StructNewsUpdate newsUpdate)
	{
		if(newUpdateBdd != null) newUpdateBdd.updateSeenUpdate(newsUpdate);
	}

	public boolean existNewsUpdate(boolean onlyNoSeen) {
		return newUpdateBdd != null && newUpdateBdd.existNewsUpdate(onlyNoSeen);
	}

	public boolean isCurrentVisitor(){
		// Only temporary-mail accounts can be visitors, and only if the partner is in visitor
		// mode.
		if(accountCurrent != null && accountCurrent.isMailTemp()){
			StructPartner partner = getPartner();
			return partner != null && partner.isModeVisitor();
		}
		return false;
	}

	public void closeFacilotab(){
	}

	// Waits until every partner application is installed, then reloads the application list and finishes the configuration
	private class ControleInstallation implements Runnable
	{
		boolean listAppsIsReload = false;
		private String currentPackage = null;
		private OnConfigPartner onConfigPartner;
		boolean isNewCode;

		public ControleInstallation(OnConfigPartner onConfigPartner, boolean isNewCode){
			this.onConfigPartner = onConfigPartner;
			this.isNewCode = isNewCode;
		}

		@Override
		public void run() {
			try{
				List<StructApplication> listAppsInstall = getPartner().getListAppsInstall();
				if(listAppsInstall != null && listAppsInstall.size() > 0){
					Iterator<StructApplication> iterator = listAppsInstall.iterator();
					while(iterator.hasNext()){
						StructApplication application = iterator.next();
						// Stops at the first missing partner app, launches its install only once
						// per package, then polls again 500 ms later until it is installed.
						if(!ManagerPackageInfo.isPackageInstalled(contextApp, application.getPackageName())){
							if(currentPackage == null || !currentPackage.equals(application.getPackageName())){
								currentPackage = application.getPackageName();
								StructFacilotab.launchInstallApkFile(application, contextApp);
							}
							handler.postDelayed(this, 500);
							return;
						}
					}
				}

				// Once all apps are present, the application list is reloaded a single time, then
				// polled every 500 ms until it is no longer empty.
				if(!listAppsIsReload){
					loadListApplication();
					listAppsIsReload = true;
					handler.postDelayed(this, 500);
				}else if(getListApplications().size() == 0){
					handler.postDelayed(this, 500);
				}else{
					prepareInfosPartnerDefault(getAccountCurrent(), true, isNewCode);
					// The field is cleared before finishing so that a new installation check can
					// be created afterwards.
					controleInstallation = null;
					sendFinish(true);
					ManagerPackageInfo.launchClass("com.bratator.FacilotabS.SplashScreen", activityApp);
				}
			}catch (Exception e){
				GestionLog.logError("Error StructFacilotab.ControleInstallation.run: " + e.getMessage());
			}
		}

		private void sendFinish(final boolean valid){
			// The callback always runs on the UI thread, through the main activity when there is
			// one, else through the main looper.
			if(onConfigPartner != null){
				if(miActivity != null){
					miActivity.getActivityMain().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onConfigPartner.onFinish(valid);
						}
					});
				}else{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onConfigPartner.onFinish(valid);
						}
					});
				}
			}
		}
	}

	private class LoadListApplications extends Thread
	{
		private List<StructApplication> listAppTmp;

		private void prepareCustomAppInterne(){
			Context contextInterface;
			if(miActivity != null)
				contextInterface = miActivity.getContextInterface();
			else if(activityApp != null)
				contextInterface = activityApp;
			else
				contextInterface = contextApp;

			StructApplication appDocuments = new StructApplication();
			appDocuments.setPackageName("com.bratator.facilotab.files");
			appDocuments.setIcon(ManagerInterface.getDrawableFromAttrId(R.attr.btn_documents_home, contextInterface));
			appDocuments.setInstalled(true);
			appDocuments.setAppName(ManagerInterface.getStringFromId(R.string.documents, contextInterface));
			appDocuments.setSystem(true);
			appDocuments.setIntern(true);
			listAppTmp.add(appDocuments);
		}

		/**
		 * The executor is ignored: the work runs on this thread, started here.
		 */
		public void executeOnExecutor(Executor executor){
			start();
		}

		@Override
		public void run() {
			try{
				onPostExecute(doInBackground());
			}catch (Exception e){
				GestionLog.logWarning("error StructFacilotab.LoadListApplications.run : " + e.getMessage());
			}
		}

		protected Boolean doInBackground(String... params) {
			boolean loadOk = false;
			try{
				listAppTmp = new ArrayList<>();
				loadOk = ManagerPackageInfo.getInstalledApps(listAppTmp, contextApp, true, true, true);
				prepareCustomAppInterne();

				File fileSuggest = ManageDisk.getFile(contextApp, "suggestApps.txt", null, ManageDisk.TFolder.tfCache);
				if(!fileSuggest.exists())
					ManagerPackageInfo.prepareFileFromAssets(contextApp, "suggestApps.txt", fileSuggest.getPath());

				if(fileSuggest.exists()){
					List<StructApplication> listSuggestApps = new GestionLoadSuggestApp(fileSuggest).getListSuggestApps();
					// an empty list means a broken cache file: restore it from the assets
					if(listSuggestApps.size() == 0 && fileSuggest.delete()){
						ManagerPackageInfo.prepareFileFromAssets(contextApp, "suggestApps.txt", fileSuggest.getPath());
						listSuggestApps = new GestionLoadSuggestApp(fileSuggest).getListSuggestApps();
					}

					for(StructApplication suggestApp : listSuggestApps){
						// Suggestions needing a newer SDK than the device are skipped.
						if(suggestApp.getMinSdk() <= Build.VERSION.SDK_INT){
							// An installed app matching a suggestion keeps its own entry but takes
							// the suggestion's name, info and order, so no duplicate is added.
							if(listAppTmp.indexOf(suggestApp) != -1){
								StructApplication appInstalled = listAppTmp.get(listAppTmp.indexOf(suggestApp));
								appInstalled.setInfoApp(suggestApp.getInfoApp());
								appInstalled.setOrdreSuggest(suggestApp.getOrdreSuggest());
								appInstalled.setAppName(suggestApp.getAppName());
								continue;
							}
							if(ManagerPackageInfo.isPackageInstalled(contextApp, suggestApp.getPackageName())){
								suggestApp.setInstalled(true);
								suggestApp.setSystem(true);
								suggestApp.setIcon(ManagerPackageInfo.getIconApp(contextApp, suggestApp.getPackageName()));
							}
							listAppTmp.add(suggestApp);
						}
					}
					// Sorting happens only when a suggestion file exists; otherwise the list keeps
					// its load order.
					Collections.sort(listAppTmp);
				}
			}catch (Exception e){
				GestionLog.logError("Error LoadListApplication.doInBackground : " + e.getMessage());
			}
			return loadOk;
		}

		protected void onPostExecute(final Boolean result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Applications are appended only on success, and on the handler thread, so
					// listApplications is never changed from the loader thread.
					if(result){
						// A successful load cancels the pending restart, which would otherwise
						// interrupt this loader and start a new one.
						handler.removeCallbacks(rRestartLoadListApplication);
						listApplications.addAll(listAppTmp);
						// The first successful load for an account with no email also prepares the
						// data of a new account, once.
						if(isFirstLoad && getAccountCurrent().getEmail().length() == 0){
							isFirstLoad = false;
							addDataNewAccount(getAccountCurrent());
						}
					}
					loadListApps = null;
				}
			});
		}

		protected void onProgressUpdate(String... values) {
		}
	}

	private class RRestartLoadListApplication implements Runnable
	{
		@Override
		public void run() {
			try{
				if(loadListApps != null)
					loadListApps.interrupt();
				loadListApps = null;
				// A new load starts only if nothing has been loaded yet, so a late restart does
				// not add the list twice.
				if(listApplications.size() == 0)
					loadListApplication();
			}catch (Exception e){
				GestionLog.logError("StructFacilotab.RRestartLoadApplication.run : " + e.getMessage());
			}
		}
	}

	private class DownloadInfosMails extends Thread
	{
		Map<String, List<StructInfosMail>> listImapsDl;
		Map<String, List<StructInfosMail>> listSmtpsDl;
		TReason typeReason;

		public DownloadInfosMails(TReason typeReason){
			this.typeReason = typeReason;
		}

		public void executeOnExecutor(Executor executor){
			start();
		}

		@Override
		public void run() {
			try{
				onPostExecute(doInBackground());
			}catch (Exception e){
				GestionLog.logWarning("error StructFacilotab.DownloadInfosMails.run : " + e.getMessage());
			}
		}

		protected boolean doInBackground(String... params) {
			boolean downloadOk = false;
			try{
				String pathFileTmp = ManageDisk.getPathFile(contextApp, "tmp.domaines.xml", null, ManageDisk.TFolder.tfDefault);
				File fileSynchro = new File(GestionXmlInfosMail.getPathFileSynchro(contextApp));
				HashMap<String, File> listFiles;
				// An existing synchro file is uploaded with the request and removed once the
				// download succeeds.
				if(fileSynchro.exists()){
					listFiles = new HashMap<>();
					listFiles.put("connectionsXml", fileSynchro);
				}else{
					listFiles = null;
				}

				boolean downloadFile = GestionWS.downloadFile("https://ws.example/ws/services/infosConnexions.php",
						pathFileTmp, null, listFiles);
				listImapsDl = new HashMap<>();
				listSmtpsDl = new HashMap<>();
				if(downloadFile){
					if(fileSynchro.exists())
						fileSynchro.delete();
					// The downloaded file replaces domaines.xml only after it parses; a parse
					// failure leaves the old file and the old maps in place.
					if(GestionXmlInfosMail.loadDataXmlInfosMail(pathFileTmp, listImapsDl, listSmtpsDl)){
						File fileTmp = new File(pathFileTmp);
						if(fileTmp.exists()){
							downloadOk = fileTmp.renameTo(ManageDisk.getFile(contextApp, "domaines.xml", null, ManageDisk.TFolder.tfDefault));
							if(downloadOk)
								onProgressUpdate();
						}
					}
				}
			}catch (Exception e){
				GestionLog.logError("error DownloadInfosMails.doInBackground : " + e.getMessage());
			}
			return downloadOk;
		}

		protected void onProgressUpdate(String... values) {
			// The shared maps are swapped on the background thread, only after the rename
			// succeeds.
			listImaps = listImapsDl;
			listSmtps = listSmtpsDl;
		}

		protected void onPostExecute(Boolean result) {
			downloadInfosMails = null;
			// The result is not reported if this thread was interrupted, though the field is
			// cleared in every case.
			if(!isInterrupted())
				resultDownloadInfosMails(typeReason, result);
		}
	}

	private class ThreadReloadConfig extends Thread
	{
		private final OnConfigPartner onEventPartner;

		public ThreadReloadConfig(OnConfigPartner onEventPartner){
			this.onEventPartner = onEventPartner;
		}

		@Override
		public void run() {
			try{
				// Reloads the partner configuration synchronously on this thread, then reports
				// success through the UI thread.
				new OnEventPartner(null, false).onFinish(true);
				sendFinish(true);
			}catch (Exception e){
				GestionLog.logError("error StructFacilotab.ThreadReloadConfig : " + e.getMessage());
				e.printStackTrace();
			}
			threadReloadConfig = null;
			interrupt();
		}

		private void sendFinish(final boolean valid){
			if(onEventPartner != null){
				if(miActivity != null){
					miActivity.getActivityMain().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onEventPartner.onFinish(valid);
						}
					});
				}else{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onEventPartner.onFinish(valid);
						}
					});
				}
			}
		}
	}
}
