package com.bratator.FacilotabS.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.bratator.FacilotabS.AlarmReceiver;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.OverlayService;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceSynchro;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.GestionXmlInfosMail;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.NewsUpdate.NewsUpdateBdd;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.meteo.GestionMeteo;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.Application.Visio.ManageVisioInfos;
import com.bratator.utils.Features.ManageFeatures;
import com.bratator.utils.Features.StructFeature;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionStorage;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.GestionTouch;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Notification.ManagerNotification;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SkypeHelper.GestionSkype;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.UsbDocumentProvider;
import com.bratator.utils.alarm.GestionAlarm;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StructFacilotab implements FileManager.InterfaceFileManager
{
    private FacilotabBdd bddFacilotab;
    private GestionAlarm gestionAlarm;
    private LoadListApplications loadListApps;
    private GestionMeteo gestionMeteo;
    private List<StructApplication> listApplications = null;
    private List<StructApplication> listApplicationsNews = new ArrayList<StructApplication>();
    private List<StructAccount> listAccounts = null;
    private Context contextApp = null;
    private BaseSplitActivity activityApp = null;
    private Map<String, List<StructInfosMail>> listImaps = new HashMap<String, List<StructInfosMail>>();
    private Map<String, List<StructInfosMail>> listSmtps = new HashMap<String, List<StructInfosMail>>();
    private DownloadInfosMails downloadInfosMails = null;
    private StructAccount accountCurrent = null;
    private StructAccount accountAdding = null;
    private List<StructShortcut> listDefaultFacilotabFcts = null;
    private boolean isFirstLoad = true;
    private ThreadReloadConfig threadReloadConfig = null;
    private ManagerNotification managerNotification = null;
    private RRestartLoadListApplication rRestartLoadListApplication = new RRestartLoadListApplication();
    private Map<Integer, Dialog> listMsg = new HashMap<Integer, Dialog>();
    private Dialog msgDialogDemo = null;
    private int idMsg = 0;
    private StructPartner partner = null;
    private GestionXmlPartner gestionXmlPartner = null;
    private ManagerInterface miGlobal = null;
    private ManagerInterface miActivity = null;
    private GestionStorage gs = null;
    private UsbDocumentProvider.OnEventsUsb onEventUsbForView = null;
    private LanguageManager lm = null;
    private Runnable rRestart = new Runnable()
    {
        @Override
        public void run()
        {
            restartApp();
        }
    };

    private Runnable rRestartAddAppIfNeed = new Runnable()
    {
        @Override
        public void run()
        {
            addNewAppIfExist();
        }
    };
    private ControleInstallation controleInstallation = null;
    private ControlInAppBilling controlInAppBilling;
    private ManageLicence manageLicence;
    private ManageFeatures manageFeatures;
    private ManagerAnalytics managerAnalytics = null;
    private Handler handler;
    private boolean isCurrentInstallFeature = false;
    private ThreadControlUpdateCGU threadControlUpdateCGU = null;
    private final String KEY_INFO_MAJ_CGU = "KEY_INFO_MAJ_CGU";
    private ManageVisioInfos mvi;
    private GestionTouch gestionTouch;
    private GestionSkype gestionSkype;
    private DeleteDatas deleteDatas;
    private NewsUpdateBdd newUpdateBdd;
    private GestionDatasApplications gestionDatasApplications;
    private GestionDatasShortcut gestionDatasShortcuts;

    public StructFacilotab(Context context, ManagerInterface mi, LanguageManager manager, GestionTouch touch)
    {
        initFacilotab(context, mi, manager, touch);
    }

    public StructFacilotab(BaseSplitActivity activityApp, ManagerInterface mi, LanguageManager manager,
            GestionTouch touch, ManagerAnalytics managerAnalytics)
    {
        this.activityApp = activityApp;
        this.managerAnalytics = managerAnalytics;
        manageFeatures = new ManageFeatures(this.activityApp);
        initFacilotab(activityApp, mi, manager, touch);
    }

    /**
     * Exceptions from starting the overlay service are logged and do not stop initialisation.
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
     * The context comes from miParam. It is null when miParam is null, and the exception that
     * follows is caught and logged.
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
            SharedInfosPrefs.setShowBtnHome(isDisplay, contextMi);
            sendInfoRestartControleHomeAccess(contextMi);
        } catch (Exception e)
        {
            GestionLog.logError("error StructFacilotab.setInfoBtnHome : " + e.getMessage());
        }
    }

    /**
     * There is no try block here. A null context or a failing startService reaches the caller,
     * except when called through setInfoBtnHome, which catches it.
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
       return isSettingsSystemAccess(contextApp, false);
    }

    /**
     * isComputePackagesSystem is passed through when working out which package name is checked as
     * a system app.
     */
    public static boolean isSettingsSystemAccess(Context contextApp, boolean isComputePackagesSystem)
    {
        return ManagerPackageInfo.isSystemApp(ManagerPackageInfo.getPackageNameSignedSystemFacilotab(contextApp, isComputePackagesSystem), contextApp);
    }

    /**
     * "0" in accesInstall.txt means the install is still needed and "1" means it is done. With no
     * file, both checks return false.
     */
    public static boolean needAccessibilityInstallation(Context contextApp)
    {
        File fileAccesInstall = ManageDisk.getFile(contextApp, "accesInstall.txt", null, ManageDisk.TFolder.tfDefault);
        // Any other file content also makes both checks false.
        return fileAccesInstall.exists() && FileHelper.getDatasFile(fileAccesInstall, contextApp).equals("0");
    }

    public static boolean isAccessibilityInstallation(Context contextApp)
    {
        File fileAccesInstall = ManageDisk.getFile(contextApp, "accesInstall.txt", null, ManageDisk.TFolder.tfDefault);
        return fileAccesInstall.exists() && FileHelper.getDatasFile(fileAccesInstall, contextApp).equals("1");
    }

    public void launchAccessibilityInstallation()
    {
        try
        {
            Intent iSend = new Intent();
            String CMD_ACCESSIBILITY_INSTALL = contextApp.getString(R.string.CMD_ACCESSIBILITY_INSTALL);
            iSend.setAction(CMD_ACCESSIBILITY_INSTALL);
            // The broadcast is limited to the market package, so only that package receives the
            // command.
            iSend.setPackage("com.bratator.FacilotabS.market");
            contextApp.sendBroadcast(iSend);
        }catch(Exception e)
        {
            GestionLog.logError("StructFacilotab.launchAccessibilityInstallation : " + e.getMessage());
        }
    }

    /**
     * This asks ServiceSynchro to switch to the fast sync interval. sendCmdDeactiveFastSynchro
     * sends the slow one. Failures are only logged.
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

    public void applyNewTheme(GestionTheme.TTheme themeNew, boolean isRestartServices)
    {
        // The mail service is told to restart before the theme file is checked, even if the theme
        // turns out unchanged.
        if(isRestartServices)
            sendCmdServiceMails(this.contextApp.getString(R.string.CMD_RESTART_FOR_THEME), null);

        File fileTheme = ManageDisk.getFile(this.contextApp, "theme.txt", null, ManageDisk.TFolder.tfDefault);
        // The theme is stored as the text of themeNew.toInt(). The file is rewritten and the
        // restart posted only when the value differs or the file is missing, so applying the
        // current theme again does nothing.
        if (!fileTheme.exists() || !FileHelper.getDatasFile(fileTheme, contextApp).equals(String.valueOf(themeNew.toInt())))
        {
            FileHelper.setDataFile(fileTheme.getPath(), String.valueOf(themeNew.toInt()), contextApp);
            handler.post(rRestart);
        }
    }

    public void applyNewDirectionLayout(boolean isRestartServices)
    {
        if(isRestartServices)
            sendCmdServiceMails(this.contextApp.getString(R.string.CMD_RESTART_FOR_LANGUAGE), null);

        // Unlike applyNewTheme, this always posts a restart, whatever the current layout direction
        // is.
        handler.post(rRestart);
    }


    private void restartApp()
    {
        // Nothing happens without an activity, so instances built from a plain Context never
        // restart.
        if(activityApp != null)
        {
            Intent restartIntent = activityApp.getIntent();
            activityApp.finish();
            System.exit(0);
            activityApp.startActivity(restartIntent);
        }
    }

    public static int getIntStyleCurrent(Context contextMi)
    {
        return ManagerInterface.getIdThemeSave(contextMi);
    }

    /**
     * Order matters here. activityApp is set by the activity constructor before this runs, so
     * licence, feature, billing and USB storage setup happen only for that constructor. contextApp
     * is assigned further down, so code above that point must use contextMi.
     */
    private void initFacilotab(Context contextMi, ManagerInterface miParam, LanguageManager languageManagerParam, GestionTouch gestionTouchParam)
    {
        lm = languageManagerParam;
        // The handler is bound to the main looper, so posted restarts run on the UI thread
        // whatever thread asks for them.
        handler = new Handler(Looper.getMainLooper());
        mvi = new ManageVisioInfos(contextMi);
        if (activityApp != null)
        {
            manageLicence = new ManageLicence(contextMi);
            manageLicence.setOnExpLicence(new ExpirationLicence());

            // Preferences are pushed at start only once every feature module is installed.
            // manageFeatures is null for the Context-only constructor, which skips this.
            if(manageFeatures != null && manageFeatures.isAllModuleAppInstalled())
                sendInfosPreferences(contextMi);

            controlInAppBilling = new ControlInAppBilling(activityApp);
        }
        gestionTouch = gestionTouchParam;

        if(lm != null)
            lm.setOnEventLanguage(new OnEventLanguage());

        this.contextApp = contextMi;
        managerNotification = new ManagerNotification(this.contextApp);
        gestionSkype = new GestionSkype(contextMi);
        bddFacilotab = new FacilotabBdd(this.contextApp);

        this.gestionAlarm = new GestionAlarm(AlarmReceiver.class, this.contextApp);

        listAccounts = new ArrayList<>();
        listApplications = new ArrayList<>();
        List<StructAccountMail> listAccountsMails = new ArrayList<StructAccountMail>();

        // The USB scan starts at most once and only with an activity. gs is never created for the
        // Context-only constructor.
        if (gs == null && activityApp != null)
        {
            gs = new GestionStorage(this.contextApp, new EventsUsb());
            gs.startScan();
        }

        bddFacilotab.InitListAccount(listAccountsMails);

        if (listAccountsMails.size() > 0)
        {
            // The flag is read before the loop and cleared after it. Accounts loaded on this start
            // get initDateSynchro, and later starts skip it until the flag is set to true again.
            boolean isNeedInitDateSynchro = SharedInfosPrefs.getDataBoolean(KEY_INITIALIZE_SYNCHRO, contextMi, false);
            for (StructAccountMail sam : listAccountsMails)
            {
                StructAccount acc = new StructAccount(this.contextApp, bddFacilotab, sam);
                if (isNeedInitDateSynchro)
                    acc.initDateSynchro();

                listAccounts.add(acc);
                // switchAccount runs for every account marked default, in list order. The fallback
                // below applies only when none was marked.
                if (acc.getIsDefaultMail())
                    switchAccount(acc);
            }

            if (accountCurrent == null)
                switchAccount(getAccountDefault());
        } else
            switchAccount(getAccountDefault());

        SharedInfosPrefs.setDataBoolean(KEY_INITIALIZE_SYNCHRO, false, contextMi);
        // The domain list is read from disk when present. Otherwise it is first copied from the
        // configuration.xml asset. If that copy fails, listImaps and listSmtps stay empty.
        File fileDomaines = ManageDisk.getFile(this.contextApp, FILE_NAME_DOMAINES, null, ManageDisk.TFolder.tfDefault);
        if (fileDomaines.exists())
            GestionXmlInfosMail.loadDataXmlInfosMail(fileDomaines.getPath(), listImaps, listSmtps);
        else
        {
            if (ManagerPackageInfo.prepareFileFromAssets(this.contextApp, FILE_DOMAINE_ASSET, fileDomaines.getPath()))
                GestionXmlInfosMail.loadDataXmlInfosMail(fileDomaines.getPath(), listImaps, listSmtps);
        }

        // Mail info is refreshed and the application list loaded before the services start.
        refreshDatasInfosMails(TReason.trNull);
        loadListApplication();
        prepareSendAddUserWaiting();

        startServiceSynchro(miParam);
        startOverlayHome();
        startServiceSecurity();
        startServiceSettings();

        controlKeyboardFacilotab();

        if(activityApp != null)
        {
            // The cache cleanup runs on its own thread five minutes after start
            // (NB_MILLISECONDE_PER_MINUTE * 5, i.e. 300000 ms when that constant is 60000). It
            // runs only with an activity.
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
     * The activity is returned when present, otherwise the context given to the plain constructor.
     */
    public Context getContext()
    {
        return this.activityApp == null ? contextApp : this.activityApp;
    }

    /**
     * isCurrentInstallFeature keeps a second install chain from starting while one is running.
     * Modules are installed one at a time through installNextModule.
     */
    public void startControlInstallFeatures()
    {
        if(this.manageFeatures != null && !this.manageFeatures.isAllModuleAppInstalled() && !isCurrentInstallFeature)
        {
            this.manageFeatures.installNextModule(new EventsInstallsFeatures());
        }
    }

    /**
     * manageFeatures is only created by the activity constructor. canAccessWeb, canAccessAgenda
     * and canAccessGames therefore need an instance built that way. A module counts as accessible
     * only when its feature exists and is marked installed.
     */
    public boolean canAccessWeb()
    {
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
     * This stops any load of the application list in progress. It reloads the list only when it is
     * still empty, so a list that is already filled is kept.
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

    private enum TReason
    {
        /**
         * trNull is the reason used at start-up. trAddAccount covers a refresh caused by adding an
         * account.
         */
        trNull,
        trAddAccount
    }

    private final static String ACTION_AGENDA = "com.bratator.facilotabagenda.cmd";

    private final static String KEY_CANCEL_KEYBOARD_F = "KEY_CANCEL_FEYBOARD";
    private final static String KEY_CANCEL_ACTIVITY = "KEY_CANCEL_ACTIVITY";

    public final static String KEY_FORCE_ACTIVATION_ONLY = "com.bratator.facilotabsettings.launch_activation";
    public final static String KEY_FORCE_INTERNET = "com.bratator.facilotabsettings.control_internet";
    private final String KEY_FORCE_WAKING_OFF = "wakingoff_";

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
     * %s is filled with a language code to pick the per-language mail demo archive.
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
    public final static String FILE_NAME_DOMAINES = "domaines.xml";
    private final static String FILE_NAME_DOMAINES_TMP = "tmp.domaines.xml";

    private final static String KEY_MAC = "key_mac";
    private final static String KEY_SERIAL = "key_serial";

    public static final String FOLDER_SEND_MAIL = "SendMail/";

    public final static String FLAG_TYPE_CMD_SYNCHRO = "CMD_SYNCHRO";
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
     * 10000 ms, that is 10 seconds between attempts to send a waiting user addition.
     */
    private final static int TIME_RETRY_SEND_ADD_USER = 10000;
    /**
     * 500 ms.
     */
    private final static long TIME_WAIT_CONTROLE = 500;
}
