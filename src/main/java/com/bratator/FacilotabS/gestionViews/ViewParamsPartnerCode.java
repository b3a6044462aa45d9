/*
 * Screen where the user enters a partner code. prepareInteraction binds the views and posts one
 * partner update check 120000 ms later; prepareActionView cancels that pending check, resets the
 * form, and then either focuses the field with the keyboard (init-tab mode, set by setDataView) or
 * runs an update check on the first show. The button hides the form and calls loadPartner;
 * OnEventPartner restores the form and, on success, opens the accounts or parameters screen.
 * OnControlPartner shows a message that closes itself when an update check succeeds, and hideView
 * resets isFirstShow so the next show checks again.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionXmlPartner;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;

import java.util.HashMap;

public class ViewParamsPartnerCode implements InterfaceViews {

    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;

    private View viewParamPartnerCode = null;
    private TextView tv_msg = null;
    private TextView tv_code = null;
    private Button btn_continuer = null;
    private EditText et_code = null;
    private OnEventPartner onEventPartner = null;
    /**
     * isInitTab is set only by setDataView and cleared after a successful load; isFirstShow limits
     * the update check in prepareActionView to once between hideView calls.
     */
    private boolean isInitTab = false;
    private boolean isFirstShow = true;

    /**
     * Main-looper handler, so the delayed checks and the dialog dismissal run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private RControlUpdatePartner rControlUpdatePartner = new RControlUpdatePartner();
    private static long TIME_WAIT_CONTROLE = 500L;

    private boolean interactionLoaded = false;

    public enum TStatusPartner {tspNormal}

    /**
     * tdvInitTab is the only data marker setDataView accepts.
     */
    public enum TDataView {tdvInitTab}

    public ViewParamsPartnerCode(ManagerInterface _mi, ManagerInterface _miParams) {
        mi = _mi;
        miParams = _miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewParamPartnerCode = miParams.getView(ManagerInterface.TShowView.tsvParamPartnerCode);

            et_code = ((EditText) viewParamPartnerCode.findViewById(R.id.et_code));
            et_code.setInputType(InputType.TYPE_CLASS_TEXT);

            btn_continuer = (Button) viewParamPartnerCode.findViewById(R.id.btn_valid);

            tv_msg = (TextView) viewParamPartnerCode.findViewById(R.id.tv_infos);
            tv_code = (TextView) viewParamPartnerCode.findViewById(R.id.tv_code);

            onEventPartner = new OnEventPartner();

            btn_continuer.setOnTouchListener(new BtnTouchContinuer());

            // prepareActionView removes this callback, so the delayed check runs only if the view
            // is not prepared within two minutes.
            handler.postDelayed(rControlUpdatePartner, 120000);

            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsPartnerCode.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        handler.removeCallbacks(rControlUpdatePartner);

        btn_continuer.setVisibility(View.VISIBLE);
        et_code.setVisibility(View.VISIBLE);
        // Text size is capped at 28 times the size coefficient: with a size of 30 and a
        // coefficient of 1, 28 is used.
        et_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), (float)28 * mi.getSizeTextCoef()));
        et_code.setText("");
        // The field is emptied and shows the current partner code only as a hint.
        et_code.setHint(mi.getFacilotab().getPartner().getCode());

        tv_code.setVisibility(View.VISIBLE);
        tv_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), (float)28 * mi.getSizeTextCoef()));

        tv_msg.setVisibility(View.VISIBLE);
        tv_msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), (float)28 * mi.getSizeTextCoef()));
        tv_msg.setText(mi.getStringFromId(R.string.txt_infos_partner));

        // In init-tab mode, focus and keyboard wait until the next layout pass; otherwise the
        // update check runs with a listener on the first show only.
        if (isInitTab) {
            et_code.getViewTreeObserver().addOnGlobalLayoutListener(new OnShowEdit());
        } else {
            if (isFirstShow) {
                isFirstShow = false;
                checkUpdatePartner(true);
            }
        }

        return true;
    }

    @Override
    public void hideView() {
        mi.hideKeyboard();
        isFirstShow = true;
    }

    @Override
    public boolean setDataView(DatasView... datasView) {
        boolean rep = true;
        // Cleared on every call, so init-tab mode holds only when the newest data asks for it.
        isInitTab = false;
        try {
            // Leading tdvInitTab entries set isInitTab; the first other entry stops the loop and
            // makes the result false. For example, (tdvInitTab, other) sets isInitTab but returns
            // false. A null or empty array returns true with isInitTab false.
            if (datasView != null && datasView.length > 0) {
                for (DatasView data : datasView) {
                    rep = (data.getTypeDatas() instanceof TDataView && ((TDataView) data.getTypeDatas()).ordinal() == TDataView.tdvInitTab.ordinal());
                    if (rep) {
                        isInitTab = true;
                        continue;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            rep = false;
            GestionLog.logError("Error ViewParamsPartnerCode.setDataView : " + e.getMessage());
        }
        return rep;
    }

    @Override
    public void onChangeLanguage() {
        tv_code.setText(R.string.txt_code);
        btn_continuer.setText(R.string.txt_btn_valid);
        // Passes false, so the check runs with no listener and shows no message.
        checkUpdatePartner(false);
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }

    private void checkUpdatePartner(boolean activ) {
        // A false flag passes a null listener to controlUpdatePartner.
        mi.getFacilotab().controlUpdatePartner(activ?new OnControlPartner():null);
    }

    private class OnControlPartner implements StructFacilotab.OnConfigPartner {

        @Override
        public void onFinish(boolean isOk) {
            try {
                // A message appears only on success with a partner version code above 1 and a
                // non-empty code.
                if (isOk && mi.getFacilotab().getPartner().getVersionCode() > 1 && mi.getFacilotab().getPartner().getCode().length() > 0) {
                    HashMap<Integer, Integer> btns = new HashMap<Integer, Integer>();
                    btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
                    final Dialog msg = mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.txt_msg_update_partner), mi.getFacilotab().getPartner().getCode()), btns, null, false, false);

                    // Closes the dialog after 5000 ms unless the user has already closed it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (msg.isShowing()) {
                                msg.dismiss();
                            }
                        }
                    }, 5000);
                }
            } catch (Exception e) {
                GestionLog.logError("ViewParamsPartnerCode.OnControlPartner.onFinish : " + e.getMessage());
            }
        }

        @Override
        public void onError(GestionXmlPartner.TStatusPartner tStatusPartner) {

        }
    }

    private class OnShowEdit implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Removed on its first call, so focus and keyboard happen once per prepareActionView.
            et_code.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            et_code.setFocusable(true);
            et_code.setFocusableInTouchMode(true);
            et_code.requestFocus();
            ManagerInterface.showKeyboard(et_code);
        }
    }

    private class BtnTouchContinuer implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts on ACTION_DOWN; returning false leaves the event unconsumed, so the button
            // still gets it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    String str = et_code.getText().toString().trim();
                    // A trimmed non-empty code hides the form, shows a loading text and loads that
                    // code against the current partner; an empty code only refocuses the field and
                    // opens the keyboard.
                    if (str.length() > 0) {
                        mi.hideKeyboard();
                        btn_continuer.setVisibility(View.INVISIBLE);
                        et_code.setVisibility(View.INVISIBLE);
                        tv_code.setVisibility(View.INVISIBLE);
                        tv_msg.setText(mi.getStringFromId(R.string.txt_loading_partner));
                        mi.getFacilotab().loadPartner(onEventPartner, str, mi.getFacilotab().getPartner());
                    } else {
                        et_code.setFocusable(true);
                        et_code.setFocusableInTouchMode(true);
                        et_code.requestFocus();
                        ManagerInterface.showKeyboard(et_code);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsPartnerCode.BtnTouchContinuer.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    private class OnEventPartner implements StructFacilotab.OnConfigPartner {

        @Override
        public void onFinish(boolean isOk) {
            try {
                if (isOk) {
                    // Init-tab mode goes on to adding an account; otherwise the parameters screen
                    // opens in partner init mode.
                    if (isInitTab) {
                        mi.showView(ManagerInterface.TShowView.tsvComptes, new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte, ViewComptes.TAddCompteOrder.tacSelectTypeAccount, true));
                    } else {
                        mi.showView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipPartner, true));
                    }

                    isInitTab = false;
                    et_code.setText("");
                    et_code.setHint(mi.getFacilotab().getPartner().getCode());
                }

                // The hidden form is shown again whether or not the load succeeded.
                tv_code.setVisibility(View.VISIBLE);
                btn_continuer.setVisibility(View.VISIBLE);
                et_code.setVisibility(View.VISIBLE);
                tv_msg.setText(mi.getStringFromId(R.string.txt_infos_partner));
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsPartnerCode.OnEventPartner.onFinish: " + e.getMessage());
            }
        }

        @Override
        public void onError(GestionXmlPartner.TStatusPartner tStatusPartner) {
            HashMap<Integer, Integer> btns = new HashMap<Integer, Integer>();
            btns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

            // tspErrorCode shows the select-partner error; every other status shows the server
            // error.
            mi.showMessage(null, mi.getStringFromId((tStatusPartner == GestionXmlPartner.TStatusPartner.tspErrorCode) ? R.string.msg_error_select_partner : R.string.msg_error_server_partner), btns, null, false, false);
        }
    }

    private class RControlUpdatePartner implements Runnable {
        @Override
        public void run() {
            // The delayed check runs with a listener, so it can show the update message.
            checkUpdatePartner(true);
        }
    }
}
