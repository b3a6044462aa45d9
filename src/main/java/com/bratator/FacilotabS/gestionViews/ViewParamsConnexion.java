/*
 * Runs the connection settings screen through the InterfaceViews life cycle. prepareInteraction
 * runs once: it binds the tab buttons and builds the child manager. Each prepareActionView
 * registers the broadcast receiver if needed and shows the current tab, and hideView undoes both.
 * The isShown flag pairs registration with unregistration across repeated shows. Tab touches go
 * through showOnglet, which recolours the three buttons and hands the receiver to the chosen
 * screen; network events come back through setDataView and only ever refresh the Wi-Fi list.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratator.FacilotabS.NetworkChangeReceiver;
import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;

/**
 * Connection settings: Wi-Fi, mobile data and Bluetooth tabs. The four screens stand in the
 * layout, in fl_contenu (ll_params_wifi, ll_3g, ll_bluetooth, ll_enter_password); a child
 * ManagerInterface on fl_contenu shows one at a time. The Wi-Fi list and its password screen
 * switch to each other with showView and backView on that manager. While the view is shown, one
 * NetworkChangeReceiver is registered and handed to the Wi-Fi and mobile data screens, which set
 * themselves as its listener.
 */
public class ViewParamsConnexion implements InterfaceViews {

    /**
     * Network events the Wi-Fi screens and adapter send to this view through setDataView;
     * tanOnError carries the NetworkInfo.DetailedState.
     */
    public enum TActionNetwork {
        tanOnChange,
        tanOnConnected,
        tanOnDisConnected,
        tanOnError
    }

    private enum TOnglet {
        toWifi,
        to3g,
        toBluetooth
    }

    /**
     * mi supplies the activity that registers and unregisters the receiver. miParams supplies the
     * parent settings view, the activity and context for the child manager, and the theme
     * drawables and colours.
     */
    private ManagerInterface mi;
    private ManagerInterface miParams;
    /**
     * Stays null until addConnexionViews succeeds. onChangeLanguage and setDataView check for
     * null, while hideView and showOnglet rely on their catch blocks.
     */
    private ManagerInterface miParamsConnexion = null;
    private View viewParamsConnexion = null;
    private TextView btn_tab_wifi = null;
    private TextView btn_tab_3g = null;
    private TextView btn_tab_bluetooth = null;
    private ViewGroup fl_contenu = null;

    /**
     * A single receiver serves the whole life of this view. It is built with no listener; the
     * shown screen sets the listener, and this class clears it.
     */
    private NetworkChangeReceiver receiver = new NetworkChangeReceiver(null);
    /**
     * true only between registerReceiver and unregisterReceiver. This prevents a double
     * registration, and it prevents unregistering a receiver that is not registered, which Android
     * rejects with an IllegalArgumentException.
     */
    private boolean isShown = false;
    /**
     * The tab prepareActionView opens. It is set by every showOnglet and reset to Wi-Fi by
     * hideView.
     */
    private TOnglet ongletCurrent = TOnglet.toWifi;
    private boolean interactionLoaded = false;

    public ViewParamsConnexion(ManagerInterface mi, ManagerInterface miParams) {
        this.mi = mi;
        this.miParams = miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            // If any lookup here throws, addConnexionViews is never reached and interactionLoaded
            // stays false.
            viewParamsConnexion = miParams.getView(ManagerInterface.TShowView.tsvParamsConnexion);
            btn_tab_wifi = viewParamsConnexion.findViewById(R.id.btn_tab_wifi);
            btn_tab_3g = viewParamsConnexion.findViewById(R.id.btn_tab_3g);
            btn_tab_bluetooth = viewParamsConnexion.findViewById(R.id.btn_tab_bluetooth);
            fl_contenu = viewParamsConnexion.findViewById(R.id.fl_contenu);

            btn_tab_wifi.setOnTouchListener(new BtnTouchOnglet(TOnglet.toWifi));
            btn_tab_3g.setOnTouchListener(new BtnTouchOnglet(TOnglet.to3g));
            btn_tab_bluetooth.setOnTouchListener(new BtnTouchOnglet(TOnglet.toBluetooth));

            // onChangeInterfaceParams runs only after this, since it checks interactionLoaded.
            interactionLoaded = addConnexionViews();
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnexion.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    /**
     * The screens are taken from fl_contenu before the first showView, which empties it and then
     * puts back only the screen shown.
     */
    private boolean addConnexionViews() {
        boolean res = false;
        try {
            miParamsConnexion = new ManagerInterface(miParams.getActivityMain(), miParams.getContextInterface(), fl_contenu, miParams.getFacilotab());
            // The Wi-Fi and password screens receive the same miParamsConnexion so each can call
            // showView or backView to reach the other. The 3g screen is the only one built without
            // miParams.
            miParamsConnexion.addViewList(ManagerInterface.TShowView.tsvParamsConnexionWifi, viewParamsConnexion.findViewById(R.id.ll_params_wifi), new ViewParamsConnexionWifi(mi, miParams, miParamsConnexion));
            miParamsConnexion.addViewList(ManagerInterface.TShowView.tsvParamsConnexionSaisir, viewParamsConnexion.findViewById(R.id.ll_enter_password), new ViewParamsConnexionEnterPassword(mi, miParams, miParamsConnexion));
            miParamsConnexion.addViewList(ManagerInterface.TShowView.tsvParamsConnexion3G, viewParamsConnexion.findViewById(R.id.ll_3g), new ViewParamsConnexion3g(mi, miParamsConnexion));
            miParamsConnexion.addViewList(ManagerInterface.TShowView.tsvParamsConnexionBluetooth, viewParamsConnexion.findViewById(R.id.ll_bluetooth), new ViewParamsConnexionBluetooth(mi, miParams, miParamsConnexion));
            res = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnexion.addConnexionViews : " + e.getMessage());
        }
        return res;
    }

    /**
     * Registers the network receiver and opens the Wi-Fi tab, or the tab left open while the view
     * was not hidden.
     */
    @Override
    public boolean prepareActionView() {
        try {
            // A second prepareActionView while still shown skips registration and only re-shows
            // the tab.
            if (!isShown) {
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
                // System broadcasts reach a receiver that is not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    mi.getActivityMain().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    mi.getActivityMain().registerReceiver(receiver, filter);
                isShown = true;
            }
            // Runs on every call, so showing the view again redraws the tab buttons and re-sends
            // the receiver to the current screen.
            showOnglet(ongletCurrent);
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnexion.prepareActionView : " + e.getMessage());
        }
        return true;
    }

    /**
     * Stops the screen shown (Wi-Fi polls, Bluetooth receiver) and the network receiver; the next
     * opening starts on the Wi-Fi tab.
     */
    @Override
    public void hideView() {
        try {
            ongletCurrent = TOnglet.toWifi;
            // The listener is detached before the screen is hidden, so an event arriving meanwhile
            // reaches no screen.
            receiver.setOnActionNetworkChange(null);
            // Hides whichever child screen is current, so a password screen left open is stopped
            // too.
            miParamsConnexion.hideView(miParamsConnexion.getCurrentView());
            if (isShown) {
                isShown = false;
                mi.getActivityMain().unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnexion.hideView : " + e.getMessage());
        }
    }

    @Override
    public void onChangeLanguage() {
        if (miParamsConnexion != null)
            miParamsConnexion.sendInfoChangeLanguage();
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {
        }
    }

    /**
     * A network event refreshes the Wi-Fi list when it is on screen. This also gives the receiver
     * back to the list after a connection attempt, during which the adapter listens to it. The
     * password screen is left as it is.
     */
    @Override
    public boolean setDataView(DatasView... datas) {
        boolean res = true;
        if (datas != null) {
            for (DatasView dv : datas) {
                // A DatasView whose type is not a TActionNetwork stops the loop and makes the
                // result false, after earlier entries have already acted. For example,
                // (tanOnChange, other) refreshes once and returns false, while null or an empty
                // array returns true.
                res = dv.getTypeDatas() instanceof TActionNetwork;
                if (!res) break;
                if (dv.getTypeDatas() == TActionNetwork.tanOnError && dv.getDatas() != null && dv.getDatas().length > 0)
                    GestionLog.log("ViewParamsConnexion network error : " + dv.getDatas()[0]);
                // Refreshes once per entry, and only while the view is registered and the Wi-Fi
                // list is the current child screen.
                if (isShown && miParamsConnexion != null && miParamsConnexion.isCurrentView(ManagerInterface.TShowView.tsvParamsConnexionWifi))
                    miParamsConnexion.refreshViewCurrent(false);
            }
        }
        return res;
    }

    /**
     * showView with highLevel hides the screen shown before, password screen included.
     */
    private void showOnglet(TOnglet onglet) throws Exception {
        ongletCurrent = onglet;
        prepareOnglet(btn_tab_wifi, onglet == TOnglet.toWifi);
        prepareOnglet(btn_tab_3g, onglet == TOnglet.to3g);
        prepareOnglet(btn_tab_bluetooth, onglet == TOnglet.toBluetooth);

        // The screen shown sets its own listener; until then no event reaches a hidden one.
        receiver.setOnActionNetworkChange(null);
        miParamsConnexion.setCanClick(true);
        switch (onglet) {
            case toWifi:
                // The Wi-Fi and 3g screens get the receiver inside a DatasView typed tsbNormal;
                // the Bluetooth screen gets no data and never sees this receiver.
                miParamsConnexion.showView(ManagerInterface.TShowView.tsvParamsConnexionWifi, true, new DatasView(ViewParamsConnexionWifi.TStatusBroadcast.tsbNormal, receiver));
                break;
            case to3g:
                miParamsConnexion.showView(ManagerInterface.TShowView.tsvParamsConnexion3G, true, new DatasView(ViewParamsConnexion3g.TStatusBroadcast.tsbNormal, receiver));
                break;
            case toBluetooth:
                miParamsConnexion.showView(ManagerInterface.TShowView.tsvParamsConnexionBluetooth, true);
                break;
        }
    }

    // The selected tab is violet with pink text, the others grey, as in the other settings tabs.
    private void prepareOnglet(TextView btn, boolean selected) {
        btn.setBackground(miParams.getDrawableFromAttrId(selected ? R.attr.btn_tab_violet : R.attr.btn_tab_grey));
        btn.setTextColor(miParams.getColorFromAttrId(selected ? R.attr.color_txt_btn_pink : R.attr.color_text));
    }

    private class BtnTouchOnglet implements View.OnTouchListener {
        private TOnglet onglet;

        public BtnTouchOnglet(TOnglet onglet) {
            this.onglet = onglet;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Switches on ACTION_DOWN and returns true so the rest of the gesture comes back here.
            // Touching the tab already shown runs showOnglet again and re-shows that screen.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    showOnglet(onglet);
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsConnexion.BtnTouchOnglet.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }
}
