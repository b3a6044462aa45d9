/*
 * Shows a list of languages as rows with a label, an icon and a check box, paged by a fixed number
 * of items and split across two list views by even and odd position. loadList copies the full set
 * into listDataAll, and GoToFirst, loadNext and loadPrevious move indexStart; prepareValidSubList
 * then refills listData with that page and refreshes. setItemSelected jumps to the page holding
 * the first selected language. A touch on a row in unique-selection mode replaces the selection
 * and notifies the OnTouchLang listener, while a per-row click key in ManagerInterface refuses
 * repeated touches on the same row.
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
import com.bratator.utils.language.StructLanguage;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to manage Array adapter for language list
 */
public class CustomArrayAdapterParamsLanguage extends InterfaceCustomArrayAdapter<StructLanguage> {
    /**
     * Full language list set by loadList; listData only ever holds one page of it.
     */
    private List<StructLanguage> listDataAll = new ArrayList<>();
    /**
     * The list given to the constructor and passed to the base adapter; prepareValidSubList clears
     * and refills this same object with the current page.
     */
    private List<StructLanguage> listData;
    /**
     * Selected languages, looked up with indexOf and so matched by equals; setItemSelected
     * replaces the whole list.
     */
    private List<StructLanguage> listSelected;
    private TypeSelection typeSelection;
    /**
     * indexStart is the position in listDataAll of the current page's first item and stays a
     * multiple of maxItems, because each paging method sets it to 0, shifts it by maxItems or
     * rounds it down to a page start.
     */
    private int indexStart = 0, maxItems = 10, pageMax = 0, pageCurrent = 0;
    private Context ctx;
    private OnTouchLang onTouchLang = null;
    private ManagerInterface miParams;
    /**
     * Prefix joined with a row position to form the key under which ManagerInterface tracks
     * whether that row may be touched again.
     */
    private final String KEY_APP_SELECT = "KEY_APP_SELECT_";

    public void setOnTouchLang(OnTouchLang onTouchLang) {
        this.onTouchLang = onTouchLang;
    }

    public CustomArrayAdapterParamsLanguage(Context context, int resource, List<StructLanguage> objects, ManagerInterface miParams) {
        super(context, resource, objects, miParams);
        this.ctx = context;
        this.listData = objects;
        this.miParams = miParams;
        listSelected = new ArrayList<>();
        // The page size comes from an integer resource and overrides the field default of 10.
        maxItems = this.ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_APPS);
    }

    /**
     * Function to called when data set change : refresh list view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;
        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate (R.layout.item_params_app, null);
        }
        try {
            ViewHolder holder = new ViewHolder();
            holder.iv_app = (ImageView) view.findViewById(R.id.iv_app);
            holder.tv_app=  (TextView) view.findViewById(R.id.tv_app);
            holder.cb_app = (CheckBox) view.findViewById(R.id.cb_app);
            holder.ll_app = (LinearLayout) view.findViewById(R.id.ll_app);

            if(position >= indexStart && position < indexStart + maxItems || true) {
                int res;
                // even items go to the left list, odd items to the right list
                int currentIndex = position % 2;
                // The same data can be bound to the left list and to another list, and a row is
                // filled only when its parity matches the parent's side. Position 4 shows in
                // lv_left_lang (4 % 2 = 0) and is hidden in the other list, while position 5 is
                // the reverse.
                int sideIndex = parent.getId() == R.id.lv_left_lang ? 0 : 1;
                if(currentIndex == sideIndex) {
                    holder.ll_app.setVisibility(View.VISIBLE);
                    StructLanguage itemLanguage = getItem(position);
                    if (itemLanguage != null) {
                        if (holder.tv_app != null) {
                            // The label template is fetched for the item's own locale and receives
                            // the language's name as written in that language, lower-cased, so a
                            // French locale gets its French name.
                            String text = miParams.getStringFromId(R.string.txt_speak_language, itemLanguage.getLocale());
                            text = String.format(text, itemLanguage.getLocale().getDisplayName(itemLanguage.getLocale()).toLowerCase());
                            holder.tv_app.setText(text);
                        }
                        if (holder.iv_app != null) {
                            // The icon shows only for languages that report isManagedFacilotab.
                            res = itemLanguage.isManagedFacilotab() ? View.VISIBLE : View.GONE;
                            holder.iv_app.setVisibility(res);
                        }
                        if (holder.cb_app != null) {
                            // The check state is set in both branches because a recycled view may
                            // still carry another language's state.
                            if(listSelected.indexOf(itemLanguage) != -1) {
                                holder.cb_app.setChecked(true);
                            } else {
                                holder.cb_app.setChecked(false);
                            }
                        }
                        // A new listener is attached on each bind so it holds this row's current
                        // position.
                        view.setOnTouchListener(new OnTouchItemApp(position));
                    }
                } else {
                    holder.ll_app.setVisibility(View.GONE);
                }
            } else {
                holder.ll_app.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and the view is still returned as far as it was
            // filled.
            GestionLog.logError("Error CustomArrayAdapterParamsLanguage.getView : " + e.getMessage());
        }
        return view;
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadPreviousMultiple() {

    }

    /**
     * Return to first page
     */
    @Override
    public void GoToFirst(){
        indexStart = 0;
        prepareValidSubList();
    }

    /**
     * Load the next page of list view
     */
    @Override
    public void loadNext(){
        // Advances only if the next page starts inside the list. With 25 items and pages of 10,
        // indexStart goes 0, 10, 20 and then stays.
        if(indexStart + maxItems < listDataAll.size()) {
            indexStart += maxItems;
            prepareValidSubList();
        }
    }

    /**
     * Return to previous page of list view
     */
    @Override
    public void loadPrevious(){
        // Stops at the first page, so indexStart never goes negative.
        if(indexStart >= maxItems) {
            indexStart -= maxItems;
            prepareValidSubList();
        }
    }

    /**
     * prepare list of items to display by page
     */
    private void prepareValidSubList() {
        // Clearing and adding, rather than assigning a new list, keeps the list object the base
        // adapter was built with.
        listData.clear();
        // Caps the slice at the end of the list. With 25 items and indexStart 20, the page holds
        // items 20 to 24.
        int length = Math.min(indexStart + maxItems, listDataAll.size());
        listData.addAll(listDataAll.subList(indexStart, length));
        notifyDataSetChanged();
    }

    /**
     * @return true if next item exists
     */
    @Override
    public boolean ExistNext(){
        return indexStart + maxItems < listDataAll.size();
    }

    /**
     * @return true if previous item exists
     */
    @Override
    public boolean ExistPrevious(){
        return indexStart > 0;
    }

    /**
     * Function to go to default page of selected item
     * @param items
     */
    @Override
    public void setItemSelected(List<StructLanguage> items) {
        // The caller's list is kept by reference, so later touches in unique mode clear and add on
        // that same list.
        listSelected = items;
        if(listSelected.size() > 0 && listDataAll.indexOf(listSelected.get(0)) != -1) {
            // Rounds the first selected item's index down to its page start. Index 23 with pages
            // of 10 gives 23 - 3 = 20.
            indexStart = listDataAll.indexOf(listSelected.get(0)) - (listDataAll.indexOf(listSelected.get(0)) % maxItems);
            if(indexStart < 0 || indexStart >= listDataAll.size()) {
                indexStart = 0;
            }
            prepareValidSubList();
        }
        // Refreshes even when the page did not change, so the check boxes follow the new
        // selection.
        notifyDataSetChanged();

    }

    @Override
    public void setTypeSelection(TypeSelection typeSelection) {
        this.typeSelection = typeSelection;
    }

    @Override
    public List<StructLanguage> getItemSelected() {
        return listSelected;
    }

    @Override
    public void loadList(List<StructLanguage> list){
        listDataAll.clear();
        listDataAll.addAll(list);
        // Resetting to the first page also fills listData from the new list.
        GoToFirst();
    }

    private class ViewHolder {
        ImageView iv_app;
        TextView tv_app;
        CheckBox cb_app;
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

    /**
     * Listener notified when a language is selected
     */
    public interface OnTouchLang {
        public void onSelectLang(StructLanguage itemSelectedLanguage);
    }

    /**
     * Touch listener selecting a language item
     */
    private class OnTouchItemApp implements View.OnTouchListener {
        int position;
        public OnTouchItemApp(final int pos) {
            super();
            position = pos;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            // Only the press of a touch acts, and only while canClick allows this row's key. The
            // key is locked at once, so further presses on the row are refused.
            if(action == MotionEvent.ACTION_DOWN && miParams.canClick(KEY_APP_SELECT + position)) {
                try{
                    miParams.setCanClick(false, KEY_APP_SELECT + position);
                    StructLanguage itemLanguage = getItem(position);
                    CheckBox cb = ((CheckBox)v.findViewById(R.id.cb_app));
                    // Only unique mode changes anything; in any other mode the press is consumed
                    // with no effect.
                    if(typeSelection == InterfaceCustomArrayAdapter.TypeSelection.tsUnique) {
                        // A language not yet selected becomes the only selection. Touching the
                        // already selected one leaves the selection unchanged but still notifies
                        // the listener below.
                        if(listSelected.size() == 0 || listSelected.indexOf(itemLanguage) == -1) {
                            cb.setChecked(true);
                            listSelected.clear();
                            listSelected.add(itemLanguage);
                            notifyDataSetChanged();
                        }
                        if(onTouchLang != null) {
                            onTouchLang.onSelectLang(itemLanguage);
                        }
                        //we can see only 1 select
                    }

                } catch (Exception e) {
                    GestionLog.logError("Error CustomArrayAdapterParamsLanguage.OnTouchItemApp.onTouch: " + e.getMessage());
                }
                // The press is consumed even if handling failed, while other actions and locked
                // rows return false.
                return true;
            } else {
                return false;
            }
        }
    }
}
