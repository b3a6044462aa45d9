/*
 * An Android activity that shows the notification view inside the shared main layout and routes
 * every touch through a GestionTouch object before normal dispatch. onCreate builds the
 * ManagerInterface over the layout, registers the main view and links both to the facilotab
 * object. It also registers a broadcast receiver for the refresh and started actions. onResume
 * re-links that shared object, hides the system bars and shows the notification view for the first
 * package in the KEY_PACKAGES_IMPORTANT preference, while onPause and onStop reset preference
 * flags and tell the main view to close the notification view. The lifecycle callbacks log
 * exceptions and swallow them.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewMain;
import com.bratator.FacilotabS.gestionViews.ViewNotification;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionTouch;
import com.bratator.utils.ManageException.ExceptionHandlerActivityGlobal;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.util.regex.Pattern;

public class NotificationActivity extends BaseSplitActivity {
    private GestionTouch gestionTouch;
    private View decorView;
    private ManagerInterface mi_main;
    private Handler handler;
    private NotificationActivityListenerBroadcast nalb;
    private StructFacilotab facilotab;

    /**
     * Callback handed to GestionTouch so that it can feed events back into this activity's
     * dispatchTouchEvent.
     */
    private final GestionTouch.OnDispatch onDispatch = new GestionTouch.OnDispatch() {
        public void onDispatchTouchEvent(MotionEvent event) {
            NotificationActivity.this.dispatchTouchEvent(event);
        }
    };

    /**
     * processTouch decides the event's fate: false counts as a user interaction and stops the
     * event there, while true sends it on to super unless it is ACTION_CANCEL. The method always
     * returns true, so the event counts as consumed either way.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = true;
        try {
            result = gestionTouch.processTouch(ev);
            if (!result)
                onUserInteraction();
        } catch (Exception ex) {
            GestionLog.logError("NotificationActivity dispatchTouchEvent : " + ex.getMessage());
            // If processTouch throws, the event falls back to normal dispatch so the touch still
            // reaches the views.
            result = true;
        }
        if (result && ev.getAction() != MotionEvent.ACTION_CANCEL) {
            super.dispatchTouchEvent(ev);
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before any other setup so that failures later in onCreate already reach this
        // handler, which gets its own log file name and the SplashScreen class.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerActivityGlobal(this, "NotificationActivity.txt", SplashScreen.class));

        // in_app_notification stays true while the activity is visible; onStop writes it back to
        // false.
        SharedInfosPrefs.setDataLong("interaction_facilotab", GestionDate.getTimeToday(), this);
        SharedInfosPrefs.setDataBoolean("in_app_notification", true, this);
        setContentView(R.layout.activity_main);

        // rl_main only exists after setContentView, so this must come after it.
        gestionTouch = new GestionTouch(this, findViewById(R.id.rl_main), onDispatch);
        facilotab = getFacilotab();
        facilotab.setGestionTouch(gestionTouch);

        nalb = new NotificationActivityListenerBroadcast();
        IntentFilter filter = new IntentFilter();

        // These two actions are the only ones onReceive handles, and any other action is ignored
        // there.
        filter.addAction("com.bratator.FacilotabS.market.notification.activity.refresh");
        filter.addAction("com.bratator.FacilotabS.market.notification.activity.started");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 this flag keeps broadcasts from other apps away from the receiver.
            registerReceiver(nalb, filter, Context.RECEIVER_NOT_EXPORTED);
        }else // before Android 13 a registered receiver is exported: only senders holding this signature permission reach it
            registerReceiver(nalb, filter, "com.bratator.FacilotabS.market.permission.NOTIFICATION_ACTIVITY", null);

        try {
            // Sets the log folder before the logging calls that follow.
            GestionLog.setFolderLog(ManageDisk.getPathFile(getApplicationContext(), null, null, ManageDisk.TFolder.tfDefault));
            // permitAll turns off StrictMode checks on this thread, so disk or network work on the
            // main thread is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            FullScreenMainActivity.setRotationFacilotabSaved(this);
            // Main-looper handler used both to post hideUiSystem and to cancel it in onPause.
            handler = new Handler(Looper.getMainLooper());
            View rlMain = findViewById(R.id.layMain);
            GestionLog.log(this.getString(R.string.test_type_tablette_ressource));
            decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Re-hide the system bars shortly after they become visible again
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        // A still-pending post is removed in onPause, so bars are not re-hidden
                        // after the activity leaves the foreground.
                        handler.postDelayed(FullScreenMainActivity.hideUiSystem, 1000);
                    }
                }
            });
            // The later lifecycle methods use mi_main inside their own try blocks, so if this
            // setup fails, their failures are logged rather than thrown.
            mi_main = new ManagerInterface(this, this, (ViewGroup) rlMain, facilotab);
            StructFacilotab.setInfoBtnHome(false, mi_main);
            facilotab.setManagerInterfaceActivity(mi_main);
            // The notification view is never added here; it is reached through this main view by
            // the nested DatasView requests in onResume and onStop.
            mi_main.addViewList(ManagerInterface.TShowView.tsvMain, View.inflate(this, R.layout.view_main, null), new ViewMain(mi_main, true));
            prepareInterfacePartner();
        } catch(Exception ex) {
            GestionLog.logError("NotificationActivity.addView : "+ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, which registers this receiver once per
        // activity instance.
        unregisterReceiver(nalb);
    }

    @Override
    protected void onStop() {
        GestionLog.log("NotificationActivity.onStop facilotab : ");
        try {
            SharedInfosPrefs.setDataBoolean("in_app_notification", false, this);
            // Defaults to true when unset and is set to true in every onResume, so
            // permit_not_block is normally cleared on stop.
            if (SharedInfosPrefs.getDataBoolean("change_permit_not_block", this, true))
                SharedInfosPrefs.setDataBoolean("permit_not_block", false, this);
            // Nested request: the main view refreshes with tsvNotification as target and passes it
            // tdvCloseActivity.
            mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvNotification, new InterfaceViews.DatasView(ViewNotification.TDataView.tdvCloseActivity), true));
        } catch (Exception ex) {
            GestionLog.logError("NotificationActivity.onStop : " + ex.getMessage());
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        GestionLog.log("NotificationActivity.onPause facilotab : ");
        try {
            // Set to true while paused and back to false in onResume.
            StructFacilotab.setInfoBtnHome(true, mi_main);
            mi_main.deactiveWakeLock();
            mi_main.hideKeyboard();
            handler.removeCallbacks(FullScreenMainActivity.hideUiSystem);
            SharedInfosPrefs.setIntern(false, NotificationActivity.this);
        } catch (Exception ex) {
            GestionLog.logError("NotificationActivity.onPause : " + ex.getMessage());
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        GestionLog.log("NotificationActivity.onResume facilotab : ");
        try {
            mi_main.getFacilotab().controlPurchases();
            SharedInfosPrefs.setDataBoolean("change_permit_not_block", true, this);
            SharedInfosPrefs.setDataLong("KEY_ACTIVE_SCAN", 0L, getApplicationContext(), true);
            // Repeats onCreate's links on every resume so the shared facilotab object points at
            // this activity's interface and touch handler again.
            facilotab.setManagerInterfaceActivity(mi_main);
            facilotab.setGestionTouch(gestionTouch);
            StructFacilotab.setInfoBtnHome(false, mi_main);
            StructFacilotab.setForceHome(false, this);
            StructFacilotab.sendCmdServiceSecurity(this, getString(R.string.CMD_ACTIVE_CONTROLE_BLOCKTAB), null);
            SharedInfosPrefs.setData("type_btn_facilotab", "type_btn_accueil", this);
            FullScreenMainActivity.setRotationFacilotabSaved(this);
            mi_main.hideKeyboard();
            SharedInfosPrefs.setVeilleActive(true, mi_main.getContextInterface());
            // The same flag set is applied in onBackPressed; FULLSCREEN together with
            // HIDE_NAVIGATION hides both bars, and IMMERSIVE keeps them hidden while the user
            // interacts.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
            mi_main.refreshViewCurrentIfNeeded();
            // The second hide runs one second later, after resume work that might show the bars
            // again.
            handler.postDelayed(FullScreenMainActivity.hideUiSystem, 1000);
            SharedInfosPrefs.setIntern(true, NotificationActivity.this);
            mi_main.getAccountCurrent().controleParamsImportant(mi_main);
            // Pattern.quote is needed because a bare "|" is regex alternation. For example, "a|b"
            // gives ["a","b"] and shows "a", while "" gives [""] of length 1. Only input made
            // solely of separators, such as "|", gives length 0 and so calls finish().
            String[] listPackages = SharedInfosPrefs.getData("KEY_PACKAGES_IMPORTANT", getApplicationContext(), "").split(Pattern.quote("|"));
            if(listPackages.length > 0)
                mi_main.showView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdView, ManagerInterface.TShowView.tsvNotification), new InterfaceViews.DatasView(ViewMain.TDataShowView.tdcmDataView, new InterfaceViews.DatasView(ViewNotification.TDataView.tdvPackageName, listPackages[0])));
            else finish();
        } catch (Exception ex) {
            GestionLog.logError("NotificationActivity.onResume : " + ex.getMessage());
        }
        // super.onResume runs after all the setup above, even when that setup threw.
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GestionLog.log("NotificationActivity.onRestart facilotab : ");
        try {
            mi_main.activeValidWakeLock(true);
            mi_main.deactiveWakeLock();
        } catch (Exception ex) {
            GestionLog.logError("NotificationActivity.onRestart : " + ex.getMessage());
        }
    }

    /**
     * super is not called, so back does not close the activity; it only re-applies the immersive
     * flags.
     */
    @Override
    public void onBackPressed() {
        try {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (Exception ex) {
            GestionLog.logError("NotificationActivity.onBackPressed : " + ex.getMessage());
        }
    }

    /**
     * Reads mi_main from the enclosing activity, so it relies on onCreate having set it before any
     * broadcast arrives.
     */
    class NotificationActivityListenerBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if(intent.getAction().equals("com.bratator.FacilotabS.market.notification.activity.refresh")) {
                    mi_main.setDataView(ManagerInterface.TShowView.tsvMain, new InterfaceViews.DatasView(ViewMain.TDataShowView.tdRefreshView, ManagerInterface.TShowView.tsvNotification));
                }else if(intent.getAction().equals("com.bratator.FacilotabS.market.notification.activity.started")){
                    // The package name itself is the preference key, and its value defaults to
                    // true when missing. Only a stored false is rewritten to true; an absent key
                    // or a null extra leads to no write.
                    String packageName = intent.getExtras().getString("com.bratator.FacilotabS.market.notification.service.extra.key");
                    if(packageName != null && !SharedInfosPrefs.getDataBoolean(packageName, NotificationActivity.this.getApplicationContext(), true))
                        SharedInfosPrefs.setDataBoolean(packageName, true, NotificationActivity.this.getApplicationContext());
                }
            }catch(Exception ex){
                GestionLog.logError("NotificationActivityListenerBroadcast : " + ex.getMessage());
            }
        }
    }

    /**
     * The partner only triggers sendInfoChangeInterfaceParams when it has interface params or edit
     * entries; a null mi_main or null partner skips it.
     */
    private void prepareInterfacePartner() {
        if (mi_main != null) {
            StructPartner partner = mi_main.getFacilotab().getPartner();
            if (partner != null && (partner.getListParamsInterface() != null || partner.getListEditInterface() != null)) {
                mi_main.sendInfoChangeInterfaceParams();
            }
        }
    }
}
