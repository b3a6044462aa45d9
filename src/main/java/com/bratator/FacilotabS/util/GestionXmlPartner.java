/*
 * Loads a partner configuration from an XML file into a StructPartner and keeps it current through
 * a web service. Reading goes through one shared pull parser: a load method points it at the
 * config file, which is first seeded from a bundled asset when absent, and then one forward pass
 * fills the struct, which getPartner caches. Updates run on a background thread started by
 * getPartnerInternet. That thread copies or downloads a new file, rereads it into the cache and
 * reports back on the main thread through OnEvent. One preference key marks a download in flight
 * and another records the last successful download, which controlReloadPartner compares with a
 * one-day wait, rescheduling itself through the main-thread handler until the wait has passed.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.google.api.client.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GestionXmlPartner
{
	/**
	 * Name of the config file in the default folder, which the parser reads from and downloads are
	 * renamed or copied to.
	 */
	private static final String NAME_FILE_XML_PARTNER = "partner.xml";
	/**
	 * Bundled asset copied into the config path when no config file exists yet, so a first read
	 * always has something to parse.
	 */
	private static final String NAME_FILE_ASSETS_XML_PARTNER = "partnerCDIP.xml";
	/**
	 * Element names, compared with equalsIgnoreCase, so "tel" and "TEL" also match.
	 */
	private static final String NAME_NODE_TEL = "Tel";
	private static final String NAME_NODE_ADDRESS = "Adresse";
	private static final String NAME_NODE_TIME = "Horaire";
	private static final String NAME_NODE_ADDRESSES = "Adresses";
	private static final String NAME_NODE_TIMES = "Horaires";
	private static final String NAME_NODE_NAME = "Name";
	private static final String NAME_NODE_EMAIL = "Email";
	private static final String NAME_NODE_LOGO = "Logo64";
	private static final String NAME_NODE_CODE = "Code";
	private static final String NAME_NODE_RACCOURCI = "Raccourci";
	private static final String NAME_NODE_APP_INSTALL = "AppInstall";
	private static final String NAME_NODE_INTERFACE = "Interface";
	private static final String NAME_NODE_APP_SHORTCUT = "AppRaccourci";
	private static final String NAME_NODE_COLOR_INTERFACE = "ColorInterface";
	private static final String NAME_NODE_NEWS = "Rss";
	private static final String NAME_NODE_NEWS_INFOS = "RssInfos";
	private static final String NAME_NODE_FAVWEB = "FavorisWeb";
	private static final String NAME_NODE_EDIT_INTERFACE = "EditInterface";
	private static final String NAME_LANGUAGE = "Language";

	/**
	 * Attribute names, read with a null namespace through getAttributeValue.
	 */
	private static final String VALUE = "value";
	private static final String VERSION = "version";
	private static final String ATTR_FORCE_CONFIG = "forceConfig";
	private static final String TYPE_DATA = "typeData";
	private static final String DATA = "data";
	private static final String ORDRE = "ordre";
	private static final String DATE_EDIT = "dateEdit";
	private static final String LIBELLE = "libelle";
	private static final String FLAG = "flag";
	private static final String ID_PARENT = "idParent";
	private static final String ID_WEB = "idWeb";
	private static final String ATTR_WALLPAPER_IMG = "wallpaperImg";
	private static final String ATTR_WALLPAPER_MINI = "wallpaperImgMini";
	private static final String FAV_TYPE_LOCK = "typeLock";
	private static final String FAV_URL = "url";
	private static final String FAV_APP_OPEN = "appOpen";
	private static final String ATTR_THEME = "theme";
	private static final String ATTR_WALLPAPER = "wallpaper";
	private static final String ATTR_COLOR_INTERFACE = "colorInterface";
	private static final String ATTR_TYPE_INTERFACE = "typeInterface";
	private static final String APP_PACKAGE = "package";
	private static final String APP_DOWNLOAD = "download";
	private static final String ICON_SHORTCUT = "iconShortcut";
	private static final String COLOR = "color";
	private static final String INTERVAL = "interval";
	private static final String ID_CATEGORY = "id_category";
	private static final String ID_CATEGORY_PARENT = "id_category_parent";
	private static final String ENCODING = "encoding";

	/**
	 * Preference holding the partner code of the download in progress; its presence alone is what
	 * isCurrentLoadPartner tests.
	 */
	public static final String KEY_LOAD_INI_PARTNER = "load_ini_partner";

	/**
	 * Preference storing the time of the last download that placed a config file, or of a check
	 * that found the same version.
	 */
	private final String KEY_LAST_DOWNLOAD_PARTNER = "last_dl_partner";
	/**
	 * 86400000 is 24 x 60 x 60 x 1000, one day in milliseconds, the minimum gap between automatic
	 * checks.
	 */
	private final long TIME_WAIT_DOWNLOAD_PARTNER = 86400000L;
	/**
	 * The four %s are filled in order by version, code, versionCode and lang in getXmlPartner.
	 */
	private final static String HTTP_PARTNER_INFO = "https://www.facilotab.com/ws/facilotab/infosPartenaire.php?version=%s&code=%s&versionCode=%s&lang=%s";
	/**
	 * Failure kinds passed to OnEvent.onError: no connection, a failed download for another code,
	 * or a failed request for the code already loaded.
	 */
	public enum TStatusPartner {tspErrorCode, tspErrorServer, tspErrorSameVersion};

	XmlPullParserFactory xmlFactoryObject;
	/**
	 * Single parser reused by every load, so each load discards the position of the previous one
	 * and a parse must directly follow its load.
	 */
	private XmlPullParser myparser;
	private Context ctx;
	private PartnerInternet partnerInternet;
	/**
	 * Bound to the main looper, so OnEvent callbacks and the delayed control run on the UI thread
	 * even when posted from the download thread.
	 */
	private Handler handler;
	/**
	 * Result of the last load attempt, returned by both load methods.
	 */
	private boolean xmlLoaded = false;
	/**
	 * Cache filled by the first getPartner call and replaced by the download thread after a
	 * successful download.
	 */
	private StructPartner structPartner = null;
	/**
	 * Set on the main thread after a successful download and cleared by the next successful
	 * getPartner.
	 */
	private boolean needReloadPartner = false;
	/**
	 * Single instance, so removeCallbacks can cancel an earlier pending control before a new one
	 * is posted.
	 */
	private RLaunchControl rLaunchControl = new RLaunchControl();

	/**
	 * Throws if no pull parser can be created.
	 */
	public GestionXmlPartner(Context ctx) throws XmlPullParserException
	{
		this.ctx = ctx;
		xmlFactoryObject = XmlPullParserFactory.newInstance();
		myparser = xmlFactoryObject.newPullParser();
		handler = new Handler(Looper.getMainLooper());
		// Clears any in-progress marker left behind, so a new instance can start a download.
		SharedInfosPrefs.removeData(KEY_LOAD_INI_PARTNER, ctx);
		// Done before any read so the config file is found at its current path.
		moveFileIfNeeded();
	}

	public boolean isNeedReloadPartner()
	{
		return needReloadPartner;
	}

	public boolean isCodePartner(String partnerCode)
	{
		StructPartner structPartner = new StructPartner();
		if (getPartner(structPartner, null)){
			return structPartner.getCode().equals(partnerCode);
		}
		return false;
	}

	public boolean isCurrentLoadPartner()
	{
		return(SharedInfosPrefs.getData(KEY_LOAD_INI_PARTNER, ctx, null) != null);
	}

	private void moveFileIfNeeded()
	{
		String oldPath = ManageDisk.getOldPathFile(ctx, NAME_FILE_XML_PARTNER, null, ManageDisk.TFolder.tfDefault);
		File oldFic = new File(oldPath);
		if (oldFic.exists()){
			//----- l'ancienne version existe encore => déplacement
			String newPath = ManageDisk.getPathFile(ctx, NAME_FILE_XML_PARTNER, null, ManageDisk.TFolder.tfDefault);
			// Only runs when the old file is still present; once moved, later calls find nothing
			// to do.
			oldFic.renameTo(new File(newPath));
		}
	}

	/**
	 * A null encoding lets the parser detect the encoding from the document itself.
	 */
	private boolean loadXmlFromStream(InputStream ins)
	{
		try{
			myparser.setInput(ins, null);
			xmlLoaded = true;
		}catch (XmlPullParserException ex){
			xmlLoaded = false;
			GestionLog.logError("error GestionXmlPartner.loadXmlFromStream.Exception : " + ex.getMessage());
		}
		return xmlLoaded;
	}

	/**
	 * Returns xmlLoaded, which loadXmlFromStream set when the file opened; a missing file leaves
	 * it false.
	 */
	private boolean loadXmlFromPath(String strPath)
	{
		try{
			FileInputStream ins = new FileInputStream(strPath);
			loadXmlFromStream(ins);
		}catch(FileNotFoundException ex){
			xmlLoaded = false;
			GestionLog.logError("error GestionXmlPartner.loadXmlFromPath.Exception : " + ex.getMessage());
		}
		return xmlLoaded;
	}

	/**
	 * Decides where the config file comes from. If the copy in the documents folder parses and
	 * matches the request by code and versionCode, that copy is copied into the config path
	 * with no download. If it differs by either, does not parse or has no Code node, it is
	 * downloaded into a temporary file, which is then renamed into the config path.
	 */
	private boolean getXmlPartner(String version, String code, int versionCodeActuel, String lang)
	{
		//----- regarde si le fichier existe dans les documents et le compare au partenaire demandé sinon le télécharge
		String strPath = ManageDisk.getPathFile(ctx, NAME_FILE_XML_PARTNER, "Facilotab", ManageDisk.TFolder.tfDocuments);
		File flInfos = new File(strPath);
		boolean fileValide = false;
		boolean isUpdate = false;

		if (flInfos.exists() && loadXmlFromPath(strPath)){
			//----- si le fichier existe controle le code partenaire contenu dedans
			StructPartner structPartner = new StructPartner();
			// Consumes the parser, so the config file has to be loaded again before it is read in
			// full.
			fileValide = getBaseDataPartner(structPartner);
			// Only a file matching the requested code and version is copied from the documents
			// folder. Any other file goes on to download, and the download is renamed.
			if (fileValide && structPartner.getCode().equals(code) && (structPartner.getVersionCode() == versionCodeActuel)){
				isUpdate = true;
			}else{
				// A file that does not match the requested code and version does not count as
				// valid here, so that branch always goes on to download.
				fileValide = false;
			}
		}
		if (!fileValide){
			// With versionCodeActuel 0, a documents copy only counts as matching when its own
			// version is also 0.
			String paramUrl = String.format(HTTP_PARTNER_INFO, version, code, String.valueOf(versionCodeActuel), lang);
			//----- télécharge dans le fichier temporaire
			String destination = ManageDisk.getPathFile(ctx, "tmp_" + NAME_FILE_XML_PARTNER, null, ManageDisk.TFolder.tfDefault);
			flInfos = new File(destination);
			// Deleting first keeps an old temporary file from being taken for a fresh download.
			if (flInfos.exists()) flInfos.delete(); //supprime le fichier tmp s'il existe
			// When offline the download is not attempted and the result is false.
			fileValide = GestionConnectivity.isConnected(ctx) && GestionWS.downloadFile(paramUrl, destination);
		}
		if (fileValide){
			strPath = ManageDisk.getPathFile(ctx, NAME_FILE_XML_PARTNER, null, ManageDisk.TFolder.tfDefault);
			File flInfosConfig = new File(strPath);

			// The documents copy is copied so it stays in place; the temporary download is
			// renamed.
			if (isUpdate){
				//----- copie le fichier en config
				fileValide = FileHelper.copyFile(flInfos, flInfosConfig);
			}else{
				//----- sinon renomme le fichier en config
				fileValide = flInfos.renameTo(flInfosConfig);
			}

			// The time is stored only once the config file is in place, so a failed copy or rename
			// lets the next control try again.
			if (fileValide){
				//----- défini la dernière date de téléchargement
				SharedInfosPrefs.setDataLong(KEY_LAST_DOWNLOAD_PARTNER, GestionDate.getTimeToday(), ctx);
			}
		}
		return fileValide;
	}

	/**
	 * Starts the background update unless one is already marked in flight; structPartnerLoad
	 * receives the reread data and onEvent gets the results on the main thread.
	 */
	public void getPartnerInternet(StructPartner structPartnerLoad, OnEvent onEvent, String version, String code, String lang)
	{
		if (isCurrentLoadPartner()){
			//----- une demande est en cours
			return;
		}
		// A thread from an earlier call is interrupted before a new one replaces it.
		if (partnerInternet != null) partnerInternet.interrupt();
		// The marker is written before the thread starts, so a second call made before the thread
		// runs is already turned away.
		SharedInfosPrefs.setData(KEY_LOAD_INI_PARTNER, code, ctx); //défini la propriété en cours
		partnerInternet = new PartnerInternet(structPartnerLoad, onEvent, version, code, lang);
		partnerInternet.start();
	}

	/**
	 * Needs a cached partner with a code, so getPartner must have run first; otherwise nothing
	 * happens and nothing is scheduled.
	 */
	public void controlReloadPartner(boolean forceReload, OnEvent onEvent, String lang)
	{
		//----- controle la mise à jour du partenaire
		//----- si structPartner n'existe pas fin de traitement
		if ((structPartner == null) || (structPartner.getCode() == null)) return;
		//----- si le dernier téléchargement date de plus d'un jour lance le téléchargement asynchrone
		long lastDownload = SharedInfosPrefs.getDataLong(KEY_LAST_DOWNLOAD_PARTNER, ctx, 0);
		// With no stored time lastDownload is 0, so the check below is true and a download starts.
		long currentDate = GestionDate.getTimeToday();
		boolean isOldDownload = ((lastDownload + TIME_WAIT_DOWNLOAD_PARTNER) <= currentDate);
		if (forceReload || isOldDownload){
			StructPartner structPartner = new StructPartner();
			// The version name of this package is what is passed as the version argument of the
			// request.
			String versionCode = ManagerPackageInfo.getVersionName(ctx, "com.bratator.FacilotabS.market");
			getPartnerInternet(structPartner, onEvent, versionCode, this.structPartner.getCode(), lang);
		}else{
			//----- relance le contrôle à l'échéance du délai d'attente
			handler.removeCallbacks(rLaunchControl);
			// The listener and language are stored on the shared runnable so the delayed call
			// repeats this control with them.
			rLaunchControl.setOnEvent(onEvent);
			rLaunchControl.setLang(lang);
			// Time left plus 100: downloaded 20 hours ago (72000000) gives 86400000 - 72000000 +
			// 100 = 14400100, so the rerun falls just past the one-day mark and starts the
			// download.
			long diff = (TIME_WAIT_DOWNLOAD_PARTNER - (currentDate - lastDownload)) +100;
			diff = Math.max(diff, 100);
			handler.postDelayed(rLaunchControl, diff);
		}
	}

	/**
	 * Fills the caller's struct, from the file on the first call and from the cache afterwards.
	 */
	public boolean getPartner(StructPartner structPartner, OnEvent onEvent)
	{
		boolean result = false;
		//----- si la variable n'est pas defini initialise et charge les informations
		if (this.structPartner == null){
			// onEvent is passed through but readXmlPartner does not use it.
			result = readXmlPartner(structPartner, onEvent);
			// The cache is set after the first read whatever its result; later calls copy from it
			// and report true without rereading the file.
			this.structPartner = new StructPartner();
			this.structPartner.copy(structPartner);
		}else{
			//----- transfert des infos en rapatrie 1 copie
			structPartner.copy(this.structPartner);
			result = true;
		}
		// A successful read means the data shown is current, so a pending reload request is
		// dropped.
		if(result){needReloadPartner = false;}
		return result;
	}

	/**
	 * Runtime errors raised while parsing, such as a required number attribute missing, end here:
	 * they are logged and false is returned, with the struct possibly half filled.
	 */
	private boolean readXmlPartner(StructPartner structPartner, OnEvent onEvent)
	{
		boolean result = false;
		try{
			String strPath = ManageDisk.getPathFile(ctx, NAME_FILE_XML_PARTNER, null, ManageDisk.TFolder.tfDefault);
			//----- si n'existe pas récupère l'exemple
			File fileInfos = new File(strPath);
			// Both branches end with the same load and parse of the config path.
			if (fileInfos.exists()){
				// si loadXML ok
				if(loadXmlFromPath(strPath)){
					result = getXmlDataPartner(structPartner);
				}
			}else{
				// Seeds the config path from the bundled asset so a first run has a configuration.
				ManagerPackageInfo.prepareFileFromAssets(ctx, NAME_FILE_ASSETS_XML_PARTNER, strPath);
				if(loadXmlFromPath(strPath)){
					result = getXmlDataPartner(structPartner);
				}
			}
		}catch(Exception e){
			// The caller receives false.
			GestionLog.logError("error GestionXmlPartner.readXmlPartner.Exception : " + e.getMessage());
		}
		return result;
	}

	/**
	 * Reads only the Code element, used to compare a downloaded or stored file with the requested
	 * code and version.
	 */
	private boolean getBaseDataPartner(StructPartner structPartner)
	{
		boolean result = false;
		try{
			// Starts from the parser's current event, so a load must come right before.
			int evt = myparser.getEventType();
			boolean boCod = false;
			while(evt != XmlPullParser.END_DOCUMENT){
				// getName is null for text and document events, so it is compared only inside the
				// end-tag case.
				String strName = myparser.getName();
				// The attributes of Code are read when its end tag is reached.
				if(evt == XmlPullParser.END_TAG){
					if(strName.equalsIgnoreCase(NAME_NODE_CODE)){
						//----- défini le code du partner
						structPartner.setCode(myparser.getAttributeValue(null, VALUE));
						//----- defini le versionCode
						String verCod = myparser.getAttributeValue(null, VERSION);
						// A version that is not a whole number leaves the struct's version code as
						// it was.
						if ((verCod != null) && GestionString.tryStrToInt(verCod)){
							structPartner.setVersionCode(Integer.parseInt(verCod));
						}
						verCod = myparser.getAttributeValue(null, ATTR_FORCE_CONFIG);
						if ((verCod != null) && GestionString.tryStrToInt(verCod)){
							structPartner.setForceConfig(StructPartner.TForceConfig.getTypeParams(Integer.parseInt(verCod)));
						}
						boCod = true;
					}
				}
				evt = myparser.next();
			}
			// True only when a Code element was seen; a file without one is treated as invalid.
			result = boCod;
		}catch(XmlPullParserException ex){
			GestionLog.logError("probleme GestionXmlPartner getBaseDataPartner XmlPullParserException: " + ex.getCause());
		}catch(IOException ex){
			GestionLog.logError("probleme GestionXmlPartner getBaseDataPartner IOException: " + ex.getCause());
		}
		return result;
	}

	/**
	 * One pass that fills the struct: start tags open lists and build repeated items from their
	 * attributes, end tags set single values and close the address and time lists.
	 */
	private boolean getXmlDataPartner(StructPartner structPartner)
	{
		try{
			int evt = myparser.getEventType();
			// Created by their container start tags, so Adresse and Horaire elements must sit
			// inside Adresses and Horaires.
			List<String> liAdresses = null;
			List<String> liHoraires = null;
			//----- liste spécifique
			List<StructApplication> liAppsInstall = null;
			List<StructApplication> liAppsShortcut = null;
			List<StructInfoRss> liRss = null;
			List<StructInfoRss> liRssInfos = null;
			List<StructShortcut> liStructShortcut = null;
			List<StructFavoriWeb> liFavorisWeb = null;
			HashMap<StructPartner.TColorInterface, Integer> mapColorInterface = null;
			HashMap<StructPartner.TEditInterface, String[]> mapEditInterface = null;
			// Returns true once END_DOCUMENT is reached.
			while(evt != XmlPullParser.END_DOCUMENT){
				String strName = myparser.getName();
				switch(evt){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					// Repeated items are built here, at their start tags, from their attributes.
					case XmlPullParser.START_TAG:
						if(strName.equalsIgnoreCase(NAME_NODE_ADDRESSES)){
							liAdresses = new ArrayList<String>();
						}else if(strName.equalsIgnoreCase(NAME_NODE_TIMES)){
							liHoraires = new ArrayList<String>();
						}else if(strName.equalsIgnoreCase(NAME_NODE_RACCOURCI)){
							StructShortcut structShortcut = new StructShortcut();
							String data = myparser.getAttributeValue(null, DATA);
							structShortcut.setData(data);
							// typeData, ordre, dateEdit, flag and idParent are required; a missing
							// one throws NumberFormatException, which readXmlPartner catches.
							int typeShortcut = Integer.valueOf(myparser.getAttributeValue(null,TYPE_DATA));
							structShortcut.setTypeShortcut(typeShortcut);
							structShortcut.setOrdre(Integer.valueOf(myparser.getAttributeValue(null, ORDRE)));
							String dateEdit = myparser.getAttributeValue(null, DATE_EDIT);
							// The attribute is scaled by 1000, so 60 becomes 60000.
							structShortcut.setDateEdit(Long.valueOf(dateEdit) * 1000);
							structShortcut.setLibelle(myparser.getAttributeValue(null, LIBELLE));
							structShortcut.setFlag(Integer.valueOf(myparser.getAttributeValue(null, FLAG)));
							structShortcut.setIdParent(Long.valueOf(myparser.getAttributeValue(null, ID_PARENT)));
							String iconShortcut = myparser.getAttributeValue(null, ICON_SHORTCUT);
							Drawable icon = GestionImage.base64ToDrawable(iconShortcut);
							structShortcut.setIcon(icon);
							// Color is optional; without it the shortcut keeps its default.
							if (myparser.getAttributeValue(null, COLOR) != null){
								int color = Integer.valueOf(myparser.getAttributeValue(null, COLOR));
								structShortcut.setColor(color);
							}
							if (liStructShortcut == null){
								liStructShortcut = new ArrayList<StructShortcut>(); //créé la liste
								structPartner.setListShortcut(liStructShortcut);
							}
							liStructShortcut.add(structShortcut);
						}else if(strName.equalsIgnoreCase(NAME_NODE_APP_INSTALL)){
							StructApplication structApplication = new StructApplication();
							structApplication.setPackageName(myparser.getAttributeValue(null, APP_PACKAGE));
							structApplication.setUrlApk(myparser.getAttributeValue(null, APP_DOWNLOAD));
							if (liAppsInstall == null){
								liAppsInstall = new ArrayList<StructApplication>(); //créé la liste
								structPartner.setListAppsInstall(liAppsInstall);
							}
							liAppsInstall.add(structApplication);
						}else if(strName.equalsIgnoreCase(NAME_NODE_INTERFACE)){
							int typeThemeInt = Integer.valueOf(myparser.getAttributeValue(null, ATTR_THEME));
							structPartner.setTypeTheme(typeThemeInt);
							//----- défini le type de fond d'écran
							int typeWallpaper = Integer.valueOf(myparser.getAttributeValue(null, ATTR_WALLPAPER));
							structPartner.setTypeWallpaper(typeWallpaper);
							//----- -1 : fond d'écran fourni dans le fichier
							if (structPartner.getTypeWallpaper() == -1){
								structPartner.setWallpaper64(myparser.getAttributeValue(null, ATTR_WALLPAPER_IMG));
								structPartner.setWallpaper64mini(myparser.getAttributeValue(null, ATTR_WALLPAPER_MINI));
							}
						}else if(strName.equalsIgnoreCase(NAME_NODE_APP_SHORTCUT)){
							// ordre is required; package and libelle may be absent and stay null.
							StructApplication structApplication = new StructApplication();
							structApplication.setPackageName(myparser.getAttributeValue(null, APP_PACKAGE));
							structApplication.setOrdre(Integer.valueOf(myparser.getAttributeValue(null, ORDRE)));
							structApplication.setAppName(myparser.getAttributeValue(null, LIBELLE));
							if (liAppsShortcut == null){
								liAppsShortcut = new ArrayList<>(); //créé la liste
								structPartner.setListAppsShortcut(liAppsShortcut);
							}
							liAppsShortcut.add(structApplication);
						}else if(strName.equalsIgnoreCase(NAME_NODE_FAVWEB)){
							// url, libelle, ordre, typeLock and appOpen come from attributes; the
							// two ids are set only when they parse as longs.
							StructFavoriWeb structFavori = new StructFavoriWeb("", "");
							structFavori.setUrl(myparser.getAttributeValue(null, FAV_URL));
							structFavori.setLibelle(myparser.getAttributeValue(null, LIBELLE));
							structFavori.setOrdre(Integer.valueOf(myparser.getAttributeValue(null, ORDRE)));
							structFavori.setTypeLock(StructFavoriWeb.TLockUrl.getTypeLock(Integer.valueOf(myparser.getAttributeValue(null, FAV_TYPE_LOCK))));
							String strId = myparser.getAttributeValue(null, ID_PARENT);
							if ((strId != null)&& GestionString.tryStrToLong(strId)){
								structFavori.setIdParent(Long.valueOf(strId));
							}
							strId = myparser.getAttributeValue(null, ID_WEB);
							if ((strId != null)&& GestionString.tryStrToLong(strId)){
								structFavori.setIdWeb(Long.valueOf(strId));
							}
							structFavori.setAppOpen(StructFavoriWeb.TAppOpen.getTypeAppOpen(Integer.valueOf(myparser.getAttributeValue(null, FAV_APP_OPEN))));
							String sIcon = myparser.getAttributeValue(null, ICON_SHORTCUT);
							// The icon path depends on the partner code, so Code has to close
							// before any FavorisWeb element or the code is still unset here.
							File icon = new File(structFavori.getPathIcon(structPartner.getCode(), ctx));
							//----- si n'existe pas correctement stock l'icone
							if ((sIcon != null) && (!icon.exists())){
								Drawable dIcon = GestionImage.base64ToDrawable(sIcon);
								GestionImage.saveDrawbleToFile(dIcon, icon.getPath());
							}
							// An icon file already on disk is kept as is and the attribute is not
							// decoded again.
							if (liFavorisWeb == null){
								liFavorisWeb = new ArrayList<StructFavoriWeb>(); //créé la liste
								structPartner.setListFavWeb(liFavorisWeb);
							}
							liFavorisWeb.add(structFavori);
						}else if(strName.equalsIgnoreCase(NAME_NODE_COLOR_INTERFACE)){
							String typeInterface = myparser.getAttributeValue(null, ATTR_TYPE_INTERFACE);
							StructPartner.TColorInterface tColorInterface = StructPartner.TColorInterface.getTypeParams(Integer.valueOf(typeInterface));
							String strColor = myparser.getAttributeValue(null, ATTR_COLOR_INTERFACE);
							// Both attributes must be whole numbers; a second element with the
							// same type replaces the first value in the map.
							int colorInterface = Integer.parseInt(strColor);
							if (mapColorInterface == null){
								mapColorInterface = new HashMap<StructPartner.TColorInterface, Integer>();
								structPartner.setListParamsInterface(mapColorInterface);
							}
							mapColorInterface.put(tColorInterface, colorInterface);
						}else if(strName.equalsIgnoreCase(NAME_NODE_EDIT_INTERFACE)){
							String typeInterface = myparser.getAttributeValue(null, ATTR_TYPE_INTERFACE);
							StructPartner.TEditInterface tEditInterface = StructPartner.TEditInterface.getTypeParams(Integer.valueOf(typeInterface));
							// Elements without data are skipped and never create the map.
							String sData = myparser.getAttributeValue(null, DATA);
							String[] tEditData = null;
							// Pattern.quote makes ";" literal: "a;b;c" gives three entries, and
							// "a;b;" gives two because split drops trailing empty strings.
							if (sData != null) tEditData = sData.split(Pattern.quote(";"));
							if (tEditData != null){
								if (mapEditInterface == null){
									mapEditInterface = new HashMap<>();
									structPartner.setListEditInterface(mapEditInterface);
								}
								// A repeated type replaces the earlier array.
								mapEditInterface.put(tEditInterface, tEditData);
							}
						}else if(strName.equalsIgnoreCase(NAME_NODE_NEWS)){
							StructInfoRss structInfoRss = new StructInfoRss(ctx);
							structInfoRss.setTitle(myparser.getAttributeValue(null, LIBELLE));
							structInfoRss.setUrlRss(myparser.getAttributeValue(null, FAV_URL));
							// interval must be present and parse as a long.
							structInfoRss.setTsRefresh(Long.parseLong(myparser.getAttributeValue(null, INTERVAL)));
							if (liRss == null){
								liRss = new ArrayList<StructInfoRss>(); //créé la liste
								structPartner.setListRss(liRss);
							}
							liRss.add(structInfoRss);
						}else if(strName.equalsIgnoreCase(NAME_NODE_NEWS_INFOS)){
							// Besides the Rss fields, both category ids and ordre are required
							// numbers; encoding may be absent.
							StructInfoRss structInfoRss = new StructInfoRss(ctx);
							structInfoRss.setTitle(myparser.getAttributeValue(null, LIBELLE));
							structInfoRss.setUrlRss(myparser.getAttributeValue(null, FAV_URL));
							structInfoRss.setTsRefresh(Long.parseLong(myparser.getAttributeValue(null, INTERVAL)));
							structInfoRss.setId_category(Integer.parseInt(myparser.getAttributeValue(null, ID_CATEGORY)));
							structInfoRss.setId_category_parent(Integer.parseInt(myparser.getAttributeValue(null, ID_CATEGORY_PARENT)));
							structInfoRss.setEncoding(myparser.getAttributeValue(null, ENCODING));
							structInfoRss.setOrder(Integer.parseInt(myparser.getAttributeValue(null, ORDRE)));
							structInfoRss.setType_rss(StructInfoMessage.TMessage.tmRssInfo);
							String sIcon = myparser.getAttributeValue(null, ICON_SHORTCUT);
							if (sIcon != null){
								try{
									//----- récupère le fichier sous format svg text
									byte[] svgData = Base64.decodeBase64(sIcon);
									// The icon is decoded from Base64 and kept as UTF-8 text.
									structInfoRss.setSvgIcon(new String(svgData, StandardCharsets.UTF_8));
								}catch (Exception error){
									// A bad icon is only logged; the entry is still added without
									// it.
									GestionLog.logError("GestionXmlPartner NAME_NODE_NEWS_INFOS icon64 : " + sIcon);
								}
							}
							// Same lazy list creation as the other repeated items.
							if (liRssInfos == null){
								liRssInfos = new ArrayList<StructInfoRss>(); //créé la liste
								structPartner.setListRssInfos(liRssInfos);
							}
							liRssInfos.add(structInfoRss);
						}
						break;
					// Single values are read at end tags; each overwrites any earlier one of the
					// same name.
					case XmlPullParser.END_TAG:
						if(strName.equalsIgnoreCase(NAME_NODE_TEL)){
							String tel = myparser.getAttributeValue(null, VALUE);
							structPartner.setTelephone(tel);
						}else if(strName.equalsIgnoreCase(NAME_NODE_EMAIL)){
							String mail = myparser.getAttributeValue(null, VALUE);
							structPartner.setEmail(mail);
						}else if(strName.equalsIgnoreCase(NAME_NODE_NAME)){
							String name = myparser.getAttributeValue(null, VALUE);
							structPartner.setName(name);
						}else if(strName.equalsIgnoreCase(NAME_LANGUAGE)){
							String lang = myparser.getAttributeValue(null, VALUE);
							structPartner.setLanguage(lang);
						}else if(strName.equalsIgnoreCase(NAME_NODE_ADDRESS)){
							String adresse = myparser.getAttributeValue(null, VALUE);
							// Throws if no Adresses start tag came first.
							liAdresses.add(adresse);
						}else if(strName.equalsIgnoreCase(NAME_NODE_LOGO)){
							String logo = myparser.getAttributeValue(null, VALUE);
							structPartner.setLogo64(logo);
						}else if(strName.equalsIgnoreCase(NAME_NODE_CODE)){
							//----- défini le code du partner
							structPartner.setCode(myparser.getAttributeValue(null, VALUE));
							//----- defini le versionCode
							String verCod = myparser.getAttributeValue(null, VERSION);
							// Same parsing as in getBaseDataPartner; the two have to stay in step.
							if ((verCod != null) && GestionString.tryStrToInt(verCod)){
								structPartner.setVersionCode(Integer.parseInt(verCod));
							}
							verCod = myparser.getAttributeValue(null, ATTR_FORCE_CONFIG);
							if ((verCod != null) && GestionString.tryStrToInt(verCod)){
								structPartner.setForceConfig(StructPartner.TForceConfig.getTypeParams(Integer.parseInt(verCod)));
							}
						}else if(strName.equalsIgnoreCase(NAME_NODE_TIME)){
							String time = myparser.getAttributeValue(null, VALUE);
							// Throws if no Horaires start tag came first.
							liHoraires.add(time);
						}else if(strName.equalsIgnoreCase(NAME_NODE_ADDRESSES)){
							// The list is given to the struct only when its container closes.
							structPartner.setAdresses(liAdresses);
						}else if(strName.equalsIgnoreCase(NAME_NODE_TIMES)){
							structPartner.setHoraires(liHoraires);
						}
						break;
					default:
						break;
				}
				evt = myparser.next();
			}
			// Reached once END_DOCUMENT is hit, whichever elements were present.
			return true;
		}catch(XmlPullParserException ex){
			// Parser and read errors end the pass early, and false is returned.
			GestionLog.logError("probleme GestionXmlPartner getXmlDataPartner XmlPullParserException: " + ex.getCause());
		}catch(IOException ex){
			GestionLog.logError("probleme GestionXmlPartner getXmlDataPartner IOException: " + ex.getCause());
		}
		return false;
	}

	/**
	 * Listener of the background update; its callbacks are posted to the main thread.
	 */
	public interface OnEvent
	{
		/**
		 * Called at most once per download, on the main thread, before onFinish.
		 */
		void onError(TStatusPartner tStatusPartner);
		/**
		 * Called on the main thread once the download thread has run doInBackground.
		 */
		void onFinish(boolean success);
		/**
		 * Called on the download thread; true asks for a full download instead of a version
		 * comparison.
		 */
		boolean isNew();
	}

	/**
	 * Delayed task posted by controlReloadPartner; running it repeats the control without forcing.
	 */
	private class RLaunchControl implements Runnable
	{
		private OnEvent onEvent = null;
		private String lang = "";

		@Override
		public void run(){
			// Either starts a download or posts itself again for the remaining wait.
			controlReloadPartner(false, onEvent, lang);
		}

		public void setOnEvent(OnEvent onEvent)
		{
			this.onEvent = onEvent;
		}

		public void setLang(String lang)
		{
			this.lang = lang;
		}
	}

	/**
	 * Runs one download: doInBackground on this thread, then posts its results to the main thread.
	 */
	private class PartnerInternet extends Thread
	{
		/**
		 * Struct the caller receives the reread data in.
		 */
		private StructPartner partner;
		private OnEvent onEvent;
		private String version = "";
		private String code = "";
		private String lang = "";

		public PartnerInternet(StructPartner partner, OnEvent onEvent, String version, String code, String lang)
		{
			this.partner = partner;
			this.onEvent = onEvent;
			this.version = version;
			this.code = code;
			this.lang = lang;
		}

		@Override
		public void run(){
			try{
				// doInBackground catches its own exceptions, so onPostExecute normally runs and
				// clears the marker.
				Boolean result = doInBackground();
				onPostExecute(result);
			}catch (Exception e){
				// Clears the in-progress marker so later requests are not blocked.
				SharedInfosPrefs.removeData(KEY_LOAD_INI_PARTNER, ctx);
				GestionLog.logWarning("error GestionXmlPartner.PartnerInternet.run : " + e.getMessage());
			}
		}

		/**
		 * Chooses the version code to send, gets the file and rereads it; returns true only when a
		 * new config file was read.
		 */
		protected Boolean doInBackground(String... args)
		{
			boolean result = false;
			try{
				int versionCode = 0;
				// 0 means a new configuration, so any documents copy at version 0 or a download is
				// used.
				if (structPartner == null || !code.equals(structPartner.getCode())){
					//----- nouvelle configuration
					versionCode = 0;
				}else{
					//----- force le téléchargement et l'enregistrement
					if (((onEvent == null) || !onEvent.isNew())){
						//----- seulement si langue identique
						if (structPartner.getLanguage().equals(lang)){
							// The cached version is sent only for the same code and language with
							// no full download requested, so code "ABC" at version 5 in "fr" asked
							// again in "fr" sends 5, while "en" sends 0.
							versionCode = structPartner.getVersionCode();
						}
					}
				}
				// On success the cache is replaced, so the next getPartner returns the new data.
				if (getXmlPartner(version, code, versionCode, lang)){
					//----- charge structPartnerGlobal
					result = readXmlPartner(partner, null);
					// The cache is rebuilt even if the reread failed.
					structPartner = new StructPartner();
					structPartner.copy(partner);
				}else{
					//----- vérifie si connecté internet
					boolean connected = GestionConnectivity.isConnected(ctx, true);
					// isSame means the failed request was for the code already cached.
					boolean isSame = (structPartner != null) && (code.equals(structPartner.getCode()));
					// A connected request for the same code counts as a check, which restarts the
					// one-day wait.
					if (isSame && connected){
						//----- de même version inscrit la date du téléchargement
						SharedInfosPrefs.setDataLong(KEY_LAST_DOWNLOAD_PARTNER, GestionDate.getTimeToday(), ctx);
					}
					// Offline gives tspErrorServer, the same code gives tspErrorSameVersion, and
					// any other case gives tspErrorCode.
					TStatusPartner status = TStatusPartner.tspErrorCode;
					if (!connected){
						status = TStatusPartner.tspErrorServer;
					}else if (isSame){
						status = TStatusPartner.tspErrorSameVersion;
					}
					onProgressUpdate(status);
				}
			}catch (Exception e){
				// Any exception during the update is reported as tspErrorCode.
				onProgressUpdate(TStatusPartner.tspErrorCode);
				GestionLog.logError("Error GestionXmlPartner.PartnerInternet.doInBackground: " + e.getMessage());
			}
			return result;
		}

		/**
		 * Only the first status is used, and it is delivered on the main thread.
		 */
		protected void onProgressUpdate(TStatusPartner... tStatusPartner){
			final TStatusPartner status = tStatusPartner[0];
			handler.post(new Runnable()
			{
				@Override
				public void run(){
					if (onEvent != null) onEvent.onError(status);
				}
			});
		}

		protected void onPostExecute(Boolean result)
		{
			// The flag and onFinish are handled on the main thread.
			handler.post(new Runnable()
			{
				@Override
				public void run(){
					//----- en cas de téléchargement signale qu'un redémarrage est nécessaire
					if (result) needReloadPartner = true;
					if(onEvent != null) onEvent.onFinish(result);
				}
			});
			// Runs on this thread right after posting, so the marker may be gone before onFinish
			// runs.
			SharedInfosPrefs.removeData(KEY_LOAD_INI_PARTNER, ctx);
		}
	}
}
