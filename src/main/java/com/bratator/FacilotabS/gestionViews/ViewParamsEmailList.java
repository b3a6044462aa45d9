/*
 * Shows the email accounts tied to the current account in a single-choice list, and lets the user
 * add an account or remove the only one shown. prepareInteraction must run first: it finds the
 * widgets, wires the two touch listeners and builds the GestionList that prepareActionView later
 * fills. Adding may pass through one or two confirmation dialogs before the parameters or accounts
 * view opens. Removing goes through afficherMessages, then actionBtnYes, then OnRemoveDatasState,
 * which reports progress and refreshes the list. msgShow holds the dialog now on screen, so
 * maskMessage can close it before the next one opens.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewParamsEmailList implements InterfaceViews {

    private View viewParamsComptes = null;
    private ImageButton ib_up = null, ib_down = null;
    private Button btn_add_email = null, btn_delete_email = null;
    private ListView lv_left = null;
    private TextView tv_info = null;
    private LinearLayout ll_move = null;
    private Dialog msg = null;
    /**
     * Manages lv_left and the up/down buttons; stays null until prepareInteraction has run, so
     * prepareActionView fails into its catch before that.
     */
    GestionList<StructAccountMail> gl;
    /**
     * Overwritten by every showMessage call in this class and cleared only by maskMessage.
     */
    private Dialog msgShow = null;

    /**
     * Becomes true only when every widget lookup and the GestionList creation have succeeded.
     */
    private boolean interactionLoaded = false;
    /**
     * mi serves accounts, dialogs and navigation, miParams is only passed to the adapter, and
     * miParamsEmail only supplies the inflated layout.
     */
    private ManagerInterface
            mi = null,
            miParams = null,
            miParamsEmail = null;

    public ViewParamsEmailList(ManagerInterface mi, ManagerInterface miParams, ManagerInterface miParamsEmail) {
        this.mi = mi;
        this.miParams = miParams;
        this.miParamsEmail = miParamsEmail;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction() {
        try {

            viewParamsComptes = miParamsEmail.getView(ManagerInterface.TShowView.tsvParamsEmailList);
            ib_up = (ImageButton) viewParamsComptes.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParamsComptes.findViewById(R.id.ib_down);
            lv_left = (ListView) viewParamsComptes.findViewById(R.id.lv_left_compte);
            tv_info = (TextView) viewParamsComptes.findViewById(R.id.tv_info);
            ll_move = (LinearLayout) viewParamsComptes.findViewById(R.id.ll_move);
            btn_add_email = (Button) viewParamsComptes.findViewById(R.id.btn_add_email);
            btn_delete_email = (Button) viewParamsComptes.findViewById(R.id.btn_delete_email);

            btn_add_email.setOnTouchListener(new BtnTouchAddEmail());
            btn_delete_email.setOnTouchListener(new BtnTouchDeleteEmail());

            List<StructAccountMail> list = new ArrayList<StructAccountMail>();
            // The adapter starts on an empty list; prepareActionView supplies the rows through
            // gl.loadlist.
            CustomArrayAdapterParamsEmailList caa = new CustomArrayAdapterParamsEmailList(mi.getContextInterface(), R.layout.item_params_connexion, list, mi, miParams);
            caa.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);

            // No right-hand list and no extra control are given, so only lv_left and the up/down
            // buttons are managed.
            gl = new GestionList<>(mi.getActivityMain(), lv_left, null, ib_up, ib_down, null, caa, mi);

            // Set before onChangeInterfaceParams, which does nothing unless hasInteractionLoaded
            // is true.
            interactionLoaded = true;

            onChangeInterfaceParams();
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsEmailList.prepareInteraction : " + e.getMessage());
        }
        // Stays false if any lookup or cast threw.
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean isOk = false;
        try {
            List<StructAccountMail> lst = new ArrayList<StructAccountMail>();
            // An empty or demo email adds nothing, not even associates. The account itself is
            // listed only when it is valid and not temporary, but its associates are always added.
            // Example: a valid, non-temporary account with two associates gives three rows; a
            // temporary one with one associate gives one row.
            if (mi.getAccountCurrent().getEmail().length() > 0 && !mi.getAccountCurrent().isMailDemo()) {
                if (mi.getAccountCurrent().getIsValidAccount() && !mi.getAccountCurrent().isMailTemp()) {
                    lst.add(mi.getAccountCurrent());
                }
                lst.addAll(mi.getAccountCurrent().getListAssociate());
            }

            // With no rows, the list is hidden but not reloaded, so earlier rows stay in the
            // adapter.
            if (lst.size() > 0) {
                ll_move.setVisibility(View.VISIBLE);
                lv_left.setVisibility(View.VISIBLE);
                tv_info.setVisibility(View.GONE);
                gl.loadlist(lst);
            } else {
                tv_info.setVisibility(View.VISIBLE);
                lv_left.setVisibility(View.GONE);
                ll_move.setVisibility(View.GONE);
            }
            // Delete is offered only when exactly one entry remains; with two or more it is
            // hidden.
            btn_delete_email.setVisibility(lst.size() == 1 ? View.VISIBLE : View.GONE);
            isOk = true;
        } catch (Exception e) {
            GestionLog.logError("Error ViewParamsEmailList.prepareActionView : " + e.getMessage());
        }
        return isOk;
    }

    @Override
    public void onChangeLanguage() {
        tv_info.setText(R.string.txt_any_email);
        btn_add_email.setText(R.string.txt_btn_add_email);
    }

    @Override
    public void onChangeInterfaceParams() {
        if (hasInteractionLoaded()) {

        }
    }

    /**
     * Only the right button gets an action, an actionBtnYes carrying the same arguments; the left
     * one has no function. Remove modes other than these two show no dialog at all.
     */
    private void afficherMessages(StructFacilotab.TRemoveMode trm, StructAccountMail sa, boolean btnSup, boolean actionAdd) {
        Map<Integer, Integer> mapBtns = new HashMap<Integer, Integer>();
        Map<Integer, GestionMessage.Function> mapFunctions = new HashMap<>();
        switch (trm) {
            case trmDataPersoCompte:
                mapBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_DELETE_IMAGES);
                mapBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_KEEP_IMAGES);

                mapFunctions.put(R.string.BTN_POS_RIGHT, new actionBtnYes(trm, sa, btnSup, actionAdd));

                // Asks whether to delete or keep the images.
                msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_photos_params_compte), mapBtns, mapFunctions, false, false);
                break;
            case trmDataMailSystemCompte:

                mapBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                mapBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

                mapFunctions.put(R.string.BTN_POS_RIGHT, new actionBtnYes(trm, sa, btnSup, actionAdd));
                // btnSup chooses between the message-data removal text and the plain email removal
                // text.
                msgShow = mi.showMessage(
                        null,
                        mi.getStringFromId(btnSup ? R.string.msg_supprimer_donnee_messages_params_compte : R.string.msg_supprimer_email),
                        mapBtns,
                        mapFunctions,
                        false,
                        false);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no dialog is tracked, so callbacks can call it unconditionally before
     * showing their own dialog.
     */
    private void maskMessage() {
        if (msgShow != null) {
            GestionMessage.forceDismiss(msgShow);
            msgShow = null;
            FullScreenMainActivity.activeFullSrceen(true);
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
     * Acts only on ACTION_DOWN and consumes it; any other action returns false and is not
     * consumed.
     */
    private class BtnTouchAddEmail implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // A real existing account (non-zero id, not demo, not temporary) must confirm
                    // the addition first; any other account goes straight to startAddEmail.
                    if (mi.getAccountCurrent().getIdAccount() != 0 && !mi.getAccountCurrent().isMailDemo() && !mi.getAccountCurrent().isMailTemp()) {
                        prepareMsgValidAdd();
                    } else {
                        startAddEmail();
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsEmailList.BtnTouchAddEmail.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }

        /**
         * Yes leads to startAddEmail. Cancel leads to prepareMsgDeleteAccount, so cancelling
         * offers to remove the current account instead of just closing.
         */
        private void prepareMsgValidAdd() {
            Map<Integer, Integer> mapBtns = new HashMap<Integer, Integer>();
            Map<Integer, GestionMessage.Function> mapFunctions = new HashMap<>();
            mapBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
            mapBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_CANCEL);

            mapFunctions.put(R.string.BTN_POS_RIGHT, new ValidAdd());
            mapFunctions.put(R.string.BTN_POS_LEFT, new CancelAdd());

            msgShow = mi.showMessage(null,
                    mi.getFormatString(mi.getStringFromId(R.string.msg_validAdd_email), mi.getAccountCurrent().getNameShow()),
                    mapBtns, mapFunctions, false, false);
        }

        private class ValidAdd implements GestionMessage.Function {

            @Override
            public void runFunction() {
                startAddEmail();
            }
        }

        private class CancelAdd implements GestionMessage.Function {

            @Override
            public void runFunction() {
                prepareMsgDeleteAccount();
            }
        }

        /**
         * Only Yes has an action, ValideRemoveBeforeAdd; No only closes the dialog.
         */
        private void prepareMsgDeleteAccount() {
            Map<Integer, Integer> mapBtns = new HashMap<Integer, Integer>();
            Map<Integer, GestionMessage.Function> mapFunctions = new HashMap<>();
            mapBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
            mapBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

            mapFunctions.put(R.string.BTN_POS_RIGHT, new ValideRemoveBeforeAdd());

            msgShow = mi.showMessage(null,
                    mi.getFormatString(mi.getStringFromId(R.string.msg_remove_email_before_add), mi.getAccountCurrent().getNameShow()),
                    mapBtns, mapFunctions, false, false);
        }

        private class ValideRemoveBeforeAdd implements GestionMessage.Function {

            @Override
            public void runFunction() {
                // btnSup true picks the message-data text and makes actionBtnYes remove the whole
                // current account. actionAdd true lets onFinish reopen the parameters setup once
                // the id is 0.
                afficherMessages(StructFacilotab.TRemoveMode.trmDataMailSystemCompte, mi.getAccountCurrent(), true, true);
            }
        }

        private void startAddEmail() {
            try {
                // An empty email or a demo account counts as new and opens the initial parameters
                // at the language step, with full access and no back button. A temporary account
                // opens account creation at type selection; any other account opens associate
                // creation at the wifi check.
                boolean isNewAccount = mi.getAccountCurrent().getEmail().length() == 0 || mi.getAccountCurrent().isMailDemo();

                mi.setCanClick(true);

                if (isNewAccount) {
                    mi.showView(ManagerInterface.TShowView.tsvParameters,
                            new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipLanguage, true),
                            new DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                            new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                } else if (mi.getAccountCurrent().isMailTemp()) {
                    mi.showView(ManagerInterface.TShowView.tsvComptes,
                            new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte, ViewComptes.TAddCompteOrder.tacSelectTypeAccount, true, true)
                    );
                } else {
                    mi.showView(ManagerInterface.TShowView.tsvComptes,
                            new DatasView(ViewComptes.TCompteMode.tcmAddAccountAssociate, ViewComptes.TAddCompteOrder.tacControleWifi, true)
                    );
                }
            } catch (Exception e) {
                GestionLog.logError("Error ViewParamsEmailList.BtnTouchAddEmail.startAddEmail: " + e.getMessage());
            }
        }
    }

    /**
     * Rebuilds the list with a stricter rule than prepareActionView: a temporary account
     * contributes nothing, not even associates. So a temporary account with one associate shows
     * the button, but a tap only hides it.
     */
    private class BtnTouchDeleteEmail implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    List<StructAccountMail> lst = new ArrayList<StructAccountMail>();
                    if (mi.getAccountCurrent().getEmail().length() > 0 && !mi.getAccountCurrent().isMailDemo() && !mi.getAccountCurrent().isMailTemp()) {
                        if (mi.getAccountCurrent().getIsValidAccount()) {
                            lst.add(mi.getAccountCurrent());
                        }
                        lst.addAll(mi.getAccountCurrent().getListAssociate());
                    }

                    if (lst.size() == 1) {
                        // Removes all data of the current account but does not start a new account
                        // afterwards.
                        afficherMessages(StructFacilotab.TRemoveMode.trmDataMailSystemCompte, lst.get(0), true, false);
                    } else {
                        btn_delete_email.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParamsEmailList.BtnTouchDeleteEmail.onTouch: " + e.getMessage());
                }

                return true;
            }
            return false;
        }
    }

    /**
     * Holds the dialog's choice so the removal can start later, when the right button runs.
     */
    private class actionBtnYes implements GestionMessage.Function {
        private StructFacilotab.TRemoveMode tRemovemode;
        private StructAccountMail account;
        private boolean removeAllEmail;
        private boolean startNewAccount;

        public actionBtnYes(StructFacilotab.TRemoveMode m, StructAccountMail sma, boolean removeAllEmail, boolean newAccountAfterRemove) {
            this.tRemovemode = m;
            account = sma;
            this.removeAllEmail = removeAllEmail;
            startNewAccount = newAccountAfterRemove;
        }

        @Override
        public void runFunction() {

            // With removeAllEmail, the current account is removed through the overload with the
            // extra true flag. Otherwise the given account is removed for mail-system mode and the
            // current account for any other mode.
            if (removeAllEmail) {
                mi.getFacilotab().removeAccount(mi.getAccountCurrent(), tRemovemode, new OnRemoveDatasState(account, startNewAccount), true);
            } else {
                mi.getFacilotab().removeAccount(tRemovemode == StructFacilotab.TRemoveMode.trmDataMailSystemCompte ? account : mi.getAccountCurrent(), tRemovemode, new OnRemoveDatasState(account, startNewAccount));
            }
        }
    }

    /**
     * On start it shows a progress dialog, on error an OK dialog. On success it may ask a
     * follow-up question, then either reopens the setup or reloads the list. When succes is false,
     * onFinish does nothing.
     */
    private class OnRemoveDatasState implements StructFacilotab.OnRemove {
        private StructAccountMail account;
        private boolean startNewAccount;

        public OnRemoveDatasState(StructAccountMail vsma, boolean newAccountAfterRemove) {
            account = vsma;
            startNewAccount = newAccountAfterRemove;
        }

        @Override
        public void onStart() {
            maskMessage();
            msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_donnee), null, null, true, true);
        }

        @Override
        public void onError() {
            maskMessage();

            Map<Integer, Integer> mapBtns = new HashMap<Integer, Integer>();
            mapBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
            msgShow = mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_donnee_invalid), mapBtns, null, false, false);
        }

        @Override
        public void onFinish(StructFacilotab.TRemoveMode trm, boolean succes) {
            if (succes) {
                try {
                    maskMessage();
                    // After mail-system data is removed, if personal data still exists and no
                    // associates remain, a second question follows. Its btnSup is false, so its
                    // yes removes only that mode's data.
                    if (trm == StructFacilotab.TRemoveMode.trmDataMailSystemCompte &&
                            mi.getFacilotab().existDataPersoCompte(mi.getAccountCurrent()) &&
                            mi.getAccountCurrent().getListAssociate().size() == 0) {
                        afficherMessages(StructFacilotab.TRemoveMode.trmDataPersoCompte, account, false, startNewAccount);
                    }
                    // Both steps can run: the follow-up dialog from above and then this view
                    // change. An id of 0 with startNewAccount repeats startAddEmail's new-account
                    // setup; otherwise the list is reloaded from the updated account.
                    if (mi.getAccountCurrent().getIdAccount() == 0 && startNewAccount == true) {
                        mi.showView(ManagerInterface.TShowView.tsvParameters,
                                new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipLanguage, true),
                                new DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll, true),
                                new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                    } else {
                        prepareActionView();
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewComptes.OnRemoveDatasState.onFinish: " + e.getMessage());
                }
            }
        }
    }
}
