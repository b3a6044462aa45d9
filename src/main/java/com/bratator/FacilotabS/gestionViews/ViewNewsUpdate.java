/*
 * Shows update news one entry at a time, and appends a purchase page for accounts without full
 * component access. prepareInteraction binds the widgets and touch listeners once. setDataView
 * picks whether only unseen or the most recent news are loaded. prepareActionView loads the list
 * and calls refreshView, which hands one entry to prepareInterface; that method lays out either
 * the news panel or the purchase panel, then the paging controls. The previous, next, close and
 * home handlers move through the list by reading and writing the shared snuCurrent, isPagePurchase
 * and listNewsUpdate. Billing events reach OnEventPurchase, which starts RControlPurchase to poll
 * the licence and then reload the list; RControlProducts polls until billing products exist.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.bratator.FacilotabS.NotificationListener;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.NewsUpdate.ManageNewsUpdate;
import com.bratator.FacilotabS.util.NewsUpdate.StructNewsUpdate;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.Licence.InAppBilling.InfoProduct;
import com.bratator.utils.Licence.InAppBilling.OnPurchaseListener;
import com.bratator.utils.Licence.ManageLicence;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every method here uses widget fields that are filled by prepareInteraction, so that call must
 * succeed before prepareActionView or any touch handler runs.
 */
public class ViewNewsUpdate implements InterfaceViews {

    /**
     * Host interface that supplies the inflated view, the current account, the context used for
     * preferences, the licence manager and the billing controller.
     */
    private final ManagerInterface mi;
    private View viewNewsUpdate = null;

    private LinearLayout ll_welcome = null;
    private LinearLayout ll_news_update = null;
    private LinearLayout ll_news_update_purchase = null;
    private LinearLayout ll_news_update_purchase_playstore = null;
    private LinearLayout ll_news_update_purchase_cdip = null;

    private LinearLayout ll_img_update_v = null;
    private LinearLayout ll_img_update_h = null;
    private LinearLayout ll_title_base = null;
    private LinearLayout ll_btn_active = null;
    private TextView tv_title_news = null;
    private TextView tv_desc_news = null;
    private TextView tv_page_news = null;
    private TextView tv_info_activated = null;
    private TextView tv_title_base = null;

    private TextView tv_title_purchase = null;
    private TextView tv_desc_purchase = null;

    private ImageView iv_news = null;
    private Button btn_active_news = null;
    private Button btn_old_news = null;
    private Button btn_purchase_playstore = null;
    private Button btn_purchase_cdip = null;
    private Button btn_close_news = null;
    private ImageButton ib_previous = null;
    private ImageButton ib_next = null;

    /**
     * Stays null until setDataView receives a TDataView. prepareActionView treats null like
     * tdvMostRecent because it only checks for tdvUnseenOnly, and btn_old_news can only appear in
     * tdvMostRecent mode.
     */
    private TDataView tDataView = null;
    public enum TDataView {tdvUnseenOnly, tdvMostRecent}

    /**
     * Filled in place by loadListNewsUpdate. The position of snuCurrent in this list drives page
     * numbers, the enabling of previous and next, and the purchase-page step.
     */
    private List<StructNewsUpdate> listNewsUpdate = new ArrayList<>();
    /**
     * The entry on screen; prepareInterface sets it. It survives reloads, so refreshView reopens
     * the same entry when it is still in the list (matched with equals). It is cleared when
     * leaving for home, after a purchase, or when hiding from the purchase page.
     */
    private StructNewsUpdate snuCurrent = null;

    /**
     * True when the per-account marker read from preferences equals 60204; updateVersionReadNews
     * writes that marker at most once per load.
     */
    private boolean isRead = false;
    /**
     * Both preference keys are suffixed with the account's normalized mail, so each account has
     * its own read marker and upgrade value.
     */
    public static final String KEY_CONTROL_NEWS_UPDATE = "control_news_update_";
    public static final String KEY_ACTIVE_LAST_UPGRADE = "version_last_upgrade_";
    /**
     * True while the trailing purchase page is shown; snuCurrent then still holds the last news
     * entry visited, which the previous button returns to.
     */
    private boolean isPagePurchase = false;

    /**
     * Allows one billing initialisation per showing of the view; it is set back to true in
     * hideView.
     */
    private boolean canControlInapp = true;
    /**
     * Pending product-polling runnable, kept so hideView can cancel it; the handler posts to the
     * main looper so UI changes run on the UI thread.
     */
    private RControlProducts rControlProducts = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private final long DELAY_CONTROL_INAPP = 5000;

    /**
     * One listener reused for every purchase; setSkuCurrent updates its expected product id before
     * each purchasePack call.
     */
    private OnEventPurchase onEventPurchase = new OnEventPurchase();

    /**
     * Prefix for the per-button click locks: suffix _0 for previous and _1 for next.
     */
    private final String KEY_MOVE_PAGE = "page_news_update";

    /**
     * Set only after every lookup and listener binding succeeded; onChangeInterfaceParams does
     * nothing until then.
     */
    private boolean interactionLoaded = false;

    @Override
    public boolean hasInteractionLoaded() { return interactionLoaded; }

    public ViewNewsUpdate(ManagerInterface mi) {
        this.mi = mi;
    }

    @Override
    public boolean prepareInteraction() {
        // Any failed lookup or cast is logged and leaves interactionLoaded false, and the method
        // returns that false.
        try {
            viewNewsUpdate = mi.getView(ManagerInterface.TShowView.tsvNewsUpdate);

            ll_welcome = viewNewsUpdate.findViewById(R.id.ll_welcome);
            // Every touch listener in this class acts on ACTION_DOWN and returns false, so the
            // touch still reaches the view's default handling.
            ll_welcome.setOnTouchListener(new TouchBtnAccueil());

            ll_news_update = viewNewsUpdate.findViewById(R.id.ll_news_update_global);
            ll_news_update_purchase = viewNewsUpdate.findViewById(R.id.ll_news_update_purchase);
            ll_news_update_purchase_playstore = viewNewsUpdate.findViewById(R.id.ll_news_update_purchase_playstore);
            ll_news_update_purchase_cdip = viewNewsUpdate.findViewById(R.id.ll_news_update_purchase_cdip);
            ll_img_update_v = viewNewsUpdate.findViewById(R.id.ll_img_update_v);
            ll_img_update_h = viewNewsUpdate.findViewById(R.id.ll_img_update_h);
            ll_title_base = viewNewsUpdate.findViewById(R.id.ll_title_base);
            ll_btn_active = viewNewsUpdate.findViewById(R.id.ll_btn_active);

            tv_title_news = viewNewsUpdate.findViewById(R.id.tv_title_news);
            tv_desc_news = viewNewsUpdate.findViewById(R.id.tv_desc_news);
            tv_page_news = viewNewsUpdate.findViewById(R.id.tv_page_news);
            tv_info_activated = viewNewsUpdate.findViewById(R.id.tv_infos_activated);
            tv_title_base = viewNewsUpdate.findViewById(R.id.tv_title_base);

            tv_title_purchase = viewNewsUpdate.findViewById(R.id.tv_title_purchase);
            tv_desc_purchase = viewNewsUpdate.findViewById(R.id.tv_desc_purchase);

            iv_news = viewNewsUpdate.findViewById(R.id.iv_news);
            btn_active_news = viewNewsUpdate.findViewById(R.id.btn_active_news);
            btn_active_news.setOnTouchListener(new TouchBtnAction());
            btn_old_news = viewNewsUpdate.findViewById(R.id.btn_old_news);
            btn_old_news.setOnTouchListener(new TouchBtnOldUpdate());
            btn_purchase_playstore = viewNewsUpdate.findViewById(R.id.btn_purchase_playstore);
            btn_purchase_playstore.setOnTouchListener(new TouchBtnPurchasePlayStore());
            btn_purchase_cdip = viewNewsUpdate.findViewById(R.id.btn_purchase_cdip);
            btn_purchase_cdip.setOnTouchListener(new TouchBtnPurchaseCdip());
            btn_close_news = viewNewsUpdate.findViewById(R.id.btn_close_news);
            btn_close_news.setOnTouchListener(new TouchBtnCloseNews());
            ib_previous = viewNewsUpdate.findViewById(R.id.ib_previous);
            ib_previous.setOnTouchListener(new TouchBtnPrevious());
            ib_next = viewNewsUpdate.findViewById(R.id.ib_next);
            ib_next.setOnTouchListener(new TouchBtnNext());

            // The flag is set before onChangeInterfaceParams because that method returns at once
            // while the flag is false.
            interactionLoaded = true;
            onChangeInterfaceParams();
        } catch (Exception ex) {
            GestionLog.logError("ViewNewsUpdate.prepareInteraction : " + ex.getMessage());
        }

        return interactionLoaded;
    }

    @Override
    public boolean prepareActionView() {
        boolean haveData = false;
        try {
            String mailUser = mi.getAccountCurrent().getMailNorm();
            // With no stored value the default 0 makes isRead false, so the first navigation
            // stores the marker.
            long lastVersionRead = SharedInfosPrefs.getDataLong(KEY_CONTROL_NEWS_UPDATE + mailUser, mi.getContextInterface(), 0L);
            isRead = (lastVersionRead == 60204L);

            // The list is cleared first because loadListNewsUpdate adds into the given list rather
            // than replacing it.
            listNewsUpdate.clear();

            // The second argument asks for unseen entries only. The screen is rendered only when
            // the loader reports success, and the caller receives that result as haveData.
            if (mi.getFacilotab().loadListNewsUpdate(listNewsUpdate, tDataView == TDataView.tdvUnseenOnly)) {
                refreshView();
                haveData = true;
            }
        } catch (Exception e) {
            GestionLog.logError("ViewNewsUpdate.prepareActionView : " + e.getMessage());
        }
        return haveData;
    }

    @Override
    public boolean setDataView(DatasView... datasViews) {
        // Every DatasView must carry a TDataView; the first one that does not stops the loop with
        // false, and among valid ones the last wins. Example: [tdvUnseenOnly, other] sets
        // tdvUnseenOnly and then returns false. An empty or null argument returns true and changes
        // nothing.
        boolean result = true;

        try {
            if (datasViews != null && datasViews.length > 0) {
                for (DatasView dataView : datasViews) {
                    result = false;
                    if ((dataView.getTypeDatas() instanceof TDataView)) {
                        tDataView = (TDataView) dataView.getTypeDatas();
                        result = true;
                    }
                    if (!result) break;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ViewNewsUpdate.setDataView : " + e.getMessage());
        }

        return result;
    }

    @Override
    public void hideView() {
        // Cancels product polling and re-enables billing initialisation for the next showing.
        // Leaving from the purchase page also forgets the current entry, so the next showing
        // starts at the first entry. The purchase-phase preference flag set by prepareInterface is
        // cleared in every case.
        canControlInapp = true;
        if (rControlProducts != null) {
            handler.removeCallbacks(rControlProducts);
            rControlProducts = null;
        }

        if (isPagePurchase) {
            isPagePurchase = false;
            snuCurrent = null;
        }
        SharedInfosPrefs.setDataBoolean("KEY_PHASE_NEW_UPDATE_PURCHASE", false, mi.getContextInterface());
    }

    @Override
    public void onChangeLanguage() {
        // Reapplies every fixed label after a language change; both purchase buttons share the
        // same activate text.
        try {
            TextView tv_welcome = ll_welcome.findViewById(R.id.tv_welcome);
            tv_welcome.setText(R.string.accueil);

            TextView tv_title = viewNewsUpdate.findViewById(R.id.tv_title);
            tv_title.setText(R.string.txt_title_news_update);

            TextView tv_infos_activate = viewNewsUpdate.findViewById(R.id.tv_infos_activate);
            tv_infos_activate.setText(R.string.txt_btn_infos_activate);

            TextView tv_purchase_cdip = viewNewsUpdate.findViewById(R.id.tv_purchase_cdip);
            tv_purchase_cdip.setText(R.string.txt_purchase_cdip);

            TextView tv_purchase_playstore = viewNewsUpdate.findViewById(R.id.tv_purchase_playstore);
            tv_purchase_playstore.setText(R.string.txt_purchase_playstore);

            tv_title_base.setText(R.string.txt_info_news_update);

            btn_old_news.setText(R.string.txt_btn_old_update);
            btn_active_news.setText(R.string.txt_btn_active_function);
            btn_purchase_cdip.setText(R.string.txt_activate_feature);
            btn_purchase_playstore.setText(R.string.txt_activate_feature);
            btn_close_news.setText(R.string.btn_close_notification);
        } catch (Exception e) {
            GestionLog.logError("ViewNewsUpdate.onChangeLanguage : " + e.getMessage());
        }
    }

    @Override
    public void onChangeInterfaceParams() {
        if (!hasInteractionLoaded()) return;

        prepareInterfaceStyle();
    }

    private void prepareInterfaceStyle() {
        try {
            // Only the menu background is tinted, and only when the partner defines tpiColorMenu.
            // ll_top's background must be a LayerDrawable whose background_menu layer is a
            // GradientDrawable; any other type fails the cast, which is logged.
            StructPartner structPartner = mi.getFacilotab().getPartner();

            if (structPartner != null && structPartner.getListParamsInterface() != null) {
                if (structPartner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {
                    LinearLayout ll_top = viewNewsUpdate.findViewById(R.id.ll_top);
                    LayerDrawable layerDrawable = (LayerDrawable) ll_top.getBackground();
                    GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.background_menu);
                    int colorMenu = structPartner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu);
                    gradientDrawable.setColor(colorMenu);
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ViewNewsUpdate.prepareInterfaceStyle : " + e.getMessage());
        }
    }

    private void refreshView() {
        // Defaults to the first entry and keeps snuCurrent when it is still listed; example: list
        // [A, B, C] with snuCurrent B shows index 1. isPagePurchase is not touched, so a reload
        // while on the purchase page renders the purchase page again.
        int indexShow = 0;

        if (snuCurrent != null) {
            if (listNewsUpdate.contains(snuCurrent))
                indexShow = listNewsUpdate.indexOf(snuCurrent);
        }

        prepareInterface(listNewsUpdate.get(indexShow));
    }

    private void prepareInterface(StructNewsUpdate structNewsUpdate) {
        // Sets snuCurrent first because prepareInterfaceBtnPage and the action checks below read
        // it.
        snuCurrent = structNewsUpdate;

        boolean isPro = mi.getFacilotab().getManageLicence().hasAccessAllComp();
        // Without full access, each render marks the purchase phase in preferences and requests a
        // fresh licence download. LoadedLicence reloads the screen if that download grants access,
        // which brings back the pro-only controls.
        if (!isPro) {
            SharedInfosPrefs.setDataBoolean("KEY_PHASE_NEW_UPDATE_PURCHASE", true, mi.getContextInterface());

            mi.getFacilotab().getManageLicence().setOnInfoLoaded(new LoadedLicence());
            mi.getFacilotab().getManageLicence().downloadLicence(false);
        } else {
            String mailUser = mi.getAccountCurrent().getMailNorm();
            // With full access, the fixed value 6 is stored under the per-account
            // KEY_ACTIVE_LAST_UPGRADE key.
            SharedInfosPrefs.setDataLong(KEY_ACTIVE_LAST_UPGRADE + mailUser, 6L, mi.getContextInterface());
        }

        if (isPagePurchase) {
            ll_title_base.setVisibility(View.GONE);

            ll_news_update.setVisibility(View.GONE);
            ll_news_update_purchase.setVisibility(View.VISIBLE);

            ll_news_update_purchase_playstore.setVisibility(View.VISIBLE);
            // The playstore panel is always shown on the purchase page, but the cdip panel only
            // when the licence allows an activation transfer.
            ll_news_update_purchase_cdip.setVisibility(mi.getFacilotab().getManageLicence().canActivationTransfer() ? View.VISIBLE : View.GONE);

            boolean isActivationPro = mi.getFacilotab().getManageLicence().isActivationPro();
            // Only the first product of the component-version group is shown. Its title is cut
            // before the first parenthesis, so "Pack Pro (App)" becomes "Pack Pro".
            List<InfoProduct> listProducts = new ArrayList<>(mi.getControlInAppBilling().getListInfoProduct(ControlInAppBilling.TGroupProduct.tgpCompVersion, isActivationPro));
            if (listProducts.size() > 0) {
                String titlePack = listProducts.get(0).getProductDetails().getTitle();
                if (titlePack.contains("(")) titlePack = titlePack.substring(0, titlePack.indexOf("(")).trim();
                tv_title_purchase.setText(titlePack);
                tv_desc_purchase.setText(listProducts.get(0).getProductDetails().getDescription());
            } else {
                // With no products, the first render of this showing, while billing still holds
                // none, starts billing initialisation and schedules RControlProducts in 5000 ms;
                // later renders only show the no-purchase text. Both branches show the same text.
                if (canControlInapp && !mi.getControlInAppBilling().existProducts()) {
                    canControlInapp = false;
                    mi.getControlInAppBilling().initializeInAppBilling();

                    if (rControlProducts == null) rControlProducts = new RControlProducts();
                    handler.postDelayed(rControlProducts, DELAY_CONTROL_INAPP);

                    tv_title_purchase.setText(R.string.txt_no_purchase_available);
                    tv_desc_purchase.setText("");
                } else {
                    tv_title_purchase.setText(R.string.txt_no_purchase_available);
                    tv_desc_purchase.setText("");
                }
            }
        } else {
            ll_title_base.setVisibility(View.GONE);

            ll_news_update.setVisibility(View.VISIBLE);
            ll_news_update_purchase.setVisibility(View.GONE);

            tv_title_news.setText(structNewsUpdate.getTitle());
            tv_desc_news.setText(structNewsUpdate.getDescription());

            // A negative background type selects the photo colour attribute for the title and page
            // labels; zero or more selects the classic one.
            int fondEcranPerso = mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran();
            if (fondEcranPerso < 0) {
                tv_title_base.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
                tv_page_news.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo));
            } else {
                tv_title_base.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
                tv_page_news.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
            }

            // tryDown is true, so a missing image file starts a background download.
            prepareImg(structNewsUpdate, true);

            // The activate button needs both a pending action and full access. The activated label
            // needs full access and an action that is already active. Without full access the
            // whole button row is hidden.
            boolean hasNeedAction = ManageNewsUpdate.needAction(snuCurrent, mi);
            btn_active_news.setVisibility(hasNeedAction && isPro ? View.VISIBLE : View.GONE);
            boolean isAddonActive = isPro && ManageNewsUpdate.isActionActive(snuCurrent, mi.getAccountCurrent());
            tv_info_activated.setVisibility(isAddonActive ? View.VISIBLE : View.GONE);
            if (isAddonActive) tv_info_activated.setText(R.string.txt_btn_infos_activated);

            ll_btn_active.setVisibility(isPro ? View.VISIBLE : View.GONE);
        }

        // Run last because page numbers and arrows depend on the final snuCurrent and
        // isPagePurchase.
        prepareInterfaceBtnPage(isPro);
    }

    private void prepareImg(StructNewsUpdate structNewsUpdate, boolean tryDown) {
        // An image at least twice as wide as it is high moves iv_news into the horizontal
        // container and centres the description; any other ratio moves it back. Example: 1200x600
        // goes horizontal, 1200x700 vertical. The child-count checks move iv_news only when it
        // sits in the other container, because addView fails on a view that already has a parent.
        File fichierImg = new File(structNewsUpdate.getPathImg(mi.getContextInterface()));

        if (fichierImg.exists()) {
            Bitmap bm = GestionImage.getBitmapValid(fichierImg.getPath(), 2000, 1500);

            if (bm.getWidth() >= bm.getHeight() * 2) {
                if (ll_img_update_h.getChildCount() == 0) {
                    ll_img_update_v.removeView(iv_news);
                    ll_img_update_h.addView(iv_news);
                }

                ll_img_update_v.setVisibility(View.GONE);
                tv_desc_news.setGravity(Gravity.CENTER);
            } else {
                if (ll_img_update_h.getChildCount() != 0) {
                    ll_img_update_h.removeView(iv_news);
                    ll_img_update_v.addView(iv_news);
                }

                ll_img_update_v.setVisibility(View.VISIBLE);
                tv_desc_news.setGravity(Gravity.START);
            }

            iv_news.setVisibility(View.VISIBLE);
            iv_news.setImageBitmap(bm);
        } else if (tryDown) {
            ll_img_update_v.setVisibility(View.GONE);
            iv_news.setVisibility(View.INVISIBLE);

            new ThreadLoadImage(structNewsUpdate).start();
        }
    }

    private void prepareInterfaceBtnPage(boolean isPro) {
        // Without full access the purchase page counts as one extra last page. Example: three
        // entries and no access gives four pages, B shows "2/4" and the purchase page "4/4"; with
        // access it is three pages.
        int nbPage = listNewsUpdate.size();
        if (!isPro) nbPage += 1;
        int posPage = isPagePurchase ? nbPage : (listNewsUpdate.indexOf(snuCurrent) + 1);
        tv_page_news.setText(mi.getFormatString(mi.getStringFromId(R.string.info_pages), posPage, (nbPage)));

        // Next shows on news pages when more entries follow, or always without access because the
        // purchase page follows. Old news shows only with access, on the last entry, in
        // most-recent mode. Previous shows when the current index is above zero.
        ib_next.setVisibility(!isPagePurchase && (!isPro || listNewsUpdate.indexOf(snuCurrent) + 1 < listNewsUpdate.size()) ? View.VISIBLE : View.INVISIBLE);
        btn_old_news.setVisibility(isPro && listNewsUpdate.indexOf(snuCurrent) + 1 >= listNewsUpdate.size() && (tDataView == TDataView.tdvMostRecent) ? View.VISIBLE : View.INVISIBLE);
        ib_previous.setVisibility(listNewsUpdate.indexOf(snuCurrent) > 0 ? View.VISIBLE : View.INVISIBLE);

        // Without full access, home is hidden on news pages. Close appears exactly when next is
        // hidden, so one of the two is always offered, and with a single entry the purchase page
        // offers only close and home.
        ll_welcome.setVisibility(isPro || isPagePurchase ? View.VISIBLE : View.INVISIBLE);
        btn_close_news.setVisibility(ib_next.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Marks the entry seen in memory and has Facilotab record it, which affects later unseen-only
     * loads.
     */
    private void setSeenNewsUpdate(StructNewsUpdate structNewsUpdate) {
        structNewsUpdate.setIs_seen(true);
        mi.getFacilotab().setNewsUpdateSeen(structNewsUpdate);
    }

    /**
     * Stores the read marker once per load; isRead stops repeated preference writes from later
     * touches.
     */
    private void updateVersionReadNews() {
        if (!isRead) {
            isRead = true;
            String mailUser = mi.getAccountCurrent().getMailNorm();
            SharedInfosPrefs.setDataLong(KEY_CONTROL_NEWS_UPDATE + mailUser, 60204L, mi.getContextInterface());
        }
    }

    /**
     * The updates URL is formatted with "GooglePlay". It opens in the account's configured web
     * package when licence activation is active, otherwise in the Chrome package.
     */
    private void showAllUpdates() {
        boolean isActivation = mi.getFacilotab().getManageLicence().activLicenceActivation();

        String url = mi.getStringFromId(R.string.url_updates);
        ManagerPackageInfo.launchUrl(
                mi.getFormatString(url, "GooglePlay"),
                isActivation ? mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb() : "com.android.chrome",
                mi.getContextInterface(),
                mi.getManagerAnalytics()
        );
    }

    /**
     * No canClick check here: clicks are re-enabled before showing home. Unlike close, the current
     * entry is not marked seen. snuCurrent is cleared so the next showing starts from the first
     * entry.
     */
    private class TouchBtnAccueil implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    updateVersionReadNews();

                    mi.setCanClick(true);
                    mi.showView(ManagerInterface.TShowView.tsvAccueil);
                    snuCurrent = null;
                } catch (Exception e) {
                    GestionLog.logError("ViewNewsUpdate.TouchBtnAccueil.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Hides the button at once and marks the entry seen, then launches its action. When the launch
     * reports an action and it is now active, the entry-specific activated text replaces the
     * button; otherwise the button returns so the user can retry.
     */
    private class TouchBtnAction implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mi.canClick()) {
                    try {
                        updateVersionReadNews();

                        btn_active_news.setVisibility(View.INVISIBLE);
                        setSeenNewsUpdate(snuCurrent);

                        boolean needAction = ManageNewsUpdate.launchAction(snuCurrent, mi);
                        if (needAction && ManageNewsUpdate.isActionActive(snuCurrent, mi.getAccountCurrent())) {
                            tv_info_activated.setText(ManageNewsUpdate.getTextActivated(snuCurrent));
                            tv_info_activated.setVisibility(View.VISIBLE);
                            btn_active_news.setVisibility(View.GONE);
                        } else {
                            btn_active_news.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        GestionLog.logError("ViewNewsUpdate.TouchBtnAction.onTouch: " + e.getMessage());
                    }
                }
            }
            return false;
        }
    }

    /**
     * Opens the external list of every update in a browser rather than loading older entries into
     * this view.
     */
    private class TouchBtnOldUpdate implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mi.canClick()) {
                    try {
                        showAllUpdates();
                    } catch (Exception e) {
                        GestionLog.logError("ViewNewsUpdate.TouchBtnOldUpdate.onTouch: " + e.getMessage());
                    }
                }
            }
            return false;
        }
    }

    /**
     * Buys the first product of the component-version group. setSkuCurrent records its id so
     * onPurchaseComplete can match the result; an empty list does nothing.
     */
    private class TouchBtnPurchasePlayStore implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mi.canClick()) {
                    try {
                        boolean isActivationPro = mi.getFacilotab().getManageLicence().isActivationPro();

                        List<InfoProduct> listProducts = new ArrayList<>(mi.getControlInAppBilling().getListInfoProduct(ControlInAppBilling.TGroupProduct.tgpCompVersion, isActivationPro));
                        if (listProducts.size() > 0) mi.getControlInAppBilling().purchasePack(
                                listProducts.get(0).getProductDetails(),
                                onEventPurchase.setSkuCurrent(
                                        listProducts.get(0).getProductDetails().getProductId()
                                )
                        );
                    } catch (Exception e) {
                        GestionLog.logError("ViewNewsUpdate.TouchBtnPurchasePlayStore.onTouch: " + e.getMessage());
                    }
                }
            }
            return false;
        }
    }

    /**
     * Opens the pro URL only when licence activation info exists and is of type taPro; a null info
     * or any other type opens the standard URL.
     */
    private class TouchBtnPurchaseCdip implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mi.canClick()) {
                    try {
                        StructInfoLicence structInfoLicence = mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
                        if (structInfoLicence != null && structInfoLicence.gettActivation() == StructInfoLicence.TActivation.taPro) {
                            ManagerPackageInfo.launchUrl(
                                    mi.getStringFromId(R.string.url_comp_v6_pro),
                                    mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
                                    mi.getContextInterface(),
                                    mi.getManagerAnalytics()
                            );
                        } else {
                            ManagerPackageInfo.launchUrl(
                                    mi.getStringFromId(R.string.url_comp_v6),
                                    mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
                                    mi.getContextInterface(),
                                    mi.getManagerAnalytics()
                            );
                        }
                    } catch (Exception e) {
                        GestionLog.logError("ViewNewsUpdate.TouchBtnPurchaseCdip.onTouch: " + e.getMessage());
                    }
                }
            }
            return false;
        }
    }

    /**
     * Marks the current entry seen before leaving; on the purchase page that is the last news
     * entry visited. Then it shows home and forgets the entry.
     */
    private class TouchBtnCloseNews implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mi.canClick()) {
                    try {
                        updateVersionReadNews();

                        if (snuCurrent != null) setSeenNewsUpdate(snuCurrent);
                        mi.showView(ManagerInterface.TShowView.tsvAccueil);
                        snuCurrent = null;
                    } catch (Exception e) {
                        GestionLog.logError("ViewNewsUpdate.TouchBtnCloseNews.onTouch: " + e.getMessage());
                    }
                }
            }
            return false;
        }
    }

    /**
     * The check and set of the _0 lock run before any work, so this move is not repeated while mi
     * reports that key as locked.
     */
    private class TouchBtnPrevious implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mi.canClick()) {
                    if (mi.canClick(KEY_MOVE_PAGE + "_0")) {
                        try {
                            mi.setCanClick(false, KEY_MOVE_PAGE + "_0");
                            updateVersionReadNews();

                            setSeenNewsUpdate(snuCurrent);

                            // Leaving the purchase page cancels the minus one, so the last visited
                            // entry is shown again as news. Example: index 2 gives position 1
                            // normally, but 2 from the purchase page. Position -1 happens only on
                            // the first news entry, and then the button is simply hidden.
                            int position = listNewsUpdate.indexOf(snuCurrent) - 1;
                            if (isPagePurchase) {
                                // leaving the purchase page goes back to the current news
                                isPagePurchase = false;
                                position += 1;
                            }
                            if (position >= 0) {
                                prepareInterface(listNewsUpdate.get(position));
                            } else {
                                ib_previous.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            GestionLog.logError("ViewNewsUpdate.TouchBtnPrevious.onTouch: " + e.getMessage());
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Uses its own _1 lock, independent of the previous button's lock.
     */
    private class TouchBtnNext implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mi.canClick()) {
                    if (mi.canClick(KEY_MOVE_PAGE + "_1")) {
                        try {
                            mi.setCanClick(false, KEY_MOVE_PAGE + "_1");
                            updateVersionReadNews();
                            setSeenNewsUpdate(snuCurrent);

                            // Example with three entries: index 0 or 1 moves to the next entry. At
                            // index 2 (position 3), the first touch switches to the purchase page
                            // and re-renders the same entry; another touch there only hides next.
                            int position = listNewsUpdate.indexOf(snuCurrent) + 1;
                            if (position < listNewsUpdate.size()) {
                                prepareInterface(listNewsUpdate.get(position));
                            } else if (!isPagePurchase) {
                                isPagePurchase = true;
                                prepareInterface(listNewsUpdate.get(listNewsUpdate.indexOf(snuCurrent)));
                            } else {
                                ib_next.setVisibility(View.INVISIBLE);
                            }

                        } catch (Exception e) {
                            GestionLog.logError("ViewNewsUpdate.TouchBtnNext.onTouch: " + e.getMessage());
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Downloads one entry's image off the UI thread, then hands the refresh back to the main
     * looper because views may only change there.
     */
    private class ThreadLoadImage extends Thread {
        private final StructNewsUpdate snu;

        public ThreadLoadImage(StructNewsUpdate snu) {
            this.snu = snu;
        }

        @Override
        public void run() {
            try {
                File fichier = new File(snu.getPathImg(mi.getActivityMain()));
                // The file path is computed the same way prepareImg computes it, so a successful
                // download is found by the later prepareImg call.
                if (GestionWS.performDownloadDirect(mi.getActivityMain(), snu.getUrlImgDownload(), true, null, 0, fichier.getPath())) {
                    if (fichier.exists()) refreshImg();
                }
            } catch (Exception e) {
                GestionLog.logError("ViewNewsUpdate.ThreadLoadImage.run: " + e.getMessage());
            }

            this.interrupt();
        }

        private void refreshImg() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The image is applied only if the user is still on the entry it was
                    // downloaded for; tryDown false prevents another download.
                    if (snuCurrent != null && snuCurrent.equals(snu)) prepareImg(snuCurrent, false);
                }
            });
        }
    }

    /**
     * Registered on each render without full access. When the downloaded licence grants full
     * access, it reloads the list so the pro controls appear; otherwise it does nothing.
     */
    private class LoadedLicence implements ManageLicence.OnInfoLoaded {
        @Override
        public void onInfoLoaded(StructInfoLicence structInfoLicence) {
            if (mi.getFacilotab().getManageLicence().hasAccessAllComp())
                prepareActionView();
        }
    }

    /**
     * Polls after a purchase is reported, starting from the time of creation.
     */
    private class RControlPurchase implements Runnable {
        private Dialog dialog = null;
        private final long startControl;

        RControlPurchase(Dialog dialog) {
            startControl = GestionDate.getTimeToday();
            this.dialog = dialog;
        }

        @Override
        public void run() {
            // Stops when full access is granted or the getTimeToday difference passes 15000, and
            // shows the same completion message in both cases. It then resets to the first entry
            // in most-recent mode and reloads; otherwise it checks again after 1000 ms.
            if (mi.getFacilotab().getManageLicence().hasAccessAllComp() || GestionDate.getTimeToday() - startControl > 15000) {
                GestionMessage.forceDismiss(dialog);
                dialog = null;

                Map<Integer, Integer> listButtons = new HashMap<>();
                listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_complete), listButtons, null, false);

                isPagePurchase = false;
                snuCurrent = null;
                tDataView = TDataView.tdvMostRecent;
                prepareActionView();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    }

    // Polls until the billing products are loaded, then rebuilds the purchase page with them
    private class RControlProducts implements Runnable {
        @Override
        public void run() {
            // Stops only when billing holds products, the component-version group is not empty and
            // prepareActionView succeeds. That reload re-renders the purchase page with real
            // product text. Otherwise it retries every 5000 ms, and clearing the field leaves
            // hideView nothing to cancel.
            boolean isActivationPro = mi.getFacilotab().getManageLicence().isActivationPro();
            if (mi.getControlInAppBilling().existProducts()
                    && !mi.getControlInAppBilling().getListInfoProduct(ControlInAppBilling.TGroupProduct.tgpCompVersion, isActivationPro).isEmpty()
                    && prepareActionView())
                rControlProducts = null;
            else
                handler.postDelayed(this, DELAY_CONTROL_INAPP);
        }
    }

    /**
     * The dialog field is shared across callbacks; each callback dismisses the previous dialog
     * before showing a new one or clearing it.
     */
    private class OnEventPurchase implements OnPurchaseListener {
        private Dialog dialog = null;
        private String skuCurrent = null;

        @Override
        public boolean onPurchaseComplete(Purchase purchase) {
            if (purchase != null) {
                GestionLog.log("onPurchaseComplete update : " + purchase.getProducts());
            } else {
                GestionLog.log("onPurchaseComplete update : null");
            }

            // A null purchase or one containing the expected product id is accepted. The work is
            // posted to the main looper: switch the parameters view to licence control, send
            // reload notifications if any product is of a comp V6 type, show the blocking control
            // message, and start RControlPurchase after 1000 ms. The final return is reached only
            // when the condition failed, so it yields false.
            if (purchase == null || purchase.getProducts().contains(skuCurrent)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                mi.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ViewParamsLicence.TDataView.tdvControleLicence));
                                if (purchase != null) {
                                    for(String productId : purchase.getProducts()) {
                                        ControlInAppBilling.TProductType tProduct = ControlInAppBilling.TProductType.getProductType(productId);
                                        if (tProduct != null && tProduct.isCompV6()) {
                                            NotificationListener.sendReloadNotifications(mi.getActivityMain());
                                        }
                                    }
                                }

                                GestionMessage.forceDismiss(dialog);
                                dialog = mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_control), null, null, true, true);

                                handler.postDelayed(new RControlPurchase(dialog), 1000);
                            }
                        }
                );
                return true;
            }

            return purchase == null || purchase.getProducts().contains(skuCurrent);
        }

        /**
         * A pending purchase closes any progress dialog and informs the user with an OK message;
         * no licence polling starts.
         */
        @Override
        public void onPurchasePending(Purchase purchase) {
            GestionLog.log("onPurchasePending : " + purchase.getProducts());

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            GestionMessage.forceDismiss(dialog);
                            dialog = null;

                            Map<Integer, Integer> listButtons = new HashMap<>();
                            listButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                            mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_pending), listButtons, null, false);
                        }
                    }
            );
        }

        /**
         * Replaces any open dialog with the purchase-control message while the purchase is
         * verified.
         */
        @Override
        public void onPurchaseVerification() {
            GestionLog.log("onPurchaseVerification ");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            GestionMessage.forceDismiss(dialog);
                            dialog = mi.showMessage(null, mi.getStringFromId(R.string.msg_purchase_control), null, null, false, true);
                        }
                    }
            );
        }

        /**
         * Billing and server errors only log the code and close the progress dialog; the view
         * stays on the purchase page.
         */
        @Override
        public void onErrorPurchase(int responseCode) {
            GestionLog.log("onErrorPurchase : " + responseCode);
            GestionMessage.forceDismiss(dialog);
            dialog = null;
        }

        @Override
        public void onErrorServer(int responseCode) {
            GestionLog.log("onErrorServer : " + responseCode);
            GestionMessage.forceDismiss(dialog);
            dialog = null;
        }

        @Override
        public String getEmailUserPurchase() { return mi.getFacilotab().getEmailPurchase(); }

        @Override
        public String getLanguageUserPurchase() {
            GestionLog.log("getLanguageUserPurchase = " + mi.getAccountCurrent().getLang());
            return mi.getAccountCurrent().getLang();
        }

        @Override
        public String getCurrentPurchaseSku() { return skuCurrent; }

        /**
         * Returns this so the call can be passed straight to purchasePack.
         */
        @Override
        public OnPurchaseListener setSkuCurrent(String sku) {
            skuCurrent = sku;
            return this;
        }
    }
}
