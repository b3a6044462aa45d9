/*
 * Runs the applications settings screen: it takes its root view from miParams, binds the tab,
 * store, delete and refresh buttons, and builds a nested ManagerInterface over fl_contenu that
 * holds a "suggest" and an "others" sub-view. Every display path ends in loadItemsShow, which is
 * called from prepareActionView, from the tab and refresh buttons and from the Handler runnable.
 * It first waits for any awaited package to install, then reloads the application list if flagged,
 * shows a waiting message while the list is empty, and otherwise shows the selected sub-view.
 * prepareInteraction must run first, because it sets the widgets and miParamsApps that every later
 * method uses. setDataView only sets flags that loadItemsShow consumes later, and hideView cancels
 * any pending poll.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.util.HashMap;

public class ViewParamsApplications implements InterfaceViews {
    /**
     * Delay in milliseconds between retries of loadItemsShow while the application list is still
     * empty.
     */
    private final int TIME_DELAY_SHOW_ITEM =100;
    
    /**
     * mi supplies the activity, context, analytics and dialogs; miParams supplies this screen's
     * view and resources; miParamsApps is created in prepareInteraction and owns the two sub-views
     * shown inside fl_contenu.
     */
    private ManagerInterface mi=null;
    private ManagerInterface miParams = null;
    private ManagerInterface miParamsApps = null;

    private View viewParamsApplications = null;
    private Button btn_google = null;
    private Button btn_delete_app = null;
    private Button btn_suggest_app = null;
    private Button btn_others_app = null;
    private Button btn_refresh = null;
    private LinearLayout ll_apps_base = null;
    private LinearLayout ll_recharge_apps = null;
    private LinearLayout ll_icon_add_app = null;

    private TextView tv_message = null;
    private FrameLayout fl_contenu = null;
    private ImageView iv_icon_add_app = null;
    
    /**
     * Set by a tdvReload data item or after the store is launched; loadItemsShow consumes it once,
     * reloading the list and clearing the flag.
     */
    private boolean reload = false;
    private boolean reloadFav = false;
    /**
     * Package name being waited for; while it is non-null, loadItemsShow only polls every 500 ms
     * and shows nothing.
     */
    private String packageInstall = null;
    /**
     * Data types that setDataView recognises; tdvReload may carry a package name as its first
     * datum.
     */
    public enum TDatasView {tdvReload, tdvForCreate}

    public enum TViewShow {tvsSuggest, tvsOthers}
    /**
     * Chooses which sub-view loadItemsShow displays; it starts on Suggest and is forced back to
     * Suggest in create-account mode.
     */
    private TViewShow viewCurrent = TViewShow.tvsSuggest;
    /**
     * Becomes true once the store app's icon has been copied into iv_icon_add_app, so the list
     * lookup is not repeated.
     */
    private boolean iconSet = false;
    /**
     * A single shared instance, so that removeCallbacks can cancel whichever poll or retry is
     * pending.
     */
    private Runnable rLoadItemsApps = new Runnable() {
        @Override
        public void run() {
            loadItemsShow();

        }
    };
    /**
     * Set by a tdvForCreate item and cleared by hideView; while true, prepareActionView hides the
     * Others tab.
     */
    private boolean isCreateAccountMode = false;


    private boolean interactionLoaded = false;
    private Handler handler= null;

    /**
     * new Handler() binds to the Looper of the constructing thread, so the object must be built on
     * a thread that has one; every delayed loadItemsShow then runs on that thread.
     */
    public ViewParamsApplications(ManagerInterface mi, ManagerInterface miParams){
        this.miParams = miParams;
        this.mi = mi;
        handler = new Handler();
    }

    @Override
    public boolean hasInteractionLoaded(){
        return interactionLoaded;
    }
    /**
     * Returns true only if both sub-views were registered; an exception while binding widgets
     * leaves the result false.
     */
    @Override
    public boolean prepareInteraction(){
        try{
            viewParamsApplications = miParams.getView(ManagerInterface.TShowView.tsvParamsApplications);
            btn_google = (Button)viewParamsApplications.findViewById(R.id.btn_google);
            btn_delete_app = (Button)viewParamsApplications.findViewById(R.id.btn_delete_apps);
            btn_suggest_app = (Button)viewParamsApplications.findViewById(R.id.btn_suggest);
            btn_others_app = (Button)viewParamsApplications.findViewById(R.id.btn_others);
            btn_refresh = (Button)viewParamsApplications.findViewById(R.id.btn_refresh);
            ll_apps_base = (LinearLayout)viewParamsApplications.findViewById(R.id.ll_apps_base);
            ll_recharge_apps = (LinearLayout)viewParamsApplications.findViewById(R.id.ll_recharge_apps);
            ll_icon_add_app = (LinearLayout)viewParamsApplications.findViewById(R.id.ll_icon_add_app);
            tv_message = (TextView)viewParamsApplications.findViewById(R.id.tv_recharge_apps);
            fl_contenu = (FrameLayout)viewParamsApplications.findViewById(R.id.fl_contenu);
            iv_icon_add_app = (ImageView)viewParamsApplications.findViewById(R.id.iv_icon_add_app);
            // One listener instance is shared by the store button and the icon layout, so touching
            // either opens the store.
            BtnTouchGoogleStore bttgs = new BtnTouchGoogleStore();
            btn_google.setOnTouchListener(bttgs);
            btn_google.setSelected(true);
            ll_icon_add_app.setSelected(true);
            btn_google.setStateListAnimator(null);
            ll_icon_add_app.setOnTouchListener(bttgs);
            btn_delete_app.setOnTouchListener(new BtnTouchDeleteApp());
            btn_suggest_app.setOnTouchListener(new BtnTouchSuggest());
            btn_others_app.setOnTouchListener(new BtnTouchOthers());
            btn_refresh.setOnTouchListener(new BtnTouchRefreshApps());

            // The nested manager uses fl_contenu as its container, so the sub-views swap inside
            // this screen without replacing it.
            miParamsApps=new ManagerInterface(miParams.getActivityMain(),miParams.getContextInterface(),fl_contenu, miParams.getFacilotab());

            interactionLoaded = AddApplicationsView();
            onChangeInterfaceParams();
        }catch(Exception ex){
            GestionLog.logError("Error ViewParamsApplications.prepareInteraction : "+ex.getMessage());
        }

        return interactionLoaded;
    }
    /**
     * In create-account mode the Others tab is hidden and the selection is reset to Suggest, so
     * the user cannot land on a hidden tab. Always returns true.
     */
    @Override
    public boolean prepareActionView(){
        if (isCreateAccountMode){
            btn_others_app.setVisibility(View.INVISIBLE);
            viewCurrent = TViewShow.tvsSuggest;
        }else{
            btn_others_app.setVisibility(View.VISIBLE);
        }

        loadItemsShow();
        return true;
    }
    /**
     * res is reset to false for each item and becomes true only for a recognised TDatasView, and
     * the loop stops at the first unrecognised item. For example, [tdvForCreate, an item of
     * another type] returns false. A null or empty array returns true.
     */
    @Override
    public boolean setDataView(DatasView...tabDatas){
        boolean res = true;
        try{
            if (tabDatas!=null && tabDatas.length>0){
                res = true;
                for (DatasView dv:tabDatas){
                    res = false;
                    if (dv.getTypeDatas() instanceof TDatasView){
                        switch ((TDatasView)dv.getTypeDatas()){
                            case tdvReload:
                                reload =true;
                                // With a package name, polling starts after 500 ms. Without one,
                                // only the flag is set, and it is applied at the next
                                // loadItemsShow.
                                if (dv.getDatas().length>0){
                                    packageInstall = (String)dv.getDatas()[0];
                                    handler.postDelayed(rLoadItemsApps,500);
                                }
                                res = true;
                                break;
                            case tdvForCreate:
                                isCreateAccountMode = true;
                                res = true;
                                break;
                            default:
                                res= false;
                                break;
                        }
                    }
                    if (!res)
                        break;
                }
            }
        }catch(Exception ex){
            GestionLog.logError("Error ViewParamsApplications.setDataView : "+ex.getMessage());
        }
        return res;
    }
    /**
     * Cancels the pending poll and drops the awaited package, so no delayed reload runs while the
     * screen is hidden; the reload flag itself stays set.
     */
    @Override
    public void hideView(){
        isCreateAccountMode = false;
        handler.removeCallbacks(rLoadItemsApps);
        packageInstall = null;
    }

    @Override
    public void onChangeLanguage(){
        try{
            btn_suggest_app.setText(R.string.btn_suggest_app);
            btn_others_app.setText(R.string.btn_other_app);
            btn_refresh.setText(R.string.btn_refresh);
            btn_google.setText(R.string.btn_add_apps);
            btn_delete_app.setText(R.string.btn_delete_apps);
            tv_message.setText(R.string.txt_recharge_apps);


        }catch(Exception ex){
            GestionLog.logError("Error ViewAssistance.onChangeLanguage : "+ex.getMessage());
        }
        // Kept outside the try so the sub-views are told about the language change even if
        // updating these texts throws.
        if (miParamsApps!=null) miParamsApps.sendInfoChangeLanguage();
    }
    @Override
    public void onChangeInterfaceParams(){
        if (!hasInteractionLoaded()) return;

    }

    /**
     * Inflates both sub-view layouts and registers them in miParamsApps with all three managers;
     * returns false if either inflation or registration throws.
     */
    private boolean AddApplicationsView(){
        boolean res = true;
        try{
            Context c = miParams.getContextInterface();
            miParamsApps.addViewList(ManagerInterface.TShowView.tsvParamsAppsSuggest, View.inflate(c, R.layout.params_applications_suggest,null),new ViewParamsApplicationsSuggest(mi,miParams,miParamsApps));
            miParamsApps.addViewList(ManagerInterface.TShowView.tsvParamsAppsOthers, View.inflate(c, R.layout.params_applications_others,null),new ViewParamsApplicationsOthers(mi,miParams,miParamsApps));
        }catch(Exception ex){
            GestionLog.logError("Error ViewParamsApplications.AddPersonnelView : "+ex.getMessage());
            res = false;
        }
        return res;
    }

    private boolean loadItemsShow(){
        // Removing the callback first keeps at most one delayed call pending, whichever path
        // scheduled it.
        handler.removeCallbacks(rLoadItemsApps);
        boolean res = false;
        try{
            // While a package is being installed, poll until it shows up before reloading
            if (packageInstall!=null){
                // packageInstall is cleared before the recursive call, so the recursion goes at
                // most one level deep. This branch still returns false, even when that call shows
                // the items.
                if (ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(),packageInstall)){
                    packageInstall = null;
                    loadItemsShow();
                }else{
                    handler.postDelayed(rLoadItemsApps,500);
                }

            }else{
                if (reload) {
                    reloadFav=true;
                    reload = false;
                    miParams.getFacilotab().loadListApplication();
                }

                // While the list is empty, the message panel is shown and the method re-posts
                // itself every 100 ms until items appear.
                if (miParams.getFacilotab().getListApplications().size()==0){
                    handler.postDelayed(rLoadItemsApps,TIME_DELAY_SHOW_ITEM);
                    showMessage(miParams.getStringFromId(R.string.txt_recharge_apps));
                }else{
                    // A probe StructApplication carrying only the store's package name is matched
                    // through the list's contains and indexOf. If the store app is not in the
                    // list, the icon is left unchanged and the lookup is tried again on the next
                    // call.
                    if (!iconSet) {
                        StructApplication app = new StructApplication();
                        app.setPackageName(ManagerPackageInfo.getMarketAppAvailable(mi.getActivityMain()));
                        if (miParams.getFacilotab().getListApplications().contains(app)) {
                            app = miParams.getFacilotab().getListApplications().get(miParams.getFacilotab().getListApplications().indexOf(app));
                            this.iv_icon_add_app.setImageDrawable(app.getIcon());
                            iconSet = true;
                        }
                    }
                    FullScreenMainActivity.activeFullSrceen();
                    ll_apps_base.setVisibility(View.VISIBLE);
                    ll_recharge_apps.setVisibility(View.GONE);
                    // Styles the chosen tab, enables clicks on the nested manager, then shows the
                    // matching sub-view.
                    switch(viewCurrent){
                        case tvsSuggest:
                            prepareSuggestApps();
                            miParamsApps.setCanClick(true);
                            miParamsApps.showView(ManagerInterface.TShowView.tsvParamsAppsSuggest, true);
                            break;
                        case tvsOthers:
                            prepareOthersApps();
                            miParamsApps.setCanClick(true);
                            miParamsApps.showView(ManagerInterface.TShowView.tsvParamsAppsOthers, true);
                            break;
                    }
                }
                res = true;
            }


        }catch(Exception ex){
            GestionLog.logError("Error ViewParamsApplications.loadItemsShow : "+ex.getMessage());
        }
        return res;
    }

    /**
     * Swaps the application area for the message panel; loadItemsShow swaps them back once the
     * list has items.
     */
    private void showMessage(String txtMessage){
        ll_apps_base.setVisibility(View.GONE);
        ll_recharge_apps.setVisibility(View.VISIBLE);
        tv_message.setText(txtMessage);
    }

    /**
     * Mirror of prepareSuggestApps: the selected tab gets the violet background and pink text, the
     * other gets grey with the normal text colour.
     */
    private void prepareOthersApps(){
        btn_others_app.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_suggest_app.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_others_app.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_suggest_app.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));
    }
    private void prepareSuggestApps(){
        btn_suggest_app.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        btn_others_app.setBackground(miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        btn_suggest_app.setTextColor(miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        btn_others_app.setTextColor(miParams.getColorFromAttrId(R.attr.color_text));

    }

    /**
     * Acts only on ACTION_DOWN and only while miParams allows clicks. On a successful launch it
     * shows a launching message, asks the parameters view to refresh and sets reload, so the list
     * is rebuilt on the next display. If no store app is found, a dialog with a single OK button
     * is shown; if the app is found but the launch fails, nothing is shown.
     */
    private class BtnTouchGoogleStore implements ImageView.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (miParams.canClick()){
                    try{
                        StructApplication app = ManagerPackageInfo.getAppInfo(mi.getActivityMain(),ManagerPackageInfo.getMarketAppAvailable(mi.getActivityMain()));

                        if (app!=null && ManagerPackageInfo.launchPackageName(app.getPackageName(),miParams.getContextInterface(),mi.getManagerAnalytics())){
                            showMessage(mi.getFormatString(miParams.getStringFromId(R.string.txt_launch_apps),app.getAppName()));
                            mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));
                            reload = true;
                        }else if (app==null){
                            HashMap<Integer,Integer> hmRec = new HashMap<Integer,Integer>();
                            hmRec.put(R.string.BTN_POS_CENTER,R.string.BTN_OK_THANKS);
                            mi.showMessage(null, mi.getStringFromId(R.string.msg_any_market_app_available),hmRec,null,false);

                        }

                    }catch(Exception ex){
                        GestionLog.logError("ViewParamsApplications.BtnTouchGoogleStore.onTouch: "+ex.getMessage());
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the view's own touch and click
            // handling still run.
            return false;
        }
    }

    /**
     * Opens the delete view through the parent manager miParams rather than the nested one, so it
     * replaces this whole screen.
     */
    private class BtnTouchDeleteApp implements ImageView.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                    miParams.setCanClick(true);
                    miParams.showView(ManagerInterface.TShowView.tsvParamsAppsDelete, true);
                }catch(Exception ex){
                    GestionLog.logError("Error ViewParamsApplications.BtnTouchDeleteApp.onTouch: "+ex.getMessage());
                }
            }
            return false;
        }
    }
    /**
     * The tab buttons do not check canClick, unlike the store button; they set the selection and
     * redraw at once.
     */
    private class BtnTouchOthers implements ImageView.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                    viewCurrent = TViewShow.tvsOthers;
                    loadItemsShow();
                }catch(Exception ex){
                    GestionLog.logError("Error ViewParamsApplications.BtnTouchOthers.onTouch: "+ex.getMessage());
                }
            }
            return false;
        }
    }

    private class BtnTouchSuggest implements ImageView.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                    viewCurrent = TViewShow.tvsSuggest;
                    loadItemsShow();
                }catch(Exception ex){
                    GestionLog.logError("Error ViewParamsApplications.BtnTouchSuggest.onTouch: "+ex.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Reloads the list directly rather than through the reload flag, then redraws. If a package is
     * still awaited, loadItemsShow only keeps polling.
     */
    private class BtnTouchRefreshApps implements ImageView.OnTouchListener{
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                    miParams.getFacilotab().loadListApplication();
                    loadItemsShow();
                }catch(Exception ex){
                    GestionLog.logError("Error ViewParamsApplications.BtnTouchDeleteApp.onTouch: "+ex.getMessage());
                }
            }
            return false;
        }
    }


}
