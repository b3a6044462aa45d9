/*
 * Shows the current account's message contacts in a multiple-choice list across a left and a right
 * ListView, with up/down buttons handled by GestionList. prepareInteraction must succeed before
 * prepareActionView, which reloads the contacts each time the view is shown. The one button only
 * calls backView, so any selection change rests on GestionList and the adapter.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class ViewParamsEmailSelectHelper implements InterfaceViews {

    private View viewParamsEmailSelectHelper = null;
    private ImageButton ib_up = null, ib_down = null;
    private Button btn_save = null;
    private ListView lv_left = null, lv_right = null;
    /**
     * Created in prepareInteraction; stays null until then, so prepareActionView fails into its
     * catch.
     */
    GestionList<StructContact> gl;

    private boolean interactionLoaded = false;
    private ManagerInterface miParams = null;

    public ViewParamsEmailSelectHelper(ManagerInterface miParams) {
        this.miParams = miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            viewParamsEmailSelectHelper = miParams.getView(ManagerInterface.TShowView.tsvParamsEmailSelectHelper);
            ib_up = (ImageButton) viewParamsEmailSelectHelper.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParamsEmailSelectHelper.findViewById(R.id.ib_down);
            lv_left = (ListView) viewParamsEmailSelectHelper.findViewById(R.id.lv_left_compte);
            lv_right = (ListView) viewParamsEmailSelectHelper.findViewById(R.id.lv_right_compte);
            btn_save = (Button) viewParamsEmailSelectHelper.findViewById(R.id.btn_save);

            btn_save.setOnTouchListener(new BtnTouchSave());

            List<StructContact> list = new ArrayList<StructContact>();
            // The adapter starts empty with the item_parameter layout; prepareActionView loads the
            // rows.
            CustomArrayAdapterParamsEmailSelectHelper caa = new CustomArrayAdapterParamsEmailSelectHelper(miParams.getContextInterface(), R.layout.item_parameter, list, miParams);
            caa.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);

            // Unlike the email list view, both lv_left and lv_right are handed to GestionList.
            gl = new GestionList<>(miParams.getActivityMain(), lv_left, lv_right, ib_up, ib_down, null, caa, miParams);

            interactionLoaded = true;

            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsEmailSelectHelper.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean isOk = false;
        try {
            // Only contacts selected under the tcsMessages mode are loaded.
            List<StructContact> lstCont = miParams.getAccountCurrent().getListContacts(StructAccount.TContactSelect.tcsMessages);

            gl.loadlist(lstCont);

            isOk = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsEmailSelectHelper.prepareActionView : " + e.getMessage());
        }
        return isOk;
    }

    @Override
    public void onChangeLanguage() {
        // The button shows the back label because its handler only navigates back.
        btn_save.setText(R.string.txt_btn_back);
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {

        }
    }

    @Override
    public void hideView() {
    }

    @Override
    public boolean setDataView(DatasView... params) {
        return true;
    }

    /**
     * Acts only on ACTION_DOWN and consumes it; any other action returns false so it is not
     * consumed.
     */
    private class BtnTouchSave implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    miParams.backView();
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsEmailSelectHelper.BtnTouchSave.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }
}
