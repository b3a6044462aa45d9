/*
 * Drives the synchronisation settings screen, which starts a sync of the current account or of all
 * accounts and toggles automatic sync. prepareInteraction binds the widgets and installs the
 * listeners; prepareActionView then fills the labels and the checkbox from the current account.
 * Both sync buttons report progress through one shared OnSyncronisationContacts instance. That
 * instance writes into whichever label the last touched button pointed it at.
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
import com.bratator.FacilotabS.util.Contact.GestionContact;
import com.bratator.utils.Application.GestionAppsSynchro;
import com.bratator.utils.GestionLog;

public class ViewParamsSynchronisation implements InterfaceViews {
    /**
     * Scope of the sync a button starts: only the current account, or all accounts through
     * synchroAllAccounts.
     */
    public enum TypeSynchronisation{
        tsCurrentCompte,
        tsAllComptes,
    }
    private ManagerInterface miParams;
    private View viewParamsSynchronisation = null;
    private Button btn_synchronisation_compte = null;
    private Button btn_synchronisation_comptes = null;
    private TextView tv_synchronisation_compte = null;
    private TextView tv_synchronisation_comptes = null;
    private LinearLayout ll_synchronisation_comptes = null;
    private CheckBox cb_auto_synchro = null;
    /**
     * Shared by both buttons; its target label is switched before each sync starts.
     */
    private OnSyncronisationContacts onSyncronisationContacts = null;
    private OnSynchronisationApps onSynchronisationApps = null;
    private boolean interactionLoaded = false;

    public ViewParamsSynchronisation(ManagerInterface miParams){
        this.miParams = miParams ;
    }
    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }
    @Override
    public boolean prepareInteraction() {
        try {
            this.viewParamsSynchronisation = miParams.getView(ManagerInterface.TShowView.tsvParamsSynchronisation);
            this.tv_synchronisation_compte = (TextView) this.viewParamsSynchronisation.findViewById(R.id.tv_synchronisation_compte);
            this.tv_synchronisation_comptes = (TextView) this.viewParamsSynchronisation.findViewById(R.id.tv_synchronisation_comptes);
            this.btn_synchronisation_compte = (Button) this.viewParamsSynchronisation.findViewById(R.id.btn_synchronisation_compte);
            this.btn_synchronisation_comptes = (Button) this.viewParamsSynchronisation.findViewById(R.id.btn_synchronisation_comptes);
            this.ll_synchronisation_comptes = (LinearLayout) this.viewParamsSynchronisation.findViewById(R.id.ll_synchronisation_comptes);
            this.cb_auto_synchro = (CheckBox) this.viewParamsSynchronisation.findViewById(R.id.cb_auto_synchro);
            // Because the listener is installed here, the setChecked call in prepareActionView
            // also fires it whenever the state changes, writing that value back into the settings.
            this.cb_auto_synchro.setOnCheckedChangeListener(new CheckedBoxActiveSynchroChange());
            // Each button gets its own listener that carries its sync scope.
            this.btn_synchronisation_compte.setOnTouchListener(new BtnTouchSynchroniser(TypeSynchronisation.tsCurrentCompte));
            this.btn_synchronisation_comptes.setOnTouchListener(new BtnTouchSynchroniser(TypeSynchronisation.tsAllComptes));
            this.onSyncronisationContacts = new OnSyncronisationContacts();
            this.onSynchronisationApps = new OnSynchronisationApps();
            interactionLoaded = true ;
            onChangeInterfaceParams();
        } catch (Exception e){
            GestionLog.logError("Error ViewParamsSynchronisation.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }
    @Override
    public boolean prepareActionView() {
        // Stays false unless every step below succeeds, so a failed fill makes the method return
        // false.
        boolean isPresetView = false ;
        try {
            // The all-accounts row is shown only when more than one account exists. With one
            // account it is INVISIBLE, so it keeps its layout space.
            this.ll_synchronisation_comptes.setVisibility(this.miParams.getFacilotab().getListAccounts().size() > 1 ? View.VISIBLE : View.INVISIBLE);
            // Demo accounts are shown by first name, since their address is not a real one; other
            // accounts are shown by email.
            this.tv_synchronisation_compte.setText(this.miParams.getFormatString(this.miParams.getStringFromId(R.string.txt_synchronisation), this.miParams.getAccountCurrent().isMailDemo() ? this.miParams.getAccountCurrent().getFirstName() : this.miParams.getAccountCurrent().getEmail()));
            this.tv_synchronisation_comptes.setText(this.miParams.getStringFromId(R.string.txt_synchronisation_comptes));
            // Mirrors the stored auto-sync setting. Toggling the box writes the new value back
            // through CheckedBoxActiveSynchroChange.
            this.cb_auto_synchro.setChecked(this.miParams.getAccountCurrent().getParams().getParamsPerso().isAutoSynchro());
            isPresetView = true ;
        } catch (Exception e){
            GestionLog.logError("Error ViewParamsSynchronisation.prepareActionView : " + e.getMessage());
        }
        return isPresetView;
    }

    @Override
    public void hideView() {

    }

    @Override
    public void onChangeLanguage() {
        this.btn_synchronisation_compte.setText(R.string.btn_synchroniser_compte);
        this.btn_synchronisation_comptes.setText(R.string.btn_synchroniser_comptes);
        this.cb_auto_synchro.setText(R.string.txt_cb_auto_synchro);
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()){
        }
    }

    @Override
    public boolean setDataView(DatasView... datasViews) {
        return true;
    }
    private class CheckedBoxActiveSynchroChange implements CheckBox.OnCheckedChangeListener{
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            try {
                // b is the new checked state, written straight into the current account's personal
                // settings.
                miParams.getAccountCurrent().getParams().getParamsPerso().setAutoSynchro(b);
            } catch (Exception e){
                GestionLog.logError("Error ViewParamsSynchronisation.CheckedBoxActiveSynchroChange.onCheckedChanged: " + e.getMessage());
            }
        }
    }
    private class BtnTouchSynchroniser implements Button.OnTouchListener{
        /**
         * This default is always replaced by the constructor argument.
         */
        TypeSynchronisation typeSynchronisation = TypeSynchronisation.tsCurrentCompte ;
        private BtnTouchSynchroniser(TypeSynchronisation typeSynchronisation){
            super();
            this.typeSynchronisation = typeSynchronisation ;
        }
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN starts a sync, and it is consumed even when the sync throws; any
            // other action returns false.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                try {
                    switch (this.typeSynchronisation){
                        case tsCurrentCompte:
                            // Demo and temporary accounts cannot be synchronised
                            if (miParams.getAccountCurrent().isMailDemo() || miParams.getAccountCurrent().isMailTemp(miParams.getActivityMain())){
                                tv_synchronisation_compte.setText(miParams.getStringFromId(R.string.txt_error_account_demo));
                            } else {
                                // The label must be set before synchronisation starts, so the
                                // first progress callback already writes into this account's
                                // label.
                                onSyncronisationContacts.setTextView(tv_synchronisation_compte);
                                miParams.getAccountCurrent().synchronisation(onSyncronisationContacts);
                            }
                            break;
                        case tsAllComptes:
                            // Same callback object, now pointed at the all-accounts label.
                            onSyncronisationContacts.setTextView(tv_synchronisation_comptes);
                            miParams.getFacilotab().synchroAllAccounts(onSyncronisationContacts);
                            break;
                    }
                } catch (Exception e){
                    GestionLog.logError("Error ViewParamsSynchronisation.BtnTouchSynchroniser.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }
    /**
     * Progress texts go sending, then sent, then terminated, each written only when a label has
     * been set. onError leaves the label unchanged.
     */
    public class OnSyncronisationContacts implements GestionContact.OnInfoSynchronisation{
        TextView tv = null ;
        @Override
        public void onContactSending() {
            if (tv != null){
                tv.setText(miParams.getStringFromId(R.string.txt_synchronisation_envoi));
            }
        }
        @Override
        public void onContactSent() {
            if (tv != null){
                tv.setText(miParams.getStringFromId(R.string.txt_synchronisation_valid));
            }
        }

        @Override
        public void onError(GestionContact.TError tError) {

        }

        @Override
        public void onTerminate(boolean isTerminate, boolean isCanceled) {
            if (tv != null){
                tv.setText(miParams.getStringFromId(R.string.txt_synchronisation_terminated));
            }
        }
        /**
         * Setting a new label redirects every later callback, including those of a sync that is
         * still running.
         */
        public void setTextView(TextView tv){
            this.tv = tv ;
        }
    }
    public class OnSynchronisationApps implements GestionAppsSynchro.OnInfoSynchronisation{
        @Override
        public void onAppSending() {

        }

        @Override
        public void onAppSent() {

        }

        @Override
        public void onError(GestionAppsSynchro.TError tError) {

        }

        @Override
        public void onTerminate(boolean isTerminate, boolean isCanceled) {

        }
    }
}
