/*
 * Runs the account-settings screen: it binds the widgets of the parameters view, fills a
 * two-column paged list with the accounts, and shows the add, modify, delete and demo-reset
 * buttons according to the current account. prepareInteraction must succeed before
 * prepareActionView, because the widgets, the adapter cam and the list manager gl are only created
 * there. Removing an account goes through a confirmation dialog (afficherMessages), then
 * actionBtnYes, then the OnRemoveDatasState callbacks. All of these share the msg field, so at
 * most one tracked dialog is open at a time, and maskMessage closes it before the next one opens.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewParamsComptes implements InterfaceViews {

    private View viewParamsComptes = null;
    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private Button btn_delete_compte = null;
    private Button btn_add_compte = null;
    private Button btn_modify_compte = null;
    private Button btn_init_demo = null;
    private ListView lv_left = null;
    private ListView lv_right = null;
    private TextView tv_infos_any = null;
    private LinearLayout ll_apps_base = null;
    private CustomArrayAdapterParamsComptes cam;
    /**
     * Pages the accounts across lv_left and lv_right and drives the ib_up/ib_down buttons; it
     * receives cam, so it must be built after the adapter.
     */
    GestionList<StructAccount> gl;
    /**
     * mi serves application data, the current account and navigation; miParams supplies this
     * screen's view and shows most of its dialogs.
     */
    private ManagerInterface mi;
    private ManagerInterface miParams;
    /**
     * Becomes true only after every widget, the adapter and gl exist; if any lookup throws, it
     * stays false and prepareInteraction returns false.
     */
    private boolean interactionLoaded = false;
    /**
     * Dialog currently tracked by this screen; each new message overwrites it, and maskMessage
     * dismisses it and resets it to null.
     */
    private Dialog msg = null;

    public ViewParamsComptes(ManagerInterface mi, ManagerInterface miParams) {
        this.mi = mi;
        this.miParams = miParams;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {
            // If this view or any id below is missing, the resulting exception is caught and
            // logged, and the screen stays unloaded.
            viewParamsComptes = miParams.getView(ManagerInterface.TShowView.tsvParamsComptes);

            ib_up = (ImageButton) viewParamsComptes.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParamsComptes.findViewById(R.id.ib_down);
            lv_left = (ListView) viewParamsComptes.findViewById(R.id.lv_left_compte);
            lv_right = (ListView) viewParamsComptes.findViewById(R.id.lv_right_compte);
            btn_delete_compte = (Button) viewParamsComptes.findViewById(R.id.btn_delete_compte);
            btn_add_compte = (Button) viewParamsComptes.findViewById(R.id.btn_add_compte);
            btn_modify_compte = (Button) viewParamsComptes.findViewById(R.id.btn_modify_compte);
            btn_init_demo = (Button) viewParamsComptes.findViewById(R.id.btn_init_demo);
            tv_infos_any = (TextView) viewParamsComptes.findViewById(R.id.tv_infos_any);
            ll_apps_base = (LinearLayout) viewParamsComptes.findViewById(R.id.ll_apps_base);

            // Every listener reacts on ACTION_DOWN, so the action fires as soon as the finger
            // touches, not on release.
            btn_init_demo.setOnTouchListener(new BtnTouchInitCompteDemo());
            btn_delete_compte.setOnTouchListener(new BtnTouchDeleteCompte());
            btn_add_compte.setOnTouchListener(new BtnTouchAddCompte());
            btn_modify_compte.setOnTouchListener(new BtnTouchModifyCompte());

            //parametrage de la list
            List<StructAccount> listAccount = new ArrayList<StructAccount>();

            // The adapter starts with an empty list; the real accounts arrive through gl.loadlist
            // in prepareActionView.
            cam = new CustomArrayAdapterParamsComptes(mi.getContextInterface(), R.layout.item_parameter, listAccount, mi, miParams);
            // Only one account can be selected at a time, which matches the single current account
            // selected later.
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);


            gl = new GestionList<StructAccount>(mi.getActivityMain(), lv_left, lv_right, ib_up, ib_down, null, cam, mi);
            // Set before onChangeInterfaceParams so that its hasInteractionLoaded check passes.
            interactionLoaded = true;

            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsComptes.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean returnValue = false;
        try {
            // Needs prepareInteraction to have succeeded; otherwise gl and the widgets are null,
            // the exception is logged and false is returned.
            List<StructAccount> listAccounts = mi.getFacilotab().getListAccounts();

            // The "no account" text shows only for an empty list, for example zero accounts gives
            // VISIBLE and one or more gives GONE.
            tv_infos_any.setVisibility((listAccounts.size() == 0) ? View.VISIBLE : View.GONE);

            gl.loadlist(listAccounts);


            List<StructAccount> listAccSelect = new ArrayList<StructAccount>();

            // The current account is wrapped in a one-element list because setItemSelected takes a
            // list.
            listAccSelect.add(mi.getAccountCurrent());


            gl.setItemSelected(listAccSelect);

            //mise e jour des boutons
            btn_init_demo.setVisibility((mi.getAccountCurrent().isMailDemo()) ? View.VISIBLE : View.GONE);
            // Modify and delete need an id above 0. INVISIBLE keeps their space in the layout,
            // while the demo button uses GONE and frees its space.
            btn_modify_compte.setVisibility((mi.getAccountCurrent().getIdAccount() > 0) ? View.VISIBLE : View.INVISIBLE);
            btn_delete_compte.setVisibility((mi.getAccountCurrent().getIdAccount() > 0) ? View.VISIBLE : View.INVISIBLE);


            // Sizing waits for layout because ll_apps_base has no height before it. A new listener
            // is added on each call, and it removes itself after running.
            lv_left.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());

            returnValue = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsComptes.prepareActionView : " + e.getMessage());
        }
        return returnValue;
    }

    @Override
    public boolean setDataView(DatasView... datasView) {
        return true;
    }

    @Override
    public void onChangeLanguage() {
        btn_add_compte.setText(R.string.btn_add_compte);
        btn_modify_compte.setText(R.string.btn_modify_compte);
        btn_delete_compte.setText(R.string.btn_delete_compte);
        btn_init_demo.setText(R.string.btn_init_demo);

        tv_infos_any.setText(R.string.txt_info_any_account);
    }

    @Override
    public void onChangeInterfaceParams() {
        // Empty body: nothing depends on interface parameters yet, even once loaded.
        if (this.hasInteractionLoaded()) {
        }
    }

    @Override
    public void hideView() {


    }

    /**
     * Only acts if a dialog is tracked, so calling it twice dismisses once and restores
     * full-screen mode once.
     */
    private void maskMessage() {

        if (msg != null) {
            GestionMessage.forceDismiss(msg);
            msg = null;
            FullScreenMainActivity.activeFullSrceen(true);
        }
    }

    /**
     * Both maps are keyed by button-position string ids. Only the right button gets a function,
     * which starts removal in the given mode; the left button has none attached. A mode not listed
     * in the switch shows no dialog.
     */
    private void afficherMessages(StructFacilotab.TRemoveMode trmDataPerso) {
        Map<Integer, Integer> listBtn = new HashMap<>();
        Map<Integer, GestionMessage.Function> listFunction = new HashMap<>();


        switch (trmDataPerso) {
            case trmDataPersoCompte:
                listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_DELETE_IMAGES);
                listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_KEEP_IMAGES);
                listFunction.put(R.string.BTN_POS_RIGHT, new actionBtnYes(trmDataPerso));

                msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_supprimer_photos_params_compte), listBtn, listFunction, false, false);
                break;
            case trmDataMailSystemCompte:

                listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
                listFunction.put(R.string.BTN_POS_RIGHT, new actionBtnYes(trmDataPerso));

                msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_supprimer_donnee_messages_params_compte), listBtn, listFunction, false, false);

                break;
        }
    }

    private class BtnTouchInitCompteDemo implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    mi.getFacilotab().reinitialiserDemo();
                } catch (Exception e) {
                    // The log text names the modify listener although this is the demo-reset
                    // handler.
                    GestionLog.logError("Error ViewParamsComptes.BtnTouchModifyCompte.onTouch: " + e.getMessage());
                }

                return true;
            }
            return false;
        }
    }

    private class BtnTouchDeleteCompte implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // A valid account first asks about removing mail data. Otherwise the dialog
                    // depends on stored personal data: if there is some, the image-deletion choice
                    // is shown; if there is none, the mail-data prompt is shown.
                    if (mi.getAccountCurrent().getIsValidAccount()) {
                        //suppression des donees messages
                        afficherMessages(StructFacilotab.TRemoveMode.trmDataMailSystemCompte);
                    } else {

                        boolean dataLoaded = mi.getFacilotab().existDataPersoCompte(mi.getAccountCurrent());
                        if (dataLoaded) {
                            afficherMessages(StructFacilotab.TRemoveMode.trmDataPersoCompte);
                        } else {

                            //suppression des donees messages
                            afficherMessages(StructFacilotab.TRemoveMode.trmDataMailSystemCompte);
                        }


                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsComptes.BtnTouchDeleteCompte.onTouch: " + e.getMessage());
                }

                return true;
            }
            return false;
        }
    }

    private class BtnTouchAddCompte implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // A pro licence always allows adding. Otherwise, demo accounts are not
                    // counted: one real account plus a demo counts 1, below 2, so adding is
                    // allowed; two real accounts count 2, so the licence message is shown instead.
                    boolean canAdd = false;

                    // Checks the activation info for null before reading it, because an
                    // unactivated licence yields no activation info.
                    if (mi.getFacilotab().getManageLicence().getInfosLicenceActivation() != null) {

                        if (mi.getFacilotab().getManageLicence().getInfosLicenceActivation().gettActivation().isPro()) {
                            canAdd = true;
                        }
                    }

                    if (!canAdd) {
                        int countAccont = 0;

                        List<StructAccount> listAccount = mi.getFacilotab().getListAccounts();
                        for (StructAccount account : listAccount) {
                            if (!account.isMailDemo()) {
                                countAccont++;
                            }
                        }

                        if (countAccont < 2) {
                            canAdd = true;
                        }
                    }


                    if (canAdd) {

                        // The click flag is set before navigating to the parameters view in
                        // language-setup mode with the back button hidden.
                        mi.setCanClick(true);
                        mi.showView(ManagerInterface.TShowView.tsvParameters,
                                new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipLanguage, true),
                                new DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));

                    } else {
                        //affichage du message :
                        mi.getFacilotab().showMessageNeedLicenceProAccount();
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsComptes.BtnTouchAddCompte.onTouch: " + e.getMessage());
                }

                return true;
            }
            return false;
        }
    }

    private class BtnTouchModifyCompte implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {


            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {

                    mi.setCanClick(true);
                    // An empty email or a demo account sends the user to first-account setup. A
                    // temporary mail opens account creation at the account-type step. Any other
                    // account opens the modify form with the current account.
                    if (mi.getAccountCurrent().getEmail().length() != 0 && !mi.getAccountCurrent().isMailDemo()) {
                        if (mi.getAccountCurrent().isMailTemp()) {
                            mi.showView(ManagerInterface.TShowView.tsvComptes, new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte, ViewComptes.TAddCompteOrder.tacSelectTypeAccount, true, true));
                        } else {
                            //modifer account :
                            mi.showView(ManagerInterface.TShowView.tsvComptes, new DatasView(ViewComptes.TCompteMode.tcmModifierCompte, mi.getAccountCurrent()));
                        }
                    } else {
                        //ajouter premier compte :
                        mi.showView(ManagerInterface.TShowView.tsvParameters,
                                new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipLanguage, true),
                                new DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                    }


                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsComptes.BtnTouchModifyCompte.onTouch: " + e.getMessage());
                }

                return true;
            }
            return false;
        }
    }

    private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            try {
                // Unregisters first, so each registration runs once; the listener re-adds itself
                // below only when the sizing must be redone.
                lv_left.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                // At least one row is needed to measure a row's height.
                if (lv_left.getAdapter().getCount() > 0) {
                    // An UNSPECIFIED spec lets the first row take its natural size; the same spec
                    // is used for width and height.
                    int measuredWidth = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);

                    View view = lv_left.getAdapter().getView(0, null, lv_left);
                    view.measure(measuredWidth, measuredWidth);

                    // With a container height of 500 and a row of 120, 4 rows fit, and the padding
                    // is (500 - (480 + 5)) / 2 = 7 on top and bottom. A zero row height throws
                    // ArithmeticException, which is handled by the catch below.
                    int itemsFullScreen = (ll_apps_base.getHeight()) / view.getMeasuredHeight();

                    int padding = (ll_apps_base.getHeight() - (itemsFullScreen * view.getMeasuredHeight() + 5)) / 2;


                    ll_apps_base.setPadding(0, padding, 0, padding);

                    // Twice the rows per column, since two list views show items side by side.
                    cam.setMaxItems(itemsFullScreen * 2);


                    // The up/down buttons are refreshed after the page size changes.
                    gl.gestionBtnUpDown();

                    // A row taller than the container gives 0 rows, so the sizing is retried on
                    // the next layout pass.
                    if (itemsFullScreen == 0) {
                        //  recalcul :
                        lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                }
            } catch (Exception e) {
                //  recalcul :
                lv_left.getViewTreeObserver().addOnGlobalLayoutListener(this);
                // Any failure re-registers the listener, so the sizing is retried on the next
                // layout.
                GestionLog.logWarning("Error ViewMailbox.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
            }
        }
    }

    /**
     * Confirmation action that remembers which removal mode its dialog offered.
     */
    private class actionBtnYes implements GestionMessage.Function {

        private StructFacilotab.TRemoveMode tRemovemode;

        public actionBtnYes(StructFacilotab.TRemoveMode tDataPerso) {
            this.tRemovemode = tDataPerso;

        }

        @Override
        public void runFunction() {

            // The temporary-or-demo flag is read from the current account when the button is
            // pressed, before removal starts, and passed to the callbacks.
            mi.getFacilotab().removeAccount(mi.getAccountCurrent(), tRemovemode, new OnRemoveDatasState(mi.getAccountCurrent().isMailTemp() || mi.getAccountCurrent().isMailDemo()), true);


        }
    }

    /**
     * Receives removal progress. isAccountTemp suppresses the final prompt pointing to the system
     * account settings.
     */
    private class OnRemoveDatasState implements StructFacilotab.OnRemove {
        boolean isAccountTemp;

        public OnRemoveDatasState(boolean isAccountTemp) {
            this.isAccountTemp = isAccountTemp;
        }

        @Override
        public void onStart() {
            // Replaces the confirmation dialog with a progress message, so msg now tracks the
            // progress dialog.
            maskMessage();
            msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_supprimer_donnee), null, null, true, true);
        }

        @Override
        public void onError() {
            // Closes the progress message and shows an OK-only dialog reporting that the data is
            // invalid.
            maskMessage();
            Map<Integer, Integer> listBtn = new HashMap<>();
            listBtn.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

            msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_supprimer_donnee_invalid), listBtn, null, false, false);

        }

        @Override
        public void onFinish(StructFacilotab.TRemoveMode trm, boolean isSuccess) {

            // An unsuccessful finish takes no action here; any progress dialog is left as it is.
            if (isSuccess) {
                try {

                    maskMessage();

                    // Chains the removal steps: after mail data is removed, if personal data
                    // remains, the image dialog starts a second removal in trmDataPersoCompte
                    // mode, whose finish takes the else branch.
                    if (trm == StructFacilotab.TRemoveMode.trmDataMailSystemCompte && mi.getFacilotab().existDataPersoCompte(mi.getAccountCurrent())) {
                        afficherMessages(StructFacilotab.TRemoveMode.trmDataPersoCompte);
                    } else {
                        mi.showView(ManagerInterface.TShowView.tsvParameters,
                                new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipDefault, true));

                        // Only real accounts, neither temporary nor demo, get the prompt to check
                        // the system accounts.
                        if (!isAccountTemp) {
                            showMessageRemoveAccountSystem();
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsComptes.OnRemoveDatasState.onFinish: " + e.getMessage());
                }
            }


        }

        /**
         * Shown through mi and not stored in msg, so maskMessage never dismisses this dialog.
         */
        private void showMessageRemoveAccountSystem() {
            Map<Integer, Integer> listBtn = new HashMap<>();
            listBtn.put(R.string.BTN_POS_LEFT, R.string.BTN_IGNORE);
            listBtn.put(R.string.BTN_POS_RIGHT, R.string.BTN_CHECK);
            Map<Integer, GestionMessage.Function> listFunction = new HashMap<>();
            listFunction.put(R.string.BTN_POS_RIGHT, new ActionShowListAccountSysteme());
            mi.showMessage(null, mi.getStringFromId(R.string.txt_end_remove_account), listBtn, listFunction, false, false);
        }

        private class ActionShowListAccountSysteme implements GestionMessage.Function {

            @Override
            public void runFunction() {
                // The right-hand button opens the device's account settings screen.
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsAccounts, mi.getContextInterface(), mi.getManagerAnalytics());
            }
        }
    }
}
