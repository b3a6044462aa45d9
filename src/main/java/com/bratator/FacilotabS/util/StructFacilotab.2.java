package com.bratator.FacilotabS.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.meteo.GestionMeteo;
import com.bratator.utils.Application.GestionLoadSuggestApp;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionStorage;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.GestionTouch;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SkypeHelper.GestionSkype;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class StructFacilotab implements FileManager.InterfaceFileManager {
	
	private class NoActiveKeyboardFacilotab implements GestionMessage.Function{
		@Override
		public void runFunction() {
			try{
				SharedInfosPrefs.setDataBoolean("KEY_CANCEL_FEYBOARD", true, contextApp);
			}
			catch (Exception e){
				GestionLog.logError("error StructFacilotab.NoActiveKeyboardFacilotab : " + e.getMessage());
			}
		}
	}
	
	public void controlKeyboardFacilotab(boolean showSettingKeyboard){
		if(activityApp == null || contextApp == null)
			return;
		if (ManagerPackageInfo.isPackageInstalled(contextApp, "com.bratator.FacilotabS.market")
			&& !SystemInfos.isDefaultKeyboard(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")
			&& !SharedInfosPrefs.getDataBoolean("KEY_CANCEL_FEYBOARD", contextApp, false)){
			// controle d'acces aux reglages systeme et Facilotab est installe
			if (showSettingKeyboard && isSettingsSystemAccess(contextApp, true))
				// active le clavier
				new ActiveKeyboardFacilotab().runFunction();
			else{
				showMessageActiveKeyboardFacilotab();
			}
		}
		else if(SystemInfos.isDefaultKeyboard(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard"))
			SharedInfosPrefs.setDataBoolean("KEY_CANCEL_FEYBOARD", false, contextApp);
	}
	
	public void resetCancelKeyboardFacilotab(){
		SharedInfosPrefs.setDataBoolean("KEY_CANCEL_FEYBOARD", false, contextApp);
	}
	
	private void showMessageActiveKeyboardFacilotab(){
		Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
		listButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
		listButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
		Map<Integer, GestionMessage.Function> listFuntions = new HashMap<Integer, GestionMessage.Function>();
		listFuntions.put(R.string.BTN_POS_RIGHT, new ActiveKeyboardFacilotab());
		listFuntions.put(R.string.BTN_POS_LEFT, new NoActiveKeyboardFacilotab());
		showMessage(null, 
				contextApp.getString(R.string.msg_install_default_keyboard), listButtons, listFuntions, true, false); 
	}
	
	private GestionMeteo gestionMeteo;
	public GestionMeteo getGestionMeteo(){
		try{
			if (gestionMeteo == null){
				gestionMeteo = new GestionMeteo(contextApp, null, getAccountCurrent());
			}
		}
		catch (Exception e){
			GestionLog.logError("Error StructFacilotab create gestionmeteo: " + e.getMessage());
		}
		return gestionMeteo;
	}
	
	private ManageLicence manageLicence;
	public ManageLicence getManageLicence(){
		return manageLicence;
	}

	public void launchWriteCodeActivation(){
		launchWriteCodeActivation(true);
	}
	
	public void launchWriteCodeActivation(boolean controlInternet){
		try{
			Intent i = new Intent();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("com.bratator.facilotabsettings.launch_activation", true);
			i.putExtra("com.bratator.facilotabsettings.control_internet", controlInternet);
			i.setComponent(new ComponentName("com.bratator.FacilotabS.market", "com.bratator.facilotabsettings.ActivationActivity"));
			contextApp.startActivity(i);
		}
		catch (Exception e){
			GestionLog.logError("Error StructFacilotab.launchWriteCodeActivation.onTouch: " + e.getMessage());
		}
	}
	
	private void showMessageLicenceLimite(int nbMaxCompte){
		Locale langLastAccount = LanguageManager.getLocalFromLocalStr(getAccountCurrent().getLangFacilotab());
		String format1 = contextApp.getString(R.string.msg_info_limite_licence); 
		showMessageNeedLicence(ManagerInterface.getFormatString(langLastAccount, format1, nbMaxCompte));
	}
	
	public void showMessageNeedLicenceProAccount(){
		showMessageNeedLicence(contextApp.getString(R.string.msg_info_limite_licence_account));
	}
	
	public void showMessageNeedLicencePrintAccount(){
		Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
		listButtons.put(R.string.BTN_POS_CENTER, R.string.btn_show_printer_product);
		Map<Integer, GestionMessage.Function> listFuntions = new HashMap<Integer, GestionMessage.Function>();
		listFuntions.put(R.string.BTN_POS_CENTER, new ShowPrintParams());
		showMessage(null,
				contextApp.getString(R.string.msg_info_print_licence), listButtons, listFuntions, false, false);
	}
	
	private void showMessageNeedLicence(String libMessage){
		Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
		listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
		Map<Integer, GestionMessage.Function> listFuntions = new HashMap<Integer, GestionMessage.Function>();
		showMessage(null, libMessage, 
				listButtons, listFuntions, false, false);
	}

	/* Gestion technique StructFacilotab */
	private BaseSplitActivity activityApp;
	private Context contextApp;
	private Map<String, List<StructInfosMail>> listImaps, listSmtps;
	private List<StructAccount> listAccounts;
	private FacilotabBdd bddFacilotab;
	private List<StructApplication> listApplications, listApplicationsNews;
	private GestionStorage gs;
	private GestionTouch gestionTouch;
	private LanguageManager lm;
	private LoadListApplications loadListApps;

	private StructAccount accountCurrent;

	private Handler handler;
	private RRestartLoadListApplication rRestartLoadListApplication;
	private Runnable rRestartAddAppIfNeed;

	// les interfaces de gestion
	private ManagerInterface miGlobal, miActivity;
	
	private StructAccount getAccountDefault() {
		StructAccount account = null;
		// test s'il n'existe qu'un seul compte en dehors du compte mail demo
		if (getNbAccount(true) == 1) {
			Iterator<StructAccount> iter = listAccounts.iterator();
			StructAccount currentAccount = null;
			while (iter.hasNext()) {
				currentAccount = (StructAccount) iter.next();
				if (!currentAccount.isMailDemo()){
					if (!currentAccount.getParams().isMultiAccount()){
						account = currentAccount;
						account.setIsDefaultMail(true);
						bddFacilotab.updateNewAccountDefault(account.getIdAccount());
					}
					break;
				}
			}
		}
		if (account == null){
			account = new StructAccount(contextApp, bddFacilotab, "", "");
			account.getParams().getParamsPerso().setHighContrast(ManagerInterface.getThemeSave(contextApp) == GestionTheme.TTheme.ttHighContrast);
			account.getParams().getParamsPerso().settThemeApp(getValidThemeUser(ManagerInterface.getThemeSave(contextApp)));
			if (account.getParams().getParamsPerso().gettThemeApp().isModeContraste())
				account.getParams().getParamsPerso().setTypeFondEcran(4);
			// si un compte est déjà ouvert, conserve sa police pour la nouvelle instance
			if (accountCurrent != null)
				account.getParams().getParamsPerso().setPolice(accountCurrent.getParams().getParamsPerso().getPolice());
			if (lm != null){
				account.setLangFacilotab(lm.getValidLanguageTablet());
				account.setLang(account.getLangFacilotab());
			}
		}
		return account;
	}

	public GestionTouch getGestionTouch() {
		return gestionTouch;
	}

	public void setGestionTouch(GestionTouch gestionTouch) {
		this.gestionTouch = gestionTouch;
	}
	
	public void activeConexionUSB(){
		gs.activeConnexionDevicesUSB();
	}
	
	public void deactiveConexionUSB(){
		gs.deactiveConnexionDevicesUSB();
	}	

	@Override
	public GestionStorage getGs() {
		return gs;
	}
	
	@Override
	public boolean existDevices() {
		return gs.existeDevice();
	}

	public boolean isPathOnSdcard(String pathTest){
		return gs.isPathOnSdcard(pathTest);
	}
	
	@Override
	public List<FileManager> getListDevices() {
		return gs.getListDevice();
	}
	
	/****************************** GESTION PARTNER *****************************************/
	
	public interface OnConfigPartner {
		void onError(GestionXmlPartner.TStatusPartner errorCode);
		void onFinish(boolean isNewFile);
	}
	
	private GestionXmlPartner gestionXmlPartner;
	private StructPartner partner;
	
	private ThreadReloadConfig threadReloadConfig;
	
	public void reloadPartner(){
		partner = null;
		if (listDefaultFacilotabFcts != null)
			listDefaultFacilotabFcts.clear();
		listDefaultFacilotabFcts = null;
		gestionXmlPartner = null;
		getPartner();
	}
	
	public StructPartner getPartner(){
		try{
			if (gestionXmlPartner == null){
				gestionXmlPartner = new GestionXmlPartner(contextApp);
			}
			if (partner == null || gestionXmlPartner.isNeedReloadPartner()){
				// nouveau chargement necessaire ou mise a jour du partner
				partner = new StructPartner();
				if (!gestionXmlPartner.getPartner(partner, new OnEventPartner(null, true))){
					partner = null;
				}
			}
		}
		catch (Exception e) {
			partner = null;
		}
		return partner;
	}
	
	public void loadPartner(OnConfigPartner onConfig, String codePartenaire, StructPartner partenaire){
		gestionXmlPartner.getPartnerInternet(partenaire, new OnEventPartner(onConfig, true),
			ManagerPackageInfo.getVersionName(contextApp,  "com.bratator.FacilotabS.market") , codePartenaire, getAccountCurrent().getLangFacilotab());
	}

	public void controlUpdatePartner(OnConfigPartner onConfig){
		controlUpdatePartner(onConfig, true);
	}

	public void controlUpdatePartner(OnConfigPartner onConfig, boolean reloadForce){
		if (threadReloadConfig != null && !reloadForce){
			// thread deja en cours d'execution on sort immediatement
			return;
		}
		StructPartner tempPartner = getPartner();
		if (!reloadForce && tempPartner != null &&
			tempPartner.getForceConfig() == StructPartner.TForceConfig.tfcReplace){
			// lance la recherche pour voir si de nouvelles existe et les active
			threadReloadConfig = new ThreadReloadConfig(onConfig);
			threadReloadConfig.start();
		}
		else if (reloadForce){
			gestionXmlPartner.controlReloadPartner(true, new OnEventPartner(onConfig, false), getAccountCurrent().getLangFacilotab());
		}
	}

	public void setManagerInterfaceGlobal(ManagerInterface miGlobal) {
		if (this.miGlobal != miGlobal){
			this.miGlobal = miGlobal;
			reloadBackGround(getAccountCurrent());
		}
	}

	public void setManagerInterfaceActivity(ManagerInterface miActivity) {
		if (this.miActivity != miActivity){
			this.miActivity = miActivity;
			if (miActivity != null) {
				if (miActivity.getActivityMain() != null)
					getLanguageManager().setContext(this.miActivity.getActivityMain());
				this.miActivity.sendInfoChangeLanguage();
			}
		}
	}

	private List<StructShortcut> listDefaultFacilotabFcts;
	public List<StructShortcut> getListDefaultFacilotabFcts(){
		if (listDefaultFacilotabFcts == null) {
			listDefaultFacilotabFcts = new ArrayList<StructShortcut>();

			StructShortcut tempFunction = new StructShortcut();
			tempFunction.setOrdre(-2);
			tempFunction.setLibelle(contextApp.getString(R.string.documents));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsBrowserFolderF);
			listDefaultFacilotabFcts.add(tempFunction);
			
			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-3);
			tempFunction.setLibelle(contextApp.getString(R.string.btn_accueil_ephemeris));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsEphemeris);
			listDefaultFacilotabFcts.add(tempFunction);

			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-4);
			tempFunction.setLibelle(contextApp.getString(R.string.txt_btn_home_information));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsInformationF);
			listDefaultFacilotabFcts.add(tempFunction);
			
			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-5);
			tempFunction.setLibelle(contextApp.getString(R.string.txt_btn_home_contact));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsContactsF);
			listDefaultFacilotabFcts.add(tempFunction);
			
			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-6);
			tempFunction.setLibelle(contextApp.getString(R.string.btn_accueil_agenda));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsAgendaF);
			listDefaultFacilotabFcts.add(tempFunction);

			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-7);
			tempFunction.setLibelle(contextApp.getString(R.string.internet));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsWebF);
			listDefaultFacilotabFcts.add(tempFunction);

			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-8);
			tempFunction.setLibelle(contextApp.getString(R.string.application));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsAppsF);
			listDefaultFacilotabFcts.add(tempFunction);

			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-9);
			tempFunction.setLibelle(contextApp.getString(R.string.jeux));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsGamesF);
			listDefaultFacilotabFcts.add(tempFunction);
			
			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-10);
			tempFunction.setLibelle(contextApp.getString(R.string.galery));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsGaleryF);
			listDefaultFacilotabFcts.add(tempFunction);
			
			tempFunction = new StructShortcut();
			tempFunction.setOrdre(-11);
			tempFunction.setLibelle(contextApp.getString(R.string.message));
			tempFunction.setTypeShortcut(StructShortcut.TShortcut.tsMessageF);
			listDefaultFacilotabFcts.add(tempFunction);

			// ajoute les boutons du partner si existant
			StructShortcut shortcut;
			if (getPartner() != null && getPartner().getListShortcut() != null && getPartner().getListShortcut().size() > 0){
				int ordre = 0;
				for(Iterator<StructShortcut> iterator = getPartner().getListShortcut().iterator(); iterator.hasNext();){
					// l'ajoute si son chemin/types n'existe pas déjà dans la listes
					shortcut = new StructShortcut(iterator.next());
					if (listDefaultFacilotabFcts.indexOf(shortcut) == -1){
						shortcut.setOrdre(++ordre);
						listDefaultFacilotabFcts.add(shortcut);
					}
				}
			}
			// définit l'ordre final des boutons par défault
			Collections.sort(listDefaultFacilotabFcts);
		}
		return listDefaultFacilotabFcts;
	}

	private GestionSkype gestionSkype;
	public GestionSkype getGestionSkype() {
		return gestionSkype;
	}

	private class OnDownloadSuggestApp implements OnDownload{
		@Override
		public void onDownloaded(boolean success, String pathLocalDownload) {
			if (success && pathLocalDownload != null) {
				try {
					File file = new File(pathLocalDownload);
					// ne remplace le fichier en cache que si le fichier téléchargé contient des suggestions
					if (new GestionLoadSuggestApp(new File(pathLocalDownload)).getListSuggestApps().size() > 0){
						file.renameTo(ManageDisk.getFile(contextApp, "suggestApps.txt", null, ManageDisk.TFolder.tfCache));
					}
				}
				catch (Exception e) {
					GestionLog.logError("error StructFacilotab.OnDownloadSuggestApp.onDownloaded : " + e.getMessage());
				}
			}
		}
	}
	
	private String getFileSuggestDL(){
		String resultFile = "suggestApps.txt";
		try{
			// construit le filename en fonction langue tablet / partenaire
			if (getPartner() != null && getPartner().getCode().length() > 0) {
				resultFile = getPartner().getCode() + ".txt";
			}
			Locale localTemp;
			if (getAccountCurrent() != null){
				localTemp = new Locale(getAccountCurrent().getLangFacilotab());
			}
			else
				localTemp = LanguageManager.getSystemLocal();
			if (!localTemp.getLanguage().equals("fr"))
				resultFile = localTemp.getLanguage() + "_" + resultFile;
		}
		catch (Exception e){
			GestionLog.logError("error StructFacilotab.getFileSuggestDL : " + e.getMessage());
		}
		return resultFile;
	}
	
	public void loadListApplication(){
		if (loadListApps == null) {
			// télécharge les suggestion application en fonction du language tablet
			new DownloadFile("https://files.example/pub/docs/" + getFileSuggestDL(),
				// fichier par défaut si le fichier n'est pas dispo
				"https://files.example/pub/docs/suggestApps.txt",
				ManageDisk.getPathFile(contextApp, "/tmp_" + "suggestApps.txt", null, ManageDisk.TFolder.tfCache),
				new OnDownloadSuggestApp())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			listApplications.clear();
			loadListApps = new LoadListApplications();
			loadListApps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// relance si necessaire le controle de chargement
			handler.postDelayed(rRestartLoadListApplication, 30000);
		}
	}
	
	public boolean existApplicationsNews(){
		String applicationsNews = SharedInfosPrefs.getData("apps_added", contextApp, null);
		return applicationsNews != null && applicationsNews.length() > 0;
	}
	
	public List<StructApplication> getListApplicationsNews(){
		return listApplicationsNews;
	}
	
	public void clearDatasNewsApps(){
		SharedInfosPrefs.setData("apps_added", "", contextApp);
	}

	public interface OnLoadAppsNew {
		void onFinishLoaded(boolean success);
	}
	
	public void prepareListNewsApps(OnLoadAppsNew loadApp){
		new LoadNewsApps(loadApp).start();
	}
	
	public void addNewAppIfExist(){
		// si new app existe
		String applicationsNews;
		try{
			if (listApplications.size() > 0){
				applicationsNews = SharedInfosPrefs.getData("apps_added", contextApp, null);
				if (applicationsNews != null && applicationsNews.length() > 0){
					StructApplication tempApplication;
					for (String packageName : applicationsNews.split(Pattern.quote("|"))) {
						if (packageName.length() > 0 && !packageName.equals("null") && !packageName.equals("jp.co.canon.bsd.ad.pixmaprint")){
							tempApplication = new StructApplication();
							tempApplication.setPackageName(packageName);
							if ((listApplications.indexOf(tempApplication) == -1) &&
								!ManagerPackageInfo.isAppMasked(tempApplication.getPackageName())){
								tempApplication = ManagerPackageInfo.getAppInfo(contextApp, packageName);
							    if (tempApplication != null){
							    	if (!tempApplication.isSystem()){
							    		listApplications.add(tempApplication);
							    		Collections.sort(listApplications);
							    	}
							    }
							    // l'application n'est pas encore visible mais elle est installée, on relance plus tard
							    else if (ManagerPackageInfo.isPackageInstalled(contextApp, packageName)){
							    	handler.removeCallbacks(rRestartAddAppIfNeed);
							    	handler.postDelayed(rRestartAddAppIfNeed, 2000);
							    	return;
								}
							}
						}
					}
				}
			}
			else{
				loadListApplication();
				// relance si necessaire le controle de chargement
				handler.removeCallbacks(rRestartAddAppIfNeed);
				handler.postDelayed(rRestartAddAppIfNeed, 2000);
			}
		}
		catch (Exception e){
			GestionLog.logError("error StructFacilotab.addNewAppIfExist : " + e.getMessage());
		}
	}
	
	public Map<String, List<StructInfosMail>> getListImaps(){
		return listImaps;
	}
	
	public Map<String, List<StructInfosMail>> getListSmtps(){
		return listSmtps;
	}

}
