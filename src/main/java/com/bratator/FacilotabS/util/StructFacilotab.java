/*
 * Holds the app's shared runtime state: the account list and current account, the merged list of
 * installed and suggested applications, mail server settings per domain, the partner
 * configuration, open dialogs and a set of background workers. Construction runs initFacilotab,
 * which reads accounts from the database, selects the current one through switchAccount, loads
 * domain settings and starts the synchronization, overlay, security and settings services. Account
 * changes funnel through switchAccount and initAccountDatasAndServices, which push the new account
 * to the mail service by started-service intents and to the agenda side by package-limited
 * broadcasts. Workers are Thread subclasses whose executeOnExecutor only calls start, and they
 * hand results back through the shared main-looper handler. An instance built from a bare Context
 * skips licence, billing, storage scanning, mail-service commands, agenda broadcasts and restarts.
 */
package com.bratator.FacilotabS.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.MediaStore;
import com.android.billingclient.api.Purchase;
import com.bratator.FacilotabS.AlarmReceiver;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.OverlayService;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceMails;
import com.bratator.FacilotabS.ServiceSecurity;
import com.bratator.FacilotabS.ServiceSynchro;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewBrowserFolders;
import com.bratator.FacilotabS.gestionViews.ViewParameters;
import com.bratator.FacilotabS.util.Contact.GestionContact;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.GestionImap;
import com.bratator.FacilotabS.util.Mail.GestionXmlInfosMail;
import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.NewsUpdate.NewsUpdateBdd;
import com.bratator.FacilotabS.util.NewsUpdate.StructNewsUpdate;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.meteo.GestionMeteo;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.Application.GestionLoadSuggestApp;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.Application.Visio.ManageVisioInfos;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.Features.EventsInstalls;
import com.bratator.utils.Features.ManageFeatures;
import com.bratator.utils.Features.StructFeature;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.FireBase.ManagerCrashlytics;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionStorage;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.GestionTouch;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.Licence.InAppBilling.OnPurchaseListener;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManageUpdate;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Notification.ManagerNotification;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.Settings.DaydreamUtils;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SkypeHelper.GestionSkype;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.UsbDocumentProvider;
import com.bratator.utils.StructWifiInfos;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.alarm.Alarm;
import com.bratator.utils.alarm.GestionAlarm;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * Implements the file-manager callback interface so storage views can query this object for the
 * storage helper, its device list and the current account.
 */
public class StructFacilotab implements FileManager.InterfaceFileManager
{
    /**
     * Single database helper handed to every StructAccount built in this class, so accounts and
     * this class read and write through the same instance.
     */
    private FacilotabBdd bddFacilotab;
    private GestionAlarm gestionAlarm;
    /**
     * Non-null while an application-list load is running, which is what stops loadListApplication
     * from starting a second one; it is cleared on the main thread when the loader posts its
     * result, or by the watchdog runnable 30 seconds after the load started.
     */
    private LoadListApplications loadListApps;
    private GestionMeteo gestionMeteo;
    /**
     * Installed apps merged with suggested apps and kept sorted; it is emptied when a reload
     * starts and filled by a single addAll on the main thread, so an empty list means not loaded
     * yet, and several getters start a load in that case.
     */
    private List<StructApplication> listApplications = null;
    /**
     * Newly added apps resolved by LoadNewsApps; it is cleared whenever one of the recorded
     * packages was installed but not readable yet, so callers never see a partial result.
     */
    private List<StructApplication> listApplicationsNews = new ArrayList<StructApplication>();
    /**
     * Accounts read from the database plus those added since; the current account is usually one
     * of them, but getAccountDefault can return a blank account that is never added to this list.
     */
    private List<StructAccount> listAccounts = null;
    private Context contextApp = null;
    private BaseSplitActivity activityApp = null;
    /**
     * Server settings keyed by mail domain without the at sign, for example example.org; a
     * successful download replaces both maps with new objects, so a map obtained earlier through
     * getListImaps keeps its old contents.
     */
    private Map<String, List<StructInfosMail>> listImaps = new HashMap<String, List<StructInfosMail>>();
    private Map<String, List<StructInfosMail>> listSmtps = new HashMap<String, List<StructInfosMail>>();
    /**
     * Guard for refreshDatasInfosMails: while a download thread is stored here no second one
     * starts; the thread sets it back to null when it finishes, before any follow-up work.
     */
    private DownloadInfosMails downloadInfosMails = null;
    /**
     * Only switchAccount assigns this field, so every path that changes the current account also
     * runs that account's data and service initialization.
     */
    private StructAccount accountCurrent = null;
    private StructAccount accountAdding = null;
    /**
     * Lazily built list of home buttons; reloadPartner clears it so partner shortcuts are merged
     * again on the next getListDefaultFacilotabFcts call.
     */
    private List<StructShortcut> listDefaultFacilotabFcts = null;
    /**
     * Lets the first successful application load attach default data to an account with no email,
     * once for the life of this object.
     */
    private boolean isFirstLoad = true;
    /**
     * Non-null while a ThreadReloadConfig runs; an unforced controlUpdatePartner returns at once
     * in that case, and the thread clears it when done.
     */
    private ThreadReloadConfig threadReloadConfig = null;
    private ManagerNotification managerNotification = null;
    /**
     * Kept as one instance so the loader can cancel the pending watchdog with removeCallbacks once
     * it succeeds.
     */
    private RRestartLoadListApplication rRestartLoadListApplication = new RRestartLoadListApplication();
    /**
     * Dialogs shown through showMessage, keyed by the id each received; each dismiss removes its
     * own entry and removeAllMessagesShown closes and clears the rest.
     */
    private Map<Integer, Dialog> listMsg = new HashMap<Integer, Dialog>();
    /**
     * Progress dialog shown while demo data is deleted or created; showMessageInitDemo dismisses
     * the previous one before storing a new one, so at most one exists.
     */
    private Dialog msgDialogDemo = null;
    /**
     * Next dialog id; it only grows, so ids in listMsg stay unique for the life of this object.
     */
    private int idMsg = 0;
    private StructPartner partner = null;
    private GestionXmlPartner gestionXmlPartner = null;
    private ManagerInterface miGlobal = null;
    private ManagerInterface miActivity = null;
    private GestionStorage gs = null;
    private UsbDocumentProvider.OnEventsUsb onEventUsbForView = null;
    private LanguageManager lm = null;
    /**
     * Posted rather than called so restarting happens after the current call stack completes, for
     * example after applyNewTheme has written the theme file.
     */
    private Runnable rRestart = new Runnable()
    {
        @Override
        public void run()
        {
            restartApp();
        }
    };

    /**
     * Single shared instance so each retry first removes the pending one; at most one delayed
     * addNewAppIfExist is ever queued.
     */
    private Runnable rRestartAddAppIfNeed = new Runnable()
    {
        @Override
        public void run()
        {
            addNewAppIfExist();
        }
    };
    /**
     * Polling runnable for partner app installs; a new partner reload removes the previous one
     * from the handler before posting its own.
     */
    private ControleInstallation controleInstallation = null;
    private ControlInAppBilling controlInAppBilling;
    private ManageLicence manageLicence;
    private ManageFeatures manageFeatures;
    private ManagerAnalytics managerAnalytics = null;
    /**
     * Main-looper handler created first in initFacilotab, because switchAccount, reached later
     * during init, posts theme restarts and wallpaper work through it.
     */
    private Handler handler;
    /**
     * True while a feature module install is in progress, so startControlInstallFeatures does not
     * start a second install over it.
     */
    private boolean isCurrentInstallFeature = false;
    /**
     * Non-null while a CGU version check runs; the thread clears it at its end, which lets the
     * next isAcceptedCGU call start another check.
     */
    private ThreadControlUpdateCGU threadControlUpdateCGU = null;
    /**
     * Preference key holding the text versionCode|cguVersion, for example 120|3, written by
     * saveInfoCGU and parsed by the CGU check thread.
     */
    private final String KEY_INFO_MAJ_CGU = "KEY_INFO_MAJ_CGU";
    private ManageVisioInfos mvi;
    private GestionTouch gestionTouch;
    private GestionSkype gestionSkype;
    /**
     * Last started deletion worker; removeAccount interrupts it before starting the next one.
     */
    private DeleteDatas deleteDatas;
    private NewsUpdateBdd newUpdateBdd;
    /**
     * The apps manager last handed out by getGestionDatasApps; it is marked unloaded before being
     * replaced and on each account change so holders of the old one reload.
     */
    private GestionDatasApplications gestionDatasApplications;
    /**
     * Same contract as gestionDatasApplications, for the shortcut manager handed out by
     * getGestionDatasShortcuts.
     */
    private GestionDatasShortcut gestionDatasShortcuts;

    /**
     * Context-only constructor: activityApp, managerAnalytics and manageFeatures stay null, so
     * licence, billing, storage scanning, mail-service commands, agenda broadcasts and restarts
     * are all skipped by the checks in the methods that use them.
     */
    public StructFacilotab(Context context, ManagerInterface mi, LanguageManager manager, GestionTouch touch)
    {
        initFacilotab(context, mi, manager, touch);
    }

    public StructFacilotab(BaseSplitActivity activityApp, ManagerInterface mi, LanguageManager manager,
            GestionTouch touch, ManagerAnalytics managerAnalytics)
    {
        // activityApp and manageFeatures must be set before initFacilotab, which tests activityApp
        // for the activity-only setup and manageFeatures to decide whether device preferences are
        // sent.
        this.activityApp = activityApp;
        this.managerAnalytics = managerAnalytics;
        manageFeatures = new ManageFeatures(this.activityApp);
        initFacilotab(activityApp, mi, manager, touch);
    }

    /**
     * Starts the overlay service with no action; any failure to start it is only logged and
     * printed.
     */
    public void startOverlayHome()
    {
        try
        {
            Intent iOverlay = new Intent(contextApp, OverlayService.class);
            contextApp.startService(iOverlay);
        } catch (Exception e)
        {
            GestionLog.logError("error StructFacilotab.startOverlayHome : " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Resolves the context from the interface; with a null interface the context is null, the
     * overload's calls then throw inside its try and the failure is only logged.
     */
    public static void setInfoBtnHome(boolean isDisplay, ManagerInterface miParam)
    {
        Context contextMi = miParam != null ? miParam.getContextInterface() : null;
        setInfoBtnHome(isDisplay, miParam, contextMi);
    }

    public static void setInfoBtnHome(boolean isDisplay, ManagerInterface miParam, Context contextMi)
    {
        try
        {
            // The preference is saved before the restart command, so the overlay service reads the
            // new value when the command reaches it.
            SharedInfosPrefs.setShowBtnHome(isDisplay, contextMi);
            sendInfoRestartControleHomeAccess(contextMi);
        } catch (Exception e)
        {
            GestionLog.logError("error StructFacilotab.setInfoBtnHome : " + e.getMessage());
        }
    }

    /**
     * No try block here: a null context or a refused service start throws straight to the caller.
     */
    public static void sendInfoRestartControleHomeAccess(Context contextMi)
    {
        Intent intentOverlay = new Intent(contextMi, OverlayService.class);
        String cmdRestartControle = contextMi.getString(R.string.CMD_HOME_ACCESS_RESTART_CONTROL);
        intentOverlay.setAction(cmdRestartControle);
        contextMi.startService(intentOverlay);
    }

    public static boolean isSettingsSystemAccess(Context contextApp)
    {
       // Same check without recomputing the system package information.
       return isSettingsSystemAccess(contextApp, false);
    }

    public static boolean isSettingsSystemAccess(Context contextApp, boolean isComputePackagesSystem)
    {
        // True when the package returned for the signed system build is installed as a system app;
        // the flag decides whether that package information is recomputed first.
        return ManagerPackageInfo.isSystemApp(ManagerPackageInfo.getPackageNameSignedSystemFacilotab(contextApp, isComputePackagesSystem), contextApp);
    }

    /**
     * Reads accesInstall.txt: content 0 means the accessibility install is still needed, content 1
     * means it is present; a missing file makes both checks return false.
     */
    public static boolean needAccessibilityInstallation(Context contextApp)
    {
        File fileAccesInstall = ManageDisk.getFile(contextApp, "accesInstall.txt", null, ManageDisk.TFolder.tfDefault);
        return fileAccesInstall.exists() && FileHelper.getDatasFile(fileAccesInstall, contextApp).equals("0");
    }

    public static boolean isAccessibilityInstallation(Context contextApp)
    {
        File fileAccesInstall = ManageDisk.getFile(contextApp, "accesInstall.txt", null, ManageDisk.TFolder.tfDefault);
        return fileAccesInstall.exists() && FileHelper.getDatasFile(fileAccesInstall, contextApp).equals("1");
    }

    /**
     * Fire-and-forget broadcast to the market package; nothing here reports whether the install
     * actually started, and failures are only logged.
     */
    public void launchAccessibilityInstallation()
    {
        try
        {
            Intent iSend = new Intent();
            String CMD_ACCESSIBILITY_INSTALL = contextApp.getString(R.string.CMD_ACCESSIBILITY_INSTALL);
            iSend.setAction(CMD_ACCESSIBILITY_INSTALL);
            iSend.setPackage("com.bratator.FacilotabS.market");
            contextApp.sendBroadcast(iSend);
        }catch(Exception e)
        {
            GestionLog.logError("StructFacilotab.launchAccessibilityInstallation : " + e.getMessage());
        }
    }

    /**
     * Asks the synchronization service to switch to its fast interval; the slow counterpart below
     * sends the same intent with the other command string.
     */
    public static void sendCmdActiveFastSynchro(Context contextParam)
    {
        try
        {
            Intent iSend = new Intent(contextParam, ServiceSynchro.class);

            String cmd = contextParam.getResources().getString(R.string.CMD_SET_TIME_FAST);
            iSend.setAction(cmd);
            contextParam.startService(iSend);
        } catch (Exception e)
        {
            GestionLog.logError("error StructFacilotab.sendCmdActiveFastSynchro : " + e.getMessage());
        }
    }

    public static void sendCmdDeactiveFastSynchro(Context contextParam)
    {
        try
        {
            Intent iSend = new Intent(contextParam, ServiceSynchro.class);
            String cmd = contextParam.getResources().getString(R.string.CMD_SET_TIME_SLOW);
            iSend.setAction(cmd);
            contextParam.startService(iSend);
        } catch (Exception e)
        {
            GestionLog.logError("error StructFacilotab.sendCmdDeactiveFastSynchro : " + e.getMessage());
        }
    }

    public void applyNewTheme(GestionTheme.TTheme themeNew)
    {
        applyNewTheme(themeNew, false);
    }

    /**
     * The mail service is warned only when asked, and before the file write, so it gets the
     * command ahead of the restart that may follow.
     */
    public void applyNewTheme(GestionTheme.TTheme themeNew, boolean isRestartServices)
    {
        if(isRestartServices)
            sendCmdServiceMails(this.contextApp.getString(R.string.CMD_RESTART_FOR_THEME), null);

        File fileTheme = ManageDisk.getFile(this.contextApp, "theme.txt", null, ManageDisk.TFolder.tfDefault);
        // The theme file stores the theme as its int: with a stored 3 and a new theme whose toInt
        // is 3 nothing is written and no restart is posted, while a missing file or any other
        // stored value triggers both.
        if (!fileTheme.exists() || !FileHelper.getDatasFile(fileTheme, contextApp).equals(String.valueOf(themeNew.toInt())))
        {
            FileHelper.setDataFile(fileTheme.getPath(), String.valueOf(themeNew.toInt()), contextApp);
            handler.post(rRestart);
        }
    }

    /**
     * Always posts a restart; unlike applyNewTheme there is no stored value to compare, so each
     * call restarts.
     */
    public void applyNewDirectionLayout(boolean isRestartServices)
    {
        if(isRestartServices)
            sendCmdServiceMails(this.contextApp.getString(R.string.CMD_RESTART_FOR_LANGUAGE), null);

        handler.post(rRestart);
    }


    /**
     * Relaunches the same intent, finishes the activity and ends the process with System.exit, so
     * all in-memory state is rebuilt on the next launch; with no activity nothing happens.
     */
    private void restartApp()
    {
        if(activityApp != null)
        {
            Intent restartIntent = activityApp.getIntent();
            activityApp.startActivity(restartIntent);
            activityApp.finish();
            System.exit(0);
        }
    }

    public static int getIntStyleCurrent(Context contextMi)
    {
        return ManagerInterface.getIdThemeSave(contextMi);
    }

    /**
     * Order matters: the handler and language manager come first, accounts are read and the
     * current one switched before services start, so the services receive the already chosen
     * account.
     */
    private void initFacilotab(Context contextMi, ManagerInterface miParam, LanguageManager languageManagerParam, GestionTouch gestionTouchParam)
    {
        lm = languageManagerParam;
        // Must exist before any switchAccount call below, which posts theme restarts and wallpaper
        // work through it.
        handler = new Handler(Looper.getMainLooper());
        mvi = new ManageVisioInfos(contextMi);
        // Licence control and in-app billing need an activity, so a Context-only instance leaves
        // them null.
        if (activityApp != null)
        {
            manageLicence = new ManageLicence(contextMi);
            manageLicence.setOnExpLicence(new ExpirationLicence());

            // Device preferences go to the market package only when every feature module is
            // installed.
            if(manageFeatures != null && manageFeatures.isAllModuleAppInstalled())
                sendInfosPreferences(contextMi);

            controlInAppBilling = new ControlInAppBilling(activityApp);
        }
        gestionTouch = gestionTouchParam;

        if(lm != null)
            lm.setOnEventLanguage(new OnEventLanguage());

        // contextApp is assigned before the database and alarm helpers and before switchAccount,
        // all of which read it.
        this.contextApp = contextMi;
        managerNotification = new ManagerNotification(this.contextApp);
        gestionSkype = new GestionSkype(contextMi);
        bddFacilotab = new FacilotabBdd(this.contextApp);

        this.gestionAlarm = new GestionAlarm(AlarmReceiver.class, this.contextApp);

        listAccounts = new ArrayList<>();
        listApplications = new ArrayList<>();
        List<StructAccountMail> listAccountsMails = new ArrayList<StructAccountMail>();

        // Storage scanning with USB event handling starts only for an activity instance, and only
        // once.
        if (gs == null && activityApp != null)
        {
            gs = new GestionStorage(this.contextApp, new EventsUsb());
            gs.startScan();
        }

        // Fills the temporary list with every mail account stored in the database.
        bddFacilotab.InitListAccount(listAccountsMails);

        if (listAccountsMails.size() > 0)
        {
            // One-shot flag: when set, every loaded account resets its synchronization date, and
            // the flag is cleared right after the account setup, so this happens on a single start
            // only.
            boolean isNeedInitDateSynchro = SharedInfosPrefs.getDataBoolean(KEY_INITIALIZE_SYNCHRO, contextMi, false);
            for (StructAccountMail sam : listAccountsMails)
            {
                StructAccount acc = new StructAccount(this.contextApp, bddFacilotab, sam);
                if (isNeedInitDateSynchro)
                    acc.initDateSynchro();

                listAccounts.add(acc);
                // Each account flagged as default becomes current; if several carry the flag the
                // last one wins, since each switch replaces the previous.
                if (acc.getIsDefaultMail())
                    switchAccount(acc);
            }

            // No flagged account: getAccountDefault picks the single non-demo account or builds a
            // blank one.
            if (accountCurrent == null)
                switchAccount(getAccountDefault());
        } else
            switchAccount(getAccountDefault());

        SharedInfosPrefs.setDataBoolean(KEY_INITIALIZE_SYNCHRO, false, contextMi);
        // On first run the domain settings file is copied from the bundled configuration asset,
        // then parsed into listImaps and listSmtps either way.
        File fileDomaines = ManageDisk.getFile(this.contextApp, FILE_NAME_DOMAINES, null, ManageDisk.TFolder.tfDefault);
        if (fileDomaines.exists())
            GestionXmlInfosMail.loadDataXmlInfosMail(fileDomaines.getPath(), listImaps, listSmtps);
        else
        {
            if (ManagerPackageInfo.prepareFileFromAssets(this.contextApp, FILE_DOMAINE_ASSET, fileDomaines.getPath()))
                GestionXmlInfosMail.loadDataXmlInfosMail(fileDomaines.getPath(), listImaps, listSmtps);
        }

        // Starts the background refresh of domain settings from the web service; on success its
        // result replaces the maps loaded just above.
        refreshDatasInfosMails(TReason.trNull);
        loadListApplication();
        // Account registrations that failed on a previous run are sent again.
        prepareSendAddUserWaiting();

        startServiceSynchro(miParam);
        startOverlayHome();
        startServiceSecurity();
        startServiceSettings();

        controlKeyboardFacilotab();

        if(activityApp != null)
        {
            // Cache cleaning waits five minutes after start; ThreadCleanCache then reschedules
            // itself daily.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ThreadCleanCache threadCleanCache = new ThreadCleanCache();
                    threadCleanCache.start();
                }
            }, GestionDate.NB_MILLISECONDE_PER_MINUTE * 5L);
        }
    }


    /**
     * Prefers the activity when there is one, otherwise the context passed at construction.
     */
    public Context getContext()
    {
        return this.activityApp == null ? contextApp : this.activityApp;
    }

    /**
     * Installs one missing module at a time; EventsInstallsFeatures.OnInstalled calls this again,
     * so modules chain one after another until all are installed.
     */
    public void startControlInstallFeatures()
    {
        if(this.manageFeatures != null && !this.manageFeatures.isAllModuleAppInstalled() && !isCurrentInstallFeature)
        {
            this.manageFeatures.installNextModule(new EventsInstallsFeatures());
        }
    }

    public boolean canAccessWeb()
    {
        // Access requires the module to be known and marked installed; the agenda and games checks
        // below follow the same rule.
        StructFeature structFeature = this.manageFeatures.getFeatureApp(R.string.module_name_web);
        return structFeature != null && structFeature.s_installed;
    }

    public boolean canAccessAgenda()
    {
        StructFeature structFeature = this.manageFeatures.getFeatureApp(R.string.module_name_agenda);
        return structFeature != null && structFeature.s_installed;
    }

    public boolean canAccessGames()
    {
        StructFeature structFeature = this.manageFeatures.getFeatureApp(R.string.module_name_games);
        return structFeature != null && structFeature.s_installed;
    }

    public void controlKeyboardFacilotab()
    {
        controlKeyboardFacilotab(false);
    }

    /**
     * Watchdog posted 30 seconds after a load starts: it drops the loader reference and starts a
     * fresh load only when the list is still empty.
     */
    private class RRestartLoadListApplication implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                if (loadListApps != null)
                    loadListApps.interrupt();

                loadListApps = null;
                if (listApplications.size() == 0)
                    loadListApplication();
            } catch (Exception e)
            {
                GestionLog.logError("StructFacilotab.RRestartLoadApplication.run : " + e.getMessage());
            }
        }
    }

    /**
     * Why domain settings were refreshed; only trAddAccount leads to follow-up work in
     * resultDownloadInfosMails.
     */
    private enum TReason
    {
        trNull,
        trAddAccount
    }

    private final static String ACTION_AGENDA = "com.bratator.facilotabagenda.cmd";

    private final static String KEY_CANCEL_KEYBOARD_F = "KEY_CANCEL_FEYBOARD";
    private final static String KEY_CANCEL_ACTIVITY = "KEY_CANCEL_ACTIVITY";

    /**
     * Extra keys read by the activation activity; launchWriteCodeActivation writes the same key
     * strings as literals.
     */
    public final static String KEY_FORCE_ACTIVATION_ONLY = "com.bratator.facilotabsettings.launch_activation";
    public final static String KEY_FORCE_INTERNET = "com.bratator.facilotabsettings.control_internet";
    /**
     * Prefix of the per-mail preference that marks the sleep setting as already defaulted;
     * forceParticularDefault builds the same key with the literal prefix.
     */
    private final String KEY_FORCE_WAKING_OFF = "wakingoff_";

    /**
     * Preference flag read in initFacilotab: when true, each account resets its synchronization
     * date once and the flag is cleared.
     */
    public final static String KEY_INITIALIZE_SYNCHRO = "KEY_INITIALIZE_SYNCHRO";

    public final static String FILE_SUGGEST_APPS = "suggestApps.txt";


    @Deprecated
    private final static String ZIP_DCIM_DEMO_EN = "demofacilotaben_cdip_DCIM.zip";
    private final static String ZIP_DCIM_DEMO = "demofacilotab1_cdip_DCIM.zip";
    private final static String ZIP_CTC_DEMO = "demofacilotab1_cdip_CTC.zip";


    @Deprecated
    private final static String ZIP_MAIL_DEMO_EN = "demofacilotaben_cdip.zip";
    @Deprecated
    private final static String ZIP_MAIL_DEMO = "demofacilotab1_cdip.zip";


    /**
     * The format takes a language code, for example en gives demofacilotab1_cdip_en.zip;
     * prepareAssetsDemo and prepareDataMailDemo build the same name with the pattern as a literal.
     */
    private final static String ZIP_MAIL_DEMO_LANG = "demofacilotab1_cdip_%s.zip";

    @Deprecated
    private final static String ZIP_HTML_DEMO_EN = "demofacilotaben_cdip_HTML.zip";
    @Deprecated
    private final static String ZIP_HTML_DEMO = "demofacilotab1_cdip_HTML.zip";
    @Deprecated
    private final static String ZIP_HTML_DEMO_LANG = "demofacilotab1_cdip_HTML_%s.zip";

    private final static String FILE_WALLPAPER_SHARE = "wallpaper.jpeg";
    private final static String FILE_DOMAINE_ASSET = "configuration.xml";
    /**
     * Domain settings file in the default folder; DownloadInfosMails replaces it by renaming a
     * freshly parsed temporary file over it.
     */
    public final static String FILE_NAME_DOMAINES = "domaines.xml";
    private final static String FILE_NAME_DOMAINES_TMP = "tmp.domaines.xml";

    private final static String KEY_MAC = "key_mac";
    private final static String KEY_SERIAL = "key_serial";

    public static final String FOLDER_SEND_MAIL = "SendMail/";

    /**
     * Extra name of the agenda synchronization command; its value names the step, for example
     * CHANGE_ACCOUNT.
     */
    public final static String FLAG_TYPE_CMD_SYNCHRO = "CMD_SYNCHRO";
    /**
     * These extra names and values match the literals used by the agenda command senders further
     * down.
     */
    private final static String FLAG_TYPE_COMMANDE_RAPPEL = "CMD_RAPPEL";
    private final static String FLAG_MAC_INFO_BASE = "MAC_INFO_";

    private final static String FLAG_EMAIL = "EMAIL";
    private final static String FLAG_EMAIL_LAST = "EMAIL_LAST";
    private final static String FLAG_SET_NOTIF_HOURS = "SET_NOTIF_HOURS";
    private final static String FLAG_START_NOTIF = "START_NOTIF";
    private final static String FLAG_END_NOTIF = "END_NOTIF";
    private final static String FLAG_CHANGE_ACCOUNT = "CHANGE_ACCOUNT";
    private final static String FLAG_DELETE_ACCOUNT = "DELETE_ACCOUNT";
    private final static String FLAG_UPDATE_ACCOUNT_MAIL = "UPDATE_ACCOUNT_MAIL";



    private final static String KEY_AUTHORIZATION_CGU = "KEY_AUTHORIZATION_CGU";
    private final static String KEY_SOURCE = "packageName";
    /**
     * Delay in milliseconds, so 10 seconds, before failed user registrations are sent again.
     */
    private final static int TIME_RETRY_SEND_ADD_USER = 10000;
    private final static long TIME_WAIT_CONTROLE = 500;

	/**
	 * Dialog action for the No button: the refusal is persisted so controlKeyboardFacilotab stops
	 * asking until resetCancelKeyboardFacilotab, or the keyboard becoming default, clears it.
	 */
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
	
	/**
	 * Prompts for the bundled keyboard only with an activity, when the market package is
	 * installed, its keyboard is not default and the user has not refused; with system settings
	 * access and the flag set it is activated without asking.
	 */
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
	
	/**
	 * Clears the refusal stored by the No button so the next check can ask again.
	 */
	public void resetCancelKeyboardFacilotab(){
		SharedInfosPrefs.setDataBoolean("KEY_CANCEL_FEYBOARD", false, contextApp);
	}
	
	/**
	 * Yes runs ActiveKeyboardFacilotab, No persists the refusal; both are keyed by button
	 * position.
	 */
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
	/**
	 * Built lazily for the account current at the first call and not rebuilt on account switches;
	 * if construction throws, the field stays null, null is returned and the next call tries
	 * again.
	 */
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
	public ManageLicence getManageLicence(){
		return manageLicence;
	}

	public void launchWriteCodeActivation(){
		launchWriteCodeActivation(true);
	}
	
	/**
	 * Opens the activation screen of the market package in a new task; the extra tells that screen
	 * whether to check the internet connection first.
	 */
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
	
	/**
	 * The message is formatted with the locale of the current account's app language and the given
	 * number.
	 */
	private void showMessageLicenceLimite(int nbMaxCompte){
		Locale langLastAccount = LanguageManager.getLocalFromLocalStr(getAccountCurrent().getLangFacilotab());
		String format1 = contextApp.getString(R.string.msg_info_limite_licence); 
		showMessageNeedLicence(ManagerInterface.getFormatString(langLastAccount, format1, nbMaxCompte));
	}
	
	/**
	 * One-button licence message with a continue button and no action attached beyond the general
	 * dismiss.
	 */
	public void showMessageNeedLicenceProAccount(){
		showMessageNeedLicence(contextApp.getString(R.string.msg_info_limite_licence_account));
	}
	
	/**
	 * The single button opens the printer settings through ShowPrintParams.
	 */
	public void showMessageNeedLicencePrintAccount(){
		Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
		listButtons.put(R.string.BTN_POS_CENTER, R.string.btn_show_printer_product);
		Map<Integer, GestionMessage.Function> listFuntions = new HashMap<Integer, GestionMessage.Function>();
		listFuntions.put(R.string.BTN_POS_CENTER, new ShowPrintParams());
		showMessage(null,
				contextApp.getString(R.string.msg_info_print_licence), listButtons, listFuntions, false, false);
	}
	
	/**
	 * The empty function map still receives the general dismiss action that showMessage adds.
	 */
	private void showMessageNeedLicence(String libMessage){
		Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
		listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
		Map<Integer, GestionMessage.Function> listFuntions = new HashMap<Integer, GestionMessage.Function>();
		showMessage(null, libMessage, 
				listButtons, listFuntions, false, false);
	}
	
	/**
	 * Returns the single real account when it exists and is not flagged multi-account, marking it
	 * default in memory and in the database; otherwise a new blank account that is not added to
	 * listAccounts.
	 */
	private StructAccount getAccountDefault() {
		StructAccount account = null;
		// test s'il n'existe qu'un seul compte en dehors du compte mail demo
		if (getNbAccount(true) == 1) {
			Iterator<StructAccount> iter = listAccounts.iterator();
			StructAccount currentAccount = null;
			while (iter.hasNext()) {
				currentAccount = iter.next();
				// getNbAccount(true) counted one account besides the demo, so the loop stops at
				// the first non-demo account whatever its multi-account flag.
				if (!currentAccount.isMailDemo()){
					// A multi-account user is not chosen automatically; account stays null and the
					// blank account below is built instead.
					if (!currentAccount.getParams().isMultiAccount()){
						account = currentAccount;
						account.setIsDefaultMail(true);
						bddFacilotab.updateNewAccountDefault(account.getIdAccount());
					}
					break;
				}
			}
		}
		// Blank account built from empty email and password, themed from the saved app theme with
		// variant themes mapped to their base by getValidThemeUser.
		if (account == null){
			account = new StructAccount(contextApp, bddFacilotab, "", "");
			account.getParams().getParamsPerso().setHighContrast(ManagerInterface.getThemeSave(contextApp) == GestionTheme.TTheme.ttHighContrast);
			account.getParams().getParamsPerso().settThemeApp(getValidThemeUser(ManagerInterface.getThemeSave(contextApp)));
			// Contrast themes force wallpaper type 4, which SetWallpaper maps to the fifth theme
			// wallpaper attribute.
			if (account.getParams().getParamsPerso().gettThemeApp().isModeContraste())
				account.getParams().getParamsPerso().setTypeFondEcran(4);
			// si un compte est déjà ouvert, conserve sa police pour la nouvelle instance
			if (accountCurrent != null)
				account.getParams().getParamsPerso().setPolice(accountCurrent.getParams().getParamsPerso().getPolice());
			// Without a language manager the blank account keeps whatever language StructAccount
			// gives it by default.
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
	
	/**
	 * Drops the cached partner, the default buttons list and the XML helper, then reads the
	 * partner again, so every later call sees the new configuration.
	 */
	public void reloadPartner(){
		partner = null;
		if (listDefaultFacilotabFcts != null)
			listDefaultFacilotabFcts.clear();
		listDefaultFacilotabFcts = null;
		gestionXmlPartner = null;
		getPartner();
	}
	
	/**
	 * Lazily reads the partner; it is reread when missing or when the XML helper reports that a
	 * reload is needed, and any failure or exception leaves null, which callers treat as no
	 * partner.
	 */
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
	
	/**
	 * Relies on gestionXmlPartner, which only getPartner creates, so getPartner must have run
	 * first; the result arrives through OnEventPartner marked as a new code.
	 */
	public void loadPartner(OnConfigPartner onConfig, String codePartenaire, StructPartner partenaire){
		gestionXmlPartner.getPartnerInternet(partenaire, new OnEventPartner(onConfig, true),
			ManagerPackageInfo.getVersionName(contextApp,  "com.bratator.FacilotabS.market") , codePartenaire, getAccountCurrent().getLangFacilotab());
	}

	public void controlUpdatePartner(OnConfigPartner onConfig){
		controlUpdatePartner(onConfig, true);
	}

	/**
	 * Unforced calls return if a reload thread exists, start ThreadReloadConfig only for a
	 * replace-type partner and otherwise do nothing; forced calls ask the XML helper to reload
	 * directly, whatever thread is running.
	 */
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

	/**
	 * Setting the same interface again does nothing; a different one gets the current account's
	 * wallpaper reapplied through SetWallpaper.
	 */
	public void setManagerInterfaceGlobal(ManagerInterface miGlobal) {
		if (this.miGlobal != miGlobal){
			this.miGlobal = miGlobal;
			reloadBackGround(getAccountCurrent());
		}
	}

	/**
	 * When the activity interface changes, the language manager switches to its activity and the
	 * interface is told to refresh its language; a null interface is only stored.
	 */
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
	/**
	 * Built once per cache: ten built-in buttons with orders -2 down to -11, then partner
	 * shortcuts not already present with orders 1, 2, 3 and so on, and the whole list sorted, so
	 * built-in and partner buttons end up in one ordering.
	 */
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
					// A partner shortcut equal to one already listed is skipped and does not
					// consume an order number.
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
	public GestionSkype getGestionSkype() {
		return gestionSkype;
	}

	/**
	 * Replaces the cached suggestion file only when the download parsed to at least one
	 * suggestion; an empty or broken download is left as the temporary file and the previous cache
	 * stays in use.
	 */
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
	
	/**
	 * Name is the partner code plus .txt when a partner code exists, else suggestApps.txt,
	 * prefixed by the language and an underscore unless the language is French; with code P12 and
	 * language en the result is en_P12.txt, with no partner and fr it stays suggestApps.txt.
	 */
	private String getFileSuggestDL(){
		String resultFile = "suggestApps.txt";
		try{
			// construit le filename en fonction langue tablet / partenaire
			if (getPartner() != null && getPartner().getCode().length() > 0) {
				resultFile = getPartner().getCode() + ".txt";
			}
			// The current account's app language wins; the system locale is used only when no
			// account is current.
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
	
	/**
	 * Starts the suggestion download and the app list load at the same time; the loader does not
	 * wait, so it reads the suggestion file already cached and a new download takes effect on a
	 * later load.
	 */
	public void loadListApplication(){
		if (loadListApps == null) {
			// télécharge les suggestion application en fonction du language tablet
			new DownloadFile("https://files.example/pub/docs/" + getFileSuggestDL(),
				// fichier par défaut si le fichier n'est pas dispo
				"https://files.example/pub/docs/suggestApps.txt",
				ManageDisk.getPathFile(contextApp, "/tmp_" + "suggestApps.txt", null, ManageDisk.TFolder.tfCache),
				new OnDownloadSuggestApp())
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			// The list is emptied before the new loader fills it, so for the whole load callers
			// see an empty list.
			listApplications.clear();
			loadListApps = new LoadListApplications();
			loadListApps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// relance si necessaire le controle de chargement
			handler.postDelayed(rRestartLoadListApplication, 30000);
		}
	}
	
	/**
	 * New apps are recorded as a pipe-separated package list in the apps_added preference; any
	 * non-empty value counts as news.
	 */
	public boolean existApplicationsNews(){
		String applicationsNews = SharedInfosPrefs.getData("apps_added", contextApp, null);
		return applicationsNews != null && applicationsNews.length() > 0;
	}
	
	public List<StructApplication> getListApplicationsNews(){
		return listApplicationsNews;
	}
	
	/**
	 * Emptying the preference makes existApplicationsNews false until new packages are recorded.
	 */
	public void clearDatasNewsApps(){
		SharedInfosPrefs.setData("apps_added", "", contextApp);
	}

	public interface OnLoadAppsNew {
		void onFinishLoaded(boolean success);
	}
	
	/**
	 * Runs on its own thread; the callback is delivered on the main thread.
	 */
	public void prepareListNewsApps(OnLoadAppsNew loadApp){
		new LoadNewsApps(loadApp).start();
	}
	
	/**
	 * Adds packages from the apps_added preference to the app list when they are unknown, not
	 * masked and not system apps; an installed package whose info is not readable yet ends the
	 * pass and retries it in two seconds.
	 */
	public void addNewAppIfExist(){
		// si new app existe
		String applicationsNews;
		try{
			if (listApplications.size() > 0){
				applicationsNews = SharedInfosPrefs.getData("apps_added", contextApp, null);
				if (applicationsNews != null && applicationsNews.length() > 0){
					StructApplication tempApplication;
					// Pattern.quote makes the bar a literal separator: a value of a.b|c.d| gives
					// a.b and c.d, and empty entries, the text null and one excluded package are
					// skipped.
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
							    		// Sorting after each add keeps the list ordered for the
							    		// views and for later insertions.
							    		Collections.sort(listApplications);
							    	}
							    }
							    // l'application n'est pas encore visible mais elle est installée, on relance plus tard
							    else if (ManagerPackageInfo.isPackageInstalled(contextApp, packageName)){
							    	// Removing first keeps a single pending retry; the return
							    	// abandons the remaining packages, which the retry reads again
							    	// from the preference.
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
				// No apps loaded yet: start the load and retry in two seconds, which repeats until
				// the list has been filled.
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

	/**
	 * Settings are marked new with connection id -1; with subscribe they go to the synchronization
	 * file and a refresh starts, otherwise they are appended to domaines.xml and to the in-memory
	 * maps.
	 */
	public boolean addNewInfosMails(StructInfosMail infosImap, StructInfosMail infosSmtp, boolean subscribe){
		boolean retour = false;
		
		// On prepare l'object pour ajout dans le fichier xml
		infosImap.setId_connexion(-1);
		infosSmtp.setId_connexion(-1);
		
		if (subscribe) {
			
			// Only the synchronization write is reported; the maps change later, and only if the
			// download refresh succeeds.
			retour = GestionXmlInfosMail.addInfosMailForSynchro(contextApp, infosImap, infosSmtp);
			// refresh variables
			refreshDatasInfosMails(TReason.trNull);
			
		} else {
			
			// ajout
			retour = GestionXmlInfosMail.addInfosMail(infosImap, infosSmtp, 
					ManageDisk.getPathFile(contextApp, "domaines.xml", null, ManageDisk.TFolder.tfDefault));
						
			// Map key is the extension without the at sign, so @example.org is stored under
			// example.org, matching how the downloaded settings are keyed.
			String extension = infosImap.getExtension().replace("@", "");
			
			// Imaps
			if (listImaps.containsKey(extension)){
				// ajout dans la liste en memoire
				listImaps.get(extension).add(infosImap);
				
			}else{
				List<StructInfosMail> listInfos = new ArrayList<StructInfosMail>();
				listInfos.add(infosImap);
				listImaps.put(extension, listInfos);
			}		
			
			// Smtps
			if (listSmtps.containsKey(extension)){
				// ajout dans la liste en memoire				
				listSmtps.get(extension).add(infosSmtp);
			}else{
				List<StructInfosMail> listInfos = new ArrayList<StructInfosMail>();
				listInfos.add(infosSmtp);
				listSmtps.put(extension, listInfos);
			}
		}
		
		
		return retour;
	}
	
	/**
	 * Static variant that only writes the settings to the synchronization file, which
	 * DownloadInfosMails uploads on its next run.
	 */
	public static boolean updateDateUseInfosMail (Context context, StructInfosMail infosImap, StructInfosMail infosSmtp){
		boolean retour = GestionXmlInfosMail.addInfosMailForSynchro(context, infosImap, infosSmtp);
		
		return retour;
	}
	
	/**
	 * Returns the live list; changes made by callers affect this object directly.
	 */
	public List<StructAccount> getListAccounts() {
		return listAccounts;
	}	
	
	
	/**
	 * An empty list starts a load and is returned empty; the caller holds the same list object,
	 * which fills up when the load finishes.
	 */
	public List<StructApplication> getListApplications(){
		// Lancement chargement liste si besoin
		if (listApplications.size() == 0) loadListApplication();
		return listApplications;
	}
		
	
	/**
	 * Keeps entries whose suggestion flag matches and drops duplicates by equals; suggestions are
	 * reordered with the suggestion comparator, other apps keep the sorted order of the source
	 * list.
	 */
	public List<StructApplication> getListApplications(boolean isSuggest) {
		List<StructApplication> listApps = new ArrayList<StructApplication>();
		
		for (StructApplication infos : listApplications) {
			
			if (infos.isSuggestApp() == isSuggest && !listApps.contains(infos)) {
				listApps.add(infos);								
			}
			
		}
	
		if (isSuggest) {
			Comparator<StructApplication> comparator = new StructApplication.ComparatorSuggest();
			Collections.sort(listApps, comparator);
		}
			
		return listApps;
	}
	
		
	public List<StructApplication> getListApplicationsInstalled(boolean exclSystem) {
		return getListApplicationsInstalled(exclSystem, true);
	}
	
	/**
	 * Keeps installed entries, optionally dropping system or internal apps, and sorts by name; the
	 * internal documents entry is flagged both system and internal, so excluding system apps drops
	 * it too.
	 */
	public List<StructApplication> getListApplicationsInstalled(boolean exclSystem, boolean inclIntern) {
		List<StructApplication> listApps = new ArrayList<StructApplication>();
		
		for (StructApplication infos : listApplications) {
			
			if (infos.isInstalled()) {
				if ((exclSystem && infos.isSystem()) || (!inclIntern && infos.isIntern())) continue;
				
				if (!listApps.contains(infos)) {					
					listApps.add(infos);
				}
				
			}
			
		}	
		
		Comparator<StructApplication> comparator = new StructApplication.ComparatorName();
		Collections.sort(listApps, comparator);
		
		return listApps;
	}
		
	@Override
	public StructAccount getAccountCurrent() {
		return accountCurrent;
	}
		
	/**
	 * Counts accounts, minus one when a demo exists; with exclusion requested and a result above
	 * 1, every account is flagged multi-account as a side effect. Three accounts including the
	 * demo give 2 and set the flag on all three.
	 */
	public int getNbAccount(boolean exclAccountMailDemo) {
		int counts = listAccounts.size();
		
		if (exclAccountMailDemo) {
			for (StructAccount accounts : listAccounts) {
				if (accounts.isMailDemo()) {
					counts--;
					break;
				}
			}
			
			if (counts > 1){
				for (StructAccount accounts : listAccounts) {
					accounts.getParams().setMultiAccount(true);			
				}
			}
		}
		
		return counts;
	}
	
	/**
	 * Starts with the current email when the current account is a real account with an address;
	 * when plusAdmin is set, the current account is not admin and is neither temporary nor demo,
	 * the first admin's email replaces it; null means no usable address.
	 */
	public String getEmailPrincipal(boolean plusAdmin) {
		String retour = null;
		
		if (!getAccountCurrent().isMailTemp() && !getAccountCurrent().isMailDemo() && getAccountCurrent().getEmail().length() > 0) {
			retour = getAccountCurrent().getEmail();
			
		}
		
		//get account admin 	
		if (plusAdmin && !getAccountCurrent().isAdmin() && listAccounts.size() > 0) {
			for (StructAccount sinfos : listAccounts) {
				
				if (sinfos.isAdmin() && !getAccountCurrent().isMailTemp() && !getAccountCurrent().isMailDemo()) {
					retour = sinfos.getEmail();
					break;							
				}
			}
		}
		
		return retour;
	}
	

	public boolean existAccount (StructAccountMail infosMailNew) {
		return existAccount (infosMailNew, false);
	}
	
	/**
	 * @param infosMailNew
	 * @param excludeSameId: si le compte a le meme id pas pris en compte
	 * @return vrai si infosMailNew existe dans listAccount
	 */
	public boolean existAccount (StructAccountMail infosMailNew, boolean excludeSameId) {
		// Emails are compared with String.equals, so addresses differing only in letter case count
		// as different; the associated accounts of each entry are checked as well.
		boolean retour = false;
		
		for (StructAccount infos : listAccounts) {
			
			// compte a un email identique
			if (infos.getEmail().equals(infosMailNew.getEmail()) && (!excludeSameId ||infos.getIdAccount() != infosMailNew.getIdAccount())) {
				retour = true;
				break;
			}
			
			// test des comptes associes
			if (infos.getListAssociate().size() > 0) {
				for (StructAccountMail accountAssoc : infos.getListAssociate()) {
					
					if (accountAssoc.getEmail().equals(infosMailNew.getEmail()) && (!excludeSameId ||accountAssoc.getIdAccount() != infosMailNew.getIdAccount())) {
						retour = true;
						break;
					}
					
				}
				if (retour) break;
			}
		}
		
		return retour;
	}
	
	
	/**
	 * A match on a main account returns that listed object; a match on an associated account
	 * returns a new StructAccount built from it, so changes to it do not reach listAccounts.
	 */
	public StructAccount getAccountExist (StructAccountMail infosMailNew) {
		StructAccount retour = null;
		
		for (StructAccount infos : listAccounts) {
			
			// compte a un email identique
			if (infos.getEmail().equals(infosMailNew.getEmail())) {
				retour = infos;
				break;
			}
			
			// test des comptes associes
			if (infos.getListAssociate().size() > 0) {
				for (StructAccountMail accountAssoc : infos.getListAssociate()) {
					
					if (accountAssoc.getEmail().equals(infosMailNew.getEmail())) {
						retour = new StructAccount(contextApp, bddFacilotab, accountAssoc);
						break;
					}
					
				}
				if (retour != null) break;
			}
		}
		
		return retour;
	}
	
	
	/**
	 * Lookup by id only; null when no listed account has that id.
	 */
	private StructAccount getAccountExistId (StructAccount account) {
		StructAccount retour = null;
		
		for (StructAccount infos : listAccounts) {
			
			if (infos.getIdAccount() == account.getIdAccount()) {
				retour = infos;
				break;
			}
				
		}
		
		return retour;
	}
	
	
	/** met à jour le defaultAccount dans StructAccount et bdd
	 * ATTENTION !!! il ne faut pas utiliser un objet existant dans faciletab car ils ne sont pas mis à jour
	 * @param account
	 * @return
	 */
	private boolean updateAccountDefault (StructAccount account) {
		boolean retour = false;
		
		// cas actif si le compte n'est pas celui par defaut
		if (account.getIsDefaultMail() && (accountCurrent == null || !accountCurrent.getIsDefaultMail())) {				
			retour = true;				
		}
		
		try{
		
			// sinon ce compte est enregistre par defaut
			if (!retour && bddFacilotab.updateNewAccountDefault(account.getIdAccount())) {
				
				// on enleve le defaut des autres comptes
				for(StructAccount infos : listAccounts){
					if(infos.getIsDefaultMail()){
						infos.setIsDefaultMail(false);						
					}
				}
				
				account.setIsDefaultMail(true);
				retour = true;
			}
				
		}catch(Exception e){
			
			GestionLog.logError("error StructFacilotab.updateAccountDefault : " + e.getMessage());
			retour = false;
		}
		
		return retour;
	}	
	
	/**
	 * A parent id of 0 marks a principal account; any other value attaches it as an associated
	 * account of the current account.
	 */
	public boolean addAccountMail(StructAccountMail infosMailNew) {
		boolean retour = false;
		
		StructAccount account = new StructAccount(contextApp, bddFacilotab, infosMailNew);
		if (infosMailNew.getIdParent() == 0) {
			retour = addAccount(account);
		} else {
			retour = addAccountAssociate(account);
		}
		
		return retour;
	}
	
		
	/**
	 * Default partner items, signature, web favorites and data owned by the no-account id 0 are
	 * given to the new account, in this order.
	 */
	private void addDataNewAccount(StructAccount newAccount){		
		
		prepareInfosPartnerDefault(newAccount, false);
		
		addDataSignature(newAccount);
		
		prepareDatasWeb(newAccount, contextApp);
		
		addDataFromNoAccount(newAccount);
	}	
	
	
	/** Ajoute les données favoris web par defaut vers le fichier de l'account
	 * @param account
	 */
	private void addDataFavori(StructAccount account) {
		// Moves the guest favorites file when present; otherwise copies the cached or bundled
		// Favoris.txt content into the account's web file, leaving the cache copy in place for the
		// next account.
		String pathWeb = account.getPathFileWeb();
		
		String srcFav = ManageDisk.getPathFile(contextApp, "Favoris.txt", "web/Favoris_invite/", ManageDisk.TFolder.tfDefault);
		File f = new File(srcFav);
		boolean rename = true;
		if (!f.exists()) {
			srcFav = ManageDisk.getPathFile(contextApp, "Favoris.txt", null, ManageDisk.TFolder.tfCache);
			f = new File(srcFav);
			if (!f.exists()) {
				ManagerPackageInfo.prepareFileFromAssets(contextApp, "Favoris.txt", srcFav);
			}
			rename = false;
		}
		if (f.exists()) {
			
			if (rename) {
				File fTo = new File(pathWeb);
				if (!fTo.getParentFile().exists()) {
					fTo.getParentFile().mkdirs();
				}
				f.renameTo(fTo);
				
			} else {
				// lecture
				String lines = FileHelper.getDatasFile(f, contextApp);			
				// ecriture dans file de sortie
				FileHelper.setDataFile(pathWeb, lines, contextApp);				
			}
	
		}
	}
	
	
	/**
	 * Ajoute les données du compte no account
	 * @param newAccount
	 */
	private void addDataFromNoAccount(StructAccount newAccount){
					
		// modifier les propriétaires des contacts no account
		bddFacilotab.updateIdAccountForContacts(0, newAccount.getIdAccount());
		
		// modifier les donnees mail no account
		bddFacilotab.updateIdAccountMailData(0, newAccount.getIdAccount());		
			
		// fichier defaultGames.txt
		File srcApps = ManageDisk.getFile(contextApp, "defaultGames.txt", null, ManageDisk.TFolder.tfDefault);
		// defaultGames.txt is moved, not copied, and only when the account has no applications
		// file yet, so only the first account takes it.
		File destFile = new File(newAccount.getPathFileApplications());
		if (srcApps.exists() && !destFile.exists()) {			
			srcApps.renameTo(destFile);			
		}
				
	}

	/**
	 * Ajoute les données de signature par defaut
	 * @param newAccount
	 */
	private void addDataSignature(StructAccount newAccount){
		
		// The signature is the localized default text from resources.
		newAccount.setSignature(contextApp.getString(R.string.txt_params_signature_default));
	}
	
	
	
	/** prepare les infos du partenaire par defaut même si le type n'est pas défaut,
	 * ne pas confondre avec le partenaire de l'account courant issu des donnees partenaire
	 * @param account
	 */
	public void prepareInfosPartnerDefault(StructAccount account){
		
		prepareInfosPartnerDefault(account, true);
	}
	
	/** prepare les infos du partenaire par defaut même si le type n'est pas défaut,
	 * ne pas confondre avec le partenaire de l'account courant issu des donnees partenaire
	 * @param account
	 */
	public void prepareInfosPartnerDefault(StructAccount account, boolean launchApply){
		
		prepareInfosPartnerDefault(account, launchApply, false);
	}
	/**
	 * @param account
	 * @param launchApply
	 * @param reloadTheme
	 */
	public void prepareInfosPartnerDefault(StructAccount account, boolean launchApply, boolean reloadTheme){
		// Applies the partner configuration to an account: shortcuts, feeds, app shortcuts, web
		// favorites, interface settings, wallpaper type, version and theme. With reloadTheme every
		// existing item is deleted first; with a replace-type partner only items missing from the
		// partner lists are deleted; otherwise partner items are only added when absent. Nothing
		// happens without a partner, and an exception stops the remaining steps after logging.
		StructPartner partner = null;
		
		try {
			if (getPartner() != null) {
				partner = getPartner();
				
				if (partner.getListShortcut() != null) {
					
					List<StructShortcut> listTemp1 = null;
					List<StructShortcut> listTemp = new ArrayList<StructShortcut>(partner.getListShortcut());
					
					GestionDatasShortcut gestionnaire = account.getGestionDatasShortcuts(null);					
					// The shortcut manager is loaded before comparing, so the account's stored
					// shortcuts are the base of the comparison.
					gestionnaire.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
					
					listTemp1 = new ArrayList<StructShortcut>(gestionnaire.getListShortcut());
											
					if (reloadTheme) {
						
						for (StructShortcut infosShort : listTemp1) {
							
							gestionnaire.deleteShortcut(infosShort, true, null);
						}
						
						listTemp1.clear();

					} else if (partner.getForceConfig() == StructPartner.TForceConfig.tfcReplace) {

						// removeAll leaves only account shortcuts absent from the partner list;
						// those are deleted and the list is read again to get what remains.
						listTemp1.removeAll(listTemp);
						
						for (StructShortcut infosShort : listTemp1) {
							
							gestionnaire.deleteShortcut(infosShort, true, null);
						}
						
						listTemp1 = new ArrayList<StructShortcut>(gestionnaire.getListShortcut());	
						
					} 
					
					
					Collections.sort(listTemp);
					
					for (StructShortcut infosShort : listTemp) {
						
						if (!listTemp1.contains(infosShort)) {
							
							// The partner order is saved before addShortcut and written back with
							// updateShortcut, so the stored order is the partner's even if adding
							// assigns another one.
							int ordreSave = infosShort.getOrdre();
							
							gestionnaire.addShortcut(infosShort, true, null);
							
							infosShort.setOrdre(ordreSave);
							gestionnaire.updateShortcut(infosShort, true, null);
							
						}
					}	
					
				}
				
				// Message feeds: with a partner list, feeds not in it are deleted and every
				// partner feed is added; without one, all existing feeds are deleted.
				List<StructInfoRss> listTemp = account.getListRssMsg(false);
				
				if (partner.getListRss() != null) {
														
					List<StructInfoRss> listTemp1 = null;
					
					listTemp1 = new ArrayList<StructInfoRss>(partner.getListRss());
					
					// on EXCLUE les themes partners
					listTemp.removeAll(listTemp1);
											
					for (StructInfoRss infos : listTemp) {
							
						account.deleteRssMsg(infos);
					}
								
					for (StructInfoRss infos : listTemp1) {
							
						account.addRssMsg(infos);
					}
					
					
				} else if (listTemp.size() > 0) {
					
					for (StructInfoRss infos : listTemp) {
						
						account.deleteRssMsg(infos);															
					}	
					
				}
				
				// rss infos
				listTemp = new ArrayList<StructInfoRss>(account.getListRssInfos());
				
				// Info feeds follow the same rule as the message feeds above.
				if (partner.getListRssInfos() != null) {
										
					List<StructInfoRss> listTemp1 = new ArrayList<StructInfoRss>(partner.getListRssInfos());
					// on EXCLUE les themes partners
					listTemp.removeAll(listTemp1);
										
					for (StructInfoRss infos : listTemp) {
							
						account.deleteRssInfo(infos);
					}
								
					for (StructInfoRss infos : listTemp1) {
							
						account.addRssInfo(infos);
					}
					
					
				} else if (listTemp.size() > 0) {
					
					for (StructInfoRss infos : listTemp) {
						
						account.deleteRssInfo(infos);															
					}	
					
				}
				
				if (partner.getListAppsShortcut() != null) {
					
					List<StructApplication> listTempD = new ArrayList<StructApplication>(partner.getListAppsShortcut());
						
					GestionDatasApplications gestionnaire = account.getGestionDatasApps();					
					gestionnaire.loadListApplications(true);
					
					// App shortcuts are applied only when the manager reports itself loaded;
					// otherwise this part is skipped without notice.
					if (gestionnaire.isLoaded()) {
						
						List<StructApplication> listTemp1 = new ArrayList<StructApplication>(gestionnaire.getListApps());						
						
						if (reloadTheme) {
							
							for (StructApplication infosShort : listTemp1) {								
								gestionnaire.hideApp(infosShort, true);
							}
							
							listTemp1.clear();

						} else if (partner.getForceConfig() == StructPartner.TForceConfig.tfcReplace) {
												
							listTemp1.removeAll(listTempD);
														
							for (StructApplication infosShort : listTemp1) {
								
								gestionnaire.hideApp(infosShort, true);
							}
							
							listTemp1 = new ArrayList<StructApplication>(gestionnaire.getListApps());	
							
						} 
						
												
						Collections.sort(listTempD);
						// Installed app list used to copy version code, version name and icon into
						// partner apps that are already installed, before they are stored.
						List<StructApplication> listAppsInternetTemp = getListApplicationsInstalled(false);
						
						for (StructApplication infosShort : listTempD) {
							
							if (listTemp1.indexOf(infosShort) == -1) {
								
								// VersionCode, VersionName et icone
								if (listAppsInternetTemp.size() > 0 && listAppsInternetTemp.indexOf(infosShort) != -1) {
									StructApplication appInternet = listAppsInternetTemp.get(listAppsInternetTemp.indexOf(infosShort));
									infosShort.setVersionCode(appInternet.getVersionCode());
									infosShort.setVersionName(appInternet.getVersionName());
									infosShort.setIcon(appInternet.getIcon());
								}
								
								// Same order preservation as for shortcuts: saved before addApp
								// and written back with updateApp.
								int ordreSave = infosShort.getOrdre();
								
								gestionnaire.addApp(infosShort, true);
								
								infosShort.setOrdre(ordreSave);
								gestionnaire.updateApp(infosShort, true);
								
							}
						}	
										
					}
					
									
					
				}
				
				
				if (partner.getListFavWeb() != null) {
												
					// Clé: ancien favori id; Valeur: nouveau favori id
					Map<Long, Long> mapFavs = new HashMap<Long, Long>();
					// Partner favorites are copied so the id and order changes below do not alter
					// the partner's own objects.
					List<StructFavoriWeb> listFavs = new ArrayList<StructFavoriWeb>();
					for (StructFavoriWeb favs : partner.getListFavWeb()) {
						listFavs.add(new StructFavoriWeb(favs));
					}
					
					
					List<StructFavoriWeb> listTemp1 = null;
					
					GestionFavoriWeb gestionnaire = account.getGestionFavoriWeb();					
					gestionnaire.loadListWebs(true);
					
					listTemp1 = new ArrayList<StructFavoriWeb>(gestionnaire.getListFavs());						
					
					if (reloadTheme) {
						
						for (StructFavoriWeb infosFav : listTemp1) {
							
							gestionnaire.deleteFav(infosFav, true, false);
						}
						
						listTemp1.clear();
						
					} else if (partner.getForceConfig() == StructPartner.TForceConfig.tfcReplace) {
						
						listTemp1.removeAll(listFavs);
						
						for (StructFavoriWeb infosFav : listTemp1) {
							
							gestionnaire.deleteFav(infosFav, true, false);
						}
						
						listTemp1 = new ArrayList<StructFavoriWeb>(gestionnaire.getListFavs());
						
					} 
					
					
					Collections.sort(listFavs);
					
					List<Long> listIdUse = new ArrayList<Long>();
					
					for (StructFavoriWeb infosFav : listFavs) {
						long idFav = infosFav.getIdWeb();
						String pathIcon = infosFav.getPathIcon(partner.getCode(), contextApp);
						// The existence check runs with the id set to 0; the partner id is
						// restored before addFav.
						infosFav.setIdWeb(0);
						
						if (listTemp1.indexOf(infosFav) == -1) {
							
							// A favorite whose parent was added earlier in this loop gets the
							// parent's new id, so only parents sorted before their children are
							// remapped.
							if (mapFavs.containsKey(infosFav.getIdParent())) {
								// init du nouvel id parent
								infosFav.setIdParent(mapFavs.get(infosFav.getIdParent()));									
							}
							
							int ordreSave = infosFav.getOrdre();
							
							infosFav.setIdWeb(idFav);
															
							gestionnaire.addFav(infosFav, true);
							
							infosFav.setOrdre(ordreSave);
							gestionnaire.modifierFav(infosFav, true);
							
							// Negative partner ids are recorded with the id the favorite received,
							// the stored id is rewritten, the icon is copied from the partner
							// folder, and the first shortcut whose data holds the old id as a
							// number is pointed at the new id.
							if (idFav < 0 && !mapFavs.containsKey(idFav)) {
								// on ajoute a la map des ids 
								mapFavs.put(idFav, infosFav.getIdWeb());
								// on MAJ l'id du favori
								gestionnaire.updateIdFav(idFav, infosFav.getIdWeb());
								
								// copie de l'image icon
								FileHelper.copyFile(pathIcon, infosFav.getPathIcon(contextApp));
								
								
								// on lie le favori à un shortcut ayant pour data idWeb si existant
								if (partner.getListShortcut() != null) {
									GestionDatasShortcut gestionnaireShortcuts = account.getGestionDatasShortcuts(null);
									
									if (!gestionnaireShortcuts.isLoaded()) gestionnaireShortcuts.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
									
									for (StructShortcut shortcut : new ArrayList<StructShortcut>(gestionnaireShortcuts.getListShortcut())) {
										
										if (GestionString.tryStrToLong(shortcut.getData()) && idFav == Long.valueOf(shortcut.getData()) && listIdUse.indexOf(idFav) == -1) {
											
											// For example a partner favorite with id -5 that
											// received id 42 turns a shortcut whose data is -5
											// into one whose data is 42.
											shortcut.setData(infosFav.getIdWeb() + "");
											
											gestionnaireShortcuts.updateShortcut(shortcut, true, null);

											listIdUse.add(infosFav.getIdWeb());
											
											break;
										}
									}
										
								}									
								
							}

						}
					}	
	
				}
				
								
				if (partner.getListParamsInterface() != null || partner.getListEditInterface() != null) {
										
					// Interface settings are forwarded only when an activity interface exists;
					// with reloadTheme the partner's banner setting also decides whether the
					// ephemeris shows, from its first parameter being 1.
					if (miActivity != null) {
						if(reloadTheme && partner.getListEditInterface() != null && partner.getListEditInterface().containsKey(StructPartner.TEditInterface.teiControlBandeau)){
							String[] params = this.partner.getListEditInterface().get(StructPartner.TEditInterface.teiControlBandeau);
							account.getParams().getParamsPerso().setShowEphemeris(params[0].equals("1"));
						}
						
						miActivity.sendInfoChangeInterfaceParams();
					}
										
				}
				
				// PREFERENCES ----------
				
				// type wallpaper du partner si nouvel account ou reloadTheme
				if (partner.getCode().length() > 0 && (reloadTheme || account.getIdAccount() == 0)) {
					// The partner wallpaper type applies only to an account not yet stored (id 0)
					// or on a theme reload, so an existing user's own choice is otherwise kept.
					account.getParams().getParamsPerso().setTypeFondEcran(partner.getTypeWallpaper());
				}

				
				GestionTheme.TTheme theme = GestionTheme.TTheme.getThemeFromInt(partner.getTypeTheme());				
				
				// modif de la version du partner
				account.setVersionPartner(partner.getVersionCode());
									
				// Accounts with id 0 are not stored yet, so only stored accounts are written back
				// to the database.
				if (account.getIdAccount() != 0) {
					bddFacilotab.updateAccount(account);
				}
				
				
									
				// The partner theme is applied only on a theme reload and only when it is not the
				// normal theme; launchApply also writes the theme file and may restart through
				// applyNewTheme.
				if (reloadTheme && theme != GestionTheme.TTheme.ttNormal) {
					
					account.getParams().getParamsPerso().settThemeApp(theme);				
				
					if (launchApply) {
						
						applyNewTheme(theme);
					}
					
				}
				
				reloadBackGround(account);

				account.prepareFileInfos();

                account.initFiltreMedia(this);

				// Records the partner code in infoPartner.txt for the configuration just applied.
				saveInfoPartnerCurrent();
			}					
			
		}catch(Exception e){
			
			GestionLog.logError("error StructFacilotab.prepareInfosPartnerDefault : " + e.getMessage());
		}
	}
	
	
	/**
	 * Uses the cached partner and the shared context.
	 */
	public void launchActionPreparePartner() {
		launchActionPreparePartner(getPartner(), contextApp);
	}
	
	/** on installe les applications partner
	 	only si pas installé
	 * @param partner
	 * @param context
	 */
	public static void launchActionPreparePartner(StructPartner partner, Context context) {
	
		// Does nothing without a partner or install list; each app with a download URL that is not
		// installed has its store page opened.
		if (partner != null && partner.getListAppsInstall() != null) {
			
			
			// install apk
			for (StructApplication appPartner : partner.getListAppsInstall()) {
				if (appPartner.getUrlApk() != null && !ManagerPackageInfo.isPackageInstalled(context, appPartner.getPackageName())) {
					launchInstallApkFile(appPartner, context);			
				}
			}
		

		}
	
	}

    /**
     * Scope of a deletion run by DeleteDatas: mail and system data of one account, its personal
     * data, all accounts, or everything of one account.
     */
    public enum TRemoveMode {
        trmDataMailSystemCompte,
        trmDataPersoCompte,
        trmDataAllComptes,
        trmAllDataCompte,//all data this comptes

    }

    /**
     * Name and value pair turned into an intent extra by the command senders; only Long, Integer,
     * String and non-empty lists of Integer or String are written.
     */
    private class TDataService {
        public String name;
        public Object data;

        public TDataService(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * A new account is stored, made default, given the current theme, font and default data,
     * switched to and, when real, registered with the web service; an account whose email already
     * exists instead copies names, password, folders and access onto the stored one and updates
     * it.
     */
    public boolean addAccount(StructAccount account) {
        boolean res = false;
        try {
            if (!existAccount(account)) {
                account.setIsValidAccount(true);
                account.getParams().getParamsPerso().setPassword("[NoPassword]");
                // The principal id is set from the account id after the insert and saved by a
                // second update.
                if (bddFacilotab.addMailAccount(account) && updateAccountDefault(account)) {
                    account.setIdPrincipal(account.getIdAccount());
                    bddFacilotab.updateAccount(account);
                    res = true;
                    // With system settings access the market package is asked to enable the dream
                    // service with the given class.
                    if (isSettingsSystemAccess(contextApp, true)) {
                        setEnableDreamService(true, "com.bratator.FacilotabS.market/com.bratator.FacilotabS.DreamService");

                    }
                    listAccounts.add(account);
                    // High contrast follows the current account; the theme comes from the saved
                    // app theme mapped by getValidThemeUser, and contrast themes force wallpaper
                    // type 4.
                    account.getParams().getParamsPerso().setHighContrast(accountCurrent != null && accountCurrent.getParams().getParamsPerso().gettThemeApp() == GestionTheme.TTheme.ttHighContrast);
                    account.getParams().getParamsPerso().settThemeApp(getValidThemeUser(ManagerInterface.getThemeSave(contextApp)));
                    if (account.getParams().getParamsPerso().gettThemeApp().isModeContraste()) {
                        account.getParams().getParamsPerso().setTypeFondEcran(4);
                    }
                    account.getParams().getParamsPerso().setShowFirstUnseen(true);
                    if (accountCurrent != null) {
                        account.getParams().getParamsPerso().setPolice(accountCurrent.getParams().getParamsPerso().getPolice());
                    }
                    if(!account.isMailDemo()) {
                        addDataNewAccount(account);
                    }

                    // Multi-account if the current account already is, or if the count is above 1,
                    // where the demo is left out of the count unless the new account is the demo.
                    // A demo plus one new real account counts 1, so the flag then comes only from
                    // the current account.
                    account.getParams().setMultiAccount((accountCurrent != null && accountCurrent.getParams().isMultiAccount()) || getNbAccount(!account.isMailDemo()) > 1);
                    account.getParams().getParamsPerso().loadDefaultCtcAction(false);

                    removeShortcutUseless(account);
                    switchAccount(account);
                    // A partner with a code rewrites the new account's configuration with
                    // reloadTheme set, replacing the defaults just added.
                    if (getPartner() != null && !getPartner().getCode().isEmpty())
                        prepareInfosPartnerDefault(account, true, true);
                    // Demo and temporary accounts are never registered with the web service.
                    if (!account.isMailDemo() && !account.isMailTemp())
                        new AddNewUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, account);
                } else {
                    GestionLog.logError("not add and update");
                }
            } else {
                StructAccount accountSave = getAccountExist(account);
                if (accountSave != null) {
                    accountSave.setFirstName(account.getFirstName());
                    accountSave.setLastName(account.getLastName());
                    accountSave.setPassword(account.getPassword());
                    accountSave.setFolderOutboxName(account.getFolderOutboxName());
                    accountSave.setFolderInboxName(account.getFolderInboxName());
                    accountSave.setAccess(account.getAccess());
                    res = updateAccount(accountSave);
                } else GestionLog.logError("not update");
            }
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.addAccount : " + e.getMessage());
        }
        return res;
    }

    /**
     * Temporary accounts lose their first message shortcut; the shortcut list is loaded first when
     * empty.
     */
    private void removeShortcutUseless(StructAccount account) {
        if (account.isMailTemp()) {
            GestionDatasShortcut gestionDatasShortcuts = account.getGestionDatasShortcuts(null);
            if (gestionDatasShortcuts.getListShortcut().size() == 0)
                gestionDatasShortcuts.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
            for (StructShortcut shortcut : gestionDatasShortcuts.getListShortcut()) {
                if (shortcut.getTypeShortcut() == StructShortcut.TShortcut.tsMessageF) {
                    gestionDatasShortcuts.deleteShortcut(shortcut, true, null);
                    break;
                }
            }
        }
    }

    /**
     * Themes whose int is 50 or more are variants; each pair of variant names maps to one base
     * theme. Lower values pass through unchanged, and so does any variant not listed in the
     * switch.
     */
    private GestionTheme.TTheme getValidThemeUser(GestionTheme.TTheme tt) {
        GestionTheme.TTheme res = tt;
        if (tt.toInt() >= 50) {
            switch (tt) {
                case tt_Normal_dmla:
                case tt_Normal_dfa:
                    res = GestionTheme.TTheme.ttNormal;
                    break;
                case tt_HighContrast_dmla:
                case tt_HighContrast_dfa:
                    res = GestionTheme.TTheme.ttHighContrast;
                    break;
                case tt_ADMR_dmla:
                case tt_ADMR_dfa:
                    res = GestionTheme.TTheme.ttADMR;
                    break;
                case tt_YellowBlack_dmla:
                case tt_YellowBlack_dfa:
                    res = GestionTheme.TTheme.ttYellowBlack;
                    break;
                case tt_BlackGreen_dmla:
                case tt_BlackGreen_dfa:
                    res = GestionTheme.TTheme.ttBlackGreen;
                    break;
                case tt_BlackWhite_dmla:
                case tt_BlackWhite_dfa:
                    res = GestionTheme.TTheme.ttBlackWhite;
                    break;
                case tt_BlackYellow_dmla:
                case tt_BlackYellow_dfa:
                    res = GestionTheme.TTheme.ttBlackYellow;
                    break;
                case tt_BlueWhite_dmla:
                case tt_BlueWhite_dfa:
                    res = GestionTheme.TTheme.ttBlueWhite;
                    break;
                case tt_BlueYellow_dmla:
                case tt_BlueYellow_dfa:
                    res = GestionTheme.TTheme.ttBlueYellow;
                    break;
                case tt_GreenBlack_dmla:
                case tt_GreenBlack_dfa:
                    res = GestionTheme.TTheme.ttGreenBlack;
                    break;
                case tt_PurpleWhite_dmla:
                case tt_PurpleWhite_dfa:
                    res = GestionTheme.TTheme.ttPurpleWhite;
                    break;
                case tt_WhiteBlack_dmla:
                case tt_WhiteBlack_dfa:
                    res = GestionTheme.TTheme.ttWhiteBlack;
                    break;
                case tt_WhiteBlue_dmla:
                case tt_WhiteBlue_dfa:
                    res = GestionTheme.TTheme.ttWhiteBlue;
                    break;
                case tt_WhitePurple_dmla:
                case tt_WhitePurple_dfa:
                    res = GestionTheme.TTheme.ttWhitePurple;
                    break;
                case tt_YellowBlue_dmla:
                case tt_YellowBlue_dfa:
                    res = GestionTheme.TTheme.ttYellowBlue;
                    break;
                case tt_DarkSemi_dmla:
                case tt_DarkSemi_dfa:
                    res = GestionTheme.TTheme.ttDarkSemi;
                    break;
                case tt_Dark_dmla:
                case tt_Dark_dfa:
                    res = GestionTheme.TTheme.ttDark;
                    break;


            }
        }
        return res;
    }

    /**
     * Associated accounts are attached to the current account; an existing email instead updates
     * the matched associate through the current account and, if the match was a main account in
     * listAccounts, drops it from that list.
     */
    public boolean addAccountAssociate(StructAccount newAccount) {
        boolean res = false;
        try {
            if (!existAccount(newAccount)) {
                newAccount.setIsValidAccount(true);
                if (getAccountCurrent().addAccountAssociate(newAccount))
                    res = true;
                else GestionLog.logError("not add and update");
            } else {
                StructAccount accountSave = getAccountExist(newAccount);
                if (accountSave != null) {
                    accountSave.setFirstName(newAccount.getFirstName());
                    accountSave.setLastName(newAccount.getLastName());
                    accountSave.setPassword(newAccount.getPassword());
                    accountSave.setFolderOutboxName(newAccount.getFolderOutboxName());
                    accountSave.setFolderInboxName(newAccount.getFolderInboxName());
                    accountSave.setIdParent(newAccount.getIdParent());
                    res = getAccountCurrent().updateAccountAssociate(accountSave);
                    if (listAccounts.contains(accountSave))
                        listAccounts.remove(accountSave);
                } else GestionLog.logError("not update");
            }
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.addAccountAssociate : " + e.getMessage());
        }
        return res;
    }

    /**
     * Same email on both sides and on the current account: only the password changes. Otherwise
     * the data files move to the new address, synchronization restarts from zero and services are
     * reset; when moving fails the mail and agenda side are told to reload the current account.
     */
    public boolean updateAccountMail(StructAccountMail newAccountMail,StructAccountMail oldAccountMail) {
        boolean res;
        if (oldAccountMail.getEmail().equals(newAccountMail.getEmail()) && accountCurrent.getEmail().equals(newAccountMail.getEmail())) {
            accountCurrent.setPassword(newAccountMail.getPassword());
            res=bddFacilotab.updateAccount(accountCurrent);
        } else {
            StructAccount newAccount = new StructAccount(contextApp, bddFacilotab, newAccountMail);
            StructAccount oldAccount = new StructAccount(contextApp, bddFacilotab, oldAccountMail);
            res=copyDatasAccountToAccount(newAccount,oldAccount);
            if(res) {
                newAccount.setDateSynchronisation(0);
                newAccount.setIsValidAccount(true);

                res=updateAccount(newAccount);
                // A temporary account that becomes a real one is registered with the web service
                // at this point.
                if (oldAccountMail.isMailTemp(contextApp) && !newAccount.isMailTemp())
                    new AddNewUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newAccount);
                if(res) {
                    accountCurrent.recreateDatasSynch();
                    initAccountDatasAndServices(accountCurrent, false);
                    resetUIDsAccount(accountCurrent);
                }
            } else {
                sendCmdChangeAccount();
            }
        }
        return res;
    }

    /**
     * IMAP and SMTP are stopped before the files move; the old id's message info is then deleted
     * and the new account starts on INBOX with an empty outbox folder name, and the agenda is told
     * about the address change.
     */
    private boolean copyDatasAccountToAccount(StructAccount newAccount,StructAccount oldAccount) {
        boolean res = false;
        try {
            sendCmdStopImap();
            sendCmdStopSmtp();
            res = moveDatasBases(newAccount,oldAccount);

            bddFacilotab.deleteMessagesInfos(oldAccount.getIdAccount());

            newAccount.setFolderInboxName("INBOX");
            newAccount.setFolderOutboxName("");
            sendCmdAgendaUpdateAccountMail(newAccount, oldAccount);
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.copyDatasAccountToAccount : " + e.getMessage());
            res = false;
        }
        return res;
    }


    /**
     * Moves six files in order and stops at the first failure, since each later move runs only
     * while res is true; parameters are saved for the new account whatever happens, and a
     * temporary account's folder is deleted only when every move succeeded.
     */
    private boolean moveDatasBases(StructAccount newAccount,StructAccount oldAccount) {
        boolean res = false;

        String pathFileBase=oldAccount.getPathFolder() + "defaultGames.gdb";
        String pathFileBaseNew=newAccount.getPathFolder() + "defaultGames.gdb";
        res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFileApplications();
        pathFileBaseNew=newAccount.getPathFileApplications();
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFolderWeb() + "favorisWeb.gdb";
        pathFileBaseNew=newAccount.getPathFolderWeb() + "favorisWeb.gdb";
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFileWeb();
        pathFileBaseNew=newAccount.getPathFileWeb();
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFolder() + "shortcut.gdb";
        pathFileBaseNew=newAccount.getPathFolder() + "shortcut.gdb";
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        pathFileBase=oldAccount.getPathFolder() + "signature.txt";
        pathFileBaseNew=newAccount.getPathFolder() + "signature.txt";
        if(res)
            res = FileHelper.moveFile(pathFileBase, pathFileBaseNew,true);

        oldAccount.getParams().saveToFile(newAccount);
        if(res&&oldAccount.isMailTemp()){
            String pathDossier=oldAccount.getPathFolder();
            File Dossier=new File(pathDossier);
            FileHelper.deleteFiles(Dossier);
        }
        return res;
    }

    /**
     * Tells the agenda that the old address is replaced by the new one.
     */
    private void sendCmdAgendaUpdateAccountMail(StructAccountMail newAccount, StructAccountMail oldAccount) {
        sendCmdUpdateAccountMailAgenda(oldAccount.getEmail(), newAccount.getEmail());
    }


    public boolean updateDataAccount(StructAccount account) {
        return updateAccount(account);
    }

    /**
     * Copies fields onto the listed account with the same id, makes it default, saves it, switches
     * to it and notifies analytics and the mail service; false when no listed account has that id
     * or a step fails.
     */
    private boolean updateAccount(StructAccount account) {
        boolean res = false;
        try {
            StructAccount accountSave = getAccountExistId(account);
            if (accountSave != null) {
                accountSave.setEmail(account.getEmail());
                accountSave.setFirstName(account.getFirstName());
                accountSave.setLastName(account.getLastName());
                accountSave.setPassword(account.getPassword());
                accountSave.setFolderOutboxName(account.getFolderOutboxName());
                accountSave.setFolderInboxName(account.getFolderInboxName());
                accountSave.setDateSynchronisation(account.getDateSynchronisation());
                accountSave.setIsValidAccount(account.getIsValidAccount());
                accountSave.setTypeMail(account.getTypeMail());
                accountSave.setSexe(account.getSexe());
                if (updateAccountDefault(accountSave)) {
                    if (bddFacilotab.updateAccount(accountSave)) {
                        switchAccount(accountSave);
                        accountSave.reloadInfosShortcut();
                        accountSave.synchroUser(false);
                        if (managerAnalytics != null && accountCurrent == accountSave)
                            managerAnalytics.changeAccount(accountCurrent, this);
                        sendCmdChangeAccount();
                        res = true;
                    }
                } else {
                    GestionLog.logError("not update");
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.updateAccount : " + e.getMessage());
        }
        return res;
    }

    /**
     * Removes data of the current account.
     */
    public void removeAccount(TRemoveMode removeMode, OnRemove onRemove) {
        removeAccount(getAccountCurrent(), removeMode, onRemove);
    }

    public void removeAccount(StructAccountMail account, TRemoveMode removeMode, OnRemove onRemove) {
        // A principal (parent id 0) always resolves to the current account, whatever account was
        // passed; an associate is wrapped in a new StructAccount.
        StructAccount accountTmp = account.getIdParent() == 0 ? getAccountCurrent() : new StructAccount(contextApp, bddFacilotab, account);
        removeAccount(accountTmp, removeMode, onRemove);
    }

    public void removeAccount(StructAccount account, TRemoveMode removeMode, OnRemove onRemove) {
        removeAccount(account, removeMode, onRemove, false);
    }

    /**
     * Only one deletion worker is tracked; the previous one is interrupted before the new one
     * starts. bBreak forces full removal of mail data even when the account has associates.
     */
    public void removeAccount(StructAccount account, TRemoveMode removeMode, OnRemove onRemove, boolean bBreak) {
        if (deleteDatas != null)
            deleteDatas.interrupt();
        deleteDatas = new DeleteDatas(account, onRemove, bBreak);
        deleteDatas.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, removeMode);
    }

    private void removeDatasMail(StructAccountMail account) {

        // Removes attachments in the gallery folder, the Messages folder and the subfolders of the
        // account's mailbox folder, leaving files directly in that folder; then database rows, any
        // device account with the same name and stored IMAP UIDs.
        File fPiecesJointes = ManageDisk.getFile(contextApp, null, account.getMailNorm(), ManageDisk.TFolder.tfGalery);
        if (fPiecesJointes.exists())
            FileHelper.deleteFiles(fPiecesJointes);
        File fMessages = ManageDisk.getFile(contextApp, null, "Messages/" + account.getMailNorm(), ManageDisk.TFolder.tfDefault);
        if (fMessages.exists())
            FileHelper.deleteFiles(fMessages);
        File fMailboxs = ManageDisk.getFile(contextApp, null, account.getMailNorm(), ManageDisk.TFolder.tfDefault);
        if (fMailboxs.exists()) {
            File[] files = fMailboxs.listFiles();
            if (files != null && files.length > 0) {
                for (File fDossier : files) {
                    if (fDossier.isDirectory())
                        FileHelper.deleteFiles(fDossier);
                }
            }
        }
        bddFacilotab.deleteMessagesInfos(account.getIdAccount());
        bddFacilotab.deleteMailsData(account.getIdAccount());
        removeAccountGoogle(account);

        resetUIDsAccount(account);
    }

    private void removeDataMailSystemCompte(StructAccount account) {
        removeDatasMail(account);
        // The web folder path loses its last character before deletion, so a path ending in a
        // separator names the folder itself.
        String mailbox = account.getPathFolderWeb().substring(0, account.getPathFolderWeb().length() - 1);
        File fImagesMessages = new File(mailbox);
        if (fImagesMessages.exists()) FileHelper.deleteFiles(fImagesMessages);

        fImagesMessages = ManageDisk.getFile(contextApp, null, account.getMailNorm(), ManageDisk.TFolder.tfDefault);
        if (fImagesMessages.exists()) FileHelper.deleteFiles(fImagesMessages);

        bddFacilotab.delDestinataires(account.getIdAccount());
        bddFacilotab.deleteInfosSynchro(account.getInfosSynchro());

    }

    /**
     * Looks through every device account known to AccountManager and removes the first whose name
     * equals the email; failures, including a missing interface, are only logged.
     */
    private void removeAccountGoogle(StructAccountMail account) {
        try {
            Account[] listAccountsTmp = AccountManager.get(contextApp).getAccounts();
            Account accountDel = null;
            for (Account accountTmp : listAccountsTmp) {

                if (accountTmp.name.equals(account.getEmail())) {
                    accountDel = accountTmp;
                    break;
                }
            }
            if (accountDel != null)
                AccountManager.get(contextApp).removeAccount(accountDel, miGlobal.getActivityMain(), null, null);
        } catch (Exception e) {
            GestionLog.logError("error StructFacilotab.removeAccountGoogle : " + e.getMessage());
        }
    }

    /**
     * Keys follow mailNorm_folder_UID with slashes in the folder turned into underscores, so a
     * folder INBOX/Work gives <mailNorm>_INBOX_Work_UID; the inbox and outbox keys are both reset.
     */
    private void resetUIDsAccount(StructAccountMail account) {
        String key = String.format("%s_%s_UID", account.getMailNorm(), account.getFolderInboxName().replace("/", "_"));
        sendResetUID(key);
        key = String.format("%s_%s_UID", account.getMailNorm(), account.getFolderOutboxName().replace("/", "_"));
        sendResetUID(key);
    }

    /**
     * The key travels as the keyMailbox string extra of the UID reset command.
     */
    private void sendResetUID(String key) {
        ArrayList<TDataService> listData = new ArrayList<TDataService>();
        listData.add(new TDataService("keyMailbox", key));
        sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_INIT_UID_MAILBOX), listData);
    }

    /**
     * Deletes the full image and the thumbnail of every stored personal data item, then its
     * database row, one item at a time.
     */
    private void removeDataPersoCompte(StructAccount account) {
        List<StructDataMessage> listMailsResult = new ArrayList<StructDataMessage>();
        bddFacilotab.retrieveAllDatasExterne(account.getMailNorm(), account.getIdAccount(), listMailsResult);
        if (listMailsResult.size() > 0) {
            for (StructDataMessage mail : listMailsResult) {
                String pathFileImageMin = mail.getPathImgMiniature(account.getMailNorm());
                File fileImageMin = new File(pathFileImageMin);
                if (fileImageMin.exists())
                    fileImageMin.delete();
                pathFileImageMin = mail.getPathImg(account.getMailNorm());
                fileImageMin = new File(pathFileImageMin);
                if (fileImageMin.exists())
                    fileImageMin.delete();
                bddFacilotab.deleteMailData(mail.getIdData(), account.getIdAccount());
            }
        }
    }

    /**
     * Deletes system and personal data, agenda entries and database rows of every account and each
     * of its associates, then clears the list and falls back to a default account.
     */
    private void removeDataAllComptes() {

        for (StructAccount account : listAccounts) {
            removeDataMailSystemCompte(account);
            removeDataPersoCompte(account);
            sendCmdDeleteAccount(account);
            bddFacilotab.deleteAccount(account.getIdAccount());
            if (account.getListAssociate().size() > 0) {
                for (StructAccountMail accountAssociate : account.getListAssociate()) {
                    StructAccount accountAss = new StructAccount(contextApp, bddFacilotab, accountAssociate);
                    removeDataMailSystemCompte(accountAss);
                    removeDataPersoCompte(accountAss);
                    sendCmdDeleteAccount(accountAss);
                    bddFacilotab.deleteAccount(accountAssociate.getIdAccount());
                }
            }
        }
        listAccounts.clear();
        deconnectAccountCurrent();
    }

    /**
     * First demo account in list order, or null.
     */
    private StructAccount getCompteDemo() {
        StructAccount res = null;
        for (StructAccount account : listAccounts) {
            if (account.isMailDemo()) {
                res = account;
                break;
            }
        }
        return res;
    }


    public boolean existDataPersoCompte(StructAccountMail account) {
        return (bddFacilotab.existDataExterne(account.getIdAccount(), account.getMailNorm()));
    }

    /**
     * Demo reset runs in steps: delete mail data, then OnRemoveDemo deletes personal data when the
     * current account is the demo, and finally chercherCompteDemo(true) rebuilds the demo.
     */
    public void reinitialiserDemo() {
        showMessageInitDemo(contextApp.getString(R.string.msg_delete_data_demo));
        removeAccount(getAccountCurrent(), TRemoveMode.trmDataMailSystemCompte,
                new OnRemoveDemo(TStepIntiDemo.tsidDeleteDataMail), true);
    }

    public enum TStepIntiDemo {
        tsidDeleteDataMail,
        tsidDeletePerso
    }

    /**
     * Callbacks run on the main thread; onFinish is called only when the deletion succeeded.
     */
    public interface OnRemove {
        void onStart();

        void onError();

        void onFinish(TRemoveMode removeMode, boolean res);
    }

    /**
     * Dismisses any previous demo dialog first, so only one is ever shown.
     */
    private void showMessageInitDemo(String msg) {
        dismissMsgInitDemo();
        msgDialogDemo = showMessage(null, msg, null, null, false, true);
    }

    private void dismissMsgInitDemo() {
        if (msgDialogDemo != null) {
            GestionMessage.forceDismiss(msgDialogDemo);
            msgDialogDemo = null;
        }
    }

    /**
     * With first false, switches to the first non-demo account or a blank one. With first true,
     * creates the demo account (id -2) with the current theme and font and fills it in the
     * background, or switches to the existing demo; the resulting current account is then forced
     * into multi-account mode.
     */
    public void chercherCompteDemo(boolean first) {
        if (!first) {
            StructAccount accountNormal = null;
            //Recherche un compte existant qui n'est pas le compte démo.
            for (StructAccount account : listAccounts) {
                if (!account.isMailDemo()) {
                    accountNormal = account;
                    break;
                }
            }

            if (accountNormal == null) {
                accountNormal = new StructAccount(contextApp, bddFacilotab, "", "");
            }

            switchAccount(accountNormal);
        }
        else { //Add account démo
            StructAccount accountDemo = getCompteDemo();

            if (accountDemo == null) {
                //Activer le mode multi comptes s'il existe déjà un compte
                if (listAccounts.size() > 0 && !getAccountCurrent().getParams().isMultiAccount())
                    getAccountCurrent().getParams().setMultiAccount(true);

                // The demo uses the fixed demo address and password constants and the tablet's
                // valid language for both language fields.
                accountDemo = new StructAccount(contextApp, bddFacilotab, StructAccountMail.MAIL_DEMO, "DEMO_PASSWORD");
                accountDemo.setLangFacilotab(getLanguageManager().getValidLanguageTablet());
                accountDemo.setLang(accountDemo.getLangFacilotab());
                accountDemo.setFirstName(contextApp.getString(R.string.first_name_demo));
                accountDemo.setIdAccount(-2L);
                accountDemo.getParams().getParamsPerso().setHighContrast(accountCurrent != null && accountCurrent.getParams().getParamsPerso().gettThemeApp() == GestionTheme.TTheme.ttHighContrast);
                accountDemo.getParams().getParamsPerso().settThemeApp(getValidThemeUser(ManagerInterface.getThemeSave(contextApp)));
                if (accountDemo.getParams().getParamsPerso().gettThemeApp().isModeContraste())
                    accountDemo.getParams().getParamsPerso().setTypeFondEcran(4);
                if (accountCurrent != null)
                    accountDemo.getParams().getParamsPerso().setPolice(accountCurrent.getParams().getParamsPerso().getPolice());
                prepareParamsDefaultDemo(accountDemo);
                if (addAccount(accountDemo)) {
                    addDataDemo(accountDemo);
                } else
                    GestionLog.logError("Error add Account Démo");
            } else {
                //Activer le mode multi comptes s'il existe d'autres comptes que le compte démo
                if (listAccounts.size() > 1 && !getAccountCurrent().getParams().isMultiAccount())
                    getAccountCurrent().getParams().setMultiAccount(true);
                switchAccount(accountDemo);
            }

            //Forcer le mode multi account
            if (!getAccountCurrent().getParams().isMultiAccount())
                getAccountCurrent().getParams().setMultiAccount(true);
        }
    }

    /**
     * The progress dialog stays until InitDataDemo finishes; it is also dismissed if starting the
     * thread throws.
     */
    private void addDataDemo(StructAccount accountDemo) {
        try {
            showMessageInitDemo(contextApp.getString(R.string.msg_add_data_demo));
            InitDataDemo demoThread = new InitDataDemo(accountDemo);
            demoThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            dismissMsgInitDemo();
            GestionLog.logError("addDataDemo : " + e.getMessage());
        }
    }

    /**
     * Preference config_mode_demo equal to 1 sets an inactivity time of 2 with the dream service
     * on; any other value sets 30 and turns it off. Dream changes are sent only with system
     * settings access.
     */
    public void prepareParamsDefaultDemo(StructAccount acctDemo) {
        if (SharedInfosPrefs.getDataLong("config_mode_demo", contextApp, 0L) == 1L) {
            acctDemo.getParams().getParamsPerso().setKeyboardAbc();
            acctDemo.getParams().getParamsPerso().setTimeInactivity(2);
            ManagerSystem.setTimeOut(2L, contextApp);
            acctDemo.getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOn);
            if (isSettingsSystemAccess(contextApp, true)) {
                setEnableDreamService(true, "com.bratator.FacilotabS.market/com.bratator.FacilotabS.DreamService");
            }
        } else {
            acctDemo.getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOff);
            if (isSettingsSystemAccess(contextApp, true)) {
                setEnableDreamService(false);
            }
            acctDemo.getParams().getParamsPerso().setTimeInactivity(30);
            ManagerSystem.setTimeOut(30L, contextApp);
        }
    }

    /**
     * Copies the language mail archive, the contacts archive and the images archive from assets,
     * stopping at the first failure; on failure with a language other than fr the whole set is
     * retried once in fr, which ends the recursion.
     */
    private boolean prepareAssetsDemo(String lang) {
        boolean resu = true;

        resu = resu && ManagerPackageInfo.prepareFileFromAssets(contextApp, "demo/" + String.format("demofacilotab1_cdip_%s.zip", lang),
                ManageDisk.getPathFile(contextApp, String.format("demofacilotab1_cdip_%s.zip", lang), null, ManageDisk.TFolder.tfCache));
        resu = resu && ManagerPackageInfo.prepareFileFromAssets(contextApp, "demo/demofacilotab1_cdip_CTC.zip",
                ManageDisk.getPathFile(contextApp, "demofacilotab1_cdip_CTC.zip", null, ManageDisk.TFolder.tfCache));
        resu = resu && ManagerPackageInfo.prepareFileFromAssets(contextApp, "demo/demofacilotab1_cdip_DCIM.zip",
                ManageDisk.getPathFile(contextApp, "demofacilotab1_cdip_DCIM.zip", null, ManageDisk.TFolder.tfCache));

        //Si les fichiers n'ont pas pu êtres copiés depuis les assets on tente dans la langue par défaut.
        if (!resu && !"fr".equals(lang))
            resu = prepareAssetsDemo("fr");

        return resu;
    }

    /**
     * Adds the eleven default favorites from resources only when the account has none; entries
     * with an empty URL are skipped and the second one is locked by default.
     */
    public static void prepareDatasWeb(StructAccount accountTmp, Context context) {
        try {
            accountTmp.getGestionFavoriWeb().loadListWebs(true);
            List<StructFavoriWeb> listFav = accountTmp.getGestionFavoriWeb().getListFavs();
            if (listFav.size() == 0) {
                StructFavoriWeb favoriWeb = new StructFavoriWeb(context.getString(R.string.url_1), context.getString(R.string.name_url_1));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_2), context.getString(R.string.name_url_2));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0) {
                    favoriWeb.setTypeLock(StructFavoriWeb.TLockUrl.tluLockDefault);
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);
                }

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_3), context.getString(R.string.name_url_3));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_4), context.getString(R.string.name_url_4));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_5), context.getString(R.string.name_url_5));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_6), context.getString(R.string.name_url_6));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_7), context.getString(R.string.name_url_7));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_8), context.getString(R.string.name_url_8));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_9), context.getString(R.string.name_url_9));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_10), context.getString(R.string.name_url_10));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);

                favoriWeb = new StructFavoriWeb(context.getString(R.string.url_11), context.getString(R.string.name_url_11));
                if (listFav.indexOf(favoriWeb) == -1 && favoriWeb.getUrl().length() > 0)
                    accountTmp.getGestionFavoriWeb().addFav(favoriWeb, true);
            }
        } catch (Exception e) {
            GestionLog.logError("StructFaciotab.prepareDatasWeb : " + e.getMessage());
        }
    }

    private void prepareDatasContactDemo(StructAccount accountDemo) {
        //Contacts par défaut
        accountDemo.getListContacts();
        // Every sample contact shares one copy of the account's default contact actions.
        ArrayList listDefault = new ArrayList<>(accountDemo.getParams().getParamsPerso().getListCtcActionDefault());

        // Three sample contacts are added, then their pictures are unzipped into the default
        // folder and the archive deleted.
        StructContact contactFr = new StructContact(contextApp);
        contactFr.setIdAccount(accountDemo.getIdAccount());
        contactFr.setEmail("julien@mail.example");
        contactFr.setFirstName("Julien");
        contactFr.setLastName("ROBERT");
        contactFr.setPictureName(ManageDisk.getPathFile(contextApp, "francois.jpg", "Destinataire/", ManageDisk.TFolder.tfDefault));
        contactFr.setListActionSelected(listDefault);
        contactFr.setIdSkype("idSkypeJulien");
        accountDemo.addContact(contactFr, false);

        StructContact contactPaul = new StructContact(contextApp);
        contactPaul.setIdAccount(accountDemo.getIdAccount());
        contactPaul.setEmail("paul@mail.example");
        contactPaul.setFirstName("Paul");
        contactPaul.setLastName("MARTIN");
        contactPaul.setPictureName(ManageDisk.getPathFile(contextApp, "paul.jpg", "Destinataire/", ManageDisk.TFolder.tfDefault));
        contactPaul.setListActionSelected(listDefault);
        contactPaul.setIdSkype("idSkypePaul");
        accountDemo.addContact(contactPaul, false);
        StructContact contactMarie = new StructContact(contextApp);
        contactMarie.setIdAccount(accountDemo.getIdAccount());
        contactMarie.setEmail("marie@mail.example");
        contactMarie.setFirstName("Marie");
        contactMarie.setLastName("DUBOIS");
        contactMarie.setPictureName(ManageDisk.getPathFile(contextApp, "marie.jpg", "Destinataire/", ManageDisk.TFolder.tfDefault));
        contactMarie.setListActionSelected(listDefault);
        contactMarie.setIdSkype("idSkypeMarie");
        accountDemo.addContact(contactMarie, false);

        //Décompresser le fichier contenant les images des destinataires
        String srcDir = ManageDisk.getPathFile(contextApp, "demofacilotab1_cdip_CTC.zip", null, ManageDisk.TFolder.tfCache);
        FileHelper.unzip(srcDir, ManageDisk.getPathFile(contextApp, null, null, ManageDisk.TFolder.tfDefault));
        File fileWork = new File(srcDir);
        if (fileWork.exists())
            fileWork.delete();
    }

    /**
     * Falls back to the fr archive when the language archive is missing. Three sample messages
     * dated seven days, one day and one hour before today are saved, five images are attached to
     * messages 2 and 3, and both archives are deleted.
     */
    private void prepareDataMailDemo(StructAccount accountDemo, String lang) {
        String pathFile = ManageDisk.getPathFile(contextApp, String.format("demofacilotab1_cdip_%s.zip", lang), null, ManageDisk.TFolder.tfCache);
        File fileWork = new File(pathFile);
        if (!fileWork.exists())
            pathFile = ManageDisk.getPathFile(contextApp, String.format("demofacilotab1_cdip_%s.zip", "fr"), null, ManageDisk.TFolder.tfCache);

        //Décompresser le fichier contenant tous les fichiers de la boite mail
        if (FileHelper.unzip(pathFile, ManageDisk.getPathFile(contextApp, null, null, ManageDisk.TFolder.tfDefault))) {
            //Add mail 1 (Marie)
            StructInfoMessage msg = new StructInfoMessage();
            msg.setIdAccount(accountDemo.getIdAccount());
            msg.setUid("1");
            msg.setMailBox("INBOX");
            msg.setSender("Marie DUBOIS <marie@mail.example>");
            msg.setUnseen(false);
            msg.setTimeStamp(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_DAY * 7L));
            msg.setTypeMsg(StructInfoMessage.TMessage.tmMail);
            bddFacilotab.addMailInfos(msg);
            File fileFull = ManageDisk.getFile(contextApp, msg.getNameFile(), accountDemo.getMailNorm() + "/INBOX/", ManageDisk.TFolder.tfDefault);
            StructMessage message = msg.getMessage(contextApp, false, bddFacilotab, accountDemo.getMailNorm());
            message.setIdAccount(accountDemo.getIdAccount());
            message.setUID("1");
            message.setDate(Long.valueOf(msg.getTimeStamp()));
            message.saveToFile(fileFull, false);

            //Add mail 2 (Sandrine)
            msg.setIdAccount(accountDemo.getIdAccount());
            msg.setUid("2");
            msg.setMailBox("INBOX");
            msg.setSender("Sandrine <sandrine@mail.example>");
            msg.setUnseen(false);
            msg.setTimeStamp(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_DAY));
            msg.setTypeMsg(StructInfoMessage.TMessage.tmMail);
            bddFacilotab.addMailInfos(msg);
            fileFull = ManageDisk.getFile(contextApp, msg.getNameFile(), accountDemo.getMailNorm() + "/INBOX/", ManageDisk.TFolder.tfDefault);
            // Resets the message held by the reused msg object before getMessage builds the one
            // for the next UID.
            msg.setMessage(null);
            message = msg.getMessage(contextApp, false, bddFacilotab, accountDemo.getMailNorm());
            message.setIdAccount(accountDemo.getIdAccount());
            message.setUID("2");
            message.setDate(Long.valueOf(msg.getTimeStamp()));
            message.saveToFile(fileFull, false);

            //Add mail 3 (Paul)
            msg.setIdAccount(accountDemo.getIdAccount());
            msg.setUid("3");
            msg.setMailBox("INBOX");
            msg.setSender("Paul MARTIN <paul@mail.example>");
            msg.setUnseen(false);
            msg.setTimeStamp(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_HOUR));
            msg.setTypeMsg(StructInfoMessage.TMessage.tmMail);
            bddFacilotab.addMailInfos(msg);
            fileFull = ManageDisk.getFile(contextApp, msg.getNameFile(), accountDemo.getMailNorm() + "/INBOX/", ManageDisk.TFolder.tfDefault);
            msg.setMessage(null);
            message = msg.getMessage(contextApp, false, bddFacilotab, accountDemo.getMailNorm());
            message.setIdAccount(accountDemo.getIdAccount());
            message.setUID("3");
            message.setDate(Long.valueOf(msg.getTimeStamp()));
            message.saveToFile(fileFull, false);
        }

        //Décompresser le fichier contenant les images pour les ajouter à la base et à l'arborescence
        String srcDir = ManageDisk.getPathFile(contextApp, "demofacilotab1_cdip_DCIM.zip", null, ManageDisk.TFolder.tfCache);
        if (FileHelper.unzip(srcDir, ManageDisk.getPathFile(contextApp, null, null, ManageDisk.TFolder.tfGalery))) {
            //Add images 1
            StructDataMessage dataMsg = new StructDataMessage(accountDemo.getMailNorm(), contextApp);
            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("2");
            dataMsg.setFileName("image2_1.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_DAY)));
            dataMsg.setWidth(650);
            dataMsg.setHeight(432);
            accountDemo.addDataFile(dataMsg, this);

            //Add images 2
            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("2");
            dataMsg.setFileName("image2_2.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_DAY)));
            dataMsg.setWidth(433);
            dataMsg.setHeight(650);
            accountDemo.addDataFile(dataMsg, this);

            //Add images 3
            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("3");
            dataMsg.setFileName("image3_1.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_HOUR)));
            dataMsg.setWidth(650);
            dataMsg.setHeight(433);
            accountDemo.addDataFile(dataMsg, this);

            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("3");
            dataMsg.setFileName("image3_2.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_HOUR)));
            dataMsg.setWidth(650);
            dataMsg.setHeight(433);
            accountDemo.addDataFile(dataMsg, this);

            dataMsg.setIdAccount(accountDemo.getIdAccount());
            dataMsg.setUID("3");
            dataMsg.setFileName("image3_3.jpeg");
            dataMsg.setMailBox("INBOX");
            dataMsg.setDate(new Date(GestionDate.getTimeToday() - (GestionDate.NB_MILLISECONDE_PER_HOUR)));
            dataMsg.setWidth(433);
            dataMsg.setHeight(650);
            accountDemo.addDataFile(dataMsg, this);
        }

        //Supprimer les fichiers zip
        File fileZipMail = new File(pathFile);
        if (fileZipMail.exists())
            fileZipMail.delete();

        File fileZipImages = new File(srcDir);
        if (fileZipImages.exists())
            fileZipImages.delete();
    }

    /**
     * Runs only for real accounts with an email whose MAC preference is missing; the preference is
     * written only after the web service accepts the data, so a failure is retried on a later
     * switch.
     */
    private void sendInfoMajSerialIfNeeded(StructAccount accountTmp) {
        //Envoyer les informations du serial si elles n'ont pas encore été enregistrées pour ce compte
        if (accountTmp.getEmail().length() > 0 && !accountTmp.isMailDemo() && !accountTmp.isMailTemp()
                && SharedInfosPrefs.getData("MAC_INFO_" + accountTmp.getMailNorm(), contextApp) == null) {
            new MajSerialInfos(accountTmp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reference comparison: passing a different object for the same account still reinitializes
     * everything. A change of app language reloads the app list, since the suggestion file name
     * depends on the current account's language, which is why accountCurrent is assigned first.
     */
    public void switchAccount(StructAccount accountSelected) {
        if (accountCurrent != accountSelected) {
            boolean restart = false;
            if (accountCurrent != null && !accountCurrent.getLangFacilotab().equals(accountSelected.getLangFacilotab())) {
                restart = true;
            }

            accountCurrent = accountSelected;
            if (restart)
                loadListApplication();

            //Initialiser les données et services du compte
            initAccountDatasAndServices(accountCurrent, restart);

            //changer le compte analytics à utiliser
            if (managerAnalytics != null)
                managerAnalytics.changeAccount(accountCurrent, this);

            //Envoyer les informations du serial si besoin
            sendInfoMajSerialIfNeeded(accountSelected);

            //Changer le thème de l'application en fonction du thème du compte
            applyNewTheme(accountCurrent.getParams().getThemeGlobal((getPartner() == null ?
                    GestionTheme.TTheme.ttNormal : GestionTheme.TTheme.getThemeFromInt(getPartner().getTypeTheme()))));

            //Forcer les parametres si besoin
            forceParticularDefault(accountSelected);

            // The news database is created once with an activity and afterwards only rebound to
            // the new account.
            if (activityApp != null) {
                if (newUpdateBdd == null)
                    newUpdateBdd = new NewsUpdateBdd(activityApp, accountCurrent);
                else
                    newUpdateBdd.initWithAccount(accountCurrent);
            }
        }
    }

    /**
     * The first time a real account is seen (no wakingoff_ preference for its mail) its sleep
     * setting follows the system daydream state and today's time is stored, so later switches keep
     * user changes; when hasAccessCompV6 reports no access, web page translation is turned off on
     * every switch.
     */
    private void forceParticularDefault(StructAccount accountCurrent) {
        try {
            if (accountCurrent.getEmail().length() > 0 && !accountCurrent.isMailDemo()) {
                if (SharedInfosPrefs.getData("wakingoff_" + accountCurrent.getMailNorm(), contextApp) == null) {
                    // default Facilotab
                    if (DaydreamUtils.isDaydreamEnabled(contextApp)) {
                        accountCurrent.getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOn);
                    } else {
                        accountCurrent.getParams().getParamsPerso().setActiveTimeHW(StructParamsGlobal.TActiveWaiting.tawOff);
                    }
                    SharedInfosPrefs.setData("wakingoff_" + accountCurrent.getMailNorm(), GestionDate.getTimeToday() + "", contextApp);
                }
            }
            if (manageLicence != null && !manageLicence.hasAccessCompV6()) {
                accountCurrent.getParams().getParamsPerso().setAccessTranslateWebPage(false);
            }
        } catch (Exception ex) {
            GestionLog.logError("StructFacilotab forceParticularDefault : " + ex.getMessage());
        }
    }

    /**
     * Account id 0 means a blank account is already current, so nothing happens; otherwise a
     * default account receives default data and becomes current.
     */
    public void deconnectAccountCurrent() {
        if (accountCurrent.getIdAccount() != 0) {
            StructAccount accountDefault = getAccountDefault();
            addDataNewAccount(accountDefault);
            switchAccount(accountDefault);
        }
    }

    private void setBackground(Drawable dr) {
        miGlobal.setBackground(dr);
    }

    /**
     * Loads folders with an activity, initializes data, updates the default flag and sends mail
     * commands; then home access, wallpaper, inactivity timeout, info files, partner check, dream
     * service, manager invalidation, wake file, slideshow alarm, languages, sender ids and media
     * filter follow.
     */
    private void initAccountDatasAndServices(StructAccount actCurrent, boolean _changeMaj) {

        if (activityApp != null) {
            actCurrent.loadListFolders(contextApp);
        }

        actCurrent.initializeDatas();

        updateAccountDefault(actCurrent);

        // Demo, temporary and address-less accounts stop IMAP and SMTP and only update the agenda;
        // real accounts get the change-account command, the send-mail command and a
        // synchronization start.
        if (actCurrent.isMailDemo()
                || actCurrent.isMailTemp()
                || actCurrent.getEmail().length() == 0) {
            sendCmdStopImap();
            sendCmdStopSmtp();
            sendCmdChangeAccountAgenda();
        } else {
            sendCmdChangeAccount();
            sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_SEND_MAIL), null);
            // si c'est un autre que le compte demo, alors on lance la synchro
            startServiceSynchro(null);
        }
        actCurrent.sendInfoCanActiveHomeAccess();

        if (activityApp != null) {
            reloadBackGround(actCurrent);
        }

        ManagerSystem.setTimeOut(actCurrent.getParams().getParamsPerso().getTimeInactivity(), contextApp);

        actCurrent.prepareFileInfos();

        actCurrent.prepareFileAgendaInfo();

        actCurrent.updateInfoJeux(null);

        actCurrent.getParams().getParamsPerso().setKeyboardPreFile();

        updateInfoPartner(actCurrent);

        saveInfoPartnerCurrent();

        // The dream service follows the account's waiting setting, but only when system settings
        // access lets the market package apply it.
        if (isSettingsSystemAccess(this.contextApp, true)) {
            // gestion daydream
            if (actCurrent.getParams().getParamsPerso().getActiveTimeHW() == StructParamsGlobal.TActiveWaiting.tawOn) {
                setEnableDreamService(true);
            } else {
                setEnableDreamService(false);
            }
        }

        // Managers handed out for the previous account are marked unloaded and forgotten, so views
        // holding them reload for the new account.
        if (gestionDatasApplications != null) {
            gestionDatasApplications.setIsLoaded(false);
        }
        gestionDatasApplications = null;

        if (gestionDatasShortcuts != null) {
            gestionDatasShortcuts.setIsLoaded(false);
        }
        gestionDatasShortcuts = null;

        actCurrent.prepareFileReveil();
        prepapreAlarmDiapo();

        // The tablet language is saved first, then the app language when the account has one.
        setlanguage(actCurrent.getLang(), true);
        if (actCurrent.getLangFacilotab() != null) {
            setlanguage(actCurrent.getLangFacilotab(), false);
        }

        bddFacilotab.startCalculIdSenders();

        actCurrent.initFiltreMedia(this);
    }

    public LanguageManager getLanguageManager() {
        return lm;
    }

    /**
     * Ignored without a language manager.
     */
    public void setlanguage(String _language, boolean _isTablet) {
        if (lm != null) {
            lm.saveValidLanguageTablet(_language, _isTablet);
        }
    }

    /**
     * Runnable wrapper so reloadBackGround can start the wallpaper thread from the main thread.
     */
    private class RApplyBackground implements Runnable {

        StructAccount accountMaj;

        public RApplyBackground(StructAccount _accountMaj) {
            super();
            accountMaj = _accountMaj;
        }

        @Override
        public void run() {
            new SetWallpaper(accountMaj).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Safe to call from any thread in terms of ordering: the thread start is posted to the main
     * looper.
     */
    public void reloadBackGround(StructAccount accountMaj) {
        handler.post(new RApplyBackground(accountMaj));
    }

    /**
     * Writes the partner code to infoPartner.txt in the default folder.
     */
    private void saveInfoPartnerCurrent() {
        FileHelper.setDataFile(ManageDisk.getPathFile(contextApp, "infoPartner.txt", null, ManageDisk.TFolder.tfDefault),
                getPartner().getCode(), contextApp);
    }

    // reloads the partner infos when the account's copy is out of date
    private void updateInfoPartner(StructAccount account) {
        // && binds tighter than ||, so the reload runs when a partner exists, the account is
        // stored (id not 0) and at least one of version, message feed count or info feed count
        // differs.
        if (getPartner() != null && (getPartner().getVersionCode() != account.getVersionPartner() || getPartner()
                .getListRss() != null && getPartner().getListRss().size() != account.getListRssMsg(false).size()
                || getPartner().getListRssInfos() != null
                && getPartner().getListRssInfos().size() != account.getListRssInfos().size())
                && account.getIdAccount() != 0L) {
            prepareInfosPartnerDefault(account, true, false);
        }
    }

    /**
     * Public entry that first checks for slideshow images before any alarm is set.
     */
    public void prepapreAlarmDiapo() {
        prepapreAlarmDiapo(false);
    }

    // 20170905 is the id of the slideshow wake-up alarm
    private void prepapreAlarmDiapo(boolean _hasImages) {
        // When the slideshow is set to show while waiting, the wake alarm is cancelled; with
        // images it is set from the begin time, so 07:45 gives hour 7 and minute 45; otherwise
        // images are requested and LoadListDiapoForReveil calls back here.
        try {
            if (accountCurrent.getParams().getParamsDiapo().isShowDiapoWaiting()) {
                gestionAlarm.deactiveAlarm(GestionAlarm.ID_ALARM_DIAPO);
            } else if (_hasImages) {
                Alarm alarm = new Alarm();
                String[] time = accountCurrent.getParams().getParamsDiapo().getTimeBegin().split(Pattern.quote(":"));
                alarm.setHeure(Integer.parseInt(time[0]), Integer.parseInt(time[1]));
                gestionAlarm.setAlarm(alarm, GestionAlarm.ID_ALARM_DIAPO);
            } else {
                getAccountCurrent().getListImagesDiapo(1, new LoadListDiapoForReveil());
            }
        } catch (Exception ex) {
            GestionLog.logWarning("StructFacilotab.prepapreAlarmDiapo : " + ex.getMessage());
        }
    }

    /**
     * Runs the decision on the main thread: at least one image sets the alarm, none cancels it.
     */
    private class LoadListDiapoForReveil implements StructAccount.OnLoadListDatas {
        @Override
        public void onLoaded(final List<StructDataMessage> _list) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_list.size() > 0) {
                            prepapreAlarmDiapo(true);
                        } else {
                            gestionAlarm.deactiveAlarm(GestionAlarm.ID_ALARM_DIAPO);
                        }
                    } catch (Exception ex) {
                        GestionLog.logError(contextApp, ex,
                                "StructFacilotab.LoadListDiapoForReveil.run : " + ex.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Update events only log, except OnUpdateExist, which stores the result that majExist reads.
     */
    private static class OnEventUpdateApp implements ManageUpdate.OnEventUpdate {

        private final Context ctx;

        public OnEventUpdateApp(Context _ctx) {
            ctx = _ctx;
        }

        @Override
        public void OnUpdateExist(boolean _exist) {
            GestionLog.log("OnUpdateExist : " + _exist);
            setMajExist(ctx, _exist);
        }

        @Override
        public void OnStartUpdate() {
            GestionLog.log("OnStartUpdate : ");
        }

        @Override
        public void OnCancelUpdate() {
            GestionLog.log("OnCancelUpdate : ");
        }

        @Override
        public void OnErrorUpdate() {
            GestionLog.log("OnErrorUpdate : ");
        }
    }

    /**
     * Tells the agenda first, then the mail service, passing the current id as a long extra.
     */
    private boolean sendCmdChangeAccount() {
        sendCmdChangeAccountAgenda();
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("idAccount", accountCurrent.getIdAccount()));
        return sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_CHANGE_ACCOUNT), arr);
    }


    /**
     * Same pattern as sendCmdChangeAccount, with the load-previous-mail command.
     */
    public boolean sendCmdLoadPrevious() {
        sendCmdChangeAccountAgenda();
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("idAccount", accountCurrent.getIdAccount()));
        return sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_LOAD_PREIVOUS_MAIL), arr);
    }

    /**
     * Static so it can be sent without an instance; unlike the instance sender it does not require
     * an activity.
     */
    public static boolean sendCmdForceStartCheck(Context ctx) {
        return sendCmdServiceMails(ctx, ctx.getResources().getString(R.string.CMD_FORCE_START_CHECK), null);
    }

    /**
     * Agenda broadcasts go through the instance sendCmdAgenda, which returns false unless every
     * feature module is installed.
     */
    private boolean sendCmdStartSynchroAgenda() {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_SYNCHRO", "CHANGE_ACCOUNT"));
        return sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr);
    }

    /**
     * The synchronization step is sent only when the first broadcast succeeded, because && stops
     * at a false left side; notification start and end values become extras only if their type is
     * one the sender handles.
     */
    private boolean sendCmdChangeAccountAgenda() {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_RAPPEL", "CHANGE_ACCOUNT"));
        arr.add(new TDataService("EMAIL", accountCurrent.getEmail()));
        arr.add(new TDataService("START_NOTIF", accountCurrent.getParams().getParamsPerso().getTimeStartNotif()));
        arr.add(new TDataService("END_NOTIF", accountCurrent.getParams().getParamsPerso().getTimeStopNotif()));
        return sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr) && sendCmdStartSynchroAgenda();
    }

    public boolean sendCmdUpdateInfosAgenda() {
        return sendCmdUpdateAccountMailAgenda(getAccountCurrent().getEmail(), getAccountCurrent().getEmail());
    }

    /**
     * Passing the same address twice is how sendCmdUpdateInfosAgenda refreshes the agenda's
     * account data.
     */
    private boolean sendCmdUpdateAccountMailAgenda(String emailLast, String emailNew) {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_RAPPEL", "UPDATE_ACCOUNT_MAIL"));
        arr.add(new TDataService("EMAIL", emailNew));
        arr.add(new TDataService("EMAIL_LAST", emailLast));
        return sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr);
    }

    private boolean sendCmdDeleteAccount(StructAccount _account) {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_RAPPEL", "DELETE_ACCOUNT"));
        arr.add(new TDataService("EMAIL", _account.getEmail()));
        return sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr);
    }

    private boolean sendCmdStopImap() {
        return sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_STOP_IMAP), null);
    }

    private boolean sendCmdStopSmtp() {
        return sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_STOP_SMTP), null);
    }

    private void startServiceSynchro(ManagerInterface mi) {
        try {
            Intent intent = new Intent(contextApp, ServiceSynchro.class);
            // The current account's normalized mail tells the synchronization service which
            // account to work on.
            intent.putExtra("AccountCurrent", accountCurrent.getMailNorm());
            intent.setAction(contextApp.getResources().getString(R.string.CMD_START_SYNCHRO));
            contextApp.startService(intent);
        } catch (Exception ex) {
            GestionLog.logError("StructFacilotab.startServiceSynchro : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Each pair becomes an extra by runtime type; a list's type is read from its first element, so
     * an empty list throws, the error is logged and false is returned without starting the
     * service. Values of other types, such as Boolean, are skipped.
     */
    public static boolean sendCmdServiceMails(Context context, String cmd, ArrayList<TDataService> datas) {
        boolean ok = false;
        try {
            Intent intent = new Intent(context, ServiceMails.class);
            intent.setAction(cmd);
            if (datas != null && datas.size() > 0) {
                for (TDataService data : datas) {
                    if (data.data instanceof ArrayList) {
                        if (((ArrayList<?>) data.data).get(0) instanceof Integer) {
                            intent.putIntegerArrayListExtra(data.name, (ArrayList<Integer>) data.data);
                        } else if (((ArrayList<?>) data.data).get(0) instanceof String) {
                            intent.putStringArrayListExtra(data.name, (ArrayList<String>) data.data);
                        }
                    } else if (data.data instanceof Long) {
                        intent.putExtra(data.name, ((Long) data.data).longValue());
                    } else if (data.data instanceof Integer) {
                        intent.putExtra(data.name, (int) data.data);
                    } else if (data.data instanceof String) {
                        intent.putExtra(data.name, (String) data.data);
                    }
                }
            }
            context.startService(intent);
            ok = true;
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.sendCmdServiceMails : " + ex.getMessage());
        }
        return ok;
    }

    /**
     * Same extra rules and failure cases as sendCmdServiceMails, sent to the security service.
     */
    public static boolean sendCmdServiceSecurity(Context context, String cmd, ArrayList<TDataService> datas) {
        boolean ok = false;
        try {
            Intent intent = new Intent(context, ServiceSecurity.class);
            intent.setAction(cmd);
            if (datas != null && datas.size() > 0) {
                for (TDataService data : datas) {
                    if (data.data instanceof ArrayList) {
                        if (((ArrayList<?>) data.data).get(0) instanceof Integer) {
                            intent.putIntegerArrayListExtra(data.name, (ArrayList<Integer>) data.data);
                        } else if (((ArrayList<?>) data.data).get(0) instanceof String) {
                            intent.putStringArrayListExtra(data.name, (ArrayList<String>) data.data);
                        }
                    } else if (data.data instanceof Long) {
                        intent.putExtra(data.name, ((Long) data.data).longValue());
                    } else if (data.data instanceof Integer) {
                        intent.putExtra(data.name, (int) data.data);
                    } else if (data.data instanceof String) {
                        intent.putExtra(data.name, (String) data.data);
                    }
                }
            }
            context.startService(intent);
            ok = true;
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.sendCmdServiceSecurity : " + ex.getMessage());
        }
        return ok;
    }

    /**
     * The instance sender works only with an activity; from a Context-only instance every mail
     * command returns false and nothing is started.
     */
    private boolean sendCmdServiceMails(String cmd, ArrayList<TDataService> datas) {
        if (activityApp != null) {
            return sendCmdServiceMails(contextApp, cmd, datas);
        }
        return false;
    }

    /**
     * Started without an action.
     */
    private void startServiceSecurity() {
        try {
            Intent intent = new Intent(contextApp, ServiceSecurity.class);
            contextApp.startService(intent);
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.startServiceSecurity : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    public void startServiceSettings() {
        try {
            Intent intent = new Intent();
            // The settings service is addressed by class name inside this app's own package.
            intent.setClassName(contextApp.getApplicationContext().getPackageName(), "com.bratator.facilotabsettings.serviceSettings");
            contextApp.startService(intent);
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.startServiceSettings : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Broadcast limited to the com.bratator.FacilotabS.market package, not a started service. The
     * extras follow the same type rules as sendCmdServiceMails, with the same empty-list failure.
     * Its error log names sendCmdServiceMails, so a failure here is logged under that name.
     */
    private static boolean sendCmdAgenda(Context context, String cmd, ArrayList<TDataService> datas) {
        boolean ok = false;
        try {
            Intent intent = new Intent();
            intent.setAction(cmd);
            if (datas != null && datas.size() > 0) {
                for (TDataService data : datas) {
                    if (data.data instanceof ArrayList) {
                        if (((ArrayList<?>) data.data).get(0) instanceof Integer) {
                            intent.putIntegerArrayListExtra(data.name, (ArrayList<Integer>) data.data);
                        } else if (((ArrayList<?>) data.data).get(0) instanceof String) {
                            intent.putStringArrayListExtra(data.name, (ArrayList<String>) data.data);
                        }
                    } else if (data.data instanceof Long) {
                        intent.putExtra(data.name, ((Long) data.data).longValue());
                    } else if (data.data instanceof Integer) {
                        intent.putExtra(data.name, (int) data.data);
                    } else if (data.data instanceof String) {
                        intent.putExtra(data.name, (String) data.data);
                    }
                }
            }
            intent.setPackage("com.bratator.FacilotabS.market");
            context.sendBroadcast(intent);
            ok = true;
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.sendCmdServiceMails : " + ex.getMessage());
        }
        return ok;
    }

    /**
     * Broadcasts only when all feature modules are installed; otherwise returns false without
     * sending.
     */
    private boolean sendCmdAgenda(String cmd, ArrayList<TDataService> datas) {
        if (manageFeatures != null && manageFeatures.isAllModuleAppInstalled()) {
            return sendCmdAgenda(contextApp, cmd, datas);
        }
        return false;
    }

    /**
     * Notification start and end hours travel as extras, subject to the sender's type rules.
     */
    public void sendInfoChangeNotif() {
        ArrayList<TDataService> arr = new ArrayList<>();
        arr.add(new TDataService("CMD_RAPPEL", "SET_NOTIF_HOURS"));
        arr.add(new TDataService("START_NOTIF", accountCurrent.getParams().getParamsPerso().getTimeStartNotif()));
        arr.add(new TDataService("END_NOTIF", accountCurrent.getParams().getParamsPerso().getTimeStopNotif()));
        sendCmdAgenda("com.bratator.facilotabagenda.cmd", arr);
    }

    /**
     * The cancel extra is set to 1 only when the caller comes from a cancel.
     */
    public void launchSettings(boolean isFromCancel) {
        try {
            Intent intent = new Intent();
            intent.setClassName(contextApp.getApplicationContext().getPackageName(), "com.bratator.facilotabsettings.SplashScreen");
            if (isFromCancel)
                intent.putExtra("KEY_CANCEL_ACTIVITY", "1");
            contextApp.startActivity(intent);
        } catch (Exception ex) {
            GestionLog.logError("error StructFacilotab.LaunchSettings : " + ex.getMessage());
        }
    }

    public void launchInstallMaj(final boolean _isCdipForFTabManual) {
        // Needs an activity interface with a main activity; when isCdipInstall is true the update
        // goes through the market package, otherwise the built-in update flow runs.
        if (miActivity != null && miActivity.getActivityMain() != null) {
            if (ManagerPackageInfo.isCdipInstall(miActivity.getActivityMain()))
                launchInstallMaj(_isCdipForFTabManual, contextApp);
            else
                ManageUpdate.LaunchUpdate(miActivity.getActivityMain(), new OnEventUpdateApp(miActivity.getActivityMain()));
        }
    }

    private static void launchInstallMaj(final boolean _isCdipForFTabManual, Context ctx) {
        GestionLog.log("launchInstallMajCdip");
        Intent intent = new Intent();
        intent.setPackage("com.bratator.FacilotabS.market");
        // The market package receives only the manual settings-service command.
        intent.setAction(ctx.getString(R.string.CMD_START_SERVICE_SETTINGS_MANUAL));
        ctx.sendBroadcast(intent);
    }

    /**
     * Broadcasts to the market package whether automatic installs are allowed.
     */
    public static void setCanInstallAuto(boolean canInstallAuto, Context ctx) {
        Intent intent = new Intent();
        intent.setAction(ctx.getString(R.string.CMD_CAN_AUTO_INSTALL));
        intent.putExtra(ctx.getString(R.string.KEY_AUTO_INSTALL), canInstallAuto);
        intent.setPackage("com.bratator.FacilotabS.market");
        ctx.sendBroadcast(intent);
    }

    /**
     * Broadcasts a power-off request to the market package.
     */
    public void launchPowerOff() {
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_POWER_OFF));
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);
    }


    public void setEnableDreamService(boolean enable) {
        setEnableDreamService(enable, null);
    }

    public void setEnableDreamService(boolean enable, String dreamClassName) {
        setEnableDreamService(contextApp, enable, dreamClassName);
    }

    /**
     * The class name extra is sent only when enabling; disabling sends just the flag.
     */
    public static void setEnableDreamService(Context ctx, boolean enable, String dreamClassName) {
        Intent intent = new Intent();
        intent.setAction(ctx.getString(R.string.CMD_DREAM_SERVICE));
        intent.putExtra(ctx.getString(R.string.KEY_DREAM_ENABLE), enable);
        if (enable && dreamClassName != null) {
            intent.putExtra(ctx.getString(R.string.KEY_DREAM_CLASS), dreamClassName);
        }
        intent.setPackage("com.bratator.FacilotabS.market");
        ctx.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    private class ActionDismissGeneral implements GestionMessage.Function{

        private int idMsg;
        private GestionMessage.Function fctDismissBase;

        /**
         * Wraps the caller's dismiss action so that, after it runs, the dialog id is removed from
         * listMsg.
         */
        public ActionDismissGeneral(int idMsg, GestionMessage.Function fctDismissBase){
            this.idMsg = idMsg;
            this.fctDismissBase = fctDismissBase;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public void runFunction() {
            try{
                if (fctDismissBase != null)
                    fctDismissBase.runFunction();

                if (listMsg.containsKey(idMsg))
                    listMsg.remove(idMsg);
            }catch (Exception e) {
                GestionLog.logError("ActionDismissGeneral.runFunction : " + e.getMessage());
            }
        }
    }

    //------------------------------------------------------------------------------------------
    //ouvre une autre application du cdip
    public void startActivityFromSettings(String packageName, String className){
        // The market package opens the target app; the class extra is added only when given.
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_START_ACTIVITY));
        intent.putExtra(contextApp.getString(R.string.KEY_PACKAGENAME), packageName);
        if (className != null)
            intent.putExtra(contextApp.getString(R.string.KEY_CLASSNAME), className);

        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    //ouvre une interace du market pour choisir un nouveau launcher
    public void startChooseLauncher(){
        // Asks the market package to show its launcher chooser.
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_CHOOSE_LAUNCHER));
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    //definit le Launcher par defaut
    public void setDefaultHome(String packageName){
        setDefaultHome(packageName, contextApp);
    }

    //------------------------------------------------------------------------------------------
    public static void setDefaultHome(String packageName, Context context){
        // Asks the market package to make the given package the default home app.
        Intent intent = new Intent();
        intent.setAction(context.getString(R.string.CMD_SET_DEFAULT_HOME));
        intent.setPackage("com.bratator.FacilotabS.market");
        intent.putExtra(context.getString(R.string.KEY_PACKAGENAME), packageName);
        context.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    public void removeNetwork(StructWifiInfos wifiInfos){
        // The network is removed locally in every case; the broadcast asking the market package to
        // remove it is sent only with system settings access.
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_REMOVE_NETWORK));
        intent.putExtra(contextApp.getString(R.string.KEY_NETWORK_ID), wifiInfos.getNetworkId());
        intent.setPackage("com.bratator.FacilotabS.market");

        GestionConnectivity.removeNetwork(contextApp, wifiInfos);

        if (isSettingsSystemAccess(contextApp))
            contextApp.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    public static boolean majExist(Context contextF){
        // Reads the flag stored by OnEventUpdateApp when an update check reports its result; false
        // when never stored.
        return SharedInfosPrefs.getDataBoolean("INFO_MAJ_EXIST", contextF, false);
    }

    //------------------------------------------------------------------------------------------
    private static void setMajExist(Context contextF, boolean exist){
        SharedInfosPrefs.setDataBoolean("INFO_MAJ_EXIST", exist, contextF);
    }


    //------------------------------------------------------------------------------------------
    public void launchInstallPackageName(String packageInstall){
        // Opens the store page for the package, with analytics when available.
        ManagerPackageInfo.openMarketApps(packageInstall, contextApp, getManagerAnalytics());
    }

    //------------------------------------------------------------------------------------------
    public void launchInstallApkFile(StructApplication s){
        launchInstallApkFile(s, contextApp);
    }

    //------------------------------------------------------------------------------------------
    public static void launchInstallApkFile(StructApplication s, Context context){
        // Opens the store page by package name; the static path passes no analytics object.
        ManagerPackageInfo.openMarketApps(s.getPackageName(), context, null);
    }

    //------------------------------------------------------------------------------------------
    public void launchDeleteDatasApp(String packageName){
        // Broadcasts a data wipe request for the package to the market package.
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_REMOVE_DATA_APP));
        intent.putExtra(contextApp.getString(R.string.KEY_PACKAGENAME), packageName);
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    public static void launchCheckMaj(Context context, boolean applyAll){
        // applyAll sends the beta check and skips the install test; otherwise the market package
        // checks only when isCdipInstall is true, and without it the built-in update check runs.
        if (applyAll || ManagerPackageInfo.isCdipInstall(context))
        {
            try{
                Intent intent = new Intent();
                if (applyAll)
                    intent.setAction(context.getString(R.string.CMD_CHECK_MAJ_BETA));
                else
                    intent.setAction(context.getString(R.string.CMD_CHECK_MAJ));

                intent.setPackage("com.bratator.FacilotabS.market");
                context.sendBroadcast(intent);
            }catch(Exception e){
                GestionLog.logError("error StructFacilotab.launchCheckMaj : " + e.getMessage());
            }
        }
        else
            ManageUpdate.UpdateControl(context, new OnEventUpdateApp(context));
    }

    //------------------------------------------------------------------------------------------
    public void launchCheckMaj(boolean applyAll){
        launchCheckMaj(contextApp, applyAll);
    }

    //------------------------------------------------------------------------------------------
    public void launchSetDefaultKeyboard(String className){
        // With system settings access the market package sets the keyboard directly; otherwise the
        // user is sent to keyboard settings, first to enable the keyboard, then to make it
        // default.
        if (isSettingsSystemAccess(contextApp, true)){
            Intent intent = new Intent();
            intent.setAction(contextApp.getString(R.string.CMD_SET_DEFAULT_KEYBOARD));
            intent.putExtra(contextApp.getString(R.string.KEY_INPUTNAME), className);
            intent.setPackage("com.bratator.FacilotabS.market");
            contextApp.sendBroadcast(intent);
        }
        else{
            if (!SystemInfos.isKeyboardEnabled(contextApp, className))
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsKeyboard, contextApp, getManagerAnalytics());
            else if (!SystemInfos.isDefaultKeyboard(contextApp, className))
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsKeyBoardDefault, contextApp, getManagerAnalytics());
        }
    }

    //------------------------------------------------------------------------------------------
    //------[ THREAD ]----------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    private void processAddAccount(boolean valid){
        try {
            // Tries an IMAP connection for the account being added, using the settings of its mail
            // domain, and only logs the outcome; invalid input clears the pending account.
            if (valid && accountAdding != null){
                if (listImaps.containsKey(accountAdding.getEmailDomaine())) {
                    GestionImap gestionImap = new GestionImap(accountAdding, listImaps.get(accountAdding.getEmailDomaine()), contextApp);
                    if (gestionImap.isConnected())
                        GestionLog.log("compte valid et pret à être enregistrer");
                    else {
                        switch (gestionImap.getTypeError()) {
                            case teiAuthentFailed:
                                GestionLog.log("error authentification");
                                break;
                            case teiImapParamsMailDeactivate:
                                GestionLog.log("error paramètre imap désactivé");
                                break;
                            case teiImapSecureDeactivate:
                                GestionLog.log("error securisation imap activé");
                                break;
                            case teiUnknown:
                                GestionLog.log("error inconnu");
                                break;
                        }
                    }
                }
                else
                    GestionLog.log("information de compte inexistant");
            }
            else {
                accountAdding = null;
                GestionLog.log("impossible de verifier la validite du compte");
            }
        }
        catch (Exception e){
            GestionLog.logError("error StructFacilotab.processAddAccount : " + e.getMessage());
        }
    }

    //------------------------------------------------------------------------------------------
    private void refreshDatasInfosMails(TReason tReason){
        // Only one refresh at a time; a call while one is running is dropped together with its
        // reason.
        if (downloadInfosMails == null) {
            downloadInfosMails = new DownloadInfosMails(tReason);
            downloadInfosMails.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //------------------------------------------------------------------------------------------
    private void resultDownloadInfosMails(TReason tReason, boolean result){
        // Only trAddAccount has a follow-up; other reasons end here.
        switch (tReason){
            case trAddAccount:
                processAddAccount(result);
                break;
        }
    }

    //------------------------------------------------------------------------------------------
    public GestionDatasApplications getGestionDatasApps(ManagerInterface activityManaged, GestionDatasApplications.OnEventApps eventApps){
        // Hands the account the global app list first, then marks any previously handed-out
        // manager unloaded before returning the account's manager.
        accountCurrent.setListAppTablette(getListApplications());

        if (gestionDatasApplications != null)
            gestionDatasApplications.setIsLoaded(false);

        gestionDatasApplications = accountCurrent.getGestionDatasApps(eventApps);

        return gestionDatasApplications;
    }

    //------------------------------------------------------------------------------------------
    public GestionDatasShortcut getGestionDatasShortcuts(ManagerInterface activityManaged, GestionDatasShortcut.OnPrepareDataObj onPrepareDataSC){
        // Same pattern as getGestionDatasApps, for shortcuts.
        accountCurrent.setListAppTablette(getListApplications());

        if (gestionDatasShortcuts != null)
            gestionDatasShortcuts.setIsLoaded(false);

        gestionDatasShortcuts = accountCurrent.getGestionDatasShortcuts(onPrepareDataSC);

        return gestionDatasShortcuts;
    }

    //------------------------------------------------------------------------------------------
    public boolean prepareForSendMessage(StructMessage structMessage, List<StructContact> listContacts, ManagerInterface activityManaged){
        // Sends the send-mail command only when the account prepared the message; if preparation
        // returns false the result stays true without sending, and only an exception gives false.
        boolean result = true;

        try{
            if (accountCurrent.prepareForSendMessage(structMessage, listContacts, activityManaged))
                result = sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_SEND_MAIL), null);
        }catch(Exception e){
            GestionLog.logError("error StructAccount.prepareForSendMessage : " + e.getMessage());
            result = false;
        }

        return result;
    }

    //------------------------------------------------------------------------------------------
    private void prepareSendAddUserWaiting(){       //envoie les demandes de creation de nouveaux comptes en attente
        // Reads account ids stored after failed registrations, loads each from the database,
        // clears the stored set and sends them again; ids missing from the database leave null
        // slots in the array.
        try{
            Context context = contextApp;
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.SHARED_SEND_NEW_ACCOUNT), 0);
            Set<String> listIdAcounts = preferences.getStringSet(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT), new HashSet<String>());
            if (listIdAcounts.size() > 0) {
                StructAccount newAccounts[] = new StructAccount[listIdAcounts.size()];

                int i = 0;
                for (String idAccount : listIdAcounts) {
                    StructAccount newAccount = new StructAccount(contextApp, bddFacilotab, "", "");
                    if (bddFacilotab.getAccount(newAccount, Long.valueOf(idAccount)))
                        newAccounts[i] = newAccount;

                    i++;
                }
                // The set is removed before sending; AddNewUser stores any account that fails
                // again, so ids are kept for the next retry.
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT));
                editor.commit();

                new AddNewUser().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newAccounts);
            }
        }catch(Exception e){
            GestionLog.logError("StructFacilotab.prepareSendAddUserWaiting = " + e.getMessage());
        }
    }

    //------------------------------------------------------------------------------------------
    public void synchroAllAccounts(GestionContact.OnInfoSynchronisation onInfoSynchronisation){
        // Demo and temporary accounts are not synchronized.
        for (StructAccount account : listAccounts){
            if (!account.isMailDemo() && !account.isMailTemp())
                account.synchronisation(onInfoSynchronisation);
        }
    }

    //------------------------------------------------------------------------------------------
    public void reLoadAccount(long idAccount, ServiceSynchro.OnSynchro.TypeSynchro typeSynchro){
        // Finds the listed account by id and reloads only the part named by the synchronization
        // type; an unknown id does nothing.
        StructAccount account = null;
        for (StructAccount accountBase : listAccounts){
            if (accountBase.getIdAccount() == idAccount){
                account = accountBase;
                break;
            }
        }

        if (account != null){
            account.getInfosSynchro(true);
            switch (typeSynchro){
                case tsApps:
                    account.reloadInfosApps();
                    break;
                case tsContacts:
                    account.initInfosContacts();
                    break;
                case tsFavWeb:
                    account.initInfosFavsWeb();
                    break;
                case tsUser:
                    bddFacilotab.getAccount(account, idAccount);
                    break;
                case tsUserParams:
                    account.reloadParams();
                    break;
                case tsShortcut:
                    account.reloadInfosShortcut();
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------
    public Dialog showMessage(String title, String message, Map<Integer, Integer> listButtons, Map<Integer, GestionMessage.Function> listFunctions, boolean cancelable, boolean showFromTop){
        // A BTN_DISMISS action passed in is taken out of the caller's map and wrapped so closing
        // also forgets the dialog; a null map becomes a new one. Text size follows the account, 24
        // without one, capped by the maximum message size resource; a size of 40 above that cap is
        // shown at the cap.
        GestionMessage.Function fctDismiss = null;

        if (listFunctions != null) {
            if (listFunctions.containsKey(R.string.BTN_DISMISS))
                fctDismiss = listFunctions.remove(R.string.BTN_DISMISS);
        }
        else
            listFunctions = new HashMap<>();

        StructAccount account = getAccountCurrent();
        int sizeTextMsg = account != null ? account.getParams().getParamsPerso().getTextSize() : 24;
        // The id captured here is the one stored with the dialog below, before idMsg is
        // incremented.
        listFunctions.put(R.string.BTN_DISMISS, new ActionDismissGeneral(idMsg, fctDismiss));
        Dialog dialog = GestionMessage.showAlertDialog(miActivity != null ? miActivity.getActivityMain() : contextApp,
                Math.min(sizeTextMsg, contextApp.getResources().getInteger(R.integer.TEXT_SIZE_MSG_MAXIMUM)),
                title, message, listButtons, listFunctions, cancelable, null, showFromTop);

        listMsg.put(idMsg, dialog);
        idMsg++;

        return dialog;
    }

    //------------------------------------------------------------------------------------------
    public void removeAllMessagesShown(boolean sendCmdClose){
        // Each tracked dialog is forced closed and the map cleared; with the flag the mail service
        // is also told to close its new-message screen.
        for (Dialog dialog : listMsg.values())
            GestionMessage.forceDismiss(dialog);

        listMsg.clear();

        if (sendCmdClose)
            sendCmdCloseMsgNew();
    }

    //------------------------------------------------------------------------------------------
    private void sendCmdCloseMsgNew(){
        sendCmdServiceMails(contextApp.getResources().getString(R.string.CMD_CLOSE_MSG_NEW), null); //permet de fermer la boite de reception du message
    }

    //------------------------------------------------------------------------------------------
    public void deleteApp(StructApplication  app){
        // Requests a forced uninstall from the market package; a suggested app stays listed as not
        // installed, any other app leaves the list at once.
        Intent intent = new Intent();
        intent.setAction(contextApp.getString(R.string.CMD_UNINSTALL_PACKAGE));
        intent.putExtra(contextApp.getString(R.string.KEY_PACKAGENAME), app.getPackageName());
        intent.putExtra(contextApp.getString(R.string.KEY_FORCE_UNINSTALL), "1");
        intent.setPackage("com.bratator.FacilotabS.market");
        contextApp.sendBroadcast(intent);

        int pos = listApplications.indexOf(app);
        if (pos != -1) {
            if (app.isSuggestApp())
                app.setInstalled(false);
            else
                listApplications.remove(app);
        }
    }

    //------------------------------------------------------------------------------------------
    public static String getPathDocFacilotab(Context context){
        // Base folder for app documents; the tmp and tmpmini helpers below append their subfolder
        // to it.
        return ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfDefault);
    }

    //------------------------------------------------------------------------------------------
    public static String getPathDocFacilotabTmp(Context context){
        return getPathDocFacilotab(context) + "tmp/";
    }

    //------------------------------------------------------------------------------------------
    public static String getPathDocFacilotabTmpMini(Context context){
        return getPathDocFacilotab(context) + "tmpmini/";
    }

    //------------------------------------------------------------------------------------------
    public void updateInterfaceForLanguage(String lang, boolean setLanguageSystem, boolean isRenameForInit){
        // Refreshes the visible page and the date and time texts; unless called during initial
        // renaming, the account's shortcuts and the default buttons are renamed in the new
        // language, and with system access the device language changes too.
        if (miActivity != null)
            miActivity.sendInfoChangeLanguage();	//met à jour toute la page avec la nouvelle langue

        FullScreenMainActivity.addAction(ActionsThread.TActionView.updateDate);          //met à jour les textes vue (date, heure)
        FullScreenMainActivity.addAction(ActionsThread.TActionView.updateHour);

        if (!isRenameForInit) {
            getAccountCurrent().getGestionDatasShortcuts(null).renameFacilotabShortcutBase(!getAccountCurrent().getParams().getParamsPerso().isShowEphemeris(), lang);
            renameDefaultFacilotabShortcut(lang);
        }

        if (setLanguageSystem && isSettingsSystemAccess(contextApp, true))
            setLanguageSystem(lang, contextApp);
    }

    //------------------------------------------------------------------------------------------
    private void renameDefaultFacilotabShortcut(String lang){
        // contextApp is replaced by a context for the new locale before the early return, so every
        // later getString through this object uses that language.
        contextApp = LanguageManager.setLocale(contextApp, lang);
        if (listDefaultFacilotabFcts == null)
            return;

        if (listDefaultFacilotabFcts.size() > 0){
            for (StructShortcut shortcut : listDefaultFacilotabFcts){
                if (shortcut.getTypeShortcut().isDefaultFacilotab()) {
                    switch (shortcut.getTypeShortcut()) {
                        case tsContactsF:
                            shortcut.setLibelle(contextApp.getString(R.string.txt_btn_home_contact));
                            break;
                        case tsWebF:
                            shortcut.setLibelle(contextApp.getString(R.string.internet));
                            break;
                        case tsGamesF:
                            shortcut.setLibelle(contextApp.getString(R.string.jeux));
                            break;
                        case tsAgendaF:
                            shortcut.setLibelle(contextApp.getString(R.string.btn_accueil_agenda));
                            break;
                        case tsInformationF:
                            shortcut.setLibelle(contextApp.getString(R.string.txt_btn_home_information));
                            break;
                        case tsGaleryF:
                            shortcut.setLibelle(contextApp.getString(R.string.galery));
                            break;
                        case tsMessageF:
                            shortcut.setLibelle(contextApp.getString(R.string.message));
                            break;
                        case tsAppsF:
                            shortcut.setLibelle(contextApp.getString(R.string.application));
                            break;
                        case tsAssistance:
                            shortcut.setLibelle(contextApp.getString(R.string.assistance));
                            break;
                        case tsBrowserFolderF:
                            shortcut.setLibelle(contextApp.getString(R.string.documents));
                            break;
                        case tsEphemeris:
                            shortcut.setLibelle(contextApp.getString(R.string.btn_accueil_ephemeris));
                            break;
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------
    private static void setLanguageSystem(String lang, Context context){
        // Broadcasts the language code to the market package.
        Intent intent = new Intent();
        intent.setAction(context.getString(R.string.CMD_SET_LANGUAGE));
        intent.putExtra(context.getString(R.string.KEY_LANG), lang);
        intent.setPackage("com.bratator.FacilotabS.market");
        context.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    //envoie au market l'adresse mac et le numero de serie de l'appareil
    private static void sendInfosPreferences(Context context){
        // Sends the MAC address, serial and package name to the market package.
        Intent intent = new Intent("com.bratator.FacilotabS.send_preferences");
        intent.putExtra("key_mac", SystemInfos.getAddressMacFromNetwork(context));
        intent.putExtra("key_serial", SystemInfos.getSerial(context));
        intent.putExtra("packageName", context.getPackageName());

        intent.setPackage("com.bratator.FacilotabS.market");
        context.sendBroadcast(intent);
    }

    //------------------------------------------------------------------------------------------
    public StructAccount getAdminAccount(){
        // First admin account in list order, or null.
        StructAccount admin = null;
        for (StructAccount account : listAccounts){
            if (account.isAdmin())
                return account;
        }

        return admin;
    }

    //------------------------------------------------------------------------------------------
    public void setOnEventUsbForView(UsbDocumentProvider.OnEventsUsb onEventUsbForView) {
        this.onEventUsbForView = onEventUsbForView;
    }
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------

    public ManageVisioInfos getMvi() {
        return mvi;
    }

    public ManagerAnalytics getManagerAnalytics() {
        return managerAnalytics;
    }

	public interface EventCGU{
		void OnUpdate(boolean updateOk);
	}

	public boolean isAcceptedCGU(EventCGU eventCGU)
	{
		// When accepted and an event is given, starts one background check for a newer CGU
		// version; the event receives the result.
		boolean autorisationCGU = isAcceptedCGU(eventCGU, contextApp);
		if(autorisationCGU && threadControlUpdateCGU == null && eventCGU != null){
			threadControlUpdateCGU = new ThreadControlUpdateCGU(eventCGU);
			threadControlUpdateCGU.start();
		}
		return autorisationCGU;
	}

	public static boolean isAcceptedCGU(EventCGU eventCGU, Context context)
	{
		// Acceptance is read from the stored preference, false when never set.
		return SharedInfosPrefs.getDataBoolean(KEY_AUTHORIZATION_CGU, context, false);
	}

	public void setAcceptedCGU(boolean accept, int version)
	{
		// Only acceptance is stored; a refusal leaves any earlier value as it is.
		if(accept)
		{
			SharedInfosPrefs.setDataBoolean(KEY_AUTHORIZATION_CGU, true, contextApp);
			saveInfoCGU(version);
		}
	}

	public void setAcceptedCollectStats(boolean acceptCollect)
	{
		// Analytics and crash reporting both follow the user's choice, and only when crash
		// reporting has been initialized and an analytics manager exists.
		if(managerAnalytics != null && ManagerCrashlytics.existInstance()){
			managerAnalytics.setEnabledAnalytics(acceptCollect);
			managerAnalytics.changeAccount(getAccountCurrent(), this);
			ManagerCrashlytics.setEnabledCrashlytics(acceptCollect, contextApp);
		}
	}

	private void saveInfoCGU(int version)
	{
		// Stores the market package version and the CGU version, for example 121|4.
		SharedInfosPrefs.setData(KEY_INFO_MAJ_CGU, ManagerPackageInfo.getVersionCode(contextApp,
				"com.bratator.FacilotabS.market") + "|" + version, contextApp, true);
	}

	private String getInfoCGU()
	{
		return SharedInfosPrefs.getData(KEY_INFO_MAJ_CGU, contextApp, null, true);
	}

	public static void setForceHome(boolean isVisible, Context context){
		try{
			// Tells the overlay service whether home access should be forced visible.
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

	/**
	 * Compares the stored versions with the web CGU version on a background thread and reports
	 * through the event on the main thread.
	 */
	private class ThreadControlUpdateCGU extends Thread{
		private final EventCGU event;

		public ThreadControlUpdateCGU(EventCGU eventCGU){
			this.event = eventCGU;
		}

		@Override
		public void run() {
			try{
				// Skipped without a connection; in every case the field is cleared afterwards so
				// another check can start later.
				if(this.event != null && GestionConnectivity.isConnected(contextApp, true)){
					sendUpdate(controlUpdateCGU());
				}
			}catch (Exception e){
				GestionLog.logError("StructFacilotab.ThreadControlUpdateCGU.run: " + e.getMessage());
			}

			threadControlUpdateCGU = null;
			interrupt();
		}

		/**
		 * Missing value with CGU accepted: the web version becomes the baseline. Malformed value:
		 * replaced with the web version. Same app version: nothing. Changed app version: a newer
		 * web CGU means the user must accept again, else the new app version is stored with the
		 * old CGU version. Stored 120|3 with app 121 and web 4 gives true; web 3 stores 121|3.
		 */
		private boolean controlUpdateCGU() throws Exception{
			final String infoCGU = getInfoCGU();
			boolean updateCGU = false;
			if(infoCGU != null){
				final String[] tabData = infoCGU.split(Pattern.quote("|"));
				if (!GestionString.tryStrToInt(tabData[0]) || !GestionString.tryStrToInt(tabData[1]))
				{
					final int versionCGU = GestionWS.getVersionCGUWeb(contextApp);
					saveInfoCGU(versionCGU);
				}else{
					final int versionCodeLaunch = Integer.parseInt(tabData[0]);
					final int versionCGULaunch = Integer.parseInt(tabData[1]);
					final int versionCodeCurrent = ManagerPackageInfo.getVersionCode(contextApp, "com.bratator.FacilotabS.market");
					if(versionCodeLaunch != versionCodeCurrent)
					{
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

		/**
		 * A required update clears the acceptance flag before the event runs, so isAcceptedCGU
		 * returns false from then on.
		 */
		private void sendUpdate(final boolean update){
			if(update){
				SharedInfosPrefs.setDataBoolean(KEY_AUTHORIZATION_CGU, false, contextApp);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					event.OnUpdate(update);
				}
			});
		}
	}

	/**
	 * Real accounts use their own email; demo, temporary or empty ones fall back to the first
	 * account in the mail API credential, or an empty string when there is none.
	 */
	public String getEmailPurchase(){
		String emailPurchase;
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

	/**
	 * While a purchase is in progress the check repeats every five seconds; afterwards purchases
	 * are loaded with control active when a licence manager exists and its licence is not active.
	 */
	public void controlPurchases(){
        if(getControlInAppBilling().isCurrentPurchase()){
            handler.postDelayed(new RControlPurchase(), 5000);//contrôle que les achats in appli ne sont plus utilisé puis recontrole les licences
        }else{
			getControlInAppBilling().loadListPurchases(new OnEventPurchase(manageLicence != null && !manageLicence.activLicenceActivation()));
        }
    }

	/**
	 * Posted to the main thread, where view refreshes run.
	 */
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

	/**
	 * True only when the news database exists, reading succeeds and at least one item was found.
	 */
	public boolean loadListNewsUpdate(List<StructNewsUpdate> listNewsUpdate, boolean onlyNoSeen) {
		return newUpdateBdd != null && newUpdateBdd.getListNewsUpdate(listNewsUpdate, onlyNoSeen) && listNewsUpdate.size() > 0;
	}

	public void setNewsUpdateSeen(StructNewsUpdate newsUpdate)
	{
		if(newUpdateBdd != null) newUpdateBdd.updateSeenUpdate(newsUpdate);
	}

	public boolean existNewsUpdate(boolean onlyNoSeen) {
		return newUpdateBdd != null && newUpdateBdd.existNewsUpdate(onlyNoSeen);
	}

	/**
	 * A visitor is a temporary account while the partner is in visitor mode.
	 */
	public boolean isCurrentVisitor(){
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
		/**
		 * listAppsIsReload makes the app list reload happen once, after every partner app is
		 * installed; currentPackage keeps the store page from reopening for the same package on
		 * each poll.
		 */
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
						// The first missing app ends the pass: its store page opens once and the
						// check comes back in 500 ms.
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

				// After installs: reload the app list once, poll until it is non-empty, then apply
				// the partner with the new-code theme rule, finish and relaunch the splash screen.
				if(!listAppsIsReload){
					loadListApplication();
					listAppsIsReload = true;
					handler.postDelayed(this, 500);
				}else if(getListApplications().size() == 0){
					handler.postDelayed(this, 500);
				}else{
					prepareInfosPartnerDefault(getAccountCurrent(), true, isNewCode);
					controleInstallation = null;
					sendFinish(true);
					ManagerPackageInfo.launchClass("com.bratator.FacilotabS.SplashScreen", activityApp);
				}
			}catch (Exception e){
				GestionLog.logError("Error StructFacilotab.ControleInstallation.run: " + e.getMessage());
			}
		}

		/**
		 * The callback runs on the activity's UI thread when there is one, else through a new
		 * main-looper handler.
		 */
		private void sendFinish(final boolean valid){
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

	/**
	 * App list loader on its own thread; results are handed to the main thread, where
	 * listApplications is filled.
	 */
	private class LoadListApplications extends Thread
	{
		private List<StructApplication> listAppTmp;

		/**
		 * Adds the internal documents entry, labelled and iconed from the best available interface
		 * context, flagged installed, system and internal.
		 */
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
		 * Ignores the executor and starts this thread.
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
				// loadOk reflects only the installed-app query; merging suggestions does not
				// change it.
				loadOk = ManagerPackageInfo.getInstalledApps(listAppTmp, contextApp, true, true, true);
				prepareCustomAppInterne();

				// The cached suggestion file is created from assets when missing.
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
						// Suggestions needing a newer SDK are dropped. A suggestion already
						// installed only lends its info, order and name to the installed entry;
						// otherwise it is added, marked installed and system with its icon when
						// the package is present.
						if(suggestApp.getMinSdk() <= Build.VERSION.SDK_INT){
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
					Collections.sort(listAppTmp);
				}
			}catch (Exception e){
				GestionLog.logError("Error LoadListApplication.doInBackground : " + e.getMessage());
			}
			return loadOk;
		}

		/**
		 * Runs on the main thread: success cancels the watchdog and publishes the list; in every
		 * case the loader reference is cleared so a new load can start.
		 */
		protected void onPostExecute(final Boolean result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(result){
						handler.removeCallbacks(rRestartLoadListApplication);
						listApplications.addAll(listAppTmp);
						// The first successful load for an account without email also attaches
						// default data, once per instance.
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

	/**
	 * Downloads the domain settings from the web service on a thread; the synchronization file,
	 * when present, is uploaded with the request and deleted after a successful download.
	 */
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

		/**
		 * The download goes to a temporary file, which is parsed first and renamed over
		 * domaines.xml only when parsing succeeds; only a successful rename replaces the in-memory
		 * maps.
		 */
		protected boolean doInBackground(String... params) {
			boolean downloadOk = false;
			try{
				String pathFileTmp = ManageDisk.getPathFile(contextApp, "tmp.domaines.xml", null, ManageDisk.TFolder.tfDefault);
				File fileSynchro = new File(GestionXmlInfosMail.getPathFileSynchro(contextApp));
				HashMap<String, File> listFiles;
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

		/**
		 * Replaces both maps with the freshly parsed ones.
		 */
		protected void onProgressUpdate(String... values) {
			listImaps = listImapsDl;
			listSmtps = listSmtpsDl;
		}

		/**
		 * Clears the guard first, so a new refresh can start, even from the follow-up; the
		 * follow-up is skipped when the thread was interrupted.
		 */
		protected void onPostExecute(Boolean result) {
			downloadInfosMails = null;
			if(!isInterrupted())
				resultDownloadInfosMails(typeReason, result);
		}
	}

	/**
	 * Reapplies the current partner configuration on a thread and reports success to the waiting
	 * caller.
	 */
	private class ThreadReloadConfig extends Thread
	{
		private final OnConfigPartner onEventPartner;

		public ThreadReloadConfig(OnConfigPartner onEventPartner){
			this.onEventPartner = onEventPartner;
		}

		@Override
		public void run() {
			try{
				// Goes through the partner reload path with no caller and no new code, then
				// notifies this thread's own caller.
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

    /**
     * Forwards USB events to the registered view and offers to open an inserted device in the file
     * browser.
     */
    private class EventsUsb implements UsbDocumentProvider.OnEventsUsb {

        @Override
        public void onUsbInsered(boolean isInsertUsb) {
            try {
                if (onEventUsbForView != null)
                    onEventUsbForView.onUsbInsered(isInsertUsb);

                if (isInsertUsb) {
                    HashMap<Integer, Integer> listBtn = new HashMap<>();
                    listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                    listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

                    HashMap<Integer, GestionMessage.Function> listAction = new HashMap<>();
                    listAction.put(R.string.BTN_POS_RIGHT, new ActionOpenUsb());

                    showMessage(null, contextApp.getString(R.string.msg_open_usb), listBtn, listAction, false, false);
                }
            } catch (Exception e) {
                GestionLog.logError("StructFacilotab.EventsUsb.onUsbInsered : " + e.getMessage());
            }
        }

        @Override
        public void onUsbRemoved() {
            if (onEventUsbForView != null)
                onEventUsbForView.onUsbRemoved();
        }
    }

    /**
     * Tracks module installs: each finished install starts the next, and a failure ends the
     * tracking.
     */
    private class EventsInstallsFeatures implements EventsInstalls {

        @Override
        public void OnStartInstall(StructFeature feature) {
            isCurrentInstallFeature = true;
        }

        @Override
        public void OnFailure(boolean isDeleted, final int errorCode) {
            isCurrentInstallFeature = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Error code -10 shows the insufficient-storage toast; other codes give no
                        // message.
                        if (errorCode == -10) {
                            Context context = (activityApp == null) ? contextApp : (Context) activityApp;
                            if (context != null)
                                GestionMessage.ShowToast(context, context.getString(R.string.loading_module_error_insufficient_storage), 20f);
                        }

                    } catch (Exception e) {
                        GestionLog.logError("StructFacilotab.EventsInstallsFeatures.OnFailure : " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void OnInstalled() {
            isCurrentInstallFeature = false;
            startControlInstallFeatures();
        }

        @Override
        public void OnSuccess() {

        }

        @Override
        public void OnComplete() {

        }

        @Override
        public void OnInstallLargeModule(boolean isInstallLargeModule) {

        }
    }

    /**
     * Makes the bundled keyboard default. Without system settings access the user must act in
     * settings, so two checks run: every three seconds RControleSelect watches progress, and after
     * two minutes RControleEnd gives up and asks again.
     */
    private class ActiveKeyboardFacilotab implements GestionMessage.Function {
        /**
         * currentEnabledKeyboard is true while waiting for the user to enable the keyboard;
         * currentDefaultKeyboard is true while waiting for it to become default.
         */
        private boolean currentDefaultKeyboard = false;
        private boolean currentEnabledKeyboard = false;
        private RControleEnd rControleEnd = null;
        private RControleSelect rControleSelect = null;
        /**
         * Own main-looper handler, created lazily together with the two runnables; it shadows the
         * outer handler.
         */
        private Handler handler = null;

        @Override
        public void runFunction() {
            try {

                if (!SystemInfos.isDefaultKeyboard(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {

                    currentEnabledKeyboard = !SystemInfos.isKeyboardEnabled(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");
                    currentDefaultKeyboard = true;

                    if (!StructFacilotab.isSettingsSystemAccess(contextApp, true)) {
                        if (handler == null) {
                            handler = new Handler(Looper.getMainLooper());
                            rControleEnd = new RControleEnd();
                            rControleSelect = new RControleSelect();
                        } else {
                            // Running again cancels pending checks before rescheduling, so only
                            // one of each is queued.
                            handler.removeCallbacks(rControleEnd);
                            handler.removeCallbacks(rControleSelect);
                        }

                        handler.postDelayed(rControleEnd, 1000 * 60 * 2);
                        handler.postDelayed(rControleSelect, 1000 * 3);
                    }

                    launchSetDefaultKeyboard("com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");

                } else {
                    // Already default: stop waiting and cancel pending checks if they were ever
                    // created.
                    currentDefaultKeyboard = false;
                    currentEnabledKeyboard = false;
                    if (rControleEnd != null)
                        handler.removeCallbacks(rControleEnd);
                    if (rControleSelect != null)
                        handler.removeCallbacks(rControleSelect);

                }
            } catch (Exception e) {
                GestionLog.logError("error StructFacilotab.ActiveKeyboardFacilotab : " + e.getMessage());
            }
        }


        /**
         * Poll step: reminds the user to enable the keyboard, showing a new reminder only after
         * the previous one is closed and more than 10 polls (over 30 seconds) pass; once enabled
         * it tries to bring the user back or moves to the default step; once default it stops.
         */
        private class RControleSelect implements Runnable {
            private Dialog msgback = null;
            private int nbControlMsg = 0;

            @Override
            public void run() {
                if (currentEnabledKeyboard && !SystemInfos.isKeyboardEnabled(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {

                    // The in_app preference suppresses the reminder while polling continues.
                    if (!SharedInfosPrefs.getDataBoolean("in_app", contextApp, false)) {
                        if (msgback == null || (!msgback.isShowing() && nbControlMsg > 10)) {
                            //On remet le controle pour un peu plus tard
                            handler.removeCallbacks(rControleEnd);
                            handler.postDelayed(rControleEnd, 1000 * 60 * 2);

                            nbControlMsg = 0;
                            HashMap<Integer, Integer> listBtn = new HashMap<>();
                            listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
                            msgback = showMessage(null, String.format(contextApp.getString(R.string.msg_set_enable_keyboard), contextApp.getString(R.string.ime_name)), listBtn, null, false, false);
                        } else
                            nbControlMsg++;
                    }

                    handler.postDelayed(rControleSelect, 1000 * 3);
                } else if (currentEnabledKeyboard && SystemInfos.isKeyboardEnabled(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {

                    // Back in the app after enabling: clear the wait and rerun, which now aims at
                    // making the keyboard default.
                    if (SharedInfosPrefs.getDataBoolean("in_app", contextApp, false)) {
                        currentEnabledKeyboard = false;
                        runFunction();
                    } else {
                        // Tries to relaunch the home activity; when that fails a back message is
                        // shown, at most once per dialog and again only after more than 3 polls.
                        if (!ManagerPackageInfo.launchClass("com.bratator.lanceurFacilotabS.Accueil", contextApp)) {

                            if (msgback == null || (!msgback.isShowing() && nbControlMsg > 3)) {
                                nbControlMsg = 0;
                                HashMap<Integer, Integer> listBtn = new HashMap<>();
                                listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                                msgback = showMessage(null, contextApp.getString(R.string.msg_back_facilotab), listBtn, null, false, false);
                            } else
                                nbControlMsg++;

                        } else
                            nbControlMsg++;

                        handler.postDelayed(rControleSelect, 1000 * 3);
                    }

                    //On remet le controle pour un peu plus tard
                    handler.removeCallbacks(rControleEnd);
                    handler.postDelayed(rControleEnd, 1000 * 60 * 2);


                } else if (currentDefaultKeyboard && SystemInfos.isDefaultKeyboard(contextApp, "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {
                    // Success: both checks are cancelled and polling stops.
                    currentDefaultKeyboard = false;

                    handler.removeCallbacks(rControleEnd);
                    handler.removeCallbacks(rControleSelect);
                } else {
                    handler.postDelayed(rControleSelect, 1000 * 3);
                }
            }
        }

        /**
         * Two-minute timeout: if still waiting, stops both checks and asks the user again.
         */
        private class RControleEnd implements Runnable {

            @Override
            public void run() {
                if ((currentEnabledKeyboard || currentDefaultKeyboard)) {
                    if (rControleEnd != null)
                        handler.removeCallbacks(rControleEnd);
                    if (rControleSelect != null)
                        handler.removeCallbacks(rControleSelect);

                    showMessageActiveKeyboardFacilotab();
                }
            }
        }
    }

    /**
     * Partner events: a valid partner reloads the configuration, invalid or error results reach
     * the caller on the main thread.
     */
    private class OnEventPartner implements GestionXmlPartner.OnEvent {
        private OnConfigPartner onConfigPartner = null;
        private boolean isNewCode = false;

        public OnEventPartner(OnConfigPartner onConfigPartner, boolean isNewCode) {
            this.onConfigPartner = onConfigPartner;
            this.isNewCode = isNewCode;
        }

        @Override
        public void onFinish(boolean isValidePartner) {
            try {
                if (isValidePartner)
                    reloadConfigAccountCurrent(isNewCode);
                else
                    sendFinish(false, isNewCode);
            } catch (Exception e) {
                GestionLog.logError("Error StructFacilotab.OnEventPartner.onFinish: " + e.getMessage());
            }
        }

        @Override
        public void onError(GestionXmlPartner.TStatusPartner status) {
            sendError(status);
        }

        @Override
        public boolean isNew() {
            return isNewCode;
        }

        /**
         * With a new valid code the user sees the partner code confirmation before the caller is
         * told.
         */
        private void sendFinish(final boolean isValide, final boolean isNewCode) {
            if (onConfigPartner != null) {
                final HashMap<Integer, Integer> listBtn = new HashMap<Integer, Integer>();
                listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

                if (miActivity != null) {
                    miActivity.getActivityMain().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isNewCode && isValide) {
                                showMessage(null, String.format(contextApp.getString(R.string.msg_valid_select_partner), getPartner().getCode()), listBtn, null, false, false);
                            }

                            onConfigPartner.onFinish(isValide);
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (isNewCode && isValide) {
                                showMessage(null, String.format(contextApp.getString(R.string.msg_valid_select_partner), getPartner().getCode()), listBtn, null, false, false);
                            }

                            onConfigPartner.onFinish(isValide);
                        }
                    });
                }
            }
        }

        private void sendError(final GestionXmlPartner.TStatusPartner statusService) {
            if (onConfigPartner != null) {
                if (miActivity != null) {
                    miActivity.getActivityMain().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onConfigPartner.onError(statusService);
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onConfigPartner.onError(statusService);
                        }
                    });
                }
            }
        }

        /**
         * Reloads the partner, reapplies it to the current account (theme reload for a new code)
         * and reloads apps; when the partner needs preparation the install poll replaces any
         * earlier one and finishes later, otherwise the caller is told now.
         */
        private void reloadConfigAccountCurrent(boolean isNewCode) throws Exception {
            StructFacilotab.this.reloadPartner();
            prepareInfosPartnerDefault(getAccountCurrent(), true, isNewCode);
            StructFacilotab.this.loadListApplication();
            if (getPartner().needPrepareDatas(contextApp)) {
                if (controleInstallation != null)
                    handler.removeCallbacks(controleInstallation);

                controleInstallation = new ControleInstallation(onConfigPartner, isNewCode);
                handler.postDelayed(controleInstallation, 500);

            } else
                sendFinish(true, isNewCode);
        }
    }

    /**
     * Applies the locale to the activity resources, with the locale list on API 24 and later, then
     * refreshes the interface; without an activity only the interface refresh runs.
     */
    private class OnEventLanguage implements LanguageManager.OnEvent {
        @Override
        public void OnSetLanguage(String localStr, boolean changeLanguageDevice) {
            if (activityApp != null){
                Configuration config = activityApp.getBaseContext().getResources().getConfiguration();
                Locale locale = LanguageManager.getLocalFromLocalStr(localStr);
                config.setLocale(locale);
                if (Build.VERSION.SDK_INT >= 24){
                    config.setLocales(new LocaleList(locale));
                }
                activityApp.getBaseContext().getResources().updateConfiguration(config, activityApp.getBaseContext().getResources().getDisplayMetrics());
            }

            updateInterfaceForLanguage(localStr, changeLanguageDevice, false);
        }

    }

    private class ExpirationLicence implements ManageLicence.OnExpiration {
        @Override
        public void onExpiration(final int nbDayExpiration) {
            // Posted so the expiry dialog is shown from the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showMessageLicenceLimite(nbDayExpiration);
                }
            });
        }

        /**
         * Picks a valid real account, preferring the first admin; a non-admin is kept only until
         * an admin is found. With a valid non-admin A followed by a valid admin B, the email of B
         * is sent.
         */
        @Override
        public void onNeedEmailActivation() {
            try{
                if(listAccounts.size() > 0){
                    StructAccount account = null;
                    for (StructAccount structAccount : listAccounts) {
                        if(!structAccount.isMailDemo()
                                && !structAccount.isMailTemp()
                                && structAccount.getIsValidAccount()
                                && (structAccount.isAdmin() || account == null)){
                            if(structAccount.isAdmin()) {
                                account = structAccount;
                                break;
                            }

                            account = structAccount;
                        }
                    }

                    if(account != null){
                        manageLicence.sendUpdateEmailTransfert(account.getEmail(), lm.getValidLocaleTablet(true).getCountry(), null);
                    }
                }
            }catch (Exception e){
                GestionLog.logError("Error StructFacilotab ExpirationLicence.onNeedEmailActivation: " + e.getMessage());
            }
        }
    }

    /**
     * From the sleep screen, or with no activity interface, opens printer settings, behind the
     * settings password screen when one exists.
     */
    private class ShowPrintParams implements GestionMessage.Function {
        @Override
        public void runFunction() {
            try {
                if(miActivity == null || miActivity.existView(ManagerInterface.TShowView.tsvVeilleMode1et2)){
                    if(getAccountCurrent().passwordParamsExist())
                        miGlobal.showView(ManagerInterface.TShowView.tsvAccessParams, new InterfaceViews.DatasView(ViewParameters.TIntiParams.tipPrinter));
                    else {
                        miGlobal.showView(ManagerInterface.TShowView.tsvParameters,
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipPrinter, true),
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("error StructFacilotab.ShowPrintParams : " + e.getMessage());
            }
        }
    }

    /**
     * Retry runnable posted by AddNewUser.
     */
    private class RSendAddUsers implements Runnable{

        @Override
        public void run() {
            prepareSendAddUserWaiting();
        }
    }

    /**
     * Download completion callback.
     */
    private interface  OnDownload
    {
        void onDownloaded(boolean success, String path);
    }

    /**
     * File download on a thread into a temporary path, with an optional fallback URL.
     */
    private class DownloadFile extends Thread
    {
        String pathSave = null;
        String url = null;
        String urlDefault = null;
        private OnDownload onDownload = null;

        public DownloadFile(String _url, String _pathSave)
        {
            url = _url;
            pathSave = _pathSave;
        }

        public DownloadFile(String _url, String _urlDefault, String _pathSave, OnDownload _onDownload)
        {
            url = _url;
            urlDefault = _urlDefault;
            pathSave = _pathSave;
            onDownload = _onDownload;
        }

        public  void executeOnExecutor(Executor executer)
        {
                start();
        }

        public void run()
        {
            try {
                Boolean result = this.doInBackground();
                onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error StructFacilotab.DownloadFile.run : " + e.getMessage());
            }
        }


        /**
         * Writes to pathSave plus .tmp and renames on success, so the target never holds a partial
         * file; the fallback URL is tried only when the first download fails.
         */
        protected Boolean doInBackground(final String... args) {
            boolean result = false;
            // download into a temporary file, then rename it to the final path
            String path_tmp = pathSave + ".tmp";

            try
            {
                File fDownload = new File(path_tmp);

                if (!fDownload.getParentFile().exists()){
                    fDownload.getParentFile().mkdirs();
                }

                result = GestionWS.downloadFile(url, path_tmp);
                if (result){
                    result = fDownload.renameTo(new File(pathSave));
                }else{
                    if (urlDefault !=null){
                        result = GestionWS.downloadFile(urlDefault, path_tmp);
                        if (result){
                            result = fDownload.renameTo(new File(pathSave));
                        }
                    }
                }
            }
            catch (Exception e)
            {
                GestionLog.logError("DownloadFile.doInBackground : " + e.getMessage());
            }

            return result;

        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * The callback always fires, even on failure, with the final path.
         */
        protected void onPostExecute(Boolean result) {

            if (onDownload !=null)
                onDownload.onDownloaded(result, pathSave);
        }
    }

    /**
     * Resolves the packages in apps_added on a thread and reports to the callback on the main
     * thread.
     */
    private class LoadNewsApps extends Thread
    {
        private OnLoadAppsNew onLoadAppsNew = null;

        public LoadNewsApps(OnLoadAppsNew _onLoadAppsNew)
        {
            onLoadAppsNew = _onLoadAppsNew;
        }


        public void run() {
            final boolean _valid = doInBackground();
            sendFinishLoad(_valid);
        }

        private void sendFinishLoad(final boolean _valid)
        {
            if (onLoadAppsNew != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoadAppsNew.onFinishLoaded(_valid);
                    }
                });
        }

        /**
         * Packages already in the account's app data are skipped; known ones go to the news list,
         * unknown ones are looked up and added when not system; an installed package that cannot
         * be read yet invalidates the run, stops it and clears the news list. An empty preference
         * returns true.
         */
        protected Boolean doInBackground()
        {
            boolean valid= true;
            try {

                String list_apps = SharedInfosPrefs.getData("apps_added", contextApp, null);

                if ((list_apps != null) && (list_apps.length() > 0))
                {
                    GestionDatasApplications gda = getAccountCurrent().getGestionDatasApps();
                    if (!gda.isLoaded())
                        gda.loadListApplications(true);

                    List<StructApplication> listAppsDatas = gda.getListApps();
                    // Same excluded package as in addNewAppIfExist.
                    String false_market = "jp.co.canon.bsd.ad.pixmaprint";

                    for (String app : list_apps.split(Pattern.quote("|")))
                    {
                        if ((app.length() > 0) && (!app.equals("null")) && (!app.equals(false_market))){
                            StructApplication structApp = new StructApplication();
                            structApp.setPackageName(app);

                            if (listAppsDatas.indexOf(structApp) == -1) {
                                if (listApplications.indexOf(structApp) == -1) {
                                    structApp = ManagerPackageInfo.getAppInfo(contextApp, app);
                                    if (structApp != null) {
                                        if (!structApp.isSystem()){
                                            listApplications.add(structApp);
                                            Collections.sort(listApplications);
                                            listApplicationsNews.add(structApp);
                                        }

                                    } else {
                                        // installed but its infos are not readable yet: the list is not valid
                                        if (ManagerPackageInfo.isPackageInstalled(contextApp, app)) {
                                            valid = false;
                                            break;
                                        }

                                    }
                                }else
                                    listApplicationsNews.add(listApplications.get(listApplications.indexOf(structApp)));
                            }
                        }

                    }
                    if (!valid){
                        listApplicationsNews.clear();
                    }

                }
            }catch (Exception e)
            {
                GestionLog.logError("error StructFacilotab.LoadNewsApps.run : " + e.getMessage());
            }

            return valid;
        }
    }

    /**
     * Registers accounts with the web service; failures are stored for a later retry.
     */
    private class AddNewUser extends Thread
    {
        private StructAccount[] listAccount = null;

        public void executeOnExecutor(Executor executer, StructAccount... args)
        {
            listAccount = args;
            start();
        }

        @Override
        public void run() {
            try {
                Boolean result = doInBackground(listAccount);
                onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error StructFacilotab.AddNewUser.run : " + e.getMessage());
            }
        }


        /**
         * Every failed account id is added to the stored set, copied before editing because the
         * set returned by getStringSet must not be modified; the result is false if any account
         * failed.
         */
        protected Boolean doInBackground(final StructAccount... listAccount) {
            boolean result = true;
            try
            {
                for (StructAccount account : listAccount)
                {

                    boolean sent = GestionWS.addNewUserFacilotab(account, ManagerPackageInfo.getVersionName(contextApp, "com.bratator.FacilotabS.market"), SystemInfos.getSerial(contextApp));
                    if (!sent)
                    {
                        // keep the account id to send it again later
                        SharedPreferences sp = contextApp.getSharedPreferences(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT), Context.MODE_PRIVATE);
                        Set<String> mySet = new HashSet<String>(sp.getStringSet(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT), new HashSet<String>()));
                        mySet.add(String.valueOf(account.getIdAccount()));
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putStringSet(contextApp.getString(R.string.SHARED_SEND_NEW_ACCOUNT), mySet);
                        edit.commit();
                        result = false;
                    }
                }

            }
            catch (Exception e)
            {
                result = false;
                GestionLog.logError("Error StructFacilotab.AddNewUser.doInBackground: " +e.getMessage());
            }

            return result;

        }

        /**
         * Any failure schedules a resend of every stored id after TIME_RETRY_SEND_ADD_USER.
         */
        protected void onPostExecute(Boolean result) {
            if (!result)
            {
                handler.postDelayed(new RSendAddUsers(), TIME_RETRY_SEND_ADD_USER);
            }
        }

    }
    /**
     * Progress states reported to OnRemove.
     */
    private enum TStatusRemove {tsrStart, tsrError}

    /**
     * Chains the demo reset steps on each finished deletion; see reinitialiserDemo.
     */
    private class OnRemoveDemo implements OnRemove
    {
        TStepIntiDemo tsid= null;

        public OnRemoveDemo(TStepIntiDemo _tsid)
        {
            tsid = _tsid;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onFinish(TRemoveMode removeMode, boolean status) {
            switch (tsid)
            {
                case tsidDeleteDataMail:

                    if (getAccountCurrent().isMailDemo())
                        removeAccount(getAccountCurrent(), TRemoveMode.trmDataPersoCompte, new OnRemoveDemo(TStepIntiDemo.tsidDeletePerso));
                    else
                        chercherCompteDemo(true);

                    break;

                case tsidDeletePerso:
                    chercherCompteDemo(true);
                    break;
            }

        }

        @Override
        public void onError() {

        }
    }

    /**
     * Deletes account data on a thread in the mode given to executeOnExecutor, then reinitializes
     * the current account on the main thread.
     */
    private class DeleteDatas extends Thread
    {
        private StructAccount accountDelete = null;
        private OnRemove onRemove = null;
        private TRemoveMode tRemoveMode = null;
        private boolean isRemoveAllEmailsFromAccount = false;

        public DeleteDatas(StructAccount _accountRemove, OnRemove _onRemove, boolean _isRemoveAllEmailsFromAccount)
        {
            onRemove = _onRemove;
            accountDelete = _accountRemove;
            isRemoveAllEmailsFromAccount = _isRemoveAllEmailsFromAccount;
        }

        public void executeOnExecutor(Executor executer, TRemoveMode removeMode )
        {
            tRemoveMode = removeMode;
            start();
        }

        @Override
        public void run() {
            try {
                Boolean result = this.doInBackground();
                onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error StructFacilotab.DeleteDatas.run : " + e.getMessage());
            }
        }

        /**
         * The mode comes from the field set by executeOnExecutor, not from the argument.
         */
        protected Boolean doInBackground(final TRemoveMode... _removeMode) {
            boolean result = true;

            try
            {

                onProgressUpdate(TStatusRemove.tsrStart);
                switch (tRemoveMode) {
                    case trmDataMailSystemCompte:
                    case trmAllDataCompte:
                        GestionLog.logWarning("Suppression du compte " +accountDelete.getEmail() + " en mode trmDataMailSystemCompte", GestionDate.getTimeToday()+"_infoRemove.txt", true);
                        GestionLog.log("accountDelete.getemail = " + accountDelete.getEmail());
                        // Full removal when forced, when there are no associates, or in all-data
                        // mode; otherwise only the principal's mail is removed and the account
                        // kept.
                        if (isRemoveAllEmailsFromAccount ||  accountDelete.getListAssociate().size() == 0 || tRemoveMode==TRemoveMode.trmAllDataCompte) {

                            // on Android 10+, remove the media added since the temporary account was created
                            if ((accountDelete.isMailTemp()) && (tRemoveMode==TRemoveMode.trmAllDataCompte) && (Build.VERSION.SDK_INT >= 29)) {
                                // Media added since the temporary account's user date is deleted;
                                // the date is divided by 1000 because the media store's date-added
                                // column is in seconds, so 5000 ms becomes 5.
                                long timeMin = (accountDelete.getInfosSynchro().getDateUser() / 1000);
                                if (timeMin > 0)
                                    deleteAllDocumentsFromDate(timeMin);
                            }

                            GestionLog.log("delete data syst\u00e8me");
                            removeDataMailSystemCompte(accountDelete);
                            if (accountDelete.getListAssociate().size() > 0) {
                                for (StructAccountMail sam : accountDelete.getListAssociate()) {
                                    StructAccount account = new StructAccount(contextApp, bddFacilotab, sam);
                                    removeDataMailSystemCompte(account);
                                    bddFacilotab.deleteAccount(sam.getIdAccount());
                                }
                            }
                            List<StructDataMessage> listData = new ArrayList<StructDataMessage>();
                            bddFacilotab.retrieveAllDatasExterne(accountDelete.getMailNorm(), accountDelete.getIdAccount(), listData);

                            // No personal data left: the account, or the associate being deleted,
                            // goes away; with personal data left, all-data mode deletes
                            // everything, other modes keep the row but clear the password and mark
                            // it invalid.
                            if (listData.size() == 0) {
                                if (accountCurrent.getIdAccount() == accountDelete.getIdAccount()) {
                                    bddFacilotab.deleteAccount(accountDelete.getIdAccount());
                                    sendCmdDeleteAccount(accountDelete);

                                    listAccounts.remove(accountDelete);

                                    deconnectAccountCurrent();

                                } else {
                                    // The deleted one was an associate of the current account: it
                                    // is detached, and the current account itself is removed when
                                    // it has no associates left, is not valid and has no personal
                                    // data.
                                    accountCurrent.removeAccountAssociate(accountDelete);
                                    bddFacilotab.retrieveAllDatasExterne(accountCurrent.getMailNorm(), accountCurrent.getIdAccount(), listData);

                                    if (accountCurrent.getListAssociate().size() == 0 && !accountCurrent.getIsValidAccount() && listData.size() == 0) {
                                        removeDataMailSystemCompte(accountCurrent);
                                        bddFacilotab.deleteAccount(accountCurrent.getIdAccount());
                                        sendCmdDeleteAccount(accountCurrent);
                                        listAccounts.remove(accountCurrent);
                                        deconnectAccountCurrent();
                                    } else {
                                        // Otherwise the principal id is refreshed from the
                                        // account's principal mail.
                                        accountCurrent.setIdPrincipal(accountCurrent.getAccountMailPrincipal().getIdAccount());
                                        bddFacilotab.updateAccount(accountCurrent);
                                    }
                                }
                            } else {

                                if (tRemoveMode == TRemoveMode.trmAllDataCompte) {
                                    removeDataPersoCompte(accountDelete);
                                    removeDataMailSystemCompte(accountDelete);
                                    bddFacilotab.deleteAccount(accountDelete.getIdAccount());
                                    sendCmdDeleteAccount(accountDelete);
                                    listAccounts.remove(accountDelete);
                                    deconnectAccountCurrent();
                                }
                                else{
                                    accountDelete.setPassword("");
                                    accountDelete.setIsValidAccount(false);
                                    bddFacilotab.updateAccount(accountDelete);
                                }




                            }

                        } else {
                            GestionLog.log("delete email datas du compte principal");
                            removeDatasMail(accountDelete);
                            accountDelete.setIsValidAccount(false);
                            // the principal mail moves to the first associated account
                            if (accountDelete.getIdPrincipal() == accountDelete.getIdAccount()) {
                                // If the deleted mail was the principal, the first associate
                                // becomes principal.
                                accountDelete.setIdPrincipal(accountDelete.getListAssociate().get(0).getIdAccount());
                            }
                            bddFacilotab.updateAccount(accountDelete);
                        }
                        break;
                    case trmDataPersoCompte:
                        GestionLog.logWarning("Suppression du compte " +accountDelete.getEmail() + " en mode " + tRemoveMode, GestionDate.getTimeToday()+"_infoRemove.txt", true);
                        // Personal data goes first; an account already marked invalid then loses
                        // its remaining data and its row.
                        removeDataPersoCompte(accountDelete);
                        if (!accountDelete.getIsValidAccount()) {

                            removeDataMailSystemCompte(accountDelete);
                            bddFacilotab.deleteAccount(accountDelete.getIdAccount());
                            sendCmdDeleteAccount(accountDelete);
                            listAccounts.remove(accountDelete);
                            deconnectAccountCurrent();
                        }
                        break;
                    case trmDataAllComptes:
                        GestionLog.logWarning("Suppression de tous les comptes en mode " + tRemoveMode, GestionDate.getTimeToday()+"_infoRemove.txt", true);
                        removeDataAllComptes();
                        break;
                }

            }
            catch (Exception e)
            {
                onProgressUpdate(TStatusRemove.tsrError);
                result = false;
                GestionLog.logError("Error StructFacilotab.DeleteDatas.doInBackground: " +e.getMessage());
            }

            return result;

        }

        /**
         * Posts start or error to the main thread; nothing happens without a callback.
         */
        protected void onProgressUpdate(final TStatusRemove... progress) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progress[0] == TStatusRemove.tsrStart)
                    {
                        if (onRemove != null)
                        {
                            onRemove.onStart();
                        }
                    }
                    else
                    {
                        if (onRemove != null)
                        {
                            onRemove.onError();
                        }
                    }

                }
            });

        }

        /**
         * Success only: reinitialize the current account's data and services, then call onFinish.
         * A failure gives onError from the catch and no onFinish.
         */
        protected void onPostExecute(final Boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (result) {

                        initAccountDatasAndServices(accountCurrent, false);
                        if (onRemove != null) {
                            onRemove.onFinish(tRemoveMode, result);
                        }
                    }

                }
            });

        }

        /**
         * Queries external media files added at or after the given seconds and deletes each by id;
         * rows without a positive id are skipped and the cursor is closed at the end.
         */
        private void deleteAllDocumentsFromDate(long timeMin)
        {
            try
            {
                String selection = MediaStore.Files.FileColumns.DATE_ADDED + " >= ? ";
                Uri external = MediaStore.Files.getContentUri("external");
                String[] selectionArgs = new String[]{"" + timeMin};
                Cursor query = getContext().getContentResolver().query(external, null, selection, selectionArgs, null);
                if(query != null) {
                    if (query.moveToFirst()) {
                        while (!query.isAfterLast()) {
                            int columnIndex = query.getColumnIndex(MediaStore.Files.FileColumns._ID);

                            if (columnIndex >= 0) {
                                long id = query.getLong(columnIndex);
                                if (id > 0) {
                                    Uri uri = Uri.withAppendedPath(external, "" + id);
                                    if (uri != null) {
                                        getContext().getContentResolver().delete(uri, null, null);
                                    }
                                }
                            }
                            query.moveToNext();
                        }
                    }
                    query.close();
                }
            }
            catch(Exception ex)
            {
                GestionLog.logError("StructFacilotab.DeleteDatas.deleteAllDocumentsFromDate : " + ex.getMessage());
            }
        }

    }

    /**
     * Loads the wallpaper for an account on a thread, applies it to the interface on the main
     * thread and optionally to the system, saves it, and retries every two seconds until it
     * succeeds.
     */
    private class SetWallpaper extends Thread {
        private StructAccount account;

        public SetWallpaper(StructAccount account) {
            this.account = account;
        }

        public void executeOnExecutor(Executor defaultThreadPoolExecutor) {
            start();
        }

        @Override
        public void run() {
            try {
                Boolean retour = doInBackground();
                onPostExecute(retour);
            } catch (Exception ex) {
                GestionLog.logWarning("error StructFacilotab.SetWallpaper.run : " + ex.getMessage());
            }
            interrupt();
        }

        /**
         * Wallpaper types 0 to 4 map to the five theme wallpaper attributes; any other value gives
         * -1.
         */
        private int getTypeRessources() {
            switch (account.getParams().getParamsPerso().getTypeFondEcran()) {
                case 0: return R.attr.Wallpaper1;
                case 1: return R.attr.Wallpaper2;
                case 2: return R.attr.Wallpaper3;
                case 3: return R.attr.Wallpaper4;
                case 4: return R.attr.Wallpaper5;
                default: return -1;
            }
        }

        protected Boolean doInBackground(String... params) {
            boolean retour = false;
            try {
                if (miGlobal != null) {
                    StructDatasWallpaper retourWP = new StructDatasWallpaper();
                    retourWP.id_ressource_wallpaper = getTypeRessources();
                    // Non-negative types use the theme attribute, -1 the partner wallpaper, -2 the
                    // chosen gallery image scaled to the background size; other negative types
                    // leave img null, which counts as failure.
                    if (account.getParams().getParamsPerso().getTypeFondEcran() >= 0) {
                        retourWP.img = miGlobal.getDrawableFromAttrId(retourWP.id_ressource_wallpaper);
                    } else if (account.getParams().getParamsPerso().getTypeFondEcran() == -1) {
                        retourWP.img = getPartner().getWallpaper64Drawable();
                        retourWP.imgBmpStream = GestionImage.getInputStreamFromDrawable(retourWP.img);
                    } else if (account.getParams().getParamsPerso().getTypeFondEcran() == -2) {
                        // Waits in 100 ms steps until the interface has measured its background,
                        // since the gallery image is scaled to that size.
                        while (miGlobal.getWidthBackground() == 0) {
                            sleep(100);
                        }
                        retourWP.img = account.getDrawbleWallpaperGalerySelected(activityApp, miGlobal.getWidthBackground(), miGlobal.getHeightBackground());
                        retourWP.imgBmpStream = GestionImage.getInputStreamFromDrawable(retourWP.img);
                    }
                    onProgressUpdate(retourWP);
                    GestionImage.saveDrawbleToFile(retourWP.img, StructFacilotab.getPathDocFacilotab(contextApp) + "wallpaper.jpeg");
                    retour = retourWP.img != null;
                } else {
                    // Without an interface there is nothing to apply, and true prevents a retry.
                    retour = true;
                }
            } catch (Exception e) {
                GestionLog.logError("SetWallpaper.doInBackground : " + e.getMessage());
                e.printStackTrace();
            }
            return retour;
        }

        /**
         * The interface update runs on the main thread; the system wallpaper, when enabled, is set
         * from the resource id when there is one and from the image stream otherwise.
         */
        protected void onProgressUpdate(final StructDatasWallpaper... values) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (values[0].img != null && values[0].img.getIntrinsicWidth() > 0) {
                            setBackground(values[0].img);
                        }
                    } catch (Exception ex) {
                        GestionLog.logError("SetWallpaper.onProgressUpdate : " + ex.getMessage());
                    }
                }
            });
            try {
                if (account.getParams().getParamsPerso().isActiveSystemWallpaper()) {
                    if (values[0].id_ressource_wallpaper != -1) {
                        SystemInfos.setWallpaper(values[0].id_ressource_wallpaper, contextApp);
                    } else{
                        SystemInfos.setWallpaper(values[0].imgBmpStream, contextApp);
                    }
                }
            } catch (Exception ex) {
                GestionLog.logError("SetWallpaper.onProgressUpdate setWallpaper: " + ex.getMessage());
            }
        }

        /**
         * The retry uses the account current at that time, which may differ from the one this
         * thread started with.
         */
        protected void onPostExecute(final Boolean aBoolean) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!aBoolean) {
                        new SetWallpaper(getAccountCurrent()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, 2000);
        }
    }

    /**
     * Carries the drawable, its theme attribute id (-1 when none) and a stream copy for the system
     * wallpaper.
     */
    private class StructDatasWallpaper {
        Drawable img;
        int id_ressource_wallpaper;
        InputStream imgBmpStream;
    }

    /**
     * Sends serial and MAC address for an account; see sendInfoMajSerialIfNeeded.
     */
    private class MajSerialInfos extends Thread {
        StructAccount account;
        public MajSerialInfos(StructAccount account) {
            this.account = account;
        }

        public void executeOnExecutor(Executor defaultThreadPoolExecutor) {
            start();
        }

        @Override
        public void run() {
            try{
                Boolean retour = doInBackground();
                retour.booleanValue();
            } catch (Exception ex) {
                GestionLog.logWarning("error MajSerialInfos.run : " + ex.getMessage());
            }
        }

        /**
         * Without a MAC address nothing is sent and the preference stays unset.
         */
        protected Boolean doInBackground(String... params) {
            boolean retour = false;
            try {
                String macAddress = SystemInfos.getAddressMacFromNetwork(contextApp);
                if (macAddress != null) {
                    retour = GestionWS.sendMajInfosSerial(account, SystemInfos.getSerial(contextApp), macAddress);
                    if (retour) {
                        SharedInfosPrefs.setData("MAC_INFO_" + account.getMailNorm(), macAddress, contextApp);
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("MajSerialInfos.doInBackground : " + e.getMessage());
            }
            return retour;
        }

    }

    /**
     * Dialog action that opens the activation screen with the internet check.
     */
    private class ActiveCodeFacilotab implements GestionMessage.Function{
        @Override
        public void runFunction() {
            try{
                launchWriteCodeActivation();
            }catch(Exception ex){
                GestionLog.logError("error StructFacilotab.ActiveCodeFacilotab : " + ex.getMessage());
            }
        }
    }

    /**
     * Dialog action that opens the activation URL from resources in the bundled web app.
     */
    private class GetCodeFacilotab implements GestionMessage.Function{
        @Override
        public void runFunction() {
            try{
                ManagerPackageInfo.launchUrl(contextApp.getString(R.string.url_activ_tab), "com.bratator.facilotabweb", contextApp);
            }catch(Exception ex){
                GestionLog.logError("error StructFacilotab.GetCodeFacilotab : " + ex.getMessage());
            }
        }
    }

    /**
     * Purchase listener; isControlActive is true when the licence was not active as purchases
     * started loading.
     */
    private class OnEventPurchase implements OnPurchaseListener{
        private final boolean isControlActive;

        public OnEventPurchase(boolean _isControlActive){
            isControlActive = _isControlActive;
        }

        @Override
        public OnPurchaseListener setSkuCurrent(String productSkuAndroid) {
            return this;
        }

        @Override
        public String getCurrentPurchaseSku() {
            return null;
        }

        /**
         * For each product: with no licence manager, or an active licence that covers the product,
         * the view is refreshed when control was active; otherwise the licence is downloaded again
         * and LoadedLicence refreshes the view once it is active.
         */
        @Override
        public boolean onPurchaseComplete(Purchase purchase) {
            for(String purchaseComplete : purchase.getProducts()) {
                ControlInAppBilling.TProductType productType = ControlInAppBilling.TProductType.getProductType(purchaseComplete);
                if (manageLicence == null || manageLicence.activLicenceActivation() &&
                        (productType == null || !productType.isCompV6() ||
                        manageLicence.hasAccessCompV6())) {
                    if (isControlActive) {
                        refreshViewCurrent();
                    }
                } else {
                    manageLicence.setOnInfoLoaded(new LoadedLicence());
                    manageLicence.downloadLicence(false);
                }
            }
            return true;
        }

        @Override
        public void onPurchasePending(Purchase purchase) {

        }

        @Override
        public void onPurchaseVerification() {

        }

        @Override
        public void onErrorPurchase(int errorCode) {
        }

        @Override
        public String getEmailUserPurchase() {
            return getEmailPurchase();
        }

        @Override
        public String getLanguageUserPurchase() {
            return getAccountCurrent().getLang();
        }

        @Override
        public void onErrorServer(int errorCode) {
        }

    }

    /**
     * Once the licence is activated, the purchase listener is removed and the view refreshed.
     */
    private class LoadedLicence implements ManageLicence.OnInfoLoaded{
        @Override
        public void onInfoLoaded(StructInfoLicence structInfoLicence) {
            if (structInfoLicence != null && structInfoLicence.is_activated() &&
                    manageLicence != null && manageLicence.activLicenceActivation()) {
                getControlInAppBilling().setOnControlPurchaseListener(null);
                refreshViewCurrent();
            }
        }
    }

    /**
     * Opens the file browser on the first USB device, with subfolders shown.
     */
    private class ActionOpenUsb implements GestionMessage.Function{
        @Override
        public void runFunction() {
            try{
                //on ouvre l'explorateur sur la clé
                if(miGlobal != null){
                    FileManager device = null;
                    for(FileManager curDevice : gs.getListDevice()){
                        if(curDevice.isOnUSB()){
                            device = curDevice;
                            break;
                        }
                    }
                    if(device != null){
                        miGlobal.setCanClick(true);
                        miGlobal.showView(ManagerInterface.TShowView.tsvBrowserFolders,
                                new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvStartFolder, device),
                                new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowSubDirectory, true),
                                new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowOnly, false));
                    }
                }
            }catch(Exception ex){
                GestionLog.logError("StructFacilotab.ActionOpenUsb.runFunction : " + ex.getMessage());
            }
        }
    }

    /**
     * Fills the demo account on a thread, then closes the progress dialog on the main thread.
     */
    private class InitDataDemo extends Thread {
        StructAccount accountInitDataDemo;
        public InitDataDemo(StructAccount account) {
            super();
            accountInitDataDemo = account;
        }

        public void executeOnExecutor(Executor defaultThreadPoolExecutor) {
            start();
        }

        @Override
        public void run() {
            try{
                Object retour = doInBackground(null);
                onPostExecute(retour);
            } catch (Exception ex) {
                GestionLog.logWarning("error StructFacilotab.InitDataDemo.run : " + ex.getMessage());
            }
        }

        /**
         * Nothing is filled when the assets cannot be copied even in fr; the dialog still closes.
         */
        protected Object doInBackground(Object ... params) {
            try{
                if(prepareAssetsDemo(lm.getValidLocaleTablet().getLanguage())) {
                    prepareDataMailDemo(accountInitDataDemo, lm.getValidLocaleTablet().getLanguage());
                    prepareDatasWeb(accountInitDataDemo, contextApp);
                    addDataSignature(accountInitDataDemo);
                    prepareDatasContactDemo(accountInitDataDemo);
                    prepareParamsDefaultDemo(accountInitDataDemo);

                    accountInitDataDemo.getGestionDatasShortcuts(null).renameFacilotabShortcutBase(!accountInitDataDemo.getParams().getParamsPerso().isShowEphemeris(), accountInitDataDemo.getLangFacilotab());
                    accountInitDataDemo.getGestionDatasApps().controlOldFilesApps();
                }
            } catch (Exception ex) {
                GestionLog.logError("InitDataDemo.doInBackground : " + ex.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Object o) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissMsgInitDemo();
                }
            });
        }
    }

    /**
     * Deletes cached RSS images older than seven days, then schedules itself again one day later
     * on the main looper, whether or not cleaning failed.
     */
    private class ThreadCleanCache extends Thread{
        @Override
        public void run() {
            try{
                cleanImagesRssInformations();
            }catch(Exception ex){
                GestionLog.logError("ThreadCleanCache.run : " + ex.getMessage());
                ex.printStackTrace();
            }
            launchNextControl();
            interrupt();
        }

        private void launchNextControl(){
            try{
                //Relance dans un jour
                Handler handlerCleanCache = new Handler(Looper.getMainLooper());
                handlerCleanCache.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new ThreadCleanCache().start();
                    }
                }, GestionDate.NB_MILLISECONDE_PER_DAY);
            }catch(Exception ex){
                GestionLog.logError("ThreadCleanCache.launchNextControl : " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        private void cleanImagesRssInformations(){
            cleanFilesOld(ManageDisk.getFile(contextApp, null, "RssInfos/images/", ManageDisk.TFolder.tfCache));
        }

        /**
         * Recurses into folders and deletes only files: a file last modified 8 days ago is
         * deleted, one from 6 days ago is kept, and folders themselves stay.
         */
        private void cleanFilesOld(File fileStart){
            if(fileStart.isDirectory()){
                File[] listeFichierSuppr = fileStart.listFiles();
                for(File curFile : listeFichierSuppr){
                    cleanFilesOld(curFile);
                }
            }else{
                if(GestionDate.getTimeToday() - fileStart.lastModified() > (7 * GestionDate.NB_MILLISECONDE_PER_DAY)){
                    fileStart.delete();
                }
            }
        }
    }
}
