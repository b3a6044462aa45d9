/*
 * Runs a multi-step screen that adds, replaces or edits mail accounts on the device. The steps
 * cover the connectivity check, a licence prompt, name and phone entry, choosing the account type,
 * Gmail or IMAP/SMTP setup, a helper contact, demo activation, and editing a stored account with
 * its inbox and sent folders. setDataView records the mode (TStatusCompte), the starting step
 * (TOrderCurrent) and the target account; prepareActionView then applies them. prepareAddCompte
 * lays out each step and actionTouchValid routes the validate button by step. Background checks
 * run on plain threads and post results back through the shared handler. accountEdit holds the
 * account being built or the stored original, and accountEditing collects edits so the two can be
 * compared.
 */
package com.bratator.FacilotabS.gestionViews;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.Mail.GestionImap;
import com.bratator.FacilotabS.util.Mail.GestionSMTP;
import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.CheckValidEmail;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.components.CustomEditText;
import com.bratator.utils.language.LanguageManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * View to add or edit mail accounts
 */
public class ViewComptes implements InterfaceViews {

    /**
     * Root layout returned by ManagerInterface for tsvComptes in prepareInteraction; every widget
     * below is looked up inside it, so prepareInteraction must succeed before any prepare or touch
     * method runs.
     */
    private View viewComptes;
    private LinearLayout ll_welcome, ll_compte, ll_folder, ll_folder_accepted, ll_folder_sended, ll_email_password, ll_action_type_account,
            ll_btns_folders, ll_info_password, ll_btn_wifis;
    private TextView tv_welcome, tv_adresse_mail, tv_mot_de_passe, tv_infos, tv_folder_accepted, tv_folder_sended, tv_principal_activated;
    private ImageView iv_welcome;
    private Button btn_valid, btn_configurer_wifi, btn_configurer_wifi_wps, btn_add_gmail, btn_add_other, btn_create_gmail, btn_any_account,
            btn_set_principal, btn_write_partner, btn_assist, btn_center;
    private ImageButton ib_up, ib_down;
    private ListView lv_left, lv_right;
    /**
     * The two text fields are reused by every step with different meanings: the first holds the
     * last name, phone, email address or helper name, and the second holds the first name,
     * password or helper email, depending on TOrderCurrent.
     */
    private CustomEditText et_adresse_compte, et_mot_de_passe_compte;
    /**
     * One checkbox with two roles: admin access on the identity and edit steps, and "send helper
     * mail" on the helper step, where prepareAddHelping swaps its label.
     */
    private CheckBox cb_admin_access;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Editor-action listener on the password field whose target action is swapped by each prepare
     * step through setOnActionEdit; with a null target, pressing Done only hides the keyboard.
     */
    private OnEditAction onEditActionPassword;
    private OnActionEdit onActionEditIdentity, onActionEditNewAccount, OnActionAddHelping;
    private ScrollView sv_all_content;
    /**
     * One-shot request to focus the first field and open the keyboard; setEtFocus reads it and
     * always clears it, whether or not it acted.
     */
    private boolean showKeyboard;
    private OnActionEdit onActionEditAccount;

    /**
     * Web page opened by actionActiveSecurityGoogle when the IMAP or SMTP check reports
     * teiImapSecureDeactivate, so the user can change the account's security setting.
     */
    private final String HTTP_GMAIL_SECURITY = "https://accounts.google.com/ServiceLogin?service=accountsettings&passive=1209600&osid=1&continue=https://www.google.com/settings/security/lesssecureapps&followup=https://www.google.com/settings/security/lesssecureapps&emr=1&mrp=security";

    /**
     * Web page opened by actionActiveParametreGoogle when the IMAP or SMTP check reports
     * teiImapParamsMailDeactivate, so the user can turn on mailbox access.
     */
    private final String HTTP_GMAIL_PARAMETER_IMAP = "https://accounts.google.com/ServiceLogin?service=mail&passive=true&rm=false&continue=https://mail.google.com/mail/u/0/?ui=2%23settings/fwdandpop&emr=1&mrp=security&followup=https://mail.google.com/mail/u/0/?ui=2%23settings/fwdandpop&emr=1&mrp=security";

    private ATCheckConnexionInternet checkConnexionInternet;
    private ATCheckConnexionEmail checkConnexionEmail;
    private int nbCheckInternet;
    /**
     * Account under construction in add modes, or the stored account in edit modes;
     * ATCheckConnexionEmail, OnTouchEditEmail and btnTouchActionEditAccount compare the edited
     * values against it.
     */
    private StructAccountMail accountEdit;
    /**
     * Working copy made in setDataView for edit modes and for replace-temp mode; folder, password
     * and access edits go here, so accountEdit keeps the original values for comparison and for
     * updateAccountMail.
     */
    private StructAccountMail accountEditing;
    /**
     * Set by setDataView and by several prepare steps; prepareActionView rebuilds the layout only
     * while it is true and then clears it, so showing the view again without new data leaves the
     * screen as it was.
     */
    private boolean validUpdateInterface;
    private RControlInstall rControlInstall;
    private InfoConnection infoConnection;

    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_AUTHORIZATION = 1001;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    public static final int REQUEST_ACCOUNT_ADD_CREATE = 1004;

    /**
     * Polling period in milliseconds used by RControlLicence, RControlInstall and the delayed
     * recheck after turning WiFi on.
     */
    private static final int TIME_CONTROL = 2000;

    private ManagerInterface mi;

    /**
     * TStatusCompte picks add, associate-add or edit behaviour; TOrderCurrent is the current add
     * step and drives every touch handler; TFolderCurrent says which folder list (inbox or sent)
     * GestionList is showing.
     */
    private TCompteMode TStatusCompte;
    private TAddCompteOrder TOrderCurrent;
    private TFolderMessage TFolderCurrent;

    private Dialog msgShow;

    private GestionList<String> gl;
    private CustomArrayAdapterDossier caad;

    /**
     * Created on the thread that builds this object; the worker threads below post every UI change
     * through it, and the pollers and delayed retries are scheduled on it.
     */
    private Handler handler = new Handler();

    /**
     * Posted after a WPS success to run the WiFi step again, which starts a fresh internet check;
     * OnEventWps removes any pending copy before posting so only one rerun happens.
     */
    private Runnable rRetryControlWifi = new Runnable() {
        @Override
        public void run() {
            prepareAddCompte(TAddCompteOrder.tacControleWifi);
        }
    };
    /**
     * Licence poller posted by prepareAddLicence; prepareAddCompte removes it on every step
     * change, so it only runs while the licence question is on screen.
     */
    private RControlLicence rControlLicence = new RControlLicence();
    private EditTextChanged etc;
    private GestionApiGmail gestionApiGmail;
    private EventApiGmail eventApiGmail = new EventApiGmail();
    /**
     * Guard for the system add-account flow: set once startAddGoogleAccountIntent launches it, and
     * a second call while set falls back to the type-selection step; BtnTouchAddGmail,
     * BtnTouchBtnCenter and btnTouchActionNewAccountGmail clear it before asking again.
     */
    private boolean addAccountGoogle;
    /**
     * Result of the last Gmail authorisation probe; setDataView clears it for add modes,
     * CheckValidAutorisation sets it, and once true getResultsFromApi adds the account without
     * probing again.
     */
    private boolean validAutorisation;
    private OnLoadedFoldersAccountEdit onLoadedFoldersAccountEdit = new OnLoadedFoldersAccountEdit();
    /**
     * Goes from 0 up to 2 across failed probes and is reset to 0 when the retries are used up.
     */
    private int checkValidAccess; // retry counter for Gmail authorization check
    /**
     * True when auto-rotation was on before startAddGoogleAccountIntent forced portrait;
     * getResultsFromApi and hideView turn auto-rotation back on once and clear it.
     */
    private boolean needAutoRotation;
    /**
     * Set by a Boolean DatasView; the next prepareActionView runs actionTouchValid for the current
     * step instead of rebuilding the layout.
     */
    private boolean startActionValid;

    /**
     * True when the add flow replaces the current temporary account; actionAddAccount then calls
     * updateAccountMail instead of addAccountMail, and the partner and any-account buttons stay
     * hidden.
     */
    private boolean isReplaceTempAccount;
    /**
     * Recomputed in prepareActionView as "no accounts stored yet"; it turns the home button into a
     * back button that walks the steps backwards and shows the assistance button. The helper and
     * demo steps clear it.
     */
    private boolean isFirstAddAccount;
    /**
     * Set when a recoverable Google error is handed off to EventApiGmail; the next failed probe
     * sees it, clears it, empties the email and restarts account selection instead of reporting
     * the error again.
     */
    private boolean isErrorGoogle;
    private boolean interactionLoaded;

    /**
     * differents state of view
     */
    public enum TCompteMode {
        /**
         * tcmAddGmailEmail is accepted by setDataView without changing any state; the other values
         * are stored in TStatusCompte.
         */
        tcmAjouterCompte, tcmModifierCompte, tcmAddGmailEmail, tcmAddAccountAssociate, tcmEditAccountAssociate
    }

    /**
     * differents state to add account
     */
    public enum TAddCompteOrder {
        /**
         * One value per add step; prepareAddCompte lays out each one and actionTouchValid
         * validates each one, and the back button in BtnTouchAccueil defines the reverse order
         * during a first add.
         */
        tacControleWifi, tacIdentity, tacNewAccount, tacInfoDemo, tacSelectTypeAccount, tacNewAccountGmail, tacAddHelping, tacIdentityTel, tacRecommandation, tacAssistance, tacAddLicence
    }

    /**
     * differents folder's account
     */
    public enum TFolderMessage {
        tfmAccepted, tfmSended
    }

    /**
     * Only stores the manager and sets defaults: add mode, WiFi step, inbox folder. Every widget
     * stays null until prepareInteraction binds it.
     */
    public ViewComptes(ManagerInterface managerInterface) {
        this.mi = managerInterface;
        this.viewComptes = null;
        this.ll_welcome = null;
        this.tv_welcome = null;
        this.iv_welcome = null;
        this.ll_compte = null;
        this.ll_folder = null;
        this.ll_folder_accepted = null;
        this.ll_folder_sended = null;
        this.ll_email_password = null;
        this.ll_action_type_account = null;
        this.ll_btns_folders = null;
        this.ll_info_password = null;
        this.ll_btn_wifis = null;

        this.tv_adresse_mail = null;
        this.tv_mot_de_passe = null;
        this.tv_infos = null;
        this.tv_folder_accepted = null;
        this.tv_folder_sended = null;
        this.tv_principal_activated = null;

        this.btn_center = null;
        this.btn_valid = null;
        this.btn_configurer_wifi = null;
        this.btn_configurer_wifi_wps = null;
        this.btn_add_gmail = null;
        this.btn_add_other = null;
        this.btn_create_gmail = null;
        this.btn_any_account = null;
        this.btn_set_principal = null;
        this.btn_write_partner = null;
        this.btn_assist = null;

        this.ib_up = null;
        this.ib_down = null;

        this.et_adresse_compte = null;
        this.et_mot_de_passe_compte = null;

        this.lv_left = null;
        this.lv_right = null;
        this.cb_admin_access = null;

        this.TStatusCompte = TCompteMode.tcmAjouterCompte;
        this.TOrderCurrent = TAddCompteOrder.tacControleWifi;
        this.TFolderCurrent = TFolderMessage.tfmAccepted;

        this.onEditActionPassword = null;
        this.onActionEditIdentity = null;
        this.onActionEditNewAccount = null;
        this.OnActionAddHelping = null;

        this.sv_all_content = null;

        this.showKeyboard = false;
        this.onActionEditAccount = null;

        this.checkConnexionInternet = null;
        this.checkConnexionEmail = null;

        this.nbCheckInternet = 0;

        this.accountEdit = null;
        this.accountEditing = null;

        this.validUpdateInterface = false;

        this.rControlInstall = null;

        this.infoConnection = null;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    /**
     * Binds every widget, installs all listeners and builds the folder list. Any exception is
     * logged and the method returns false, because interactionLoaded is set only after the last
     * binding succeeds.
     */
    @Override
    public boolean prepareInteraction() {
        try {

            this.infoConnection = new InfoConnection();

            // Must return the inflated layout; if any lookup below fails the exception is caught,
            // logged, and the view counts as not loaded.
            this.viewComptes = mi.getView(ManagerInterface.TShowView.tsvComptes);

            ll_welcome = (LinearLayout) viewComptes.findViewById(R.id.ll_welcome);
            ll_welcome.setOnTouchListener(new BtnTouchAccueil());
            ll_welcome.setContentDescription(mi.getFormatString(this.mi.getStringFromId(R.string.prefixe_accessibility_elmt),this.mi.getStringFromId(R.string.accueil)));
            tv_welcome = (TextView) viewComptes.findViewById(R.id.tv_welcome);
            iv_welcome = (ImageView) viewComptes.findViewById(R.id.iv_welcome);
            ll_compte = (LinearLayout) viewComptes.findViewById(R.id.ll_compte);
            ll_folder = (LinearLayout) viewComptes.findViewById(R.id.ll_folder);
            ll_email_password = (LinearLayout) viewComptes.findViewById(R.id.ll_email_password);
            tv_adresse_mail = (TextView) viewComptes.findViewById(R.id.tv_adresse_mail);
            tv_mot_de_passe = (TextView) viewComptes.findViewById(R.id.tv_mot_de_passe);
            tv_infos = (TextView) viewComptes.findViewById(R.id.tv_infos);
            tv_folder_accepted = (TextView) viewComptes.findViewById(R.id.tv_folder_accepted);
            tv_folder_sended = (TextView) viewComptes.findViewById(R.id.tv_folder_sended);
            tv_principal_activated = (TextView) viewComptes.findViewById(R.id.tv_principal_activated);
            ll_folder_accepted = (LinearLayout) viewComptes.findViewById(R.id.ll_folder_accepted);
            ll_folder_sended = (LinearLayout) viewComptes.findViewById(R.id.ll_folder_sended);
            ll_action_type_account = (LinearLayout) viewComptes.findViewById(R.id.ll_action_type_account);
            ll_btns_folders = (LinearLayout) viewComptes.findViewById(R.id.ll_btns_folders);
            ll_info_password = (LinearLayout) viewComptes.findViewById(R.id.ll_info_password);
            ll_btn_wifis = (LinearLayout) viewComptes.findViewById(R.id.ll_btn_wifis);

            ib_up = (ImageButton) viewComptes.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewComptes.findViewById(R.id.ib_down);

            lv_left = (ListView) viewComptes.findViewById(R.id.lv_left);
            lv_right = (ListView) viewComptes.findViewById(R.id.lv_right);

            et_adresse_compte = (CustomEditText) viewComptes.findViewById(R.id.et_adresse_compte);
            et_mot_de_passe_compte = (CustomEditText) viewComptes.findViewById(R.id.et_mot_de_passe_compte);

            btn_center = (Button) viewComptes.findViewById(R.id.btn_center);
            btn_valid = (Button) viewComptes.findViewById(R.id.btn_valid);
            btn_configurer_wifi = (Button) viewComptes.findViewById(R.id.btn_configurer_wifi);
            btn_configurer_wifi.setOnTouchListener(new BtnTouchConfigWifi());
            btn_configurer_wifi_wps = (Button) viewComptes.findViewById(R.id.btn_configurer_wifi_wps);
            btn_configurer_wifi_wps.setOnTouchListener(new BtnTouchConfigWifiWps());
            btn_add_gmail = (Button) viewComptes.findViewById(R.id.btn_add_gmail);
            btn_add_gmail.setOnTouchListener(new BtnTouchAddGmail());
            btn_add_other = (Button) viewComptes.findViewById(R.id.btn_add_other);
            btn_add_other.setOnTouchListener(new BtnTouchAddOther());
            btn_create_gmail = (Button) viewComptes.findViewById(R.id.btn_create_gmail);
            // The create-Gmail button shares the center button's handler; BtnTouchBtnCenter
            // decides by mode and step, and on the select-type step it launches the system
            // add-account flow.
            btn_create_gmail.setOnTouchListener(new BtnTouchBtnCenter());
            btn_set_principal = (Button) viewComptes.findViewById(R.id.btn_set_principal);
            btn_set_principal.setOnTouchListener(new BtnTouchSetPrincipal());
            btn_write_partner = (Button) viewComptes.findViewById(R.id.btn_write_partner);
            btn_write_partner.setOnTouchListener(new BtnTouchWritePartner());
            btn_any_account = (Button) viewComptes.findViewById(R.id.btn_any_account);
            btn_any_account.setOnTouchListener(new BtnTouchAnyAccount());
            btn_assist = (Button) viewComptes.findViewById(R.id.btn_assist);
            btn_assist.setOnTouchListener(new BtnTouchAssist());

            sv_all_content = (ScrollView) viewComptes.findViewById(R.id.sv_all_content);

            cb_admin_access = (CheckBox) viewComptes.findViewById(R.id.cb_admin_access);

            // One listener instance is reused by every step; UpdateInterface removes itself after
            // the first layout pass, so each step that wants the keyboard registers it again.
            layoutListener = new UpdateInterface();

            btn_valid.setOnTouchListener(new BtnTouchValid());
            btn_center.setOnTouchListener(new BtnTouchBtnCenter());

            ll_folder_accepted.setOnTouchListener(new BtnTouchFolder(TFolderMessage.tfmAccepted));
            ll_folder_sended.setOnTouchListener(new BtnTouchFolder(TFolderMessage.tfmSended));

            // Starts with no next field and no action; prepareIdentite, prepareNouveauCompte,
            // prepareAddHelping and prepareModifierCompte each set the action that Done should
            // trigger.
            onEditActionPassword = new OnEditAction(null, null);

            this.etc = new EditTextChanged();
            // Done on the first field moves focus to the second field and triggers nothing else.
            et_adresse_compte.setOnEditorActionListener(new OnEditAction(et_mot_de_passe_compte, null));
            // The same watcher is attached to both fields; it rewrites et_adresse_compte only on
            // the phone step, and any change in either field resets the wake timer.
            et_adresse_compte.addTextChangedListener((TextWatcher) etc);
            et_adresse_compte.setOnTouchListener(new OnTouchEditEmail());

            et_mot_de_passe_compte.setOnEditorActionListener(onEditActionPassword);
            et_mot_de_passe_compte.addTextChangedListener((TextWatcher) etc);

            onActionEditIdentity = new OnActionEditIdentity();
            onActionEditNewAccount = new OnActionEditNewAccount();
            onActionEditAccount = new OnActionEditAccount();
            OnActionAddHelping = new OnActionAddHelping();

            // Empty list with single selection; GestionList receives both list views and the up
            // and down buttons and is later loaded with folder names or device account names.
            List<String> lstStr = new ArrayList<String>();
            caad = new CustomArrayAdapterDossier(mi.getContextInterface(), R.layout.item_folder_compte, lstStr, mi);
            caad.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);
            gl = new GestionList<String>(mi.getActivityMain(), lv_left, lv_right, ib_up, ib_down, null, caad, mi);

            // Must be set before onChangeInterfaceParams, which returns early unless the
            // interaction is marked loaded.
            interactionLoaded = true;

            onChangeInterfaceParams();

        } catch (Exception e) {
            GestionLog.logError("Error ViewComptes.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        // Creates the Gmail helper once; it stays null if its static initialisation fails.
        initializeApiGmailService();
        if (validUpdateInterface) {
            // Direct-validate path: on the new-account step the fields are refilled from
            // accountEdit first, because btnTouchActionNewAccount reads the email and password
            // back from the fields.
            if (startActionValid) {
                startActionValid = false;
                if (TOrderCurrent == TAddCompteOrder.tacNewAccount) {
                    et_adresse_compte.setInputType(InputType.TYPE_CLASS_TEXT);
                    et_adresse_compte.setText(accountEdit.getEmail());
                    et_mot_de_passe_compte.setText(accountEdit.getPassword());
                }
                actionTouchValid();
            } else {
                // Recomputed on every full refresh, so it tracks whether any account was saved
                // since the last showing.
                isFirstAddAccount = mi.getFacilotab().getListAccounts().size() == 0;

                nbCheckInternet = 0;

                prepareSizeTextInterface();

                // A negative typeFondEcran selects the photo-background label colours; zero or
                // more selects the classic ones.
                if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
                    tv_adresse_mail.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
                    tv_mot_de_passe.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
                    tv_principal_activated.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
                } else {
                    tv_adresse_mail.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
                    tv_mot_de_passe.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
                    tv_principal_activated.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
                }

                // Edit modes ask the account for its folders with a load callback; when the
                // folders arrive later, OnLoadedFoldersAccountEdit calls prepareModifierCompte
                // again with the full list.
                if (TStatusCompte == TCompteMode.tcmModifierCompte || TStatusCompte == TCompteMode.tcmEditAccountAssociate) {
                    et_adresse_compte.setBackground(mi.getDrawableFromAttrId(R.attr.color_background_white_alpha));
                    prepareModifierCompte(accountEdit.getListFolders(mi.getContextInterface(), onLoadedFoldersAccountEdit, true));
                } else {
                    btn_set_principal.setVisibility(View.GONE);
                    tv_principal_activated.setVisibility(View.GONE);

                    et_adresse_compte.setBackgroundResource(R.drawable.edittext_underline);

                    // Releases the wake lock while an account is being added; hideView takes it
                    // again.
                    FullScreenMainActivity.deactiveWakelock();

                    prepareAddCompte(TOrderCurrent);
                }
            }
            // Cleared only after the layout is applied, so the next showing without new data skips
            // the rebuild.
            validUpdateInterface = false;
        }
        return true;
    }

    /**
     * Applies each DatasView in order and stops at the first one that cannot be used, returning
     * false. Example: an edit-mode item whose first datum is not a StructAccountMail leaves
     * complete_init false and breaks the loop. Any accepted item also sets validUpdateInterface so
     * prepareActionView rebuilds.
     */
    @Override
    public boolean setDataView(DatasView... datasView) {
        boolean complete_init = true;
        Object[] objs = null;
        try {
            if (datasView != null && datasView.length > 0) {
                this.validUpdateInterface = true;
                for (DatasView ds : datasView) {
                    // Reset for each item, so the return value reflects the last item processed.
                    complete_init = false;
                    if (ds.getTypeDatas() instanceof TCompteMode) {
                        TCompteMode TCM = (TCompteMode) ds.getTypeDatas();
                        switch (TCM) {
                            case tcmAddGmailEmail:
                                complete_init = true;
                                break;
                            case tcmEditAccountAssociate:
                            case tcmModifierCompte:
                                this.isReplaceTempAccount = false;
                                this.TStatusCompte = TCM;
                                objs = ds.getDatas();
                                if (objs != null && objs.length > 0 && objs[0] instanceof StructAccountMail) {
                                    this.accountEdit = (StructAccountMail) objs[0];
                                    // Copy so that edits do not touch the stored account until one
                                    // of the save paths runs.
                                    this.accountEditing = new StructAccountMail(this.accountEdit);
                                    complete_init = true;
                                }
                                break;
                            case tcmAddAccountAssociate:
                            case tcmAjouterCompte:
                                this.isReplaceTempAccount = false;
                                objs = ds.getDatas();

                                this.TStatusCompte = TCM;
                                if (objs != null && objs.length > 0 && objs[0] instanceof TAddCompteOrder) {
                                    this.TOrderCurrent = (TAddCompteOrder) objs[0];
                                    // objs[1] is read as the showKeyboard Boolean and objs[2],
                                    // when present, as the replace-temp flag.
                                    Object param_1 = objs[1];

                                    if (objs.length > 2) {
                                        this.isReplaceTempAccount = (boolean) objs[2];
                                    }

                                    // A new account is made unless the step is type selection
                                    // without replacement, or the step is recommendation, or an
                                    // account is already in progress during the first add.
                                    // Example: going back to type selection during the first add
                                    // keeps the names and phone already typed into accountEdit.
                                    if ((TAddCompteOrder.tacSelectTypeAccount != this.TOrderCurrent || this.isReplaceTempAccount)
                                            && TAddCompteOrder.tacRecommandation != this.TOrderCurrent
                                            && (this.accountEdit == null || !this.isFirstAddAccount)) {
                                        // Replace mode edits the current account object itself;
                                        // otherwise a blank account gets the tablet's language.
                                        this.accountEdit = this.isReplaceTempAccount ? mi.getAccountCurrent() : new StructAccountMail("", "");
                                        if (!this.isReplaceTempAccount)
                                            this.accountEdit.setLangFacilotab(LanguageManager.getValidLanguageTablet(mi.getActivityMain()));
                                    }

                                    // In replace mode accountEditing keeps an unmodified copy,
                                    // which actionAddAccount passes to updateAccountMail with the
                                    // edited account.
                                    if (this.isReplaceTempAccount)
                                        this.accountEditing = new StructAccountMail(this.accountEdit);

                                    // showKeyboard comes from objs[1]; validAutorisation is
                                    // cleared so a new Gmail flow probes again.
                                    this.showKeyboard = (boolean) param_1;
                                    this.validAutorisation = false;
                                    complete_init = true;
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (ds.getTypeDatas() instanceof Boolean) {
                        // A Boolean item asks prepareActionView to validate the current step at
                        // once, optionally on a newly supplied account.
                        this.startActionValid = (Boolean) ds.getTypeDatas();
                        if (ds.getDatas() != null && ds.getDatas().length > 0 && ds.getDatas()[0] instanceof StructAccountMail) {
                            this.accountEdit = (StructAccountMail) ds.getDatas()[0];
                        }
                        complete_init = true;
                    }

                    if (!complete_init)
                        break;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewComptes.setDataView : " + e.getMessage());
        }
        return complete_init;
    }

    @Override
    public void hideView() {
        // The network callback is only registered on API 29 and above (the Easy Connect path), so
        // it is only unregistered there; a callback that was never registered is caught and logged
        // inside unregisterConnectionInfos.
        if (Build.VERSION.SDK_INT >= 29)
            unregisterConnectionInfos(GestionConnectivity.getConnectivityManager(mi.getActivityMain()));
        // Restores auto-rotation if the Gmail flow turned it off, then takes the wake lock again.
        if (needAutoRotation) {
            needAutoRotation = false;
            ManagerSystem.setAutoRotationActive(true, mi.getContextInterface());
        }
        FullScreenMainActivity.activeValidWakelock();
    }

    @Override
    public void onChangeLanguage() {
        try {
            // The top-left label reads "back" during a first add and "home" otherwise, matching
            // what BtnTouchAccueil does.
            this.tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);
            this.btn_create_gmail.setText(R.string.txt_create_gmail);
            this.btn_add_gmail.setText(R.string.txt_add_gmail);
            this.btn_add_other.setText(R.string.txt_add_other);
            this.btn_write_partner.setText(R.string.txt_btn_write_partner);
            this.btn_any_account.setText(R.string.txt_btn_any_account);
            this.tv_folder_accepted.setText(R.string.btn_folder_accepted);
            this.tv_folder_sended.setText(R.string.btn_folder_sended);
            this.btn_set_principal.setText(R.string.txt_btn_principal);
            this.btn_assist.setText(R.string.assistance);
        } catch (Exception e) {
            GestionLog.logError("Error ViewAssistance.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if (!hasInteractionLoaded())
            return;
        prepareInterfaceStyle();
    }

    /**
     * Only ExceptionInInitializerError is caught; it leaves gestionApiGmail null so the next call
     * tries again.
     */
    private void initializeApiGmailService() {
        try {
            if (gestionApiGmail == null)
                gestionApiGmail = new GestionApiGmail(mi.getActivityMain(), eventApiGmail);
        } catch (ExceptionInInitializerError e) {
            this.gestionApiGmail = null;
            GestionLog.logError("initializeApiGmailService : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * prepare specific color interface
     */
    private void prepareInterfaceStyle() {
        try {
            StructPartner partner = mi.getFacilotab().getPartner();
            // With a partner menu colour, only the background_menu layer of ll_top's layered
            // background is recoloured; a background of another type throws a cast error that is
            // logged.
            if (partner != null && partner.getListParamsInterface() != null && partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {
                LinearLayout ll_top = (LinearLayout) viewComptes.findViewById(R.id.ll_top);
                GradientDrawable backentry = (GradientDrawable) ((LayerDrawable) ll_top.getBackground()).findDrawableByLayerId(R.id.background_menu);
                backentry.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewApplication.prepareInterfaceStyle : " + e.getMessage());
        }
    }

    /**
     * prepare size for each text field
     */
    private void prepareSizeTextInterface() {
        // Both fields use the manager's text size in dip.
        float sizeText = (float) mi.getSizeText();
        et_mot_de_passe_compte.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
        et_adresse_compte.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText);
    }

    /**
     * prepare view to add new account with different action
     * 
     * @param tac : action order to prepare view
     */
    private void prepareAddCompte(TAddCompteOrder tac) {
        // TOrderCurrent is set before the switch, so listeners and pollers see the new step even
        // when the step's preparation throws.
        TOrderCurrent = tac;
        try {

            // Licence polling stops on every step change; prepareAddLicence posts it again when
            // the question is still shown.
            handler.removeCallbacks(rControlLicence);

            switch (TOrderCurrent) {
                case tacAddLicence:
                    prepareAddLicence();
                    break;
                case tacAssistance:
                    prepareAssistance();
                    break;
                case tacRecommandation:
                    prepareRecommandation();
                    break;
                case tacControleWifi:
                    prepareWifi();
                    // Entering the WiFi step starts a connectivity check at once with showMessage
                    // true, so if it fails with WiFi off, the "enable WiFi" prompt appears.
                    checkConnexionInternet = new ATCheckConnexionInternet(true);
                    checkConnexionInternet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                case tacIdentity:
                    prepareIdentite();
                    break;
                case tacIdentityTel:
                    prepareIdentiteTel();
                    break;
                case tacNewAccount:
                    prepareNouveauCompte();
                    break;
                case tacAddHelping:
                    prepareAddHelping();
                    break;
                case tacInfoDemo:
                    prepareCompteDemo();
                    break;
                case tacSelectTypeAccount:
                    prepareSelectTypeAccount();
                    break;
                case tacNewAccountGmail:
                    prepareAddAccountGmail();
                    break;
            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewComptes.prepareAddCompte: " + e.getMessage());
        }
        // Applied after every step: the assistance button shows only during a first add.
        btn_assist.setVisibility(isFirstAddAccount ? View.VISIBLE : View.GONE);
    }

    /**
     * prepare view to set wifi
     */
    private void prepareWifi() {
        iv_welcome.setVisibility(isFirstAddAccount ? View.GONE : View.VISIBLE);
        tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);
        ll_folder.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.GONE);
        btn_write_partner.setVisibility(View.GONE);
        btn_any_account.setVisibility(View.GONE);
        ll_email_password.setVisibility(View.GONE);
        btn_center.setVisibility(View.INVISIBLE);
        btn_valid.setVisibility(View.VISIBLE);
        btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.btn_suivant));
        cb_admin_access.setVisibility(View.GONE);

        tv_infos.setVisibility(View.VISIBLE);
        // The help text depends on whether the device is a 3G tablet (mobile-data wording) and on
        // the API level: 29 and above, exactly 28, or older.
        if (ManagerPackageInfo.isTablet3G(mi.getContextInterface()))
            if (Build.VERSION.SDK_INT >= 29)
                tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.tv_activer_wifi_donnee_API29));
            else if (Build.VERSION.SDK_INT == 28)
                tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.tv_activer_wifi_donnee_API28));
            else
                tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.tv_activer_wifi_donnee));
        else
            if (Build.VERSION.SDK_INT >= 29)
                tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.tv_activer_wifi_API29));
            else if (Build.VERSION.SDK_INT == 28)
                tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.tv_activer_wifi_API28));
            else
                tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.tv_activer_wifi));

        ll_btn_wifis.setVisibility(View.VISIBLE);
        btn_configurer_wifi.setText(R.string.configurer_wifi);
        // On API 28 the second button is hidden while keeping its space; on 29 and above it starts
        // Easy Connect, below 28 it starts WPS (see BtnTouchConfigWifiWps).
        btn_configurer_wifi_wps.setVisibility(Build.VERSION.SDK_INT == 28 ? View.INVISIBLE : View.VISIBLE);
        btn_configurer_wifi_wps.setText((Build.VERSION.SDK_INT >= 29)? R.string.txt_btn_easy_connect : R.string.txt_btn_wps);
    }

    /**
     * set edittext focus
     */
    private void setEtFocus() {
        // Puts the caret after the existing text before focusing, so the user continues typing at
        // the end.
        if (showKeyboard) {
            et_adresse_compte.setSelection(et_adresse_compte.getText().toString().length());
            et_adresse_compte.setFocusable(true);
            et_adresse_compte.setFocusableInTouchMode(true);
            et_adresse_compte.requestFocus();
            ManagerInterface.showKeyboard(et_adresse_compte);
        }
        showKeyboard = false;
    }

    /**
     * prepare view to add a new licence(one code activation)
     */
    private void prepareAddLicence(){
        // The licence question is skipped, going straight to the WiFi step, when an activated
        // non-demo licence exists or a stored activation key is found. Otherwise the two WiFi
        // buttons are relabelled No and Yes and RControlLicence starts polling after 1000 ms, then
        // every TIME_CONTROL.
        StructInfoLicence sil = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
        handler.removeCallbacks(rControlLicence);
        if(sil == null || !sil.is_activated() || sil.gettActivation() == StructInfoLicence.TActivation.taDemo) {
            if (SharedInfosPrefs.existKeyActivation(mi.getActivityMain())) {
                prepareAddCompte(TAddCompteOrder.tacControleWifi);
            } else {
                iv_welcome.setVisibility(isFirstAddAccount ? View.GONE : View.VISIBLE);
                tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);
                this.validUpdateInterface = true;
                ll_folder.setVisibility(View.GONE);
                ll_action_type_account.setVisibility(View.GONE);
                btn_write_partner.setVisibility(View.GONE);
                btn_any_account.setVisibility(View.GONE);
                ll_email_password.setVisibility(View.GONE);
                btn_center.setVisibility(View.INVISIBLE);
                btn_valid.setVisibility(View.VISIBLE);
                btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.btn_suivant));
                cb_admin_access.setVisibility(View.GONE);

                tv_infos.setVisibility(View.VISIBLE);
                tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.txt_exist_licence));

                this.ll_btn_wifis.setVisibility(View.VISIBLE);
                btn_configurer_wifi.setText(R.string.BTN_NO);
                btn_configurer_wifi_wps.setVisibility(View.VISIBLE);
                btn_configurer_wifi_wps.setText(R.string.BTN_YES);
                // Once activation appears, RControlLicence re-enters tacAddLicence, which then
                // moves on to the WiFi step.
                handler.postDelayed(rControlLicence, 1000);
            }
        }else{
            prepareAddCompte(TAddCompteOrder.tacControleWifi);
        }
    }

    /**
     * prepare view for add user's identity
     */
    private void prepareIdentite() {
        iv_welcome.setVisibility(this.isFirstAddAccount ? View.GONE : View.VISIBLE);
        tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);
        this.validUpdateInterface = true;
        ll_folder.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.GONE);
        btn_write_partner.setVisibility(View.GONE);
        btn_any_account.setVisibility(View.GONE);
        ll_email_password.setVisibility(View.VISIBLE);
        cb_admin_access.setText(R.string.txt_cb_admin_access);

        StructInfoLicence sil = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
        // The admin checkbox shows only when no admin account exists yet and there is a pro
        // licence; otherwise it is hidden and btnTouchActionIdentity leaves the access level
        // unchanged.
        if (!(mi.getFacilotab().getAdminAccount() != null || sil == null || !sil.gettActivation().isPro())) {
            cb_admin_access.setVisibility(View.VISIBLE);
            cb_admin_access.setChecked(this.accountEdit.isAdmin());
        } else {
            cb_admin_access.setVisibility(View.GONE);
        }
        ll_info_password.setVisibility(View.VISIBLE);
        tv_adresse_mail.setText(mi.getContextInterface().getResources().getText(R.string.lastname));
        tv_mot_de_passe.setText(mi.getContextInterface().getResources().getText(R.string.firstname));
        // The demo button is hidden when the current account is already the demo one.
        btn_center.setVisibility(mi.getAccountCurrent().isMailDemo() ? View.INVISIBLE : View.VISIBLE);
        btn_center.setText(mi.getContextInterface().getResources().getText(R.string.activer_compte_demonstration));
        tv_infos.setVisibility(View.VISIBLE);
        tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.completer_renseignements));
        btn_valid.setVisibility(View.VISIBLE);
        btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.btn_suivant));
        ll_btn_wifis.setVisibility(View.GONE);

        // The first name goes in the second field, and Done there runs btnTouchActionIdentity
        // through onActionEditIdentity.
        et_mot_de_passe_compte.setText(accountEdit.getFirstName());
        onEditActionPassword.setOnActionEdit(onActionEditIdentity);
        et_adresse_compte.setInputType(InputType.TYPE_CLASS_TEXT);
        et_adresse_compte.setText(accountEdit.getLastName());
        // Focus and keyboard are deferred until the next layout pass; UpdateInterface then calls
        // setEtFocus once.
        et_adresse_compte.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    /**
     * prepare view for add user's phone number
     */
    private void prepareIdentiteTel() {
        iv_welcome.setVisibility(this.isFirstAddAccount ? View.GONE : View.VISIBLE);
        tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);
        this.validUpdateInterface = true;
        ll_folder.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.GONE);
        btn_write_partner.setVisibility(View.GONE);
        btn_any_account.setVisibility(View.GONE);
        ll_email_password.setVisibility(View.VISIBLE);
        cb_admin_access.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the row's space, so the layout does not jump between
        // the identity and phone steps.
        ll_info_password.setVisibility(View.INVISIBLE);
        tv_adresse_mail.setText(mi.getContextInterface().getResources().getText(R.string.txt_telephone));
        btn_center.setVisibility(mi.getAccountCurrent().isMailDemo() ? View.INVISIBLE : View.VISIBLE);
        btn_center.setText(mi.getContextInterface().getResources().getText(R.string.activer_compte_demonstration));
        tv_infos.setVisibility(View.VISIBLE);
        tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.completer_renseignements));
        btn_valid.setVisibility(View.VISIBLE);
        btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.btn_suivant));
        ll_btn_wifis.setVisibility(View.GONE);

        et_adresse_compte.setText(accountEdit.getPhone());
        // Phone input type; on this step the watcher's afterTextChanged caps the length and
        // normalises the number through setTelephone.
        et_adresse_compte.setInputType(InputType.TYPE_CLASS_PHONE);
        et_adresse_compte.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    /**
     * prepare view for choose type account we want to add
     */
    private void prepareSelectTypeAccount() {
        // Clearing the tag makes the next entry into the helper step reset its fields.
        tv_infos.setTag(null);
        iv_welcome.setVisibility(this.isFirstAddAccount ? View.GONE : View.VISIBLE);
        tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);

        // The new account takes the tablet's valid language both as its app language and as its
        // mail language.
        this.accountEdit.setLangFacilotab(mi.getFacilotab().getLanguageManager().getValidLanguageTablet());
        this.accountEdit.setLang(this.accountEdit.getLangFacilotab());

        mi.hideKeyboard();
        this.validUpdateInterface = true;
        cb_admin_access.setVisibility(View.GONE);
        ll_folder.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.VISIBLE);
        // The partner button shows only with no partner code, in plain add mode, and when not
        // replacing a temp account; the any-account button has the same rule without the partner
        // condition.
        btn_write_partner.setVisibility(mi.getFacilotab().getPartner().getCode().length() == 0 && TStatusCompte == TCompteMode.tcmAjouterCompte && !this.isReplaceTempAccount ? View.VISIBLE
                : View.GONE);
        btn_any_account.setVisibility(TStatusCompte == TCompteMode.tcmAjouterCompte && !this.isReplaceTempAccount ? View.VISIBLE : View.GONE);
        ll_email_password.setVisibility(View.GONE);
        btn_center.setVisibility(View.GONE);
        tv_infos.setVisibility(View.VISIBLE);
        tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.select_type_account_add));
        btn_valid.setVisibility(View.INVISIBLE);
        ll_btn_wifis.setVisibility(View.GONE);
    }

    /**
     * access to help's parameters (remote control)
     */
    private void prepareAssistance() {
        // If any of the three listed remote-help packages is installed, the flow skips straight to
        // the recommendation step; otherwise the install screen is shown.
        if (ManagerPackageInfo.isPackageInstalled(mi.getActivityMain(), "com.anydesk.anydeskandroid") || ManagerPackageInfo.isPackageInstalled(mi.getActivityMain(), "com.teamviewer.quicksupport.market") || ManagerPackageInfo.isPackageInstalled(mi.getActivityMain(), "com.teamviewer.quicksupport.samsung"))
            prepareAddCompte(TAddCompteOrder.tacRecommandation);
        else{
            ll_folder.setVisibility(View.GONE);
            ll_action_type_account.setVisibility(View.GONE);
            btn_write_partner.setVisibility(View.GONE);
            btn_any_account.setVisibility(View.GONE);
            ll_email_password.setVisibility(View.GONE);
            ll_info_password.setVisibility(View.GONE);
            btn_center.setVisibility(View.INVISIBLE);
            tv_infos.setVisibility(View.VISIBLE);
            tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.msg_info_apk_assistance));
            btn_valid.setVisibility(View.VISIBLE);
            btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.btn_suivant));
            ll_btn_wifis.setVisibility(View.GONE);
            cb_admin_access.setVisibility(View.GONE);

            // The WiFi buttons are reused as the two install buttons; BtnTouchConfigWifi and
            // BtnTouchConfigWifiWps call launchInstall on this step, and RControlInstall validates
            // once the package appears.
            ll_btn_wifis.setVisibility(View.VISIBLE);
            btn_configurer_wifi.setText(R.string.btn_need_apk_tv);
            btn_configurer_wifi_wps.setVisibility(View.VISIBLE);
            btn_configurer_wifi_wps.setText(R.string.btn_need_apk_ad);
            mi.hideKeyboard();
        }
    }

    /**
     * show parameters view on update step
     */
    private void prepareRecommandation(){
        mi.hideKeyboard();
        try {
            mi.setCanClick(true);
            // Opens parameters in update mode with full access and no back button; this is the
            // last screen of the assisted flow.
            mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipUpdate, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true), //
                    new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
        } catch (Exception e) {
            GestionLog.logError("Error ViewComptes.prepareRecommandation : "+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * prepare view to add Gmail account
     */
    private void prepareAddAccountGmail() {
        iv_welcome.setVisibility(this.isFirstAddAccount ? View.GONE : View.VISIBLE);
        tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);
        this.validUpdateInterface = true;
        ll_folder.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.GONE);
        btn_write_partner.setVisibility(View.GONE);
        btn_any_account.setVisibility(View.GONE);
        cb_admin_access.setVisibility(View.GONE);
        btn_center.setVisibility(View.INVISIBLE);
        tv_infos.setVisibility(View.VISIBLE);
        tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.start_add_gmail));
        btn_valid.setVisibility(View.INVISIBLE);
        ll_btn_wifis.setVisibility(View.GONE);
        // The Gmail step starts the API sequence right away; the validate button stays hidden
        // until a list of accounts needs it.
        getResultsFromApi();
    }

    /**
     * prepare view for add other account (imap/smtp)
     */
    private void prepareNouveauCompte() {
        iv_welcome.setVisibility(this.isFirstAddAccount ? View.GONE : View.VISIBLE);
        tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);
        ll_folder.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.GONE);

        btn_write_partner.setVisibility(View.GONE);
        // The button is relabelled as mail configuration but kept hidden;
        // ControlConnectionForFolders and the IMAP, SMTP or unknown-domain error messages make it
        // visible, and on this step it forwards the typed credentials.
        btn_write_partner.setText(mi.getStringFromId(R.string.txt_config_title).toUpperCase());

        btn_any_account.setVisibility(View.GONE);
        ll_email_password.setVisibility(View.VISIBLE);
        ll_info_password.setVisibility(View.VISIBLE);
        tv_adresse_mail.setText(mi.getContextInterface().getResources().getText(R.string.tv_adresse_mail));
        tv_mot_de_passe.setText(mi.getContextInterface().getResources().getText(R.string.tv_mot_de_passe));
        cb_admin_access.setVisibility(View.GONE);
        btn_center.setVisibility(View.INVISIBLE);
        tv_infos.setVisibility(View.VISIBLE);
        tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.txt_creer_mail));

        btn_valid.setVisibility(View.VISIBLE);
        btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.verifier_continuer));
        ll_btn_wifis.setVisibility(View.GONE);

        et_mot_de_passe_compte.setText(accountEdit.getPassword());
        onEditActionPassword.setOnActionEdit(onActionEditNewAccount);
        et_adresse_compte.setInputType(InputType.TYPE_CLASS_TEXT);
        // Temporary accounts hold a generated address, so the field is left empty for the user to
        // type a real one.
        et_adresse_compte.setText(accountEdit.isMailTemp(mi.getActivityMain()) ? "" : accountEdit.getEmail());

        // Focus is applied directly here rather than through the layout listener used by the
        // identity steps.
        setEtFocus();
    }

    /**
     * prepare view to add a helper contact
     */
    private void prepareAddHelping() {
        // Clears the forced-new-account flag and ends first-add mode, so the home button now leads
        // home instead of stepping back.
        SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
        this.isFirstAddAccount = false;
        iv_welcome.setVisibility(View.VISIBLE);
        tv_welcome.setText(R.string.accueil);
        ll_folder.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.GONE);
        btn_write_partner.setVisibility(View.GONE);
        btn_any_account.setVisibility(View.GONE);
        ll_email_password.setVisibility(View.VISIBLE);
        ll_info_password.setVisibility(View.VISIBLE);
        tv_adresse_mail.setText(mi.getContextInterface().getResources().getText(R.string.lastname));
        tv_mot_de_passe.setText(mi.getContextInterface().getResources().getText(R.string.tv_adresse_mail));
        // The finish button shows only when the current account is a temporary one;
        // BtnTouchBtnCenter then runs btnTouchActionAddHelping(true).
        btn_center.setVisibility(mi.getAccountCurrent().isMailTemp() ? View.VISIBLE : View.INVISIBLE);
        btn_center.setText(R.string.BTN_TERMINATE);
        tv_infos.setVisibility(View.VISIBLE);
        tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.txt_add_helping));
        btn_valid.setVisibility(View.VISIBLE);
        btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.btn_suivant));
        ll_btn_wifis.setVisibility(View.GONE);
        cb_admin_access.setText(R.string.txt_cb_send_helping_mail);
        cb_admin_access.setVisibility(View.VISIBLE);
        // The tag marks the helper step as already set up; a later rebuild keeps what was typed,
        // while the first entry clears the fields, ticks the checkbox and may offer to drop
        // multi-account.
        if (!(tv_infos.getTag() instanceof Integer)) {
            cb_admin_access.setChecked(true);
            et_mot_de_passe_compte.setText("");
            onEditActionPassword.setOnActionEdit(OnActionAddHelping);
            et_adresse_compte.setInputType(InputType.TYPE_CLASS_TEXT);
            et_adresse_compte.setText("");

            mi.hideKeyboard();

            // The multi-account prompt appears only for a non-demo current account with
            // multi-account on, when getNbAccount(true) returns 1.
            if (mi.getAccountCurrent().getParams().isMultiAccount() && !mi.getAccountCurrent().isMailDemo() && mi.getFacilotab().getNbAccount(true) == 1)
                prepareMsgRemoveMultiaccount();
        }
        tv_infos.setTag(R.string.txt_add_helping);
    }

    /**
     * prepare view to activate demo account
     */
    private void prepareCompteDemo() {
        iv_welcome.setVisibility(this.isFirstAddAccount ? View.GONE : View.VISIBLE);
        tv_welcome.setText(this.isFirstAddAccount ? R.string.txt_btn_back : R.string.accueil);
        // Set explicitly because BtnTouchBtnCenter calls this method directly rather than through
        // prepareAddCompte.
        TOrderCurrent = TAddCompteOrder.tacInfoDemo;
        ll_folder.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.GONE);
        btn_write_partner.setVisibility(View.GONE);
        btn_any_account.setVisibility(View.GONE);
        ll_email_password.setVisibility(View.GONE);
        cb_admin_access.setVisibility(View.GONE);
        btn_center.setVisibility(View.GONE);
        ll_btn_wifis.setVisibility(View.GONE);
        btn_valid.setVisibility(View.VISIBLE);
        btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.txt_btn_activer));
        tv_infos.setVisibility(View.VISIBLE);
        tv_infos.setText(mi.getContextInterface().getResources().getText(R.string.txt_activer_demo));
    }

    /**
     * prepare view to modify account mail
     * 
     * @param foldersList : the folders of this account mail
     */
    private void prepareModifierCompte(List<String> foldersList) {
        // Edit layout: the center button becomes delete, validate becomes save, and Done on the
        // password field has no action, so saving goes only through the validate button.
        ll_welcome.setVisibility(View.VISIBLE);
        tv_infos.setVisibility(View.GONE);
        ll_action_type_account.setVisibility(View.GONE);
        btn_write_partner.setVisibility(View.GONE);
        btn_any_account.setVisibility(View.GONE);
        ll_btn_wifis.setVisibility(View.GONE);
        ll_email_password.setVisibility(View.VISIBLE);
        btn_center.setVisibility(View.VISIBLE);
        btn_center.setText(mi.getContextInterface().getResources().getText(R.string.btn_delete_compte_mail));
        btn_valid.setVisibility(View.VISIBLE);
        btn_valid.setText(mi.getContextInterface().getResources().getText(R.string.btn_enregistrer));
        onEditActionPassword.setOnActionEdit(null);

        tv_adresse_mail.setText(mi.getContextInterface().getResources().getText(R.string.tv_adresse_mail));
        tv_mot_de_passe.setText(mi.getContextInterface().getResources().getText(R.string.tv_mot_de_passe));
        cb_admin_access.setText(R.string.txt_cb_admin_access);
        StructInfoLicence sil = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
        // The admin checkbox shows when the account is already admin or no admin exists, and only
        // with a pro licence.
        if ((accountEdit.isAdmin() || mi.getFacilotab().getAdminAccount() == null) && sil != null && sil.gettActivation().isPro()) {
            cb_admin_access.setVisibility(View.VISIBLE);
            cb_admin_access.setChecked(this.accountEdit.isAdmin());
        } else {
            cb_admin_access.setVisibility(View.GONE);
        }

        // The set-principal button shows only for a valid account that is not already principal;
        // the "principal" label shows in every other case.
        btn_set_principal.setVisibility(mi.getAccountCurrent().getIdPrincipal() != accountEdit.getIdAccount() && accountEdit.getIsValidAccount() ? View.VISIBLE
                : View.GONE);
        tv_principal_activated.setVisibility(btn_set_principal.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

        et_adresse_compte.setInputType(InputType.TYPE_CLASS_TEXT);
        if (accountEdit.isMailDemo()){
            et_adresse_compte.setText("");
            et_mot_de_passe_compte.setText("");
            ll_info_password.setVisibility(View.VISIBLE);
        } else {
            et_adresse_compte.setText(accountEdit.isMailTemp(mi.getActivityMain()) ? "" : accountEdit.getEmail());
            // The password field is not rewritten while the keyboard is up, so a second run from
            // the folder callback does not wipe what the user is typing.
            if (accountEdit.getPassword().length() > 0) {
                if(!mi.isKeyboardShow())
                    et_mot_de_passe_compte.setText(accountEdit.getPassword());
                ll_info_password.setVisibility(View.VISIBLE);
            } else {
                if(!mi.isKeyboardShow())
                    et_mot_de_passe_compte.setText("");
                // With an empty password the info row is hidden for Gmail accounts and shown for
                // the others.
                ll_info_password.setVisibility(accountEdit.getTypeMail() == StructAccountMail.TMail.tmGmail ? View.GONE : View.VISIBLE);
            }
        }

        // The folder panel is hidden for an empty folder list, demo, temporary or invalid
        // accounts; otherwise it opens on the inbox list with the current inbox selected.
        if (foldersList.isEmpty() || accountEdit.isMailDemo() || (accountEdit.isMailTemp(mi.getActivityMain())) || !accountEdit.getIsValidAccount()) {
            ll_folder.setVisibility(View.GONE);
        } else {
            ll_folder.setVisibility(View.VISIBLE);
            ll_btns_folders.setVisibility(View.VISIBLE);
            prepareFolderAccepted(true);
        }
    }

    /**
     * Sets enabled and clickable on the view and, depth first, on every descendant.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setClickable(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                setViewAndChildrenEnabled(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * button back when first add account, otherwise go home
     */
    private class BtnTouchAccueil implements OnTouchListener {
        /**
         * On a first add the home button steps backwards: the WiFi, identity and licence steps
         * return to the language parameters, phone goes back to identity, type selection back to
         * phone, and the Gmail and new-account steps back to type selection. Otherwise it goes
         * home. It always consumes the touch.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                    	if(isFirstAddAccount){
                    		switch(TOrderCurrent){
                    		case tacControleWifi:
                    		case tacIdentity:
                            case tacAddLicence:
                    			// Leaving the identity step saves the typed names without checking
                    			// them.
                    			if(TOrderCurrent == TAddCompteOrder.tacIdentity)
                    				btnTouchActionIdentity(false);
                                mi.setCanClick(true);
                    			mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipLanguage, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true), //
                                         new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                    			break;
                    		case tacNewAccount:
                    			// Leaving the new-account step stores the typed email and password
                    			// without checking them.
                    			btnTouchActionNewAccount(false);
                                prepareAddCompte(TAddCompteOrder.tacSelectTypeAccount);
                    			break;
                            case tacIdentityTel:
                                btnTouchActionIdentityTel(false);
                                prepareAddCompte(TAddCompteOrder.tacIdentity);
                                break;
                    		case tacNewAccountGmail:
                                prepareAddCompte(TAddCompteOrder.tacSelectTypeAccount);
                    			break;
                    		case tacSelectTypeAccount:
                                prepareAddCompte(TAddCompteOrder.tacIdentityTel);
                    			break;
                    		case tacInfoDemo:
                                mi.setCanClick(true);
                                mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipLanguage, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true), //
                                        new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                            	break;
                    		default:
                    			break;
                    		}
                    	}else{
                            // Outside a first add, clears the forced-new-account flag, hides the
                            // keyboard and shows the home view.
                            SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                    		mi.hideKeyboard();
                    		mi.showView(ManagerInterface.TShowView.tsvAccueil);
                    	}
                    } catch (Exception e) {
                        GestionLog.logError("Error ViewComptes.BtnTouchAccueil.onTouch: " + e.getMessage());
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * button wifi configuration
     * button need first apk on tv when first add account
     */
    private class BtnTouchConfigWifi implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The first wide button acts by step: on the WiFi step it opens connection-only
            // parameters with a back button, on assistance it installs the first remote-help
            // package, and on the licence question it means "No" and moves on to WiFi.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    if (TOrderCurrent == TAddCompteOrder.tacControleWifi) {
                        mi.setCanClick(true);
                        mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipConnexionOnly, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, true, true));
                    } else if (TOrderCurrent == TAddCompteOrder.tacAssistance) {
                        launchInstall("com.teamviewer.quicksupport.market");
                    } else if (TOrderCurrent == TAddCompteOrder.tacAddLicence) {
                        prepareAddCompte(TAddCompteOrder.tacControleWifi);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchConfigWifi.onTouch: " + e.getMessage());
                }
            }
            // Returns false so the button's own press feedback still runs.
            return false;
        }
    }

    /**
     * button wifi configuration wps
     * button need apk anydesk on tv when first add account
     */
    private class BtnTouchConfigWifiWps implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    if (TOrderCurrent == TAddCompteOrder.tacControleWifi) {
                        // On API 29 and above with Easy Connect support, a network callback is
                        // registered so InfoConnection validates automatically once connected, and
                        // the system Easy Connect screen opens. Without it, WPS starts when
                        // available; otherwise an information message is shown.
                        if(Build.VERSION.SDK_INT >= 29 && GestionConnectivity.getWifiManager(mi.getActivityMain()).isEasyConnectSupported()){
                            registerConnectionInfos();
                            SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                            ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsWifiEasyConnect, mi.getContextInterface(), mi.getManagerAnalytics());
                        }else if (GestionConnectivity.wpsIsAvailable(mi.getContextInterface()))
                            GestionConnectivity.launchStartWps(mi.getContextInterface(), new OnEventWps());
                        else {
                            HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                            listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
                            mi.showMessage(null, mi.getStringFromId(R.string.msg_wps_unvailable), listButtons, null, false, false);
                        }
                    } else if (TOrderCurrent == TAddCompteOrder.tacAssistance){
                        launchInstall("com.anydesk.anydeskandroid");
                    } else if (TOrderCurrent == TAddCompteOrder.tacAddLicence){
                        // "Yes" on the licence question opens activation-code entry and marks the
                        // interface for a rebuild on the next showing.
                        SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                        mi.getFacilotab().launchWriteCodeActivation(false);
                        validUpdateInterface = true;
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchConfigWifiWps.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * button add or choose Gmail account
     */
    private class BtnTouchAddGmail implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                	// Each tap resets the add-account guard, builds a fresh Gmail helper and
                	// clears the email, so chooseAccount lists the device's accounts again.
                	addAccountGoogle = false;
                	gestionApiGmail = new GestionApiGmail(mi.getActivityMain(), eventApiGmail);
                    accountEdit.setEmail("");
                	prepareAddCompte(TAddCompteOrder.tacNewAccountGmail);
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchAddGmail.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * button go to add imap/smtp or pop/smtp
     */
    private class BtnTouchAddOther implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    prepareAddCompte(TAddCompteOrder.tacNewAccount);
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchAddOther.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * button center of view
     * it is not visible at starting view
     */
    private class BtnTouchBtnCenter implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // In add modes: on the identity or phone step it activates the demo, on the
                    // helper step it finishes, and otherwise it launches the system Google
                    // add-account flow with an empty password. In edit modes it asks to delete the
                    // account.
                    if (TStatusCompte == TCompteMode.tcmAjouterCompte || TStatusCompte == TCompteMode.tcmAddAccountAssociate) {
                    	if(TOrderCurrent == TAddCompteOrder.tacIdentity || TOrderCurrent == TAddCompteOrder.tacIdentityTel){
                    		mi.hideKeyboard();
                    		prepareCompteDemo();
                    	}else if(TOrderCurrent == TAddCompteOrder.tacAddHelping)
                            btnTouchActionAddHelping(true);
                    	else{
                    		accountEdit.setPassword("");
                    		addAccountGoogle = false;
                            startAddGoogleAccountIntent();
                    	}
                    }else if (TStatusCompte == TCompteMode.tcmModifierCompte || TStatusCompte == TCompteMode.tcmEditAccountAssociate) {
                        afficherMessages(StructFacilotab.TRemoveMode.trmDataMailSystemCompte);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchBtnCenter.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * button which update principal account
     * it is not visible at starting view
     */
    private class BtnTouchSetPrincipal implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                        // Sets the principal account and swaps the button for the label at once,
                        // without rebuilding the view.
                        mi.getAccountCurrent().setAccountMailPrincipal(accountEdit.getIdAccount());
                        btn_set_principal.setVisibility(View.GONE);
                        tv_principal_activated.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchSetPrincipal.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * button which need to contact an administrator to add account
     */
    private class BtnTouchWritePartner implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // On the new-account step the typed email (trimmed, lower-cased) and password
                    // go with the account to the mail configuration view; in edit modes the
                    // account is passed with false; otherwise the partner parameters open.
                    if (TOrderCurrent == TAddCompteOrder.tacNewAccount) {
                        accountEdit.setEmail(et_adresse_compte.getText().toString().trim().toLowerCase());
                        accountEdit.setPassword(et_mot_de_passe_compte.getText().toString());
                        mi.showView(ManagerInterface.TShowView.tsvConfigurationsMail, new InterfaceViews.DatasView(accountEdit));
                    } else if (TStatusCompte == TCompteMode.tcmModifierCompte || TStatusCompte == TCompteMode.tcmEditAccountAssociate)
                        mi.showView(ManagerInterface.TShowView.tsvConfigurationsMail, new InterfaceViews.DatasView(accountEdit, false));
                    else
                        mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipPartner, true),
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, true, true));
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchWritePartner.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * button which adds an account without email address
     * a phone number is needed for the first account
     */
    private class BtnTouchAnyAccount implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Needs a non-empty phone or at least one stored account; since && binds
                    // tighter than ||, either one is enough. Otherwise the user is told a phone is
                    // needed and sent to the phone step.
                    if (accountEdit.getPhone() != null && accountEdit.getPhone().length() > 0 || mi.getFacilotab().getNbAccount(true)>0){
                        accountEdit.makeEmailTemp(mi.getActivityMain());
                        actionAddAccount(accountEdit);
                    }else{
                        HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                        listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                        mi.showMessage(null, mi.getStringFromId(R.string.msg_need_phone), listButtons, null, false, false);
                        prepareAddCompte(TAddCompteOrder.tacIdentityTel);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchAnyAccount.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * button assist when first use tablet
     * it is not visible after first add account
     */
    private class BtnTouchAssist implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    mi.showView(ManagerInterface.TShowView.tsvAssistance, new InterfaceViews.DatasView(ViewAssistance.TStatusAssistance.tsaBase));
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchAssist.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * set specific action which is only available when layout is updated
     */
    private class UpdateInterface implements ViewTreeObserver.OnGlobalLayoutListener {
    
        @Override
        public void onGlobalLayout() {
            try{
            // Removes itself first so focus is applied only once per registration.
            et_adresse_compte.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            setEtFocus();
            }catch(Exception e){
                GestionLog.logError("Error ViewComptes.UpdateInterface.onGlobalLayout: " + e.getMessage());
            }
        }

    }

    /**
     * valid action and router
     */
    private class BtnTouchValid implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Validates only when the manager allows clicks; the touch is always consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
                actionTouchValid();
            }
            return true;
        }
    }

    /**
     * button use to select account's folder
     * it is not visible on adding view
     */
    private class BtnTouchFolder implements OnTouchListener {
        private TFolderMessage tFolderMessage;

        BtnTouchFolder(TFolderMessage tfm) {
            this.tFolderMessage = tfm;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    switch (this.tFolderMessage) {
                        case tfmAccepted:
                            prepareFolderAccepted();
                            break;
                        case tfmSended:
                            prepareFolderSended();
                            break;
                    }

                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.BtnTouchFolder.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * if account imap is modifier, we can't change our email
     */
    private class OnTouchEditEmail implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean touch = false;
            try {
                // In edit modes for a non-temporary account, returning true consumes every touch,
                // so the field cannot be edited; the explanation is shown on touch-down only.
                if ((TCompteMode.tcmModifierCompte == TStatusCompte || TCompteMode.tcmEditAccountAssociate == TStatusCompte) && !accountEdit.isMailTemp(mi.getActivityMain())) {
                    touch = true;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                        listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
                        mi.showMessage(null, mi.getStringFromId(R.string.txt_cant_edit_email), listButtons, null, false, false);
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewComptes.OnTouchEditEmail.onTouch: " + e.getMessage());
            }
            return touch;
        }
    }

    /**
     * custom class to get edittext's content
     */
    private class EditTextChanged implements TextWatcher {
        private int lastcount;
        private String beforeText, validText;

        private EditTextChanged() {
            super();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            try {
                beforeText = s.toString();
            } catch (Exception e) {
                GestionLog.logError("Error ViewModifyContactIdentity.EditTextChanged.beforeTextChanged: " + e.getMessage());
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // lastcount is the caret position after the change; example: inserting 1 character at
            // position 5 gives 6.
            this.lastcount = start + count;
            validText = beforeText;
            // Growth beyond MAX_TELEPHONE_NUMBER characters is refused by keeping beforeText;
            // deletions and replacements that do not grow are always accepted. Example with a
            // limit of 12: typing a 13th character restores the 12-character text.
            if( count > before ) {
                int maxNumber = mi.getContextInterface().getResources().getInteger(R.integer.MAX_TELEPHONE_NUMBER);
                if (s.length() <= maxNumber)
                    validText = s.toString();
            } else {
                validText = s.toString();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only on the phone step is the field rewritten; the watcher is removed around setText
            // so the rewrite does not re-enter it, and the caret is clamped to the accepted text's
            // length.
            if (TAddCompteOrder.tacIdentityTel == TOrderCurrent) {
                et_adresse_compte.removeTextChangedListener(etc);
                et_adresse_compte.setText(validText);
                et_adresse_compte.setSelection(lastcount < validText.length() ? lastcount : validText.length());
                et_adresse_compte.addTextChangedListener(etc);
                setTelephone(validText, accountEdit.getPhone());
            }

            // Any change in either field resets the wake timer.
            FullScreenMainActivity.resetLaunchWaking(mi.getContextInterface());
        }
    }

    /**
     * OnTouchListener when pressing button virtual keyboard
     * control if value edittext is validate
     * and if we need to send value or jump at nexr step
     */
    private class OnEditAction implements TextView.OnEditorActionListener {
        private EditText editNext;
        private OnActionEdit onActionEdit;
        /**
         * Makes the action fire once per Done; restartValidSendedAction or setOnActionEdit re-arms
         * it, which the validation failure paths do so the user can retry.
         */
        boolean onActionSended = false;

        public OnEditAction(EditText editNext, OnActionEdit onActionEdit) {
            this.editNext = editNext;
            this.onActionEdit = onActionEdit;
        }

        public void restartValidSendedAction() {
            this.onActionSended = false;
        }

        public void setOnActionEdit(OnActionEdit onActionEdit) {
            this.onActionEdit = onActionEdit;
            this.onActionSended = false;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Handles IME Done and IME_NULL (the Enter key); the event is consumed even when no
            // action is set.
            if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL)) {
                if (this.editNext != null) {
                    editNext.setFocusable(true);
                    editNext.setFocusableInTouchMode(true);
                    editNext.requestFocus();
                } else {
                    mi.hideKeyboard();
                }
                if (this.onActionEdit != null && !onActionSended) {
                    this.onActionSended = true;
                    this.onActionEdit.onActionDone();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * will check permission for app
     */
    @AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        // Without GET_ACCOUNTS the permission is requested, and @AfterPermissionGranted calls this
        // method again once it is granted.
        if (EasyPermissions.hasPermissions(mi.getActivityMain(), Manifest.permission.GET_ACCOUNTS)) {

            // With no usable email, the device's Google accounts not yet known to the app are
            // listed; if none remain, the system add-account flow starts instead.
            if (accountEdit.getEmail() == null || accountEdit.isMailTemp(mi.getActivityMain()) || accountEdit.getEmail().length() <= 0) {

                Account[] accounts = gestionApiGmail.getmCredential().getAllAccounts();
                List<Account> lAccount = new ArrayList<Account>();
                if (accounts != null && accounts.length > 0) {
                    for (Account account : accounts) {
                        StructAccount userAccount = new StructAccount(mi.getContextInterface(), null, account.name, "");
                        if (!mi.getFacilotab().existAccount(userAccount))
                            lAccount.add(account);
                    }
                }

                // Reuses the folder list to show account names; touching one (OnTouchListFolder)
                // or pressing validate (btnTouchActionNewAccountGmail) continues with that
                // address.
                if (lAccount.size() > 0) {
                    ll_folder.setVisibility(View.VISIBLE);
                    ll_btns_folders.setVisibility(View.GONE);
                    tv_infos.setText(mi.getStringFromId(R.string.select_account_gmail));

                    ArrayList<String> selected = new ArrayList<String>();
                    List<String> strAccounts = new ArrayList<String>();
                    for (Account account : lAccount)
                        strAccounts.add(account.name);
                    caad.setOnEvent(new OnTouchListFolder());
                    gl.loadlist(strAccounts);
                    gl.setItemSelected(selected);
                    btn_valid.setVisibility(View.VISIBLE);
                    btn_valid.setText(mi.getStringFromId(R.string.btn_add_new_account));
                } else {
                    startAddGoogleAccountIntent();
                }
            } else {
                // With a known email, the credential is pointed at it; if the credential does not
                // end up holding that account, the add-account flow starts, otherwise the API
                // sequence continues.
                gestionApiGmail.getmCredential().setSelectedAccountName(accountEdit.getEmail());
                if (gestionApiGmail.getmCredential().getSelectedAccount() == null || !gestionApiGmail.getmCredential().getSelectedAccountName().equals(accountEdit.getEmail())) {
                    startAddGoogleAccountIntent();
                } else
                    getResultsFromApi();
            }
        } else {
            // Request the GET_ACCOUNTS permission via a user dialog
            EasyPermissions.requestPermissions(mi.getActivityMain(), "This app needs to access your Google account (via Contacts).", REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * check if the device is connected
     */
    private boolean isDeviceOnline() {
        return GestionConnectivity.isConnected(mi.getActivityMain());
    }

    /**
     * Attempt to get a set of data from the Gmail API. If the
     * email address isn't known yet, then call chooseAccount() method so the
     * user can pick an account.
     */
    public void getResultsFromApi() {
        // Coming back from the add-account flow, auto-rotation is restored once.
        if(needAutoRotation) {
            needAutoRotation = false;
            ManagerSystem.setAutoRotationActive(true, mi.getContextInterface());
        }

        // Order of checks: Play services present, an account selected in the credential, device
        // online, authorisation probed, then the account is added as Gmail.
        if (!isGooglePlayServicesAvailable())
            acquireGooglePlayServices();
        else if (gestionApiGmail.getmCredential().getSelectedAccountName() == null)
            chooseAccount();
        else {
            // Offline returns to the WiFi step, whose check resumes the flow later.
            if (!isDeviceOnline())
                prepareAddCompte(TAddCompteOrder.tacControleWifi);
            else if (!validAutorisation) {
                // Each probe uses a fresh helper and credential pointed at accountEdit's email.
                gestionApiGmail = new GestionApiGmail(mi.getActivityMain(), eventApiGmail);
                gestionApiGmail.getmCredential().setSelectedAccountName(accountEdit.getEmail());
                new CheckValidAutorisation(gestionApiGmail.getmCredential()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                accountEdit.setTypeMail(StructAccountMail.TMail.tmGmail);
                actionAddAccount(accountEdit);
            }
        }
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     * 
     * @return true if Google Play Services is available and up to date on this
     *         device; false otherwise.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(mi.getActivityMain());
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Attempt to resolve a missing, out-of-date, invalid or disabled Google
     * Play Services installation via a user dialog, if possible.
     */
    private void acquireGooglePlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(mi.getActivityMain());
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
        }
    }

    /**
     * Display an error dialog showing that Google Play Services is missing or
     * out of date.
     * 
     * @param connectionStatusCode code describing the presence (or lack of)
     *            Google Play Services on this device.
     */
    private void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(mi.getActivityMain(), connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * An asynchronous task that handles the Gmail API call.
     * Placing the API calls in their own task ensures the UI stays responsive.
     */
    private class CheckValidAutorisation extends Thread {
        /**
         * The service and the UI changes in the constructor run on the caller's thread, so the
         * object must be built on the handler's thread; only run() executes on the new thread.
         */
        private com.google.api.services.gmail.Gmail mService = null;
        private Exception mLastError = null;

        CheckValidAutorisation(GoogleAccountCredential credential) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.gmail.Gmail.Builder(transport, jsonFactory, credential).setApplicationName("Facilotab").build();
            TOrderCurrent = TAddCompteOrder.tacNewAccountGmail;
            tv_infos.setText(mi.getStringFromId(R.string.check_autorization_gmail));
            btn_valid.setVisibility(View.GONE);
            ll_folder.setVisibility(View.GONE);
            btn_any_account.setVisibility(View.GONE);
            ll_action_type_account.setVisibility(View.GONE);
            btn_write_partner.setVisibility(View.GONE);
        }

        /**
         * The executor argument is ignored and the thread is simply started.
         */
        public void executeOnExecutor(Executor executor){
            this.start();
        }

        @Override
        public void run(){
            try {
                // doInBackground returns null on failure, in which case onPostExecute does nothing
                // and the error handling runs from interrupt().
                Boolean output = doInBackground();
                onPostExecute(output);
            }catch(Exception e){
                GestionLog.logWarning("error ViewAccount.CheckValidAutorisation.run : "+e.getMessage());
            }
        }

        /**
         * Background task to call Gmail API.
         */
        protected Boolean doInBackground(Void... params) {
            try {
                return this.checkValidAutorisation();
            } catch (Exception e) {
                GestionLog.logError("error ViewAccount.CheckValidAutorisation.doInBackground : " + e.getMessage());
                mLastError = e;
                // interrupt() is overridden to post the error handling for mLastError to the
                // handler before interrupting.
                interrupt();
                return null;
            }
        }

        protected void onPostExecute(Boolean output) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A non-null output is always true, because checkValidAutorisation either
                    // returns true or throws; the account is then added as Gmail.
                    if (output != null) {
                         validAutorisation = output;
                         accountEdit.setTypeMail(StructAccountMail.TMail.tmGmail);
                         actionAddAccount(accountEdit);
                    }
                }
            } );

        }

        @Override
        public void interrupt() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // If a recoverable Google error was already handed off, this failure clears
                    // the flag and the email and restarts account selection.
                    if (isErrorGoogle) {
                        isErrorGoogle = false;
                        accountEdit.setEmail("");
                        chooseAccount();
                    }else if (mLastError != null) {
                        if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                            validUpdateInterface = true;
                            isErrorGoogle = true;
                            SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                            eventApiGmail.onGooglePlayServicesAvailabilityIOException((GooglePlayServicesAvailabilityIOException) mLastError);
                        } else if (mLastError instanceof UserRecoverableAuthIOException) {
                            validUpdateInterface = true;
                            isErrorGoogle = true;
                            SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                            eventApiGmail.onUserRecoverableAuthIOException((UserRecoverableAuthIOException) mLastError);
                        } else {
                            GestionLog.logError("onCancelled : " + mLastError.getMessage());
                            GestionLog.logError("onCancelled : " + mLastError.getCause());
                            GestionLog.logError("onCancelled : " + String.valueOf(mLastError));

                            // retry authorization check
                            if (checkValidAccess < 2) {
                                // Up to two automatic retries: the counter goes 0, 1, 2, and the
                                // third generic failure resets it to 0 and returns to type
                                // selection.
                                checkValidAccess++;
                                gestionApiGmail = new GestionApiGmail(mi.getActivityMain(), eventApiGmail);
                                gestionApiGmail.getmCredential().setSelectedAccountName(accountEdit.getEmail());
                                new CheckValidAutorisation(gestionApiGmail.getmCredential()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                checkValidAccess = 0;
                                prepareAddCompte(TAddCompteOrder.tacSelectTypeAccount);
                            }
                        }
                    } else {
                        GestionLog.logError("onCancelled");
                    }
                }
            } );
            super.interrupt();
        }

        /**
         * simple control of the Gmail API.
         */
        public boolean checkValidAutorisation() throws IOException  {
            // Get the labels in the user's account.
            String user = "me";
            // Listing the labels of "me" is a probe; the response is not used, and any IOException
            // reaches doInBackground as the error.
            com.google.api.services.gmail.model.ListLabelsResponse listResponse = mService.users().labels().list(user).execute();
            return true;
        }

    }


    /**
     * Starts adding a Google account on the device.
     */
    public void startAddGoogleAccountIntent(){
        // Launches the system Google add-account flow only once per reset of addAccountGoogle; a
        // repeated call while it is set goes back to type selection instead.
        if (!addAccountGoogle) {
            String google = "com.google";
            SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
            this.addAccountGoogle = true;
            AccountManager.get(mi.getActivityMain().getApplicationContext()).addAccount(google, null, null, null, mi.getActivityMain(), new AccountManagerCallback<Bundle>() {

                @Override
                public void run(AccountManagerFuture<Bundle> result) {
                    try {
                        // When the flow returns an account name, it becomes accountEdit's email
                        // and the API sequence continues from getResultsFromApi.
                        if (result.getResult().containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                            accountEdit.setEmail(result.getResult().getString(AccountManager.KEY_ACCOUNT_NAME));
                            getResultsFromApi();
                        }
                    } catch (Exception e) {
                        // OperationCanceledException AuthenticatorException IOException
                        GestionLog.logWarning("AccountManagerCallback : " + e.getMessage());
                        // On cancel or failure, the Gmail step is shown again if the account list
                        // was visible; otherwise type selection.
                        if (ll_folder.getVisibility() == View.VISIBLE)
                            prepareAddCompte(TAddCompteOrder.tacNewAccountGmail);
                        else
                            prepareAddCompte(TAddCompteOrder.tacSelectTypeAccount);
                    }
                }
            }, null);

            // With force_vertical, the current auto-rotation state is remembered, portrait is
            // requested, rotation is pinned to the display's current rotation, and auto-rotation
            // is turned off; getResultsFromApi and hideView undo the last part.
            if(mi.getBoolFromId(R.bool.force_vertical)){
                needAutoRotation = ManagerSystem.isAutoRotationActive(mi.getContextInterface());
                ManagerSystem.setAutoRotationActive(true, mi.getContextInterface());
                mi.getActivityMain().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                ManagerSystem.setUserRotation(((WindowManager) mi.getContextInterface().getSystemService(mi.getContextInterface().WINDOW_SERVICE)).getDefaultDisplay().getRotation(), mi.getContextInterface());
                ManagerSystem.setAutoRotationActive(false, mi.getContextInterface());
            }

        }else 
            prepareAddCompte(TAddCompteOrder.tacSelectTypeAccount);
    }

    private class OnEventWps extends WifiManager.WpsCallback {

        /**
         * At most one WPS dialog is tracked; each new message dismisses the previous one through
         * hideMsgWps.
         */
        private Dialog msgWps = null;
        private boolean isCancel = false;

        @Override
        public void onStarted(String pin) {
            this.prepareMsgStartWps();
        }

        @Override
        public void onSucceeded() {
            // On success the dialog closes and the WiFi step runs again through rRetryControlWifi,
            // starting a new internet check.
            hideMsgWps();
            handler.removeCallbacks(rRetryControlWifi);
            handler.post(rRetryControlWifi);
        }

        @Override
        public void onFailed(int reason) {
            // Known WifiManager failure codes are shown by constant name, a timeout gets a retry
            // dialog, and anything else shows "Code" and the number.
            switch (reason) {
                case WifiManager.WPS_OVERLAP_ERROR:
                    this.prepareMsgErrorWps("WPS_OVERLAP_ERROR");
                    break;
                case WifiManager.WPS_WEP_PROHIBITED:
                    this.prepareMsgErrorWps("WPS_WEP_PROHIBITED");
                    break;
                case WifiManager.WPS_TKIP_ONLY_PROHIBITED:
                    this.prepareMsgErrorWps("WPS_TKIP_ONLY_PROHIBITED");
                    break;
                case WifiManager.WPS_TIMED_OUT:
                    this.prepareMsgTimeoutWps();
                    break;
                default:
                    this.prepareMsgErrorWps("Code "+reason);
                    break;
            }
        }

        private void hideMsgWps(){
            if(msgWps != null) {
                GestionMessage.forceDismiss(msgWps);
                msgWps = null;
            }
        }

        private void prepareMsgStartWps(){
            hideMsgWps();
            HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
            listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_CANCEL);
            HashMap<Integer, GestionMessage.Function> listFunctions = new HashMap<Integer, GestionMessage.Function>();
            listFunctions.put(R.string.BTN_POS_CENTER, new FctCancel(this));
            // The start dialog's only button cancels WPS through FctCancel.
            msgWps = mi.showMessage(null, mi.getStringFromId(R.string.msg_start_info_wps), listButtons, listFunctions, true, true);
        }

        private void prepareMsgErrorWps(String codeError){
            hideMsgWps();
            HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
            listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_ABANDON);
            msgWps = mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.msg_error_wps), codeError), listButtons, null, false, false);
        }

        private void prepareMsgTimeoutWps(){
            hideMsgWps();
            HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
            listButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_CANCEL);
            listButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETRY);
            HashMap<Integer, GestionMessage.Function> listFunctions = new HashMap<Integer, GestionMessage.Function>();
            listFunctions.put(R.string.BTN_POS_RIGHT, new FctRetry());
            msgWps = mi.showMessage(null, mi.getStringFromId(R.string.msg_timeout_wps), listButtons, listFunctions, false, false);
        }

        private class FctCancel implements GestionMessage.Function {

            private WifiManager.WpsCallback wpsCallback;

            public FctCancel(WifiManager.WpsCallback wpsCallback){
                this.wpsCallback = wpsCallback;
            }

            @Override
            public void runFunction() {
                hideMsgWps();
                isCancel = true;
                GestionConnectivity.cancelWps(mi.getContextInterface(), wpsCallback);
            }
        }

        private class FctRetry implements GestionMessage.Function {

            @Override
            public void runFunction() {
                hideMsgWps();
                // A retry starts WPS with a fresh callback instance.
                GestionConnectivity.launchStartWps(mi.getContextInterface(), new OnEventWps());
            }
        }
    }

    /**
     * select Gmail account from list
     */
    private class OnTouchListFolder implements CustomArrayAdapterDossier.OnEvent {
    
        @Override
        public void onTouch(String value) {
            // A touch on the list only counts on the Gmail step; the touched name becomes the
            // email and the API sequence continues.
            if (TAddCompteOrder.tacNewAccountGmail == TOrderCurrent) {
                accountEdit.setEmail(value);
                getResultsFromApi();
            }
        }
    }

    /**
     * dismiss the last message shown
     */
    private void maskLastMsg(){
        // Dismisses the tracked message; unlike maskMessage it does not restore full screen.
        if(msgShow != null){
            GestionMessage.forceDismiss(msgShow);
            this.msgShow = null;
        }
    }

    /**
     * show mail configuration button when connected
     */
    private class ControlConnectionForFolders implements GestionConnectivity.OnResultConnection {

        @Override
        public void onConnected(boolean connected) {
            // Shows the mail configuration button only when the connectivity check reports a
            // connection.
            if (connected) {
                try {
                    btn_write_partner.setVisibility(View.VISIBLE);
                    btn_write_partner.setText(mi.getStringFromId(R.string.txt_config_title).toUpperCase());
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.ControleConnectionForFolders.onConnected: " + e.getMessage());
                }
            }
        }

    }

    /**
     * use when loaded folders account
     */
    private class OnLoadedFoldersAccountEdit implements StructAccountMail.OnLoaded{

        @Override
        public void onFoldersLoaded() {
            // Acts only in edit modes; the load callback is cleared before folders are read again
            // without one, the edit layout is rebuilt, and an empty IMAP folder list triggers a
            // connectivity check that can reveal the configuration button.
            if(TCompteMode.tcmModifierCompte == TStatusCompte || TCompteMode.tcmEditAccountAssociate == TStatusCompte) {
                accountEdit.setOnLoaded(null);
                List<String> folders = accountEdit.getListFolders(mi.getContextInterface(), null);
                prepareModifierCompte(folders);
                if(folders.size() == 0 && accountEdit.getTypeMail() == StructAccountMail.TMail.tmImap){
                    GestionConnectivity.controlInfoConnected(mi.getContextInterface(),new ControlConnectionForFolders());
                }
            }
        }
    }
    
    /**
     * Message function to show keyboard after a delay
     */
    private class ActionShowKeyboard implements GestionMessage.Function {

        @Override
        public void runFunction() {
            // Refocuses the field 1000 ms after the message is dismissed; showKeyboard was set by
            // btnTouchActionIdentity.
            handler.postDelayed( new Runnable() {
                
                @Override
                public void run() {
                    try{
                    setEtFocus();
                    }catch(Exception e){
                        GestionLog.logError("Error ViewComptes.ActionShowKeyboard.runFunction: " + e.getMessage());
                    }
                }
            }, 1000);

        }

    }

    //Detect when connection becomes available
    private class InfoConnection extends ConnectivityManager.NetworkCallback {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities netCap){
            super.onCapabilitiesChanged(network, netCap);
            // While on the WiFi step, a default network that reports a connection validates the
            // step automatically, starting the internet check.
            if(TOrderCurrent == TAddCompteOrder.tacControleWifi
                    && GestionConnectivity.isConnected(netCap))
                actionTouchValid();
        }
    }

    //Class control if licence code exist
    private class RControlLicence implements Runnable{
        @Override
        public void run() {
            // Polls every TIME_CONTROL until a licence is activated, then goes back through
            // tacAddLicence.
            StructInfoLicence sil = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
            if(sil == null || !sil.is_activated())
                handler.postDelayed(this, TIME_CONTROL);
            else
                prepareAddCompte(TAddCompteOrder.tacAddLicence);
        }
    }

    //Control if apk is installed
    private class RControlInstall implements Runnable {

        private Handler handler;
        private String packageName;

        RControlInstall(String packageName, Handler handler){
            this.packageName = packageName;
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                // Polls every TIME_CONTROL until the package is installed, then validates the
                // current step; on the assistance step that leads to the recommendation screen.
                if(!ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), packageName))
                    handler.postDelayed(this, TIME_CONTROL);
                else
                    actionTouchValid();
            }catch(Exception e){
                GestionLog.logError("Error ViewComptes.RControlInstall.run : "+e.getMessage());
            }
        }
    }

    //Installation of apk control
    private void launchInstall(String packageName){
        // Only one install poller runs: the previous one is removed before the new one is posted
        // and the install is launched.
        if(rControlInstall != null)
            handler.removeCallbacks(rControlInstall);
        rControlInstall = new RControlInstall(packageName, handler);
        handler.postDelayed(rControlInstall, TIME_CONTROL);
        mi.getFacilotab().launchInstallPackageName(packageName);
    }
    
    /**
     * Message function to delete account
     */
    private class actionBtnYes implements GestionMessage.Function {

        private StructFacilotab.TRemoveMode tRemovemode;

        public actionBtnYes(StructFacilotab.TRemoveMode tRemovemode){
            this.tRemovemode = tRemovemode;
        }

        @Override
        public void runFunction() {
            // trmDataMailSystemCompte removes the edited mail account; any other mode removes data
            // of the current account.
            mi.getFacilotab().removeAccount((tRemovemode == StructFacilotab.TRemoveMode.trmDataMailSystemCompte) ? accountEdit : mi.getAccountCurrent(), tRemovemode, new OnRemoveDatasState());
        }
    }

    /**
     * use to delete account
     */
    private void afficherMessages(StructFacilotab.TRemoveMode trm){
        GestionMessage.Function fct;
        Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
        Map<Integer, GestionMessage.Function> listFunction = new HashMap<Integer, GestionMessage.Function>();

        // trmDataPersoCompte asks whether to delete or keep images, trmDataMailSystemCompte asks
        // yes or no; in both, only the right button runs the removal.
        switch(trm){
            case trmDataPersoCompte:
                listButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_DELETE_IMAGES);
                listButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_KEEP_IMAGES);
                fct = new actionBtnYes(trm);
                listFunction.put(R.string.BTN_POS_RIGHT, fct);
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_photos_params_compte), listButtons, listFunction, false, false);
                break;
            case trmDataMailSystemCompte:
                listButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                listButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
                fct = new actionBtnYes(trm);
                listFunction.put(R.string.BTN_POS_RIGHT, fct);
                // The wording differs when the account has no parent (idParent 0) from when it is
                // an associated address.
                msgShow = mi.showMessage(null, mi.getStringFromId((accountEdit.getIdParent()==0) ? R.string.msg_supprimer_donnee_messages_params_compte : R.string.msg_supprimer_email), listButtons, listFunction, false, false);
                break;
            default:
                break;
        }
    }

    /**
     * keyboard action on identity step
     */
    private class OnActionEditIdentity implements OnActionEdit {
        @Override
        public void onActionDone() {
            btnTouchActionIdentity(true);
        }
    }

    /**
     * keyboard action on new account step
     */
    private class OnActionEditNewAccount implements OnActionEdit {
        @Override
        public void onActionDone() {
            btnTouchActionNewAccount(true);
        }
    }

    /**
     * keyboard action on account edition
     */
    private class OnActionEditAccount implements OnActionEdit {
        @Override
        public void onActionDone() {
            try {
                btnTouchActionEditAccount();
            } catch (Exception e) {
                GestionLog.logError("error OnActionEditEditAccount.onActionDone : " + e.getMessage());
            }
        }
    }

    /**
     * keyboard action on helper step
     */
    private class OnActionAddHelping implements OnActionEdit {
        @Override
        public void onActionDone() {
            try {
                btnTouchActionAddHelping(false);
            } catch (Exception e) {
                GestionLog.logError("error OnActionAddHelping.onActionDone : " + e.getMessage());
            }
        }
    }

    /**
     * check and update the edited account
     */
    private class ActionEditAccount implements GestionMessage.Function {

        @Override
        public void runFunction() {
            // Runs the server check on the working copy as an update of the existing account.
            checkValidNewAccountAndAdd(accountEditing, false);

        }

    }

    /**
     * check and add the edited account as a new one
     */
    private class ActionNewAccount implements GestionMessage.Function {

        @Override
        public void runFunction() {
            // Runs the server check on the working copy as a new account.
            checkValidNewAccountAndAdd(accountEditing, true);
        }

    }

    /**
     * Remove multi account on user account
     */
    private class ActionRemoveMultiaccount implements GestionMessage.Function {

        private boolean remove;
        private ActionRemoveMultiaccount actionRemoveMultiaccountConcurrent;

        public ActionRemoveMultiaccount(boolean remove){
            this.actionRemoveMultiaccountConcurrent = null;
            this.setRemove(remove);
        }

        public ActionRemoveMultiaccount(boolean remove, ActionRemoveMultiaccount actionRemoveMultiaccountConcurrent){
            this.remove = remove;
            this.actionRemoveMultiaccountConcurrent = actionRemoveMultiaccountConcurrent;
        }

        public void setRemove(boolean remove){
            this.remove = remove;
        }

        @Override
        public void runFunction() {
            // Yes and dismiss share the same instance, which removes multi-account; No calls
            // setRemove(false) on that instance, so a dismiss that follows does nothing.
            if(this.remove)
                mi.getAccountCurrent().getParams().setMultiAccount(false);
            else if(this.actionRemoveMultiaccountConcurrent != null)
                this.actionRemoveMultiaccountConcurrent.setRemove(false);
        }
    }

    /**
     * set mail info check on server base
     */
    private class OnResultValidHelping implements CheckValidEmail.OnResult, CheckValidEmail.OnActionBeforeResult{

        private StructContact ctc;
        private boolean endAction;

        public OnResultValidHelping(StructContact ctc, boolean endAction){
            this.ctc = ctc;
            this.endAction = endAction;
        }

        @Override
        public void onResult(boolean valid) {
            try {
                // When the address is valid, the helper contact is added; then the flow finishes,
                // or goes to the display parameters if a licence or stored key exists, or to the
                // in-app free screen.
                if (valid) {
                    mi.getAccountCurrent().addContact(ctc, false);
                    if(this.endAction)
                        processEndAddAccount();
                    else if(mi.getFacilotab().getManageLicence().activLicenceActivation() || SharedInfosPrefs.existKeyActivation(mi.getActivityMain()))
                        mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipAffichageInterface, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true), //
                                new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                    else
                        mi.showView(ManagerInterface.TShowView.tsvInAppFree);
                } else {
                    onEditActionPassword.restartValidSendedAction();
                    maskLastMsg();
                    Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                    listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                    msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_email_invalid), listButtons, null, false, false);
                }
            } catch (Exception e) {
                GestionLog.logError("error ViewAccount.CheckValidEmail.OnResult : " + e.getMessage());
            }
        }

        @Override
        public void onActionBeforeResult(boolean valid){
            try {
                // Runs before onResult: with a valid address and the checkbox ticked, the helper
                // mail is sent on its own thread, with the licence activation value or "-1".
                if (valid && cb_admin_access.isChecked()) {
                    StructInfoLicence sil = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
                    GestionWS.ThreadSendHelperMail tshm = new GestionWS.ThreadSendHelperMail(SystemInfos.getSerial(mi.getActivityMain()), ctc.getLastName(), "", ctc.getEmail(), (sil != null) ? sil.gettActivation().ToInt() + "" : "-1", GestionWS.TSender.tesHelper);
                    tshm.start();
                }
            }catch(Exception e){
                GestionLog.logError("error ViewAccount.CheckValidEmail.onActionBeforeResult : " + e.getMessage());
            }
        }
    }

    /**
     * set informations check on imap server
     */
    private class OnResultValidEmail implements CheckValidEmail.OnResult {

        private StructAccountMail accountMail;
        private boolean forAdd;

        public OnResultValidEmail(StructAccountMail accountMail, boolean forAdd) {
            super();
            this.accountMail = accountMail;
            this.forAdd = forAdd;
        }

        @Override
        public void onResult(boolean valid) {
            try {
                // A valid address format leads to the server connection test; an invalid one
                // re-arms Done and shows an error.
                if (valid) {
                    checkConnexionEmail = new ATCheckConnexionEmail(accountMail, forAdd);
                    checkConnexionEmail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else { 
                    onEditActionPassword.restartValidSendedAction();
                    maskLastMsg();
                    Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                    listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                    msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_email_invalid), listButtons, null, false, false);

                }
            } catch (Exception e) {
                GestionLog.logError("error ViewAccount.CheckValidEmail.OnResult : " + e.getMessage());
            }
        }

    }

    /**
     * test connexion on internet
     */
    private class ATCheckConnexionInternet extends Thread {

        /**
         * 30 retries 300 ms apart: at most 31 requests and about 9 seconds of sleeping before
         * giving up.
         */
        private final int NB_MAX_RETRY = 30;
        private int nbRetry;
        private boolean wifiEnabled, showMessage;

        public ATCheckConnexionInternet(boolean showMessage) {
            super();
            this.nbRetry = 0;
            this.wifiEnabled = false;
            this.showMessage = showMessage;
        }

        public void executeOnExecutor(Executor executor){
            this.start();
        }

        @Override
        public void run(){
            try {
                Boolean output = doInBackground();
                onPostExecute(output);
            }catch(Exception e){
                GestionLog.logWarning("error checkConnexionInternet.run : "+e.getMessage());
            }
        }

        protected Boolean doInBackground(String... params) {
            boolean valid = false;
            try {
                this.nbRetry = 0;
                onProgressUpdate(mi.getStringFromId(R.string.txt_check_internet));
                // With WiFi on, the WiFi list is requested with no sorting; the wifiEnabled result
                // is kept for onPostExecute.
                if ((wifiEnabled = GestionConnectivity.isWifiEnabled(mi.getContextInterface())))
                    GestionConnectivity.getListWifi(mi.getContextInterface(), GestionConnectivity.TTriWifi.ttwNull);

                if (GestionConnectivity.isConnected(mi.getContextInterface())) {
                    String connected = GestionConnectivity.isConnectedWeb(mi.getContextInterface(), true);
                    // The loop stops once the response contains "OK" or the retries are used up;
                    // valid needs the response to equal "OK" exactly.
                    while (!connected.contains("OK") && this.nbRetry < NB_MAX_RETRY) {
                        this.nbRetry++;
                        Thread.sleep(300);
                        connected = GestionConnectivity.isConnectedWeb(mi.getContextInterface(), true);
                    }
                    valid = connected.equals("OK");
                }

            } catch (Exception e) {
                GestionLog.logError("error checkConnexionInternet.doInBackground : " + e.getMessage());
            }
            return valid;
        }

        protected void onProgressUpdate(String... values) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (values != null && values.length > 0) {
                            tv_infos.setText(values[0]);
                            ll_btn_wifis.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        GestionLog.logError("error checkConnexionInternet.onProgressUpdate : " + e.getMessage());
                    }
                }
            } );

        }

        protected void onPostExecute(final Boolean valid) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkConnexionInternet = null;
                    try {
                        if (valid) {
                            // After at least one retry, a connection-update action is queued for
                            // the main activity.
                            if (nbRetry > 0)
                                FullScreenMainActivity.addAction(ActionsThread.TActionView.updateConnexion);
                            // During a first add without accepted terms the terms view opens;
                            // otherwise add mode goes to identity and other modes go to type
                            // selection.
                            if (TStatusCompte == TCompteMode.tcmAjouterCompte && isFirstAddAccount && !mi.getFacilotab().isAcceptedCGU(null)) {
                                mi.setCanClick(true);
                                mi.showView(ManagerInterface.TShowView.tsvConditionsUtilisation, new InterfaceViews.DatasView(ViewConditionsUtilisation.TDataView.tdvAddAccount));
                            }else
                                prepareAddCompte((TStatusCompte == TCompteMode.tcmAjouterCompte) ? TAddCompteOrder.tacIdentity : TAddCompteOrder.tacSelectTypeAccount);
                            mi.getFacilotab().startServiceSettings();
                        } else if (wifiEnabled) {
                            // WiFi is on but no internet: the WiFi step is shown again without
                            // starting a new check.
                            prepareWifi();
                        }else if(Build.VERSION.SDK_INT >= 29 && !showMessage){
                            // On API 29 and above, a check started with showMessage false retries
                            // silently every 1000 ms instead of prompting.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkConnexionInternet = new ATCheckConnexionInternet(showMessage);
                                    checkConnexionInternet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }, 1000);
                        } else {
                            prepareMessageWifiDisable();
                        }
                    } catch (Exception e) {
                        GestionLog.logError("error checkConnexionInternet.onProgressUpdate : " + e.getMessage());
                    }
                }
            } );
        }

        /**
         * "Yes" turns WiFi on and rechecks; dismissing the prompt shows the WiFi step again unless
         * "Yes" already cancelled that.
         */
        private void prepareMessageWifiDisable() {
            HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
            listButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
            listButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
            HashMap<Integer, GestionMessage.Function> listFunction = new HashMap<Integer, GestionMessage.Function>();
            NotActiveWIFI nawifi = new NotActiveWIFI();
            listFunction.put(R.string.BTN_POS_RIGHT, new ActiveWIFI(nawifi));
            listFunction.put(R.string.BTN_POS_DISMISS, nawifi);
            mi.showMessage(null, mi.getStringFromId(R.string.msg_disconected_wifi), listButtons, listFunction, false, false);
        }

        private class NotActiveWIFI implements GestionMessage.Function {

            private boolean isCancelAction;

            public NotActiveWIFI() {
                super();
                this.isCancelAction = false;
            }

            @Override
            public void runFunction() {
                if (!this.isCancelAction)
                    prepareWifi();
            }

            public void cancelAction() {
                this.isCancelAction = true;
            }

        }

        private class ActiveWIFI implements GestionMessage.Function {

            private NotActiveWIFI notActiveWIFI;

            public ActiveWIFI(NotActiveWIFI notActiveWIFI) {
                super();
                this.notActiveWIFI = notActiveWIFI;
            }

            @Override
            public void runFunction() {
                notActiveWIFI.cancelAction();
                // The result of turning WiFi on becomes showMessage for the next check, which
                // starts after TIME_CONTROL.
                final boolean activ = GestionConnectivity.activeWifi(mi.getContextInterface());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        checkConnexionInternet = new ATCheckConnexionInternet(activ);
                        checkConnexionInternet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }, TIME_CONTROL);
            }

        }
    }

    /**
     * test connexion by email's server informations
     */
    private class ATCheckConnexionEmail extends Thread {

        private StructAccountMail accountMail;
        private boolean forAdd;
        /**
         * Set whenever a specific error is posted, so onPostExecute does not also show the generic
         * error.
         */
        private boolean errorReported;

        public ATCheckConnexionEmail(StructAccountMail accountMail, boolean forAdd) {
            super();
            this.accountMail = accountMail;
            this.forAdd = forAdd;
        }

        public void executeOnExecutor(Executor executor){
            this.start();
        }

        @Override
        public void run(){
            try {
                Boolean output = doInBackground();
                onPostExecute(output);
            }catch(Exception e){
                GestionLog.logWarning("error ViewAccount.ATCheckConnexionEmail.run : "+e.getMessage());
            }
        }

        protected Boolean doInBackground(String... params) {

            boolean valid = false;
            GestionImap imapConnect = null;
            GestionSMTP smtpConnect = null;
            try {
                Map<String, List<StructInfosMail>> listImaps = mi.getFacilotab().getListImaps();
                if (listImaps != null && listImaps.size() > 0) {
                    // A domain missing from the known server list is reported as unknown to the
                    // email base.
                    if (!listImaps.containsKey(accountMail.getEmailDomaine())) {
                        onProgressUpdate(GestionWS.TErrorServ.tesBaseEmailUnknown);
                        GestionLog.logError("info mail inconnu -> non gérer par facilotab -> contacter le support");
                    } else {
                        imapConnect = new GestionImap(accountMail, listImaps.get(accountMail.getEmailDomaine()), mi.getContextInterface());
                        // A failed IMAP connection or missing IMAP info reports the IMAP error
                        // type.
                        if (!imapConnect.isConnected() || imapConnect.getInfosMail() == null) {
                            onProgressUpdate(imapConnect.getTypeError());
                        } else if (forAdd || accountEdit.isMailDemo() || accountEdit.getEmail().equals(accountMail.getEmail())) {
                            // SMTP is tested when adding, when the edited account is the demo, or
                            // when the email is unchanged; otherwise the email change is sent to
                            // the server with updateMailUser and only tesOK counts as valid.
                            smtpConnect = new GestionSMTP(accountMail, mi.getFacilotab().getListSmtps().get(accountMail.getEmailDomaine()));
                            valid = smtpConnect.getInfosMail() != null;
                        } else {
                            GestionWS.TErrorServ tes = GestionWS.updateMailUser(accountEdit.getEmail(), accountMail.getEmail(), SystemInfos.getSerial(mi.getContextInterface()));
                            valid = tes == GestionWS.TErrorServ.tesOK;
                            if (!valid)
                                onProgressUpdate(tes);
                        }
                    }
                }

                // After an SMTP test, both server infos are stored through addNewInfosMails, and
                // its result decides validity; a missing SMTP info reports the SMTP error.
                if (smtpConnect != null) {
                    if (smtpConnect.getInfosMail() != null) {
                        if (imapConnect != null) {
                            if (imapConnect.getInfosMail() != null)
                                valid = mi.getFacilotab().addNewInfosMails(imapConnect.getInfosMail(), smtpConnect.getInfosMail(), true);
                            else {
                                onProgressUpdate(imapConnect.getTypeError());
                                valid = false;
                            }
                        }
                    } else {
                        onProgressUpdate(smtpConnect.getTypeError());
                        valid = false;
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("error checkConnexionInternet.doInBackground : " + e.getMessage());
            }
            return valid;
        }

        protected void onProgressUpdate(Object... values) {
            // Re-arms Done on the password field and shows the message matching the error's type:
            // IMAP, SMTP or server.
            errorReported = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        onEditActionPassword.restartValidSendedAction();
                        if (values[0] instanceof GestionImap.TErrorImap) {
                            prepareMsgErrorConnexion((GestionImap.TErrorImap) values[0]);
                        } else if (values[0] instanceof GestionSMTP.TErrorSMTP) {
                            prepareMsgErrorConnexionSmtp((GestionSMTP.TErrorSMTP) values[0]);
                        } else if (values[0] instanceof GestionWS.TErrorServ) {
                            prepareMsgErrorServeur((GestionWS.TErrorServ) values[0]);
                        }
                    } catch (Exception e) {
                        GestionLog.logError("error checkConnexionInternet.onProgressUpdate : " + e.getMessage());
                    }
                }
            } );
        }

        protected void onPostExecute(final Boolean valid) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    checkConnexionEmail = null;
                    try {
                        // On success the checked account is added or updated according to forAdd.
                        if (valid) {
                            if (forAdd)
                                actionAddAccount(accountMail);
                            else
                                actionUpdateAccount(accountMail);

                        } else if (!errorReported) {
                            onEditActionPassword.restartValidSendedAction();
                            maskLastMsg();
                            Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                            listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                            msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_err_updatemail_500), listButtons, null, false, false);
                        }
                    } catch (Exception e) {
                        GestionLog.logError("error checkConnexionInternet.onProgressUpdate : " + e.getMessage());
                    }
                }
            } );
        }
    }

    /**
     * validate the current step
     */
    private void actionTouchValid() {
        // In add and associate-add modes each step has its own validation; every other mode saves
        // the edit through btnTouchActionEditAccount.
        try {
            if (TStatusCompte == TCompteMode.tcmAjouterCompte || TStatusCompte == TCompteMode.tcmAddAccountAssociate)
                switch (TOrderCurrent) {
                    case tacControleWifi:
                        checkConnexionInternet = new ATCheckConnexionInternet(true);
                        checkConnexionInternet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case tacIdentity:
                        btnTouchActionIdentity(true);
                        break;
                    case tacIdentityTel:
                        btnTouchActionIdentityTel(true);
                        break;
                    case tacNewAccount:
                        btnTouchActionNewAccount(true);
                        break;
                    case tacAddHelping:
                        btnTouchActionAddHelping(false);
                        break;
                    case tacInfoDemo:
                        processActiveDemoAccount();
                        break;
                    case tacNewAccountGmail:
                        btnTouchActionNewAccountGmail();
                        break;
                    case tacRecommandation:
                        processEndAddAccount();
                        break;
                    case tacAssistance:
                        processEndAssistance();
                        break;
                    case tacAddLicence:
                        prepareAddCompte(TAddCompteOrder.tacControleWifi);
                        break;
                }
            else
                btnTouchActionEditAccount();
        } catch (Exception e) {
            GestionLog.logError("Error ViewComptes.actionTouchValid : " + e.getMessage());
        }
    }

    //Register for connection detect
    private void registerConnectionInfos(){
        try {
            ConnectivityManager connectivityManager = GestionConnectivity.getConnectivityManager(mi.getActivityMain());
            if(connectivityManager != null) {
                // Unregisters first so the same callback is never registered twice.
                unregisterConnectionInfos(connectivityManager);
                connectivityManager.registerDefaultNetworkCallback(infoConnection);
            }
        }catch(Exception e){
            GestionLog.logError("ViewComptes.registerConnectionInfos: "+e.getMessage());
        }
    }

    //Unregister for connection detect
    private void unregisterConnectionInfos(ConnectivityManager connectivityManager){
        if(connectivityManager != null) {
            try {
                connectivityManager.unregisterNetworkCallback(infoConnection);
            } catch (Exception e) {
                GestionLog.logWarning("ViewComptes.unregisterConnectionInfos: " + e.getMessage());
            }
        }
    }

    /**
     * callbacks of account removal
     */
    private class OnRemoveDatasState implements StructFacilotab.OnRemove {

        @Override
        public void onStart() {
            // A blocking progress message is shown while the removal runs.
            maskMessage();
            msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_donnee), null, null, true, true);
        }

        @Override
        public void onFinish(StructFacilotab.TRemoveMode trm, boolean removing) {
            if(removing)
                try {
                    maskMessage();
                        // After removing a mail account, if personal data remains and there are no
                        // associated accounts, the user is asked about images; otherwise they are
                        // offered the system accounts screen. Either way the default parameters
                        // view opens.
                        if(trm == StructFacilotab.TRemoveMode.trmDataMailSystemCompte && mi.getFacilotab().existDataPersoCompte(mi.getAccountCurrent()) && mi.getAccountCurrent().getListAssociate().size() == 0)
                            afficherMessages(StructFacilotab.TRemoveMode.trmDataPersoCompte);
                        else 
                            showMessageRemoveAccountSystem();
                        mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipDefault, true));
                }catch(Exception e){
                    GestionLog.logError("Error ViewComptes.OnRemoveDatasState.onFinish: " + e.getMessage());
                }
        }

        @Override
        public void onError() {
            maskMessage();
            HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
            listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
            msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_donnee_invalid), listButtons, null, false, false);
        }

        private void showMessageRemoveAccountSystem(){
            Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
            listButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_IGNORE);
            listButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_CHECK);
            Map<Integer, GestionMessage.Function> listFunction = new HashMap<Integer, GestionMessage.Function>();
            listFunction.put(R.string.BTN_POS_RIGHT, new ActionShowListAccountSysteme());
            mi.showMessage(null, mi.getStringFromId(R.string.txt_end_remove_account), listButtons, listFunction, false, false);
        }

        private class ActionShowListAccountSysteme implements GestionMessage.Function {

            @Override
            public void runFunction() {
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsAccounts, mi.getContextInterface(), mi.getManagerAnalytics());
            }
        }
    }

    /**
     * mask message full screen
     */
    private void maskMessage(){
        if(msgShow != null){
            GestionMessage.forceDismiss(msgShow);
            this.msgShow = null;
            FullScreenMainActivity.activeFullSrceen(true);
        }
    }

    /**
     * prepare folders when you choose folder accepted
     */
    private void prepareFolderAccepted(){
        prepareFolderAccepted(false);
    }

    /**
     * prepare folders when you choose folder accepted
     * 
     * @param init : first init folders
     */
    private void prepareFolderAccepted(boolean init) {

        // Highlights the inbox tab. When switching from the sent list, the sent selection is saved
        // first; the list then shows every folder except the current sent folder, with the inbox
        // selected. Example: folders INBOX, Sent, Archive with Sent as sent folder shows INBOX and
        // Archive.
        ll_folder_accepted.setBackground(mi.getDrawableFromAttrId(R.attr.btn_left_violet_dark));
        ll_folder_sended.setBackground(mi.getDrawableFromAttrId(R.attr.btn_right_grey_dark));
        tv_folder_accepted.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_pink));
        tv_folder_sended.setTextColor(mi.getColorFromAttrId(R.attr.color_text));

        // Runs on the first setup, or when the sent list was showing; tapping the inbox tab again
        // changes nothing.
        if (init || TFolderCurrent != TFolderMessage.tfmAccepted) {
            if (!init) {
                List<String> items = gl.getItemSelected();
                if (items.size() > 0)
                    this.accountEditing.setFolderOutboxName(items.get(0));
            }
            TFolderCurrent = TFolderMessage.tfmAccepted;
            List<String> lst = new ArrayList<String>();
            lst.add(this.accountEditing.getFolderInboxName());
            List<String> lstFolder = new ArrayList<String>(accountEdit.getListFolders(mi.getContextInterface(), onLoadedFoldersAccountEdit));
            if (lstFolder.contains(this.accountEditing.getFolderOutboxName()))
                lstFolder.remove(this.accountEditing.getFolderOutboxName());
            gl.loadlist(lstFolder);
            gl.setItemSelected(lst);
        }
    }

    /**
     * prepare folders when you choose folder sended
     */
    private void prepareFolderSended(){
        ll_folder_accepted.setBackground(mi.getDrawableFromAttrId(R.attr.btn_left_grey_dark));
        ll_folder_sended.setBackground(mi.getDrawableFromAttrId(R.attr.btn_right_violet_dark));
        tv_folder_accepted.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
        tv_folder_sended.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_pink));

        // Mirror of prepareFolderAccepted: the inbox selection is saved, then the sent list shows
        // every folder except the inbox, with the current sent folder selected.
        if (TFolderCurrent != TFolderMessage.tfmSended) {
            List<String> items = gl.getItemSelected();
            if(items.size() > 0)
                this.accountEditing.setFolderInboxName(items.get(0));
            TFolderCurrent = TFolderMessage.tfmSended;
            List<String> lst = new ArrayList<String>();
            lst.add(this.accountEditing.getFolderOutboxName());
            List<String> lstFolder = new ArrayList<String>(accountEdit.getListFolders(mi.getContextInterface(), onLoadedFoldersAccountEdit));
            if (lstFolder.contains(this.accountEditing.getFolderInboxName()))
                lstFolder.remove(this.accountEditing.getFolderInboxName());
            gl.loadlist(lstFolder);
            gl.setItemSelected(lst);
        }
    }

    /**
     * check email on server
     * 
     * @param accountMail : account's information to connect on server
     * @param forAdd : callback account whaen it's know to be validate
     */
    private void checkValidNewAccountAndAdd(StructAccountMail accountMail, boolean forAdd){
        try {
            // An empty password is rejected before any server check, and Done is re-armed.
            if (accountMail.getPassword() == null || accountMail.getPassword().length() == 0) {
                maskLastMsg();
                Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_no_password), listButtons, null, false, false);
                onEditActionPassword.restartValidSendedAction();
            } else {
                maskLastMsg();
                // An already known address only blocks adding; the message names the existing
                // account. Updates proceed to the check.
                if (this.mi.getFacilotab().existAccount(accountMail, this.isReplaceTempAccount) && forAdd) {
                    StructAccount accountTemp = mi.getFacilotab().getAccountExist(accountMail);
                    Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                    listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                    msgShow = this.mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.msg_exist_email), accountTemp.getNameShow()), listButtons, null, false, false);
                } else {
                    // A blocking "checking" message stays up while CheckValidEmail reports to
                    // OnResultValidEmail.
                    msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_check_valid_email_password), null, null, true, true);
                    new CheckValidEmail(mi.getContextInterface(), accountMail.getEmail(), new OnResultValidEmail(accountMail, forAdd));
                }
            }
        }catch(Exception e){
            GestionLog.logError("error ViewAccount.checkValidNewAccountAndAdd : " + e.getMessage());
        }
    }

    /**
     * check email's helper on server
     * 
     * @param ctc : information about helper(email's address)
     * @param endAction : callback helper when it's know to be validate
     */
    private void checkValidNewHelpingAndAdd(StructContact ctc, boolean endAction){
        try {
            OnResultValidHelping orvh = new OnResultValidHelping(ctc, endAction);
            new CheckValidEmail(mi.getContextInterface(), ctc.getEmail(), orvh, orvh);
        }catch(Exception e){
            GestionLog.logError("error ViewAccount.checkValidNewHelpingAndAdd : " + e.getMessage());
        }
    }

    /**
     * Message info when mail server imap fail to connect
     * 
     * @param typeError : error type
     */
    private void prepareMsgErrorConnexion(GestionImap.TErrorImap typeError){
        HashMap<Integer, Integer> listButtons;
        HashMap<Integer, GestionMessage.Function> listFunctions;
        maskLastMsg();
        // Authentication failures, disabled mailbox access and disabled security settings get
        // specific messages, the last two with a button opening the matching web page; other
        // errors show a generic IMAP message and reveal the configuration button.
        switch (typeError) {
            case teiAuthentFailed:
                listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_email_password), listButtons, null, false, false);
                GestionLog.logError("error " + GestionImap.TErrorImap.teiAuthentFailed);
                break;

            case teiImapParamsMailDeactivate:
                listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                listFunctions = new HashMap<Integer, GestionMessage.Function>();
                listFunctions.put(R.string.BTN_POS_CENTER, new actionActiveParametreGoogle());
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_parametre_google_deactivate), listButtons, listFunctions, false, false);
                GestionLog.logError("error " + GestionImap.TErrorImap.teiImapParamsMailDeactivate);
                break;

            case teiImapSecureDeactivate:
                listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                listFunctions = new HashMap<Integer, GestionMessage.Function>();
                listFunctions.put(R.string.BTN_POS_CENTER, new actionActiveSecurityGoogle());
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_security_google_deactivate), listButtons, listFunctions, false, false);
                GestionLog.logError("error " + GestionImap.TErrorImap.teiImapSecureDeactivate);
                break;

            default:
                listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_imap_connexion), listButtons, null, false, false);
                this.btn_write_partner.setVisibility(View.VISIBLE);
                GestionLog.logError("error " + typeError);
                break;
        }
    }

    /**
     * Message info when mail server smtp fail to connect
     * 
     * @param typeError : error type
     */
    private void prepareMsgErrorConnexionSmtp(GestionSMTP.TErrorSMTP typeError){
        HashMap<Integer, Integer> listButtons;
        HashMap<Integer, GestionMessage.Function> listFunctions;
        maskLastMsg();
        // Same cases as the IMAP version for SMTP error values; the default shows the SMTP
        // connection message.
        switch (typeError) {
            case teiAuthentFailed:
                listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_email_password), listButtons, null, false, false);
                GestionLog.logError("error " + GestionImap.TErrorImap.teiAuthentFailed);
                break;

            case teiImapParamsMailDeactivate:
                listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                listFunctions = new HashMap<Integer, GestionMessage.Function>();
                listFunctions.put(R.string.BTN_POS_CENTER, new actionActiveParametreGoogle());
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_parametre_google_deactivate), listButtons, listFunctions, false, false);
                GestionLog.logError("error " + GestionImap.TErrorImap.teiImapParamsMailDeactivate);
                break;

            case teiImapSecureDeactivate:
                listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                listFunctions = new HashMap<Integer, GestionMessage.Function>();
                listFunctions.put(R.string.BTN_POS_CENTER, new actionActiveSecurityGoogle());
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_security_google_deactivate), listButtons, listFunctions, false, false);
                GestionLog.logError("error " + GestionImap.TErrorImap.teiImapSecureDeactivate);
                break;

            default:
                listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_smtp_connexion), listButtons, null, false, false);
                this.btn_write_partner.setVisibility(View.VISIBLE);
                GestionLog.logError("error " + typeError);
                break;
        }
    }
    /**
     * Message info when server fail to check and activate email
     * 
     * @param tes : error type
     */
    private void prepareMsgErrorServeur(GestionWS.TErrorServ tes){
        maskLastMsg();
        Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
        listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
        String msg = "";
        // Server codes 400, 404, 406 and 409 get their own texts, an unknown domain also reveals
        // the configuration button, and every other value uses the 500 text.
        switch (tes) {
            case tes400:
                msg = mi.getStringFromId(R.string.txt_err_updatemail_400);
                break;
            case tes404:
                msg = mi.getStringFromId(R.string.txt_err_updatemail_404);
                break;
            case tes406:
                msg = mi.getStringFromId(R.string.txt_err_updatemail_406);
                break;
            case tes409:
                msg = mi.getStringFromId(R.string.txt_err_updatemail_409);
                break;
            case tesBaseEmailUnknown:
            	this.btn_write_partner.setVisibility(View.VISIBLE);
                msg = mi.getStringFromId(R.string.txt_err_unknown_email_base);
                break;
            default:
                msg = mi.getStringFromId(R.string.txt_err_updatemail_500);
                break;
        }
        msgShow = mi.showMessage(null, msg, listButtons, null, false, false);
    }

    /**
     * action to add demo account
     */
    private void processActiveDemoAccount(){
        try {
            // Activation ends first-add mode, searches for the demo account, and opens parameters
            // in demo mode without a back button.
            this.isFirstAddAccount = false;
            mi.getFacilotab().chercherCompteDemo(true);
            mi.setCanClick(true);
            mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipModeDemo, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true), //
                    new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
        } catch (Exception e) {
            GestionLog.logError("error ViewCompte.processActiveDemoAccount : " + e.getMessage());
        }
    }

    /**
     * finish help control (teamviewer or anydesk) to show recommandation view
     */
    private void processEndAssistance(){
        try {
            prepareAddCompte(TAddCompteOrder.tacRecommandation);
        } catch (Exception e) {
            GestionLog.logError("error ViewCompte.processEndAssistance : " + e.getMessage());
        }
    }

    /**
     * finish all process add account
     */
    private void processEndAddAccount() {
        try {

            maskLastMsg();
            Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
            listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_TERMINATE);
            // The closing message differs for a temporary account.
            msgShow = mi.showMessage(null, mi.getStringFromId((mi.getAccountCurrent().isMailTemp()) ? R.string.txt_valide_add_account_any_mail : R.string.txt_valide_add_account), listButtons, null, false, false);

            // Plain add mode refreshes parameters and goes home; associate add returns to the
            // previous view.
            if (TStatusCompte == TCompteMode.tcmAjouterCompte){
                mi.setDataView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));
                mi.setCanClick(true);
                mi.showView(ManagerInterface.TShowView.tsvAccueil);
            }else
                mi.backView();
        } catch (Exception e) {
            GestionLog.logError("error ViewCompte.processEndAddAccount : " + e.getMessage());
        }
    }

    /**
     * control if we must add user identity add account 
     */
    private void btnTouchActionIdentity(boolean isAddAction) {
        showKeyboard = true;
        accountEdit.setLastName(et_adresse_compte.getText().toString().trim());
        accountEdit.setFirstName(et_mot_de_passe_compte.getText().toString().trim());
        // The access level is updated only when the checkbox is shown.
        if(cb_admin_access.getVisibility() == View.VISIBLE)
            accountEdit.setAccess(cb_admin_access.isChecked() ? StructAccountMail.TAcces.taAdmin : StructAccountMail.TAcces.taUser);

        if(isAddAction) {
            // Both names empty: a message is shown, and dismissing it refocuses the field after a
            // delay; any name moves on to the phone step.
            if (accountEdit.getFirstName().isEmpty() && accountEdit.getLastName().isEmpty()) {
                HashMap<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                HashMap<Integer, GestionMessage.Function> listFunctions = new HashMap<Integer, GestionMessage.Function>();
                listFunctions.put(R.string.BTN_POS_DISMISS, new ActionShowKeyboard());
                mi.showMessage(null, mi.getStringFromId(R.string.msg_need_name), listButtons, listFunctions, false, false);
            } else
                prepareAddCompte(TAddCompteOrder.tacIdentityTel);
        }
    }

    /**
     * control if we must add user phone number and call identity
     */
    private void btnTouchActionIdentityTel(boolean isAddAction) {
        showKeyboard = true;
        setTelephone(et_adresse_compte.getText().toString().trim(), accountEdit.getPhone());

        if(isAddAction) {
            prepareAddCompte(TAddCompteOrder.tacSelectTypeAccount);
        }
    }

    /**
     * send phone number to edittext
     * @param phoneNumber : number content in telephone field
     * @param validPhone : telphone number found when view phase
     */
    private void setTelephone(String phoneNumber, String validPhone){
        // Example with countryNumber 3: "+330612" has '0' at index 3, so "+33612" is stored and
        // written back; "+33" alone, no longer than 3, stores an empty phone; "+330" stores "+33".
        int countryNumber = mi.getContextInterface().getResources().getInteger(R.integer.TELEPHONE_COUNTRY_NUMBER);
        if(phoneNumber.indexOf("+") == 0){
            if(phoneNumber.length() > countryNumber) {
                // A zero right after the country prefix is dropped, then the field is rewritten
                // with the watcher detached.
                if(phoneNumber.charAt(countryNumber) == '0'){
                    if (phoneNumber.length() > countryNumber + 1) {
                        String newPhone = phoneNumber.substring(0, countryNumber) + phoneNumber.substring(countryNumber + 1);
                        accountEdit.setPhone(newPhone);
                        if (!phoneNumber.equals(newPhone)) {
                            et_adresse_compte.removeTextChangedListener(etc);
                            et_adresse_compte.setText(newPhone);
                            et_adresse_compte.setSelection(newPhone.length());
                            et_adresse_compte.addTextChangedListener(etc);
                        }
                    }else{
                        phoneNumber = phoneNumber.substring(0, countryNumber);
                        accountEdit.setPhone(phoneNumber);
                    }
                }else{
                    if (!phoneNumber.equals(validPhone))
                        accountEdit.setPhone(phoneNumber);
                }
            }else
                accountEdit.setPhone("");
        }else if (phoneNumber.length() > 0 && phoneNumber.charAt(0) == '0'){
            // A national number starting with 0 is stored as typed, and the field shows "+33" in
            // place of the leading zero.
            accountEdit.setPhone(phoneNumber);
            phoneNumber = "+33" + phoneNumber.substring(1);
            et_adresse_compte.removeTextChangedListener(etc);
            et_adresse_compte.setText(phoneNumber);
            et_adresse_compte.setSelection(phoneNumber.length());
            et_adresse_compte.addTextChangedListener(etc);
        }else if (!phoneNumber.equals(validPhone))
            accountEdit.setPhone(phoneNumber);
    }

    /**
     * add account custom imap/smtp
     * @param isAddAction : to know which action to choose
     */
    private void btnTouchActionNewAccount(boolean isAddAction) {
        // The email is trimmed and lower-cased, and the account is typed IMAP before the optional
        // server check.
        accountEdit.setEmail(et_adresse_compte.getText().toString().trim().toLowerCase());
        accountEdit.setPassword(et_mot_de_passe_compte.getText().toString());
        accountEdit.setTypeMail(StructAccountMail.TMail.tmImap);
        mi.hideKeyboard();

        if (isAddAction) {
            checkValidNewAccountAndAdd(this.accountEdit, true);
        }
    }

    /**
     * prepare message to add helper 
     * teminated when controle
     * @param endAction
     */
    private void btnTouchActionAddHelping(boolean endAction){
        try {
            StructContact ctc = new StructContact(mi.getActivityMain());
            ctc.setHelping(true);
            ctc.setLastName(et_adresse_compte.getText().toString().trim());
            ctc.setEmail(et_mot_de_passe_compte.getText().toString().trim().toLowerCase());

            mi.hideKeyboard();

            // Both fields empty skips the helper; a name without an email is an error; anything
            // else goes to the address check.
            if (ctc.getEmail().length() == 0 && ctc.getLastName().length() == 0) {
                if(endAction)
                    processEndAddAccount();
                else if(mi.getFacilotab().getManageLicence().activLicenceActivation() || SharedInfosPrefs.existKeyActivation(mi.getActivityMain()))
                    mi.showView(ManagerInterface.TShowView.tsvParameters, new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipAffichageInterface, true), new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true), //
                            new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                else
                    mi.showView(ManagerInterface.TShowView.tsvInAppFree);
            } else if (ctc.getLastName().length() != 0 && ctc.getEmail().length() == 0) {
                onEditActionPassword.restartValidSendedAction();
                maskLastMsg();
                Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.txt_error_email_invalid), listButtons, null, false,
                        false);
            } else {
                checkValidNewHelpingAndAdd(ctc, endAction);
            }
        }catch(Exception e){
            GestionLog.logError("Error ViewComptes.btnTouchActionAddHelping: " + e.getMessage());
        }
    }

    /**
     * add account when choose account's gmail
     */
    private void btnTouchActionNewAccountGmail() {
        accountEdit.setPassword("");

        // A selected account name continues the API sequence; with nothing selected, the
        // add-account flow starts again.
        if (gl.getItemSelected().size() > 0){
            accountEdit.setEmail(gl.getItemSelected().get(0));
            getResultsFromApi();
        } else {
            this.addAccountGoogle = false;
            startAddGoogleAccountIntent();
        }

    }

    //ActionMessage if email editing
    private void prepareMsgEmailEditing(){
        // "Yes" keeps the change as an update of this account, "No" adds the new address as a
        // separate account.
        Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
        listButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
        listButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
        Map<Integer, GestionMessage.Function> listFunction = new HashMap<Integer, GestionMessage.Function>();
        listFunction.put(R.string.BTN_POS_RIGHT, new ActionEditAccount());
        listFunction.put(R.string.BTN_POS_LEFT, new ActionNewAccount());
        msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_email_editing), listButtons, listFunction, false, false);

    }

    //ActionMessage if multiaccount true to remove it od not
    private void prepareMsgRemoveMultiaccount(){
        Map<Integer, Integer> listButtons = new HashMap<Integer, Integer>();
        listButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
        listButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
        Map<Integer, GestionMessage.Function> listFunction = new HashMap<Integer, GestionMessage.Function>();
        // The same instance handles Yes and dismiss; the No instance holds a reference to it so it
        // can disarm it.
        ActionRemoveMultiaccount accem = new ActionRemoveMultiaccount(true);
        listFunction.put(R.string.BTN_POS_RIGHT, accem);
        listFunction.put(R.string.BTN_POS_LEFT, new ActionRemoveMultiaccount(false, accem));
        listFunction.put(R.string.BTN_POS_DISMISS, accem);
        msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_remove_multiaccount), listButtons, listFunction, false, false);

    }

    /**
     * get new account's field edit
     */
    private void btnTouchActionEditAccount() throws Exception{

        mi.hideKeyboard();
        // Collects the edits into the working copy: email always, access only when the checkbox is
        // visible, password only when its field is visible.
        this.accountEditing.setEmail(et_adresse_compte.getText().toString().trim().toLowerCase());
        if(cb_admin_access.getVisibility() == View.VISIBLE)
            this.accountEditing.setAccess(cb_admin_access.isChecked() ? StructAccountMail.TAcces.taAdmin : StructAccountMail.TAcces.taUser);
        if(et_mot_de_passe_compte.getVisibility() == View.VISIBLE)
            this.accountEditing.setPassword(et_mot_de_passe_compte.getText().toString());
    	
        // The current list selection becomes the inbox or the sent folder, depending on which list
        // is showing.
        List<String> items = gl.getItemSelected();
	        if (items.size() > 0){
	            if(this.TFolderCurrent == TFolderMessage.tfmSended)
	            	this.accountEditing.setFolderOutboxName(items.get(0));
	            else
	            	this.accountEditing.setFolderInboxName(items.get(0));
	        }
	    // A changed email asks whether to update or add; a changed password alone triggers a
	    // server check. With both unchanged, identical folders and access just go back, and other
	    // changes are saved directly.
	    if (!(this.accountEditing.getEmail().equalsIgnoreCase(this.accountEdit.getEmail())&&this.accountEditing.getPassword().equals(this.accountEdit.getPassword()))) {
            if (!this.accountEditing.getEmail().equalsIgnoreCase(this.accountEdit.getEmail()))
            	prepareMsgEmailEditing();
            else
            	checkValidNewAccountAndAdd(this.accountEditing, false);
        }else if (this.accountEditing.getFolderOutboxName().equalsIgnoreCase(this.accountEdit.getFolderOutboxName()) &&
        		this.accountEditing.getFolderInboxName().equalsIgnoreCase(this.accountEdit.getFolderInboxName()) &&
        		this.accountEditing.getAccess() == this.accountEdit.getAccess()) {
            mi.backView();
        }else if(this.mi.getFacilotab().addAccountMail(this.accountEditing)){
        	mi.backView();
        }else{
        	GestionLog.logError("error viewcompte.btnTouchActionEditAccount : update bdd error");
        }
    }

    /**
     * add account fo type : 
     * - temp
     * - OK
     * - gmail (without controle)
     */
    private void actionAddAccount(StructAccountMail accountMail){
        try{
            onEditActionPassword.restartValidSendedAction();

        // In associate mode the new account is linked to the current account as its parent.
        if(TStatusCompte == TCompteMode.tcmAddAccountAssociate) {
            accountMail.setIdParent(this.mi.getAccountCurrent().getIdAccount());
        }

        // A new admin account triggers the admin notification on its own thread, with the licence
        // activation value or "-1".
        if(accountMail.isAdmin()){
            StructInfoLicence sil = this.mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
            GestionWS.ThreadSendHelperMail tshm = new GestionWS.ThreadSendHelperMail(SystemInfos.getSerial(mi.getActivityMain()), accountMail.getLastName(), accountMail.getFirstName(), accountMail.getEmail(), (sil != null) ? sil.gettActivation().ToInt()+"" : "-1", GestionWS.TSender.tesAdmin);
            tshm.start();
        }

        // Replace mode updates the temporary account in place and returns; otherwise a successful
        // insert leads to the helper step in add mode, or finishes for associate add.
        if(this.isReplaceTempAccount && this.mi.getFacilotab().updateAccountMail(accountMail, this.accountEditing)){
            maskLastMsg();
            mi.backView();
        }else if(!this.isReplaceTempAccount && this.mi.getFacilotab().addAccountMail(accountMail)) {

            maskLastMsg();

            if (TStatusCompte == TCompteMode.tcmAjouterCompte)
                prepareAddCompte(TAddCompteOrder.tacAddHelping);
            else
                processEndAddAccount();

        }else{
            maskLastMsg();
            GestionLog.logError("error ViewCompte.actionAddAccount : problème avec la base de données");
        }
        }catch(Exception e){
            GestionLog.logError("error ViewCompte.actionAddAccount : "+e.getMessage());
        }
    }

    private void actionUpdateAccount(StructAccountMail accountMail){
        try{
            onEditActionPassword.restartValidSendedAction();

        // The admin notification is sent only when the account becomes admin during this edit.
        if(accountMail.isAdmin() && !this.accountEdit.isAdmin()){
            StructInfoLicence sil = this.mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
            GestionWS.ThreadSendHelperMail tshm = new GestionWS.ThreadSendHelperMail(SystemInfos.getSerial(mi.getActivityMain()), accountMail.getLastName(), accountMail.getFirstName(), accountMail.getEmail(), (sil != null) ? sil.gettActivation().ToInt()+"" : "-1", GestionWS.TSender.tesAdmin);
            tshm.start();
        }

        // Associated accounts are updated through the current account, main accounts through
        // updateAccountMail with the original; a failure only logs.
        if(TStatusCompte == TCompteMode.tcmEditAccountAssociate && this.mi.getFacilotab().getAccountCurrent().updateAccountAssociate(accountMail)){
            maskLastMsg();
            mi.backView();
        }else if(TStatusCompte == TCompteMode.tcmModifierCompte && this.mi.getFacilotab().updateAccountMail(accountMail, this.accountEdit)){
            maskLastMsg();
            mi.backView();
        }else{
            maskLastMsg();
            GestionLog.logError("error ViewCompte.actionUpdateAccount : problème avec la base de données");
        }
        }catch(Exception e){
            GestionLog.logError("error ViewCompte.actionUpdateAccount : "+e.getMessage());
        }
    }

    /**
     * Callbacks from the Gmail helper: Play services errors show the resolution dialog,
     * authorisation errors start the consent screen with REQUEST_AUTHORIZATION, and the rest are
     * logged.
     */
    private class EventApiGmail implements GestionApiGmail.OnEventApiGmail {
        @Override
        public void onGooglePlayServicesAvailabilityIOException(GooglePlayServicesAvailabilityIOException e) {
            showGooglePlayServicesAvailabilityErrorDialog(e.getConnectionStatusCode());
        }

        @Override
        public void onUserRecoverableAuthIOException(UserRecoverableAuthIOException e) {
            mi.getActivityMain().startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
        }

        @Override
        public void onException(Exception e) {
            GestionLog.logError("ViewCompte.EventApiGmail.onException : " + e.getMessage(), "ViewComptes.txt");
        }

        @Override
        public void onCancelled() {
            GestionLog.logError("ViewCompte.EventApiGmail.onCancelled : ", "ViewComptes.txt");
        }
    }

    /**
     * Opens the mailbox-access settings page in the user's configured browser package.
     */
    private class actionActiveParametreGoogle implements GestionMessage.Function {
        @Override
        public void runFunction() {
            ManagerPackageInfo.launchUrl(HTTP_GMAIL_PARAMETER_IMAP, mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
                    mi.getContextInterface(), mi.getManagerAnalytics());
        }
    }

    private class actionActiveSecurityGoogle implements GestionMessage.Function {
        @Override
        public void runFunction() {
            ManagerPackageInfo.launchUrl(HTTP_GMAIL_SECURITY, mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
                    mi.getContextInterface(), mi.getManagerAnalytics());
        }
    }


}
