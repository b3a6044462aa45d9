/*
 * Pages a full list of web favourites into the slice the adapter actually displays, and keeps at
 * most one of them selected. loadList fills listDataAll, the navigation methods move indexStart by
 * maxItems, and prepareValidCurrentListShow copies that slice into listData, which the superclass
 * renders. The same adapter feeds two ListViews: the left one draws even positions and the right
 * one odd positions. A touch toggles an item's selected flag, updates listSelected and reports the
 * change through OnEvent, while ManagerInterface keys per position block repeated touches.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructItem;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsFavori extends InterfaceCustomArrayAdapter<StructItem<StructFavoriWeb>> {

    private Context ctx;
    private List<StructItem<StructFavoriWeb>> listSelected;
    private List<StructItem<StructFavoriWeb>> listData;
    /**
     * Complete list of favourites; listData only holds the slice that starts at indexStart.
     */
    private List<StructItem<StructFavoriWeb>> listDataAll = new ArrayList<StructItem<StructFavoriWeb>>();
    private TypeSelection typeSelection;
    /**
     * Offset in listDataAll of the first displayed favourite, moved in steps of maxItems.
     */
    private int indexStart = 0;
    /**
     * Page size; the constructor replaces this default with the MAX_ITEM_LIST_FAVORIS resource
     * value.
     */
    private int maxItems = 6;
    private int pageMax = 0;
    private int pageCurrent = 0;
    private ManagerInterface miParams;

    private OnEvent onEvent = null;

    public void setOnEvent(OnEvent onEvent) {
        this.onEvent = onEvent;
    }

    public interface OnEvent {
        void onChecked(boolean value, StructFavoriWeb item);
    }
    /**
     * listItems becomes both the superclass data and listData, so clearing and refilling listData
     * changes what the adapter shows.
     */
    public CustomArrayAdapterParamsFavori(Context context, int resource, List<StructItem<StructFavoriWeb>> listItems, ManagerInterface mi) {
        super(context, resource, listItems, mi);
        this.ctx = context;
        this.listData = listItems;
        this.miParams = mi;
        this.listSelected = new ArrayList<>();
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_FAVORIS);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_params_favori, null);
        }
        ViewHolder vue = new ViewHolder();
        vue.tv_site = (TextView) convertView.findViewById(R.id.tv_site);
        vue.cb_site = (CheckBox) convertView.findViewById(R.id.cb_site);
        vue.ll_site = (LinearLayout) convertView.findViewById(R.id.ll_site);
        vue.iv_lock = (ImageView) convertView.findViewById(R.id.iv_lock);

        StructItem<StructFavoriWeb> item = getItem(position);
        if (item != null) {
            // Even positions are shown in the left list, odd ones in the right list
            if (position % 2 == (parent.getId() == R.id.lv_left_favori ? 0 : 1)) {
                vue.ll_site.setVisibility(View.VISIBLE);

                if (vue.tv_site != null) {
                    String str;
                    // With a label, the text is the label followed by the URL on a second line;
                    // with an empty label, the domain that GestionString.getUrlDomaine takes from
                    // the URL replaces the label.
                    str = (item.item.getLibelle().length() > 0? item.item.getLibelle()+"\n"+item.item.getUrl(): GestionString.getUrlDomaine(item.item.getUrl())+"\n"+item.item.getUrl());
                    vue.tv_site.setText(str.trim());
                }
                if (vue.cb_site != null)
                    vue.cb_site.setChecked(item.selected);

                if (vue.iv_lock != null)
                    vue.iv_lock.setVisibility(item.item.isLocked() ? View.VISIBLE : View.GONE);

                // A new listener is attached on each bind, so it carries the position this
                // recycled row now shows.
                convertView.setOnTouchListener(new OnTouchItemSite(position));
            } else
                vue.ll_site.setVisibility(View.GONE);

        }
        return convertView;
    }

    private class ViewHolder {
        LinearLayout ll_site;
        TextView tv_site;
        CheckBox cb_site;
        ImageView iv_lock;
    }

    private class OnTouchItemSite implements View.OnTouchListener {
        int position;

        public OnTouchItemSite(int pos) {
            this.position = pos;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the press is handled, and only while this position's key still allows clicks;
            // the key is then closed so repeated touches are ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN && miParams.canClick(KEY_FAV_SELECT + position)) {
                try {
                    miParams.setCanClick(false, KEY_FAV_SELECT + position);
                    StructItem<StructFavoriWeb> item = getItem(position);
                    // Selection is single: touching the selected favourite clears it, and touching
                    // another one unsets the previous flag and replaces it. With A selected,
                    // touching B leaves listSelected as [B] with A.selected false.
                    int indexItem = listSelected.indexOf( item );
                    if( indexItem != -1 ){
                        listSelected.remove( item );
                        item.selected = false;
                    }else{
                        if(listSelected.size() > 0)
                            listSelected.get(0).selected = false;
                        listSelected.clear();
                        listSelected.add( item );
                        item.selected = true;
                    }
                    // The listener gets true and the touched favourite when something is now
                    // selected, otherwise false and null.
                    if(onEvent != null)
                        onEvent.onChecked(listSelected.size()>0, listSelected.size()>0 ? item.item : null);
                } catch (Exception e) {
                    GestionLog.logError("Error CustomArrayAdapterParamsFavori.OnTouchItemSite.onTouch: " + e.getMessage());
                }
                // This runs even when the toggle threw, so the checkboxes are redrawn from the
                // selected flags.
                notifyDataSetChanged();
                return true;
            }
            return false;
        }
    }

    /**
     * Copies positions indexStart up to indexStart + maxItems, capped at the list size, into
     * listData. With 13 items, maxItems 6 and indexStart 12, only item 12 is copied; an indexStart
     * past the end leaves listData empty.
     */
    private void prepareValidCurrentListShow(List<StructItem<StructFavoriWeb>> listTampon) {
        List<StructItem<StructFavoriWeb>> temp = new ArrayList<StructItem<StructFavoriWeb>>();
        for (int a = indexStart; a < Math.min((indexStart + maxItems), (listTampon.size())); a++)
            temp.add(listTampon.get(a));

        listData.clear();
        listData.addAll(temp);
    }

    @Override
    public void GoToFirst() {
        indexStart = 0;
        prepareValidCurrentListShow(listDataAll);
        notifyDataSetChanged();
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadNext() {
        if (indexStart + maxItems < listDataAll.size()) {
            indexStart += maxItems;
            prepareValidCurrentListShow(listDataAll);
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
            prepareValidCurrentListShow(listDataAll);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean ExistNext() {
        return indexStart + maxItems < listDataAll.size();
    }

    @Override
    public boolean ExistPrevious() {
        return indexStart > 0;
    }

    @Override
    public void setItemSelected(List<StructItem<StructFavoriWeb>> listSelected) {
        this.listSelected.clear();
        if(listSelected != null && listSelected.size() > 0)
            this.listSelected.add( listSelected.get(0) );
    }

    @Override
    public void setTypeSelection(TypeSelection typeSelect) {
        this.typeSelection = typeSelect;
    }

    @Override
    public List<StructItem<StructFavoriWeb>> getItemSelected() {
        return listSelected;
    }

    @Override
    public void loadList(List<StructItem<StructFavoriWeb>> listItems) {
        // Remembers the old first favourite so that a change in size can be told apart from a
        // different list.
        StructItem<StructFavoriWeb> structItemSelected = null;
        int oldSize = listDataAll.size();
        if(listDataAll.size() > 0) structItemSelected = listDataAll.get(0);

        listDataAll.clear();
        listDataAll.addAll(listItems);
        // A selection that is still present opens the page holding it: at index 13 with maxItems
        // 6, indexStart becomes (13 / 6) * 6 = 12. A selection no longer present is dropped and
        // the first page is shown.
        if(listSelected.size() > 0){
            if(listDataAll.indexOf(listSelected.get(0)) != -1) {
                int index = listDataAll.indexOf(listSelected.get(0));
                indexStart = (index / maxItems) * maxItems;
            } else {
                listSelected.clear();
                indexStart = 0;
            }
            prepareValidCurrentListShow(listDataAll);
            notifyDataSetChanged();
        }
        else if ((oldSize + 1) == listDataAll.size()){
            indexStart = (listDataAll.size() / maxItems) * maxItems;
            if((listDataAll.size() % maxItems) == 0 && listDataAll.size() > 0) indexStart -= maxItems;
            prepareValidCurrentListShow(listDataAll);
            notifyDataSetChanged();
        }else if ( oldSize != listDataAll.size() && structItemSelected != null && listDataAll.size() != 0 && (listDataAll.get(0).item.getIdWeb() == structItemSelected.item.getIdWeb()) ) {
            if((listDataAll.size() % maxItems) == 0) indexStart = Math.max(indexStart - maxItems, 0);
            prepareValidCurrentListShow(listDataAll);
            notifyDataSetChanged();
        }else GoToFirst();
    }

    @Override
    public int getPageMax() {
        // Rounds up and counts an empty list as one page: with maxItems 6, 13 items give 3 pages,
        // 12 give 2 and 0 give 1.
        pageMax = listDataAll.size() / maxItems;
        if((listDataAll.size() % maxItems) != 0 || listDataAll.size() == 0 ) pageMax++;
        return pageMax;
    }

    @Override
    public int getPageCurrent() {
        // Page numbers start at 1: indexStart 12 with maxItems 6 is page 3.
        pageCurrent = (indexStart / maxItems) + 1;
        return pageCurrent;
    }

    private final String KEY_FAV_SELECT = "KEY_FAV_SELECT_";


    /**
     * Zero or negative sizes are ignored, which keeps the divisions by maxItems in the paging
     * methods valid.
     */
    public void setMaxItems(int max){
        if( maxItems != max && max > 0 ) {
            maxItems = max;
            notifyDataSetChanged();
        }
    }
}
