/*
 * Drives the screen where the user types the password for one chosen Wi-Fi network and then waits
 * for the connection result. setDataView has to run first, because it supplies the network
 * (StructWifiInfos) and the NetworkChangeReceiver. prepareInteraction then binds the widgets and
 * listeners, and prepareActionView builds a GestionConnexionWifi and hooks the receiver for each
 * display. Touching the action button with a non-empty password starts etablishConnexion, and a
 * successful start sets waitingConnexion and arms a timeout on the handler. Whichever comes first,
 * the receiver's onConnected or the timeout, clears waitingConnexion and cancels or outlives the
 * other, so only one result dialog is shown.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.NetworkChangeReceiver;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.GestionConnexionWifi;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.StructWifiInfos;

import java.util.HashMap;
import java.util.Map;

public class ViewParamsConnexionEnterPassword implements InterfaceViews {

    /**
     * Tag that setDataView looks for to spot the DatasView carrying the network and the receiver;
     * only ordinal 0 (twiNormal) is accepted.
     */
    public enum TWifiInfos {
        twiNormal
    }

    private Context ctx;
    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;
    private ManagerInterface miParamsConnexionPassword = null;
    private View viewParamsConnexionEnterPasseword = null;
    private Button btn_action = null;
    private TextView tv_enter_password = null;
    private EditText et_password = null;

    private GestionConnexionWifi gcw = null;

    /**
     * Dialog currently shown through showMessage, kept so maskMessage can dismiss it; null when
     * none is held.
     */
    private Dialog msg = null;
    /**
     * Timeout posted after a connection attempt starts; clearing waitingConnexion first makes any
     * later onConnected return early instead of showing a second dialog.
     */
    private Runnable rMsg = new Runnable() {
        @Override
        public void run() {
            waitingConnexion = false;
            maskMessage();
            msgErrorConnexion();
        }
    };
    /**
     * Created in the constructor, so it posts rMsg on the looper of the thread that built this
     * object.
     */
    private Handler handler;

    private boolean interactionLoaded = false;
    /**
     * True only from a successful etablishConnexion start until the first of onConnected, the
     * timeout or hideView; onConnected ignores events while it is false.
     */
    private boolean waitingConnexion = false;
    /**
     * Set by setDataView and dereferenced by prepareActionView, the dialog texts and
     * removeNetwork, so it must be set before the view is shown.
     */
    StructWifiInfos swiCurrent;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private OnActionNetwork onActionNetwork;
    private NetworkChangeReceiver receiver;
    private OnEventWifiSecure onEventWifiSecure;

    public ViewParamsConnexionEnterPassword(ManagerInterface miMain, ManagerInterface miParams, ManagerInterface miParamsConnexionPassword) {
        this.mi = miMain;
        this.miParams = miParams;
        this.miParamsConnexionPassword = miParamsConnexionPassword;

        handler = new Handler();
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            // Any failure here is logged and leaves interactionLoaded false, which is what the
            // caller receives.
            ctx = miParamsConnexionPassword.getContextInterface();
            viewParamsConnexionEnterPasseword = miParamsConnexionPassword.getView(ManagerInterface.TShowView.tsvParamsConnexionSaisir);
            btn_action = viewParamsConnexionEnterPasseword.findViewById(R.id.btn_cancel);
            tv_enter_password = viewParamsConnexionEnterPasseword.findViewById(R.id.tv_enter_password);
            et_password = viewParamsConnexionEnterPasseword.findViewById(R.id.et_password);

            btn_action.setOnTouchListener(new BtnTouchAction());

            // Built once here but attached in prepareActionView; it detaches itself after firing,
            // so each display focuses the field once.
            layoutListener = new UpdateInterface();
            et_password.addTextChangedListener(new EditTextChanged(et_password));

            onActionNetwork = new OnActionNetwork();
            onEventWifiSecure = new OnEventWifiSecure();

            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception ex) {
            GestionLog.logError("Error ViewParamsConnexionEnterPasseword.prepareInteraction : " + ex.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        // A fresh connection helper is built on every display, bound to the network passed last to
        // setDataView.
        gcw = new GestionConnexionWifi(ctx, swiCurrent);
        // Routes network change events from the receiver given in setDataView to onActionNetwork.
        receiver.setOnActionNetworkChange(onActionNetwork);
        tv_enter_password.setText(mi.getFormatString(miParamsConnexionPassword.getStringFromId(R.string.Params_Enter_Wifi_Password), swiCurrent.getSsid()));
        et_password.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Clears any earlier password; the text watcher then resets the button label to cancel.
        et_password.setText("");
        return true;
    }

    /**
     * Returns true when datas is null or empty. Otherwise each entry resets retour to false, and
     * only a TWifiInfos ordinal-0 entry with non-empty fields sets it back to true; the first
     * other entry stops the loop with false. Example: [twiNormal entry, any other entry] gives
     * false.
     */
    @Override
    public boolean setDataView(DatasView... datas) {
        boolean retour = true;
        if (datas != null && datas.length > 0) {
            try {
                retour = true;
                for (DatasView dv : datas) {
                    retour = false;
                    if (dv.getTypeDatas() instanceof TWifiInfos) {
                        if (((TWifiInfos) dv.getTypeDatas()).ordinal() == 0) {
                            Object[] fields = dv.getDatas();
                            if (fields != null && fields.length > 0) {
                                swiCurrent = (StructWifiInfos) fields[0];
                                // fields[1] must hold the receiver; a one-element array throws
                                // here after swiCurrent is set, and the catch returns false.
                                receiver = (NetworkChangeReceiver) fields[1];
                                retour = true;
                            }
                        }
                    }
                    if (!retour) {
                        break;
                    }
                }
            } catch (Exception ex) {
                GestionLog.logError("Error ViewParamsConnexionEnterPasseword.setDataView : " + ex.getMessage());
            }
        }
        return retour;
    }

    @Override
    public void hideView() {
        // Clearing the flag and removing rMsg means neither the timeout nor a late onConnected
        // shows a dialog after leaving the screen.
        waitingConnexion = false;
        maskMessage();
        handler.removeCallbacks(rMsg);
    }

    @Override
    public void onChangeLanguage() {
        btn_action.setText(R.string.txt_btn_cancel);
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }

    private void prepareEnterPassword() {
        // The field is made focusable before requestFocus so the focus request can take effect,
        // then the keyboard is shown on it.
        et_password.setFocusable(true);
        et_password.setFocusableInTouchMode(true);
        et_password.requestFocus();
        ManagerInterface.showKeyboard(et_password);
    }

    /**
     * Shows the failure dialog with continue and cancel buttons, attaching an action only to the
     * left (cancel) one. The dialog is kept in msg for maskMessage, and the network is then
     * removed through Facilotab.removeNetwork.
     */
    private void msgErrorConnexion() {
        maskMessage();
        Map<Integer, Integer> lButtons = new HashMap<Integer, Integer>();
        lButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_CONTINUER_SAISIR);
        lButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_ANNULER_SAISIR);
        Map<Integer, GestionMessage.Function> lActions = new HashMap<Integer, GestionMessage.Function>();
        lActions.put(R.string.BTN_POS_LEFT, new actionBtnAnnulerSaisir());
        msg = miParamsConnexionPassword.showMessage(null, miParamsConnexionPassword.getStringFromId(R.string.msg_connexion_wifi_invalid), lButtons, lActions, false, false);
        mi.getFacilotab().removeNetwork(swiCurrent);
    }

    /**
     * The success dialog is not stored in msg, so maskMessage does not close it; its OK button
     * goes back through actionBtnOk.
     */
    private void msgValidConnexion() {
        maskMessage();
        Map<Integer, Integer> lButtons = new HashMap<Integer, Integer>();
        lButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
        Map<Integer, GestionMessage.Function> lActions = new HashMap<Integer, GestionMessage.Function>();
        lActions.put(R.string.BTN_POS_CENTER, new actionBtnOk());
        miParamsConnexionPassword.showMessage(null,mi.getFormatString(miParamsConnexionPassword.getStringFromId(R.string.msg_valid_connexion),swiCurrent.getSsid()), lButtons, lActions, false, false);
    }

    /**
     * Does nothing when no dialog is held; after a dismissal it restores full-screen mode.
     */
    private void maskMessage() {
        if (msg != null) {
            GestionMessage.forceDismiss(msg);
            msg = null;
            FullScreenMainActivity.activeFullSrceen(true);
        }
    }

    private class BtnTouchAction implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on ACTION_DOWN and returns false, so the touch is never consumed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    mi.hideKeyboard();
                    String passWord = et_password.getText().toString().trim();
                    // The password is trimmed, so "  " counts as empty and takes the back-to-list
                    // branch.
                    if (passWord.length() > 0) {
                        // The waiting dialog is shown only below API level 33; from 33 on, no
                        // dialog appears while connecting.
                        if (Build.VERSION.SDK_INT < 33) {
                            msg = miParamsConnexionPassword.showMessage(null, miParamsConnexionPassword.getStringFromId(R.string.msg_verifier_connexion), null, null, true, true);
                        }
                        gcw.etablishConnexion(passWord, onEventWifiSecure);
                    } else {
                        // With no password the button reads cancel, and this returns to the Wi-Fi
                        // list view.
                        miParamsConnexionPassword.showView(ManagerInterface.TShowView.tsvParamsConnexionWifi);
                    }
                } catch (Exception ex) {
                    GestionLog.logError("Error ViewParamsConnexionEnterPasseword.BtnTouchAction.onTouch: " + ex.getMessage());
                }
            }
            return false;
        }
    }

    private class UpdateInterface implements ViewTreeObserver.OnGlobalLayoutListener {

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            try {
                // Removes itself first so later layout passes do not refocus the field or reopen
                // the keyboard.
                et_password.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                prepareEnterPassword();
            } catch (Exception ex) {
                GestionLog.logError("Error ViewParamsConnexionEnterPasseword.UpdateInterface.onGlobalLayout: " + ex.getMessage());
            }
        }
    }

    private class actionBtnOk implements GestionMessage.Function {
        @Override
        public void runFunction() {
            try {
                miParamsConnexionPassword.backView();
            } catch (Exception ex) {
                GestionLog.logError("Error ViewParamsConnexionEnterPasseword.actionBtnOk.runFunction: " + ex.getMessage());
            }
        }
    }

    private class actionBtnAnnulerSaisir implements GestionMessage.Function {
        @Override
        public void runFunction() {
            try {
                // Clears the typed password before going back, so a later display starts empty.
                et_password.setText("");
                miParamsConnexionPassword.backView();
            } catch (Exception ex) {
                GestionLog.logError("Error ViewParamsConnexionEnterPasseword.actionBtnAnnulerSaisir.runFunction: " + ex.getMessage());
            }
        }
    }

    private class EditTextChanged implements TextWatcher {

        private EditText edittext;

        private EditTextChanged(EditText etPasseword) {
            this.edittext = etPasseword;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // The label follows the trimmed text: "" or "  " shows cancel, while "abc" shows
            // connect.
            btn_action.setText((edittext.getText().toString().trim().length() == 0) ? miParamsConnexionPassword.getStringFromId(R.string.txt_btn_cancel) : miParamsConnexionPassword.getStringFromId(R.string.btn_connecter));
            // Any edit also resets the wake timer through FullScreenMainActivity.
            FullScreenMainActivity.resetLaunchWaking(mi.getContextInterface());
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
    }

    private class OnActionNetwork implements NetworkChangeReceiver.OnActionNetworkChange {
        @Override
        public void onConnected() {
            // Connection events outside a pending attempt are ignored.
            if (!waitingConnexion) {
                return;
            }
            waitingConnexion = false;
            maskMessage();
            // The current Wi-Fi SSID is compared with the chosen SSID wrapped in double quotes,
            // e.g. MyNet is matched as "MyNet" with the quotes.
            if (("\"" + swiCurrent.getSsid() + "\"").equals(GestionConnectivity.getWifiConnected(ctx).getSsid())) {
                msgValidConnexion();
                // Tells the parent connection view that the network connected, using
                // tanOnConnected.
                miParams.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new InterfaceViews.DatasView(ViewParamsConnexion.TActionNetwork.tanOnConnected));
            } else {
                msgErrorConnexion();
            }
            // Cancels the timeout so rMsg cannot show an error after this result.
            handler.removeCallbacks(rMsg);
            ViewMain.addAction(ActionsThread.TActionView.updateConnexion);
        }

        @Override
        public void onDisConnected() {
        }

        @Override
        public void onError(NetworkInfo.DetailedState detailedState) {
        }

        @Override
        public void onChange() {
        }
    }

    private class OnEventWifiSecure implements GestionConnexionWifi.OnEventWifi {
        @Override
        public void onFinish(boolean success) {
            // On success the result comes from onConnected or the timeout; removeCallbacks first
            // keeps a single pending timeout for repeated attempts.
            if (success) {
                waitingConnexion = true;
                handler.removeCallbacks(rMsg);
                handler.postDelayed(rMsg, GestionConnexionWifi.TIME_DELAY);
            } else {
                // On failure the waiting dialog is closed, KEY_FORCE_NEW_ACCOUNT is stored as
                // false, and the system Wi-Fi panel is opened.
                maskMessage();
                SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsWifiPanel, mi.getActivityMain(), mi.getManagerAnalytics());
            }
        }
    }
}
