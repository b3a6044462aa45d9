/*
 * Shows the current account's RSS entries for one category as a paged grid of reusable item views,
 * and reacts to touches on them. The constructor and setConfiguration build a fixed set of hidden
 * item views arranged in rows. loadNews fetches the category's entries, optionally puts an "all
 * categories" entry first, and fills the views for the page that starts at indexFirstShow;
 * showNext and showPrevious shift that index and reload. Folders draw an SVG icon, while other
 * entries use an icon file under the icon base path. A missing file is downloaded by one
 * background thread at a time, further requests wait in listDownload, and results are applied
 * through a Handler. Touching an entry returns a category choice, opens a sub-category, or shows
 * the entry's messages.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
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
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewNewsInfoMessage;
import com.bratator.FacilotabS.gestionViews.ViewNewsListShow;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionWS;
import com.bratator.utils.RSS.StructInfoRss;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GestionItemsNews {
    /**
     * SVG markup set as the icon of the pseudo entry that AddAllCatIfNeeded puts first in the
     * list.
     */
    private final String ICON_SVG_ALL = "<svg id=\"b560e72d-d64f-4316-a81f-71ad20e92475\" data-name=\"Calque 1\" xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 200 200\"><path d=\"M78.65,110.36H29.1A12.55,12.55,0,0,0,16.57,122.9v49.54A12.55,12.55,0,0,0,29.1,185H78.65a12.55,12.55,0,0,0,12.53-12.54V122.9A12.55,12.55,0,0,0,78.65,110.36Zm4,62.08a4,4,0,0,1-4,4H29.1a4,4,0,0,1-4-4V122.9a4,4,0,0,1,4-4H78.65a4,4,0,0,1,4,4Z\" style=\"fill:#3b4b52\"/><path d=\"M170.9,110.36H121.35a12.55,12.55,0,0,0-12.53,12.54v49.54A12.55,12.55,0,0,0,121.35,185H170.9a12.55,12.55,0,0,0,12.53-12.54V122.9A12.55,12.55,0,0,0,170.9,110.36Zm4,62.08a4,4,0,0,1-4,4H121.35a4,4,0,0,1-4-4V122.9a4,4,0,0,1,4-4H170.9a4,4,0,0,1,4,4Z\" style=\"fill:#3b4b52\"/><path d=\"M78.65,14.83H29.1A12.55,12.55,0,0,0,16.57,27.37V76.91A12.55,12.55,0,0,0,29.1,89.45H78.65A12.55,12.55,0,0,0,91.18,76.91V27.37A12.55,12.55,0,0,0,78.65,14.83Zm4,62.08a4,4,0,0,1-4,4H29.1a4,4,0,0,1-4-4V27.37a4,4,0,0,1,4-4H78.65a4,4,0,0,1,4,4Z\" style=\"fill:#3b4b52\"/><path d=\"M170.9,15H121.35a12.55,12.55,0,0,0-12.53,12.54V77.1a12.55,12.55,0,0,0,12.53,12.54H170.9A12.55,12.55,0,0,0,183.43,77.1V27.56A12.55,12.55,0,0,0,170.9,15Zm4,62.08a4,4,0,0,1-4,4H121.35a4,4,0,0,1-4-4V27.56a4,4,0,0,1,4-4H170.9a4,4,0,0,1,4,4Z\" style=\"fill:#3b4b52\"/><path d=\"M29.92,56l2.55-2.85a3.33,3.33,0,0,1,4.75-.22l9,8.17L78.05,26.33a.62.62,0,0,1,1,.76l-32,49.83L30.18,60.7A3.35,3.35,0,0,1,29.92,56Z\" style=\"fill:#3b4b52\"/><path d=\"M122.17,56l2.55-2.85a3.33,3.33,0,0,1,4.75-.22l9,8.17L170.3,26.33a.62.62,0,0,1,1,.76l-32,49.83L122.43,60.7A3.35,3.35,0,0,1,122.17,56Z\" style=\"fill:#3b4b52\"/><path d=\"M29.92,152.73l2.55-2.85a3.33,3.33,0,0,1,4.75-.22l9,8.17,31.83-34.75a.62.62,0,0,1,1,.76l-32,49.83L30.18,157.45A3.35,3.35,0,0,1,29.92,152.73Z\" style=\"fill:#3b4b52\"/><path d=\"M122.17,152.73l2.55-2.85a3.33,3.33,0,0,1,4.75-.22l9,8.17,31.83-34.75a.62.62,0,0,1,1,.76l-32,49.83-16.88-16.22A3.35,3.35,0,0,1,122.17,152.73Z\" style=\"fill:#3b4b52\"/></svg>";
    private final static int SIZE_DEFAULT_ICON = 300;
    /**
     * Downloaded icons wider or taller than this are shrunk in place by doInBackground.
     */
    private final static int SIZE_MAX_ICON = 500;

    private final int SEUIL_SIZE_TEXT = 34;
    private final int SEUIL_SIZE_TEXT_BIG = 50;

    /**
     * Keys passed to mi.canClick and mi.setCanClick; a press on the next or previous button clears
     * its own key before paging.
     */
    private final String CLICK_BTN_UP = "btn_search_up";
    private final String CLICK_BTN_DOWN = "btn_search_down";
    private final String KEY_TOUCH_ICON = "key_touch_icon_fav";
    /**
     * Category id of the "all" pseudo entry and the starting value of id_cat_parent; loadNewsInfo,
     * OnBtnRssTouch and OnLoadInfoRss treat this value specially.
     */
    private final int ID_CAT_ALL_DEFAULT = -1;



    /**
     * onLoaded follows each page fill in loadItems. onAnyInformation is called instead when the
     * category has no entries. Both receive the category id.
     */
    public interface OnActionsNews{
        void onLoaded(int id_cat_parent);
        void onAnyInformation(int id_cat_parent);
    }
    public interface OnActionItem{
        void onItemSelected(StructFavoriWeb sfw);
    }
    ManagerInterface mi;
    /**
     * Category whose entries are shown; loadNews compares against it to decide whether to keep the
     * page offset.
     */
    private int id_cat_parent = ID_CAT_ALL_DEFAULT;

    /**
     * Fixed pool of nbItemsMax item views in display order; position i of the current page is
     * drawn into element i.
     */
    private List<ItemFavoriteWeb> listItemsNews = null;
    private LinearLayout llContentItems = null;

    private ImageButton btn_next = null;
    private ImageButton btn_previous = null;
    private TextView tv_info_page = null;


    /**
     * Base path that getDrawablePath combines with an entry to locate both cached and freshly
     * downloaded icon files.
     */
    private String pathIconsBase;
    /**
     * Items per page and items per row; the constructor reads both from resources and
     * setConfiguration may override them.
     */
    private int nbItemsMax = 10;
    private int nbItemsMaxInLine = 5;
    private int nbItemsLine = 2;
    /**
     * Index in the loaded list of the first entry on the page; it is -1 until a page is first
     * loaded, and loadItems clamps it to 0.
     */
    private int indexFirstShow = -1;
    /**
     * Index of the last entry drawn; showNext starts the next page right after it.
     */
    private int indexLastShow = 0;
    private DownloadIconTask dlIconTask = null;
    /**
     * True while a DownloadIconTask runs. Further requests wait in listDownload and are taken from
     * its front by onPostExecute.
     */
    private boolean inCurrentLoadIcon = false;
    private List<StructInfoRss> listDownload = null;
    private boolean searchLaunch = false;

    /**
     * Labels are sized at sizeText * coefSizeText in dip; for example, 24 with a coefficient of
     * 1.5 gives 36 dip.
     */
    private int sizeText = 24;
    private float coefSizeText = 1.0f;
    private OnActionsNews onActionsNews = null;
    /**
     * True stacks each item's icon and label vertically; false lines them up horizontally with a
     * multi-line label.
     */
    private boolean showMiniature = true;


    /**
     * When true, the list starts with an "all" entry, and touching an entry picks a category for
     * the news list instead of opening it.
     */
    private boolean isSelectionCatItem = false;


    private OnActionItem onActionItem = null;


    Context ctx;

    /**
     * The view ids are looked up inside llcontent, so it must contain ll_content_items, ib_down,
     * ib_up and tv_info_pages. Item views are built here with the resource counts and
     * showMiniature true; setConfiguration rebuilds them only if its values differ.
     */
    public GestionItemsNews(Activity act, LinearLayout llcontent, ManagerInterface mi, OnActionItem onActionItem){
        listDownload = new ArrayList<>();
        dlIconTask = null;
        this.onActionItem = onActionItem;
        llContentItems = (LinearLayout) llcontent.findViewById(R.id.ll_content_items);
        btn_next = (ImageButton) llcontent.findViewById(R.id.ib_down);
        // ib_down pages forward and ib_up pages back; both react to touch-down through touch
        // listeners rather than click listeners.
        btn_next.setOnTouchListener(new OnBtnFavNextTouch());

        btn_previous = (ImageButton) llcontent.findViewById(R.id.ib_up);
        btn_previous.setOnTouchListener(new OnBtnFavPreviousTouch());


        tv_info_page = (TextView) llcontent.findViewById(R.id.tv_info_pages);

        ctx = act;
        this.mi = mi;
        nbItemsMax = ctx.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE);
        nbItemsMaxInLine = ctx.getResources().getInteger(R.integer.NB_MAX_ITEM_FAVORITE_IN_LINE);

        // The coefficient is a float resource, so it is read through TypedValue with references
        // resolved instead of through getInteger.
        TypedValue valNum = new TypedValue();
        ctx.getResources().getValue(R.integer.coef_size_text_shortcut, valNum, true);
        coefSizeText = valNum.getFloat();

        listItemsNews = new ArrayList<>();

        pathIconsBase = StructInfoRss.getPathBaseIcons(ctx);
        prepareItemApp(mi.getActivityMain(), showMiniature);
    }

    public void setOnActionsFavoris(OnActionsNews onActionsNews){
        this.onActionsNews = onActionsNews;
    }

    public void setSelectionCatItem(boolean selectionCatItem) {
        this.isSelectionCatItem = selectionCatItem;
    }

    public boolean isSelectionCatItem() {
        return isSelectionCatItem;
    }

    /**
     * Rebuilds the item views only when something changed. Any change, even of text size alone,
     * also recomputes items per row, but only for counts of 6, 8 or 15; other counts keep the
     * previous per-row value. For example, 8 items without miniatures gives 2 per row, so four
     * rows.
     */
    public void setConfiguration(int sizeText, int nbItemMax, boolean showMiniature ){
        boolean needRefresh = false;
        if(this.sizeText != sizeText){
            this.sizeText = sizeText;
            needRefresh = true;
        }
        if(this.showMiniature != showMiniature){
            this.showMiniature = showMiniature;
            needRefresh = true;
        }
        if(this.nbItemsMax != nbItemMax || needRefresh){
            this.nbItemsMax = nbItemMax;
            needRefresh = true;
            switch(this.nbItemsMax){
                case 6:
                    this.nbItemsMaxInLine = 3;
                    if(!this.showMiniature)
                        this.nbItemsMaxInLine = 2;
                    break;
                case 8:
                    this.nbItemsMaxInLine = 4;
                    if(!this.showMiniature)
                        this.nbItemsMaxInLine = 2;
                    break;
                case 15:
                    this.nbItemsMaxInLine = 5;
                    if(!this.showMiniature)
                        this.nbItemsMaxInLine = 3;
                    break;
            }
        }
        if(needRefresh) {
            prepareItemApp(mi.getActivityMain(), this.showMiniature);
        }
    }

    /**
     * Discards every item view and builds nbItemsMax new ones, all hidden, into rows of
     * nbItemsMaxInLine, with each row and cell weighted 1 so they share the space. A new row opens
     * after a full row only while items remain: with 10 items and 5 per row, a row starts after
     * the fifth item and none after the tenth, so no empty row is left.
     */
    private void prepareItemApp(Activity act, boolean showMiniature){

        // Clearing the list together with the views keeps listItemsNews index-aligned with the
        // rebuilt layout, which loadItems and onProgressUpdate rely on.
        listItemsNews.clear();
        llContentItems.removeAllViewsInLayout();
        LinearLayout llline = new LinearLayout(ctx);
        llline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
        llContentItems.addView(llline);
        int cntItem = 0;
        for(int i =0; i< nbItemsMax; i++){
            ItemFavoriteWeb item = new ItemFavoriteWeb(act);
            listItemsNews.add(item);
            View itemView = item.getItemView();
            final ImageView iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            TextView tv_libelle = (TextView) itemView.findViewById(R.id.tv_libelle);
            tv_libelle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeText * coefSizeText);
            LinearLayout ll_btn_base = (LinearLayout) itemView.findViewById(R.id.ll_btn_base);
            ll_btn_base.setOrientation(showMiniature ? LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
            RelativeLayout rl_container = (RelativeLayout) itemView.findViewById(R.id.rl_global);
            llline.addView(itemView);
            ll_btn_base.setGravity(showMiniature?Gravity.CENTER_HORIZONTAL:Gravity.CENTER_VERTICAL);

            ll_btn_base.setOnTouchListener(new OnBtnRssTouch());
            ll_btn_base.setFocusable(true);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rl_container.getLayoutParams();
            params.weight = 1.0f;
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            rl_container.setLayoutParams(params);

            RelativeLayout.LayoutParams paramsIcon = (RelativeLayout.LayoutParams) iv_icon.getLayoutParams();
            // Miniature mode: the icon fills its container, the container takes the cell's spare
            // height, and the icon gets an even margin on every side.
            if(showMiniature) {
                paramsIcon.width = LinearLayout.LayoutParams.MATCH_PARENT;
                paramsIcon.height = LinearLayout.LayoutParams.MATCH_PARENT;
                RelativeLayout rlContentIcon = (RelativeLayout) itemView.findViewById(R.id.rl_iv_icon);
                params = (LinearLayout.LayoutParams) rlContentIcon.getLayoutParams();
                params.weight = 1.0f;
                params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                rlContentIcon.setLayoutParams(params);

                paramsIcon.setMargins(ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                        ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                        ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                        ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base));
            }
            else{
                // Line mode: the icon container wraps its content, and the icon is held at exactly
                // 160 on each side (minimum equals maximum), scaled to fit with its aspect kept.
                RelativeLayout rlContentIcon = (RelativeLayout) itemView.findViewById(R.id.rl_iv_icon);
                params = (LinearLayout.LayoutParams) rlContentIcon.getLayoutParams();
                params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                rlContentIcon.setLayoutParams(params);

                paramsIcon.width = params.width;
                paramsIcon.height = LinearLayout.LayoutParams.MATCH_PARENT;
                paramsIcon.setMargins(mi.getDimensionFromId(R.dimen.padding_application_bottom),
                        mi.getDimensionFromId(R.dimen.marge_icon_shortcut),
                        mi.getDimensionFromId(R.dimen.marge_icon_shortcut),
                        mi.getDimensionFromId(R.dimen.marge_icon_shortcut));
                iv_icon.setMaxHeight(160);
                iv_icon.setMaxWidth(160);

                iv_icon.setMinimumHeight(160);
                iv_icon.setMinimumWidth(160);
                rlContentIcon.setMinimumWidth(160);
                iv_icon.setAdjustViewBounds(true);
                iv_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
                  iv_icon.setLayoutParams(paramsIcon);

            LinearLayout.LayoutParams paramsLib = (LinearLayout.LayoutParams) tv_libelle.getLayoutParams();
            paramsLib.width = LinearLayout.LayoutParams.MATCH_PARENT;
            paramsLib.height = LinearLayout.LayoutParams.WRAP_CONTENT;

            // In line mode the label takes the remaining width and keeps a fixed line count. The
            // count comes from the BIG resource when sizeText is above 28. Minimum and maximum
            // lines are equal, so every item has the same height.
            if(!showMiniature) {
                tv_libelle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                paramsLib.weight = 1.0f;
                tv_libelle.setSingleLine(false);
                int maxLine;
                if(sizeText > 28)
                    maxLine = mi.getIntegerFromId(R.integer.NB_LINE_TEXT_MINIATURE_BIG);
                else
                    maxLine = mi.getIntegerFromId(R.integer.NB_LINE_TEXT_MINIATURE);
                tv_libelle.setMaxLines(maxLine);
                tv_libelle.setMinLines(maxLine);
            }
            else{
                tv_libelle.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            tv_libelle.setLayoutParams(paramsLib);

            RelativeLayout.LayoutParams params_btn_base = (RelativeLayout.LayoutParams) ll_btn_base.getLayoutParams();
            params_btn_base.width = LinearLayout.LayoutParams.MATCH_PARENT;
            params_btn_base.height = LinearLayout.LayoutParams.MATCH_PARENT;
            params_btn_base.setMargins(ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                    ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                    ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base),
                    ctx.getResources().getDimensionPixelSize(R.dimen.txt_padding_edit_base));


            ll_btn_base.setLayoutParams(params_btn_base);

            // Items stay hidden until loadNewsInfo fills them.
            item.setVisible(false);
            cntItem++;
            if( (cntItem % nbItemsMaxInLine) == 0 && cntItem < nbItemsMax){
                llline = new LinearLayout(ctx);
                llline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1.0f));
                llContentItems.addView(llline);
            }
        }
    }

    /**
     * This method and getSizeListShow delegate to the current account's web favorites, not to the
     * RSS list shown here.
     */
    public boolean existFavWeb(StructFavoriWeb sfw){
        return mi.getAccountCurrent().getGestionFavoriWeb().existFavWeb(sfw);
    }

    public int getSizeListShow(){
        return mi.getAccountCurrent().getGestionFavoriWeb().getCountFav();
    }

    public boolean loadNews(int id_cat_parent){
        // Loading the same category again keeps the current page offset. That is how showNext and
        // showPrevious change page. A new category restarts at the first entry.
        if(this.id_cat_parent == id_cat_parent) {
            // id_cat_parent starts at -1, so a first call with -1 takes this branch with
            // indexFirstShow still -1, which loadItems resets to 0.
            List<StructInfoRss> listLoad = mi.getAccountCurrent().getListRssInfos(this.id_cat_parent, true);
            AddAllCatIfNeeded(listLoad);
            loadItems(listLoad);
        }
        else {
            this.id_cat_parent = id_cat_parent;
            List<StructInfoRss> listLoad = mi.getAccountCurrent().getListRssInfos(this.id_cat_parent, true);
            AddAllCatIfNeeded(listLoad);
            goToFirst(listLoad);
        }
        return true;
    }

    /**
     * Modifies the caller's list in place. Any code that indexes into a freshly fetched list
     * (loadNews, onProgressUpdate) must call this too, so that positions match the shown page.
     */
    public void AddAllCatIfNeeded(List<StructInfoRss> listLoad){
        if(isSelectionCatItem) {
            StructInfoRss sirAll = new StructInfoRss(mi.getContextInterface());
            sirAll.setTitle(mi.getStringFromId(R.string.txt_all_category));
            sirAll.setId_category(ID_CAT_ALL_DEFAULT);
            sirAll.setSvgIcon(ICON_SVG_ALL);
            listLoad.add(0, sirAll);
        }
    }


    /**
     * Resets the page to the first entry. An empty list draws nothing and only reports
     * onAnyInformation, leaving the item views as they were.
     */
    public void goToFirst(List<StructInfoRss> listLoad){
        if(listLoad.size() > 0) {
            indexFirstShow = 0;
            loadItems(listLoad);
        }
        else{
            if(onActionsNews != null)
                onActionsNews.onAnyInformation(id_cat_parent);
        }
    }
    /**
     * Fills item view pos from one entry. The entry is stored as the TAG_URL tag, which
     * OnBtnRssTouch, OnLoadInfoRss and onProgressUpdate read back.
     */
    private void loadNewsInfo(StructInfoRss sri, int pos){
        listItemsNews.get(pos).setVisible(true);
        listItemsNews.get(pos).setLibelle(sri.getTitle(), showMiniature);
        listItemsNews.get(pos).setTag(R.integer.TAG_URL, sri);
        listItemsNews.get(pos).setLocked(StructFavoriWeb.TLockUrl.tluUnlock, showMiniature);
        // The "all" entry asks for its unseen count with null instead of an entry; others ask with
        // their own entry. The OnLoadInfoRss callback refreshes the number once loading finishes.
        if(sri.getId_category() != ID_CAT_ALL_DEFAULT)
            listItemsNews.get(pos).setInfoUnseen(mi.getAccountCurrent().getNbUnseenRssInfos(sri, new OnLoadInfoRss(listItemsNews.get(pos), sri), true), showMiniature);
        else
            listItemsNews.get(pos).setInfoUnseen(mi.getAccountCurrent().getNbUnseenRssInfos(null, new OnLoadInfoRss(listItemsNews.get(pos), sri), true), showMiniature);

        loadIconNews(sri, pos);

        int marginText = 0;
        // Folders without an SVG icon get a top text margin sized for miniature or line mode.
        // Other entries get zero, which clears any margin left on this view by a previous page.
        if(sri.isFolder() && sri.getSvgIcon() == null)
            marginText = showMiniature?mi.getDimensionFromId(R.dimen.marge_top_folder_min):mi.getDimensionFromId(R.dimen.marge_top_folder_line);
        listItemsNews.get(pos).setMarginsText(0, marginText, 0, 0);

    }

    /**
     * Sets the background, text colour and icon of item pos. Any exception or OutOfMemoryError
     * falls back to the default web icon.
     */
    private void loadIconNews(StructInfoRss sri, int pos){
        try {
            if(sri.isFolder()){
                Drawable bg = mi.getDrawableFromAttrId(R.attr.bg_default);
                int alpha = mi.getIntegerFromAttrId(R.attr.alpha_global);
                bg.setAlpha(alpha);
                listItemsNews.get(pos).setBackground(bg);
                listItemsNews.get(pos).setTextColor(ManagerInterface.buildColorStateList(mi.getActivityMain(), R.attr.color_txt_btn_pink, R.attr.color_text));
                // A folder without its own SVG takes the one from the equal entry in the partner's
                // RSS list, found with indexOf, and stores it on the shown entry.
                if(sri.getSvgIcon() == null){
                    int idRss = mi.getPartner().getListRssInfos().indexOf(sri);
                    if(idRss != -1)
                        sri.setSvgIcon(mi.getPartner().getListRssInfos().get(idRss).getSvgIcon());
                }
                listItemsNews.get(pos).setIcon(sri.getDrawableSVG(mi.getColorFromAttrId(R.attr.color_icon_news), alpha));
            }
            else {
                listItemsNews.get(pos).setTextColor(ManagerInterface.buildColorStateList(mi.getActivityMain(), R.attr.color_txt_btn_pink, R.attr.color_text));
                Drawable bg = mi.getDrawableFromAttrId(R.attr.bg_default);
                bg.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
                listItemsNews.get(pos).setBackground(bg);
                String pathIcon = sri.getDrawablePath(pathIconsBase);
                File f = new File(pathIcon);
                // A cached file that cannot be decoded is deleted so a later load can fetch it
                // again; until then the default icon is shown.
                if (f.exists()) {
                    Drawable db = Drawable.createFromPath(pathIcon);
                    if (db == null) {
                        f.delete();
                        listItemsNews.get(pos).setIcon(mi.getDrawableFromId(R.drawable.icon_web_default));
                    } else {
                        listItemsNews.get(pos).setIcon(db);
                    }
                } else {
                    // With no cached file, a download is requested if the entry allows it, and the
                    // default icon shows meanwhile; onProgressUpdate replaces it when the download
                    // succeeds.
                    if (sri.canLoadIcon()) {
                        launchDownloadIcon(sri);
                    }
                    listItemsNews.get(pos).setIcon(mi.getDrawableFromId(R.drawable.icon_web_default));
                }
            }
        }
        catch(Exception e){
            GestionLog.logError("error loadInfoFav : " + e.getMessage());
            listItemsNews.get(pos).setIcon(ctx.getResources().getDrawable(R.drawable.icon_web_default));
        }
        catch(OutOfMemoryError err){
            GestionLog.logError("error loadInfoFav OutOfMemoryError: " + err.getMessage());
            listItemsNews.get(pos).setIcon(ctx.getResources().getDrawable(R.drawable.icon_web_default));
        }
    }

    /**
     * Starts at most one download thread. While one runs, requests are appended to listDownload
     * without a duplicate check and are started one by one from onPostExecute. It must run on a
     * thread with a Looper, because the new task's Handler binds to the calling thread.
     */
    public void launchDownloadIcon(StructInfoRss sri) {
        if(!inCurrentLoadIcon) {
            inCurrentLoadIcon = true;
            dlIconTask = new DownloadIconTask();

            String patheDlIcon = sri.getDrawablePath(pathIconsBase);

            dlIconTask.execute(sri, patheDlIcon);
        }
        else{
            listDownload.add(sri);
        }
    }


    /**
     * Starts the next page right after the last drawn entry; after entries 0 to 9 are shown,
     * indexFirstShow becomes 10. The next button is hidden when no entry follows, which keeps the
     * index within the list.
     */
    public void showNext() {
        indexFirstShow = indexLastShow + 1;
        loadNews(id_cat_parent);

    }

    /**
     * Steps back one page and stops at 0; with 10 per page, both 10 and 5 go to 0.
     */
    public void showPrevious() {
        indexFirstShow = Math.max(indexFirstShow - nbItemsMax, 0);
        loadNews(id_cat_parent);
    }

    /**
     * Without separators, item text gets vertical padding and the page indicator is shown. With
     * separators, vertical padding is zero and the indicator is removed from the layout (GONE).
     */
    public void updateInterfaceItems(boolean showSeparator){
        for (ItemFavoriteWeb item : listItemsNews){

            int padding_left = mi.getDimensionFromId(R.dimen.txt_padding_edit_base);
            int padding_top = showSeparator?0:mi.getDimensionFromId(R.dimen.txt_padding_edit_base_height);
            int padding_right = mi.getDimensionFromId(R.dimen.txt_padding_edit_base);
            int padding_bottom = showSeparator?0:mi.getDimensionFromId(R.dimen.txt_padding_edit_base_height);

            item.setPaddingText(padding_left, padding_top, padding_right, padding_bottom);

        }
        tv_info_page.setVisibility(showSeparator ? LinearLayout.GONE : LinearLayout.VISIBLE);
    }

    //region METHODS

    private void loadItems(List<StructInfoRss> listLoad){
        // Draws the page starting at indexFirstShow into item views 0 onward, hides unused views,
        // updates navigation and reports onLoaded. indexFirstShow must not exceed the list size,
        // or subList throws.
        if(indexFirstShow < 0)
            indexFirstShow = 0;
        if (listLoad.size() == 0){
            if(onActionsNews != null)
                onActionsNews.onAnyInformation(id_cat_parent);
            return;
        }
        // indexLastShow starts one before the page and advances with each drawn entry, so the view
        // position is always indexLastShow - indexFirstShow.
        indexLastShow = indexFirstShow-1;

        // With 23 entries, 10 per page and indexFirstShow 20, the sublist holds entries 20 to 22,
        // indexLastShow ends at 22, and views 3 to 9 are hidden.
        for (StructInfoRss sri : listLoad.subList(indexFirstShow, Math.min(nbItemsMax + indexFirstShow, listLoad.size()))){
            indexLastShow++;
            loadNewsInfo(sri, indexLastShow - indexFirstShow);

            // Stops after nbItemsMax entries; the sublist bound already limits the count to the
            // same number.
            if(indexLastShow - indexFirstShow == nbItemsMax - 1)
                break;
        }
        if((indexLastShow - indexFirstShow) + 1  < nbItemsMax){
            for(int i = (indexLastShow - indexFirstShow) + 1 ; i< nbItemsMax; i++){
                listItemsNews.get(i).setVisible(false);
            }
        }
        updateShowBtnNavigation(listLoad);

        if(onActionsNews != null)
            onActionsNews.onLoaded(id_cat_parent);
    }

    private void updateShowBtnNavigation(List<StructInfoRss> listLoad){

        // Next is hidden once the last entry is drawn, and previous is hidden on the first page.
        btn_next.setVisibility((indexLastShow + 1) >= listLoad.size() ? LinearLayout.INVISIBLE : LinearLayout.VISIBLE);
        btn_previous.setVisibility(indexFirstShow != 0 ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
        // The page count rounds up, and the current page is indexFirstShow / nbItemsMax + 1; with
        // 23 entries, 10 per page and index 20, this reads page 3 of 3. An empty list counts as
        // one page.
        int nbPages = (listLoad.size() / nbItemsMax);
        if(listLoad.size() % nbItemsMax != 0 || listLoad.size() == 0)
            nbPages++;
        int currentPage = (indexFirstShow / nbItemsMax) + 1;

        tv_info_page.setText(mi.getFormatString(ctx.getResources().getString(R.string.info_pages), currentPage, nbPages));
        // The indicator background depends on whether mi.getTypeFond() is negative.
        if(mi.getTypeFond() < 0)
            tv_info_page.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_photo));
        else
            tv_info_page.setBackground(mi.getDrawableFromAttrId(R.attr.background_myAdressEmail_classic));
    }




    public boolean oneSearchLaunch(){
        return searchLaunch;
    }
    //endregion
    //region DOWNLOAD ICONS
    private class DownloadIconTask extends Thread {
        /**
         * Created along with the task, so it binds to the Looper of the thread that constructs the
         * task.
         */
        private Handler handler = new Handler();
        private String pathSave;
        private StructInfoRss sir = null;
        public void execute(StructInfoRss sir, String pathSave){
            this.sir = sir;
            this.pathSave = pathSave;
            start();
        }
        @Override
        public void run() {

            try {
                // The site URL is preferred, and the RSS URL is used when the site URL is null.
                // The chosen URL is passed on so onProgressUpdate can match it against tagged
                // entries.
                String dlUrl = sir.getUrlSite();
                if(dlUrl == null)
                    dlUrl = sir.getUrlRss();
                Boolean result = doInBackground(dlUrl, pathSave);
                // onPostExecute also runs when an exception escapes, so inCurrentLoadIcon is
                // cleared and the requests still queued are started.
                onPostExecute(result);
            }
            catch (Exception e){
                GestionLog.logWarning("GestionItemsNews.DownloadIconTask.run : " + e.getMessage());
                onPostExecute(false);
            }
        }

        /**
         * Downloads an icon for the domain of data[0] into the file data[1] and returns whether a
         * usable file was written. If no domain is found, no request is made and the result is
         * false.
         */
        protected Boolean doInBackground(String... data) {
            Boolean result = false;
            String dlUrlData = data[0];
            String pathToSave = data[1];
            String urlDomaine = GestionString.getDomaine(dlUrlData);
            if(urlDomaine != null && urlDomaine.length() > 0) {
                // The first request adds the fallback_icon_url=0 parameter to the service URL. If
                // it fails or is rejected as HTML, the same URL without the parameter is tried.
                String urlDl = mi.getFormatString(ctx.getString(R.string.url_dl_icon), urlDomaine) + "&fallback_icon_url=0";
                result = GestionWS.downloadFile(urlDl, pathToSave);
                // an HTML answer is not an icon
                if(result && FileHelper.getDatasFile(new File(pathToSave), ctx).contains("<html>")){
                    FileHelper.deleteFileIfExist(pathToSave);
                    result = false;
                }
                if(!result) {
                    String urlDlDefault = mi.getFormatString(ctx.getString(R.string.url_dl_icon), urlDomaine);
                    result = GestionWS.downloadFile(urlDlDefault, pathToSave);
                }
                if (result) {
                    GestionImage.InfoImg info = new GestionImage.InfoImg();
                    GestionImage.getInfoImg(pathToSave, info);
                    // An icon larger than SIZE_MAX_ICON on either side is resampled onto its own
                    // file within those bounds; a 640 by 320 image, for example, exceeds the width
                    // limit.
                    if(info.width > SIZE_MAX_ICON || info.height > SIZE_MAX_ICON){
                        GestionImage.createMiniature(pathToSave, pathToSave, SIZE_MAX_ICON, SIZE_MAX_ICON);
                    }
                    // Only a successful download triggers a redraw; after a failure the item keeps
                    // the default icon.
                    onProgressUpdate(dlUrlData);
                }
            }
            return result;
        }

        // Displays the results of the asynchronous task on the GUI.

        protected void onProgressUpdate(final String... progress) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Update the GUI elements with the new data
                    try {
                        // Redraws only while the current view is tsvNewsInfos; otherwise the
                        // downloaded file is picked up on the next load.
                        if (mi.getCurrentView() == ManagerInterface.TShowView.tsvNewsInfos) {

                            String urlChanged = progress[0];

                            List<StructInfoRss> listLoad = mi.getAccountCurrent().getListRssInfos(id_cat_parent, true);
                            AddAllCatIfNeeded(listLoad);

                            for (ItemFavoriteWeb item : listItemsNews) {

                                StructInfoRss currentSir = (StructInfoRss) item.getTag(R.integer.TAG_URL);
                                // Entries are matched by RSS URL or by site URL, covering both
                                // choices made in run; only the first matching item is refreshed.
                                if (currentSir != null && (currentSir.getUrlRss().equals(urlChanged) || urlChanged.equals(currentSir.getUrlSite()))) {
                                    int pos = listItemsNews.indexOf(item);
                                    // The entry is fetched again by indexFirstShow + pos, from a
                                    // list that gets the same "all" entry as loadNews.
                                    loadIconNews(listLoad.get(indexFirstShow + pos), pos);
                                    return;
                                }
                                // items without data come last
                                if (currentSir == null)
                                    break;

                            }
                        }
                    }
                    catch (Exception e){
                        GestionLog.logError("GestionItemsNews.DownloadIconTask.onProgressUpdate : " + e.getMessage());
                    }
                }
            });
        }

        /**
         * Runs on the handler's thread, so the flag reset and the queue pop happen there and not
         * on the worker. The next queued request starts from here, and its task is created on this
         * thread.
         */
        protected void onPostExecute(Boolean result) {
            handler.post(new Runnable() {
                public void run() {
                    dlIconTask = null;
                    inCurrentLoadIcon = false;

                    if(listDownload.size() > 0){
                        StructInfoRss sir = listDownload.remove(0);
                        launchDownloadIcon(sir);
                    }
                }
            });
        }

    }
    //endregion
    //region EVENEMENTS
    private class OnBtnFavNextTouch implements View.OnTouchListener {

        /**
         * Acts on touch-down only when the CLICK_BTN_DOWN key allows clicks, clearing that key
         * before paging. Returning true consumes the gesture; false leaves it to other handling.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(CLICK_BTN_DOWN)) {
                    mi.setCanClick(false, CLICK_BTN_DOWN);
                    showNext();
                    return true;
                }
            } catch (Exception e) {
                GestionLog.logError("error ViewWeb.OnBtnFavNextTouch : " + e.getMessage());
            }
            return false;
        }
    }

    private class OnBtnFavPreviousTouch implements View.OnTouchListener {

        /**
         * Same pattern as the next button, using CLICK_BTN_UP and showPrevious.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(CLICK_BTN_UP)) {
                    mi.setCanClick(false, CLICK_BTN_UP);
                    showPrevious();
                    return true;
                }
            } catch (Exception e) {
                GestionLog.logError("GestionItemsNews.OnBtnFavPreviousTouch : " + e.getMessage());
            }
            return false;
        }
    }

    private class OnBtnRssTouch implements View.OnTouchListener {

        /**
         * Requires both the global click flag and the KEY_TOUCH_ICON key. The touched view carries
         * its entry in the TAG_URL tag set by loadNewsInfo.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick() && mi.canClick(KEY_TOUCH_ICON)) {
                    StructInfoRss sir = (StructInfoRss) v.getTag(R.integer.TAG_URL);
                    if(isSelectionCatItem){
                        // In selection mode, the chosen category is handed to the news list view
                        // and this view closes. Ids of 0 or below, which include the "all" entry's
                        // -1, are passed as null.
                        mi.setDataView(ManagerInterface.TShowView.tsvNewsInfosList, new InterfaceViews.DatasView(ViewNewsListShow.TDatasView.tdvCategory, sir.getId_category() <= 0 ? null : sir  ));
                        mi.backView();
                    }
                    else if(sir.isFolder()) {
                        // Opening a folder clears the icon key first, then loads the folder's
                        // category from its first entry.
                        mi.setCanClick(false, KEY_TOUCH_ICON);
                        loadNews(sir.getId_category());
                    }
                    else if(sir.getListItems().size() != 0){
                        mi.showView(ManagerInterface.TShowView.tsvNewsInfosMessage, new InterfaceViews.DatasView(ViewNewsInfoMessage.TDataView.tdvNewsCurrent, sir, 0));
                        if(sir.getUnseen(null) > 0){
                            // When unseen items exist, the entry's creation date is set to one
                            // past the value getTime returns for the first item's publication date
                            // and is saved through the account.
                            sir.setDateCreated(sir.getListItems().get(0).getPubDate().getTime() + 1);
                            mi.getAccountCurrent().updateActiveRssInfo(sir);
                        }
                    }

                    return true;
                }
            } catch (Exception e) {
                GestionLog.logError("error ViewWeb.OnBtnFavTouch : " + e.getMessage());
            }
            return false;
        }
    }


    /**
     * Callback given to getNbUnseenRssInfos for one item and entry. When loading finishes with
     * unseen items, it refreshes the count only if the item still shows the same entry, compared
     * by getIdRss, because the view may have been refilled for another page meanwhile.
     */
    private class OnLoadInfoRss implements StructInfoRss.OnEventRss{
        private ItemFavoriteWeb item;
        private StructInfoRss sRss;

        public OnLoadInfoRss(ItemFavoriteWeb item, StructInfoRss sRss) {
            this.item = item;
            this.sRss = sRss;
        }

        @Override
        public void OnLoad(StructInfoRss sir) {
            if(sir.getUnseen(null) > 0){
                Object tag_obj = item.getTag(R.integer.TAG_URL);
                if(tag_obj instanceof StructInfoRss){
                    StructInfoRss sri = (StructInfoRss)tag_obj;
                    if(sri.getIdRss().equals(sRss.getIdRss())){
                        // -1 is the "all" entry's category, counted with a null entry as in
                        // loadNewsInfo. No callback is passed here, so the refresh does not chain.
                        if(sRss.getId_category() != -1)
                            item.setInfoUnseen(mi.getAccountCurrent().getNbUnseenRssInfos(sRss, null, true), showMiniature);
                        else
                            item.setInfoUnseen(mi.getAccountCurrent().getNbUnseenRssInfos(null, null, true), showMiniature);
                    }
                }
            }
        }

    }
    //endregion
}
