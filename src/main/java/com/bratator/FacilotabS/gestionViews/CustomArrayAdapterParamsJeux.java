/*
 * Lists games as checkboxes labelled with their display names. Like the filter adapter, it pages
 * them by hiding rows outside indexStart to indexStart + maxItems and splits even and odd
 * positions between left and right ListViews. listSelected holds the games shown unchecked; a
 * touch moves a game in or out of it, sets the checkbox to match and reports the new checked state
 * through OnEvent. setItemSelected stores the caller's list itself, so touches change that same
 * list.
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
import com.bratator.FacilotabS.util.Jeux.StructureInfoJeux;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsJeux extends InterfaceCustomArrayAdapter<StructureInfoJeux> {

    Context ctx;
    /**
     * Games in this list are drawn unchecked; a game absent from it is drawn checked.
     */
    List<StructureInfoJeux> listSelected;
    List<StructureInfoJeux> listData;
    TypeSelection typeSelection;
    int indexStart = 0;
    int maxItems = 10;
    int pageMax = 0;
    int pageCurrent = 0;
    ManagerInterface miParams;

    private OnEvent onEvent = null;

    public void setOnEvent(OnEvent onEvent) {
        this.onEvent = onEvent;
    }

    public CustomArrayAdapterParamsJeux(Context context, int resource, List<StructureInfoJeux> listItems, ManagerInterface miParams) {
        super(context, resource, listItems, miParams);
        this.ctx = context;
        this.listData = listItems;
        this.miParams = miParams;
        this.listSelected = new ArrayList<>();
        // The MAX_ITEM_LIST_JEUX resource replaces the default page size of 10.
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_JEUX);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_params_jeux, null);
        }
        try {
            ViewHolder vue = new ViewHolder();
            vue.cb_jeux = (CheckBox) convertView.findViewById(R.id.cb_jeux);
            vue.ll_jeux = (LinearLayout) convertView.findViewById(R.id.ll_jeux);
            // With indexStart 10 and maxItems 10, the left list draws positions 10, 12, 14, 16 and
            // 18 and hides all others.
            if (position < indexStart || position >= (indexStart + maxItems) || position % 2 != (parent.getId() == R.id.lv_left_jeux ? 0 : 1))
                vue.ll_jeux.setVisibility(View.GONE);
            else {
                vue.ll_jeux.setVisibility(View.VISIBLE);
                StructureInfoJeux item = getItem(position);
                if (item != null) {
                    if (vue.cb_jeux != null) {
                        vue.cb_jeux.setText(item.getDispName());
                        // Games in the selected list are shown unchecked
                        if( listSelected.indexOf( item ) == -1)
                            vue.cb_jeux.setChecked(true);
                        else vue.cb_jeux.setChecked( false );
                    }
                    // A new listener on each draw follows the position this recycled row now
                    // shows.
                    convertView.setOnTouchListener(new OnTouchItemJeux(position));
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Error CustomArrayAdapterParamsJeux.getView : " + e.getMessage());
        }
        return convertView;
    }

    @Override
    public void GoToFirst() {
        indexStart = 0;
        notifyDataSetChanged();
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadNext() {
        // Moves forward only when the next page starts inside the list.
        if (indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple() {

    }

    @Override
    public void loadPrevious() {
        if (indexStart >= maxItems) {
            indexStart -= maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean ExistNext() {
        return indexStart + maxItems < listData.size();
    }

    @Override
    public boolean ExistPrevious() {
        return indexStart > 0;
    }

    @Override
    public void setItemSelected(List<StructureInfoJeux> listSelected) {
        // The list is kept by reference, not copied, so the caller and the touch handler share it.
        this.listSelected = listSelected;
    }

    @Override
    public void setTypeSelection(TypeSelection typeSelect) {
        this.typeSelection = typeSelect;
    }

    @Override
    public List<StructureInfoJeux> getItemSelected() {
        return listSelected;
    }

    @Override
    public void loadList(List<StructureInfoJeux> listData) {
        // Replaces the content but keeps indexStart, so the same page offset applies to the new
        // list.
        this.listData.clear();
        this.listData.addAll(listData);
        notifyDataSetChanged();
    }

    @Override
    public int getPageMax() {
        return pageMax;
    }

    @Override
    public int getPageCurrent() {
        return pageCurrent;
    }

    private class ViewHolder {
        LinearLayout ll_jeux;
        CheckBox cb_jeux;
    }

    private final String KEY_JEU_SELECT = "KEY_JEU_SELECT_";

    private class OnTouchItemJeux implements View.OnTouchListener {
        int position;

        public OnTouchItemJeux(int pos) {
            this.position = pos;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the press is handled, and only while this position's key allows clicks; the key
            // is then closed to ignore repeats.
            if (event.getAction() == MotionEvent.ACTION_DOWN && miParams.canClick(KEY_JEU_SELECT + position)) {
                try {
                    miParams.setCanClick(false, KEY_JEU_SELECT + position);
                    StructureInfoJeux item = getItem(position);
                    CheckBox cb_jeu = (CheckBox) v.findViewById(R.id.cb_jeux);
                    // A game already in listSelected leaves it and is shown checked; any other
                    // game joins it and is shown unchecked.
                    if( listSelected.indexOf( item ) != -1 ){
                        listSelected.remove( item );
                        cb_jeu.setChecked(true);
                    }else {
                        listSelected.add( item );
                        cb_jeu.setChecked(false);
                    }

                    // Reports the checkbox state just set, so true means the game is no longer in
                    // listSelected.
                    if(onEvent != null)
                        onEvent.onCheckedChange( cb_jeu.isChecked(), item);

                } catch (Exception e) {
                    GestionLog.logError("Error CustomArrayAdapterParamsJeux.OnTouchItemJeux.onTouch: " + e.getMessage());
                }
                // This redraws even if the toggle threw, so the rows match listSelected again.
                notifyDataSetChanged();
                return true;
            }
            return false;
        }
    }

    public void setMaxItems(int max){
        // Zero or negative sizes are ignored, since they would break the page range checks.
        if( maxItems != max && max > 0 ) {
            maxItems = max;
            notifyDataSetChanged();
        }
    }

    public interface OnEvent {
        void onCheckedChange(boolean check, StructureInfoJeux item);
    }
}
