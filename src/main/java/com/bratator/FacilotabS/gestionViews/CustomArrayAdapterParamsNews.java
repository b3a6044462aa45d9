/*
 * Shows RSS news entries as paged rows with a title and a check box for whether each entry is
 * active. It reuses the suggested-app row layout, with its icon, install text and button hidden.
 * indexStart and maxItems decide which positions are visible, and loadNext, loadPrevious and
 * GoToFirst move the page and refresh. Touching a row toggles the entry's active flag, dates it
 * when switched on and sends the change to the current account through ManagerInterface, while a
 * per-row click key refuses repeat touches.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.RSS.StructInfoRss;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsNews extends InterfaceCustomArrayAdapter<StructInfoRss> {
    /**
     * The constructor's list, also given to the base adapter; loadList refills it in place, and
     * getView hides rows outside the current page instead of slicing the list.
     */
    List<StructInfoRss> listData;
    /**
     * Stored by setItemSelected and returned by getItemSelected; the check boxes follow each
     * entry's own active flag instead.
     */
    List<StructInfoRss> listSelected;
    TypeSelection typeSelection;
    int indexStart = 0, maxItems = 10, pageMax = 0, pageCurrent = 0;
    Context ctx;
    private final int TIME_WAIT_INSTALL = 1000*60*5;
    private Handler handler = new Handler();
    ManagerInterface miParams;
    private final String KEY_NEWS_SELECT = "KEY_NEWS_SELECT_";

    public CustomArrayAdapterParamsNews(Context context, int resource, List<StructInfoRss> objects, ManagerInterface miParams) {
        super(context, resource, objects, miParams);
        this.ctx = context;
        this.listData = objects;
        this.miParams = miParams;
        listSelected = new ArrayList<>();
        // The page size comes from a resource and replaces the default of 10.
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_APPS_SUGGEST);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;
        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate (R.layout.item_params_app_suggest, null);
        }
        try {
            ViewHolder holder = new ViewHolder();
            holder.iv_app = (ImageView) view.findViewById(R.id.iv_app);
            holder.tv_app = (TextView) view.findViewById(R.id.tv_app);
            holder.tv_install_app = (TextView) view.findViewById(R.id.tv_install_app);
            holder.cb_app = (CheckBox) view.findViewById(R.id.cb_app);
            holder.btn_install = (Button) view.findViewById(R.id.btn_install_app);
            holder.ll_app = (LinearLayout) view.findViewById(R.id.ll_app);
            // Only positions in the current page are visible. With indexStart 10 and a page of 5,
            // positions 10 to 14 show and 15 is hidden.
            if (position >= indexStart && position < indexStart + maxItems) {
                holder.ll_app.setVisibility(View.VISIBLE);
                StructInfoRss itemRss = getItem(position);
                if(itemRss != null) {
                    if (holder.tv_app != null) {
                        holder.tv_app.setText(itemRss.getTitle());
                    }
                    if (holder.tv_install_app != null) {
                        int res;
                        res = View.GONE;
                        holder.tv_install_app.setVisibility(res);
                    }
                    if (holder.iv_app != null) {
                        int res;
                        res = View.GONE;
                        holder.iv_app.setVisibility(res);
                    }
                    if (holder.cb_app != null && holder.btn_install != null) {
                        int res;
                        res = View.VISIBLE;
                        holder.cb_app.setVisibility(res);
                        res = View.GONE;
                        holder.btn_install.setVisibility(res);
                        // The check box mirrors the entry's active flag, so a recycled view gets
                        // the right state.
                        holder.cb_app.setChecked(itemRss.isActivated());
                    }
                    // Attached on each bind so the listener holds this row's position.
                    view.setOnTouchListener(new OnTouchItemNews(position));
                }
            } else {
                holder.ll_app.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            GestionLog.logError("Error CustomArrayAdapterParamsNews.getView : " + e.getMessage());
        }
        return view;
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadPreviousMultiple() {

    }

    @Override
    public void GoToFirst(){
        indexStart = 0;
        notifyDataSetChanged();
    }

    @Override
    public void loadNext(){
        // Moves a full page ahead only while items remain beyond it. With 23 items and pages of
        // 10, indexStart stops at 20.
        if(indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPrevious(){
        if(indexStart >= maxItems) {
            indexStart -= maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean ExistNext(){
        return indexStart + maxItems < listData.size();
    }

    @Override
    public boolean ExistPrevious(){
        return indexStart > 0;
    }

    @Override
    public void setItemSelected(List<StructInfoRss> items) {
        // Kept by reference, not copied.
        listSelected = items;
        notifyDataSetChanged();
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
    public void loadList(List<StructInfoRss> listApps){
        listData.clear();
        listData.addAll(listApps);
        GoToFirst();
    }

    private class ViewHolder {
        ImageView iv_app;
        TextView tv_app, tv_install_app;
        CheckBox cb_app;
        Button btn_install;
        LinearLayout ll_app;
    }

    @Override
    public int getPageMax() {
        return pageMax;
    }

    @Override
    public int getPageCurrent() {
        return pageCurrent;
    }

    public void setMaxItems(int maxItem){
        // Non-positive or unchanged sizes are ignored, so a refresh happens only on a real change.
        if(maxItem > 0 && maxItems != maxItem) {
            maxItems = maxItem;
            notifyDataSetChanged();
        }
    }

    private class OnTouchItemNews implements View.OnTouchListener {
        int position;
        public OnTouchItemNews(final int pos) {
            super();
            position = pos;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            // Acts once per press while this row's key allows it, locking the key before the
            // toggle.
            if(action == MotionEvent.ACTION_DOWN && miParams.canClick(KEY_NEWS_SELECT + position)) {
                try{
                    miParams.setCanClick(false, KEY_NEWS_SELECT + position);
                    StructInfoRss itemRss = getItem(position);
                    // Flips the active flag; when the flag turns on, the entry's created date is
                    // set to today.
                    itemRss.setActivated(!itemRss.isActivated());
                    if(itemRss.isActivated()) {
                        itemRss.setDateCreated(GestionDate.getTimeToday());
                    }
                    // Sends the toggled entry to the current account, then refreshes so the check
                    // box shows the new flag.
                    miParams.getAccountCurrent().updateActiveRssMsg(itemRss);
                    notifyDataSetChanged();
                } catch (Exception e) {
                    // Any failure during the toggle is logged, and the touch is still consumed.
                    GestionLog.logError("Error CustomArrayAdapterParamsNews.OnTouchItemNews.onTouch: " + e.getMessage());
                }
                return true;
            } else {
                return false;
            }
        }
    }
}
