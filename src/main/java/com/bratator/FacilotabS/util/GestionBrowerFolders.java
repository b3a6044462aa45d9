/*
 * Drives a paged file and folder browser built on a fixed pool of reusable item views, plus a
 * detail pane for one selected file. The constructor binds the widgets inside the supplied layout
 * and builds the pool. showContentFolder sets the base folder, and loadFolder lists the current
 * folder through FileManager, filtered by the shared exclusion list. refreshPageCurrent then fills
 * slots starting at indexFirstShow and hides the unused ones. Touching an item opens a folder,
 * goes up, toggles selection or shows details, depending on typeTouch; images load asynchronously
 * into a pannable, zoomable viewer. State is shared through folderBase, folderCurrent,
 * listFilesCurrent, fileSelected and the two page indexes.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.ViewerImage;
import com.bratator.utils.ViewerImage.MoveType;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds every view reference for one browser screen, and all lookups happen once in the
 * constructor, so each inflated layout needs its own instance.
 */
public class GestionBrowerFolders {

    // Flags
    private static final String FLAG_CLIC_PREVIOUS_FILE = "FLAG_CLIC_PREVIOUS_FILE";
    private static final String FLAG_CLIC_NEXT_FILE = "FLAG_CLIC_NEXT_FILE";

    // Constantes paramètres
    public static final String PARAM_MINIATURE = "active_miniature_";

    // Booléens
    public static final boolean MODE_MINIATURE = true;

    // Composants interface
    private LinearLayout llContentItems = null;
    /**
     * The two panes that loadFolder, showDetailsFile and showInfoMsg swap between:
     * ll_gestion_folder holds the item grid and ll_details the single-file view. Each of those
     * methods makes at most one of them visible.
     */
    private LinearLayout ll_gestion_folder = null;
    private LinearLayout ll_details = null;
    private RelativeLayout btn_lecture = null;
    private LinearLayout ll_actions_file = null;
    private LinearLayout ll_infos_folders = null;
    private LinearLayout ll_folders = null;
    private LinearLayout ll_top_action = null;
    private LinearLayout ll_tops = null;
    private LinearLayout ll_content_arbre = null;
    private LinearLayout ll_open_file_details = null;
    private LinearLayout ll_up_action_file = null;

    private RelativeLayout rl_photo = null;
    private RelativeLayout rl_accueil_picture = null;
    private RelativeLayout rl_infos = null;

    private ImageButton btn_next = null;
    private ImageButton btn_previous = null;

    private ImageButton ib_left = null;
    private ImageButton ib_up = null;
    private ImageButton ib_right = null;
    private ImageButton ib_down = null;
    private ImageButton ib_photo_zoom_plus = null;
    private ImageButton ib_photo_zoom_moins = null;

    private TextView tv_info_page = null;
    private TextView tv_info_apps = null;
    private TextView tv_infos = null;
    private TextView tv_name_file = null;

    private ImageView iv_icon_file = null;
    private ImageView iv_photo = null;

    private Button btn_open_file = null;
    private Button btn_sended_by_msg = null;
    private Button btn_base = null;
    private Button btn_previous_folder = null;
    private Button btn_folder_current = null;
    private Button btn_delete = null;

    private Button btn_next_file = null;
    private Button btn_previous_file = null;
    private Button btn_watch_all_files = null;

    /**
     * Fixed pool of item views built by prepareItemsFiles. Slot i always shows listFilesCurrent
     * entry indexFirstShow + i, and its touch listener is bound to the slot index i rather than to
     * a file.
     */
    private List<ItemFavorite> listItemsFavorite = null;

    // Variables de paramètrage et calcul taille des items
    private int nbItemsMax = 9; // Nombre max d'items pour la page
    /**
     * These are defaults only: prepareItemsLimite overwrites both from integer resources before
     * any item is built, so grid size changes belong in those resources.
     */
    private int nbItemsMaxInLine = 3; // Nombre max d'items par lignes

    /**
     * Page window over listFilesCurrent: indexFirstShow is the first entry shown and indexLastShow
     * the last one filled so far. Before a page is drawn, indexLastShow must equal indexFirstShow
     * - 1, and refreshPageCurrent increments it once per filled slot.
     */
    private int indexFirstShow = 0;
    private int indexLastShow = 0;
    /**
     * Number of slots filled on the current page, as returned by refreshPageCurrent; it is zero
     * while a folder is being loaded.
     */
    private int nbItemsShow = 0;

    /**
     * Label size passed to TextView.setTextSize, hence in sp; prepareItemsLimite chooses it from
     * the normal or big resource.
     */
    private int sizeText = 24;
    private float coefSizeText = 1.0f;

    // Paramètres limitations
    private TTouchFiles typeTouch = TTouchFiles.ttsNull;

    // Valeurs par défaut
    private FileManager fileSelected = null;
    /**
     * folderBase is the root set by the public showContentFolder and is the only folder still
     * listed when empty. folderCurrent is the folder being listed; it is null until the first load
     * and is cleared when a new base is set.
     */
    private FileManager folderBase = null;
    private FileManager folderCurrent = null;
    /**
     * Sorted, filtered entries of folderCurrent, replaced by each successful loadFolder. Paging,
     * previous/next file navigation and getListFilesSelected all index into this list.
     */
    private List<FileManager> listFilesCurrent = null;

    /**
     * Remembered from the last showContentFolder call, so reloads, going up and mode changes list
     * folders the same way.
     */
    private boolean showSubdirectory = false;

    /**
     * Optional listener. It is told about touched folders and files, about the folder reached by
     * goUpFolder, and about the folder reloaded by reloadCurrentFolder.
     */
    private OnActionFile onActionFile = null;
    /**
     * Thumbnail grid when true, text list when false. It is false at construction, so the
     * constructor always builds the list layout first.
     */
    private boolean showMiniature = false;

    /**
     * When false, a touched file opens directly through openFile instead of the detail pane, and
     * the detail pane's action bar is hidden.
     */
    private boolean showDetails = true;
    /**
     * In folder-selection mode, touching a file does nothing. The flag is also passed to
     * FileManager.getListFiles when listing.
     */
    private boolean isForSelectFolder = false;

    /**
     * viewerImage wraps iv_photo for zoom and panning. loadPhotos is the running detail-image
     * task, kept so that a newer selection can cancel it.
     */
    private ViewerImage viewerImage = null;
    private LoadPhotos loadPhotos = null;

    /**
     * mi serves this screen; mi_main is used only for date-format strings, the tablet locale and
     * the sharing action.
     */
    private ManagerInterface mi;
    private ManagerInterface mi_main;

    /**
     * When true, the next prepareInterfaceDisposition restores the default detail layout, with
     * zoom off and arrows hidden. See that method for how the flag stays false while moving
     * between zoomable images.
     */
    private boolean needResetDetails = true;
    private Context ctx;

    public static int MASK_SHOW_SUBDIRECTORY = 1;
    public static int MASK_ONLY_SHOW = 2;
    public static int NOT_MASK_SHOW_SUBDIRECTORY = 2;
    public static int NOT_MASK_ONLY_SHOW = 1;

    /**
     * Item touch behaviour: ttsAction navigates and opens, ttsSelection toggles FileManager
     * selection, and ttsNull ignores touches but still consumes ACTION_DOWN.
     */
    public enum TTouchFiles {
        ttsNull, ttsAction, ttsSelection
    }

    /**
     * Lets the host react to zoom changes. onZoomMoins(false) is sent when zoom mode is left or
     * the detail view is reset; onZoomMoins(true) is sent after a zoom-out step that stays in zoom
     * mode.
     */
    public interface OnActionZoom {
        void onZoomPlus();
        void onZoomMoins(boolean refreshZoom);
    }

    public interface OnActionFile {
        void OnFileTouch(FileManager file);
    }

    private OnActionZoom onActionZoom = null;

    /**
     * Static so that the static filter methods can read it. It is rebuilt by every constructor, so
     * the paths of the latest instance apply to all of them. Folder entries end in "/" to match
     * the lookup key built by isExcludeFile.
     */
    private static List<String> listFilesExclude = null;

    /**
     * Every view is looked up here inside ll_folders, so the layout must contain all these ids; a
     * missing id used below with a listener or visibility call throws at once. The constructor
     * then builds the pool in list mode, because showMiniature is still false. The exclusion list
     * is built last, before any folder can be listed.
     */
    public GestionBrowerFolders(TTouchFiles typeTouch, LinearLayout ll_folders, ManagerInterface mi, ManagerInterface mi_main, OnActionZoom onActionZoom) {

        /**
         * Initialisation des composants de l'interface écran
         */

        // Variables pour accéder à l'activité en cours
        this.mi = mi;
        this.mi_main = mi_main;
        this.onActionZoom = onActionZoom;
        // Context of this screen's interface, reused for preferences, inflated rows and resources.
        ctx = mi.getContextInterface();
        this.typeTouch = typeTouch;

        this.ll_folders = ll_folders;

        ll_infos_folders = (LinearLayout) ll_folders.findViewById(R.id.ll_infos_folders);
        ll_content_arbre = (LinearLayout) ll_folders.findViewById(R.id.ll_content_arbre);

        llContentItems = (LinearLayout) ll_folders.findViewById(R.id.ll_applications);
        ll_gestion_folder = (LinearLayout) ll_folders.findViewById(R.id.ll_gestion_apps);
        ll_details = (LinearLayout) ll_folders.findViewById(R.id.ll_details);
        ll_top_action = (LinearLayout) ll_folders.findViewById(R.id.ll_top_action);
        ll_tops = (LinearLayout) ll_folders.findViewById(R.id.ll_tops);

        btn_lecture = (RelativeLayout) ll_folders.findViewById(R.id.btn_lecture);
        ll_open_file_details = (LinearLayout) ll_folders.findViewById(R.id.ll_open_file_details);
        ll_up_action_file = (LinearLayout) ll_folders.findViewById(R.id.ll_up_action_file);
        btn_lecture.setVisibility(View.GONE);
        // The play overlay for videos and the open-file button share one handler type, which opens
        // fileSelected.
        btn_lecture.setOnTouchListener(new TouchOpenFile());

        ll_actions_file = (LinearLayout) ll_folders.findViewById(R.id.ll_actions_file);

        rl_photo = (RelativeLayout) ll_folders.findViewById(R.id.rl_photo);
        rl_accueil_picture = (RelativeLayout) ll_folders.findViewById(R.id.rl_accueil_picture);
        rl_infos = (RelativeLayout) ll_folders.findViewById(R.id.rl_infos);

        // The page buttons use the ib_down and ib_up ids, while the image-panning arrows below use
        // the ib_move_* ids; the two sets are separate.
        btn_next = (ImageButton) ll_folders.findViewById(R.id.ib_down);
        btn_next.setOnTouchListener(new OnTouchBtnNext());

        btn_previous = (ImageButton) ll_folders.findViewById(R.id.ib_up);
        btn_previous.setOnTouchListener(new OnTouchBtnPrevious());

        ib_left = (ImageButton) ll_folders.findViewById(R.id.ib_move_left);
        // Each arrow gets its own BtnMove, fixed to one direction.
        ib_left.setOnTouchListener(new BtnMove(ViewerImage.MoveType.mtLeft));

        ib_up = (ImageButton) ll_folders.findViewById(R.id.ib_move_up);
        ib_up.setOnTouchListener(new BtnMove(ViewerImage.MoveType.mtUp));

        ib_right = (ImageButton) ll_folders.findViewById(R.id.ib_move_right);
        ib_right.setOnTouchListener(new BtnMove(ViewerImage.MoveType.mtRight));

        ib_down = (ImageButton) ll_folders.findViewById(R.id.ib_move_down);
        ib_down.setOnTouchListener(new BtnMove(ViewerImage.MoveType.mtDown));

        ib_photo_zoom_plus = (ImageButton) ll_folders.findViewById(R.id.ib_photo_zoom_plus);
        ib_photo_zoom_plus.setOnTouchListener(new BtnTouchZoomPlus());
        ib_photo_zoom_moins = (ImageButton) ll_folders.findViewById(R.id.ib_photo_zoom_moins);
        ib_photo_zoom_moins.setOnTouchListener(new BtnTouchZoomMoins());

        tv_info_page = (TextView) ll_folders.findViewById(R.id.tv_page_application);
        tv_infos = (TextView) ll_folders.findViewById(R.id.tv_infos);

        tv_info_apps = (TextView) ll_folders.findViewById(R.id.tv_infos_apps);
        // Hidden until showInfoMsg puts a message in place of the grid.
        tv_info_apps.setVisibility(View.GONE);

        tv_name_file = (TextView) ll_folders.findViewById(R.id.tv_name_file);
        iv_icon_file = (ImageView) ll_folders.findViewById(R.id.iv_icon_file);

        iv_photo = (ImageView) ll_folders.findViewById(R.id.iv_photo);
        // Dragging on the photo pans it through viewerImage.
        iv_photo.setOnTouchListener(new MoveImage());
        btn_open_file = (Button) ll_folders.findViewById(R.id.btn_open_file);
        btn_open_file.setOnTouchListener(new TouchOpenFile());

        btn_delete = (Button) ll_folders.findViewById(R.id.btn_delete);
        btn_delete.setOnTouchListener(new TouchDeleteFile());

        btn_sended_by_msg = (Button) ll_folders.findViewById(R.id.btn_sended_by_msg);
        btn_sended_by_msg.setOnTouchListener(new TouchSendByMsg());

        btn_base = (Button) ll_folders.findViewById(R.id.btn_base);

        btn_previous_folder = (Button) ll_folders.findViewById(R.id.btn_previous);
        btn_folder_current = (Button) ll_folders.findViewById(R.id.btn_folder_current);

        btn_previous_file = (Button) ll_folders.findViewById(R.id.btn_previous_file);
        btn_previous_file.setOnTouchListener(new TouchPreviousFile());
        btn_next_file = (Button) ll_folders.findViewById(R.id.btn_next_file);
        btn_next_file.setOnTouchListener(new TouchNextFile());
        btn_watch_all_files = (Button) ll_folders.findViewById(R.id.btn_watch_all_files);
        btn_watch_all_files.setOnTouchListener(new TouchWatchAllFiles());

        // Prépare la visionneuse d'image et la liste d'items favoris
        viewerImage = new ViewerImage(iv_photo);

        listItemsFavorite = new ArrayList<>();

        // Récupère le coefficient de taille du texte
        TypedValue typed_float_value = new TypedValue();
        // Reads the value as a float through TypedValue, so the resource behind this id must hold
        // a float for getFloat to be meaningful.
        this.mi.getContextInterface().getResources().getValue(R.integer.coef_size_text_shortcut, typed_float_value, true);

        coefSizeText = typed_float_value.getFloat();

        // Prépare la liste des items
        prepareItemsFiles(this.mi.getActivityMain(), showMiniature);

        // Prépare lister des exclusions
        prepareListPathExclude();
    }

    /**
     * Re-applies the localized captions that are set in code. If one lookup fails, such as a
     * missing tv_welcome2, the error is logged and every caption after the failing line keeps its
     * old text.
     */
    public void onChangeLanguage() {

        // Change result
        try {
            TextView tv = (TextView) rl_accueil_picture.findViewById(R.id.tv_welcome2);
            tv.setText(R.string.accueil);

            btn_open_file.setText(R.string.txt_btn_open_file);
            btn_sended_by_msg.setText(R.string.btn_sended_by_message);

            btn_next_file.setText(R.string.btn_file_next);
            btn_previous_file.setText(R.string.btn_file_previous);
            btn_watch_all_files.setText(R.string.btn_watch_all_files);

        } catch (Exception e) {
            GestionLog.logError("Error GestionBrowerFolders.onChangeLanguage : " + e.getMessage());
        }
    }

    public TTouchFiles getTypeTouch() {
        return typeTouch;
    }

    /**
     * New touches use the new mode at once; item backgrounds follow at the next page fill, because
     * loadInfoFile picks them from typeTouch.
     */
    public void setTypeTouch(TTouchFiles typeTouch) {
        this.typeTouch = typeTouch;
    }

    public void setOnActionFile(OnActionFile onActionFile) {
        this.onActionFile = onActionFile;
    }

    /**
     * Prépare la liste des fichiers d'exclusion
     */
    private void prepareListPathExclude() {
        // Liste des chemins à masquer dans l'explorateur
        listFilesExclude = new ArrayList<>();

        // Prend en compte les répertoires exclus
        File folderInter = ManageDisk.getFile(mi.getContextInterface(), null, null, ManageDisk.TFolder.tfDefaultExt);
        // Three roots come from ManageDisk. The paths below are hidden only on an exact match in
        // isExcludeFile: folders with a trailing slash, single files without one.
        File folderIntra = ManageDisk.getFile(mi.getContextInterface(), null, null, ManageDisk.TFolder.tfAlarm);
        File folderStorage = ManageDisk.getFile(mi.getContextInterface(), null, null, ManageDisk.TFolder.tfDocuments);

        // A path that differs in any way, for example in letter case, does not match and is not
        // excluded.
        listFilesExclude.add(folderIntra.getPath() + "/");
        listFilesExclude.add(folderStorage.getPath() + "/facilotab/");
        listFilesExclude.add(folderInter.getPath() + "/multiAccount.txt");

        listFilesExclude.add(folderInter.getPath() + "/log.txt");
        listFilesExclude.add(folderInter.getPath() + "/Android/");
        listFilesExclude.add(folderInter.getPath() + "/.thumbnails/");
        listFilesExclude.add(folderInter.getPath() + "/DCIM/keyboard.txt");
        listFilesExclude.add(folderInter.getPath() + "/DCIM/rotation.txt");
        listFilesExclude.add(folderInter.getPath() + "/DCIM/keyboardActivity.txt");

        listFilesExclude.add(folderInter.getPath() + "/ad_native/");
        listFilesExclude.add(folderInter.getPath() + "/HannspreeOTAupdate/");
        listFilesExclude.add(folderInter.getPath() + "/OTAupdate/");

        listFilesExclude.add(folderInter.getPath() + "/Ringtones/");
        listFilesExclude.add(folderInter.getPath() + "/mtklog/");
    }

    /**
     * Picks grid limits and label size from resources, using the _BIG variants when the interface
     * text exceeds 28 times the size coefficient. For example, a coefficient of 1.0 with text size
     * 30 selects the big values, while text size 28 does not.
     */
    private void prepareItemsLimite(boolean showMiniature) {

        boolean isTextBig = (mi.getSizeText() > mi.getSizeTextCoef() * 28);

        // Prépare les paramètres limites selon le redimensionnement du texte
        if (showMiniature) {
            nbItemsMaxInLine = mi.getIntegerFromId(isTextBig ? R.integer.NB_MAX_ITEM_BROWSER_IN_LINE_BIG : R.integer.NB_MAX_ITEM_BROWSER_IN_LINE);
            nbItemsMax = mi.getIntegerFromId(isTextBig ? R.integer.NB_MAX_ITEM_BROWSER_BIG : R.integer.NB_MAX_ITEM_BROWSER);
        } else {
            nbItemsMaxInLine = mi.getIntegerFromId(isTextBig ? R.integer.NB_MAX_ITEM_LIST_BROWSER_IN_LINE_BIG : R.integer.NB_MAX_ITEM_LIST_BROWSER_IN_LINE);
            nbItemsMax = mi.getIntegerFromId(isTextBig ? R.integer.NB_MAX_ITEM_LIST_BROWSER_BIG : R.integer.NB_MAX_ITEM_LIST_BROWSER);
        }

        sizeText = mi.getIntegerFromId(isTextBig ? R.integer.SIZE_TEXT_ITEM_BROWSER_BIG : R.integer.SIZE_TEXT_ITEM_BROWSER);
    }

    /**
     * Indique quel type d'affichage il faut gérer
     */
    public boolean setShowMiniature(boolean showMiniature) {
        // Returns true only when the mode actually changed and a folder was shown again; calling
        // it with the current mode does no work and returns false.
        boolean result = false;

        // Recharge les miniatures si mode miniatures
        if (this.showMiniature != showMiniature) {

            this.showMiniature = showMiniature;
            // Stored under PARAM_MINIATURE followed by the account's normalized mail, so each
            // account keeps its own value.
            SharedInfosPrefs.setDataBoolean(PARAM_MINIATURE + mi.getAccountCurrent().getMailNorm(), this.showMiniature, ctx);
            // The pool is rebuilt because the orientation, sizes and count of the slots all depend
            // on the mode.
            prepareItemsFiles(mi.getActivityMain(), this.showMiniature);

            if (folderBase != null || folderCurrent != null) {
                // The private overload with false keeps folderBase and lists folderCurrent again,
                // and loadFolder still restarts from the first page.
                result = showContentFolder((folderCurrent != null) ? folderCurrent : folderBase, showSubdirectory, false);
            }
        }

        return result;
    }

    public void setShowOnly(boolean showOnly) {
        showDetails = !showOnly;
    }

    public void setIsForSelectFolder(boolean isForSelectFolder) {
        this.isForSelectFolder = isForSelectFolder;
    }

    /**
     * Prépare les items pour affichage
     */
    private void prepareItemsFiles(final Activity parent, boolean isMiniature) {
        // Variables
        ItemFavorite item;
        // Builds nbItemsMax hidden item views in rows of nbItemsMaxInLine, each row weighted
        // equally. With 9 and 3, new rows start after items 3 and 6, and the check (i + 1) <
        // nbItemsMax prevents an empty fourth row after item 9.
        LinearLayout llCurr;

        // Vide la liste en cours
        listItemsFavorite.clear();

        // Prépare les paramètres de limite selon redimensionnement du texte
        prepareItemsLimite(isMiniature);

        // RAZ des items en cours
        llContentItems.removeAllViewsInLayout();
        // Marks the container as holding file items; loadFolder rebuilds the pool when this tag
        // holds another type.
        llContentItems.setTag(R.integer.TAG_TYPE, R.integer.TAG_FILE);

        // Crée la premiere ligne
        llCurr = new LinearLayout(ctx);
        llCurr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        llContentItems.addView(llCurr);

        // Vertical inset in pixels: it is added to the top margin together with marge_btn_accueil
        // and used alone as the bottom margin of each item's button.
        int heightMax = mi.getDimensionFromId(R.dimen.layout_padding_btn_accueil_shortcut);

        // Crée la liste des items
        for (int i = 0; i < nbItemsMax; i++) {

            // Crée un nouvel item
            item = new ItemFavorite(parent, R.layout.layout_item_browser);

            // Choix du type de bouton selon l'utilisation
            switch (typeTouch) {
                // Selection mode uses grey buttons; action mode and the unset mode use violet.
                case ttsAction:
                    item.getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet));
                    break;
                case ttsSelection:
                    item.getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_grey));
                    break;
                default:
                    item.getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet));
                    break;
            }

            // Recherche composants pour l'item
            listItemsFavorite.add(item);

            View v = item.getItemView();
            ImageView iv = (ImageView) v.findViewById(R.id.iv_icon);
            TextView tv = (TextView) v.findViewById(R.id.tv_libelle);
            tv.setTextSize(sizeText);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout ll = (LinearLayout) v.findViewById(R.id.ll_btn_base);
            // Thumbnails stack the icon over the label, while list mode places them side by side.
            ll.setOrientation((isMiniature ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL));

            RelativeLayout rlContent = (RelativeLayout) v.findViewById(R.id.rl_global);

            llCurr.addView(v);

            // Paramètre le centrage vertical et horizontal
            ll.setGravity((isMiniature ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL));

            // The listener keeps the slot index, not a file, because slots are refilled on every
            // page; the file is read from the touched view's tag at touch time.
            ll.setOnTouchListener(new OnTouchItem(listItemsFavorite.size() - 1));

            LayoutParams params = (LayoutParams) rlContent.getLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            params.weight = 1.0f;

            rlContent.setLayoutParams(params);

            // Configure l'icone pour rester proportionnel
            LayoutParams lpIcon = (LinearLayout.LayoutParams) iv.getLayoutParams();

            // In thumbnail mode the icon fills the item. In list mode it is clamped to 80 pixels
            // square and fitted inside.
            if (isMiniature) {
                lpIcon.width = LayoutParams.MATCH_PARENT;
                lpIcon.height = LayoutParams.MATCH_PARENT;
                lpIcon.weight = 1.0f;
                iv.setAdjustViewBounds(true);
            } else {
                lpIcon.width = LayoutParams.WRAP_CONTENT;
                lpIcon.height = LayoutParams.MATCH_PARENT;
                lpIcon.setMargins(mi.getDimensionFromId(R.dimen.padding_application_bottom), mi.getDimensionFromId(R.dimen.marge_icon_shortcut), mi.getDimensionFromId(R.dimen.marge_icon_shortcut), mi.getDimensionFromId(R.dimen.marge_icon_shortcut));


                iv.setMaxHeight(80);
                iv.setMaxWidth(80);

                iv.setMinimumHeight(80);
                iv.setMinimumWidth(80);

                iv.setAdjustViewBounds(true);
                iv.setScaleType(ScaleType.FIT_CENTER);
            }

            iv.setLayoutParams(lpIcon);

            // Configure le titre
            LinearLayout.LayoutParams lpLib = (LinearLayout.LayoutParams) tv.getLayoutParams();

            lpLib.width = LayoutParams.MATCH_PARENT;
            lpLib.height = LayoutParams.WRAP_CONTENT;

            // Long names lose their middle, so both ends stay visible.
            tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            if (!isMiniature) {
                tv.setGravity(Gravity.START);
                lpLib.weight = 1;
            } else {
                tv.setSingleLine(false);
                // The line count uses the big resource when the user's personal text size exceeds
                // 28. Minimum and maximum lines are equal, so every thumbnail label takes the same
                // height.
                int nbMaxLigne = mi.getIntegerFromId((mi.getAccountCurrent().getParams().getParamsPerso().getTextSize() > 28)?R.integer.NB_LINE_TEXT_MINIATURE_BIG:R.integer.NB_LINE_TEXT_MINIATURE);
                tv.setMaxLines(nbMaxLigne);
                tv.setMinLines(nbMaxLigne);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            tv.setLayoutParams(lpLib);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);

            // Paramètre la mise en page
            RelativeLayout.LayoutParams llBtn = (RelativeLayout.LayoutParams) ll.getLayoutParams();
            llBtn.width = LayoutParams.MATCH_PARENT;
            llBtn.height = LayoutParams.MATCH_PARENT;
            llBtn.setMargins(ctx.getResources().getDimensionPixelSize(R.dimen.layout_padding_btn_accueil_right_left), ctx.getResources().getDimensionPixelSize(R.dimen.marge_btn_accueil) + heightMax, ctx.getResources().getDimensionPixelSize(R.dimen.layout_padding_btn_accueil_right_left), heightMax);

            ll.setLayoutParams(llBtn);
            ll.setPadding(ctx.getResources().getDimensionPixelSize(R.dimen.padding_application), ctx.getResources()
                    .getDimensionPixelSize(R.dimen.padding_application_bottom), ctx.getResources()
                    .getDimensionPixelSize(R.dimen.padding_application), mi.getContextInterface().getResources()
                    .getDimensionPixelSize(R.dimen.padding_application_bottom));

            // Slots start hidden; refreshPageCurrent shows only those it fills.
            item.setVisible(false);

            // Crée la prochaine ligne si besoin
            if (((i + 1) % nbItemsMaxInLine) == 0 && (i + 1) < nbItemsMax) {
                llCurr = new LinearLayout(ctx);
                llCurr.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
                llContentItems.addView(llCurr);
            }
        }
    }

    /**
     * Collects the entries of listFilesCurrent flagged by ttsSelection touches, in list order. It
     * needs a folder to have been loaded, since listFilesCurrent is null before that. Only the
     * current list is scanned, so selections made in a folder that has since been left are not
     * returned.
     */
    public List<FileManager> getListFilesSelected() {
        List<FileManager> listFiles = new ArrayList<>();

        // Crée la liste des items actuellement sélectionnés
        for (FileManager fileInter : listFilesCurrent) {
            if (fileInter.isSelected())
                listFiles.add(fileInter);
        }

        return listFiles;
    }

    /**
     * Entry point for a new root: stores it as folderBase, clears folderCurrent and lists it from
     * the first page. Returns false after logging if anything throws.
     */
    public boolean showContentFolder(FileManager folderBase, boolean showSubdirectory) {
        return showContentFolder(folderBase, showSubdirectory, true);
    }

    /**
     * With changeDirectory false, the folderBase argument is not stored and folderCurrent is
     * listed again. In both cases the item pool is rebuilt first, and loadFolder is told to start
     * from page one.
     */
    private boolean showContentFolder(FileManager folderBase, boolean showSubdirectory, boolean changeDirectory) {
        // Variables
        boolean result = false;

        // Affiche la nouvelle liste des dossiers / fichiers
        try {
            // Prépare le listing des éléments de cette liste
            prepareItemsFiles(mi.getActivityMain(), showMiniature);

            if (changeDirectory) {
                this.folderBase = folderBase;
                this.folderCurrent = null;
            }

            this.showSubdirectory = showSubdirectory;

            loadFolder((changeDirectory) ? this.folderBase : this.folderCurrent, showSubdirectory, true);
            result = true;

        } catch (Exception e) {
            GestionLog.logError("GestionBrowerFolders.showContentFolder : " + e.getMessage());
        }

        return result;
    }

    /**
     * Lists folderCurrent again, keeping the current page while it still exists, then reports
     * folderCurrent to onActionFile. Used after a deletion and by the show-all-files button to
     * leave the detail pane.
     */
    public boolean reloadCurrentFolder() {

        // Variables
        boolean result = false;

        // Affiche la nouvelle liste des dossiers / fichiers
        try {
            loadFolder(this.folderCurrent, showSubdirectory, false);

            if (onActionFile != null && folderCurrent != null)
                onActionFile.OnFileTouch(folderCurrent);

            result = true;

        } catch (Exception e) {
            GestionLog.logError("GestionBrowerFolders.reloadCurrentFolder : " + e.getMessage());
        }

        return result;
    }

    /**
     * Makes folderCurr the current folder and fills the first or the current page. An invalid
     * folder is replaced through FileManager.restoreFile. An empty folder other than folderBase
     * triggers goUpFolder, which calls back into this method, so a chain of empty folders is
     * climbed until a non-empty one or folderBase is reached.
     */
    private void loadFolder(FileManager folderCurr, boolean showSubdirectory, boolean changeDirectory) {

        // Vérifie que l'on ait bien les bons items dans l'arbre
        if (llContentItems.getTag(R.integer.TAG_TYPE) != null && ((Integer) llContentItems.getTag(R.integer.TAG_TYPE)) != R.integer.TAG_FILE)
            prepareItemsFiles(mi.getActivityMain(),showMiniature);

        // Pas d'items pour le dossier courant
        nbItemsShow = 0;

        // Il faut réinitialiser le current
        folderCurrent = folderCurr;

        // Réinitialise le current si invalide
        if (!folderCurrent.isValidFile(mi.getFacilotab()))
            folderCurrent = FileManager.restoreFile(showSubdirectory, folderCurrent, mi.getFacilotab());

        // A null result from restoreFile re-enables clicks and returns to the previous view
        // instead of listing anything.
        if (folderCurrent != null) {

            // Prépare la liste des fichiers du dossier courant
            List<FileManager> listWithSortFiles = folderCurrent.getListFiles(showSubdirectory, isForSelectFolder, listFilesExclude, mi.getFacilotab());

            // Ne rentre pas dans un dossier vide, sauf s'il s'agit du dossier de base
            if (listWithSortFiles.size() <= 0 && !folderCurrent.getPathFile().equals(folderBase.getPathFile())) {
                // Folders are compared with folderBase by path, so the base is listed even when
                // empty, and refreshPageCurrent then shows the no-file message.
                goUpFolder();
            } else {
                // Forces the next disposition pass to restore the default detail layout, because a
                // folder is now displayed.
                needResetDetails = true;
                // A folder is never an image, so this always applies the landscape arrangement
                // with zoom hidden.
                prepareInterfaceDisposition(folderCurrent);

                // A reload with changeDirectory false keeps indexFirstShow if it still lies inside
                // the new list. For example, on page 3 with 9 slots (first index 18), a delete
                // leaving 19 entries keeps page 3, because 18 < 19; a delete leaving 18 entries
                // falls back to page 1.
                if (!changeDirectory && indexFirstShow < listWithSortFiles.size()) {
                    indexLastShow = indexFirstShow - 1;
                } else {
                    indexFirstShow = 0;
                    indexLastShow = -1;
                }

                listFilesCurrent = listWithSortFiles;

                // Affiche l'arborescence
                ll_gestion_folder.setVisibility(View.VISIBLE);
                ll_details.setVisibility(View.GONE);

                nbItemsShow = refreshPageCurrent(listFilesCurrent);
            }
        } else {

            // Retourne au menu principal
            try {
                mi.setCanClick(true);
                mi.backView();
            } catch (Exception e) {
                GestionLog.logError("GestionBrowerFolders.loadFolder backview : " + e.getMessage());
            }
        }
    }

    /**
     * Hides slots from index i to the end of the pool; callers pass the number of slots already
     * filled.
     */
    private void setInvisibleItems(int i) {
        for (int i2 = i; i2 < nbItemsMax; i2++) {
            listItemsFavorite.get(i2).setVisible(false);
        }
    }

    /**
     * Fills slots from indexFirstShow, incrementing indexLastShow once per slot, and returns the
     * number filled. Traced with 9 slots and 20 entries, the pages cover 0-8, 9-17 and 18-19. On
     * the last page indexLastShow ends at 19, so slots from index 2 onward are hidden. Callers
     * must first set indexLastShow to indexFirstShow - 1.
     */
    private int refreshPageCurrent(List<FileManager> listFiles) {
        int result = 0;

        tv_infos.setVisibility(View.GONE);
        // An empty list shows the no-file message instead. With indexLastShow at -1 and
        // indexFirstShow at 0, the hiding step below then hides every slot.
        if (listFiles.size() != 0) {

            // Prépare la liste des fichiers courants
            for (FileManager fileInter : listFiles.subList(indexFirstShow, Math.min(indexFirstShow + nbItemsMax, listFiles.size()))) {
                // Passe à l'index suivant
                indexLastShow++;

                // Affiche le fichier dans l'item correspondant
                loadInfoFile(fileInter, indexLastShow - indexFirstShow);

                result++;

                // Vérifie que l'on ne dépasse pas le nb d'items max
                if (indexLastShow - indexFirstShow == nbItemsMax - 1) {
                    break;
                }
            }
        } else {
            // Affiche le message d'information
            showInfoMsg(mi.getStringFromId(R.string.txt_any_file));
        }

        // Masque les item n'ayant pas d'infos
        if (indexLastShow - indexFirstShow + 1 < nbItemsMax) {
            setInvisibleItems(indexLastShow - indexFirstShow + 1);
        }

        // Prend en compte l'affichage des boutons de navigation
        updateShowBtnNavigation();

        return result;
    }

    /**
     * Shows slot indexMap and renders fileInter in it: background and text colour by mode and
     * type, label, icon, a top margin for folders, and selection state. A null fileInter is drawn
     * as a back button. The slot's tag then receives the parent of folderCurrent, and otherwise
     * the file itself.
     */
    private void loadInfoFile(FileManager fileInter, int indexMap) {
        // Charge les informations du fichier spécifié dans l'item spécifié
        ItemFavorite item = listItemsFavorite.get(indexMap);
        item.setVisible(true);

        // SI l'item que l'on souhaite traiter est null alors c'est une action pour remonter dans l'arborescence
        if (fileInter != null) {

            // Spécifie le fond du bouton selon le type de fichier
            if (typeTouch == TTouchFiles.ttsSelection) {
                // In selection mode, the entry whose path equals fileSelected's path is
                // highlighted and every other entry gets the grey background.
                if (this.fileSelected != null && fileInter.getPathFile().equals(fileSelected.getPathFile()))
                    listItemsFavorite.get(indexMap).getItemViewBackground().setBackground(mi.getDrawableFromId(R.drawable.btn_violet_dalt));
                else
                    listItemsFavorite.get(indexMap).getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_grey));
            } else {
                // In action mode, folders get the folder background and folder text colour; files
                // get violet with a colour state list that switches between pink and normal text.
                if (fileInter.isDirectory()) {
                    listItemsFavorite.get(indexMap).getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_folder));
                    item.setTextColor(mi.getColorFromAttrId(R.attr.color_text_folder_document));
                } else {
                    listItemsFavorite.get(indexMap).getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet));
                    listItemsFavorite.get(indexMap).setTextColor(ManagerInterface.buildColorStateList(mi.getActivityMain(), R.attr.color_txt_btn_pink, R.attr.color_text));
                }
            }

            // Prépare le libellé
            if (showMiniature) {
                // Files use the larger line count when the user's text size exceeds 28; folders
                // always use the normal count.
                int nbMaxLine;
                if(mi.getAccountCurrent().getParams().getParamsPerso().getTextSize() > 28 && !fileInter.isDirectory())
                    nbMaxLine = mi.getIntegerFromId(R.integer.NB_LINE_TEXT_MINIATURE_BIG);
                else
                    nbMaxLine = mi.getIntegerFromId(R.integer.NB_LINE_TEXT_MINIATURE);
                item.setNbLines(nbMaxLine);
            }

            // The label is empty only in thumbnail mode for an image or video file, leaving room
            // for its picture. Otherwise folders use getValidNameShow and files use their name
            // without extension; for example, "holiday.jpg" in list mode shows "holiday".
            String libelle = ((!showMiniature || fileInter.isDirectory() || (!StructDataMessage.isImage(fileInter.getFileName()) && !StructDataMessage.isVideo(fileInter.getFileName())))) ? ((fileInter.isDirectory()) ? getValidNameShow(fileInter) : FilenameUtils.getBaseName(fileInter.getFileName())) : "";

            // Whenever the label is empty, the base name is passed as the second text, so the item
            // still receives the file's name.
            item.setLibelle(libelle, (libelle.length() > 0) ? libelle : FilenameUtils.getBaseName(fileInter.getFileName()), showMiniature);

            loadIconFile(fileInter, indexMap);

            // Folders get a top text margin, taken from a different dimension in each mode; files
            // get none.
            item.setMarginsText(0, (fileInter.isDirectory()) ? ((showMiniature) ? mi.getDimensionFromId(R.dimen.marge_top_folder_min) : mi.getDimensionFromId(R.dimen.marge_top_folder_line)) : 0, 0, 0);
            item.setSelected(fileInter.isSelected());

        } else {
            // Spécifie les propriétés du bouton permettant de remonter dans les listes
            if (typeTouch == TTouchFiles.ttsSelection)
                listItemsFavorite.get(indexMap).getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_grey));
            else
                listItemsFavorite.get(indexMap).getItemViewBackground().setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet));

            item.setLibelle(mi.getStringFromId(R.string.txt_btn_back), showMiniature);
        }

        listItemsFavorite.get(indexMap).setTag(R.integer.TAG_FILE, (fileInter == null) ? folderCurrent.getFileParent() : fileInter);
    }

    /*
     * Retourne un nom conforme pour affiche de répertoires
     */
    private String getValidNameShow(FileManager fileSelected) {

        // Variables
        String result = fileSelected.getFileName();

        // Replaces the raw name only for folders that FileManager reports as the root of an SD
        // card or of USB storage; on failure the raw name is kept.
        try {
            // Récupère un nom intelligent
            if (fileSelected.isDirectory() && fileSelected.isBaseSdCard())
                result = mi.getStringFromId(R.string.txt_folder_base_sdcard);
            else if (fileSelected.isDirectory() && fileSelected.isBaseUsbCard())
                result = mi.getStringFromId(R.string.txt_folder_base_usb);
        } catch (Exception e) {
            GestionLog.logError("error getDefaultDrawbleImgOrVideo : " + e.getMessage());
        }

        return result;
    }

    /*
    * Affiche un message dans la liste des fichiers avec l'interface en cours
    */
    public void showInfoMsg(String msgInfo) {
        // A non-null message replaces both panes with tv_info_apps. Null removes the message and
        // restores the detail pane when a file is selected, otherwise the grid.
        if (msgInfo != null) {
            ll_gestion_folder.setVisibility(View.GONE);
            ll_details.setVisibility(View.GONE);

            tv_info_apps.setVisibility(View.VISIBLE);
            tv_info_apps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
            tv_info_apps.setText(msgInfo);

        } else {
            if (fileSelected != null)
                ll_details.setVisibility(View.VISIBLE);
            else
                ll_gestion_folder.setVisibility(View.VISIBLE);

            tv_info_apps.setVisibility(View.GONE);
        }
    }

    /*
    * Retourne un drawable valide pour l'image ou la vidéo spécifiée dans le file
    */
    private Drawable getDefaultDrawbleImgOrVideo(FileManager fileSelected) {

        // Variables
        Drawable result = null;

        // Image files get the image icon; anything else, videos included, gets the video icon.
        // Returns null if the lookup throws.
        try {
            // Fond pour l'icone
            result = (StructDataMessage.isImage(fileSelected.getFileName())) ? mi.getDrawableFromAttrId(R.attr.icon_img) : mi.getDrawableFromAttrId(R.attr.btn_take_video);
        } catch (Exception e) {
            GestionLog.logError("error getDefaultDrawbleImgOrVideo : " + e.getMessage());
        }

        return result;
    }

    /*
    * Retourne la miniature de l'image ou de la vidéo, ou l'icône par défaut
    */
    private Drawable getDrawbleForImgOrVideo(FileManager fileSelected) {

        // Variables
        Drawable result = null;

        // A thumbnail is requested through StructDataMessage only in thumbnail mode; a null result
        // or an exception falls back to the default icon.
        try {
            if (showMiniature) {
                // Charge le message qui permettra d'obtenir l'image / vidéo miniature
                StructDataMessage message = new StructDataMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface());
                message.setFileName(fileSelected.getPathFile());
                result = message.getDrawble(true);
            }

            if (result == null)
                result = getDefaultDrawbleImgOrVideo(fileSelected);

        } catch (Exception e) {
            GestionLog.logError("error getDrawbleForImgOrVideo : " + e.getMessage());

            // Récupère une image par défaut
            result = getDefaultDrawbleImgOrVideo(fileSelected);
        }

        return result;
    }

    /*
    * Charge les informations de l'icone de chaque dossier / fichier
    */
    @SuppressWarnings("deprecation")
    private void loadIconFile(FileManager fileInter, int iconI) {

        // Each call starts from the light violet background and no icon, so a reused slot never
        // keeps the previous file's picture. Folders get a translucent folder background and no
        // icon. Ordinary files get a translucent default background and a type icon. Images and
        // videos get the default media icon, which LoadThumbnail later replaces in thumbnail mode.
        try {
            // Applique le fond par défaut
            listItemsFavorite.get(iconI).setScaleTypeIcon(ScaleType.FIT_CENTER);
            listItemsFavorite.get(iconI).setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet_light));

            // Vide l'icône par défaut
            Drawable dIcon = null;

            if (fileInter != null) {

                if (fileInter.isDirectory()) {
                    Drawable dBackground = mi.getDrawableFromAttrId(R.attr.btn_folder);

                    // Paramètre la transparence souhaitée
                    dBackground.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
                    listItemsFavorite.get(iconI).setBackground(dBackground);

                } else if (!StructDataMessage.isImage(fileInter.getFileName()) && !StructDataMessage.isVideo(fileInter.getFileName())) {
                    dIcon = mi.getDrawableFromAttrId(R.attr.bg_default);

                    // Paramètre la transparence souhaitée
                    dIcon.setAlpha(mi.getIntegerFromAttrId(R.attr.alpha_global));
                    listItemsFavorite.get(iconI).setBackground(dIcon);

                    dIcon = getIconFile(fileInter);
                } else {
                    // Affiche l'icône image par défaut
                    dIcon = getDefaultDrawbleImgOrVideo(fileInter);

                    if (showMiniature) { // Charge la miniature en arrière plan
                        // Runs on the thread pool, so the thumbnails of one page load in parallel.
                        // The slot index travels with the task so the result can be matched to its
                        // slot.
                        new LoadThumbnail(fileInter, iconI).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            listItemsFavorite.get(iconI).setIcon(dIcon);

        } catch (Exception e) {
            // On any failure the slot shows the application's default icon.
            GestionLog.logError("error loadInfoFav : " + e.getMessage());

            // Utilise l'icône par défaut
            listItemsFavorite.get(iconI).setIcon(ctx.getResources().getDrawable(R.drawable.icon_app_default));
        }
    }

    /*
    * Retourne une icône en fonction du type de fichier spécifié
    */
    private Drawable getIconFile(FileManager fileSelected) {
        // Variables
        Drawable result = null;

        // Checks types in a fixed order: music, PDF, text document, slide, sheet. The first match
        // wins, and anything else gets the unknown icon.
        if (StructDataMessage.isMusic(fileSelected.getFileName())) {
            result = mi.getDrawableFromAttrId(R.attr.icon_music);
        } else if (StructDataMessage.isPDF(fileSelected.getFileName())) {
            result = mi.getDrawableFromAttrId(R.attr.icon_pdf);
        } else if (StructDataMessage.isDocText(fileSelected.getFileName())) {
            result = mi.getDrawableFromAttrId(R.attr.icon_doc);
        } else if (StructDataMessage.isSlide(fileSelected.getFileName())) {
            result = mi.getDrawableFromAttrId(R.attr.icon_slide);
        } else if (StructDataMessage.isSheet(fileSelected.getFileName())) {
            result = mi.getDrawableFromAttrId(R.attr.icon_sheet);
        } else
            result = mi.getDrawableFromAttrId(R.attr.icon_unknown);

        return result;
    }

    /**
     * Met à jour l'affichage des boutons de navigations si nécessaire
     */
    private void updateShowBtnNavigation() {

        // Prend en compte l'affichage du bouton de navigation vers l'avant
        btn_next.setVisibility((indexLastShow + 1 < listFilesCurrent.size()) ? View.VISIBLE : View.INVISIBLE);

        // Prend en compte l'affichage du bouton de navigation vers l'arrière
        btn_previous.setVisibility((indexFirstShow != 0) ? View.VISIBLE : View.INVISIBLE);

        // Met à jour la page en cours
        int nbPages = (listFilesCurrent.size() / nbItemsMax);
        // The page count rounds up, and an empty list still counts as one page. With 9 slots, 20
        // entries give 20 / 9 = 2, plus 1 for the remainder, so 3; 0 entries give 0 plus 1. Hidden
        // navigation buttons use INVISIBLE, so they keep their space.
        if ((listFilesCurrent.size() % nbItemsMax) != 0 || listFilesCurrent.size() == 0)
            nbPages++;

        // Pages are counted in steps of nbItemsMax, so a first index of 18 with 9 slots reads as
        // page 3.
        int currPage = (indexFirstShow / nbItemsMax + 1);

        tv_info_page.setText(mi.getFormatString(ctx.getResources().getString(R.string.info_pages), currPage, nbPages));

        // Paramètre l'affichage
        if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0) {
            tv_info_page.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
        } else {
            tv_info_page.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));
        }
    }

    /*
    * Affiche les fichiers / dossiers suivants selon la liste actuelle
    */
    private void showNext() {
        // Starts the next page right after the last shown entry. indexLastShow already equals the
        // new indexFirstShow - 1, as refreshPageCurrent needs.
        if ((indexLastShow + 1) < listFilesCurrent.size()) {
            indexFirstShow = indexLastShow + 1;
            nbItemsShow = refreshPageCurrent(listFilesCurrent);
        }
    }

    /*
    * Affiche les précédents fichiers / dossiers selon la liste actuelle
    */
    private void showPrevious() {
        // Steps back one page, clamped at 0, and resets indexLastShow before refilling. For
        // example, a first index of 18 goes to 9, and 4 goes to 0.
        if (indexFirstShow > 0) {
            indexFirstShow = Math.max((indexFirstShow - nbItemsMax), 0);
            indexLastShow = indexFirstShow - 1;
            nbItemsShow = refreshPageCurrent(listFilesCurrent);
        }
    }

    /**
     * Remonte d'un niveau dans l'arborescence
     */
    public void goUpFolder() {
        // Blocks further clicks, then loads the parent folder from its first page; at the root of
        // an SD card, folderBase is loaded instead. Clearing fileSelected makes a later
        // showInfoMsg(null) return to the grid. The listener then receives folderCurrent as set by
        // loadFolder, which is higher than the parent when empty folders were climbed; nested
        // calls report it as well.
        mi.setCanClick(false);

        FileManager folderInter = (folderCurrent.isBaseSdCard()) ? folderBase : folderCurrent.getFileParent();

        fileSelected = null;
        loadFolder(folderInter, showSubdirectory, true);

        // Fait appel à l'évènement dossier / fichier touché
        if(onActionFile != null)
            onActionFile.OnFileTouch(folderCurrent);
    }

    /**
     * Permet de visualiser si l'image est au format portrait ou à l'italienne
     */
    private void prepareInterfaceDisposition(FileManager file) {

        // Variables
        boolean isPortrait = false, showZoom = false;

        // Only image files count here; a folder, video or other file keeps the landscape layout
        // with zoom off. For USB images, orientation comes from the thumbnail's intrinsic size
        // (300 by 400 reads as portrait) and zoom stays off. Other images ask StructDataMessage.
        if (!file.isDirectory() && StructDataMessage.isImage(file.getFileName())) {
            showZoom = true;
            // Charge l'image miniature pour visualiser rapidement le format
            if (file.isOnUSB()) {
                Drawable dImage = file.getThumbnail(mi.getContextInterface(), mi.getAccountCurrent().getMailNorm());
                isPortrait = (dImage.getIntrinsicWidth() < dImage.getIntrinsicHeight());
                showZoom = false;
            } else {
                // Charge son message pour saisir ses informations utiles
                StructDataMessage msg = new StructDataMessage(mi.getAccountCurrent().getMailNorm(), ctx);
                msg.setMailBox(file.getFileParent().getPathFile());
                msg.setFileName(file.getFileName());
                isPortrait = msg.isVertical();
            }
        }

        LinearLayout.LayoutParams params;

        // Portrait pictures place the info column beside the content instead of above it.
        ll_folders.setOrientation((isPortrait) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        ll_infos_folders.setOrientation((isPortrait) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        params = (LinearLayout.LayoutParams) ll_tops.getLayoutParams();
        // Portrait uses a fixed-width side column; landscape spans the full width.
        params.width = (isPortrait) ? (mi.getDimensionFromId(R.dimen.width_info_vertical)) : LayoutParams.MATCH_PARENT;
        params.height = (isPortrait) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

        ll_tops.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) ll_infos_folders.getLayoutParams();
        params.width = (isPortrait) ? mi.getDimensionFromId(R.dimen.width_info_vertical) : LayoutParams.MATCH_PARENT;
        params.height = (isPortrait) ? LayoutParams.WRAP_CONTENT : mi.getDimensionFromId(R.dimen.layout_height_info_diaporama);

        ll_infos_folders.setLayoutParams(params);

        params = (LinearLayout.LayoutParams) ll_top_action.getLayoutParams();
        params.width = (isPortrait) ? mi.getDimensionFromId(R.dimen.width_info_vertical) : LayoutParams.MATCH_PARENT;
        params.height = mi.getDimensionFromId(R.dimen.layout_height_info_diaporama);

        // Folder-path buttons get one line in the narrow portrait column and two lines in
        // landscape.
        btn_base.setLines((isPortrait) ? 1 : 2);
        btn_previous_folder.setLines((isPortrait) ? 1 : 2);
        btn_folder_current.setLines((isPortrait) ? 1 : 2);

        ll_top_action.setLayoutParams(params);

        ll_content_arbre.setOrientation((isPortrait) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        ll_content_arbre.setGravity((isPortrait) ? Gravity.TOP : Gravity.CENTER_VERTICAL);
        ll_content_arbre.setPadding((isPortrait) ? 5 : 0, 0, 0, 0);

        rl_infos.setVisibility(View.VISIBLE);

        ib_photo_zoom_plus.setVisibility((showZoom) ? View.VISIBLE : View.INVISIBLE);

        tv_infos.setVisibility(View.VISIBLE);

        // tv_infos moves between containers: into ll_tops with up to 20 lines in portrait, or into
        // ll_top_action at position 1 with 2 lines in landscape. The parent checks skip the move
        // when it already sits in the right place, since addView throws for a view that still has
        // a parent.
        if (isPortrait) {
            ll_up_action_file.setMinimumHeight(mi.getDimensionFromId(R.dimen.min_height_show_all_files));
            if (tv_infos.getParent().equals(ll_top_action)) {
                ll_top_action.removeView(tv_infos);
                ll_tops.addView(tv_infos);
                tv_infos.setMaxLines(20);
            } else if (tv_infos.getParent().equals(rl_infos)) {
                rl_infos.removeView(tv_infos);
                ll_tops.addView(tv_infos);
                tv_infos.setMaxLines(20);
            }
        } else {
            // In landscape, the action strip keeps a minimum height only when zoom has hidden the
            // top area and the file is zoomable.
            ll_up_action_file.setMinimumHeight((ll_tops.getVisibility() != View.VISIBLE && showZoom) ? mi.getDimensionFromId(R.dimen.min_height_show_all_files) : 0);
            if (tv_infos.getParent().equals(ll_tops)) {
                ll_tops.removeView(tv_infos);
                ll_top_action.addView(tv_infos, 1);
                tv_infos.setMaxLines(2);
            } else if (tv_infos.getParent().equals(rl_infos)) {
                rl_infos.removeView(tv_infos);
                ll_top_action.addView(tv_infos, 1);
                tv_infos.setMaxLines(2);
            }
        }

        params = (LinearLayout.LayoutParams) tv_infos.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = (isPortrait) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;

        tv_infos.setLayoutParams(params);

        // The flag stays false only when it was already false and this file is zoomable, so
        // stepping between images in the detail pane keeps zoom and panning. A folder, a non-image
        // or a USB image forces a reset. Example: opening image A finds true from loadFolder,
        // resets and leaves false; moving to image B finds false and zoomable, so nothing is
        // reset.
        needResetDetails = (!needResetDetails && showZoom) ? false : true;

        if (needResetDetails) {
            needResetDetails = false;
            resetInterfaceBaseDetails(showZoom);
        }
    }

    /**
     * Affiche les détails du fichier spécifié
     */
    private void showDetailsFile(FileManager fileSelected) {

        // Sharing is hidden for visitor accounts.
        btn_sended_by_msg.setVisibility((mi.isVisitor()) ? View.GONE : View.VISIBLE);

        // Prépare les dispositions pour l'affichage de l'interface
        prepareInterfaceDisposition(fileSelected);

        ll_gestion_folder.setVisibility(View.GONE);
        ll_details.setVisibility(View.VISIBLE);

        // Initialise le message pour l'affichage du message
        StructDataMessage msg = new StructDataMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface());
        msg.setFileName(fileSelected.getFileName());
        msg.setMailBox(fileSelected.getFileParent().getPathFile());
        msg.setDate(new Date(fileSelected.lastModified()));

        // Arrête la tache de mise à jour de l'image si elle était en cours de lancement
        if (loadPhotos != null) {
            // Cancelling the earlier task lets it skip its remaining publishes, which check
            // isCancelled, so a slow earlier image does not replace the one now selected.
            loadPhotos.cancel(true);
            loadPhotos = null;
        }

        ll_up_action_file.setVisibility(View.VISIBLE);

        // Found through FileManager equality in listFilesCurrent; -1 hides both buttons.
        int indexFileSelected = listFilesCurrent.indexOf(fileSelected);

        // Previous is offered only when the preceding entry is a file, so stepping back never
        // lands on a folder. Next only checks that another entry follows.
        btn_previous_file.setVisibility((indexFileSelected != -1 && ((indexFileSelected - 1) > -1) && !listFilesCurrent.get(indexFileSelected - 1).isDirectory()) ? View.VISIBLE : View.INVISIBLE);
        btn_next_file.setVisibility((indexFileSelected != -1 && ((indexFileSelected + 1) < listFilesCurrent.size())) ? View.VISIBLE : View.INVISIBLE);

        // Affiche les données de la date
        tv_infos.setVisibility(View.VISIBLE);
        tv_infos.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());

        // Delete is hidden at personal level 1 or when FileManager reports that the file cannot be
        // deleted.
        if ((mi.getAccountCurrent().getParams().getParamsPerso().getLevel() == 1) || !fileSelected.canDelete())
            btn_delete.setVisibility(View.GONE);
        else
            btn_delete.setVisibility(View.VISIBLE);

        // Images and videos show the picture pane with a date and time caption and start
        // LoadPhotos; videos also get the play overlay. Other files show their type icon and name
        // instead.
        if (msg.isImage() || msg.isVideo()) {

            ll_open_file_details.setVisibility(View.GONE);
            btn_lecture.setVisibility((msg.isVideo()) ? View.VISIBLE : View.GONE);
            // Date and time are formatted with mi_main's format strings in the tablet locale, and
            // the time part is lowercased.
            tv_infos.setText(mi.getFormatString(mi.getContextInterface().getResources().getString(R.string.txt_titre_image_nonrecu), GestionDate.getDateFormat(msg.getDate().getTime(), mi_main.getStringFromId(R.string.format_date_show),mi_main.getFacilotab().getLanguageManager().getValidLocaleTablet()), GestionDate.getDateFormat(msg.getDate().getTime(), mi.getActivityMain().getString(R.string.format_time_show_default),mi_main.getFacilotab().getLanguageManager().getValidLocaleTablet()).toLowerCase()));

            ll_actions_file.setVisibility((showDetails) ? View.VISIBLE : View.GONE);
            loadPhotos = new LoadPhotos(fileSelected);
            loadPhotos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            btn_delete.setText((msg.isVideo()) ? mi.getContextInterface().getResources().getString(R.string.btn_delete_video) : mi.getContextInterface().getResources().getString(R.string.btn_delete_photo));

        } else {
            // Set after prepareInterfaceDisposition has run, so the next file shown resets the
            // detail layout.
            needResetDetails = true;

            ll_open_file_details.setVisibility(View.VISIBLE);

            iv_icon_file.setImageDrawable(getIconFile(fileSelected));
            tv_name_file.setText(fileSelected.getFileName());
            tv_name_file.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());

            btn_delete.setText(mi.getContextInterface().getResources().getString(R.string.BTN_RETIRER_FICHIER));

            rl_photo.setVisibility(View.GONE);
            tv_infos.setText(mi.getFormatString(mi.getContextInterface().getResources().getString(R.string.txt_titre_file), GestionDate.getDateFormat(msg.getDate().getTime(), mi_main.getStringFromId(R.string.format_date_show),mi_main.getFacilotab().getLanguageManager().getValidLocaleTablet()), GestionDate.getDateFormat(msg.getDate().getTime(), mi.getActivityMain().getString(R.string.format_time_show_default),mi_main.getFacilotab().getLanguageManager().getValidLocaleTablet()).toLowerCase()));
        }
    }

    /**
     * Initialisation de l'interface pouvant être au format vertical
     * Tant que l'on reste dans la fenetre de détail on reste sur l'orientation spécifiée
     */

    private void resetInterfaceBaseDetails(boolean showZoom) {
        // Returns the detail pane to its unzoomed state: the host receives onZoomMoins(false), the
        // top area and photo become visible, the arrows and zoom-out are hidden, and zoom-in
        // appears only for zoomable files.
        if (onActionZoom != null)
            onActionZoom.onZoomMoins(false);

        ll_tops.setVisibility(View.VISIBLE);

        rl_photo.setVisibility(View.VISIBLE);
        rl_accueil_picture.setVisibility(View.GONE);

        ll_actions_file.setVisibility((showDetails) ? View.VISIBLE : View.GONE);

        // Masque les boutons de mouvements d'images
        ib_left.setVisibility(View.INVISIBLE);
        ib_up.setVisibility(View.INVISIBLE);
        ib_right.setVisibility(View.INVISIBLE);
        ib_down.setVisibility(View.INVISIBLE);
        ib_photo_zoom_plus.setVisibility((showZoom) ? View.VISIBLE : View.INVISIBLE);
        ib_photo_zoom_moins.setVisibility(View.INVISIBLE);
    }

    /**
     * Ouvre le fichier selectionné avec les paramètres spécifiées
     *
     * @return toujours false
     */

    private boolean openFile(FileManager fileSelected) {

        // Variables
        boolean result = false;

        // Images go to the detail pane and become fileSelected. Everything else is handed to an
        // external app chosen from the file's message type, after a preference value is stored. A
        // failed launch shows an OK dialog, a successful one replaces the grid with a launch
        // message, and exceptions are logged.
        try {
            // Prépare le message pour accéder aux informations du fichier
            StructDataMessage msgSelected = new StructDataMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface());
            msgSelected.setFileName(fileSelected.getFileName());
            msgSelected.setMailBox(fileSelected.getFileParent().getPathFile());
            msgSelected.setDate(new Date(fileSelected.lastModified()));

            if (msgSelected.isImage()) {
                this.fileSelected = fileSelected;
                showDetailsFile(fileSelected);
            } else {
                // Enregistre le registre de type d'action lié aux facilotabs
                SharedInfosPrefs.setData("type_btn_facilotab", "type_btn_back", mi.getContextInterface());

                // Ouvre le fichier dans une nouvelle appli
                if (!ManagerPackageInfo.openFileWithApp(fileSelected.getPathFile(true), ManagerPackageInfo.getPackageDefault(msgSelected), mi.getContextInterface(), mi.getManagerAnalytics())) {
                    // A single centred OK button with no callback attached.
                    HashMap<Integer, Integer> mapBtns = new HashMap<>();
                    mapBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);

                    // Affiche un message d'information
                    mi.showMessage(null, mi.getStringFromId(R.string.msg_any_app_launch), mapBtns, null, false, false);
                } else {
                    showInfoMsg(mi.getStringFromId(R.string.msg_launch_app));
                }
            }

        } catch (Exception e) {
            GestionLog.logError("GestionBrowerFolders.openFile : " + e.getMessage());
        }

        return result;
    }

    /**
     * Accepts non-excluded entries, files only when showFiles is set, and folders only when
     * listing them with a nested filter finds at least one accepted entry. A folder holding only
     * excluded or hidden entries is therefore rejected.
     */
    public static class FilterExcludeDirectoryEmpty implements FileFilter {

        private boolean validGlobalFilter = false;
        private boolean showFiles = true;
        private boolean firstLvl = true;
        /**
         * Used by isExcludeFile to test folder names directly under DCIM.
         */
        private StructAccount account;

        public FilterExcludeDirectoryEmpty(StructAccount account) {
            this.account = account;
        }

        public FilterExcludeDirectoryEmpty(boolean firstLvl, boolean showFiles, StructAccount account) {
            this.showFiles = showFiles;
            this.firstLvl = firstLvl;
            this.account = account;
        }

        @Override
        public boolean accept(File file) {
            boolean result = false;

            if ((showFiles || file.isDirectory()) && !isExcludeFile(file, account)) {
                result = true;

                // Un dossier n'est accepté que s'il contient au moins un élément visible
                if ((firstLvl || !validGlobalFilter) && file.isDirectory()) {
                    // The nested filter always accepts files, so any visible file or non-empty
                    // subfolder makes this folder acceptable. A folder that cannot be listed
                    // yields null and is rejected.
                    File[] files = file.listFiles(new FilterExcludeDirectoryEmpty(false, true, account));
                    result = (files != null && files.length > 0);

                    // Once a nested folder has proved non-empty, later folders checked by the same
                    // nested filter instance pass without their own scan; the first level scans
                    // every folder.
                    if ((!firstLvl && result))
                        validGlobalFilter = true;
                }
            }

            return result;
        }
    }

    /**
     * Keeps only non-excluded files, never folders, judged for the current account.
     */
    private class FilterExcludeDirectory implements FileFilter {
        @Override
        public boolean accept(File file) {
            return !file.isDirectory() && !isExcludeFile(file);
        }
    }

    private boolean isExcludeFile(File file) {
        return isExcludeFile(file, mi.getAccountCurrent());
    }

    /**
     * Hidden when the path (with "/" added for folders) is in listFilesExclude, when the name
     * starts with a dot, when a file's name contains "_miniature", or when StructDataMessage marks
     * the file's type invalid. Needs listFilesExclude to have been built by a constructor.
     */
    private static boolean isExcludeFile(File file, StructAccount account) {

        // Variables
        boolean result = false;

        try {
            // Vérifie si le fichier ne fait pas partie de la liste d'exclusion
            result = (listFilesExclude.contains(file.getPath() + ((file.isDirectory()) ? "/" : "")) || file.getName().indexOf(".") == 0);

            // A folder directly inside one named DCIM is hidden when its name contains "_" and is
            // not a valid normalized mail for the account; any other DCIM subfolder is kept. A
            // folder without a parent throws here, the error is logged and the folder is kept.
            if (!result && file.isDirectory() && file.getParentFile().getName().equals("DCIM")) { // On limite l'affichage aux comptes du téléphone, du dcim
                if (!account.isValidMailNorm(file.getName()) && file.getName().contains("_")) {
                    result = true;

                } else {
                    result = false;
                }
            } else if (!result && !file.isDirectory()) { // On masque les extensions désactivées et les fichiers miniatures
                // Masque les fichiers miniatures
                result = (file.getName().contains("_miniature") || !isValidExtension(file));
            }

        } catch (Exception e) {
            GestionLog.logError("GestionBrowerFolders.isExcludeFile : " + e.getMessage());
        }

        return result;
    }

    /*
    * Vérifie que l'extension du fichier n'est pas invalide
    */
    private static boolean isValidExtension(File file) {

        // Variables
        boolean result = !StructDataMessage.isDocInvalid(file.getName());

        return result;
    }

    /************************************************************* TACHES LANCEES EN ARRIERE PLAN ******************************/

    /*
    * Charge l'image miniature en arrière plan
    */
    private class LoadThumbnail extends AsyncTask<Void, Void, Void> {

        /**
         * File and slot index captured at start; by the time the result arrives, the slot may show
         * another file.
         */
        private FileManager file = null;
        private int index = 0;
        private Drawable dThumbnail = null;

        // Constructeur
        public LoadThumbnail(FileManager file, int index) {
            this.file = file;
            this.index = index;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only images and videos get a thumbnail. Progress is published even when
                // dThumbnail stays null, so the UI side can show the name instead.
                if (StructDataMessage.isVideo(file.getFileName()) || StructDataMessage.isImage(file.getFileName()))
                    dThumbnail = file.getThumbnail(mi.getContextInterface(), mi.getAccountCurrent().getMailNorm());

                publishProgress();

            } catch (Exception e) {
                GestionLog.logError("error LoadThumbnail.doInBackground : " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            try {
                // The result is applied only if the slot's tag still holds a file with the same
                // path; otherwise the page has moved on and the thumbnail is dropped.
                Object oTag = listItemsFavorite.get(index).getTag(R.integer.TAG_FILE);
                FileManager currFile = (oTag instanceof FileManager) ? (FileManager) oTag : null;

                if (currFile != null && currFile.getPathFile().equals(file.getPathFile())) {
                    if (dThumbnail != null) {
                        // A grey background and centre-crop make the picture fill the item;
                        // rounded corners follow after layout through OnShowImageMiniature.
                        listItemsFavorite.get(index).setBackground(mi.getDrawableFromAttrId(R.attr.btn_grey));
                        listItemsFavorite.get(index).setScaleTypeIcon(ScaleType.CENTER_CROP);

                        listItemsFavorite.get(index).setIcon(dThumbnail);
                        listItemsFavorite.get(index).getImageViewIcon().getViewTreeObserver().addOnGlobalLayoutListener(new OnShowImageMiniature(index));

                    } else { // Si c'est une image impossible d'afficher la miniature
                        // Without a thumbnail, the full file name becomes the label, because
                        // thumbnail mode left the label empty.
                        listItemsFavorite.get(index).setLibelle(file.getFileName());
                    }
                }

            } catch (Exception e) {
                GestionLog.logError("error LoadThumbnail.onProgressUpdate : " + e.getMessage());
            }

            super.onProgressUpdate(values);
        }
    }

    /*
    * Charge la photo miniature et une pas défaut pour faire patienter l'utilisateur
    */
    private class LoadPhotos extends AsyncTask<String, Drawable, Boolean> {

        private FileManager fileManager = null;

        private LoadPhotos(FileManager fileManager) {
            this.fileManager = fileManager;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            Drawable thumbnail = null;

            // Publishes up to three pictures in order, each replacing the last: a blank 400 by 400
            // placeholder, the cached thumbnail, and for images the full drawable. The last two
            // are skipped once the task is cancelled.
            try {
                // Fait patienter l'utilsiateur visuellement
                publishProgress(new BitmapDrawable(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));

                // Charge la miniature
                thumbnail = fileManager.getThumbnail(mi.getContextInterface(), mi.getAccountCurrent().getMailNorm());

                if (!isCancelled())
                    publishProgress(thumbnail);

                // Charge la vrai image et l'affiche
                if (StructDataMessage.isImage(fileManager.getFileName())) {
                    thumbnail = fileManager.getDrawble(mi.getContextInterface());

                    if (!isCancelled() && thumbnail != null)
                        publishProgress(thumbnail);
                }

                // True once every step ran; an exception is logged and yields false, which
                // onPostExecute does not use.
                result = true;

            } catch (Exception e) {
                GestionLog.logError("Error GestionBrowerFolders.LoadPhotos.doInBackground: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Drawable... values) {
            try {
                // Zoom is reset to 1 before each picture and viewerImage re-reads the drawable, so
                // the full image starts unzoomed.
                viewerImage.setZoom(1.0f);
                iv_photo.setImageDrawable(values[0]);
                viewerImage.setImage();

            } catch (Exception e) {
                GestionLog.logError("Error GestionBrowerFolders.LoadPhotos.onProgressUpdate: " + e.getMessage());
            }

            super.onProgressUpdate(values);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Boolean result) {
            // Clears the field when the task ends without cancellation, so showDetailsFile has
            // nothing to cancel.
            if (!isCancelled())
                loadPhotos = null;
        }
    }

    /*
    * Evenement jouant lorsque le fichier est encore en attente d'avoir sa miniature en cache
    */
    private class OnShowImageMiniature implements ViewTreeObserver.OnGlobalLayoutListener {

        int index = 0;

        public OnShowImageMiniature(int index) {
            this.index = index;
        }

        @Override
        public void onGlobalLayout() {
            // Unregisters itself first, then rounds the icon's drawing cache; if no bitmap is
            // available yet, it registers again to retry on the next layout pass.
            listItemsFavorite.get(index).getImageViewIcon().getViewTreeObserver().removeOnGlobalLayoutListener(this);

            Bitmap imgScaled = GestionImage.getRoundedCornerBitmap(listItemsFavorite.get(index).getImageViewIcon().getDrawingCache());
            if (imgScaled != null)
                listItemsFavorite.get(index).getImageViewIcon().setImageBitmap(imgScaled);
            else
                listItemsFavorite.get(index).getImageViewIcon().getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    /************************************************************* EVENEMENTS TOUCH ******************************/

    /*
    * Lors du clic sur un dossier / fichier
    */
    private class OnTouchItem implements OnTouchListener {

        private int index;

        public OnTouchItem(int i) {
            index = i;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Acts only on ACTION_DOWN while mi allows clicks, and then always consumes the event;
            // other events return false.
            try {
                // Gère l'action si c'est un clic
                if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {
                    FileManager file = null;
                    Object oFile = v.getTag(R.integer.TAG_FILE);

                    if (oFile != null && oFile instanceof FileManager)
                        file = (FileManager) oFile;

                    // Fait l'action selon le type de bouton défini !
                    switch (typeTouch) {
                        // Action mode clears fileSelected, then: a null tag goes up a level, a
                        // folder is loaded from its first page with clicks blocked, and a file
                        // opens in the detail pane or directly, except in folder-selection mode.
                        // The listener always hears about folders, but about files only outside
                        // that mode.
                        case ttsAction:
                            fileSelected = null;
                            if (file == null) // Utilisation du bouton reculer
                            {
                                goUpFolder();
                            } else if (file.isDirectory()) { // Dossier

                                mi.setCanClick(false);
                                loadFolder(file, showSubdirectory, true);
                            } else { // Ouvre le fichier
                                if (!isForSelectFolder) {
                                    if (showDetails) {
                                        fileSelected = file;
                                        showDetailsFile(fileSelected);
                                    } else
                                        openFile(file);
                                }
                            }

                            // Fait appel à l'évènement dossier / fichier touché
                            if (onActionFile != null && file != null && (file.isDirectory() || !isForSelectFolder))
                                onActionFile.OnFileTouch(file);

                            break;
                        // Selection mode flips the file's flag and mirrors it on the slot; a back
                        // item without a file is ignored.
                        case ttsSelection:
                            if (file != null) {
                                file.setSelected(!file.isSelected());
                                listItemsFavorite.get(index).setSelected(file.isSelected());
                            }
                    }

                    return true;
                }
            } catch (Exception e) {
                GestionLog.logError("GestionBrowerFolders.OnTouchItem : " + e.getMessage());
            }

            return false;
        }

    }

    /*
    * Lors du clic sur le bouton supprimer
    */
    private class TouchDeleteFile implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Asks for confirmation first; deletion happens only through the action attached to
            // the right-hand button.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                showMsgDelete();

                return true;
            }

            return false;
        }
    }

    /*
     * Lance le partage par message avec l'application de partage
     */
    private class TouchSendByMsg implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Writes "3;" followed by fileSelected's path into partage.txt in the default folder,
            // then runs GestionPartage on that file. Any failure, including having no selection,
            // is logged.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                try {
                    File dataUID = ManageDisk.getFile(mi_main.getContextInterface(), "partage.txt", null, ManageDisk.TFolder.tfDefault);
                    FileHelper.setDataFile(dataUID.getPath(), "3;" + fileSelected.getPathFile(), mi_main.getContextInterface());

                    // Prépare et exécute l'action avec l'application
                    new GestionPartage(mi_main, dataUID).executeAction();
                } catch (Exception e) {
                    GestionLog.logError("Error GestionBrowerFolders.BtnTouchSendedByMessage.onTouch: " + e.getMessage());
                }
                return true;
            }

            return false;
        }
    }

    /*
    * Lors du clic sur le bouton afficher le fichier précédent si existant
    */
    private class TouchPreviousFile implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Uses its own click flag, so touches on this button are throttled separately from the
            // grid; an index that cannot move back only logs.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(FLAG_CLIC_PREVIOUS_FILE)) {
                mi.setCanClick(false, FLAG_CLIC_PREVIOUS_FILE);

                int indexFileSelected = listFilesCurrent.indexOf(fileSelected);
                if (indexFileSelected != -1 && ((indexFileSelected - 1) > -1)) {
                    fileSelected = listFilesCurrent.get(indexFileSelected - 1);

                    showDetailsFile(fileSelected);
                } else
                    GestionLog.log("problème de recherhce de fichier dans la liste");

                return true;
            }

            return false;
        }
    }

    /*
    * Lors du clic sur le bouton afficher le fichier suivant si existant
    */
    private class TouchNextFile implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Mirror of the previous-file handler with its own flag. It moves to the following
            // entry whatever its type.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick(FLAG_CLIC_NEXT_FILE)) {
                mi.setCanClick(false, FLAG_CLIC_NEXT_FILE);

                int indexFileSelected = listFilesCurrent.indexOf(fileSelected);
                if (indexFileSelected != -1 && ((indexFileSelected + 1) < listFilesCurrent.size())) {
                    fileSelected = listFilesCurrent.get(indexFileSelected + 1);
                    showDetailsFile(fileSelected);
                } else
                    GestionLog.log("problème de recherhce de fichier dans la liste");

                return true;
            }

            return false;
        }
    }

    /*
    * Lors du clic sur le bouton afficher tous les fichiers
    */
    private class TouchWatchAllFiles implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Leaves the detail pane by reloading the current folder on its current page.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                reloadCurrentFolder();

                return true;
            }

            return false;
        }
    }

    /*
    * Lors du clic sur le bouton ouvrir
    */
    private class TouchOpenFile implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Opens fileSelected: an image stays in the detail pane, and other types go to an
            // external app.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                openFile(fileSelected);

                return true;
            }

            return false;
        }
    }

    /*
    * Lors du clic sur le bouton afficher les éléments suivants selon la page
    */
    private class OnTouchBtnNext implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Blocks clicks before paging; showNext does nothing past the last page.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {

                mi.setCanClick(false);

                showNext();

                return true;
            }

            return false;
        }
    }

    /*
    * Lors du clic sur le bouton afficher les éléments précédent selon la page
    */
    private class OnTouchBtnPrevious implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Blocks clicks before paging; showPrevious does nothing on the first page.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick()) {

                mi.setCanClick(false);

                showPrevious();

                return true;
            }

            return false;
        }
    }

    /**
     * Deletes the cached thumbnail first, then the file itself. If the file is gone afterwards,
     * whether deleted now or already missing, the folder is reloaded on its current page.
     * Otherwise only an error is logged and the detail pane stays.
     */
    private class actionBtnRetirer implements GestionMessage.Function {
        @Override
        public void runFunction() {
            try {
                // Charge les infos de l'image / vidéo pour sa suppression
                StructDataMessage msg = new StructDataMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface());
                msg.setFileName(fileSelected.getFileName());
                msg.setMailBox(fileSelected.getFileParent().getPathFile());

                // Supprime sa miniature
                File fileMiniature = new File(msg.getPathImgMiniature(mi.getAccountCurrent().getMailNorm()));
                if (fileMiniature.exists())
                    fileMiniature.delete();

                // Supprime l'image / vidéo
                if (fileSelected.delete() || !fileSelected.exists()) {
                    reloadCurrentFolder();
                } else {
                    if (fileSelected.exists())
                        GestionLog.logError("fichier non supprimé");

                }
            } catch (Exception e) {
                GestionLog.logError("Error GestionBrowerFolders.actionBtnRetirer.runFunction: " + e.getMessage());
            }
        }
    }

    /*
    * Déplace l'image selon le mouvement de doigt spécifié
    */
    private class MoveImage implements OnTouchListener {

        /**
         * Last finger position, updated on every move, so each translate receives only the change
         * since the previous event.
         */
        float cordinateX, cordinateY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cordinateX = event.getX();
                        cordinateY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Prend la différence par rapport au dernier point de déplacement
                        float diffMoveX = cordinateX - event.getX();
                        float diffMoveY = cordinateY - event.getY();

                        // Effectue le déplacement
                        viewerImage.translate(diffMoveX, diffMoveY);

                        cordinateX = event.getX();
                        cordinateY = event.getY();
                        break;
                }

            } catch (Exception e) {
                GestionLog.logError("Error GestionBrowerFolders.MoveImage.onTouch: " + e.getMessage());
            }

            // Always consumes the event, because Android stops sending move events to a listener
            // that returns false for ACTION_DOWN.
            return true;
        }
    }

    /*
    * Lors du clic sur un bouton de déplacement de l'image
    */
    private class BtnMove implements OnTouchListener {

        private MoveType movetype;
        /**
         * Step passed to viewerImage.translate on each handled event.
         */
        public final int MOVE_TRANSLATE = 10;

        public BtnMove(MoveType mt) {
            this.movetype = mt;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    // The down event and each move event while held nudge the image once: mtDown
                    // translates y by -10, mtUp by +10, and left and right move x by -10 and +10.
                    case MotionEvent.ACTION_MOVE:
                        switch (movetype) {
                            case mtDown:
                                viewerImage.translate(0, -MOVE_TRANSLATE);
                                break;
                            case mtUp:
                                viewerImage.translate(0, MOVE_TRANSLATE);
                                break;
                            case mtLeft:
                                viewerImage.translate(-MOVE_TRANSLATE, 0);
                                break;
                            case mtRight:
                                viewerImage.translate(MOVE_TRANSLATE, 0);
                                break;
                            default:
                                viewerImage.translate(0, 0);
                        }
                        break;
                }

            } catch (Exception e) {
                GestionLog.logError("Error GestionBrowerFolders.BtnMove.onTouch: " + e.getMessage());
            }

            return true;
        }
    }

    /*
    * Lors du clic sur le bouton d'agrandisement (donc masquer les autres éléments et se rréserver le droit de se déplacer avec les flèches directionnelles)
    */
    private class BtnTouchZoomPlus implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The first touch, while zoom-out is hidden, only enters zoom mode: it hides the info
            // and top areas, shows the arrows and zoom-out, and makes viewerImage recompute. Later
            // touches zoom in one step and hide zoom-in once isZoomMax reports the limit.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // Affiche toute l'interface
                    if (onActionZoom != null)
                        onActionZoom.onZoomPlus();

                    // Change l'interface en fonction du zoom
                    if (ib_photo_zoom_moins.getVisibility() == View.INVISIBLE) {
                        ll_up_action_file.setVisibility(View.VISIBLE);
                        ll_up_action_file.setMinimumHeight(mi.getDimensionFromId(R.dimen.min_height_show_all_files));
                        rl_infos.setVisibility(View.GONE);
                        rl_accueil_picture.setVisibility(View.VISIBLE);
                        ll_tops.setVisibility(View.GONE);

                        // Affiche les boutons de mouvements d'images
                        ib_left.setVisibility(View.VISIBLE);
                        ib_up.setVisibility(View.VISIBLE);
                        ib_right.setVisibility(View.VISIBLE);
                        ib_down.setVisibility(View.VISIBLE);
                        ib_photo_zoom_moins.setVisibility(View.VISIBLE);

                        viewerImage.refreshDatasImage();
                    } else {
                        viewerImage.zoomplus();
                        ib_photo_zoom_plus.setVisibility((!viewerImage.isZoomMax()) ? View.VISIBLE : View.INVISIBLE);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error GestionBrowerFolders.BtnTouchZoomPlus.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    private class BtnTouchZoomMoins implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // When zoommoins returns false, zoom mode is left and the default detail
                    // layout restored. When it returns true, zoom-in becomes available again and
                    // the host receives onZoomMoins(true).
                    if (!viewerImage.zoommoins()) {
                        if (onActionZoom != null)
                            onActionZoom.onZoomMoins(false);

                        // Masque les boutons de mouvements d'images
                        ib_left.setVisibility(View.INVISIBLE);
                        rl_accueil_picture.setVisibility(View.GONE);
                        rl_infos.setVisibility(View.VISIBLE);
                        ll_actions_file.setVisibility((showDetails) ? View.VISIBLE : View.GONE);
                        ll_tops.setVisibility(View.VISIBLE);
                        ib_up.setVisibility(View.INVISIBLE);
                        ib_right.setVisibility(View.INVISIBLE);
                        ib_down.setVisibility(View.INVISIBLE);

                        ib_photo_zoom_plus.setVisibility(View.VISIBLE);
                        ib_photo_zoom_moins.setVisibility(View.INVISIBLE);

                        ll_up_action_file.setMinimumHeight(0);

                        viewerImage.refreshDatasImage();
                    } else {
                        ib_photo_zoom_plus.setVisibility(View.VISIBLE);
                        if (onActionZoom != null)
                            onActionZoom.onZoomMoins(true);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error GestionBrowerFolders.BtnTouchZoomMoins.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /*
    * affiche un message de liste des types de supressions dun fichier
    * */
    private void showMsgDelete() {

        // Variables
        HashMap<Integer, Integer> mapBtns = null;
        // Picks the prompt and button captions by type, checking video before image. Only the
        // right-hand button carries a function, actionBtnRetirer; the left one has none.
        // fileSelected must be set.
        HashMap<Integer, GestionMessage.Function> mapFonctions = null;

        // Initialise la réponse via l'interface utilisateur
        mapBtns = new HashMap<>();

        // Affiche les bons paramètres pour supprimer le bon fichier
        if (StructDataMessage.isVideo(fileSelected.getFileName())) { // Si vidéo
            mapBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_VIDEO);
            mapBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_VIDEO);

            // Initialise les fonctions
            mapFonctions = new HashMap<>();
            mapFonctions.put(R.string.BTN_POS_RIGHT, new actionBtnRetirer());

            // Demande la confirmation de la suppression
            mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_video_galery), mapBtns, mapFonctions, false, false);
        } else if (StructDataMessage.isImage(fileSelected.getFileName())) { // Si image
            // Affiche les bons paramètres pour supprimer le bon fichier

            mapBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_PHOTO);
            mapBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_PHOTO);

            // Initialise les fonctions
            mapFonctions = new HashMap<>();
            mapFonctions.put(R.string.BTN_POS_RIGHT, new actionBtnRetirer());

            // Demande la confirmation de la suppression
            mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_photo_galery), mapBtns, mapFonctions, false, false);
        } else {
            mapBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_RETIRER_FICHIER);
            mapBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_GARDER_FICHIER);

            // Initialise les fonctions
            mapFonctions = new HashMap<>();
            mapFonctions.put(R.string.BTN_POS_RIGHT, new actionBtnRetirer());

            // Demande la confirmation de la suppression
            mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_fichier), mapBtns, mapFonctions, false, false);
        }
    }
}
