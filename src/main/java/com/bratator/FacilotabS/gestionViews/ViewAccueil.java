/*
 * Drives a home screen: it binds the widgets of the home layout and fills them with the favourite
 * shortcuts, the account e-mail, weather, fête and diction texts, the next agenda event and an
 * update prompt, then reacts to touches on its buttons. The owner calls prepareInteraction once to
 * bind views and create helpers, then prepareActionView each time the screen is shown and hideView
 * when it leaves, with onChangeLanguage and onChangeInterfaceParams refreshing parts in between.
 * Asynchronous results come back through inner listener classes that call the same prepare methods
 * again. Every delayed task goes through handlerInfos on the main looper, so removeCallbacks there
 * cancels it, and background threads post their UI work back through it.
 */
package com.bratator.FacilotabS.gestionViews;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.GestionAgenda;
import com.bratator.FacilotabS.util.GestionFeteDiction;
import com.bratator.FacilotabS.util.GestionXmlPartner;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.GestionShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.TaskSendStats;
import com.bratator.FacilotabS.util.meteo.GestionMeteo;
import com.bratator.FacilotabS.util.meteo.StructureInfoMeteo;
import com.bratator.FacilotabS.util.meteo.StructureInfoMeteoDay;
import com.bratator.utils.FileObserverCustom;
import com.bratator.utils.GestionAccessParams;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.Licence.StructInfoLicence;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.StructWifiInfos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ViewAccueil implements InterfaceViews
{
    /**
     * Keys accepted by setDataView: the type of each DatasView passed there must be one of these
     * values for the item to be handled.
     */
    public enum TDataShowView
    {
        tdsvNbImgs, // Le nombre de nouvelles images
        tdsvActiveShowLaunchApp, // Active la view pour afficher le launchApp
    }

    public static boolean needCheckSettings = false;

    /**
     * Direction flags read by OnScroll: DIRECTION_DOWN moves the panel by +MOVE_SCROLL pixels per
     * tick and DIRECTION_UP by -MOVE_SCROLL.
     */
    private final int DIRECTION_DOWN = 0;
    private final int DIRECTION_UP = 1;
    /**
     * Delay in ms, 10 s, between prepareActionView and the first automatic scroll step of the
     * information panel.
     */
    private final int TIME_START = 10000;
    /**
     * Wait before an open Wi-Fi is checked a second time: 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private final int TIME_CHECK_WIFI_OPEN = 5 * 60 * 1000;
    /**
     * Number of successive ACTION_DOWN touches on tv_welcome, each within 30 s of the previous
     * one, after which TouchIcon resets the passwords.
     */
    public static final int TOUCH_MAX = 3;
    /**
     * Pixels moved per OnScroll tick, passed to its constructor in prepareInteraction.
     */
    private final int MOVE_SCROLL = 5;
    /**
     * Caps in dip, multiplied by mi.getSizeTextCoef(), on the e-mail text size and on its title
     * size in prapareInfoAddressCurrent.
     */
    private final int MAX_SIZE_EMAIL = 40;
    private final int MAX_SIZE_EMAIL_TITLE = 30;

    private ManagerInterface mi = null;
    private ManagerInterface miMain = null;

    private View viewAccueil = null;
    private ImageButton ib_parametre = null;
    private ImageButton ib_btn_off = null;
    private ImageView iv_icon_right = null;

    private TextView tv_city = null;
    private TextView tv_weathertoday = null;
    private TextView tv_weathertomorrow = null;
    private TextView tv_celebrity = null;
    private TextView tv_diction = null;
    private TextView tv_msg_unseen = null;
    private TextView tv_img_unseen = null;
    private TextView tv_touch_params = null;
    private TextView tv_info_update = null;
    private TextView tv_address_title = null;
    private TextView tv_address = null;
    private TextView tv_welcome = null;
    private TextView tv_infos_agenda = null;
    private TextView tv_infos_apps = null;

    private RelativeLayout rl_msg_unseen = null;
    private RelativeLayout rl_img_unseen = null;
    private LinearLayout ll_show_address = null;
    private LinearLayout ll_infos_ephemeris = null;
    private LinearLayout ll_infos_meteo = null;
    private LinearLayout ll_infos_meteo_details = null;
    private LinearLayout ll_infos_tomorrow = null;
    private LinearLayout ll_btns_accueil = null;
    private LinearLayout ll_welcome_menu = null;
    private LinearLayout ll_perso_apps = null;

    private RelativeLayout rl_blank = null;
    private RelativeLayout rl_message = null;
    private RelativeLayout rl_galery = null;
    private RelativeLayout rl_games = null;
    private RelativeLayout rl_application = null;
    private RelativeLayout rl_web = null;
    private RelativeLayout rl_agenda = null;

    private ImageView iv_info_today = null;
    private ImageView iv_info_tomorrow = null;
    private ImageView iv_icon = null;

    private Button btn_assistance = null; // Accès à l'assistance
    private Button btn_write_address = null;
    private Button btn_update = null;
    private Button btn_deconnect = null;

    private ScrollView sv_infos = null;
    private HorizontalScrollView hsv_email = null;

    private GestionAccessParams gap;

    private GestionMeteo gestionMeteo;
    private GestionFeteDiction gestionFeteDiction;
    private GestionAgenda gestionAgenda;

    /**
     * Set on the first prepareActionView, so the open Wi-Fi control starts only once for each
     * instance of this view.
     */
    private boolean checkedControleWifiOpen = false;

    /**
     * Bound to the main looper in the constructor, so runnables posted from the worker threads
     * below run on the UI thread. It also carries every delayed task (scroll, agenda, Wi-Fi
     * recheck, power off), and each can be cancelled by reference.
     */
    private Handler handlerInfos;

    private OnUpdateMeteo onUpdateMeteo; // Réactualisation de la méteo
    private OnUpdateFeteDiction onUpdateFeteDiction; // Réactualisation des fêtes et dictions
    private OnScroll onScroll;
    /**
     * Shared by TouchIcon, which counts touches, and prepareActionView, which sets it back to 0
     * each time the screen is shown.
     */
    private int touchCountIcon = 0;
    /**
     * Last count received through setDataView with tdsvNbImgs. The same value is copied into the
     * flag of the gallery shortcut.
     */
    private int nbNewImg = 0;
    private GestionShortcut gs;
    /**
     * One listener instance, given to the gs constructor and to loadFavoris and getNbItems. When
     * shortcut data finish loading, it calls prepareInfosAppsPersos back.
     */
    private OnPrepareDataObjAccueil opdoa = null;

    // Controle l'action de lancement de raccourci
    private OnActionShortcutLaunch onActionShortcutLaunch = new OnActionShortcutLaunch();

    // Controle l'interception des changements d'états du CGU
    private OnEventGCU onEventGCU = new OnEventGCU();

    // Controle le temps entre deux mises à jour du nextEvent
    private long lastDateUpdateNext = 0;

    /**
     * Runnable that re-reads the agenda. It is always removed before it is posted again, so at
     * most one refresh is pending at a time.
     */
    private RRefreshDiary rRefreshDiary = new RRefreshDiary();

    // Contrôle le dernier temps en ms entre 2 controles du partenaire
    private long lastDateControlPartner = 0;

    /**
     * Becomes true only when prepareInteraction gets through every lookup and helper creation.
     * onChangeInterfaceParams does nothing while it is false.
     */
    private boolean interactionLoaded = false;

    /**
     * Only stores the two managers and creates the main-looper handler. All view fields stay null
     * until prepareInteraction binds them.
     */
    public ViewAccueil(ManagerInterface mi, ManagerInterface miMain)
    {
        this.mi = mi;
        this.miMain = miMain;
        handlerInfos = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean hasInteractionLoaded()
    {
        return interactionLoaded;
    }

    //------------------- Préparer l'inssertion du Design   ---------------
    @SuppressWarnings("deprecation")
    @Override
    public boolean prepareInteraction()
    {
        try
        {
            // The lookups below are cast without a null check. A missing id for a view used
            // further down makes that call throw, the catch logs it, and interactionLoaded stays
            // false.
            viewAccueil = mi.getView(ManagerInterface.TShowView.tsvAccueil);

            ib_parametre = (ImageButton)viewAccueil.findViewById(R.id.ib_parametre);
            ib_btn_off = (ImageButton)viewAccueil.findViewById(R.id.ib_btn_off);
            iv_icon_right = (ImageView)viewAccueil.findViewById(R.id.iv_icon_right);

            btn_assistance = (Button)viewAccueil.findViewById(R.id.btn_assistance);
            btn_write_address = (Button)viewAccueil.findViewById(R.id.btn_write_address);
            btn_update = (Button)viewAccueil.findViewById(R.id.btn_update);
            btn_deconnect = (Button)viewAccueil.findViewById(R.id.btn_deconnect);

            tv_city = (TextView)viewAccueil.findViewById(R.id.tv_city);
            tv_weathertoday = (TextView)viewAccueil.findViewById(R.id.tv_weathertoday);
            tv_weathertomorrow = (TextView)viewAccueil.findViewById(R.id.tv_weathertomorrow);
            tv_celebrity = (TextView)viewAccueil.findViewById(R.id.tv_celebrity);
            tv_diction = (TextView)viewAccueil.findViewById(R.id.tv_diction);
            tv_msg_unseen = (TextView)viewAccueil.findViewById(R.id.tv_info_unseen_message);
            tv_img_unseen = (TextView)viewAccueil.findViewById(R.id.tv_info_unseen_galery);
            tv_touch_params = (TextView)viewAccueil.findViewById(R.id.tv_touch);
            tv_info_update = (TextView)viewAccueil.findViewById(R.id.tv_update);
            tv_welcome = (TextView)viewAccueil.findViewById(R.id.tv_welcome);
            tv_address_title = (TextView)viewAccueil.findViewById(R.id.tv_adresse);
            tv_address = (TextView)viewAccueil.findViewById(R.id.tv_adresseemail);
            tv_infos_agenda = (TextView)viewAccueil.findViewById(R.id.tv_infos_agenda);
            tv_infos_apps = (TextView)viewAccueil.findViewById(R.id.tv_infos_apps);

            rl_msg_unseen = (RelativeLayout)viewAccueil.findViewById(R.id.rl_info_unseen_message);
            rl_img_unseen = (RelativeLayout)viewAccueil.findViewById(R.id.rl_info_unseen_galery);
            rl_blank = (RelativeLayout)viewAccueil.findViewById(R.id.rl_blank);
            rl_application = (RelativeLayout)viewAccueil.findViewById(R.id.rl_application);
            rl_message = (RelativeLayout)viewAccueil.findViewById(R.id.rl_message);
            rl_galery = (RelativeLayout)viewAccueil.findViewById(R.id.rl_galery);
            rl_games = (RelativeLayout)viewAccueil.findViewById(R.id.rl_games);
            rl_web = (RelativeLayout)viewAccueil.findViewById(R.id.rl_web);
            rl_agenda = (RelativeLayout)viewAccueil.findViewById(R.id.rl_agenda);

            ll_show_address = (LinearLayout)viewAccueil.findViewById(R.id.ll_show_address);
            ll_infos_ephemeris = (LinearLayout)viewAccueil.findViewById(R.id.ll_infos);
            ll_infos_meteo = (LinearLayout)viewAccueil.findViewById(R.id.ll_infos_meteo);
            ll_infos_meteo_details = (LinearLayout)viewAccueil.findViewById(R.id.ll_infos_meteo_details);
            ll_infos_tomorrow = (LinearLayout)viewAccueil.findViewById(R.id.ll_infos_tomorrow);
            ll_btns_accueil = (LinearLayout)viewAccueil.findViewById(R.id.ll_btns_accueil);
            ll_welcome_menu = (LinearLayout)viewAccueil.findViewById(R.id.ll_welcome_menu);
            ll_perso_apps = (LinearLayout)viewAccueil.findViewById(R.id.ll_perso_apps);

            iv_info_today = (ImageView)viewAccueil.findViewById(R.id.iv_weathertoday);
            iv_info_tomorrow = (ImageView)viewAccueil.findViewById(R.id.iv_weathertomorrow);

            iv_icon = (ImageView)viewAccueil.findViewById(R.id.iv_icon);

            sv_infos = (ScrollView)viewAccueil.findViewById(R.id.sv_infos);
            hsv_email = (HorizontalScrollView)viewAccueil.findViewById(R.id.hsv_email);

            // All listeners here are OnTouchListeners that act on ACTION_DOWN, so an action fires
            // when the finger lands, not when it lifts.
            tv_welcome.setOnTouchListener(new TouchIcon());

            btn_assistance.setOnTouchListener(new BtnTouchAssistance());

            btn_write_address.setOnTouchListener(new BtnTouchWriteAddress());

            btn_update.setOnTouchListener(new BtnTouchUpdate());

            btn_deconnect.setOnTouchListener(new BtnTouchDeconnect());

            sv_infos.setOnTouchListener(new TouchScroll());

            // The parameter access helper receives the settings button and tv_info_update.
            // prepareInformations resets its touch count each time the screen is shown.
            gap = new GestionAccessParams(ib_parametre, tv_info_update, mi, ViewParameters.TIntiParams.tipDefault);
            ib_btn_off.setOnTouchListener(new TouchBtnOff());

            onUpdateMeteo = new OnUpdateMeteo();
            onUpdateFeteDiction = new OnUpdateFeteDiction();

            // File changes seen by the agenda helper go to OnChangeFileCustom, which schedules a
            // debounced agenda refresh.
            gestionAgenda = new GestionAgenda(new OnChangeFileCustom(), mi.getActivityMain());

            onScroll = new OnScroll(MOVE_SCROLL);

            opdoa = new OnPrepareDataObjAccueil();

            // Shortcuts are drawn into ll_perso_apps. Touches on them go to
            // onActionShortcutLaunch, which replaces the button row with a launch message.
            gs = new GestionShortcut(GestionShortcut.TTouchShortcut.ttsAction,
                    mi.getActivityMain(), ll_perso_apps, mi, opdoa);
            gs.setOnActionShortcut(onActionShortcutLaunch);

            // Must be set before onChangeInterfaceParams, which returns at once while
            // interactionLoaded is false, so the partner styling is applied right after binding.
            interactionLoaded = true;
            onChangeInterfaceParams();
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewAccueil.prepareInteraction : " + e.getMessage());
        }
        return interactionLoaded;
    }

    //------------------ Préparer la vue   ----------------------
    @Override
    public boolean prepareActionView()
    {
        boolean res = false;
        try
        {
            if (!checkedControleWifiOpen)
            {
                /** Lance un contrôle sur les sessions pour vérifier si la session actuelle
                 * correspond à un WIFI ouvert ou connue dans une condition restreinte.
                 * S'il a été configurer en automatique, il est supprimé automatiquement
                 * du systeme.
                 * */
                checkedControleWifiOpen = true;
                // The first pass runs with canDisconnect false, so it can only schedule the
                // delayed recheck. A network can be removed only on a second pass that sees the
                // same network.
                new TControlConnexionBadOpen(false, null).start();
            }

            // Cancels any auto-scroll still pending from an earlier display before it may be
            // posted again below, so two scroll loops never run together.
            handlerInfos.removeCallbacks(onScroll);

            // Runs only for a real account (id not 0) that has a stored language, when a valid
            // tablet locale exists and differs from the account language. The saved locale comes
            // from getLangFacilotab, while setlanguage receives getLang.
            if (mi.getAccountCurrent().getIdAccount() != 0 && mi.getAccountCurrent().getLangFacilotab() != null
                    && mi.getFacilotab().getLanguageManager().getValidLocaleTablet(false) != null
                    && !mi.getAccountCurrent().isLangAccount(mi.getFacilotab().getLanguageManager().
                    getValidLocaleTablet(false).toString()))
            {
                GestionLog.log("mi.getAccountCurrent().getLangFacilotab() : " + mi.getAccountCurrent().getLangFacilotab());
                GestionLog.log("mi.getAccountCurrent().getLang() : " + mi.getAccountCurrent().getLang());

                mi.getFacilotab().getLanguageManager().saveValidLocalLanguageApp(mi.getAccountCurrent().getLangFacilotab());
                mi.getFacilotab().setlanguage(mi.getAccountCurrent().getLang(), true);
            }

            // A negative wallpaper type turns transparency on. When the partner defines
            // teiActiveAlpha, its first value alone decides, "1" meaning on, and it overrides the
            // wallpaper rule in both directions.
            boolean activParamsShortcut = false;
            if (mi.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() < 0)
                activParamsShortcut = true;
            StructPartner partner = mi.getFacilotab().getPartner();
            if (partner != null && partner.getListEditInterface() != null &&
                    partner.getListEditInterface().containsKey(StructPartner.TEditInterface.teiActiveAlpha))
                activParamsShortcut = partner.getListEditInterface().get(StructPartner.TEditInterface.teiActiveAlpha)[0].equals("1");
            // Hidden by default. It is shown only when the partner is in visitor mode and the
            // current account has a temporary mail, which is the case BtnTouchDeconnect handles.
            btn_deconnect.setVisibility(View.GONE);
            if (partner != null && partner.isModeVisitor() && mi.getAccountCurrent().isMailTemp())
                btn_deconnect.setVisibility(View.VISIBLE);

            ll_infos_ephemeris.setVisibility(mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris() ? View.VISIBLE : View.GONE);
            // The ephemeris band background gets GestionShortcut.ALPHA_TRANSPARENT when
            // transparency is on, and 255, fully opaque, otherwise.
            ll_infos_ephemeris.getBackground().setAlpha(activParamsShortcut ? GestionShortcut.ALPHA_TRANSPARENT : 255);
            touchCountIcon = 0; // Remise à zéro du compte de touch sur la vue

            prepareInformations(); // Apps, adresse, météo, fêtes, agenda et mises à jour
            // Each display restarts the auto-scroll in the downward direction, whatever direction
            // it had when it was cancelled.
            onScroll.setSens(DIRECTION_DOWN);

            // The auto-scroll is posted only when the content is taller than the viewport. For
            // example, a 300 px ScrollView over a 450 px child starts moving 10 s later, while a
            // 500 px child does not.
            if (sv_infos.getHeight() < sv_infos.getChildAt(0).getHeight())
                handlerInfos.postDelayed(onScroll, TIME_START);

            // Both new-account flags are cleared once the home screen has been prepared.
            SharedInfosPrefs.setDataBoolean("KEY_PHASE_FIRST_NEW_ACCOUNT", false, mi.getActivityMain());
            SharedInfosPrefs.setDataBoolean("KEY_PHASE_NEW_ACCOUNT", false, mi.getActivityMain());

            // Statistics, with the number of accounts, are sent on the thread-pool executor at
            // every display.
            new TaskSendStats(mi.getContextInterface(), mi.getFacilotab().getListAccounts().size()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // When controlCGU opens the CGU view it returns false. That skips the licence, partner
            // and news checks below and makes prepareActionView return false.
            res = controlCGU(false);

            if (res)
                new TControlLicence().start();

            // Controle les mises à jour du partenaire
            if (res && GestionDate.getTimeToday() - lastDateControlPartner > 300000)
            {
                // Partner updates are checked at most once every 300000 ms, five minutes.
                // UpdatePartner re-runs prepareActionView when something changed, and this
                // timestamp keeps that rerun from starting another check. For example, a display
                // at time t checks, and displays before t + 300000 ms do not.
                lastDateControlPartner = GestionDate.getTimeToday();
                mi.getFacilotab().controlUpdatePartner(new UpdatePartner(), false);
            }

            // Both branches need a real account that is not a visitor and an activated licence.
            // The first compares a stored per-mail long with 60204 and looks for news in a
            // background thread. The second compares another stored long with 6 and also needs
            // full component access and existing news.
            if (res && mi.getAccountCurrent().getIdAccount() > 0 && !mi.getFacilotab().isCurrentVisitor() &&
                    SharedInfosPrefs.getDataLong("control_news_update_" +
                            mi.getAccountCurrent().getMailNorm(), mi.getContextInterface(), 0l) < 60204L &&
                    mi.getFacilotab().getManageLicence().activLicenceActivation(true))
            {
                new ThreadControlNewsUpdate().start();
            }
            else if (res && mi.getAccountCurrent().getIdAccount() > 0 && !mi.getFacilotab().isCurrentVisitor() &&
                    mi.getFacilotab().getManageLicence().activLicenceActivation(true) &&
                    mi.getFacilotab().getManageLicence().hasAccessAllComp() &&
                    SharedInfosPrefs.getDataLong("version_last_upgrade_" +
                            mi.getAccountCurrent().getMailNorm(), mi.getContextInterface(), 0l) < 6L &&
                    mi.getFacilotab().existNewsUpdate(false))
            {
                res = false; // Ignore l'action durant l'affichage des mises à jour
                // mi.setCanClick(true) comes before every showView in this class.
                mi.setCanClick(true);
                mi.showView(ManagerInterface.TShowView.tsvNewsUpdate, new DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));
            }

            // Contrôle le besoin de changer le langage après un nouveau compte via un partenaire
            String lastLangFacilotab = SharedInfosPrefs.getData("language_facilotab_temp", mi.getContextInterface(), null);
            // The temporary language key is removed on its first read, so the language switch
            // below happens at most once for each stored value.
            if (lastLangFacilotab != null)
            {
                SharedInfosPrefs.removeData("language_facilotab_temp", mi.getContextInterface());

                if (!lastLangFacilotab.equals(mi.getAccountCurrent().getLangFacilotab()))
                {
                    mi.getFacilotab().updateInterfaceForLanguage(mi.getAccountCurrent().getLangFacilotab(), false, false);

                    // The system language changes only when isSettingsSystemAccess allows it. The
                    // interface language is updated either way.
                    if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true))
                        mi.getFacilotab().setlanguage(mi.getAccountCurrent().getLangFacilotab(), true);
                }
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewAccueil.prepareActionView : " + e.getMessage());
        }
        // false when an exception occurred, when the CGU view was opened, or when the news view
        // replaced this screen.
        return res;
    }

    @Override
    public void onChangeLanguage()
    {
        btn_assistance.setText(R.string.assistance);

        // Dropping the helper makes prepareInfosFeteDiction build a new one from the current
        // context, so the fête and diction texts load again for the new language.
        gestionFeteDiction = null;
        // The screen is rebuilt only when it is the one shown. Otherwise the next
        // prepareActionView rebuilds it.
        if (mi.isCurrentView(ManagerInterface.TShowView.tsvAccueil))
            prepareActionView();
    }

    @Override
    public void onChangeInterfaceParams()
    {
        if (!hasInteractionLoaded())
            return;
        prepareInterfaceStyle();
    }

    /** Prepare le changement automatique du stype d'apparence */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void prepareInterfaceStyle()
    {
        try
        {
            // Partner colours are applied only for keys present in the map. Absent keys leave the
            // layout's own styling untouched.
            StructPartner partner = mi.getFacilotab().getPartner();

            if (partner != null && partner.getListParamsInterface() != null)
            {
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorMenu))
                {
                    // The ll_welcome_menu background must be a LayerDrawable whose background_menu
                    // layer is a GradientDrawable. Any other drawable makes a cast or setColor
                    // throw, the catch logs it, and all later styling in this method is skipped.
                    LinearLayout llWelcome = (LinearLayout)viewAccueil.findViewById(R.id.ll_welcome_menu);
                    LayerDrawable layerDrawable = (LayerDrawable)llWelcome.getBackground();
                    GradientDrawable shapeWhite = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.background_menu);
                    shapeWhite.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorMenu));
                }
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorTextMenu))
                    tv_welcome.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorTextMenu));

                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBandeau))
                {
                    // Same layer requirement for the ll_infos background, with the
                    // background_bandeau layer.
                    LinearLayout llInfos = (LinearLayout)viewAccueil.findViewById(R.id.ll_infos);
                    LayerDrawable layerDrawable = (LayerDrawable)llInfos.getBackground();
                    GradientDrawable shapeWhite = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.background_bandeau);
                    shapeWhite.setColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeau));
                }

                // One colour is shared by every text of the information band: fête, diction, both
                // weather lines, city and agenda.
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBandeauTextBase))
                {
                    tv_celebrity.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
                    tv_diction.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
                    tv_weathertoday.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
                    tv_weathertomorrow.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
                    tv_city.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
                    tv_infos_agenda.setTextColor(partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBandeauTextBase));
                }

                // The integer under tpiColorBtnGreen2 selects a theme attribute for the assistance
                // background. Values 0 to 5 pick the message, gallery, games, apps, web or agenda
                // variant, and any other value picks bg_default; for example, 2 gives
                // R.attr.bg_GamesF.
                if (partner.getListParamsInterface().containsKey(StructPartner.TColorInterface.tpiColorBtnGreen2))
                {
                    int idBackground = -1;
                    switch (partner.getListParamsInterface().get(StructPartner.TColorInterface.tpiColorBtnGreen2))
                    {
                        case 0  : // Dans la messagerie
                            idBackground = R.attr.bg_MessageF;
                            break;
                        case 1  : // Dans la gallerie
                            idBackground = R.attr.bg_GaleryF;
                            break;
                        case 2  : // Dans les jeux
                            idBackground = R.attr.bg_GamesF;
                            break;
                        case 3  : // Dans les apps
                            idBackground = R.attr.bg_AppsF;
                            break;
                        case 4  : // Dans le web
                            idBackground = R.attr.bg_WebF;
                            break;
                        case 5  : // Dans l'agenda
                            idBackground = R.attr.bg_AgendaF;
                            break;
                        default : idBackground = R.attr.bg_default;
                    }

                    if (idBackground != -1)
                        btn_assistance.setBackground(mi.getDrawableFromAttrId(idBackground));
                }
            }

            if (partner != null && partner.getListEditInterface() != null)
            {
                // For teiBtnHelp, a first entry of "1" shows the assistance button and anything
                // else hides it. An optional second entry replaces its label.
                if (partner.getListEditInterface().containsKey(StructPartner.TEditInterface.teiBtnHelp))
                {
                    String[] data = partner.getListEditInterface().get(StructPartner.TEditInterface.teiBtnHelp);
                    btn_assistance.setVisibility(data[0].equals("1") ? View.VISIBLE : View.GONE);

                    if (data.length > 1)
                        btn_assistance.setText(data[1]);
                }

                // The right icon is shown only when the partner returns a bitmap for the name in
                // the first entry. A null bitmap hides it.
                if (partner.getListEditInterface().containsKey(StructPartner.TEditInterface.teiIconAccueilRight))
                {
                    String[] data = partner.getListEditInterface().get(StructPartner.TEditInterface.teiIconAccueilRight);

                    Bitmap icone = partner.getDrawable(data[0]);
                    if (icone != null)
                    {
                        iv_icon_right.setVisibility(View.VISIBLE);
                        iv_icon_right.setImageBitmap(icone);
                    }
                    else iv_icon_right.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewAccueil.prepareInterfaceStyle : " + e.getMessage());
        }
    }

    /** Permet d'appliquer un style personnalisé active temporairement.
     * @param text String : Chaine d'origine
     * @return String : Chaine avec le style appliquée
     * */
    private String getTextStyle(String text)
    {
        // Starts from the input, so the text comes back unchanged when no partner or no
        // teiColorTextChange entry exists.
        String res = text;
        try
        {
            StructPartner partner = mi.getFacilotab().getPartner();
            if (partner != null && partner.getListEditInterface() != null && partner.getListEditInterface().
                    containsKey(StructPartner.TEditInterface.teiColorTextChange))
            {
                String[] data = partner.getListEditInterface().get(StructPartner.TEditInterface.teiColorTextChange);
                // Each entry is split on a literal ">" (Pattern.quote keeps it from being read as
                // a regex). Entries whose first field is "0" replace every occurrence of the
                // second field with the third, and other entries are ignored. For example,
                // "0>Today>Now" turns "Today 5" into "Now 5". An entry with fewer than three
                // fields throws, and the replacements done before it are returned. Callers pass
                // the result to Html.fromHtml, so replacements may carry markup.
                for (String str : data)
                {
                    String[] paramsLine = str.split(Pattern.quote(">"));
                    if (paramsLine[0].equals("0"))
                        res = res.replace(paramsLine[1], paramsLine[2]);
                }
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewAccueil.getTextStyle : " + e.getMessage());
        }
        return res;
    }

    /** Prépare l'affichage des boutons dans l'interface
     * @param show boolean : Controle s'il faut afficher les boutons dans l'interface
     * @param phraseError String : Phrase à envoyer en cas d'annulation des boutons. Si 'null' pas
     *                    d'affichage du texte
     **/
    private void prepareVisibilityBtns(boolean show, String phraseError)
    {
        // The two arguments act independently. Every caller here passes false with a message or
        // true with null, so the message always takes the place of the button row.
        if (show) ll_btns_accueil.setVisibility(View.VISIBLE);
        else ll_btns_accueil.setVisibility(View.GONE);

        if (phraseError != null)
        {
            tv_infos_apps.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mi.getSizeText());
            tv_infos_apps.setText(phraseError);
            tv_infos_apps.setVisibility(View.VISIBLE);
        }
        else tv_infos_apps.setVisibility(View.GONE);
    }

    //------------------- Préparer les infos de méteo   ---------------------------
    private void prepareInfosMeteo() throws Exception
    {
        // The weather manager is fetched once and kept. Cached data is drawn first, then
        // updateInfoMeteo may refresh it and reports through onUpdateMeteo.
        if (gestionMeteo == null)
            gestionMeteo = mi.getFacilotab().getGestionMeteo();

        prepareInfosMeteo(gestionMeteo.getInfoMeteo()); // Affiche les données déjà en mémoire
        gestionMeteo.updateInfoMeteo(onUpdateMeteo, mi.getAccountCurrent()); // lance une mise à jour éventuel des données
    }

    /**
     * Passes localisation false, so this path never shows the localisation failure message.
     */
    private void prepareInfosMeteo(StructureInfoMeteo structureInfoMeteo)
    {
        prepareInfosMeteo(structureInfoMeteo, false);
    }

    /**
     * @param localisation boolean : Si la dernière localisation a échouée
     */
    private void prepareInfosMeteo(StructureInfoMeteo structureInfoMeteo, boolean localisation)
    {
        try
        {
            // Nothing changes while the ephemeris is hidden. prepareActionView has already hidden
            // the whole band in that case.
            if (mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris())
            {
                if (structureInfoMeteo != null)
                {
                    List<StructureInfoMeteoDay> listInfoMeteoDay = structureInfoMeteo.getListInfoMeteoDay();
                    int indexOfTodayDay = -1;
                    // Finds the first day dated today. The next list element is then shown as
                    // tomorrow, so the list is taken to be in date order.
                    for (StructureInfoMeteoDay currentDay : listInfoMeteoDay)
                    {
                        if (GestionDate.isToday(currentDay.getDate().getTime()))
                        {
                            indexOfTodayDay = listInfoMeteoDay.indexOf(currentDay);
                            break;
                        }
                    }

                    if (indexOfTodayDay != -1)
                    {
                        ll_infos_meteo.setVisibility(View.VISIBLE);
                        ll_infos_meteo_details.setVisibility(View.VISIBLE);
                        // With today's data available, the address button is hidden again even if
                        // an earlier failure had shown it.
                        btn_write_address.setVisibility(View.GONE);
                        //Nom de la Ville
                        tv_city.setText(structureInfoMeteo.getName());
                        // The int casts below truncate the temperatures; for example, a minimum of
                        // 12.8 shows as 12.
                        StructureInfoMeteoDay currentDay = listInfoMeteoDay.get(indexOfTodayDay);
                        //Info de Météo disponible
                        String str = mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_weather_today),
                                mi.getStringFromId(R.string.today_word),
                                (int)currentDay.getTempMin(),
                                mi.getStringFromId(R.string.min_word),
                                (int)currentDay.getTempMax(),
                                mi.getStringFromId(R.string.max_word));

                        tv_weathertoday.setText(Html.fromHtml(getTextStyle(str)), TextView.BufferType.SPANNABLE);
                        prepareIconInfoMeteo(iv_info_today, currentDay.getType()); // Icon correspondant

                        // Infos du lendemain
                        if (listInfoMeteoDay.size() > indexOfTodayDay + 1)
                        {
                            // Reached only when an element follows today's. When today is the last
                            // element, the tomorrow row is hidden instead.
                            StructureInfoMeteoDay tomorrowDay = listInfoMeteoDay.get(indexOfTodayDay + 1);
                            ll_infos_tomorrow.setVisibility(View.VISIBLE);
                            str = mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_weather_today),
                                    mi.getStringFromId(R.string.tomorrow_word),
                                    (int)tomorrowDay.getTempMin(),
                                    mi.getStringFromId(R.string.min_word),
                                    (int)tomorrowDay.getTempMax(),
                                    mi.getStringFromId(R.string.max_word));

                            tv_weathertomorrow.setText(Html.fromHtml(getTextStyle(str)), TextView.BufferType.SPANNABLE);
                            prepareIconInfoMeteo(iv_info_tomorrow, tomorrowDay.getType()); // Prépare l'icon pour le lendemain
                        }
                        else
                        {
                            ll_infos_tomorrow.setVisibility(View.GONE);
                        }
                        return;
                    }
                    else
                    {
                        // No day matches today. The failure text and address button appear only
                        // after a failed localisation when the account has no postcode and city;
                        // otherwise the weather block is hidden.
                        if (localisation && mi.getAccountCurrent().getFormatAddressCPCity().length() == 0)
                        {
                            ll_infos_meteo.setVisibility(View.VISIBLE);
                            tv_city.setText(R.string.txt_failed_localization);
                            btn_write_address.setVisibility(View.VISIBLE);
                            ll_infos_meteo_details.setVisibility(View.GONE);
                        }
                        else
                        {
                            ll_infos_meteo.setVisibility(View.GONE);
                        }
                        return;
                    }
                }
                else
                {
                    // No weather data at all: the same choice is made as for a list without today.
                    if (localisation && mi.getAccountCurrent().getFormatAddressCPCity().length() == 0)
                    {
                        ll_infos_meteo.setVisibility(View.VISIBLE);
                        tv_city.setText(R.string.txt_failed_localization);
                        btn_write_address.setVisibility(View.VISIBLE);
                        ll_infos_meteo_details.setVisibility(View.GONE);
                    }
                    else
                    {
                        ll_infos_meteo.setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any error hides the whole weather block rather than leaving partial values on
            // screen.
            ll_infos_meteo.setVisibility(View.GONE);
            GestionLog.logError("Error ViewAccueil.prepareInfosMeteo : " + e.getMessage());
        }
    }

    /**
     * Maps the weather type to a theme icon, and grèle shares the snow icon. A type not listed
     * leaves the previous image in place, and a null type throws inside the try and is only
     * logged.
     */
    private void prepareIconInfoMeteo(ImageView iv, StructureInfoMeteoDay.TypeMeteo type)
    {
        try
        {
            switch (type)
            {
                case neige              : iv.setImageDrawable(mi.getDrawableFromAttrId(R.attr.icon_snow));        break;
                case nuageux            : iv.setImageDrawable(mi.getDrawableFromAttrId(R.attr.icon_cloudy));      break;
                case grèle              : iv.setImageDrawable(mi.getDrawableFromAttrId(R.attr.icon_snow));        break;
                case pluie              : iv.setImageDrawable(mi.getDrawableFromAttrId(R.attr.icon_rain));        break;
                case orage              : iv.setImageDrawable(mi.getDrawableFromAttrId(R.attr.icon_thunderstorm));break;
                case soleil             : iv.setImageDrawable(mi.getDrawableFromAttrId(R.attr.icon_sun));         break;
                case soleil_nuageux     : iv.setImageDrawable(mi.getDrawableFromAttrId(R.attr.icon_sun_cloudy));  break;
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewAccueil.prepareIconInfoMeteo : " + e.getMessage());
        }
    }

    private void prepareInfosAgenda()
    {
        if (mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris())
        {
            // getEvents returning null hides the agenda line. Any text is shown and the panel
            // scroll is set back to the top.
            String agenda = gestionAgenda.getEvents();
            if (agenda != null)
            {
                tv_infos_agenda.setVisibility(View.VISIBLE);
                String str = mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_agenda), mi.getStringFromId(R.string.event_next), agenda);
                tv_infos_agenda.setText(Html.fromHtml(getTextStyle(str)), TextView.BufferType.SPANNABLE);
                sv_infos.scrollTo(0, 0);
            }
            else tv_infos_agenda.setVisibility(View.GONE);

            // lastDateUpdateNext starts at 0, so the first call, and the first call of each new
            // day, asks for an agenda update and schedules a re-read 5000 ms later. Later calls
            // that day only display what getEvents returns, which keeps RRefreshDiary from asking
            // again.
            if (!GestionDate.isToday(lastDateUpdateNext))
            {
                lastDateUpdateNext = GestionDate.getTimeToday();
                mi.getFacilotab().sendCmdUpdateInfosAgenda(); // Mise à jour des infos
                handlerInfos.removeCallbacks(rRefreshDiary);
                handlerInfos.postDelayed(rRefreshDiary, 5000);
            }
        }
    }

    private void prepareInformations() throws Exception
    {
        // Fixed order: shortcuts, address, weather, fête and diction, agenda, then update prompt.
        // An exception from prepareInfosMeteo reaches the catch in prepareActionView, which then
        // skips scrolling, statistics and the CGU check.
        gap.resetNbTouch();
        gs.setSizeText(mi.getAccountCurrent().getParams().getParamsPerso().getTextSize());
        prepareInfosAppsPersos();
        prapareInfoAddressCurrent();
        prepareInfosMeteo();
        prepareInfosFeteDiction();
        prepareInfosAgenda();
        prepareInfosUpdate();
        // The power button stays INVISIBLE, keeping its layout space, unless system settings
        // access exists and the account option to show it is on.
        ib_btn_off.setVisibility(View.INVISIBLE);
        if (StructFacilotab.isSettingsSystemAccess(mi.getContextInterface(), true) &&
                mi.getAccountCurrent().getParams().getParamsPerso().isShowPowerOff())
            ib_btn_off.setVisibility(View.VISIBLE);
        tv_welcome.setText(mi.getFormatString(mi.getStringFromId(R.string.welcome),
                mi.getFacilotab().getAccountCurrent().getFirstName()));
    }

    //------------------------ CONTROLE LE CGU -----------------------
    private boolean controlCGU(boolean force)
    {
        boolean res = true;
        try
        {
            // Checks run only while SharedInfosPrefs reports a connection. force opens the CGU
            // view unconditionally. Otherwise the view opens when at least one account exists and
            // isAcceptedCGU, which also receives onEventGCU for later changes, is false. Returns
            // false only when the view was opened; an exception leaves true.
            if (SharedInfosPrefs.isConnected(mi.getActivityMain()))
            {
                if (force ||
                        (mi.getFacilotab().getListAccounts().size() > 0 &&
                                !mi.getFacilotab().isAcceptedCGU(onEventGCU)))
                {
                    res = false;
                    mi.setCanClick(true);
                    mi.showView(ManagerInterface.TShowView.tsvConditionsUtilisation);
                }
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("ViewAccueil.controlCGU : " + e.getMessage()); e.printStackTrace();
        }

        return res;
    }



    /** Prépare un éventuel message de mise à jour
     *
     */
    private void prepareInfosUpdate()
    {
        // Three states in priority order. An available app update shows the button with the update
        // label. Otherwise, missing full component access shows it with the upgrade label.
        // Otherwise the button is gone and tv_info_update is INVISIBLE, keeping its space.
        // BtnTouchUpdate repeats the same tests to choose its action.
        if (StructFacilotab.majExist(mi.getContextInterface()))
        {
            tv_info_update.setVisibility(View.GONE);
            btn_update.setVisibility(View.VISIBLE);
            btn_update.setText(R.string.txt_mise_a_jour);
        }
        else if (!mi.getFacilotab().getManageLicence().hasAccessAllComp())
        {
            tv_info_update.setVisibility(View.GONE);
            btn_update.setVisibility(View.VISIBLE);
            btn_update.setText(R.string.btn_uprade);
        }
        else
        {
            tv_info_update.setVisibility(View.INVISIBLE);
            btn_update.setVisibility(View.GONE);
        }
    }

    //------------------- Préparer les apps persos   ---------------------------
    private void prepareInfosAppsPersos()
    {
        ll_perso_apps.setVisibility(View.VISIBLE);
        ll_welcome_menu.setVisibility(View.VISIBLE);
        // Tells the main view not to show its icon while the home screen is displayed.
        miMain.setDataView(ManagerInterface.TShowView.tsvMain, new DatasView(ViewMain.TDataShowView.tdShowIcon, false)); // Ne pas afficher l'icone

        // The second loadFavoris argument is true only when the ephemeris is hidden and the text
        // size is below 60. For example, size 48 with the ephemeris hidden gives true, and size 60
        // gives false.
        gs.loadFavoris(opdoa,
                !mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris() &&
                        mi.getAccountCurrent().getParams().getParamsPerso().getTextSize() < 60);
        // With no favourite shortcuts, the button row is replaced by the empty-shortcut message.
        if (gs.getNbItems(opdoa) == 0)
            prepareVisibilityBtns(false, mi.getStringFromId(R.string.txt_shortcut_any_accueil));
        else
            prepareVisibilityBtns(true, null);
    }

    private void prepareBtnApps()
    {
        if (!mi.getAccountCurrent().getParams().getParamsPerso().isShowBtnApp())
        {
            if (mi.getGestionDatasApps().getNbApps() > 0)
            {
                rl_application.setVisibility(View.VISIBLE);
                rl_blank.setVisibility(View.GONE);
            }
            else
            {
                rl_application.setVisibility(View.GONE);
                rl_blank.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            rl_application.setVisibility(View.VISIBLE);
            rl_blank.setVisibility(View.GONE);
        }
    }

    private void prapareInfoNbUnseenMsg()
    {
        int nb = mi.getFacilotab().getAccountCurrent().getNbMsgUnseen();
        if (nb > 0)
        {
            rl_msg_unseen.setVisibility(View.VISIBLE);
            tv_msg_unseen.setText(String.valueOf(nb));
        }
        else
        {
            rl_msg_unseen.setVisibility(View.INVISIBLE);
        }
    }

    private void prapareInfoNbUnseenImg()
    {
        if (nbNewImg > 0)
        {
            rl_img_unseen.setVisibility(View.VISIBLE);
            tv_img_unseen.setText(String.valueOf(nbNewImg));
        }
        else
        {
            rl_img_unseen.setVisibility(View.INVISIBLE);
        }
    }

    private void prapareInfoAddressCurrent()
    {
        StructAccount sa = mi.getAccountCurrent();
        // The address band is shown only for a non-temporary mail with the show-mail option on and
        // a non-empty e-mail. Otherwise it becomes INVISIBLE, keeping its space.
        if (!sa.isMailTemp(mi.getActivityMain()) && sa.getParams().getParamsPerso().isShowMailAccueil() &&
                sa.getEmail().length() > 0)
        {
            // Resets the horizontal scroll, so a long address is shown from its beginning on each
            // display.
            hsv_email.scrollTo(0, 0);

            int sizeText = mi.getSizeText();
            ll_show_address.setVisibility(View.VISIBLE);
            // A negative wallpaper type uses the photo background colour, and any other type uses
            // the classic one.
            if (sa.getParams().getParamsPerso().getTypeFondEcran() < 0)
                ll_show_address.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_photo)); // Fond blanc transparent
            else ll_show_address.setBackgroundColor(mi.getColorFromAttrId(R.attr.background_myAdressEmail_classic));

            // Demo accounts show a fixed demo string instead of the principal mail address.
            tv_address.setText(sa.isMailDemo() ? mi.getStringFromId(R.string.email_demo_show) : sa.getAccountMailPrincipal().getEmail());
            // The title length follows the account text size: below 28 gives the long title, 28 to
            // 39 the short one, 40 and above the very short one. For example, size 35 picks the
            // short title.
            if (sa.getParams().getParamsPerso().getTextSize() < 28)
                tv_address_title.setText(mi.getStringFromId(R.string.title_email_accueil_long));
            else if (sa.getParams().getParamsPerso().getTextSize() < 40)
                tv_address_title.setText(mi.getStringFromId(R.string.title_email_accueil_short));
            else tv_address_title.setText(mi.getStringFromId(R.string.title_email_accueil_very_short));
            // Both sizes are capped. With mi.getSizeText() at 50 and a coefficient of 1, the
            // address uses min(50, 40) = 40 dip and the title min(50, 30) = 30 dip.
            tv_address.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(sizeText, MAX_SIZE_EMAIL * mi.getSizeTextCoef()));
            tv_address_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Math.min(sizeText, MAX_SIZE_EMAIL_TITLE * mi.getSizeTextCoef()));
        }
        else
        {
            ll_show_address.setVisibility(View.INVISIBLE);
        }
    }

    //------------------- Préparer les fêtes et dictions   ---------------------------
    private void prepareInfosFeteDiction()
    {
        try
        {
            if (mi.getAccountCurrent().getParams().getParamsPerso().isShowEphemeris())
            {
                // The helper is created lazily and kept until onChangeLanguage drops it. Results
                // arrive in onUpdateFeteDiction.
                if (gestionFeteDiction == null)
                    gestionFeteDiction = new GestionFeteDiction(mi.getContextInterface());
                gestionFeteDiction.updateInfoFeteDiction(onUpdateFeteDiction);
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("ViewAccueil.prepareInfosFeteDiction : " + e.getMessage());
        }
    }

    /** Permet de recevoir des données automatiquement.
     * @param obj DatasView[] : Données à envoyé et où la premiere doit correspondre avec TDataShowView.
     * @return boolean : true = traité | false sinon
     * */
    @Override
    public boolean setDataView(DatasView... obj)
    {
        // Items are handled in order, and res is reset to false for each one. The loop stops at
        // the first item whose type is not a TDataShowView or whose payload does not match,
        // returning false and skipping the rest. For example, (tdsvNbImgs, 3) then
        // (tdsvActiveShowLaunchApp, 5) handles the first and fails on the non-String payload. A
        // null or empty array returns true.
        boolean res = true;
        try
        {
            if (obj != null && obj.length > 0)
            {
                res = true;
                for (DatasView dv : obj)
                {
                    res = false;
                    if (dv.getTypeDatas() instanceof TDataShowView)
                    {
                        switch ((TDataShowView)dv.getTypeDatas())
                        {
                            case tdsvNbImgs                 : // Definir le nombre total d'images
                                Object[] datas = dv.getDatas();
                                if (datas != null && datas.length > 0 && datas[0] instanceof Integer)
                                {
                                    // Only the first shortcut of type tsGaleryF receives the count
                                    // as its flag and is saved back through updateShortcut.
                                    nbNewImg = (Integer)datas[0];
                                    for (StructShortcut structShortcut : mi.getAccountCurrent().getGestionDatasShortcuts(null).getListShortcut())
                                    {
                                        if (structShortcut.getTypeShortcut() == StructShortcut.TShortcut.tsGaleryF)
                                        {
                                            structShortcut.setFlag(nbNewImg);
                                            mi.getAccountCurrent().getGestionDatasShortcuts(null).updateShortcut(structShortcut, true, null);
                                            break;
                                        }
                                    }
                                    res = true;
                                }
                                break;

                            case tdsvActiveShowLaunchApp    : // Active la vue affichant les données lorsqu'une app est lancèe
                                datas = dv.getDatas();
                                if (datas != null && datas.length > 0 && datas[0] instanceof String)
                                {
                                    // A launch message takes the place of the button row, as in
                                    // OnActionShortcutLaunch.
                                    prepareVisibilityBtns(false, (String)datas[0]);
                                    res = true;
                                }
                                break;
                        }
                    }

                    if (!res) break;
                }
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("Error ViewSelectContact.setDataView : " + e.getMessage());
        }
        return res;
    }

    //------------------- Cache la vue   ---------------------------
    @Override
    public void hideView()
    {
        // Leaving the screen hides the main view icon and cancels the auto-scroll. Other tasks
        // pending on handlerInfos stay scheduled.
        miMain.setDataView(ManagerInterface.TShowView.tsvMain, new DatasView(ViewMain.TDataShowView.tdShowIcon, false)); // Ne pas afficher l'icone
        handlerInfos.removeCallbacks(onScroll);
    }

    //----------------------- Contrôle des CGU   ---------------------
    private class OnEventGCU implements StructFacilotab.EventCGU
    {
        @Override
        public void OnUpdate(boolean accepted)
        {
            // Acceptance calls controlCGU with force true, which opens the CGU view while
            // connected. A refusal clears onEventGCU, so later controlCGU calls pass null to
            // isAcceptedCGU.
            if (accepted) controlCGU(true); // On recontrôle si c'est bon pour contrôler les autres infor
            else onEventGCU = null; // N'écoute plus les événements
        }
    }

    /**
     * Moves the panel by moveY pixels every TIME_DELAY ms, pausing TIME_DELAY_CHANGE_DIRECTION ms
     * and reversing at each end. It keeps going until TouchScroll, hideView or prepareActionView
     * removes it from handlerInfos.
     */
    private class OnScroll implements Runnable
    {
        private final int TIME_DELAY = 1000;
        private final int TIME_DELAY_CHANGE_DIRECTION = 3000; // 3 secondes

        private int moveY = 0;
        private int sens = DIRECTION_DOWN;

        public OnScroll(int moveY)
        {
            this.moveY = moveY;
        }

        public void setSens(int sens) {this.sens = sens;}

        @Override
        public void run()
        {
            // Removing itself first leaves exactly one pending tick, even when run was posted more
            // than once.
            handlerInfos.removeCallbacks(this);
            if (sens == DIRECTION_DOWN)
            {
                // The bottom is reached when the scroll offset plus the viewport height equals the
                // child height. For example, a 300 px view over a 450 px child turns after 150 / 5
                // = 30 ticks, about 30 s.
                if (sv_infos.getScrollY() + sv_infos.getHeight() == sv_infos.getChildAt(0).getHeight())
                {
                    // Vers le haut si on est à la fin au niveau du scroll
                    setSens(DIRECTION_UP);
                    handlerInfos.postDelayed(this, TIME_DELAY_CHANGE_DIRECTION);
                }
                else
                {
                    sv_infos.scrollBy(0, moveY);
                    handlerInfos.postDelayed(this, TIME_DELAY);
                }
            }
            else
            {
                // Going up, it turns at offset 0 and heads down again after the pause.
                if (sv_infos.getScrollY() == 0)
                {
                    setSens(DIRECTION_DOWN);
                    handlerInfos.postDelayed(this, TIME_DELAY_CHANGE_DIRECTION);
                }
                else
                {
                    sv_infos.scrollBy(0, -moveY);
                    handlerInfos.postDelayed(this, TIME_DELAY);
                }
            }
        }
    }

    //----------------------- Actualise Météo   ---------------------
    private class OnUpdateMeteo implements GestionMeteo.OnUpdate
    {
        @Override
        public void onUpdate(boolean update)
        {
            // Redraws only when the manager reports new data, with the localisation failure text
            // off.
            if (update)
            {
                try
                {
                    prepareInfosMeteo(gestionMeteo.getInfoMeteo());
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewAccueil.OnUpdateMeteo.onUpdate: " + e.getMessage());
                }
            }
        }

        @Override
        public void onFinishUpdateLocalisation(boolean changed)
        {
            // After an unchanged localisation, if more than 300000 ms have passed since the stored
            // search time and the account has a postcode and city, the time is stored and a
            // weather update with the extra flag true is requested. Otherwise cached data are
            // drawn with localisation marked failed, which may show the address button. For
            // example, a search stored two minutes ago goes straight to the redraw.
            if (!changed)
            {
                try
                {
                    long time = SharedInfosPrefs.getDataLong("LAST_SEARCH_GOOGLE_LOCATION", mi.getActivityMain(), 0l);
                    if (((GestionDate.getTimeToday() - time) > 300000) &&
                            mi.getAccountCurrent().getFormatAddressCPCity().length() > 0)
                    {
                        SharedInfosPrefs.setDataLong("LAST_SEARCH_GOOGLE_LOCATION", GestionDate.getTimeToday(), mi.getActivityMain());

                        // Lancer la recherche Google
                        gestionMeteo.updateInfoMeteo(onUpdateMeteo, mi.getAccountCurrent(), true);
                    }
                    else
                    {
                        prepareInfosMeteo(gestionMeteo.getInfoMeteo(), true);
                    }
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewAccueil.OnUpdateMeteo.onFinishUpdateLocalisation: " + e.getMessage());
                }
            }
        }
    }

    //------------------ Gère l'affichage à chaque chagement dans le fichier   -------------
    private class RRefreshDiary implements Runnable
    {
        @Override
        public void run()
        {
            // Posted with a delay through handlerInfos by prepareInfosAgenda and
            // OnChangeFileCustom, so it runs on the UI thread.
            prepareInfosAgenda();
        }
    }

    //--------------------------- Controle la mise à jour des données éventuelles   -----------------------------
    private class OnPrepareDataObjAccueil implements GestionDatasShortcut.OnPrepareDataObj
    {
        @Override
        public void OnTerminateLoadDataObj(boolean terminate)
        {
            // When shortcut data finish loading, the shortcut area and button row are rebuilt. A
            // false result leaves them as they are.
            if (terminate) prepareInfosAppsPersos();
        }
    }

    //------------------- Affiche un message au lancement d'un raccourci   --------------------
    private class OnActionShortcutLaunch implements GestionShortcut.OnActionShortcut
    {
        @Override
        public void OnTouch(StructShortcut structShortcut)
        {
            // Listed shortcut types replace the button row with a launch message. tsCommPhone
            // falls through to the call message of tsCommSkype, and types not listed leave the
            // screen unchanged.
            switch (structShortcut.getTypeShortcut())
            {
                case tsWeb                  :
                    prepareVisibilityBtns(false, mi.getStringFromId(R.string.msg_launch_app));
                    break;

                case tsCommPhone    :
                case tsCommSkype    :
                    prepareVisibilityBtns(false, mi.getStringFromId(R.string.msg_launch_comm_skype));
                    break;

                case tsApp          :
                    prepareVisibilityBtns(false, mi.getStringFromId(R.string.msg_launch_app));
                    break;

                case tsWebF         :
                    prepareVisibilityBtns(false, mi.getStringFromId(R.string.msg_launch_app));
                    break;

                case tsGamesF       :
                    prepareVisibilityBtns(false, mi.getStringFromId(R.string.msg_launch_app));
                    break;

                case tsAgendaF      :
                    prepareVisibilityBtns(false, mi.getStringFromId(R.string.msg_launch_app));
                    break;
            }
        }
    }

    //------------------- Touch de l'icone pour controler si on paramètre   --------------------
    private class TouchIcon implements View.OnTouchListener
    {
        /**
         * Each counted touch cancels the pending reset and, until the third, posts a new one 30 s
         * ahead. Touches at 0 s, 20 s and 45 s reach 3, which resets both password settings to the
         * marker "[NoPassword]" and shows a confirmation. Touches at 0 s and 40 s count only 1 for
         * the second, because the reset ran at 30 s.
         */
        private final int TIME_DELAY = 30000; // 30 secondes

        private final Runnable rResetNbTouch = new Runnable()
        {
            @Override
            public void run() {touchCountIcon = 0;}
        };

        /**
         * Created without a looper argument, so it uses the looper of the thread that builds the
         * listener, the one running prepareInteraction.
         */
        private Handler handler = new Handler();

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    // Touches while mi.canClick() is false are consumed but not counted.
                    if (mi.canClick())
                    {
                        touchCountIcon++;
                        handler.removeCallbacks(rResetNbTouch);

                        if (touchCountIcon >= TOUCH_MAX)
                        {
                            touchCountIcon = 0;

                            // Réinitialiser le mot de passe de l'application
                            mi.getAccountCurrent().getParams().getParamsPerso().setPassword("[NoPassword]");
                            mi.getAccountCurrent().getParams().setPasswordControlHome("[NoPassword]");

                            Map<Integer, Integer> listBtns = new HashMap<Integer, Integer>();
                            listBtns.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
                            mi.showMessage(null, mi.getStringFromId(R.string.msg_reinitialiser_pwd), listBtns, null, false, false);
                        }
                        else handler.postDelayed(rResetNbTouch, TIME_DELAY);
                    }
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewAccueil.TouchIcon.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    //------------------- Bouton pour afficher une aide   ---------------
    private class BtnTouchAssistance implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    mi.setCanClick(true);
                    // Opens the assistance view in its base state.
                    mi.showView(ManagerInterface.TShowView.tsvAssistance,
                            new DatasView(ViewAssistance.TStatusAssistance.tsaBase));
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewAccueil.BtnTouchAssistance.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    //--------------- Bouton d'accès pour rentrer une adresse --------------
    private class BtnTouchWriteAddress implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    // Opens the settings on the personal address page with restricted access and a
                    // back button. This is the target of the button shown when localisation fails.
                    mi.setCanClick(true);
                    mi.showView(ManagerInterface.TShowView.tsvParameters,
                            new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipPersonnelAddress, true),
                            new DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taRestricted, true),
                            new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, true, true));
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewAccueil.BtnTouchWriteAddress.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    //--------------- Bouton d'accès à la mis à jour --------------
    private class BtnTouchUpdate implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                try
                {
                    // Same priority as prepareInfosUpdate. An app update opens the settings
                    // limited to the update page, without a back button. Missing full access opens
                    // the news view when the licence activation check passes, and the in-app
                    // purchase view otherwise. With neither, the button is just hidden.
                    if (StructFacilotab.majExist(mi.getContextInterface()))
                    {
                        mi.setCanClick(true);
                        mi.showView(ManagerInterface.TShowView.tsvParameters,
                                new DatasView(ViewParameters.TInfoParams.tipInitType, ViewParameters.TIntiParams.tipUpdateOnly, true),
                                new DatasView(ViewParameters.TInfoParams.tipAcces, ViewParameters.TAccess.taRestricted, true),
                                new DatasView(ViewParameters.TInfoParams.tipShowBtnBack, false, true));
                    }
                    else if (!mi.getFacilotab().getManageLicence().hasAccessAllComp())
                    {
                        mi.setCanClick(true);
                        if (mi.getFacilotab().getManageLicence().activLicenceActivation(true))
                            mi.showView(ManagerInterface.TShowView.tsvNewsUpdate,
                                    new DatasView(ViewNewsUpdate.TDataView.tdvMostRecent));
                        else
                            mi.showView(ManagerInterface.TShowView.tsvInAppPurchaseActivation,
                                    new DatasView(ViewInAppPurchaseActivation.TInfoPurchase.tipPhase, false));
                    }
                    else
                    {
                        btn_update.setVisibility(View.INVISIBLE);
                    }
                }
                catch (Exception e)
                {
                    GestionLog.logError("ViewAccueil.BtnTouchUpdate.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    //--------------- Bouton d'déconnection --------------
    private class BtnTouchDeconnect implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Unlike the other buttons, this one also needs mi.canClick(). The account is removed
            // with all its data only while its mail is still temporary, and the button is hidden
            // either way.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mi.canClick())
            {
                try
                {
                    if (mi.getFacilotab().getAccountCurrent().isMailTemp())
                        mi.getFacilotab().removeAccount(StructFacilotab.TRemoveMode.trmAllDataCompte, new OnRemoveVisitorDate());
                    v.setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    GestionLog.logError("ViewAccueil.BtnTouchDeconnect.onTouch: " + e.getMessage());
                }
                return true;
            }
            return false;
        }
    }

    //------------------- Controle du scroll --------------------
    private class TouchScroll implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Any touch on the panel stops the auto-scroll until the next prepareActionView posts
            // it again.
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                handlerInfos.removeCallbacks(onScroll); // suppression du lancement automatique
                return true;
            }
            return false;
        }
    }

    //----------------------- Gère l'extinction du terminal ---------------------------
    private class TouchBtnOff implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Asks for confirmation. Only the right-hand yes button has a function attached,
                // and the left-hand no button has none.
                Map<Integer, Integer> listBtns = new HashMap<Integer, Integer>();
                listBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                listBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);

                Map<Integer, GestionMessage.Function> listFct = new HashMap<Integer, GestionMessage.Function>();
                listFct.put(R.string.BTN_POS_RIGHT, new FctPowerOff());
                mi.showMessage(null, mi.getStringFromId(R.string.txt_poweroff), listBtns, listFct, false, false);
                return true;
            }
            return false;
        }

        private class FctPowerOff implements GestionMessage.Function
        {
            @Override
            public void runFunction()
            {
                // Shows a non-dismissable progress message, requests power off, and schedules
                // RControlValidPowerOff 30 s later.
                mi.showMessage(null, mi.getStringFromId(R.string.txt_poweroff_launched), null, null, false, true);
                mi.getFacilotab().launchPowerOff();
                handlerInfos.postDelayed(new RControlValidPowerOff(), 30000);
            }
        }

        private class RControlValidPowerOff implements Runnable
        {
            @Override
            public void run()
            {
                try
                {
                    // When this runs, 30 s after the first request, the settings are opened and
                    // power off is requested again one second later.
                    mi.getFacilotab().launchSettings(true);
                    handlerInfos.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mi.getFacilotab().launchPowerOff();
                        }
                    }, 1000);
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewAccueil.RControlValidPowerOff.run: " + e.getMessage());
                }
            }
        }
    }

    private class OnUpdateFeteDiction implements GestionFeteDiction.OnUpdate
    {
        @Override
        public void onUpdate(boolean update)
        {
            // Texts are looked up for today's day and month, and each line is shown only when its
            // text is non-empty. A false update hides both lines.
            if (update)
            {
                try
                {
                    // Fête
                    String fete = gestionFeteDiction.getFete(GestionDate.getDayCurrent(), GestionDate.getMonthCurrent());
                    String diction = gestionFeteDiction.getDiction(GestionDate.getDayCurrent(), GestionDate.getMonthCurrent());

                    if (fete != null && fete.length() > 0)
                    {
                        tv_celebrity.setVisibility(View.VISIBLE);
                        String str = mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_today), mi.getStringFromId(R.string.party_day), gestionFeteDiction.getFete(GestionDate.getDayCurrent(), GestionDate.getMonthCurrent()));
                        tv_celebrity.setText(Html.fromHtml(getTextStyle(str)), TextView.BufferType.SPANNABLE);
                    }
                    else tv_celebrity.setVisibility(View.GONE);

                    if (diction != null && diction.length() > 0)
                    {
                        tv_diction.setVisibility(View.VISIBLE);
                        String str = mi.getFormatString(mi.getStringFromAttrId(R.attr.txt_dicton), mi.getStringFromId(R.string.dicton_day), gestionFeteDiction.getDiction(GestionDate.getDayCurrent(), GestionDate.getMonthCurrent()));
                        tv_diction.setText(Html.fromHtml(getTextStyle(str)), TextView.BufferType.SPANNABLE);
                    }
                    else tv_diction.setVisibility(View.GONE);
                }
                catch (Exception e)
                {
                    GestionLog.logError("Error ViewAccueil.OnUpdateFeteDiction.onUpdate: " + e.getMessage());
                }
            }
            else
            {
                tv_celebrity.setVisibility(View.GONE);
                tv_diction.setVisibility(View.GONE);
            }
        }
    }

    private class OnChangeFileCustom implements FileObserverCustom.OnEventFile
    {
        @Override
        public void onEventFileChange(boolean createFile)
        {
            // Debounces file events. Each one cancels the pending refresh and posts a new one 1000
            // ms later, so a burst of changes gives a single agenda re-read 1 s after the last
            // event.
            handlerInfos.removeCallbacks(rRefreshDiary);
            handlerInfos.postDelayed(rRefreshDiary, 1000);
        }
    }

    /** Classe qui permet de controle les réseaux de type open et de les désactiver s'il ne sont
     * plus valident */
    private class TControlConnexionBadOpen extends Thread
    {
        private StructWifiInfos lastWifi;
        private boolean canDisconnect;

        public TControlConnexionBadOpen(boolean canDisconnect, StructWifiInfos lastWifi)
        {
            this.canDisconnect = canDisconnect;
            this.lastWifi = lastWifi;
        }

        @Override
        public void run()
        {
            try
            {
                StructWifiInfos swi = GestionConnectivity.getWifiConnected(mi.getActivityMain());
                // Acts only when a configured Wi-Fi (network id not -1) is connected, not secured,
                // and isConnected(..., true) reports no connection. A working connection at either
                // pass leaves the network alone.
                if (swi != null && swi.getNetworkId() != -1 && !swi.isSecure() && !GestionConnectivity.isConnected(mi.getActivityMain(), true))
                {
                    // On the second pass, the network is removed only if it equals the saved one
                    // and its loaded capabilities classify it as open. A different open network at
                    // that pass restarts the five-minute wait with the new one.
                    if (canDisconnect && lastWifi != null && lastWifi.equals(swi))
                    {
                        // Controle la nature du réseau avant de le remover
                        if (GestionConnectivity.loadCapabilities(mi.getContextInterface(), swi) &&
                                GestionConnectivity.getTypeWifi(swi.getCapabilities()) == GestionConnectivity.TWifiConfig.twcOpen)
                            mi.getFacilotab().removeNetwork(swi);
                    }
                    else
                    {
                        // On lance un controle plus tard
                        handlerInfos.postDelayed(new RCheckNeedRemoveWifiOpen(swi), TIME_CHECK_WIFI_OPEN);
                    }
                }
            }
            catch (Exception e)
            {
                GestionLog.logError("Error ViewAccueil.TControlConnexionBadOpen.run: " + e.getMessage());
            }
            interrupt(); // Fin du thread
        }
    }

    private class RCheckNeedRemoveWifiOpen implements Runnable
    {
        private StructWifiInfos lastWifi;

        public RCheckNeedRemoveWifiOpen(StructWifiInfos lastWifi)
        {
            this.lastWifi = lastWifi;
        }

        @Override
        public void run()
        {
            new TControlConnexionBadOpen(true, lastWifi).start();
        }
    }

    private class TControlLicence extends Thread
    {
        private final String KEY_LAST_CONTROL_LICENCE = "KEY_LAST_CONTROL_LICENCE";
        /**
         * Address passed to launchUrl when the market app cannot be opened.
         */
        private static final String URL_MANAGE_ABO = "https://play.google.com/store/account/subscriptions?package=com.bratator.FacilotabS.market&sku=pack_classic_1m_abo";

        @Override
        public void run()
        {
            try
            {
                long lastTime = SharedInfosPrefs.getDataLong(KEY_LAST_CONTROL_LICENCE, mi.getActivityMain(), 0); // Last date de controle en ms presente si controle à déjà eu lieu

                if (!GestionDate.isToday(lastTime)) // Controle de la validité des licneces présentes et actives une fois par jour
                {
                    // The message is offered only for a standard licence activation while the
                    // subscription product is still active. KEY_LAST_CONTROL_LICENCE is written
                    // only when the message is shown, so until then the test repeats on every
                    // prepareActionView.
                    if (mi.getFacilotab().getManageLicence().getInfosLicenceActivation() != null &&
                            mi.getFacilotab().getManageLicence().getInfosLicenceActivation().gettActivation() == StructInfoLicence.TActivation.taStandard &&
                            mi.getFacilotab().getControlInAppBilling().hasProductActive("pack_classic_1m_abo", "subs"))
                        showMessageLicenceUseless(); // L'abonnement n'est plus utile, car la licence des comptes est sufisante
                }
            }
            catch (Exception e)
            {
                GestionLog.logError("Error ViewAccueil.TControlLicence.run: " + e.getMessage());
            }
            interrupt();
        }

        private void showMessageLicenceUseless()
        {
            handlerInfos.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Map<Integer, Integer> mapBtns = new HashMap<Integer, Integer>();
                    mapBtns.put(R.string.BTN_POS_RIGHT, R.string.BTN_YES);
                    mapBtns.put(R.string.BTN_POS_LEFT, R.string.BTN_NO);
                    Map<Integer, GestionMessage.Function> mapFcts = new HashMap<Integer, GestionMessage.Function>();
                    mapFcts.put(R.string.BTN_POS_RIGHT, new FctStopAbo());
                    mi.showMessage(null, mi.getStringFromId(R.string.msg_useless_licence_abo), mapBtns, mapFcts, false, false);

                    // Stores today's time, so the daily limit checked in run applies from this
                    // point.
                    SharedInfosPrefs.setDataLong(KEY_LAST_CONTROL_LICENCE, GestionDate.getTimeToday(), mi.getActivityMain());
                }
            });
        }

        private class FctStopAbo implements GestionMessage.Function
        {
            @Override
            public void runFunction()
            {
                boolean res = ManagerPackageInfo.openMarketApps("com.bratator.FacilotabS.market", mi.getContextInterface(), mi.getFacilotab().getManagerAnalytics());

                // openMarketApps returning false falls back to URL_MANAGE_ABO, opened with the web
                // package from the account settings.
                if (!res)
                    ManagerPackageInfo.launchUrl(URL_MANAGE_ABO, mi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(),
                            mi.getContextInterface(), mi.getManagerAnalytics());
            }
        }
    }

    private class UpdatePartner implements StructFacilotab.OnConfigPartner
    {
        @Override
        public void onFinish(boolean changed)
        {
            // A changed partner configuration rebuilds the screen through prepareActionView.
            // lastDateControlPartner keeps that rebuild from checking the partner again, and
            // errors are ignored.
            if (changed)
                prepareActionView(); // Mise à jour de l'affichage
        }

        @Override
        public void onError(GestionXmlPartner.TStatusPartner statusPartner) {}
    }

    private class ThreadControlNewsUpdate extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                // existNewsUpdate(true) runs off the UI thread. When it reports news, the news
                // view with unseen items only is opened on the UI thread through handlerInfos.
                if (mi.getFacilotab().existNewsUpdate(true))
                {
                    handlerInfos.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                mi.setCanClick(true);
                                mi.showView(ManagerInterface.TShowView.tsvNewsUpdate,
                                        new DatasView(ViewNewsUpdate.TDataView.tdvUnseenOnly));
                            }
                            catch (Exception e)
                            {
                                GestionLog.logError("ViewAccueil.ThreadControlNewsUpdate.run post : " + e.getMessage()); e.printStackTrace();
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                GestionLog.logError("ViewAccueil.ThreadControlNewsUpdate.run: " + e.getMessage());
            }
            interrupt();
        }
    }

    private class OnRemoveVisitorDate implements StructFacilotab.OnRemove
    {
        private Dialog msg = null;

        @Override
        public void onStart()
        {
            // Keeps the dialog, so onFinish can dismiss it once removal ends.
            msg = mi.showMessage(null, mi.getStringFromId(R.string.msg_supprimer_donnee), null, null, true, true);
        }

        @Override
        public void onFinish(StructFacilotab.TRemoveMode mode, boolean finish)
        {
            try
            {
                // Full screen is turned back on only when a dialog existed. The session selection
                // view opens whether or not finish is true.
                if (msg != null)
                {
                    GestionMessage.forceDismiss(msg);
                    msg = null;

                    FullScreenMainActivity.activeFullSrceen(true);
                }

                mi.setCanClick(true);
                mi.showView(ManagerInterface.TShowView.tsvSelectSession);
            }
            catch (Exception e)
            {
                GestionLog.logError("ViewAccueil.OnRemoveVisitorDate.onFinish: " + e.getMessage());
            }
        }

        @Override public void onError() {}
    }
}
