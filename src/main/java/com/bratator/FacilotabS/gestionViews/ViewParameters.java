/*
 * Runs the settings screen: a menu of setting categories on one side and a content frame whose
 * pages are switched by a second ManagerInterface, miParams. Callers set an init type, an access
 * level and a back-button flag through setDataView; prepareActionView then picks the first page,
 * filters the menu and runs side checks such as the review, update and home prompts.
 * prepareInteraction must run first, because it finds the widgets, sets ctx, registers every page
 * and builds the menu list and adapter that all later methods use. The menu list order is tied to
 * the INDEX_PARAMS constants, and the flags isValid, newAccess and showMenuParams carry state from
 * one call to the next. Touch listeners drive navigation, disconnection and the step-by-step
 * account setup flows.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionList;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructItem;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManageFilesINI;
import com.bratator.utils.ManageReview;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;
import com.bratator.utils.language.LanguageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ViewParameters implements InterfaceViews {

    /**
     * Preference key holding the time the home-app prompt was last shown;
     * requestInstallHomeFacilotabIfNeeded reads it to space the prompts apart.
     */
    private final String KEY_LAST_REQUEST_INSTALL_HOME = "KEY_LAST_REQUEST_INSTALL_HOME";
    /**
     * 15 * 60 * 1000 = 900000 ms, so the home-app prompt can reappear at most once every fifteen
     * minutes.
     */
    private final long TIME_REQUEST_HOME = 15 * 60 * 1000; // En milliseconde

    /**
     * taAll shows every menu entry; any other value limits entries to those whose index appears in
     * the partner's teiActiveParams list, as applied in prepareListAccess.
     */
    public enum TAccess { taAll, taRestricted }
    /**
     * Chooses which page opens first and whether the menu stays visible; read in
     * prepareFirstViewParamsShow, onChangeLanguage, prepareBtnDeconnect and the back and
     * disconnect handlers. The language, interface, interaction, applications-create, licences,
     * address, demo, update and the *Only values run without the menu, and tipPartner does so
     * during the new-account phase.
     */
    public enum TIntiParams {tipDefault, tipApplication, tipFavorisWeb, tipContact, tipConnexion, tipWake,
        tipAffichage, tipShortcut, tipPartner, tipLanguage, tipAffichageInterface, tipAffichageInteraction,
        tipApplicationsCreate, tipEmail, tipPrinter, tipLicences, tipSystem, tipPersonnelAddress, tipModeDemo,
        tipConnexionOnly, tipUpdate, tipNotificationsOnly, tipShortcutOnly, tipUpdateOnly, tipTextKeyboard}
    /**
     * Keys accepted by setDataView: the first three carry a value in slot 0 and a boolean in slot
     * 1 that is copied into isValid; the two refresh keys redo the disconnect button or the title
     * at once.
     */
    public enum TInfoParams {tipInitType, tipAcces, tipShowBtnBack, tipRefreshTitle, tipRefreshBtnDeconnect}

    /**
     * Positions in listparams; prepareListMenuParams adds entries in exactly this order, so adding
     * or moving an entry means renumbering these constants and the switch in showIndexParams
     * together.
     */
    public static final int INDEX_PARAMS_COMTPE = 0;
    public static final int INDEX_PARAMS_LICENCE = 1;
    public static final int INDEX_PARAMS_CONNEXION = 2;
    public static final int INDEX_PARAMS_PERSONNEL = 3;
    public static final int INDEX_PARAMS_EMAIL = 4;
    public static final int INDEX_PARAMS_CONTACT = 5;
    public static final int INDEX_PARAMS_AFFICHAGE = 6;
    public static final int INDEX_PARAMS_TEXT_KEYBOARD = 7;
    public static final int INDEX_PARAMS_LANGUAGE = 8;
    public static final int INDEX_PARAMS_SHORTCUT = 9;
    public static final int INDEX_PARAMS_PHOTOS_VIDEOS = 10;
    public static final int INDEX_PARAMS_DIAPO = 11;
    public static final int INDEX_PARAMS_JEUX = 12;
    public static final int INDEX_PARAMS_APPLICATION = 13;
    public static final int INDEX_PARAMS_NOTIFICATIONS = 14;
    public static final int INDEX_PARAMS_NEWS = 15;
    public static final int INDEX_PARAMS_VEILLE = 16;
    public static final int INDEX_PARAMS_SYNCHRO = 17;
    public static final int INDEX_PARAMS_FAVORIS = 18;
    public static final int INDEX_PARAMS_NIVEAU = 19;
    public static final int INDEX_PARAMS_PARTNER = 20;
    public static final int INDEX_PARAMS_PRINTERS = 21;
    public static final int INDEX_PARAMS_SYSTEM = 22;
    public static final int INDEX_PARAMS_UPDATE = 23;
    public static final int INDEX_PARAMS_MODE_DEMO = 24;

    /**
     * Context of miParams, set in AddParamsView; it stays null until prepareInteraction runs, and
     * prepareBtnDeconnect, checkNeedUpdate and the partner case read preferences through it.
     */
    Context ctx;
    /**
     * Drives lv_parameters with the up and down buttons and tracks the selected menu entry; built
     * in prepareInteraction over cam.
     */
    private GestionList <StructItem<String>>  gl;
    /**
     * Adapter that renders listparams; UpdateView caps how many rows it shows through setMaxItems.
     */
    private CustomArrayAdapterParameters cam;
    /**
     * The UpdateView instance, registered on each full refresh and removed by itself on its first
     * layout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener l;
    /**
     * Entries to mark as selected; filled by prepareFirstViewParamsShow, onChangeLanguage or
     * ActionInstallHome, and applied by UpdateView once layout has happened.
     */
    private List<StructItem<String>> listSelected;
    /**
     * The menu entries, one per INDEX_PARAMS constant; the canShow flag of each is set by
     * prepareListAccess.
     */
    private List<StructItem<String>> listparams;
    private ViewMain viewMain = null;
    /**
     * Set by setDataView, from slot 1 of the info keys or by a refresh, and by onChangeLanguage;
     * cleared at the end of the full branch of prepareActionView. While false, prepareActionView
     * only redraws a few pages instead of rebuilding.
     */
    private boolean isValid = false;
    private Dialog msg = null;
    /**
     * mi drives the app's main screens; miParams, created in prepareInteraction, drives only the
     * pages shown inside fl_contenu.
     */
    private ManagerInterface mi = null;
    private ManagerInterface miParams = null;
    private View viewParameters = null;
    private LinearLayout ll_welcome = null;
    private LinearLayout ll_list_params = null;
    private LinearLayout ll_list_nav_params = null;
    private FrameLayout fl_contenu = null;
    private ListView lv_parameters = null;
    private ImageButton ib_up = null;
    private ImageButton ib_down = null;
    private Button b_back = null;
    private Button btn_deconnect = null;
    private Button btn_activ_demo = null;
    private Button btn_assist = null;
    private ScrollView sv_params = null;
    private TextView tv_title = null;
    
    private TIntiParams typeInitParams = TIntiParams.tipDefault;
    private TAccess typeAccess = TAccess.taAll;
    /**
     * Set by any non-empty setDataView call; tells prepareActionView to rebuild the selection and
     * the first page, after which it is reset.
     */
    private boolean newAccess = false;
    private boolean showBtnBack = false;
    /**
     * Set when a keyboard dialog button sends the user to system settings; the next
     * prepareActionView consumes it and reruns the keyboard check instead of its normal work.
     */
    private boolean isCurrentInstallKeyboard = false;
    /**
     * False while a single-page flow runs; the menu is then hidden and the disconnect button acts
     * as a next or finish button.
     */
    private boolean showMenuParams = true;
    /**
     * Becomes true only after every step of prepareInteraction succeeds; onChangeInterfaceParams
     * does nothing until then.
     */
    private boolean interactionLoaded = false;

    /**
     * Only stores the two collaborators; widgets, miParams and the menu are created later in
     * prepareInteraction.
     */
    public ViewParameters (ManagerInterface mi, ViewMain viewMain) {
        super();
        this.mi = mi;
        this.viewMain = viewMain;
    }

    @Override
    public boolean hasInteractionLoaded() {
        return interactionLoaded;
    }

    /**
     * Builds everything the other methods rely on, in a fixed order: miParams needs fl_contenu,
     * AddParamsView needs miParams and sets ctx, the adapter needs listparams from
     * prepareListMenuParams, and GestionList needs the adapter. Any exception is logged and leaves
     * interactionLoaded false, which is what gets returned.
     */
    @Override
    public boolean prepareInteraction() {
        try {

            // The inflated layout of this screen comes from the main manager; every widget below
            // is looked up inside it.
            viewParameters = mi.getView(ManagerInterface.TShowView.tsvParameters);

            ll_welcome = (LinearLayout) viewParameters.findViewById(R.id.ll_welcome);
            ll_welcome.setOnTouchListener(new BtnTouchAccueil());
            ll_welcome.setContentDescription(mi.getFormatString(mi.getStringFromId(R.string.prefixe_accessibility_elmt),
            mi.getStringFromId(R.string.accueil)));
            
            ll_list_params = (LinearLayout) viewParameters.findViewById(R.id.ll_list_params);
            ll_list_nav_params = (LinearLayout) viewParameters.findViewById(R.id.ll_list_nav_params);
            fl_contenu = (FrameLayout) viewParameters.findViewById(R.id.fl_contenu);

            ib_up = (ImageButton) viewParameters.findViewById(R.id.ib_up);
            ib_down = (ImageButton) viewParameters.findViewById(R.id.ib_down);

            lv_parameters = (ListView) viewParameters.findViewById(R.id.lv_parameters);
            b_back = (Button) viewParameters.findViewById(R.id.btn_return);
            btn_deconnect = (Button) viewParameters.findViewById(R.id.btn_deconnect);
            btn_activ_demo = (Button) viewParameters.findViewById(R.id.btn_activ_demo);
            btn_assist = (Button) viewParameters.findViewById(R.id.btn_assist);

            btn_assist.setOnTouchListener(new BtnTouchAssist());

            tv_title = (TextView)viewParameters.findViewById(R.id.tv_title);
            sv_params = (ScrollView) viewParameters.findViewById(R.id.sv_params);
            sv_params.setOnScrollChangeListener(new OnScrollViewParamsChanged());

            b_back.setOnTouchListener(new BtnTouchBtnBack());
            btn_deconnect.setOnTouchListener(new BtnDeconnectTouch());
            btn_activ_demo.setOnTouchListener(new BtnActiveDemoTouch());

            // A second manager whose host is fl_contenu, so the pages shown through it replace
            // each other inside the content frame while the menu stays in place.
            miParams = new ManagerInterface(mi.getActivityMain(), mi.getContextInterface(), fl_contenu, mi.getFacilotab());

            AddParamsView();

            prepareListMenuParams();

            cam = new CustomArrayAdapterParameters (mi.getContextInterface(),
                    R.layout.item_parameter, listparams, mi, miParams);

            cam.setTypeSelection(InterfaceCustomArrayAdapter.TypeSelection.tsMultiple);
            gl = new GestionList<>(mi.getActivityMain(), lv_parameters, null, ib_up, ib_down, null, cam, mi);

            listSelected = new ArrayList<>();
            l = new UpdateView();
            // Set before onChangeInterfaceParams is called, because that method returns at once
            // while this flag is false.
            interactionLoaded = true;
            onChangeInterfaceParams();

        } catch (Exception e){
            GestionLog.logError("Error ViewParameters.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    /**
     * Called whenever the screen is shown. It takes one of three branches: finishing a pending
     * keyboard setup, a light redraw of a few pages, or a full rebuild driven by isValid. Returns
     * false only when an exception was logged.
     */
    @Override
    public boolean prepareActionView() {
        boolean isOk = false;
        try {
            // Menu column and title follow showMenuParams; without the menu the title is hidden,
            // freeing its space (GONE) in the language step and keeping it (INVISIBLE) in other
            // steps.
            ll_list_nav_params.setVisibility(showMenuParams ? View.VISIBLE : View.GONE);
            tv_title.setVisibility(showMenuParams ? View.VISIBLE : typeInitParams == TIntiParams.tipLanguage ? View.GONE : View.INVISIBLE);
            // The user came back from system keyboard settings; check again whether a further
            // keyboard step is needed.
            if (isCurrentInstallKeyboard) {
                isCurrentInstallKeyboard = false;
                prepareForInstallKeyboardFacilotabDefault();
            } else if (! isValid && (mi.getCurrentView() == ManagerInterface.TShowView.tsvParameters ||
                    ! SharedInfosPrefs.getDataBoolean("KEY_FORCE_NEW_ACCOUNT", mi.getActivityMain(), false))) {
                // Light branch, taken when no new data was set and either this screen is already
                // current or no forced new-account flow is pending. Only the sleep, contacts,
                // personal and menu-less language pages are redrawn, and the redraw is skipped
                // while the keyboard is shown.
                if (!mi.isKeyboardShow())
                    if (miParams.getCurrentView() == ManagerInterface.TShowView.tsvParamsVeille
                        || miParams.getCurrentView() == ManagerInterface.TShowView.tsvParamsContacts
                        || miParams.getCurrentView() == ManagerInterface.TShowView.tsvParamsPersonnel
                        || (miParams.getCurrentView() == ManagerInterface.TShowView.tsvParamsLanguage && !showMenuParams))
                        miParams.refreshViewCurrent(false);
            } else {
                // Full branch: shared labels, disconnect button and title are refreshed before
                // deciding what to show.
                miParams.updateInfoNeedDescription();
                prepareBtnDeconnect();
                prepareTitle();
                
                // A fresh configuration, or a forced new-account flow arriving from another
                // screen, rebuilds the selection and first page; otherwise the entry already
                // selected is simply opened again.
                if (newAccess || (mi.getCurrentView() != ManagerInterface.TShowView.tsvParameters
                  && SharedInfosPrefs.getDataBoolean("KEY_FORCE_NEW_ACCOUNT", mi.getActivityMain(), false))) {
                    // May open the review dialog; the timing rules are in controlShowReview.
                    controlShowReview();
                    newAccess = false;
                    listSelected.clear();
                    // canShow must be set before prepareFirstViewParamsShow, whose default case
                    // opens the first allowed entry.
                    prepareListAccess();
                    prepareFirstViewParamsShow(listSelected);
                    b_back.setVisibility(showBtnBack ? View.VISIBLE : View.GONE);
                    if (showMenuParams) {
                        // Update and home prompts are only offered when the full menu is visible.
                        checkNeedUpdate();
                    }
                    miParams.getFacilotab().launchCheckMaj(false);
                } else {
                    List<StructItem<String>> itemSelected = gl.getItemSelected();
                    // A selected entry that indexOf does not find in the current listparams (-1)
                    // opens nothing.
                    if (itemSelected.size() > 0 && listparams.indexOf(itemSelected.get(0)) != - 1) {
                        showIndexParams(listparams.indexOf(itemSelected.get(0)));
                    }
                }

                // Selection and row count can only be applied after layout, so UpdateView runs on
                // the next layout pass of the list.
                lv_parameters.getViewTreeObserver().addOnGlobalLayoutListener(l);
                // Consumes the flag, so the next call takes the light branch unless setDataView
                // sets it again.
                isValid = false;
            }
            isOk = true;

        } catch (Exception e){
            GestionLog.logError("Error ViewParameters.prepareActionView : " + e.getMessage());
        }
        return isOk;
    }

    /**
     * Applies each DatasView in order and stops at the first one it does not handle, returning
     * false; null or empty input changes nothing and returns true. Any non-empty call sets
     * newAccess, so the next prepareActionView rebuilds, except that tdvgRefresh with the menu
     * shown clears it again. Example: (tipInitType, tipLanguage, true) then (tipAcces, taAll,
     * true) sets both fields and isValid, and returns true.
     */
    @Override
    public boolean setDataView(DatasView... dataViews) {
        boolean isOk = true;

        try {
            if (dataViews != null && dataViews.length > 0) {
                this.newAccess = true;
                for (DatasView dv : dataViews) {
                    isOk = false;
                    if (dv.getTypeDatas() instanceof TInfoParams) {
                        switch ((TInfoParams)dv.getTypeDatas()){
                            case tipInitType:
                                Object []o = dv.getDatas();
                                // Only the type of slot 0 is checked; slot 1 is read as the
                                // boolean copied into isValid, so callers pass both values.
                                if (o != null && o.length > 0 && o[0] instanceof TIntiParams){
                                    typeInitParams = (TIntiParams) o[0];
                                    isValid = (boolean) o[1];
                                    isOk = true;
                                }
                                break;
                            case tipAcces:
                                o = dv.getDatas();
                                if (o != null && o.length > 0 && o[0] instanceof TAccess){
                                    typeAccess = (TAccess) o[0];
                                    isValid = (boolean) o[1];
                                    isOk = true;
                                }
                                break;
                            case tipShowBtnBack:
                                o = dv.getDatas();
                                if (o != null && o.length > 0 && o[0] instanceof Boolean){
                                    showBtnBack = (Boolean) o[0];
                                    isValid = (boolean) o[1];
                                    isOk = true;
                                }
                                break;
                            case tipRefreshBtnDeconnect:
                                prepareBtnDeconnect();
                                isOk = true;
                                break;
                            case tipRefreshTitle:
                                prepareTitle();
                                isOk = true;
                                break;
                        }
                    } else if (dv.getTypeDatas() instanceof ManagerInterface.TypeDataViewGlobal) {
                        ManagerInterface.TypeDataViewGlobal tdvg = (ManagerInterface.TypeDataViewGlobal) dv.getTypeDatas();
                        switch (tdvg) {
                            // With the menu visible, turns the call into a full refresh that keeps
                            // the current selection (newAccess false, isValid true), and hides the
                            // menu when a forced new-account flow is pending. Other global values
                            // leave isOk false and stop the loop.
                            case tdvgRefresh:
                                if (showMenuParams) {
                                    newAccess = false;
                                    isValid = true;
                                    showMenuParams = ! SharedInfosPrefs.getDataBoolean("KEY_FORCE_NEW_ACCOUNT", mi.getActivityMain(), false);
                                }
                                isOk = true;
                                break;
                        }
                    } else if (dv.getTypeDatas() instanceof ViewParamsLicence.TDataView) {
                        // Any licence data type is forwarded as a licence-control request to the
                        // licence page, and its result becomes isOk.
                        isOk = miParams.setDataView(ManagerInterface.TShowView.tsvParamsLicence,
                                new DatasView(ViewParamsLicence.TDataView.tdvControleLicence));
                    }

                    // Later entries are not applied once one is rejected.
                    if (! isOk)
                        break;
                }
            }
            
        } catch (Exception e) {
            GestionLog.logError("Error ViewParameters.setDataView : " + e.getMessage());
        }
        
        return isOk;
    }

    /**
     * Hides the current page and restores the default layout pieces, so a later opening without
     * new data starts from the normal menu column, disconnect label and hidden demo button.
     * showMenuParams is recomputed from the forced new-account flag.
     */
    @Override
    public void hideView() {
        miParams.hideView(miParams.getCurrentView());
        showMenuParams = ! SharedInfosPrefs.getDataBoolean("KEY_FORCE_NEW_ACCOUNT", mi.getActivityMain(), false);
        btn_deconnect.setText(R.string.txt_deconnect);
        ll_list_nav_params.setVisibility(View.VISIBLE);
        btn_activ_demo.setVisibility(View.GONE);
    }

    /**
     * Relabels the fixed widgets, then rebuilds listparams, because its entries hold translated
     * text; the selected position is carried over by index and reapplied to the new entries.
     */
    @Override
    public void onChangeLanguage() {
        try {
        	miParams.sendInfoChangeLanguage();

            ((TextView)ll_welcome.findViewById(R.id.tv_welcome)).setText(R.string.accueil);
            btn_assist.setText(R.string.assistance);
            btn_activ_demo.setText(R.string.activer_compte_demonstration);
            // The disconnect button doubles as the step button in menu-less flows, so its label
            // follows the same per-type rule as prepareFirstViewParamsShow.
            switch (typeInitParams) {
                case tipWake:
                case tipModeDemo:
                case tipUpdate:
                    btn_deconnect.setText(R.string.BTN_TERMINATE);
                    break;
                case tipLanguage:
                case tipAffichageInterface:
                case tipAffichageInteraction:
                    btn_deconnect.setText(R.string.btn_suivant);
                    break;
                case tipApplicationsCreate:
                    btn_deconnect.setText(R.string.BTN_TERMINATE);
                    break;
                default:
                    btn_deconnect.setText(R.string.txt_deconnect);
            }
            b_back.setText(R.string.txt_btn_back);

            List<StructItem<String>> itemSelected = gl.getItemSelected();

            if (itemSelected != null) {
                // Position is read before the list is rebuilt, since new entry objects replace the
                // old ones. Example: the entry selected at index 8 is selected again at index 8
                // after rebuilding; with nothing selected, index 0 is used.
                int position = 0;
                if (itemSelected.size() > 0 && listparams.indexOf(itemSelected.get(0)) != -1)
                    position = listparams.indexOf(itemSelected.get(0));

                prepareListMenuParams();
                prepareListAccess();
                listSelected.clear();
                // The size check keeps an out-of-range position from throwing; in that case
                // nothing is selected.
                if (listparams.size() > position)
                    listSelected.add(listparams.get(position));
                gl.loadlist(listparams);
                gl.setItemSelected(listSelected);
                // isValid true makes the prepareActionView call below take its full branch and
                // reopen the selected entry.
                isValid = true;
                prepareActionView();
            } else {
                prepareListMenuParams();
                prepareListAccess();
                gl.loadlist(listparams);
                gl.setItemSelected(listSelected);
            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewParameters.onChangeLanguage : " + e.getMessage());
        }
    }

    /**
     * Reapplies partner colours and forwards the change to every page through miParams; ignored
     * before prepareInteraction has finished.
     */
    @Override
    public void onChangeInterfaceParams() {
        if (!hasInteractionLoaded()) return;
        prepareInterfaceStyle();
        miParams.sendInfoChangeInterfaceParams();
    }

    /**
     * Offers an in-app review only for a valid account that is neither temporary-mail nor demo, at
     * most twice in all. Example: with nb_review 0 the dialog waits 90 days from the later of
     * account edit and licence activation; after one counted review it waits 40 days from that
     * review; at 2 it stops. A recorded review error blocks new attempts for 15 days.
     */
    private void controlShowReview () {
        if (this.miParams.getAccountCurrent().getIsValidAccount() &&
                ! this.miParams.getAccountCurrent().isMailTemp() &&
                ! this.miParams.getAccountCurrent().isMailDemo()) {
            long nbReview =  SharedInfosPrefs.getDataLong("nb_review",
                    mi.getActivityMain(), 0, true);
            if (nbReview < 2) {
                long lastReview = SharedInfosPrefs.getDataLong("last_time_review",
                        mi.getActivityMain(), 0, true);
                long errorReview =  SharedInfosPrefs.getDataLong("last_time_review_error",
                        mi.getActivityMain(), 0, true);
                // errorReview 0 means no error has been recorded, so the check goes on.
                if (errorReview == 0 || GestionDate.getTimeToday() - errorReview > 15 * GestionDate.NB_MILLISECONDE_PER_DAY) {
                    if (lastReview == 0) {
                        // No review yet: start from the most recent of account edit and licence activation
                        long dateEditAccount = this.mi.getAccountCurrent().getDateEdit();
                        StructInfoLicence infoLic = this.mi.getFacilotab().getManageLicence().getInfosLicenceActivation();
                        lastReview = (infoLic != null && infoLic.getDate_activation() > dateEditAccount)
                                ? infoLic.getDate_activation() : dateEditAccount;
                    }
                    long delta = (nbReview == 0) ? 90 * GestionDate.NB_MILLISECONDE_PER_DAY : 40 * GestionDate.NB_MILLISECONDE_PER_DAY;
                    if (GestionDate.getTimeToday() - lastReview > delta)
                        ManageReview.showReview(mi.getActivityMain(), new EventReview());
                }
            }
        }
    }

    /**
     * Asks, only with full access and at most once per TIME_REQUEST_HOME, whether to make this app
     * the default home app. The timestamp is saved before the dialog shows, so a refusal also
     * starts the fifteen-minute wait. Yes runs ActionInstallHome; No has no action.
     */
    private void requestInstallHomeFacilotabIfNeeded () {
        if (typeAccess == TAccess.taAll) {
            long timeRequestBefore = SharedInfosPrefs.getDataLong(KEY_LAST_REQUEST_INSTALL_HOME, this.mi.getContextInterface(), 0);
            if (GestionDate.getTimeToday() - timeRequestBefore > TIME_REQUEST_HOME) {
                // Nothing is stored when this app already is the default home, so the check is
                // simply repeated on each call.
                if (! ManagerPackageInfo.isDefaultHomeSelected(mi.getContextInterface(), "com.bratator.FacilotabS.market")) {
                    SharedInfosPrefs.setDataLong(KEY_LAST_REQUEST_INSTALL_HOME, GestionDate.getTimeToday(), mi.getContextInterface());
                    Map<Integer, Integer> lib = new HashMap<>();
                    Map<Integer, GestionMessage.Function> mfct = new HashMap<>();
                    lib.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                    lib.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
                    mfct.put(R.string.BTN_POS_RIGHT, new ActionInstallHome());

                    miParams.showMessage(null, miParams.getStringFromId(R.string.msg_request_install_home), lib, mfct, false, false);
                }
            }
        }
    }

    /**
     * Applies partner colours for the menu background and the title text when the partner defines
     * them. The background of ll_top must be a LayerDrawable whose background_menu layer is a
     * GradientDrawable; otherwise the cast fails and the error is only logged.
     */
    private void prepareInterfaceStyle() {
        try {
            StructPartner partner = mi.getFacilotab().getPartner();
            if (partner != null && partner.getListParamsInterface() != null) {
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu)) {
                    GradientDrawable gd = (GradientDrawable) ((LayerDrawable) ((LinearLayout)viewParameters
                            .findViewById(R.id.ll_top)).getBackground()).findDrawableByLayerId(R.id.background_menu);
                    gd.setColor(partner.getListParamsInterface()
                            .get(StructPartner.TColorInterface.tpiColorMenu));
                }
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorTextMenu)) {
                    tv_title.setTextColor(partner.getListParamsInterface()
                            .get(StructPartner.TColorInterface.tpiColorTextMenu));
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Error ViewParameters.prepareInterfaceStyle : " + e.getMessage());
        }
    }

    /**
     * Builds a fresh list with translated labels in the order of the INDEX_PARAMS constants;
     * canShow is filled in later by prepareListAccess.
     */
    private void prepareListMenuParams () {
        // The previous list object, which cam was created with, is emptied and replaced; callers
        // pass the new list on through gl.loadlist.
        if (this.listparams != null)
            this.listparams.clear();
        this.listparams = new ArrayList<>();
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Comptes), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_licence), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Connexion), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Personnel), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_E_mail), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Contacts), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Affichage), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_text_keyboard), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_language), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Shortcut), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_photo_video), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Diaporama), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Jeux), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Applications), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_params_notification), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_news), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Veille), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Synchronisation), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Favoris), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Niveau), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_partner), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_printers), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Systeme), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_Mise_a_jour), false));
        this.listparams.add(new StructItem<>(mi.getContextInterface().getResources().getString(R.string.txt_item_mode_demo), false));
    }
    
    /**
     * Visible when the new-account phase flag is set, or when both hold: disconnect applies
     * (multi-account with full access and a non-zero id, or one of the language, interface,
     * interaction, applications-create or demo types) and a pro activation has more than one
     * account. Example: a step type with a single account and no phase flag gives GONE. Reads
     * preferences through ctx, so prepareInteraction must have run.
     */
    private void prepareBtnDeconnect () {
        boolean showDeco = (mi.getAccountCurrent().getParams().isMultiAccount() &&
        		typeAccess == TAccess.taAll) && mi.getAccountCurrent().getIdAccount() != 0
                || (typeInitParams == TIntiParams.tipAffichageInteraction
                || typeInitParams == TIntiParams.tipAffichageInterface
                || typeInitParams == TIntiParams.tipApplicationsCreate
                || typeInitParams == TIntiParams.tipLanguage
                || typeInitParams == TIntiParams.tipModeDemo);
        boolean showChangeAccount = mi.getFacilotab().getManageLicence().isActivationPro()
                && mi.getFacilotab().getListAccounts().size() > 1;
        btn_deconnect.setVisibility (showDeco && showChangeAccount ||
                SharedInfosPrefs.getDataBoolean("KEY_PHASE_NEW_ACCOUNT", ctx, false) ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Demo accounts show the demo first name; others show the display name cut before '@', so
     * 'abc@def' shows 'abc'. When nothing is left, for example with a name starting with '@', only
     * the settings word is shown.
     */
    private void prepareTitle () {
        if (mi.getAccountCurrent().isMailDemo()) {
            tv_title.setText(mi.getStringFromId(R.string.parametre) + " : " + mi.getStringFromId(R.string.first_name_demo));
        } else {
            final String separator = "@";
            String params_account = mi.getAccountCurrent().getNameShow();
            if (params_account.contains(separator))
                params_account = params_account.substring(0, params_account.indexOf(separator));
            if (params_account.length() > 0)
                tv_title.setText(mi.getStringFromId(R.string.parametre) + " : " + params_account);
            else
                tv_title.setText(mi.getStringFromId(R.string.parametre));
        }
    }
    
    /**
     * Moves the keyboard setup one step per call: with system settings access the app's keyboard
     * is set directly; otherwise a dialog leads to enabling it when it is not enabled, or to
     * choosing it as default when it is enabled but not default. When both hold already, nothing
     * happens. The dialog buttons set isCurrentInstallKeyboard, so prepareActionView calls this
     * again on return and reaches the next step.
     */
    private void prepareForInstallKeyboardFacilotabDefault () {
        if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true)) {
            mi.getFacilotab().launchSetDefaultKeyboard("com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");
        } else if (! SystemInfos.isKeyboardEnabled(mi.getContextInterface(), "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {
            String ime_name = mi.getStringFromId(R.string.ime_name);
            Map<Integer, Integer> lib = new HashMap<>();
            Map<Integer, GestionMessage.Function> mfct = new HashMap<>();
            lib.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
            mfct.put(R.string.BTN_POS_CENTER, new actionBtnSetEnableKeyboard());

            msg = miParams.showMessage(null, mi.getFormatString(miParams.getStringFromId(
                    R.string.msg_set_enable_keyboard), ime_name), lib, mfct, false, false);
        } else if (! SystemInfos.isDefaultKeyboard(mi.getContextInterface(), "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {
            String ime_name = mi.getStringFromId(R.string.ime_name);
            Map<Integer, Integer> lib = new HashMap<>();
            Map<Integer, GestionMessage.Function> mfct = new HashMap<>();
            lib.put(R.string.BTN_POS_CENTER, R.string.BTN_CONTINUE);
            mfct.put(R.string.BTN_POS_CENTER, new actionBtnSetDefaultKeyboard());

            msg = miParams.showMessage(null, mi.getFormatString(miParams.getStringFromId(
                    R.string.msg_set_default_keyboard), ime_name), lib, mfct, false, false);
        }
    }
    
    /**
     * Skipped while KEY_PHASE_NEW_ACCOUNT is set. Shows at most one prompt per call: an available
     * update comes first, and only when none exists is the home-app prompt considered.
     */
    private void checkNeedUpdate () {
        if (! SharedInfosPrefs.getDataBoolean("KEY_PHASE_NEW_ACCOUNT", ctx, false)) {
            if (StructFacilotab.majExist(mi.getContextInterface())) {
                Map<Integer, Integer> lib = new HashMap<>();
                Map<Integer, GestionMessage.Function> mfct = new HashMap<>();
                lib.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                lib.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
                mfct.put(R.string.BTN_POS_RIGHT, new actionBtnYes());
                msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_installer_mise_a_jour), lib, mfct, false, false);
            } else {
                requestInstallHomeFacilotabIfNeeded();
            }
        }
    }

    private void checkFacilotabDefaultKeyboardSet () {
        if(ManagerPackageInfo.isPackageInstalled(mi.getContextInterface(), "com.bratator.FacilotabS.market")
            && !SystemInfos.isDefaultKeyboard(mi.getContextInterface(), "com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard")) {
            Map<Integer, Integer> lib = new HashMap<>();
            Map<Integer, GestionMessage.Function> mfct = new HashMap<>();
            lib.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
            lib.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
            mfct.put(R.string.BTN_POS_RIGHT, new actionBtnYesSetKeyboard());

            msg = miParams.showMessage(null, miParams.getStringFromId(R.string.msg_install_default_keyboard), lib, mfct, false, false);
        }
    }
    
    /**
     * Sets canShow on each menu entry from the access level, the partner settings and the current
     * account. listForbidden is filled only for restricted access with a partner, and an index
     * listed there enables its entry rather than hiding it.
     */
    private void prepareListAccess () {
        boolean show;
        List<Integer> listForbidden = new ArrayList<>();
        // For taAll the list stays empty, so the rules of the form empty-or-listed always allow
        // their entry.
        if (typeAccess != TAccess.taAll && miParams.getPartner() != null) {
            StructPartner partner = miParams.getPartner();
            if (partner.getListEditInterface() != null
                    && partner.getListEditInterface().containsKey(StructPartner.TEditInterface.teiActiveParams)) {
                String[] lfTI = partner.getListEditInterface().get(StructPartner.TEditInterface.teiActiveParams);
                if (lfTI != null) {
                    for (String s : lfTI) {
                        // Each string must parse as an integer index; a non-numeric value throws
                        // NumberFormatException, which ends this method and reaches the caller's
                        // catch.
                        listForbidden.add(Integer.valueOf(s));
                    }
                }
            }
        }

        StructParamsGlobal params = mi.getAccountCurrent().getParams();
    	
    	// Licence, personal, display, text-keyboard and slideshow entries use the empty-or-listed
    	// rule, so with restricted access and no partner list they still show. Example: restricted
    	// access with the list ["1"] shows the licence entry but hides the personal one.
    	listparams.get(INDEX_PARAMS_LICENCE).canShow = listForbidden.isEmpty() || listForbidden.contains(INDEX_PARAMS_LICENCE);

    	// The accounts entry needs a multi-account setting, more than one account or a demo
    	// account, and then full access or its index listed.
    	show = (params.isMultiAccount() || miParams.getFacilotab().getNbAccount(true) > 1
                || miParams.getAccountCurrent().isMailDemo()) &&
                (this.typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_COMTPE));
    	listparams.get(INDEX_PARAMS_COMTPE).canShow = show;

    	// Entries that use full-access-or-listed stay hidden with restricted access unless their
    	// index is listed, even when the partner list is empty.
    	show = this.typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_CONNEXION);
    	listparams.get(INDEX_PARAMS_CONNEXION).canShow = show;

    	listparams.get(INDEX_PARAMS_PERSONNEL).canShow = listForbidden.isEmpty() || listForbidden.contains(INDEX_PARAMS_PERSONNEL);

    	show = this.typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_EMAIL);
    	listparams.get(INDEX_PARAMS_EMAIL).canShow = show;

        // With restricted access the contacts entry also needs the personal permission to add
        // recipients.
        show = this.typeAccess == TAccess.taAll ||
                (params.getParamsPerso().isPermitAddDest()  &&
                (listForbidden.isEmpty() || listForbidden.contains(INDEX_PARAMS_CONTACT)));
        listparams.get(INDEX_PARAMS_CONTACT).canShow = show;

        show = listForbidden.isEmpty() || listForbidden.contains(INDEX_PARAMS_AFFICHAGE);
    	listparams.get(INDEX_PARAMS_AFFICHAGE).canShow = show;

        show = listForbidden.isEmpty() || listForbidden.contains(INDEX_PARAMS_TEXT_KEYBOARD);
        listparams.get(INDEX_PARAMS_TEXT_KEYBOARD).canShow = show;
    	
    	show = this.typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_LANGUAGE);
    	listparams.get(INDEX_PARAMS_LANGUAGE).canShow = show;

    	show = this.typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_SHORTCUT);
    	listparams.get(INDEX_PARAMS_SHORTCUT).canShow = show;

    	show = this.typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_PHOTOS_VIDEOS);
    	listparams.get(INDEX_PARAMS_PHOTOS_VIDEOS).canShow = show;

    	listparams.get(INDEX_PARAMS_DIAPO).canShow = listForbidden.isEmpty() || listForbidden.contains(INDEX_PARAMS_DIAPO);
    	
    	show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_JEUX);
    	listparams.get(INDEX_PARAMS_JEUX).canShow = show;
    	
    	show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_APPLICATION);
    	listparams.get(INDEX_PARAMS_APPLICATION).canShow = show;

    	show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_NOTIFICATIONS);
    	listparams.get(INDEX_PARAMS_NOTIFICATIONS).canShow = show;

    	// News shows only when the account has RSS messages or RSS infos; the access part then
    	// passes for full access, an empty list or a listed index.
    	show = (mi.getAccountCurrent().getListRssMsg(false).size() > 0 || mi.getAccountCurrent().getListRssInfos().size() > 0) &&
                (typeAccess == TAccess.taAll || listForbidden.isEmpty() || listForbidden.contains(INDEX_PARAMS_NEWS));
    	listparams.get(INDEX_PARAMS_NEWS).canShow = show;

    	show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_VEILLE);
    	listparams.get(INDEX_PARAMS_VEILLE).canShow = show;
    	
    	// Synchronisation also needs a non-empty account e-mail.
    	listparams.get(INDEX_PARAMS_SYNCHRO).canShow = (typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_SYNCHRO)) &&  mi.getAccountCurrent().getEmail().length() > 0;
    	
    	show = typeAccess == TAccess.taAll || (params.getParamsPerso().isPermitEditWeb() && (listForbidden.isEmpty() || listForbidden.contains(INDEX_PARAMS_CONTACT)));
    	listparams.get(INDEX_PARAMS_FAVORIS).canShow = show;

    	show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_NIVEAU);
    	listparams.get(INDEX_PARAMS_NIVEAU).canShow = show;

    	show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_PARTNER);
    	listparams.get(INDEX_PARAMS_PARTNER).canShow = show;

        show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_PRINTERS);
        listparams.get(INDEX_PARAMS_PRINTERS).canShow = show;
    	
    	show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_SYSTEM);
    	listparams.get(INDEX_PARAMS_SYSTEM).canShow = show;
    	
    	show = typeAccess == TAccess.taAll || listForbidden.contains(INDEX_PARAMS_UPDATE);
    	listparams.get(INDEX_PARAMS_UPDATE).canShow = show;
    	
    	// The demo entry needs full access and either a demo account or account id 0.
    	listparams.get(INDEX_PARAMS_MODE_DEMO).canShow = typeAccess == TAccess.taAll &&
    			(mi.getAccountCurrent().isMailDemo() || mi.getAccountCurrent().getIdAccount() == 0);
    }
    
    /**
     * Resets the demo, welcome and assistance widgets, then, by typeInitParams, opens the first
     * page in miParams and adds the matching menu entry to listAccordSelect for UpdateView to
     * select. The menu-less types also set showMenuParams false, hide the title and the menu
     * column, and set the disconnect button up as a next or finish button or hide it.
     */
    private void prepareFirstViewParamsShow (List<StructItem<String>> listAccordSelect) throws Exception {    	
    	miParams.setCanClick(true);
        btn_activ_demo.setVisibility(View.GONE);
        ll_welcome.setVisibility(View.VISIBLE);
        btn_assist.setVisibility(View.GONE);
    	switch (typeInitParams) {
            case tipDefault:
                showBtnBack = false;
                showMenuParams = true;
                tv_title.setVisibility(View.VISIBLE);
                ll_list_nav_params.setVisibility(View.VISIBLE);
                btn_deconnect.setText(R.string.txt_deconnect);
                // Default: the accounts page when allowed and the licence is pro, else the licence
                // page, else the first entry whose canShow is true; if no entry is allowed, no
                // page opens.
                if (listparams.get(INDEX_PARAMS_COMTPE).canShow && mi.getFacilotab().getManageLicence().isActivationPro()) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsComptes, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_COMTPE));
                } else if (listparams.get(INDEX_PARAMS_LICENCE).canShow) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsLicence, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_LICENCE));
                } else {
                    // Show the first entry allowed
                    for (int i = 0; i < listparams.size(); i++) {
                        if (listparams.get(i).canShow) {
                            showIndexParams(i);
                            listAccordSelect.add(listparams.get(i));
                            break;
                        }
                    }
                }
                break;
    		case tipApplication:
                btn_deconnect.setText(R.string.txt_deconnect);
                // With restricted access, these type-specific pages fall back to the personal page
                // and its menu entry.
                if (typeAccess == TAccess.taAll) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsApplications, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_APPLICATION));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                }
    			break;
    		case tipFavorisWeb:
                btn_deconnect.setText(R.string.txt_deconnect);
                // Web favourites open also with restricted access when the personal permission to
                // edit web entries is granted.
                if (typeAccess == TAccess.taAll || mi.getAccountCurrent().getParams().getParamsPerso().isPermitEditWeb()) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsWeb, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_FAVORIS));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                }
    			break;
    		case tipContact:
                btn_deconnect.setText(R.string.txt_deconnect);
                if (typeAccess == TAccess.taAll || mi.getAccountCurrent().getParams().getParamsPerso().isPermitAddDest()) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsContacts, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_CONTACT));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                }
    			break;
            case tipConnexion:
                btn_deconnect.setText(R.string.txt_deconnect);
                if (typeAccess == TAccess.taAll) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsConnexion, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_CONNEXION));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                }
                break;
    		case tipWake:
                btn_deconnect.setText(R.string.txt_deconnect);
                if (typeAccess == TAccess.taAll) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsVeille,
                            true, new DatasView(ViewParamsVeille.TDataView.tdvTypeShow, 0));
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_VEILLE));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                }
    			break;
            case tipAffichage:
                miParams.showView(ManagerInterface.TShowView.tsvParamsAffichage, true);
                listAccordSelect.add(listparams.get(INDEX_PARAMS_AFFICHAGE));
                break;
    		case tipShortcut:
    			miParams.showView(ManagerInterface.TShowView.tsvParamsShortcut, true);
    			listAccordSelect.add(listparams.get(INDEX_PARAMS_SHORTCUT));
    			break;
            case tipPartner:
                // With no account yet, the assistance button takes the place of the welcome
                // button.
                if (mi.getFacilotab().getListAccounts().size() == 0) {
                    btn_assist.setVisibility(View.VISIBLE);
                    ll_welcome.setVisibility(View.GONE);
                }
                listAccordSelect.add(listparams.get(INDEX_PARAMS_PARTNER));
                // During the new-account phase the partner page runs without the menu and receives
                // tdvInitTab.
                boolean phaseNewAccount = SharedInfosPrefs.getDataBoolean("KEY_PHASE_NEW_ACCOUNT", ctx, false);
                showMenuParams = ! phaseNewAccount;
                if (phaseNewAccount) {
                    tv_title.setVisibility (View.GONE);
                    ll_list_nav_params.setVisibility(View.GONE);
                    btn_deconnect.setVisibility(View.INVISIBLE);
                    miParams.showView(ManagerInterface.TShowView.tsvParamPartnerCode,
                            true, new DatasView(ViewParamsPartnerCode.TDataView.tdvInitTab));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamPartnerCode, true);
                }
                break;
            case tipLanguage:
                // Entering the language step marks the new-account phase, which
                // prepareBtnDeconnect, checkNeedUpdate and the partner case read.
                SharedInfosPrefs.setDataBoolean("KEY_PHASE_NEW_ACCOUNT", true, mi.getActivityMain());
                if (mi.getFacilotab().getListAccounts().size() == 0) {
                    btn_assist.setVisibility(View.VISIBLE);
                    ll_welcome.setVisibility(View.GONE);
                }
                miParams.showView(ManagerInterface.TShowView.tsvParamsLanguage,
                        true, new DatasView(ViewParamsLanguage.TDataView.tdvInitTab));
                listAccordSelect.add(listparams.get(INDEX_PARAMS_LANGUAGE));
                showMenuParams = false;
                tv_title.setVisibility (View.GONE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_activ_demo.setText(R.string.activer_compte_demonstration);
                // Non-demo accounts get a button that switches to a demonstration account.
                btn_activ_demo.setVisibility (! mi.getAccountCurrent().isMailDemo() ? View.VISIBLE : View.GONE);
                btn_deconnect.setVisibility(View.VISIBLE);
                btn_deconnect.setText(R.string.btn_suivant);
                break;
    		case tipAffichageInterface:
    			miParams.showView(ManagerInterface.TShowView.tsvParamsAffichage,
                        true, new DatasView(ViewParamsAffichage.TOngletShow.tosBase, true));
    			listAccordSelect.add(listparams.get(INDEX_PARAMS_AFFICHAGE));
                showMenuParams = false;
    			tv_title.setVisibility (View.GONE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_activ_demo.setText(R.string.BTN_TERMINATE);
                // Temporary-mail accounts also get a finish button beside the next button.
                btn_activ_demo.setVisibility (mi.getAccountCurrent().isMailTemp() ? View.VISIBLE : View.GONE);
                btn_deconnect.setVisibility(View.VISIBLE);
                btn_deconnect.setText(R.string.btn_suivant);
    			break;
            case tipAffichageInteraction:
                miParams.showView(ManagerInterface.TShowView.tsvParamsAffichage,
                        true, new DatasView(ViewParamsAffichage.TOngletShow.tosInteraction, true));
                listAccordSelect.add(listparams.get(INDEX_PARAMS_AFFICHAGE));
                showMenuParams = false;
                tv_title.setVisibility (View.GONE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_activ_demo.setText(R.string.BTN_TERMINATE);
                btn_activ_demo.setVisibility (mi.getAccountCurrent().isMailTemp() ? View.VISIBLE : View.GONE);
                btn_deconnect.setVisibility(View.VISIBLE);
                btn_deconnect.setText(R.string.btn_suivant);
                break;
            case tipApplicationsCreate:
                miParams.showView(ManagerInterface.TShowView.tsvParamsApplications,
                        true, new DatasView(ViewParamsApplications.TDatasView.tdvForCreate));
                listAccordSelect.add(listparams.get(INDEX_PARAMS_APPLICATION));
                showMenuParams = false;
                tv_title.setVisibility (View.GONE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_activ_demo.setText(R.string.BTN_TERMINATE);
                btn_activ_demo.setVisibility (mi.getAccountCurrent().isMailTemp() ? View.VISIBLE : View.GONE);
                btn_deconnect.setVisibility(View.VISIBLE);
                btn_deconnect.setText(R.string.btn_suivant);
                break;
            case tipEmail:
                btn_deconnect.setText(R.string.txt_deconnect);
                if (typeAccess == TAccess.taAll) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsEmail, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_EMAIL));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                }
                break;
            case tipPrinter:
                btn_deconnect.setText(R.string.txt_deconnect);
                if (typeAccess == TAccess.taAll) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPrinters, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PRINTERS));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                }
                break;
            case tipLicences:
                miParams.showView(ManagerInterface.TShowView.tsvParamsLicence, true);
                listAccordSelect.add(listparams.get(INDEX_PARAMS_LICENCE));
                showMenuParams = false;
                ll_list_nav_params.setVisibility(View.GONE);
                btn_deconnect.setVisibility(View.INVISIBLE);
                tv_title.setVisibility(View.INVISIBLE);
                break;
            case tipSystem:
                btn_deconnect.setText(R.string.txt_deconnect);
                if (typeAccess == TAccess.taAll) {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsSysteme, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_SYSTEM));
                } else {
                    miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                    listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                }
                break;
    		case tipPersonnelAddress:
    			miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel,
                        true, new DatasView(ViewParamsPersonnel.TViewShowDefault.tvsdAddress));
    			listAccordSelect.add(listparams.get(INDEX_PARAMS_PERSONNEL));
                showMenuParams = false;
    			tv_title.setVisibility(View.INVISIBLE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_deconnect.setVisibility(View.INVISIBLE);
    			break;
            case tipModeDemo:
                miParams.showView(ManagerInterface.TShowView.tsvParamsModeDemo, true,
                        new DatasView(ViewParamsModeDemo.TDatasView.tdvInitAccount, true));
                listAccordSelect.add(listparams.get(INDEX_PARAMS_MODE_DEMO));
                showMenuParams = false;
                tv_title.setVisibility(View.INVISIBLE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_deconnect.setVisibility(View.VISIBLE);
                btn_deconnect.setText(R.string.BTN_TERMINATE);
                break;
    		case tipConnexionOnly:
                if (mi.getFacilotab().getListAccounts().size() == 0) {
                    btn_assist.setVisibility(View.VISIBLE);
                    ll_welcome.setVisibility(View.GONE);
                }
                btn_deconnect.setText(R.string.txt_deconnect);
                miParams.showView(ManagerInterface.TShowView.tsvParamsConnexion, true);
                listAccordSelect.add(listparams.get(INDEX_PARAMS_CONNEXION));
                showMenuParams = false;
                tv_title.setVisibility (View.INVISIBLE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_deconnect.setVisibility(View.INVISIBLE);
    			break;
            case tipUpdate:
                miParams.showView(ManagerInterface.TShowView.tsvParamsUpdate, true);
                // Clears the forced new-account flag, so later openings no longer follow the setup
                // flow.
                SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                listAccordSelect.add(listparams.get(INDEX_PARAMS_UPDATE));
                showMenuParams = false;
                tv_title.setVisibility (View.GONE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_activ_demo.setVisibility(View.GONE);
    			btn_deconnect.setVisibility(View.VISIBLE);
    			btn_deconnect.setText(R.string.BTN_TERMINATE);

    			// Runs the update check here as well; it is still skipped while
    			// KEY_PHASE_NEW_ACCOUNT is set.
    			checkNeedUpdate();
    			break;
    		case tipNotificationsOnly:
    			miParams.showView(ManagerInterface.TShowView.tsvParamsNotifications, true);
    			listAccordSelect.add(listparams.get(INDEX_PARAMS_NOTIFICATIONS));
                showMenuParams = false;
    			tv_title.setVisibility (View.GONE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_deconnect.setVisibility(View.INVISIBLE);
    			break;
            case tipShortcutOnly:
                miParams.showView(ManagerInterface.TShowView.tsvParamsShortcut, true);
                listAccordSelect.add(listparams.get(INDEX_PARAMS_SHORTCUT));
                showMenuParams = false;
                tv_title.setVisibility (View.GONE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_deconnect.setVisibility(View.INVISIBLE);
                break;
            case tipUpdateOnly:
                miParams.showView(ManagerInterface.TShowView.tsvParamsUpdate, true);
                listAccordSelect.add(listparams.get(INDEX_PARAMS_UPDATE));
                showMenuParams = false;
                tv_title.setVisibility (View.GONE);
                ll_list_nav_params.setVisibility(View.GONE);
                btn_activ_demo.setVisibility(View.GONE);
                // Unlike tipUpdate, this case leaves the forced new-account flag as it is and
                // hides the step button entirely.
                btn_deconnect.setVisibility(View.GONE);
                checkNeedUpdate();
                break;
            case tipTextKeyboard:
                miParams.showView(ManagerInterface.TShowView.tsvParamsTextKeyboard, true);
                listAccordSelect.add(listparams.get(INDEX_PARAMS_TEXT_KEYBOARD));
                break;
    		default:
    			break;
    	}
    }

    /**
     * Opens the page matching a menu index; an index outside the INDEX_PARAMS range opens nothing.
     * Only the shortcut page receives a refresh request on opening.
     */
    private void showIndexParams (int index) throws Exception {
        miParams.setCanClick(true);
        switch (index) {
            case INDEX_PARAMS_COMTPE:
                miParams.showView(ManagerInterface.TShowView.tsvParamsComptes, true);
                break;
            case INDEX_PARAMS_LICENCE:
                miParams.showView(ManagerInterface.TShowView.tsvParamsLicence, true);
                break;
            case INDEX_PARAMS_CONNEXION:
                miParams.showView(ManagerInterface.TShowView.tsvParamsConnexion, true);
                break;
            case INDEX_PARAMS_PERSONNEL:
                miParams.showView(ManagerInterface.TShowView.tsvParamsPersonnel, true);
                break;
            case INDEX_PARAMS_EMAIL:
                miParams.showView(ManagerInterface.TShowView.tsvParamsEmail, true);
                break;
            case INDEX_PARAMS_CONTACT:
                miParams.showView(ManagerInterface.TShowView.tsvParamsContacts, true);
                break;
            case INDEX_PARAMS_AFFICHAGE:
                miParams.showView(ManagerInterface.TShowView.tsvParamsAffichage, true);
                break;
            case INDEX_PARAMS_TEXT_KEYBOARD:
                miParams.showView(ManagerInterface.TShowView.tsvParamsTextKeyboard, true);
                break;
            case INDEX_PARAMS_LANGUAGE:
                miParams.showView(ManagerInterface.TShowView.tsvParamsLanguage, true);
                break;
            case INDEX_PARAMS_SHORTCUT:
                miParams.showView(ManagerInterface.TShowView.tsvParamsShortcut, true,
                        new DatasView(ManagerInterface.TypeDataViewGlobal.tdvgRefresh));
                break;
            case INDEX_PARAMS_PHOTOS_VIDEOS:
                miParams.showView(ManagerInterface.TShowView.tsvParamsPhotoVideo, true);
                break;
            case INDEX_PARAMS_DIAPO:
                miParams.showView(ManagerInterface.TShowView.tsvParamsDiaporama, true);
                break;
            case INDEX_PARAMS_JEUX:
                miParams.showView(ManagerInterface.TShowView.tsvParamsJeux, true);
                break;
            case INDEX_PARAMS_APPLICATION:
                miParams.showView(ManagerInterface.TShowView.tsvParamsApplications, true);
                break;
            case INDEX_PARAMS_NOTIFICATIONS:
                miParams.showView(ManagerInterface.TShowView.tsvParamsNotifications, true);
                break;
            case INDEX_PARAMS_NEWS:
                miParams.showView(ManagerInterface.TShowView.tsvParamsNews, true);
                break;
            case INDEX_PARAMS_VEILLE:
                miParams.showView(ManagerInterface.TShowView.tsvParamsVeille, true);
                break;
            case INDEX_PARAMS_SYNCHRO:
                miParams.showView(ManagerInterface.TShowView.tsvParamsSynchronisation, true);
                break;
            case INDEX_PARAMS_FAVORIS:
                miParams.showView(ManagerInterface.TShowView.tsvParamsWeb, true);
                break;
            case INDEX_PARAMS_NIVEAU:
                miParams.showView(ManagerInterface.TShowView.tsvParamsNiveau, true);
                break;
            case INDEX_PARAMS_PARTNER:
                miParams.showView(ManagerInterface.TShowView.tsvParamPartnerCode, true);
                break;
            case INDEX_PARAMS_PRINTERS:
                miParams.showView(ManagerInterface.TShowView.tsvParamsPrinters, true);
                break;
            case INDEX_PARAMS_SYSTEM:
                miParams.showView(ManagerInterface.TShowView.tsvParamsSysteme, true);
                break;
            case INDEX_PARAMS_UPDATE:
                miParams.showView(ManagerInterface.TShowView.tsvParamsUpdate, true);
                break;
            case INDEX_PARAMS_MODE_DEMO:
                miParams.showView(ManagerInterface.TShowView.tsvParamsModeDemo, true);
                break;
    	}
    }

    /**
     * Registers every page with miParams, each with its own freshly inflated layout; some layout
     * files serve several pages (params_web for contacts, web favourites and notifications,
     * params_email for e-mail and news), but each page gets a separate inflated instance. It also
     * sets ctx for later use. A few pages registered here have no menu index.
     */
    private void AddParamsView () throws Exception {
        ctx = miParams.getContextInterface();
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsComptes,
        		View.inflate(ctx, R.layout.params_comptes, null), new ViewParamsComptes(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsConnexion,
                View.inflate(ctx, R.layout.params_connexion, null), new ViewParamsConnexion(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsPersonnel,
                View.inflate(ctx, R.layout.params_personnel, null), new ViewParamsPersonnel(miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsEmail,
                View.inflate(ctx, R.layout.params_email, null), new ViewParamsEmail(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsEmailSelectHelper,
                View.inflate(ctx, R.layout.params_email_select_helper, null), new ViewParamsEmailSelectHelper(miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsEmailSignature,
                View.inflate(ctx, R.layout.params_email_signature, null), new ViewParamsEmailSignature(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsContacts,
                View.inflate(ctx, R.layout.params_web, null), new ViewParamsContacts(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsAffichage,
                View.inflate(ctx, R.layout.params_affichage, null), new ViewParamsAffichage(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsTextKeyboard,
        		View.inflate(ctx, R.layout.params_text_keyboard, null), new ViewParamsTextKeyboard(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsLanguage,
                View.inflate(ctx, R.layout.params_language, null), new ViewParamsLanguage(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsShortcut,
                View.inflate(ctx, R.layout.params_shortcut, null), new ViewParamsShortcut(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsPhotoVideo,
                View.inflate(ctx, R.layout.params_filtre, null), new ViewParamsGalery(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsDiaporama,
                View.inflate(ctx, R.layout.params_diaporama, null), new ViewParamsDiaporama(miParams));
    	miParams.addViewList(ManagerInterface.TShowView.tsvParamsJeux,
                View.inflate(ctx, R.layout.params_jeux, null), new ViewParamsJeux(miParams));
    	miParams.addViewList(ManagerInterface.TShowView.tsvParamsApplications,
                View.inflate(ctx, R.layout.params_applications, null), new ViewParamsApplications(mi, miParams));
    	miParams.addViewList(ManagerInterface.TShowView.tsvParamsVeille,
                View.inflate(ctx, R.layout.params_veille, null), new ViewParamsVeille(miParams, viewMain));
    	miParams.addViewList(ManagerInterface.TShowView.tsvParamsSynchronisation,
                View.inflate(ctx, R.layout.params_synchronisation, null), new ViewParamsSynchronisation(miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsWeb,
                View.inflate(ctx, R.layout.params_web, null), new ViewParamsWeb(miParams, mi));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsNiveau,
                View.inflate(ctx, R.layout.params_niveau, null), new ViewParamsNiveau(miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsUpdate,
                View.inflate(ctx, R.layout.params_mise_a_jour, null), new ViewParamsUpdate(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsSysteme,
                View.inflate(ctx, R.layout.params_systeme, null), new ViewParamsSysteme(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsAppsDelete,
                View.inflate(ctx, R.layout.params_applications_delete, null), new ViewParamsApplicationsDelete(mi, miParams));
    	miParams.addViewList(ManagerInterface.TShowView.tsvParamPartnerCode,
                View.inflate(ctx, R.layout.params_partnaire, null), new ViewParamsPartnerCode(mi, miParams));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsPrinters,
                View.inflate(ctx, R.layout.params_printers, null), new ViewParamsPrinters(miParams, mi));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsLicence,
                View.inflate(ctx, R.layout.params_licence, null), new ViewParamsLicence(miParams, mi));
        miParams.addViewList(ManagerInterface.TShowView.tsvParamsModeDemo,
                View.inflate(ctx, R.layout.params_mode_demo, null), new ViewParamsModeDemo(mi, miParams));
    	miParams.addViewList(ManagerInterface.TShowView.tsvParamsNews,
                View.inflate(ctx, R.layout.params_email, null), new ViewParamsNews(mi, miParams));
    	miParams.addViewList(ManagerInterface.TShowView.tsvParamsNotifications,
                View.inflate(ctx, R.layout.params_web, null), new ViewParamsNotifications(miParams, mi));
    }

    /**
     * Ends the setup flow on the home screen; non-demo accounts first get a confirmation message
     * whose text depends on whether the account uses a temporary mail. Errors are only logged.
     */
    private void processEndAddAccount () {
        try {
            if (! mi.getAccountCurrent().isMailDemo()) {
                Map<Integer, Integer> lib = new HashMap<>();
                lib.put(R.string.BTN_POS_CENTER, R.string.BTN_TERMINATE);
                mi.showMessage(null, mi.getStringFromId(mi.getAccountCurrent().isMailTemp()
                        ? R.string.txt_valide_add_account_any_mail : R.string.txt_valide_add_account),
                        lib, null, false, false);
                mi.setCanClick(true);
            }
            mi.showView(ManagerInterface.TShowView.tsvAccueil);
        } catch (Exception e) {
            GestionLog.logError("error ViewParameters.processEndAddAccount : " + e.getMessage());
        }
    }

    /**
     * On finger down, leaves settings for the home screen, clearing the forced new-account flag
     * and the menu selection. Returning false leaves the touch event unconsumed.
     */
    private class BtnTouchAccueil implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, mi.getActivityMain());
                    mi.setCanClick(true);
                    mi.hideKeyboard();
                    List<StructItem<String>> listAccordSelect = new ArrayList<>();
                    gl.setItemSelected(listAccordSelect);
                    mi.showView(ManagerInterface.TShowView.tsvAccueil);
                    
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParameters.BtnTouchAccueil.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * On finger down, opens the assistance screen in its base state.
     */
    private class BtnTouchAssist implements View.OnTouchListener {
        @Override
        public boolean onTouch (View view, MotionEvent motionEvent){
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    mi.showView(ManagerInterface.TShowView.tsvAssistance,
                            new DatasView(ViewAssistance.TStatusAssistance.tsaBase));
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParameters.BtnTouchAssist.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Snaps the scroll back to the top when one change jumps more than OFFSET_SCROLL pixels away
     * from the very top. Example: from 0 to 150 resets to 0; from 0 to 80, or from 50 to 300, is
     * kept.
     */
    private class OnScrollViewParamsChanged implements View.OnScrollChangeListener {
        @Override
        public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            final int OFFSET_SCROLL = 100;
            if (scrollY - oldScrollY > OFFSET_SCROLL && oldScrollY == 0)
                sv_params.scrollTo(0, 0);
        }
    }

    /**
     * Back behaviour depends on typeInitParams: most types return to the previous screen, web
     * favourites launches a separate activity by class name, contacts and partner pass data back,
     * and connection-only during a forced new-account flow opens account creation with the Wi-Fi
     * check.
     */
    private class BtnTouchBtnBack implements View.OnTouchListener {
        @Override
        public boolean onTouch (View view, MotionEvent motionEvent) {
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    mi.hideKeyboard();
                    mi.setCanClick(true);
                    switch (typeInitParams) {
                        case tipApplication:
                            mi.backView();
                            break;
                        case tipFavorisWeb:
                            ManagerPackageInfo.launchClass("com.bratator.facilotabweb.SplashScreen", mi.getContextInterface());
                            break;
                        case tipContact:
                            mi.backView(new DatasView(ViewSelectContact.TActionContact.tacNoAction));
                            break;
                        case tipAffichage:
                            mi.backView();
                            break;
                        case tipPersonnelAddress:
                            mi.backView();
                            break;
                        case tipPartner:
                            mi.backView(new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte,
                                    ViewComptes.TAddCompteOrder.tacSelectTypeAccount, true));
                            break;
                        case tipShortcut:
                            mi.backView();
                            break;
                        case tipShortcutOnly:
                            mi.backView();
                            break;
                        case tipConnexion:
                            mi.backView();
                            break;
                        case tipConnexionOnly:
                            if (SharedInfosPrefs.getDataBoolean("KEY_FORCE_NEW_ACCOUNT", mi.getActivityMain(), false)) {
                                mi.showView(ManagerInterface.TShowView.tsvComptes,
                                        new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte,
                                                ViewComptes.TAddCompteOrder.tacControleWifi, true));
                            } else {
                                mi.backView();
                            }
                            break;
                        case tipLanguage:
                            mi.backView();
                            break;
                        case tipUpdate:
                            mi.backView();
                            break;
                        case tipUpdateOnly:
                            mi.backView();
                            break;
                        case tipAffichageInteraction:
                        case tipAffichageInterface :
                            mi.backView();
                            break;
                        case tipEmail :
                            mi.backView();
                            break;
                        case tipNotificationsOnly:
                            // When there is no previous screen to return to, the most recent news
                            // are shown instead.
                            if (!mi.backView()) {
                                mi.setCanClick(true);
                                mi.showView(ManagerInterface.TShowView.tsvNewsUpdate,
                                        new DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));
                            }
                            break;
                        case tipPrinter:
                            mi.backView();
                            break;
                        case tipSystem:
                            mi.backView();
                            break;
                        default:
                            mi.backView();
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParameters.BtnTouchBtnBack.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Ignored while mi refuses clicks. With the menu shown it disconnects the current account and
     * reopens settings with the same type and full access; the back button shows for any type
     * other than tipDefault. Without the menu it acts as the step button of the setup flow.
     */
    private class BtnDeconnectTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch (View view, MotionEvent motionEvent){
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    if (mi.canClick()) {
                        if (showMenuParams) {
                            mi.getFacilotab().deconnectAccountCurrent();
                            prepareBtnDeconnect();
                            mi.setCanClick(true);
                            mi.showView(ManagerInterface.TShowView.tsvParameters,
                                    new DatasView(TInfoParams.tipInitType, typeInitParams, true),
                                    new DatasView(TInfoParams.tipAcces, TAccess.taAll, true),
                                    new DatasView(TInfoParams.tipShowBtnBack, TIntiParams.tipDefault != typeInitParams, true));
                        } else {
                            switch (typeInitParams) {
                                case tipLanguage:
                                    // Saves the chosen language; when system settings cannot be
                                    // changed directly and the system locale matches neither by
                                    // language code nor by full tag, the system language chooser
                                    // opens. Example: 'fr' with system locale fr_FR matches by
                                    // code, so no chooser opens.
                                    String language = miParams.getFacilotab().getLanguageManager()
                                            .getValidLanguageTablet();
                                    Locale ldef = LanguageManager.getSystemLocal();
                                    miParams.getFacilotab().getLanguageManager().saveValidLocalLanguageApp(
                                            language, true);
                                    if (! StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true)
                                        && (! ldef.getLanguage().equals(language)
                                            && ! ldef.toString().equals(language))) {
                                        miParams.getFacilotab().getLanguageManager()
                                                .launchChooseLanguageSystem(mi, ldef);
                                    } else {
                                        StructInfoLicence info = mi.getFacilotab().getManageLicence()
                                                .getInfosLicenceActivation();
                                        // Otherwise an activated non-demo licence or a stored
                                        // activation key leads to adding an account with the Wi-Fi
                                        // check; failing that, the code-entry flow starts when the
                                        // INI file needs a code; otherwise the add-licence step
                                        // opens.
                                        if (((info != null && info.is_activated()
                                                && info.gettActivation() != StructInfoLicence.TActivation.taDemo)
                                                || SharedInfosPrefs.existKeyActivation(mi.getActivityMain()))) {
                                            mi.showView(ManagerInterface.TShowView.tsvComptes,
                                                    new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte,
                                                            ViewComptes.TAddCompteOrder.tacControleWifi, true));
                                        } else if (new ManageFilesINI(mi.getActivityMain(), false).hasNeedCode()) {
                                            SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false,
                                                    mi.getActivityMain());
                                            mi.getFacilotab().launchWriteCodeActivation(false);
                                        } else {
                                            mi.showView(ManagerInterface.TShowView.tsvComptes,
                                                    new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte,
                                                            ViewComptes.TAddCompteOrder.tacAddLicence, true));
                                        }
                                    }
                                    break;
                                // The interface step leads to applications creation, with no back
                                // button.
                                case tipAffichageInterface:
                                    SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false,
                                            mi.getActivityMain());
                                    mi.showView(ManagerInterface.TShowView.tsvParameters,
                                            new DatasView(TInfoParams.tipInitType,
                                                    TIntiParams.tipApplicationsCreate, true),
                                            new DatasView(TInfoParams.tipAcces, TAccess.taAll, true),
                                            new DatasView(TInfoParams.tipShowBtnBack, false, true));
                                    break;
                                case tipApplicationsCreate:
                                    SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false,
                                            mi.getActivityMain());
                                    // Remote assistance offered only when no such tool is installed
                                    if (!ManagerPackageInfo.isPackageInstalled(mi.getActivityMain(), "com.anydesk.anydeskandroid") &&
                                            ! ManagerPackageInfo.isPackageInstalled(mi.getActivityMain(), "com.teamviewer.quicksupport.market") &&
                                            ! ManagerPackageInfo.isPackageInstalled(mi.getActivityMain(), "com.teamviewer.quicksupport.samsung")) {
                                        mi.showView(ManagerInterface.TShowView.tsvComptes,
                                                new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte,
                                                        ViewComptes.TAddCompteOrder.tacAssistance, false));
                                    } else {
                                        // With such a tool already present, the flow goes on to
                                        // the update step.
                                        mi.showView(ManagerInterface.TShowView.tsvParameters,
                                                new DatasView(TInfoParams.tipInitType, TIntiParams.tipUpdate, true),
                                                new DatasView(TInfoParams.tipAcces, TAccess.taAll, true),
                                                new DatasView(TInfoParams.tipShowBtnBack, false, true));

                                    }
                                    break;
                                // Demo and update steps end the flow; only the demo step clears
                                // the forced flag here, as the tipUpdate case cleared it when the
                                // page opened.
                                case tipModeDemo:
                                    SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false,
                                            mi.getActivityMain());
                                    processEndAddAccount();
                                    break;
                                case tipUpdate:
                                    processEndAddAccount();
                                    break;
                                default:
                            }
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParameters.BtnDeconnectTouch.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * In the language step it opens the demonstration info screen; in other steps it ends the
     * setup. Either way the button then hides itself.
     */
    private class BtnActiveDemoTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    if (mi.canClick()) {
                        if (typeInitParams == TIntiParams.tipLanguage)
                            mi.showView(ManagerInterface.TShowView.tsvComptes,
                                    new DatasView(ViewComptes.TCompteMode.tcmAjouterCompte,
                                            ViewComptes.TAddCompteOrder.tacInfoDemo, true));
                        else
                            processEndAddAccount();
                        btn_activ_demo.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error ViewParameters.BtnDeconnectTouch.onTouch: " + e.getMessage());
                }
            }
            return false;
        }
    }

    /**
     * Runs once per registration: it removes itself, applies listSelected, then sizes the menu so
     * that only whole rows fit. Example: a 1000 px column with 90 px rows gives nb = 11, rows take
     * 995 px and 2 px of padding go above and below. It registers again while settings are current
     * if the adapter is empty, if a row measured 0 with the menu visible, or after an exception,
     * up to 5 retries.
     */
    private class UpdateView implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Counts retries after exceptions; reset to 0 once the limit is reached or settings are no
         * longer current.
         */
        private int nbRetry = 0;

        @Override
        public void onGlobalLayout() {
            try {
                // Removed first, so the selection and padding changes made below, which cause new
                // layouts, do not call it again.
                lv_parameters.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                gl.setItemSelected(listSelected);

                
                if (lv_parameters.getAdapter().getCount() > 0) {
                    // Measure the first visible item to know how many entries fit in the list
                    int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int index = 0;
                    View itemView = lv_parameters.getAdapter().getView(index++, null, lv_parameters);
                    // Skips rows that are null or not visible and stops at the last row.
                    while (itemView == null || itemView.getVisibility() != View.VISIBLE) {
                        if (index < lv_parameters.getAdapter().getCount())
                            itemView = lv_parameters.getAdapter().getView(index++, null, lv_parameters);
                        else
                            break;
                    }
                    // Measured with UNSPECIFIED in both directions, so the row takes its natural
                    // size.
                    itemView.measure(specWidth, specWidth);
                    int elementsHeight = itemView.getMeasuredHeight();
                    boolean isNeedChance = false;

                    // A height of 0 means rows are not laid out yet; 100 px is used meanwhile and
                    // another pass is requested when the menu is visible.
                    if (elementsHeight == 0) {
                        elementsHeight = 100;
                        isNeedChance = ll_list_nav_params.getVisibility() == View.VISIBLE;
                    }
                    // Integer division drops any partial row.
                    int nb = ll_list_params.getHeight() / elementsHeight;
                    int heightview = elementsHeight * nb + 5;
                    int padding = (ll_list_params.getHeight() - heightview) / 2;
                    ll_list_params.setPadding(0, padding, 0, padding);
                    cam.setMaxItems(nb);
                    if (isNeedChance && mi.getCurrentView() == ManagerInterface.TShowView.tsvParameters)
                        lv_parameters.getViewTreeObserver().addOnGlobalLayoutListener(this);
                } else if (mi.getCurrentView() == ManagerInterface.TShowView.tsvParameters)
                    lv_parameters.getViewTreeObserver().addOnGlobalLayoutListener(this);

            } catch (Exception e) {
                GestionLog.logWarning("Error ViewParameters.UpdateView.onGlobalLayout: " + e.getMessage());
                if (nbRetry < 5 && mi.getCurrentView() == ManagerInterface.TShowView.tsvParameters) {
                    nbRetry++;
                    lv_parameters.getViewTreeObserver().addOnGlobalLayoutListener(this);
                } else {
                    nbRetry = 0;
                }
            }
        }
    }

    /**
     * Yes in the update prompt starts installing the update.
     */
    private class actionBtnYes implements GestionMessage.Function {
        @Override
        public void runFunction() {
            miParams.getFacilotab().launchInstallMaj(false);
        }
    }

    /**
     * With system settings access the keyboard is set directly; otherwise the default-keyboard
     * settings open after 500 ms, and isCurrentInstallKeyboard makes the next prepareActionView
     * continue the keyboard setup.
     */
    private class actionBtnSetDefaultKeyboard implements GestionMessage.Function {
        /**
         * Created without a Looper argument, so it posts to the looper of the thread that builds
         * this object.
         */
        private Handler handler = new Handler();

        @Override
        public void runFunction() {
            if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true)) {
                mi.getFacilotab().launchSetDefaultKeyboard("com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");
            } else {
                isCurrentInstallKeyboard = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsKeyBoardDefault, mi.getContextInterface(), mi.getManagerAnalytics());
                    }
                }, 500);
            }
        }
    }

    /**
     * Like actionBtnSetDefaultKeyboard, but opens the settings for enabling keyboards at once,
     * with no delay.
     */
    private class actionBtnSetEnableKeyboard implements GestionMessage.Function {
        @Override
        public void runFunction() {
            if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true)) {
                mi.getFacilotab().launchSetDefaultKeyboard("com.bratator.FacilotabS.market/com.bratator.keyboardFacilotabS.CDIPSoftKeyboard");
            } else {
                isCurrentInstallKeyboard = true;
                ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsKeyboard, mi.getContextInterface(), mi.getManagerAnalytics());
            }
        }
    }
    
    private class actionBtnYesSetKeyboard implements GestionMessage.Function {
        @Override
        public void runFunction() {
            prepareForInstallKeyboardFacilotabDefault ();
        }
    }

    /**
     * Yes in the home prompt selects the system entry in the menu and opens the system page with
     * the request to start home activation.
     */
    private class ActionInstallHome implements GestionMessage.Function {
        @Override
        public void runFunction() {
            try {
                listSelected.clear();
                listSelected.add(listparams.get(INDEX_PARAMS_SYSTEM));
                gl.setItemSelected (listSelected);
                miParams.setCanClick(true);
                miParams.showView(ManagerInterface.TShowView.tsvParamsSysteme,
                        new DatasView(ViewParamsSysteme.TDataView.tdvStartActiveHome));
            } catch (Exception e) {
                GestionLog.logError("Error ViewParameters.ActionInstallHome.runFunction: " + e.getMessage());
            }
        }
    }
    
    /**
     * Tracks one review dialog: a dialog kept open more than five seconds counts as a review,
     * incrementing nb_review and storing its start in last_time_review, which controlShowReview
     * reads. Shorter ones leave the counters unchanged. An error stores last_time_review_error,
     * which blocks new attempts for 15 days.
     */
    private class EventReview implements ManageReview.OnEventReview {
        /**
         * Bound to the main looper, so the rotation runnable runs on the UI thread whichever
         * thread calls onStart.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final RVertical rVertical = new RVertical();
        private long startTime;
        private static final String PACKAGE_NAME_REVIEW = "com.bratator.FacilotabS.market.review";
        private static final String APP_NAME_REVIEW = "Facilotab inApp review";

        private class RVertical implements Runnable {
            @Override
            public void run() {
                FullScreenMainActivity.setRotationVertical(mi.getActivityMain());
            }
        }

        @Override
        public void onStart() {
            // Forces vertical rotation one second after start unless onFinish removes it first.
            handler.postDelayed(rVertical, 1000);
            startTime = GestionDate.getTimeToday();
            mi.getFacilotab().getManagerAnalytics().launchApp(PACKAGE_NAME_REVIEW, APP_NAME_REVIEW, "app_ext");
        }

        @Override
        public void onFinish() {
            handler.removeCallbacks(rVertical);
            long endTime = GestionDate.getTimeToday();
            GestionLog.log("Durée de la notation : " + (endTime - startTime) + " millisecondes");
            // Example: 3000 ms counts as closed too quickly and changes nothing; 8000 ms counts as
            // a review.
            if (endTime - startTime > 5 * GestionDate.NB_MILLISECONDE_PER_SECONDE) {
                long nbReview = 1 + SharedInfosPrefs.getDataLong("nb_review", mi.getActivityMain(), 0, true);
                SharedInfosPrefs.setDataLong("nb_review", nbReview, mi.getActivityMain(), true);
                SharedInfosPrefs.setDataLong("last_time_review", startTime, mi.getActivityMain(), true);
            }
            mi.getFacilotab().getManagerAnalytics().launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_params");
            // The saved rotation is restored on both finish and error.
            FullScreenMainActivity.setRotationFacilotabSaved(mi.getActivityMain());
        }

        @Override
        public void onError() {
            SharedInfosPrefs.setDataLong("last_time_review_error", GestionDate.getTimeToday(), mi.getActivityMain(), true);
            FullScreenMainActivity.setRotationFacilotabSaved(mi.getActivityMain());
        }
    }
}
