/*
 * Hosts every screen of the app through one ManagerInterface in a full-screen window that keeps
 * the system bars hidden, and drives standby, wake-lock, automatic-update and demo behaviour
 * around it. onCreate builds static state: the Handler, the decor view, the interface manager and
 * the main view. The static helpers and the static UpdateReceiver read that state later, so they
 * rely on onCreate having run. Each onResume reapplies settings, registers two receivers and calls
 * controlView, which turns a one-shot command in action.txt, or a share file, into the screen to
 * open. onPause and onStop undo those flags and registrations. While a demo account is active, a
 * timed cycle on the shared Handler moves through screens every five seconds, and every touch
 * first passes through GestionTouch.
 */
package com.bratator.FacilotabS;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewAccueil;
import com.bratator.FacilotabS.gestionViews.ViewApplication;
import com.bratator.FacilotabS.gestionViews.ViewCheckMessage;
import com.bratator.FacilotabS.gestionViews.ViewComptes;
import com.bratator.FacilotabS.gestionViews.ViewGalery;
import com.bratator.FacilotabS.gestionViews.ViewInAppPurchaseActivation;
import com.bratator.FacilotabS.gestionViews.ViewMailbox;
import com.bratator.FacilotabS.gestionViews.ViewMain;
import com.bratator.FacilotabS.gestionViews.ViewNotification;
import com.bratator.FacilotabS.gestionViews.ViewParameters;
import com.bratator.FacilotabS.gestionViews.ViewSelectContact;
import com.bratator.FacilotabS.gestionViews.ViewShowImage;
import com.bratator.FacilotabS.gestionViews.ViewSplash;
import com.bratator.FacilotabS.gestionViews.ViewVeilleMode1et2;
import com.bratator.FacilotabS.gestionViews.ViewVeilleMode3;
import com.bratator.FacilotabS.gestionViews.ViewWriteMessage;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionPartage;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.ThreadSecurity;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.Bluetooth.ManagerBluetooth;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionTouch;
import com.bratator.utils.ManageException.ExceptionHandlerActivityGlobal;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerPermission;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Settings.DaydreamUtils;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Both EasyPermissions callbacks have empty bodies, so permission results are forwarded to the
 * library but nothing in this activity reacts to a grant or a denial.
 */
public class FullScreenMainActivity extends BaseSplitActivity implements EasyPermissions.PermissionCallbacks  {

    /**
     * Action strings handled by UpdateReceiver. From Android 13 that receiver is registered as not
     * exported, so on those versions only broadcasts sent from within the app reach it.
     */
    public static String INFOS_UPDATED_ACTION = "com.bratator.FacilotabS.util.FullScreenMainActivity.INFOS_UPDATED_ACTION";
    public static String INFOS_NEW_MESSAGE_ACTION = "com.bratator.FacilotabS.util.FullScreenMainActivity.INFOS_NEW_MESSAGE_ACTION";
    public static String INFOS_END_LOAD_MAIL = "com.bratator.FacilotabS.util.FullScreenMainActivity.INFOS_END_LOAD_MAIL";
    public static String INFOS_END_RELOAD_DATA = "com.bratator.FacilotabS.util.FullScreenMainActivity.INFOS_END_RELOAD_DATA";
    public static int REQUEST_ADD_ACCOUNT_GMAIL = 1;
    /**
     * 3600000 ms is one hour, the wait before the companion package is launched again after the
     * user chose to turn the screen off. 5 * 60000 = 300000 ms is five minutes, the wait before an
     * available update is installed.
     */
    private static final long TIME_LAUNCH_FACILOTAB = 3600000;
    private static final long TIME_LAUNCH_MAJ_AUTO = 5 * 60000;
    /**
     * Delay before the system bars are hidden again: 1000 ms normally, or 100 ms when
     * activeFullSrceen(true) asks for the quick variant.
     */
    public static final long TIME_MASK_UI_SYSTEM = 1000;
    private static final long TIME_MASK_UI_SYSTEM_QUICK = 100;
    /**
     * 5000 ms separates two demo steps. 15 * 60000 = 900000 ms, and RResetDemoAuto divides it by
     * 15, which gives the 60000 ms wait before RActiveDemoAuto runs.
     */
    private static final long TIME_STEP_WAIT_DEMO = 5000;
    private static final long TIME_RESET_DEMO = 15 * 60000;
    /**
     * These statics are shared by every instance and by the static helpers. onCreate assigns them,
     * so before the first onCreate they are null. The Handler is created in onCreate on the main
     * thread, so every runnable posted to it runs on the UI thread.
     */
    private static Handler handler;
    /**
     * One shared RSpecialDemo instance, so its step and previousRdmStep persist across demo
     * starts. Only initCycle resets step to 0; previousRdmStep is kept.
     */
    private static RSpecialDemo rSpecialDemo = new RSpecialDemo();
    private static RResetDemoAuto rResetDemo = new RResetDemoAuto();
    private static View rootView = null;
    private static Context contextMain = null;
    private static ManagerInterface mi_main = null;
    private static ViewMain viewMainClass;
    private static View decorView = null;
    /**
     * Set to true in onStart unless the activity is closing because no facilotab was available,
     * and set back to false in onDestroy.
     */
    public static boolean isShown = false;
    /**
     * Request codes for permission and activity results. onActivityResult also matches the codes
     * REQUEST_AUTHORIZATION and REQUEST_GOOGLE_PLAY_SERVICES of ViewComptes and REQUEST_ENABLE_BT.
     */
    public static final int REQUEST_PERMISSION_OVERLAY = 20171220;
    /**
     * Cleared by RResetDemoAuto and set again on every user interaction.
     */
    private static boolean canResetDemo = true;
    private StructFacilotab facilotab;
    private GestionTouch gestionTouch;

    /**
     * receiver and receiverSynchro are created in onCreate and registered in each onResume, then
     * unregistered in onStop. nalb is registered once in onCreate and unregistered only in
     * onDestroy.
     */
    private BroadcastRecever receiver;
    private UpdateReceiver receiverSynchro;
    private NotificationActivityListenerBroadcast nalb;

    private final long TIME_REFRESH_BATTERY = 5000;
    /**
     * When true, the next wake action ("1" in action.txt) is skipped and the bad-wake prompt is
     * not shown again in onStop. ActionActiveScreenOff and onStop set it. onResume clears it only
     * after its controlView call, so that call still sees the flag.
     */
    private boolean skipWake = false;
    private ProgressBar pb_touch = null;
    /**
     * isOnConfigChange is set by onConfigurationChanged and cleared when action "3" is handled.
     * isFirstLaunch stays true from onCreate until the end of the first onResume. Together they
     * keep action "3" from redirecting to home right after a start or a configuration change.
     */
    private boolean isOnConfigChange = false;
    private boolean isFirstLaunch = false;

    /**
     * Lets GestionTouch send an event back through this activity's dispatchTouchEvent, so a
     * replayed event goes through the same filtering as a real one.
     */
    private final GestionTouch.OnDispatch onDispatch = new GestionTouch.OnDispatch() {
        @Override
        public void onDispatchTouchEvent(MotionEvent ev) {
            dispatchTouchEvent(ev);
        }
    };

    /**
     * The ordinals 0 to 3 are the numbers stored in rotation.txt and in DEFAULT_ROTATION, so
     * reordering these constants would change what a saved file means.
     */
    private enum TRotationF {
        trfPortrait,
        trfLandscape,
        trfInvertedPortrait,
        trfInvertedLandscape
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Hands the raw result to EasyPermissions, which then calls the two empty callbacks above with
     * the granted and denied lists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Posted 2 s after each onResume. It sets the home-button info to true and then to false, so
     * the "not shown" state is sent again once the resume has settled; onPause cancels it.
     */
    private Runnable rResetShowBtnHome = new Runnable() {
        @Override
        public void run() {
            StructFacilotab.setInfoBtnHome(true, mi_main);
            StructFacilotab.setInfoBtnHome(false, mi_main);
        }
    };

    /**
     * REQUEST_AUTHORIZATION and REQUEST_GOOGLE_PLAY_SERVICES both reopen the accounts screen in
     * Gmail-add mode. Every other code is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            switch (requestCode) {
                case ViewComptes.REQUEST_GOOGLE_PLAY_SERVICES:
                    GestionLog.log("onActivityResult REQUEST_GOOGLE_PLAY_SERVICES ");
                    mi_main.showView(
                            ManagerInterface.TShowView.tsvMain,
                            new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvComptes),
                            new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewComptes.TCompteMode.tcmAddGmailEmail))
                    );
                    break;

                case ViewComptes.REQUEST_AUTHORIZATION:
                    GestionLog.log("onActivityResult REQUEST_AUTHORIZATION ");
                    mi_main.showView(
                            ManagerInterface.TShowView.tsvMain,
                            new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvComptes),
                            new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewComptes.TCompteMode.tcmAddGmailEmail))
                    );
                    break;

                case ManagerBluetooth.REQUEST_ENABLE_BT:
                    GestionLog.log("REQUEST_ENABLE_BT : code a modifier");
                    break;

                default:
                    GestionLog.log("onActivityResult : " + requestCode);
                    break;
            }
        } catch (Exception e) {
            GestionLog.logError("FullMainScreen.onActivityResult : " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        GestionLog.log("onConfigurationChanged ! ");
        try {
            // Tells the next controlView pass that a configuration change happened, so action "3"
            // does not push the user back to the home screen.
            isOnConfigChange = true;
            String languageSystem = LanguageManager.getSystemLanguage();
            mi_main.getFacilotab().getLanguageManager().saveValidLanguageTablet(languageSystem, true, false);
            // The second argument is passed as true. The result decides both whether the tablet
            // language is treated as valid and whether the keyboard watch below starts.
            boolean canChange = StructFacilotab.isSettingsSystemAccess(this, true);
            mi_main.getFacilotab().getLanguageManager().setValideLanguageTablet(canChange);
            // The account follows the system language only when no temporary app language has been
            // saved under "language_facilotab_temp".
            if(SharedInfosPrefs.getData("language_facilotab_temp", this, null) == null)
                mi_main.getAccountCurrent().setLangSystem(languageSystem);
            getFacilotab().loadListApplication();
            // Starts keyboard monitoring 1 s later, and only when system settings access is
            // granted and the activity is marked as in the foreground.
            if(canChange && SharedInfosPrefs.getDataBoolean("in_app_facilotab", this, false))
                handler.postDelayed(new RControlKeyboard(), 1000);
        } catch (Exception  e){
            GestionLog.logError("FullMainScreen.onConfigurationChanged : " + e.getMessage());
        }
    }

    /**
     * Every touch passes through GestionTouch first. When processTouch returns false, the event
     * goes no further, but onUserInteraction is still called by hand because the super call that
     * would normally trigger it is skipped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatchTouch = true;
        try {
            dispatchTouch = gestionTouch.processTouch(ev);
            if (!dispatchTouch)
                onUserInteraction();
        } catch (Exception e) {
            GestionLog.logError("activity dispatchTouchEvent : " + e.getMessage());
            dispatchTouch = true;
        }
        // ACTION_CANCEL is not passed on
        if (dispatchTouch && ev.getAction() != MotionEvent.ACTION_CANCEL)
            super.dispatchTouchEvent(ev);
        // Always reports the event as consumed, whether or not it was passed to the views.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before anything else so that a crash in any thread is handled by
        // ExceptionHandlerActivityGlobal, which receives a log file name and the SplashScreen
        // class.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerActivityGlobal(this, "FullScreenMainActivity.txt", SplashScreen.class));
        isFirstLaunch = true;

        // These preferences mark the app as in the foreground and stamp the creation and
        // last-interaction times. Other parts of the app read them through SharedInfosPrefs.
        SharedInfosPrefs.setDataBoolean("in_app_notification", false, this);
        SharedInfosPrefs.setDataLong("interaction_facilotab", GestionDate.getTimeToday(), this);
        SharedInfosPrefs.setDataLong("create_facilotab", GestionDate.getTimeToday(), this);
        SharedInfosPrefs.setDataBoolean("in_app", true, this);
        SharedInfosPrefs.setDataBoolean("in_app_facilotab", true, this);
        setContentView(R.layout.activity_main);
        // Must follow setContentView, because GestionTouch is given the rl_main view from that
        // layout.
        gestionTouch = new GestionTouch(this, findViewById(R.id.rl_main), onDispatch);
        facilotab = getFacilotab();
        closeApp = false;
        // With no facilotab, the method returns before any static state or receiver is set up.
        // closeApp then makes onStart leave isShown false, onResume finish the activity, and
        // onStop return at once.
        if (facilotab == null) {
            closeApp = true;
            return;
        }
        facilotab.setGestionTouch(gestionTouch);
        // Both flags are true only when no account exists yet. controlView and RSplashHome read
        // KEY_FORCE_NEW_ACCOUNT to keep the first-account setup on screen, and onRestart
        // recomputes both.
        SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", facilotab.getListAccounts().size() == 0, this);
        SharedInfosPrefs.setDataBoolean("KEY_PHASE_FIRST_NEW_ACCOUNT", facilotab.getListAccounts().size() == 0, this);

        ManagerPermission.checkPermissionOverlay(this, REQUEST_PERMISSION_OVERLAY);

        // This receiver is registered here rather than in onResume, so it stays active for the
        // whole life of the activity and is paired with unregisterReceiver in onDestroy.
        nalb = new NotificationActivityListenerBroadcast();
        IntentFilter filterNotif = new IntentFilter();
        filterNotif.addAction("com.bratator.FacilotabS.market.notification.activity.refresh");
        filterNotif.addAction("com.bratator.FacilotabS.market.notification.activity.started");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(nalb, filterNotif, RECEIVER_NOT_EXPORTED);
        else // before Android 13 a registered receiver is exported: only senders holding this signature permission reach it
            registerReceiver(nalb, filterNotif, "com.bratator.FacilotabS.market.permission.NOTIFICATION_ACTIVITY", null);

        try {
            // Log output goes to the app's default storage folder from this point; earlier log
            // calls happen before the folder is set.
            GestionLog.setFolderLog(ManageDisk.getPathFile(getApplicationContext(), null, null, ManageDisk.TFolder.tfDefault));

            // Lifts every StrictMode thread check on the UI thread, so the file reads and writes
            // that follow, such as rotation.txt, are not reported.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Applies the saved orientation before the views are inflated.
            setRotationFacilotabSaved(this);
            contextMain = this;
            handler = new Handler();
            rootView = findViewById(R.id.layMain);
            GestionLog.log(getString(R.string.test_type_tablette_ressource));

            // Created here but registered only in onResume, so neither receives broadcasts until
            // the activity is resumed.
            receiver = new BroadcastRecever(true);
            receiverSynchro = new UpdateReceiver();

            decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When a swipe brings the bars back, the fullscreen flag is cleared.
                    // hideUiSystem is then scheduled 1 s later to hide them again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                        handler.postDelayed(hideUiSystem, TIME_MASK_UI_SYSTEM);
                }
            });

            // The single ManagerInterface that owns every screen. It is also handed to facilotab
            // so that code outside this activity can drive the UI.
            mi_main = new ManagerInterface(this, this, (ViewGroup) rootView, facilotab);
            StructFacilotab.setInfoBtnHome(false, mi_main);
            facilotab.setManagerInterfaceActivity(mi_main);

            // Registers the four top-level screens under their TShowView keys: main, the two
            // standby modes and the splash. The other screens are reached through ViewMain.
            View view = View.inflate(this, R.layout.view_main, null);
            viewMainClass = new ViewMain(mi_main);
            mi_main.addViewList(ManagerInterface.TShowView.tsvMain, view, viewMainClass);
            mi_main.addViewList(ManagerInterface.TShowView.tsvVeilleMode1et2, View.inflate(this, R.layout.veille, null), new ViewVeilleMode1et2(mi_main));
            mi_main.addViewList(ManagerInterface.TShowView.tsvVeilleMode3, View.inflate(this, R.layout.veille_mode3, null), new ViewVeilleMode3(mi_main));
            mi_main.addViewList(ManagerInterface.TShowView.tsvSplash, View.inflate(this, R.layout.splash, null), new ViewSplash(mi_main));
            prepareInterfacePartner();
            // The splash is shown only when at least one account exists. With none, the first
            // onResume's controlView sees a new user and schedules RSplashHome to open setup.
            if (mi_main.getFacilotab().getListAccounts().size() != 0)
                mi_main.showView(ManagerInterface.TShowView.tsvSplash, true);

        } catch (Exception e) {
            GestionLog.logError("error addView : " + e.getMessage());
        }
    }

    /**
     * Looks for the "KEY_MY_PACKAGE_REPLACED" marker in the launch intent's extras and removes it
     * from the bundle it gets back.
     */
    private void controlAfterInstall(){
        try{
            Intent intent = getIntent();
            if(intent != null) {
                Bundle datas = intent.getExtras();
                if(datas != null && datas.containsKey("KEY_MY_PACKAGE_REPLACED")){
                    datas.remove("KEY_MY_PACKAGE_REPLACED");
                }
            }
        } catch (Exception e){
            GestionLog.logError("controlAfterInstall : " + e.getMessage());
        }
    }

    /**
     * Static so that the static helpers can post and cancel it. It relies on decorView having been
     * set in onCreate; before that, it fails and the exception is logged.
     */
    static Runnable hideUiSystem = new Runnable() {
        @Override
        public void run() {
            try{
                // Uses IMMERSIVE rather than IMMERSIVE_STICKY, so a swipe shows the bars and
                // clears these flags. That is why the visibility listener, onUserInteraction and
                // onResume all reapply them.
                decorView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN// hide status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE);
            } catch (Exception e){
                GestionLog.logError("error hideUiSystem : " + e.getMessage());
            }
        }
    };

    /**
     * Reads the secure-flag value stored under the key that ThreadSecurity derives for the current
     * account, with 0 when it is absent. If that value counts as active, 1 is written back under
     * the same key.
     */
    private void activeSecureSetting(){
        long val = SharedInfosPrefs.getDataLong(ThreadSecurity.getFlagSecure(mi_main.getAccountCurrent()), this,
                0L);
        if(ThreadSecurity.isFlagsActiveSecure(val))
            SharedInfosPrefs.setDataLong(ThreadSecurity.getFlagSecure(mi_main.getAccountCurrent()), 1L, this);
    }

    public static boolean activeFullSrceen(){
        return activeFullSrceen(false);
    }

    /**
     * Records the interaction time and restarts ViewMain's waking countdown. If viewMainClass is
     * still null, the failure is logged after the time has already been saved.
     */
    public static void resetLaunchWaking(Context context) {
        try {
            SharedInfosPrefs.setDataLong("interaction_facilotab", GestionDate.getTimeToday(), context);
            viewMainClass.resetLaunchWaking();
        } catch (Exception e) {
            GestionLog.logError("error resetLaunchWaking : " + e.getMessage());
        }
    }

    public static void prepareWakeLock() {
        mi_main.activeValidWakeLock();
    }

    /**
     * Passing true also restarts the waking countdown before the wake lock is re-evaluated with
     * that value.
     */
    public static void prepareWakeLock(boolean active) {
        if (active && viewMainClass != null)
            viewMainClass.resetLaunchWaking();
        mi_main.activeValidWakeLock(active);
    }

    /**
     * Stops the waking countdown and sets the screen timeout to Integer.MAX_VALUE, 2147483647 ms
     * or about 24.8 days, so the screen stays on.
     */
    public static void deactiveWakelock(){
        if (viewMainClass != null)
            viewMainClass.stopLaunchWaking();
        mi_main.activeValidWakeLock(true);
        ManagerSystem.setTimeOut((long) Integer.MAX_VALUE, mi_main.getContextInterface());
    }

    /**
     * Reverses deactiveWakelock: it restarts waking and restores the screen timeout to the current
     * account's inactivity time.
     */
    public static void activeValidWakelock(){
        prepareWakeLock(true);
        long time = mi_main.getAccountCurrent().getParams().getParamsPerso().getTimeInactivity();
        ManagerSystem.setTimeOut(time, mi_main.getContextInterface());
    }

    /**
     * Returns true when the hide was scheduled, which happens only once decorView exists. Before
     * onCreate nothing is posted and false is returned.
     */
    public static boolean activeFullSrceen(boolean alaRapid){
        boolean canleanHandler = false;
        try {
            if(decorView != null){
                canleanHandler = true;
                handler.postDelayed(hideUiSystem, alaRapid ? TIME_MASK_UI_SYSTEM_QUICK : TIME_MASK_UI_SYSTEM);
            }
        } catch (Exception e) {
            GestionLog.logError("error activeFullSrceen : " + e.getMessage());
        }
        return canleanHandler;
    }

    /**
     * Posted one hour after the user turns the screen off from the bad-wake prompt, and cancelled
     * in every onResume, so it only fires if the activity is not resumed in that hour.
     */
    private Runnable launchFacilotab = new Runnable() {
        @Override
        public void run() {
            ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", FullScreenMainActivity.this);
        }
    };

    /**
     * Posted 2 minutes (120000 ms) after action "5" opens the slideshow, so facilotab sets up the
     * slideshow alarm again.
     */
    private Runnable restartAlarmDiapo = new Runnable() {
        @Override
        public void run() {
            facilotab.prepapreAlarmDiapo();
        }
    };

    /**
     * When the screen turns off, fast synchronisation is switched off, and whichever standby view
     * is current is told to stop its handler. Any other current view is left as is.
     */
    public static void ScreenOffFacilotab(Context context) {
        try{
            if (mi_main != null) {
                StructFacilotab.sendCmdDeactiveFastSynchro(mi_main.getContextInterface());
                switch (mi_main.getCurrentView()) {
                    case tsvVeilleMode1et2:
                        mi_main.setDataView(ManagerInterface.TShowView.tsvVeilleMode1et2, new InterfaceViews.DatasView(ViewVeilleMode1et2.TInfoParams.tipStopHandler));
                        break;

                    case tsvVeilleMode3:
                        mi_main.setDataView(ManagerInterface.TShowView.tsvVeilleMode3, new InterfaceViews.DatasView(ViewVeilleMode3.TDataView.tdvStopHandler));
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e){
            GestionLog.logError("error ScreenOffFacilotab : " + e.getMessage());
        }
    }

    /**
     * Sends the same stop-handler data to the current standby view. Then, if accounts exist, it
     * shows session selection when the partner is in visitor mode and the current account is not a
     * temporary mail account, or the home screen otherwise.
     */
    public static void ScreenOnFacilotab(Context context) {
        try {
            if (mi_main != null) {
                switch (mi_main.getCurrentView()) {
                    case tsvVeilleMode1et2:
                        mi_main.setDataView(ManagerInterface.TShowView.tsvVeilleMode1et2, new InterfaceViews.DatasView(ViewVeilleMode1et2.TInfoParams.tipStopHandler));
                        break;

                    case tsvVeilleMode3:
                        mi_main.setDataView(ManagerInterface.TShowView.tsvVeilleMode3, new InterfaceViews.DatasView(ViewVeilleMode3.TDataView.tdvStopHandler));
                        break;

                    default:
                        break;
                }
                if (mi_main.getFacilotab().getListAccounts().size() != 0) {
                    StructPartner partner = mi_main.getFacilotab().getPartner();
                    if (partner != null && partner.isModeVisitor() && ! mi_main.getAccountCurrent().isMailTemp())
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, true, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvSelectSession));
                    else
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, true, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                }
            }
            // On devices whose model string contains "HSG1351", the companion package is also
            // launched whenever the screen comes on, whether or not mi_main exists.
            if (Build.MODEL.contains("HSG1351"))
                ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", context);
        } catch (Exception e) {
            GestionLog.logError("error ScreenOnFacilotab : " + e.getMessage());
        }
    }

    public static void setRotationVertical(Activity activity) {
        try{
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        catch (Exception e){
            GestionLog.logError("FullscreenMainActivity.setRotationSensor : " + e.getMessage());
        }
    }

    /**
     * Reads the orientation ordinal from rotation.txt, creating the file with DEFAULT_ROTATION if
     * it is missing, and maps it to a requested orientation. For example, a file holding "2" gives
     * trfInvertedPortrait and SCREEN_ORIENTATION_REVERSE_PORTRAIT. Text that is not a number, or a
     * number outside 0 to 3, throws; the exception is caught and logged, and no orientation is
     * applied.
     */
    public static void setRotationFacilotabSaved(Activity activity) {
        TRotationF rotationF = TRotationF.trfLandscape;
        try {
            boolean etat = ManagerSystem.isAutoRotationActive( activity);
            // Auto-rotation is switched on first when it is off, so the requested orientation can
            // take effect.
            if(!etat) ManagerSystem.setAutoRotationActive( true, activity);
            File filePath = ManageDisk.getFile( activity, "rotation.txt", null, ManageDisk.TFolder.tfDefault);
            if (filePath.exists()) {
                String datas = FileHelper.getDatasFile( filePath,  activity);
                rotationF = TRotationF.values()[Integer.valueOf(datas)];
            } else {
                FileHelper.setDataFile(filePath.getPath(), "" + (StructParamsGlobal.DEFAULT_ROTATION).toInt(),  activity);
                rotationF = TRotationF.values()[(StructParamsGlobal.DEFAULT_ROTATION).toInt()];
            }

            switch (rotationF) {
                case trfPortrait:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;

                case trfLandscape:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;

                case trfInvertedPortrait:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;

                case trfInvertedLandscape:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
            // When auto-rotation was originally off, the display's current rotation is saved as
            // the user rotation and auto-rotation is switched off again, which fixes the screen in
            // the orientation just applied.
            if(!etat){
                ManagerSystem.setUserRotation( ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation(),  activity);
                ManagerSystem.setAutoRotationActive(false,  activity);
            }
        } catch (Exception e) {
            GestionLog.logError("error setRotationFacilotabSaved : " + e.getMessage());
        }
    }

    private void stopMajAuto(){
        try {
            handler.removeCallbacks(rLaunchInstallAuto);
        } catch (Exception e){
            GestionLog.logError("error stopMajAuto : " + e.getMessage());
        }
    }

    /**
     * With system settings access, any pending install is cancelled and, if an update exists,
     * scheduled again 5 minutes later. Because this also runs on every user interaction, each
     * touch pushes the install back by another 5 minutes.
     */
    private void updateInfoMajAuto(){
        try {
            if (StructFacilotab.isSettingsSystemAccess(this)) {
                stopMajAuto();
                if(StructFacilotab.majExist(this))
                    handler.postDelayed(rLaunchInstallAuto, TIME_LAUNCH_MAJ_AUTO);
            }
        } catch (Exception e) {
            GestionLog.logError("error updateInfoMajAuto : " + e.getMessage());
        }
    }

    private Runnable rLaunchInstallAuto = new Runnable()
    {
        @Override
        public void run()
        {
            // Checks again when it fires that an update still exists. Install happens unless the
            // "install_auto" preference is false; it is true by default.
            if (StructFacilotab.majExist(FullScreenMainActivity.this)) {
                if (SharedInfosPrefs.getDataBoolean("install_auto", mi_main.getActivityMain(), true))
                    getFacilotab().launchInstallMaj(false);
            }
        }
    };

    /**
     * Watches the default keyboard for up to 30 checks, one per second, after a configuration
     * change. It sends controlKeyboardFacilotab(true) once when the keyboard differs from the one
     * captured at construction, and stops once the keyboard matches the captured one again after
     * that.
     */
    private class RControlKeyboard implements Runnable {

        private boolean isChanged = false;
        private boolean isSendChanged = false;
        private int nbControl = 0;
        /**
         * Captured once when the object is built, so every later check compares against the
         * keyboard that was active 1 s before the first run.
         */
        private final String defaultKeyboard = SystemInfos.getDefaultKeyboard(FullScreenMainActivity.this);

        public RControlKeyboard(){
            // If the keyboard captured at start belongs to the companion package, facilotab's
            // keyboard-cancel state is reset first.
            if(defaultKeyboard != null && defaultKeyboard.contains("com.bratator.FacilotabS.market")) {
                mi_main.getFacilotab().resetCancelKeyboardFacilotab();
            }
        }

        @Override
        public void run() {
            try {
                // A null starting keyboard disables the watch. After 30 runs, about 30 s, it ends
                // even if the keyboard never changed.
                if(defaultKeyboard != null && nbControl < 30 && !isChanged){
                    nbControl++;
                    String keyboard = SystemInfos.getDefaultKeyboard(FullScreenMainActivity.this);
                    if(!defaultKeyboard.equals(keyboard)){
                        if(!isSendChanged) {
                            mi_main.getFacilotab().controlKeyboardFacilotab(true);
                            isSendChanged = true;
                        }
                    } else if(isSendChanged)
                        isChanged = true;
                    if(!isChanged)
                        handler.postDelayed(this, 1000);
                }
            } catch (Exception e) {
                GestionLog.logError("activity RControlKeyboard : " + e.getMessage());
            }
        }
    }

    /**
     * Hands the action to the static queue of whichever top-level view is current: main, standby
     * mode 1/2 or standby mode 3. With any other current view, or with no mi_main, the action is
     * dropped.
     */
    public static void addAction(ActionsThread.TActionView actionView){
        if(mi_main != null){
            ManagerInterface.TShowView tsv = mi_main.getCurrentView();
            switch (tsv){
                case tsvMain:
                    ViewMain.addAction(actionView);
                    break;

                case tsvVeilleMode1et2:
                    ViewVeilleMode1et2.addAction(actionView);
                    break;

                case tsvVeilleMode3:
                    ViewVeilleMode3.addAction(actionView);
                    break;
            }
        }
    }

    /**
     * Sends the interface-change notice only when the partner has at least one of its interface
     * lists, parameters or edit.
     */
    public static void prepareInterfacePartner(){
        if(mi_main != null){
            StructPartner partner = mi_main.getFacilotab().getPartner();
            if(partner != null && (partner.getListParamsInterface() != null || partner.getListEditInterface() != null))
                mi_main.sendInfoChangeInterfaceParams();
        }
    }

    /**
     * Posted 1 s after onPause. If the screen is off by then, fast synchronisation is switched
     * off; a screen that is still on leaves it running.
     */
    private Runnable rStartServiceScreenOff = new Runnable() {
        @Override
        public void run() {
            try {
                if (!ManagerSystem.isscreenOn(mi_main.getContextInterface()))
                    StructFacilotab.sendCmdDeactiveFastSynchro(mi_main.getContextInterface());
            } catch (Exception e) {
                GestionLog.logError("error rStartServiceScreenOff : "+e.getMessage());
            }
        }
    };

    /**
     * Only below Android 11 (API 30), and only when the transition animation scale is above 0, the
     * companion package is asked by broadcast to remove transition animations.
     */
    private void controleDeactivateAnimation(){
        try{
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if(SystemInfos.getTransitionAnimationScale(this) > 0) {
                    Intent intent = new Intent();
                    intent.setAction(mi_main.getStringFromId(R.string.CMD_REMOVE_TRANSITION_ANIMATION));
                    intent.setPackage("com.bratator.FacilotabS.market");
                    mi_main.getContextInterface().sendBroadcast(intent);
                }
            }
        }catch (Exception e){
            GestionLog.logError("error controleDeactivateAnimation : "+e.getMessage());
        }
    }
    
    /**
     * Leaves the splash or first-run state, runs 500 ms after controlView schedules it. It opens
     * session selection for a visitor partner with no account email, first-time settings when no
     * account exists, or the home screen otherwise. It then reruns controlView so that any pending
     * action file is handled now that the main view is showing.
     */
    private class RSplashHome implements Runnable {

        boolean configWifi = false;

        @Override
        public void run() {
            try{
                mi_main.setCanClick(true);
                StructPartner partner = mi_main.getFacilotab().getPartner();
                // Visitor mode with an empty email means no session is chosen yet, so session
                // selection comes before anything else, and the rest of this method, including the
                // controlView rerun, is skipped.
                if (partner != null && partner.isModeVisitor() && mi_main.getFacilotab().getAccountCurrent().getEmail().isEmpty()) {
                    mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvSelectSession));
                    mi_main.setCanClick(true);
                } else {
                    if (mi_main.getFacilotab().getListAccounts().size() == 0)
                    {
                        // configWifi is set by controlView when a new user's action file held "6".
                        // Settings then open in connection-only mode with a back button, and the
                        // flag is cleared so it applies once.
                        if(configWifi) {
                            configWifi = false;
                            mi_main.showView(
                                    ManagerInterface.TShowView.tsvMain,
                                    true,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvParameters),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipConnexionOnly, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, true, true))
                            );
                        } else {
                            // A first run without that request opens settings at language
                            // selection, and without a back button.
                            mi_main.showView(
                                    ManagerInterface.TShowView.tsvMain,
                                    true,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvParameters),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipLanguage, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true))
                            );
                        }
                    } else {
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, true, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                    }
                    mi_main.setCanClick(true);
                    // While the first-account setup is still forced, controlView is not rerun,
                    // which avoids scheduling this runnable again in a loop.
                    if(!SharedInfosPrefs.getDataBoolean("KEY_FORCE_NEW_ACCOUNT", FullScreenMainActivity.this, false))
                        controlView();
                }
            } catch (Exception e) {
                GestionLog.logError("controlView splash_web : " + e.getMessage());
            }
        }

        public void setConfigWifi(boolean configWifi) {
            this.configWifi = configWifi;
        }
    }

    /**
     * A single instance, so that removeCallbacks in controlView can cancel a pending run before
     * posting a new one.
     */
    private RSplashHome rSplashToHome = new RSplashHome();

    /**
     * Turns the one-shot command in action.txt into a screen change. A command is handled only
     * when a real view other than the splash is current and the setup is not forcing a new
     * account. Otherwise any pending command is consumed and RSplashHome is scheduled. When the
     * file is missing and a view other than main is current, the user is returned to home or
     * session selection.
     */
    private void controlView() throws Exception {
        File file = new File(ManageDisk.getPathFile(this, "action.txt", null, ManageDisk.TFolder.tfDefault));
        String datas = FileHelper.getDatasFile(file, this);
        // Command "9" counts as launchHome and overrides the new-account state, so even without an
        // account it is handled directly and not swallowed by the splash path.
        boolean launchHome = datas != null && datas.equals("9");
        boolean isNewUser = !launchHome && SharedInfosPrefs.getDataBoolean("KEY_FORCE_NEW_ACCOUNT", this, false);
        if(mi_main.getCurrentView() != null && mi_main.getCurrentView() != ManagerInterface.TShowView.tsvSplash && !isNewUser) {
            File fileECC = new File(ManageDisk.getPathFile(this, "partage.txt", null, ManageDisk.TFolder.tfDefault));
            // A pending share file in partage.txt takes priority over the action file. The action
            // file is left in place and handled on a later pass.
            if (fileECC.exists()) {
                new GestionPartage(mi_main, fileECC).executeAction();
            } else if (file.exists()) {
                mi_main.setCanClick(true);
                // Each numeric string selects a destination; afterwards the file is deleted so the
                // command runs only once. Commands that open settings check needPasswordParams
                // first: when it returns false, full access is granted, and otherwise a restricted
                // view or the access-parameters screen is shown.
                switch (datas) {
                    case "1":
                        // Command "1" starts waking unless skipWake is set; in that case it is
                        // skipped once and the flag is cleared.
                        if (!skipWake)
                            viewMainClass.launchWaking(false);
                        skipWake = false;
                        break;

                    case "2":
                        if (!mi_main.needPasswordParams(mi_main.getAccountCurrent(), false))
                            mi_main.showView(
                                    ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvParameters),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipFavorisWeb, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, true, true))
                            );
                        else {
                            // With a password required, web favourites still open in restricted
                            // mode if the account permits web editing. Otherwise the
                            // access-parameters screen asks for access to web favourites.
                            if(mi_main.getAccountCurrent().getParams().getParamsPerso().isPermitEditWeb())
                                mi_main.showView(
                                        ManagerInterface.TShowView.tsvMain,
                                        new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvParameters),
                                        new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipFavorisWeb, true),
                                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taRestricted, true),
                                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, true, true))
                                );
                            else
                                mi_main.showView(
                                        ManagerInterface.TShowView.tsvMain,
                                        new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccessParams),
                                        new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TIntiParams.tipFavorisWeb))
                                    );
                        }
                        break;

                    case "3":
                        // Command "3" is ignored right after the first launch or a configuration
                        // change, and isOnConfigChange is cleared in either case so the next "3"
                        // is honoured.
                        if (!isOnConfigChange && !isFirstLaunch) {
                            StructPartner partner = mi_main.getFacilotab().getPartner();
                            if (partner != null && partner.isModeVisitor() && mi_main.getFacilotab().getAccountCurrent().getEmail().isEmpty())
                                mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                        new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvSelectSession));
                            else
                                mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                        new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                        }
                        isOnConfigChange = false;
                        break;

                    case "4":
                       // With an active licence, command "4" opens the latest unseen message only
                       // if the unread count is above 0 and one is found. Without a licence, the
                       // purchase screen opens instead.
                       if (mi_main.getFacilotab().getManageLicence().activLicenceActivation()){
                            StructInfoMessage message = new StructInfoMessage();
                            if(mi_main.getFacilotab().getAccountCurrent().getNbMsgUnseen() > 0 && mi_main.getFacilotab().getAccountCurrent().getLastMessageUnseen(0L, message))
                                mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                        new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvCheckMessage),
                                        new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewCheckMessage.TDataCheckMessage.tdcmMessageCurrent, message))
                                );
                        } else
                            mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvInAppPurchaseActivation),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase, false)));
                        break;

                    case "5":
                        // Command "5" needs an active licence. It adjusts the wake lock, opens the
                        // slideshow and schedules restartAlarmDiapo 2 minutes later. Without a
                        // licence nothing happens, and the file is still deleted.
                        if (mi_main.getFacilotab().getManageLicence().activLicenceActivation()) {
                            mi_main.activeValidWakeLock(true);
                            mi_main.deactiveWakeLock();
                            mi_main.setCanClick(true);
                            mi_main.showView(
                                    ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvDiaporama));
                            handler.postDelayed(restartAlarmDiapo, 120000);
                        }
                        break;

                    case "6":
                        if (!mi_main.needPasswordParams(mi_main.getAccountCurrent(), false))
                            mi_main.showView(
                                    ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvParameters),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipConnexion, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, true, true))
                            );
                        else {
                            mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccessParams),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TIntiParams.tipConnexion))
                            );
                        }
                        break;

                    case "7":
                        if (!mi_main.needPasswordParams(mi_main.getAccountCurrent(), false))
                            mi_main.showView(
                                    ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvParameters),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipEmail, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, true, true))
                            );
                        else {
                            mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccessParams),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TIntiParams.tipEmail))
                            );
                        }
                        break;

                    case "8":
                        if (!mi_main.needPasswordParams(mi_main.getAccountCurrent(), false))
                            mi_main.showView(
                                    ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvParameters),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipPrinter, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true))
                            );
                        else {

                            mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccessParams),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TIntiParams.tipPrinter))
                            );
                        }
                        break;

                    case "9":
                        mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvInAppPurchaseActivation),
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase, false)));
                        break;
                        
                    // Command "10" is accepted and consumed with no screen change.
                    case "10":
                        break;

                    case "11":
                        String packageNotificationSave = SharedInfosPrefs.getData("KEY_PACKAGES_IMPORTANT", getApplicationContext(), "");
                        if (!packageNotificationSave.isEmpty()) {
                            // Pattern.quote is needed because an unquoted "|" is regex
                            // alternation, which would split between every character. For example,
                            // "pkgA|pkgB" yields ["pkgA", "pkgB"], and the notification screen
                            // opens for "pkgA".
                            String[] packages = packageNotificationSave.split(Pattern.quote("|"));
                            if(packages.length > 0)
                                mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvNotification),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewNotification.TDataView.tdvPackageName, packages[0])));
                        }
                        break;

                    case "12":
                        // Here the password check does not block the screen. A password
                        // requirement only lowers the access to restricted.
                        boolean access = mi_main.needPasswordParams(mi_main.getAccountCurrent(), false);
                        mi_main.showView(
                                ManagerInterface.TShowView.tsvMain,
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvParameters),
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipTextKeyboard, true),
                                        new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, access ? ViewParameters.TAccess.taRestricted : ViewParameters.TAccess.taAll, true),
                                        new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true))
                        );
                        break;

                    default:
                        // Any other content, including an unknown number, makes the interface go
                        // back one view.
                        mi_main.backView();
                        break;

                }
                file.delete();
            } else if (mi_main.getCurrentView() != null && mi_main.getCurrentView() != ManagerInterface.TShowView.tsvMain) {
                StructPartner partner = mi_main.getFacilotab().getPartner();
                if (partner != null && partner.isModeVisitor() && mi_main.getFacilotab().getAccountCurrent().getEmail().isEmpty())
                    mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvSelectSession));
                else
                    mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
            }
        } else {
            // The command of a new user is discarded instead of being run. Only "6" leaves a
            // trace, by asking RSplashHome to open connection settings.
            if(isNewUser && file.exists()) {
                if(datas != null && datas.equals("6"))
                    rSplashToHome.setConfigWifi(true);
                file.delete();
            }
            // Cancelling before posting keeps a single RSplashHome pending when controlView runs
            // several times within 500 ms.
            handler.removeCallbacks(rSplashToHome);
            handler.postDelayed(rSplashToHome, 500);
        }
    }

    /**
     * Shown when the screen went off while waking could be forced. It applies to demo accounts,
     * and to other accounts only when charging and either system settings access or
     * Daydream-on-sleep is available. The wake lock is first held, then a yes/no message asks
     * whether to open the standby settings or let the screen turn off.
     */
    private void prepareMessageBadWakeMode(){
        try {
            if(mi_main.getAccountCurrent().isMailDemo() || (ActionsThread.getConnectedBattery(this) && (StructFacilotab.isSettingsSystemAccess(this) || DaydreamUtils.isDaydreamActivateOnSleep(this)))) {
                mi_main.activeValidWakeLock(true);
                HashMap<Integer, Integer> mapText = new HashMap<>();
                mapText.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                mapText.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

                HashMap<Integer, GestionMessage.Function> mapActions = new HashMap<>();
                mapActions.put(R.string.BTN_POS_RIGHT, new ActionShowParamVeille());
                mapActions.put(R.string.BTN_POS_LEFT, new ActionActiveScreenOff());

                StructParamsGlobal.StructParamsPerso structParamsPerso = mi_main.getAccountCurrent().getParams().getParamsPerso();
                // With on/off waiting hours configured, the message includes the start and stop
                // times; otherwise a generic text is used.
                if (structParamsPerso.getActiveTimeHW() == StructParamsGlobal.TActiveWaiting.tawOnOff)
                    mi_main.showMessage(null, mi_main.getFormatString(mi_main.getStringFromId(R.string.txt_bad_wake_time), structParamsPerso.getTimeStartNotif(), structParamsPerso.getTimeStopNotif()), mapText, mapActions, false, false);
                else
                    mi_main.showMessage(null, mi_main.getStringFromId(R.string.txt_bad_wake), mapText, mapActions, false, false);
            }
        } catch (Exception e){
            GestionLog.logError("error prepareMessageBadWakeMode : "+e.getMessage());
        }
    }

    /**
     * The "yes" answer: the main view opens the standby/waking parameters.
     */
    private class ActionShowParamVeille implements GestionMessage.Function {
        @Override
        public void runFunction() {
            try {
                mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdAccessWakeParams));
            } catch (Exception e) {
                GestionLog.logError("error ActionShowParamVeille.runFunction : "+e.getMessage());
            }
        }
    }

    /**
     * The "no" answer: it releases the wake lock and turns the screen off, then schedules the
     * companion package to be launched one hour later.
     */
    private class ActionActiveScreenOff implements GestionMessage.Function {
        @Override
        public void runFunction() {
            try {
                // Set first so that the next onStop does not show the prompt again and the next
                // "1" command does not wake the screen.
                skipWake = true;
                mi_main.deactiveWakeLock();
                // With system settings access, a turn-off-screen broadcast is sent. Without it,
                // the screen timeout is cut to 70 ms, so the screen goes off almost at once.
                if(StructFacilotab.isSettingsSystemAccess(mi_main.getContextInterface())) {
                    Intent turnOffScreen = new Intent();
                    turnOffScreen.setAction(getString(R.string.CMD_TURN_OFF_SCREEN));
                    sendBroadcast(turnOffScreen);
                } else
                    ManagerSystem.setTimeOut(70L, getApplicationContext());
                handler.removeCallbacks(launchFacilotab);
                handler.postDelayed(launchFacilotab, TIME_LAUNCH_FACILOTAB);
            } catch (Exception e) {
                GestionLog.logError("error ActionActiveScreenOff.runFunction : "+e.getMessage());
            }

        }
    }

    /**
     * Starts the demo cycle from step 0, 5 s later, only when waking can be forced, the account is
     * a demo account and "config_mode_demo" equals KEY_MODE_DEMO_MAGASIN. Any other case stops the
     * demo.
     */
    public static void activeWakingDemo(){
        if(mi_main.canForceWakeup() && mi_main.getAccountCurrent().isMailDemo() && SharedInfosPrefs.getDataLong("config_mode_demo", mi_main.getContextInterface(), 0L) == StructParamsGlobal.KEY_MODE_DEMO_MAGASIN) {
            prepareWakeLock(true);
            rSpecialDemo.initCycle();
            handler.removeCallbacks(rSpecialDemo);
            handler.postDelayed(rSpecialDemo, TIME_STEP_WAIT_DEMO);
        } else
            stopWakingDemo();
    }

    /**
     * Releases the forced wake and cancels both the step cycle and any pending demo reset.
     */
    public static void stopWakingDemo(){
        prepareWakeLock(false);
        handler.removeCallbacks(rSpecialDemo);
        handler.removeCallbacks(rResetDemo);
    }

    /**
     * Ends the demo cycle and returns to home. After 60 s (TIME_RESET_DEMO / 15), RActiveDemoAuto
     * checks the account, and facilotab reinitialises the demo data right away.
     */
    private static class RResetDemoAuto implements Runnable{
        @Override
        public void run() {
            try {
                canResetDemo = false;
                stopWakingDemo();
                mi_main.setCanClick(true);
                mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                resetLaunchWaking(mi_main.getContextInterface());
                handler.postDelayed(new RActiveDemoAuto(), TIME_RESET_DEMO / 15 );
                mi_main.getFacilotab().reinitialiserDemo();
            }catch (Exception e){
                GestionLog.logError("error RResetDemoAuto.run : "+e.getMessage());
            }
        }
    }

    /**
     * If the current account is not a demo account when this runs, the home screen is shown and
     * facilotab is asked to look up the demo account.
     */
    private static class RActiveDemoAuto implements Runnable{
        @Override
        public void run() {
            try {
                if (!mi_main.getAccountCurrent().isMailDemo()) {
                    resetLaunchWaking(mi_main.getContextInterface());
                    mi_main.setCanClick(true);
                    mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                    mi_main.getFacilotab().chercherCompteDemo(true);
                }
            }catch (Exception e){
                GestionLog.logError("error RActiveDemoAuto.run : "+e.getMessage());
            }
        }
    }

    /**
     * Demo script. Each run shows one step and reposts itself 5 s later. Steps 0 to 9 are standby,
     * home, gallery, random image, top message, home, applications, home, mailbox and contact
     * selection; step 10 writes to a random contact and restarts at 0. When waking cannot be
     * forced or a step fails, the cycle drops to standby and stops.
     */
    private static class RSpecialDemo implements Runnable{

        private int step = 0;
        private int previousRdmStep = 0;

        public void initCycle(){
            step = 0;
        }

        @Override
        public void run() {
            if(mi_main.getAccountCurrent().isMailDemo()) {
                boolean forceWakeup = mi_main.canForceWakeup();
                prepareWakeLock(forceWakeup);
                viewMainClass.resetLaunchWaking();
                // Reaching the gallery, application or mailbox step jumps to one of those three
                // chosen at random, while avoiding the previous random pick. For example, rdm = 2
                // with previousRdmStep = 8 gives step 6 instead of 8.
                if (forceWakeup && (step == 2 || step == 6 || step == 8)) { //if galerie, application et messagerie then search other
                    Random rand = new Random();
                    int rdm = rand.nextInt(3);
                    while (rdm >= 3 || rdm < 0)
                        rdm = rand.nextInt(3);
                    switch (rdm) {
                        case 1: //application
                            if (previousRdmStep != 6) {
                                step = 6;
                                previousRdmStep = 6;
                            } else { //galerie
                                step = 2;
                                previousRdmStep = 2;
                            }
                            break;

                        case 2: //messagerie
                            if (previousRdmStep != 8) {
                                step = 8;
                                previousRdmStep = 8;
                            } else { //application
                                step = 6;
                                previousRdmStep = 6;
                            }
                            break;

                        case 0: //galerie
                        default: //galerie
                            if (previousRdmStep != 2) {
                                step = 2;
                                previousRdmStep = 2;
                                break;
                            } else { //application
                                step = 6;
                                previousRdmStep = 6;
                            }
                            break;
                    }
                }
                // With waking not forced, or a failing step, standby is shown and step is reset to
                // 0 without reposting, so the cycle stays stopped until activeWakingDemo or onStop
                // restarts it.
                if (!forceWakeup || !prepareStep(step)) {
                    prepareStep(0);
                    step = 0;
                } else
                    handler.postDelayed(rSpecialDemo, TIME_STEP_WAIT_DEMO);
            }
        }

        /**
         * Shows the screen for val and returns false only if that throws. step is increased at the
         * end, so the next run shows the following step unless a case changed step itself.
         */
        private boolean prepareStep(int val){
            boolean canUpdate = true;

            try {
                mi_main.setCanClick(true);
                switch (val) {
                    case 0: //veille
                        mi_main.showView(ManagerInterface.TShowView.tsvVeilleMode1et2, new InterfaceViews.DatasView(ViewVeilleMode1et2.TInfoParams.tipMode, ViewVeilleMode1et2.TMode.tmDate));
                        break;

                    case 1: //home
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                        break;

                    case 2: //galerie
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvGalery),
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewGalery.TDataGalery.tdgInfoGaleryCurrent, ViewGalery.TStatutGalery.tsgConsultation))
                        );
                        break;

                    // Picks a random image among those returned by getListImages(8, 1). With none,
                    // step is raised here, the case falls through to the message, and the final
                    // increment adds one more. Starting at step 3, the next run is then step 5.
                    case 3: //affichage
                        List<StructDataMessage> listDatas = mi_main.getFacilotab().getAccountCurrent().getListImages(8, 1);
                        if(listDatas.size() > 0 ) {
                            Random rand2 = new Random();
                            int rdm2 = rand2.nextInt(listDatas.size());
                            while(rdm2 >= listDatas.size() || rdm2 < 0)
                                rdm2 = rand2.nextInt(listDatas.size());
                            mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvShowImage),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView,
                                            new InterfaceViews.DatasView(ViewShowImage.TDataShowImage.tdsiInfoImageCurrent, listDatas.get(rdm2))));
                            break;
                        }
                        // no image: go on with the message
                        step++;

                    case 4: //affichage message
                        StructInfoMessage message = new StructInfoMessage();
                        if (mi_main.getFacilotab().getAccountCurrent().getMostHightMsg(message, false))
                            mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvCheckMessage),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewCheckMessage.TDataCheckMessage.tdcmMessageCurrent, message))
                            );
                        break;

                    case 5: //home
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                        break;

                    case 6: //application google
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvApplication),
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewApplication.TModeApp.tmaGoogleApp)));
                        break;

                    case 7: //home
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvAccueil));
                        break;

                    case 8: //messagerie
                        // The mailbox opens on unseen messages when the account's first-unseen
                        // setting is on, or on all received messages otherwise, and jumps to the
                        // first item.
                        boolean isUnseen = mi_main.getAccountCurrent().getParams().getParamsPerso().isShowFirstUnseen();
                        mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvMailbox),
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewMailbox.TDatasView.tdvShowMailbox, isUnseen ? ViewMailbox.TShowMailBox.tsmbReceivedUnseen : ViewMailbox.TShowMailBox.tsmbReceived),  new InterfaceViews.DatasView(ViewMailbox.TDatasView.tdvGoToFirst))
                        );
                        break;

                    case 9: //envoi message
                        mi_main.showView(ManagerInterface.TShowView.tsvMain,
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvSelectContact),
                                new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacSelectedContact, new ArrayList<StructContact>()),
                                        new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacMessage, new StructMessage(mi_main.getAccountCurrent().getMailNorm(), mi_main.getContextInterface())))
                        );
                        break;

                    default:
                        // With no contacts, no message screen is shown, but the cycle still
                        // restarts.
                        if(mi_main.getAccountCurrent().getListContacts().size() > 0) {
                            Random rand = new Random();
                            int rdm = rand.nextInt(mi_main.getAccountCurrent().getListContacts().size());
                            while (rdm >= mi_main.getAccountCurrent().getListContacts().size() || rdm < 0)
                                rdm = rand.nextInt(mi_main.getAccountCurrent().getListContacts().size());
                            List<StructContact> listSelectedContat = new ArrayList<>();
                            listSelectedContat.add(mi_main.getAccountCurrent().getListContacts().get(rdm));
                            mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvWriteMessage),
                                    new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView,
                                            new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmInfoMessageCurrent, ViewWriteMessage.TStatutMessage.tsmNormal, true),
                                            new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmSelectedContacts, listSelectedContat),
                                            new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmDataMessage, new StructMessage(mi_main.getAccountCurrent().getMailNorm(), mi_main.getContextInterface())))
                            );
                        }
                        // restart the cycle
                        step = -1;
                        break;

                }
            } catch (Exception e){
                GestionLog.logError("error RSpecialDemo.prepareStep : "+e.getMessage());
                canUpdate = false;
            }
            // Combined with step = -1 in the default case, this brings step back to 0, so the run
            // after the contact message shows standby again.
            step++;
            return canUpdate;
        }
    }

    /**
     * Both helpers send a command to ServiceMails through startService; the stop variant also
     * cancels the pending screen-off check first.
     */
    private void startControleServiceScreenOff(){
        Intent serv = new Intent(this, ServiceMails.class);
        serv.setAction(getString(R.string.CMD_START_BROADCAST_SCREEN));
        startService(serv);
    }

    private void stopControleServiceScreenOff(){
        handler.removeCallbacks(rStartServiceScreenOff);
        Intent serv = new Intent(this, ServiceMails.class);
        serv.setAction(getString(R.string.CMD_STOP_BROADCAST_SCREEN));
        startService(serv);
    }

    /**
     * True only when onCreate found no facilotab. The lifecycle methods then skip their work, and
     * onResume finishes the activity.
     */
    private boolean closeApp = false;

    @Override
    protected void onDestroy() {
        isShown = false;
        super.onDestroy();
        // nalb is null when onCreate returned early, so the unregister is skipped in that case.
        if (nalb != null)
            unregisterReceiver(nalb);
    }

    @Override
    protected void onStart() {
        isShown = !closeApp;
        super.onStart();
    }

    @Override
    protected void onStop() {
        GestionLog.log("onStop facilotab : ");
        super.onStop();
        // A closing activity never registered its receivers or built mi_main, so nothing needs
        // undoing here.
        if(closeApp)
            return;
        try {
            SharedInfosPrefs.setDataBoolean("in_app", false, this);
            SharedInfosPrefs.setDataBoolean("in_app_facilotab", false, this);
            // permit_not_block is cleared unless "change_permit_not_block" is explicitly false;
            // onResume sets it back to true.
            if(SharedInfosPrefs.getDataBoolean("change_permit_not_block", this, true))
                SharedInfosPrefs.setDataBoolean("permit_not_block", false, this);
            unregisterBroadcastUpdateReceiver();
            unregisterBroadcastReceiver();
            handler.removeCallbacks(rSpecialDemo);
            // Tells the notification screen to close its activity, since the launcher is leaving
            // the foreground.
            mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvNotification, new InterfaceViews.DatasView(ViewNotification.TDataView.tdvCloseActivity), true));
            // With the screen off: for a demo account that can force waking, the demo cycle
            // resumes after 60 s. Otherwise, if waking can be forced and the prompt was not
            // already handled, the bad-wake question is shown once and the screen-off check from
            // onPause is cancelled.
            if(mi_main.getAccountCurrent().isMailDemo() && mi_main.canForceWakeup() && !ManagerSystem.isscreenOn(this))
                handler.postDelayed(rSpecialDemo, 60000);
            else if(mi_main.canForceWakeup() && !ManagerSystem.isscreenOn(this) && !skipWake) {
                prepareMessageBadWakeMode();
                skipWake = true;
                handler.removeCallbacks(rStartServiceScreenOff);
            }
            // During first-account setup, if the screen is still on 300 ms after the stop, the
            // companion package is launched.
            if(SharedInfosPrefs.getDataBoolean("KEY_FORCE_NEW_ACCOUNT", this, false)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(ManagerSystem.isscreenOn(FullScreenMainActivity.this))
                            ManagerPackageInfo.launchPackageName("com.bratator.FacilotabS.market", FullScreenMainActivity.this);
                    }
                }, 300);
            }
        } catch (Exception e) {
            GestionLog.logError("error onStop : "+e.getMessage());
        }
    }

    /**
     * Recomputes the new-account flags before super.onRestart, so the onStart and onResume that
     * follow see the current account count.
     */
    @Override
    protected void onRestart() {
        try{
            SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", mi_main.getFacilotab().getListAccounts().size() == 0, this);
            SharedInfosPrefs.setDataBoolean("KEY_PHASE_FIRST_NEW_ACCOUNT", facilotab.getListAccounts().size() == 0, this);
        } catch (Exception e) {
            GestionLog.logError("onRestart facilotab : " + e.getMessage());
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        GestionLog.log("onResume facilotab : ");
        super.onResume();
        try {
            // finish() here is how a closed activity leaves the screen; the rest of onResume is
            // skipped.
            if (closeApp) {
                finish();
                return;
            }
            mi_main.getFacilotab().controlPurchases();
            SharedInfosPrefs.setDataBoolean("change_permit_not_block", true, this);
            SharedInfosPrefs.setDataLong("KEY_ACTIVE_SCAN", 0L, getApplicationContext(), true);
            // facilotab is given this interface manager and touch handler again on each resume.
            facilotab.setManagerInterfaceActivity(mi_main);
            facilotab.setGestionTouch(gestionTouch);
            SharedInfosPrefs.setDataBoolean("in_app", true, this);
            SharedInfosPrefs.setDataBoolean("in_app_facilotab", true, this);
            StructFacilotab.setInfoBtnHome(false, mi_main);
            StructFacilotab.setForceHome(false, this);
            StructFacilotab.sendCmdServiceSecurity(this, getString(R.string.CMD_ACTIVE_CONTROLE_BLOCKTAB), null);
            controlAfterInstall();
            // The home-button refresh is rescheduled for 2 s after this resume; an earlier pending
            // one is cancelled first.
            handler.removeCallbacks(rResetShowBtnHome);
            handler.postDelayed(rResetShowBtnHome, 2000);
            SharedInfosPrefs.setData("type_btn_facilotab", "type_btn_accueil", this);
            updateInfoMajAuto();
            setRotationFacilotabSaved(this);
            mi_main.hideKeyboard();
            SharedInfosPrefs.setVeilleActive(true, mi_main.getContextInterface());
            // The bars are hidden at once, and activeFullSrceen hides them again 1 s later in case
            // the resume showed them.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN// hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
            mi_main.refreshViewCurrentIfNeeded();
            activeFullSrceen();
            activeSecureSetting();
            // Returning within the hour cancels the companion launch scheduled by
            // ActionActiveScreenOff.
            handler.removeCallbacks(launchFacilotab);
            // controlView runs before the receivers are registered and before skipWake is cleared,
            // so a "1" command still sees a skip requested before this resume.
            controlView();
            prepareWakeLock(true);
            // Both helpers unregister before registering, so repeated resumes do not add duplicate
            // registrations.
            registerBroadcastReceiver();
            registerBroadcastUpdateReceiver();
            SharedInfosPrefs.setIntern(true, FullScreenMainActivity.this);
            controleDeactivateAnimation();
            StructFacilotab.sendCmdServiceMails(this, mi_main.getStringFromId(R.string.CMD_END_RESTART_FOR_THEME), null);
            skipWake = false;
            mi_main.getFacilotab().activeConexionUSB();
            mi_main.getFacilotab().addNewAppIfExist();
            mi_main.getAccountCurrent().controleParamsImportant(mi_main);
            mi_main.getFacilotab().startControlInstallFeatures();
        } catch (Exception e) {
            GestionLog.logError("error onResume : "+e.getMessage());
        }
        // Cleared after the try block, so the first resume ends the first-launch state even if one
        // of its steps threw.
        isFirstLaunch = false;
    }

    @Override
    public void onPause() {
        GestionLog.log("onPause facilotab : ");
        try {
            getFacilotab().getManagerAnalytics().launchApp("unknown", "unknown", "app_ext");
            SharedInfosPrefs.setDataBoolean("in_app", false, this);
            SharedInfosPrefs.setDataBoolean("in_app_facilotab", false, this);
            stopMajAuto();
            handler.removeCallbacks(rResetShowBtnHome);
            StructFacilotab.setInfoBtnHome(true, mi_main);
            handler.removeCallbacks(rStartServiceScreenOff);
            handler.postDelayed(rStartServiceScreenOff, 1000);
            mi_main.deactiveWakeLock();
            mi_main.hideKeyboard();
            // Removing the pending hide keeps the bar-hiding runnable from touching the window
            // after the activity has left the foreground.
            handler.removeCallbacks(hideUiSystem);
            viewMainClass.stopLaunchWaking();
            SharedInfosPrefs.setIntern(false, FullScreenMainActivity.this);
            mi_main.getFacilotab().deactiveConexionUSB();
        } catch (Exception e) {
            GestionLog.logError("error onPause : "+e.getMessage());
        }
        super.onPause();
    }

    /**
     * Called by the platform and by dispatchTouchEvent when GestionTouch consumes a touch. Each
     * interaction hides the bars again, restarts the waking countdown, stops any demo cycle,
     * records the time and pushes a pending update back 5 minutes.
     */
    @Override
    public void onUserInteraction() {
        try {
            canResetDemo = true;
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
              | View.SYSTEM_UI_FLAG_FULLSCREEN// hide status bar
              | View.SYSTEM_UI_FLAG_IMMERSIVE);
            resetLaunchWaking(FullScreenMainActivity.this);
            stopWakingDemo();
            SharedInfosPrefs.setDataLong("interaction_facilotab", GestionDate.getTimeToday(), this);
            updateInfoMajAuto();
        } catch (Exception e) {
            GestionLog.logError("error onUserInteraction : "+e.getMessage());
        }
    }

    /**
     * Does not call super, so the back key never closes or leaves this activity; it only reapplies
     * the immersive flags.
     */
    @Override
    public void onBackPressed() {
        try {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN// hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } catch (Exception e) {
            GestionLog.logError("error onBackPressed : "+e.getMessage());
        }
    }

    /**
     * Static, so it reaches the UI only through the static mi_main. It is registered only between
     * onResume and onStop.
     */
    public static class UpdateReceiver extends BroadcastReceiver {

        private Dialog msg = null;

        public  UpdateReceiver(){
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getAction();
                if(action.equals(INFOS_UPDATED_ACTION)){
                    Bundle datas = intent.getExtras();
                    long id = datas.getLong("account");
                    List<ServiceSynchro.OnSynchro.TypeSynchro> listTypesSynchro = datas.getParcelableArrayList("list");
                    // A missing or empty list of synchronised types does nothing. Otherwise the
                    // account given by the "account" id is reloaded once for each type present, in
                    // a fixed order, and the main view then refreshes with the full list.
                    if(listTypesSynchro != null && listTypesSynchro.size() > 0){
                        if(listTypesSynchro.contains(ServiceSynchro.OnSynchro.TypeSynchro.tsContacts))
                            mi_main.getFacilotab().reLoadAccount(id, ServiceSynchro.OnSynchro.TypeSynchro.tsContacts);
                        if(listTypesSynchro.contains(ServiceSynchro.OnSynchro.TypeSynchro.tsUser))
                            mi_main.getFacilotab().reLoadAccount(id, ServiceSynchro.OnSynchro.TypeSynchro.tsUser);
                        if(listTypesSynchro.contains(ServiceSynchro.OnSynchro.TypeSynchro.tsUserParams))
                            mi_main.getFacilotab().reLoadAccount(id, ServiceSynchro.OnSynchro.TypeSynchro.tsUserParams);
                        if(listTypesSynchro.contains(ServiceSynchro.OnSynchro.TypeSynchro.tsFavWeb))
                            mi_main.getFacilotab().reLoadAccount(id, ServiceSynchro.OnSynchro.TypeSynchro.tsFavWeb);
                        if(listTypesSynchro.contains(ServiceSynchro.OnSynchro.TypeSynchro.tsApps))
                            mi_main.getFacilotab().reLoadAccount(id, ServiceSynchro.OnSynchro.TypeSynchro.tsApps);
                        if(listTypesSynchro.contains(ServiceSynchro.OnSynchro.TypeSynchro.tsShortcut))
                            mi_main.getFacilotab().reLoadAccount(id, ServiceSynchro.OnSynchro.TypeSynchro.tsShortcut);
                        mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, listTypesSynchro));
                    }
                } else if(action.equals(INFOS_NEW_MESSAGE_ACTION)){
                    // New mail re-evaluates the wake lock, refreshes the home screen, with the
                    // image count when the "nbImgs" extra is present, and moves the mailbox to its
                    // first item.
                    prepareWakeLock();
                    Bundle datas = intent.getExtras();
                    if(datas.containsKey("nbImgs"))
                        mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvAccueil, new InterfaceViews.DatasView(ViewAccueil.TDataShowView.tdsvNbImgs, datas.getInt("nbImgs"))));
                    else
                        mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvAccueil));
                    mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvMailbox, new InterfaceViews.DatasView(ViewMailbox.TDatasView.tdvGoToFirst)));
                } else if(action.equals(INFOS_END_LOAD_MAIL)){
                    mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvMailbox, new InterfaceViews.DatasView(ViewMailbox.TDatasView.tdvEndLoadMail)));
                } else if(action.equals(INFOS_END_RELOAD_DATA)){
                    mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvCheckMessage, new InterfaceViews.DatasView(ViewCheckMessage.TDataCheckMessage.tdcmMessageForceReload)));
                } else if(action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(Intent.ACTION_POWER_DISCONNECTED)) { //etat charge baterie
                    prepareWakeLock();
                }
            } catch (Exception e){
                GestionLog.logError("error UpdateReceiver.onReceive : "+e.getMessage());
            }
        }
    }

    private void registerBroadcastReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That case is caught in the unregister helpers and logged only as a
            // warning, so the first registration works.
            unregisterBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // From Android 13, a receiver registered at runtime must declare whether it is
            // exported. This one is exported, while the update receiver below is not.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiver, intentFilter, RECEIVER_EXPORTED);
            else
                registerReceiver(receiver, intentFilter);
        } catch (Exception e) {
            GestionLog.logError("error registerBroadcastReceiver : " + e.getMessage());
        }
    }

    private void registerBroadcastUpdateReceiver() {
        try {
            unregisterBroadcastUpdateReceiver();
            IntentFilter intFilt = new IntentFilter(INFOS_UPDATED_ACTION);
            intFilt.addAction(INFOS_NEW_MESSAGE_ACTION);
            intFilt.addAction(INFOS_END_LOAD_MAIL);
            intFilt.addAction(INFOS_END_RELOAD_DATA);
            intFilt.addAction(Intent.ACTION_POWER_CONNECTED);
            intFilt.addAction(Intent.ACTION_POWER_DISCONNECTED);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiverSynchro, intFilt, RECEIVER_NOT_EXPORTED);
            else
                registerReceiver(receiverSynchro, intFilt);
        } catch (Exception e) {
            GestionLog.logError("error registerBroadcastUpdateReceiver : " + e.getMessage());
        }
    }

    private void unregisterBroadcastUpdateReceiver() {
        try {
            unregisterReceiver(receiverSynchro);
        } catch (Exception e) {
            GestionLog.logWarning("error unregisterBroadcastUpdateReceiver : " + e.getMessage());
        }
    }

    private void unregisterBroadcastReceiver() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            GestionLog.logWarning("error unregisterBroadcastReceiver : " + e.getMessage());
        }
    }

    /**
     * The "refresh" action redraws the home, applications and notification screens. The "started"
     * action sets to true the boolean preference whose key is given in the extra. A missing extra
     * does nothing, and a preference that is absent or already true is left unchanged.
     */
    class NotificationActivityListenerBroadcast extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("com.bratator.FacilotabS.market.notification.activity.refresh")) {
                    mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvAccueil));
                    mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvApplication));
                    mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvNotification));
                } else if(intent.getAction().equals("com.bratator.FacilotabS.market.notification.activity.started")){
                    Bundle datas = intent.getExtras();
                    String value = datas.getString("com.bratator.FacilotabS.market.notification.service.extra.key");
                    if(value != null && !SharedInfosPrefs.getDataBoolean(value, getApplicationContext(), true))
                        SharedInfosPrefs.setDataBoolean(value, true, getApplicationContext());
                }
            } catch (Exception e) {
                GestionLog.logError("NotificationActivityListenerBroadcast : "+e.getMessage());
            }
        }
    }

}
