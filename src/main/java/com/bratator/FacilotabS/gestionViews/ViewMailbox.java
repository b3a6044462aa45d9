/*
 * Runs the mailbox screen. It binds the layout's widgets once, then refreshes them each time the
 * screen is shown, moving between the inbox, an unseen-only inbox view and the sent folder, and
 * between single and multiple selection. prepareInteraction must run first, because it builds the
 * adapter, the GestionList pager and the Handler that prepareActionView, setDataView and every
 * touch listener use. A self-rescheduling Runnable polls two marker files on disk and puts sending
 * or receiving progress into the title. Deleting messages and marking them all seen go through
 * confirmation dialogs, and their callbacks clear the selection or refresh the list and title.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructInfosSynchros;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.ThreadRemoveMsgs;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewMailbox implements InterfaceViews {

    /**
     * Polling period in milliseconds for rCheckSendingMsg, so the two marker files are rechecked
     * about twice a second while polling is on.
     */
    private static final int TIME_CHECK_SEND_MSG = 500;

    /**
     * Separate click-lock key for the other-actions button: mi.canClick and mi.setCanClick take it
     * so this button is gated apart from the default lock used by the remove-messages and show-all
     * buttons.
     */
    private static final String KEY_CLICK_ACTIONS = "KEY_CLICK_ACTIONS";

    /**
     * Requests accepted by setDataView: tdvShowMailbox carries a TShowMailBox as its first datum,
     * tdvGoToFirst asks for the first page on the next display, and tdvEndLoadMail reports that a
     * mail fetch has ended.
     */
    public enum TDatasView { tdvShowMailbox, tdvGoToFirst, tdvEndLoadMail }

    /**
     * Which list is shown; tsmbReceivedUnseen is the inbox filtered by cam.setOnlyUnseen, and
     * wherever a folder name is chosen it is treated like tsmbReceived.
     */
    public enum TShowMailBox { tsmbReceived, tsmbSended, tsmbReceivedUnseen }

    private ManagerInterface mi = null;

    private View viewMailbox = null;

    /**
     * Pager joining the list view, the two pairs of up/down buttons and the page label to the
     * adapter; GoToFirst and gestionBtnUpDown are the only calls made on it here.
     */
    private GestionList<StructInfoMessage> gl;

    private LinearLayout ll_welcome = null;
    private LinearLayout ll_content_list = null;
    private LinearLayout ll_btns_nav = null;
    private RelativeLayout ll_other_actions = null;

    private Button btn_writemessage = null;
    private Button btn_resume_msg = null;
    private Button btn_message_sended = null;
    private Button btn_remove_msgs = null;
    private Button btn_show_all_messages = null;
    private Button btn_other_actions = null;
    private Button btn_show_only_unseen = null;
    private Button btn_set_all_seen = null;
    private ListView lv_itemmailbox = null;

    private TextView tv_erreur_imap = null;
    private TextView tv_erreur_smtp = null;
    private ProgressBar pb_sending_msg = null;

    private TextView tv_title_message = null;
    private TextView tv_page_message = null;
    private TextView tv_info_no_mail = null;

    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private ImageButton ib_up2 = null;
    private ImageButton ib_down2 = null;

    /**
     * Adapter for the selected folder; it keeps the current selection and reports load results and
     * item touches back through OnLoadMail.
     */
    private CustomArrayAdapterMailbox cam;

    /**
     * Last seen existence of fSending; the poller compares it with the file so the title is
     * rebuilt only when the state changes.
     */
    private boolean sendingMsg = false;
    /**
     * Last seen existence of fReceiving; the poller checks it only on ticks where the sending
     * state did not change.
     */
    private boolean receivingMsg = false;
    /**
     * Keeps rCheckSendingMsg rescheduling itself; prepareActionView sets it and the handlers that
     * leave for another view clear it, which ends the chain after its current run.
     */
    private boolean sendingMsgRefresh = false;
    /**
     * Read only by prepareActionView to show or hide the IMAP and SMTP error labels.
     */
    private boolean showMsgErrorImap = false;
    private boolean showMsgErrorSmtp = false;
    /**
     * Requests a restart on the first page at the next full prepareActionView: set on an account
     * change, by tdvGoToFirst in single mode, after an empty load, and by processShowAllMessages.
     */
    private boolean needGoToFirst = false;
    /**
     * True while a list fetch is expected to be running; tdvEndLoadMail clears it, and it chooses
     * between the "loading" and the "no mail" wording.
     */
    private boolean currentGetMail = false;
    /**
     * Set by tdvEndLoadMail so that the next prepareActionView skips its refresh while multiple
     * selection is active and the user's ticks survive; that call always clears it again.
     */
    private boolean isRefreshEndLoadMail = false;

    private TShowMailBox typeFolder = TShowMailBox.tsmbReceived;
    /**
     * Selection mode, mirrored into cam; tsMultiple is entered from the remove-messages button and
     * reuses several buttons for bulk deletion.
     */
    private InterfaceCustomArrayAdapter.TypeSelection typeSelectionCurrent = InterfaceCustomArrayAdapter.TypeSelection.tsUnique;

    private Handler handler = null;

    /**
     * Marker files receiving.txt and sending.txt in the default storage folder; while one exists
     * the title shows a transfer in progress with a progress bar.
     */
    private File fReceiving;
    private File fSending;

    /**
     * Account last displayed; its email is compared with the current account to detect a switch,
     * and it serves the draft check and message deletion.
     */
    private StructAccount accountShow = null;

    /**
     * Poll tick: at most one of the two states is updated per run, so if sending and receiving
     * change together the receiving change shows one period later (500 ms). The Runnable reposts
     * itself only while sendingMsgRefresh is true.
     */
    private Runnable rCheckSendingMsg = new Runnable() {
        @Override
        public void run() {
            if(sendingMsg != fSending.exists()) {
                sendingMsg = fSending.exists();
                refreshInfoSending();
            }
            else if(receivingMsg != fReceiving.exists()) {
                receivingMsg = fReceiving.exists();
                refreshInfoSending();
            }
            if(sendingMsgRefresh) handler.postDelayed(rCheckSendingMsg, TIME_CHECK_SEND_MSG);
        }
    };

    /**
     * Becomes true only when prepareInteraction reaches its end without an exception; until then
     * onChangeInterfaceParams does nothing.
     */
    private boolean interactionLoaded = false;

    public ViewMailbox(ManagerInterface _mi)
    {
        mi = _mi;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    /**
     * Looks up every widget, attaches the touch listeners, builds the adapter on an empty list in
     * single mode plus the pager, Handler and marker files, then applies partner colours. Any
     * exception is logged and interactionLoaded stays false, and that flag is what is returned, so
     * callers can detect a failed setup.
     */
    @Override
    public boolean prepareInteraction() {

        try{

            viewMailbox = mi.getView(ManagerInterface.TShowView.tsvMailbox);

            ll_content_list = viewMailbox.findViewById(R.id.ll_content_list);
            ll_btns_nav = viewMailbox.findViewById(R.id.ll_btns_nav);
            ll_other_actions = viewMailbox.findViewById(R.id.ll_other_actions);

            ll_welcome = viewMailbox.findViewById(R.id.ll_welcome);
            ll_welcome.setOnTouchListener(new BtnTouchAccueil());
            // Accessibility label built from a prefix format string and the home label, for the
            // touch area that returns home.
            ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt), mi.getStringFromId(R.string.accueil)));

            lv_itemmailbox = viewMailbox.findViewById(R.id.lv_itemmailbox);

            btn_writemessage = viewMailbox.findViewById(R.id.btn_writemessage);
            btn_resume_msg = viewMailbox.findViewById(R.id.btn_resume_msg);
            btn_message_sended = viewMailbox.findViewById(R.id.btn_message_sended);
            btn_remove_msgs = viewMailbox.findViewById(R.id.btn_remove_msgs);
            btn_show_all_messages = viewMailbox.findViewById(R.id.btn_show_all_messages);
            btn_show_only_unseen = viewMailbox.findViewById(R.id.btn_show_only_unseen);
            btn_set_all_seen = viewMailbox.findViewById(R.id.btn_set_all_seen);
            btn_other_actions = viewMailbox.findViewById(R.id.btn_other_actions);

            tv_erreur_imap = viewMailbox.findViewById(R.id.tv_erreur_imap);
            tv_erreur_smtp = viewMailbox.findViewById(R.id.tv_erreur_smtp);

            tv_title_message = viewMailbox.findViewById(R.id.tv_title_message);
            tv_page_message = viewMailbox.findViewById(R.id.tv_page_message);

            tv_info_no_mail = viewMailbox.findViewById(R.id.tv_info_no_mail);

            ib_up = viewMailbox.findViewById(R.id.ib_up);
            ib_down = viewMailbox.findViewById(R.id.ib_down);
            ib_up2 = viewMailbox.findViewById(R.id.ib_up2);
            ib_down2 = viewMailbox.findViewById(R.id.ib_down2);

            pb_sending_msg = viewMailbox.findViewById(R.id.pb_sending_msg);

            btn_writemessage.setOnTouchListener(new BtnTouchWriteMessage());
            btn_resume_msg.setOnTouchListener(new BtnTouchResumeMessage());
            btn_message_sended.setOnTouchListener(new BtnTouchSwitchFolder());
            btn_remove_msgs.setOnTouchListener(new BtnTouchRemoveMsgs());
            btn_show_all_messages.setOnTouchListener(new BtnTouchShowAll());
            btn_show_only_unseen.setOnTouchListener(new BtnTouchShowOnlyUnseen());
            btn_set_all_seen.setOnTouchListener(new BtnTouchSetAllSeen());
            btn_other_actions.setOnTouchListener(new BtnTouchOtherAction());

            // Puts the extra-actions panel into its hidden state if the layout shows it; if it is
            // already hidden this call changes nothing.
            prepareOtherActions(false);

            // The adapter starts empty; messages arrive once a folder is selected and the pager
            // moves to a page.
            ArrayList<StructInfoMessage> al_item = new ArrayList<>();

            cam = new CustomArrayAdapterMailbox(
                    mi.getContextInterface(),
                    R.layout.item_mailbox,
                    al_item,
                    mi,
                    new OnLoadMail()) ;

            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsUnique);
            typeSelectionCurrent = InterfaceCustomArrayAdapter.TypeSelection.tsUnique;

            gl = new GestionList<>(
                    mi.getActivityMain(),
                    lv_itemmailbox,
                    null,
                    ib_up, ib_down,
                    tv_page_message,
                    cam,
                    mi,
                    ib_up2, ib_down2);

            // new Handler() binds to the Looper of the calling thread, so this must run on the UI
            // thread: deletion progress callbacks and the poller post their UI work here.
            handler = new Handler();

            fSending = ManageDisk.getFile(mi.getContextInterface(), "sending.txt", null, ManageDisk.TFolder.tfDefault);
            fReceiving = ManageDisk.getFile(mi.getContextInterface(), "receiving.txt", null, ManageDisk.TFolder.tfDefault);

            // Set before onChangeInterfaceParams because that method returns at once while the
            // flag is false.
            interactionLoaded = true;

            onChangeInterfaceParams();
        }
        catch (Exception e){
            GestionLog.logError("Error ViewMailbox.prepareInteraction : " + e.getMessage());
        }

        return  interactionLoaded;
    }

    /**
     * Rebuilds the screen for the current account and folder each time it is shown. The whole body
     * is skipped only right after tdvEndLoadMail while in multiple selection, so a finished
     * background fetch does not reload the list under the user's ticks. Returns true unless an
     * exception was logged.
     */
    @Override
    public boolean prepareActionView() {

        boolean ret = false;

        try{

            if(!isRefreshEndLoadMail || typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {

                preparePositionBtnNavigation();

                // A null accountShow (first display) or a different email (account switch) forces
                // a return to the first page below.
                if(accountShow == null
                        || !accountShow.getEmail().equals(mi.getAccountCurrent().getEmail())) needGoToFirst = true;

                // The remove-messages button is offered only to users whose personal level is
                // above 1; for example level 2 sees it and level 1 does not.
                btn_remove_msgs.setVisibility(mi.getAccountCurrent().getParams().getParamsPerso().getLevel() > 1 ? View.VISIBLE : View.GONE);

                accountShow = mi.getAccountCurrent();

                // Re-enables polling; the Runnable itself is posted at the end of this block.
                sendingMsgRefresh = true;

                cam.setOnlyUnseen(typeFolder == TShowMailBox.tsmbReceivedUnseen);

                btn_other_actions.setVisibility(View.VISIBLE);
                // In the unseen-only view this button becomes a direct "set all seen" command with
                // no icon and symmetric padding; otherwise it shows the dots icon with a 2 dp
                // start padding and opens the extra-actions panel.
                btn_other_actions.setText(typeFolder == TShowMailBox.tsmbReceivedUnseen ? R.string.btn_set_all_seen : R.string.btn_other_actions);
                btn_other_actions.setCompoundDrawablesWithIntrinsicBounds(typeFolder == TShowMailBox.tsmbReceivedUnseen ? 0 : R.drawable.ic_vertical_dots_small, 0, 0, 0);
                btn_other_actions.setPaddingRelative(
                        typeFolder == TShowMailBox.tsmbReceivedUnseen ? btn_other_actions.getPaddingEnd() : ManagerInterface.getDimensionFromDp(2, mi.getActivityMain()),
                        btn_other_actions.getPaddingTop(),
                        btn_other_actions.getPaddingEnd(),
                        btn_other_actions.getPaddingBottom());

                boolean goFirst = false;

                // Both inbox variants select the inbox folder and show the unseen buttons;
                // refreshInfoSending later hides those buttons again unless the plain inbox has
                // unseen mail.
                if(typeFolder == TShowMailBox.tsmbReceived
                        || typeFolder == TShowMailBox.tsmbReceivedUnseen){
                    // goFirst takes the boolean returned by setFolderSelect; when it is true
                    // neither GoToFirst nor refreshCurrent is called below.
                    goFirst = cam.setFolderSelect(mi.getAccountCurrent().getFolderInboxName());
                    btn_set_all_seen.setVisibility(View.VISIBLE);
                    btn_show_only_unseen.setVisibility(View.VISIBLE);
                }
                else {
                    goFirst = cam.setFolderSelect(mi.getAccountCurrent().getFolderOutboxName());
                    btn_set_all_seen.setVisibility(View.GONE);
                    btn_show_only_unseen.setVisibility(View.GONE);
                }

                btn_show_all_messages.setVisibility(typeFolder == TShowMailBox.tsmbReceivedUnseen ? View.VISIBLE : View.GONE);

                // Before jumping to the first page, marks a fetch as running and brings the list
                // back in place of the no-mail text, so an earlier empty state does not hide the
                // new results.
                if(needGoToFirst)
                {
                    currentGetMail = true;
                    tv_info_no_mail.setVisibility(View.GONE);
                    ll_content_list.setVisibility(View.VISIBLE);

                    if(!goFirst) gl.GoToFirst();

                    needGoToFirst = false;
                }
                else if(!goFirst) cam.refreshCurrent();

                // The resume-draft button appears only when this account's draft file exists on
                // disk.
                File fileDraft = new File(accountShow.getPathDraftFile());
                btn_resume_msg.setVisibility(fileDraft.exists() ? View.VISIBLE : View.GONE);
                
                gl.gestionBtnUpDown();

                tv_erreur_imap.setVisibility(showMsgErrorImap ? View.VISIBLE : View.GONE);
                tv_erreur_smtp.setVisibility(showMsgErrorSmtp ? View.VISIBLE : View.GONE);

                // Only the sending state is synced here; the receiving state is left for the
                // poller to update.
                if(sendingMsg != fSending.exists()) sendingMsg = fSending.exists();

                refreshInfoSending();

                // Starts a poll chain that reposts itself until sendingMsgRefresh becomes false.
                handler.postDelayed(rCheckSendingMsg, TIME_CHECK_SEND_MSG);
            }

            // Cleared whether or not the body ran, so only the first display after tdvEndLoadMail
            // is affected.
            isRefreshEndLoadMail = false;

            ret = true;
        }
        catch (Exception e){
            GestionLog.logError("Error ViewMailbox.prepareActionView: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Handles each DatasView in order. valid is reset to false for each item and the loop stops at
     * the first item not accepted, whose result is returned; items of another enum type are
     * rejected. A null or empty array returns true without changing anything.
     */
    @Override
    public boolean setDataView(DatasView... _datas) {

        boolean valid = true;

        try{

            if(_datas != null && _datas.length > 0)
            {
                for(DatasView dv : _datas)
                {
                    valid = false;

                    if(dv.getTypeDatas() instanceof TDatasView){

                        switch ((TDatasView) dv.getTypeDatas())
                        {
                            case tdvShowMailbox:

                                Object[] datas = dv.getDatas();
                                if(datas != null && datas.length > 0){
                                    if(datas[0] instanceof TShowMailBox)
                                    {
                                        typeFolder = (TShowMailBox) datas[0];
                                        // A new folder while multiple selection is active switches
                                        // back to single selection, which also clears the
                                        // selection and goes to the first page.
                                        if(typeSelectionCurrent != InterfaceCustomArrayAdapter.TypeSelection.tsUnique) switchSelectionCurrent();
                                        valid = true;
                                    }
                                }

                                break;

                            case tdvGoToFirst:

                                // In multiple selection the reset request is ignored but still
                                // counts as accepted, so the user's ticks are kept.
                                if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) needGoToFirst = true;

                                valid = true;
                                break;

                            case tdvEndLoadMail:

                                // The fetch is over, so later texts use the "empty" wording; the
                                // no-mail text is updated at once only if this screen is visible.
                                currentGetMail = false;
                                isRefreshEndLoadMail = true;

                                if(mi.getCurrentView() == ManagerInterface.TShowView.tsvMailbox) {
                                    setValidTextMsgNoMail();
                                }

                                break;
                        }
                    }

                    if(!valid) break;
                }
            }
        }
        catch (Exception e){
            valid = false;
            GestionLog.logError("Error ViewMailbox.setDataView : " + e.getMessage());
        }

        return valid;
    }

    @Override
    public void hideView() {
        // Leaving the screen always closes the extra-actions panel so it is not open on return.
        prepareOtherActions(false);
    }

    /**
     * Reapplies the fixed labels after a language change; the title, the folder-switch label and
     * the other-actions label are set again by refreshInfoSending and prepareActionView.
     */
    @Override
    public void onChangeLanguage() {

        try {

            TextView tv_welcome = ll_welcome.findViewById(R.id.tv_welcome);

            tv_welcome.setText(R.string.accueil);
            btn_resume_msg.setText(R.string.txt_btn_resume_msg);
            btn_remove_msgs.setText(mi.getStringFromId(R.string.txt_btn_remove_msgs));
            btn_writemessage.setText(mi.getStringFromId(R.string.write_a_message));
            btn_show_all_messages.setText(R.string.btn_watch_all_messages);
        }
        catch (Exception e){
            GestionLog.logError("Error ViewMailbox.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {

        if(!hasInteractionLoaded()) return;

        prepareInterfaceStyle();
    }

    /**
     * When the partner defines a menu colour, recolours the background_menu layer of ll_top. The
     * casts require that background to be a LayerDrawable whose layer is a GradientDrawable;
     * otherwise the exception is logged and the style stays unchanged.
     */
    private void prepareInterfaceStyle()
    {
        try {

            StructPartner partner = mi.getFacilotab().getPartner();

            if(partner != null
                    && partner.getListParamsInterface() != null) {
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {

                    LinearLayout ll_menu = viewMailbox.findViewById(R.id.ll_top);

                    ((GradientDrawable) ((LayerDrawable) ll_menu.getBackground()).findDrawableByLayerId(R.id.background_menu)).setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
                }
            }
        }
        catch (Exception e){
            GestionLog.logError("Error ViewMailbox.prepareInterfaceStyle : " + e.getMessage());
        }
    }

    /**
     * Places the navigation column inside ll_content_list according to the user's scrollbar side:
     * index 1 puts it after the list and index 0 before it, and on the left side the arrow icons
     * are mirrored with scaleX -1. The column is removed first because addView throws when the
     * child already has a parent.
     */
    private void preparePositionBtnNavigation()
    {
        ll_content_list.removeView(ll_btns_nav);

        if(mi.getAccountCurrent().getParams().getParamsPerso().isRightVertScrollbar())
        {
            ll_content_list.addView(ll_btns_nav, 1);
            ib_down.setScaleX(1);
            ib_down2.setScaleX(1);
            ib_up.setScaleX(1);
            ib_up2.setScaleX(1);
        }
        else{
            ll_content_list.addView(ll_btns_nav, 0);
            ib_down.setScaleX(-1);
            ib_down2.setScaleX(-1);
            ib_up.setScaleX(-1);
            ib_up2.setScaleX(-1);
        }
    }

    /**
     * Rebuilds the title and related widgets from the current account and folder. The title size
     * is the smaller of the user's text size and the layout limit times the size coefficient; for
     * example text size 30 and limit times coefficient 24 give 24 dip. Title priority is sending,
     * then receiving, then the folder summary.
     */
    private void refreshInfoSending(){

        tv_title_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), (mi.getContextInterface().getResources().getInteger(R.integer.TEXT_LIMIT_SIZE_MAILBOX_TITRE) * mi.getSizeTextCoef())));
        int nbMsgUnseen = mi.getAccountCurrent().getNbMsgUnseen();
        // The unseen buttons show only in the plain inbox with at least one unseen message; this
        // overrides the visibility set earlier in prepareActionView.
        if(nbMsgUnseen > 0 && typeFolder == TShowMailBox.tsmbReceived){
            btn_show_only_unseen.setVisibility(View.VISIBLE);
            btn_set_all_seen.setVisibility(View.VISIBLE);
        }
        else{
            btn_show_only_unseen.setVisibility(View.GONE);
            btn_set_all_seen.setVisibility(View.GONE);
        }

        // A negative wallpaper type selects the photo-style backgrounds for the title and page
        // labels, any other value the classic ones.
        if(mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
            tv_title_message.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_photo));
            tv_page_message.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_photo));
        }
        else {
            tv_title_message.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_classic));
            tv_page_message.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_classic));
        }

        // The folder-switch button names the other folder, and it is relabelled only in single
        // selection mode.
        if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {
            btn_message_sended.setText(mi.getStringFromId(typeFolder == TShowMailBox.tsmbReceived || typeFolder == TShowMailBox.tsmbReceivedUnseen ? R.string.title_message_sended : R.string.title_message_received));
        }

        if(sendingMsg) {
            if(typeFolder == TShowMailBox.tsmbReceived || typeFolder == TShowMailBox.tsmbReceivedUnseen)
                tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_info) , mi.getStringFromId(R.string.list_messages_received), mi.getStringFromId(R.string.message_sending))));
            else
                tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_info) , mi.getStringFromId(R.string.list_messages_sended), mi.getStringFromId(R.string.message_sending))));
            pb_sending_msg.setVisibility(View.VISIBLE);
        }
        else if(receivingMsg){
            if(typeFolder == TShowMailBox.tsmbReceived || typeFolder == TShowMailBox.tsmbReceivedUnseen)
                tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_info) , mi.getStringFromId(R.string.list_messages_received), mi.getStringFromId(R.string.message_recovery))));
            else
                tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_info) , mi.getStringFromId(R.string.list_messages_sended), mi.getStringFromId(R.string.message_recovery))));
            pb_sending_msg.setVisibility(View.VISIBLE);
        }
        else{

            // A dateMails of 0 means no mail synchro is recorded, so the summary below leaves out
            // the date.
            StructInfosSynchros infosSynchros = mi.getAccountCurrent().getInfosSynchro(true);

            // Show the synchro date when the last mail synchro is older than 3 minutes
            boolean isSynchroInfosMail = infosSynchros.getDateMails() > 0 && (GestionDate.getTimeToday() - infosSynchros.getDateMails()) > (GestionDate.NB_MILLISECONDE_PER_MINUTE * 3L);

            if(typeFolder == TShowMailBox.tsmbReceived
                    || typeFolder == TShowMailBox.tsmbReceivedUnseen){

                // Unseen count wording: above 1 uses the plural format with the count (3 gives
                // messages_unseens with 3), exactly 1 uses the singular, and 0 uses
                // any_message_unseen.
                if(nbMsgUnseen > 1) {
                    tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_info)
                            , (isSynchroInfosMail ? mi.getFormatString(mi.getStringFromId(R.string.list_messages_received_synchro), getDateShow(infosSynchros.getDateMails())) : mi.getStringFromId(R.string.list_messages_received))
                            , mi.getFormatString(mi.getStringFromId(R.string.messages_unseens), nbMsgUnseen))));
                }
                else if(nbMsgUnseen == 1){
                    tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_info)
                            , (isSynchroInfosMail ? mi.getFormatString(mi.getStringFromId(R.string.list_messages_received_synchro), getDateShow(infosSynchros.getDateMails())) : mi.getStringFromId(R.string.list_messages_received))
                            , mi.getFormatString(mi.getStringFromId(R.string.messages_unseen), nbMsgUnseen))));
                }
                else{
                    tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_info)
                            , (isSynchroInfosMail ? mi.getFormatString(mi.getStringFromId(R.string.list_messages_received_synchro), getDateShow(infosSynchros.getDateMails())) : mi.getStringFromId(R.string.list_messages_received))
                            , mi.getStringFromId(R.string.any_message_unseen))));
                }
            }
            else {
                // Sent folder: while a fetch is marked running and the no-mail text is hidden, the
                // info template is used with no_messages_sended; otherwise the plain sent-list
                // template is used.
                if(currentGetMail && tv_info_no_mail.getVisibility() == View.GONE)
                    tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_info) , mi.getStringFromId(R.string.list_messages_sended), mi.getStringFromId(R.string.no_messages_sended))));
                else
                    tv_title_message.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_html_list_of_message_sended), mi.getStringFromId(R.string.list_messages_sended))));
            }
            // No transfer in progress, so the progress bar is hidden.
            pb_sending_msg.setVisibility(View.GONE);

            // Text changes can change the available height, so OnUpdateSizeItems recomputes how
            // many rows fit after the next layout pass; each call adds a new one-shot listener.
            lv_itemmailbox.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
        }
    }

    /**
     * Formats a synchro time for the title: today gives the time alone in lower case, any other
     * day fills date_of_message with the day and the lower-cased time.
     */
    private String getDateShow(long _dateShow)
    {
        String ret;

        if(GestionDate.isToday(_dateShow))
            ret = GestionDate.getDateFormat(_dateShow, mi.getActivityMain().getString(R.string.format_time_show_default)).toLowerCase();
        else ret = mi.getFormatString(mi.getStringFromId(R.string.date_of_message).toLowerCase()
                , GestionDate.getDateFormat(_dateShow, GestionDate.FORMAT_DATE_DAY_SHOW)
                , GestionDate.getDateFormat(_dateShow, mi.getActivityMain().getString(R.string.format_time_show_default)).toLowerCase());

        return ret;
    }

    /**
     * Opens or closes the extra-actions panel and sets the matching button label. It acts only
     * when the requested state differs from the current one, so a repeated call leaves the button
     * text untouched.
     */
    private void prepareOtherActions(boolean _show)
    {
        if(ll_other_actions.getVisibility() == View.VISIBLE
                && !_show)
        {
            ll_other_actions.setVisibility(View.GONE);
            btn_other_actions.setText(R.string.btn_other_actions);
        }
        else if(ll_other_actions.getVisibility() != View.VISIBLE
                && _show)
        {
            ll_other_actions.setVisibility(View.VISIBLE);
            btn_other_actions.setText(R.string.txt_btn_back);
        }
    }

    /**
     * Asks for confirmation with Yes on the left and No on the right; only the left button carries
     * a function, FValidSetAllSeen.
     */
    private void requestSetAllMsgSeen()
    {
        HashMap<Integer, Integer> btnsLabel = new HashMap<>();

        btnsLabel.put(R.string.BTN_POS_LEFT, R.string.BTN_YES);
        btnsLabel.put(R.string.BTN_POS_RIGHT, R.string.BTN_NO);

        HashMap<Integer, GestionMessage.Function> functions = new HashMap<>();

        functions.put(R.string.BTN_POS_LEFT, new FValidSetAllSeen());

        mi.showMessage(null,
                mi.getStringFromId(R.string.txt_set_all_seen_message),
                btnsLabel,
                functions,
                false,
                false);
    }

    /**
     * Starts marking every inbox message seen through EventSetAllSeenMessages; the screen is
     * refreshed now and again when that listener's onFinish runs.
     */
    private void actionSetAllMsgSeen()
    {
        mi.getAccountCurrent().setSeenAllMessages(mi.getAccountCurrent().getFolderInboxName(), new EventSetAllSeenMessages());

        prepareActionView();
    }

    /**
     * The write-message button doubles as "select all on this page" in multiple mode. For example,
     * if the page shows five messages and all five are selected, it offers to uncheck them; if one
     * is missing, it offers to check all.
     */
    private void updateInfosAllSelected()
    {
        boolean containsAll = cam.getItemSelected().containsAll(cam.getListShow());

        btn_writemessage.setText(mi.getStringFromId(containsAll ? R.string.txt_btn_uncheck_all_msg_page : R.string.txt_btn_check_all_msg_page));
    }

    /**
     * Toggles between single and multiple selection and relabels the buttons for that mode. Both
     * directions clear the adapter's selection, push the new mode into it and return to the first
     * page. Leaving multiple mode shows the draft button again only if the draft file exists.
     */
    private void switchSelectionCurrent()
    {
        if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique)
        {
            typeSelectionCurrent = InterfaceCustomArrayAdapter.TypeSelection.tsMultiple;

            btn_remove_msgs.setText(mi.getStringFromId(R.string.txt_btn_back));
            btn_other_actions.setVisibility(View.VISIBLE);
            btn_other_actions.setText(mi.getStringFromId(R.string.txt_btn_remove_msgs_selected));

            updateInfosAllSelected();

            btn_resume_msg.setVisibility(View.GONE);
        }
        else {
            typeSelectionCurrent = InterfaceCustomArrayAdapter.TypeSelection.tsUnique;

            btn_remove_msgs.setText(mi.getStringFromId(R.string.txt_btn_remove_msgs));
            btn_other_actions.setVisibility(View.VISIBLE);
            btn_other_actions.setText(typeFolder == TShowMailBox.tsmbReceivedUnseen ? R.string.btn_set_all_seen : R.string.btn_other_actions);
            btn_writemessage.setText(mi.getStringFromId(R.string.write_a_message));

            File fileDraft = new File(accountShow.getPathDraftFile());
            btn_resume_msg.setVisibility(fileDraft.exists() ? View.VISIBLE : View.GONE);
        }

        cam.setItemSelected(null, false);
        cam.setTypeSelection(typeSelectionCurrent);

        gl.GoToFirst();
    }

    private void setSelectionCurrent(InterfaceCustomArrayAdapter.TypeSelection _typeSelection)
    {
        // Switches only when the requested mode differs from the current one, since
        // switchSelectionCurrent toggles unconditionally.
        if(_typeSelection != typeSelectionCurrent) switchSelectionCurrent();
    }
    
    /**
     * Leaves the unseen-only view for the full inbox, starting again from the first page.
     */
    private void processShowAllMessages()
    {
        typeFolder = TShowMailBox.tsmbReceived;
        needGoToFirst = true;

        prepareActionView();
    }

    /**
     * Picks the empty-list wording only while that text is visible: "still fetching" when
     * currentGetMail is set, "nothing here" otherwise, with the unseen view counted as received
     * mail.
     */
    private void setValidTextMsgNoMail()
    {
        if(tv_info_no_mail.getVisibility() == View.VISIBLE)
        {
            tv_info_no_mail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());

            if(typeFolder == TShowMailBox.tsmbSended) {
                tv_info_no_mail.setText(mi.getStringFromId(currentGetMail ? R.string.txt_no_mail_sending : R.string.txt_no_mail_sended));
            }
            else {
                tv_info_no_mail.setText(mi.getStringFromId(currentGetMail ? R.string.txt_no_mail_receiving : R.string.txt_no_mail_receive));
            }
        }
    }

    /**
     * Fits a whole number of rows into the list area and centres them with equal top and bottom
     * padding. For example, height 1000 and row height 180 give 5 rows and padding (1000 - (900 +
     * 5)) / 2 = 47. The listener removes itself so it runs once per registration, and it
     * re-registers when no row fits yet or an exception occurs.
     */
    private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {

            try{
                lv_itemmailbox.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (lv_itemmailbox.getAdapter().getCount() > 0) {

                    int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    // The first row is built and measured with UNSPECIFIED specs to get its
                    // natural height, assuming all rows are the same height.
                    View listItem = lv_itemmailbox.getAdapter().getView(0, null, lv_itemmailbox);
                    listItem.measure(spec, spec);

                    int heightContentTotal  = ll_content_list.getHeight();

                    // In the unseen view the show-all button and its top margin share the same
                    // container, so their height is not available to rows.
                    if(typeFolder == TShowMailBox.tsmbReceivedUnseen) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btn_show_all_messages.getLayoutParams();
                        heightContentTotal -= btn_show_all_messages.getHeight() + params.topMargin;
                    }

                    int nb_items = heightContentTotal / listItem.getMeasuredHeight();

                    int marginsTop = (heightContentTotal - ((listItem.getMeasuredHeight() * nb_items) + 5)) / 2;

                    lv_itemmailbox.setPadding(0, marginsTop, 0, marginsTop);

                    cam.setMaxItems(nb_items);

                    gl.gestionBtnUpDown();

                    // Zero rows usually means the container has no real height yet, so it waits
                    // for another layout pass.
                    if (nb_items == 0) {
                        lv_itemmailbox.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                }
            }
            catch (Exception e){
                lv_itemmailbox.getViewTreeObserver().addOnGlobalLayoutListener(this);
                GestionLog.logWarning("Error ViewMailbox.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
            }
        }
    };

    /**
     * On ACTION_DOWN, stops polling and returns to the home screen, consuming the event; other
     * actions are left unhandled.
     */
    private class BtnTouchAccueil implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{
                    mi.setCanClick(true);
                    sendingMsgRefresh = false;
                    mi.showView(ManagerInterface.TShowView.tsvAccueil);
                }
                catch (Exception e){
                    GestionLog.logError("Error ViewMailbox.BtnTouchAccueil.onTouch: " + e.getMessage());
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Single mode: with no message contacts the user is told why; otherwise the contact picker
     * opens with an empty selection and a new message. Multiple mode: toggles selection of every
     * message on the current page while keeping selections from other pages.
     */
    private class BtnTouchWriteMessage implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{

                    if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {

                        if(mi.getAccountCurrent().getListContacts(StructAccount.TContactSelect.tcsMessages).size() == 0)
                        {
                            prepareMessageNoContact();
                        }
                        else {
                            sendingMsgRefresh = false;

                            mi.setCanClick(true);

                            mi.showView(
                                    ManagerInterface.TShowView.tsvSelectContact,
                                    new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacSelectedContact, new ArrayList<StructContact>()),
                                    new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacMessage, new StructMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface())));
                        }

                    }
                    else {

                        List<StructInfoMessage> listShow = cam.getListShow();

                        if(listShow.size() > 0)
                        {
                            // A copy is edited so the adapter's own selection changes only through
                            // setItemSelected.
                            List<StructInfoMessage> listSelect = new ArrayList<>(cam.getItemSelected());

                            // Example: the page shows A and B. If A, B and C are selected, A and B
                            // are removed and C remains; if only A is selected, B is added to give
                            // A and B.
                            if(listSelect.containsAll(listShow))
                            {
                                listSelect.removeAll(listShow);
                                btn_writemessage.setText(mi.getStringFromId(R.string.txt_btn_check_all_msg_page));
                            }
                            else{

                                for(StructInfoMessage sim : listShow){
                                    if(!listSelect.contains(sim)) listSelect.add(sim);
                                }

                                btn_writemessage.setText(mi.getStringFromId(R.string.txt_btn_uncheck_all_msg_page));
                            }

                            cam.setItemSelected(listSelect);
                        }
                    }

                }
                catch (Exception e){
                    GestionLog.logError("Error ViewMailbox.BtnTouchWriteMessage.onTouch: " + e.getMessage());
                }

                return true;
            }

            return false;
        }

        /**
         * Three cases. If adding recipients is permitted, Yes opens contact creation. Otherwise
         * only an OK button is shown, with the text chosen by whether the stored password equals
         * the literal "[NoPassword]".
         */
        private void prepareMessageNoContact()
        {
            Map<Integer, Integer> btnsRemove = null;
            Map<Integer, GestionMessage.Function> functions = null;

            String msg = null;

            if(mi.getAccountCurrent().getParams().getParamsPerso().isPermitAddDest())
            {
                btnsRemove = new HashMap<>();

                // Here Yes sits on the right with the action, the opposite of the set-all-seen
                // dialog.
                btnsRemove.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                btnsRemove.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

                functions = new HashMap<>();

                functions.put(R.string.BTN_POS_RIGHT, new ActionBtnYesAddContact());

                msg = mi.getStringFromId(R.string.msg_no_ctc);
            }
            else {

                if(mi.getAccountCurrent().getParams().getParamsPerso().getPassword().equals("[NoPassword]")) {
                    btnsRemove = new HashMap<>();

                    btnsRemove.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

                    msg = mi.getStringFromId(R.string.msg_no_ctc_no_permit);
                }
                else {
                    btnsRemove = new HashMap<>();

                    btnsRemove.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

                    msg = mi.getStringFromId(R.string.msg_no_ctc_help);
                }
            }

            if(msg != null) mi.showMessage(null, msg, btnsRemove, functions, false, false);
        }
    }

    /**
     * Confirmation action: opens contact creation for a new contact, sets the message writer as
     * the next view and passes a fresh StructMessage for the current account's address.
     */
    private class ActionBtnYesAddContact implements GestionMessage.Function
    {
        @Override
        public void runFunction() {
            try{
                mi.showView(
                        ManagerInterface.TShowView.tsvContact,
                        new InterfaceViews.DatasView(ViewContact.TStatusContact.tscNewContact, true),
                        new InterfaceViews.DatasView(ViewContact.TStatusContact.tscNextViewValid, ManagerInterface.TShowView.tsvWriteMessage),
                        new InterfaceViews.DatasView(ViewContact.TStatusContact.tscDataMessage, new StructMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface()))
                );
            }
            catch (Exception e){
                GestionLog.logError("Error ViewMailbox.ActionBtnYesAddContact.runFunction: " + e.getMessage());
            }
        }
    }

    /**
     * loadDraft fills structMessage and contacts; on success the writer opens with the cursor at
     * the end of the text, otherwise it falls back to the contact picker like the write button.
     * The action check sits inside the try, so an exception returns false.
     */
    private class BtnTouchResumeMessage implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            try{
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    StructMessage structMessage = new StructMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface());
                    ArrayList<StructContact> contacts = new ArrayList<>();

                    if(mi.getAccountCurrent().loadDraft(structMessage, contacts)) {

                        sendingMsgRefresh = false;

                        mi.setCanClick(true);

                        mi.showView(ManagerInterface.TShowView.tsvWriteMessage,
                                new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmInfoMessageCurrent, ViewWriteMessage.TStatutMessage.tsmNormal, true),
                                new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmSelectedContacts, contacts),
                                new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmDataMessage, structMessage),
                                new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmCursorEndMsg));
                    }
                    else {
                        sendingMsgRefresh = false;

                        mi.setCanClick(true);

                        mi.showView(
                                ManagerInterface.TShowView.tsvSelectContact,
                                new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacSelectedContact, new ArrayList<StructContact>()),
                                new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacMessage, new StructMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface())));
                    }
                    return true;
                }
            }
            catch (Exception e){
                GestionLog.logError("Error ViewMailbox.BtnTouchResumeMessage.onTouch: " + e.getMessage());
            }

            return false;
        }
    }

    /**
     * Single mode only. Either inbox view switches to the sent folder and drops the unseen filter;
     * the sent folder switches to the plain inbox. Only the adapter, the pager buttons and the
     * title are refreshed, not the whole screen.
     */
    private class BtnTouchSwitchFolder implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{
                    if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {

                        prepareOtherActions(false);

                        if(typeFolder == TShowMailBox.tsmbReceived || typeFolder == TShowMailBox.tsmbReceivedUnseen) {
                            typeFolder = TShowMailBox.tsmbSended;
                            cam.setOnlyUnseen(false);
                            btn_show_all_messages.setVisibility(View.GONE);
                            cam.setFolderSelect(mi.getAccountCurrent().getFolderOutboxName());
                        }
                        else {
                            typeFolder = TShowMailBox.tsmbReceived;
                            cam.setFolderSelect(mi.getAccountCurrent().getFolderInboxName());
                        }

                        gl.gestionBtnUpDown();
                        refreshInfoSending();
                    }
                }
                catch (Exception e){
                    GestionLog.logError("ViewMailbox.BtnTouchSwitchFolder.onTouch: " + e.getMessage());
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Guarded by the default click lock, which it closes before toggling the selection mode; every
     * ACTION_DOWN is consumed, even when the lock refuses it.
     */
    private class BtnTouchRemoveMsgs implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{
                    if(mi.canClick()) {
                        prepareOtherActions(false);
                        mi.setCanClick(false);
                        switchSelectionCurrent();
                    }

                    return true;
                }
                catch (Exception e){
                    GestionLog.logError("Error ViewMailbox.BtnTouchRemoveMsgs.onTouch: " + e.getMessage());
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Returns to the full inbox only when the default click lock allows it; if locked, the press
     * is not consumed.
     */
    private class BtnTouchShowAll implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if(mi.canClick()) {

                    try{
                        processShowAllMessages();
                    }
                    catch (Exception e){
                        GestionLog.logError("Error ViewMailbox.BtnTouchShowAll.onTouch: " + e.getMessage());
                    }

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Single mode only: shows the inbox filtered to unseen messages and rebuilds the screen for
     * it.
     */
    private class BtnTouchShowOnlyUnseen implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{
                    if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {

                        prepareOtherActions(false);

                        typeFolder = TShowMailBox.tsmbReceivedUnseen;
                        prepareActionView();
                    }
                }
                catch (Exception e){
                    GestionLog.logError("ViewMailbox.BtnTouchShowOnlyUnseen.onTouch: " + e.getMessage());
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Single mode only: closes the panel and asks for confirmation before marking all inbox
     * messages seen.
     */
    private class BtnTouchSetAllSeen implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try{
                    if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {
                        prepareOtherActions(false);
                        requestSetAllMsgSeen();
                    }
                }
                catch (Exception e){
                    GestionLog.logError("ViewMailbox.BtnTouchSetAllSeen.onTouch: " + e.getMessage());
                }

                return true;
            }

            return false;
        }
    }

    /**
     * Takes its own lock, closed on each accepted press. Single mode: in the unseen view it asks
     * to mark all seen, otherwise it opens or closes the panel. Multiple mode: it asks to confirm
     * deleting the selection, using singular wording for one message and a counted plural for
     * more, or says that nothing is selected.
     */
    private class BtnTouchOtherAction implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                if(mi.canClick(KEY_CLICK_ACTIONS)) {

                    try{
                        mi.setCanClick(false, KEY_CLICK_ACTIONS);

                        if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {

                            if(typeFolder == TShowMailBox.tsmbReceivedUnseen) {
                                requestSetAllMsgSeen();
                            }
                            else
                                prepareOtherActions(ll_other_actions.getVisibility() != View.VISIBLE);
                        }
                        else {
                            List<StructInfoMessage> listMsg = cam.getItemSelected();

                            if(listMsg.size() > 0) {

                                if (listMsg.size() == 1) {

                                    Map<Integer, Integer> btnsRemove = new HashMap<>();

                                    btnsRemove.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_MESSAGE);
                                    btnsRemove.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_MESSAGE);

                                    HashMap<Integer, GestionMessage.Function> functions = new HashMap<>();

                                    functions.put(R.string.BTN_POS_RIGHT, new FValideRemoveMsgs());

                                    mi.showMessage(null,
                                            mi.getStringFromId(R.string.txt_supprimer_message),
                                            btnsRemove,
                                            functions,
                                            false,
                                            false);
                                } else {
                                    Map<Integer, Integer> btnsRemove = new HashMap<>();

                                    btnsRemove.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_MESSAGES);
                                    btnsRemove.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_MESSAGES);

                                    HashMap<Integer, GestionMessage.Function> functions = new HashMap<>();

                                    functions.put(R.string.BTN_POS_RIGHT, new FValideRemoveMsgs());

                                    mi.showMessage(null,
                                            mi.getFormatString(mi.getStringFromId(R.string.txt_supprimer_messages), listMsg.size()),
                                            btnsRemove,
                                            functions,
                                            false,
                                            false);
                                }
                            }
                            else {
                                Map<Integer, Integer> btnsRemove = new HashMap<>();

                                btnsRemove.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);

                                mi.showMessage(null,
                                        mi.getStringFromId(R.string.msg_any_selected_msgs),
                                        btnsRemove,
                                        null,
                                        false,
                                        false);
                            }
                        }
                    }
                    catch (Exception e){
                        GestionLog.logError("ViewMailbox.BtnTouchOtherAction.onTouch: " + e.getMessage());
                    }

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Adapter callbacks. An empty unseen view falls back to the full inbox; any other empty folder
     * shows the no-mail text and requests the first page next time. The title is always rebuilt
     * afterwards, and in multiple mode the select-all label is rechecked.
     */
    private class OnLoadMail implements CustomArrayAdapterMailbox.OnLoadMailBox {

        @Override
        public void OnLoaded(int _nbMsgs) {

            if(_nbMsgs > 0) {
                ll_content_list.setVisibility(View.VISIBLE);
                tv_info_no_mail.setVisibility(View.GONE);
            }
            else {

                if(typeFolder == TShowMailBox.tsmbReceivedUnseen) processShowAllMessages();
                else {

                    ll_content_list.setVisibility(View.GONE);
                    tv_info_no_mail.setVisibility(View.VISIBLE);

                    setValidTextMsgNoMail();

                    needGoToFirst = true;
                }
            }

            refreshInfoSending();

            if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsMultiple)
                updateInfosAllSelected();
        }

        @Override
        public void OnTouchItem() {

            if(typeSelectionCurrent == InterfaceCustomArrayAdapter.TypeSelection.tsMultiple)
                updateInfosAllSelected();
        }

        /**
         * The adapter asks to leave the unseen filter, so the full inbox is shown.
         */
        @Override
        public void OnSwitchUnseen() {
            processShowAllMessages();
        }
    }

    /**
     * Reports deletion progress in a dialog. Each callback posts its UI work to handler, and posts
     * run in order, so msgShowInfo set in onStart is in place before the progress updates read it.
     */
    private class OnInfosShowRemove implements ThreadRemoveMsgs.OnInfosRemoveMsgs
    {
        /**
         * Dialog opened by onStart; null until that posted Runnable has run.
         */
        private Dialog msgShowInfo = null;

        @Override
        public void onStart() {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    msgShowInfo = mi.showMessage(null,
                            mi.getStringFromId(R.string.msg_removing_msgs),
                            null, null, true, true);
                }
            });
        }

        /**
         * Shows progress as the base text followed by a counter, for example "(3/10)" after three
         * of ten messages.
         */
        @Override
        public void onRemoveMsg(int nbRemove, int _nbMsgs) {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    if(msgShowInfo != null) {
                        TextView tv = msgShowInfo.findViewById(R.id.dialogtext);
                        if(tv != null) tv.setText(mi.getStringFromId(R.string.msg_removing_msgs) + "(" + nbRemove + "/" + _nbMsgs + ")");
                    }
                }
            });
        }

        /**
         * Drops the dialog's dismiss listener before closing it so that listener does not fire,
         * then clears the selection, returns to the first page and restores full-screen mode.
         */
        @Override
        public void onFinishRemove() {

            handler.post(new Runnable() {
                @Override
                public void run() {

                    try{
                        if(msgShowInfo != null)
                        {
                            msgShowInfo.setOnDismissListener(null);
                            if(!msgShowInfo.isShowing()) msgShowInfo.cancel();
                            else GestionMessage.forceDismiss(msgShowInfo);
                        }
                    }
                    catch (Exception e){
                        GestionLog.logError("Error ViewMailbox.onFinishRemove: " + e.getMessage());
                    }

                    cam.setItemSelected(null, false);
                    gl.GoToFirst();

                    FullScreenMainActivity.activeFullSrceen();
                }
            });
        }
    }

    /**
     * Confirmed deletion of the selected messages. If any carry data, a second dialog asks whether
     * to delete it too (Yes on the right means true, No on the left means false); otherwise they
     * are deleted without data.
     */
    private class FValideRemoveMsgs implements GestionMessage.Function
    {
        @Override
        public void runFunction() {

            List<StructInfoMessage> listMsg = cam.getItemSelected();

            if(accountShow.existeDatasInMsgs(listMsg)) {

                Map<Integer, Integer> btnsRemove = new HashMap<>();

                btnsRemove.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                btnsRemove.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

                Map<Integer, GestionMessage.Function> functions = new HashMap<>();

                functions.put(R.string.BTN_POS_LEFT, new FValideRemoveDatasMsgs(false));
                functions.put(R.string.BTN_POS_RIGHT, new FValideRemoveDatasMsgs(true));

                if (listMsg.size() == 1)
                    mi.showMessage(null,
                            mi.getStringFromId(R.string.txt_supprimer_datas_message),
                            btnsRemove,
                            functions,
                            false,
                            false);
                else
                    mi.showMessage(null,
                            mi.getStringFromId(R.string.txt_supprimer_datas_messages),
                            btnsRemove,
                            functions,
                            false,
                            false);
            }
            else accountShow.deleteMsgs(listMsg, false, new OnInfosShowRemove());
        }
    }

    /**
     * Confirmation action that runs actionSetAllMsgSeen.
     */
    private class FValidSetAllSeen implements GestionMessage.Function
    {
        @Override
        public void runFunction() {

            actionSetAllMsgSeen();
        }
    }

    /**
     * Confirmation action that deletes the current selection; removeDatas carries the user's Yes
     * or No answer about the attached data.
     */
    private class FValideRemoveDatasMsgs implements GestionMessage.Function
    {
        boolean removeDatas;

        public FValideRemoveDatasMsgs(boolean _removeDatas)
        {
            removeDatas = _removeDatas;
        }

        @Override
        public void runFunction() {

            accountShow.deleteMsgs(cam.getItemSelected(), removeDatas, new OnInfosShowRemove());
        }
    }

    /**
     * Listener for the mark-all-seen task: onStart opens a progress dialog and onFinish closes it
     * and refreshes the screen; onError has an empty body.
     */
    private class EventSetAllSeenMessages implements StructAccount.ListenerThread
    {
        Dialog msg = null;

        @Override
        public void onStart() {
           msg = mi.showMessage(null, mi.getStringFromId(R.string.msg_updating_all_seen_message), null, null, true, true);
        }

        @Override
        public void onFinish() {
            GestionMessage.forceDismiss(msg);
            prepareActionView();
        }

        @Override
        public void onError() {

        }
    }
}
