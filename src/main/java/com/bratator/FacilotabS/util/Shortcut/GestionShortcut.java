/*
 * Builds a fixed grid of shortcut tiles and runs the action behind each tile when it is pressed.
 * The constructor lays out every slot as a hidden ItemFavorite, split into rows inside
 * ll_perso_apps. loadFavoris and goToFirst then take the shortcut list from a GestionDatasShortcut
 * and bind one page through refreshPageCurrent, loadInfoFav and loadIconFav, tagging each slot
 * with its shortcut. One shared touch listener reads that tag on a press. In action mode it checks
 * licence locks, then sends the press to a view, app, URL, call or install dialog; in selection
 * mode it only highlights the tile. The slot list, the index window, the cached row count, the
 * selected shortcut and the one-shot unlock flag are shared by all of these, so the grid must be
 * built before a page is bound, and indexLastShow must be reset before each refresh.
 */
package com.bratator.FacilotabS.util.Shortcut;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.InterfaceViews;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.gestionViews.ViewApplication;
import com.bratator.FacilotabS.gestionViews.ViewAssistance;
import com.bratator.FacilotabS.gestionViews.ViewBrowserFolders;
import com.bratator.FacilotabS.gestionViews.ViewGalery;
import com.bratator.FacilotabS.gestionViews.ViewInAppPurchaseActivation;
import com.bratator.FacilotabS.gestionViews.ViewMailbox;
import com.bratator.FacilotabS.gestionViews.ViewNewsListShow;
import com.bratator.FacilotabS.gestionViews.ViewNewsUpdate;
import com.bratator.FacilotabS.gestionViews.ViewNotification;
import com.bratator.FacilotabS.gestionViews.ViewParameters;
import com.bratator.FacilotabS.gestionViews.ViewSelectContact;
import com.bratator.FacilotabS.gestionViews.ViewShowImage;
import com.bratator.FacilotabS.gestionViews.ViewWriteMessage;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Contact.StructContactCall;
import com.bratator.FacilotabS.util.GestionAgenda;
import com.bratator.FacilotabS.util.GestionBrowerFolders;
import com.bratator.FacilotabS.util.ItemFavorite;
import com.bratator.FacilotabS.util.Jeux.GestionJeux;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.DownloadIconWeb;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Notification.ManagerNotification;
import com.bratator.utils.Notification.StructNotification;
import com.bratator.utils.RSS.StructInfoItemRss;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.RSS.ThreadGetInfoRss;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestionShortcut {
	
	/**
	 * Called after a press is handled. onTouch calls it only while isOk is still true, so it does
	 * not fire when a press is refused by a lock, sent to a licence or install dialog, or when a
	 * launch or call reports failure.
	 */
	public interface OnActionShortcut{
		void OnTouch(StructShortcut shortcut);
	}
	public static int ALPHA_TRANSPARENT = 205;
    /**
     * Smallest number of rows kept on screen however few shortcuts there are. refreshPageCurrent
     * only toggles rows from this index upward, so rows 0 and 1 stay as prepareItemApp created
     * them.
     */
    private final static int MIN_LINE = 2;
    private final static int MAX_ITEMS_LINE = 3;
    private final static int MAX_ITEMS_LINE_LARGE = MAX_ITEMS_LINE + 1;
    private final static int MAX_PAGE = 1;
    /**
     * Both page sizes are 4 × 3 = 12 slots, so switching modes changes how the slots are split
     * into rows, not how many there are. 12 slots give 4 rows of 3 in normal mode and 3 rows of 4
     * in large mode.
     */
    public final static int MAX_ITEMS_PAGE = MAX_ITEMS_LINE_LARGE*3;
    public final static int MAX_ITEMS_PAGE_LARGE = MAX_ITEMS_LINE_LARGE*3;
    private final int SEUIL_SIZE_TEXT  = 34;
    /**
     * Sets what a press does. ttsAction runs the shortcut, ttsSelection only highlights it and
     * stores it in sSelected, and ttsNull does neither but still reaches the onActionShortcut
     * callback.
     */
    public enum TTouchShortcut {ttsNull, ttsAction, ttsSelection}

    /**
     * Source of the shortcut list. checkNeedReloadGdShortcut replaces it with a fresh instance
     * from mi whenever it reports not loaded, so any other code must read this field again rather
     * than keep its own reference across loads.
     */
    private GestionDatasShortcut gdShortcut = null;
    Context ctx;
    /**
     * One ItemFavorite per slot, in slot order, nbItemsMax long once the grid is built. Entry i is
     * the slot that receives the i-th shortcut of the page shown.
     */
    private List<ItemFavorite> listItemsFavorite = null;
    ManagerInterface mi;
    private LinearLayout llContentItems = null;
    /**
     * Slot count and row width in use; setValuesLimit switches them together between the normal
     * and large constants.
     */
    private int nbItemsMax = MAX_ITEMS_PAGE;
    private int nbItemsMaxInLine = MAX_ITEMS_LINE;

    /**
     * Number of shortcuts bound by the last refreshPageCurrent call.
     */
    private int nbItemsShow = 0;
    /**
     * Window over the list: indexFirstShow is the list index shown in slot 0, and indexLastShow is
     * the list index of the last slot filled. Callers set indexLastShow to indexFirstShow - 1
     * (here -1) before refreshPageCurrent, which advances it once per bound shortcut.
     */
    private int indexFirstShow = 0;
    private int indexLastShow = 0;
    /**
     * Label size in sp applied when the grid is built; setSizeText stores it already multiplied by
     * coefSizeText.
     */
    private int sizeText = 24;
    /**
     * Scale read from resources at the end of the constructor; it stays at 1 until then.
     */
    private float coefSizeText = 1f;
    private TTouchShortcut typeTouch = TTouchShortcut.ttsNull;
    private OnActionShortcut onActionShortcut = null;
    /**
     * Shortcut shown as selected in selection mode; loadInfoFav compares each bound shortcut with
     * it through equals.
     */
    private StructShortcut sSelected = null;
    /**
     * Mode last applied; setValuesLimit compares against it so the grid is only rebuilt when the
     * mode really changes.
     */
    private boolean modeLargeScreen = false;

    /**
     * Row count applied by the last refresh. refreshPageCurrent redoes margins and row visibility
     * only when its computed count differs. Every rebuild resets it to 0, so the first refresh
     * after a rebuild always applies them to the new views.
     */
    private int nbLineShow = 0;
    /**
     * Set only by EventLastAction just before it replays a refused press, so that this one
     * replayed press skips the licence lock. onTouch clears it as soon as it lets a press through.
     */
    private boolean debrid = false;

    /**
     * The order of the steps matters: llContentItems, gdShortcut, ctx, mi and listItemsFavorite
     * must all be set before setValuesLimit, because that call builds the grid through
     * prepareItemApp. The first build therefore uses the unscaled default sizeText of 24. The
     * coefficient read at the end only affects later setSizeText calls.
     */
    public GestionShortcut(TTouchShortcut typeTouch, Activity activity, LinearLayout lFull
            , ManagerInterface mi, GestionDatasShortcut.OnPrepareDataObj onPrepareDataObj) {
        this.typeTouch = typeTouch;
        llContentItems = lFull.findViewById(R.id.ll_perso_apps);
        gdShortcut = mi.getGestionDatasShortcuts(onPrepareDataObj);
        ctx = activity.getApplicationContext();
        this.mi = mi;
        listItemsFavorite = new ArrayList<>();

        StructParamsGlobal.StructParamsPerso spe = mi.getAccountCurrent().getParams().getParamsPerso();
        // Large mode holds when the ephemeris is hidden and the text size is under 60. For
        // example, ephemeris off and size 40 gives 4 tiles per row, while size 60 or ephemeris on
        // gives 3. modeLargeScreen starts false, so a false result here takes the else branch,
        // which builds the grid because the slot list is still empty.
        setValuesLimit(!spe.isShowEphemeris() && spe.getTextSize() < 60);

        TypedValue outValue = new TypedValue();
        Resources res = mi.getContextInterface().getResources();
        // getValue with resolveRefs true follows resource references, and getFloat then reads the
        // value as a float. It becomes the factor applied to every size passed to setSizeText.
        res.getValue(R.integer.coef_size_text_shortcut, outValue, true);
        coefSizeText = outValue.getFloat();
    }

    /**
     * On a mode change, it flags the data source unloaded so the next loadFavoris reloads the
     * list, switches both limits and rebuilds the whole grid. With an unchanged mode it only
     * builds the grid when no slot exists yet.
     */
    private void setValuesLimit(boolean modeLarge) {
        if (modeLarge != modeLargeScreen) {
            modeLargeScreen = modeLarge;
            if (gdShortcut != null)
                gdShortcut.setIsLoaded(false);
            if (modeLargeScreen) {
                nbItemsMax = MAX_ITEMS_PAGE_LARGE;
                nbItemsMaxInLine = MAX_ITEMS_LINE_LARGE;
            } else {
                nbItemsMax = MAX_ITEMS_PAGE;
                nbItemsMaxInLine = MAX_ITEMS_LINE;
            }
            // Zeroing the cached row count makes the next refreshPageCurrent apply row visibility
            // and margins to the new rows.
            nbLineShow = 0;

            // A rebuild leaves every slot hidden and untagged until a page is bound again.
            prepareItemApp(mi.getActivityMain());
        }else{
            if (listItemsFavorite.size() == 0)
                prepareItemApp(mi.getActivityMain());
        }
    }
    /**
     * Asks mi for a new data source only when the current one is not loaded. A loaded instance is
     * kept even when a different callback is passed, which is why loadFavoris sets the callback
     * separately in that case.
     */
    private void checkNeedReloadGdShortcut(GestionDatasShortcut.OnPrepareDataObj onPrepareDataObj){
        if (!gdShortcut.isLoaded())
            gdShortcut = mi.getGestionDatasShortcuts(onPrepareDataObj);
    }
    public GestionDatasShortcut getGestionDatasShortcut(GestionDatasShortcut.OnPrepareDataObj onPrepareDataObj)
    {
        checkNeedReloadGdShortcut(onPrepareDataObj);
        return gdShortcut;
    }
    /**
     * Rebuilds only when the scaled size changes. For example, with a coefficient of 1.5, size 20
     * gives 30, so a second call with 20 does nothing. The (int) cast truncates, so 21 × 1.5 =
     * 31.5 becomes 31. A rebuild hides and clears every slot, so a page has to be bound again
     * afterwards.
     */
    public void setSizeText(int size){
        boolean refreshIcon = false;
        if(sizeText != (int)(size*coefSizeText))
            refreshIcon = true;
        sizeText = (int)(size*coefSizeText);
        if (refreshIcon)
            prepareItemApp(mi.getActivityMain());
    }
    /**
     * Counts every shortcut held by the data source, not only the ones on the current page; it may
     * fetch a new data source first.
     */
    public int getNbItems(GestionDatasShortcut.OnPrepareDataObj onPrepareDataObj){
        checkNeedReloadGdShortcut(onPrepareDataObj);
        return gdShortcut.getListShortcut().size();
    }
    /**
     * Rebuilds the grid from scratch. It drops the old slots and rows, creates nbItemsMax hidden
     * slots laid out in rows of nbItemsMaxInLine, and gives all of them the same touch listener.
     * For example, in normal mode slots 0–2 go in row 0, 3–5 in row 1, 6–8 in row 2 and 9–11 in
     * row 3.
     */
    private void prepareItemApp(Activity activity){
        listItemsFavorite.clear();
        llContentItems.removeAllViewsInLayout();
        nbLineShow = 0;

        // The first row is created before the loop; later rows are added inside it after each full
        // row.
        LinearLayout llLine = new LinearLayout(ctx);
        llLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f));

        llContentItems.addView(llLine);
        // Initial vertical spacing for each button; refreshPageCurrent later overrides item
        // margins through setTopBottomMarginItem once a page is bound.
        int margeTop = mi.getDimensionFromId( R.dimen.layout_padding_btn_accueil_shortcut);

        // A single listener instance serves every slot. It learns which shortcut was pressed from
        // the tag of the touched view and keeps the last one in a field for the dialog callbacks.
        OnBtnShortcutTouch onBtnShortcutTouch = new OnBtnShortcutTouch();
        
        for(int i = 0;i < nbItemsMax;i++){
            ItemFavorite itemFavorite = new ItemFavorite(activity);
            // Default background per mode, visible before any shortcut is bound; loadInfoFav
            // replaces it when a slot receives a shortcut.
            switch (typeTouch){
                case ttsAction:
                    itemFavorite.getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet));
                    break;
                case ttsSelection:
                    itemFavorite.getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_grey_without_background));
                    break;
                case ttsNull:
                    break;
            }
            listItemsFavorite.add(itemFavorite);
            View vItem = itemFavorite.getItemView();
            ImageView ivIcon = vItem.findViewById(R.id.iv_icon);
            TextView tvLibelle = vItem.findViewById(R.id.tv_libelle);
            tvLibelle.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeText);
            LinearLayout llBtnBase = vItem.findViewById(R.id.ll_btn_base);
            RelativeLayout rlGlobal = vItem.findViewById(R.id.rl_global);
            llLine.addView(vItem);
            // Presses are caught on the inner base layout; onTouch reads the shortcut tag from
            // whatever view it receives here.
            llBtnBase.setOnTouchListener(onBtnShortcutTouch);

            // The outer layout, the icon and the label are all stretched to fill their cell, so
            // tile size is set by the row weights rather than by the content.
            LinearLayout.LayoutParams plRelative = (LinearLayout.LayoutParams) rlGlobal.getLayoutParams();
            plRelative.width = LinearLayout.LayoutParams.MATCH_PARENT;
            plRelative.height = LinearLayout.LayoutParams.MATCH_PARENT;
            plRelative.weight = 1f;
            rlGlobal.setLayoutParams(plRelative);

            RelativeLayout.LayoutParams plImg = (RelativeLayout.LayoutParams) ivIcon.getLayoutParams();
            plImg.width = LinearLayout.LayoutParams.MATCH_PARENT;
            plImg.height = LinearLayout.LayoutParams.MATCH_PARENT;

            ivIcon.setLayoutParams(plImg);
            
            LinearLayout.LayoutParams plLibelle = (LinearLayout.LayoutParams) tvLibelle.getLayoutParams();
            plLibelle.width = LinearLayout.LayoutParams.MATCH_PARENT;
            plLibelle.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            tvLibelle.setLayoutParams(plLibelle);
            tvLibelle.setTypeface(tvLibelle.getTypeface(), Typeface.BOLD);

            RelativeLayout.LayoutParams pl = (RelativeLayout.LayoutParams) llBtnBase.getLayoutParams();
            pl.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            pl.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            int margeLeft = ctx.getResources().getDimensionPixelSize(R.dimen.layout_padding_btn_accueil_right_left);
            int margeRight = ctx.getResources().getDimensionPixelSize(R.dimen.layout_padding_btn_accueil_right_left);
            int margeBottom = margeTop;


            // The top margin is marge_btn_accueil plus margeTop and the bottom margin is margeTop
            // alone; the side margins share one dimension.
            pl.setMargins(margeLeft, ctx.getResources().getDimensionPixelSize(R.dimen.marge_btn_accueil) + margeTop, margeRight, margeBottom);
            llBtnBase.setLayoutParams(pl);
            llBtnBase.setPadding(ctx.getResources().getDimensionPixelSize(R.dimen.padding_application)
                    , ctx.getResources().getDimensionPixelSize(R.dimen.padding_application_top)
                    , ctx.getResources().getDimensionPixelSize(R.dimen.padding_application)
                    , mi.getContextInterface().getResources().getDimensionPixelSize(R.dimen.padding_application_bottom));

            // Slots start hidden; loadInfoFav makes visible only those that receive a shortcut.
            itemFavorite.setVisible(false);

        	// Starts a new row after every nbItemsMaxInLine slots, but not after the last slot, so
        	// no empty trailing row is made. 12 slots at 3 per row give exactly 4 rows (breaks
        	// after slots 2, 5 and 8), and at 4 per row exactly 3.
        	if ((i+1) % nbItemsMaxInLine == 0 && (i+1) < nbItemsMax){
                llLine = new LinearLayout(ctx);
                llLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1f));
                llContentItems.addView(llLine);
            }
        }

    }
    /**
     * Standard load: an already loaded list is reused instead of read again.
     */
    public boolean loadFavoris(GestionDatasShortcut.OnPrepareDataObj onPrepareDataObj, boolean modeLarge
            )
    {
        return loadFavoris(onPrepareDataObj, false, modeLarge);
    }
    /**
     * The mode is applied first because a mode change flags the data source unloaded and so forces
     * the reload branch. Returns false only when loadListShortcuts fails; in that case no page is
     * bound by this call.
     */
    public boolean loadFavoris(GestionDatasShortcut.OnPrepareDataObj onPrepareDataObj, boolean forceReload, boolean modeLarge)
    {
        setValuesLimit(modeLarge);
        boolean isOk = true;
        if (gdShortcut.isLoaded() && !forceReload) {
            // A kept instance would not pick up a new callback through checkNeedReloadGdShortcut,
            // so it is set directly before showing the first page.
            gdShortcut.setOnPrepareDataObj(onPrepareDataObj);
            goToFirst(onPrepareDataObj);
        }
        else {
            checkNeedReloadGdShortcut(onPrepareDataObj);
            // The last argument is true when the ephemeris is hidden, the same setting that helps
            // select large mode in the constructor.
            if (gdShortcut.loadListShortcuts(true, onPrepareDataObj
                    , !mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris()))

                goToFirst(onPrepareDataObj);
            else isOk = false;
        }
        return isOk;
    }
    /**
     * Passes the installed-app list straight to the data source.
     */
    public void setListAppsExist(List<StructApplication> listAppExist){
        gdShortcut.setListAppsExist(listAppExist);
    }
    /**
     * Shows the page that starts at list index 0. If the data source is still not loaded after the
     * check, nothing is bound, nbItemsShow stays 0 and the container's visibility is left as it
     * was.
     */
    public void goToFirst(GestionDatasShortcut.OnPrepareDataObj onPrepareDataObj){
        nbItemsShow = 0;
        checkNeedReloadGdShortcut(onPrepareDataObj);
        if (gdShortcut.isLoaded()) {
            llContentItems.setVisibility(View.VISIBLE);
            indexFirstShow = 0;
            // Set to -1 because refreshPageCurrent increments it before use, so the first shortcut
            // lands in slot 0.
            indexLastShow = -1;
            // The loop runs over a copy, so changes made to the data source's list while binding
            // cannot shift or break the iteration.
            List<StructShortcut> listShortcuts = new ArrayList<>(gdShortcut.getListShortcut());
            nbItemsShow = refreshPageCurrent(listShortcuts);
        }
    }

    /**
     * Binds one shortcut to slot nbItem. It sets background, alpha and text colour, label, lock
     * state, unseen badge and icon, and finally the tag that onTouch, canMoveLeft and canMoveRight
     * read. The slot is made visible before any of that.
     */
    private void loadInfoFav(StructShortcut fi, int nbItem){
        Drawable drawable = null;
        ItemFavorite btnFav = listItemsFavorite.get(nbItem);
        btnFav.setVisible(true);
        // In selection mode the background only shows whether this tile equals sSelected; the
        // shortcut's type and colour are ignored.
        if (typeTouch == TTouchShortcut.ttsSelection){
            if (sSelected != null && fi.equals(sSelected)) {
                drawable = mi.getDrawableFromAttrId(R.attr.btn_violet);
                btnFav.setSelected(true);
            }else {
                drawable = mi.getDrawableFromAttrId(R.attr.btn_params_shortcut_item);
                btnFav.setSelected(false);
            }
        }
        else {
            // The shortcut color is only used when the type has no background of its own
            boolean useColor = false;
            // Types that have their own themed background use it. The others use the shortcut's
            // colour index instead. A web shortcut gets the web background only when it is a
            // folder; a single web link uses its colour.
            switch (fi.getTypeShortcut()) {
                case tsContactsF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_GaleryF);
                    break;
                case tsGaleryF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_GaleryF);
                    break;
                case tsMessageF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_MessageF);
                    break;
                case tsMessageWriteF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_MessageF);
                    break;
                case tsGamesF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_GamesF);
                    break;
                case tsInformationF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_GamesF);
                    break;
                case tsAppsF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_AppsF);
                    break;
                case tsWebF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_WebF);
                    break;
                case tsAgendaF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_AgendaF);
                    break;
                case tsAssistance:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_Assistance);
                    break;
                case tsBrowserFolder:
                case tsBrowserFolderF:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_BrowserFolderF);
                    break;
                case tsEphemeris:
                    drawable = mi.getDrawableFromAttrId(R.attr.bg_Ephemeris);
                    break;
                case tsWeb:

                    if (fi.getFavWebInfo().isFolder()) {
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_Web);
                    } else useColor = true;
                    break;
                default:
                    useColor = true;
                    break;
            }

            if (useColor) {
                // Colour indices 1–11 map to themed drawables, several of them the same ones used
                // for typed backgrounds. Any other value, such as 0, a negative or 12, uses
                // bg_default.
                switch (fi.getColor()) {
                    case 1:
                        drawable = mi.getDrawableFromAttrId(R.attr.btn_blue_dark);
                        break;
                    case 2:
                        drawable = mi.getDrawableFromAttrId(R.attr.btn_blue_cyan);
                        break;
                    case 3:
                        drawable = mi.getDrawableFromAttrId(R.attr.btn_brown);
                        break;
                    case 4:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_AppsF);
                        break;
                    case 5:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_MessageF);
                        break;
                    case 6:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_GaleryF);
                        break;
                    case 7:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_GamesF);
                        break;
                    case 8:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_WebF);
                        break;
                    case 9:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_AgendaF);
                        break;
                    case 10:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_Assistance);
                        break;
                    case 11:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_Web);
                        break;
                    default:
                        drawable = mi.getDrawableFromAttrId(R.attr.bg_default);
                        break;
                }
            }
            //On gère l'alpha et le type d'ecriture en fonction du fond d'ecran
        }
        // Chooses the alpha style. The photo style applies only in action mode, with a drawable,
        // when the wallpaper type is below zero. A partner entry for teiActiveAlpha overrides that
        // result either way: a first value of "1" turns the photo style on, and any other value
        // turns it off.
        boolean isColor = drawable != null && typeTouch == TTouchShortcut.ttsAction && mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0;
        StructPartner partner = mi.getFacilotab().getPartner();
        if (partner != null && partner.getListEditInterface() != null && partner.getListEditInterface().containsKey(StructPartner.TEditInterface.teiActiveAlpha)){
            isColor = partner.getListEditInterface().get(StructPartner.TEditInterface.teiActiveAlpha)[0].equals("1");
        }
        
        // The photo style uses alpha_global_photo and a single text colour. Otherwise alpha_global
        // applies and the text gets a colour state list built from color_txt_btn_pink and
        // color_text.
        if (isColor){
            drawable.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global_photo));
            btnFav.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_fav));
        }else{
            if (drawable != null)
                drawable.setAlpha(mi.getIntegerFromAttrId( R.attr.alpha_global));
            btnFav.setTextColor(ManagerInterface.buildColorStateList(mi.getActivityMain(), R.attr.color_txt_btn_pink, R.attr.color_text));
        }
        
        btnFav.getItemViewBackground().setBackground(drawable);
        
        // When the label is empty, a type-based description from getDescription is passed along
        // with it as the second argument.
        if (fi.getLibelle().length() > 0)
            btnFav.setLibelle(fi.getLibelle());
        else
            btnFav.setLibelle(fi.getLibelle(),getDescription(fi));
        // Licence locks take priority. Failing those, a web shortcut's lock state is decoded from
        // its flag through TLockUrl.getTypeLock, and every other type is shown unlocked.
        StructFavoriWeb.TLockUrl tluUrl = needLock(fi);
        if (tluUrl == StructFavoriWeb.TLockUrl.tluLock || tluUrl == StructFavoriWeb.TLockUrl.tluSoonLock)
            btnFav.setLocked(tluUrl);
        else if (fi.getTypeShortcut() == StructShortcut.TShortcut.tsWeb){
            btnFav.setLocked(StructFavoriWeb.TLockUrl.getTypeLock(fi.getFlag()));
        }else
            btnFav.setLocked(StructFavoriWeb.TLockUrl.tluUnlock);


        // Badges are computed only in action mode; in other modes every badge is 0. The switch is
        // on the enum's ordinal, so reordering TShortcut changes which branch each type takes.
        if (typeTouch == TTouchShortcut.ttsAction) {
            switch (fi.getTypeShortcut().ordinal()) {
                case 6:
                    // This type's badge is the count stored in the shortcut's own flag.
                    btnFav.setInfoUnseen(fi.getFlag());
                    break;
                case 5:
                    // The badge is the current account's count of unseen messages.
                    btnFav.setInfoUnseen(mi.getFacilotab().getAccountCurrent().getNbMsgUnseen());
                    break;
                case 7:
                    // Counts games newer than the shortcut's last click; touchBtnTsGamesF stores
                    // that click time, so the count drops after each launch.
                    GestionJeux gestionJeux = mi.getAccountCurrent().getGestionJeux();
                    if (gestionJeux != null)
                        btnFav.setInfoUnseen(gestionJeux.getNbNewsGames(fi.getTsLastClick()));
                    else btnFav.setInfoUnseen(0);
                    break;
                case 2:
                    // Starts at 0. For a non-folder web favourite, a background RSS fetch on the
                    // shortcut's data runs, and OnLoadInfoRss sets the real count when it
                    // finishes.
                    btnFav.setInfoUnseen(0);
                    if (!fi.getFavWebInfo().isFolder()) {
                        ThreadGetInfoRss threadGetInfoRss = new ThreadGetInfoRss(new OnLoadInfoRss(fi, btnFav), fi.getData(), mi.getContextInterface());
                        threadGetInfoRss.start();
                    }
                    break;
                case 3: {
                    ManagerNotification managerNotification = mi.getManagerNotification();
                    // Notification count for the package held in the shortcut's data, or 0 when no
                    // notification manager exists.
                    btnFav.setInfoUnseen(managerNotification != null ? managerNotification.getNbNotifications(fi.getData()) : 0);
                    break;
                }
                case 8:
                    ManagerNotification managerNotification = mi.getManagerNotification();
                    if (managerNotification != null) {
                        // Reloads the app list with false, then counts notifications across every
                        // listed package in one call. For example, three listed apps give one
                        // count over those three package names; an empty list gives 0.
                        mi.getAccountCurrent().getGestionDatasApps().loadListApplications(false);
                        List<StructApplication> listApps = mi.getAccountCurrent().getGestionDatasApps().getListApps();
                        if (listApps.size() > 0) {
                            List<String> listPackageFilter = new ArrayList<>();
                            for (StructApplication structApplication : listApps) {
                                listPackageFilter.add(structApplication.getPackageName());
                            }
                            btnFav.setInfoUnseen(managerNotification.getNbNotifications(listPackageFilter));
                        } else btnFav.setInfoUnseen(0);
                    } else btnFav.setInfoUnseen(0);
                    break;
                case 18:
                    // Total unseen RSS items across all categories; OnLoadNewsRss refreshes this
                    // total when a feed load reports new items.
                    btnFav.setInfoUnseen(mi.getAccountCurrent().getNbUnseenRssInfos(null, new OnLoadNewsRss(btnFav), true));
                    break;
                case 19:
                    // The data must parse as an int, which is then used as a category id. The
                    // matching RSS info is looked up by id_category in the account's list, and its
                    // unseen count becomes the badge.
                    if (GestionString.tryStrToInt(fi.getData())) {
                        int idCategory = Integer.parseInt(fi.getData());
                        StructInfoRss sfRss = null;
                        for (StructInfoRss sfi : mi.getAccountCurrent().getListRssInfos(0, false)) {
                            if (sfi.getId_category() == idCategory) {
                                sfRss = sfi;
                                break;
                            }
                        }
                        if (sfRss != null) {
                            btnFav.setInfoUnseen(mi.getAccountCurrent().getNbUnseenRssInfos(sfRss, new OnLoadNewsRss(btnFav), false));
                        }
                    }
                    break;
                case 10:
                    // After the tile has been clicked today the badge shows 0; otherwise it shows
                    // today's event count from GestionAgenda.
                    if (!GestionDate.isToday(fi.getTsLastClick())) {
                        btnFav.setInfoUnseen(GestionAgenda.getNbEventToday());
                    } else btnFav.setInfoUnseen(0);

                    break;
                default:
                    btnFav.setInfoUnseen(0);
            }
        }
        else btnFav.setInfoUnseen(0);


        // The icon is loaded after the badge, and the tag is written last.
        loadIconFav(fi, nbItem);

        listItemsFavorite.get(nbItem).setTag(R.integer.TAG_SHORTCUT,fi);
    }
    /**
     * Only the listed types can be locked; every other type returns tluUnlock. tsMessageF and
     * tsGaleryF read the demo-mail flag and then fall through into the shared licence check, where
     * a demo-mail account keeps them unlocked. The other types of that group reach the check with
     * hasDemo false. With no active licence the result is tluLock; with one whose demo is about to
     * expire it is tluSoonLock.
     */
    private StructFavoriWeb.TLockUrl needLock(StructShortcut shortcut){
        StructFavoriWeb.TLockUrl tlu = StructFavoriWeb.TLockUrl.tluUnlock;
        boolean hasDemo = false;
        switch (shortcut.getTypeShortcut()) {
            case tsMessageF:
            case tsGaleryF:
                hasDemo = mi.getAccountCurrent().isMailDemo();
            case tsMessageWriteF:
            case tsWebF:
            case tsAgendaF:
            case tsBrowserFolder:
            case tsBrowserFolderF:
            case tsWeb:
            case tsCommSkype:
            case tsCommPhone:
                if (!hasDemo && !mi.getFacilotab().getManageLicence().activLicenceActivation())
                    tlu = StructFavoriWeb.TLockUrl.tluLock;
                else if (!hasDemo && mi.getFacilotab().getManageLicence().isDemoSoonExpired())
                    tlu = StructFavoriWeb.TLockUrl.tluSoonLock;
                break;
            // This second group depends on a different licence right, hasAccessCompV6, and uses
            // the same soon-expired test.
            case tsInformationF:
            case tsContactsF:
            case tsInformation:
                if(!mi.getFacilotab().getManageLicence().hasAccessCompV6())
                    tlu = StructFavoriWeb.TLockUrl.tluLock;
                else if(mi.getFacilotab().getManageLicence().isDemoSoonExpired()) {
                    tlu = StructFavoriWeb.TLockUrl.tluSoonLock;
                }
                break;
        }
        return tlu;
    }
    /**
     * Starts from the label, so a type not listed here returns the label unchanged. An exception
     * is logged and also returns the label, or the value already set before it. A folder gives the
     * last path element: data /sdcard/Trips gives "Trips". An app gives its installed name, a web
     * shortcut the domain of its data, and a call shortcut its raw data.
     */
    private String getDescription(StructShortcut fi){
        String desc = fi.getLibelle();
        try {
            switch (fi.getTypeShortcut()) {

                case tsContactsF:
                    desc = mi.getStringFromId(R.string.txt_btn_home_contact);
                    break;
                case tsGaleryF:
                    desc = mi.getStringFromId(R.string.galery);
                    break;
                case tsMessageF:
                    desc = mi.getStringFromId(R.string.message);
                    break;
                case tsMessageWriteF:
                    desc = mi.getStringFromId(R.string.write_a_message);
                    break;
                case tsGamesF:
                    desc = mi.getStringFromId(R.string.jeux);
                    break;
                case tsInformationF:
                    desc = mi.getStringFromId(R.string.txt_btn_home_information);
                    break;
                case tsAppsF:
                    desc = mi.getStringFromId(R.string.application);
                    break;
                case tsWebF:
                    desc = mi.getStringFromId(R.string.internet);
                    break;
                case tsAgendaF:
                    desc = mi.getStringFromId(R.string.btn_accueil_agenda);
                    break;
                case tsEphemeris:
                    desc = mi.getStringFromId(R.string.btn_accueil_ephemeris);
                    break;
                case tsAssistance:
                    desc = mi.getStringFromId(R.string.assistance);
                    break;
                case tsFolder:
                    desc = new File(fi.getData()).getName();
                    break;
                case tsApp:
                    desc = ManagerPackageInfo.getNameApp(ctx, fi.getData());
                    break;
                case tsWeb:
                    desc = GestionString.getDomaine(fi.getData());
                    break;
                case tsCommSkype:
                case tsCommPhone:
                    desc = fi.getData();
                    break;
            }
        }catch (Exception ex){
            GestionLog.logError("error getDescription : " + ex.getMessage());
        }
        return  desc;

    }
    /**
     * Prefers the icon stored under the account folder. When none is stored, each type supplies
     * its own fallback. Anything still null, or any exception, ends with icon_app_default.
     */
    private void loadIconFav(StructShortcut fi, int nbItem){
        Drawable dwIcon = null;

        try {
            dwIcon = fi.getIcon(mi, mi.getAccountCurrent().getPathFolder());
            switch (fi.getTypeShortcut()) {
                case tsContactsF:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_contact_home);
                    break;
                case tsGaleryF:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_galery_home);
                    break;
                case tsMessageF:
                case tsMessageWriteF:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_msg_home);
                    break;
                case tsGamesF:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_games_home);
                    break;
                case tsInformationF:
                case tsInformation:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_information_home);
                    break;
                case tsAppsF:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_apps_home);
                    break;
                case tsWebF:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_web_home);
                    break;
                case tsAgendaF:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_agenda_home);
                    break;
                case tsEphemeris:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_ephemeris_home);
                    break;
                case tsAssistance:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_assistance_home);
                    break;
                case tsBrowserFolder:
                case tsBrowserFolderF:
                    if (dwIcon == null)
                        dwIcon = mi.getDrawableFromAttrId(R.attr.btn_documents_home);
                    break;
                case tsWeb:

                    if (dwIcon == null) {
                        if (fi.getFavWebInfo().isFolder())
                            dwIcon = mi.getDrawableFromAttrId(R.attr.btn_fav_web_home);
                        else {
                            // A non-folder web shortcut with no stored icon starts a download on
                            // the shared thread pool, passing the URL and the icon path, and shows
                            // a placeholder for now. OnLoadIcon reads the stored icon again when
                            // the download finishes.
                            DownloadIconWeb downloadIconWeb = new DownloadIconWeb(ctx, new OnLoadIcon(fi, listItemsFavorite.get(nbItem)));
                            downloadIconWeb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fi.getData(), fi.getIconPath(mi.getAccountCurrent().getPathFolder()));
                            dwIcon = mi.getDrawableFromId(R.drawable.icon_web_default);
                        }
                    }

                    break;
                case tsApp:
                    // An installed app without a stored icon gets its icon saved to the icon path
                    // and used, or the default app icon if saving returns null. A package that is
                    // no longer installed gets the broken-app icon, unless an icon was already
                    // stored.
                    if (ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), fi.getData())) {

                        if (dwIcon == null) {
                            dwIcon = ManagerPackageInfo.saveIconApp(mi.getContextInterface(), fi.getData(), fi.getIconPath(mi.getAccountCurrent().getPathFolder()));
                            if (dwIcon == null) {
                                dwIcon = mi.getDrawableFromId(R.drawable.icon_app_default);
                            }
                        }
                    }else{
                        if (dwIcon == null) {
                            dwIcon = mi.getDrawableFromId(R.drawable.icon_app_broken);
                        }
                    }
                    break;
                case tsCommSkype:
                    if (dwIcon == null) {
                        dwIcon = mi.getDrawableFromAttrId(R.attr.contact_img_defaut);
                    }
                    break;
                case tsCommPhone:
                    // A call shortcut first tries the picture of the matching contact, looked up
                    // by phone number among the account's contacts. Without one, a shortcut tied
                    // to a calling app falls back to the default contact image, and a plain number
                    // to the phone icon.
                    if (dwIcon == null) {

                        StructContactCall scc = new StructContactCall(mi.getActivityMain());
                        scc.loadData(fi.getData());
                        StructContact sContact = null;
                        if (scc.getPhone() != null) {
                            sContact = new StructContact(mi.getActivityMain());
                            sContact.setPhone(scc.getPhone());
                            sContact = mi.getAccountCurrent().getContactExist(sContact);

                            if (sContact != null) {
                                dwIcon = sContact.getDrawble(ManageDisk.getPathFile(mi.getContextInterface(), null, "Destinataire/", ManageDisk.TFolder.tfDefault));
                            }
                        }

                        if (dwIcon == null && scc.getPackage_name() != null)
                            dwIcon = mi.getDrawableFromAttrId(R.attr.contact_img_defaut);

                        if (dwIcon == null) {
                            dwIcon = mi.getDrawableFromAttrId(R.attr.btn_call_phone_default);
                        }
                    }
                    break;

            }
            if (dwIcon == null) {
                dwIcon = mi.getDrawableFromId(R.drawable.icon_app_default);
            }
            listItemsFavorite.get(nbItem).setIcon(dwIcon);
        }catch (Exception ex){
            GestionLog.logError("error loadInfoFav : " + ex.getMessage() );
            dwIcon = mi.getDrawableFromId(R.drawable.icon_app_default);
            listItemsFavorite.get(nbItem).setIcon(dwIcon);
        }

    }
    /**
     * Fills slots from the list starting at indexFirstShow, up to nbItemsMax shortcuts. It then
     * hides the remaining slots and clears their tags, and sizes the rows. It requires
     * indexLastShow == indexFirstShow - 1 on entry, otherwise shortcuts land in the wrong slots.
     * Returns how many shortcuts were bound.
     */
    private int refreshPageCurrent(List<StructShortcut> listShortcuts){
        int nbItemsShowTemp = 0;
        for (StructShortcut fi : listShortcuts.subList(indexFirstShow, Math.min(indexFirstShow+nbItemsMax, listShortcuts.size()))){
            indexLastShow++;
            loadInfoFav(fi, indexLastShow-indexFirstShow );
            nbItemsShowTemp++;
            // Stops once the last slot is filled; the subList bound already limits the loop to
            // nbItemsMax items.
            if (indexLastShow-indexFirstShow == (nbItemsMax - 1))
                break;
        }
        // For example, 5 shortcuts fill slots 0–4, so setInvisibleItems(5) hides slots 5–11 and
        // clears their tags.
        if (indexLastShow  - indexFirstShow + 1 < nbItemsMax)
            setInvisibleItems(indexLastShow  - indexFirstShow + 1 );
        // Partial page: at most nbItemsMax - nbItemsMaxInLine items, so 9 in normal mode or 8 in
        // large mode. The row count is a ceiling division, raised to MIN_LINE. At 3 per row: 5
        // items give (5-2)/3 + 1 = 2 rows, 7 give (7-1)/3 + 1 = 3, and 2 give 1, raised to 2.
        if (nbItemsShowTemp <= (nbItemsMax - nbItemsMaxInLine )) {
            int nbLine = (nbItemsShowTemp - (nbItemsShowTemp % nbItemsMaxInLine)) / nbItemsMaxInLine + ((nbItemsShowTemp % nbItemsMaxInLine) == 0 ? 0 : 1);
            nbLine = Math.max(nbLine, MIN_LINE);
            if (nbLineShow != nbLine) {
                nbLineShow = nbLine;
                // In action mode, exactly MIN_LINE rows use the larger top padding and more rows
                // use the normal one; outside action mode a separate no-action padding applies.
                int margeTop = isModeAction() ? mi.getDimensionFromId((nbLine == MIN_LINE) ? R.dimen.layout_padding_btn_accueil_shortcut_big : R.dimen.layout_padding_btn_accueil_shortcut)
                        : mi.getDimensionFromId( R.dimen.layout_padding_btn_accueil_shortcut_big_noaction);
                int marge = mi.getDimensionFromId(R.dimen.marge_icon_shortcut);
                for (ItemFavorite btn : listItemsFavorite) {
                    btn.setTopBottomMarginItem((isModeAction() ? ctx.getResources().getDimensionPixelSize(R.dimen.marge_btn_accueil) : 0) + margeTop, margeTop);
                    btn.setMarginsUnseen(mi.getDimensionFromId(R.dimen.marge_unseen), mi.getDimensionFromId(R.dimen.marge_unseen_top) + margeTop, 0, 0);
                    btn.setMarginsText(0, 0, 0, ctx.getResources().getDimensionPixelSize(R.dimen.marge_bottom_txt_shortcut));
                    btn.setMarginsIcon(marge, marge, marge, marge);
                }
                // Rows below MIN_LINE are not touched. Rows from MIN_LINE to nbLineShow - 1 are
                // shown and all later rows are hidden. With 3 rows needed out of 4, row 2 is shown
                // and row 3 is gone.
                for (int i = MIN_LINE; i < nbLineShow; i++) {
                    llContentItems.getChildAt(i).setVisibility(View.VISIBLE);
                }
                for (int i = nbLineShow; i < llContentItems.getChildCount(); i++) {
                    llContentItems.getChildAt(i).setVisibility(View.GONE);
                }
            }

        }else if (nbLineShow != (nbItemsMax/nbItemsMaxInLine)){
            nbLineShow = nbItemsMax/nbItemsMaxInLine;
            int margeTop = isModeAction() ? mi.getDimensionFromId(R.dimen.layout_padding_btn_accueil_shortcut) : 0;
            int marge = mi.getDimensionFromId(R.dimen.marge_icon_shortcut)/2;
            for (ItemFavorite btn: listItemsFavorite) {
                btn.setTopBottomMarginItem((isModeAction()?ctx.getResources().getDimensionPixelSize(R.dimen.marge_btn_accueil):0) + margeTop,margeTop);
                btn.setMarginsUnseen(mi.getDimensionFromId(R.dimen.marge_unseen),mi.getDimensionFromId( R.dimen.marge_unseen_top)+margeTop,0,0);
                btn.setMarginsText(0,0,0,0);
                btn.setMarginsIcon(marge, marge, marge, marge);
            }
            // Every row from index 2 onward is shown again, undoing any rows a partial page had
            // hidden.
            for (int i = 2; i < llContentItems.getChildCount(); i++) {
                llContentItems.getChildAt(i).setVisibility(View.VISIBLE);
            }
        }
        return nbItemsShowTemp;
    }
    private boolean isModeAction(){
        return typeTouch == TTouchShortcut.ttsAction;
    }
    /**
     * Redraws the current page so the tile equal to sf gets the selected background. The window
     * start is kept; only indexLastShow is reset, as refreshPageCurrent requires.
     */
    public void setSelected(StructShortcut sf){
        sSelected = sf;
        indexLastShow = -1;
        List<StructShortcut> listShortcuts = new ArrayList<>(gdShortcut.getListShortcut());
        nbItemsShow = refreshPageCurrent(listShortcuts);
    }
    /**
     * Hides slots from nbItems to the end and clears their tags. canMoveRight relies on those
     * cleared tags, and onTouch ignores a press on an untagged slot.
     */
    private void setInvisibleItems(int nbItems){
        for (int i = nbItems ; i < nbItemsMax ;i++){
            listItemsFavorite.get(i).setVisible(false);
            listItemsFavorite.get(i).setTag(R.integer.TAG_SHORTCUT,null);
        }
    }
    /**
     * True when slot 0 holds a shortcut that differs from ssCurrent, meaning ssCurrent is not the
     * first one shown. A null input gives false, and so does an exception, which is logged.
     */
    public boolean canMoveLeft(StructShortcut ssCurrent) {
        boolean canMoveLeft = false;
        try {
            if (ssCurrent != null) {
                StructShortcut ssFirst = (StructShortcut) listItemsFavorite.get(0).getTag(R.integer.TAG_SHORTCUT);
                canMoveLeft = ssFirst != null && !ssFirst.equals(ssCurrent);
            }
        } catch (Exception ex) {
            GestionLog.logError("GestionShortcut.canMoveLeft : " + ex.getMessage());
        }
        return canMoveLeft;
    }
    /**
     * Walks back from the last slot to the last tagged one, because setInvisibleItems clears the
     * tags of empty slots. For example, with 5 shortcuts it stops at slot 4 and compares that
     * shortcut with ssCurrent. If no slot is tagged, i reaches 0 with a null tag and the result is
     * false.
     */
    public boolean canMoveRight(StructShortcut ssCurrent) {
        boolean canMoveRight = false;
        try {
            if (ssCurrent != null) {
                int i = listItemsFavorite.size() - 1;
                StructShortcut ssLast = (StructShortcut) listItemsFavorite.get(i).getTag(R.integer.TAG_SHORTCUT);
                while ((ssLast == null) && (i > 0)) {
                    i--;
                    ssLast = (StructShortcut) listItemsFavorite.get(i).getTag(R.integer.TAG_SHORTCUT);
                }
                canMoveRight = ssLast != null && !ssLast.equals(ssCurrent);
            }
        } catch (Exception ex) {
            GestionLog.logError("GestionShortcut.canMoveRight : " + ex.getMessage());
        }
        return canMoveRight;
    }
    public void setOnActionShortcut(OnActionShortcut onActionShortcut) {
        this.onActionShortcut = onActionShortcut;
    }
    
    /**
     * Shared touch listener for every slot. Its Handler uses the looper of the thread that created
     * the listener and runs the install poller.
     */
    private class OnBtnShortcutTouch implements View.OnTouchListener{
        private Handler handler = new Handler();
        /**
         * Last pressed shortcut. The touchBtn helpers and the dialog callbacks ActionInstall,
         * ActionNoInstall and ActionRemoveShortcut all read this field, so a dialog acts on the
         * most recently pressed shortcut.
         */
        private StructShortcut shortcut;
    	@Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            try {
                boolean isOk = true;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    mi.setCanClick(true);
                    Object oShortcut = v.getTag(R.integer.TAG_SHORTCUT);
                    if (oShortcut != null && oShortcut instanceof StructShortcut) {
                        shortcut = (StructShortcut) oShortcut;

                        switch (typeTouch) {
                            case ttsAction:
                                // A press goes through when the tile is unlocked, or when debrid
                                // was set by a validated replay. debrid is cleared at once, so it
                                // covers a single press. A soon-locked tile is treated like a
                                // locked one and goes to showMsgNeedLicenceFeatures.
                                StructFavoriWeb.TLockUrl tluUrl = needLock(shortcut);
                                if (debrid || tluUrl == StructFavoriWeb.TLockUrl.tluUnlock) {
                                    debrid = false;
                                    switch (shortcut.getTypeShortcut()) {
                                        case tsBrowserFolderF:
                                            touchBtnTsBrowserFolderF(shortcut);
                                            break;
                                        case tsBrowserFolder:
                                            touchBtnTsBrowserFolder(shortcut);

                                            break;
                                        case tsContactsF:
                                            touchBtnContactsF();
                                            break;
                                        case tsGaleryF:
                                            isOk = touchBtnTsGaleryF(shortcut);
                                            break;
                                        case tsMessageF:
                                            // With null the mail helper opens the mailbox; with
                                            // the shortcut it opens a new message to the
                                            // recipients stored in its data.
                                            isOk = touchBtnTsMessageF(null);
                                            break;
                                        case tsMessageWriteF:
                                            isOk = touchBtnTsMessageF(shortcut);
                                            break;
                                        case tsGamesF:
                                            // The games, web and agenda modules may be absent. In
                                            // that case a module check starts, a wait message
                                            // shows, and the press counts as failed, so the
                                            // callback is skipped.
                                            if (!mi.getFacilotab().canAccessGames()) {
                                                isOk = false;
                                                controlInstallFeatures();
                                            } else {
                                                touchBtnTsGamesF();
                                            }
                                            break;
                                        case tsInformationF:
                                            touchBtnInformationF();
                                            break;
                                        case tsInformation:
                                            touchBtnInformation(shortcut);
                                            break;
                                        case tsAppsF:
                                            touchBtnTsAppsF();
                                            break;
                                        case tsWebF:
                                            if (!mi.getFacilotab().canAccessWeb()) {
                                                controlInstallFeatures();
                                                isOk = false;
                                            } else touchBtnTsWebF();
                                            break;
                                        case tsAgendaF:
                                            if (!mi.getFacilotab().canAccessAgenda()) {
                                                controlInstallFeatures();
                                                isOk = false;
                                            } else
                                                touchBtnTsAgendaF();
                                            break;
                                        case tsEphemeris:
                                            touchBtnTsEphemerisF();
                                            break;
                                        case tsAssistance:
                                            touchBtnTsAssistanceF();
                                            break;
                                        case tsApp:
                                            // An app tile with pending notifications either opens
                                            // the notification summary view, when that setting is
                                            // on, or triggers the first notification's action. If
                                            // no notification can be read, the app is launched.
                                            // Only when launching fails and the package is not
                                            // installed is the install-or-delete dialog offered.
                                            if (mi.getManagerNotification() != null && mi.getManagerNotification().getNbNotifications(shortcut.getData()) > 0) {
                                                if (mi.getAccountCurrent().getParams().getParamsPerso().isShowResumeNotification()) {
                                                    mi.showView(ManagerInterface.TShowView.tsvNotification
                                                            , new InterfaceViews.DatasView(ViewNotification.TDataView.tdvPackageName, shortcut.getData()));
                                                } else {
                                                    List<StructNotification> listNotifications = new ArrayList<>();
                                                    if (mi.getManagerNotification().getListNotifications(listNotifications, shortcut.getData(), 1)) {
                                                        if (listNotifications.size() > 0) {
                                                            StructNotification sNotification = listNotifications.get(0);
                                                            mi.getManagerNotification().sendNotificationAction(sNotification.getPackageName(), sNotification.getKeyNotification());
                                                        } else if (!ManagerPackageInfo.launchPackageName(shortcut.getData(), mi.getContextInterface(), mi.getManagerAnalytics())
                                                                && !ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), shortcut.getData())) {
                                                            isOk = false;
                                                            prepareMsgAppLaunchUninstalled();
                                                        }
                                                    } else if (!ManagerPackageInfo.launchPackageName(shortcut.getData(), mi.getContextInterface(), mi.getManagerAnalytics())
                                                            && !ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), shortcut.getData())) {
                                                        isOk = false;
                                                        prepareMsgAppLaunchUninstalled();
                                                    }
                                                }
                                            } else {
                                                if (!ManagerPackageInfo.launchPackageName(shortcut.getData(), mi.getContextInterface(), mi.getManagerAnalytics())
                                                        && !ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), shortcut.getData())) {
                                                    isOk = false;
                                                    prepareMsgAppLaunchUninstalled();
                                                }
                                            }
                                            break;
                                        case tsWeb:
                                            StructFavoriWeb sfw = shortcut.getFavWebInfo();
                                            // The fixed-browser path (isOpenChrome) is allowed
                                            // even without web access. A press on a non-folder
                                            // link stores the current time as tsLastClick and
                                            // saves it, so OnLoadInfoRss then counts only items
                                            // newer than this press.
                                            if (mi.getFacilotab().canAccessWeb() || sfw.isOpenChrome()) {
                                                if (sfw.isFolder()) {
                                                    mi.setCanClick(true);
                                                    mi.showView(ManagerInterface.TShowView.tsvBrowserFolders
                                                            , new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvStartFavWeb, sfw));
                                                } else {
                                                    shortcut.setTsLastClick(GestionDate.getTimeToday());
                                                    gdShortcut.updateShortcut(shortcut, false, null);
                                                    String url = sfw.getUrl();


                                                    // For tdpParamsFBase the URL is a format string
                                                    // filled with the account email, device serial,
                                                    // wallpaper type, keyboard type and text size, in
                                                    // that order. Other dynamic types leave the URL
                                                    // unchanged.
                                                    if (StructFavoriWeb.isTypeDinamicParams(sfw.getDynamicParams().toInt())) {
                                                        switch (sfw.getDynamicParams()) {
                                                            case tdpParamsFBase:
                                                                url = mi.getFormatString(url
                                                                        , mi.getAccountCurrent().getEmail()
                                                                        , SystemInfos.getSerial(ctx)
                                                                        , mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran()
                                                                        , mi.getAccountCurrent().getParams().getParamsPerso().getKeyboardComplexe().toInt()
                                                                        , mi.getAccountCurrent().getParams().getParamsPerso().getTextSize()
                                                                );
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // tdpRequest calls the URL as a web service and
                                                    // reports the outcome in a dialog instead of opening
                                                    // a browser. Any other setting opens the URL with
                                                    // either a fixed browser package or the one chosen
                                                    // in the user's settings.
                                                    if (sfw.getOpenApp() == StructFavoriWeb.TAppOpen.tdpRequest) {
                                                        GestionWS.performCallClientValid(new OnWebRequest(sfw), url, null, null);
                                                        isOk = false; // nothing opens: the home screen keeps its tiles
                                                    } else {
                                                        ManagerPackageInfo.launchUrl(url, sfw.isLocked(), sfw.isOpenChrome() ? "com.android.chrome" : mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(), mi.getContextInterface(), mi.getManagerAnalytics());
                                                    }
                                                }
                                            } else {
                                                isOk = false;
                                                controlInstallFeatures();
                                            }
                                            break;
                                        case tsCommSkype:
                                            // A failed video call offers installation only when
                                            // the calling app's package is missing; otherwise the
                                            // press still counts as a success.
                                            if (!mi.getFacilotab().getGestionSkype().startConversationVideo(shortcut.getData())) {
                                                if (!ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), "com.skype.raider")) {
                                                    isOk = false;
                                                    prepareMsgAppLaunchUninstalled();
                                                }
                                            }
                                            break;
                                        case tsCommPhone:
                                            isOk = touchBtnCommPhone(shortcut);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    isOk = false;
                                    showMsgNeedLicenceFeatures(shortcut.getTypeShortcut(), new EventLastAction(this, v, motionEvent));
                                }
                                break;
                            case ttsSelection:
                                // Resets every tile to the unselected background, then highlights
                                // the touched one. A tile is marked selected when its background
                                // view is the touched view.
                                for (ItemFavorite btn : listItemsFavorite) {
                                    btn.getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_params_shortcut_item));
                                    btn.setSelected(v.equals(btn.getItemViewBackground()));
                                }
                                v.setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet));
                                sSelected = shortcut;
                                break;
                            default:
                                break;
                        }

                        if (isOk && onActionShortcut != null)
                            onActionShortcut.OnTouch(shortcut);
                    }
                
                    return true;
                }
            }catch (Exception ex){
                
                GestionLog.logError("GestionShortcut.OnBtnFavTouch : " + ex.getMessage());
            }

            return false;
        }
        private void touchBtnTsGamesF(){
            try{
                // Stores the press time before launching; loadInfoFav counts new games since this
                // time for the badge.
                shortcut.setTsLastClick(GestionDate.getTimeToday());
                gdShortcut.updateShortcut(shortcut,false,null);
                ManagerPackageInfo.launchClass("com.bratator.facilotabgames2.SplashScreen", mi.getContextInterface());
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsGamesF: " + ex.getMessage());
            }
        }
        /**
         * Opens the "new applications" view when there are new applications, otherwise the
         * standard application list.
         */
        private void touchBtnTsAppsF(){
            try{
                mi.setCanClick(true);
                mi.setCanClick(false,"FLAG_CLICK_APP");
                if (mi.getFacilotab().existApplicationsNews()){
                    mi.showView(ManagerInterface.TShowView.tsvApplicationsNews);
                }else{
                    mi.showView(ManagerInterface.TShowView.tsvApplication, new InterfaceViews.DatasView[]{new InterfaceViews.DatasView(ViewApplication.TModeApp.tmaGoogleApp)});
                }
            }catch (Exception ex){
                GestionLog.logError("touchBtnTsAppsF: " + ex.getMessage());
            }
        }
        private void touchBtnTsWebF(){
            try{
                ManagerPackageInfo.launchClass("com.bratator.facilotabweb.SplashScreen", mi.getContextInterface());
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsWebF: " + ex.getMessage());
            }
        }
    	private void touchBtnTsAgendaF(){
    	    try{
    	        // Storing today's click time makes loadInfoFav show a 0 agenda badge for the rest
    	        // of the day.
    	        shortcut.setTsLastClick(GestionDate.getTimeToday());
                gdShortcut.updateShortcut(shortcut,false,null);
                ManagerPackageInfo.launchClass("com.bratator.facilotabagenda.SplashScreen", mi.getContextInterface());
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsAgendaF: " + ex.getMessage());
            }
    	}
        /**
         * Starts the folder browser at the default external folder. The MASK_SHOW_SUBDIRECTORY and
         * MASK_ONLY_SHOW bits of the flag are each tested with & > 0 and passed as two booleans.
         * For example, a flag holding only the subdirectory bit gives true, false.
         */
        private void touchBtnTsBrowserFolderF(StructShortcut ssf){
            try{
                
                mi.showView(ManagerInterface.TShowView.tsvBrowserFolders
                        , new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvStartFolder
                                ,ManageDisk.getFile(mi.getContextInterface(),null,null, ManageDisk.TFolder.tfDefaultExt))
                        , new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowSubDirectory
                                ,(ssf.getFlag()&GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY) > 0)
                        , new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowOnly
                                ,(ssf.getFlag()&GestionBrowerFolders.MASK_ONLY_SHOW) > 0)
                );
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsBrowserFolderF: " + ex.getMessage());
            }
        }
        /**
         * Browses the folder path held in the data, with the same two flag bits. If the folder no
         * longer exists, it shows one of two messages, depending on whether the path is on the SD
         * card.
         */
        private void touchBtnTsBrowserFolder(StructShortcut ssf){
            try{
                String path = ssf.getData();
                File fDir = new File(path);
                if (fDir.exists()){
                    mi.showView(ManagerInterface.TShowView.tsvBrowserFolders
                            , new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvStartFolder,fDir)
                    , new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowSubDirectory
                            ,(ssf.getFlag()&GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY) > 0)
                    , new InterfaceViews.DatasView(ViewBrowserFolders.TDataView.tdvShowOnly
                                    ,(ssf.getFlag()&GestionBrowerFolders.MASK_ONLY_SHOW) > 0));
                }else{

                    Map<Integer, Integer> mTxtBtwBtns = new HashMap<>();
                    mTxtBtwBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
                    if (mi.getFacilotab().isPathOnSdcard(fDir.getPath()))
                        mi.showMessage(null,mi.getStringFromId(R.string.msg_no_folder_exist_no_sdcard),mTxtBtwBtns,null,false,false);
                    else mi.showMessage(null,mi.getStringFromId(R.string.msg_no_folder_exist),mTxtBtwBtns,null,false,false);
                }
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsBrowserFolder: " + ex.getMessage());
            }
        }
        private void touchBtnTsAssistanceF(){
            try{
                mi.setCanClick(true);
                mi.showView(ManagerInterface.TShowView.tsvAssistance, new InterfaceViews.DatasView(ViewAssistance.TStatusAssistance.tsaBase));
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsAssistanceF: " + ex.getMessage());
            }
        }
        private void touchBtnTsEphemerisF(){
            try{
                mi.setCanClick(true);
                mi.showView(ManagerInterface.TShowView.tsvEphemeris);
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsEphemerisF: " + ex.getMessage());
            }
        }
    	private void touchBtnContactsF(){
            try{
                mi.setCanClick(true);
                // The go-to-first flag is set on the contact view before it is shown, so the list
                // opens at its start.
                mi.setDataView(ManagerInterface.TShowView.tsvSelectContact,new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacGoToFirst,true));
                mi.showView(ManagerInterface.TShowView.tsvSelectContact
                        ,new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacSelectedContact, new ArrayList<StructContact>())
                        ,new InterfaceViews.DatasView(ViewSelectContact.TActionContact.tacTypeSelectContact, ViewSelectContact.TSelectContacts.tscShowContact));
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnContactsF: " + ex.getMessage());
            }
        }
    	private void touchBtnInformationF(){
            try{
                mi.setCanClick(true);
                mi.showView(ManagerInterface.TShowView.tsvNewsInfosList,new InterfaceViews.DatasView(ViewNewsListShow.TDatasView.tdvGoToFirst,true));
            }catch (Exception ex){
                GestionLog.logError("touchBtnInformationF: " + ex.getMessage());
            }
    	}
    	/**
    	 * Opens the news list on the category whose id equals the data; a category id of 0 or less
    	 * is passed as null. Non-numeric data, or an id not found in the account's list, does
    	 * nothing.
    	 */
    	private void touchBtnInformation(StructShortcut ss){
            try{
                if (GestionString.tryStrToInt(ss.getData())){
                    int idInfo = Integer.parseInt(ss.getData());
                    StructInfoRss sLoad = null;
                    for(StructInfoRss sf:mi.getAccountCurrent().getListRssInfos(0,false)){
                        if (sf.getId_category() == idInfo){
                            sLoad = sf;
                            break;
                        }
                    }
                    if (sLoad != null) {
                        mi.setCanClick(true);
                        mi.showView(ManagerInterface.TShowView.tsvNewsInfosList,new InterfaceViews.DatasView(ViewNewsListShow.TDatasView.tdvGoToFirst,true),new InterfaceViews.DatasView(ViewNewsListShow.TDatasView.tdvShowSelectThemes,false),new InterfaceViews.DatasView(ViewNewsListShow.TDatasView.tdvCategory,sLoad.getId_category() > 0 ? sLoad : null));
                    }
                }

            }catch (Exception ex){
                GestionLog.logError("touchBtnInformation: " + ex.getMessage());
        	}
		}
		/**
		 * Starts a check of the installable modules and shows a wait message with a single button.
		 */
		private void controlInstallFeatures(){
            mi.getFacilotab().startControlInstallFeatures();
            Map<Integer, Integer> mTxtBtwBtns = new HashMap<>();
            mTxtBtwBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
            mi.showMessage(null,mi.getStringFromId(R.string.msg_wait_module),mTxtBtwBtns,null,false);
        }
        /**
         * For the contact and information types, a successful activation with argument true opens
         * the news-update view and stops there. Every other case opens the purchase view with
         * eventLastAction, which holds the refused press so it can be replayed with debrid set.
         */
        private void showMsgNeedLicenceFeatures(StructShortcut.TShortcut typeShortcut, EventLastAction eventLastAction){
            try{
                switch (typeShortcut){
                    case tsContactsF:
                    case tsInformationF:
                    case tsInformation:
                        if(mi.getFacilotab().getManageLicence().activLicenceActivation(true)){
                            mi.showView(ManagerInterface.TShowView.tsvNewsUpdate
                                    ,new InterfaceViews.DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));

                            return;
                        }
                        break;
                }
                mi.showView(ManagerInterface.TShowView.tsvInAppPurchaseActivation
                        ,new InterfaceViews.DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase
                                ,false,typeShortcut, eventLastAction));
            } catch (Exception e){
                GestionLog.logError("GestionShortcut.showMsgNeedLicenceFeatures : " + e.getMessage());
                e.printStackTrace();
            }
        }
		/**
		 * Yes runs ActionInstall. No runs ActionNoInstall, which then asks whether to delete the
		 * shortcut.
		 */
		private void prepareMsgAppLaunchUninstalled(){

            Map<Integer, Integer> mTxtBtwBtns = new HashMap<>();
            mTxtBtwBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
            mTxtBtwBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

            Map<Integer, GestionMessage.Function> mFunctions = new HashMap<>();
            mFunctions.put(R.string.BTN_POS_RIGHT, new ActionInstall());
            mFunctions.put(R.string.BTN_POS_LEFT, new ActionNoInstall());
            mi.showMessage(null,mi.getStringFromId(R.string.txt_launch_app_uninstalled),mTxtBtwBtns,mFunctions,false,false);
        }
        /**
         * Checks every 500 ms whether the package is installed, posting itself again while it is
         * not. Once it appears, it reloads the application list and redraws the page from
         * indexFirstShow, so the tile's icon and label reflect the installed app.
         */
        private class RControleInstall implements Runnable
        {
            private String packageName;
            public RControleInstall(String packageName){
                this.packageName = packageName;
            }
            @Override
            public void run(){
                if (ManagerPackageInfo.isPackageInstalled(ctx,packageName)) {
                    mi.getFacilotab().loadListApplication();
                    indexLastShow = -1;
                    nbItemsShow = refreshPageCurrent(new ArrayList<>(gdShortcut.getListShortcut()));
                }else{
                    handler.postDelayed(this,500);
                }

            }
        }
    	/**
    	 * The data is decoded by StructContactCall. With a calling-app package, the call goes
    	 * through that app when canTakeCall allows it; otherwise a non-empty plain number is
    	 * dialled. Returns whether a call started, so false (including neither field set) skips
    	 * the callback.
    	 */
    	private boolean touchBtnCommPhone(StructShortcut shortcut_){
            boolean isOk = false;
            try{
                StructContactCall structContactCall = new StructContactCall(mi.getActivityMain());
                structContactCall.loadData(shortcut_.getData());

                if (structContactCall.getPackage_name() != null && !structContactCall.getPackage_name().isEmpty()){

                    StructContact sc = new StructContact(mi.getActivityMain());
                    sc.setPhone(structContactCall.getPhone());
                    if (sc.canTakeCall(structContactCall,true)){
                        isOk = sc.startCall(structContactCall);
                    }else{
                        GestionLog.log("erreur call : " + shortcut_.getData());
                    }
                }else if (structContactCall.getPhone() != null && !structContactCall.getPhone().isEmpty()) {
                    isOk = ManagerPackageInfo.startCallPhone(mi.getActivityMain(), structContactCall.getPhone());
                }
            }catch (Exception ex){
                GestionLog.logError("touchBtnCommPhone : " + ex.getMessage());
            }
            return isOk;
        }
    	/**
    	 * A positive flag means there are new images. The flag is reset to 0 and saved, the
    	 * gallery is set to page 1, and the first image with a UID is opened directly. Otherwise
    	 * the gallery opens in consultation mode. It returns true on every path, even after a
    	 * logged exception.
    	 */
    	private boolean touchBtnTsGaleryF(StructShortcut shortcut_){
            boolean showGalery = true;
            try{
                mi.setCanClick(true);
                if (shortcut_.getFlag() > 0){
                    shortcut_.setFlag(0);
                    gdShortcut.updateShortcut(shortcut_, true,null);
                    mi.setDataView(ManagerInterface.TShowView.tsvGalery, new InterfaceViews.DatasView(ViewGalery.TDataGalery.tdgPageCurrent, 1));
                    int nbPage = 1;
                    StructDataMessage sDataMessage = null;
                    // Pages of 8 images are read from page 1 on until one holds an entry with a
                    // non-empty UID. For example, if every entry on page 1 has an empty UID, page
                    // 2 is read. A null page ends the search, leaving the last entry examined, or
                    // null if none was.
                    while ((sDataMessage == null || sDataMessage.getUID().length() == 0) ) {
                        List<StructDataMessage> lstSM = mi.getAccountCurrent().getListImages(8, nbPage);
                        if (lstSM == null){
                            break;
                        }else{
                            sDataMessage = lstSM.get(0);
                            int cpt = 0;
                            while (sDataMessage.getUID().length() == 0 && ++cpt < lstSM.size()){
                                sDataMessage = lstSM.get(cpt);
                            }
                        }
                        nbPage++;
                    }

                    mi.showView(ManagerInterface.TShowView.tsvShowImage, new InterfaceViews.DatasView(ViewShowImage.TDataShowImage.tdsiInfoImageCurrent, sDataMessage));
                    showGalery = false;
                }
                if (showGalery){
                    mi.showView(ManagerInterface.TShowView.tsvGalery, new InterfaceViews.DatasView(ViewGalery.TDataGalery.tdgInfoGaleryCurrent, ViewGalery.TStatutGalery.tsgConsultation));
                }
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsGaleryF: " + ex.getMessage());
            }
            return true;
        }
    	/**
    	 * Checks in order. With no accounts, it opens the setup in parameters. With account id 0,
    	 * it shows a choice dialog if multi-account is on, or the setup otherwise. A temporary
    	 * mail account gets the need-email message. Only a real account reaches the mailbox or the
    	 * message writer.
    	 */
    	private boolean touchBtnTsMessageF(StructShortcut shortcut_){
            boolean isOk = true;
            try {
                if (mi.getFacilotab().getListAccounts().size() == 0){
                    mi.setCanClick(true);
                    mi.showView(
                            ManagerInterface.TShowView.tsvParameters
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType
                                    , ViewParameters.TIntiParams.tipLanguage, true)
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces,ViewParameters.TAccess.taAll,true)
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack,false,true));
                }else{
                    if (mi.getAccountCurrent().getIdAccount() == 0){
                        if (mi.getAccountCurrent().getParams().isMultiAccount()){
                            Map<Integer, Integer> mTxtBtwBtns = new HashMap<>();
                            mTxtBtwBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_ADD_ACCOUNT);
                            mTxtBtwBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_SELECT_ACCOUNT);
                            Map<Integer, GestionMessage.Function> mFunctions = new HashMap<>();
                            mFunctions.put(R.string.BTN_POS_LEFT, new ActionAddAccount());
                            mFunctions.put(R.string.BTN_POS_RIGHT, new ActionSelectAccount());
                            mi.showMessage(null, mi.getStringFromId(R.string.msg_no_account_selected), mTxtBtwBtns, mFunctions, false, false);
                        }else{
                            mi.setCanClick(true);
                            mi.showView(
                                    ManagerInterface.TShowView.tsvParameters
                                    , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType
                                            , ViewParameters.TIntiParams.tipLanguage, true)
                                    , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll,true)
                                    , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack,false,true));
                        }
                    }else if (mi.getAccountCurrent().isMailTemp()){
                        Map<Integer, Integer> mTxtBtwBtns = new HashMap<>();
                        mTxtBtwBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                        mi.showMessage(null,mi.getStringFromId(R.string.msg_need_email),mTxtBtwBtns,null,false,false);
                    }else {

                        if (shortcut_ == null){
                            // Opens received messages, or unseen ones first when that setting is
                            // on, then forces a mail check.
                            boolean showMsgFirst = mi.getAccountCurrent().getParams().getParamsPerso().isShowFirstUnseen();
                            mi.setCanClick(true);
                            mi.showView(ManagerInterface.TShowView.tsvMailbox
                                    , new InterfaceViews.DatasView(ViewMailbox.TDatasView.tdvShowMailbox, (showMsgFirst ? ViewMailbox.TShowMailBox.tsmbReceivedUnseen : ViewMailbox.TShowMailBox.tsmbReceived))
                                    , new InterfaceViews.DatasView(ViewMailbox.TDatasView.tdvGoToFirst));
                            StructFacilotab.sendCmdForceStartCheck(mi.getContextInterface());
                        }
                        else{
                            List<StructContact> lstSCnt = mi.getAccountCurrent().getListContacts(StructAccount.TContactSelect.tcsMessages);
                            // The data holds addresses separated by ";". Those containing "@" are
                            // emails and the others phone numbers. A recipient equal to a stored
                            // contact is replaced by that contact. For example, "x@y;12345" gives
                            // one email recipient and one phone recipient.
                            String[] atemp = shortcut_.getData().split(";");
                            List<StructContact> lstContact = new ArrayList<>();

                            for (String stemp : atemp) {
                                StructContact stemp2 = new StructContact(mi.getActivityMain());
                                if (stemp.contains("@")) {
                                    stemp2.setEmail(stemp);
                                } else {
                                    stemp2.setPhone(stemp);
                                }
                                if (lstSCnt.contains(stemp2)) {
                                    stemp2 = lstSCnt.get(lstSCnt.indexOf(stemp2));
                                    lstContact.add(stemp2);
                                } else {
                                    lstContact.add(stemp2);
                                }
                            }
                            // Always true when the data has at least one segment, since split
                            // returns at least one element.
                            if (lstContact.size() > 0) {
                                mi.setCanClick(true);
                                mi.showView(
                                        ManagerInterface.TShowView.tsvWriteMessage
                                        , new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmInfoMessageCurrent, ViewWriteMessage.TStatutMessage.tsmContact,true)
                                        , new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmSelectedContacts, lstContact)
                                        , new InterfaceViews.DatasView(ViewWriteMessage.TDataWriteMessage.tdwmDataMessage, new StructMessage(mi.getAccountCurrent().getMailNorm(),mi.getContextInterface())));
                                StructFacilotab.sendCmdForceStartCheck(mi.getContextInterface());
                            }
                        }
                    }
                }
            }catch (Exception ex){
                GestionLog.logError("Error touchBtnTsMessageF: " + ex.getMessage());
            }
            return isOk;
		}
        /**
         * Shows a "label..." dialog at once and dismisses it after 9 s if no result arrives. When
         * a result arrives, the pending dismissal is cancelled, the text changes to success or
         * failure, the dialog is shown again and dismissed after 3 s. The handler is bound to the
         * main looper, so dismissals run on the UI thread.
         */
        private class OnWebRequest implements GestionWS.OnInfoRequest {
            private static final int TIME_MASK_MSG = 9000;
            private static final int TIME_MASK_MSG_END = 3000;
            private Handler handler = new Handler(Looper.getMainLooper());
            private RMaskMsg rMaskMsg = new RMaskMsg();
            private StructFavoriWeb sfw;
            private Dialog msg;

            public OnWebRequest(StructFavoriWeb sfw){
                this.sfw = sfw;
                Map<Integer, Integer> mTxtBtwBtns = new HashMap<>();
                mTxtBtwBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK_THANKS);
                msg = mi.showMessage(null, this.sfw.getLibelle() + "...", mTxtBtwBtns, null, false, false);
                handler.postDelayed(rMaskMsg, TIME_MASK_MSG);
            }
            @Override
            public void onResult(boolean success){
                // Nothing is reported when the dialog could not be created.
                if (sfw != null && msg != null) {
                    handler.removeCallbacks(rMaskMsg);
                    TextView tvText = msg.findViewById(R.id.dialogtext);
                    if (tvText != null) {
                        tvText.setText(sfw.getLibelle() + " : " + mi.getStringFromId(success ? R.string.txt_btn_success : R.string.txt_btn_failed));
                    }
                    msg.show();
                    handler.postDelayed(rMaskMsg, TIME_MASK_MSG_END);
                }
            }
            private class RMaskMsg implements Runnable {
                @Override
                public void run(){
                    if (msg != null && msg.isShowing()) {
                        msg.dismiss();
                    }
                }
            }
        }
        /**
         * Both account actions open the setup in parameters. Add starts at the language step,
         * while select, below, starts at the default step.
         */
        private class ActionAddAccount implements GestionMessage.Function{
            @Override
            public void runFunction(){
                try {
                    mi.showView(ManagerInterface.TShowView.tsvParameters
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType
                                    , ViewParameters.TIntiParams.tipLanguage, true)
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taAll,true)
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack,false,true));
                }catch (Exception ex){
                    GestionLog.logError("BtnTouchMessage.ActionAddAccount.runFunction : " + ex.getMessage());
                }
            }
        }
        private class ActionSelectAccount implements GestionMessage.Function{
            @Override
            public void runFunction(){
                try {
                    mi.showView(ManagerInterface.TShowView.tsvParameters
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipInitType
                                    , ViewParameters.TIntiParams.tipDefault,true)
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipAcces,ViewParameters.TAccess.taAll,true)
                            , new InterfaceViews.DatasView(ViewParameters.TInfoParams.tipShowBtnBack,false,true));
                }catch (Exception ex){
                    GestionLog.logError("BtnTouchMessage.ActionSelectAccount.runFunction : " + ex.getMessage());
                }
            }
        }
        /**
         * For an app: if the package is in the application catalogue, the install poller starts
         * first and then the install is launched. Otherwise an APK is installed from a download
         * address built from the package name. A call shortcut opens the store page of the app it
         * uses, or does nothing when there is no package name.
         */
        private class ActionInstall implements GestionMessage.Function{
            @Override
            public void runFunction(){
                switch (shortcut.getTypeShortcut()){
                    case tsApp:
                        StructApplication sApp = new StructApplication();
                        sApp.setPackageName(shortcut.getData());
                        if(mi.getFacilotab().getListApplications(true).contains(sApp)){
                            handler.postDelayed(new RControleInstall(shortcut.getData()),500);
                            mi.getFacilotab().launchInstallPackageName(shortcut.getData());
                        }
                        else{
                            sApp.setUrlApk("https://downloads.example/pub/apps/Docs/packages/" + sApp.getPackageName());
                            mi.getFacilotab().launchInstallApkFile(sApp);
                        }
                        break;
                    case tsCommSkype:
                        sApp = new StructApplication();
                        sApp.setPackageName("com.skype.raider");
                        // Opens the store page of the video-call app's package.
                        ManagerPackageInfo.openMarketApps("com.skype.raider", mi.getContextInterface(), mi.getFacilotab().getManagerAnalytics());
                        break;
                    case tsCommPhone:
                        StructContactCall scc = new StructContactCall(mi.getActivityMain());
                        scc.loadData(shortcut.getData());
                        if (scc.getPackage_name() != null)
                            ManagerPackageInfo.openMarketApps(scc.getPackage_name(),mi.getContextInterface(),mi.getFacilotab().getManagerAnalytics());
                        break;
                }
            }
        }
        /**
         * Declining installation leads to the question of whether to remove the shortcut.
         */
        private class ActionNoInstall implements GestionMessage.Function {
            @Override
            public void runFunction(){
                prepareMsgDeleteShortcut();
            }
        }
        /**
         * Deletes the last pressed shortcut and saves the change. For an app it re-initialises the
         * account's media filter, then refreshes the current view so the grid drops the tile.
         */
        private class ActionRemoveShortcut implements GestionMessage.Function{
            @Override
            public void runFunction(){
                gdShortcut.deleteShortcut(shortcut, true,null);
                if (shortcut.getTypeShortcut() == StructShortcut.TShortcut.tsApp){
                    mi.getAccountCurrent().initFiltreMedia(mi.getFacilotab());
                }
                mi.refreshViewCurrent(true);
            }
        }
        private void prepareMsgDeleteShortcut(){
            Map<Integer, Integer> mTxtBtwBtns = new HashMap<>();
            mTxtBtwBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
            mTxtBtwBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

            Map<Integer, GestionMessage.Function> mFunctions = new HashMap<>();
            mFunctions.put(R.string.BTN_POS_RIGHT, new ActionRemoveShortcut());
            // Only Yes has an action; No just closes the message.
            mi.showMessage(null,mi.getStringFromId(R.string.txt_delete_shortcut),mTxtBtwBtns,mFunctions,false,false);
        }
    }
    /**
     * Holds the slot itself, not its index. When the download ends it reads the stored icon again
     * and keeps the placeholder if there is still none.
     */
    private class OnLoadIcon implements DownloadIconWeb.OnActionLoadIcon
    {
        StructShortcut ss;
        ItemFavorite btn;
        public OnLoadIcon(StructShortcut ss, ItemFavorite btn){
            this.ss = ss;
            this.btn = btn;
        }
        @Override
        public void IconLoaded()
        {
            Drawable dwIcon = ss.getIcon(mi, mi.getAccountCurrent().getPathFolder());
            if (dwIcon != null) {
                btn.setIcon(dwIcon);
            }
        }
    }
    private class OnLoadInfoRss implements ThreadGetInfoRss.OnActionLoadInfoRss{
        StructShortcut ss;
        ItemFavorite btn;
        public OnLoadInfoRss(StructShortcut ss, ItemFavorite btn){
            this.ss = ss;
            this.btn = btn;
        }
        /**
         * Counts feed items published after the shortcut's last click; a null feed or an empty one
         * gives 0. For example, with a last click at T and items at T-1, T+1 and T+2, the badge is
         * 2. Items without a date are not counted.
         */
        @Override
        public void InfoRssLoaded(StructInfoRss structInfoRss){
            int nbItems = 0;
            if (structInfoRss != null){
                List<StructInfoItemRss> lstInfoRss = structInfoRss.getListItems();
                if (lstInfoRss.size() > 0){
                    long tsVisit = ss.getTsLastClick();
                    for (StructInfoItemRss info : lstInfoRss){
                        if (info.getPubDate() != null && info.getPubDate().getTime() > tsVisit)
                            nbItems++;
                    }
                }
            }
            btn.setInfoUnseen(nbItems);
        }
    }
    /**
     * When a feed load reports unseen items, it recomputes the account's total without a callback
     * and writes it to the captured slot; otherwise the badge is left as it is.
     */
    private class OnLoadNewsRss implements StructInfoRss.OnEventRss
    {
        private ItemFavorite btn;
        public OnLoadNewsRss(ItemFavorite btn){
            super();
            this.btn = btn;
        }

        @Override
        public void OnLoad(StructInfoRss informationRss)
        {
            if (informationRss.getUnseen(null) > 0)
                btn.setInfoUnseen(mi.getAccountCurrent().getNbUnseenRssInfos(null,null,true));

        }
    }
    /**
     * Returns 12 (MAX_ITEMS_PAGE) whatever the argument.
     */
    public static int getNbMaxItems(boolean override){
        return GestionShortcut.MAX_ITEMS_PAGE;
    }
    /**
     * Holds a press that the licence check refused. When the licence step is validated, it sets
     * debrid and replays onTouch with the same view and event, so the tile's action runs once
     * despite the lock.
     */
    private class EventLastAction implements GestionShortcut.OnEventValidLastAction {
        private final View view;
        private final MotionEvent motionEvent;
        private final OnBtnShortcutTouch onBtnShortcutTouch;
        public EventLastAction(OnBtnShortcutTouch onBtnShortcutTouch,View view, MotionEvent motionEvent){
            this.onBtnShortcutTouch = onBtnShortcutTouch;
            this.view = view;
            this.motionEvent = motionEvent;
        }
        @Override
        public void OnEventValidLastAction() {
            debrid = true;
            onBtnShortcutTouch.onTouch(view, motionEvent);
        }
    }
    /**
     * Called when the action left pending by a licence dialog may be run again.
     */
    public interface OnEventValidLastAction {
        void OnEventValidLastAction();
    }
}
