/*
 * Runs an Android background service that starts a ThreadSecurity worker and reacts to its
 * callbacks by showing alert dialogs and relaunching apps. onCreate builds the package exclusion
 * list and starts the worker. onStartCommand turns the intent's action name into a resource id to
 * switch the block-tab control on or off, and restarts the worker if it is gone. Callbacks arrive
 * on the worker thread and are posted through one Handler, so dialogs and launches happen on the
 * thread that created the service. The dialog buttons share one msgSecurity dialog slot and write
 * a per-account long flag (-1, 0, 1, 2 or 3) in SharedInfosPrefs.
 */
package com.bratator.FacilotabS;

import static com.bratator.FacilotabS.util.ThreadSecurity.getFlagSecure;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.ThreadSecurity;
import com.bratator.FacilotabS.util.ThreadSecurity.OnEventSecurity;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionMessage.Function;
import com.bratator.utils.ManageException.ExceptionHandlerServiceGlobal;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerPermission;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class ServiceSecurity extends Service
{
	public static final String FLAG_KEY_MAIL_BOX            = "keyMailbox";
	public static final String FLAG_SCREEN_ON            	= "isScreenOn";
	public static final String FLAG_RESTART_THEME           = "restart_theme";

	/**
	 * Built once in onCreate. The same instance is handed to every ThreadSecurity and to
	 * getPreviousPackageRunning.
	 */
	private List<String> listExcluded = null;
	private Context ctx = null;
	private Handler handler;
	/**
	 * Null until activeThreadSecurity runs, and set back to null by desactiveThreadSecurity;
	 * onStartCommand treats null as "restart needed".
	 */
	private ThreadSecurity threadSecurity = null;
	/**
	 * Holds the one dialog this service shows. showMsgSecuritySettings dismisses the previous one
	 * before storing a new one, so there is never more than one.
	 */
	private Dialog msgSecurity = null;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// mBinder is declared below but is a field initializer, so it is already set when the
		// system calls onBind.
		return mBinder;
	}

	private final IBinder mBinder = new MyBinder();

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		/*
		 * Gestion globale des exceptions non capturées du service
		 */ 
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerServiceGlobal(this, "ServiceSecurity.txt"));
		
		try{
			ctx = getBaseContext();
			// The no-argument Handler binds to the looper of the thread running onCreate. Every
			// runnable posted from the worker's callbacks therefore runs there, not on the worker
			// thread.
			handler = new Handler();
			
			/**
			 * Mise à jour du thème déclaré
			 */
			setTheme(ManagerInterface.getIdThemeSave(ctx));
			GestionLog.setFolderLog(ManageDisk.getPathFile(getApplicationContext(), null, null, ManageDisk.TFolder.tfDefault));
			
			listExcluded = new ArrayList<String>();
			listExcluded.add("com.android.settings");
			listExcluded.add("com.android.systemui");
			
			List<String> tmpListLaunch = new ArrayList<String>();

			// The list is only extended when the launcher query succeeds. Example: home apps A
			// (the default), B and the market package give A removed, B added and the market
			// package skipped.
			if(ManagerPackageInfo.getListPackageApplicationLauncherHome(ctx, tmpListLaunch)){

				String pack = ManagerPackageInfo.getDefaultHomeSelected(ctx.getPackageManager());
				
				if(pack!=null&&tmpListLaunch.contains(pack)){
					tmpListLaunch.remove(pack);
				}

				for(String newPack : tmpListLaunch){
					if(!listExcluded.contains(newPack)&&!newPack.equals("com.bratator.FacilotabS.market")){
						listExcluded.add(newPack);
					}
				}
			}
			
			// If anything above throws, the worker is not started here; threadSecurity stays null
			// and the next onStartCommand starts it.
			activeThreadSecurity();	
		}
		catch(Exception e){
			GestionLog.logError("error ServiceSecurity.onCreate : "+e.getMessage());
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try{

			// The stored language is reapplied on every start command, before any string for a
			// dialog is fetched.
			setLanguageCurrent();
			
			if(intent!=null){

				String tmpAction = intent.getAction();

				// The action is a field name of R.string looked up by reflection. A null action or
				// an unknown name yields -1, which matches neither command, so only the restart
				// check below runs.
				int ACTION = getId(tmpAction, R.string.class);
				
				if(ACTION==R.string.CMD_ACTIVE_CONTROLE_BLOCKTAB){
					if(threadSecurity!=null){
						
						threadSecurity.setActiveControleBlockTab(true);
					}
				}
				else if(ACTION==R.string.CMD_DEACTIVE_CONTROLE_BLOCKTAB){
					if(threadSecurity!=null){
						
						threadSecurity.setActiveControleBlockTab(false);
					}
				}
			}

			// START_STICKY lets the system recreate the service with a null intent. That case
			// skips the action branch and still reaches this restart check.
			if(threadSecurity==null||threadSecurity.isInterrupted()){
				
				activeThreadSecurity();
			}
		}
		catch(Exception e){
			GestionLog.logError("error ServiceSecurity.onStartCommand : "+e.getMessage());		
		}

		return START_STICKY;
	}
	
	/**
	 * interrupt only requests a stop and the reference is dropped without waiting. An old worker
	 * may still deliver a callback while it ends.
	 */
	private void desactiveThreadSecurity(){
		
		if(threadSecurity!=null){
			
			threadSecurity.interrupt();
			threadSecurity = null;
		}
	}
	
	private void activeThreadSecurity(){
		
		desactiveThreadSecurity();
		
		// Each start builds a fresh worker and listener, but they share the single listExcluded
		// list.
		threadSecurity = new ThreadSecurity(getApplicationContext(), listExcluded);
		
		threadSecurity.setOnEventSecurity(new onEventSecurity());
		
		threadSecurity.start();
	}
	
	/**
	 * Kept as a field so its identity stays fixed: HideMsg uses removeCallbacks on it to cancel
	 * earlier pending posts of the same runnable.
	 */
	private Runnable rRestartFacilotab = new Runnable() {
		
		@Override
		public void run() {
			try{

				ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", getApplicationContext());
			}
			catch(Exception e){
				GestionLog.logError("rRestartFacilotab.run : "+e.getMessage());
			}
		}
	};
	
	/**
	 * Field for the same reason as rRestartFacilotab; onBadAccessSettings and HideMsg both cancel
	 * and repost this exact instance.
	 */
	private Runnable rRestartPreviousTask = new Runnable() {
		
		@Override
		public void run() {
			try{
			
				String packageNamePrevious = ManagerPackageInfo.getPreviousPackageRunning(getApplicationContext(), listExcluded);

				GestionLog.log("packageNamePrevious = " + packageNamePrevious);

				// With no previous package found, the fallback is the market package.
				if(packageNamePrevious==null){
					
					packageNamePrevious = "com.bratator.FacilotabS.market";
				}
			
				String currentPackage = ManagerPackageInfo.getCurrentPackageRunning(getApplicationContext());
			
				// No launch happens when the target is already in the foreground. This avoids
				// restarting the app the user is in.
				if(currentPackage==null||!currentPackage.equals(packageNamePrevious)){

					ManagerPackageInfo.launchPackageName(packageNamePrevious, getApplicationContext());
				}
			}
			catch(Exception e){
				GestionLog.logError("rRestartPreviousTask.run : "+e.getMessage());
			}
		}
	};
	
	/**
	 * Carries the dialog arguments from the worker thread to the handler thread. The four-argument
	 * constructor leaves forceShow false.
	 */
	private class rMsgSecurity implements Runnable {
		
		private String msg = null;
		private Map<Integer,Integer> listBtn = null;
		private Map<Integer,Function> listAction = null;
		private boolean forceShow = false;
		private StructAccount account = null;

		public rMsgSecurity(StructAccount account, String msg, Map<Integer,Integer> listBtn, Map<Integer,Function> listAction){
			this.account = account;
			this.msg = msg;
			this.listBtn = listBtn;
			this.listAction = listAction;
		}
		
		public rMsgSecurity(StructAccount account, String msg, Map<Integer,Integer> listBtn, Map<Integer,Function> listAction, boolean forceShow){
			this.account = account;
			this.msg = msg;
			this.listBtn = listBtn;
			this.listAction = listAction;
			this.forceShow = forceShow;
		}

		@Override
		public void run() {
			
			showMsgSecuritySettings(account, msg, listBtn, listAction, forceShow);
		}
	}
	
	private void showMsgSecuritySettings(StructAccount account, String msg, Map<Integer,Integer> listBtn, Map<Integer,Function> listAction, boolean forceShow){
		try{
			// Dismissing first keeps msgSecurity pointing at the dialog actually on screen.
			hideMsgSecuritySettings();
			
			if(account!=null){

				int sizeText = account.getParams().getParamsPerso().getTextSize();
				
				// The account's text size is capped by the resource maximum. Example: 40 with a
				// maximum of 30 gives 30, and 20 stays 20.
				sizeText = Math.min(sizeText, getApplicationContext().getResources().getInteger(com.bratator.FacilotabS.R.integer.TEXT_SIZE_MSG_MAXIMUM));
					
				// An account whose params chain returns null throws here; the catch only logs it
				// and no dialog is shown.
				msgSecurity = GestionMessage.showAlertDialog(ctx, sizeText, null, msg, listBtn, listAction, forceShow, null, false, false);
			}
			else{
				// Without an account, the maximum text size is used directly.
				GestionLog.logWarning("error showMsgSecuritySettings : pas de compte");
				
				msgSecurity = GestionMessage.showAlertDialog(ctx, getApplicationContext().getResources().getInteger(com.bratator.FacilotabS.R.integer.TEXT_SIZE_MSG_MAXIMUM), null, msg, listBtn, listAction, forceShow, null, false, false);
			}
		}
		catch(Exception e){
			
			GestionLog.logError("error showMsgSecuritySettings : "+e.getMessage());
		}
	}
	
	private void hideMsgSecuritySettings(){
		try{
			if(msgSecurity!=null){
				
				GestionMessage.forceDismiss(msgSecurity);
				msgSecurity = null;
			}
		}
		catch(Exception e){
			GestionLog.logError("error ServiceSecurity.hideMsgSecuritySettings : "+e.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		
		GestionLog.log("ServiceSecurity.onDestroy");
		
		// The worker is stopped before super.onDestroy, so it stops calling back into a destroyed
		// service.
		desactiveThreadSecurity();

		super.onDestroy();
	}
	
	/**
	 * Retourne par réflexion la valeur entière du champ nommé nameId de la classe cl, -1 sinon.
	 */
	public static int getId(String nameId, Class<?> cl){
		// -1 is returned for a null name, a missing field or any reflection failure. A name such
		// as "CMD_ACTIVE_CONTROLE_BLOCKTAB" gives the int value of that static R.string field.
		int ID = -1;
		try{

			if(nameId!=null){

				Field f = cl.getDeclaredField(nameId);
				// For a static field the object argument of getInt is ignored, so passing the
				// Field itself works.
				ID = f.getInt(f);
			}
		}
		catch(Exception e){
			
			GestionLog.logError("error ServiceSecurity.getId : "+e.getMessage());
		}
		return ID;
	}
	
	public static void sendMsgToast(String msg, Context ctx, int duration){
		
		Toast toast = Toast.makeText(ctx, msg, duration);

		// Toast appears centered at the top of the screen.
		toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		
		try{
			// If getView returns null or its first child is not a TextView, this block throws. The
			// toast is then still shown at its default text size.
			ViewGroup group = (ViewGroup) toast.getView();
			
			TextView messageTextView = (TextView) group.getChildAt(0);
			
			messageTextView.setTextSize(28.0f);
		}
		catch(Exception e){
			
			GestionLog.logError("error set sizeToast : "+e.getMessage());
		}

		toast.show();
	}
	

	public class MyBinder extends Binder {

		/**
		 * Package-private, so only callers in this package can reach the service instance through
		 * the binder.
		 */
		ServiceSecurity getService() {
			return ServiceSecurity.this;
		}
	}
	
	/**
	 * Action for the "yes" button of the usage-stats dialog, bound to one account's flag.
	 */
	private class ActivePermission implements Function {

		StructAccount account = null;

		public ActivePermission(StructAccount account){
			this.account = account;
		}
		
		@Override
		public void runFunction() {

			try{
				// Permission missing: hide the dialog, set the flag to 3, open the permission
				// screen and explain with a toast. Permission already granted: set the flag to 1.
				if(!ManagerPermission.checkPermissionUsageStats(ctx)){
					
					hideMsgSecuritySettings();
					
					SharedInfosPrefs.setDataLong(getFlagSecure(account), 3, getApplicationContext());

					ManagerPermission.launchPermissionUsageStats(getApplicationContext());

					sendMsgToast(ctx.getString(R.string.msg_active_permission), getApplicationContext(), Toast.LENGTH_LONG);
				}
				else{

					SharedInfosPrefs.setDataLong(getFlagSecure(account), 1, getApplicationContext());
				}
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.ActivePermission : "+e.getMessage());
			}
		}
	}
	
	/**
	 * Action for the "no" button; it sets the account's flag to 0 and leaves the dialog to
	 * GestionMessage.
	 */
	private class NotActivePermission implements Function {

		StructAccount account = null;

		public NotActivePermission(StructAccount account){
			this.account = account;
		}
		
		@Override
		public void runFunction() {

			try{
				SharedInfosPrefs.setDataLong(getFlagSecure(account), 0, getApplicationContext());
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.NotActivePermission : "+e.getMessage());
			}
		}
	}

	/**
	 * Turns off the block-tab control before leaving the current screen, so the worker does not
	 * act while the URL opens.
	 */
	private class GetCodeFacilotab implements Function {

		@Override
		public void runFunction() {

			try{
				
				if(threadSecurity!=null){
					
					threadSecurity.setActiveControleBlockTab(false);
				}
				
				hideMsgSecuritySettings();

				ManagerPackageInfo.launchUrl(ctx.getString(R.string.url_activ_tab), "com.bratator.facilotabweb", getApplicationContext());
			
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.GetCodeFacilotab : "+e.getMessage());
			}
		}
	}

	/**
	 * Same sequence as GetCodeFacilotab, but it opens ActivationActivity in the market package
	 * instead of a URL.
	 */
	private class ActiveCodeFacilotab implements Function {

		@Override
		public void runFunction() {

			try{
				
				if(threadSecurity!=null){
					
					threadSecurity.setActiveControleBlockTab(false);
				}
				
				hideMsgSecuritySettings();

		        Intent intent = new Intent();
	            // NEW_TASK is required to start an activity from the application context rather
	            // than from an activity.
	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	            intent.setComponent(new ComponentName("com.bratator.FacilotabS.market", "com.bratator.facilotabsettings.ActivationActivity"));
	            getApplicationContext().startActivity(intent);
			
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.ActiveCodeFacilotab : "+e.getMessage());
			}
		}
	}

	/**
	 * Asks the worker to check the block state again. The dialog is hidden only when a worker
	 * exists.
	 */
	private class CheckBlockFacilotab implements Function {

		@Override
		public void runFunction() {

			try{
				
				if(threadSecurity!=null){
				
					threadSecurity.setNeedCheckBlockFacilotab(true);
				
					hideMsgSecuritySettings();
				}
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.CheckBlockFacilotab : "+e.getMessage());
			}
		}
	}

	/**
	 * Two preferences are reset and the block-tab control is turned off before anything is
	 * launched.
	 */
	private class ShowLicencesParams implements Function {

		@Override
		public void runFunction() {

			try{
				SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, getApplicationContext());
				SharedInfosPrefs.setDataBoolean("permit_not_block", true, getApplicationContext());
				
				if(threadSecurity!=null){
				
					threadSecurity.setActiveControleBlockTab(false);
				}
				
				hideMsgSecuritySettings();

				// "9" is written to action.txt before the market package is launched, so the file
				// is in place when that app starts.
				FileHelper.setDataFile(ManageDisk.getPathFile(getApplicationContext(), "action.txt", null, ManageDisk.TFolder.tfDefault), 
										"9", getApplicationContext());
				ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", getApplicationContext());
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.ShowLicencesParams : "+e.getMessage());
			}
		}
	}

	/**
	 * Lets ShowLicencesParams run on the handler thread when it is posted without a dialog.
	 */
	private class RStartActivation implements Runnable {

		@Override
		public void run() {

			try{
				new ShowLicencesParams().runFunction();
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.rStartActivation.run : "+e.getMessage());
			}
		}
	}
	
	/**
	 * Action for closing a dialog. It clears a pending flag and schedules the given runnable.
	 */
	private class HideMsg implements Function {

		private Runnable runnable = null;
		private StructAccount account = null;

		public HideMsg(StructAccount account, Runnable runnable){
			this.account = account;
			this.runnable = runnable;
		}
		
		@Override
		public void runFunction() {

			try{
				// Only the value 2, written when a dialog is shown, is reset to -1. A missing key
				// reads as -1, and values 0, 1 and 3 are left unchanged.
				if(SharedInfosPrefs.getDataLong(getFlagSecure(account), ctx, -1)==2){

					SharedInfosPrefs.setDataLong(getFlagSecure(account), -1, getApplicationContext());
				}
			
				if(runnable!=null){
					/*
					 * Le remove est important car l'utilisateur peut cliqué plusieurs fois sur le bouton, ce qui implique d'appeler plusieurs fois cette méthode
					 * c'est pourquoi toutes les précédentes sont enlevées et finalement ce qui compte c'est la dernière.
					 */
					
					handler.removeCallbacks(runnable);
					// Only the most recent press schedules the runnable, 500 ms later.
					handler.postDelayed(runnable, 500);
				}
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.HideMsg : "+e.getMessage());
			}
		}
	}
	
	private class onEventSecurity implements OnEventSecurity {

		@Override
		public void onBadAccessSettings(StructAccount account, boolean needMessage) {
		
			try{
				// The dialog is optional, but the relaunch below is scheduled in both cases.
				if(needMessage){

					String msg = ctx.getString(R.string.msg_bad_access_settings);
			
					Map<Integer,Integer> listBtn = new HashMap<Integer,Integer>();
					listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
			
					Map<Integer,Function> listAction = new HashMap<Integer,Function>();
					listAction.put(R.string.BTN_POS_CENTER, new HideMsg(account, rRestartPreviousTask));
					listAction.put(R.string.BTN_POS_DISMISS, new HideMsg(account, rRestartPreviousTask));

					handler.post(new rMsgSecurity(account, msg, listBtn, listAction));
				}
			
				// Cancelling first merges bursts of bad-access events within 400 ms into one
				// relaunch. Nothing is scheduled while ThreadSecurity.facilotabBlocked is set.
				handler.removeCallbacks(rRestartPreviousTask);
				if(!ThreadSecurity.facilotabBlocked){

					handler.postDelayed(rRestartPreviousTask, 400);
				}
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.onBadAccessSettings : "+e.getMessage());
			}
		}
		
		@Override
		public void onNeedBlockFacilotab(StructAccount account, boolean needBlockTablette, boolean isKnowFacilotab) {

			try{
				// Blocking applies only when the worker asks for it, "in_app" is true and
				// "in_app_facilotab" is false. Any other combination hides the dialog.
				if(needBlockTablette
						&& SharedInfosPrefs.getDataBoolean("in_app", ctx, false)
						&& !SharedInfosPrefs.getDataBoolean("in_app_facilotab", ctx, false)){
					
					// Repeated callbacks do nothing while the dialog is showing, so dialogs do not
					// stack.
					if(msgSecurity==null||!msgSecurity.isShowing()){

						if(isKnowFacilotab){

							// The flag is set to 2 before the dialog is posted; there is no close
							// action here that resets it.
							SharedInfosPrefs.setDataLong(getFlagSecure(account), 2, ctx);
					
							String msg = String.format(ctx.getString(R.string.msg_block_known_facilotab), SystemInfos.getIdentificationFacilotab(ctx));
					
							Map<Integer,Integer> listBtn = new HashMap<Integer,Integer>();
							listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
					
							Map<Integer,Function> listAction = new HashMap<Integer,Function>();
							listAction.put(R.string.BTN_POS_CENTER, new ShowLicencesParams());

							// forceShow true, with a single Continue button that runs
							// ShowLicencesParams.
							handler.post(new rMsgSecurity(account, msg, listBtn, listAction, true));
						}
						else{

							GestionLog.log("RStartActivation");
							// For an unknown device, no dialog is shown and ShowLicencesParams
							// runs directly on the handler thread.
							handler.post(new RStartActivation());
						}
					}
				}
				else{
					
					handler.post(new Runnable() {

						@Override
						public void run() {
							hideMsgSecuritySettings();
						}
					});
				}
			}
			catch(Exception e){
				GestionLog.logError("error ServiceSecurity.onEventSecurity.onNeedPermissionAccessStats : "+e.getMessage());
			}			
		}

		@Override
		public void onNeedPermissionAccessStats(StructAccount account) {
		
			try{
				// The flag is set to 2 here. Closing the dialog without a choice resets it to -1
				// and, 500 ms later, launches the market package.
				SharedInfosPrefs.setDataLong(getFlagSecure(account), 2, ctx);
			
				String msg = ctx.getString(R.string.msg_need_permission_stats);
					
				Map<Integer,Integer> listBtn = new HashMap<Integer,Integer>();
				listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
				listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
					
				Map<Integer,Function> listAction = new HashMap<Integer,Function>();
				listAction.put(R.string.BTN_POS_RIGHT, new ActivePermission(account));
				listAction.put(R.string.BTN_POS_LEFT, new NotActivePermission(account));
				listAction.put(R.string.BTN_POS_DISMISS, new HideMsg(account, rRestartFacilotab));

				handler.post(new rMsgSecurity(account, msg, listBtn, listAction));
			}
			catch(Exception e){
				
				GestionLog.logError("error ServiceSecurity.onEventSecurity.onNeedPermissionAccessStats : "+e.getMessage());
			}
		}
	}
	
	private void setLanguageCurrent(){
		try{
			// infos.txt holds one line of fields separated by "|"; field 10 is the language.
			File f = ManageDisk.getFile(getApplicationContext(), "infos.txt", null, ManageDisk.TFolder.tfDefault);
			
			if(f.exists()){
				// quote is needed because a bare "|" is an empty regex alternation, which would
				// split the text into single characters.
				String[] tabInfos = FileHelper.getDatasFile(f, getApplicationContext()).split(Pattern.quote("|"));

				Resources res = getApplicationContext().getResources();
				// Change locale settings in the app.
				DisplayMetrics dm = res.getDisplayMetrics();
				Configuration conf = res.getConfiguration();
				
				// L'index 10 du fichier d'infos contient la langue enregistrée
				if(!tabInfos[10].equals(conf.locale.toString())){
				
					Locale locale = LanguageManager.getLocalFromLocalStr(tabInfos[10]);
					
					conf.setLocale(locale);
					// updateConfiguration changes the application Resources in place, so later
					// getString calls on those resources use the new locale.
					res.updateConfiguration(conf, dm);
				}
			}
			else{
				GestionLog.logError("error ServiceSecurity.setLanguageCurrent : ! f.exists()");			
			}
		}
		catch(Exception e){
			GestionLog.logError("error ServiceSecurity.setLanguageCurrent : "+e.getMessage());			
		}
	}
}
