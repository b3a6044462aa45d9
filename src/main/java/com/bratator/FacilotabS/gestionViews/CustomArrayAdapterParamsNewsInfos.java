/*
 * Feeds RSS source entries to list views one page at a time, with a single selection. The full
 * list is kept in listDataAll. Each paging call moves indexStart by maxItems, copies that window
 * into listData (the list given to the base adapter) and refreshes. loadList chooses which page to
 * land on after the data changes, so the selected entry, a newly appended one or the current
 * position stays in view. Rows are split between two list views by position parity, and a touch
 * toggles the selected entry and reports it through OnEvent.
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
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.RSS.StructInfoRss;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsNewsInfos extends InterfaceCustomArrayAdapter<StructInfoRss> {
    /**
     * Full data set; listData holds the page window that prepareValidCurrentListShow copies from
     * it.
     */
    private List<StructInfoRss> listDataAll = new ArrayList<StructInfoRss>();
    private Context ctx;
    /**
     * The list handed to the base constructor; it is refilled in place rather than replaced, so
     * the reference stays the one the base was given.
     */
    private List<StructInfoRss> listData;
    private ManagerInterface miParams;
    /**
     * Holds at most one entry here: setItemSelected keeps only the first element, and a touch
     * clears the list before adding.
     */
    private List<StructInfoRss> listSelected;
    /**
     * Position in listDataAll of the first shown entry; the paging methods move it in steps of
     * maxItems.
     */
    private int indexStart = 0;
    private TypeSelection typeSelection;
    /**
     * Default page size, replaced in the constructor by the MAX_ITEM_LIST_FAVORIS resource.
     */
    private int maxItems = 6;
    private int pageMax = 0;
    private int pageCurrent = 0;
    private OnEvent onEvent = null;
    /**
     * Joined with a row position to form the per-row key passed to miParams' click gate.
     */
    private final String KEY_FAV_SELECT = "KEY_FAV_SELECT_";

    public interface OnEvent {
        void onChecked(boolean b, StructInfoRss struct);
    }

    public CustomArrayAdapterParamsNewsInfos(Context context, int textViewResourceId, List<StructInfoRss> objects, ManagerInterface context1) {
        super(context, textViewResourceId, objects, context1);
        this.ctx = context;
        this.listData = objects;
        miParams = context1;
        listSelected = new ArrayList<StructInfoRss>();
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_FAVORIS);
    }

    public void setOnEvent(OnEvent onEvent) {
        this.onEvent = onEvent;
    }

    /**
     * Rows are split between two list views that share this adapter. The one with id
     * lv_left_favori draws even positions and any other draws odd ones; the other half is returned
     * with ll_site GONE. For example, position 3 shows only in the non-left list. A new holder is
     * built on every call and no tag is stored on the view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_params_app, null);
        }
        ViewHolder holder = new ViewHolder();
        holder.tv_site = (TextView) convertView.findViewById(R.id.tv_app);
        holder.cb_site = (CheckBox) convertView.findViewById(R.id.cb_app);
        holder.ll_site = (LinearLayout) convertView.findViewById(R.id.ll_app);
        holder.iv_lock = (ImageView) convertView.findViewById(R.id.iv_app);
        StructInfoRss oStruct = getItem(position);
        if (oStruct != null) {
            int idList = parent.getId();
            int iModuleGauche = idList == R.id.lv_left_favori ? 0 : 1;
            if (position % 2 == iModuleGauche) {
                holder.ll_site.setVisibility(View.VISIBLE);
            } else {
                holder.ll_site.setVisibility(View.GONE);
                return convertView;
            }

            if (holder.tv_site != null) {
                // Falls back to the domain of the feed URL when the title is empty.
                String name = oStruct.getTitle().length() > 0 ? oStruct.getTitle() : GestionString.getUrlDomaine(oStruct.getUrlRss());
                holder.tv_site.setText(name.trim());
            }
            if (holder.cb_site != null) {
                // Checked state comes from listSelected membership, which relies on the entries'
                // equals.
                holder.cb_site.setChecked(listSelected.contains(oStruct));
            }
            if (holder.iv_lock != null) {
                holder.iv_lock.setVisibility(View.VISIBLE);
                // Eye icon shows whether the feed is activated.
                holder.iv_lock.setImageResource(oStruct.isActivated() ? R.drawable.ic_visibility_on : R.drawable.ic_visibility_off);
            }
            // The listener is replaced on each bind so it carries the position this recycled view
            // now shows.
            convertView.setOnTouchListener(new OnTouchItemSite(position));
        }
        return convertView;
    }

    /**
     * Copies entries indexStart to indexStart+maxItems-1 of liste, clipped to its size, into
     * listData. For example, size 10, maxItems 6 and indexStart 6 give entries 6 to 9, and an
     * indexStart past the end gives an empty page. The window is built in listTmp before listData
     * is cleared.
     */
    private void prepareValidCurrentListShow(List<StructInfoRss> liste) {
        List<StructInfoRss> listTmp = new ArrayList<StructInfoRss>();
        for (int i = indexStart; i < Math.min(indexStart + maxItems, liste.size()); i++) {
            listTmp.add(liste.get(i));
        }
        listData.clear();
        listData.addAll(listTmp);
    }

    @Override
    public void GoToFirst() {
        indexStart = 0;
        prepareValidCurrentListShow(listDataAll);
        notifyDataSetChanged();
    }

    @Override
    public void loadNext() {
        // Moves forward only while some entry lies past the current window. With size 12 and
        // maxItems 6 it goes from 0 to 6, then stops.
        if (indexStart + maxItems < listDataAll.size()) {
            indexStart += maxItems;
            prepareValidCurrentListShow(listDataAll);
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple() {
    }

    @Override
    public void loadPrevious() {
        // Steps back only when a full page lies before indexStart, so indexStart cannot go
        // negative.
        if (indexStart >= maxItems) {
            indexStart -= maxItems;
            prepareValidCurrentListShow(listDataAll);
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple() {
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
    public void setItemSelected(List<StructInfoRss> list) {
        // Keeps only the first element of list; a null or empty list leaves nothing selected. No
        // refresh is triggered here.
        listSelected.clear();
        if (list != null && list.size() > 0)
            listSelected.add(list.get(0));
    }

    @Override
    public void setTypeSelection(TypeSelection typeSelection) {
        this.typeSelection = typeSelection;
    }

    @Override
    public List<StructInfoRss> getItemSelected() {
        return listSelected;
    }

    @Override
    public void loadList(List<StructInfoRss> liste) {
        // Remembers the old first entry and the old size so the branches below can tell how the
        // list changed.
        StructInfoRss last = null;
        if (listDataAll.size() > 0) {
            last = listDataAll.get(0);
        }
        int nbList = listDataAll.size();
        listDataAll.clear();
        listDataAll.addAll(liste);
        if (listSelected.size() > 0) {
            // The selected entry is still present, so land on the page that holds it. For example,
            // index 13 with maxItems 6 gives indexStart (13/6)*6 = 12.
            if (listDataAll.contains(listSelected.get(0))) {
                int index = listDataAll.indexOf(listSelected.get(0));
                indexStart = (index / maxItems) * maxItems;
            } else {
                // The selection is gone, so drop it. If the old window now starts past the end,
                // move to the start of the last page: size 10 with maxItems 6 gives (9/6)*6 = 6,
                // and size 0 gives 0.
                listSelected.clear();
                if (indexStart >= listDataAll.size()) {
                    indexStart = Math.max(0, ((listDataAll.size() - 1) / maxItems) * maxItems);
                }
            }
            prepareValidCurrentListShow(listDataAll);
            notifyDataSetChanged();
        } else {
            // Exactly one entry was added, so show the last page. With maxItems 6, size 13 gives
            // 12. Size 12 gives 12 and then 6, because 12 falls on a page boundary.
            if ((nbList + 1) == listDataAll.size()) {
                indexStart = (listDataAll.size() / maxItems) * maxItems;
                if (listDataAll.size() % maxItems == 0 && listDataAll.size() > 0) {
                    indexStart -= maxItems;
                }
                prepareValidCurrentListShow(listDataAll);
                notifyDataSetChanged();
            } else if (nbList != listDataAll.size() && last != null && listDataAll.size() != 0 && (listDataAll.get(0).getIdInfoRss() == last.getIdInfoRss())) {
                if (listDataAll.size() % maxItems == 0) {
                    indexStart = Math.max(indexStart - maxItems, 0);
                }
                prepareValidCurrentListShow(listDataAll);
                notifyDataSetChanged();
            } else {
                // Any other change restarts at the first page.
                GoToFirst();
            }
        }
    }

    @Override
    public int getPageMax() {
        // Counts pages, rounding up and reporting one page for an empty list. With maxItems 6,
        // sizes 0, 12 and 13 give 1, 2 and 3.
        pageMax = listDataAll.size() / maxItems;
        if (listDataAll.size() % maxItems != 0 || listDataAll.size() == 0) {
            pageMax++;
        }
        return pageMax;
    }

    @Override
    public int getPageCurrent() {
        // 1-based page number; indexStart 12 with maxItems 6 gives 3.
        pageCurrent = (indexStart / maxItems) + 1;
        return pageCurrent;
    }

    public void setMaxItems(int maxItems) {
        // Ignores zero, negative or unchanged sizes. It only refreshes: indexStart and the window
        // already copied into listData are not recomputed here.
        if (this.maxItems != maxItems && (maxItems > 0)) {
            this.maxItems = maxItems;
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        TextView tv_site;
        CheckBox cb_site;
        LinearLayout ll_site;
        ImageView iv_lock;
    }

    private class OnTouchItemSite implements View.OnTouchListener {
        int position;

        public OnTouchItemSite(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A row acts on ACTION_DOWN only when miParams allows clicks for this row's
                    // key; that key is then switched off through setCanClick.
                    if (CustomArrayAdapterParamsNewsInfos.this.miParams.canClick(KEY_FAV_SELECT + position)) {
                        try {
                            CustomArrayAdapterParamsNewsInfos.this.miParams.setCanClick(false, KEY_FAV_SELECT + position);
                            StructInfoRss oSiteSel = getItem(position);
                            // Touching the selected entry deselects it, and touching another entry
                            // replaces it, so at most one stays selected.
                            if (listSelected.contains(oSiteSel)) {
                                listSelected.remove(oSiteSel);
                            } else {
                                listSelected.clear();
                                listSelected.add(oSiteSel);
                            }
                            if (onEvent != null) {
                                // Reports true with the entry when something is now selected,
                                // otherwise false with null.
                                onEvent.onChecked(listSelected.size() > 0 ? true : false, listSelected.size() > 0 ? oSiteSel : null);
                            }
                        } catch (Exception e) {
                            GestionLog.logError("Error CustomArrayAdapterParamsFavori.OnTouchItemSite.onTouch: " + e.getMessage());
                        }
                        // Runs even if the handler threw, so the checkboxes are redrawn from
                        // listSelected; the event is consumed.
                        notifyDataSetChanged();
                        return true;
                    }
                    break;
            }
            // Other actions, and a closed gate, fall through unconsumed.
            return false;
        }
    }
}
