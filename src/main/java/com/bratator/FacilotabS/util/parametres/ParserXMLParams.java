/*
 * Persists one account's personal and slideshow settings, plus the app-wide settings, as small XML
 * files, and reads them back into a StructParamsGlobal. Each save builds a DOM tree under a
 * "parametres" root, writes it as UTF-8 to a file with the tmp_ prefix, then renames that file to
 * the real name. Each load parses the file if it exists, looks for exactly one section element,
 * and passes each known child tag to the matching setter through the string, int, long or boolean
 * converters. After the personal section is read, its child count decides which newer settings
 * receive defaults, and that step sets the needSave flag that callers can query afterwards.
 */
package com.bratator.FacilotabS.util.parametres;

import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionTheme;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The only instance state is needSave, so a caller must ask the same instance it loaded through
 * whether an older personal section was upgraded.
 */
@SuppressWarnings("WeakerAccess")
public class ParserXMLParams {

	/**
	 * Per-account file name; saveParamsAccount and loadParamsAccount place it inside the account
	 * directory they are given, and TMP_PREFIX is put in front of it for the scratch file written
	 * before the rename.
	 */
	public static final String FILE_NAME_PARAMS = "params.xml";
	/**
	 * Prefix of the scratch file each save writes first; a leftover file with this prefix from a
	 * failed rename is deleted at the start of the next save of the same kind.
	 */
	public static final String TMP_PREFIX = "tmp_";

	// tag du fichier xml
	private static final String PARAMS = "parametres";
	/**
	 * Section tags under the "parametres" root: the per-account file holds paramsPerso then
	 * paramsDiapo, while the global file holds only paramsGlobals.
	 */
	private static final String PARAMS_PERSO = "paramsPerso";
	private static final String PARAMS_DIAPO = "paramsDiapo";
	private static final String PARAMS_GLOBALS = "paramsGlobals";

	/**
	 * Tag names of the personal settings; controlNeedUpdatePerso depends on the order they are
	 * written in addAllParamsPerso, not on the order they are declared here.
	 */
	private static final String FIRST_NAME = "firstName";
	private static final String LAST_NAME = "lastName";
	private static final String DATE_B = "dateB";
	private static final String PASSWORD = "password";
	private static final String NB_ITEM_MAIL = "nbItemMail";
	private static final String LEVEL = "level";
	private static final String PREVIOUS_ACTIVE_TIME_HW = "previousActiveTimeHW";

	/**
	 * Flags under these tags are stored as "1" or "0" text, while the others in this group hold
	 * ints, strings or enum codes produced by toInt.
	 */
	private static final String SHOW_MAIL_ACCUEIL = "showMailAccueil";
	private static final String PERMIT_ADD_DEST = "permitAddDest";
	private static final String SHOW_NAVIG_BAR = "showNavigBar";
	private static final String SHOW_HOUR_WAITING = "showHourWaiting";
	private static final String SHOW_MSG_OVERVIEW = "showMsgOverView";
	private static final String SHOW_SUBJECT_MAIL = "showSubjectMail";
	private static final String SEND_MSG_READ = "sendMsgRead";
	private static final String SHOW_ONLY_CONTACT = "showOnlyContact";
	private static final String SHOW_LINK_URL = "showLinkUrl";
	private static final String SHOW_BTN_APP = "showBtnApp";
	private static final String SHOW_EPHEMERIS = "showEphemeris";
	private static final String SHOW_ONLY_FAV = "showOnlyFav";
	private static final String AUTO_SYNCHRO = "autoSynchro";
	private static final String SHOW_PRINT = "showPrint";
	private static final String IS_HIGH_CONTRAST = "isHighContrast";
	private static final String ACTIVE_SCROLL_BAR = "activeScrollBar";
	private static final String NEED_BLOCK_TOUCH = "needBlockTouch";
	private static final String BLOCK_MOVE_INTERNET = "blockMoveInternet";
	private static final String ACTIVE_READ_HELP = "activeReadHelp";
	private static final String PERMIT_EDIT_WEB = "permitEditWeb";
	private static final String ACTIVE_HOME_ACCES = "activeHomeAccess";
	private static final String SHOW_POWER_OFF = "showPowerOff";
	private static final String TYPE_WALLPAPER = "typeFondEcran";
	private static final String TIME_INACTIVITY = "timeInactivity";
	private static final String ACTIVE_SYSTEM_WALLPAPER = "activeSystemWallpaper";
	private static final String SHOW_CONFIRM_PICTURE = "showConfirmationPicture";
	private static final String SHOW_FIRST_UNSEEN = "showFirstUnseen";
	private static final String SHOW_RESUME_NOTIFICATION = "showResumeNotification";
	private static final String SHOW_SYSTEM_NOTIFICATION = "showSystemNotification";
	private static final String LIST_PACKAGE_IMPORTANT = "listPackagesImportant";
	private static final String TYPE_PLAY_RINGTONE = "tPlayRingtone";
	private static final String LIST_CTC_ACTIONS_DEFAULT = "listCtcActionDefault";

	private static final String ACCESS_WRITE_MESSAGE = "accessWriteMessage";
	private static final String ACCESS_RECORD_MESSAGE = "accessRecordMessage";
	private static final String ACCESS_TRANSLATE_WEP_PAGE = "accessTranslateWebPage";


	private static final String KEYBOARD_PREFS = "keyboardPrefs";
	private static final String KEYBOARD_COMPLEXE = "keyboardComplexe";
	private static final String WEATHER_CODE_COUNTRY = "weatherCodeCountry";
	private static final String WEATHER_PLACE = "weatherPlace";
	private static final String SEND_BATTERY_LOW = "sendBatteryLow";
	private static final String ACTIVE_WEATHER_LOCAL = "activeWeatherLocal";
	private static final String ADD_PREVIOUS_MSG = "addPreviousMsg";
	private static final String HIDE_FAST_SCROLLBAR = "hideFastScrollbar";
	private static final String RIGHT_VERT_SCROLLBAR = "rightVertScrollbar";
	private static final String SHOW_ONLY_PICTURE = "showOnlyPicture";
	private static final String MODE_ACTION_FAVORIS_WEB = "modeActionFavorisWeb";
	private static final String THEME_APP = "themeApp";
	private static final String FONT = "font";

	private static final String IS_SHORT_TIME_SELECTED = "isShortTimeSelect";

	/**
	 * These three tags are the only children of the paramsGlobals section in params_globals.xml.
	 */
	private static final String MULTI_ACCOUNT = "multiAccount";
	private static final String PASSWORD_CONTROL_HOME = "passwordControlHome";
	private static final String ROTATION_F = "rotationF";

	/**
	 * TIME_BEGIN and NB_PICTURE_SHOW belong to the paramsDiapo section, with
	 * IS_SHORT_TIME_SELECTED, SHOW_DIAPO_WAITING, SHORT_TIME and LONG_TIME; ACTIVE_TIME_HW and
	 * VOLUME_RINGTONE, declared next to them, are written in paramsPerso.
	 */
	private static final String TIME_BEGIN = "timeBegin";
	private static final String NB_PICTURE_SHOW = "nbPictureShow";
	private static final String SHOW_DIAPO_WAITING = "showDiapoWaiting";
	private static final String ACTIVE_TIME_HW = "activeTimeHW";
	private static final String VOLUME_RINGTONE = "volumeRingtone";

	private static final String RINGTONE = "ringtone";

	/**
	 * TIME_START_NOTIF, TIME_STOP_NOTIF, TEXT_SIZE, PACKAGE_WEB, NB_ICON_FAV_WEB, ZOOM_INTERNET
	 * and DURATION_RINGTONE are personal settings, while SHORT_TIME and LONG_TIME are slideshow
	 * settings.
	 */
	private static final String TIME_START_NOTIF = "timeStartNotif";
	private static final String TIME_STOP_NOTIF = "timeStopNotif";
	private static final String TEXT_SIZE = "textSize";
	private static final String PACKAGE_WEB = "packageWeb";
	private static final String SHORT_TIME = "shortTime";
	private static final String LONG_TIME = "longTime";
	private static final String NB_ICON_FAV_WEB = "nbIconFavWeb";
	private static final String ZOOM_INTERNET = "zoomInternet";
	private static final String DURATION_RINGTONE = "durationRingtone";

	/**
	 * Output property name and value passed to each Transformer, so both kinds of file are
	 * serialized in UTF-8.
	 */
	private static final String ENCODE = "encoding";
	private static final String FORMAT_ENCODE = "UTF-8";

	/**
	 * Global file name; it is placed in the root directory given to saveParamsGlobals and
	 * loadParamsGlobals, not in an account directory.
	 */
	private static final String FILE_NAME_PARAMS_GLOBAL = "params_globals.xml";

	/**
	 * Becomes true only inside controlNeedUpdatePerso, when a personal section with 51 to 64 child
	 * nodes is upgraded; nothing in this class sets it back, so it stays true for later loads on
	 * the same instance.
	 */
	private boolean needSave = false;

	// vérifie si le fichier xml est valide
	public static boolean isValidXml(String fileName) {
		// Reports true only when the file exists and parses as well-formed XML; the tags inside
		// are not checked. A missing file returns false without logging, while a parse or I/O
		// failure is logged and also returns false.
		boolean result = false;

		try {
			File file = new File(fileName);
			if (file.exists()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(file);
				Element root = document.getDocumentElement();
				result = true;
			}
		} catch (Exception e) {
			GestionLog.logError("ParserXMLParams.isValidXml : " + e.getMessage());
		}

		return result;
	}

	/**
	 * Writes one account's personal and slideshow sections; returns true only if the transform
	 * finished and the rename to params.xml succeeded, and any exception is logged and yields
	 * false.
	 */
	public boolean saveParamsAccount(StructParamsGlobal params, String dirAccount) {
		boolean result = false;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			// Because the tree goes to tmp_params.xml first, the existing params.xml is replaced
			// only after serialization has finished, so a failure during the transform leaves the
			// previous settings file in place.
			File fileXML = new File(dirAccount, TMP_PREFIX + FILE_NAME_PARAMS);
			// A stale scratch file from an earlier failed save is removed so the new one starts
			// empty; the boolean results of delete and createNewFile are not used, and a file that
			// cannot be written shows up as an exception from transform.
			if (fileXML.exists()) {
				fileXML.delete();
			}
			fileXML.createNewFile();

			Document document = builder.newDocument();
			// Both files use the same "parametres" root, which the loaders never check; they
			// search for their section tag anywhere beneath it.
			Element eltRoot = document.createElement(PARAMS);
			document.appendChild(eltRoot);

			Element eltParamsPerso = document.createElement(PARAMS_PERSO);
			addAllParamsPerso(document, eltParamsPerso, params);
			eltRoot.appendChild(eltParamsPerso);

			// The slideshow section is appended after the personal one, but loadParamsAccount
			// finds each section by tag name, so their order in the file does not affect reading.
			Element eltParamsStations = document.createElement(PARAMS_DIAPO);
			addAllParamsDiapo(document, eltParamsStations, params);
			eltRoot.appendChild(eltParamsStations);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// No indent property is set, so no whitespace text is written between elements; this
			// keeps the child-node count of paramsPerso equal to its element count, which is the
			// number controlNeedUpdatePerso checks.
			transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
			DOMSource source = new DOMSource(document);
			StreamResult resultXML = new StreamResult(fileXML);

			transformer.transform(source, resultXML);
			File newFile = new File(dirAccount, FILE_NAME_PARAMS);
			// The result is whatever File.renameTo reports: if the transform succeeded but the
			// rename failed, false is returned and the tmp_ file remains until the next save
			// deletes it.
			result = fileXML.renameTo(newFile);

		} catch (Exception e) {
			GestionLog.logError("ParserXMLParams.saveParamsAccount : " + e.getMessage());
		}
		return result;
	}

	/**
	 * Same write-then-rename sequence as saveParamsAccount, but the document holds only the
	 * paramsGlobals section and goes into the given root directory as params_globals.xml, with
	 * tmp_params_globals.xml as the scratch file.
	 */
	public boolean saveParamsGlobals(StructParamsGlobal params, String root) {
		boolean result = false;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			File fileXML = new File(root, TMP_PREFIX + FILE_NAME_PARAMS_GLOBAL);
			if (fileXML.exists()) {
				fileXML.delete();
			}
			fileXML.createNewFile();

			Document document = builder.newDocument();
			Element eltRoot = document.createElement(PARAMS);
			document.appendChild(eltRoot);

			Element eltParams = document.createElement(PARAMS_GLOBALS);
			addAllParamsGlobals(document, eltParams, params);
			eltRoot.appendChild(eltParams);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
			DOMSource source = new DOMSource(document);
			StreamResult resultXML = new StreamResult(fileXML);
			transformer.transform(source, resultXML);

			File newFile = new File(root, FILE_NAME_PARAMS_GLOBAL);
			result = fileXML.renameTo(newFile);
		} catch (Exception e) {
			GestionLog.logError("ParserXMLParams.saveParamsGlobals : " + e.getMessage());
		}
		return result;
	}

	/**
	 * Fills params from the account's params.xml; a missing file leaves params untouched and
	 * returns false without logging, while a parse failure is logged and returns false.
	 */
	public boolean loadParamsAccount(StructParamsGlobal params, String dirAccount) {
		boolean result = false;
		try {
			File fileXML = new File(dirAccount, FILE_NAME_PARAMS);
			if (fileXML.exists()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(fileXML);
				Element root = document.getDocumentElement();
				// Personal settings are read before slideshow settings; the personal loader may
				// apply defaults and set needSave, so callers should check isNeedSave after this
				// returns.
				loadAllParamsPerso(root, params);
				loadAllParamsDiapo(root, params);
				// True means the file parsed, not that both sections were found: a file lacking
				// paramsPerso or paramsDiapo still returns true, and those settings keep their
				// previous values.
				result = true;
			}
		} catch (Exception e) {
			GestionLog.logError("ParserXMLParams.loadParamsAccount : " + e.getMessage());
		}

		return result;
	}

	/**
	 * Reads params_globals.xml from the given root into the global fields of params; returns true
	 * once the file exists and parses, and false for a missing file or for any exception, which is
	 * logged.
	 */
	public boolean loadParamsGlobals(StructParamsGlobal params, String root) {
		boolean result = false;
		try {
			File fileXML = new File(root, FILE_NAME_PARAMS_GLOBAL);
			if (fileXML.exists()) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(fileXML);
				Element eltRoot = document.getDocumentElement();
				loadAllParamsGlobals(eltRoot, params);
				result = true;
			}
		} catch (Exception e) {
			GestionLog.logError("ParserXMLParams.loadParamsAccount : " + e.getMessage());
		}

		return result;
	}

	/**
	 * Base writer that every overload ends in: it appends a child element named name with data as
	 * its text; under the DOM rules for setTextContent, a null string leaves the element empty,
	 * and it reads back as "".
	 */
	private void addDataParam(Document document, Element root, String name, String data) {
		Element eltData = document.createElement(name);
		eltData.setTextContent(data);
		root.appendChild(eltData);
	}

	/**
	 * Ints and longs are stored in decimal through String.valueOf, for example 42 becomes "42" and
	 * -1 becomes "-1"; enum settings reach this overload through their toInt code.
	 */
	private void addDataParam(Document document, Element root, String name, int data) {
		addDataParam(document, root, name, String.valueOf(data));
	}

	private void addDataParam(Document document, Element root, String name, long data) {
		addDataParam(document, root, name, String.valueOf(data));
	}

	/**
	 * Booleans are stored as "1" for true and "0" for false; getBooleanParam treats only "1" as
	 * true, so any other text, including "true", reads back as false.
	 */
	private void addDataParam(Document document, Element root, String name, boolean data) {
		String str = "0";
		if (data) {
			str = "1";
		}
		addDataParam(document, root, name, str);
	}

	/**
	 * Turns missing text content into the empty string so string setters never receive null from
	 * the loaders.
	 */
	private String getStringParam(String data) {
		return (data == null) ? "" : data;
	}

	/**
	 * Returns -1 when the text is null or GestionString.tryStrToInt rejects it; otherwise
	 * Integer.valueOf parses it. A stored -1 and an unreadable value therefore look the same to
	 * the setter that receives the result.
	 */
	private int getIntParam(String data) {
		data = (data == null) ? "" : data;
		int val = -1;
		if (GestionString.tryStrToInt(data)) {
			val = Integer.valueOf(data);
		}
		return val;
	}

	/**
	 * Same rule as getIntParam for long values, with -1 as the fallback; in this class it is used
	 * only for the ringtone duration.
	 */
	private long getLongParam(String data) {
		data = (data == null) ? "" : data;
		long val = -1;
		if (GestionString.tryStrToLong(data)) {
			val = Long.valueOf(data);
		}
		return val;
	}

	/**
	 * Null, blank and any text other than exactly "1" all give false, so a missing or damaged flag
	 * loads as off.
	 */
	private boolean getBooleanParam(String data) {
		data = (data == null) ? "" : data;
		return data.equals("1");
	}

	/**
	 * Writes the personal settings as one flat list of 65 child elements. controlNeedUpdatePerso
	 * works out which trailing settings an older file lacks from how many children it holds, so a
	 * setting added here stays compatible only if it goes at the end and has a matching case
	 * there.
	 */
	private void addAllParamsPerso(Document document, Element eltPerso, StructParamsGlobal params) {
		StructParamsGlobal.StructParamsPerso perso = params.getParamsPerso();

		addDataParam(document, eltPerso, FIRST_NAME, perso.getFirstName());
		addDataParam(document, eltPerso, LAST_NAME, perso.getLastName());
		addDataParam(document, eltPerso, DATE_B, perso.getDateB());
		addDataParam(document, eltPerso, PASSWORD, perso.getPassword());

		addDataParam(document, eltPerso, TIME_START_NOTIF, perso.getTimeStartNotif());
		addDataParam(document, eltPerso, TIME_STOP_NOTIF, perso.getTimeStopNotif());
		addDataParam(document, eltPerso, TEXT_SIZE, perso.getTextSize());

		addDataParam(document, eltPerso, NB_ITEM_MAIL, perso.getNbItemMail());

		addDataParam(document, eltPerso, TYPE_WALLPAPER, perso.getTypeFondEcran());

		addDataParam(document, eltPerso, TIME_INACTIVITY, perso.getTimeInactivity());
		addDataParam(document, eltPerso, LEVEL, perso.getLevel());

		addDataParam(document, eltPerso, SHOW_MAIL_ACCUEIL, perso.isShowMailAccueil());
		addDataParam(document, eltPerso, PERMIT_ADD_DEST, perso.isPermitAddDest());
		addDataParam(document, eltPerso, SHOW_NAVIG_BAR, perso.isShowNavigBar());
		addDataParam(document, eltPerso, SEND_MSG_READ, perso.isSendMsgRead());
		addDataParam(document, eltPerso, SHOW_ONLY_CONTACT, perso.isShowOnlyContact());
		addDataParam(document, eltPerso, SHOW_LINK_URL, perso.isShowLinkUrl());
		addDataParam(document, eltPerso, SHOW_BTN_APP, perso.isShowBtnApp());
		addDataParam(document, eltPerso, SHOW_HOUR_WAITING, perso.isShowHourWaiting());
		// Enum-like settings are stored as their toInt code and rebuilt on load by the matching
		// lookup that takes an int, so changing those codes changes how existing files are read.
		addDataParam(document, eltPerso, ACTIVE_TIME_HW, perso.getActiveTimeHW().toInt());
		addDataParam(document, eltPerso, PREVIOUS_ACTIVE_TIME_HW, perso.getPreviousActiveTimeHW().toInt());

		addDataParam(document, eltPerso, SHOW_MSG_OVERVIEW, perso.isShowMsgOverView());
		addDataParam(document, eltPerso, KEYBOARD_PREFS, perso.getKeyboardPrefs().toInt());
		addDataParam(document, eltPerso, KEYBOARD_COMPLEXE, perso.getKeyboardComplexe().toInt());
		addDataParam(document, eltPerso, SHOW_SUBJECT_MAIL, perso.isShowSublectMail());
		addDataParam(document, eltPerso, ACTIVE_WEATHER_LOCAL, perso.isActiveWeatherLocal());
		addDataParam(document, eltPerso, SEND_BATTERY_LOW, perso.isSendBatteryLow());
		addDataParam(document, eltPerso, WEATHER_PLACE, perso.getWeatherPlace());
		addDataParam(document, eltPerso, WEATHER_CODE_COUNTRY, perso.getWeatherCodeCountry());

		addDataParam(document, eltPerso, ZOOM_INTERNET, perso.getZoomInternet());
		addDataParam(document, eltPerso, SHOW_ONLY_FAV, perso.isShowOnlyFav());

		addDataParam(document, eltPerso, PACKAGE_WEB, perso.getPackageWeb());
		addDataParam(document, eltPerso, SHOW_ONLY_PICTURE, perso.isShowOnlyPictures());

		addDataParam(document, eltPerso, IS_HIGH_CONTRAST, perso.isHighContrast());
		addDataParam(document, eltPerso, ACTIVE_SCROLL_BAR, perso.isActiveScrollBar());
		addDataParam(document, eltPerso, ACTIVE_HOME_ACCES, perso.isActiveHomeAccess());
		addDataParam(document, eltPerso, SHOW_POWER_OFF, perso.isShowPowerOff());
		addDataParam(document, eltPerso, ACTIVE_READ_HELP, perso.isActiveReadHelp());

		addDataParam(document, eltPerso, SHOW_EPHEMERIS, perso.isShowEphemeris());
		addDataParam(document, eltPerso, PERMIT_EDIT_WEB, perso.isPermitEditWeb());
		addDataParam(document, eltPerso, ADD_PREVIOUS_MSG, perso.isAddPreviousMsg());


		addDataParam(document, eltPerso, HIDE_FAST_SCROLLBAR, perso.isHideFastScrollbar());
		addDataParam(document, eltPerso, RIGHT_VERT_SCROLLBAR, perso.isRightVertScrollbar());

		addDataParam(document, eltPerso, RINGTONE, perso.getRingtone());
		addDataParam(document, eltPerso, DURATION_RINGTONE, perso.getDurationRingtone());
		addDataParam(document, eltPerso, VOLUME_RINGTONE, perso.getVolumeRingtone());
		addDataParam(document, eltPerso, AUTO_SYNCHRO, perso.isAutoSynchro());

		addDataParam(document, eltPerso, SHOW_PRINT, perso.isShowPrint());

		addDataParam(document, eltPerso, NEED_BLOCK_TOUCH, perso.isNeedBlockTouch());
		addDataParam(document, eltPerso, BLOCK_MOVE_INTERNET, perso.isBlockMoveInternet());
		addDataParam(document, eltPerso, NB_ICON_FAV_WEB, perso.getNbIconFavWeb());
		addDataParam(document, eltPerso, MODE_ACTION_FAVORIS_WEB, perso.getModeActionFavorisWeb().toInt());

		addDataParam(document, eltPerso, THEME_APP, perso.gettThemeApp().toInt());
		addDataParam(document, eltPerso, FONT, perso.getPolice().toInt());

		addDataParam(document, eltPerso, SHOW_CONFIRM_PICTURE, perso.isShowConfirmationPicture());
		addDataParam(document, eltPerso, ACTIVE_SYSTEM_WALLPAPER, perso.isActiveSystemWallpaper());
		addDataParam(document, eltPerso, SHOW_FIRST_UNSEEN, perso.isShowFirstUnseen());
		addDataParam(document, eltPerso, SHOW_RESUME_NOTIFICATION, perso.isShowResumeNotification());
		addDataParam(document, eltPerso, SHOW_SYSTEM_NOTIFICATION, perso.isShowSystemNotification());
		addDataParam(document, eltPerso, LIST_PACKAGE_IMPORTANT, perso.getPackageNameNotificationImportant());
		addDataParam(document, eltPerso, TYPE_PLAY_RINGTONE, perso.gettPlayRingtone().toInt());
		addDataParam(document, eltPerso, LIST_CTC_ACTIONS_DEFAULT, perso.getDataCtcActionDefault());

		addDataParam(document, eltPerso, ACCESS_WRITE_MESSAGE, perso.isAccessWriteMessage());
		addDataParam(document, eltPerso, ACCESS_RECORD_MESSAGE, perso.isAccessRecordMessage());
		addDataParam(document, eltPerso, ACCESS_TRANSLATE_WEP_PAGE, perso.isAccessTranslateWebPage());
	}

	/**
	 * Writes the six slideshow settings from getParamsDiapo into the paramsDiapo section;
	 * loadAllParamsDiapo reads the same six tags back.
	 */
	private void addAllParamsDiapo(Document document, Element eltDiapo, StructParamsGlobal params) {
		StructParamsGlobal.StructParametresDiapo stations = params.getParamsDiapo();

		addDataParam(document, eltDiapo, IS_SHORT_TIME_SELECTED, stations.isShortTimeSelect());

		addDataParam(document, eltDiapo, SHORT_TIME, stations.getShortTime());
		addDataParam(document, eltDiapo, LONG_TIME, stations.getLongTime());
		addDataParam(document, eltDiapo, NB_PICTURE_SHOW, stations.getNbPictureShow());
		addDataParam(document, eltDiapo, TIME_BEGIN, stations.getTimeBegin());
		addDataParam(document, eltDiapo, SHOW_DIAPO_WAITING, stations.isShowDiapoWaiting());
	}

	/**
	 * The global section holds the multi-account flag, the home-control password string and the
	 * rotation as its toInt code.
	 */
	private void addAllParamsGlobals(Document document, Element eltParams, StructParamsGlobal params) {

		addDataParam(document, eltParams, MULTI_ACCOUNT, params.isMultiAccount());
		addDataParam(document, eltParams, PASSWORD_CONTROL_HOME, params.getPasswordControlHome());
		addDataParam(document, eltParams, ROTATION_F, params.getRotationF().toInt());

	}

	/**
	 * getElementsByTagName searches every depth under the root, and the section is used only when
	 * exactly one paramsPerso element exists; with none or with several, the personal settings
	 * stay unchanged and no defaults are applied.
	 */
	private void loadAllParamsPerso(Element root, StructParamsGlobal params) {
		NodeList nl = root.getElementsByTagName(PARAMS_PERSO);
		final int personnelLevel1 = 1;
		if (nl.getLength() == personnelLevel1) {
			Node nodePerso = nl.item(0);
			// getChildNodes returns every child node, including any text or comment nodes; those
			// go to the default branch of the switch but are still counted by list.getLength.
			NodeList list = nodePerso.getChildNodes();
			StructParamsGlobal.StructParamsPerso perso = params.getParamsPerso();
			for (int i = 0; i < list.getLength(); i++) {
				Node tmp = list.item(i);
				// Each recognized tag is converted by the helper that matches its stored type and
				// passed to a setter; unlisted tags are ignored, and settings with no tag in the
				// file keep their previous value unless controlNeedUpdatePerso resets them.
				switch (tmp.getNodeName()) {
					case FIRST_NAME:
						perso.setFirstName(getStringParam(tmp.getTextContent()));
						break;
					case LAST_NAME:
						perso.setLastName(getStringParam(tmp.getTextContent()));
						break;
					case DATE_B:
						perso.setDateB(getStringParam(tmp.getTextContent()));
						break;
					case PASSWORD:
						perso.setPassword(getStringParam(tmp.getTextContent()));
						break;

					case TIME_START_NOTIF:
						perso.setTimeStartNotif(getStringParam(tmp.getTextContent()));
						break;
					case TIME_STOP_NOTIF:
						perso.setTimeStopNotif(getStringParam(tmp.getTextContent()));
						break;
					case TEXT_SIZE:
						perso.setTextSize(getIntParam(tmp.getTextContent()));
						break;

					case NB_ITEM_MAIL:
						perso.setNbItemMail(getIntParam(tmp.getTextContent()));
						break;

					case TYPE_WALLPAPER:
						perso.setTypeFondEcran(getIntParam(tmp.getTextContent()));
						break;

					case TIME_INACTIVITY:
						perso.setTimeInactivity(getIntParam(tmp.getTextContent()));
						break;
					case LEVEL:
						perso.setLevel(getIntParam(tmp.getTextContent()));
						break;

					case SHOW_MAIL_ACCUEIL:
						perso.setShowMailAccueil(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_SUBJECT_MAIL:
						perso.setShowSublectMail(getBooleanParam(tmp.getTextContent()));
						break;
					case PERMIT_ADD_DEST:
						perso.setPermitAddDest(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_NAVIG_BAR:
						perso.setShowNavigBar(getBooleanParam(tmp.getTextContent()));
						break;
					case SEND_MSG_READ:
						perso.setSendMsgRead(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_ONLY_CONTACT:
						perso.setShowOnlyContact(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_LINK_URL:
						perso.setShowLinkUrl(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_BTN_APP:
						perso.setShowBtnApp(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_HOUR_WAITING:
						perso.setShowHourWaiting(getBooleanParam(tmp.getTextContent()));
						break;
					case ACTIVE_TIME_HW:
						// The stored int goes through TActiveWaiting.getActiveWaiting; an
						// unreadable value reaches that lookup as -1.
						perso.setActiveTimeHW(StructParamsGlobal.TActiveWaiting.getActiveWaiting(getIntParam(tmp.getTextContent())));
						break;
					case PREVIOUS_ACTIVE_TIME_HW:
						perso.setPreviousActiveTimeHW(StructParamsGlobal.TActiveWaiting.getActiveWaiting(getIntParam(tmp.getTextContent())));
						break;

					case KEYBOARD_PREFS:
						StructParamsGlobal.TKeyboardPrefs keyboardPrefs = StructParamsGlobal.TKeyboardPrefs.getKeyboardPrefs(getIntParam(tmp.getTextContent()));
						perso.setKeyboardPrefs(keyboardPrefs);
						break;
					case KEYBOARD_COMPLEXE:
						StructParamsGlobal.TKeyboardComplexe keyboardComplexe = StructParamsGlobal.TKeyboardComplexe.getKeyboardComplexe(getIntParam(tmp.getTextContent()));
						perso.setKeyboardComplexe(keyboardComplexe);
						break;
					case SHOW_MSG_OVERVIEW:
						perso.setShowMsgOverView(getBooleanParam(tmp.getTextContent()));
						break;
					case SEND_BATTERY_LOW:
						perso.setSendBatteryLow(getBooleanParam(tmp.getTextContent()));
						break;
					case ACTIVE_WEATHER_LOCAL:
						perso.setActiveWeatherLocal(getBooleanParam(tmp.getTextContent()));
						break;
					case WEATHER_PLACE:
						perso.setWeatherPlace(getStringParam(tmp.getTextContent()));
						break;
					case WEATHER_CODE_COUNTRY:
						perso.setWeatherCodeCountry(getStringParam(tmp.getTextContent()));
						break;
					case ZOOM_INTERNET:
						perso.setZoomInternet(getIntParam(tmp.getTextContent()));
						break;
					case SHOW_ONLY_FAV:
						perso.setShowOnlyFav(getBooleanParam(tmp.getTextContent()));
						break;
					case PACKAGE_WEB:
						perso.setPackageWeb(getStringParam(tmp.getTextContent()));
						break;
					case SHOW_ONLY_PICTURE:
						perso.setShowOnlyPictures(getBooleanParam(tmp.getTextContent()));
						break;
					case IS_HIGH_CONTRAST:
						perso.setHighContrast(getBooleanParam(tmp.getTextContent()));
						break;
					case ACTIVE_SCROLL_BAR:
						perso.setActiveScrollBar(getBooleanParam(tmp.getTextContent()));
						break;
					case ACTIVE_HOME_ACCES:
						perso.setActiveHomeAccess(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_POWER_OFF:
						perso.setShowPowerOff(getBooleanParam(tmp.getTextContent()));
						break;
					case ACTIVE_READ_HELP:
						perso.setActiveReadHelp(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_EPHEMERIS:
						perso.setShowEphemeris(getBooleanParam(tmp.getTextContent()));
						break;
					case PERMIT_EDIT_WEB:
						perso.setPermitEditWeb(getBooleanParam(tmp.getTextContent()));
						break;
					case ADD_PREVIOUS_MSG:
						perso.setAddPreviousMsg(getBooleanParam(tmp.getTextContent()));
						break;
					case HIDE_FAST_SCROLLBAR:
						perso.setHideFastScrollbar(getBooleanParam(tmp.getTextContent()));
						break;
					case RIGHT_VERT_SCROLLBAR:
						perso.setRightVertScrollbar(getBooleanParam(tmp.getTextContent()));
						break;
					case RINGTONE:
						perso.setRingtone(getStringParam(tmp.getTextContent()));
						break;
					case DURATION_RINGTONE:
						perso.setDurationRingtone(getLongParam(tmp.getTextContent()));
						break;
					case VOLUME_RINGTONE:
						perso.setVolumeRingtone(getIntParam(tmp.getTextContent()));
						break;
					case AUTO_SYNCHRO:
						perso.setAutoSynchro(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_PRINT:
						perso.setShowPrint(getBooleanParam(tmp.getTextContent()));
						break;
					case NEED_BLOCK_TOUCH:
						perso.setNeedBlockTouch(getBooleanParam(tmp.getTextContent()));
						break;
					case BLOCK_MOVE_INTERNET:
						perso.setBlockMoveInternet(getBooleanParam(tmp.getTextContent()));
						break;
					case NB_ICON_FAV_WEB:
						perso.setNbIconFavWeb(getIntParam(tmp.getTextContent()));
						break;
					case MODE_ACTION_FAVORIS_WEB:
						perso.setModeActionFavorisWeb(StructParamsGlobal.TModeActionFavorisWeb.getModeActionFavorisWeb(getIntParam(tmp.getTextContent())));
						break;
					case THEME_APP:
						perso.settThemeApp(GestionTheme.TTheme.getThemeFromInt(getIntParam(tmp.getTextContent())));
						break;
					case FONT:
						perso.setPolice(StructParamsGlobal.TPolice.getPoliceFromInt(getIntParam(tmp.getTextContent())));
						break;
					case SHOW_CONFIRM_PICTURE:
						perso.setShowConfirmationPicture(getBooleanParam(tmp.getTextContent()));
						break;
					case ACTIVE_SYSTEM_WALLPAPER:
						perso.setActiveSystemWallpaper(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_FIRST_UNSEEN:
						perso.setShowFirstUnseen(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_RESUME_NOTIFICATION:
						perso.setShowResumeNotification(getBooleanParam(tmp.getTextContent()));
						break;
					case SHOW_SYSTEM_NOTIFICATION:
						perso.setShowSystemNotification(getBooleanParam(tmp.getTextContent()));
						break;
					case LIST_PACKAGE_IMPORTANT:
						perso.setPackageNameNotificationImportant(getStringParam(tmp.getTextContent()));
						break;
					case TYPE_PLAY_RINGTONE:
						perso.settPlayRingtone(StructParamsGlobal.TModeActionFavorisWeb.getModeActionFavorisWeb(getIntParam(tmp.getTextContent())));
						break;
					case LIST_CTC_ACTIONS_DEFAULT:
						// The contact-action list is passed as the raw string to
						// loadDataCtcActionDefault, the counterpart of getDataCtcActionDefault
						// used on save, rather than to a plain setter.
						perso.loadDataCtcActionDefault(getStringParam(tmp.getTextContent()));
						break;
					case ACCESS_WRITE_MESSAGE:
						perso.setAccessWriteMessage(getBooleanParam(tmp.getTextContent()));
						break;
					case ACCESS_RECORD_MESSAGE:
						perso.setAccessRecordMessage(getBooleanParam(tmp.getTextContent()));
						break;
					case ACCESS_TRANSLATE_WEP_PAGE:
						perso.setAccessTranslateWebPage(getBooleanParam(tmp.getTextContent()));
						break;
					default:
						break;
				}
			}
			// The count passed here is the number of child nodes read, not the number of
			// recognized tags, and the defaults it triggers run after the loop, so they take
			// precedence over anything read for those settings.
			controlNeedUpdatePerso(perso, list.getLength());
		}
	}

	// en cas de mise à jour de l'application, vérifie si les nouveaux paramètres sont correctement initialisés
	private void controlNeedUpdatePerso(final StructParamsGlobal.StructParamsPerso perso, final int nbParams) {
		// The switch has no break statements, so entering at count n applies the default for every
		// setting from position n+1 through 65 in the order of addAllParamsPerso. For example, a
		// file with 51 children, ending at NB_ICON_FAV_WEB, gets all fourteen defaults, while one
		// with 64 children only gets ACCESS_TRANSLATE_WEP_PAGE set to false. A current file with
		// 65 children, or any count outside 51 to 64, matches no case and changes nothing.
		switch (nbParams) {
			// The default mode depends on a value already loaded: level 1 gives tmafNone, and any
			// other level gives tmafAddSupp.
			case 51:
				perso.setModeActionFavorisWeb(perso.getLevel() == 1 ? StructParamsGlobal.TModeActionFavorisWeb.tmafNone : StructParamsGlobal.TModeActionFavorisWeb.tmafAddSupp);
			case 52:
				// The default theme comes from the high-contrast flag read earlier from the same
				// file, so an older file keeps its contrast choice, now expressed as a theme.
				perso.settThemeApp(perso.isHighContrast() ? GestionTheme.TTheme.ttHighContrast : GestionTheme.TTheme.ttNormal);
			case 53:
				perso.setPolice(StructParamsGlobal.TPolice.tpDefault);
			case 54:
				perso.setShowConfirmationPicture(true);
			case 55:
				perso.setActiveSystemWallpaper(false);
			case 56:
				perso.setShowFirstUnseen(false);
			case 57:
				perso.setShowResumeNotification(false);
			case 58:
				perso.setShowSystemNotification(false);
			case 59:
				perso.setPackageNameNotificationImportant("");
			case 60:
				perso.settPlayRingtone(StructParamsGlobal.TModeActionFavorisWeb.tmafNone);
			case 61:
				// Default contact actions come from loadDefaultCtcAction on the struct, not from a
				// value given here.
				perso.loadDefaultCtcAction();
			case 62:
				perso.setAccessWriteMessage(true);
			case 63:
				perso.setAccessRecordMessage(false);
			case 64:
				perso.setAccessTranslateWebPage(false);
				// needSave is set only in this last branch, which every entry point from 51 to 64
				// reaches by falling through, so any upgraded section is reported through
				// isNeedSave.
				needSave = true;
		}
	}

	/**
	 * Applies the same single-section rule as the personal loader to paramsDiapo, skips unknown
	 * tags, and then passes the child count to controlNeedUpdateDiapo.
	 */
	private void loadAllParamsDiapo(Element root, StructParamsGlobal params) {
		NodeList nl = root.getElementsByTagName(PARAMS_DIAPO);
		final int diapoNumberLevel1 = 1;
		if (nl.getLength() == diapoNumberLevel1) {
			Node nodePerso = nl.item(0);
			NodeList list = nodePerso.getChildNodes();
			StructParamsGlobal.StructParametresDiapo diapo = params.getParamsDiapo();
			for (int i = 0; i < list.getLength(); i++) {
				Node tmp = list.item(i);
				switch (tmp.getNodeName()) {
					case IS_SHORT_TIME_SELECTED:
						diapo.setShortTimeSelect(getBooleanParam(tmp.getTextContent()));
						break;
					case SHORT_TIME:
						diapo.setShortTime(getIntParam(tmp.getTextContent()));
						break;
					case LONG_TIME:
						diapo.setLongTime(getIntParam(tmp.getTextContent()));
						break;
					case NB_PICTURE_SHOW:
						diapo.setNbPictureShow(getIntParam(tmp.getTextContent()));
						break;
					case TIME_BEGIN:
						diapo.setTimeBegin(getStringParam(tmp.getTextContent()));
						break;
					case SHOW_DIAPO_WAITING:
						diapo.setShowDiapoWaiting(getBooleanParam(tmp.getTextContent()));
						break;
					default:
						break;
				}

			}
			controlNeedUpdateDiapo(diapo, list.getLength());
		}
	}

	/**
	 * Reads paramsGlobals straight into params rather than into a nested struct; with zero or
	 * several such sections, the global settings stay unchanged.
	 */
	private void loadAllParamsGlobals(Element root, StructParamsGlobal params) {
		NodeList nl = root.getElementsByTagName(PARAMS_GLOBALS);
		final int numberLevel1 = 1;
		if (nl.getLength() == numberLevel1) {
			Node nodePerso = nl.item(0);
			NodeList list = nodePerso.getChildNodes();

			for (int i = 0; i < list.getLength(); i++) {
				Node tmp = list.item(i);
				switch (tmp.getNodeName()) {
					case MULTI_ACCOUNT:
						params.setMultiAccount(getBooleanParam(tmp.getTextContent()));
						break;
					case PASSWORD_CONTROL_HOME:
						params.setPasswordControlHome(getStringParam(tmp.getTextContent()));
						break;
					case ROTATION_F:
						// The rotation is rebuilt by TRotationF.getRotation from the int code that
						// saveParamsGlobals wrote with toInt.
						params.setRotationF(StructParamsGlobal.TRotationF.getRotation(getIntParam(tmp.getTextContent())));
						break;
					default:
						break;
				}

			}
			controlNeedUpdateGlobals(params, list.getLength());
		}
	}

	private void controlNeedUpdateDiapo(final StructParamsGlobal.StructParametresDiapo diapo, final int nbParams) {
	}

	private void controlNeedUpdateGlobals(final StructParamsGlobal params, final int nbParams) {
	}

	/**
	 * Tells callers, after a load, whether controlNeedUpdatePerso filled in defaults for an older
	 * personal section.
	 */
	public boolean isNeedSave() {
		return needSave;
	}

}
