/*
 * Shows the mobile-data status of the connected SIM in a text line, and opens the system
 * mobile-data settings when its button is pressed. prepareInteraction looks up the widgets in the
 * view supplied by the connection-parameters manager and hooks up the button. setDataView must
 * then hand over a NetworkChangeReceiver, because prepareActionView uses it after filling the
 * text; without it that call ends in its catch block and returns false. Errors in these steps are
 * logged rather than thrown and are reported through the boolean results.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bratator.FacilotabS.NetworkChangeReceiver;
import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.StructSimInfos;

public class ViewParamsConnexion3g implements InterfaceViews {
    private ManagerInterface mi = null;
    private View viewParamsConnexion3g = null;
    private ManagerInterface miParamsConnexion = null;

    /**
     * Filled by prepareInteraction; prepareActionView writes the SIM status into it, so
     * prepareInteraction must run first.
     */
    private TextView tv_info_3g = null;	
	private ImageButton ib_param_3g = null;

    private boolean interactionLoaded = false;
    /**
     * Set only through setDataView; stays null until a tsbNormal entry with at least one datum
     * arrives.
     */
    private NetworkChangeReceiver receiver;

    public ViewParamsConnexion3g( ManagerInterface mi, ManagerInterface miParamsConnexion) {
        this.mi = mi;
        this.miParamsConnexion = miParamsConnexion;
    }

    /**
     * Tag for DatasView entries; a tsbNormal entry carries the NetworkChangeReceiver as its first
     * datum.
     */
    public enum TStatusBroadcast  {
        tsbNormal
    }

    @Override
    public boolean hasInteractionLoaded() {
        return this.interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {

        try {
            this.viewParamsConnexion3g = miParamsConnexion.getView(ManagerInterface.TShowView.tsvParamsConnexion3G);
            this.tv_info_3g = (TextView)this.viewParamsConnexion3g.findViewById(R.id.tv_info_3g);
            this.ib_param_3g = (ImageButton)this.viewParamsConnexion3g.findViewById(R.id.ib_param_3g);
            this.ib_param_3g.setOnTouchListener(new BtnTouchParam3g());
            // Marked as loaded before onChangeInterfaceParams is called, whose body only runs once
            // this flag is true.
            this.interactionLoaded = true;
            onChangeInterfaceParams();
        }
        catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnexion3g.prepareInteraction : " + e.getMessage());
        }
        return this.interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean action = false;
        try {
            StructSimInfos ssi = GestionConnectivity.getSimConnected(mi.getContextInterface());
            // A missing SIM or an empty operator name falls back to the generic mobile-data label.
            if(ssi == null || ssi.getOperatorName().length() <= 0 ) {
                this.tv_info_3g.setText(mi.getStringFromId(R.string.txt_data_mobile));
            } else {
                // For a connected operator X, the argument is "X " followed by the connected
                // label, inserted into the txt_data_mobile_name format.
                this.tv_info_3g.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_data_mobile_name), ssi.getOperatorName() + " " + (ssi.isConnected() ? mi.getStringFromId(R.string.txt_data_mobile_connected) : mi.getStringFromId(R.string.txt_data_mobile_notconnected))));
            }
            // Clears the receiver's network-change callback; if setDataView has not supplied a
            // receiver, this throws into the catch and the method returns false.
            this.receiver.setOnActionNetworkChange(null);
            action = true;
        }
        catch (Exception exc) {
            GestionLog.logError("Error ViewParamsConnexion3g.prepareActionView : " + exc.getMessage());
        }

        return action;
    }

    @Override
    public void hideView() {

    }

    @Override
    public boolean  setDataView(DatasView... datasView) {
        boolean isOk = true;
        try {
            // With no entries the result stays true. Each entry resets the flag, and only a
            // tsbNormal entry with a non-empty data array sets it back. The loop therefore stops
            // at the first entry that fails, and the last entry processed decides the result.
            if( datasView != null && datasView.length > 0) {
                for (DatasView dv : datasView) {
                    isOk=false;
                    if (dv.getTypeDatas() instanceof TStatusBroadcast) {
                        switch ((TStatusBroadcast) dv.getTypeDatas()) {
                            case tsbNormal:
                                Object[] datas = dv.getDatas();
                                if (datas != null && datas.length > 0) {
                                    // A first datum of another type makes this cast throw; the
                                    // catch logs it and false is returned, since the flag was
                                    // already reset.
                                    this.receiver=(NetworkChangeReceiver)datas[0];
                                    isOk=true;
                                }
                                break;
                        }
                    }
                    if(!isOk) break;
                }
            }
        }
        catch (Exception e) {
            GestionLog.logError("Error ViewParamsConnextionWifi.setDataView : " + e.getMessage());
        }

        return isOk;
    }

    @Override
    public void onChangeLanguage() {

    }

    @Override
    public void onChangeInterfaceParams() {
        if(this.hasInteractionLoaded()){

        }
    }

    private class BtnTouchParam3g implements View.OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The settings screen opens on the press itself, not on release; returning false
            // leaves the event unconsumed for other handlers.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                	ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsMobileData, mi.getContextInterface(), mi.getManagerAnalytics());
                }catch (Exception e) {
                	GestionLog.logError("Error ViewParamsConnexion3g.BtnTouchParam3g.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }
}
