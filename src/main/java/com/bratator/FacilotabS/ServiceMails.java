/*
 * Keeps a background mail-retrieval thread and a mail-sending thread running for one current
 * account, and shows alert dialogs straight from the service context. Commands arrive as intent
 * action strings in onStartCommand, are turned into R.string field ids by reflection, and are
 * dispatched to account changes, thread start and stop, dialog show and hide, or restart prompts.
 * The retrieval thread reports back through OnNewMessages, which adds up counts and senders,
 * broadcasts a summary and may post a dialog. Both threads report the server settings they used to
 * OnSynchroInfosMail, which matches them against domain maps loaded from domaines.xml. onCreate
 * must run first because it sets the handler, database and callback objects; the isOnlyCreate flag
 * makes the first start after creation load the default account.
 */
package com.bratator.FacilotabS;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.GestionSynchroInfosMails;
import com.bratator.FacilotabS.util.Mail.GestionXmlInfosMail;
import com.bratator.FacilotabS.util.Mail.RetrieveMailThread;
import com.bratator.FacilotabS.util.Mail.SendMailThread;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.Mail.ThreadImap;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.ThreadCleanDatas;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManageException.ExceptionHandlerServiceGlobal;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Returned as START_STICKY from every start command, so the system recreates it after a kill and
 * calls onStartCommand again with a null intent.
 */
public class ServiceMails extends Service
{
	/**
	 * Extras key read by initDataMailboxUID; its value names the mailbox whose last stored UID is
	 * reset.
	 */
	public final static String FLAG_KEY_MAIL_BOX = "keyMailbox";
	public final static String FLAG_SCREEN_ON = "isScreenOn";
	/**
	 * Preference key holding "1" while a theme or language restart is pending and "0" after
	 * CMD_END_RESTART_FOR_THEME; the first start after creation shows the restart prompt again
	 * when it reads "1".
	 */
	public final static String FLAG_RESTART_THEME = "restart_theme";
	
	//Thread de récupération des mails sur la boite en entrée
	private RetrieveMailThread	retrieveMailThread = null;

	//Thread d'envoi du mail de la boite en sortie
	private SendMailThread		sendMailThread = null;
	
	/**
	 * Non-null while a cleanup thread is running; OnEndClean sets it back to null so
	 * startThreadCleanDatas can start a new one.
	 */
	private ThreadCleanDatas threadCleanDatas = null;
	
	/**
	 * Receiver for ACTION_SCREEN_ON, created and registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private BroadcastRecever br_screen;
	
	/**
	 * liste des informations des emails enregistrés en local
	 */
	private Map<String, List<StructInfosMail>> listImaps = new HashMap<String, List<StructInfosMail>>();
	/**
	 * Same shape as listImaps but for outgoing servers; loadInfoImapSmtp replaces both maps rather
	 * than clearing them, keyed by domain name without "@".
	 */
	private Map<String, List<StructInfosMail>> listSmtps = new HashMap<String, List<StructInfosMail>>();
	
	/**
	 * Account whose mail is polled; null when no default account exists, when the account is a
	 * demo or temporary one, or after a stop command. The dialog methods read its text size, so
	 * they show nothing while it is null, except the restart prompt.
	 */
	private StructAccount		accountCurrent = null;
	private OnNewMessages 		onNewMsg;
	private FacilotabBdd		bdd;
	private Handler				handler;
	/**
	 * True from onCreate until the first onStartCommand, unless that command is
	 * CMD_CHANGE_ACCOUNT; while true, the default account is loaded once at the end of
	 * onStartCommand.
	 */
	private boolean				isOnlyCreate = false;
	/**
	 * Base context kept from onCreate and used to build every dialog.
	 */
	private Context				ctx = null;
	
	/**
	 * Handles of the dialogs on screen, one per kind; null means none is shown, and each show
	 * method dismisses the old one before opening another.
	 */
	private Dialog msgNew = null;
	private Dialog msgError = null;
	private Dialog msgNS = null;
	
	private OnSynchroInfosMail onSynchroInfosMail = new OnSynchroInfosMail();
	
	/**
	 * Handed to ManagerInterface.activeValidWakeLock and deactiveWakeLock after each new-mail
	 * notice.
	 */
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every bind gets the same binder instance.
		return mBinder;
	}
	
	private final IBinder mBinder = new MyBinder();
	
    /**
     * Lets clients bound in the same package get this service instance directly; getService has
     * package access.
     */
    public class MyBinder extends Binder
    {
        ServiceMails getService()
        {
            return ServiceMails.this;
        }
    }

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Installed before anything else so uncaught exceptions on any thread, including the mail
		// threads started later, go to this handler with the file name ServiceMails.txt.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerServiceGlobal(this, "ServiceMails.txt"));
		try
		{	
			ctx = getBaseContext();
			// The theme is set before any dialog is built from ctx, so the dialogs use the saved
			// theme.
			setTheme(ManagerInterface.getIdThemeSave(ctx));
			GestionLog.setFolderLog(ManageDisk.getPathFile(getApplicationContext(), null, null, ManageDisk.TFolder.tfDefault));
			
			br_screen = new BroadcastRecever(true);
			// registerBroadcastReceiver unregisters first, so a repeated call does not register
			// the screen receiver twice.
			registerBroadcastReceiver();
						
			// Created in onCreate, so it is bound to the main looper; every delayed dialog
			// runnable and the restart runnable are posted here and run on the main thread, even
			// when posted from callbacks running on the mail threads.
			handler = new Handler();
			
			onNewMsg = new OnNewMessages();
			
			loadInfoImapSmtp();
			
			bdd = new FacilotabBdd(getApplicationContext());
			isOnlyCreate = true;
			
			// One cleanup pass starts at every creation; new mail may start another later.
			startThreadCleanDatas();
		}
		catch (Exception e)
		{
			// A failure is only logged; fields assigned after the failing step stay null, and
			// later methods that use them fall into their own catch blocks.
			GestionLog.logError("error ServiceMails.onCreate : " + e.getMessage());
		}
	}
	
	/**
	 * Registers the screen-off receiver only when the named launcher component is enabled. It
	 * unregisters first so the receiver is never added twice, and on API 33 and above it passes an
	 * explicit export flag.
	 */
	private void registerBroadcastAppExtern()
	{
		try
		{
			unregisterBroadcastAppExtern();
			IntentFilter intentFilter;
			if (ManagerPackageInfo.isEnabledClass(getApplicationContext(),  "com.bratator.lanceurFacilotabS.Accueil"))
			{
				intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
				if (Build.VERSION.SDK_INT >= 33) {
					registerReceiver(externe, intentFilter, Context.RECEIVER_EXPORTED);
				} else {
					registerReceiver( externe, intentFilter );
				}
			}
		}
		catch (Exception e)
		{
			GestionLog.logWarning("error registerBroadcastAppExtern : " + e.getMessage());
		}
	}
	
	/**
	 * unregisterReceiver throws when the receiver is not registered; the exception is logged as a
	 * warning, which lets callers invoke this before every registration and on destroy without
	 * checking state.
	 */
	private void unregisterBroadcastAppExtern()
	{
		try
		{
			unregisterReceiver(externe);
		}
		catch (Exception e)
		{
			GestionLog.logWarning("error unregisterBroadcastAppExtern : " + e.getMessage());
		}
	}
	
	/**
	 * A single instance, because unregisterReceiver needs the same object that was registered.
	 */
	private BroadcastReceiver externe = new BroadcastAppExt();
	
	/** 
	* @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		try
		{
			// Runs before any command so that dialog texts built below use the language stored in
			// infos.txt.
			setLanguageCurrent();
			
			if (intent != null)
			{
				// The action string is the name of an R.string field, and getId turns it into that
				// field's int so resource ids can serve as case labels; for example, action
				// "CMD_SEND_MAIL" yields R.string.CMD_SEND_MAIL. A null or unknown action yields
				// -1 and matches no case.
				switch (getId(intent.getAction(), R.string.class)) 
				{
				case R.string.CMD_CHANGE_ACCOUNT:
					// Cleared so the default account is not loaded afterwards on top of the
					// account asked for here.
					isOnlyCreate = false;
					readChangeAccountCmd(intent.getExtras());
					break;
					
				case R.string.CMD_INIT_DATA_RECEIVE:
					onNewMsg.initData();
					break;
					
				case R.string.CMD_INIT_UID_MAILBOX:
					initDataMailboxUID(intent.getExtras());
					break;
					
				case R.string.CMD_CLOSE_MSG_NEW:
					maskMsgNew();
					break;
				
				case R.string.CMD_STOP_IMAP:
					// The account is cleared before stopping, so later start requests do nothing
					// until an account is set again.
					accountCurrent = null;
					stopThreadImap();
					break;
				case R.string.CMD_STOP_SMTP:
					accountCurrent = null;
					stopThreadSmtp();
					break;
				
				case R.string.CMD_SEND_MAIL:
					// Does nothing while accountCurrent is null.
					startThreadSmtp();
					break;
					
				case R.string.CMD_RESTART_FOR_THEME:
					// Stored in preferences so a pending restart prompt survives the service being
					// recreated.
					SharedInfosPrefs.setData(FLAG_RESTART_THEME, "1", this);
					showMsgRestartTheme();
					break;
					
				case R.string.CMD_RESTART_FOR_LANGUAGE:
					SharedInfosPrefs.setData(FLAG_RESTART_THEME, "1", this);
					showMsgRestartLanguage();
					break;
				
				case R.string.CMD_END_RESTART_FOR_THEME:
					SharedInfosPrefs.setData(FLAG_RESTART_THEME, "0", this);
					hideMessageTheme();
					break;
					
				case R.string.CMD_FORCE_START_CHECK:
					// The reload and load-previous commands are ignored until a retrieval thread
					// has been created.
					if (retrieveMailThread != null)
						retrieveMailThread.activeForceReloadIfPossible();
					break;
					
				case R.string.CMD_LOAD_PREIVOUS_MAIL:
					if (retrieveMailThread != null)
						retrieveMailThread.activeLoadPrevious();
					break;
					
				case R.string.CMD_START_BROADCAST_SCREEN:
					registerBroadcastAppExtern();
					break;
					
				case R.string.CMD_STOP_BROADCAST_SCREEN:
					unregisterBroadcastAppExtern();
					break;
				}
			}
			// Runs after the switch on the first start after creation. For example, if that start
			// carries CMD_SEND_MAIL, startThreadSmtp first does nothing because accountCurrent is
			// null; then the default account is loaded here and the IMAP thread starts. After a
			// sticky restart the intent is null, so only this block runs.
			if (isOnlyCreate)
			{
				// Redémarrage pour le thème encore en attente
				String save = SharedInfosPrefs.getData(FLAG_RESTART_THEME, this);
				if (save != null && save.equals("1"))
					showMsgRestartTheme();
				
				isOnlyCreate = false;
				prepareDefaultAccount();				
			}
		}
		catch (Exception e)
		{
			GestionLog.logError("error ServiceMails.onStartCommand : " + e.getMessage());
		}
		return START_STICKY;
	}
	
	private void showMsgRestartTheme()
	{
		showMsgRestart(R.string.txt_restart_theme);		
	}
	
	private void showMsgRestartLanguage()
	{
		showMsgRestart(R.string.txt_restart_language);
	}
	
	/**
	 * Hides any earlier prompt, then shows a non-cancellable text whose size is the account's text
	 * size capped at TEXT_SIZE_MSG_MAXIMUM, or the cap itself when there is no account. For
	 * example, a size of 40 with a cap of 30 gives 30. It then schedules the app launch.
	 */
	private void showMsgRestart(int ressourceMsg)
	{
		try
		{
			hideMessageTheme();
			// Loading the default account here also starts the IMAP thread when that account
			// qualifies.
			if (accountCurrent == null)
				prepareDefaultAccount();
			if (accountCurrent != null) {
				int textSize = accountCurrent.getParams().getParamsPerso().getTextSize();
				int textSizeMax = this.getApplicationContext().getResources().getInteger(R.integer.TEXT_SIZE_MSG_MAXIMUM);
				this.msgTheme  = GestionMessage.showAlertDialog (ctx,
						Math.min(textSize, textSizeMax),
						null,
						this.getApplicationContext().getString(ressourceMsg),
						null,
						null,
						false,
						null,
						true,
						false);
			}
			else
			{
				GestionLog.logWarning("error showMsgRestart : pas de compte");
				int textSizeMax = this.getApplicationContext().getResources().getInteger(R.integer.TEXT_SIZE_MSG_MAXIMUM);
				this.msgTheme  = GestionMessage.showAlertDialog (ctx,
						textSizeMax,
						null,
						this.getApplicationContext().getString(ressourceMsg),
						null,
						null,
						false,
						null,
						true,
						false);
			}
			// Removing any pending launch first means that several restart commands in a row lead
			// to one launch, 1000 ms after the last one.
			handler.removeCallbacks(rRestartFacilotab);
			handler.postDelayed(rRestartFacilotab, 1000);	  			
		}
		catch (Exception e) { GestionLog.logError("showMsgRestart : " + e.getMessage()); }
	}

	/**
	 * Restart prompt; hideMessageTheme dismisses it and cancels the pending launch together.
	 */
	private Dialog msgTheme = null;
	
	private void hideMessageTheme()
	{
		try
		{
			// Cancelling here keeps the end-restart command from being followed by a launch that
			// was still pending.
			handler.removeCallbacks(rRestartFacilotab);
			if (msgTheme != null) {
				GestionMessage.forceDismiss(msgTheme);
				msgTheme = null;
			}
		}
		catch (Exception e)
		{
			GestionLog.logError("error hideMessageTheme : " + e.getMessage());
		}
	}
	
	/**
	 * Launches the app package named in the call; it is posted by showMsgRestart and cancelled by
	 * hideMessageTheme.
	 */
	private Runnable rRestartFacilotab = new Runnable()
	{
		public void run ()
		{
			try
			{
				ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", getApplicationContext());
			}
			catch (Exception e)
			{
				GestionLog.logError("rRestartFacilotab.run : " + e.getMessage());
			}
		}
	};
	
	@Override
	public void onDestroy()
	{
		GestionLog.log("ServiceMails.onDestroy");
	
		// interrupt only signals the threads and does not wait, so they may still be finishing
		// after the service is destroyed.
		stopThreadImap();
		stopThreadSmtp();
		
		unregisterBroadcastReceiver();
		
		super.onDestroy();
		
		unregisterBroadcastAppExtern();
	}
	
	/**
	 * Unregisters first so the receiver is never registered twice; API 33 and above take an
	 * explicit export flag.
	 */
	private void registerBroadcastReceiver()
	{
		try
		{
			unregisterBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(br_screen, intentFilter, Context.RECEIVER_EXPORTED);
			} else {
				registerReceiver( br_screen, intentFilter );
			}
		}
		catch (Exception e)
		{
			GestionLog.logError("error registerBroadcastReceiver : " + e.getMessage());
		}
	}
	
	/**
	 * Each unregister has its own try block, so a failure on the screen receiver does not skip the
	 * second receiver.
	 */
	private void unregisterBroadcastReceiver()
	{
		try
		{
			unregisterReceiver(br_screen);
		}
		catch (Exception e)
		{
			GestionLog.logWarning("error unregisterBroadcastReceiver : " + e.getMessage());
		}
		
		try
		{
			if (br_screen_core3g != null)
				unregisterReceiver(br_screen_core3g);
		}
		catch (Exception e)
		{
			GestionLog.logWarning("error unregisterBroadcastReceiver br_screen_core3g : " + e.getMessage());
		}
	}
	
	/**
	 * Each call builds new maps, so entries removed from the file disappear. When domaines.xml is
	 * absent, both maps stay empty and OnSynchroInfosMail finds no domain.
	 */
	private void loadInfoImapSmtp()
	{
		File f = ManageDisk.getFile(getApplicationContext(), "domaines.xml", null, ManageDisk.TFolder.tfDefault);
		listImaps = new HashMap<String, List<StructInfosMail>>();
		listSmtps = new HashMap<String, List<StructInfosMail>>();
		
		if (f.exists())
		{
			GestionXmlInfosMail.loadDataXmlInfosMail(f.getPath(), listImaps, listSmtps);
		}
	}
	
	/**
	 * Unregistered in unregisterBroadcastReceiver only when non-null.
	 */
	private BroadcastReceverForCore br_screen_core3g = null;
	
	/**
	 * Fills a fresh StructAccount from the database's default account id. If getAccount returns
	 * false, accountCurrent is left unchanged; a demo or temporary account sets it to null and
	 * starts no thread; any other account starts the IMAP thread.
	 */
	private void prepareDefaultAccount()
	{
		try
		{			
			StructAccount oAccount = new StructAccount(getApplicationContext(), bdd, "", "");
			if (bdd.getAccount(oAccount, bdd.getIdAccountDefault()))
			{				
				accountCurrent = oAccount;
				accountCurrent.initAccountsAssociates(accountCurrent.getIdAccount());
				if (accountCurrent.isMailDemo() || accountCurrent.isMailTemp(getBaseContext()))
				{
					accountCurrent = null;				
				}
				else
					startThreadImap();
			}
		}
		catch (Exception e)
		{
			GestionLog.logError("error ServiceMails.prepareDefaultAccount : " + e.getMessage());
		}
	}
	
	/**
	 * Arrêt thread Imap
	 */
	private void stopThreadImap()
	{
		try
		{
			if ( retrieveMailThread != null )
			{
				// The reference is kept after interrupting; startThreadImap replaces it with a new
				// thread.
				retrieveMailThread.interrupt();
			}
		}
		catch (Exception e)
		{
			GestionLog.logError("error ServiceMails.stopThreadImap : " + e.getMessage());
		}
	}
	
	/**
	 * Démarre thread Imap
	 */
	private void startThreadImap()
	{
		// The previous thread is interrupted before the reference is replaced. A thread starts
		// only for an account with a non-empty email that is neither demo nor temporary, and both
		// callbacks are attached before start() so no event is missed.
		stopThreadImap();
		if (accountCurrent != null)
		{
			if (accountCurrent.getEmail().length() > 0 && !accountCurrent.isMailDemo() && !accountCurrent.isMailTemp(getBaseContext()))
			{
				retrieveMailThread = new RetrieveMailThread(getApplicationContext(), accountCurrent);
				retrieveMailThread.setOnNewMessages(onNewMsg);
				retrieveMailThread.setGestionSynchroInfosMails(onSynchroInfosMail);
				retrieveMailThread.start();
			}
		}
	}
	
	/**
	 * Arrêt thread Smtp
	 */
	private void stopThreadSmtp()
	{
		try
		{
			if (sendMailThread != null)
			{
				sendMailThread.interrupt();
			}	
		}
		catch (Exception e)
		{
			GestionLog.logError("error ServiceMails.stopThreadSmtp : " + e.getMessage());
		}
	}
	
	/**
	 * Démarre thread smtp
	 */
	private void startThreadSmtp()
	{
		// Same account rules as startThreadImap. The domain maps are reloaded before each send so
		// the synchronisation lookup sees the current domaines.xml.
		stopThreadSmtp();
		if (accountCurrent != null)
		{
			if (accountCurrent.getEmail().length() > 0 && !accountCurrent.isMailDemo() && !accountCurrent.isMailTemp(getBaseContext()))
			{
				loadInfoImapSmtp();
				sendMailThread = new SendMailThread(getBaseContext(), accountCurrent);
				sendMailThread.setGestionSynchroInfosMails(onSynchroInfosMail);
				sendMailThread.start();
			}
		}
	}
	
	/**
	 * Deletes sending.txt on every change command, even when the bundle is null. The account id
	 * comes from the extras key named by R.string.DATA_ACCOUNT, and a missing key gives 0 under
	 * Bundle.getLong. The IMAP thread is interrupted before the lookup. If the lookup fails,
	 * accountCurrent keeps its previous value and no thread is restarted.
	 */
	private void readChangeAccountCmd(Bundle  pochette)
	{
		try
		{			
			//à chaque changement de compte, le fichier d'envoi mail temporaire est effacé
			{
				File fSending = ManageDisk.getFile(this, 
						"sending.txt", 
						null, 
						ManageDisk.TFolder.tfDefault);
				if (fSending.exists())
					fSending.delete();
			}
			
			if (pochette != null)
			{
				stopThreadImap();
				long idAccount = pochette.getLong(getBaseContext().getResources().getString(R.string.DATA_ACCOUNT));
				
				StructAccount oAccount = new StructAccount(getApplicationContext(), bdd, "", "");
				if (bdd.getAccount(oAccount, idAccount))
				{
					accountCurrent = oAccount;
					accountCurrent.initAccountsAssociates(accountCurrent.getIdAccount());
					if (accountCurrent.isMailDemo() || accountCurrent.isMailTemp(getBaseContext()))
					{
						accountCurrent = null;
					}
					else
						startThreadImap();
				}
			}
			
		}
		catch (Exception e)
		{
			GestionLog.logError("error ServiceMails.readChangeAccountCmd : " + e.getMessage());
		}
	}
	
	/**
	 * Reads a static int field by name through reflection; the argument given to getInt is ignored
	 * for a static field. It returns -1 when the name is null or the field is missing, logging the
	 * second case. Example: getId("CMD_STOP_IMAP", R.string.class) returns the id
	 * R.string.CMD_STOP_IMAP.
	 */
	public static int getId(String actionIntent, Class<?> rv)
    {
        int id = -1;
        try
        {
            if (actionIntent != null)
            {
                Field field = rv.getDeclaredField(actionIntent);
                id = field.getInt(field);
            }
        }
        catch (Exception e)
        {
        	GestionLog.logError("error ServiceMails.getId : " + e.getMessage());
        }
        return id;
    }
	
	/**
	 * Counts and senders add up across calls until initData resets them, which happens on
	 * CMD_INIT_DATA_RECEIVE or when the user picks a button on the new-mail dialog, so the dialog
	 * always reports the total since the last reset.
	 */
	private class OnNewMessages implements ThreadImap.OnNewMessages
	{
		private int nbNewUnseenLocal = 0;
		private int nbNewImgLocal = 0;
		private String fromListLocal = "";
		
		public void initData()
		{
			nbNewUnseenLocal = 0;
			nbNewImgLocal = 0;
			fromListLocal = "";
		}
		
		private void addNewSender(String senderStr)
		{
			// The separator is quoted so split treats it literally and not as a regular
			// expression.
			String[] listField = senderStr.split(Pattern.quote(getString(R.string.separator_sender)));
			for (int i = 0; i < listField.length; i++)
			{
				String senderTmp = listField[i];
				// A substring test: with the list "A" and the input "B<sep>A", B is appended to
				// give "A<sep>B" and A is skipped. A sender whose text already occurs anywhere in
				// the list is also skipped.
				if (!fromListLocal.contains(senderTmp))
					fromListLocal += getString(R.string.separator_sender) + senderTmp;
			}
		}
		
		/**
		 * Picks one of six templates: exactly one unseen message versus any other count, crossed
		 * with zero, one or several images. For example, a first call with 1 unseen and 0 images
		 * uses un_msg_recu_sans_image; a second call with 2 unseen and 3 images brings the totals
		 * to 3 and 3 and uses plusieur_msg_recus_ayant_images.
		 */
		@Override
		public void onNewMessages(final StructAccountMail bal, int nbNewUnseen, int nbNewImg, String fromList)
		{
			try
			{
				// The cleanup thread starts whenever anything new arrived, even for an account
				// other than the current one.
				if (nbNewUnseen > 0 || nbNewImg > 0) 
					startThreadCleanDatas();
				
				// Reports for other accounts, or arriving while there is no current account, are
				// neither counted nor shown.
				if(accountCurrent != null)
				if (accountCurrent.getIdAccount() == bal.getIdAccount()) 
				{ 
					// cumul du nombre de nouveaux messages et des expéditeurs pour le message de réception
					nbNewUnseenLocal += nbNewUnseen;
					nbNewImgLocal += nbNewImg;
					
					// The first batch is taken whole; later batches are merged through
					// addNewSender.
					if (fromListLocal.length() == 0) 
						fromListLocal = fromList;
					else 
						addNewSender(fromList);
					
					String txt;
					// The locale comes from the mailbox's language setting and is used to format
					// the counts in the text.
					Locale iso = LanguageManager.getLocalFromLocalStr(bal.getLangFacilotab());
					
					if (nbNewUnseenLocal == 1)
					{
						if (nbNewImgLocal == 0)
							txt = ManagerInterface.getFormatString(iso, getString(R.string.un_msg_recu_sans_image), nbNewUnseenLocal, fromListLocal);
						else if (nbNewImgLocal == 1)
							txt = ManagerInterface.getFormatString(iso, getString(R.string.un_msg_recu_ayant_image), nbNewUnseenLocal, nbNewImgLocal, fromListLocal);
						else
							txt = ManagerInterface.getFormatString(iso, getString(R.string.un_msg_recu_ayant_images), nbNewUnseenLocal, nbNewImgLocal, fromListLocal);
					}
					else
					{
						if (nbNewImgLocal == 0)
							txt = ManagerInterface.getFormatString(iso, getString(R.string.plusieur_msg_recus_sans_image), nbNewUnseenLocal, fromListLocal);
						else if (nbNewImgLocal == 1)
							txt = ManagerInterface.getFormatString(iso, getString(R.string.plusieur_msg_recus_ayant_image), nbNewUnseenLocal, nbNewImgLocal, fromListLocal);
						else
							txt = ManagerInterface.getFormatString(iso, getString(R.string.plusieur_msg_recus_ayant_images), nbNewUnseenLocal, nbNewImgLocal, fromListLocal);
					}
					
					Intent intent = new Intent();
					Bundle pochette = new Bundle();
					pochette.putString("msgTxt", txt);
					
					// nbImgs is put only when images arrived, so receivers must treat a missing
					// key as zero.
					if(nbNewImgLocal > 0)
						pochette.putInt("nbImgs", nbNewImgLocal);
					
					intent.putExtras(pochette);
					intent.setAction(FullScreenMainActivity.INFOS_NEW_MESSAGE_ACTION);
					sendBroadcast(intent);
					
					// The dialog is posted only when the veille setting is off or the screen is
					// off, with a 100 ms delay through rMsg.
					if (!SharedInfosPrefs.isVeilleActive(getApplicationContext()) || !SharedInfosPrefs.isScreenOn(getApplicationContext()))
					{
						Map<Integer, Integer> listBtn = new HashMap<Integer, Integer>();
						listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_VOIR_PLUS_TARD);
						listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_VOIR_MESSAGE);

						Map<Integer, GestionMessage.Function> listAction = new HashMap<Integer, GestionMessage.Function>();
						listAction.put(R.string.BTN_POS_RIGHT, new ActionBtnVoirMsg(getApplicationContext()));
						listAction.put(R.string.BTN_POS_DISMISS, new ActionDismiss());
						
						handler.postDelayed(new rMsg(txt, listBtn, listAction), 100);	
					}
					
					ManagerInterface.activeValidWakeLock(getApplicationContext(), accountCurrent, wakeLock);
					ManagerInterface.deactiveWakeLock(wakeLock);
				}
			}
			catch (Exception e)
			{
				GestionLog.logError("error OnNewMessages.onNewMessages : " + e.getMessage());
			}
		}
		
		@Override
		public void onEndLoaded()
		{
			Intent intent = new Intent();
			intent.setAction(FullScreenMainActivity.INFOS_END_LOAD_MAIL);
			sendBroadcast(intent);
		}
		
		@Override
		public void onEndReloaded() {
			Intent intent = new Intent();
			intent.setAction(FullScreenMainActivity.INFOS_END_RELOAD_DATA);
			sendBroadcast(intent);
		}
		
		/**
		 * Handles three cases. A recoverable auth error shows its dialog only while no error
		 * dialog is open; the missing Google account and IMAP authentication cases always post
		 * one. The last two read e.getCause().getMessage() into the text, so the cause must be
		 * non-null. Any other exception is ignored.
		 */
		@Override
		public void onError(Exception e)
		{
			if (e instanceof UserRecoverableAuthIOException)
			{
				GestionLog.log("instanceof UserRecoverableAuthIOException msgError = " + String.valueOf(msgError));
				
				if (msgError == null)
				{
					Map<Integer, Integer> listBtn = new HashMap<Integer, Integer>();
					listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_CHECK);
					
					Map<Integer, GestionMessage.Function> listAction = new HashMap<Integer, GestionMessage.Function>();
					Context context = getApplicationContext();
					listAction.put(R.string.BTN_POS_CENTER, new ActionBtnCheckAuth(context, e));
					listAction.put(R.string.BTN_POS_DISMISS, new ActionDismissAuth());
					
					handler.postDelayed(new rMsgError(getString(R.string.txt_error_auth), listBtn, listAction), 100);	
				}
			}
			else
				if ("[NO_ACCOUNT_GOOGLE]".equals(e.getMessage()))
				{
					Map<Integer, Integer> listBtn = new HashMap<Integer, Integer>();
					listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_ADD_ACCOUNT);
					
					Map<Integer, GestionMessage.Function> listAction = new HashMap<Integer, GestionMessage.Function>();
					Context context = getApplicationContext();
					listAction.put(R.string.BTN_POS_CENTER, new ActionBtnAddGoogleAccount(context));
					listAction.put(R.string.BTN_POS_DISMISS, new ActionDismissAuth());
					
					handler.postDelayed(new rMsgError(String.format(getString(R.string.txt_error_no_account_google), e.getCause().getMessage()), listBtn, listAction), 100);
					
				}else
					if ("[AUTHENTICATIONFAILED]".equals(e.getMessage()))
					{
						Map<Integer, Integer> listBtn = new HashMap<Integer, Integer>();
						listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_CHECK);
						
						Map<Integer, GestionMessage.Function> listAction = new HashMap<Integer, GestionMessage.Function>();
						Context context = getApplicationContext();
						listAction.put(R.string.BTN_POS_CENTER, new ActionBtnCheckEmail(context));
						listAction.put(R.string.BTN_POS_DISMISS, new ActionDismissAuth());
						
						handler.postDelayed(new rMsgError(String.format(getString(R.string.txt_error_auth_imap), e.getCause().getMessage()), listBtn, listAction), 100);
					}
		}
	}
	
	/**
	 * infos.txt holds "|"-separated fields, and field index 10 is a locale string. The resources
	 * are updated only when there are at least 11 fields and that string differs from the current
	 * locale, for example "fr_FR" against "en_US"; shorter content changes nothing.
	 */
	private void setLanguageCurrent()
	{
		try
		{
			File f = ManageDisk.getFile(this, 
					"infos.txt", 
					null, 
					ManageDisk.TFolder.tfDefault);
			if (f.exists())
			{
				String infosTmp = "";
				infosTmp = FileHelper.getDatasFile(f, ctx);
				String[] listDatas = infosTmp.split(Pattern.quote("|"));
			
				Resources resources = getApplicationContext().getResources();
		        Configuration config = resources.getConfiguration();
		        if (listDatas.length > 10 && !listDatas[10].equals(config.locale.toString()))
				{
					//ma nueva configuracion de idioma
		            Locale locale = LanguageManager.getLocalFromLocalStr(listDatas[10]);
		            DisplayMetrics dm = resources.getDisplayMetrics();
		            config.setLocale(locale);
		            resources.updateConfiguration(config, dm);
		        }
			}
			else
				GestionLog.logError("error ServiceMails.setLanguageCurrent : ! f.exists()");
		}
		catch (Exception e) {
			GestionLog.logError("error ServiceMails.setLanguageCurrent : " + e.getMessage());
		}
	}
	
	/**
	 * While either new-account or purchase-update flag is set, it re-posts itself every 5000 ms;
	 * once both are clear, it shows the new-mail dialog and plays the notification sound.
	 */
	private class rMsg implements Runnable
	{
		String msg;
		Map<Integer, Integer> listBtn;
		Map<Integer, GestionMessage.Function> listAction;
		
		public rMsg(String msg, Map<Integer, Integer> listBtn, Map<Integer, GestionMessage.Function> listAction)
		{
			this.msg = msg;
			this.listBtn = listBtn;
			this.listAction = listAction;
		}
		
		@Override
		public void run() 
		{
			if (SharedInfosPrefs.getDataBoolean("KEY_PHASE_NEW_ACCOUNT", ctx, false) || SharedInfosPrefs.getDataBoolean("KEY_PHASE_NEW_UPDATE_PURCHASE", ctx, false))
			{
				handler.postDelayed(this, 5000);
			}
			else
			{
				showMessageNew(msg, listBtn, listAction);
				ManagerSystem.callRingtonNotification(getApplicationContext());
			}
		}
	}
	
	/**
	 * Sets the stored last UID of the named mailbox to "-1"; a bundle without the key is ignored.
	 */
	private void initDataMailboxUID(Bundle pochette)
	{
		if (pochette != null)
		{
			if (pochette.containsKey(FLAG_KEY_MAIL_BOX))
			{
				String fileName = pochette.getString(FLAG_KEY_MAIL_BOX);
				SharedInfosPrefs.setUidLast(fileName, "-1",  getApplicationContext());
			}
		}
	}
	
	/**
	 * maskMsgNew always leaves msgNew null, so the check below fails only when there is no
	 * account, and then no dialog is shown. It uses left and right buttons and is not cancellable.
	 */
	private void showMessageNew(String txt, Map<Integer, Integer> listBtn, Map<Integer, GestionMessage.Function> listAction)
	{				
		maskMsgNew();
		if (msgNew == null) 
			if (accountCurrent != null) {
				int textSize = accountCurrent.getParams().getParamsPerso().getTextSize();
				int textSizeMax = this.getApplicationContext().getResources().getInteger(R.integer.TEXT_SIZE_MSG_MAXIMUM);
				msgNew = GestionMessage.showAlertDialog (ctx,
						Math.min(textSize, textSizeMax),
						null,
						txt,
						listBtn,
						listAction,
						false,
						null,
						false,
						false);
			}
	}
	
	/**
	 * Clears the accumulated counts, writes "4" to action.txt, then launches the app package named
	 * in the call, in that order.
	 */
	private class ActionBtnVoirMsg implements GestionMessage.Function
	{
		Context context;
		
		public ActionBtnVoirMsg(Context context)
		{
			this.context = context;
		}
		
		@Override
		public void runFunction() 
		{
			try
			{
				if (onNewMsg != null)
					onNewMsg.initData();
				
				FileHelper.setDataFile(
						ManageDisk.getPathFile(context, 
								"action.txt", 
								null, 
								ManageDisk.TFolder.tfDefault), 
						"4", context);
				ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", context);
			}
			catch (Exception e)
			{
				GestionLog.logError("error ActionBtnVoirMsg.runFunction : " + e.getMessage());
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Clears the counts and the dialog handle so the next batch starts a fresh text, then restores
	 * full-screen mode.
	 */
	private class ActionDismiss implements GestionMessage.Function
	{
		@Override
		public void runFunction() 
		{
			try
			{
				if (onNewMsg != null)
					onNewMsg.initData();
				
				msgNew = null;
				FullScreenMainActivity.activeFullSrceen();
			}
			catch (Exception e)
			{
				GestionLog.logError("error ActionDismiss.runFunction : " + e.getMessage());
			}
			
		}
	}
	
	/**
	 * Dismisses and forgets the new-mail dialog; when none is shown, nothing happens.
	 */
	private void maskMsgNew()
	{
		if (msgNew != null) 
		{
			GestionMessage.forceDismiss(msgNew);
			msgNew = null;
		}
	}
	
	/**
	 * Clearing msgError lets the next recoverable auth error show its dialog again.
	 */
	private class ActionDismissAuth implements GestionMessage.Function
	{
		@Override
		public void runFunction() 
		{
			try
			{
				msgError = null;
				FullScreenMainActivity.activeFullSrceen();
			}
			catch (Exception e)
			{
				GestionLog.logError("error ActionDismissAuth.runFunction : " + e.getMessage());
			}
			
		}
	}
	
	/**
	 * The cast requires a UserRecoverableAuthIOException, which holds because onError builds this
	 * action only in that branch.
	 */
	private class ActionBtnCheckAuth implements GestionMessage.Function
	{
		private UserRecoverableAuthIOException eAuth;
		private Context context;
		
		public ActionBtnCheckAuth(Context context, Exception e)
		{
			this.context = context;
			this.eAuth = (UserRecoverableAuthIOException)e;
		
		}
		
		@Override
		public void runFunction() 
		{
			try
			{
				Intent intent = eAuth.getIntent();
				// NEW_TASK is needed to start an activity from a context that is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			catch (Exception e)
			{
				GestionLog.logError("error ActionBtnCheckAuth.runFunction : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Opens the system add-account screen limited to the "com.google" account type.
	 */
	private class ActionBtnAddGoogleAccount implements GestionMessage.Function
	{
		private Context context;
		
		public ActionBtnAddGoogleAccount(Context context)
		{
			this.context = context;
		}

		@Override
		public void runFunction() 
		{
			try
			{
				Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
				context.startActivity(intent);
			}
			catch (Exception e)
			{
				GestionLog.logError("error ActionBtnAddGoogleAccount.runFunction : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Writes "7" to action.txt, then launches the app package named in the call.
	 */
	private class ActionBtnCheckEmail implements GestionMessage.Function
	{
		private Context context;
		
		public ActionBtnCheckEmail(Context context)
		{
			this.context = context;
		}
		
		@Override
		public void runFunction() 
		{
			try
			{
				FileHelper.setDataFile(
						ManageDisk.getPathFile(context, 
								"action.txt", 
								null, 
								ManageDisk.TFolder.tfDefault), 
						"7", context);
				ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", context);
			}
			catch (Exception e)
			{
				GestionLog.logError("error ActionBtnCheckEmail.runFunction : " + e.getMessage());
			}
		}
	}
	
	/**
	 * Unlike rMsg, it does not wait for the new-account or purchase flags before showing.
	 */
	private class rMsgError implements Runnable
	{
		String msg;
		Map<Integer, Integer> listBtn;
		Map<Integer, GestionMessage.Function> listAction;
		
		public rMsgError(String msg, Map<Integer, Integer> listBtn, Map<Integer, GestionMessage.Function> listAction)
		{
			this.msg = msg;
			this.listBtn = listBtn;
			this.listAction = listAction;
		}
		
		@Override
		public void run() 
		{
			showMessageError(msg, listBtn, listAction);
			ManagerSystem.callRingtonNotification(getApplicationContext());
		}
	}
	
	private void maskMsgError()
	{
		if (msgError != null)
		{
			GestionMessage.forceDismiss(msgError);
			msgError = null;
		}
	}
	
	/**
	 * Same rules as showMessageNew: the old error dialog is dismissed first, and nothing is shown
	 * without an account.
	 */
	private void showMessageError(String txt, Map<Integer, Integer> listBtn, Map<Integer, GestionMessage.Function> listAction)
	{
		maskMsgError();
		if (msgError == null) 
			if (accountCurrent != null) {
				int textSize = accountCurrent.getParams().getParamsPerso().getTextSize();
				int textSizeMax = this.getApplicationContext().getResources().getInteger(R.integer.TEXT_SIZE_MSG_MAXIMUM);
				msgError = GestionMessage.showAlertDialog (ctx,
						Math.min(textSize, textSizeMax),
						null,
						txt,
						listBtn,
						listAction,
						false,
						null,
						false,
						false);
			}
	}
	
	//==========================================================================
	//					        G E S T I O N   N E E D   S P A C E
	//==========================================================================
	
	private class OnEventCleanData implements ThreadCleanDatas.OnEventClean
	{
		/**
		 * Posts a dialog with a single centre button and no action map, 100 ms later on the
		 * handler.
		 */
		@Override
		public void OnNeedSpace() 
		{
			try
			{
				Map<Integer, Integer> listBtn = new HashMap<Integer, Integer>();
				listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
					
				handler.postDelayed(new rMsgNeedSpace(getString(R.string.txt_msg_need_space), listBtn, null), 100);	
			}
			catch (Exception e) {
				GestionLog.logError("error OnEventCleanData.OnNeedSpace : " + e.getMessage());
			}
		}
		
		@Override
		public void OnEndClean() 
		{
			try
			{
				// Reset so the next startThreadCleanDatas creates a fresh thread.
				threadCleanDatas = null;
			}
			catch (Exception e) {
				GestionLog.logError("error OnEventCleanData.OnEndClean : " + e.getMessage());
			}
			
		}
	}
	
	/**
	 * Starts a thread only when none is recorded as running; it is called from onCreate and after
	 * new mail.
	 */
	private void startThreadCleanDatas()
	{
		if (threadCleanDatas == null)
		{
			threadCleanDatas = new ThreadCleanDatas(getApplicationContext());
			threadCleanDatas.setOnEventClean(new OnEventCleanData());
			threadCleanDatas.start();
		}
	}
	
	/**
	 * Shows the need-space dialog and plays the notification sound without waiting for any flag.
	 */
	private class rMsgNeedSpace implements Runnable
	{
		String msg;
		Map<Integer, Integer> listBtn;
		Map<Integer, GestionMessage.Function> listAction;
		
		public rMsgNeedSpace(String msg, Map<Integer, Integer> listBtn, Map<Integer, GestionMessage.Function> listAction)
		{
			this.msg = msg;
			this.listBtn = listBtn;
			this.listAction = listAction;
		}
		
		@Override
		public void run() 
		{
			showMessageNeedSpace(msg, listBtn, listAction);
			ManagerSystem.callRingtonNotification(getApplicationContext());
		}
	}
	
	private void maskMsgNeedSpace()
	{
		if (msgNS != null)
		{
			GestionMessage.forceDismiss(msgNS);
			msgNS = null;
		}
	}
	
	/**
	 * Dismisses the previous need-space dialog first; nothing is shown without an account.
	 */
	private void showMessageNeedSpace(String txt, Map<Integer, Integer> listBtn, Map<Integer, GestionMessage.Function> listAction)
	{
		maskMsgNeedSpace();
		if (msgNS == null) 
			if (accountCurrent != null) {
				int textSize = accountCurrent.getParams().getParamsPerso().getTextSize();
				int textSizeMax = this.getApplicationContext().getResources().getInteger(R.integer.TEXT_SIZE_MSG_MAXIMUM);
				msgNS = GestionMessage.showAlertDialog (ctx,
						Math.min(textSize, textSizeMax),
						null,
						txt,
						listBtn,
						listAction,
						false,
						null,
						false);
			}
	}
	
	/**
	 * Records the last-use date of a server configuration at most once every seven days per
	 * connection id. SMTP info takes precedence; IMAP is handled only when the SMTP info is null
	 * or its id is 0 or below. The SMTP branch passes (received, saved) to updateDateUseInfosMail
	 * and the IMAP branch passes (saved, received).
	 */
	private class OnSynchroInfosMail implements GestionSynchroInfosMails
	{
		/**
		 * The connection id is appended to this prefix, giving keys such as
		 * "infos_mail_synchro_12".
		 */
		private static final String TAG_SYNCHRO_INFOS_MAIL = "infos_mail_synchro_";
		
		/**
		 * Seven days in milliseconds.
		 */
		private final long DELAY_SYNCHRO = GestionDate.NB_MILLISECONDE_PER_DAY * 7L;
		
		@Override
		public void onInfosMailUsed(StructInfosMail infosSMTP,
				StructInfosMail infosIMAP) 
		{
			try
			{
				List<StructInfosMail> listInfosMail;
				StructInfosMail infosSave = null;
				if (infosSMTP != null && infosSMTP.getId_connexion() > 0)
				{
					// Voir si synchronistation des serveurs nécessaires
					long timeSynchro = SharedInfosPrefs.getDataLong(
							TAG_SYNCHRO_INFOS_MAIL + infosSMTP.getId_connexion(), 
							getApplicationContext(), 
							-1L);
					// With no stored time, the default of -1 makes the difference exceed the
					// delay, so the first report for a connection always synchronises.
					long nbMsec = GestionDate.getTimeToday() - timeSynchro;
					
					if (nbMsec > DELAY_SYNCHRO)
					{
						String domainName = infosSMTP.getExtension();
						// Removes "@" so that "@example.com" matches the map key "example.com".
						domainName = domainName.replace("@", "");
						
						if (listSmtps.containsKey(domainName))
						{
							listInfosMail = listSmtps.get(domainName);
							for (StructInfosMail st : listInfosMail)
							{
								if (st.getId_connexion() == infosSMTP.getId_connexion())
								{
									infosSave = st;
									break;
								}
							}
							if (infosSave != null)
							{
								// The time is stored only when the update succeeds, so a failed
								// update is retried on the next report.
								if (StructFacilotab.updateDateUseInfosMail(getApplicationContext(), infosSMTP, infosSave))
								{
									SharedInfosPrefs.setDataLong(
											TAG_SYNCHRO_INFOS_MAIL + infosSMTP.getId_connexion(), 
											GestionDate.getTimeToday(), 
											getApplicationContext());
								}
							}
						}
					}
				}
				else
					if (infosIMAP != null && infosIMAP.getId_connexion() > 0)
					{
						// Voir si synchronistation des serveurs nécessaires
						long timeSynchro = SharedInfosPrefs.getDataLong(
								TAG_SYNCHRO_INFOS_MAIL + infosIMAP.getId_connexion(), 
								getApplicationContext(), 
								-1L);
						// Same seven-day rule as the SMTP branch, keyed by the IMAP connection id.
						long nbMsec = GestionDate.getTimeToday() - timeSynchro;
						
						if (nbMsec > DELAY_SYNCHRO)
						{
							String domainName = infosIMAP.getExtension();
							domainName = domainName.replace("@", "");
							
							if (listImaps.containsKey(domainName))
							{
								listInfosMail = listImaps.get(domainName);
								for (StructInfosMail st : listInfosMail)
								{
									if (st.getId_connexion() == infosIMAP.getId_connexion())
									{
										infosSave = st;
										break;
									}
								}
								if (infosSave != null)
								{
									// As above, the time is stored only on success, so a failure
									// is retried on the next report.
									if (StructFacilotab.updateDateUseInfosMail(getApplicationContext(), infosSave, infosIMAP))
									{
										SharedInfosPrefs.setDataLong(
												TAG_SYNCHRO_INFOS_MAIL + infosIMAP.getId_connexion(), 
												GestionDate.getTimeToday(), 
												getApplicationContext());
									}
								}
							}
						}
					}
			}
			catch (Exception e)
			{
				GestionLog.logError("error ServiceMails.OnSynchroInfosMail.onInfosMailUsed : " + e.getMessage());
			}
		}
	}
	
}
