/*
 * Drives the licence-transfer panel of the settings screen. It shows, hides and labels the
 * transfer controls from the current licence state, and turns a touch on its single button into an
 * action. While the licence can be transferred, a touch either sends the transfer request for the
 * stored email, or first validates a newly typed address through OnControleEmail, which updates
 * the email and then asks for the transfer. OnInfoTransfert receives the start and finish events
 * of those requests with numeric result codes and keeps at most one progress dialog open. Once the
 * licence is transferred, the button disables the launcher's home activity instead.
 * prepareInteraction must succeed before prepareActionView, because it binds the widgets and the
 * licence manager that the rest depends on.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.CheckValidEmail;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.components.CustomEditText;

import java.util.HashMap;

public class ViewParamsLicenceTransfert implements  InterfaceViews {
    /**
     * Used for dialogs, strings, keyboard, context and navigation back to the licence page;
     * miParamsLicence is only used to look up this panel's root view.
     */
    private ManagerInterface miParams = null;
    private ManagerInterface miParamsLicence = null;
    private View viewParamsLicence = null;
    private Button btn_transfert = null;
    private TextView tv_transfert = null;
    private LinearLayout ll_transfert = null;
    private CustomEditText et_transfert = null;

    private ManageLicence manageLicence = null;
    private Handler handler = null;

    /**
     * Set by prepareActionView and cleared by prepareInterface, so the email field is filled from
     * the licence at most once per preparation and later refreshes keep what the user typed.
     */
    private boolean canUpdateEmail = false;
    private boolean interactionLoaded = false;

    public ViewParamsLicenceTransfert(ManagerInterface miParams, ManagerInterface miParamsLicence) {
        this.miParams = miParams;
        this.miParamsLicence = miParamsLicence;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return this.interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            this.handler = new Handler(Looper.getMainLooper());

            // The widgets are looked up inside this panel's view; if the button id is missing, the
            // listener call below throws, which is logged and leaves interactionLoaded false.
            this.viewParamsLicence = this.miParamsLicence.getView(ManagerInterface.TShowView.tsvParamsLicenceTransfert);

            this.tv_transfert = this.viewParamsLicence.findViewById(R.id.tv_transfert);
            this.btn_transfert = this.viewParamsLicence.findViewById(R.id.btn_transfert);
            this.et_transfert = this.viewParamsLicence.findViewById(R.id.et_transfert);
            this.ll_transfert = this.viewParamsLicence.findViewById(R.id.ll_transfert);

            this.btn_transfert.setOnTouchListener(new BtnTouchTransfert());

            // Only the manager is kept: the touch handler and prepareActionView read the
            // activation info from it on each use rather than caching it.
            this.manageLicence = miParams.getFacilotab().getManageLicence();

            this.interactionLoaded = true;
            this.onChangeInterfaceParams();
        }catch (Exception err){
            GestionLog.logError("Error ViewParamsLicence.prepareInteraction : "+err.getMessage());
        }

        return this.interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean resultOk = true;
        try{
            this.canUpdateEmail = true;
            // If prepareInteraction failed, manageLicence is still null, so this throws; the error
            // is logged and false returned.
            this.prepareInterface(this.manageLicence.getInfosLicenceActivation());
        }catch (Exception err){
            resultOk = false;
            GestionLog.logError("Error ViewParamsLicence.prepareActionView : "+err.getMessage());
        }

        return resultOk;
    }


    @Override
    public boolean setDataView(DatasView... datasViewShow) {
        return true;
    }

    @Override
    public void hideView() {
        this.miParams.hideKeyboard();
    }

    @Override
    public void onChangeLanguage() {
    }

    @Override
    public void onChangeInterfaceParams() {
        this.hasInteractionLoaded();
    }

    //================================================================================================================
    // gestion de l'interface
    //================================================================================================================
    private void prepareInterface(StructInfoLicence infosLic) {
        // Chooses one of three layouts from the licence state. A transferable licence shows the
        // email field and the transfer button. An already transferred licence with the launcher
        // activity still enabled hides the field and offers to disable it. Anything else,
        // including a null licence, makes the block INVISIBLE, so it keeps its space in the
        // layout.
        if(infosLic != null) {
            if(infosLic.isCan_transfert()) {
                this.ll_transfert.setVisibility(View.VISIBLE);
                this.et_transfert.setVisibility(View.VISIBLE);

                // Copies the stored email only on the first pass after prepareActionView; the flag
                // is cleared either way, so user edits are not overwritten.
                if(this.canUpdateEmail){
                    this.et_transfert.setText(infosLic.getEmail());
                }
                this.canUpdateEmail = false;

                this.tv_transfert.setText(R.string.txt_email_transfert);
                this.btn_transfert.setText(R.string.txt_btn_transfert);
            }else {
                // The block is shown only while the named launcher activity is still reported
                // enabled; after the button disables it, the next preparation hides the block.
                if(infosLic.is_transfered() &&
                    ManagerPackageInfo.isEnabledClass(this.miParams.getContextInterface(), "com.bratator.lanceurFacilotabS.Accueil")) {
                    // la licence a été transféré, donc si le nouveau lanceur est encore actif, lui proposer de le désactiver
                    this.ll_transfert.setVisibility(View.VISIBLE);
                    this.et_transfert.setVisibility(View.GONE);

                    this.tv_transfert.setText(R.string.msg_uninstall_home_transfer);
                    this.btn_transfert.setText(R.string.btn_desinstaller_lanceur);
                }else{
                    this.ll_transfert.setVisibility(View.INVISIBLE);
                }
            }
        }else{
            this.ll_transfert.setVisibility(View.INVISIBLE);
        }
    }

    private class BtnTouchTransfert implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Acts on ACTION_DOWN only and consumes it, so a press fires once and not again on
            // release; other actions return false.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    StructInfoLicence infosLic = ViewParamsLicenceTransfert.this.manageLicence.getInfosLicenceActivation();
                    if(infosLic != null) {
                        // A licence not yet transferred makes the button request a transfer; a
                        // transferred one makes it disable the launcher activity, matching the
                        // labels set in prepareInterface.
                        if (!infosLic.is_transfered()) {
                            if(infosLic.getEmail() != null && infosLic.getEmail().length() > 0
                                    && infosLic.getEmail().equals(ViewParamsLicenceTransfert.this.et_transfert.getText().toString().trim())){
                                // The tablet locale's language code goes with the request, and the
                                // callback is not silent, so progress and result dialogs appear.
                                ViewParamsLicenceTransfert.this.manageLicence.sendTransfertRequest(infosLic.getEmail(),
                                        ViewParamsLicenceTransfert.this.miParams.getFacilotab().getLanguageManager().getValidLocaleTablet().getLanguage(),
                                        new ViewParamsLicenceTransfert.OnInfoTransfert(false, infosLic.getEmail()));

                                // changer de page pour afficher la page initiale
                                ViewParamsLicenceTransfert.this.miParams.setDataView(ManagerInterface.TShowView.tsvParamsLicence,
                                        new DatasView(ViewParamsLicence.TDataView.tdvControleLicence));
                            }else if(ViewParamsLicenceTransfert.this.et_transfert.getText().toString().trim().length() > 0) {
                                // controler si l'adresse email est valide
                                String email = ViewParamsLicenceTransfert.this.et_transfert.getText().toString().trim();
                                // Validation is asynchronous: OnControleEmail gets the verdict
                                // later and, with startTransfert true, updates the email and then
                                // requests the transfer.
                                new CheckValidEmail(ViewParamsLicenceTransfert.this.miParams.getContextInterface(), email,
                                        new ViewParamsLicenceTransfert.OnControleEmail(email, true));
                            }else{
                                // Empty field: show the invalid-email message with a single entry
                                // keyed by the centre-position id, with the OK label as value.
                                HashMap<Integer, Integer> actions = new HashMap<>();
                                actions.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                                ViewParamsLicenceTransfert.this.miParams.showMessage(null,
                                        ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.txt_error_email_invalid),
                                        actions, null, false, false);
                            }
                        }else{
                            // on ne doit plus être visible, donc bloquer la classe Accueil
                            ManagerPackageInfo.setEnableClass(ViewParamsLicenceTransfert.this.miParams.getContextInterface(),
                                    "com.bratator.lanceurFacilotabS.Accueil", false);
                        }
                    }
                }catch (Exception err){
                    GestionLog.logError("Error ViewParamsLicence.BtnTouchTransfert.onTouch: "+err.getMessage());
                }

                return true;
            }
            return false;
        }
    }

    /**
     * Callback for CheckValidEmail carrying the checked address; startTransfert decides whether a
     * valid address also starts the transfer and whether an invalid one is reported.
     */
    private class OnControleEmail implements CheckValidEmail.OnResult {
        private String email = "";
        private boolean startTransfert = false;
        public OnControleEmail(String email, boolean startTransfert) {
            super();

            this.email = email;
            this.startTransfert = startTransfert;
        }

        @Override
        public void onResult(boolean isValide) {
            // A valid address sends the email update with a non-silent OnInfoTransfert only when a
            // transfer follows, otherwise with a null callback; either way the view then returns
            // to the licence page.
            if(isValide) {
                ViewParamsLicenceTransfert.this.miParams.hideKeyboard();

                // mettre à jour l'email
                ViewParamsLicenceTransfert.this.manageLicence.sendUpdateEmailTransfert(email,
                        ViewParamsLicenceTransfert.this.miParams.getFacilotab().getLanguageManager().getValidLocaleTablet().getLanguage(),
                        ((startTransfert)?new ViewParamsLicenceTransfert.OnInfoTransfert(false, email):null), startTransfert);

                // changer de page pour afficher la page initiale
                ViewParamsLicenceTransfert.this.miParams.setDataView(ManagerInterface.TShowView.tsvParamsLicence,
                        new DatasView(ViewParamsLicence.TDataView.tdvControleLicence));
            }else if(startTransfert){
                // An invalid address is reported only when startTransfert is true; otherwise the
                // result is dropped.
                HashMap<Integer, Integer> actions = new HashMap<>();
                actions.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                ViewParamsLicenceTransfert.this.miParams.showMessage(null,
                        ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.txt_error_email_invalid),
                        actions, null, false, false);
            }
        };
    };

    /**
     * Receives the two phases of a request, email update then transfer, as start and finish events
     * with codes such as 200, 400, 401 and 404, and turns them into dialogs. msgShow holds the
     * open progress dialog, and every show method dismisses it first. silentTransferRequest mutes
     * only the email-update phase.
     */
    private class OnInfoTransfert implements ManageLicence.OnTransferRequest {
        private Dialog msgShow = null;
        private boolean silentTransferRequest = false;
        private String emailTransfer = null;

        public OnInfoTransfert(boolean silentTransferRequest, String emailTransfer) {
            super();

            this.silentTransferRequest = silentTransferRequest;
            this.emailTransfer = emailTransfer;
        }

        @Override
        public void onUpdateEmailStart() {
            if(!this.silentTransferRequest)this.showMessageStartTransfer();
        }

        @Override
        public void onUpdateEmailFinish(int codeResult) {
            if(!this.silentTransferRequest){
                // Code 200 stores the new address in the cached activation info, so the next touch
                // finds it equal to the typed text and sends the transfer directly. Code 200 and
                // any unlisted code show nothing and leave the progress dialog open.
                switch(codeResult){
                    case 200:
                        if(this.emailTransfer != null)ViewParamsLicenceTransfert.this.manageLicence.getInfosLicenceActivation().setEmail(this.emailTransfer);
                        break;
                    case 400:
                        this.showMessageErrorUpdateBadEmail();
                        break;
                    case 404:
                        this.showMessageErrorUnknownTablet();
                        break;

                    default:break;
                }
            }
        }

        @Override
        public void onTransferStart() {
            // Progress is shown again only when a dialog is already open; with none open, this
            // event shows nothing.
            if(this.msgShow != null)this.showMessageStartTransfer();
        }

        @Override
        public void onTransferFinish(int codeResult) {
            // Unlike the email-update phase, this ignores silentTransferRequest: every code ends
            // in a dialog, and an unlisted one shows the unknown-error message.
            switch(codeResult){
                case 200:
                    this.showMessageValidDemandTransfer();
                    break;
                case 400:
                    this.showMessageErrorTransferBadRequest();
                    break;
                case 401:
                    this.showMessageErrorTransferUnauthorized();
                    break;
                case 404:
                    this.showMessageErrorUnknownTablet();
                    break;

                default: this.showMessageErrorTransferUnknown();
            }

        }

        // private
        private void hideMsgTransfer(){
            // Clearing the reference after dismissal matters, because onTransferStart tests
            // msgShow to decide whether to show progress again.
            if(this.msgShow != null){
                GestionMessage.forceDismiss(this.msgShow);
                this.msgShow = null;
            }
        }

        private void showMessageStartTransfer(){
            this.hideMsgTransfer();

            // No action map is passed, and the returned Dialog is kept in msgShow so later results
            // can dismiss it.
            this.msgShow = ViewParamsLicenceTransfert.this.miParams.showMessage(null, ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.msg_start_transfer),
                    null, null, true, true);

        }

        private void showMessageValidDemandTransfer(){
            this.hideMsgTransfer();

            HashMap<Integer, Integer> actions = new HashMap<>();
            actions.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
            // The success text is a format string filled with emailTransfer, the address the
            // transfer was requested for.
            ViewParamsLicenceTransfert.this.miParams.showMessage(null, ViewParamsLicenceTransfert.this.miParams.getFormatString(ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.msg_valid_demand_transfer),
                    this.emailTransfer), actions, null, false, false);
        }

        private void showMessageErrorUpdateBadEmail(){
            this.hideMsgTransfer();

            HashMap<Integer, Integer> actions = new HashMap<>();
            actions.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
            ViewParamsLicenceTransfert.this.miParams.showMessage(null, ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.msg_error_email_invalide),
                    actions, null, false, false);
        }

        private void showMessageErrorUnknownTablet(){
            this.hideMsgTransfer();

            HashMap<Integer, Integer> actions = new HashMap<>();
            actions.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
            ViewParamsLicenceTransfert.this.miParams.showMessage(null, ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.msg_error_tablet_not_found),
                    actions, null, false, false);
        }

        private void showMessageErrorTransferUnauthorized(){
            this.hideMsgTransfer();

            HashMap<Integer, Integer> actions = new HashMap<>();
            actions.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
            ViewParamsLicenceTransfert.this.miParams.showMessage(null, ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.msg_error_unauthorized),
                    actions, null, false, false);
        }

        private void showMessageErrorTransferBadRequest(){
            this.hideMsgTransfer();

            HashMap<Integer, Integer> actions = new HashMap<>();
            actions.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
            ViewParamsLicenceTransfert.this.miParams.showMessage(null, ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.msg_error_bad_request),
                    actions, null, false, false);
        }

        private void showMessageErrorTransferUnknown(){
            this.hideMsgTransfer();

            HashMap<Integer, Integer> actions = new HashMap<>();
            actions.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
            ViewParamsLicenceTransfert.this.miParams.showMessage(null, ViewParamsLicenceTransfert.this.miParams.getStringFromId(R.string.msg_error_unknown),
                    actions, null, false, false);
        }

    }

}
