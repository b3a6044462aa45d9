/*
 * Drives a settings screen where the user picks or edits what a shortcut points to: an installed
 * application, a web favourite, a contact action, a built-in function or a storage folder. A
 * custom form edits the label, URL, lock and options. prepareInteraction binds the widgets and
 * list helpers. setDataView hands in the shortcut to edit, and prepareActionView then picks the
 * category to show. loadItemsShow switches panels, fills the shared list helper and reselects the
 * edited item, while touch listeners change category, browse folders or favourites, and save.
 * Saving goes through saveValidShortcut, which rejects duplicates, adds or updates the shortcut,
 * writes its icon and returns to the edit view. itemSelected, typeShowCurrent, typeLockCurrent and
 * the handler's polling runnables are shared by all of these paths.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Contact.StructContactCall;
import com.bratator.FacilotabS.util.GestionBrowerFolders;
import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SkypeHelper.GestionSkype;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.components.CustomEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Implements the InterfaceViews lifecycle. Every widget field stays null until prepareInteraction
 * succeeds, so onChangeLanguage, prepareActionView and setDataView paths that touch views must
 * come after it.
 */
public class ViewParamsShortcutSelect implements InterfaceViews {

    /**
     * Keys accepted by setDataView: tdvSetSelect hands over the shortcut to edit, tdvRefreshCustom
     * re-evaluates the folder bar and edit buttons (and opens a contact's actions if one is
     * given), and tdvSelectAction requires a StructContact whose actions are listed.
     */
    public enum TDatasView {
        tdvSetSelect,
        tdvRefreshCustom,
        tdvSelectAction;
    }

    /**
     * The category currently displayed. tssNull is set when a new shortcut is handed in, so it
     * differs from every real category and the next non-forced loadItemsShow still reloads.
     */
    private enum TShowSelect {
        tssNull,
        tssApps,
        tssWeb,
        tssComm,
        tssCustom,
        tssDefaultFacilotab,
        tssBrowserFolder
    }

    private final int    TIME_DELAY_SHOW_ITEM  = 100;
    /**
     * Prefill for the URL field whenever the custom form starts a new web shortcut or falls back
     * to a blank web form.
     */
    private final String DEFAULT_CUSTOM        = "https://";

    /**
     * Manager of this screen: gives the view, strings, drawables, data managers, the current
     * account and message dialogs. miGeneral is the activity-level manager used to open other
     * views, hide the keyboard and read some strings.
     */
    private              ManagerInterface        miParamsShortcut;
    private              ManagerInterface        miGeneral;
    private              View                    viewParamsShortcutSelect;
    /**
     * Drives the two-column list (left and right ListViews with up and down buttons). Its
     * getItemSelected() is the live choice read by the save, edit, folder and action code; only
     * index 0 is ever used.
     */
    private              GestionList<Object>     gl;
    /**
     * Drives the single-column list of call actions for one contact; it has no right column.
     */
    private              GestionList<StructContactCall>  glCtcAct;
    private              CustomArrayAdapterParamsShortcut  cam;
    private              CustomArrayAdapterParamsShortcutContactAction  camCtc;

    private ImageButton ib_up                                     ;
    private ImageButton ib_down                                   ;
    private ImageButton ib_up_actions                             ;
    private ImageButton ib_down_actions                           ;
    private ListView    lv_left_apps                              ;
    private ListView    lv_right_apps                             ;
    private ListView    lv_left_actions                           ;

    private LinearLayout ll_apps_base                             ;
    private LinearLayout ll_listes                                ;
    private LinearLayout ll_liste_action                          ;
    private LinearLayout ll_custom_shortcut                       ;
    private LinearLayout ll_recharge_apps                         ;
    private LinearLayout ll_action_folder                         ;
    private LinearLayout ll_action_base                             ;

    private Button       btn_browser_folder                       ;
    private Button       btn_back_folder                          ;
    private Button       btn_open_folder                          ;
    private Button       btn_facilotab_fcts                       ;
    private Button       btn_apps                                 ;
    private Button       btn_fav_web                              ;
    private Button       btn_comm                                 ;
    private Button       btn_save                                 ;
    private Button       btn_action                               ;
    private Button       btn_custom_shortcut                      ;
    private Button       btn_custom_shortcut2                    ;
    private Button       btn_add_custom_shortcut                  ;
    private Button       btn_lock                                 ;
    private Button       btn_save_action                          ;
    private Button       btn_back_action                          ;

    private ImageView    iv_lock                                  ;

    private EditText     et_url                                   ;
    private EditText     et_libelle                               ;

    private TextView     tv_infos                                 ;
    private TextView     tv_title_action_infos                    ;
    private TextView     tv_title_ctc_infos                       ;

    private CheckBox     cb_option                                ;
    private CheckBox     cb_option2                               ;

    private GestionDatasApplications    gda                       = null;
    /**
     * Favourites manager of the current account, fetched again in prepareActionView. When null the
     * favourites tab is hidden and web shortcuts are shown under applications instead.
     */
    private GestionFavoriWeb            gfw                       = null;
    /**
     * Working copy of the shortcut being edited. Checkbox listeners and contact-action taps change
     * its flags, type and data in place, and the edit button can replace it with the list's
     * current selection.
     */
    private Object itemSelected                                   = null;
    /**
     * Second copy of the shortcut as received, never edited here. saveValidShortcut uses it to
     * find the stored entry of the old version, and the folder browser receives it as its
     * preselection.
     */
    private Object itemSelectedBase                               = null;
    /**
     * Changed only at the end of loadItemsShow and by tdvSetSelect, so while a branch of
     * loadItemsShow runs it still holds the previous category.
     */
    private TShowSelect  typeShowCurrent                          = TShowSelect.tssNull;
    /**
     * Waiting dialog shown while a changed URL is checked in the background; dismissed and cleared
     * by CheckValidUrl.onPostExecute.
     */
    private Dialog       msg                                      = null;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread building
     * this object. Posted runnables touch views, so construction must happen on the UI thread.
     */
    private Handler      handler                                  = new Handler();
    private RInstallSkype rInstallSkype                           = new RInstallSkype();
    /**
     * Polls every 500 ms while miGeneral's application list is empty, then reloads the current
     * category with force. loadItemsShow cancels it on entry, so only the latest request keeps
     * polling.
     */
    private Runnable rLoadItemsApps                               = new Runnable() { @Override public void run() {
                                                                                       if ((miGeneral.getFacilotab().getListApplications().size() > 0)) {
                                                                                           loadItemsShow(typeShowCurrent, true);
                                                                                       }else{
                                                                                           handler.postDelayed(this, 500);
                                                                                       }
                                                                                     }};
    /**
     * Set by the global tdvgRefresh entry so the next prepareActionView keeps the category already
     * shown instead of deriving one from the shortcut type. It is cleared there, and by
     * tdvSetSelect.
     */
    private boolean                     isRefresh                 = false;
    /**
     * Lock state of the web shortcut in the custom form. The lock button toggles it, loadItemsShow
     * reads it from the shortcut's flag, and the add button ORs its int value into the saved flag.
     */
    private StructFavoriWeb.TLockUrl    typeLockCurrent           = StructFavoriWeb.TLockUrl.tluUnlock;

    /**
     * Becomes true only once prepareInteraction has bound every widget without throwing.
     */
    private boolean         interactionLoaded                     = false;

    /**
     * The first argument is the activity-wide manager and the second the manager of this settings
     * screen. The order is the reverse of the field declarations.
     */
    public ViewParamsShortcutSelect (ManagerInterface mi_activity, ManagerInterface mi_av) {
        miParamsShortcut = mi_av;
        miGeneral        = mi_activity;
    }


    /**
     * retourne si la vue a ete charge ou non
     * @return true si la vue est charge
     */
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    /**
     * prepare l'interaction homme/machine de la vue
     * Cette methode creer egalement la vue si besoin
     * @return true si l'interaction est bien crée
     */
    public boolean prepareInteraction() {

        // Any exception while binding is logged and leaves interactionLoaded false, so the method
        // returns false. This includes a missing id, which gives a null and then a failure on its
        // listener call.
        try {
            // **********************************************
            //  recuperation de toutes les vues
            // **********************************************
            viewParamsShortcutSelect = miParamsShortcut.getView(ManagerInterface.TShowView.tsvParamsShortcutSelect);

            ib_up                  = (ImageButton)  viewParamsShortcutSelect.findViewById(R.id.ib_up            );
            ib_down                = (ImageButton)  viewParamsShortcutSelect.findViewById(R.id.ib_down          );
            ib_up_actions          = (ImageButton)  viewParamsShortcutSelect.findViewById(R.id.ib_up_action     );
            ib_down_actions        = (ImageButton)  viewParamsShortcutSelect.findViewById(R.id.ib_down_action   );
            lv_left_apps           = (ListView)     viewParamsShortcutSelect.findViewById(R.id.lv_left_apps    );
            lv_right_apps          = (ListView)     viewParamsShortcutSelect.findViewById(R.id.lv_right_apps   );
            lv_left_actions        = (ListView)     viewParamsShortcutSelect.findViewById(R.id.lv_left_actions );
            ll_apps_base           = (LinearLayout) viewParamsShortcutSelect.findViewById(R.id.ll_apps_base      );
            ll_action_base         = (LinearLayout) viewParamsShortcutSelect.findViewById(R.id.ll_action_base    );
            ll_listes              = (LinearLayout) viewParamsShortcutSelect.findViewById(R.id.ll_listes         );
            ll_liste_action        = (LinearLayout) viewParamsShortcutSelect.findViewById(R.id.ll_liste_action   );
            ll_recharge_apps       = (LinearLayout) viewParamsShortcutSelect.findViewById(R.id.ll_recharge_apps  );
            ll_custom_shortcut     = (LinearLayout) viewParamsShortcutSelect.findViewById(R.id.ll_custom_shortcut);
            ll_action_folder       = (LinearLayout) viewParamsShortcutSelect.findViewById(R.id.ll_action_folder  );
            cb_option              = (CheckBox)     viewParamsShortcutSelect.findViewById(R.id.cb_option         );
            cb_option.setOnCheckedChangeListener(new CheckedBoxOption());
            cb_option2              = (CheckBox)    viewParamsShortcutSelect.findViewById(R.id.cb_option2        );
            cb_option2.setOnCheckedChangeListener(new CheckedBoxOption2());
            et_url                 = (EditText)     viewParamsShortcutSelect.findViewById(R.id.et_url            );

            // Keeps only the first filter already declared on the field and appends the emoji
            // filter. The field must declare at least one filter, or indexing [0] throws into the
            // catch above and the view is not marked loaded.
            et_url.setFilters(new InputFilter[] {et_url.getFilters()[0],
                  CustomEditText.EMOJI_FILTER});

            et_libelle             = (EditText)     viewParamsShortcutSelect.findViewById(R.id.et_libelle      );
            // The label field is forced visible once here. Only the URL field's visibility changes
            // later, per shortcut type.
            et_libelle.setVisibility(View.VISIBLE);
            btn_browser_folder      = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_browser_folder);
            btn_browser_folder.setOnTouchListener(new OnTouchBtnBrowserFolder());
            btn_back_folder         = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_back_folder    );
            btn_back_folder.setOnTouchListener(new OnTouchBtnBackFolder());
            btn_open_folder         = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_open_folder    );
            btn_open_folder.setOnTouchListener(new OnTouchBtnOpenFolder());
            btn_facilotab_fcts      = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_facilotab_fcts     );
            btn_facilotab_fcts.setOnTouchListener(new OnTouchBtnFacilotabFcts());
            btn_apps                = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_apps);
            btn_apps.setOnTouchListener(new OnTouchBtnApps());
            btn_fav_web             = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_fav_web);
            btn_fav_web.setOnTouchListener(new OnTouchBtnFavWeb());
            btn_comm                = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_comm);
            btn_comm.setOnTouchListener(new OnTouchBtnComm());
            btn_save                = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_save);
            btn_save.setOnTouchListener(new OnTouchBtnSave());
            // Both edit buttons get their own instance of the same listener, so either one opens
            // the custom form with the current list selection.
            btn_custom_shortcut     = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_edit);
            btn_custom_shortcut.setOnTouchListener(new OnTouchBtnCustomShortcut());
            btn_custom_shortcut2     = (Button)      viewParamsShortcutSelect.findViewById(R.id.btn_custom2);
            btn_custom_shortcut2.setOnTouchListener(new OnTouchBtnCustomShortcut());
            btn_add_custom_shortcut = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_add);
            btn_add_custom_shortcut.setOnTouchListener(new OnTouchBtnAddCustomShortcut());
            btn_action              = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_action     );
            btn_lock                = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_lock);
            btn_lock.setOnTouchListener(new OnTouchBtnLockWeb());
            // The action page's save button shares the main save logic, so a contact action chosen
            // on that page is saved the same way as any other shortcut.
            btn_save_action         = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_save_action);
            btn_save_action.setOnTouchListener(new OnTouchBtnSave());
            btn_back_action         = (Button)       viewParamsShortcutSelect.findViewById(R.id.btn_back_action);
            btn_back_action.setOnTouchListener(new OnTouchBtnBackAction());
            iv_lock                 = (ImageView)    viewParamsShortcutSelect.findViewById(R.id.iv_lock);
            tv_infos                = (TextView)     viewParamsShortcutSelect.findViewById(R.id.tv_infos);
            tv_title_action_infos   = (TextView)     viewParamsShortcutSelect.findViewById(R.id.tv_title_action_infos);
            tv_title_ctc_infos      = (TextView)     viewParamsShortcutSelect.findViewById(R.id.tv_title_ctc_infos);

            // Adapter for the two-column list, set to multiple selection. The rest of this class
            // reads only the first selected item. Its item callback arms the back button when a
            // favourite folder is tapped.
            cam                     = new CustomArrayAdapterParamsShortcut(miParamsShortcut.getContextInterface(), R.layout.item_parameter, new ArrayList<>(), miParamsShortcut);
            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);
            cam.setOnActionItem(new OnTouchItemShortcut());
            camCtc                   = new CustomArrayAdapterParamsShortcutContactAction(miParamsShortcut.getContextInterface(), R.layout.item_parameter, new ArrayList<>(), miParamsShortcut);
            camCtc.setOnActionItem(new OnTouchItemContactAction());
            // Raw GestionList combining both list views, the up and down buttons and the adapter.
            // The adapter's item cap is later set to twice the rows that fit, one set per column.
            gl                      = new GestionList(miParamsShortcut.getActivityMain(), lv_left_apps, lv_right_apps, ib_up, ib_down, null, cam, miParamsShortcut);
            // Same helper for the action list, with no right column.
            glCtcAct                = new GestionList(miParamsShortcut.getActivityMain(), lv_left_actions, null, ib_up_actions, ib_down_actions, null, camCtc, miParamsShortcut);
            // **********************************************

            // **********************************************
            //  recuperation des données applications
            // **********************************************
            gda = miParamsShortcut.getGestionDatasApps();
            // **********************************************

            interactionLoaded = true;

            // force la prise en compte des parametres de l'interface
            onChangeInterfaceParams();

        }catch (Exception e) {
            GestionLog.logError("Error ViewParamsShortcutSelect.prepareInteraction : "+e.getMessage());
        }
        return interactionLoaded;
    }

    /**
     * prepare la vue lors de son affichage.
     * Toutes les actions concernant le chargement de la vue, l'environnement dans lequel elle sera montree.
     * @return true si tout est correct
     */
    public boolean prepareActionView() {
        // Read again on every display because the current account, and therefore its favourites,
        // may differ between displays.
        gfw = miParamsShortcut.getAccountCurrent().getGestionFavoriWeb();
        btn_fav_web.setVisibility((gfw == null) ? View.GONE : View.VISIBLE);

        // Falls back to applications when no shortcut is selected or the selection is not a
        // StructShortcut.
        TShowSelect tssShow = TShowSelect.tssApps;
        // A pending refresh wins over the shortcut type and is consumed here, so only one display
        // keeps the old category.
        if(isRefresh) {
            tssShow   = typeShowCurrent;
            isRefresh = false;
        }else {
            if (itemSelected instanceof StructShortcut) {
                switch (((StructShortcut) itemSelected).getTypeShortcut()) {
                    case tsWeb:
                        // The tssWeb branch of loadItemsShow calls methods on gfw, so without a
                        // favourites manager a web shortcut is shown under applications.
                        tssShow = (gfw == null) ? TShowSelect.tssApps : TShowSelect.tssWeb;
                        break;
                    case tsCommSkype:
                    case tsCommPhone:
                        tssShow = TShowSelect.tssComm;
                        break;
                    case tsApp:
                        tssShow = TShowSelect.tssApps;
                        break;
                    case tsBrowserFolder:
                        tssShow = TShowSelect.tssBrowserFolder;
                        break;
                    // Every other type goes to the built-in functions list, including tsNull and
                    // tsBrowserFolderF.
                    default:
                        tssShow = TShowSelect.tssDefaultFacilotab;
                        break;
                }
            }
        }
        // Forced so the list is rebuilt and the selection reapplied even when the category matches
        // the one shown last time.
        loadItemsShow(tssShow, true);

        return true;
    }

    /**
     * initialise les données de la vue
     * @param datasView datas a initialiser
     * @return true si tout est correct
     */
    public boolean setDataView(DatasView... datasView) {
        // Entries are handled in order. The first unknown or failing entry stops the loop with
        // false, and entries before it stay applied. A null or empty argument returns true without
        // changes.
        boolean bRetour = true;
        try {
            if ((datasView != null) && (datasView.length > 0)) {
                for (DatasView datV : datasView) {
                    if (datV.getTypeDatas() instanceof TDatasView) {
                        switch ((TDatasView) datV.getTypeDatas()) {
                            case tdvSetSelect:
                                // Reset so the next loadItemsShow counts as a category change even
                                // without force.
                                typeShowCurrent = TShowSelect.tssNull;
                                Object[] datas = datV.getDatas();
                                if((datas != null) && (datas.length > 0)) {

                                    // Two separate copies are kept so that edits to itemSelected
                                    // never alter the version used to find the stored entry. Data
                                    // that is not a StructShortcut leaves the previous selection
                                    // untouched.
                                    if (datas[0] instanceof StructShortcut) {
                                        StructShortcut ss = new StructShortcut();
                                        ss.copy((StructShortcut) datas[0]);
                                        itemSelected     = ss;
                                        ss               = new StructShortcut();
                                        ss.copy((StructShortcut) datas[0]);
                                        itemSelectedBase = ss;
                                    }
                                }else{
                                    // A missing or empty payload clears both copies, so the screen
                                    // starts on applications with nothing selected.
                                    itemSelected     = null;
                                    itemSelectedBase = null;
                                }
                                isRefresh = false;
                                break;
                            case tdvRefreshCustom:
                                // Recomputes the folder bar and edit buttons for the category
                                // already on screen, without reloading the list. Falls through so
                                // a contact passed with the refresh also opens its actions.
                                prepareActionFolder((typeShowCurrent == TShowSelect.tssBrowserFolder) || (typeShowCurrent == TShowSelect.tssWeb));
                                prepareVisibilityBtnCustom(typeShowCurrent);
                                // pas de break : un contact eventuellement fourni est aussi traite
                            case tdvSelectAction:
                                datas = datV.getDatas();
                                // Opens the contact's action page when a StructContact is given.
                                // Without one, only tdvSelectAction is an error; a
                                // tdvRefreshCustom without a contact still returns true.
                                if ((datas != null) && (datas.length > 0) && (datas[0] instanceof StructContact)) {
                                    prepareSelectAction((StructContact) datas[0]);
                                } else if (datV.getTypeDatas() == TDatasView.tdvSelectAction) {
                                    bRetour = false;
                                }
                                break;
                            default:
                                bRetour = false;
                                break;
                        }
                    }else if (datV.getTypeDatas() instanceof ManagerInterface.TypeDataViewGlobal) {
                        switch ((ManagerInterface.TypeDataViewGlobal) datV.getTypeDatas()) {
                            case tdvgRefresh:
                                // Only sets the flag; the kept category is applied on the next
                                // prepareActionView.
                                isRefresh = true;
                                break;
                            default:
                                bRetour = false;
                                break;
                        }
                    }else{

                        bRetour = false;
                    }
                    if (!bRetour) {
                        break;
                    }
                }
            }
        }catch(Exception e) {
            bRetour = false;
            GestionLog.logError("Error ViewComptes.setDataView : "+e.getMessage());
        }

        return bRetour;
    }

    /**
     * methode appelee lors de la destruction de la vue pour tout fermer correctement
     */
    public void hideView() {
        // supprime les tache handler pour une relance correcte de la vue
        handler.removeCallbacks(rInstallSkype);
    }

    /*
     * Notification changement de langage
     */
    public void onChangeLanguage() {
        // Reapplies every translatable label set from code. These fields are null before
        // prepareInteraction succeeds.
        btn_facilotab_fcts.setText(R.string.app_name);
        btn_apps.setText(R.string.txt_item_Applications);
        btn_fav_web.setText(R.string.txt_item_Favoris);
        btn_comm.setText(R.string.btn_comm);
        btn_browser_folder.setText(R.string.txt_btn_browser_folder);
        btn_custom_shortcut.setText(R.string.btn_custom);
        btn_custom_shortcut2.setText(R.string.btn_custom);
        cb_option2.setText(R.string.txt_folder_option2);
        btn_back_folder.setText(R.string.txt_btn_back_folder);
        btn_open_folder.setText(R.string.txt_btn_open_folder);
        btn_save.setText(R.string.btn_save);
        btn_save_action.setText(R.string.btn_save);
        btn_back_action.setText(R.string.txt_btn_back);
    }

    /*
     * Notification changement des parametres de l'interfaces
     */
    public void onChangeInterfaceParams() {
        // verifie si les données de la vue on été chargees ou non
        if(hasInteractionLoaded()) {

        }
    }

    /** *****************************************************************************************************************
     *  Methodes diverses
     ** *****************************************************************************************************************/

    /**
     * Affichage de la liste a partir d'un type de choix (applications, favoris web, custom, communications)
     * @param typeShow type de donnes a afficher (appliaction, favoris web, custom, communications
     */
    private void loadItemsShow(TShowSelect typeShow) {
        // Non-forced variant used by the category buttons, so tapping the tab already shown does
        // not reload its list.
        loadItemsShow(typeShow, false);
    }

    /**
     * Affichage de la liste a partir d'un type de choix (applications, favoris web, custom, communications
     * @param typeShow type de donnes a afficher (appliaction, favoris web, custom, communications
     * @param force force la mise a jour de la liste
     */
    @SuppressWarnings("unchecked")
    private void loadItemsShow(TShowSelect typeShow, boolean force) {
        boolean bRetour = false;
        // Both polls are cancelled first so that a stale poll cannot later reload a category the
        // user has since left.
        handler.removeCallbacks(rLoadItemsApps);
        handler.removeCallbacks(rInstallSkype);
        // The reload is skipped only when the category is unchanged and force is false. The
        // size-measuring step at the end still runs in that case.
        if ((this.typeShowCurrent != typeShow) || force) {

           // Panels shared between categories are hidden first; each branch below shows again only
           // what it needs.
           tv_title_ctc_infos.setVisibility(View.GONE);
           ll_recharge_apps.setVisibility(View.GONE);
           ll_action_base.setVisibility(View.GONE);
            if (typeShow == TShowSelect.tssApps) {
                    ll_apps_base.setVisibility(View.VISIBLE);
               ll_custom_shortcut.setVisibility(View.GONE);
                    setSelectBtn(btn_apps);

                    // Uses the installed-application list of this screen's manager. The retry
                    // runnable checks miGeneral's application list instead.
                    List listApps = miParamsShortcut.getFacilotab().getListApplicationsInstalled(false, false);
                // No applications yet: the reload panel replaces the list, its action button is
                // hidden, and rLoadItemsApps rechecks in 500 ms until some are available.
                if (listApps.size() == 0) {
                    ll_recharge_apps.setVisibility(View.VISIBLE);
                    ll_apps_base.setVisibility(View.GONE);
                    btn_action.setVisibility(View.GONE);
                    tv_infos.setText(miParamsShortcut.getStringFromId(R.string.txt_recharge_apps));
                    handler.postDelayed(rLoadItemsApps, 500);
                }else{
                    // The list is filled before the selection is set, so the edited shortcut can
                    // be highlighted among the new rows. An empty selection list clears any
                    // previous highlight.
                    gl.loadlist(listApps);
                    List selItems = new ArrayList();
                    if(itemSelected != null) {
                        selItems.add(itemSelected);
                    }
                    gl.setItemSelected(selItems);
                }

                } else if (typeShow == TShowSelect.tssWeb) {
                    ll_apps_base.setVisibility(View.VISIBLE);
               ll_custom_shortcut.setVisibility(View.GONE);
                    setSelectBtn(btn_fav_web);
                    // Three cases: already loaded and not stale, use as is; stale, reload; never
                    // loaded, load the list. bRetour is false only if the chosen load fails.
                    if(gfw.isLoaded(false, null) && !gfw.needReload()) {
                    bRetour = true;
                    }else if (gfw.needReload()) {
                        bRetour = gfw.reload();
                    }else{
                    bRetour = gfw.loadListWebs(false, false, null);
                    }
                    // When loading fails the list keeps its previous rows, but the selection below
                    // is still applied.
                    if (bRetour) {
                    List listFav = gfw.getListFavs();

                    if(itemSelected instanceof StructShortcut) {
                            StructShortcut ss = (StructShortcut) itemSelected;
                            switch(ss.getTypeShortcut()) {
                                case tsWeb:
                                    StructFavoriWeb sfw = ss.getFavWebInfo();
                                    // The edited web favourite is put at the top when the freshly
                                    // loaded list does not contain it (by indexOf equality), so it
                                    // can still be shown and selected.
                                    if (gfw.getListFavs().indexOf(sfw) == -1) {
                                listFav.add(0, sfw);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                   gl.loadlist(listFav);
                    }
                    List selItems = new ArrayList();
                    if(itemSelected != null) {
                        selItems.add(itemSelected);
                    }
                    gl.setItemSelected(selItems);
                } else if (typeShow == TShowSelect.tssCustom) {

            // Custom form: the list panel is swapped for the form, and the lock and option
            // controls start hidden until the cases below show them.
            ll_apps_base.setVisibility(View.GONE);
                    ll_custom_shortcut.setVisibility(View.VISIBLE);
                    iv_lock.setVisibility(View.GONE);
                    btn_lock.setVisibility(View.GONE);
                    cb_option.setVisibility(View.GONE);
                    cb_option2.setVisibility(View.GONE);

                    StructShortcut ss = null;
                    if ((itemSelected != null) && (itemSelected instanceof StructShortcut)) {
                        ss = (StructShortcut) itemSelected;
                    }
                    // A blank web form is built when there is no shortcut, or when the edit came
                    // from the favourites tab while the selection is not a web shortcut.
                    // typeShowCurrent here is still the previous category.
                    if ((ss == null) || ((this.typeShowCurrent == TShowSelect.tssWeb) && (ss.getTypeShortcut() != StructShortcut.TShortcut.tsWeb)) ) {
                    // Resets the form to a new unlocked web shortcut: add label, default URL
                    // prefix, empty label, lock button offered and lock icon hidden.
                    prepareValideBtn(StructShortcut.TShortcut.tsWeb);
                    btn_add_custom_shortcut.setText(miParamsShortcut.getStringFromId(R.string.btn_ajouter));
                        typeLockCurrent = StructFavoriWeb.TLockUrl.tluUnlock;
                        btn_lock.setVisibility(View.VISIBLE);
                        btn_lock.setText(miParamsShortcut.getStringFromId(R.string.txt_btn_lock));
                        iv_lock.setVisibility(View.GONE);
                        et_url.setVisibility(View.VISIBLE);
                        et_url.setText(DEFAULT_CUSTOM);
                        et_libelle.setText("");
                    }else{
                        // Editing an existing shortcut, so the action button reads as save rather
                        // than add.
                        btn_add_custom_shortcut.setText(miParamsShortcut.getStringFromId(R.string.btn_save));
                        if(ss.getTypeShortcut() == StructShortcut.TShortcut.tsWeb) {
                            // A favourite folder has no URL, open mode or lock, so those controls
                            // stay hidden and only the label is editable.
                            if (ss.getFavWebInfo().isFolder()) {
                                cb_option.setVisibility(View.GONE);
                                btn_lock.setVisibility(View.GONE);
                                et_url.setVisibility(View.GONE);
                            }else{
                                cb_option.setVisibility(View.VISIBLE);
                                cb_option.setText(miGeneral.getStringFromId(R.string.txt_open_url_chrome));
                                // Calling setChecked can fire CheckedBoxOption, which changes
                                // itemSelected's flag only if the checked state differs from the
                                // bits already set.
                                cb_option.setChecked(StructFavoriWeb.TAppOpen.getTypeAppOpen(ss.getFlag()) == StructFavoriWeb.TAppOpen.tdpChrome);

                                // The lock state is taken from the stored flag and kept in
                                // typeLockCurrent, so saving without touching the lock button
                                // keeps it. The icon and button text follow that state.
                                typeLockCurrent = StructFavoriWeb.TLockUrl.getTypeLock(ss.getFlag());
                                btn_lock.setVisibility(View.VISIBLE);
                                if (typeLockCurrent == StructFavoriWeb.TLockUrl.tluUnlock) {
                                    btn_lock.setText(miParamsShortcut.getStringFromId(R.string.txt_btn_lock));
                                    iv_lock.setVisibility(View.GONE);
                                } else {
                                    btn_lock.setText(miParamsShortcut.getStringFromId(R.string.txt_btn_unlock));
                                    iv_lock.setVisibility(View.VISIBLE);
                                }

                                et_url.setVisibility(View.VISIBLE);
                                et_url.setText(ss.getData());
                            }

                            prepareValideBtn(StructShortcut.TShortcut.tsWeb);
                            et_libelle.setText(ss.getLibelle());
                        }else if ((ss.getTypeShortcut() == StructShortcut.TShortcut.tsBrowserFolder) || (ss.getTypeShortcut() == StructShortcut.TShortcut.tsBrowserFolderF)) {
                            prepareValideBtn(ss.getTypeShortcut());
                            et_url.setVisibility(View.GONE);
                            cb_option.setVisibility(View.VISIBLE);
                            cb_option.setText(miGeneral.getStringFromId(R.string.txt_folder_option));
                            cb_option.setChecked((ss.getFlag() & GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY) > 0);
                           cb_option2.setVisibility(View.VISIBLE);
                           cb_option2.setChecked((ss.getFlag() & GestionBrowerFolders.MASK_ONLY_SHOW) > 0);
                            et_libelle.setText(ss.getLibelle());
                        }else if ((ss.getTypeShortcut() == StructShortcut.TShortcut.tsApp) || (ss.getTypeShortcut() == StructShortcut.TShortcut.tsCommSkype) || (ss.getTypeShortcut() == StructShortcut.TShortcut.tsCommPhone)
                                    || (ss.getTypeShortcut().isDefaultFacilotab())) {
                            prepareValideBtn(ss.getTypeShortcut());
                            et_url.setVisibility(View.GONE);

                            et_libelle.setText(ss.getLibelle());
                        }else{
                            cb_option.setVisibility(View.VISIBLE);
                            cb_option.setChecked(StructFavoriWeb.TAppOpen.getTypeAppOpen(ss.getFlag()) == StructFavoriWeb.TAppOpen.tdpChrome);
                            cb_option.setText(miGeneral.getStringFromId(R.string.txt_open_url_chrome));
                            prepareValideBtn(StructShortcut.TShortcut.tsWeb);
                            et_url.setVisibility(View.VISIBLE);
                            et_url.setText(DEFAULT_CUSTOM);
                            et_libelle.setText("");
                        }
                    }
                } else if (typeShow == TShowSelect.tssComm) {
                    // Communication tab: contacts from the Skype manager and the account's phone
                    // call contacts are shown together in one list.
                    ll_custom_shortcut.setVisibility(View.GONE);

                    setSelectBtn(btn_comm);

                    GestionSkype gk = miParamsShortcut.getFacilotab().getGestionSkype();
                    List listCtcSkype  = gk.getListContacts();
                    List<StructContact> listCtcCall   = miParamsShortcut.getFacilotab().getAccountCurrent().getListContactsCommCall();
                    // With no contacts at all, the reload panel explains what to do. Its action
                    // button and listener are replaced each time according to whether an account
                    // exists or the package is installed.
                    if ((listCtcSkype.size() == 0) && (listCtcCall.size() == 0)) {
                       ll_apps_base.setVisibility(View.GONE);
                        ll_recharge_apps.setVisibility(View.VISIBLE);
                        btn_action.setVisibility(View.VISIBLE);

                        if (gk.accountExist()) {
                            tv_infos.setText(miParamsShortcut.getStringFromId(R.string.txt_info_refresh_ctc_skype));
                            btn_action.setText(miParamsShortcut.getStringFromId(R.string.btn_launch_skype));
                            btn_action.setOnTouchListener(new OnTouchBtnActionLaunchSkype());
                        } else {
                            // The same hard-coded package name is used for the install check,
                            // launch, install and video-call entries in this class.
                            if (ManagerPackageInfo.isPackageInstalled(miParamsShortcut.getContextInterface(), "com.skype.raider")) {
                                tv_infos.setText(miParamsShortcut.getStringFromId(R.string.txt_info_add_account_skype));
                                btn_action.setText(miParamsShortcut.getStringFromId(R.string.btn_launch_skype));
                                btn_action.setOnTouchListener(new OnTouchBtnActionLaunchSkype());
                            } else {
                                tv_infos.setText(miParamsShortcut.getStringFromId(R.string.txt_info_install_skype));
                                btn_action.setText(miParamsShortcut.getStringFromId(R.string.btn_install_skype));
                                btn_action.setOnTouchListener(new OnTouchBtnActionInstallSkype());
                            }
                        }

                    }else {
                        tv_title_ctc_infos.setVisibility(View.VISIBLE);
                        ll_apps_base.setVisibility(View.VISIBLE);
                        if (listCtcCall.size() > 0) {
                            // Call contacts are appended into the list obtained from the Skype
                            // manager, so both kinds appear in one list, Skype contacts first.
                            listCtcSkype.addAll(listCtcCall);
                        }
                    gl.loadlist(listCtcSkype);

                    List selItems = new ArrayList();
                    if(itemSelected != null) {
                        selItems.add(itemSelected);
                    }
                    gl.setItemSelected(selItems);
                    }
                }else if (typeShow == TShowSelect.tssDefaultFacilotab) {
                    ll_apps_base.setVisibility(View.VISIBLE);
               ll_custom_shortcut.setVisibility(View.GONE);
                    setSelectBtn(btn_facilotab_fcts);

                    // Built-in functions come from miGeneral's manager, unlike the other lists,
                    // which come from miParamsShortcut.
                    List listDefaultFacilotabFcts = miGeneral.getFacilotab().getListDefaultFacilotabFcts();

                   gl.loadlist(listDefaultFacilotabFcts);

                    List selItems = new ArrayList();
                    if(itemSelected != null) {
                        selItems.add(itemSelected);
                    }
                    gl.setItemSelected(selItems);

                }else if (typeShow == TShowSelect.tssBrowserFolder) {
                    // Folders are not listed here. The reload panel's button opens the folder
                    // browser, and the info text shows the chosen folder's label if there is one.
                    ll_apps_base.setVisibility(View.GONE);
                    ll_custom_shortcut.setVisibility(View.GONE);
                    ll_recharge_apps.setVisibility(View.VISIBLE);
                    btn_action.setVisibility(View.VISIBLE);
                    btn_action.setOnTouchListener(new OnTouchBtnActionSelectFolder());
                    btn_action.setText(miParamsShortcut.getStringFromId(R.string.btn_folder_shortcut_select));
                    setSelectBtn(btn_browser_folder);
                    btn_custom_shortcut2.setVisibility(View.GONE);

                    if((itemSelected != null) && (itemSelected instanceof StructShortcut)) {
                        StructShortcut ss = (StructShortcut)itemSelected;
                        // Only tsBrowserFolder gets the selected-folder text; tsBrowserFolderF and
                        // other types show the plain prompt.
                        if (ss.getTypeShortcut() == StructShortcut.TShortcut.tsBrowserFolder) {
                            List selItems = new ArrayList();
                            if (itemSelected != null) {
                                selItems.add(itemSelected);
                            }
                            gl.setItemSelected(selItems);
                            tv_infos.setText(miParamsShortcut.getFormatString(miParamsShortcut.getStringFromId(R.string.txt_folder_shortcut_selected), ss.getLibelle()));
                        }else{
                            tv_infos.setText(miParamsShortcut.getStringFromId(R.string.txt_folder_shortcut_select));
                        }
                    }else{
                        tv_infos.setText(miParamsShortcut.getStringFromId(R.string.txt_folder_shortcut_select));
                    }
                }

            // Recorded only after the branch so each branch above could compare against the
            // previous category.
            typeShowCurrent = typeShow;
            // The folder navigation bar applies only to storage folders and web favourites, which
            // can be nested.
            prepareActionFolder((typeShowCurrent == TShowSelect.tssBrowserFolder) || (typeShowCurrent == TShowSelect.tssWeb));
            prepareVisibilityBtnCustom(typeShow);
        }
        // Whenever the list panel is visible a one-shot layout listener is added to fit the row
        // count to the panel height. It runs even when no reload happened above.
        if(ll_apps_base.getVisibility() == View.VISIBLE) {
            lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItems());
        }
    }

    /**
     * Selection du type de bouton
     * @param bnt objet button
     */
    private void setSelectBtn(Button bnt) {
        // Highlights the given tab and greys out the other four by id. An id outside the five tabs
        // gets the highlight but leaves the others as they were.
        bnt.setBackground(miParamsShortcut.getDrawableFromAttrId(R.attr.btn_tab_violet));
        bnt.setTextColor(miParamsShortcut.getColorFromAttrId(R.attr.color_txt_btn_pink));
        switch (bnt.getId()) {
            case R.id.btn_fav_web:
                setUnselectBtn(btn_apps);
                setUnselectBtn(btn_facilotab_fcts);
                setUnselectBtn(btn_comm);
                setUnselectBtn(btn_browser_folder);
                break;
            case R.id.btn_comm:
                setUnselectBtn(btn_apps);
                setUnselectBtn(btn_fav_web);
                setUnselectBtn(btn_facilotab_fcts);
                setUnselectBtn(btn_browser_folder);
                break;
            case R.id.btn_browser_folder:
                setUnselectBtn(btn_comm);
                setUnselectBtn(btn_apps);
                setUnselectBtn(btn_fav_web);
                setUnselectBtn(btn_facilotab_fcts);
                break;
            case R.id.btn_apps:
                setUnselectBtn(btn_facilotab_fcts);
                setUnselectBtn(btn_fav_web);
                setUnselectBtn(btn_comm);
                setUnselectBtn(btn_browser_folder);
                break;
            case R.id.btn_facilotab_fcts:
                setUnselectBtn(btn_apps);
                setUnselectBtn(btn_fav_web);
                setUnselectBtn(btn_comm);
                setUnselectBtn(btn_browser_folder);
                break;
        }
    }

    /**
     * Deselection du bouton a partir d'un objet bouton
     * @param bnt objet button
     */
    private void setUnselectBtn(Button bnt) {
        bnt.setBackground(miParamsShortcut.getDrawableFromAttrId(R.attr.btn_tab_grey));
        bnt.setTextColor(miParamsShortcut.getColorFromAttrId(R.attr.color_text));
    }

    /**
     * Preparation de la liste d'action des contacts selectionnes
     * @param contact contact a traiter
     */
    private void prepareSelectAction(StructContact contact) {
        // The action page replaces the list panel. The back button swaps them back without
        // reloading.
        ll_action_base.setVisibility(View.VISIBLE);
        ll_apps_base.setVisibility(View.GONE);

        StructShortcut ss = null;
        // The title names the shortcut selected in the list when that is a StructShortcut, and
        // otherwise the contact's display name.
        if((gl.getItemSelected().size() > 0) && (gl.getItemSelected().get(0) instanceof StructShortcut)) {
            ss = (StructShortcut)gl.getItemSelected().get(0);
        }
        if(ss != null) {
            tv_title_action_infos.setText(miParamsShortcut.getFormatString(miGeneral.getStringFromId(R.string.txt_params_action_shortcut), ss.getLibelle()));
        }else{
            tv_title_action_infos.setText(miParamsShortcut.getFormatString(miGeneral.getStringFromId(R.string.txt_params_action_shortcut), contact.getDisplayName()));
        }

        // Copied into a new list so that adding the video-call entry below does not grow the
        // contact's own action list.
        List<StructContactCall> lActions = new ArrayList<>(contact.getListCallAction());

        // A non-empty Skype id adds a video-call entry marked by id_data_contact -1, with the
        // Skype id stored in its mime_type field. OnTouchItemContactAction relies on this -1
        // marker to build a tsCommSkype shortcut.
        if(contact.getIdSkype().length() > 0) {
            StructContactCall skypeVideoCall = new StructContactCall(miGeneral.getActivityMain());
            skypeVideoCall.setId_data_contact(-1);
            skypeVideoCall.setMime_type(contact.getIdSkype());
            skypeVideoCall.setPackage_name("com.skype.raider");
            skypeVideoCall.setId_text(R.string.btn_action_call_video);
            lActions.add(skypeVideoCall);
        }
       glCtcAct.loadlist(lActions);

        // Rebuilds the entry matching the saved shortcut so it appears selected. Skype entries are
        // rebuilt with the same marker and id; phone entries only when loadData parses the stored
        // data.
        List selItems = new ArrayList();
        if(ss != null) {
            StructContactCall sccToSelect = new StructContactCall(miGeneral.getActivityMain());
            if (ss.getTypeShortcut() == StructShortcut.TShortcut.tsCommSkype) {
                sccToSelect.setId_data_contact(-1);
                sccToSelect.setMime_type(ss.getData());
                sccToSelect.setPackage_name("com.skype.raider");
                selItems.add(sccToSelect);
            }else if (ss.getTypeShortcut() == StructShortcut.TShortcut.tsCommPhone) {
                if(sccToSelect.loadData(ss.getData())) {
                    selItems.add(sccToSelect);
                }
            }
        }
       glCtcAct.setItemSelected(selItems);

        // The action list is sized after layout, like the main list.
        lv_left_actions.getViewTreeObserver().addOnGlobalLayoutListener(new OnUpdateSizeItemsActionCall());
    }

    /**
     * Preparation de la liste des fichiers selectionnes
     * @param visible visible affiche ou non le bouton
     */
    private void prepareActionFolder(boolean visible) {
        // Tag is cleared first so the back button defaults to file navigation until
        // prepareActionWebFolder stores a favourite in it. Both buttons start invisible and are
        // shown only when the first selected item allows it.
        if (visible) {
            ll_action_folder.setVisibility(View.VISIBLE);
            Object data = gl.getItemSelected().size() > 0 ? gl.getItemSelected().get(0) : null;
            btn_back_folder.setVisibility(View.INVISIBLE);
            btn_back_folder.setTag(null);
            btn_open_folder.setVisibility(View.INVISIBLE);
            if ((data != null) && (data instanceof StructShortcut)) {
                StructShortcut ss = (StructShortcut) data;
                if (ss.getTypeShortcut() == StructShortcut.TShortcut.tsBrowserFolder) {
                    File fileSelect = new File(ss.getData());
                    File fileRoot = ManageDisk.getFile(miGeneral.getContextInterface(), null, null, ManageDisk.TFolder.tfDefaultExt);
                    // Back is offered only when the folder's parent is not the storage root. For
                    // example, with root /r, folder /r/A/B has parent /r/A and gets back, while
                    // /r/A has parent /r and does not.
                    btn_back_folder.setVisibility(!fileRoot.getPath().equals(fileSelect.getParent()) ? View.VISIBLE : View.INVISIBLE);
                    // Open is offered only when listFiles returns a non-null array with at least
                    // one entry accepted by the filter.
                    File[] listfiles = fileSelect.listFiles(new GestionBrowerFolders.FilterExcludeDirectoryEmpty(true, false, miGeneral.getAccountCurrent()));
                    btn_open_folder.setVisibility((listfiles != null) && (listfiles.length > 0) ? View.VISIBLE : View.INVISIBLE);
                } else if (ss.getTypeShortcut() == StructShortcut.TShortcut.tsWeb) {
                    StructFavoriWeb sfw = ss.getFavWebInfo();
                    // For favourites, back needs a non-zero parent id and open needs the entry to
                    // be a folder.
                    btn_back_folder.setVisibility(sfw.getIdParent() != 0 ? View.VISIBLE : View.INVISIBLE);
                    btn_open_folder.setVisibility(sfw.isFolder()? View.VISIBLE : View.INVISIBLE);
                }
            }
        }else{
            // INVISIBLE keeps the bar's space in the layout, so the list does not move when the
            // bar hides.
            ll_action_folder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Preparation des actions liees aux favoris Web
     * @param sfw objet favori Web
     */
    private void prepareActionWebFolder(StructFavoriWeb sfw) {
        // Stores the favourite folder as the back button's tag. The back handler then loads the
        // contents of that favourite's parent. A null favourite hides the bar.
        if(sfw != null) {
            ll_action_folder.setVisibility(View.VISIBLE);
            btn_back_folder.setVisibility(View.VISIBLE);
            btn_back_folder.setTag(sfw);
            btn_open_folder.setVisibility(View.GONE);
        }else {
            ll_action_folder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Preparation de la visibilite des boutons de personnalisation
     * @param tss valeur qui permet d'identifier le bouton a afficher
     */
    private void prepareVisibilityBtnCustom(TShowSelect tss) {
        // The edit buttons are shown only when the first list selection is a shortcut of the
        // category's own type. On the favourites tab they are always shown, so a new web shortcut
        // can be created there. tssCustom and tssNull have no case and hide them.
        Object data = gl.getItemSelected().size() > 0 ? gl.getItemSelected().get(0) : null;
        boolean showSb = false;
        switch (tss) {
            case tssApps:
                showSb = (data != null) && (data instanceof StructShortcut) && (((StructShortcut)data).getTypeShortcut() == StructShortcut.TShortcut.tsApp);
                break;
            case tssComm:
                showSb = (data != null) && (data instanceof StructShortcut) &&
                         ((((StructShortcut)data).getTypeShortcut() == StructShortcut.TShortcut.tsCommSkype) || (((StructShortcut)data).getTypeShortcut() == StructShortcut.TShortcut.tsCommPhone));
                break;
            case tssWeb:
                showSb = true;
                break;
            case tssBrowserFolder:
                showSb = ((data != null) && (data instanceof StructShortcut) && (((StructShortcut)data).getTypeShortcut() == StructShortcut.TShortcut.tsBrowserFolder));
                break;
            case tssDefaultFacilotab:
                showSb = (data != null) && (data instanceof StructShortcut) && (((StructShortcut)data).getTypeShortcut().isDefaultFacilotab());
                break;
        }
       btn_custom_shortcut.setVisibility(showSb ?  View.VISIBLE : View.GONE);
       btn_custom_shortcut2.setVisibility(showSb ?  View.VISIBLE : View.GONE);
    }

    /**
     * prepare l'affichage du bouton de validation
     * @param type valeur qui permet d'afficher le bon famille de bouton
     */
    private void prepareValideBtn(StructShortcut.TShortcut type){
        // Highlights the tab that belongs to a shortcut type. tsNull, tsBrowserFolderF and any
        // type not listed leave the highlight as it was.
        switch (type) {
            case tsWeb:
                setSelectBtn(btn_fav_web);
                break;
            case tsCommSkype:
            case tsCommPhone:
                setSelectBtn(btn_comm);
                break;
            case tsApp:
                setSelectBtn(btn_apps);
                break;
            case tsMessageF:
            case tsAgendaF:
            case tsAppsF:
            case tsGaleryF:
            case tsGamesF:
            case tsContactsF:
            case tsInformationF:
            case tsWebF:
                setSelectBtn(btn_facilotab_fcts);
                break;
            case tsBrowserFolder:
                setSelectBtn(btn_browser_folder);
                break;
        }
    }

    /**
     * Ajout ou mise a jour d'un raccourci apres verification de son unicite
     * @param ss raccourci a verifier et sauvegarder
     */
    private void saveValidShortcut(StructShortcut ss) {
        try {
            // The shortcut list is loaded lazily when empty, because the duplicate checks below
            // compare against it by indexOf equality.
            GestionDatasShortcut gds = miParamsShortcut.getGestionDatasShortcuts(null);
            if(gds.getListShortcut().size() == 0) {
            gds.loadListShortcuts(true, null, !miParamsShortcut.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris());
            }
            boolean isSucces = false;
            // A non-zero id means the shortcut already exists, so it is updated; zero means a new
            // one is added.
            if(ss.getIdShortcut() != 0) {
                StructShortcut ssToSearch = new StructShortcut();
                // Comparison copies are built with copy(..., false), for the new values and for
                // the version originally received in itemSelectedBase.
                ssToSearch.copy(ss, false);
                StructShortcut ssOldToSearch = new StructShortcut();
                ssOldToSearch.copy((StructShortcut)itemSelectedBase, false);
                // The update is allowed when no stored shortcut equals the new values, when the
                // equal one is this same shortcut, or when the equal one is also the entry
                // matching the original version. Otherwise an already-exists message is shown.
                if( (gds.getListShortcut().indexOf(ssToSearch) ==  -1)
                        ||(gds.getListShortcut().get(gds.getListShortcut().indexOf(ssToSearch)).getIdShortcut() == ss.getIdShortcut())
                        ||(gds.getListShortcut().get(gds.getListShortcut().indexOf(ssToSearch)).getIdShortcut() == gds.getListShortcut().get(gds.getListShortcut().indexOf(ssOldToSearch)).getIdShortcut())) {
                    // A negative id takes the id of the stored entry equal to the new values, or
                    // failing that the one equal to the original, so the update hits the stored
                    // row.
                    if((ss.getIdShortcut() < 0) && (gds.getListShortcut().indexOf(ssToSearch) != -1) && (gds.getListShortcut().get(gds.getListShortcut().indexOf(ssToSearch)).getIdShortcut() != ss.getIdShortcut())){
                        ss.setIdShortcut(gds.getListShortcut().get(gds.getListShortcut().indexOf(ssToSearch)).getIdShortcut());
                    }else if ((ss.getIdShortcut() < 0) && (gds.getListShortcut().indexOf(ssOldToSearch) != -1) && (gds.getListShortcut().get(gds.getListShortcut().indexOf(ssOldToSearch)).getIdShortcut() != ss.getIdShortcut())) {
                        ss.setIdShortcut(gds.getListShortcut().get(gds.getListShortcut().indexOf(ssOldToSearch)).getIdShortcut());
                    }

                    isSucces = gds.updateShortcut(ss, true, null);
                }else{
                    Map<Integer, Integer> mapButtons = new HashMap<>();
                    mapButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                    miParamsShortcut.showMessage(null, miParamsShortcut.getStringFromId(R.string.txt_shortcut_exist), mapButtons, null, false, false);
                }
            }else{
                // New shortcuts are added only when no equal shortcut is stored. A new application
                // shortcut also makes the account rebuild its media filter.
                int indexExist = gds.getListShortcut().indexOf(ss);
                if(indexExist == -1) {
                    isSucces = gds.addShortcut(ss, true, null);
                    if(isSucces && (ss.getTypeShortcut() == StructShortcut.TShortcut.tsApp)) {
                        miParamsShortcut.getAccountCurrent().initFiltreMedia(miParamsShortcut.getFacilotab());
                    }

                }else{
                    Map<Integer, Integer> mapButtons = new HashMap<>();
                    mapButtons.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                    miParamsShortcut.showMessage(null, miParamsShortcut.getStringFromId(R.string.txt_shortcut_exist), mapButtons, null, false, false);
                }
            }
            // After a successful save the icon is rendered to its file under the account folder
            // and the shortcut edit view is shown. When nothing was saved the screen stays as it
            // is.
            if(isSucces) {
                GestionImage.saveDrawbleToFile(ss.getIcon(miParamsShortcut, miParamsShortcut.getAccountCurrent().getPathFolder()),
                        ss.getIconPath(miParamsShortcut.getAccountCurrent().getPathFolder()));

                miParamsShortcut.showView(ManagerInterface.TShowView.tsvParamsShortcutEdit, true);
            }

        }catch (Exception e) {
            GestionLog.logError("error saveValidShortcut : "+e.getMessage());
        }
    }

    /** *****************************************************************************************************************
     *  Ecouteurs View Listener
     ** *****************************************************************************************************************/
    private class OnTouchBtnBrowserFolder implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                // Like the other buttons here, it acts on the press (ACTION_DOWN) and returns true
                // to take the whole gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loadItemsShow(TShowSelect.tssBrowserFolder);
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnFacilotabFcts.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    private class OnTouchBtnBackFolder implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try{

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // A favourite stored in the tag means the bar was armed for web folders: its
                    // parent's favourites are loaded and the bar is re-armed with that parent.
                    // Otherwise the bar navigates storage folders.
                    if (btn_back_folder.getTag() != null) {
                        Object obj = btn_back_folder.getTag();
                        if (obj instanceof StructFavoriWeb) {
                            StructFavoriWeb sfw = ((StructFavoriWeb)obj).getParent();
                           prepareActionWebFolder(sfw);
                            gfw = miParamsShortcut.getAccountCurrent().getGestionFavoriWeb();
                            if(gfw.loadListWebs(false, false, sfw)) {
                              List listeFavs = gfw.getListFavs();
                              gl.loadlist(listeFavs);
                            }
                        }
                    }else{
                        // The first row's parent is the folder on display, so its grandparent is
                        // one level up. For example, rows under /r/A/B give /r/A, whose filtered
                        // entries replace the list and whose selection is cleared.
                        if (cam.listData.size() > 0) {
                            Object obj = cam.listData.get(0);
                            if (obj instanceof File) {
                                File fileParent = ((File) obj).getParentFile().getParentFile();
                                File[] listfiles = fileParent.listFiles(new GestionBrowerFolders.FilterExcludeDirectoryEmpty(true, false, miGeneral.getAccountCurrent()));
                                ArrayList liste = new ArrayList(Arrays.asList(listfiles));
                               gl.loadlist(liste);
                               gl.setItemSelected(new ArrayList<>());
                                btn_open_folder.setVisibility(View.INVISIBLE);
                                // Back hides once the displayed folder is the storage root, so
                                // navigation cannot go above it.
                                btn_back_folder.setVisibility((fileParent.getPath().equals(ManageDisk.getFile(miGeneral.getContextInterface(), null, null, ManageDisk.TFolder.tfDefaultExt).getPath())) ? View.INVISIBLE : View.VISIBLE);
                            }
                        }
                    }
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnBackFolder.onTouch : "+e.getMessage());
            }
            return bRetour;

        }
    }

    private class OnTouchBtnOpenFolder implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try{

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                   List liste = null;
                   // Opens the first selected item. A storage folder lists its filtered entries; a
                   // favourite folder loads its favourites (first argument true) and arms the back
                   // button with it.
                   Object data = gl.getItemSelected().size() > 0 ? gl.getItemSelected().get(0) : null;
                    if ((data != null) && (data instanceof StructShortcut)) {
                        StructShortcut ss = (StructShortcut)data;

                        if (ss.getTypeShortcut() == StructShortcut.TShortcut.tsBrowserFolder) {
                            File fileToOpen = new File(ss.getData());
                            File[] listfiles = fileToOpen.listFiles(new GestionBrowerFolders.FilterExcludeDirectoryEmpty(true, false, miGeneral.getAccountCurrent()));
                            liste = new ArrayList(Arrays.asList(listfiles));
                        }else if (ss.getTypeShortcut() == StructShortcut.TShortcut.tsWeb) {
                            StructFavoriWeb sfw = ss.getFavWebInfo();

                            if(miParamsShortcut.getAccountCurrent().getGestionFavoriWeb().loadListWebs(true, false, sfw)) {
                                liste = miParamsShortcut.getAccountCurrent().getGestionFavoriWeb().getListFavs();
                            }

                           prepareActionWebFolder(sfw);
                        }
                       // liste stays null when the item is neither kind or the favourite load
                       // fails, and that null is passed to loadlist.
                       gl.loadlist(liste);
                       gl.setItemSelected(new ArrayList<>());
                        btn_open_folder.setVisibility(View.INVISIBLE);
                        // After opening, back is always offered and open hidden, since nothing is
                        // selected in the new level.
                        btn_back_folder.setVisibility(View.VISIBLE);
                    }
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnOpenFolder.onTouch : "+e.getMessage());
            }
            return bRetour;

        }
    }

    /**
     * Classe qui gere l'ecouteur View.OnTouchListener pour la gestion du bouton Facilotab
     */
    private class OnTouchBtnFacilotabFcts implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    loadItemsShow(TShowSelect.tssDefaultFacilotab);
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnFacilotabFcts.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Classe qui gere l'ecouteur View.OnTouchListener pour la gestion du bouton Applications
     */
    private class OnTouchBtnApps implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    loadItemsShow(TShowSelect.tssApps);
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnApps.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Classe qui gere l'ecouteur View.OnTouchListener pour la gestion du bouton Favoris Web
     */
    private class OnTouchBtnFavWeb implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    loadItemsShow(TShowSelect.tssWeb);
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnApps.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Classe qui gere l'ecouteur View.OnTouchListener pour la gestion du bouton Communication
     */
    private class OnTouchBtnComm implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {


                    loadItemsShow(TShowSelect.tssComm);
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnApps.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Ecouteur View.OnTouchListener du bouton de sauvegarde
     */
    private class OnTouchBtnSave implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Saving happens only when the manager's canClick() allows it.
                    if (miParamsShortcut.canClick()) {
                        StructShortcut ssShortcutToSave = null;
                        // A selection in the list wins over itemSelected. Both casts expect
                        // StructShortcut; another type throws into the catch and nothing is saved.
                        if (itemSelected != null) {
                           ssShortcutToSave = (StructShortcut) itemSelected;
                        }
                        if (gl.getItemSelected().size() > 0) {
                            ssShortcutToSave = (StructShortcut) gl.getItemSelected().get(0);
                        }
                        if (ssShortcutToSave != null) {
                           saveValidShortcut(ssShortcutToSave);
                        }
                    }
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnApps.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Classe qui gere l'ecouteur View.OnTouchListener pour la gestion du bouton 'Edit' du mode custom
     */
    private class OnTouchBtnCustomShortcut implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                   // The list's first selection replaces itemSelected itself (no copy), so the
                   // form edits that list object. An empty selection keeps the shortcut already
                   // under edit.
                   List<Object> liste = gl.getItemSelected();
                    if (liste.size() > 0) {
                        itemSelected = liste.get(0);
                    }
                    // Not forced: when the form is already showing, it is not rebuilt.
                    loadItemsShow(TShowSelect.tssCustom);
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnApps.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Classe qui gere l'ecouteur View.OnTouchListener pour la gestion du bouton 'Ajout' du mode custom
     */
    private class OnTouchBtnAddCustomShortcut implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Keyboard closed before any message or view change.
                    miGeneral.hideKeyboard();

                   // The saved shortcut is always a new object, so a cancelled or failed save
                   // leaves itemSelected as it was.
                   StructShortcut ss = new StructShortcut();

                    // The selection is copied when the URL field is hidden (folder, application,
                    // contact or built-in forms) or when it is already a web shortcut. A non-web
                    // item shown with the URL field starts from an empty shortcut instead.
                    if ((itemSelected != null) && (itemSelected instanceof StructShortcut)
                            && ((et_url.getVisibility() != View.VISIBLE) || (((StructShortcut) itemSelected).getTypeShortcut() == StructShortcut.TShortcut.tsWeb))) {
                        ss.copy((StructShortcut) itemSelected);
                    }

                    switch (ss.getTypeShortcut()) {
                        // An untyped shortcut becomes a web shortcut. The URL is taken only when
                        // its field is shown, since folders hide it. The flags are rebuilt from
                        // the lock state, the open mode and the Chrome checkbox.
                        case tsNull: case tsWeb:
                            // Label read before the type is forced to web, and the old URL kept to
                            // detect a change.
                            String libelle = et_libelle.getText().toString();
                            String old_data = ss.getData();
                            ss.setTypeShortcut(StructShortcut.TShortcut.tsWeb);
                           if(et_url.getVisibility() == View.VISIBLE) {
                                ss.setData(et_url.getText().toString());
                           }

                                ss.setLibelle(libelle);
                            // Flags are rebuilt as lock bits ORed with the open mode decoded from
                            // the old flag. The tdpChrome mode is added when the checkbox is
                            // visible and checked.
                            int flags = typeLockCurrent.toInt() | StructFavoriWeb.TAppOpen.getTypeAppOpen(ss.getFlag()).toInt();
                            flags = (cb_option.getVisibility() == View.VISIBLE) && cb_option.isChecked() ? flags | StructFavoriWeb.TAppOpen.tdpChrome.toInt() : flags;
                            ss.setFlag(flags);
                            // An unchanged URL saves at once. A new or changed one shows a waiting
                            // dialog and is checked on a background thread, which saves or asks
                            // the user when it finishes.
                            if((old_data != null) && (old_data.equals(ss.getData()))) {
                                saveValidShortcut(ss);
                            }else{
                                msg = miParamsShortcut.showMessage(null, miParamsShortcut.getStringFromId(R.string.msg_verifier_fav_site), null, null, true, true);
                                CheckValidUrl accountCnnTask = new CheckValidUrl(ss);
                                // CheckValidUrl's own executeOnExecutor ignores the executor and
                                // starts its thread.
                                accountCnnTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            break;
                        case tsBrowserFolder: case tsBrowserFolderF:
                            // A blank label saves nothing and shows no message. The label is
                            // trimmed before it is stored.
                            String libelleF = et_libelle.getText().toString().trim();
                            if (libelleF.length() > 0) {
                               ss.setLibelle(libelleF);
                               // The folder flag is rebuilt from the two checkboxes alone, so any
                               // other bits of the old flag are dropped.
                               int flag = cb_option.isChecked() ? GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY : 0;
                               flag |= cb_option2.isChecked() ? GestionBrowerFolders.MASK_ONLY_SHOW : 0;
                               ss.setFlag(flag);
                                saveValidShortcut(ss);
                            }
                            break;
                        case tsApp: case tsCommSkype: case tsCommPhone: case tsMessageF: case tsContactsF: case tsAgendaF: case tsAppsF: case tsGaleryF: case tsGamesF: case tsInformationF: case tsWebF:
                            // These types only change their trimmed label; type, data and flag
                            // come from the copied shortcut.
                            ss.setLibelle(et_libelle.getText().toString().trim());
                            saveValidShortcut(ss);
                            break;
                        default:
                            break;
                    }
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnApps.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Classe qui gere l'ecouteur View.OnTouchListener pour la gestion du bouton de verrouillage
     */
    private class OnTouchBtnLockWeb implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Toggles between the two lock states and updates the button text and lock
                    // icon to match. The new state is only applied to the flag when the add button
                    // saves.
                    if (typeLockCurrent == StructFavoriWeb.TLockUrl.tluUnlock) {
                        typeLockCurrent = StructFavoriWeb.TLockUrl.tluLock;
                        btn_lock.setText(miParamsShortcut.getStringFromId(R.string.txt_btn_unlock));
                        iv_lock.setVisibility(View.VISIBLE);
                    }else{
                        typeLockCurrent = StructFavoriWeb.TLockUrl.tluUnlock;
                        btn_lock.setText(miParamsShortcut.getStringFromId(R.string.txt_btn_lock));
                        iv_lock.setVisibility(View.GONE);
                    }
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnApps.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Classe qui gere l'ecouteur View.OnTouchListener pour la gestion du bouton retour de la page action
     */
    private class OnTouchBtnBackAction implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Returns to the list without undoing an action already chosen, since action
                    // taps change the shortcut at once.
                    ll_apps_base.setVisibility(View.VISIBLE);
                    ll_action_base.setVisibility(View.GONE);
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnApps.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    /**
     * Ecouteur CustomArrayAdapterParamsShortcut.OnActionItem pour la selection d'un item
     */
    private class OnTouchItemShortcut implements CustomArrayAdapterParamsShortcut.OnActionItem {
        @Override
        public void onTouchItem(Object item) {
            try {
                // Only favourite folders react: the back button is armed with the tapped folder so
                // back can load its parent's favourites.
                if((item instanceof StructFavoriWeb) && ((StructFavoriWeb)item).isFolder()) {
                    StructFavoriWeb sfw = (StructFavoriWeb)item;
                    prepareActionWebFolder(sfw);
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchItemShortcut.onTouchItem : "+e.getMessage());
            }
        }
    }

    /**
     * Ecouteur CustomArrayAdapterParamsShortcutContactAction.OnActionItem pour la selection d'un contact
     */
    private class OnTouchItemContactAction implements CustomArrayAdapterParamsShortcutContactAction.OnActionItem {
        @Override
        public void onTouchItem(Object item) {
            try {
                if((item instanceof StructContactCall)) {
                    StructContactCall ctcAct = (StructContactCall)item;
                    StructShortcut ss = null;
                    // The target is chosen like the save button does it: the list selection if
                    // any, else itemSelected. It is changed in place and saved later by a save
                    // button.
                    if (itemSelected != null) {
                       ss = (StructShortcut) itemSelected;
                    }
                    if (gl.getItemSelected().size() > 0) {
                        ss = (StructShortcut) gl.getItemSelected().get(0);
                    }
                    if (ss != null) {
                        // A positive data id makes a phone shortcut storing the action's save
                        // data. The -1 marker makes a Skype shortcut storing the id held in
                        // mime_type. Any other id leaves the shortcut unchanged.
                        if(ctcAct.getId_data_contact() > 0) {
                            ss.setTypeShortcut(StructShortcut.TShortcut.tsCommPhone);
                            ss.setData(ctcAct.getDataSave());
                        }else if (ctcAct.getId_data_contact() == -1) {
                            ss.setTypeShortcut(StructShortcut.TShortcut.tsCommSkype);
                            ss.setData(ctcAct.getMime_type());
                        }
                    }
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchItemShortcut.onTouchItem : "+e.getMessage());
            }
        }
    }

    /**
     * Background URL check run as a plain Thread that follows AsyncTask's method names. run calls
     * doInBackground on the worker thread and onPostExecute posts the result to the handler's
     * thread.
     */
    private class CheckValidUrl extends Thread {
        boolean  connected = false;
        StructShortcut ss = null;

        public CheckValidUrl(StructShortcut ss) {
            this.ss = ss;
        }

        protected Boolean doInBackground(String... params) {
            // Connectivity is recorded so that a failed check can tell "no network" apart from
            // "invalid address".
            connected = GestionConnectivity.isConnected(miParamsShortcut.getContextInterface(), true);

            // Network access to test the URL happens here, off the UI thread.
            return GestionWS.isValidUrl(ss.getData());
        }

        public void executeOnExecutor(Executor exec) {
        start();
        }

        public void run() {
            try {
                Boolean valid = doInBackground();
                valid = valid.booleanValue();
                onPostExecute(valid);
            }catch(Exception e) {
                GestionLog.logWarning("error ViewParamsShortcutSelect.CheckValidUrl.run : "+e.getMessage());
            }

        }
        protected void onPostExecute(final Boolean isValid) {
            // Posted to the handler because dialogs, views and the save path must run on the
            // handler's (UI) thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (msg != null) {
              GestionMessage.forceDismiss(msg);
                        msg = null;
                    }

                    // A valid URL deletes the cached icon file and clears the icon, so
                    // saveValidShortcut renders and writes a fresh one for the new address.
                    if(isValid) {
                        File iconToDelete = new File(ss.getIconPath(miParamsShortcut.getAccountCurrent().getPathFolder()));
                        ss.setIcon(null);
                        if (iconToDelete.exists()) {
                            iconToDelete.delete();
                        }
                         saveValidShortcut(ss);
                    }else {
                        Map<Integer, Integer> mapButtons = new HashMap<>();
                        mapButtons.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                        mapButtons.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
                        Map<Integer, GestionMessage.Function> mapFunction = new HashMap<>();
                        mapFunction.put(R.string.BTN_POS_RIGHT, new actionBtnYes());
                        if (!connected) {
                            miParamsShortcut.showMessage(null, miParamsShortcut.getStringFromId(R.string.msg_disconnect_network), mapButtons, mapFunction, false, false);
                        }else{
                            miParamsShortcut.showMessage(null, miParamsShortcut.getStringFromId(R.string.msg_address_no_valid), mapButtons, mapFunction, false, false);
                        }
                    }
                }
            });
        }

        private class actionBtnYes implements GestionMessage.Function {

            /**
             * Lance la function voulu au clique d'un bouton
             */
            public void runFunction() {
              // Saves without clearing the old icon, unlike the valid-URL path.
              saveValidShortcut(ss);
            }
        }
    }

    private class CheckedBoxOption implements CompoundButton.OnCheckedChangeListener{
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                StructShortcut ss = null;
                // Only itemSelected is changed, never the list selection, so these checkboxes act
                // on the shortcut shown in the custom form.
                if ((itemSelected != null) && (itemSelected instanceof StructShortcut)){
                    ss = (StructShortcut)itemSelected;
                }
                if(ss != null) {
                    switch(ss.getTypeShortcut()) {
                        case tsBrowserFolder:
                    // Changes the flag only when the box differs from the bit, so setChecked calls
                    // made in loadItemsShow with the same state leave the flag alone.
                    if (isChecked != ((ss.getFlag() & GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY) > 0)) {
                            int flag = isChecked ? ss.getFlag() | GestionBrowerFolders.MASK_SHOW_SUBDIRECTORY : ss.getFlag() & GestionBrowerFolders.NOT_MASK_SHOW_SUBDIRECTORY;
                            ss.setFlag(flag);
                        }
                            break;
                        case tsWeb:
                            if (isChecked != ((ss.getFlag() & 0x30) > 0)) {
                                // Web shortcuts use fixed masks: checking sets 0x30, unchecking
                                // keeps only bits in 0x0F. For example 0x05 becomes 0x35, and 0x35
                                // goes back to 0x05.
                                int flag = isChecked ? ss.getFlag() | 0x30 : ss.getFlag() & 0x0F;
                                ss.setFlag(flag);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }catch(Exception e) {
                GestionLog.logError("Error ViewParamsShortcutSelect.CheckedBoxOption.onCheckedChanged: "+e.getMessage());
            }
        }
    }

    private class CheckedBoxOption2 implements CompoundButton.OnCheckedChangeListener{
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                StructShortcut ss = null;
                if ((itemSelected != null) && (itemSelected instanceof StructShortcut)){
                    ss = (StructShortcut)itemSelected;
                }
                // Applies the MASK_ONLY_SHOW bit to the selected shortcut whatever its type, again
                // only when the state actually changes.
                if((ss != null) && (isChecked != ((ss.getFlag() & GestionBrowerFolders.MASK_ONLY_SHOW) > 0 )))  {

                    int flag =isChecked? ss.getFlag() | GestionBrowerFolders.MASK_ONLY_SHOW : ss.getFlag() & GestionBrowerFolders.NOT_MASK_ONLY_SHOW;
                    ss.setFlag(flag);
                }
            }catch(Exception e) {
                GestionLog.logError("Error ViewParamsShortcutSelect.CheckedBoxOption.onCheckedChanged: "+e.getMessage());
            }
        }
    }

    private class OnTouchBtnActionLaunchSkype implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Hides the button and shows a waiting text, asks the parameters view to
                    // refresh when it is next shown, then launches the package so contacts can be
                    // synced there.
                    btn_action.setVisibility(View.GONE);
                    tv_infos.setText(miParamsShortcut.getStringFromId(R.string.txt_info_launch_skype));
                    miGeneral.setDataView(ManagerInterface.TShowView.tsvParameters, new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));
                    ManagerPackageInfo.launchPackageName("com.skype.raider", miParamsShortcut.getContextInterface(), miParamsShortcut.getManagerAnalytics() );
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnActionLaunchSkype.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    private class OnTouchBtnActionInstallSkype implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Cancels any earlier poll before starting a new one. The package's installer
                    // is launched when it is already in the application list; otherwise its store
                    // page is opened. Polling resumes every 500 ms.
                    handler.removeCallbacks(rInstallSkype);
                    StructApplication saSkype = new StructApplication();
                    saSkype.setPackageName("com.skype.raider");
                    btn_action.setVisibility(View.GONE);
                    tv_infos.setText(miParamsShortcut.getStringFromId(R.string.txt_info_launch_install_skype));
                    // The lookup uses a StructApplication carrying only the package name, so the
                    // match depends on StructApplication's equality.
                    if(miParamsShortcut.getFacilotab().getListApplications().indexOf(saSkype) != -1) {
                        miParamsShortcut.getFacilotab().launchInstallPackageName("com.skype.raider");
                    }else{
                        ManagerPackageInfo.openMarketApps("com.skype.raider", miParamsShortcut.getContextInterface(), miParamsShortcut.getFacilotab().getManagerAnalytics());
                    }
                    rInstallSkype.resetNbCheck();
                    handler.postDelayed(rInstallSkype, 500);
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnActionInstallSkype.onTouch : "+e.getMessage());
            }
            return bRetour;
        }
    }

    private class OnTouchBtnActionSelectFolder implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean bRetour = false;
            try {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Opens the folder browser at the default external folder, with subdirectory
                    // and show-only options on and the original shortcut preselected.
                    miGeneral.showView(ManagerInterface.TShowView.tsvBrowserFolders, new DatasView(ViewBrowserFolders.TDataView.tdvStartFolder, ManageDisk.getFile(miGeneral.getContextInterface(), null, null, ManageDisk.TFolder.tfDefaultExt)),
                                                                                                     new DatasView(ViewBrowserFolders.TDataView.tdvShowSubDirectory, true),
                                                                                                     new DatasView(ViewBrowserFolders.TDataView.tdvShowOnly, true),
                                                                                                     new DatasView(ViewBrowserFolders.TDataView.tdvSelected, itemSelectedBase));
                    bRetour = true;
                }
            }catch(Exception e) {
                GestionLog.logError("error OnTouchBtnActionInstallSkype.onTouch : "+e.getMessage());
            }
            return bRetour;
          }
    }

    /** *****************************************************************************************************************
     *  Classes diverses
     ** *****************************************************************************************************************/

    private class RInstallSkype implements Runnable{
        /**
         * Counts failed polls since the last reset.
         */
        int  nbCheck    = 0;

        @Override
        public void  run() {
            // Once the package is installed, the application list is reloaded and the current
            // category is rebuilt with force. Until then it retries every 500 ms until hideView or
            // the next loadItemsShow cancels it.
            if(ManagerPackageInfo.isPackageInstalled(miParamsShortcut.getContextInterface(), "com.skype.raider")) {
                miParamsShortcut.getFacilotab().loadListApplication();
                loadItemsShow(typeShowCurrent, true);
            }else{
                nbCheck ++;

                handler.postDelayed(this, 500);
            }
        }

        public void resetNbCheck() {
            nbCheck = 0;
        }
    }

    /**
     * CLasse qui gere la mise a jour de la taille des items
     */
    private class OnUpdateSizeItems implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            try {
                // Removed at once so the listener runs for one layout pass. It is added again when
                // no row fits yet or when measuring throws, for example on an unset adapter or
                // zero row height.
                lv_left_apps.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (lv_left_apps.getAdapter().getCount() > 0) {
                    int desiredWidth  = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    // The first row is inflated and measured without constraints to get the height
                    // of one row.
                    View mView        = lv_left_apps.getAdapter().getView(0, null, lv_left_apps);
                    mView.measure(desiredWidth, desiredWidth);

                    // Rows that fit, and padding that centres them. For example a 600 px panel
                    // with 110 px rows gives 5 rows, 555 px used and 22 px of padding at top and
                    // bottom.
                    int maxItems = ll_listes.getHeight() / mView.getMeasuredHeight();
                    int hautReel = mView.getMeasuredHeight() * maxItems + 5;
                    int  pad     = (ll_listes.getHeight() - hautReel) / 2;
                    ll_listes.setPadding(0, pad, 0, pad);

                   GestionLog.log("maxItems = "+maxItems);
                    // Doubled because the adapter feeds both columns; the up and down buttons are
                    // then refreshed for the new page size.
                    cam.setMaxItems(maxItems * 2);
                    gl.gestionBtnUpDown();
                    if (maxItems == 0) {
                        lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                }
            }catch(Exception e) {
                lv_left_apps.getViewTreeObserver().addOnGlobalLayoutListener(this);
                GestionLog.logWarning("ViewParamsShortcutSelect.OnUpdateSizeItems.onGlobalLayout: "+e.getMessage());
            }
        }
    }

    /**
     * CLasse qui gere la mise a jour de la taille des items de la page action
     */
    private class OnUpdateSizeItemsActionCall implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            try {
                lv_left_actions.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (lv_left_actions.getAdapter().getCount() > 0) {
                    int desiredWidth  = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    View mView        = lv_left_actions.getAdapter().getView(0, null, lv_left_actions);
                    mView.measure(desiredWidth, desiredWidth);

                    // Same fitting as the main list, using the action panel's height.
                    int maxItems = ll_liste_action.getHeight() / mView.getMeasuredHeight();
                    int hautReel = mView.getMeasuredHeight() * maxItems + 5;
                    int  pad     = (ll_liste_action.getHeight() - hautReel) / 2;
                    ll_liste_action.setPadding(0, pad, 0, pad);

                    // Not doubled, since the action list has a single column.
                    camCtc.setMaxItems(maxItems);
                    glCtcAct.gestionBtnUpDown();
                    if (maxItems == 0) {
                        lv_left_actions.getViewTreeObserver().addOnGlobalLayoutListener(this);
                    }
                }
            }catch(Exception e) {
                lv_left_actions.getViewTreeObserver().addOnGlobalLayoutListener(this);
                GestionLog.logWarning("ViewParamsShortcutSelect.OnUpdateSizeItemsActionCall.onGlobalLayout: "+e.getMessage());
            }
        }
    }
}
