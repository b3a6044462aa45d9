/*
 * Shows the apps tab of the notification settings, where the user marks the applications whose
 * notifications are important. Apps are spread over two list views paged by up/down buttons
 * through GestionList, with the adapter in multiple-selection mode. A checkbox switches between
 * the account's own apps and all known applications, and each tick in the adapter is written
 * straight into the account's list of important package names. prepareInteraction must run before
 * prepareActionView, which loads the list and sizes the page once the layout has been measured.
 */
package com.bratator.FacilotabS.gestionViews;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewParamsNotificationsApps implements InterfaceViews
{
    private final static String TAG = "ViewParamsNotificationsApps";

    private ManagerInterface miParams = null;
    private ManagerInterface miParamsNotifs = null;

    private TextView tv_infos = null;
    private View viewParamsNotificationApps = null;
    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private ListView lv_left_apps = null;
    private ListView lv_right_apps = null;
    private CheckBox cb_all_apps = null;
    private LinearLayout ll_apps_base = null;

    private boolean interactionLoaded = false;

    private CustomArrayAdapterParamsNotificationApps cam;
    /**
     * Pages the adapter's items over the left and right list views with the up/down buttons; built
     * in prepareInteraction.
     */
    GestionList<StructApplication> gl;

    private OnEventApps onEventJeux;

    public ViewParamsNotificationsApps(ManagerInterface miParams, ManagerInterface miParamsNotifs) {
        this.miParams = miParams;
        this.miParamsNotifs = miParamsNotifs;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    @Override
    public boolean prepareInteraction()
    {
        try
        {
            this.viewParamsNotificationApps = this.miParamsNotifs.getView(TShowView.tsvParamsNotificationsApps);
            this.tv_infos = this.viewParamsNotificationApps.findViewById(R.id.tv_infos);
            this.ib_up = this.viewParamsNotificationApps.findViewById(R.id.ib_up);
            this.ib_down = this.viewParamsNotificationApps.findViewById(R.id.ib_down);
            this.lv_left_apps = this.viewParamsNotificationApps.findViewById(R.id.lv_left_jeux);
            this.lv_right_apps = this.viewParamsNotificationApps.findViewById(R.id.lv_right_jeux);
            this.cb_all_apps = this.viewParamsNotificationApps.findViewById(R.id.cb_mask_jeux);
            this.ll_apps_base = this.viewParamsNotificationApps.findViewById(R.id.ll_apps_base);


            this.tv_infos.setVisibility(View.VISIBLE);
            this.tv_infos.setText(R.string.tv_infos_apps_important);
            // The box is unchecked before its listener is attached, so this call triggers no
            // reload; later setChecked calls do, through CheckedBoxAllApps.
            this.cb_all_apps.setChecked(false);
            this.cb_all_apps.setText(R.string.cb_all_apps);
            this.cb_all_apps.setOnCheckedChangeListener(new CheckedBoxAllApps());

            ArrayList<StructApplication> listApps = new ArrayList<>();
            // The adapter starts empty; prepareListApps fills it through gl.loadlist.
            this.cam = new CustomArrayAdapterParamsNotificationApps(this.miParams.getContextInterface(), R.layout.item_params_app, listApps, miParams);
            this.cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);
            this.onEventJeux = new OnEventApps();
            this.cam.setOnEvent(this.onEventJeux);

            this.gl = new GestionList<>(this.miParams.getActivityMain(), lv_left_apps, lv_right_apps, ib_up, ib_down, null,
                    this.cam, this.miParams);

            this.interactionLoaded = true;
            this.onChangeInterfaceParams();
        }
        catch (Exception e){
            GestionLog.logError(TAG + ".prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView()
    {
        try{
            // Passing the checkbox state keeps the loaded list consistent with the box.
            this.prepareListApps(this.cb_all_apps.isChecked());
            // A new one-shot listener is added on each display, sizing the page after the next
            // layout pass.
            this.lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
        }
        catch (Exception e){
            GestionLog.logError(TAG + ".prepareActionView : " + e.getMessage());
        }
        return true;
    }

    @Override
    public void hideView() {
    }

    @Override
    public boolean setDataView(DatasView... datas) {
        return true;
    }

    @Override
    public void onChangeLanguage()
    {
        this.cb_all_apps.setText(R.string.cb_all_apps);
    }

    @Override
    public void onChangeInterfaceParams() {
        if(this.hasInteractionLoaded()){

        }
    }


    /**
     * Loads either all applications or the account's apps, sorted by name, and preselects those
     * stored as important. An empty account list, or a stored important app missing from it by
     * StructApplication equality, switches to the full list instead. Both cases only tick the box
     * and rely on CheckedBoxAllApps calling back with all true; the isChecked guards stop that
     * second call from looping.
     */
    private void prepareListApps(boolean all)
    {
        List<StructApplication> la = new ArrayList<>();
        if(all){
            // Copies are sorted, so the shared source collections keep their order.
            la.addAll(new ArrayList<>(this.miParams.getFacilotab().getListApplications()));
        }
        else{
            la.addAll(new ArrayList<>(this.miParams.getAccountCurrent().getListAppsUser()));
            if(la.size() == 0 && !this.cb_all_apps.isChecked()){
                this.cb_all_apps.setChecked(true);
                return;
            }
        }
        Collections.sort(la, new StructApplication.ComparatorName());
        List<StructApplication> lai = new ArrayList<>();

        // Stored package names for which getAppInfo returns null are left out of the preselection
        // but remain stored.
        List<String> listPackages = this.miParams.getAccountCurrent().getParams().getParamsPerso().getListPackageNameNotificationImportant();
        for (String packageName : listPackages) {
            StructApplication sa = ManagerPackageInfo.getAppInfo(this.miParams.getActivityMain(), packageName);
            if (sa != null) lai.add(sa);
        }
        // Example: the account has apps A and B and the stored list resolves to C; C is not in the
        // list, so the box is ticked and the all-apps list loads with C selected.
        if(lai.size() > 0 && !la.containsAll(lai) && !this.cb_all_apps.isChecked()){
            this.cb_all_apps.setChecked(true);
        }
        else{
            this.gl.loadlist(la);
            this.gl.setItemSelected(lai);
            this.gl.GoToFirst();
        }
    }



    private class CheckedBoxAllApps implements CompoundButton.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                prepareListApps(isChecked);
            } catch (Exception e) {
                GestionLog.logError(TAG + ".CheckedBoxAllApps.onCheckedChanged: " + e.getMessage());
            }
        }
    }

    /**
     * Persists each change at once into the account's personal params by package name; the list
     * itself is not reloaded.
     */
    private class OnEventApps implements CustomArrayAdapterParamsNotificationApps.OnEvent
    {
        @Override
        public void onCheckedChange(boolean check, StructApplication sa) {
            try{
                if(check){
                    miParams.getAccountCurrent().getParams().getParamsPerso().addPackageNameNotificationImportant(sa.getPackageName());
                }
                else{
                    miParams.getAccountCurrent().getParams().getParamsPerso().removePackageNameNotificationImportant(sa.getPackageName());
                }
            }
            catch (Exception e) {
                GestionLog.logError("Error " + TAG + ".OnEventApps.onChecked: " + e.getMessage());
            }
        }
    }

    private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @Override
        public void onGlobalLayout()
        {
            try {
                // Removed first so the sizing runs once per registration; it re-registers when
                // nbItems is zero or anything throws. With an empty adapter it is removed and not
                // added again.
                lv_left_apps.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if(lv_left_apps.getAdapter().getCount() > 0){

                    // The first row is built and measured without constraints, and its natural
                    // height is taken as the height of every row.
                    int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    View item = lv_left_apps.getAdapter().getView(0, null, lv_left_apps);
                    item.measure(unspecifiedSpec, unspecifiedSpec);
                    // Example: a base height of 500 and row height of 90 give nbItems 5, a block
                    // of 455 and top and bottom padding of 22. A row height of 0 throws on the
                    // division, and the catch re-registers.
                    int nbItems = ll_apps_base.getHeight() / item.getMeasuredHeight();
                    // Center the visible items vertically in the remaining space
                    int size = item.getMeasuredHeight() * nbItems + 5;
                    size = (ll_apps_base.getHeight() - size) / 2;
                    ll_apps_base.setPadding(0, size, 0, size);

                    // Both list views page together, so one page holds twice the rows that fit in
                    // one column; gestionBtnUpDown then refreshes the paging buttons.
                    cam.setMaxItems(nbItems * 2);
                    gl.gestionBtnUpDown();

                    // Layout not ready yet: retry on the next layout pass
                    if(nbItems == 0){
                        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                }
            } catch (Exception e) {
                lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                GestionLog.logWarning( "Error ViewMailbox.OnUpdateSizeItems.onGlobalLayout: " + e.getMessage());
            }
        }
    }
}
