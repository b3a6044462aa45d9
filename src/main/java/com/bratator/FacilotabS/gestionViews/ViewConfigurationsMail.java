/*
 * Shows a form for a mail account's incoming and outgoing server settings, with host, port and an
 * SSL/TLS choice for each, plus an email/password block that can be hidden. setDataView stores the
 * account and a show-or-hide flag and marks the form as needing a refill. prepareInteraction binds
 * the widgets and listeners once. prepareActionView then clears the fields and prefills them from
 * the first IMAP and SMTP entries known for the account's email domain. The validate handler turns
 * the fields into two StructInfosMail, registers them through the manager's Facilotab object and
 * navigates back.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.components.CustomEditText;

import java.util.HashMap;
import java.util.List;

public class ViewConfigurationsMail implements InterfaceViews{

    /**
     * Manager shared by every handler below for view lookup, strings, dialogs, keyboard and
     * navigation.
     */
    private ManagerInterface mi = null;
    /**
     * Last dialog opened by the validate handler; maskLastMsg dismisses it before a new one is
     * shown, so at most one stays open.
     */
    private Dialog msgShow = null;
    private View viewConfigurationsMail = null;

    private LinearLayout ll_welcome = null;
    private LinearLayout ll_email_password = null;

    private TextView tv_adresse_mail = null;
    private TextView tv_mot_de_passe = null;

    private Button btn_cancel = null;
    private Button btn_valid = null;

    private CustomEditText et_adresse_compte = null;
    private CustomEditText et_mot_de_passe_compte = null;

    private CustomEditText et_port_imap = null;
    private CustomEditText et_domaine_imap = null;

    private CustomEditText et_port_smtp = null;
    private CustomEditText et_domaine_smtp = null;

    private CheckBox cb_ssl_imap = null;
    private CheckBox cb_ssl_smtp = null;

    private CheckBox cb_tls_imap = null;
    private CheckBox cb_tls_smtp = null;

    /**
     * Account passed in by setDataView; prepareActionView reads it to prefill the form and the
     * validate handler writes the edited email/password into it.
     */
    private StructAccountMail accountEdit = null;
    /**
     * Set by setDataView and cleared by prepareActionView, so the form is reset and refilled once
     * per new data and user edits survive later redisplays.
     */
    private boolean validUpdateInterface = false;
    /**
     * When false, the email/password block is hidden and validation neither requires an address
     * nor overwrites the account's email/password.
     */
    private boolean showEditsMailPassword = true;
    /**
     * True only once prepareInteraction has bound every widget; onChangeInterfaceParams does
     * nothing before that.
     */
    private boolean interactionLoaded = false;

    public ViewConfigurationsMail(ManagerInterface mi) {
        this.mi = mi;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return  interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {

            // Every findViewById below depends on this layout; an id that is not found gives null,
            // the next call on it throws, and the catch leaves interactionLoaded false.
            viewConfigurationsMail = mi.getView(ManagerInterface.TShowView.tsvConfigurationsMail);

            ll_welcome = (LinearLayout) viewConfigurationsMail.findViewById(R.id.ll_welcome);
            ll_welcome.setOnTouchListener(new BtnTouchAccueil());
            ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));

            ll_email_password = (LinearLayout) viewConfigurationsMail.findViewById(R.id.ll_email_password);

            tv_adresse_mail = (TextView) viewConfigurationsMail.findViewById(R.id.tv_adresse_mail);
            tv_mot_de_passe = (TextView) viewConfigurationsMail.findViewById(R.id.tv_mot_de_passe);

            et_adresse_compte = (CustomEditText) viewConfigurationsMail.findViewById(R.id.et_adresse_compte);
            et_mot_de_passe_compte = (CustomEditText) viewConfigurationsMail.findViewById(R.id.et_mot_de_passe_compte);

            et_port_imap = (CustomEditText) viewConfigurationsMail.findViewById(R.id.et_port_imap);
            et_domaine_imap = (CustomEditText) viewConfigurationsMail.findViewById(R.id.et_domaine_imap);

            et_port_smtp = (CustomEditText) viewConfigurationsMail.findViewById(R.id.et_port_smtp);
            et_domaine_smtp = (CustomEditText) viewConfigurationsMail.findViewById(R.id.et_domaine_smtp);

            cb_ssl_imap = (CheckBox) viewConfigurationsMail.findViewById(R.id.cb_ssl_imap);
            cb_ssl_smtp = (CheckBox) viewConfigurationsMail.findViewById(R.id.cb_ssl_smtp);

            cb_tls_imap = (CheckBox) viewConfigurationsMail.findViewById(R.id.cb_tls_imap);
            cb_tls_smtp = (CheckBox) viewConfigurationsMail.findViewById(R.id.cb_tls_smtp);

            btn_cancel = (Button) viewConfigurationsMail.findViewById(R.id.btn_cancel);
            btn_valid = (Button) viewConfigurationsMail.findViewById(R.id.btn_check);
            btn_valid.setOnTouchListener(new BtnTouchValid());
            btn_cancel.setOnTouchListener(new BtnTouchBtnCancel());
            // Each SSL box is paired with the TLS box of the same protocol and the other way
            // round, so checking one unchecks the other; unchecking does not touch the partner, so
            // both can end up unchecked.
            cb_ssl_imap.setOnCheckedChangeListener(new OnCheckedChange(cb_tls_imap));
            cb_ssl_smtp.setOnCheckedChangeListener(new OnCheckedChange(cb_tls_smtp));
            cb_tls_imap.setOnCheckedChangeListener(new OnCheckedChange(cb_ssl_imap));
            cb_tls_smtp.setOnCheckedChangeListener(new OnCheckedChange(cb_ssl_smtp));

            // One watcher instance serves both the address and the password field.
            EditTextChanged editsChange = new EditTextChanged();
            // Done on the address field moves focus to the password field; the null callback means
            // nothing else runs.
            et_adresse_compte.setOnEditorActionListener(new OnEditAction(et_mot_de_passe_compte, null));
            et_adresse_compte.addTextChangedListener(editsChange);

            et_mot_de_passe_compte.addTextChangedListener(editsChange);

            // Set before onChangeInterfaceParams, which returns early while the flag is false.
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception ex) {
            GestionLog.logError("Error ViewConfigurationsMail.prepareInteraction : " + ex.getMessage());
        }

        // Returns false when any step above threw before the flag was set.
        return hasInteractionLoaded();
    }

    @Override
    public boolean prepareActionView() {
        boolean res = false;
        try {
            // Without fresh data from setDataView the form keeps whatever the user typed, and the
            // method reports success.
            if(validUpdateInterface){
                cleanDatasInterface();
                prepareSizeTextInterface();

                // With a null account the result stays false, but the refill flag is still cleared
                // below.
                if(accountEdit != null){

                    if(showEditsMailPassword){
                        ll_email_password.setVisibility(View.VISIBLE);
                        et_adresse_compte.setText(accountEdit.getEmail());
                        et_mot_de_passe_compte.setText(accountEdit.getPassword());
                    } else
                        ll_email_password.setVisibility(View.GONE);

                    // The lookup key is the account's email domain, and only the first entry of
                    // each list is used; an unknown domain leaves the fields empty from the clean
                    // step.
                    if(mi.getFacilotab().getListImaps().containsKey(accountEdit.getEmailDomaine())){
                        List<StructInfosMail> imaps = mi.getFacilotab().getListImaps().get(accountEdit.getEmailDomaine());
                        if(imaps.size() > 0) {
                            et_port_imap.setText(String.valueOf(imaps.get(0).getPort()));
                            et_domaine_imap.setText(imaps.get(0).getAddress());
                            // Type 2 checks the TLS box, and its listener unchecks the SSL box;
                            // any other value keeps SSL checked from cleanDatasInterface. This
                            // mirrors validation, which saves 1 when SSL is checked and 2
                            // otherwise, so a stored 2 loads as TLS and is saved back as 2.
                            if(imaps.get(0).getTypeTls() == 2){
                                cb_tls_imap.setChecked(true);
                            }
                        }

                        List<StructInfosMail> smtps = mi.getFacilotab().getListSmtps().get(accountEdit.getEmailDomaine());
                        if(smtps.size() > 0) {
                            et_port_smtp.setText(String.valueOf(smtps.get(0).getPort()));
                            et_domaine_smtp.setText(smtps.get(0).getAddress());
                            if(smtps.get(0).getTypeTls() == 2){
                                cb_tls_smtp.setChecked(true);
                            }
                        }
                    }

                    res = true;
                }

                // Cleared so the next display without new data does not wipe the user's edits.
                validUpdateInterface = false;
            } else
                res = true;
        } catch (Exception ex) {
            GestionLog.logError("Error ViewConfigurationsMail.prepareActionView : " + ex.getMessage());
        }

        return res;
    }

    /**
     * Empty or null data returns true and changes nothing. Each item resets the result, and an
     * item whose type is not StructAccountMail stops the loop with false. For example, items
     * [account, other] keep the account but return false. A Boolean first datum sets the show
     * flag, otherwise it defaults to true, and a later account item overrides an earlier one.
     */
    @Override
    public boolean setDataView(DatasView... data) {
        boolean res = true;
        try {
            if(data != null && data.length > 0) {
                validUpdateInterface = true;
                res =  false;
                for(DatasView dv : data) {
                    res = false;
                    if(dv.getTypeDatas() instanceof StructAccountMail){
                        accountEdit = (StructAccountMail) dv.getTypeDatas();
                        if(dv.getDatas() != null && dv.getDatas().length > 0  && dv.getDatas()[0] instanceof  Boolean)
                            showEditsMailPassword = (boolean)dv.getDatas()[0];
                        else {
                            showEditsMailPassword = true;
                        }
                        res = true;
                    }
                    if(!res)
                        break;
                }
            }
        } catch(Exception ex){
            GestionLog.logError("Error ViewConfigurationsMail.setDataView : " + ex.getMessage());
        }

        return res;
    }

    @Override
    public void onChangeLanguage() {
        try {

            ((TextView)ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
            btn_cancel.setText(R.string.txt_btn_cancel);
            btn_valid.setText(R.string.BTN_CHECK);
        }catch (Exception ex){
            GestionLog.logError("Error ViewAssistance.onChangeLanguage : " + ex.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if(!hasInteractionLoaded())
            return;

        prepareInterfaceStyle();

    }

    /**
     * Recolours only the top bar's background layer, and only when the partner defines a menu
     * colour. The ll_top background must be a LayerDrawable whose background_menu layer is a
     * GradientDrawable; any other drawable throws a cast exception, which is logged, and the bar
     * keeps its colour.
     */
    private void prepareInterfaceStyle(){
        try{

            StructPartner partner = mi.getFacilotab().getPartner();

            if(partner != null && partner.getListParamsInterface() != null) {

                if(partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)){
                    GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) ((LinearLayout)viewConfigurationsMail.findViewById(R.id.ll_top)).getBackground()).findDrawableByLayerId(R.id.background_menu);
                    drawable.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
                }

            }
        } catch (Exception ex) {
            GestionLog.logError("Error ViewApplication.prepareInterfaceStyle : " + ex.getMessage());
        }
    }

    @Override
    public void hideView() {

    }

    /**
     * Both SSL boxes are checked here, and when that changes their state the listeners uncheck the
     * matching TLS boxes, so the form starts with SSL on and TLS off.
     */
    private void cleanDatasInterface(){
        et_mot_de_passe_compte.setText("");
        et_adresse_compte.setText("");

        et_port_imap.setText("");
        et_domaine_imap.setText("");

        et_port_smtp.setText("");
        et_domaine_smtp.setText("");

        cb_ssl_imap.setChecked(true);
        cb_ssl_smtp.setChecked(true);
    }

    /**
     * The manager's text size is applied in dip on each refill, so a size change shows up the next
     * time new data is displayed.
     */
    private void prepareSizeTextInterface(){
        int sizeText = mi.getSizeText();
        et_mot_de_passe_compte.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
        et_adresse_compte.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);

        et_domaine_smtp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
        et_port_smtp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);

        et_domaine_imap.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
        et_port_imap.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);

        cb_ssl_smtp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
        cb_ssl_imap.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);

        cb_tls_imap.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
        cb_tls_smtp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);

    }

    /**
     * Clears the reference after dismissing, so a second call does nothing.
     */
    private void maskLastMsg(){
        if (msgShow != null){
            GestionMessage.forceDismiss(msgShow);
            msgShow = null;
        }
    }

    /**
     * Acts on ACTION_DOWN and returns false, so the touch still reaches the view's own handling.
     */
    private class BtnTouchAccueil implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    try{
                        mi.hideKeyboard();
                        mi.showView(ManagerInterface.TShowView.tsvAccueil);
                    } catch(Exception ex){
                        GestionLog.logError("Error ViewConfigurationsMail.BtnTouchAccueil.onTouch: " + ex.getMessage());
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * Runs only when the manager's canClick allows it, and any exception, including one raised
     * while saving, is logged and leaves the form as it is.
     */
    private class BtnTouchValid implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    if(mi.canClick()) {
                        try {
                            mi.hideKeyboard();

                            // All four server fields are required; the address is required only
                            // when the email/password block is shown, and the password is never
                            // required.
                            if(et_domaine_imap.getText().toString().trim().length() > 0 && et_domaine_smtp.getText().toString().trim().length() > 0
                                    && et_port_imap.getText().toString().trim().length() > 0 && et_port_smtp.getText().toString().trim().length() > 0
                                    && (et_adresse_compte.getText().toString().trim().length() > 0 || !showEditsMailPassword)) {

                                // Email, password and the IMAP mail type are written to the
                                // account only when those fields are visible.
                                if(showEditsMailPassword){
                                    accountEdit.setEmail(et_adresse_compte.getText().toString());
                                    accountEdit.setPassword(et_mot_de_passe_compte.getText().toString());
                                    accountEdit.setTypeMail(StructAccountMail.TMail.tmImap);
                                }

                                StructInfosMail imap = new StructInfosMail();
                                imap.setAddress(et_domaine_imap.getText().toString());
                                // The extension is "@" plus the account's email domain, for
                                // example "@example.org" for a domain "example.org".
                                imap.setExtension("@"+ accountEdit.getEmailDomaine());
                                // A port that is not a whole number throws NumberFormatException
                                // here; the catch logs it and nothing is registered.
                                imap.setPort(Integer.valueOf(et_port_imap.getText().toString()));
                                // 1 when SSL is checked, otherwise 2, which covers both TLS
                                // checked and neither box checked.
                                imap.setTypeTls(cb_ssl_imap.isChecked() ? 1 : 2);

                                StructInfosMail smtp = new StructInfosMail();
                                smtp.setAddress(et_domaine_smtp.getText().toString());
                                smtp.setExtension("@"+ accountEdit.getEmailDomaine());
                                smtp.setPort(Integer.valueOf(et_port_smtp.getText().toString()));
                                smtp.setTypeTls(cb_ssl_smtp.isChecked() ? 1 : 2);

                                // Navigation back happens only when registration succeeds; with
                                // the email/password block shown, the previous view receives true
                                // and the edited account.
                                if(mi.getFacilotab().addNewInfosMails(imap, smtp, false)){

                                    if(showEditsMailPassword)
                                        mi.backView(new DatasView(true, accountEdit));
                                    else
                                        mi.backView();

                                } else {
                                    GestionLog.log("error add infos mails");
                                }
                            } else {

                                // The previous dialog is dismissed first, then an error with a
                                // single centred OK button is shown.
                                maskLastMsg();
                                HashMap<Integer, Integer> listBtns = new HashMap<>();
                                listBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

                                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_config_write_all), listBtns, null, false, false);
                            }
                        } catch (Exception ex) {
                            GestionLog.logError("Error ViewConfigurationsMail.BtnTouchValid.onTouch: " + ex.getMessage());
                        }
                    }
                default:
                    break;
            }

            return false;
        }
    }

    /**
     * Acts on ACTION_DOWN and goes back with false, without saving any field.
     */
    private class BtnTouchBtnCancel implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    try{
                        mi.backView(new DatasView(false));
                    } catch(Exception ex){
                        GestionLog.logError("Error ViewConfigurationsMail.BtnTouchBtnCancel.onTouch: " + ex.getMessage());
                    }

                    break;
            }

            return false;
        }
    }

    /**
     * Holds the partner box to uncheck; only a check event acts, which gives the one-way exclusion
     * between SSL and TLS.
     */
    private class OnCheckedChange implements CompoundButton.OnCheckedChangeListener{

        private CheckBox cbInverse;

        private OnCheckedChange(CheckBox inverse){
            cbInverse = inverse;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            if(isChecked)
                cbInverse.setChecked(false);
        }

    }


    /**
     * Only afterTextChanged acts, so each edit of the address or password field makes one call
     * with the manager's context.
     */
    private class EditTextChanged implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            FullScreenMainActivity.resetLaunchWaking(mi.getContextInterface());
        }
    }

    /**
     * Handles Done, or actionId 0 (EditorInfo.IME_NULL, which is passed for the Enter key), by
     * moving focus to the target field or hiding the keyboard when there is none. It consumes the
     * event by returning true and otherwise returns false.
     */
    private class OnEditAction implements  TextView.OnEditorActionListener{

        private EditText edit;
        private OnActionEdit onActionEdit = null;

        /**
         * Anti doublons d'appels au callback
         */
        boolean onActionSended = false;

        public OnEditAction(EditText edit, OnActionEdit onActionEdit){
            this.edit = edit;
            this.onActionEdit = onActionEdit;
        }

        public void restartValidSendedAction(){
            onActionSended = false;
        }

        public void setOnActionEdit(OnActionEdit onActionEdit){
            this.onActionEdit = onActionEdit;
            onActionSended = false;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE
                    || (actionId == 0)) {

                if (edit != null) {
                    // The target is made focusable first, so requestFocus succeeds even if it had
                    // been made non-focusable.
                    edit.setFocusable(true);
                    edit.setFocusableInTouchMode(true);
                    edit.requestFocus();
                } else {
                    mi.hideKeyboard();
                }

                if(onActionEdit != null && !onActionSended) {
                    onActionSended = true;
                    onActionEdit.onActionDone();
                }
            } else {
                return false;
            }
            return true;
        }
    }
}
