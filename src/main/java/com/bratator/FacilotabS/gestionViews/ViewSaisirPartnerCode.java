/*
 * Collects a partner code and hands it, with a partner structure passed in earlier, to the
 * application's partner loader. setDataView stores that structure, prepareInteraction binds the
 * field, button, message and background, and prepareActionView resets them for a new entry.
 * Pressing continue with a non-empty trimmed code hides the input, shows a loading message and
 * calls loadPartner with an OnEventPartner callback. The callback either confirms the partner and
 * goes back, or restores the input. Touching the background closes the keyboard and goes back.
 */
package com.bratator.FacilotabS.gestionViews;

import android.text.InputType;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionXmlPartner;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.GestionLog;

import java.util.HashMap;

public class ViewSaisirPartnerCode implements InterfaceViews
{

    public enum TStatusPartner { tspNormal }

    private ManagerInterface mi;
    private View viewSaisirPartnerCode = null;
    private TextView tv_msg = null;
    private Button btn_continuer = null;
    private LinearLayout ll_partner_code = null;
    private EditText et_code = null;
    /**
     * Set by setDataView; stays null if no partner data was given, and is passed to loadPartner as
     * it is.
     */
    private StructPartner structPartner;
    private OnEventPartner onEventPartner = null;
    private boolean interactionLoaded = false;

    public ViewSaisirPartnerCode(ManagerInterface mi) {
        this.mi = mi;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewSaisirPartnerCode = mi.getView(ManagerInterface.TShowView.tsvSaisirPartnerCode);
            et_code = viewSaisirPartnerCode.findViewById(R.id.et_password);
            // The field comes from a password layout; the plain text input type shows the code as
            // it is typed.
            et_code.setInputType(InputType.TYPE_CLASS_TEXT);
            btn_continuer = viewSaisirPartnerCode.findViewById(R.id.b_continue);
            tv_msg = viewSaisirPartnerCode.findViewById(R.id.tv_msg);
            ll_partner_code = viewSaisirPartnerCode.findViewById(R.id.ll_background_access);
            ll_partner_code.setOnTouchListener(new OnTouchBackground());
            onEventPartner = new OnEventPartner();
            btn_continuer.setOnTouchListener(new BtnTouchContinuer());
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewSaisirPartnerCode.prepareInteraction : "+e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        btn_continuer.setVisibility(View.VISIBLE);
        et_code.setVisibility(View.VISIBLE);
        // Size follows the interface setting but is capped at 28 dip: a setting of 32 gives 28,
        // while 20 stays 20.
        et_code.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 28));
        // Clears any code left from an earlier entry.
        et_code.setText("");
        tv_msg.setVisibility(View.VISIBLE);
        tv_msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 28));
        tv_msg.setText(mi.getStringFromId(R.string.txt_saisir_partner_code));
        return true;
    }

    @Override
    public void onChangeLanguage() {
    }

    @Override
    public void onChangeInterfaceParams() {
        hasInteractionLoaded();
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        // Null or empty data counts as success and leaves structPartner unchanged.
        boolean validation = true;

        if (datas != null && datas.length > 0){
            try {
                validation = true;
                for (DatasView data : datas) {
                    // Each item must validate on its own. The flag is reset per item, and the loop
                    // stops at the first item that is not tspNormal with a non-empty payload,
                    // returning false.
                    validation = false;
                    if (data.getTypeDatas() instanceof TStatusPartner) {
                        switch ((TStatusPartner) data.getTypeDatas()) {
                            case tspNormal:
                                Object[] dataStructPartner = data.getDatas();
                                if ((dataStructPartner != null) && (dataStructPartner.length > 0)) {
                                    // The first payload element must be a StructPartner. Anything
                                    // else throws ClassCastException, which is logged and leaves
                                    // validation false.
                                    structPartner = (StructPartner) dataStructPartner[0];
                                    validation = true;
                                }
                                break;
                        }
                    }

                    if (!validation) {
                        break;
                    }
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewSaisirPartnerCode.setDataView : "+e.getMessage());
            }
        }
        return validation;
    }

    @Override
    public void hideView() {

    }

    private class OnEventPartner implements StructFacilotab.OnConfigPartner
    {
        @Override
        public void onFinish(boolean validation) {
            try {
                if (validation) {
                    HashMap<Integer, Integer> buttons = new HashMap<>();
                    buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                    // The confirmation names the partner the application holds once loading has
                    // succeeded; the screen then closes.
                    mi.showMessage(null, mi.getFormatString(
                            mi.getStringFromId(R.string.msg_valid_select_partner),
                            mi.getFacilotab().getPartner().getName()),
                            buttons, null, false, false);
                    mi.backView();
                }
                else
                {
                    // On failure the inputs hidden by BtnTouchContinuer come back and the prompt
                    // replaces the loading text. The typed code stays in the field.
                    btn_continuer.setVisibility(View.VISIBLE);
                    et_code.setVisibility(View.VISIBLE);
                    tv_msg.setText(mi.getStringFromId(R.string
                            .txt_saisir_partner_code));
                }
            } catch (Exception e) {
                GestionLog.logError("Error "+"ViewSaisirPartnerCode.OnEventPartner"+".onFinish: "+e.getMessage());
            }
        }

        @Override
        public void onError(GestionXmlPartner.TStatusPartner statusPartner) {

        }

    }

    private class OnTouchBackground implements View.OnTouchListener{
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN){
                try {
                    // The keyboard is hidden only when shown, then the screen closes. Returning
                    // false lets the touch carry on to the view's own handling.
                    if (mi.isKeyboardShow()) mi.hideKeyboard();
                    mi.backView();
                } catch (Exception e) {
                    GestionLog.logError("Error ViewSaisirPartnerCode.OnTouchBackground.onTouch: "+e.getMessage());
                }
            }
            return false;
        }
    }

    private class BtnTouchContinuer implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Trimming means a code made only of spaces is ignored and the press does
                    // nothing.
                    String code = et_code.getText().toString().trim();
                    if (code.length() > 0){
                        mi.hideKeyboard();
                        // INVISIBLE rather than GONE keeps the layout in place while loading.
                        // OnEventPartner.onFinish makes these visible again on failure.
                        btn_continuer.setVisibility(View.INVISIBLE);
                        et_code.setVisibility(View.INVISIBLE);
                        tv_msg.setText(mi.getStringFromId(R.string
                                .txt_loading_partner));
                        // The outcome is reported to onEventPartner.onFinish, the callback created
                        // once in prepareInteraction.
                        mi.getFacilotab().loadPartner(onEventPartner,
                                code, structPartner);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewSaisirPartnerCode.BtnTouchContinuer.onTouch: "+e.getMessage());
                }
            }
            return false;
        }
    }

}
