/*
 * Shows contacts a page at a time across two list views. Each contact is drawn with its stored
 * picture or a themed default image, in bold with a check overlay when it is selected. Selection
 * is kept on each StructContact's own flag, and getItemSelected collects it by scanning listData.
 * In multiple selection a touch toggles that flag and the row's look in place, then calls
 * OnEventContact. In any other mode a touch asks ManagerInterface to show the contact actions
 * view. Navigation moves indexStart by one page or by NB_PAGE_MULTI_MOVE pages, and getPageCurrent
 * recomputes both page counters.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterContact extends InterfaceCustomArrayAdapter<StructContact> {

    /**
     * Number of pages jumped by loadNextMultiple and loadPreviousMultiple.
     */
    private static final int NB_PAGE_MULTI_MOVE = 3;

    /**
     * Every navigation method sets indexStart to 0 or moves it by whole pages, so it stays a
     * multiple of maxItems; the column test in getView relies on this. maxItems is read from a
     * resource in the constructor.
     */
    int indexStart = 0;
    int maxItems = 6;
    int pageMax = 0;
    int pageCurrent = 0;

    TypeSelection typeSelection;
    Context ctx;
    List<StructContact> listData;
    ManagerInterface mi;
    private OnEventContact onEventContact = null;

    public CustomArrayAdapterContact(Context context, int resource, List<StructContact> listContacts, ManagerInterface mi) {
        super(context, resource, listContacts, mi);
        this.ctx = context;
        this.listData = listContacts;
        this.mi = mi;
        maxItems = context.getResources().getInteger(R.integer.MAX_ITEM_LIST_CONTACT);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Stays null unless the contact names a picture and that file exists, in which case the
        // stored picture replaces the themed default image.
        Drawable dPersonnesdefault = null;

        if (view == null) {
            LayoutInflater inflate = LayoutInflater.from(getContext());
            view = inflate.inflate(R.layout.item_contact, null);
        }

        ViewHolder vh = new ViewHolder();
        vh.iv_contact = (ImageView) view.findViewById(R.id.iv_contact);
        vh.tv_contact_email = (TextView) view.findViewById(R.id.tv_contact_email);
        vh.ll_select_contact = (LinearLayout) view.findViewById(R.id.ll_select_contact);
        StructContact item = getItem(i);

        // Est ce qu'il faut afficher l'item
        // En colonne, est ce qu'il faut l'afficher
        boolean boldView = i >= indexStart && i < indexStart+maxItems;
        // lv_itemcontact1 takes the first half of each page and the other list takes the rest.
        // With maxItems 6, positions 6 to 8 (i%6 from 0 to 2) go to lv_itemcontact1 and 9 to 11 go
        // to the other list. With an odd maxItems such as 7, the second list gets the extra row (3
        // and 4).
        boolean bColumnOk = false;
        if (viewGroup.getId() == R.id.lv_itemcontact1){
            if (i%maxItems >= maxItems / 2)
                bColumnOk = false;
            else
                bColumnOk = true;
        }
        else {
            if (i%maxItems < maxItems / 2)
                bColumnOk = false;
            else
                bColumnOk = true;
        }

        if (boldView && bColumnOk) {
            vh.ll_select_contact.setVisibility(View.VISIBLE);
            if (vh.tv_contact_email != null) {
                vh.tv_contact_email.setText(item.getNameShow(true));
                // The text size is capped at 30 times the coefficient: with a coefficient of 1.0
                // and a chosen size of 40, the text is drawn at 30 dip.
                vh.tv_contact_email.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        Math.min(mi.getSizeText(), mi.getSizeTextCoef() * 30.0F));
            }
            if (!item.getPictureName().equals("")) {
                // The picture path is resolved inside the "Destinataire/" folder of the default
                // storage, and the file is checked before decoding.
                String pathPicture = item.getPathPicture(ManageDisk.getPathFile(mi.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault));
                if (new File(pathPicture).exists())
                    dPersonnesdefault = item.getDrawble(ManageDisk.getPathFile(mi.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault));
            }
            // Unselected rows get the plain text colour, normal weight and an image without
            // overlay. Selected rows get the favourite colour, bold weight and the check merged
            // onto the image.
            if (!item.isSelected()) {
                vh.tv_contact_email.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
                Typeface tf = mi.getAccountCurrent().getParams().getParamsPerso().getTypeface(mi.getContextInterface());
                vh.tv_contact_email.setTypeface(tf, Typeface.NORMAL);

                vh.iv_contact.setSelected(false);
                if (dPersonnesdefault != null) {
                    vh.iv_contact.setImageDrawable(dPersonnesdefault);
                } else {
                    vh.iv_contact.setImageDrawable(mi.getDrawableFromAttrId(R.attr.contact_img_defaut));
                }
            } else {
                vh.tv_contact_email.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_fav));
                Typeface tf = mi.getAccountCurrent().getParams().getParamsPerso().getTypeface(mi.getContextInterface());
                vh.tv_contact_email.setTypeface(tf, Typeface.BOLD);
                Drawable d = null;
                if (dPersonnesdefault != null) {
                    d = GestionImage.fusion(dPersonnesdefault, mi.getDrawableFromAttrId(R.attr.check));
                } else {
                    d = mi.getDrawableFromAttrId(R.attr.contact_img_defaut);
                    // A default image that is an AnimatedStateListDrawable is used as it is. Only
                    // the view's selected state, set just below, marks it.
                    if (!(d instanceof AnimatedStateListDrawable))
                        d = GestionImage.fusion(d, mi.getDrawableFromAttrId(R.attr.check));
                }
                if (d != null) {
                    vh.iv_contact.setImageDrawable(d);
                }
                vh.iv_contact.setSelected(true);
            }

            // A fresh listener bound to this position replaces the one left by a recycled row.
            OnTouchItemContact oti = new OnTouchItemContact(i);
            view.setOnTouchListener(oti);
        }else{
            // Rows off the page or in the other column collapse to GONE.
            vh.ll_select_contact.setVisibility(View.GONE);
        }

        return view;
    }

    public interface OnEventContact {
        void OnContactChange();
    }

    public void setOnEventContact(OnEventContact onEventContact) {
        this.onEventContact = onEventContact;
    }

    /**
     * The listener is rebuilt on every bind, so its debounce flag and handler belong to that one
     * binding only.
     */
    private class OnTouchItemContact implements View.OnTouchListener {
        private boolean JustChangeStat = false;
        /**
         * The Handler is tied to the looper of the thread that builds the listener, which is the
         * UI thread because getView creates it.
         */
        private Handler handler = new Handler();
        private int position;
        private Runnable rChangeStat = new RChangeStat();

        public OnTouchItemContact(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    if (typeSelection == TypeSelection.tsMultiple) {
                        if (!JustChangeStat) {
                            JustChangeStat = true; //Permet de n'enregistrer le CLICK_BUTTON qu'une fois

                            final StructContact item = getItem(position);
                            ImageView ivContact = (ImageView) v.findViewById(R.id.iv_contact);

                            if (ivContact != null && item != null) {
                                Drawable dPersonnesdefault = null;
                                // The picture is looked up the same way as in getView, so the
                                // toggled row matches what a redraw would show.
                                if (!item.getPictureName().equals("")) {
                                    String pathPicture = item.getPathPicture(ManageDisk.getPathFile(mi.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault));
                                    if (new File(pathPicture).exists())
                                        dPersonnesdefault = item.getDrawble(ManageDisk.getPathFile(mi.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault));
                                }

                                TextView tvForColor = (TextView) v.findViewById(R.id.tv_contact_email);
                                // Deselecting always clears the flag. Selecting sets the flag and
                                // the view state only when an image was produced, so the flag and
                                // the picture stay in step.
                                if (item.isSelected()) {
                                    if (tvForColor != null) {
                                        tvForColor.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
                                        Typeface tf = mi.getAccountCurrent().getParams().getParamsPerso().getTypeface(mi.getContextInterface());
                                        tvForColor.setTypeface(tf, Typeface.NORMAL);
                                    }
                                    if (dPersonnesdefault != null) {
                                        ivContact.setImageDrawable(dPersonnesdefault);
                                    } else {
                                        ivContact.setImageDrawable(mi.getDrawableFromAttrId(R.attr.contact_img_defaut));
                                    }
                                    item.setSelected(false);
                                    ivContact.setSelected(false);
                                } else {
                                    if (tvForColor != null) {
                                        tvForColor.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_fav));
                                        Typeface tf = mi.getAccountCurrent().getParams().getParamsPerso().getTypeface(mi.getContextInterface());
                                        tvForColor.setTypeface(tf, Typeface.BOLD);
                                    }
                                    Drawable d = dPersonnesdefault;
                                    if (d == null)
                                        d = mi.getDrawableFromAttrId(R.attr.contact_img_defaut);
                                    if (!(d instanceof AnimatedStateListDrawable))
                                        d = GestionImage.fusion(d, mi.getDrawableFromAttrId(R.attr.check));
                                    if (d != null) {
                                        ivContact.setSelected(true);
                                        ivContact.setImageDrawable(d);
                                        item.setSelected(true);
                                    }
                                }
                                // The listener is called after either change, so it can read
                                // getItemSelected with the new state.
                                if (onEventContact != null)
                                    onEventContact.OnContactChange();

                                // For 500 ms after a toggle, later ACTION_DOWN events are ignored
                                // but still consumed. Removing the pending runnable first means
                                // only the latest delay counts.
                                handler.removeCallbacks(rChangeStat);
                                handler.postDelayed(rChangeStat, 500);
                            } else {
                                GestionLog.logError("error CustomArayAdapterContact.OntouchItemContact.ontouch : pas d'image");
                            }
                        }
                    } else {
                        // In single or unset selection mode, the touch opens the contact view for
                        // this item instead of toggling it.
                        final StructContact item = getItem(position);
                        mi.showView(ManagerInterface.TShowView.tsvContactActions,
                                new InterfaceViews.DatasView(ViewContact.TStatusContact.tscShowContact, item, true));
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error CustomArrayAdapterContact.OnTouchItemContact.onTouch: " + e.getMessage());
                }
                // Every ACTION_DOWN is consumed, including debounced ones and ones that failed.
                return true;
            }
            return false;
        }
        private class RChangeStat implements  Runnable  {
            @Override
            public void run() {
                JustChangeStat = false;
            }
        }
    }

    public class ViewHolder {
        ImageView iv_contact;
        TextView tv_contact_email;
        LinearLayout ll_select_contact;

    }

    @Override
    public void loadNext() {
        if (indexStart+maxItems < listData.size()) {
            indexStart += maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public  void loadNextMultiple(){
        // Start of the last page is the upper bound
        int page = Math.min((listData.size()-1)-(listData.size()-1)%maxItems, indexStart+(maxItems*NB_PAGE_MULTI_MOVE));
        // Example with 20 items, maxItems 6 and 3 pages per jump: the last page starts at 19 -
        // 19%6 = 18, so from 0 or from 6 the start becomes min(18, 18) or min(18, 24), which is 18
        // in both cases. With an empty list, -1 - (-1 % 6) is 0, which is not below 0, so nothing
        // moves.
        if (page < listData.size()) {
            indexStart = page;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPrevious() {
        if (indexStart >= maxItems) {
            indexStart -= maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple(){
        // The move is clamped at the first page: with maxItems 6, a start of 12 minus 18 gives 0.
        int page = Math.max(0, indexStart-(maxItems*NB_PAGE_MULTI_MOVE));
        if (page >= 0) {
            indexStart = page;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean ExistNext() {
        return indexStart+maxItems <  listData.size();
    }

    @Override
    public boolean ExistPrevious() {
        return indexStart > 0;
    }

    @Override
    public void setTypeSelection(TypeSelection ts) {
        typeSelection = ts;
    }

    @Override
    public List<StructContact> getItemSelected() {
        // A new list is built on every call, so changing it does not change any contact's
        // selection.
        List<StructContact> listContact = new ArrayList<StructContact>();

        for (StructContact item : listData) {
            if (item.isSelected())
                listContact.add(item);
        }
        return listContact;
    }

    @Override
    public void loadList(List<StructContact> listContact) {
        listData.clear();
        listData.addAll(listContact);
        // The current page is kept while its start is still inside the new list. Example: a start
        // of 12 with 10 new items returns to the first page, while a start of 6 with 7 items stays
        // on 6.
        if (indexStart >= listData.size())
            GoToFirst();
        else
            notifyDataSetChanged();
    }

    @Override
    public void setItemSelected(List<StructContact> listContact) {
        // In multiple selection each flag is set by whether the given list contains the contact,
        // so equality decides the match. In unique selection every flag is cleared and the
        // argument is ignored. With any other type, nothing changes and no redraw happens.
        if (typeSelection == TypeSelection.tsMultiple) {
            for (StructContact contact : listData) {
                contact.setSelected(listContact.contains(contact));
            }
            notifyDataSetChanged();
        }
        else if (typeSelection == TypeSelection.tsUnique) {
            // On déselectionne tt les contacts
            for (StructContact contact : listData) {
                contact.setSelected(false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void GoToFirst() {
        this.indexStart = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getPageMax() {
        // Returns the value stored by the last getPageCurrent call, so getPageCurrent must be
        // called first for this to be up to date.
        return this.pageMax;
    }

    @Override
    public int getPageCurrent() {
        // pageMax is the number of pages rounded up, and an empty list counts as one page: 13
        // items with maxItems 6 give 2 + 1 = 3, 12 items give 2 and 0 items give 1. pageCurrent is
        // one-based: a start of 12 gives page 3.
        pageMax = listData.size()/maxItems;
        if ((listData.size() % maxItems != 0) || (listData.size() == 0)) {
            pageMax += 1;
        }
        pageCurrent = (indexStart / maxItems) + 1;
        return pageCurrent;
    }
}
