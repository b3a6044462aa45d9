/*
 * Shows the device's applications as a paged grid of reusable tiles, with next and previous
 * buttons, a page counter and a fallback message. The constructor builds a fixed pool of hidden
 * tiles through prepareItemApp, sized from the text size. loadFavoris and goToFirst fill the first
 * page from the list held by GestionDatasApplications, and showNext and showPrevious move the
 * inclusive window indexFirstShow..indexLastShow one page at a time. refreshPageCurrent expects
 * indexLastShow to equal indexFirstShow - 1 on entry, because it advances that index once per
 * filled tile. Touching a tile opens a view, fires a notification action or launches the package.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewBrowserFolders;
import com.bratator.FacilotabS.gestionViews.ViewNotification;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Notification.ManagerNotification;
import com.bratator.utils.Notification.StructNotification;
import com.bratator.utils.Storage.ManageDisk;

import java.util.ArrayList;
import java.util.List;

public class GestionApplications {
    public static final String FLAG_CLICK_APP = "FLAG_CLICK_APP";

    private String pathCurrentFav = null;
    private GestionDatasApplications gdApp = null;
    private List<ItemFavorite> listItemsFavorite = null;
    private LinearLayout llContentItems = null;
    private ImageButton btn_next = null, btn_previous = null;
    private TextView tv_info_page = null, tv_info_apps = null;
    /**
     * nbItemsMax and nbItemsMaxInLine are the tiles per page and per row, overwritten by
     * prepareItemApp; nbItemsShow counts the tiles filled on the current page.
     */
    private int nbItemsMax = 10, nbItemsMaxInLine = 5, nbItemsShow = 0, indexFirstShow = 0, indexLastShow = 0;
    private boolean inCurrentLoadIcon = false;
    private List<String> listDownload = null;
    private boolean searchLaunch = false;
    private int sizeText = 24;
    private float coefSizeText = 1.0f;
    /**
     * Text sizes below 34 use the normal tile counts, 34 to 49 the BIG counts, and 50 or more the
     * BIG_BIG counts.
     */
    private final int SEUIL_SIZE_TEXT = 34;
    private final int SEUIL_SIZE_TEXT_BIG = 50;
    private GestionDatasApplications.OnEventApps onEventApps = null;
    ManagerInterface mi;
    Context ctx;

    /**
     * The navigation listeners are attached once here, and the tile pool is built last, using the
     * default sizeText of 24 and the coefficient read from resources.
     */
    public GestionApplications(Activity activity, LinearLayout ll, ManagerInterface mi) {

        listDownload = new ArrayList<>();
        llContentItems = ll.findViewById(R.id.ll_applications);
        btn_next = ll.findViewById(R.id.ib_down);
        btn_next.setOnTouchListener(new OnBtnFavNextTouch());
        btn_previous = ll.findViewById(R.id.ib_up);
        btn_previous.setOnTouchListener(new OnBtnFavPreviousTouch());
        tv_info_page = ll.findViewById(R.id.tv_page_application);
        tv_info_apps = ll.findViewById(R.id.tv_infos_apps);
        tv_info_apps.setVisibility(View.GONE);

        gdApp = mi.getGestionDatasApps();

        ctx = activity.getApplicationContext();
        this.mi = mi;
        TypedValue value = new TypedValue();
        this.mi.getContextInterface().getResources().getValue(R.integer.coef_size_text_shortcut, value, true);
        coefSizeText = value.getFloat();

        listItemsFavorite = new ArrayList<>();
        prepareItemApp(activity);
    }

    /**
     * When the data is not loaded, fetches the data object again and passes it the listener from
     * setOnEventApps, so that listener must be set beforehand to be used.
     */
    private void checkNeedReloadDatasApps() {
        if (!gdApp.isLoaded())
            gdApp = mi.getGestionDatasApps(onEventApps);
    }

    public void setSizeText(int size) {
        // A rebuild replaces every tile with a hidden one, so the caller has to refresh a page
        // afterwards for any apps to appear.
        if (sizeText != size) {
            sizeText = size;
            prepareItemApp(mi.getActivityMain());
        }
    }

    public int getNbItemsShow() {
        return nbItemsShow;
    }

    /**
     * Rebuilds the pool: clears the old tiles and rows, picks the counts from sizeText, then
     * creates nbItemsMax hidden tiles split into rows of nbItemsMaxInLine. The TAG_APP value in
     * TAG_TYPE marks the container as holding app tiles, which loadFavoris checks.
     */
    private void prepareItemApp(Activity activity) {
        listItemsFavorite.clear();
        llContentItems.removeAllViewsInLayout();
        llContentItems.setTag(R.integer.TAG_TYPE, R.integer.TAG_APP);
        // For example, sizeText 40 fails the first test (40 >= 34) and passes the second (40 <
        // 50), so the BIG counts apply.
        if (sizeText < SEUIL_SIZE_TEXT)
        {
            nbItemsMax = ctx.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE);
            nbItemsMaxInLine = ctx.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE_IN_LINE);
        }
        else if (sizeText < SEUIL_SIZE_TEXT_BIG)
        {
            nbItemsMax = ctx.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE_BIG);
            nbItemsMaxInLine = ctx.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE_IN_LINE_BIG);
        }
        else
        {
            nbItemsMax = ctx.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE_BIG_BIG);
            nbItemsMaxInLine = ctx.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE_IN_LINE_BIG_BIG);
        }

        // The first row exists before the loop, so the loop only has to add rows after a row
        // fills.
        LinearLayout llLine = new LinearLayout(ctx);
        llLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        llContentItems.addView(llLine);

        View itemView;
        ImageView iv_icon;
        TextView tv_libelle;
        LinearLayout ll_btn_base;
        RelativeLayout rl_global;
        ItemFavorite itemFavorite;
        LinearLayout.LayoutParams lParamsTxt, lParamsRLGlobal;
        RelativeLayout.LayoutParams lParamsIcon, lParamsBase;
        Drawable backGroundDefault;
        OnBtnAppTouch onBtnAppTouch = new OnBtnAppTouch();

        int icpt = 0;
        for (int i = 0; i < nbItemsMax; i++) {
            itemFavorite = new ItemFavorite(activity);
            listItemsFavorite.add(itemFavorite);
            itemView = itemFavorite.getItemView();

            backGroundDefault = mi.getDrawableFromAttrId(R.attr.bg_default);
            backGroundDefault.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
            itemFavorite.getItemViewBackground().setBackground(backGroundDefault);
            itemFavorite.setTextColor(ManagerInterface.buildColorStateList(mi.getActivityMain(), R.attr.color_txt_btn_pink, R.attr.color_text));
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_libelle = itemView.findViewById(R.id.tv_libelle);
            // The label size is sizeText times coefSizeText in dip, for example 24 * 1.0 = 24dip.
            tv_libelle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText * coefSizeText);
            ll_btn_base = itemView.findViewById(R.id.ll_btn_base);

            rl_global = itemView.findViewById(R.id.rl_global);

            llLine.addView(itemView);

            lParamsRLGlobal = (LinearLayout.LayoutParams)rl_global.getLayoutParams();
            lParamsRLGlobal.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lParamsRLGlobal.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lParamsRLGlobal.weight = 1.0f;
            rl_global.setLayoutParams(lParamsRLGlobal);

            // One shared listener serves every tile; it finds the app through the TAG_APP tag of
            // the touched view.
            ll_btn_base.setOnTouchListener(onBtnAppTouch);

            lParamsIcon = (RelativeLayout.LayoutParams) iv_icon.getLayoutParams();
            lParamsIcon.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lParamsIcon.height = ViewGroup.LayoutParams.MATCH_PARENT;
            iv_icon.setLayoutParams(lParamsIcon);

            lParamsTxt = (LinearLayout.LayoutParams) tv_libelle.getLayoutParams();
            lParamsTxt.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lParamsTxt.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            tv_libelle.setLayoutParams(lParamsTxt);

            lParamsBase = (RelativeLayout.LayoutParams) ll_btn_base.getLayoutParams();
            lParamsBase.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lParamsBase.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lParamsBase.setMargins(ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                    ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                    ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                    ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base));
            ll_btn_base.setLayoutParams(lParamsBase);
            ll_btn_base.setPadding(ctx.getResources().getDimensionPixelSize(R.dimen.padding_application),
                    ctx.getResources().getDimensionPixelSize(R.dimen.padding_application),
                    ctx.getResources().getDimensionPixelSize(R.dimen.padding_application),
                    mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.padding_application_bottom));

            itemFavorite.setVisible(false);

            icpt++;

            // start a new row once the current one is full
            if (icpt % nbItemsMaxInLine == 0 && icpt < nbItemsMax) {
                // With 10 tiles and 5 per row, a second row is created at icpt 5; at icpt 10 the
                // icpt < nbItemsMax test prevents an empty trailing row.
                llLine = new LinearLayout(ctx);
                llLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                llContentItems.addView(llLine);
            }
        }
    }

    /**
     * Returns false only when the data was not loaded and loading fails; the message then replaces
     * the grid. The pool is rebuilt only when the container carries a type tag other than TAG_APP.
     */
    public boolean loadFavoris() {
        if (llContentItems.getTag(R.integer.TAG_TYPE) != null && (int)llContentItems.getTag(R.integer.TAG_TYPE) != R.integer.TAG_APP)
            prepareItemApp(mi.getActivityMain());

        boolean success = true;
        if (gdApp.isLoaded())
            goToFirst();
        else {
            checkNeedReloadDatasApps();
            success = gdApp.loadListApplications(true);
            if (success)
                goToFirst();
            else {
                showInfoAnyApp();
                success = false;
            }
        }
        return success;
    }

    public void setOnEventApps(GestionDatasApplications.OnEventApps onEventApps) {
        this.onEventApps = onEventApps;
    }

    public void setListAppsExist(List<StructApplication> listApps) {
        if (gdApp != null)
            gdApp.setListAppsExist(listApps);
    }

    /**
     * Shows page one: with indexFirstShow 0 and indexLastShow -1, refreshPageCurrent moves
     * indexLastShow to the last index shown. If the data is not loaded or the list is empty,
     * nbItemsShow stays 0 and the message is shown.
     */
    public void goToFirst() {
        checkNeedReloadDatasApps();
        nbItemsShow = 0;
        if (gdApp.isLoaded()) {
            tv_info_apps.setVisibility(View.GONE);
            llContentItems.setVisibility(View.VISIBLE);
            List<StructApplication> listAppsInternal = gdApp.getListApps();
            indexFirstShow = 0;
            indexLastShow = -1;
            nbItemsShow = refreshPageCurrent(listAppsInternal);
        }
        if (nbItemsShow == 0)
            showInfoAnyApp();
    }

    /**
     * Both navigation buttons are hidden; the page counter text is left unchanged.
     */
    private void showInfoAnyApp() {
        showInfoMsg(mi.getStringFromId(R.string.msg_add_applications));
        btn_next.setVisibility(View.INVISIBLE);
        btn_previous.setVisibility(View.INVISIBLE);
    }

    /**
     * The index is a slot in the tile pool, from 0 to nbItemsMax - 1, not a position in the app
     * list. The app is stored as the tile's TAG_APP tag for the touch handler.
     */
    private void loadInfoFav(StructApplication structApp, int index) {
        listItemsFavorite.get(index).setVisible(true);
        listItemsFavorite.get(index).setLibelle(structApp.getAppName());
        listItemsFavorite.get(index).setTag(R.integer.TAG_APP, structApp);
        listItemsFavorite.get(index).setLocked(StructFavoriWeb.TLockUrl.tluUnlock);
        loadIconFav(structApp, index);
        loadInfoNotification(structApp, index);
    }

    /**
     * The unseen count is set only when a notification manager exists.
     */
    private void loadInfoNotification(StructApplication structApp, int index) {
        ManagerNotification mn = mi.getManagerNotification();
        if (mn != null) {
            int nb = mn.getNbNotifications(structApp.getPackageName());
            listItemsFavorite.get(index).setInfoUnseen(nb);
        }
    }

    /**
     * The default icon is used both when the app has no icon and when reading it throws.
     */
    private void loadIconFav(StructApplication structApp, int index) {
        try {
            Drawable d = structApp.getIcon();
            if (d == null)
                d = ctx.getResources().getDrawable(R.drawable.icon_app_default);
            listItemsFavorite.get(index).setIcon(d);
        } catch (Exception ex) {
            GestionLog.logError("error loadInfoFav : " + ex.getMessage());
            listItemsFavorite.get(index).setIcon(ctx.getResources().getDrawable(R.drawable.icon_app_default));
        }
    }

    /**
     * The next page starts just after the last shown app; on the last page nothing changes. With
     * 23 apps and 10 per page, indexLastShow 19 gives a page starting at 20 that shows 20 to 22.
     */
    public void showNext() {
        List<StructApplication> listAppsLocal = gdApp.getListApps();
        if (indexLastShow + 1 < listAppsLocal.size()) {
            indexFirstShow = indexLastShow + 1;
            nbItemsShow = refreshPageCurrent(listAppsLocal);
        }
    }

    /**
     * Steps back one page, clamped to 0, and resets indexLastShow to indexFirstShow - 1 for
     * refreshPageCurrent. For example, indexFirstShow 20 becomes 10.
     */
    public void showPrevious() {
        if (indexFirstShow > 0) {
            List<StructApplication> listAppInternal = gdApp.getListApps();
            indexFirstShow = Math.max(indexFirstShow - nbItemsMax, 0);
            indexLastShow = indexFirstShow - 1;
            nbItemsShow = refreshPageCurrent(listAppInternal);
        }
    }

    /**
     * Fills slots from the sublist that starts at indexFirstShow, capped at nbItemsMax items and
     * at the list end. Each app advances indexLastShow, and the slot is indexLastShow -
     * indexFirstShow. It then hides the unused slots, updates the navigation and returns the
     * number of tiles filled.
     */
    private int refreshPageCurrent(List<StructApplication> listApp) {
        int lastFav = indexFirstShow;
        int nbShowLocal = 0;
        for (StructApplication structAppLocal : listApp.subList(indexFirstShow, Math.min(indexFirstShow + nbItemsMax, listApp.size()))) {
            indexLastShow++;
            lastFav = indexLastShow - indexFirstShow;
            loadInfoFav(structAppLocal, lastFav);
            nbShowLocal++;
            if (indexLastShow - indexFirstShow == nbItemsMax - 1)
                break;
        }
        // With 23 apps and a page starting at 20, indexLastShow ends at 22, so 3 slots are filled
        // and slots 3 to 9 are hidden.
        if (indexLastShow - indexFirstShow + 1 < nbItemsMax)
            setInvisibleItems(indexLastShow - indexFirstShow + 1);
        updateShowBtnNavigation();
        return nbShowLocal;
    }

    private void setInvisibleItems(int indexLastChild) {
        for (int i = indexLastChild; i < nbItemsMax; i++) {
            listItemsFavorite.get(i).setVisible(false);
        }
    }

    /**
     * nbPages is the list size divided by nbItemsMax, rounded up, and it is at least 1 when the
     * list is empty. For 23 apps and 10 per page it is 2 plus 1 for the remainder, so 3, and
     * indexFirstShow 20 gives page 20 / 10 + 1 = 3.
     */
    private void updateShowBtnNavigation() {
        List<StructApplication> listAppInternal = gdApp.getListApps();
        int nbPages = listAppInternal.size() / nbItemsMax;
        if (listAppInternal.size() % nbItemsMax != 0 || listAppInternal.size() == 0)
            nbPages++;
        int currenPage = indexFirstShow / nbItemsMax + 1;
        btn_next.setVisibility(indexLastShow + 1 < listAppInternal.size() ? View.VISIBLE : View.INVISIBLE);
        btn_previous.setVisibility(indexFirstShow != 0 ? View.VISIBLE : View.INVISIBLE);
        tv_info_page.setText(mi.getFormatString(mi.getStringFromId(R.string.info_pages), currenPage, nbPages));
    }

    /**
     * Hides the grid in favour of the message, shown at the interface text size; goToFirst makes
     * the grid visible again once data is loaded.
     */
    private void showInfoMsg(String msg) {
        llContentItems.setVisibility(View.GONE);
        tv_info_apps.setVisibility(View.VISIBLE);
        tv_info_apps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
        tv_info_apps.setText(msg);
    }

    /**
     * Acts on ACTION_DOWN only and consumes it; other actions and any logged exception leave the
     * event unconsumed.
     */
    private class OnBtnFavNextTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showNext();
                    return true;
                }
            } catch (Exception ex) {
                GestionLog.logError("error ViewWeb.OnBtnFavNextTouch : " + ex.getMessage());
            }
            return false;
        }
    }

    private class OnBtnFavPreviousTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showPrevious();
                    return true;
                }
            } catch (Exception ex) {
                GestionLog.logError("error ViewWeb.OnBtnFavPreviousTouch : " + ex.getMessage());
            }
            return false;
        }
    }

    /**
     * On ACTION_DOWN, which is consumed even when canClick refuses or the tag is missing, the
     * handler checks three cases in order. For an internal app it shows the launch message, and
     * one specific package opens the folder browser at the default external folder with
     * subfolders. For an app with pending notifications it opens the notification summary if the
     * account enables it; otherwise it fires the action of the first notification fetched, or
     * launches the package when none is fetched. Any other app is launched directly.
     */
    private class OnBtnAppTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mi.canClick(FLAG_CLICK_APP)) {
                        Object tag = view.getTag(R.integer.TAG_APP);
                        if (tag != null && tag instanceof StructApplication) {
                            StructApplication app = (StructApplication)tag;
                            if (app.isIntern()) {
                                showInfoMsg(mi.getStringFromId(R.string.msg_launch_app));
                                if (app.getPackageName().equals("com.bratator.facilotab.files"))
                                    mi.showView(ManagerInterface.TShowView.tsvBrowserFolders, new InterfaceViews.DatasView[]{
                                            new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvStartFolder, new Object[]{ManageDisk.getFile(mi.getContextInterface(), null, null, ManageDisk.TFolder.tfDefaultExt)}),
                                            new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowSubDirectory, new Object[]{true}),
                                            new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowOnly, new Object[]{false})});
                            }
                            else if (mi.getManagerNotification() != null && mi.getManagerNotification().getNbNotifications(app.getPackageName()) > 0) {
                                if (mi.getAccountCurrent().getParams().getParamsPerso().isShowResumeNotification()) {
                                    mi.showView(ManagerInterface.TShowView.tsvNotification, new InterfaceViews.DatasView[]{
                                            new InterfaceViews.DatasView(ViewNotification.TDataView.tdvPackageName, new Object[]{app.getPackageName()})});
                                } else {
                                    List<StructNotification> listNotifications = new ArrayList<>();
                                    showInfoMsg(mi.getStringFromId(R.string.msg_launch_app));
                                    if (mi.getManagerNotification().getListNotifications(listNotifications, app.getPackageName(), 1) && listNotifications.size() > 0) {
                                        StructNotification notification = listNotifications.get(0);
                                        mi.getManagerNotification().sendNotificationAction(notification.getPackageName(), notification.getKeyNotification());
                                    } else
                                        ManagerPackageInfo.launchPackageName(app.getPackageName(), mi.getContextInterface(), mi.getManagerAnalytics());
                                }
                            } else {
                                showInfoMsg(mi.getStringFromId(R.string.msg_launch_app));
                                ManagerPackageInfo.launchPackageName(app.getPackageName(), mi.getContextInterface(), mi.getManagerAnalytics());
                            }
                        }
                    }
                    return true;
                }
            } catch (Exception ex) {
                GestionLog.logError("error GestionApplications.OnBtnFavTouch : " + ex.getMessage());
            }
            return false;
        }
    }
}
