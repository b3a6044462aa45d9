/*
 * Runs the demo-mode settings panel. Two checkboxes act like a pair of radio buttons choosing
 * which demo configuration is stored under "config_mode_demo"; a third switches the current
 * account to or from a demo account; a button reinitialises the demo. prepareConfigsInterface
 * syncs the widgets from the stored preference and the current account, and most listeners write
 * their change and then call it again. Because setChecked fires the listeners, each one first
 * compares against the stored value or the account state, which stops a refresh from re-entering
 * itself.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;

public class ViewParamsModeDemo implements InterfaceViews {
    /**
     * Only tdvInitAccount exists; its first datum is read as a boolean into isInitAccount.
     */
    public enum TDatasView{
        tdvInitAccount
    }

    /**
     * mi supplies the current account, the system-settings check and navigation in the parameters
     * view; miParams supplies this panel's view, the preference context and the demo reset.
     */
    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;

    private View viewParamsModeDemo = null;
    private Button btn_init_demo = null;
    private TextView tv_presentation = null;
    private CheckBox cb_info_magasin = null;
    private CheckBox cb_info_formation = null;
    private CheckBox cb_activer_compte_fictif = null;
    private LinearLayout ll_activation_demo = null;
    /**
     * Set through setDataView and reset by hideView; while true, the demo-account activation block
     * is hidden.
     */
    private boolean isInitAccount = false;

    private boolean interactionLoaded = false;

    public ViewParamsModeDemo(ManagerInterface mi , ManagerInterface miParams) {
        this.mi = mi;
        this.miParams = miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return this.interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            this.viewParamsModeDemo = this.miParams.getView(ManagerInterface.TShowView.tsvParamsModeDemo);

            this.btn_init_demo = this.viewParamsModeDemo.findViewById(R.id.btn_init_demo);
            this.tv_presentation = this.viewParamsModeDemo.findViewById(R.id.tv_presentation);
            this.cb_info_magasin = this.viewParamsModeDemo.findViewById(R.id.cb_info_magasin);
            this.cb_info_formation = this.viewParamsModeDemo.findViewById(R.id.cb_info_formation);
            this.cb_activer_compte_fictif = this.viewParamsModeDemo.findViewById(R.id.cb_activer_compte_fictif);
            this.ll_activation_demo = this.viewParamsModeDemo.findViewById(R.id.ll_activation_demo);

            this.cb_info_magasin.setOnCheckedChangeListener(new OnCheckedChangeMagasin());
            this.cb_info_formation.setOnCheckedChangeListener(new OnCheckedChangeFormation());
            this.cb_activer_compte_fictif.setOnCheckedChangeListener(new CheckedBoxActiverCompteFictif());
            this.btn_init_demo.setOnTouchListener(new OnTouchBtnInitDemo());

            this.interactionLoaded = true;

            this.onChangeInterfaceParams();
        }catch (Exception err){
            GestionLog.logError("Error viewParamsModeDemo.prepareInteraction : "+err.getMessage());
        }

        return this.interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        this.prepareConfigsInterface();

        return true;
    }

    @Override
    public boolean setDataView(DatasView... datasViewShow) {
        boolean dataSetView = true;
        try {
            // Null or empty input returns true. Otherwise the loop stops at the first entry that
            // is not tdvInitAccount and returns false: given tdvInitAccount(true) followed by
            // another type, isInitAccount becomes true and the result is false.
            if (datasViewShow != null && datasViewShow.length > 0) {
                dataSetView = true;
                for (DatasView dv : datasViewShow) {
                    dataSetView = false;
                    if (dv.getTypeDatas() instanceof TDatasView && ((TDatasView) dv.getTypeDatas()).ordinal() == TDatasView.tdvInitAccount.ordinal()) {
                        // A missing or non-boolean first datum throws; the error is logged and
                        // false is returned, since dataSetView was already cleared for this entry.
                        this.isInitAccount = (boolean) dv.getDatas()[0];
                        dataSetView = true;
                    }

                    if (!dataSetView) break;
                }
            }
        }catch (Exception err){
            GestionLog.logError("Error viewParamsModeDemo.setDataView : "+err.getMessage());
        }

        return dataSetView;
    }

    @Override
    public void hideView() {
        // Clears the flag so the next display shows the activation block unless setDataView sets
        // it again.
        this.isInitAccount = false;
    }

    @Override
    public void onChangeLanguage() {
        try{
            // cb_info_magasin is not relabelled here; its text depends on system-settings access
            // and is set in prepareConfigsInterface.
            this.btn_init_demo.setText(R.string.btn_init_demo);
            this.tv_presentation.setText(R.string.txt_info_config_demo);
            this.cb_info_formation.setText(R.string.txt_info_config_demo_formation);
            this.cb_activer_compte_fictif.setText(R.string.cb_activer_compte_fictif);
        }catch (Exception err){
            GestionLog.logError("Error viewParamsModeDemo.onChangeLanguage : "+err.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        this.hasInteractionLoaded();
    }

    //=============================================================
    // private
    //=============================================================
    private void prepareConfigsInterface(){
        this.cb_info_magasin.setText((StructFacilotab.isSettingsSystemAccess(this.mi.getContextInterface()))?R.string.txt_info_config_demo_magasin_signed:R.string.txt_info_config_demo_magasin);

        if(this.isInitAccount){
            this.ll_activation_demo.setVisibility(View.GONE);
        }else{
            this.ll_activation_demo.setVisibility(View.VISIBLE);
            // setChecked fires CheckedBoxActiverCompteFictif, which then does nothing because the
            // box equals the account's demo state.
            this.cb_activer_compte_fictif.setChecked(this.mi.getAccountCurrent().isMailDemo());
            this.btn_init_demo.setVisibility((this.mi.getAccountCurrent().isMailDemo())?View.VISIBLE:View.GONE);
        }

        // Stored as a long with 0 as default; a value matching neither mode key leaves both boxes
        // unchanged. Each setChecked below fires a listener that finds the preference already
        // written and does nothing.
        int choixConfigModeDemo = (int)SharedInfosPrefs.getDataLong("config_mode_demo", this.miParams.getContextInterface(), 0);
        switch (choixConfigModeDemo){
            case StructParamsGlobal.KEY_MODE_DEMO_FORMATION:
                this.cb_info_formation.setChecked(true);
                this.cb_info_magasin.setChecked(false);
                break;

            case StructParamsGlobal.KEY_MODE_DEMO_MAGASIN:
                this.cb_info_formation.setChecked(false);
                this.cb_info_magasin.setChecked(true);
                break;

            default: break;
        }
    }

    //=============================================================
    // les listener
    //=============================================================
    private class OnCheckedChangeMagasin implements CompoundButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Checking writes the shop mode once, reapplies demo defaults when the current account
            // is a demo one, and refreshes. Unchecking the box of the active mode only refreshes,
            // which re-checks it, so the active mode can only be replaced by checking the other
            // box, never cleared.
            if(b && SharedInfosPrefs.getDataLong("config_mode_demo", ViewParamsModeDemo.this.miParams.getContextInterface(), 0) != StructParamsGlobal.KEY_MODE_DEMO_MAGASIN) {
                SharedInfosPrefs.setDataLong("config_mode_demo", StructParamsGlobal.KEY_MODE_DEMO_MAGASIN, ViewParamsModeDemo.this.miParams.getContextInterface());
                if(ViewParamsModeDemo.this.miParams.getAccountCurrent().isMailDemo())
                    ViewParamsModeDemo.this.miParams.getFacilotab().prepareParamsDefaultDemo(ViewParamsModeDemo.this.miParams.getAccountCurrent());

                ViewParamsModeDemo.this.prepareConfigsInterface();
            }else if(!b && SharedInfosPrefs.getDataLong("config_mode_demo", ViewParamsModeDemo.this.miParams.getContextInterface(), 0) == StructParamsGlobal.KEY_MODE_DEMO_MAGASIN){
                ViewParamsModeDemo.this.prepareConfigsInterface();
            }
        }
    }

    private class OnCheckedChangeFormation implements CompoundButton.OnCheckedChangeListener{

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Same logic as the other mode listener, applied to KEY_MODE_DEMO_FORMATION.
            if(b && SharedInfosPrefs.getDataLong("config_mode_demo", ViewParamsModeDemo.this.miParams.getContextInterface(), 0) != StructParamsGlobal.KEY_MODE_DEMO_FORMATION) {
                SharedInfosPrefs.setDataLong("config_mode_demo", StructParamsGlobal.KEY_MODE_DEMO_FORMATION, ViewParamsModeDemo.this.miParams.getContextInterface());
                if(ViewParamsModeDemo.this.miParams.getAccountCurrent().isMailDemo())
                    ViewParamsModeDemo.this.miParams.getFacilotab().prepareParamsDefaultDemo(ViewParamsModeDemo.this.miParams.getAccountCurrent());

                ViewParamsModeDemo.this.prepareConfigsInterface();
            }else if(!b && SharedInfosPrefs.getDataLong("config_mode_demo", ViewParamsModeDemo.this.miParams.getContextInterface(), 0) == StructParamsGlobal.KEY_MODE_DEMO_FORMATION){
                ViewParamsModeDemo.this.prepareConfigsInterface();
            }
        }
    }

    private class OnTouchBtnInitDemo implements View.OnTouchListener{

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Fires on ACTION_DOWN and consumes it, so one press triggers one reset.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                ViewParamsModeDemo.this.miParams.getFacilotab().reinitialiserDemo();

                return true;
            }
            return false;
        }
    }

    /**
     * gestion du click sur case à cocher pour activer ou désactiver le compte fictif
     */
    private class CheckedBoxActiverCompteFictif implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // This comparison makes the handler ignore programmatic setChecked calls that
                // already match the account, such as the one in prepareConfigsInterface.
                if(ViewParamsModeDemo.this.mi.getAccountCurrent().isMailDemo() != isChecked) {
                    ViewParamsModeDemo.this.mi.getFacilotab().chercherCompteDemo(isChecked);

                    ViewParamsModeDemo.this.miParams.setCanClick(true);

                    // Tested after chercherCompteDemo has run. When the account has a non-zero id
                    // and is no longer a demo one, the whole parameters view is reinitialised.
                    // Otherwise only the title and disconnect button refresh and this panel
                    // resyncs.
                    if(ViewParamsModeDemo.this.mi.getAccountCurrent().getIdAccount() != 0 && !ViewParamsModeDemo.this.mi.getAccountCurrent().isMailDemo()) {
                        // désactivation du compte fictif -> rafraichir l'interface
                        ViewParamsModeDemo.this.mi.showView(ManagerInterface.TShowView.tsvParameters,
                                new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipDefault, true));

                    }else{
                        ViewParamsModeDemo.this.mi.setDataView(ManagerInterface.TShowView.tsvParameters,
                                new DatasView(ViewParameters.TInfoParams.tipRefreshTitle),
                                new DatasView(ViewParameters.TInfoParams.tipRefreshBtnDeconnect));

                        ViewParamsModeDemo.this.prepareConfigsInterface();
                    }
                }
            }catch (Exception err){
                GestionLog.logError("Error viewParamsModeDemo.CheckedBoxActiverCompteFictif.onCheckedChanged: "+err.getMessage());
            }
        }
    }
}
