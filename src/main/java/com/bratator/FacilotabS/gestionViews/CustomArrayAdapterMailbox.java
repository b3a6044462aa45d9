/*
 * Shows one page of messages from a mail folder of the current account and drives paging through
 * it. The loaders (GoToFirst, loadNext, loadPrevious, their multi-page forms, refreshCurrent and
 * setMaxItems) ask the account for page pageCurrent of maxItems messages. They hand the result to
 * loadList, which refills the shared list, recomputes pageMax from the account's message count and
 * redraws. The unseen-only filter starts on, and loadNext turns it off once its last page is
 * passed. A press on a row either opens the message or toggles it in the selection list, depending
 * on the selection type, and events go out through OnLoadMailBox.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;


public class CustomArrayAdapterMailbox extends InterfaceCustomArrayAdapter<StructInfoMessage> {
    private Context ctx;
    private List<StructInfoMessage> listData;
    private InterfaceCustomArrayAdapter.TypeSelection typeSelection;
    private ManagerInterface mi;
    /**
     * First drawn position; loadList resets it to 0, and getView hides rows outside indexStart to
     * indexStart + maxItems - 1.
     */
    private int indexStart = 0;
    /**
     * Page size; the constructor replaces this default of 6 with the MAX_ITEM_LIST_MAILBOX
     * resource before any page is loaded.
     */
    private int maxItems = 6;
    /**
     * Page numbers are 1-based; pageMax is recomputed by initPageMax on each loadList.
     */
    private int pageMax = 1;
    private int pageCurrent = 1;
    /**
     * Empty until setFolderSelect is called with a different name.
     */
    private String folderSelect = "";
    private Boolean isInbox = false;
    private List<StructInfoMessage> listSelected;
    /**
     * When true, the loaders and the page count ask the account for unseen messages only.
     */
    private Boolean isOnlyUnseen = true;
    /**
     * Pages skipped by loadNextMultiple and loadPreviousMultiple, clamped to the range 1 to
     * pageMax.
     */
    private static final int NB_PAGE_MULTI_MOVE = 10;
    /**
     * Lets ExistNext send sendCmdLoadPrevious once, until a later call re-arms it.
     */
    private boolean canSendCmdLoadPrevious = true;
    private OnLoadMailBox onLoadMailBox;

    public CustomArrayAdapterMailbox(Context context, int resource, List<StructInfoMessage> items, ManagerInterface mi, OnLoadMailBox onLoadMailBox) {
        super(context, resource, items,mi);
        this.onLoadMailBox = onLoadMailBox;
        this.ctx = context;
        this.listData = items;
        this.mi = mi;
        listSelected = new ArrayList<>();
        maxItems=this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_MAILBOX);
    }

    /**
     * Keeps the row's list position so a touch acts on the message shown at that position.
     */
    private class OnTouchItemMessage implements View.OnTouchListener {
        int position;

        public OnTouchItemMessage(int position) {
            super();
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            // Only the press is handled, and it is consumed (true) even when the handling throws;
            // other actions return false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    StructInfoMessage messageTmp=getItem(position);
                    // Single selection opens the message view; the unseen-received mode is passed
                    // only when the inbox is shown in unseen-only mode.
                    if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {
                        mi.showView(ManagerInterface.TShowView.tsvCheckMessage, new InterfaceViews.DatasView(ViewCheckMessage.TDataCheckMessage.tdcmMessageCurrent, messageTmp,(isOnlyUnseen && isInbox) ?ViewMailbox.TShowMailBox.tsmbReceivedUnseen:null));
                    } else if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsMultiple) {
                        CheckBox cb_select = v.findViewById(R.id.cb_select);
                        // Toggles membership: a checked box removes the message, an unchecked one
                        // adds it if absent, and the box is then reset from the list so both
                        // agree.
                        if (cb_select.isChecked()) {
                            listSelected.remove(messageTmp);
                        } else if (listSelected.indexOf(messageTmp) == -1) {
                            listSelected.add(messageTmp);
                        }
                        cb_select.setChecked(listSelected.contains(messageTmp));
                    }
                    if (onLoadMailBox != null) {
                        onLoadMailBox.OnTouchItem();
                    }
                } catch (Exception ex) {
                    GestionLog.logError("Error CustomArrayAdapterMailbox.OnTouchItemMessage.onTouch: " + ex.getMessage());
                }
                result = true;
            }
            return result;
        }
    }

    /**
     * Built anew in each getView call and not attached to the row view.
     */
    public class ViewHolder {
        LinearLayout ll_mailbox;
        TextView tv_title_message;
        TextView tv_from;
        CheckBox cb_select;
        TextView tv_date;
        ImageView iv_type_message;
        ImageView iv_info_img;
        TextView tv_info_img;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_mailbox, null);
        }
        StructInfoMessage mailbox = getItem(position);
        ViewHolder holder=new ViewHolder();
        holder.ll_mailbox = v.findViewById(R.id.ll_mailbox);
        holder.tv_title_message = v.findViewById(R.id.tv_theme_of_message);
        holder.tv_from = v.findViewById(R.id.tv_adresser);
        holder.tv_date = v.findViewById(R.id.tv_date);
        holder.iv_type_message = v.findViewById(R.id.iv_reply);
        holder.iv_info_img = v.findViewById(R.id.iv_info_img);
        holder.tv_info_img = v.findViewById(R.id.tv_info_img);
        holder.cb_select = v.findViewById(R.id.cb_select);

        String from;
        StructContact contact;
        // Only positions inside the current window that have a message are filled; other rows
        // collapse ll_mailbox so a recycled row shows nothing.
        if ((position >= indexStart) && (position < indexStart + maxItems) && (mailbox != null)) {
            holder.ll_mailbox.setVisibility(View.VISIBLE);
            // Passes the entry to the account's loadMessage before its message is read below.
            mi.getAccountCurrent().loadMessage(mailbox);
            if (holder.tv_from != null) {
                // Follows the user text size but caps it at the resource limit times the size
                // coefficient, e.g. a size of 30 with limit 20 and coefficient 1.2 gives 24.
                holder.tv_from.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), mi.getContextInterface().getResources().getInteger(R.integer.TEXT_LIMIT_SIZE_MAILBOX_ITEM_SECOND) * mi.getSizeTextCoef()));
                holder.tv_from.setVisibility(View.VISIBLE);
                if (mailbox.getMessage() != null) {
                    StructMessage message = mailbox.getMessage();
                    from = null;
                    // RSS entries keep from as null, so their sender line is hidden.
                    if (mailbox.getTypeMsg() != StructInfoMessage.TMessage.tmRssMsg) { //not rss
                        // Takes the first From address, or the phone number when there is none,
                        // and prefers the matching contact's display name over the message's own
                        // shown sender.
                        from = message.getFrom().size() > 0 ? message.getFrom().get(0).getAddress() : message.getFromPhone();
                        contact = mi.getAccountCurrent().getContact(from);
                        if (contact == null)
                            from = message.getFromShow();
                        else {
                            from = contact.getNameShow();
                        }
                    }
                    if (from == null) {
                        holder.tv_from.setVisibility(View.GONE);
                    } else if (isInbox) {
                        // The inbox uses the sended_by label and other folders use sended_to, both
                        // inside the same HTML template.
                        holder.tv_from.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromId(R.string.html_receiver_of_message_list), mi.getStringFromId(R.string.sended_by), from)));
                    } else {
                        holder.tv_from.setText(Html.fromHtml(mi.getFormatString(mi.getStringFromId(R.string.html_receiver_of_message_list), mi.getStringFromId(R.string.sended_to), from)));
                    }
                    if (holder.tv_date != null) {
                        holder.tv_date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), mi.getContextInterface().getResources().getInteger(R.integer.TEXT_LIMIT_SIZE_MAILBOX_ITEM_SECOND) * mi.getSizeTextCoef()));
                        holder.tv_date.setText(message.getDateShow(mi.getFacilotab().getLanguageManager().getValidLocaleTablet()));
                    }
                    //show info image
                    if (message.getListDatas().size() > 0) {
                        holder.tv_info_img.setVisibility(View.VISIBLE);
                        holder.iv_info_img.setVisibility(View.VISIBLE);
                        // Capped at 70 times the coefficient rather than at the resource limit
                        // used for sender and date.
                        holder.tv_info_img.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 70 * mi.getSizeTextCoef()));
                        holder.tv_info_img.setText(String.valueOf(message.getListDatas().size()));
                    } else {
                        holder.tv_info_img.setVisibility(View.GONE);
                        holder.iv_info_img.setVisibility(View.GONE);
                    }
                } else
                    GestionLog.logError("error getmessageMailBox");
            }
            if (holder.cb_select != null) {
                // The checkbox is shown in every mode except single selection, but its checked
                // state is only refreshed in multiple mode.
                holder.cb_select.setVisibility(typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsUnique ? View.GONE : View.VISIBLE);
                if (typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsMultiple) {
                    holder.cb_select.setChecked(listSelected.contains(mailbox));
                }
            }

            if (holder.iv_type_message != null) {
                // Unseen takes precedence; otherwise a non-empty uid link string shows the
                // answered icon, and with neither the icon is hidden.
                if (mailbox.isUnseen()) {
                    holder.iv_type_message.setVisibility(View.VISIBLE);
                    holder.iv_type_message.setImageDrawable(mi.getDrawableFromAttrId(R.attr.pustule));
                } else {
                    if ((mailbox.getUidLinks() != null) && (mailbox.getUidLinks().length() > 0)) {
                        holder.iv_type_message.setVisibility(View.VISIBLE);
                        holder.iv_type_message.setImageDrawable(mi.getDrawableFromAttrId(R.attr.icon_mail_answered));
                    } else {
                        holder.iv_type_message.setVisibility(View.GONE);
                    }
                }
            }
            if (holder.tv_title_message != null) {
                holder.tv_title_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(mi.getSizeText(), 70 * mi.getSizeTextCoef()));
                if (mailbox.getMessage() != null) {
                    StructMessage message = mailbox.getMessage();
                    // With status tsmNull the subject is followed by the body without URLs, cut to
                    // TEXT_SIZE_TRUNC_MSG_MAILBOX characters (a limit of 50 on a 120-character
                    // body keeps 50); other statuses show the subject alone.
                    if (mailbox.getStatusMessage() == StructMessage.TStatusMessage.tsmNull) {
                        String text = message.getTextWithoutUrl(false);
                        if (text.length() > 0) {
                            text = message.getSubject() + " - " + text.substring(0, Math.min(text.length(), mi.getContextInterface().getResources().getInteger(R.integer.TEXT_SIZE_TRUNC_MSG_MAILBOX)));
                            holder.tv_title_message.setText(Html.fromHtml(text));
                        } else {
                            holder.tv_title_message.setText(Html.fromHtml(message.getSubject()));
                        }
                    } else {
                        holder.tv_title_message.setText(Html.fromHtml(message.getSubject()));
                    }
                } else
                    GestionLog.logError("error getmessageMailBox");
            }
            // A new listener on each bind ties the touch to this position, even on a recycled row.
            v.setOnTouchListener(new OnTouchItemMessage(position));
        } else {
            holder.ll_mailbox.setVisibility(View.GONE);
        }

        return v;
    }

    public void setMaxItems(int max) {
        {
            // Ignores zero, negative or unchanged sizes; otherwise reloads the current page number
            // with the new size, using GoToFirst for page 1.
            if ((maxItems != max) && (max > 0)) {
                maxItems = max;
                List<StructInfoMessage> listTmp = new ArrayList<>();
                if (pageCurrent <= 1) {
                    GoToFirst();
                } else {
                    // The outbox flag is true when the selected folder is the account's outbox;
                    // when loadListMsg returns false the shown list stays as it was.
                    if (mi.getAccountCurrent().loadListMsg(listTmp, maxItems, pageCurrent, folderSelect.equals(mi.getAccountCurrent().getFolderOutboxName()),isOnlyUnseen))
                        loadList(listTmp);
                }
            }
        }
    }

    /**
     * Switching to a different folder recomputes isInbox and reloads page 1; an unchanged folder
     * returns false and reloads nothing.
     */
    public boolean setFolderSelect(String newFolder) {
        boolean result = false;
        //init specific variables
        if (!folderSelect.equals(newFolder)) {
            folderSelect = newFolder;
            isInbox = mi.getAccountCurrent().getFolderInboxName().equals(folderSelect);
            GoToFirst();
            result = true;
        }

        return result;
    }

    @Override
    public void setItemSelected(List<StructInfoMessage> listItemSelect) {
        setItemSelected(listItemSelect,true);
    }

    /**
     * Set selected messages
     * @param listItemSelect list of messages selected
     * @param refresh refresh current list
     */
    public void setItemSelected(List<StructInfoMessage> listItemSelect,boolean refresh) {
        // Copies the given messages into the selection, so later changes to the caller's list
        // leave it alone; null or empty clears it.
        listSelected.clear();
        if ((listItemSelect != null) && (listItemSelect.size() > 0)) {
            listSelected.addAll(listItemSelect);
        }
        if (refresh) {
            refreshCurrent();
        }
    }

    @Override
    public void loadNext() {
        // At the last unseen-only page, switches to all messages with pageCurrent 0; with a
        // listener it reports the switch and returns, otherwise it goes on to load page 1 of all
        // messages.
        if ((pageCurrent == pageMax) && (isOnlyUnseen)) {
            isOnlyUnseen = false;
            pageCurrent = 0;
            if (onLoadMailBox != null) {
                onLoadMailBox.OnSwitchUnseen();
                return;
            }
        }
        List<StructInfoMessage> listTmp = new ArrayList<>();
        // Clamped to pageMax, so a call at the last page reloads that page.
        pageCurrent = Math.min(pageCurrent + 1, pageMax);
        if (mi.getAccountCurrent().loadListMsg(listTmp, maxItems, pageCurrent, folderSelect.equals(mi.getAccountCurrent().getFolderOutboxName()),isOnlyUnseen))
            loadList(listTmp);
    }

    @Override
    public void loadNextMultiple() {
        List<StructInfoMessage> listTmp = new ArrayList<>();
        // E.g. from page 3 with pageMax 20 this lands on 13; from page 15 it stops at 20.
        pageCurrent = Math.min(pageCurrent + NB_PAGE_MULTI_MOVE, pageMax);
        if (mi.getAccountCurrent().loadListMsg(listTmp, maxItems, pageCurrent, folderSelect.equals(mi.getAccountCurrent().getFolderOutboxName()),isOnlyUnseen))
            loadList(listTmp);
    }

    @Override
    public void loadPrevious() {
        List<StructInfoMessage> listTmp = new ArrayList<>();
        // Clamped at 1; when the load returns false it falls back to GoToFirst.
        pageCurrent = Math.max(pageCurrent - 1, 1);
        if (mi.getAccountCurrent().loadListMsg(listTmp, maxItems, pageCurrent, folderSelect.equals(mi.getAccountCurrent().getFolderOutboxName()),isOnlyUnseen))
            loadList(listTmp);
        else {
            GoToFirst();
        }
    }

    @Override
    public void loadPreviousMultiple() {
        List<StructInfoMessage> listTmp = new ArrayList<>();
        pageCurrent = Math.max(pageCurrent - NB_PAGE_MULTI_MOVE, 1);
        // Also falls back to the first page when the load succeeds but yields no messages.
        if ((mi.getAccountCurrent().loadListMsg(listTmp, maxItems, pageCurrent, folderSelect.equals(mi.getAccountCurrent().getFolderOutboxName())
                ,isOnlyUnseen)) && (listTmp.size() > 0))
            loadList(listTmp);
        else {
            GoToFirst();
        }
    }

    /**
     * Reloads the current page number, using GoToFirst for page 1 and as the fallback when the
     * load returns false.
     */
    public void refreshCurrent() {
        List<StructInfoMessage> listTmp = new ArrayList<>();
        if (pageCurrent <= 1) {
            GoToFirst();
        } else {
            if (mi.getAccountCurrent().loadListMsg(listTmp, maxItems, pageCurrent, folderSelect.equals(mi.getAccountCurrent().getFolderOutboxName()),isOnlyUnseen))
                loadList(listTmp);
            else {
                GoToFirst();
            }
        }
    }

    @Override
    public void setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection typeSelection) {
        if (this.typeSelection != typeSelection) {
            this.typeSelection = typeSelection;
        }
    }

    @Override
    public List<StructInfoMessage> getItemSelected() {
        // Returns the live selection list, so callers see and make changes directly.
        return listSelected;
    }

    @Override
    public void loadList(List<StructInfoMessage> values) {
        // Refills the same list object passed to the superclass constructor instead of replacing
        // it.
        listData.clear();
        if (values.size() > 0)
            listData.addAll(values);
        if (onLoadMailBox != null) {
            // The listener gets the count before pageMax is recomputed and the view is redrawn.
            onLoadMailBox.OnLoaded(values.size());
        }
        indexStart = 0;
        initPageMax();
        notifyDataSetChanged();
    }

    public List<StructInfoMessage> getListShow() {
        return listData;
    }

    /**
     * Rounds the total up to whole pages and keeps at least one: 13 messages at 6 per page give 3,
     * 12 give 2, and 0 give 1.
     */
    private void initPageMax() {
        int nbTotal = mi.getAccountCurrent().getNbMsg(folderSelect,isOnlyUnseen);
        pageMax = nbTotal / maxItems;
        if ((nbTotal % maxItems != 0) || (nbTotal == 0)) {
            pageMax++;
        }
    }

    @Override
    public int getPageMax() {
        return pageMax;
    }

    @Override
    public int getPageCurrent() {
        return pageCurrent;
    }

    @Override
    public void GoToFirst() {
        try {
            List<StructInfoMessage> listTmp = new ArrayList<>();
            // Restoring the resource size when maxItems is zero keeps initPageMax from dividing by
            // zero.
            if (maxItems==0) {
                maxItems=ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_MAILBOX);
            }
            pageCurrent = 1;
            // The loader's result is ignored, so loadList runs and notifies the listener even when
            // loading fails.
            mi.getAccountCurrent().loadListMsg(listTmp, maxItems, pageCurrent, folderSelect.equals(mi.getAccountCurrent().getFolderOutboxName()),isOnlyUnseen);
            loadList(listTmp);
        } catch (Exception ex) {
            GestionLog.logError("Error CustomArrayAdapterMailbox.GoToFirst: " + ex.getMessage());
        }
    }

    @Override
    public boolean ExistNext() {
        // Next exists in unseen-only mode or before the last page. When none exists,
        // sendCmdLoadPrevious is sent only if the flag is armed. A true result re-arms the flag in
        // all-messages mode and disarms it in unseen-only mode.
        boolean result=(isOnlyUnseen || (pageCurrent != pageMax));
        if (!result){
            if (canSendCmdLoadPrevious) {
                canSendCmdLoadPrevious = false;
                mi.getFacilotab().sendCmdLoadPrevious();
            }
        } else{
            canSendCmdLoadPrevious=!isOnlyUnseen;
        }
        return result;
    }

    @Override
    public boolean ExistPrevious() {
        return pageCurrent > 1;
    }

    public Boolean getOnlyUnseen() {
        return isOnlyUnseen;
    }

    /**
     * Changes the filter without reloading; a loader must run afterwards for the list and pageMax
     * to follow it.
     */
    public void setOnlyUnseen(Boolean isOnlyUnseen) {
        this.isOnlyUnseen = isOnlyUnseen;
    }

    /**
     * OnLoaded follows each loadList with the message count, OnTouchItem follows each handled
     * press, and OnSwitchUnseen is called when loadNext leaves unseen-only mode.
     */
    public interface OnLoadMailBox {
        void OnLoaded(int nbItems);
        void OnTouchItem();
        void OnSwitchUnseen();
    }
}
