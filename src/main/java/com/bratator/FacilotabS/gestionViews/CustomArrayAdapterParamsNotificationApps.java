/*
 * Shows application entries in pages, with checkboxes for multiple selection. listData is the full
 * list, and getView does the paging by hiding rows outside indexStart to indexStart+maxItems-1;
 * the paging methods only move indexStart and refresh. Rows are also split between two list views
 * by position parity. In tsMultiple mode a touch toggles the entry in listSelected, flips its
 * checkbox directly and reports the change through OnEvent.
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
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsNotificationApps extends InterfaceCustomArrayAdapter<StructApplication> {
    Context ctx;
    /**
     * Both the list handed to the base adapter and the full data set; loadList refills it in
     * place.
     */
    List<StructApplication> listData;
    ManagerInterface miParams;
    /**
     * setItemSelected replaces this with the caller's list, so later touches add to and remove
     * from that list.
     */
    List<StructApplication> listSelected;
    int indexStart = 0;
    /**
     * Null until setTypeSelection is called; touches change the selection only in tsMultiple.
     */
    TypeSelection typeSelection;
    /**
     * Default page size, replaced in the constructor by MAX_ITEM_LIST_APPS.
     */
    int maxItems = 10;
    int pageMax = 0;
    int pageCurrent = 0;
    OnEvent onEvent;
    private final String KEY_APP_SELECT = "KEY_APP_SELECT_";

    public interface OnEvent {
        void onCheckedChange(boolean b, StructApplication struct);
    }

    public CustomArrayAdapterParamsNotificationApps(Context context, int textViewResourceId, List<StructApplication> objects, ManagerInterface context1) {
        super(context, textViewResourceId, objects, context1);
        this.ctx = context;
        this.listData = objects;
        miParams = context1;
        listSelected = new ArrayList<>();
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_APPS);
    }

    public void setOnEvent(OnEvent onEvent) {
        this.onEvent = onEvent;
    }

    /**
     * A row is hidden when its position is outside the current page or when its parity belongs to
     * the other list view (lv_left_jeux draws even positions, any other list odd ones). With
     * maxItems 10 and indexStart 10, position 4 is hidden in both lists and position 13 shows only
     * in the non-left list. Any exception while binding is logged and the view is returned as it
     * stands.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_params_app, null);
        }
        try {
            ViewHolder holder = new ViewHolder();
            holder.iv_app = (ImageView) convertView.findViewById(R.id.iv_app);
            holder.tv_app = (TextView) convertView.findViewById(R.id.tv_app);
            holder.cb_app = (CheckBox) convertView.findViewById(R.id.cb_app);
            holder.ll_app = (LinearLayout) convertView.findViewById(R.id.ll_app);
            if (position < indexStart || position >= indexStart + maxItems) {
                holder.ll_app.setVisibility(View.GONE);
                return convertView;
            }
            int idList = parent.getId();
            int iModuleGauche = idList == R.id.lv_left_jeux ? 0 : 1;
            if (position % 2 == iModuleGauche) {
                holder.ll_app.setVisibility(View.VISIBLE);
            } else {
                holder.ll_app.setVisibility(View.GONE);
                return convertView;
            }
            StructApplication oStruct = getItem(position);
            if (oStruct != null) {
                if (holder.tv_app != null) {
                    holder.tv_app.setText(oStruct.getAppName());
                }
                if (holder.iv_app != null) {
                    holder.iv_app.setImageDrawable(oStruct.getIcon());
                }
                if (holder.cb_app != null) {
                    // Checked when listSelected holds an entry equal to this one.
                    if (listSelected.indexOf(oStruct) != -1) {
                        holder.cb_app.setChecked(true);
                    } else {
                        holder.cb_app.setChecked(false);
                    }
                }
                // The listener is replaced on each bind so it carries the position this recycled
                // view now shows.
                convertView.setOnTouchListener(new OnTouchItemApp(position));
            }
        } catch (Exception e) {
            GestionLog.logError("Error CustomArrayAdapterParamsApps.getView : " + e.getMessage());
        }
        return convertView;
    }

    @Override
    public void GoToFirst() {
        indexStart = 0;
        notifyDataSetChanged();
    }

    @Override
    public void loadNext() {
        // Advances while entries remain past the window. With 25 entries and maxItems 10,
        // indexStart goes 0, 10, 20, then stops.
        if (indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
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
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple() {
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
    public void setItemSelected(List<StructApplication> list) {
        // Keeps the caller's list itself; the redraw is skipped when there is no data to show.
        listSelected = list;
        if (listData.size() > 0) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void setTypeSelection(TypeSelection typeSelection) {
        this.typeSelection = typeSelection;
    }

    @Override
    public List<StructApplication> getItemSelected() {
        return listSelected;
    }

    @Override
    public void loadList(List<StructApplication> liste) {
        // Refills listData in place and returns to the first page.
        listData.clear();
        listData.addAll(liste);
        GoToFirst();
    }

    @Override
    public int getPageMax() {
        return pageMax;
    }

    @Override
    public int getPageCurrent() {
        return pageCurrent;
    }

    public void setMaxItems(int maxItems) {
        // Ignores non-positive or unchanged values. The redraw recomputes which rows are visible,
        // because getView reads maxItems.
        if (this.maxItems != maxItems && (maxItems > 0)) {
            this.maxItems = maxItems;
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        ImageView iv_app;
        TextView tv_app;
        LinearLayout ll_app;
        CheckBox cb_app;
    }

    private class OnTouchItemApp implements View.OnTouchListener {
        int position;

        public OnTouchItemApp(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Needs both the per-row gate for this position's key and the general
                    // canClick; the row key is then switched off through setCanClick.
                    if (miParams.canClick(KEY_APP_SELECT + position) && miParams.canClick()) {
                        try {
                            miParams.setCanClick(false, KEY_APP_SELECT + position);
                            StructApplication oAppSel = getItem(position);
                            CheckBox istv_app = (CheckBox) view.findViewById(R.id.cb_app);
                            // In any other selection type the touch is consumed without changing
                            // anything.
                            if (typeSelection == TypeSelection.tsMultiple) {
                                if (listSelected.contains(oAppSel)) {
                                    // The checkbox on the touched view is flipped directly rather
                                    // than through notifyDataSetChanged, and the listener receives
                                    // the new state with the entry.
                                    istv_app.setChecked(false);
                                    listSelected.remove(oAppSel);
                                    if (onEvent != null) {
                                        onEvent.onCheckedChange(false, oAppSel);
                                    }
                                } else {
                                    istv_app.setChecked(true);
                                    listSelected.add(oAppSel);
                                    if (onEvent != null) {
                                        onEvent.onCheckedChange(true, oAppSel);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            GestionLog.logError("Error CustomArrayAdapterParamsApps.OnTouchItemApp.onTouch: " + e.getMessage());
                        }
                        // Consumed whether or not the handler threw; other actions and a closed
                        // gate return false.
                        return true;
                    }
                    break;
            }
            return false;
        }
    }
}
