/*
 * Drives the notification settings screen, whose three tabs (general, ringtone, apps) live in a
 * nested ManagerInterface shown inside the content frame. prepareInteraction must run first: it
 * wires the tab buttons, builds the nested manager and registers one sub-view per tab. Each
 * display then goes through prepareActionView, which reopens the remembered tab or, when the
 * licence or the notification-listener permission is missing, shows a purchase or permission panel
 * whose button is handled by BtnTouchWriteCode. On Android Go editions both checks are skipped and
 * only the ringtone tab is offered.
 */
package com.bratator.FacilotabS.gestionViews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface.TShowView;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerPermission;

import java.util.HashMap;

public class ViewParamsNotifications implements InterfaceViews
{
    private final static String TAG = "ViewParamsNotifications";

    /**
     * mi is the top-level manager used for the licence, the main activity and navigation to other
     * screens; miParams owns this view's inflated layout and the theme lookups for colours and
     * drawables.
     */
    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;
    /**
     * Created in AddNotificationsViews and null until then, or if that step throws;
     * onChangeLanguage checks for that case.
     */
    private ManagerInterface miParamsNotifications = null;

    private View viewParamsNotification = null;
    private Button btn_general = null;
    private Button btn_ringtone = null;
    private Button btn_apps = null;
    private Button btn_write_code = null;
    private Button btn_navigation = null;

    private LinearLayout ll_info_permission = null;
    private TextView tv_info_purchase = null;

    private FrameLayout fl_contenu = null;
    private LinearLayout ll_purchase = null;

    /**
     * Tab reopened by prepareActionView; starts on General and is overwritten after every tab
     * switch with the nested manager's actual current view.
     */
    private TShowView tShowViewCurrent = TShowView.tsvParamsNotificationsGeneral;

    /**
     * Set once in prepareInteraction; when true, prepareActionView skips the licence and
     * permission checks and forces the ringtone tab.
     */
    private boolean isAndroidGo = false;
    private boolean interactionLoaded = false;

    public ViewParamsNotifications(ManagerInterface miParams, ManagerInterface mi) {
        this.miParams = miParams;
        this.mi = mi;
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
            // The buttons are looked up by generic ids and relabelled for the three notification
            // tabs; the navigation button has no role here and is hidden.
            viewParamsNotification = this.miParams.getView(TShowView.tsvParamsNotifications);
            this.btn_general = viewParamsNotification.findViewById(R.id.btn_favoris);
            this.btn_general.setText(R.string.btn_notification_general);
            this.btn_ringtone = viewParamsNotification.findViewById(R.id.btn_configs);
            this.btn_ringtone.setText(R.string.btn_notification_ringtone);
            this.btn_apps = viewParamsNotification.findViewById(R.id.btn_text);
            this.btn_apps.setText(R.string.btn_notification_apps);
            this.btn_navigation = viewParamsNotification.findViewById(R.id.btn_navigation);
            this.btn_navigation.setVisibility(View.GONE);

            // btn_write_code belongs to the ll_purchase panel; prepareInterfacePurchase and
            // prepareInterfacePermission switch its label between activation and continue.
            this.btn_write_code = viewParamsNotification.findViewById(R.id.btn_write_code);
            this.btn_write_code.setText(R.string.txt_activate_feature);
            this.ll_purchase = (LinearLayout) viewParamsNotification.findViewById(R.id.ll_purchase);
            this.tv_info_purchase = (TextView) viewParamsNotification.findViewById(R.id.tv_info_purchase);

            this.btn_general.setOnTouchListener(new BtnTouchGeneral());
            this.btn_ringtone.setOnTouchListener(new BtnTouchRingtone());
            this.btn_apps.setOnTouchListener(new BtnTouchApps());
            this.btn_write_code.setOnTouchListener(new BtnTouchWriteCode());

            this.fl_contenu = (FrameLayout) viewParamsNotification.findViewById(R.id.fl_contenu);

            // Must be read before prepareActionView, which branches on it.
            this.isAndroidGo = ManagerPackageInfo.isAndroidGoEdition(this.mi.getActivityMain());

            // interactionLoaded reports only whether the tab views were registered; an exception
            // in any earlier step skips this line and leaves it false.
            interactionLoaded = this.AddNotificationsViews();

            onChangeInterfaceParams();
        }
        catch (Exception e){
            GestionLog.logError("Error " + TAG + ".prepareInteraction : " + e.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView()
    {
        // Returns true whenever no exception escapes, whichever of the three panels ends up shown.
        boolean isOK = false;
        try
        {
            // Tabs are shown for Android Go, or for a licence plus the notification-listener
            // permission; a licence without the permission shows the permission panel, and no
            // licence shows the purchase panel. For example, a licensed device lacking the
            // permission reaches prepareInterfacePermission.
            if(this.isAndroidGo || this.mi.getFacilotab().getManageLicence().hasAccessCompV6()) {
                if(this.isAndroidGo || ManagerPermission.hasPermissionNotificationListener(this.mi.getActivityMain())){
                    this.ll_purchase.setVisibility(View.GONE);
                    // Android Go overrides the remembered tab with ringtone and hides the general
                    // and apps buttons, so the user cannot leave that tab.
                    if(this.isAndroidGo){
                        this.tShowViewCurrent = TShowView.tsvParamsNotificationsRingtone;
                        this.btn_general.setVisibility(View.GONE);
                        this.btn_apps.setVisibility(View.GONE);
                    }

                    // showView gets an extra true flag here, unlike in the touch listeners; the
                    // matching prepare method then highlights the selected tab button.
                    switch (tShowViewCurrent){
                        case tsvParamsNotificationsRingtone:
                            this.miParamsNotifications.showView(TShowView.tsvParamsNotificationsRingtone, true);
                            this.prepareRingtone();
                            break;

                        case tsvParamsNotificationsApps:
                            this.miParamsNotifications.showView(TShowView.tsvParamsNotificationsApps, true);
                            this.prepareApps();
                            break;

                        case tsvParamsNotificationsGeneral:
                        default:
                            this.miParamsNotifications.showView(TShowView.tsvParamsNotificationsGeneral, true);
                            this.prepareGeneral();
                            break;
                    }
                    // Read back from the nested manager so the stored tab matches what it actually
                    // displays.
                    this.tShowViewCurrent = this.miParamsNotifications.getCurrentView();
                    GestionLog.log("tShowViewCurrent = " + this.tShowViewCurrent);

                }else{
                    this.prepareInterfacePermission();
                }
            }
            else{
                this.prepareInterfacePurchase();
            }
            isOK = true;
        }
        catch (Exception e){
            GestionLog.logError(TAG + ".prepareActionView : " + e.getMessage());
        }
        return isOK;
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
        // The buttons are used without a null check, so prepareInteraction must have run; the
        // sub-views are then notified through the nested manager.
        this.btn_ringtone.setText(R.string.btn_notification_ringtone);
        this.btn_general.setText(R.string.btn_notification_general);
        this.btn_apps.setText(R.string.btn_notification_apps);
        if(this.miParamsNotifications != null){
            this.miParamsNotifications.sendInfoChangeLanguage();
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if(this.hasInteractionLoaded()){

        }
    }


    /**
     * The purchase and permission panels share ll_purchase, tv_info_purchase and btn_write_code;
     * only the message and button label differ, and BtnTouchWriteCode picks its action from the
     * licence and permission state at touch time.
     */
    private void prepareInterfacePurchase()
    {
        this.ll_purchase.setVisibility(View.VISIBLE);
        this.tv_info_purchase.setText(R.string.msg_purchase_comp_v6_notification);
        this.btn_write_code.setText(R.string.txt_activate_feature);
    }

    private void prepareInterfacePermission()
    {
        this.ll_purchase.setVisibility(View.VISIBLE);
        this.tv_info_purchase.setText(R.string.msg_permission_notification_needed);
        this.btn_write_code.setText(R.string.BTN_CONTINUE);
    }

    /**
     * Builds a second ManagerInterface that displays its views inside fl_contenu and registers the
     * three tab views with their inflated layouts. The general tab receives the top-level mi,
     * while the ringtone and apps tabs receive miParams; all three receive the nested manager.
     * Returns false if any step throws.
     */
    private boolean AddNotificationsViews()
    {
        boolean isOk = false;
        try{
            this.miParamsNotifications = new ManagerInterface(this.miParams.getActivityMain(), this.miParams.getContextInterface(), this.fl_contenu, this.miParams.getFacilotab());
            Context context = this.miParamsNotifications.getContextInterface();
            this.miParamsNotifications.addViewList(TShowView.tsvParamsNotificationsGeneral, View.inflate(context, R.layout.params_notifications_general, null),
                    new ViewParamsNotificationGeneral(this.mi, this.miParamsNotifications));
            this.miParamsNotifications.addViewList(TShowView.tsvParamsNotificationsRingtone, View.inflate(context, R.layout.params_agenda, null),
                    new ViewParamsNotificationsRingtone(this.miParams, this.miParamsNotifications));
            this.miParamsNotifications.addViewList(TShowView.tsvParamsNotificationsApps, View.inflate(context, R.layout.params_jeux, null),
                    new ViewParamsNotificationsApps(this.miParams, this.miParamsNotifications));
            isOk = true;
        }
        catch(Exception e){
            GestionLog.logError(TAG + ".AddNotificationsViews : " + e.getMessage() );
        }
        return isOk;
    }


    /**
     * Each prepare method gives the selected tab the violet background and pink text and resets
     * the other two to grey with the default text colour, all resolved from the current theme
     * attributes through miParams.
     */
    private void prepareGeneral()
    {
        this.btn_general.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        this.btn_ringtone.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        this.btn_apps.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        this.btn_general.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        this.btn_ringtone.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_text));
        this.btn_apps.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_text));
    }

    private void prepareRingtone()
    {
        this.btn_ringtone.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        this.btn_general.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        this.btn_apps.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));

        this.btn_ringtone.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        this.btn_general.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_text));
        this.btn_apps.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_text));
    }

    private void prepareApps()
    {
        this.btn_apps.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_violet));
        this.btn_general.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));
        this.btn_ringtone.setBackground(this.miParams.getDrawableFromAttrId(R.attr.btn_tab_grey));


        this.btn_apps.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_txt_btn_pink));
        this.btn_general.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_text));
        this.btn_ringtone.setTextColor(this.miParams.getColorFromAttrId(R.attr.color_text));
    }



    /**
     * Each tab listener acts on ACTION_DOWN only and consumes it, while other touch actions return
     * false. It enables clicks on the nested manager, recolours the tabs, shows the chosen tab and
     * records the current view for the next prepareActionView.
     */
    private class BtnTouchGeneral implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                    miParamsNotifications.setCanClick(true);
                    prepareGeneral();
                    miParamsNotifications.showView(TShowView.tsvParamsNotificationsGeneral);
                    tShowViewCurrent = miParamsNotifications.getCurrentView();
                }
                catch (Exception e){
                    GestionLog.logError("Error " + TAG + ".BtnTouchGeneral.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    private class BtnTouchRingtone implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                    miParamsNotifications.setCanClick(true);
                    prepareRingtone();
                    miParamsNotifications.showView(TShowView.tsvParamsNotificationsRingtone);
                    tShowViewCurrent = miParamsNotifications.getCurrentView();
                }
                catch (Exception e){
                    GestionLog.logError("Error " + TAG + ".BtnTouchRingtone.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    private class BtnTouchApps implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                    miParamsNotifications.setCanClick(true);
                    prepareApps();
                    miParamsNotifications.showView(TShowView.tsvParamsNotificationsApps);
                    tShowViewCurrent = miParamsNotifications.getCurrentView();
                }
                catch (Exception e){
                    GestionLog.logError("Error " + TAG + ".BtnTouchApps.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    /**
     * The action follows the live state, not the label. Without a licence it tries activation,
     * then opens the news screen on success or the in-app purchase activation screen otherwise.
     * With a licence but no permission it launches the separate permission activity with a request
     * key in the extras. With both, the touch is consumed and nothing happens.
     */
    private class BtnTouchWriteCode implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try{
                    if (!mi.getFacilotab().getManageLicence().hasAccessCompV6() )
                    {
                        if (mi.getFacilotab().getManageLicence().activLicenceActivation(true))
                        {
                            mi.showView(TShowView.tsvNewsUpdate,new DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));
                        }
                        else
                        {
                            mi.showView(TShowView.tsvInAppPurchaseActivation,new DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase, false));
                        }
                    }
                    else if(!ManagerPermission.hasPermissionNotificationListener(mi.getActivityMain())){
                        HashMap<String, String> extras = new HashMap<>();
                        extras.put("KEY_REQUEST_PERMISSION", "6");
                        ManagerPackageInfo.launchClass("com.bratator.facilotabsettings.PermissionActivity", "com.bratator.FacilotabS.market", mi.getActivityMain(), extras, mi.getManagerAnalytics());
                    }
                }
                catch (Exception e) {
                    GestionLog.logError(TAG + ".BtnTouchWriteCode.onTouch: " + e.getMessage());
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }
    }


}
