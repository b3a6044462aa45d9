/*
 * Shows a Wi‑Fi settings screen: a list of nearby networks sorted by signal strength with the
 * connected one first, plus buttons to turn Wi‑Fi on or off, rescan, and start Easy Connect or
 * WPS. The call order is setDataView to supply the NetworkChangeReceiver, then prepareInteraction
 * to find the views and build the adapter and GestionList, then prepareActionView to attach the
 * network listener and fill the list. Network events, the refresh thread and delayed runnables
 * posted on a main-looper Handler all lead back to prepareWifiList, which switches between the
 * list panel and the info panel and sets tStatutCurrent. hideView empties the list and cancels the
 * pending runnables.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.NetworkChangeReceiver;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.StructWifiInfos;
import com.bratator.utils.SystemInfos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class ViewParamsConnexionWifi implements InterfaceViews {

    //region Enum
    public enum TStatutWifi {
        /**
         * Set whenever Wi‑Fi is enabled, whether or not a network is actually joined; the toggle
         * button reads it to decide which way to switch.
         */
        tswConnected,
        tswUnconnected
    }

    /**
     * Tag that setDataView accepts; its payload carries the NetworkChangeReceiver.
     */
    public enum TStatusBroadcast {
        tsbNormal
    }
    //endregion

    private ManagerInterface mi = null;
    /**
     * Receives network events and WPS-independent notifications as the tsvParamsConnexion view,
     * and supplies the adapter's context.
     */
    private ManagerInterface miParams = null;
    /**
     * Provides this screen's context, its root view and the refresh message dialog.
     */
    private ManagerInterface miParamsConnexion = null;
    private Context context;

    private View viewParamsConnextionWifi = null;

    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private Button ib_parametre = null;
    private Button btn_refresh = null;
    private Button btn_change_state_wifi = null;
    private ListView lv_wifi = null;

    private LinearLayout ll_wifi = null;
    private LinearLayout ll_top = null;

    private LinearLayout ll_infos = null;
    private TextView tv_infos = null;
    private Button btn_action = null;

    /**
     * Dialog shown while RefreshWifiList runs; maskMessage dismisses it and clears the reference.
     */
    private Dialog msg = null;

    CustomArrayAdapterParamsConnexionWifi cam;
    /**
     * Binds lv_wifi, the up/down buttons and the adapter; loadlist replaces what the list shows.
     */
    GestionList<StructWifiInfos> gl;

    /**
     * Volatile because RefreshWifiList assigns it on its own thread and the main thread then reads
     * it in gl.loadlist.
     */
    volatile List<StructWifiInfos> listWifi;

    /**
     * Current background refresh thread, or null when none is running; a new refresh interrupts
     * the previous one.
     */
    private RefreshWifiList refreshWifiList = null;
    private RRefreshListWifi rRefreshListWifi = new RRefreshListWifi();

    /**
     * Null until prepareWifiList, a control runnable or the toggle button first sets it.
     */
    TStatutWifi tStatutCurrent;

    private RControlActiveLocation rControlLocation = new RControlActiveLocation();
    /**
     * Pending poll that waits for a Wi‑Fi state change; non-null only while that poll is active.
     */
    private RControlActiveWifi rControlActiveWifi = null;

    /**
     * Delay in milliseconds between two checks of the Wi‑Fi state by RControlActiveWifi.
     */
    private final int TIME_CONTROL = 1000;

    //region Constructeur
    public ViewParamsConnexionWifi(ManagerInterface mi, ManagerInterface miParams, ManagerInterface miParamsConnexion) {
        super();
        this.mi = mi;
        this.miParams = miParams;
        this.miParamsConnexion = miParamsConnexion;

        // Every posted runnable therefore runs on the UI thread, even when posted from
        // RefreshWifiList.
        handler = new Handler(Looper.getMainLooper());
    }
    //endregion

    //region Overrides InterfaceViews
    private boolean interactionLoaded = false;

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    /**
     * Must run after setDataView and before prepareActionView, because it creates cam and gl that
     * prepareActionView uses. Any exception is logged and leaves the method returning false.
     */
    @Override
    public boolean prepareInteraction() {

        try {

            context = miParamsConnexion.getContextInterface();

            viewParamsConnextionWifi = miParamsConnexion.getView(ManagerInterface.TShowView.tsvParamsConnexionWifi);

            ib_up = viewParamsConnextionWifi.findViewById(R.id.ib_up);
            ib_down = viewParamsConnextionWifi.findViewById(R.id.ib_down);
            ib_parametre = viewParamsConnextionWifi.findViewById(R.id.ib_parametre);
            lv_wifi = viewParamsConnextionWifi.findViewById(R.id.lv_wifi);
            ll_wifi = viewParamsConnextionWifi.findViewById(R.id.ll_wifi);
            ll_top = viewParamsConnextionWifi.findViewById(R.id.ll_top);
            btn_refresh = viewParamsConnextionWifi.findViewById(R.id.btn_refresh);
            btn_change_state_wifi = viewParamsConnextionWifi.findViewById(R.id.btn_disable_wifi);
            tv_infos = viewParamsConnextionWifi.findViewById(R.id.tv_infos);
            ll_infos = viewParamsConnextionWifi.findViewById(R.id.ll_infos);
            btn_action = viewParamsConnextionWifi.findViewById(R.id.btn_action);
            btn_action.setOnTouchListener(new BtnTouchAction());

            // The info panel starts hidden; prepareWifiList decides later whether the list or the
            // info panel is shown.
            ll_infos.setVisibility(View.GONE);

            onActionNetwork = new OnActionNetwork();

            btn_change_state_wifi.setOnTouchListener(new BtnTouchDisableWifi());

            ib_parametre.setOnTouchListener(new BtnTouchParam());
            // Android 10 and later get the Easy Connect label, older versions the WPS label,
            // matching the branch taken in BtnTouchParam.
            ib_parametre.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.txt_btn_easy_connect : R.string.txt_btn_wps);
            btn_refresh.setOnTouchListener(new BtnTouchRefresh());

            // Starting list for the adapter only; it is separate from the listWifi field
            // initialised a few lines below.
            ArrayList<StructWifiInfos> listWifi = new ArrayList<>();

            cam = new CustomArrayAdapterParamsConnexionWifi(mi.getContextInterface(), R.layout.item_parameter, listWifi, miParams, miParamsConnexion);
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);

            gl = new GestionList<>(mi.getActivityMain(), lv_wifi, null, ib_up, ib_down, null, cam, mi);

            // Non-null empty list so a later gl.loadlist(listWifi) has something to load before
            // the first scan completes.
            this.listWifi = new ArrayList<>();

            interactionLoaded = true;

            onChangeInterfaceParams();

        } catch (Exception e){
            GestionLog.logError("Error ViewParamsConnextionWifi.prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    /**
     * Uses the receiver supplied through setDataView; if setDataView was not called first,
     * receiver is null and the failure is logged, returning false.
     */
    @Override
    public boolean prepareActionView() {

        boolean actionViewProceed = false;

        try{
            // Routes receiver events to OnActionNetwork so each network change rebuilds the list.
            receiver.setOnActionNetworkChange(onActionNetwork);
            cam.setReceiver(receiver);

            prepareWifiList();

            actionViewProceed = true;
        } catch (Exception e){
            GestionLog.logError("Error ViewParamsConnextionWifi.prepareActionView : " + e.getMessage());
        }


        return actionViewProceed;
    }

    /**
     * Loading an empty list clears the screen, then the Wi‑Fi state poll, the delayed rescan and
     * the location poll are all cancelled so nothing redraws the hidden view.
     */
    @Override
    public void hideView() {
        gl.loadlist(new ArrayList<>());
        disableControlWifi();
        handler.removeCallbacks(rRefreshListWifi);
        handler.removeCallbacks(rControlLocation);
    }

    @Override
    public void onChangeLanguage() {
        ib_parametre.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? R.string.txt_btn_easy_connect : R.string.txt_btn_wps);
        // When tStatutCurrent is still null the comparison fails, so the "disable Wi‑Fi" label is
        // shown.
        btn_change_state_wifi.setText(tStatutCurrent == TStatutWifi.tswUnconnected ? R.string.btn_activate_wifi : R.string.btn_disable_wifi);
        btn_refresh.setText(R.string.btn_refresh);
    }

    @Override
    public void onChangeInterfaceParams() {
        if(hasInteractionLoaded()){
        }
    }

    /**
     * Central refresh: with Wi‑Fi enabled it shows the list panel, rebuilds listWifi and loads it;
     * otherwise it cancels any pending rescan and shows the "Wi‑Fi off" panel. Called from
     * prepareActionView, network events, RRefreshListWifi and RControlActiveLocation.
     */
    private void prepareWifiList(){
        if (GestionConnectivity.isWifiEnabled(context)) {
            prepareActiverWifi();
            prepareWifiConnected();
            gl.loadlist(listWifi);
            tStatutCurrent = TStatutWifi.tswConnected;
        } else {
            handler.removeCallbacks(rRefreshListWifi);
            prepareDesactiverWifi();
            tStatutCurrent = TStatutWifi.tswUnconnected;
        }
    }

    /**
     * Builds a fresh network list and stores it in listWifi without loading it into gl; callers
     * load it afterwards. May run on the refresh thread, so its UI changes are posted to the
     * handler.
     */
    private void prepareWifiConnected(){
        List<StructWifiInfos> listWifi = new ArrayList<>();

        listWifi.addAll(GestionConnectivity.getListWifi(context, GestionConnectivity.TTriWifi.ttwPuissance));

        // With no current connection, an empty StructWifiInfos is compared instead, so normally no
        // entry is flagged as connected.
        StructWifiInfos wifiTmp = GestionConnectivity.isWifiConnected(context) ? GestionConnectivity.getWifiConnected(context) :  new StructWifiInfos();

        StructWifiInfos wifiConnected = null;
        for(StructWifiInfos connection : listWifi){
            // The connected SSID carries surrounding quotes while scan entries do not, so the
            // quotes are added before comparing; for example, "\"Home\"" matches a scan entry
            // whose SSID is Home.
            if(wifiTmp.getSsid().equals("\"" + connection.getSsid() + "\"")){
                wifiConnected = connection;
                wifiConnected.setConnected(true, context);
                break;
            }
        }

        // Moving the connected network to index 0 puts it at the top, ahead of the signal-strength
        // order; with no match the order stays unchanged.
        if(wifiConnected != null) {
            listWifi.remove(wifiConnected);
            listWifi.add(0, wifiConnected);
        }

        this.listWifi = listWifi;

        // An empty scan usually means results are not available yet or location is off, so a retry
        // is scheduled rather than showing an empty list.
        if(listWifi.size() == 0){

            final boolean locationEnabled = SystemInfos.locationEnabled(mi.getContextInterface());

            // With location on, the whole list is rebuilt after 4000 ms; with location off,
            // RControlActiveLocation checks again every 4000 ms until it is turned on.
            // removeCallbacks first keeps at most one pending copy of each.
            if(locationEnabled){
                handler.removeCallbacks(rRefreshListWifi);
                handler.postDelayed(rRefreshListWifi, 4000);
            } else {
                handler.removeCallbacks(rControlLocation);
                handler.postDelayed(rControlLocation, 4000);
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ll_wifi.setVisibility(View.GONE);

                        ll_infos.setVisibility(View.VISIBLE);
                        if(locationEnabled){
                            btn_action.setVisibility(View.GONE);
                            tv_infos.setText(R.string.txt_info_wifi_retry);
                        } else {
                            // Shows the button that opens the location settings through
                            // BtnTouchAction.
                            btn_action.setVisibility(View.VISIBLE);
                            tv_infos.setText(R.string.txt_info_location_disabled);
                            btn_action.setText(R.string.txt_btn_access_location);
                        }
                    } catch (Exception e){
                        GestionLog.logError("Error ViewParamsConnextionWifi.prepareWifiConnected : " + e.getMessage());
                    }
                }
            });
        }

        // Set even when the scan was empty, because Wi‑Fi itself is enabled on this path.
        tStatutCurrent = TStatutWifi.tswConnected;
    }

    private NetworkChangeReceiver receiver = null;

    /**
     * Returns true for null or empty input. Each entry must be a tsbNormal TStatusBroadcast with
     * at least one object, the first being the NetworkChangeReceiver; the first entry that fails
     * stops the loop and makes the result false.
     */
    @Override
    public boolean setDataView(DatasView... datas) {
        boolean isOk = true;
        try{

            if(datas!=null && datas.length > 0){
                for(DatasView data: datas){
                    // Reset per entry so the result reflects whether this particular entry was
                    // accepted.
                    isOk = false;

                    if(data.getTypeDatas() instanceof TStatusBroadcast) {
                        TStatusBroadcast tsBroadcast = (TStatusBroadcast) data.getTypeDatas();
                        switch (tsBroadcast) {
                            case tsbNormal:
                                Object[] objects = data.getDatas();
                                if (objects != null && objects.length > 0) {
                                    receiver = (NetworkChangeReceiver) objects[0];
                                    isOk = true;
                                }
                                break;
                        }
                    }

                    if(!isOk){
                        break;
                    }
                }
            }

        } catch (Exception e){
            GestionLog.logError("Error ViewParamsConnextionWifi.setDataView : " + e.getMessage());
            isOk = false;
        }

        return isOk;
    }
    //endregion

    private class OnActionNetwork implements NetworkChangeReceiver.OnActionNetworkChange{

        @Override
        public void onChange() {
            miParams.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new DatasView(ViewParamsConnexion.TActionNetwork.tanOnChange));
            ViewParamsConnexionWifi.this.prepareWifiList();
        }

        @Override
        public void onConnected() {
            miParams.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new DatasView(ViewParamsConnexion.TActionNetwork.tanOnConnected));
            ViewParamsConnexionWifi.this.prepareWifiList();
            // Only a new connection also queues an updateConnexion action for the main view.
            ViewMain.addAction(ActionsThread.TActionView.updateConnexion);
        }

        @Override
        public void onDisConnected() {
            miParams.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new DatasView(ViewParamsConnexion.TActionNetwork.tanOnDisConnected));
            ViewParamsConnexionWifi.this.prepareWifiList();
        }

        @Override
        public void onError(NetworkInfo.DetailedState error) {
            // Errors are only forwarded; the list is left as it is.
            miParams.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new DatasView(ViewParamsConnexion.TActionNetwork.tanOnError, error));
        }
    }

    //region Messages
    private void prepareDesactiverWifi(){
        ll_wifi.setVisibility(View.GONE);

        ll_infos.setVisibility(View.VISIBLE);
        tv_infos.setText(R.string.txt_info_wifi_deconnected);
        btn_action.setVisibility(View.GONE);

        ib_parametre.setVisibility(View.GONE);
        btn_refresh.setVisibility(View.GONE);
        btn_change_state_wifi.setText(mi.getContextInterface().getResources().getText(R.string.btn_activate_wifi));
        ll_top.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams paramsTopLeft = (LinearLayout.LayoutParams) btn_change_state_wifi.getLayoutParams();
        // Changes the existing LayoutParams object of the button directly; prepareActiverWifi sets
        // the margins back to zero.
        paramsTopLeft.setMargins(0, mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.margin_min_large_base), 0, mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.margin_min_large_base));
    }

    private void prepareActiverWifi(){

        ll_wifi.setVisibility(View.VISIBLE);
        ll_infos.setVisibility(View.GONE);

        // On Android 9 the parameter button is made INVISIBLE rather than GONE, so it disappears
        // but keeps its space in the top bar.
        ib_parametre.setVisibility(Build.VERSION.SDK_INT == Build.VERSION_CODES.P ? View.INVISIBLE : View.VISIBLE);
        btn_refresh.setVisibility(View.VISIBLE);
        btn_change_state_wifi.setText(mi.getContextInterface().getResources().getText(R.string.btn_disable_wifi));
        ll_top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams paramsTopLeft = (LinearLayout.LayoutParams) btn_change_state_wifi.getLayoutParams();
        paramsTopLeft.setMargins(0,0,0,0);
    }

    /**
     * Starts a background rescan and shows a waiting message until the thread posts its result.
     * Interrupting the previous thread makes it skip onPostExecute, so only the latest scan loads
     * its list and closes the message.
     */
    private void refreshWifiList(){

        if(refreshWifiList != null) refreshWifiList.interrupt();

        refreshWifiList = new RefreshWifiList();
        refreshWifiList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        msg = miParamsConnexion.showMessage(null, miParamsConnexion.getStringFromId(R.string.msg_rafraichir_wifi), null, null,false,false);
    }

    /**
     * Does nothing when no refresh message is shown; otherwise dismisses it and reapplies full
     * screen mode.
     */
    private void maskMessage(){
        if(msg != null){
            GestionMessage.forceDismiss(msg);
            msg = null;
            FullScreenMainActivity.activeFullSrceen(true);
        }
    }

    /**
     * Clearing the field also stops RControlActiveWifi from posting itself again, because it
     * re-posts only while this field is non-null.
     */
    private void disableControlWifi(){
        if(rControlActiveWifi != null) {
            handler.removeCallbacks(rControlActiveWifi);
            rControlActiveWifi = null;
        }
    }

    /**
     * Replaces any running poll, so only one Wi‑Fi state poll exists at a time.
     */
    private void setControlWifi(boolean active){
        disableControlWifi();
        rControlActiveWifi = new RControlActiveWifi(active);
        handler.postDelayed(rControlActiveWifi, TIME_CONTROL);
    }

    /**
     * Polls every TIME_CONTROL ms until Wi‑Fi reaches the requested state, then switches the
     * panels and sets tStatutCurrent. For example, after a disable request that did not apply at
     * once, it re-posts every second while Wi‑Fi still reports enabled.
     */
    private class RControlActiveWifi implements Runnable{

        private boolean needActive;

        public RControlActiveWifi(boolean needActive){
            super();
            this.needActive = needActive;
        }

        @Override
        public void run() {
            try{
                if(needActive && GestionConnectivity.isWifiEnabled(mi.getActivityMain())){
                    prepareActiverWifi();
                    tStatutCurrent = TStatutWifi.tswConnected;
                } else if(!needActive && !GestionConnectivity.isWifiEnabled(mi.getActivityMain())){
                    prepareDesactiverWifi();
                    tStatutCurrent = TStatutWifi.tswUnconnected;
                } else {
                    // Still waiting: the poll runs again unless disableControlWifi cleared the
                    // field in the meantime.
                    if(rControlActiveWifi != null) handler.postDelayed(rControlActiveWifi, TIME_CONTROL);
                }

            } catch (Exception e){
                GestionLog.logError("Error ViewParamsConnextionWifi.RControlActiveWifi : " + e.getMessage());
            }
        }
    }

    /**
     * Waits for location to be turned on, checking every 4000 ms, then rebuilds the list so the
     * scan can be retried.
     */
    private class RControlActiveLocation implements Runnable{

        @Override
        public void run() {
            try {
                if(SystemInfos.locationEnabled(mi.getContextInterface())){
                    prepareWifiList();
                } else {
                    handler.removeCallbacks(rControlLocation);
                    handler.postDelayed(rControlLocation, 4000);
                }
            } catch (Exception e){
                GestionLog.logError("Error ViewParamsConnextionWifi.RControlActiveLocation : " + e.getMessage());
            }
        }
    }

    /**
     * Opens the location settings only when location is still off. Returning false lets the touch
     * event continue to the button's other handlers.
     */
    private class BtnTouchAction implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                try {

                    if(!SystemInfos.locationEnabled(mi.getContextInterface())){
                        SystemInfos.launchLocationSettings(mi.getContextInterface());
                    }

                } catch (Exception e){
                    GestionLog.logError("Error ViewParamsConnextionWifi.BtnTouchAction.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Toggles Wi‑Fi according to tStatutCurrent. When the request succeeds the panels switch at
     * once; when it returns false, setControlWifi polls until the system reports the new state.
     */
    private class BtnTouchDisableWifi implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                try {

                    switch(tStatutCurrent){
                        case tswConnected:
                            // Cancels a pending rescan so it cannot redraw the list after Wi‑Fi is
                            // turned off.
                            handler.removeCallbacks(rRefreshListWifi);

                            if(GestionConnectivity.deactiveWifi(context)){
                                prepareDesactiverWifi();
                                tStatutCurrent = TStatutWifi.tswUnconnected;
                            } else {
                                setControlWifi(false);
                            }
                            break;
                        case tswUnconnected:

                            if(GestionConnectivity.activeWifi(context)){
                                prepareActiverWifi();
                                tStatutCurrent = TStatutWifi.tswConnected;
                            } else {
                                setControlWifi(true);
                            }

                            break;
                    }

                } catch (Exception e){
                    GestionLog.logError("Error ViewParamsConnextionWifi.BtnTouchDisableWifi.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    //region Wifi Params
    private OnActionNetwork onActionNetwork;

    /**
     * Tries Easy Connect first on Android 10 and later when the device supports it, then WPS when
     * available, and otherwise shows a message that WPS is unavailable.
     */
    private class BtnTouchParam implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN){
                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && GestionConnectivity.getWifiManager(mi.getActivityMain()).isEasyConnectSupported()) {
                        SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                        ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsWifiEasyConnect, mi.getContextInterface(), mi.getManagerAnalytics());
                    } else if(GestionConnectivity.wpsIsAvailable(mi.getContextInterface())){
                        GestionConnectivity.launchStartWps(mi.getContextInterface(), new OnEventWps());
                    } else {
                        HashMap<Integer, Integer> mapBtn = new HashMap<>();
                        mapBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
                        mi.showMessage(null, mi.getStringFromId(R.string.msg_wps_unvailable), mapBtn, null,false,false);
                    }

                } catch (Exception e){
                    GestionLog.logError("Error ViewParamsConnextionWifi.BtnTouchParam.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Reports the progress of one WPS attempt through dialogs. Each attempt, including a retry,
     * uses a new instance, so its dialog reference and cancel flag start fresh.
     */
    private class OnEventWps extends WifiManager.WpsCallback{

        /**
         * Shadows the outer msg field, so WPS dialogs are tracked apart from the refresh message.
         */
        private Dialog msg = null;
        /**
         * Set by FctCancel so that a success reported after the user cancelled shows no success
         * dialog.
         */
        private boolean isCancel = false;

        @Override
        public void onStarted(String pin) {
            prepareMsgStartWps();
        }

        @Override
        public void onSucceeded() {
            if(!isCancel) prepareMsgConnectedWps();
        }

        @Override
        public void onFailed(int reason) {
            // A timeout offers a retry; every other reason shows an error dialog naming the
            // reason, with unknown codes shown as "Code " followed by the number.
            switch (reason){
                case WifiManager.WPS_OVERLAP_ERROR:
                    prepareMsgErrorWps("WPS_OVERLAP_ERROR");
                    break;
                case WifiManager.WPS_TKIP_ONLY_PROHIBITED:
                    prepareMsgErrorWps("WPS_TKIP_ONLY_PROHIBITED");
                    break;
                case WifiManager.WPS_TIMED_OUT:
                    prepareMsgTimeoutWps();
                    break;
                case WifiManager.WPS_WEP_PROHIBITED:
                    prepareMsgErrorWps("WPS_WEP_PROHIBITED");
                    break;
                default:
                    prepareMsgErrorWps("Code " + reason);
                    break;
            }
        }

        /**
         * Closes the current WPS dialog before another is shown, so at most one is open per
         * attempt.
         */
        private void hideMsgWps(){
            if(msg != null) {
                GestionMessage.forceDismiss(msg);
                msg = null;
            }
        }

        private void prepareMsgStartWps(){
            hideMsgWps();

            HashMap<Integer, Integer> mapBtn = new HashMap<>();
            mapBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_CANCEL);

            HashMap<Integer, GestionMessage.Function> mapFct = new HashMap<>();
            mapFct.put(R.string.BTN_POS_CENTER, new FctCancel(this));

            msg = mi.showMessage(null, mi.getStringFromId(R.string.msg_start_info_wps), mapBtn, mapFct,true,true);
        }

        /**
         * Holds the callback to pass to cancelWps, since inside this class "this" would refer to
         * FctCancel rather than the WPS callback.
         */
        private class FctCancel implements GestionMessage.Function{

            private WifiManager.WpsCallback wpsCallback;

            public FctCancel(WifiManager.WpsCallback wpsCallback){
                super();
                this.wpsCallback = wpsCallback;
            }

            @Override
            public void runFunction() {
                hideMsgWps();
                isCancel = true;
                GestionConnectivity.cancelWps(mi.getContextInterface(), wpsCallback);
            }
        }

        private void prepareMsgConnectedWps(){
            hideMsgWps();

            HashMap<Integer, Integer> mapBtn = new HashMap<>();
            mapBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);

            msg = mi.showMessage(null, mi.getStringFromId(R.string.msg_succeed_wps), mapBtn, null,false,false);
        }

        private void prepareMsgErrorWps(String code){
            hideMsgWps();

            HashMap<Integer, Integer> mapBtn = new HashMap<>();
            mapBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_ABANDON);

            msg = mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.msg_error_wps), code), mapBtn, null,false,false);
        }

        /**
         * Only the right-hand retry button has an action; the cancel button just closes the
         * dialog.
         */
        private void prepareMsgTimeoutWps(){
            hideMsgWps();

            HashMap<Integer, Integer> mapBtn = new HashMap<>();
            mapBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_CANCEL);
            mapBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETRY);

            HashMap<Integer, GestionMessage.Function> mapFct = new HashMap<>();
            mapFct.put(R.string.BTN_POS_RIGHT, new FctRetry());

            msg = mi.showMessage(null, mi.getStringFromId(R.string.msg_timeout_wps), mapBtn, mapFct,false,false);
        }

        private class FctRetry implements GestionMessage.Function{

            @Override
            public void runFunction() {
                hideMsgWps();
                // Starts a new attempt with a new OnEventWps, so the earlier attempt's dialog and
                // cancel flag are not reused.
                GestionConnectivity.launchStartWps(mi.getContextInterface(), new OnEventWps());
            }
        }
    }
    //endregion

    private class BtnTouchRefresh implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Reacts on ACTION_DOWN and returns false, like the other buttons on this screen, so
            // the touch still reaches the view's default handling.
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                try {
                    refreshWifiList();
                } catch (Exception e){
                    GestionLog.logError("Error ViewParamsConnextionWifi.BtnTouchRefresh.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    private Handler handler;

    /**
     * Runs prepareWifiConnected on its own thread, then posts the list load and the dismissal of
     * the refresh message to the handler. An interrupt set by a later refresh stops the result
     * from being posted.
     */
    private class RefreshWifiList extends Thread{

        public void executeOnExecutor(Executor executor){
            start();
        }

        @Override
        public void run() {
            boolean result = false;
            try {
                // prepareWifiConnected replaces listWifi on this thread; the main thread reads it
                // only inside the posted runnable below.
                result = doInBackground();
                if(!isInterrupted()){
                    onPostExecute(result);
                }
            } catch (Exception e){
                GestionLog.logWarning("error ViewParamsConnextionWifi.RefreshWifiList.run : " + e.getMessage());
            }
        }

        protected Boolean doInBackground(String... strings) {

            boolean isOk = false;

            try {
                // This runs prepareWifiConnected off the UI thread. It builds a new list and then
                // replaces listWifi, so a list already given to gl.loadlist is never changed here.
                prepareWifiConnected();
                isOk = true;
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsConnextionWifi.RefreshWifiList.doInBackground: " + e.getMessage());
            }

            return isOk;
        }

        protected void onPostExecute(final Boolean result) {
            // Checked again because refreshWifiList() may have interrupted this thread while the
            // scan was running.
            if(!isInterrupted()){

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        maskMessage();
                        // The message is dismissed even when the scan failed; the list is reloaded
                        // only on success.
                        if (result) gl.loadlist(listWifi);
                    }
                });

            }
            // Cleared so the next refresh has no thread to interrupt.
            refreshWifiList = null;
        }
    }

    /**
     * Posted after an empty scan with location on; it rebuilds the whole list, which may schedule
     * itself again if the scan is still empty.
     */
    private class RRefreshListWifi implements Runnable{

        @Override
        public void run() {
            prepareWifiList();
        }
    }

    //endregion
}
