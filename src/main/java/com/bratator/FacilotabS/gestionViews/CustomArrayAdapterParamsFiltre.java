/*
 * Displays app filter entries with an icon, a name and an active checkbox, and pages them by
 * hiding rows rather than slicing the list. Every entry stays in listData, and getView draws only
 * positions from indexStart to indexStart + maxItems. Those rows are split between a left ListView
 * for even positions and a right one for odd positions. A touch flips the entry's active state,
 * updates its checkbox directly, saves the current account's media filter and flags it for
 * refresh.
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
import com.bratator.FacilotabS.util.Filtres.TypeApp;
import com.bratator.utils.GestionLog;

import java.util.List;

public class CustomArrayAdapterParamsFiltre extends InterfaceCustomArrayAdapter<TypeApp> {

    Context ctx;
    List<TypeApp> listData;
    int indexStart = 0;
    int maxItems = 10;
    int pageMax = 0;
    int pageCurrent = 0;
    ManagerInterface miParams;

    public CustomArrayAdapterParamsFiltre(Context context, int resource, List<TypeApp> listItems, ManagerInterface miParams) {
        super(context, resource, listItems, miParams);
        this.ctx = context;
        this.listData = listItems;
        this.miParams = miParams;
        // The MAX_ITEM_LIST_APPS resource replaces the default page size of 10.
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_APPS);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_params_app, null);
        }
        // Any failure while binding is logged, and the row is returned as it is.
        try {
            ViewHolder vue = new ViewHolder();
            vue.iv_app = (ImageView) convertView.findViewById(R.id.iv_app);
            vue.tv_app = (TextView) convertView.findViewById(R.id.tv_app);
            vue.cb_app = (CheckBox) convertView.findViewById(R.id.cb_app);
            vue.ll_app = (LinearLayout) convertView.findViewById(R.id.ll_app);
            // Only the current page is shown, even positions on the left list and odd ones on the right
            if (position < indexStart || position >= (indexStart + maxItems) || position % 2 != (parent.getId() == R.id.lv_left_apps ? 0 : 1))
                vue.ll_app.setVisibility(View.GONE);
            else {
                vue.ll_app.setVisibility(View.VISIBLE);
                TypeApp item = getItem(position);
                if (item != null) {
                    item.getAppData(ctx);
                    if (vue.tv_app != null)
                        vue.tv_app.setText(item.getAppData(ctx).getAppName());
                    if (vue.iv_app != null)
                        vue.iv_app.setImageDrawable(item.getAppData(ctx).getIcon());
                    if (vue.cb_app != null)
                        vue.cb_app.setChecked(item.isActif());
                    // A listener is bound on each draw so it carries the position this recycled
                    // row now shows.
                    convertView.setOnTouchListener(new OnTouchItemApp(position));
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Error CustomArrayAdapterParamsApps.getView : " + e.getMessage());
        }
        return convertView;
    }

    @Override
    public void GoToFirst() {
        // Paging only changes indexStart; the redraw applies the new range because getView hides
        // every row outside it.
        indexStart = 0;
        notifyDataSetChanged();
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadNext() {
        // With 25 entries and maxItems 10, pages start at 0, 10 and 20; from 20 there is no
        // further step because 30 is not below 25.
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
    public void setItemSelected(List<TypeApp> listSelected) {

    }

    @Override
    public void setTypeSelection(TypeSelection typeSelect) {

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
    public List<TypeApp> getItemSelected() { return null; }

    @Override
    public void loadList(List<TypeApp> listData) {
        // Refills the list given to the constructor, which the superclass also renders, and
        // returns to the first page.
        this.listData.clear();
        this.listData.addAll(listData);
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

    private class ViewHolder {
        LinearLayout ll_app;
        TextView tv_app;
        ImageView iv_app;
        CheckBox cb_app;
    }

    private final String KEY_APP_SELECT = "KEY_APP_SELECT_";

    private class OnTouchItemApp implements View.OnTouchListener {
        int position;

        public OnTouchItemApp(int pos) {
            this.position = pos;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touch needs both the per-position key and the global click flag of
            // ManagerInterface; the per-position key is closed at once, so repeated presses on the
            // row are ignored.
            if (event.getAction() == MotionEvent.ACTION_DOWN && miParams.canClick(KEY_APP_SELECT + position) && miParams.canClick()) {
                try {
                    miParams.setCanClick(false, KEY_APP_SELECT + position);
                    TypeApp item = getItem(position);
                    // The checkbox is updated in place without notifyDataSetChanged, so only this
                    // row changes on screen.
                    CheckBox cb_app = (CheckBox) v.findViewById(R.id.cb_app);
                    item.setActif( !item.isActif() );
                    cb_app.setChecked(item.isActif());

                    // Every toggle saves the filter to the current account's folder and then marks
                    // it for refresh.
                    miParams.getAccountCurrent().getFiltreMedia().save(miParams.getAccountCurrent().getPathFolder());
                    miParams.getAccountCurrent().getFiltreMedia().setRefresh(true);

                } catch (Exception e) {
                    GestionLog.logError("Error CustomArrayAdapterParamsFiltre.OnTouchItemApp.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }


    public void setMaxItems(int max){
        // Zero or negative sizes are ignored; a valid new size takes effect on the next redraw
        // through the range check in getView.
        if( maxItems != max && max > 0 ) {
            maxItems = max;
            notifyDataSetChanged();
        }
    }

}
