/*
 * Lists contact actions in pages and lets one be chosen by touch. listData is the full list.
 * Paging moves indexStart, and getView hides every row outside the current window, with no split
 * between two list views. A touch reports the entry through OnActionItem, then makes it the sole
 * selection and redraws so that only its checkbox shows checked.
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
import com.bratator.FacilotabS.util.Contact.StructContactCall;
import com.bratator.utils.GestionLog;

import java.util.ArrayList;
import java.util.List;

public class CustomArrayAdapterParamsShortcutContactAction extends InterfaceCustomArrayAdapter<StructContactCall> {
    Context ctx;
    List<StructContactCall> listData;
    int indexStart = 0;
    ManagerInterface miParams;
    /**
     * After setItemSelected this is the caller's list, which touches clear and add to in place;
     * getView reads only its first element.
     */
    List<StructContactCall> listSelected;
    int maxItems = 10;
    int pageMax = 0;
    int pageCurrent = 0;
    /**
     * tsUnique by default; the touch handler always leaves a single entry selected.
     */
    TypeSelection typeSelection = TypeSelection.tsUnique;
    OnActionItem onActionItem = null;
    public interface OnActionItem {
        void onTouchItem(Object object);
    }
    public CustomArrayAdapterParamsShortcutContactAction(Context context, int textViewResourceId, List<StructContactCall> objects, ManagerInterface context1) {
        super(context, textViewResourceId, objects, context1);
        this.ctx = context;
        this.listData = objects;
        miParams = context1;
        listSelected = new ArrayList<>();
        // Page size taken from the MAX_ITEM_LIST_EMAILS resource.
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_EMAILS);
    }

    public void setOnActionItem(OnActionItem onActionItem) {
        this.onActionItem = onActionItem;
    }

    /**
     * Rows outside indexStart to indexStart+maxItems-1 are hidden; for example, indexStart 10 with
     * maxItems 10 shows positions 10 to 19. Visible rows are set VISIBLE explicitly because a
     * recycled view may have been hidden for another position. Both images are hidden, so a row
     * shows only its text and checkbox.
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
            holder.iv_lock = (ImageView) convertView.findViewById(R.id.iv_lock);
            holder.tv_app = (TextView) convertView.findViewById(R.id.tv_app);
            holder.cb_app = (CheckBox) convertView.findViewById(R.id.cb_app);
            holder.ll_app = (LinearLayout) convertView.findViewById(R.id.ll_app);
            if (position < indexStart || position >= indexStart + maxItems) {
                holder.ll_app.setVisibility(View.GONE);
                return convertView;
            }
           holder.ll_app.setVisibility(View.VISIBLE);

            StructContactCall oStruct = getItem(position);
            // Gives the entry the context from miParams before getTextShow is called on it.
            oStruct.setContext(miParams.getContextInterface());
            if (oStruct != null) {
                if (holder.iv_app != null) {
                    holder.iv_app.setVisibility(View.GONE);
                }
                if (holder.iv_lock != null) {
                    holder.iv_lock.setVisibility(View.GONE);
                }
                if (holder.tv_app != null) {
                    holder.tv_app.setText(oStruct.getTextShow());
                }
                if (holder.cb_app != null) {
                    // Checked only for the entry equal to the first selected one; an empty
                    // selection leaves every row unchecked.
                    StructContactCall selected = listSelected.size() > 0 ? listSelected.get(0) : null;
                    holder.cb_app.setChecked(oStruct.equals(selected));
                }
                convertView.setOnTouchListener(new OnTouchItemApp(position));
            }
        } catch (Exception e) {
            GestionLog.logError("Error CustomArrayAdapterParamsShortcut.getView : " + e.getMessage());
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
        // Advances while entries remain after the current window.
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
    public void setItemSelected(List<StructContactCall> list) {
        // Keeps the caller's list itself and redraws at once.
        listSelected = list;
        notifyDataSetChanged();
    }

    @Override
    public void setTypeSelection(TypeSelection typeSelection) {
        this.typeSelection = typeSelection;
    }

    @Override
    public List<StructContactCall> getItemSelected() {
        return listSelected;
    }

    @Override
    public void loadList(List<StructContactCall> liste) {
        // Refills the shared list in place and returns to page one.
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
        // Non-positive and unchanged sizes are ignored; the redraw applies the new window, because
        // getView reads maxItems.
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
        ImageView iv_lock;
    }

    private class OnTouchItemApp implements View.OnTouchListener {
        int position;

        public OnTouchItemApp(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    try {
                        // Only the general canClick gate is checked here; there is no per-row key.
                        if (miParams.canClick()) {
                            StructContactCall oContactSelect = getItem(position);
                            if(onActionItem != null) {
                                // The listener runs before listSelected is updated, so calling
                                // getItemSelected inside it returns the previous choice.
                                onActionItem.onTouchItem(oContactSelect);
                            }
                            listSelected.clear();
                            listSelected.add(oContactSelect);
                            notifyDataSetChanged();
                        }
                    } catch (Exception e){
                        GestionLog.logError("Error CustomArrayAdapterParamsShortcutContactAction.OnTouchItemApp.onTouch: " + e.getMessage());
                    }
                    // Every ACTION_DOWN is consumed, even when the gate is closed or the handler
                    // threw.
                    return true;
                }
            }
            return false;
        }
    }
}
