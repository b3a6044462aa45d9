/*
 * Feeds a paged contact list into two side-by-side list views and lets the user pick one contact
 * by touch. getView fills only rows inside the page window [indexStart, indexStart+maxItems). It
 * sends the first half of each page to the view whose id is lv_left_compte and the second half to
 * the other, and collapses every other row. loadNext, loadPrevious and GoToFirst move that window
 * by whole pages and refresh. Selection lives in each StructContact's selected flag plus
 * contactSelected: a touch clears the previous contact, toggles the touched one, reports it
 * through OnEvent and redraws, while setItemSelected sets the flags from a list.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.Drawable;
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

public class CustomArrayAdapterParamsContact extends InterfaceCustomArrayAdapter<StructContact>
{
    /**
     * First list position of the page being shown. It changes only by adding or subtracting
     * maxItems or by resetting to 0, so position % maxItems is a row's offset inside its page.
     */
    int indexStart = 0;
    /**
     * Rows per page across both lists; the 8 is replaced in the constructor by the
     * MAX_ITEM_LIST_PARAMS_CONTACT integer resource.
     */
    int maxItems = 8;

    List<StructContact> listData;
    List<StructContact> listSelected;

    Context ctx;


    ManagerInterface  mi;

    /**
     * Prefix for the per-row keys passed to mi.canClick and mi.setCanClick, giving each position
     * its own key, such as KEY_CTC_SELECT_3 for position 3.
     */
    private final String KEY_CTC_SELECT  = "KEY_CTC_SELECT_";

    public CustomArrayAdapterParamsContact(Context context, int textViewResourceId, List<StructContact> listFiles, ManagerInterface mi)
    {
        super(context, textViewResourceId, listFiles, mi);
        this.ctx = context;
        this.listData = listFiles;
        this.mi = mi;
        listSelected = new ArrayList<StructContact>();
        maxItems =  this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_PARAMS_CONTACT);
    }

    /**
     * Callback fired after a touch has toggled a contact, carrying the contact's new selected
     * state.
     */
    public interface OnEvent{
        void onSelectedChange(boolean bChecked, StructContact sc);
    }

    private OnEvent onEvent = null;
    public void setOnEvent(OnEvent onEvent){
        this.onEvent = onEvent;
    }

    public class ViewHolder
    {
        TextView tv_contact_email;
        ImageView iv_contact;
        LinearLayout ll_select_contact;
    }

    TypeSelection typeSelection; // Gestion de la sélection unique
    /**
     * Contact last toggled by a touch, or the last one found selected by setItemSelected. It is
     * unselected when another contact is touched, which keeps touch selection down to one contact.
     */
    StructContact contactSelected = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows are reused, but the view lookups below run on every call because the
        // holder is not stored on the row.
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_params, null);
        }
        ViewHolder holder = new ViewHolder();
        holder.iv_contact = ((ImageView) convertView.findViewById(R.id.iv_contact));
        holder.tv_contact_email = (TextView)convertView.findViewById(R.id.tv_contact_email);
        holder.ll_select_contact = (LinearLayout)convertView.findViewById(R.id.ll_select_contact);

        StructContact mail = this.getItem(position);


        // Rows outside the current page are collapsed with GONE rather than removed, so the
        // adapter keeps the full list and each list view shows only its share of the page.
        if(position>=indexStart && position<indexStart+maxItems)
        {
            boolean isCorrectList = false;

            // With maxItems 8 the left list takes offsets 0-3 and the right list 4-7, so on the
            // second page (indexStart 8) positions 8-11 go left and 12-15 go right. For an odd
            // maxItems such as 7, integer division gives the left list 3 rows and the right list
            // 4.
            if(parent.getId() == R.id.lv_left_compte)isCorrectList = position % maxItems < maxItems/2;
            else  isCorrectList = position % maxItems >= maxItems/2;

            if(isCorrectList)
            {
                holder.ll_select_contact.setVisibility(View.VISIBLE);

                if(holder.tv_contact_email != null)
                    holder.tv_contact_email.setText(mail.getNameShow(true));

                Drawable draw = null;
                // A picture is loaded only when the contact names one and the file exists under
                // the Destinataire/ folder; otherwise draw stays null and the themed default image
                // is used.
                if(!mail.getPictureName().equals("")) {
                    File f = new File(mail.getPathPicture(ManageDisk.getPathFile(this.mi.getContextInterface(),null,"Destinataire/", ManageDisk.TFolder.tfDefault)));
                    if (f.exists()) {
                        draw = mail.getDrawble(ManageDisk.getPathFile(this.mi.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault));
                    }
                }

                // Unselected rows use the normal text colour and weight. Selected rows use the
                // color_txt_btn_fav colour, bold text and the image merged with the check
                // drawable.
                if (!mail.isSelected())
                {
                    holder.tv_contact_email.setTextColor(this.mi.getColorFromAttrId(R.attr.color_text));
                    Typeface ttTp = this.mi.getAccountCurrent().getParams().getParamsPerso().getTypeface(this.mi.getContextInterface());

                    holder.tv_contact_email.setTypeface(ttTp, Typeface.NORMAL);
                    holder.iv_contact.setSelected(false);
                    if(draw != null)holder.iv_contact.setImageDrawable(draw);
                    else holder.iv_contact.setImageDrawable(this.mi.getDrawableFromAttrId(R.attr.contact_img_defaut));
                }
                else
                {
                    holder.tv_contact_email.setTextColor(this.mi.getColorFromAttrId(R.attr.color_txt_btn_fav));
                    Typeface ttTp = this.mi.getAccountCurrent().getParams().getParamsPerso().getTypeface(this.mi.getContextInterface());
                    holder.tv_contact_email.setTypeface(ttTp, Typeface.BOLD);

                    Drawable drTemp;
                    if(draw != null)
                    {
                       drTemp = GestionImage.fusion(draw, this.mi.getDrawableFromAttrId(R.attr.check));
                    }
                    else
                    {
                        drTemp = this.mi.getDrawableFromAttrId(R.attr.contact_img_defaut);

                        // An animated state-list default is used as is instead of being merged
                        // with the check. The image view's selected state, set to true below, is
                        // what it reacts to.
                        if(!(drTemp instanceof AnimatedStateListDrawable )) {
                            drTemp = GestionImage.fusion(drTemp, this.mi.getDrawableFromAttrId(R.attr.check));
                        }
                    }


                    if(drTemp != null)holder.iv_contact.setImageDrawable(drTemp);
                    holder.iv_contact.setSelected(true);
                }

                // Only rows shown in this list get a touch listener. It captures the position, not
                // the contact, and reads the item again when touched.
                convertView.setOnTouchListener(new OnTouchItemContact(position));
            }
            else holder.ll_select_contact.setVisibility(View.GONE);
        }
        else
        {
            holder.ll_select_contact.setVisibility(View.GONE);
        }

        return convertView;

    }

    private class OnTouchItemContact implements View.OnTouchListener{

        int position;
        public OnTouchItemContact(int position){
            this.position = position;
        }

        /**
         * Acts on ACTION_DOWN only, and consumes it by returning true when mi.canClick allows this
         * row's key. Other actions, or a refused key, return false so the event passes on.
         */
        public boolean onTouch(View view, MotionEvent e) {
            if(e.getAction() == MotionEvent.ACTION_DOWN) {
                if(mi.canClick(KEY_CTC_SELECT + position))
                {
                    try
                    {
                        // Passes false with this row's key before the selection changes, so the
                        // call is made even if the code after it throws.
                        mi.setCanClick(false, KEY_CTC_SELECT + position);
                        StructContact sContact = getItem(position);

                        // Touching a different contact first clears the previous one. With A
                        // selected, touching B leaves A off and B on; touching A again instead
                        // toggles A off.
                        if(contactSelected != null && sContact!=contactSelected)contactSelected.setSelected(false);

                        if(sContact != null) {

                            sContact.setSelected(!sContact.isSelected());

                            if(sContact != contactSelected)
                                contactSelected = sContact;

                            if(onEvent != null)
                                onEvent.onSelectedChange(sContact.isSelected(), sContact );
                        }

                        // Redraws every row so colours, weights and check marks follow the new
                        // flags. Exceptions are logged and the event is still consumed.
                        notifyDataSetChanged();
                    }
                    catch (Exception ex){
                        GestionLog.logError("Error CustomArrayAdapterParamsContact.OnTouchItemContact.onTouch: " + ex.getMessage());
                    }
                    return true;
                }
            }
            return false;
        }
    }


    @Override
    public void GoToFirst()
    {
        indexStart = 0;
        this.notifyDataSetChanged();
    }

    @Override
    public void loadNextMultiple()
    {

    }

    @Override
    public void loadNext()
    {
        // Advances only while a later item exists: with 20 contacts and maxItems 8, indexStart
        // goes 0, 8, 16 and then stops, since 24 is not below 20.
        if(indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple()
    {

    }

    @Override
    public void loadPrevious()
    {
        // Goes back one page unless already on the first, so indexStart never drops below 0.
        if(indexStart >= maxItems)
        {
            indexStart -= maxItems;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean ExistNext()
    {
        return indexStart + maxItems < listData.size();
    }

    @Override
    public boolean ExistPrevious()
    {
        return indexStart > 0;
    }

    @Override
    public void setItemSelected(List<StructContact> l)
    {
        // Only unique selection is applied; for any other type the flags are left unchanged. Each
        // contact is selected exactly when l contains an equal item, and contactSelected ends as
        // the last such contact in list order, or null if there is none.
        if(typeSelection == TypeSelection.tsUnique)
        {
            contactSelected = null;
            for (StructContact item : listData)
            {
                item.setSelected(l.indexOf(item) != -1);
                if(item.isSelected()) contactSelected = item;
            }
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void setTypeSelection(TypeSelection t)
    {
        this.typeSelection = t;
    }

    @Override
    public List<StructContact> getItemSelected()
    {
        // Collects every contact whose flag is set, in list order, whether it was set by touch or
        // by setItemSelected; the result is empty when none is set.
        List<StructContact> listReturn =new ArrayList<StructContact>();
        for (StructContact myAccountMail : listData)
        {
            if(myAccountMail.isSelected())
                listReturn.add(myAccountMail);
        }
        return listReturn;
    }

    @Override
    public int getPageCurrent()
    {
        return 0;
    }

    @Override
    public int getPageMax()
    {
        return 0;
    }

    public void loadList(List<StructContact> lstNew)
    {
        // Refills in place the list passed to the constructor, which was also handed to the base
        // adapter, then returns to the first page.
        this.listData.clear();
        this.listData.addAll(lstNew);

        GoToFirst();
    }

    public void setMaxItems(int maxItems)
    {
        // Values of zero or below, or equal to the current size, are ignored, which keeps maxItems
        // positive for the modulo and division in getView. indexStart is left as it is.
        if(this.maxItems != maxItems && maxItems>0)
        {
            this.maxItems = maxItems;
            this.notifyDataSetChanged();
        }
    }
}
