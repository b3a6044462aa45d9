/*
 * Shows a page of mail accounts as buttons labelled with the address plus a deactivated or
 * principal note, and opens the account screen for the account touched. getView fills only rows
 * inside [indexStart, indexStart+maxItems) that hold a non-null account and collapses the rest.
 * loadNext, loadPrevious and GoToFirst move that window by whole pages. getPageCurrent also
 * recomputes pageMax, so it must run before getPageMax for the count to be current. One chosen
 * account is kept in compteSelected by setItemSelected and returned by getItemSelected.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsEmailList extends InterfaceCustomArrayAdapter<StructAccountMail>
{
    int indexStart      = 0;
    /**
     * Accounts per page; the 8 is replaced in the constructor by the MAX_ITEM_LIST_EMAILS integer
     * resource.
     */
    int maxItems        = 8;
    /**
     * Page count cached by getPageCurrent and only read by getPageMax.
     */
    int pageMax         = 0;
    int pageCurrent     = 0;

    List<StructAccountMail> listData;
    List<StructAccountMail> listSelected;

    Context ctx;

    CheckBox cbSelected = null;
    /**
     * Account stored by setItemSelected; null until then.
     */
    StructAccountMail compteSelected =null;

    ManagerInterface mi;
    ManagerInterface miParams;

    public CustomArrayAdapterParamsEmailList(Context context, int textViewResourceId, List<StructAccountMail> listFiles, ManagerInterface mi, ManagerInterface miParams)
    {
        super(context, textViewResourceId, listFiles, mi);
        this.ctx = context;
        this.listData = listFiles;
        this.mi = mi;
        this.miParams = miParams;
        listSelected = new ArrayList<StructAccountMail>();

        maxItems =  this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_EMAILS);
    }

    private class ViewHolder
    {
        LinearLayout ll_background;
        ImageView iv_status;
        Button btn_account;
    }

    TypeSelection typeSelection; // Gestion de la sélection unique

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(convertView == null){
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_params_connexion, null);

        }
        ViewHolder holder = new ViewHolder();
        holder.iv_status = ((ImageView) convertView.findViewById(R.id.iv_wifi));
        holder.btn_account = ((Button) convertView.findViewById(R.id.btn_wifi));

        holder.ll_background = (LinearLayout)convertView.findViewById(R.id.ll_connexion);

        StructAccountMail mail = this.getItem(position);



        // A null item is treated like an off-page row and collapsed.
        if(position>=indexStart && position<indexStart+maxItems && mail != null)
        {
            holder.ll_background.setVisibility(View.VISIBLE);

            if(holder.btn_account != null)
            {
                String lbl = "";
                // A deactivated account always gets the deactivated note, even if it is the
                // current account's principal address. A valid account gets the principal note
                // when its id matches; otherwise it gets no note and the text ends with a space.
                if(!mail.getIsValidAccount())
                {
                    lbl +=  mi.getStringFromId(R.string.txt_info_email_deactivated);
                }
                else if(mi.getAccountCurrent().getAccountMailPrincipal().getIdAccount() == mail.getIdAccount())
                {
                    lbl +=  mi.getStringFromId(R.string.txt_info_email_principal);
                }

                holder.btn_account.setText(mail.getEmail() + " " + lbl);
                // The listener goes on the button, not on the row, so touches elsewhere in the row
                // are not handled here.
                holder.btn_account.setOnTouchListener(new OnTouchItemCompte(position));
            }
            if(holder.iv_status != null){
                // 4 is View.INVISIBLE: the status icon is hidden but keeps its space in the
                // layout.
                holder.iv_status.setVisibility(4);
            }
        }
        else
        {
            holder.ll_background.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class OnTouchItemCompte implements View.OnTouchListener
    {
        int position;
        public OnTouchItemCompte(int position)
        {
            this.position = position;
        }

        public boolean onTouch(View view, MotionEvent e) {
            if(e.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    StructAccountMail sCompte = getItem(position);
                    // The current account's own entry opens in tcmModifierCompte mode and any
                    // other account in tcmEditAccountAssociate mode, with the account itself
                    // passed as view data. Failures are logged and the touch is still consumed.
                    mi.showView(ManagerInterface.TShowView.tsvComptes, new InterfaceViews.DatasView[]{new InterfaceViews.DatasView(mi.getFacilotab().getAccountCurrent().getIdAccount() == sCompte.getIdAccount() ?
                            ViewComptes.TCompteMode.tcmModifierCompte : ViewComptes.TCompteMode.tcmEditAccountAssociate,sCompte)});
                }
                catch (Exception ex){
                    GestionLog.logError("Error CustomArrayAdapterParamsEmailList.OnTouchItemCompte.onTouch: " + ex.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    @Override
    public void loadNext(){
        // Moves forward a whole page only while an item lies beyond the current one.
        if(indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple(){
    }

    @Override
    public void loadPrevious(){
        // Moves back a whole page unless already on the first, keeping indexStart at 0 or above.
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
    public List<StructAccountMail> getItemSelected()
    {
        List<StructAccountMail> listReturn =new ArrayList<StructAccountMail>();
        // Always returns a one-element list; its element is null until setItemSelected has stored
        // an account.
        listReturn.add(compteSelected);
        return listReturn;
    }

    @Override
    public void setItemSelected(List<StructAccountMail> l)
    {
        // Null or empty lists, and a first account equal to the stored one, are ignored. Only the
        // first element is kept, and for unique selection the remembered checkbox is unticked
        // first.
        if(l != null && l.size() > 0 && !l.get(0).equals(compteSelected)) {
            try {
                if(typeSelection == TypeSelection.tsUnique) {
                    if(cbSelected != null && cbSelected.isChecked()){
                        cbSelected.setChecked(false);
                    }
                }
            }
            catch(Exception ex){
                GestionLog.logError("Error CustomArrayAdapterParamsEmailList.setItemSelected: " + ex.getMessage());
            }
            compteSelected =  l.get(0);
            this.notifyDataSetChanged();
        }
    }

    public void loadList(List<StructAccountMail> lstNew)
    {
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
        return pageMax;
    }

    @Override
    public int getPageCurrent()
    {
        // Ceiling of size / maxItems, with at least one page. At 8 per page, 20 accounts give 2
        // plus 1 for the remainder, so 3; 16 accounts give 2; an empty list gives 1. The current
        // page is 1-based, so indexStart 16 gives 16/8+1 = 3.
        pageMax = listData.size() / maxItems;
        if(listData.size() % maxItems != 0 || listData.size() == 0)pageMax++;// pas de division a 0

        return pageCurrent = (indexStart / maxItems)+1;
    }
}
