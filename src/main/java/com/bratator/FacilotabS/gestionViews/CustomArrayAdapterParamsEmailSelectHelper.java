/*
 * Lists contacts across two list views, each row with a checkbox showing whether the contact is a
 * helper, and toggles and saves that flag on touch. getView fills only rows inside the page window
 * [indexStart, indexStart+maxItems) and splits them by position parity between the lv_left_compte
 * view and the other; every other row is collapsed. loadNext, loadPrevious and GoToFirst move the
 * window by whole pages. The helping flag on each StructContact is the only selection state:
 * getItemSelected reads it back and setItemSelected does nothing.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsEmailSelectHelper extends InterfaceCustomArrayAdapter<StructContact>
{
    int indexStart = 0;
    /**
     * Rows per page over both lists; the 14 is replaced in the constructor by the
     * MAX_ITEM_LIST_AIDANT integer resource.
     */
    int maxItems        = 14;
    int pageMax         = 0;
    int pageCurrent     = 0;

    List<StructContact> listData;

    Context ctx;
    /**
     * Source of the current account, which stores each toggled contact.
     */
    ManagerInterface  miParams;

    public CustomArrayAdapterParamsEmailSelectHelper(Context context, int textViewResourceId, List<StructContact> listData, ManagerInterface miParams)
    {
        super(context, textViewResourceId, listData, miParams);
        this.ctx = context;
        this.listData = listData;
        this.miParams = miParams;
        maxItems =  this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_AIDANT);
    }

    private class ViewHolder
    {
        LinearLayout ll_compte;
        CheckBox cb_compte;
        TextView tv_compte;
    }

    TypeSelection typeSelection; // Gestion de la sélection unique

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_params_comptes, null);

        }
        ViewHolder holder = new ViewHolder();
        holder.tv_compte = (TextView)convertView.findViewById(R.id.tv_compte);
        holder.cb_compte = (CheckBox) convertView.findViewById(R.id.cb_compte);
        holder.ll_compte = (LinearLayout)convertView.findViewById(R.id.ll_compte);

        StructContact mail = this.getItem(position);


        // Only positions of the current page reach the parity split. With maxItems 14 and
        // indexStart 14, positions 14, 16 … 26 go left and 15, 17 … 27 go right.
        if(position>=indexStart && position<indexStart+maxItems)
        {
            boolean isCorrectList = false;

            // Even positions go to the left list, odd positions to the right one
            if(parent.getId() == R.id.lv_left_compte)isCorrectList = position % 2 == 0;
            else  isCorrectList = position % 2 == 1;

            if(isCorrectList)
            {
                holder.ll_compte.setVisibility(View.VISIBLE);

                // Text and checkbox are set on every bind because rows are recycled and may still
                // show another contact's state.
                if(holder.tv_compte != null)
                    holder.tv_compte.setText(mail.getEmail());
                if(holder.cb_compte != null)
                    holder.cb_compte.setChecked(mail.isHelping());

                // The listener captures the position and reads the contact again when touched.
                convertView.setOnTouchListener(new OnTouchItemHelper(position));
            }
            else {
                holder.ll_compte.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.ll_compte.setVisibility(View.GONE);
        }

        return convertView;
    }

    // Gere l appuis sur le contact
    private class OnTouchItemHelper implements View.OnTouchListener
    {
        int position;
        public OnTouchItemHelper(int position){
            this.position = position;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                try {
                    StructContact sContact = getItem(position);
                    ((CheckBox) view.findViewById(R.id.cb_compte)).setChecked(!sContact.isHelping());
                    sContact.setHelping(!sContact.isHelping());
                    miParams.getAccountCurrent().updateContact(sContact);
                }
                catch (Exception e){
                    GestionLog.logError("CustomArrayAdapterParamsEmailSelectHelper.OnTouchItemHelper.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public void loadNext()
    {
        // Advances a whole page only while an item lies beyond the current one; for example, 30
        // contacts at 14 per page allow indexStart 0, 14 and 28.
        if(indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple(){
    }

    @Override
    public void loadPrevious()
    {
        // Steps back a whole page unless already on the first.
        if(indexStart >= maxItems) {
            indexStart -= maxItems;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple(){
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
    public void setTypeSelection(TypeSelection t)
    {
        this.typeSelection = t;
    }

    @Override
    public List<StructContact> getItemSelected()
    {
        List<StructContact> listReturn =new ArrayList<StructContact>();
        // Returns every contact flagged as helping, in list order; the result is empty when none
        // is flagged.
        for (StructContact myAccountMail : listData)
        {
            if(myAccountMail.isHelping())
                listReturn.add(myAccountMail);
        }
        return listReturn;
    }

    @Override
    public void setItemSelected(List<StructContact> l){
    }

    public void loadList(List<StructContact> lstNew)
    {
        // Refills in place the list passed to the constructor, then returns to the first page.
        this.listData.clear();
        this.listData.addAll(lstNew);

        GoToFirst();
    }

    public void GoToFirst()
    {
        indexStart = 0;
        this.notifyDataSetChanged();
    }

    @Override
    public int getPageMax()
    {
        // No page count is kept here; both page getters return 0.
        return 0;
    }

    @Override
    public int getPageCurrent()
    {
        return 0;

    }
}
