/*
 * Builds a fixed grid of ItemFavoriteWeb slots inside a given layout and pages the current
 * folder's web favourites through it. prepareItems creates the slots and row layouts from
 * nbItemsMax and nbItemsMaxInLine. loadFavoris reads the folder's list from the account's
 * favourites manager, and refreshPage maps the page starting at indexFirstShow onto the slots,
 * storing each favourite as the slot's TAG_URL tag. Touch listeners read that tag to open a
 * folder, which calls loadFavoris again, or to launch a site, while the page buttons move
 * indexFirstShow by a whole page. Icons load in the background and are applied only if the slot
 * still holds the same favourite.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.DownloadIconWeb;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages of web favourites of one folder, shown as ItemFavoriteWeb slots in the ll_applications grid
 * of the given layout (ib_up / ib_down page, tv_page_application counts the pages,
 * tv_infos_apps tells an empty folder). A folder touched opens in place; a site opens in the
 * browser.
 */
public class GestionItemsFavorite {
    /**
     * Keys given to mi.canClick and mi.setCanClick, so each page button and the slot touches are
     * throttled apart from one another.
     */
    private final String CLICK_BTN_UP = "btn_fav_up";
    private final String CLICK_BTN_DOWN = "btn_fav_down";
    private final String KEY_TOUCH_ICON = "key_touch_icon_fav";

    public interface OnActionItem{
        void onItemSelected(StructFavoriWeb sfw);
    }
    public interface OnActionsFavoris{
        void onLoaded(StructFavoriWeb sfwParent);
    }

    private ManagerInterface mi;
    private Activity act;
    /**
     * One slot per place in the grid, always nbItemsMax long after prepareItems; refreshPage
     * relies on that size.
     */
    private List<ItemFavoriteWeb> listItemsFav = new ArrayList<>();
    /**
     * Favourites of favParent, replaced by a new list at each load.
     */
    private List<StructFavoriWeb> listFavs = new ArrayList<>();
    /**
     * Folder shown, null for the top level.
     */
    private StructFavoriWeb favParent = null;
    private LinearLayout llContentItems;
    private LinearLayout ll_gestion_apps;
    private LinearLayout ll_details;
    private ImageButton btn_next;
    private ImageButton btn_previous;
    private TextView tv_info_page;
    private TextView tv_info_favs;

    private int nbItemsMax;
    private int nbItemsMaxInLine;
    /**
     * Index in listFavs of the favourite in the first slot; the page buttons move it by
     * nbItemsMax.
     */
    private int indexFirstShow = 0;
    private int sizeText = 24;
    private float coefSizeText;
    private boolean showMiniature = true;

    private OnActionItem onActionItem;
    private OnActionsFavoris onActionsFavoris = null;

    public GestionItemsFavorite(Activity act, LinearLayout llcontent, ManagerInterface mi, OnActionItem onActionItem){
        this.act = act;
        this.mi = mi;
        this.onActionItem = onActionItem;
        llContentItems = (LinearLayout) llcontent.findViewById(R.id.ll_applications);
        ll_gestion_apps = (LinearLayout) llcontent.findViewById(R.id.ll_gestion_apps);
        ll_details = (LinearLayout) llcontent.findViewById(R.id.ll_details);
        btn_next = (ImageButton) llcontent.findViewById(R.id.ib_down);
        btn_next.setOnTouchListener(new OnBtnFavNextTouch());
        btn_previous = (ImageButton) llcontent.findViewById(R.id.ib_up);
        btn_previous.setOnTouchListener(new OnBtnFavPreviousTouch());
        tv_info_page = (TextView) llcontent.findViewById(R.id.tv_page_application);
        tv_info_favs = (TextView) llcontent.findViewById(R.id.tv_infos_apps);

        // Starting layout from resources; setConfiguration can change it later.
        nbItemsMax = act.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE);
        nbItemsMaxInLine = act.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE_IN_LINE);
        TypedValue valNum = new TypedValue();
        // Read through a TypedValue and getFloat because the value is a float, which getInteger
        // cannot return.
        act.getResources().getValue(R.integer.coef_size_text_shortcut, valNum, true);
        coefSizeText = valNum.getFloat();

        // Runs last, as it needs the content layout and the sizes found above.
        prepareItems();
    }

    public void setOnActionsFavoris(OnActionsFavoris onActionsFavoris){
        this.onActionsFavoris = onActionsFavoris;
    }

    /**
     * As in GestionItemsNews: 6, 8 or 15 items give 3, 4 or 5 per row in miniature mode and fewer
     * in list mode. A change rebuilds the slots, which loadFavoris fills again.
     */
    public void setConfiguration(int sizeText, int nbItemMax, boolean showMiniature){
        if(this.sizeText != sizeText || this.showMiniature != showMiniature || this.nbItemsMax != nbItemMax){
            this.sizeText = sizeText;
            this.showMiniature = showMiniature;
            this.nbItemsMax = nbItemMax;
            // Other counts keep the previous number per row.
            switch(nbItemMax){
                case 6:
                    nbItemsMaxInLine = showMiniature ? 3 : 2;
                    break;
                case 8:
                    nbItemsMaxInLine = showMiniature ? 4 : 2;
                    break;
                case 15:
                    nbItemsMaxInLine = showMiniature ? 5 : 3;
                    break;
            }
            // Only a real change rebuilds, since rebuilding leaves every slot empty and hidden
            // until the next load.
            prepareItems();
        }
    }

    public boolean existFavWeb(StructFavoriWeb sfw){
        // Asks the current account's favourites manager; the page shown here plays no part.
        return mi.getAccountCurrent().getGestionFavoriWeb().existFavWeb(sfw);
    }

    /**
     * Shows the favourites of the folder (null: the top level) from the account's favourites
     * database. pathFolderWeb, the account's web folder, is not needed for that. Staying in the
     * same folder keeps the page.
     */
    public void loadFavoris(String pathFolderWeb, StructFavoriWeb parent){
        try {
            // The TAG_TYPE tag on the grid tells whether it holds favourite slots. When the tag is
            // missing or has another value, the slots are rebuilt before filling.
            if (llContentItems.getTag(R.integer.TAG_TYPE) == null || (int) llContentItems.getTag(R.integer.TAG_TYPE) != R.integer.TAG_URL)
                prepareItems();
            // Same folder means both are null or both have the same getIdWeb(); only a move to
            // another folder goes back to the first page.
            boolean sameFolder = (parent == null) ? favParent == null : favParent != null && parent.getIdWeb() == favParent.getIdWeb();
            if (!sameFolder)
                indexFirstShow = 0;
            favParent = parent;

            loadListFavs();
            ll_gestion_apps.setVisibility(View.VISIBLE);
            ll_details.setVisibility(View.GONE);
            refreshPage();
        } catch (Exception e) {
            GestionLog.logError("error GestionItemsFavorite.loadFavoris : " + e.getMessage());
        }
        // Sent after the attempt even when loading failed, with the folder that was asked for.
        if (onActionsFavoris != null)
            onActionsFavoris.onLoaded(parent);
    }

    private void loadListFavs(){
        GestionFavoriWeb gfw = mi.getAccountCurrent().getGestionFavoriWeb();
        listFavs = new ArrayList<>();
        // When loadListWebs reports failure the list stays empty and the empty-folder message
        // shows.
        if (gfw.loadListWebs(false, false, favParent))
            listFavs.addAll(gfw.getListFavs());
        // Keeps the page in range when the folder shrank: at index 20 with 18 favourites left, it
        // goes back to 0.
        if (indexFirstShow >= listFavs.size())
            indexFirstShow = 0;
    }

    private void prepareItems(){
        listItemsFav.clear();
        // removeAllViewsInLayout skips the immediate relayout request of removeAllViews; the views
        // added next request it.
        llContentItems.removeAllViewsInLayout();
        // Marks the grid as holding favourite slots, the mark that loadFavoris checks.
        llContentItems.setTag(R.integer.TAG_TYPE, R.integer.TAG_URL);
        LinearLayout llline = null;
        int padding = act.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base);
        OnBtnFavTouch onBtnFavTouch = new OnBtnFavTouch();
        // nbItemsMaxInLine must be above zero, as the row test divides by it. With 8 items at 4
        // per row, rows start at i 0 and 4.
        for(int i = 0; i < nbItemsMax; i++){
            // a new row every nbItemsMaxInLine items
            if (i % nbItemsMaxInLine == 0) {
                llline = new LinearLayout(act);
                llline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
                llContentItems.addView(llline);
            }
            ItemFavoriteWeb item = new ItemFavoriteWeb(act);
            listItemsFav.add(item);
            View itemView = item.getItemView();
            llline.addView(itemView);

            TextView tv_libelle = (TextView) itemView.findViewById(R.id.tv_libelle);
            tv_libelle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText * coefSizeText);
            // Miniature mode stacks the icon over a centred label; list mode puts the label beside
            // the icon.
            tv_libelle.setGravity(showMiniature ? Gravity.CENTER_HORIZONTAL : Gravity.START | Gravity.CENTER_VERTICAL);
            LinearLayout ll_btn_base = (LinearLayout) itemView.findViewById(R.id.ll_btn_base);
            ll_btn_base.setOrientation(showMiniature ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            ll_btn_base.setGravity(showMiniature ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
            ll_btn_base.setOnTouchListener(onBtnFavTouch);
            RelativeLayout.LayoutParams paramsBase = (RelativeLayout.LayoutParams) ll_btn_base.getLayoutParams();
            paramsBase.width = LinearLayout.LayoutParams.MATCH_PARENT;
            paramsBase.height = LinearLayout.LayoutParams.MATCH_PARENT;
            paramsBase.setMargins(padding, padding, padding, padding);
            ll_btn_base.setLayoutParams(paramsBase);

            RelativeLayout rl_container = (RelativeLayout) itemView.findViewById(R.id.rl_global);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_container.getLayoutParams();
            params.weight = 1.0f;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            rl_container.setLayoutParams(params);

            ImageView iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            iv_icon.setAdjustViewBounds(true);
            iv_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

            item.setBackground(getBackgroundItem());
            item.setTextColor(ManagerInterface.buildColorStateList(mi.getActivityMain(), R.attr.color_txt_btn_pink, R.attr.color_text));
            // Slots start hidden; refreshPage shows as many as the page needs.
            item.setVisible(false);
        }
    }

    // A drawable of its own for each slot, so its alpha stays its own.
    private Drawable getBackgroundItem(){
        Drawable bg = mi.getDrawableFromAttrId(R.attr.bg_default);
        bg.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
        return bg;
    }

    private void refreshPage(){
        // Favourites left from indexFirstShow, capped by the slot count: 23 favourites from index
        // 20 with 10 slots give 3 shown and 7 hidden.
        int nbShow = Math.min(nbItemsMax, listFavs.size() - indexFirstShow);
        for (int i = 0; i < nbItemsMax; i++) {
            ItemFavoriteWeb item = listItemsFav.get(i);
            if (i < nbShow) {
                StructFavoriWeb fav = listFavs.get(indexFirstShow + i);
                item.setVisible(true);
                item.setLibelle(fav.getLibelle(), showMiniature);
                item.setTag(R.integer.TAG_URL, fav);
                item.setLocked(fav.getTypeLock(), showMiniature);
                loadIcon(item, fav);
            } else {
                item.setVisible(false);
                // A hidden slot loses its favourite, so a touch on it finds no tag and does
                // nothing.
                item.setTag(R.integer.TAG_URL, (StructFavoriWeb) null);
            }
        }
        // An empty folder shows its message in place of the grid.
        llContentItems.setVisibility(listFavs.size() > 0 ? View.VISIBLE : View.GONE);
        tv_info_favs.setVisibility(listFavs.size() > 0 ? View.GONE : View.VISIBLE);
        tv_info_favs.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
        tv_info_favs.setText(favParent == null ? R.string.txt_info_any_favweb : R.string.txt_info_any_favweb_folder);

        // Next shows while favourites remain beyond this page: from index 20 with 10 slots and 23
        // favourites, 30 is not below 23, so it hides. INVISIBLE keeps its space in the layout.
        btn_next.setVisibility(indexFirstShow + nbItemsMax < listFavs.size() ? View.VISIBLE : View.INVISIBLE);
        btn_previous.setVisibility(indexFirstShow > 0 ? View.VISIBLE : View.INVISIBLE);
        // Pages rounded up, at least one: 23 favourites at 10 per page give 3 pages.
        int nbPages = Math.max(1, (listFavs.size() + nbItemsMax - 1) / nbItemsMax);
        // The page number is indexFirstShow divided by the page size, plus one: index 20 at 10 per
        // page is page 3.
        tv_info_page.setText(mi.getFormatString(mi.getStringFromId(R.string.info_pages), indexFirstShow / nbItemsMax + 1, nbPages));
    }

    /**
     * Stored icon first; otherwise the folder icon, or the default web icon while the site's icon
     * downloads.
     */
    private void loadIcon(ItemFavoriteWeb item, StructFavoriWeb fav){
        try {
            Drawable icon = fav.getIcon(act);
            // A folder without its own stored icon gets the theme's folder icon and never starts a
            // download.
            if (icon == null && fav.isFolder())
                icon = mi.getDrawableFromAttrId(R.attr.btn_fav_web_home);
            if (icon == null) {
                icon = mi.getDrawableFromId(R.drawable.icon_web_default);
                if (fav.canLoadIcon()) {
                    String pathIcon = fav.getPathIcon(act);
                    // Creates the icon folder first so the download has a place to write pathIcon.
                    new File(pathIcon).getParentFile().mkdirs();
                    // Runs on the shared thread pool, so several icons download in parallel rather
                    // than one after another on AsyncTask's serial default executor.
                    new DownloadIconWeb(act, new OnLoadIcon(item, fav)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fav.getUrl(), pathIcon);
                }
            }
            // The default icon shows at once; OnLoadIcon swaps it once the file exists.
            item.setIcon(icon);
        } catch (Exception e) {
            GestionLog.logError("error GestionItemsFavorite.loadIcon : " + e.getMessage());
            item.setIcon(mi.getDrawableFromId(R.drawable.icon_web_default));
        }
    }

    private class OnLoadIcon implements DownloadIconWeb.OnActionLoadIcon{
        private ItemFavoriteWeb item;
        private StructFavoriWeb fav;

        public OnLoadIcon(ItemFavoriteWeb item, StructFavoriWeb fav){
            this.item = item;
            this.fav = fav;
        }

        @Override
        public void IconLoaded(){
            // the slot may show another favourite by now
            Drawable icon = fav.getIcon(act);
            // Compares by reference with the slot's tag. A download that left no readable icon
            // changes nothing.
            if (item.getTag(R.integer.TAG_URL) == fav && icon != null)
                item.setIcon(icon);
        }
    }

    private class OnBtnFavTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Acts on the first contact only, and only when both the global and the icon click
                // locks allow it.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick() && mi.canClick(KEY_TOUCH_ICON)) {
                    StructFavoriWeb fav = (StructFavoriWeb) v.getTag(R.integer.TAG_URL);
                    // Empty slots carry no favourite, so the touch is not consumed.
                    if (fav == null)
                        return false;
                    // The listener hears of every chosen favourite, folder or site, before it
                    // opens.
                    if (onActionItem != null)
                        onActionItem.onItemSelected(fav);
                    if (fav.isFolder()) {
                        // a double touch must not open two levels
                        mi.setCanClick(false, KEY_TOUCH_ICON);
                        loadFavoris(null, fav);
                    } else {
                        // Chrome's package is used when the favourite asks for it; otherwise the
                        // browser package from the account's personal settings is used.
                        ManagerPackageInfo.launchUrl(fav.getUrl(), fav.isLocked(), fav.isOpenChrome() ? "com.android.chrome" : mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(), mi.getContextInterface(), mi.getManagerAnalytics());
                    }
                    return true;
                }
            } catch (Exception e) {
                GestionLog.logError("error GestionItemsFavorite.OnBtnFavTouch : " + e.getMessage());
            }
            return false;
        }
    }

    private class OnBtnFavNextTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Moves only when a further page exists and the down button's click lock allows
                // it.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(CLICK_BTN_DOWN) && indexFirstShow + nbItemsMax < listFavs.size()) {
                    mi.setCanClick(false, CLICK_BTN_DOWN);
                    indexFirstShow += nbItemsMax;
                    refreshPage();
                    return true;
                }
            } catch (Exception e) {
                GestionLog.logError("error GestionItemsFavorite.OnBtnFavNextTouch : " + e.getMessage());
            }
            return false;
        }
    }

    private class OnBtnFavPreviousTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(CLICK_BTN_UP) && indexFirstShow > 0) {
                    mi.setCanClick(false, CLICK_BTN_UP);
                    // Never below 0, so a start that is not on a page boundary still reaches the
                    // first page.
                    indexFirstShow = Math.max(indexFirstShow - nbItemsMax, 0);
                    refreshPage();
                    return true;
                }
            } catch (Exception e) {
                GestionLog.logError("error GestionItemsFavorite.OnBtnFavPreviousTouch : " + e.getMessage());
            }
            return false;
        }
    }
}
