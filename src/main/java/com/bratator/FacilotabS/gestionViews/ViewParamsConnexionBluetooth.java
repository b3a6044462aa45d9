/*
 * Lists paired and newly discovered Bluetooth devices and lets the user switch Bluetooth on or
 * off, rescan, or open the system Bluetooth settings. prepareInteraction builds the
 * ManagerBluetooth, registers EventBluetooth as its listener, and wires up the list, adapter and
 * buttons. prepareActionView then activates the broadcast receiver again and draws the screen, and
 * hideView removes the receiver. State changes and scan events reported by ManagerBluetooth flow
 * back through EventBluetooth into prepareInterface, prepareBtList and the adapter. listBt mirrors
 * the devices shown, so a device discovered twice is updated instead of added again.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.Bluetooth.BluetoothA2dpCustom;
import com.bratator.utils.Bluetooth.BluetoothInputDeviceCustom;
import com.bratator.utils.Bluetooth.ManagerBluetooth;
import com.bratator.utils.Bluetooth.StructBluetooth;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsConnexionBluetooth implements InterfaceViews {

    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;
    private ManagerInterface miParamsConnexion = null;

    private ManagerBluetooth mManagerBluetooth = null;

    private View viewParamsConnexionBluetooth = null;
    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private Button ib_parametre = null;
    private Button btn_refresh = null;
    private Button btn_change_state_bt = null;
    private ListView lv_bt = null;
    private LinearLayout ll_bt = null;
    private LinearLayout ll_top = null;
    private TextView tv_infos = null;

    private Dialog msg = null;

    private boolean interactionLoaded = false;

    private CustomArrayAdapterParamsConnexionBluetooth cam;
    private GestionList<StructBluetooth> gl;
    /**
     * Devices currently shown; used to tell a newly discovered device from one already listed,
     * through StructBluetooth equality.
     */
    private List<StructBluetooth> listBt;

    private Context context;

    /**
     * Bound to the main looper in the constructor, so the delayed list rebuild after a connection
     * runs on the UI thread.
     */
    private Handler handler;

    public ViewParamsConnexionBluetooth( ManagerInterface mi, ManagerInterface miParams, ManagerInterface miParamsConnexion) {

        this.mi = mi;
        this.miParams = miParams;
        this.miParamsConnexion = miParamsConnexion;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean hasInteractionLoaded() {
        return this.interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            this.context = this.miParamsConnexion.getContextInterface();
            // The later entry points all go through this instance, so prepareInteraction must run
            // before prepareActionView or hideView.
            this.mManagerBluetooth = new ManagerBluetooth(this.miParamsConnexion.getActivityMain());
            this.mManagerBluetooth.setOnEventBluetooth(new EventBluetooth());
            this.viewParamsConnexionBluetooth = this.miParamsConnexion.getView(ManagerInterface.TShowView.tsvParamsConnexionBluetooth);
            this.ib_up = (ImageButton)this.viewParamsConnexionBluetooth.findViewById(R.id.ib_up);
            this.ib_down = (ImageButton)this.viewParamsConnexionBluetooth.findViewById(R.id.ib_down);
            this.ib_parametre = (Button) this.viewParamsConnexionBluetooth.findViewById(R.id.ib_parametre);
            this.lv_bt = (ListView) this.viewParamsConnexionBluetooth.findViewById(R.id.lv_bt);
            this.ll_bt = (LinearLayout)this.viewParamsConnexionBluetooth.findViewById(R.id.ll_bt);
            this.ll_top = (LinearLayout)this.viewParamsConnexionBluetooth.findViewById(R.id.ll_top);

            this.btn_refresh = (Button)this.viewParamsConnexionBluetooth.findViewById(R.id.btn_refresh);
            this.btn_change_state_bt = (Button)this.viewParamsConnexionBluetooth.findViewById(R.id.btn_disable_bt);
            this.tv_infos = (TextView)this.viewParamsConnexionBluetooth.findViewById(R.id.tv_infos);
            this.btn_change_state_bt.setOnTouchListener(new BtnTouchDisableBt());
            this.ib_parametre.setOnTouchListener(new BtnTouchParam());
            this.btn_refresh.setOnTouchListener(new BtnTouchRefresh());

            ArrayList<StructBluetooth> liste = new ArrayList<StructBluetooth>();
            this.cam = new CustomArrayAdapterParamsConnexionBluetooth(mi.getContextInterface(),R.layout.item_parameter,liste, mi, this.miParamsConnexion, this.mManagerBluetooth);
            this.cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);
            // GestionList ties the list view to the up and down buttons and to the
            // single-selection adapter; every later load of devices goes through it.
            this.gl = new GestionList<>(mi.getActivityMain(), this.lv_bt, null, this.ib_up, this.ib_down, null, this.cam, mi );
            this.listBt = new ArrayList<>();
            this.interactionLoaded = true;

            onChangeInterfaceParams();
        }
        catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnexionBluetooth.prepareInteraction : " + e.getMessage());
        }
        return this.interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean action = false;
        try {
            // The receiver is removed before being activated, so each showing of the view goes
            // through the same remove-then-add sequence; hideView removes it again.
            this.mManagerBluetooth.removeReceiver();
            this.mManagerBluetooth.activeReceiver();
            prepareInterface();
            action=true;
        }catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnexionBluetooth.prepareActionView : " + e.getMessage());
        }
        return action;
    }

    @Override
    public void hideView() {

        // Stops Bluetooth broadcasts from reaching this view while it is hidden; prepareActionView
        // registers the receiver again.
        this.mManagerBluetooth.removeReceiver();
    }

    @Override
    public void onChangeLanguage() {
        try {
            // Only the two buttons with fixed labels are relabelled here; the toggle button's
            // label is set by prepareInterface according to the Bluetooth state.
            this.ib_parametre.setText(R.string.btn_params_bt);
            this.btn_refresh.setText(R.string.btn_refresh);
        }	catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnexionBluetooth.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if(this.hasInteractionLoaded()){

        }
    }

    @Override
    public boolean setDataView(DatasView... datasViews) {
        // Takes no data and always reports success.
        boolean action = true;
        return action;
    }

    private void prepareInterface() {
        // With Bluetooth on, the device area replaces the info text, refresh is hidden while a
        // scan runs, and the list is rebuilt. With it off, only the info text shows, refresh is
        // hidden and the list is emptied. The toggle button's label names the opposite action.
        if( this.mManagerBluetooth.isEnabledBluetooth() ) {
            this.tv_infos.setVisibility(View.GONE);
            this.ll_bt.setVisibility(View.VISIBLE);
            if(this.mManagerBluetooth.isDiscoveringDevices())
                this.btn_refresh.setVisibility(View.INVISIBLE);
            else
                this.btn_refresh.setVisibility(View.VISIBLE);
            this.btn_change_state_bt.setText(R.string.btn_disconnect_bt);
            prepareBtList();
        }
        else {
            this.tv_infos.setVisibility(View.VISIBLE);
            this.ll_bt.setVisibility(View.GONE);
            this.btn_refresh.setVisibility(View.INVISIBLE);
            this.btn_change_state_bt.setText(R.string.btn_connect_bt);
            this.gl.loadlist(new ArrayList<StructBluetooth>());
        }
    }

    private void prepareBtList() {
        // Does nothing while a scan is running, so a discovery in progress and the devices it has
        // added are left as they are. Otherwise the paired devices replace the list and a new
        // discovery starts, whose results arrive in onAddDeviceDiscovered.
        if(!this.mManagerBluetooth.isDiscoveringDevices()) {
            List<StructBluetooth> listUp = this.mManagerBluetooth.getListDevicesPaired();
            this.listBt.clear();
            this.listBt.addAll(listUp);
            this.gl.loadlist(this.listBt);
            this.mManagerBluetooth.startDiscoverDevices();
        }
    }

    private void refreshList() {
        // Same no-op while discovering; the refresh button is invisible during a scan in any case.
        prepareBtList();
    }

    /*
	 * Classe gérant les évènements liés au Bluetooth
	 */

    private class EventBluetooth implements ManagerBluetooth.OnEventBluetooth {

        @Override
        public void onStateChanged(boolean isActive) {
            // The toggle button does not redraw anything itself; the screen follows the state
            // reported here.
            prepareInterface();
        }

        @Override
        public void onVisibility(boolean isVisible) {

        }

        @Override
        public void onStartScan() {
            // Keeps the refresh button hidden for the length of the scan; onFinishScan shows it
            // again.
            btn_refresh.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onFinishScan() {
            btn_refresh.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAddDeviceDiscovered(StructBluetooth newDevice) {
            // indexOf relies on StructBluetooth equality. A device not yet listed is appended to
            // both listBt and the adapter, and the up/down buttons are recomputed; a known device
            // only has its row updated.
            int position = listBt.indexOf(newDevice);
            if(position == -1){
                listBt.add(newDevice);
                cam.addItem(newDevice);
                gl.gestionBtnUpDown();
            }
            else{
                cam.updateItem(newDevice);
            }
        }

        @Override
        public void onLinkedDevice(StructBluetooth device) {
                // Pairing changes only refresh the matching row; the list itself is not rebuilt.
                cam.updateItem(device);
        }

        @Override
        public void onConnectedDevice(final StructBluetooth device, boolean isConnected) {
            if(isConnected){
                // Only a connection triggers a rebuild, one second later on the main thread; if a
                // scan is still running by then, prepareBtList does nothing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        prepareBtList();
                    }
                }, 1000);

            }
        }

        @Override
        public void onConnectedA2dp(StructBluetooth device, BluetoothA2dpCustom bluetoothA2dp) {

        }

        @Override
        public void onConnectedHeadset(StructBluetooth device, BluetoothHeadset bluetoothHeadset) {

        }

        @Override
        public void onConnectedInputDevice(StructBluetooth device, BluetoothInputDeviceCustom bluetoothInputDevice) {

        }

        @Override
        public void onConnectedGatt(StructBluetooth device, BluetoothGattServer bluetoothGattServer) {

        }
    }

    private class BtnTouchDisableBt implements View.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Acts on ACTION_DOWN and returns false so the touch is not consumed; the
                    // label and list change later through onStateChanged.
                    if(mManagerBluetooth.isEnabledBluetooth())
                        mManagerBluetooth.disableBluetooth();
                    else
                        mManagerBluetooth.enableBluetooth();
                }catch (Exception e) {
                    GestionLog.logError("Error ViewParamsConnexionBluetooth.BtnTouchDisableWifi.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    private class BtnTouchParam implements View.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Opens the system Bluetooth settings from the main activity, passing the
                    // analytics manager along.
                    ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsBluetooth, mi.getActivityMain(), mi.getManagerAnalytics());
                }catch (Exception e) {
                    GestionLog.logError("Error ViewParamsConnexionBluetooth.BtnTouchParam.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    private class BtnTouchRefresh implements View.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Any exception from the rebuild is logged here, so the touch handling itself
                    // never throws.
                    refreshList();
                }catch (Exception e) {
                    GestionLog.logError("Error ViewParamsConnexionBluetooth.BtnTouchRefresh.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }
}
