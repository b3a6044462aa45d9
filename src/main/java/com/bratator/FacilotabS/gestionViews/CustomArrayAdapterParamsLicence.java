/*
 * Shows a list of licence actions from TItemLicence, each row holding HTML text and a button whose
 * labels depend on the action and on current state. getText and getTextBtn pick string resources
 * by action, and for some actions they query the in-app billing product state, the licence
 * activation info or whether a named class is enabled. Pressing a row's button passes that action
 * to the OnEvent callback, and a per-row click key in ManagerInterface refuses repeat presses.
 * loadList replaces the items in place, and GoToFirst refreshes the view after a short delay on
 * the main thread.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;

import java.util.List;

/**
 * Class to manage Array adapter for items list for licence params
 */
public class CustomArrayAdapterParamsLicence extends InterfaceCustomArrayAdapter<CustomArrayAdapterParamsLicence.TItemLicence> {
    /**
     * The constructor's list, also given to the base adapter; loadList clears and refills it in
     * place.
     */
    List<TItemLicence> listData;
    TypeSelection typeSelection;
    /**
     * loadNext, loadPrevious and setMaxItems move indexStart and maxItems, and ExistNext and
     * ExistPrevious read them.
     */
    int indexStart = 0, maxItems = 10, pageMax = 0, pageCurrent = 0;
    Context ctx;
    private OnEvent onEvent;
    private final int TIME_WAIT_INSTALL = 1000*60*5;
    ManagerInterface miParams;
    private final String KEY_ITEM_SELECT = "KEY_ITEM_SELECT_";

    /**
     * Actions a row can offer; every value has a text in getText and a button label in getTextBtn.
     */
    public enum TItemLicence {
        tiiWriteCode,
        tiiExtend,
        tiiUnlimited,
        tiiReinstall,
        tiiActiveDemo,
        tiiAccessHomeAndroid,
        tiiAccessUpgrade,
        tiiFAQ
    }

    public CustomArrayAdapterParamsLicence(Context context, int resource, List<TItemLicence> objects, ManagerInterface miParams, OnEvent onEvent) {
        super(context, resource, objects, miParams);
        this.onEvent = onEvent;
        this.ctx = context;
        this.listData = objects;
        this.miParams = miParams;
    }

    /**
     * Function to called when data set change : reresh list view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;
        if(view == null) {
            view = LayoutInflater.from(getContext()).inflate (R.layout.item_params_licence, null);
        }
        try {
            ViewHolder holder = new ViewHolder();
            holder.tv_app = (TextView) view.findViewById(R.id.tv_app);
            holder.btn_install = (Button)view.findViewById(R.id.btn_install_app);
            holder.ll_app = (LinearLayout) view.findViewById(R.id.ll_app);
            // Visibility and background are reset on each bind because the view may be recycled
            // from another row.
            holder.ll_app.setVisibility(View.VISIBLE);
            holder.ll_app.setBackground(null);

            TItemLicence itemLicence = getItem(position);
            if(itemLicence != null) {
                if (holder.tv_app != null) {
                    String texteToDisplay = getText(itemLicence);
                    // The text is parsed as HTML, so the bold and normal parts built by getText
                    // render styled.
                    holder.tv_app.setText(Html.fromHtml(texteToDisplay));
                }
                if(holder.btn_install != null) {
                    holder.btn_install.setVisibility(View.VISIBLE);
                    holder.btn_install.setText(getTextBtn(itemLicence));
                    // Touches are handled on the button, not on the whole row.
                    holder.btn_install.setOnTouchListener(new OnTouchItemApp(position));
                }
            }

        } catch (Exception e) {
            // Binding failures are logged, and the view is returned as far as it was filled.
            GestionLog.logError("CustomArrayAdapterParamsLicence.getView : " + e.getMessage());
        }
        return view;
    }

    /**
     * @param itemLicence
     * @return text to display in list view
     */
    private String getText(TItemLicence itemLicence) {
        String text = "";
        switch (itemLicence) {
            case tiiWriteCode:
                text = miParams.getStringFromId(R.string.txt_write_code);
                break;
            case tiiExtend:
                // With an active subscription for the named product of type subs, the row shows
                // the unlimited text instead of the extend text.
                boolean isExtend = miParams.getFacilotab().getControlInAppBilling().hasProductActive("pack_classic_1m_abo", "subs");
                int res = isExtend ? R.string.txt_unlimited : R.string.txt_extend;
                text = miParams.getStringFromId(res);
                break;
            case tiiAccessUpgrade:
                // The HTML template receives a bold part and a normal part as its two format
                // arguments.
                text = String.format(miParams.getStringFromId(R.string.html_text_bold_and_normal),
                        miParams.getStringFromId(R.string.txt_uprade_facilotab_bold),miParams.getStringFromId(R.string.txt_uprade_facilotab));
                break;
            case tiiAccessHomeAndroid:
                // The text depends on whether ManagerPackageInfo reports the named class as
                // enabled: enabled gives the deactivate text, otherwise the default access text.
                boolean isActive = ManagerPackageInfo.isEnabledClass(miParams.getActivityMain(), "com.bratator.lanceurFacilotabS.Accueil");
                if(isActive) {
                    text = miParams.getStringFromId(R.string.txt_deactivate_home);
                } else {
                    text = miParams.getStringFromId(R.string.txt_access_home_default);
                }
                break;
            case tiiFAQ:
                text = miParams.getStringFromId(R.string.txt_faq);
                break;
            case tiiReinstall:
                text = miParams.getStringFromId(R.string.txt_reinstall);
                break;
            case tiiUnlimited:
                text = miParams.getStringFromId(R.string.txt_unlimited);
                break;
            case tiiActiveDemo:
                text = miParams.getStringFromId(R.string.txt_test_demo);
                break;
        }
        return text;
    }

    /**
     * @param itemLicence
     * @return text to display on button
     */
    private String getTextBtn(TItemLicence itemLicence) {
        String text = "";
        switch (itemLicence) {
            case tiiAccessHomeAndroid:
                // Same check as in getText, so the text and the button agree for this action.
                boolean isActive = ManagerPackageInfo.isEnabledClass(miParams.getActivityMain(), "com.bratator.lanceurFacilotabS.Accueil");
                if(isActive) {
                    text = miParams.getStringFromId(R.string.btn_desinstaller_lanceur);
                } else {
                    text = miParams.getStringFromId(R.string.txt_exit_facilotab);
                }
                break;
            case tiiActiveDemo:
                text = miParams.getStringFromId(R.string.txt_btn_test_demo);
                break;
            case tiiExtend:
                // Same subscription check as in getText. If it is active, the button shows the
                // standard purchase label; otherwise it shows the extend label.
                boolean isExtend = miParams.getFacilotab().getControlInAppBilling().hasProductActive("pack_classic_1m_abo", "subs");
                int res = isExtend ? R.string.btn_achat_standard : R.string.txt_btn_extend;
                text = miParams.getStringFromId(res);
                break;
            case tiiWriteCode:
                text = miParams.getStringFromId(R.string.txt_btn_active_code);
                break;
            case tiiAccessUpgrade:
                text = miParams.getStringFromId(R.string.txt_activate_feature);
                break;
            case tiiFAQ:
                text = miParams.getStringFromId(R.string.btn_faq);
                break;
            case tiiReinstall:
                text = miParams.getStringFromId(R.string.txt_btn_reinstall);
                break;
            case tiiUnlimited:
                StructInfoLicence infoLicence = miParams.getFacilotab().getManageLicence().getInfosLicenceActivation();
                // A pro subscription activation gives the pro label; missing activation info or
                // any other activation type gives the standard label.
                if(infoLicence != null && infoLicence.gettActivation() == StructInfoLicence.TActivation.taAboPro) {
                    text = miParams.getStringFromId(R.string.btn_achat_pro);
                } else {
                    text = miParams.getStringFromId(R.string.btn_achat_standard);
                }
                break;
        }
        return text;
    }

    /**
     * Return to first page
     */
    @Override
    public void GoToFirst(){
        indexStart = 0;
        // The refresh is posted to the main looper 200 ms later, so it runs on the main thread
        // whichever thread calls GoToFirst.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        }, 200);
    }

    /**
     * Load the next page of list view
     */
    @Override
    public void loadNext(){
        // Advances a full page only if items remain past it. With 12 items and pages of 10,
        // indexStart goes from 0 to 10 and then stays.
        if(indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
            notifyDataSetChanged();
        }
    }

    /**
     * Return to previous page of list view
     */
    @Override
    public void loadPrevious(){
        // Steps back only from a page past the first.
        if(indexStart >= maxItems) {
            indexStart -= maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadPreviousMultiple() {

    }

    /**
     * @return true if next item exists
     */
    @Override
    public boolean ExistNext(){
        return indexStart + maxItems < listData.size();
    }

    /**
     * @return true if previous item exists
     */
    @Override
    public boolean ExistPrevious(){
        return indexStart > 0;
    }

    /**
     * Refresh the list view
     * @param items : list of selected items in list view
     */
    @Override
    public void setItemSelected(List<TItemLicence> items) {
        // Only refreshes; the given items are not stored.
        notifyDataSetChanged();
    }

    @Override
    public void setTypeSelection(TypeSelection typeSelection) {
        this.typeSelection = typeSelection;
    }

    @Override
    public List<TItemLicence> getItemSelected() {
        // This adapter keeps no selection and returns null.
        return null;
    }

    @Override
    public void loadList(List<TItemLicence> listLicence){
        // The list is refilled in place so the base adapter keeps the same list object.
        listData.clear();
        listData.addAll(listLicence);
        GoToFirst();
    }

    private class ViewHolder {
        TextView tv_app ;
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

    /**
     * Set the max of item to display by page
     * @param maxItem
     */
    public void setMaxItems(int maxItem){
        // Ignores non-positive sizes and unchanged values, refreshing only on a real change.
        if(maxItem > 0 && maxItems != maxItem) {
            maxItems = maxItem;
            notifyDataSetChanged();
        }
    }

    /**
     * Touch listener for the item buttons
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
            // Acts on the press only while this row's key allows it, then locks the key so
            // repeated presses on the same button are refused by canClick.
            if(action == MotionEvent.ACTION_DOWN && miParams.canClick(KEY_ITEM_SELECT + position)) {
                try{
                    miParams.setCanClick(false, KEY_ITEM_SELECT + position);
                    TItemLicence item = getItem(position);
                    if(onEvent != null) {
                        // The callback receives this row's action and decides what it triggers.
                        onEvent.OnCLickBtn(item);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error CustomArrayAdapterParamsApps.OnTouchItemApp.onTouch: " + e.getMessage());
                }
                // The press is consumed even if the callback threw, while other actions or a
                // locked key return false and leave the event unconsumed.
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Objects must be implements this interface to handle the click events
     */
    public interface OnEvent {
        /**
         * Called on a button press with the action of the pressed row.
         */
        public void OnCLickBtn(final TItemLicence item);
    }
}
