/*
 * Feeds one page of places to two side-by-side list views. A row shows only when its position lies
 * in the current window and its parity matches the parent list. Paging moves indexStart over
 * listData in steps of maxItems. The current place is selectionData, drawn as a checked box;
 * touching a row selects it, saves its shown text as the account's weather place, resets the
 * weather update file and returns to the previous view.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.meteo.GestionMeteo;
import com.bratator.utils.GestionLog;
import com.bratator.utils.PlaceGoogle.StructPlaceGoogle;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsAffichageLieu extends InterfaceCustomArrayAdapter<StructPlaceGoogle>
{
    Context ctx;
    StructPlaceGoogle selectionData = null;
    TypeSelection typeSelection;
    List<StructPlaceGoogle> listData;
    List<StructPlaceGoogle> listSelected;
    /**
     * Last checkbox drawn or touched as checked, kept so a new selection can uncheck it.
     */
    CheckBox cbSelected = null;
    int indexStart = 0;
    int maxItems = 8;
    int pageMax = 0;
    int pageCurrent = 0;
    ManagerInterface miParamsAffichage;

    public CustomArrayAdapterParamsAffichageLieu(Context context, int resource, List<StructPlaceGoogle> objects, ManagerInterface miParamsAffichage)
    {
        super(context, resource, objects, miParamsAffichage);
        ctx = context;
        listData = objects;
        this.miParamsAffichage = miParamsAffichage;
        listSelected = new ArrayList<StructPlaceGoogle>();

        // Replaces the default of 8 for the page window size.
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_PLACE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        if (v == null)
        {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.item_params_affichage_lieu, null);
        }

        ViewHolder holder = new ViewHolder();
        holder.cb_place = (CheckBox) v.findViewById(R.id.cb_place);
        holder.ll_place = (LinearLayout) v.findViewById(R.id.ll_place);


        // Example: maxItems 8, indexStart 8: the left list shows 8, 10, 12 and 14, any other
        // parent shows 9, 11, 13 and 15.
        if (position >= indexStart && position < indexStart + maxItems && (position % 2 == (parent.getId() == R.id.lv_place_left ? 0 : 1)))
        {
            holder.ll_place.setVisibility(View.VISIBLE);

            StructPlaceGoogle p = getItem(position);

            if (p != null)
            {
                if (holder.cb_place.getText() != null)
                    holder.cb_place.setText(p.getPlaceShow());

                if (holder.cb_place != null)
                    if (selectionData != null && p.equals(selectionData))
                    {
                        holder.cb_place.setChecked(true);
                        cbSelected = holder.cb_place;
                    } else
                        holder.cb_place.setChecked(false);

                v.setOnTouchListener(new OnTouchItemPlace(position));
            }
        } else
            holder.ll_place.setVisibility(View.GONE);


        return v;
    }

    /**
     * Advances only if an item lies past the window. Example: 20 places, maxItems 8: indexStart
     * goes 0, 8, 16, then stops.
     */
    @Override
    public void loadNext()
    {
        if (indexStart + maxItems < listData.size())
        {
            indexStart += maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple()
    {

    }

    @Override
    public void loadPrevious()
    {
        if (indexStart >= maxItems)
        {
            indexStart -= maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple()
    {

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
    public void setTypeSelection(TypeSelection typeSelection)
    {
        this.typeSelection = typeSelection;
    }

    @Override
    public List<StructPlaceGoogle> getItemSelected()
    {
        return listSelected;
    }

    /**
     * Ignores null, empty or unchanged selections. In unique mode it unchecks the previous box
     * only if its text still equals the old place, since a recycled row may now show another
     * place. It keeps the caller's list itself.
     */
    @Override
    public void setItemSelected(List<StructPlaceGoogle> listSelection)
    {
        if (listSelection != null && listSelection.size() > 0 && !listSelection.get(0).equals(selectionData))
        {
            try
            {
                if (typeSelection == TypeSelection.tsUnique)
                    if (cbSelected != null && cbSelected.isChecked() && cbSelected.getText().toString().equalsIgnoreCase(selectionData.getPlaceShow()))
                        cbSelected.setChecked(false);
            } catch (Exception ex)
            {
                GestionLog.logError("Error CustomArrayAdapterParamsAffichageLieu.setItemSelected: " + ex.getMessage());
            }
            selectionData = listSelection.get(0);
            listSelected = listSelection;

            notifyDataSetChanged();
        }
    }

    @Override
    public void loadList(List<StructPlaceGoogle> newList)
    {
        listData.clear();
        listData.addAll(newList);
        GoToFirst();
    }

    @Override
    public void GoToFirst()
    {
        indexStart = 0;
        notifyDataSetChanged();
    }

    /**
     * Page counts are not tracked here; both getters always return 0.
     */
    @Override
    public int getPageMax()
    {
        return 0;
    }

    @Override
    public int getPageCurrent()
    {
        return 0;
    }

    private class ViewHolder
    {
        CheckBox cb_place;
        LinearLayout ll_place;
    }

    private class OnTouchItemPlace implements View.OnTouchListener
    {
        int position;

        public OnTouchItemPlace(int position)
        {
            this.position = position;
        }

        /**
         * Edits listSelected in place before calling setItemSelected, so the list reference is
         * unchanged and only selectionData moves. The box is checked directly so the text read
         * next is this row's. ACTION_DOWN returns true even when a step throws.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    listSelected.clear();
                    listSelected.add(getItem(position));
                    setItemSelected(listSelected);
                    CheckBox cb_place = (CheckBox) v.findViewById(R.id.cb_place);
                    cb_place.setChecked(true);
                    cbSelected = cb_place;

                    // The saved place is the checkbox text, which getView set from getPlaceShow.
                    miParamsAffichage.getAccountCurrent().getParams().getParamsPerso().setWeatherPlace(cbSelected.getText().toString());
                    GestionMeteo.resetFileLastUpdate();

                    miParamsAffichage.setCanClick(true);
                    miParamsAffichage.backView();
                } catch (Exception ex)
                {
                    GestionLog.logError("Error CustomArrayAdapterParamsAffichageLieu.OnTouchItemPlace.onTouch: " + ex.getMessage());
                }

                return true;
            }
            return false;
        }
    }
}
