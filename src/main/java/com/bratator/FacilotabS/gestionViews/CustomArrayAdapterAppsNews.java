/*
 * Shows installed applications a page at a time and lets the user tick them when multiple
 * selection is on, keeping the ticked ones in listSelected. getView hides every row outside the
 * window of maxItems entries that starts at indexStart. Inside that window it shows even positions
 * when the parent is lv_left_apps and odd positions in any other parent, so one page is split over
 * two columns. GoToFirst, loadNext and loadPrevious move the window and redraw. A touch first
 * passes a per-item click lock held by ManagerInterface, then toggles the tick and notifies the
 * OnItemAction listener.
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

public class CustomArrayAdapterAppsNews extends InterfaceCustomArrayAdapter<StructApplication> {

    private final String KEY_APP_SELECT = "KEY_APP_SELECT_";

    /**
     * indexStart is the position of the first item on the current page; maxItems is the page
     * length and is replaced by a resource value in the constructor.
     */
    int 							indexStart = 0;
    int 							maxItems = 10;
    int 							pageMax = 0;
    int 							pageCurrent = 0;

    Context 						ctx;
    List<StructApplication> 		listData;
    /**
     * Items are matched with indexOf and remove, so equality decides whether an application counts
     * as selected.
     */
    List<StructApplication> 		listSelected;
    TypeSelection 					typeSelection;
    ManagerInterface 				miParams;
    private OnItemAction 			onItemAction = null;

    public CustomArrayAdapterAppsNews(Context context, int resource, List<StructApplication> listApps, ManagerInterface miParams) {
        super(context, resource, listApps, miParams);
        this.ctx = context;
        this.listData = listApps;
        this.miParams = miParams;
        this.listSelected = new ArrayList<StructApplication>();
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_APPS);
    }

    public interface OnItemAction {
        void onItemTouch();
    }

    public void setOnItemAction(OnItemAction onItemAction) {
        this.onItemAction = onItemAction;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            LayoutInflater inflate = LayoutInflater.from(getContext());
            view = inflate.inflate(R.layout.item_params_app, null);
        }
        try {
            // The holder is rebuilt and its views looked up on every call rather than being stored
            // on the row.
            ViewHolder vh = new ViewHolder();
            vh.iv_app = (ImageView) view.findViewById(R.id.iv_app);
            vh.tv_app = (TextView) view.findViewById(R.id.tv_app);
            vh.cb_app = (CheckBox) view.findViewById(R.id.cb_app);
            vh.ll_app = (LinearLayout) view.findViewById(R.id.ll_app);

            // Example with indexStart 10 and maxItems 10: positions 10 to 19 are on the page,
            // lv_left_apps shows 10, 12 … 18 and the other list shows 11, 13 … 19.
            boolean boldView = i >= indexStart && i < indexStart+maxItems;
            if (boldView && i % 2 == (viewGroup.getId() != R.id.lv_left_apps ? 1 : 0)) {
                vh.ll_app.setVisibility(View.VISIBLE);
                StructApplication item = getItem(i);
                if (item != null) {
                    if (vh.tv_app != null)
                        vh.tv_app.setText(item.getAppName());
                    if (vh.iv_app != null) {
                        vh.iv_app.setImageDrawable(item.getIcon());
                    }
                    if (vh.cb_app != null) {
                        // The tick is set in both directions, so a recycled row never keeps the
                        // previous item's state.
                        if (listSelected.indexOf(item) != -1)
                            vh.cb_app.setChecked(true);
                        else
                            vh.cb_app.setChecked(false);
                    }
                    // The row may be recycled for another position, so its touch listener is
                    // replaced with one bound to the current position.
                    OnTouchItemApp oti = new OnTouchItemApp(i);
                    view.setOnTouchListener(oti);
                }
            } else {
                // Rows off the page or in the other column collapse to GONE and take no space.
                vh.ll_app.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while binding is only logged, and the row is returned in whatever state
            // it reached.
            GestionLog.logError("Error CustomArrayAdapterAppsNews.getView : " + e.getMessage());
        }
        return view;
    }

    private class ViewHolder {
        ImageView 											iv_app;
        TextView 											tv_app;
        CheckBox 											cb_app;
        LinearLayout 										ll_app;
    }

    private class OnTouchItemApp implements View.OnTouchListener {
        int 												position;

        public OnTouchItemApp(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both the item-specific lock and the global lock must allow the click. The item lock
            // is then closed, so repeated touch events do not toggle it twice; this handler never
            // reopens it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (miParams.canClick("KEY_APP_SELECT_" + position)) {
                    if (miParams.canClick()) {
                        try {
                            miParams.setCanClick(false, "KEY_APP_SELECT_" + position);
                            StructApplication item = getItem(position);
                            CheckBox cb_app = (CheckBox) v.findViewById(R.id.cb_app);
                            // Outside multiple selection nothing is toggled, and the touch only
                            // reaches the listener.
                            if (typeSelection == TypeSelection.tsMultiple) {
                                int indexDelete = listSelected.indexOf(item);
                                if (indexDelete != -1) {
                                    cb_app.setChecked(false);
                                    listSelected.remove(item);
                                } else {
                                    cb_app.setChecked(true);
                                    listSelected.add(item);
                                }
                            }
                            if (onItemAction != null) {
                                onItemAction.onItemTouch();
                            }
                        } catch (Exception e) {
                            GestionLog.logError("Error CustomArrayAdapterAppsNews.OnTouchItemApp.onTouch: " + e.getMessage());
                        }
                        return true;
                    }
                }
            }
            // Other actions, or a refused lock, are not consumed and pass on to the view.
            return false;
        }
    }

    @Override
    public void GoToFirst() {
        this.indexStart = 0;
        notifyDataSetChanged();
    }

    @Override
    public void loadNext() {
        // Example with 25 items and maxItems 10: indexStart goes from 0 to 10 to 20, then stays,
        // because 30 is not below 25.
        if (this.indexStart+maxItems < listData.size()) {
            this.indexStart += maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadPrevious() {
        // Steps back one whole page only when a full page lies before it, so from 20 it goes to 10
        // and then to 0.
        if (this.indexStart >= maxItems) {
            this.indexStart -= maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadPreviousMultiple() {

    }

    @Override
    public boolean ExistNext() {
        return indexStart+maxItems <  listData.size();
    }

    @Override
    public boolean ExistPrevious() {
        return indexStart > 0;
    }

    @Override
    public void setItemSelected(List<StructApplication> listItemSelected) {
        // The caller's list becomes listSelected itself. Later ticks change that list, and
        // getItemSelected returns the same object.
        this.listSelected = listItemSelected;
        if (listData.size() > 0)
            notifyDataSetChanged();
    }

    @Override
    public void setTypeSelection(TypeSelection ts) {
        this.typeSelection = ts;
    }

    @Override
    public List<StructApplication> getItemSelected() {
        return this.listSelected;
    }

    @Override
    public void loadList(List<StructApplication> listContact) {
        // listData is the list given to the constructor and the superclass, so that list is
        // emptied and refilled in place, and the view returns to the first page.
        listData.clear();
        listData.addAll(listContact);
        GoToFirst();
    }

    @Override
    public int getPageMax() {
        return this.pageMax;
    }

    @Override
    public int getPageCurrent() {
        return this.pageCurrent;
    }
}
