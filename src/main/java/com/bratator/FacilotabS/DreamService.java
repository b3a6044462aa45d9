/*
 * Runs the app as an Android screensaver that shows one of three standby screens, all driven by a
 * ManagerInterface. onAttachedToWindow builds everything first: the theme, the layout, touch
 * handling, a rotation lock, and the ManagerInterface with three registered views, opening on the
 * base view. onDreamingStarted then registers a per-minute time-tick receiver and calls
 * launchWaking. launchWaking picks a standby screen from the account settings, the unseen message
 * count and today's agenda events. onDetachedFromWindow undoes the rotation lock and the receiver,
 * and tells the active standby view to stop its handler. The static mi_main lets the static
 * addAction reach whichever standby view is current.
 */
package com.bratator.FacilotabS;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewDreamServiceBase;
import com.bratator.FacilotabS.gestionViews.ViewVeilleMode1et2;
import com.bratator.FacilotabS.gestionViews.ViewVeilleMode3;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.GestionAgenda;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionTouch;
import com.bratator.utils.ManageException.ExceptionHandlerActivityGlobal;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;

import java.io.File;

public class DreamService extends android.service.dreams.DreamService
{
    /**
     * Static and null until onAttachedToWindow builds it, so addAction does nothing before then.
     */
    private static ManagerInterface mi_main = null;
    private static View rootView, decorView;
    private static Context contextMain;
    private static Handler handler;
    private BroadcastRecever receiver;
    private StructFacilotab facilotab;
    private GestionAgenda gestionAgenda = null;
    /**
     * Holds the auto-rotation setting as it was before onAttachedToWindow turned it off, so
     * onDetachedFromWindow turns it back on only if it was on.
     */
    private boolean isAutoRotate;
    private GestionTouch gestionTouch;

    /**
     * gestionTouch decides whether the event reaches the views. If processTouch throws, for
     * example because gestionTouch is still null before onAttachedToWindow, dispatched stays true
     * and the event passes through. ACTION_CANCEL is never forwarded. Returning true always marks
     * the event as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean dispatched = true;
        try {
            dispatched = gestionTouch.processTouch(ev);
        } catch (Exception e) {
            GestionLog.logError("DreamService dispatchTouchEvent : " + e.getMessage());
        }
        if (dispatched && (ev.getAction() != MotionEvent.ACTION_CANCEL))
            super.dispatchTouchEvent(ev);

        return true;
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        setInteractive(true);
        setFullscreen(true);
        gestionAgenda = new GestionAgenda(null, null, getBaseContext());

        isAutoRotate = ManagerSystem.isAutoRotationActive(this);

        // Replaces the handler for the whole process, not just this service, naming
        // "DreamService.txt" and SplashScreen.class for the handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandlerActivityGlobal(this, "DreamService.txt", SplashScreen.class));

        LanguageManager lm = new LanguageManager(this, null);
        lm.setValideLanguageTablet(true);

        // The saved theme is used only when theme.txt exists, otherwise AppTranslucent. It is set
        // before setContentView so the inflated layout picks it up.
        File file = ManageDisk.getFile(this, "theme.txt", null, ManageDisk.TFolder.tfDefault);
        if (file.exists())
            this.setTheme(ManagerInterface.getIdThemeSave(this));
        else
            this.setTheme(R.style.AppTranslucent);

        SharedInfosPrefs.setDataLong("interaction_facilotab", GestionDate.getTimeToday(), this);
        SharedInfosPrefs.setDataLong("create_facilotab", GestionDate.getTimeToday(), this);
        setContentView(R.layout.activity_main);
        // Created only after setContentView, because it needs the rl_main view, and handed
        // onDispatch so it can call back into dispatchTouchEvent.
        gestionTouch = new GestionTouch(this, findViewById(R.id.rl_main), onDispatch);
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Saves the current rotation as the user rotation, then disables auto-rotation, which
            // keeps the screen in the orientation it had when the dream started.
            int rotation = display.getRotation();
            ManagerSystem.setUserRotation(rotation, this);
            ManagerSystem.setAutoRotationActive(false, this);
            contextMain = this;
            handler = new Handler();
            rootView = findViewById(R.id.layMain);
            // Any touch that reaches layMain ends the dream through TouchView.
            rootView.setOnTouchListener(new TouchView());

            GestionLog.log(getString(R.string.test_type_tablette_ressource));

            receiver = new BroadcastRecever(false);
            decorView = getWindow().getDecorView();
            facilotab = new StructFacilotab(this, null, lm, gestionTouch);
            mi_main = new ManagerInterface(this, this, (ViewGroup) rootView, facilotab);
            StructFacilotab.setInfoBtnHome(false, mi_main);
            facilotab.setManagerInterfaceActivity(mi_main);
            // Each layout is registered under its TShowView key together with its controller, and
            // the same key later selects it in showView and setDataView.
            mi_main.addViewList(ManagerInterface.TShowView.tsvDreamService, View.inflate(this, R.layout.splash, null), new ViewDreamServiceBase(mi_main));
            mi_main.addViewList(ManagerInterface.TShowView.tsvVeilleMode1et2, View.inflate(this, R.layout.veille, null), new ViewVeilleMode1et2(mi_main));
            mi_main.addViewList(ManagerInterface.TShowView.tsvVeilleMode3, View.inflate(this, R.layout.veille_mode3, null), new ViewVeilleMode3(mi_main));
            mi_main.showView(ManagerInterface.TShowView.tsvDreamService, true);
        } catch (Exception e) {
            GestionLog.logError("error DreamService.onAttachedToWindow : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * GestionTouch calls this to replay an event, which goes back through dispatchTouchEvent and
     * so through processTouch again.
     */
    private final GestionTouch.OnDispatch onDispatch = new GestionTouch.OnDispatch() {
        @Override
        public void onDispatchTouchEvent(MotionEvent ev) {
            dispatchTouchEvent(ev);
        }
    };

    @Override
    public void onDetachedFromWindow()
    {
        // The home-button info is set to the opposite of the stored "in_app" flag, which defaults
        // to false, so it is true unless the app reports being in use.
        boolean InApp = SharedInfosPrefs.getDataBoolean("in_app", getApplicationContext(), false);
        StructFacilotab.setInfoBtnHome(!InApp, mi_main);
        super.onDetachedFromWindow();
        try {
            unregisterBroadcastReceiver();
            if (isAutoRotate) ManagerSystem.setAutoRotationActive(true, this);
            // Only the two standby views run a handler to stop; the base view needs nothing. If
            // mi_main is null here, the resulting exception is caught and logged.
            switch (mi_main.getCurrentView())
            {
                case tsvDreamService:
                    break;

                case tsvVeilleMode1et2:
                    mi_main.setDataView(ManagerInterface.TShowView.tsvVeilleMode1et2, new InterfaceViews.DatasView(ViewVeilleMode1et2.TInfoParams.tipStopHandler));
                    break;

                case tsvVeilleMode3:
                    mi_main.setDataView(ManagerInterface.TShowView.tsvVeilleMode3, new InterfaceViews.DatasView(ViewVeilleMode3.TDataView.tdvStopHandler));
                    break;
            }
        } catch (Exception e) {
            GestionLog.logError("error DreamService.onDetachedFromWindow : " + e.getMessage());
        }
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        // The receiver is registered here rather than in onAttachedToWindow, so time ticks arrive
        // only while the dream is running.
        registerBroadcastReceiver();
        launchWaking();
    }

    private class TouchView implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            finish();
            return true;
        }
    }

    /**
     * Static entry point; an action is forwarded only when a standby view is current and is
     * otherwise dropped.
     */
    public static void addAction(ActionsThread.TActionView actionView)
    {
        if (mi_main != null)
        {
            switch (mi_main.getCurrentView())
            {
                case tsvVeilleMode1et2: ViewVeilleMode1et2.addAction(actionView); break;
                case tsvVeilleMode3: ViewVeilleMode3.addAction(actionView); break;
            }
        }
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, which is expected on the
     * first registration, so that case is only logged as a warning.
     */
    private void unregisterBroadcastReceiver() {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e)
        {
            GestionLog.logWarning("error unregisterBroadcastReceiver : " + e.getMessage());
        }
    }
    private void registerBroadcastReceiver() {
        try {
            // Unregistering first keeps a repeated onDreamingStarted from registering the same
            // receiver twice.
            unregisterBroadcastReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            // From Android 13 (TIRAMISU) the overload taking an export flag is used; earlier
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            GestionLog.logError("error registerBroadcastReceiver : " + e.getMessage());
        }
    }

    /**
     * A null from getEventsToday means no events today. Example: hour display off, slideshow off,
     * no events gives tmNoDate. Hour display on but overview messages off, slideshow off, no
     * events gives tmDate.
     */
    public void launchWaking() {
        try {
            mi_main.setCanClick(true);
            String todayEvents = gestionAgenda.getEventsToday();
            if (!mi_main.getAccountCurrent().getParams().getParamsPerso().isShowHourWaiting() &&
                    !mi_main.getAccountCurrent().getParams().getParamsDiapo().isShowDiapoWaiting() && todayEvents == null) {
                mi_main.showView(ManagerInterface.TShowView.tsvVeilleMode1et2, new InterfaceViews.DatasView(ViewVeilleMode1et2.TInfoParams.tipMode, ViewVeilleMode1et2.TMode.tmNoDate));
            } else if (!mi_main.getAccountCurrent().getParams().getParamsPerso().isShowMsgOverView() &&
                    !mi_main.getAccountCurrent().getParams().getParamsDiapo().isShowDiapoWaiting() && todayEvents == null) {
                mi_main.showView(ManagerInterface.TShowView.tsvVeilleMode1et2, new InterfaceViews.DatasView(ViewVeilleMode1et2.TInfoParams.tipMode, ViewVeilleMode1et2.TMode.tmDate));
            } else {
                mi_main.removeAllMessagesShown(true);
                // Example: hour and overview messages on, slideshow off, no events and 0 unseen
                // messages falls to tmDateUnseen; any unseen message switches to mode 3.
                if (mi_main.getAccountCurrent().getNbMsgUnseen() > 0 || mi_main.getAccountCurrent().getParams().getParamsDiapo().isShowDiapoWaiting() || todayEvents != null)
                    mi_main.showView(ManagerInterface.TShowView.tsvVeilleMode3, true);
                else
                    mi_main.showView(ManagerInterface.TShowView.tsvVeilleMode1et2, new InterfaceViews.DatasView(ViewVeilleMode1et2.TInfoParams.tipMode, ViewVeilleMode1et2.TMode.tmDateUnseen));
            }
        } catch (Exception e) {
            GestionLog.logError("DreamService.launchWaking : " + e.getMessage());
        }
    }
}
