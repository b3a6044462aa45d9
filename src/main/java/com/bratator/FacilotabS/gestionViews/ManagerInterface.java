/*
 * Coordinates a screen-based interface: each screen object is registered under a TShowView key,
 * then shown, refreshed or backed out of through ManagerViews, while a parallel history list keeps
 * the data arrays handed to each screen so backView can replay them. Navigation is throttled by
 * keyed click locks that a main-looper Handler releases after TIME_WAIT_CLICK milliseconds.
 * Keyboard events, accessibility state and per-account settings feed back into refreshes of the
 * current screen, and a screen wake lock is taken or released from the account's waiting mode and
 * time window. Static helpers read the saved theme, ringtone and volume from small pipe-separated
 * files and resolve strings, colours, drawables and dimensions from resources or from the current
 * style. Screens must go through addViewList before showView, setDataView or backView can reach
 * them, and the account-based getters need a current account.
 */
package com.bratator.FacilotabS.gestionViews;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.service.dreams.DreamService;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.GestionXmlPartner;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.FacilotabS.util.StructPartner;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.FileHelper;
import com.bratator.utils.FileObserverCustom;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.GestionTheme;
import com.bratator.utils.KeyboardUtil;
import com.bratator.utils.Licence.InAppBilling.ControlInAppBilling;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.Notification.ManagerNotification;
import com.bratator.utils.Ringtone.ManagerRingtone;
import com.bratator.utils.Ringtone.StructRingtone;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class ManagerInterface
{
	/**
	 * Relative folder and file names below are passed to ManageDisk together with a TFolder to
	 * build full paths; the folder constants end in a slash so they can be joined directly to a
	 * file name.
	 */
	public static final String FOLDER_INFOS = "facilotab/";
    public static final String FOLDER_TMP_MINI = "tmpmini/";
    public static final String FOLDER_TMP = "tmp/";
    private static final String KEY_CHANGE_VIEW = "KEY_CHANGE_VIEW";
	public static final int TIME_WAIT_CLICK = 500;
	/**
	 * Regex form of the pipe character, because it is used with String.split; the ringtone loaders
	 * reach the same result with Pattern.quote("|").
	 */
	public static final String separatorDataFile = "\\|";
	public static final int DEFAULT_SIZE_TEXT = 24;
	/**
	 * Action codes are kept as numeric strings, so they can be compared directly with text read
	 * from files or intents.
	 */
	public static final String ACTION_VEILLE = "1";
	public static final String ACTION_PARAMS_WEB = "2";
	public static final String ACTION_HOME = "3";
	public static final String ACTION_OPEN_MSG = "4";
	public static final String ACTION_LAUNCH_DIAPO = "5";
	public static final String ACTION_PARAMS_WIFI = "6";
	public static final String ACTION_PARAMS_EMAIL = "7";
	public static final String ACTION_PARAMS_PRINT = "8";
	public static final String ACTION_PARAMS_LICENCE = "9";
    public static final String ACTION_GALERY = "10";
    public static final String ACTION_NOTIFICATION = "11";
    public static final String ACTION_PARAMS_KEYBOARD = "12";
    public static final String NAME_FILE_APPS_ACCOUNT = "defaultGames.txt";
	public static final String NAME_FILE_WEBS_ACCOUNT = "Favoris.txt";
	public static final String NAME_FILE_URL = "url.txt";
	public static final String NAME_FILE_CONFIG_STEP = "configExt.txt";
    public static final String FOLDER_DESTINATAIRE = "Destinataire/";
    public static final String FOLDER_MESSAGES = "Messages/";
    public static final String FOLDER_AGENDA = "agenda/";
	public static final String FOLDER_FAVORIS_INVI = "Favoris_invite/";
    public static final String KEY_INFO_MAJ = "INFO_MAJ";
    public static final String KEY_INFO_MAJ_EXIST = "INFO_MAJ_EXIST";
	public final static String FOLDER_APPLICATION = "Application/";
	public final static String FOLDER_WEB = "web/";
	public final static String FOLDER_GAMES = "games/";
	public static final String FILE_INFO_PARTNER = "infoPartner.txt";
	public static final String FILE_INFO_ENOUGH_SPACE_MAJ = "enoughSpaceMaj.txt";
	public static final String KEY_FIRST_INSTALL = "KEY_FIRST_INSTALL";
	public static final String KEY_FIRST_INSTALL_FINISH = "KEY_FIRST_INSTALL_FINISH";
	public static final String KEY_PHASE_FIRST_NEW_ACCOUNT = "KEY_PHASE_FIRST_NEW_ACCOUNT";
	public static final String KEY_PHASE_NEW_ACCOUNT = "KEY_PHASE_NEW_ACCOUNT";
	public static final String KEY_PHASE_NEW_UPDATE_PURCHASE = "KEY_PHASE_NEW_UPDATE_PURCHASE";
	public static final String KEY_FLAG_FROM_PDF_VIEW = "isViewerPdf";
	public static final String KEY_FORCE_NEW_ACCOUNT = "KEY_FORCE_NEW_ACCOUNT";
	public static final String FILE_ACCESS_INSTALL = "accesInstall.txt";
	public static final String FILE_ACCESS = "acces.txt";


	public static final String FILE_BTN_HOME = "fileBtnHome.txt";
	public static final String FILE_FORCE_HOME = "fileForceHome.txt";
	public static final String FILE_INFOS = "infos.txt";
	public static final String FILE_INFOS_RINGTONE = "ringtone.txt";
	public static final String FILE_THEME = "theme.txt";
	public static final String FILE_ROTATION = "rotation.txt";
	public static final String FILE_ALARM = "alarm.serial";

	public final static String FILE_PARTAGE = "partage.txt";
	public static final String FILE_ACTION = "action.txt";
    /**
     * Handler bound to the main looper; it runs the click-lock releases and the posted broadcasts
     * to every registered screen, so those always execute on the UI thread whatever thread queued
     * them.
     */
    private Handler timerChangeView = null;
    private boolean keyboardShow = false;
	/**
	 * Set to true only while setKeyboardShow refreshes the current screen, so a screen can ask
	 * isCurrentRefreshKeyboard whether its refresh was caused by the keyboard opening or closing.
	 */
	private boolean isCurrentRefreshKeyboard = false;
    private int heightKeyboard = 0;
    private BaseSplitActivity activity;
    private DreamService dreamService;
    private Context contextInterface;
    private KeyboardUtil keyboardUtil = null;
    private OnEventKeyboard onEventKeyboard = null;
    private OnInfosKeyboard onEventsKeyboard = null;
	/**
	 * Static cache of the ringtone volume shared by every instance; -1 means not loaded yet and
	 * makes getVolumeRington(Context) read the file again.
	 */
	private static int volumeRingtone = -1;
	/**
	 * Multiplier applied to the per-account text size; it is read from a resource in each
	 * constructor, so it can differ by device configuration.
	 */
	private float coefSizeText = 1.0f;
	private WakeLock wakeLock = null;
	public enum TypeDataViewGlobal
	{
		tdvgRefresh;


	}

	/**
	 * History stack of the data arrays passed to showView, one entry per call, that backView pops
	 * to hand the earlier data back to the screen it returns to.
	 */
	private List<InterfaceViews.DatasView[]> listDatasViews = null;
	/**
	 * Screen identifiers with an int value; the helper methods below compare these values rather
	 * than the constants themselves, so any two constants with the same number answer alike.
	 */
	public enum TShowView {

		tsvNull(-1), tsvSplash(-2), tsvAccueil(0), tsvCheckMessage(1), tsvGalery(2), tsvMailbox(3), tsvSelectContact(4), tsvWriteMessage(5), tsvShowImage(6), tsvApplication(7), tsvAssistance(8), tsvComptes(9),
		tsvParameters(10), tsvParamsComptes(11), tsvParamsConnexion(12),
		tsvParamsPersonnel(13), tsvParamsEmail(14), tsvParamsContacts(15), tsvParamsAffichage(16),
		tsvParamsDiaporama(17), tsvParamsJeux(18), tsvParamsApplications(19), tsvParamsVeille(20),
		tsvParamsSynchronisation(21), tsvParamsWebFavoris(22), tsvParamsNiveau(23),
		tsvParamsSysteme(24), tsvParamsUpdate(25), tsvParamsConnexionWifi(26),
		tsvParamsConnexion3G(27), tsvParamsConnexionSaisir(28), tsvParamsPersonnelIdentity(29), tsvParamsPersonnelAddress(30),
		tsvParamsEmailSelectHelper(31), tsvParamsEmailSignature(32), tsvParamsAffichageLieu(33),
		tsvParamsAffichageBase(34), tsvAccessParams(35), tsvShowMsg(36), tsvContact(37), tsvModifyContactIdentity(38), tsvListenMsg(39),
		tsvVeilleMode1et2(40), tsvVeilleMode3(41), tsvMain(42), tsvSaisirPartnerCode(43), tsvDiaporama(44),
		tsvParamsShortcut(45), tsvParamsShortcutEdit(46), tsvParamsShortcutSelect(47), tsvParamsAppsSuggest(48),
		tsvParamsAppsOthers(49), tsvParamsAppsDelete(50), tsvParamsTextKeyboard(51), tsvParamsWeb(52),
		tsvParamsWebConfigs(53), tsvEphemeris(54), tsvParamPartnerCode(55), tsvBrowserFolders(56),
		tsvParamsEmailList(57), tsvParamsEmailConfig(58), tsvParamsNotifications(59), tsvEditFavWeb(60),
		tsvParamsAffichageConfigs(61), tsvParamsLanguage(62),tsvParamsPrinters(63), tsvParamsConnexionBluetooth(64),
		tsvParamsAffichageInteraction(65), tsvDreamService(66), tsvParamsVeilleMode(67), tsvParamsVeilleConfigs(68),
		tsvParamsWebText(69), tsvParamsLicence(70), tsvConfigurationsMail(71), tsvParamsWebNavigation(72), tsvApplicationsNews(73),
		tsvParamsAffichageContraste(74), tsvParamsModeDemo(75),
		tsvParamsAffichageTheme(76), tsvWeb(77), tsvSearch(78), tsvListEvent(79), tsvEditEvent(80),
		tsvEventInfos(81), tsvEditEvent1(82), tsvEditEvent2(83), tsvEditEvent3(84), tsvEditEvent4(85), tsvEditEvent5(86), tsvEditEvent4_5(87),
        tsvInstall(88), tsvActivation(89), tsvInstallationWelcome(90), tsvMessageInfo(91), tsvWebViewGames(92), tsvActiveSerial(93), tsvInAppPurchase(94),tsvParamsLicenceInfos(95),
		tsvParamsLicenceTransfert(96), tsvConditionsUtilisation(97), tsvParamsPhotoVideo(98), tsvInAppPurchaseActivation(99), tsvInAppFree(100),
		tsvParamsNews(101), tsvSelectAddContacts(102), tsvNotification(103), tsvParamsNotificationsGeneral(104), tsvParamsNotificationsRingtone(105),
		tsvParamsNotificationsApps(106), tsvModifyContactActions(107), tsvContactActions(108), tsvParamsContactsList(109), tsvParamsContactsActions(110),
		tsvParamsNewsMsg(111), tsvParamsNewsInfos(112), tsvNewsInfos(113), tsvNewsInfosMessage(114), tsvNewsInfosList(115), tsvSelectSession(116),tsvNewsUpdate(116),tsvParamsContactsConfig(117);

		private final int value;

		TShowView(int value)
		{
			this.value = value;
		}

		/**
		 * Superimposed screens are drawn over the current one, so showView leaves the screen
		 * underneath visible instead of hiding it.
		 */
		public boolean isSuperimposed()
		{
			return (value == tsvParamsEmailSignature.value ||
					value == tsvAccessParams.value ||
					value == tsvShowMsg.value ||
					value == tsvListenMsg.value ||
					value == tsvSaisirPartnerCode.value);
		}

		/**
		 * Init screens are shown as a new base level: showView hides the screen currently
		 * displayed and asks ManagerViews for a high-level show. tsvSelectSession carries the same
		 * value as tsvNewsUpdate, so it answers true as well.
		 */
		public boolean isViewInit()
		{
			return (value == tsvAccueil.value || value == tsvNewsUpdate.value);
		}

		/**
		 * Screens listed here are refreshed by refreshViewCurrentIfNeeded even when the
		 * accessibility flag has not changed.
		 */
		public boolean needRefresh()
		{
			return (value == tsvAccueil.value ||
                    value == tsvAssistance.value ||
					value == tsvGalery.value ||
					value == tsvApplication.value ||
					value == tsvParameters.value ||
					value == tsvWriteMessage.value ||
					value == tsvMain.value ||
					value == tsvParamsApplications.value ||
					value == tsvParamsShortcut.value ||
					value == tsvEphemeris.value ||
					value == tsvBrowserFolders.value ||
					value == tsvParamsVeille.value ||
					value == tsvWeb.value ||
					value == tsvSearch.value);
		}

		/**
		 * Screens listed here react to the soft keyboard: setKeyboardShow refreshes them on each
		 * show/hide change, and prepareControleKeyboard attaches KeyboardUtil to their view.
		 */
		public boolean needRefreshForKeyboard()
		{
			return (value == tsvWriteMessage.value ||
					value == tsvComptes.value ||
					value == tsvContact.value ||
					value == tsvParameters.value ||
					value == tsvConfigurationsMail.value ||
					value == tsvWeb.value ||
					value == tsvSearch.value ||
					value == tsvEditEvent4.value);
		}

	}

    /**
     * True when accessibility touch exploration is on; it is passed to ManagerViews on every show,
     * back and getView so the matching variant of a screen's view is used.
     */
    private boolean needDescriptionView = false;

    private FileObserverCustom fileObserverCustom;
    private ManagerViews managerViews;
    /**
     * Registered screen objects by key; addViewList only stores InterfaceViews instances, which is
     * what lets the other methods cast the values without checking.
     */
    private HashMap<TShowView, Object> listObjetsView;
    private StructFacilotab facilotab;
    private String email = null;
    /**
     * Armed by the first canCloseApp call and cleared by every successful showView or backView, so
     * closing needs two back requests with no navigation in between.
     */
    private boolean closeApp = false;
	private boolean validPrepareInterface = false;
	private int sizeText = DEFAULT_SIZE_TEXT;
	private boolean isFromPdfView = false;
    /**
     * The message dialog map and its counter are not read by any method of this class.
     */
    private Map<Integer, Dialog> listMsg = new HashMap<Integer, Dialog>();
	private int idMsg = 0;
	/**
	 * Keys currently locked against clicks; the list doubles as a set because setCanClick adds a
	 * key only when it is absent.
	 */
	private List<String> listKeysCanChange = new ArrayList<String>();
	/**
	 * The pending unlock Runnable per key, kept so a new lock on the same key can cancel the
	 * earlier timer before scheduling its own.
	 */
	private Map<String, Runnable> listRunableCanChange = new HashMap<String, Runnable>();

	/**
	 * Activity-hosted variant without keyboard handling: keyboardUtil and onEventKeyboard stay
	 * null, so activeEventKeyboard and deactiveEventKeyboard must not be called on such an
	 * instance.
	 */
	public ManagerInterface(BaseSplitActivity activity, Context context, ViewGroup viewContenaire, StructFacilotab structFacilotab)
    {
        contextInterface = context;
        timerChangeView = new Handler(Looper.getMainLooper());
        managerViews = new ManagerViews(context, viewContenaire);
        listObjetsView = new HashMap<TShowView, Object>();
		listDatasViews = new ArrayList<InterfaceViews.DatasView[]>();
		this.activity = activity;
		facilotab = structFacilotab;

		// getValue with resolveRefs true follows references to the final value; getFloat requires
		// that coef_size_text is stored as a float-typed resource.
		TypedValue value = new TypedValue();
		contextInterface.getResources().getValue(R.integer.coef_size_text, value, true);
		coefSizeText = value.getFloat();
	}

	/**
	 * Screen-saver variant: activity stays null, so hideKeyboard does nothing and
	 * getContextInterface returns the given context.
	 */
	public ManagerInterface(DreamService pDreamService, Context context, ViewGroup viewContenaire, StructFacilotab structFacilotab)
	{
		contextInterface = context;
		timerChangeView = new Handler(Looper.getMainLooper());
		managerViews = new ManagerViews(context, viewContenaire);
		listObjetsView = new HashMap<TShowView, Object>();
		listDatasViews = new ArrayList<InterfaceViews.DatasView[]>();
		dreamService= pDreamService;
		facilotab = structFacilotab;

		TypedValue value = new TypedValue();
		contextInterface.getResources().getValue(R.integer.coef_size_text, value, true);
		coefSizeText = value.getFloat();
	}


	/**
	 * Full variant: it wires the keyboard listener and hands ManagerViews the wallpaper ImageView
	 * used by setBackground and the background size getters.
	 */
	@SuppressLint("ResourceType")
	public ManagerInterface(BaseSplitActivity activity, Context context, ViewGroup viewContenaire, StructFacilotab structFacilotab, KeyboardUtil pKeyboardUtil, ImageView pIvFondEcran)
	{
		contextInterface = context;
		timerChangeView = new Handler(Looper.getMainLooper());
		managerViews = new ManagerViews(context, viewContenaire, pIvFondEcran);
		listObjetsView = new HashMap<TShowView, Object>();
		listDatasViews = new ArrayList<InterfaceViews.DatasView[]>();
		onEventKeyboard = new OnEventKeyboard();
		this.activity = activity;
		facilotab = structFacilotab;
		keyboardUtil = pKeyboardUtil;

		// A KeyboardUtil supplied by the caller is reused; only when none is given is one created
		// over the container view, so every instance built here has a keyboardUtil.
		if (pKeyboardUtil == null) keyboardUtil = new KeyboardUtil(activity, viewContenaire);
		keyboardUtil.setOnKeyboardEvent(onEventKeyboard);

		TypedValue value = new TypedValue();
		contextInterface.getResources().getValue(R.integer.coef_size_text, value, true);
		coefSizeText = value.getFloat();
	}

	/**
	 * Creates the watcher on the home-button file the first time, then only toggles watching on
	 * later calls. Each change reported on that file makes EventInfoShowBtnHome delete the file.
	 */
	public void prepareObserver(boolean activeObserver)
	{
		if (fileObserverCustom == null)
		{
			String targetFile = ManageDisk.getPathFile(contextInterface, FILE_BTN_HOME, null, ManageDisk.TFolder.tfDefault);
			fileObserverCustom = new FileObserverCustom(targetFile, new EventInfoShowBtnHome(), activity);
		}
		fileObserverCustom.setEnableWatching(activeObserver);

		// Turning the watcher off also tells the current account to restart its home access
		// control, if an account is selected.
		if (!activeObserver && getAccountCurrent() != null)
		{
			getAccountCurrent().sendInfoRestartControleHomeAccess();
		}
	}

	/**
	 * Maps the saved theme to a style resource; any theme not listed here, including the default,
	 * falls back to AppTranslucent.
	 */
	public static int getIdThemeSave(Context context)
	{
		int intResult = R.style.AppTranslucent;

		switch (getThemeSave(context))
		{
			case ttNormal:                  intResult = R.style.AppTranslucent; 				break;
			case ttHighContrast:            intResult = R.style.theme_daltonien; 				break;
			case ttADMR:                    intResult = R.style.theme_admr; 				    break;
			case ttBlackWhite:              intResult = R.style.theme_black_white; 				break;
			case ttBlueYellow:              intResult = R.style.theme_blue_yellow; 				break;
			case ttBlackYellow:             intResult = R.style.theme_black_yellow; 			break;
			case ttPurpleWhite:             intResult = R.style.theme_purple_white; 			break;
			case ttBlackGreen:              intResult = R.style.theme_black_green; 				break;
			case ttBlueWhite:               intResult = R.style.theme_blue_white; 				break;
			case ttWhiteBlack:              intResult = R.style.theme_white_black; 				break;
			case ttYellowBlue:              intResult = R.style.theme_yellow_blue; 				break;
			case ttYellowBlack:             intResult = R.style.theme_yellow_black; 			break;
			case ttWhitePurple:             intResult = R.style.theme_white_purple; 			break;
			case ttGreenBlack:              intResult = R.style.theme_green_black; 				break;
			case ttWhiteBlue:               intResult = R.style.theme_white_blue; 				break;
			case ttDark:                    intResult = R.style.theme_dark; 				    break;
			case ttDarkSemi:                intResult = R.style.theme_dark_semi; 				break;
			case ttSeniorial:               intResult = R.style.theme_seniorial; 				break;
            case ttAlphacare:               intResult = R.style.theme_alphacare; 				break;
			//DMLA
			case tt_Normal_dmla:            intResult = R.style.AppTranslucent_eido; 			break;
			case tt_HighContrast_dmla:      intResult = R.style.theme_daltonien_eido; 			break;
			case tt_ADMR_dmla:              intResult = R.style.theme_admr_eido; 			    break;
			case tt_BlackWhite_dmla:        intResult = R.style.theme_black_white_eido; 		break;
			case tt_BlueYellow_dmla:        intResult = R.style.theme_blue_yellow_eido; 		break;
			case tt_BlackYellow_dmla:       intResult = R.style.theme_black_yellow_eido; 		break;
			case tt_PurpleWhite_dmla:       intResult = R.style.theme_purple_white_eido; 		break;
			case tt_BlackGreen_dmla:        intResult = R.style.theme_black_green_eido; 		break;
			case tt_BlueWhite_dmla:         intResult = R.style.theme_blue_white_eido; 			break;
			case tt_WhiteBlack_dmla:        intResult = R.style.theme_white_black_eido; 		break;
			case tt_YellowBlue_dmla:        intResult = R.style.theme_yellow_blue_eido; 		break;
			case tt_YellowBlack_dmla:       intResult = R.style.theme_yellow_black_eido; 		break;
			case tt_WhitePurple_dmla:       intResult = R.style.theme_white_purple_eido; 		break;
			case tt_GreenBlack_dmla:        intResult = R.style.theme_green_black_eido; 		break;
			case tt_WhiteBlue_dmla:         intResult = R.style.theme_white_blue_eido; 			break;
			case tt_Dark_dmla:              intResult = R.style.theme_dark_eido; 		        break;
			case tt_DarkSemi_dmla:          intResult = R.style.theme_dark_semi_eido; 			break;
			case tt_Seniorial_dmla:         intResult = R.style.theme_seniorial_eido; 			break;
			case tt_Alphacare_dmla:         intResult = R.style.theme_alphacare_eido; 			break;
			//DFA
			case tt_Normal_dfa:             intResult = R.style.AppTranslucent_accessible_dfa; 			break;
			case tt_HighContrast_dfa:       intResult = R.style.theme_daltonien_accessible_dfa; 			break;
			case tt_ADMR_dfa:               intResult = R.style.AppTranslucent_accessible_dfa; 			    break;
			case tt_BlackWhite_dfa:         intResult = R.style.theme_black_white_accessible_dfa; 		break;
			case tt_BlueYellow_dfa:         intResult = R.style.theme_blue_yellow_accessible_dfa; 		break;
			case tt_BlackYellow_dfa:        intResult = R.style.theme_black_yellow_accessible_dfa; 		break;
			case tt_PurpleWhite_dfa:        intResult = R.style.theme_purple_white_accessible_dfa; 		break;
			case tt_BlackGreen_dfa:         intResult = R.style.theme_black_green_accessible_dfa; 		break;
			case tt_BlueWhite_dfa:          intResult = R.style.theme_blue_white_accessible_dfa; 			break;
			case tt_WhiteBlack_dfa:         intResult = R.style.theme_white_black_accessible_dfa; 		break;
			case tt_YellowBlue_dfa:         intResult = R.style.theme_yellow_blue_accessible_dfa; 		break;
			case tt_YellowBlack_dfa:        intResult = R.style.theme_yellow_black_accessible_dfa; 		break;
			case tt_WhitePurple_dfa:        intResult = R.style.theme_white_purple_accessible_dfa; 		break;
			case tt_GreenBlack_dfa:         intResult = R.style.theme_green_black_accessible_dfa; 		break;
			case tt_WhiteBlue_dfa:          intResult = R.style.theme_white_blue_accessible_dfa; 			break;
			case tt_Dark_dfa:               intResult = R.style.theme_dark_accessible_dfa; 		        break;
			case tt_DarkSemi_dfa:           intResult = R.style.theme_dark_semi_accessible_dfa; 			break;
			case tt_Seniorial_dfa:          intResult = R.style.theme_seniorial_accessible_dfa; 			break;
			case tt_Alphacare_dfa:          intResult = R.style.theme_alphacare_accessible_dfa; 			break;

		}

		return intResult;
	}

	/**
	 * theme.txt holds the integer form of the theme; a missing file leaves ttNormal, and a parse
	 * or read error is logged and also yields ttNormal.
	 */
	public static GestionTheme.TTheme getThemeSave(Context context)
	{
		File f = ManageDisk.getFile(context, FILE_THEME, null, ManageDisk.TFolder.tfDefault);
		GestionTheme.TTheme themeResult = GestionTheme.TTheme.ttNormal;

		try
		{
			if (f.exists()) themeResult = GestionTheme.TTheme.getThemeFromInt(
					Integer.valueOf(FileHelper.getDatasFile(f, context)));

		}catch (Exception e)
		{
			GestionLog.logError("error StructFacilotab.getThemeCurrent : " + e.getMessage());
		}

		return themeResult;
	}

	public StructFacilotab getFacilotab()
	{
		return facilotab;
	}

    public ManagerAnalytics getManagerAnalytics()
    {
        // Returns null rather than throwing when no StructFacilotab was given, which lets
        // sendViewChange skip analytics silently.
        return facilotab == null ? null : facilotab.getManagerAnalytics();
    }

	public StructAccount getAccountCurrent()
	{
		return facilotab != null ? facilotab.getAccountCurrent() : null;
	}

	/**
	 * A password is needed when the account, or the admin account if there is one, has a params
	 * password, unless the exception applies to an admin currently logged in, the account is a
	 * demo mailbox, or its email is empty. Any exception, for example from a null account, is
	 * logged and yields false.
	 */
	public boolean needPasswordParams(StructAccount compteEMail, boolean exceptionCLA)
	{
		try
		{
			StructAccount compteAdmin = getFacilotab().getAdminAccount();
			return (compteEMail.passwordParamsExist() || compteAdmin != null && compteAdmin.passwordParamsExist()) &&
					   !(exceptionCLA && getAccountCurrent().isAdmin()) && !compteEMail.isMailDemo() &&  compteEMail.getEmail().length() > 0;
		}catch (Exception e)
		{
			GestionLog.logError("ManagerInterface.needPasswordParams : " + e.getMessage());
			return false;
		}
	}

	public Context getContextInterface()
    {
        // Prefers the activity over the stored context, so theme-dependent lookups use the
        // activity's theme when there is one.
        return activity != null ? activity : contextInterface;
    }

	public static boolean getBoolFromId(int idRessource, Context context)
    {
        return context.getResources().getBoolean(idRessource);
    }

	public static String getStringFromId(int idRessource, Context context)
	{
		return context.getResources().getString(idRessource);
	}

	public String getStringFromId(int idRessource)
	{
		return getStringFromId(idRessource, activity != null ? activity : contextInterface);
	}

	public String getFormatString(String format, Object... locations)
	{
		return getFormatString(LanguageManager.getValidLanguageLocaleTablet(contextInterface), format, locations);
	}

	public static String getFormatString(Locale localeUse, String format, Object... locations)
	{
		return String.format(localeUse, format, locations);
	}

    /**
     * Builds a copy of the current configuration with the requested locale and a context from it,
     * so the string is resolved in that language without changing the app's own locale. On Android
     * N and later the locale list is set too, since resources resolve against that list there.
     */
    public static String getStringFromId(int idRessource, Context context, Locale locale)
    {
        String result;
        Configuration defaultConfig = context.getResources().getConfiguration();
        Configuration localeConfig = new Configuration(defaultConfig);
        localeConfig.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            localeConfig.setLocales(new LocaleList(locale));
        }
        Context localizedContext = context.createConfigurationContext(localeConfig);
        result = localizedContext.getResources().getString(idRessource);
        return result;
    }

	public String getStringFromId(int idRessource, Locale locale)
	{
		return getStringFromId(idRessource, contextInterface, locale);
	}

	public Drawable getDrawableFromId(int idRessource)
    {
        return getDrawbleFromId(idRessource, contextInterface);
    }

	public static Drawable getDrawbleFromId(int idRessource, Context context)
    {
		return context.getResources().getDrawable(idRessource, context.getTheme());
    }

	/**
	 * The attribute is read from the style returned by getIntStyleCurrent rather than from the
	 * live theme attributes; a missing attribute yields 0.
	 */
	public int getIntegerFromAttrId(int idRessource)
	{
		int idResult = 0;

		TypedArray current = contextInterface.getTheme().obtainStyledAttributes(
				StructFacilotab.getIntStyleCurrent(contextInterface), new int[]{idRessource});
		idResult = current.getInt(0, 0);

		return idResult;
	}

	public int getColor(int idRessource)
    {
        return contextInterface.getResources().getColor(idRessource);
    }

	public int getColorFromAttrId(int idRessource)
    {
        return getColorFromAttrId(idRessource, contextInterface);
    }

    /**
     * A missing colour attribute yields 0, which is fully transparent.
     */
    public static int getColorFromAttrId(int idRessource, Context context)
    {
		int idResult = 0;

		TypedArray current = context.getTheme().obtainStyledAttributes(
				StructFacilotab.getIntStyleCurrent(context), new int[]{idRessource});
		idResult = current.getColor(0, 0);

		return idResult;
    }

	public Drawable getDrawableFromAttrId(int idRessource)
	{
		return getDrawableFromAttrId(idRessource, contextInterface);
	}

	public static Drawable getDrawableFromAttrId(int idRessource, Context context)
	{
		Drawable result;

		TypedArray current = context.getTheme().obtainStyledAttributes(
				StructFacilotab.getIntStyleCurrent(context), new int[]{idRessource});
		result = current.getDrawable(0);

		return result;
	}

	public String getStringFromAttrId(int idRessource)
    {
        return getStringFromAttrId(idRessource, contextInterface);
    }

    public static String getStringFromAttrId(int idRessource, Context context)
    {
		String idResult = null;

		TypedArray current = context.getTheme().obtainStyledAttributes(
				StructFacilotab.getIntStyleCurrent(context), new int[]{idRessource});
		idResult = current.getString(0);

		return idResult;
    }

	public int getDimensionFromId(int idRessource)
    {
        return contextInterface.getResources().getDimensionPixelSize(idRessource);
    }

	public static int getDimensionFromId(int idRessource, Context context)
    {
        return context.getResources().getDimensionPixelSize(idRessource);
    }

    /**
     * Converts dp to pixels with the density ratio densityDpi/160 and truncates: 10 dp at 320 dpi
     * gives 20 px, at 420 dpi 26.25 truncated to 26 px.
     */
    public static int getDimensionFromDp(float dp, Context context)
    {
        return (int)(dp * (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

	public boolean getBoolFromId(int idRessource)
    {
        return contextInterface.getResources().getBoolean(idRessource);
    }

	public int getIntegerFromId(int idRessource)
	{
		return contextInterface.getResources().getInteger(idRessource);
	}

	/**
	 * Returns -1 when the style does not define the attribute as a resource reference.
	 */
	public static int getIdResourceFromAttributes(int idRessourceAttributes, Context context)
    {
		int idResult = 0;

		TypedArray current = context.getTheme().obtainStyledAttributes(
				StructFacilotab.getIntStyleCurrent(context), new int[]{idRessourceAttributes});
		idResult = current.getResourceId(0, -1);

		return idResult;
    }

	/**
	 * ColorStateList picks the colour of the first state set that matches, and the empty set
	 * matches every state, so it has to stay last in the array.
	 */
	public static ColorStateList buildColorStateList(Context context, int idColorAttributeNormal, int idColorAttributesSelected)
    {
        ColorStateList colorStateList;

        int colorNormal = getColorFromAttrId(idColorAttributeNormal, context);
        int colorSelected = getColorFromAttrId(idColorAttributesSelected, context);

        int[] colors = new int[] { colorNormal, colorSelected};
        int[] states = new int[] {android.R.attr.state_selected};

        colorStateList = new ColorStateList( new int[][]{states, new int[] {}}, colors);

        return colorStateList;
    }

	/**
	 * First call returns false and arms closeApp; a second call with no successful navigation in
	 * between returns true.
	 */
	public boolean canCloseApp()
	{
		boolean canClose = closeApp;
		if (!closeApp) closeApp = true;

		return canClose;
	}

    /**
     * The height is stored on every call, while the refresh happens only when the shown/hidden
     * state actually flips, so repeated height reports while the keyboard stays open cause no
     * refresh.
     */
    public void setKeyboardShow(boolean pKeyboardShow, int pHeightKeyboard)
    {
        if (heightKeyboard != pHeightKeyboard) heightKeyboard = pHeightKeyboard;

        if (pKeyboardShow != keyboardShow)
        {
            keyboardShow = pKeyboardShow;

			// Only keyboard-sensitive screens are refreshed; the flag brackets the refresh so the
			// screen can tell this refresh apart from others.
			if (managerViews.getCurrentView() != null && managerViews.getCurrentView().needRefreshForKeyboard())
			{
				isCurrentRefreshKeyboard = true;
				getFacilotab().getLanguageManager().setValideLanguageTablet(false);
				refreshViewCurrent(false);
				isCurrentRefreshKeyboard = false;
			}
        }
    }

	public boolean isCurrentRefreshKeyboard()
	{
		return isCurrentRefreshKeyboard;
	}

	public GestionDatasApplications getGestionDatasApps()
	{
		return getGestionDatasApps(null);
	}

	public GestionDatasApplications getGestionDatasApps(GestionDatasApplications.OnEventApps pOnEvents)
	{
		return facilotab.getGestionDatasApps(this, pOnEvents);
	}

	public GestionDatasShortcut getGestionDatasShortcuts(GestionDatasShortcut.OnPrepareDataObj onPrepareDataObj)
	{
		return facilotab.getGestionDatasShortcuts(this, onPrepareDataObj);
	}

    public boolean isKeyboardShow()
    {
        return keyboardShow;
    }

    public int getKeyboardHeight()
    {
        return heightKeyboard;
    }

    public BaseSplitActivity getActivityMain()
    {
        return activity;
    }

    public DreamService getDreamService()
    {
        return dreamService;
    }

	public float getSizeTextCoef()
	{
		return coefSizeText;
	}

	public int getSizeText()
	{
		return getSizeText(true);
	}

	/**
	 * With an account the size comes from its personal settings, scaled if asked: 24 with a
	 * coefficient of 1.25 gives 30. Without an account the stored sizeText is returned with no
	 * coefficient applied.
	 */
	public int getSizeText(boolean includeCoef)
	{
		int result = sizeText;

		if (facilotab != null)
		{
			StructAccount compteEMail = facilotab.getAccountCurrent();

			if (compteEMail != null) result = (int)(compteEMail.getParams().getParamsPerso().getTextSize() * (includeCoef ? coefSizeText : 1.0f));
		}

		return result;
	}

	/**
	 * Text that is not an integer resets the fallback size to DEFAULT_SIZE_TEXT and returns false.
	 */
	private boolean setSizeTxt(String valeur)
	{
		boolean result = false;
		try
		{
			result = setSizeTxt(Integer.valueOf(valeur));
		}catch (Exception e)
		{
			sizeText = DEFAULT_SIZE_TEXT;
		}
		return result;
	}

	/**
	 * Writes to the current account's settings when there is one, otherwise to the local fallback;
	 * returns true only when the value actually changed.
	 */
	public boolean setSizeTxt(int sizeTxt)
    {
        boolean changeSize = false;

        StructAccount compte = facilotab.getAccountCurrent();
        if (compte != null)
        {
            if (compte.getParams().getParamsPerso().getTextSize() != sizeTxt)
            {
                compte.getParams().getParamsPerso().setTextSize(sizeTxt);
                changeSize = true;
            }

        }else if (sizeTxt != sizeText)
        {
			sizeText = sizeTxt;
            changeSize = true;
        }

        return changeSize;
    }

    public String getEmail()
	{
		String result = "";

		if (getAccountCurrent() != null) result = getAccountCurrent().getEmail();

		return result;
	}

    /**
     * True when exactly one of the two emails is null, or both are set and differ: stored "a@x"
     * with "b@x" gives true, null with null gives false.
     */
    public boolean isOldEmail(String pSelectedEmail)
	{
		return ((pSelectedEmail != null && email == null) || (pSelectedEmail == null && email != null) || (email != null && !email.equals(pSelectedEmail)));
	}

	/**
	 * infos.txt holds the email and the text size separated by a pipe, for example "a@x|28". A
	 * missing file, fewer than two fields or any error resets to an empty email and the default
	 * size; the email may already be set by then when only the size field is missing.
	 */
	public void checkInfosAccountSelected()
    {
        if (facilotab == null) return;

		getEmail();
		getSizeText();
        try
		{
			File f = ManageDisk.getFile(contextInterface, FILE_INFOS, null, ManageDisk.TFolder.tfDefault);
			if (f.exists())
			{
				String[] against = FileHelper.getDatasFile(f, contextInterface).split(separatorDataFile);
				setEmail(against[0]);
				setSizeTxt(against[1]);
			}
			else
			{
				GestionLog.logError("error ManagerInterface.checkInfosAccountSelected : ! f.exists() ");
				setEmail("");
				setSizeTxt(DEFAULT_SIZE_TEXT);
			}

        }
        catch (Exception e)
        {
            GestionLog.logError("error ManagerInterface.checkInfosAccountSelected : " +  e.getMessage());
			setEmail("");
			setSizeTxt(DEFAULT_SIZE_TEXT);
        }
    }

    public TShowView getCurrentView()
    {
        return managerViews.getCurrentView();
    }

	/**
	 * updateInfoNeedDescription runs first so a change in touch exploration forces a refresh even
	 * on screens that normally skip one.
	 */
	public void refreshViewCurrentIfNeeded()
	{
		boolean isChangeParamNeedRefresh = updateInfoNeedDescription();

		sendViewChange(managerViews.getCurrentView());
		if (managerViews.getCurrentView() != null && (managerViews.getCurrentView().needRefresh() || isChangeParamNeedRefresh)) refreshViewCurrent(false);
	}

	/**
	 * Reports which section is being viewed to analytics; screens not listed in the switch send
	 * nothing.
	 */
	private void sendViewChange(TShowView tsvCurrent)
	{
		if (tsvCurrent != null && getManagerAnalytics() != null)
		{
			ManagerAnalytics mAnalytics = getManagerAnalytics();
			switch (tsvCurrent)
			{
				case tsvAssistance:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_assist");
				} break;
				case tsvAccueil:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_accueil");
				} break;
				case tsvCheckMessage:
				case tsvMailbox:
				case tsvSelectContact:
				case tsvWriteMessage:
				case tsvContactActions:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_messages");
				} break;
				case tsvEphemeris:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_ephemeride");
				} break;
				case tsvBrowserFolders:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_docs");
				} break;
				case tsvWeb:
				case tsvSearch:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_web");
				} break;
				case tsvListEvent:
				case tsvEventInfos:
				case tsvEditEvent:
				case tsvEditEvent1:
				case tsvEditEvent2:
				case tsvEditEvent3:
				case tsvEditEvent4:
				case tsvEditEvent5:
				case tsvEditEvent4_5:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_agenda");
				} break;
				case tsvGalery:
				case tsvShowImage:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_photos");
				} break;
				case tsvApplication:
				case tsvApplicationsNews:
				case tsvNotification:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_applications");
				} break;
				case tsvWebViewGames:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_jeux");
				} break;
				case tsvComptes:
				case tsvParameters:
				case tsvConditionsUtilisation:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_params");
				} break;
				case tsvNewsInfos:
				case tsvNewsInfosMessage:
				case tsvNewsInfosList:
				{
					mAnalytics.launchApp("com.bratator.FacilotabS.market", "Facilotab", "facilotab_informations");
				} break;
			}
		}
	}

	/**
	 * A screen that has never prepared its interaction does so before the refresh; with
	 * updateViews a tdvgRefresh data item is sent first so the screen reloads its content before
	 * prepareActionView. Any exception is logged, not thrown.
	 */
	public void refreshViewCurrent(boolean updateViews)
	{
		try
		{
			if (managerViews.getCurrentView() != null)
			{
				InterfaceViews viewCurrent = (InterfaceViews)listObjetsView.get(managerViews.getCurrentView());
				if (viewCurrent != null && !viewCurrent.hasInteractionLoaded()) viewCurrent.prepareInteraction();
				if (updateViews) setDataView(managerViews.getCurrentView(), new InterfaceViews.DatasView(TypeDataViewGlobal.tdvgRefresh));
				if (viewCurrent != null)
				{
					viewCurrent.prepareActionView();
					sendViewChange(managerViews.getCurrentView());
				}
			}
		}catch (Exception e)
		{
			GestionLog.logError("error ManagerInterface.refreshViewCurrent : " +  e.getMessage());
		}
	}

	public void setEmail(String pMail)
	{
		email = pMail;
	}

    /**
     * Uses the window token of the focused view, so nothing happens when no view holds focus or
     * when there is no activity.
     */
    public void hideKeyboard()
    {
        try
        {
            if (activity != null)
            {
                View view = activity.getCurrentFocus();

                if (view != null)
                {
                    InputMethodManager inputManager = (InputMethodManager) contextInterface.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }
            }

        }catch (Exception e)
        {
            GestionLog.logError("error hideKeyboard : " +  e.getMessage());
        }
    }

    public static void showKeyboard(EditText editText)
	{
		try
		{
			((InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, 0);
		}catch (Exception e){GestionLog.logError("error showKeyboard : " +  e.getMessage());}
	}

    /**
     * Both the instance check and the duplicate check must pass; the screen object is stored even
     * if ManagerViews reports the view was not added, so a second call for the same key is always
     * refused.
     */
    public boolean addViewList(TShowView tsv, View viewItem, Object objView) throws Exception
    {
        boolean addOK = false;

        if (objView instanceof InterfaceViews && !listObjetsView.containsKey(tsv))
		{
			addOK = managerViews.addView(tsv, viewItem);

			listObjetsView.put(tsv, objView);
        }

        return addOK;
    }

    /**
     * Checks ManagerViews' own list, which can differ from listObjetsView when addView returned
     * false.
     */
    public boolean existView(TShowView tShowView)
	{
		return managerViews.getListTypeViews().contains(tShowView);
	}

	public boolean canClick()
	{
		return canClick(KEY_CHANGE_VIEW);
	}

	public boolean canClick(String key)
	{
		return !listKeysCanChange.contains(key);
	}

	public void setCanClick(boolean clickOK)
	{
		setCanClick(clickOK, KEY_CHANGE_VIEW);
	}

	/**
	 * Locking adds the key and schedules RCanClick to drop it after TIME_WAIT_CLICK. A new lock on
	 * an already locked key cancels the old timer first, so the lock lasts 500 ms from the latest
	 * call: locks at 0 and 300 ms free the key at 800 ms. Unlocking removes the key at once but
	 * leaves its timer pending.
	 */
	public void setCanClick(boolean clickOK, String key)
	{

		if (clickOK)
		{
			listKeysCanChange.remove(key);

		}else
		{
			if (!listKeysCanChange.contains(key)) listKeysCanChange.add(key);

			if (listRunableCanChange.containsKey(key))
			{
				timerChangeView.removeCallbacks(listRunableCanChange.get(key));
				listRunableCanChange.remove(key);
			}
			listRunableCanChange.put(key, new RCanClick(key));
			timerChangeView.postDelayed(listRunableCanChange.get(key), TIME_WAIT_CLICK);
		}
	}

	public void activeActionShowView()
	{
		setCanClick(false);
	}

	public void showView(TShowView tShowView, InterfaceViews.DatasView... datasView) throws Exception
	{
		showView(tShowView, false, datasView);
	}

	/**
	 * Ignored entirely while the click lock is held; otherwise it takes the lock at once so a
	 * double tap cannot start two transitions.
	 */
	public void showView(TShowView tShowView, boolean highLevel, InterfaceViews.DatasView... datasView) throws Exception
	{
		if (canClick())
		{
			boolean setDatasOK = true;
			InterfaceViews interfaceItemView;

			activeActionShowView();
			if (listObjetsView.containsKey(tShowView))
			{
				// The data array is pushed before the screen accepts it, so the history grows on
				// every accepted call, including ones where the screen later refuses to show.
				listDatasViews.add(datasView);
				if (datasView != null && datasView.length > 0) setDatasOK = setDataView(tShowView, datasView);

				interfaceItemView = (InterfaceViews)listObjetsView.get(tShowView);
				// The interaction is prepared once, the first time a screen is shown; the show
				// then goes ahead only if preparation succeeded and prepareActionView agrees.
				if (interfaceItemView != null && !interfaceItemView.hasInteractionLoaded()) prepareInteractionView(tShowView);

				if (setDatasOK && interfaceItemView != null && interfaceItemView.hasInteractionLoaded() && interfaceItemView.prepareActionView())
				{

					sendViewChange(tShowView);
					hideKeyboard();

					prepareControleKeyboard(tShowView);

					TShowView currentView = managerViews.getCurrentView();

					// For init or high-level shows the current screen is hidden before the switch;
					// superimposed screens and re-showing the same screen leave it visible.
					if (currentView != null && (highLevel || tShowView.isViewInit()) && currentView != tShowView && !tShowView.isSuperimposed()) hideView(currentView);
					setDatasOK = managerViews.showView(tShowView, needDescriptionView, highLevel || tShowView.isViewInit());
					// The second hide covers ordinary shows once ManagerViews holds at least one
					// shown view; for a superimposed screen the one below stays visible.
					if (managerViews.getNbViewShow() > 0 && currentView != tShowView && !tShowView.isSuperimposed()) hideView(currentView);

					closeApp = false;

				}else GestionLog.log("ManagerInterface showView : prepareActionView false");

			}else GestionLog.logError("ManagerInterface showView : ne contient pas la vue demandée");
		}
	}

	public void hideView(TShowView closeView)
	{
		if (closeView != null && listObjetsView.containsKey(closeView))
		{
			((InterfaceViews)listObjetsView.get(closeView)).hideView();
		}
	}

	public boolean backView(InterfaceViews.DatasView... datasView) throws Exception
	{
		return backView(true, datasView);
	}

	/**
	 * Also blocked by the click lock, and returns false when blocked, when the target is not
	 * registered or when the screen refuses.
	 */
	public boolean backView(boolean resetLastDatasView, InterfaceViews.DatasView... datasView) throws Exception
	{
		if (canClick())
		{
			boolean setDatasOK = true;

			activeActionShowView();
			TShowView backView = managerViews.getBackView();

			if (listObjetsView.containsKey(backView))
			{
				InterfaceViews backInterface;
				hideKeyboard();
				int nbBack = managerViews.getNbBackView();

				// Removes as many history entries as views ManagerViews will pop, then the new
				// last entry is the data the target screen was last opened with; the history must
				// hold at least nbBack + 1 entries or the get throws.
				for (int ii = 0; ii < nbBack; ii++)	listDatasViews.remove(listDatasViews.size() - 1);
				InterfaceViews.DatasView[] lastDatasView = listDatasViews.get(listDatasViews.size() - 1);

				// Data passed by the caller wins; otherwise, if resetLastDatasView is set, the
				// stored data is replayed to the screen.
				if (datasView != null && datasView.length > 0) setDatasOK = setDataView(backView, datasView);
				else if (resetLastDatasView && lastDatasView != null && lastDatasView.length > 0) setDatasOK = setDataView(backView, lastDatasView);
				backInterface = (InterfaceViews)listObjetsView.get(backView);

				if (setDatasOK && backInterface.prepareActionView())
				{
					prepareControleKeyboard(backView);
					// The current screen is hidden before ManagerViews pops back to the previous
					// one.
					hideView(managerViews.getCurrentView());
					closeApp = false;
					setDatasOK = managerViews.backView(needDescriptionView);
					return setDatasOK;
				}
				else GestionLog.log("ManagerInterface showView : backView false");

			}
		}

		return false;
	}

	/**
	 * Keyboard-sensitive screens get KeyboardUtil attached to their view and enabled; every other
	 * screen disables it. Instances built without KeyboardUtil skip this step.
	 */
	private void prepareControleKeyboard(TShowView tShowView) throws Exception
	{
		if (keyboardUtil != null)
		{
			if (tShowView.needRefreshForKeyboard())
			{
				keyboardUtil.setContentView(managerViews.getView(tShowView, needDescriptionView));
				keyboardUtil.enable();

			}else keyboardUtil.disable();
		}
	}

	public boolean canBackView()
	{
		return managerViews.canBackView();
	}

	public boolean isCurrentView(TShowView inCurrentView)
	{
		return managerViews.isCurrentView(inCurrentView);
	}

	private boolean prepareInteractionView(TShowView tShowView) throws Exception
	{
		boolean initView = false;
		initView = ((InterfaceViews)listObjetsView.get(tShowView)).prepareInteraction();
		return initView;
	}

	/**
	 * An unregistered key only logs a warning and returns false.
	 */
	public boolean setDataView(TShowView tsv, InterfaceViews.DatasView... datas)
	{
		boolean result = false;
		if (listObjetsView.containsKey(tsv))
		{
			Object currentView = listObjetsView.get(tsv);
			if (currentView instanceof InterfaceViews) result = ((InterfaceViews)currentView).setDataView(datas);

		}else GestionLog.logWarning(tsv + " inconnu !!");

		return result;
	}

	/**
	 * tawOnOff forces wake-up only inside the daily window: with start 08:00, stop 20:00 and now
	 * 14:30, both bounds and the current time become hours and minutes in milliseconds and 14:30
	 * falls inside. The test only matches when the start precedes the stop on the same day. tawOn
	 * and tawDesactiver both return true; a null account or bad time text is logged and returns
	 * false.
	 */
	public boolean canForceWakeup()
    {
        boolean forceWakeup = false;

        try
		{
			StructAccount compte = facilotab.getAccountCurrent();
			long currentHour;
			String timeStart, timeStop;
			long timeStartLong ;
			long timeStopLong;

			switch (compte.getParams().getParamsPerso().getActiveTimeHW())
			{
				case tawOnOff:
					currentHour = GestionDate.getTimeToday();
					timeStart = compte.getParams().getParamsPerso().getTimeStartNotif();
					timeStop = compte.getParams().getParamsPerso().getTimeStopNotif();
					// The current time is formatted to "kk:mm" and parsed back so it is measured
					// the same way as the start and stop strings, counted from midnight.
					String heureActu = GestionDate.getDateFormat(currentHour, "kk:mm");
					timeStartLong = (GestionDate.getHour(timeStart) * GestionDate.NB_MILLISECONDE_PER_HOUR) + (GestionDate.getMinute(timeStart) * GestionDate.NB_MILLISECONDE_PER_MINUTE);

					timeStopLong = (GestionDate.getHour(timeStop) * GestionDate.NB_MILLISECONDE_PER_HOUR) + (GestionDate.getMinute(timeStop) * GestionDate.NB_MILLISECONDE_PER_MINUTE);
					currentHour = (GestionDate.getHour(heureActu) * GestionDate.NB_MILLISECONDE_PER_HOUR) + (GestionDate.getMinute(heureActu) * GestionDate.NB_MILLISECONDE_PER_MINUTE);
					forceWakeup = currentHour >= timeStartLong && currentHour < timeStopLong;

					break;

				case tawOn:
					forceWakeup = true;
					break;
				case tawDesactiver:
					forceWakeup = true;
					break;
			}

		}catch (Exception e)
		{
			GestionLog.logError("ManagerInterface.canForceWakeup : " +  e.getMessage());
		}

		return forceWakeup;
	}

	public View getView(TShowView tShowView) throws Exception
	{
		return managerViews.getView(tShowView, needDescriptionView);
	}

	public static WakeLock activeValidWakeLock(Context context, StructAccount compteEMail, WakeLock wakeLock)
	{
		return activeValidWakeLock(context, compteEMail, wakeLock, false);
	}

	/**
	 * The old lock is always released first. The method then returns the given lock without a new
	 * acquisition for a non-demo account when waking is not forced, waiting mode is not
	 * tawDesactiver and the battery is not charging.
	 */
	public static WakeLock activeValidWakeLock(Context context, StructAccount compteEMail, WakeLock wakeLock, boolean forceWake)
	{
		WakeLock wakeLockCurrent = wakeLock;
		try
		{
			deactiveWakeLock(wakeLock);
			boolean connectedBatterie = ActionsThread.getConnectedBattery(context);

			if (!compteEMail.isMailDemo() && !forceWake && compteEMail.getParams().getParamsPerso().getActiveTimeHW() != StructParamsGlobal.TActiveWaiting.tawDesactiver && !connectedBatterie) return wakeLock;

			long currentHour;
			String timeStart, timeStop;
			long timeStartLong ;
			long timeStopLong;
			// stays null when no wake lock is needed; the previous one is kept if an error occurs before
			WakeLock wakeLockNew = null;

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			switch (compteEMail.getParams().getParamsPerso().getActiveTimeHW())
			{
				case tawOnOff:

					currentHour = GestionDate.getTimeToday();
					timeStart = compteEMail.getParams().getParamsPerso().getTimeStartNotif();
					timeStop = compteEMail.getParams().getParamsPerso().getTimeStopNotif();
					String heureActu = GestionDate.getDateFormat(currentHour, "kk:mm");
					timeStartLong = (GestionDate.getHour(timeStart) * GestionDate.NB_MILLISECONDE_PER_HOUR) + (GestionDate.getMinute(timeStart) * GestionDate.NB_MILLISECONDE_PER_MINUTE);

					timeStopLong = (GestionDate.getHour(timeStop) * GestionDate.NB_MILLISECONDE_PER_HOUR) + (GestionDate.getMinute(timeStop) * GestionDate.NB_MILLISECONDE_PER_MINUTE);
					currentHour = (GestionDate.getHour(heureActu) * GestionDate.NB_MILLISECONDE_PER_HOUR) + (GestionDate.getMinute(heureActu) * GestionDate.NB_MILLISECONDE_PER_MINUTE);
					// Inside the tawOnOff window, or when forced, a full wake lock is created that
					// also turns the screen on when acquired and keeps it on briefly after
					// release.
					if (forceWake || (currentHour >= timeStartLong && currentHour < timeStopLong))
					{
						wakeLockNew = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ManagerInterface");
					}

					break;

				case tawOn:
					wakeLockNew = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ManagerInterface");
					break;
				case tawDesactiver:
				// tawDesactiver and any unlisted mode create a lock only when waking is forced.
				default:
					if (forceWake) wakeLockNew = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ManagerInterface");
					break;
			}
			// On success the returned lock is the new one, or null when none was needed; the
			// caller must store it in place of the old one.
			wakeLockCurrent = wakeLockNew;
			if (wakeLockCurrent != null) wakeLockCurrent.acquire();

		}catch (Exception e)
		{
			GestionLog.logError("ManagerInterface.activeValidWakeLock : " +  e.getMessage());
		}
		return wakeLockCurrent;
	}

	/**
	 * Release errors, such as releasing a lock that is no longer held, are logged rather than
	 * thrown.
	 */
	public static void deactiveWakeLock(WakeLock wakeLock)
    {
        if (wakeLock != null)
        {
            try
            {
                wakeLock.release();

            } catch (Exception e)
            {
                GestionLog.logError("ManagerInterface.deactiveWakeLock : " + e.getMessage());
            }
        }
    }

    /**
     * Stores the result so the next call releases this lock before deciding on a new one.
     */
    public void activeValidWakeLock()
	{
		wakeLock = activeValidWakeLock(contextInterface, getAccountCurrent(), wakeLock);
	}

	public void activeValidWakeLock(boolean forceWake)
    {
        wakeLock = activeValidWakeLock(contextInterface, getAccountCurrent(), wakeLock, forceWake);
    }

	/**
	 * Clearing the field after release keeps later calls from releasing the same lock twice.
	 */
	public void deactiveWakeLock()
    {
        deactiveWakeLock(wakeLock);
        wakeLock = null;
    }

	public Dialog showMessage(String titre, String message, Map<Integer, Integer> labelButtons, Map<Integer, GestionMessage.Function> listFunctionClick, boolean cancelable)
    {
        return showMessage(titre, message, labelButtons, listFunctionClick, cancelable, false);
    }

    /**
     * Without a StructFacilotab the dialog is built directly, with the text size capped at
     * TEXT_SIZE_MSG_MAXIMUM.
     */
    public Dialog showMessage(String titre, String message, Map<Integer, Integer> labelButtons, Map<Integer, GestionMessage.Function> listFunctionClick, boolean cancelable, boolean supportWakeUpDevice)
    {
        Dialog result = null;
        if (facilotab != null) result = facilotab.showMessage(titre, message, labelButtons, listFunctionClick, cancelable, supportWakeUpDevice);
        else result = GestionMessage.showAlertDialog(contextInterface, Math.min(getSizeText(), contextInterface.getResources().getInteger(R.integer.TEXT_SIZE_MSG_MAXIMUM)), titre, message, labelButtons, listFunctionClick, cancelable, null, supportWakeUpDevice);

        return result;
    }

	public void removeAllMessagesShown(boolean supportWakeUpDevice)
    {
        try
        {
            if (facilotab != null) facilotab.removeAllMessagesShown(supportWakeUpDevice);

	        // Full screen is turned back on after the messages are removed, even when there is no
	        // StructFacilotab.
	        FullScreenMainActivity.activeFullSrceen(true);

        }catch (Exception e)
        {
            GestionLog.logError("ManagerInterface.removeAllMessagesShown : " + e.getMessage());
        }
    }
	public OnEventKeyboard getOnEventKeyboard()
	{
		return onEventKeyboard;
	}

	public void setBackground(Drawable pDrawable)
	{
		managerViews.setBackground(pDrawable);
	}

	public int getWidthBackground()
	{
		return managerViews.getWidthBackground();
	}

	public int getHeightBackground()
	{
		return managerViews.getHeightBackground();
	}

    /**
     * Runs 500 ms later on the main looper; screens never shown are prepared first so they have
     * views to relabel. An exception stops the loop for the remaining screens.
     */
    public void sendInfoChangeLanguage()
    {
        try {
            timerChangeView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        for (Object currentObjView : listObjetsView.values()) {
                            InterfaceViews currentView = (InterfaceViews) currentObjView;
                            if (!currentView.hasInteractionLoaded())
                                currentView.prepareInteraction();
                            currentView.onChangeLanguage();
                        }
                    } catch (Exception e) {
                        GestionLog.logError("sendInfoChangeLanguage.run : " + e.getMessage());
                    }
                }
            }, 500);
        } catch (Exception e) {
            GestionLog.logError("sendInfoChangeLanguage : " + e.getMessage());
        }
    }

	/**
	 * Posted without delay but still deferred to the next main-loop pass; unlike the language
	 * broadcast it does not prepare screens that were never shown.
	 */
	public void sendInfoChangeInterfaceParams()
	{
		try
		{
            timerChangeView.post(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        for(Object currentObjView : listObjetsView.values())
                        {
                            InterfaceViews currentView = (InterfaceViews)currentObjView;
                            currentView.onChangeInterfaceParams();
                        }

                    }catch (Exception e)
                    {
                        GestionLog.logError("sendInfoChangeInterfaceParams.run : " + e.getMessage());
                    }
                }
            });

        }catch (Exception e)
		{
			GestionLog.logError("sendInfoChangeInterfaceParams : " + e.getMessage());
		}
	}

	/**
	 * Without a StructFacilotab the partner is read from XML on every call; null is returned when
	 * reading fails or throws.
	 */
	public StructPartner getPartner()
	{
		StructPartner result = null;

		try
		{
			if (facilotab != null) result = facilotab.getPartner();
			else
			{
				GestionXmlPartner gestionXml = new GestionXmlPartner(contextInterface);
				StructPartner infoPartenaire = new StructPartner();
				if (gestionXml.getPartner(infoPartenaire, null)) result = infoPartenaire;
			}
		}catch (Exception e)
		{
			GestionLog.logError("ManagerInterface.getPartner : " + e.getMessage());
		}
		return result;
	}

    /**
     * Description mode needs both accessibility and touch exploration on; the return value says
     * whether the flag changed, not its new value.
     */
    public boolean updateInfoNeedDescription()
    {
        boolean varChange = false;

        try
        {
            AccessibilityManager am = ((AccessibilityManager)contextInterface.getSystemService(Context.ACCESSIBILITY_SERVICE));
            boolean needDescription = am.isEnabled() && am.isTouchExplorationEnabled();
            if (needDescriptionView != needDescription)
            {
                needDescriptionView = needDescription;
                varChange = true;
            }
        }catch (Exception e)
        {
            GestionLog.logError("ManagerInterface.updateInfoNeedDescription : " + e.getMessage());
        }

        return varChange;
    }

	/**
	 * These getters read the current account's personal settings and return the default only when
	 * there is no StructFacilotab; a StructFacilotab with no current account throws.
	 */
	public boolean isActiveReadHelp()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().isActiveReadHelp() : false;
	}

	public boolean isActiveSrcollbar()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().isActiveScrollBar() : false;
	}

	public boolean isShowPrint()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().isShowPrint() : false;
	}
	public boolean isHideFastScrollbar()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().isHideFastScrollbar() : false;
	}

	public boolean isBlockMovePage()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().isBlockMoveInternet() : false;
	}

	public int getModeEditFavWeb()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().getModeActionFavorisWeb().toInt() : 0;
	}

	public boolean isRightScrollbarVert()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().isRightVertScrollbar() : false;
	}

	public int getZoomInternet()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().getZoomInternet() : 0;
	}

	public int getTypeFond()
	{
		return facilotab != null ? facilotab.getAccountCurrent().getParams().getParamsPerso().getTypeFondEcran() : 0;
	}

	/**
	 * The built-in browser is in use when the configured web package is this app itself or the
	 * companion web package.
	 */
	public boolean isWebInterne()
	{
		return (getAccountCurrent().getParams().getParamsPerso().getPackageWeb().equals(contextInterface.getPackageName()) || getAccountCurrent().getParams().getParamsPerso().getPackageWeb().equals("com.bratator.facilotabweb"));
	}

	public boolean isFromPdfView()
	{
		return isFromPdfView;
	}

	public void setFromPdfView(boolean fromPdfView)
	{
		isFromPdfView = fromPdfView;
	}

	public void setOnInfosKeyboard(OnInfosKeyboard pOnEventsKeyboard)
    {
        onEventsKeyboard = pOnEventsKeyboard;
    }

    /**
     * Re-attaches this instance's keyboard listener whatever the argument; it needs the
     * keyboard-enabled constructor.
     */
    public void activeEventKeyboard(boolean active)
	{
		keyboardUtil.setOnKeyboardEvent(onEventKeyboard);
	}

	public void deactiveEventKeyboard()
	{
		keyboardUtil.setOnKeyboardEvent(null);
	}

	/**
	 * A ringtone counts as the default only when both its play URI and its duration match the
	 * account's defaults.
	 */
	public boolean isDefaultRingtonePlay(StructRingtone pRingtone, long durationRingtone)
	{
		StructRingtone defaultRington = getAccountCurrent().getParams().getParamsPerso().getDefaultRington(contextInterface);
		long durationDefaultRingtone= getAccountCurrent().getParams().getParamsPerso().getDurationRingtone();
		return defaultRington != null && pRingtone.getUriForPlay().equals(defaultRington.getUriForPlay()) && durationRingtone == durationDefaultRingtone;
	}
	public StructRingtone getDefaultRington()
	{
		return getAccountCurrent().getParams().getParamsPerso().getDefaultRington(contextInterface);
	}

	/**
	 * Loads lazily into a static shared by all instances; once set it is not reloaded by this
	 * getter, only by an explicit loadDefaultRington.
	 */
	public static StructRingtone getDefaultRington(Context context)
	{
		if (ringtoneDefault == null) loadDefaultRington(context);

		return ringtoneDefault;
	}

	private static StructRingtone ringtoneDefault;

	/**
	 * ringtone.txt in the agenda folder is pipe-separated; the second field is the ringtone
	 * reference. A missing file, fewer than two fields or an empty second field fall back to the
	 * system default ringtone.
	 */
	public static void loadDefaultRington(Context context)
    {
        File fileInfo = ManageDisk.getFile(context, FILE_INFOS_RINGTONE, ManagerInterface.FOLDER_AGENDA, ManageDisk.TFolder.tfDefault);
        if (fileInfo.exists())
        {
            String[] datasRington = FileHelper.getDatasFile(fileInfo, context).split(Pattern.quote("|"));
            if (datasRington.length >= 2 && datasRington[1].length() > 0) ringtoneDefault = new StructRingtone(datasRington[1], context);
            else ringtoneDefault = ManagerRingtone.getDefaultRingtone(context);

        } else ringtoneDefault = ManagerRingtone.getDefaultRingtone(context);
    }

	public int getVolumeRington()
	{
		return getAccountCurrent().getParams().getParamsPerso().getVolumeRingtone();
	}

	/**
	 * The third field is the volume; with fewer fields half the maximum ring volume is used, for
	 * example 7 when the maximum is 15. A missing file leaves the value unchanged, so it stays -1
	 * and the file is read again on the next call; a non-numeric field throws.
	 */
	public static void loadVolumeRington(Context context)
	{
		File fileInfo = ManageDisk.getFile(context, FILE_INFOS_RINGTONE, ManagerInterface.FOLDER_AGENDA, ManageDisk.TFolder.tfDefault);
		if (fileInfo.exists())
		{
			String[] datasRington = FileHelper.getDatasFile(fileInfo, context).split(Pattern.quote("|"));
			if (datasRington.length >= 3) volumeRingtone = Integer.valueOf(datasRington[2]);
			else volumeRingtone = ManagerSystem.getMaxVolume(context, AudioManager.STREAM_RING) / 2;
		}
	}

	public static int getVolumeRington(Context context)
    {
		if (volumeRingtone == -1) loadVolumeRington(context);

		return volumeRingtone;
    }

    public long getDefaultRingtonDuration()
    {
        return getAccountCurrent().getParams().getParamsPerso().getDurationRingtone();
    }

	public ControlInAppBilling getControlInAppBilling()
	{
		return facilotab != null ? facilotab.getControlInAppBilling() : null;
	}

	public ManagerNotification getManagerNotification()
	{
		return facilotab != null ? facilotab.getManagerNotification() : null;
	}

	/**
	 * A visitor needs a partner in visitor mode and a temporary mailbox as the current account.
	 */
	public boolean isVisitor()
	{
		StructPartner partner = facilotab != null ? facilotab.getPartner() : null;
		return partner != null && partner.isModeVisitor() && getAccountCurrent().isMailTemp();
	}

    public interface OnInfosKeyboard
    {
        void onChangeState(boolean keyboardShow);
    }

    /**
     * Bridges KeyboardUtil callbacks into setKeyboardShow; hiding reports a height of 0 and then
     * puts the activity back into full screen.
     */
    public class OnEventKeyboard implements KeyboardUtil.OnKeyboardEvent
	{
		@Override
		public void onKeyboardShown(int keyboardHeight)
		{
			setKeyboardShow(true, keyboardHeight);
		}

		@Override
		public void onKeyboardHidden()
		{
			setKeyboardShow(false, 0);

			FullScreenMainActivity.activeFullSrceen();

		}
	}

	/**
	 * Releases one key of the click lock when its delay ends; a key already unlocked by
	 * setCanClick(true) is left as it is.
	 */
	private class RCanClick implements Runnable
	{
		String key;

		public RCanClick(String key)
		{
			this.key = key;
		}

		@Override
		public void run()
		{
			if (listKeysCanChange.contains(key)) listKeysCanChange.remove(key);
		}
	}

	/**
	 * Reacts to any reported change on the home-button file by deleting it, whatever the flag
	 * passed in.
	 */
	private class EventInfoShowBtnHome implements FileObserverCustom.OnEventFile
	{

		@Override
		public void onEventFileChange(boolean is)
		{
			File fileBtnHome = ManageDisk.getFile(contextInterface, FILE_BTN_HOME, null, ManageDisk.TFolder.tfDefault);
			if (fileBtnHome.exists()) fileBtnHome.delete();
		}
	}
}
