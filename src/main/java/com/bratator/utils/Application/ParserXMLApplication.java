/*
 * Reads an application list from an XML stream into the account's application store, and writes
 * application or icon lists back to XML files on disk. readerXML walks pull-parser events. Each
 * application element becomes a StructApplication that is hidden, added or updated in the store
 * taken from the account. Each getIcon element collects installed package info, and each
 * map_application element replaces a local id with the idWeb value. Icons collected during a read
 * are then written through writerXMLIcon. Both writers load an existing file or start a new
 * applications root, append one element per entry and rewrite the file; on failure they log the
 * file's contents and delete it.
 */
package com.bratator.utils.Application;

import android.content.Context;
import android.util.Xml;

import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

public class ParserXMLApplication {
	private static final String ENCODE = "encoding";
	private static final String FORMAT_ENCODE = "UTF-8";
	private static final String SLASH = "/";
	private static final String ICON_FILE ="icon.png";
	
	/**
	 * Element and attribute names used in the XML read and written here.
	 */
	private static String APPLICATIONS = "applications";
	private static String APPLICATION = "application";
	private static String GET_ICON = "getIcon";
	private static String APPLICATION_MAP = "map_application";
	private static String ICON_BALISE = "icon";
	private static String ID_APP = "idApp";
	private static String ID_WEB = "idWeb";
	private static String APP_NAME = "appName";
	private static String PACKAGE_NAME = "packageName";
	private static String VERSION_NAME = "versionName";
	private static String VERSION_CODE = "versionCode";
	private static String ORDRE = "ordre";
	private static String IS_SHOW = "isShow";
	private static String IS_REMOVE = "isRemove";
	private static String DATE_EDIT = "date_edit";
	private static String ICON = "image";
	
	private StructAccount account;
	private Context context;
	private GestionDatasApplications gestionDatasApplications;
	/**
	 * Reset at the start of each readerXML call. Set when an application element is handled with a
	 * true result, and for every map_application element.
	 */
	private boolean edited = false;
	
	public ParserXMLApplication(StructAccount account) {
		 context = account.getCtx();
		 this.account = account;
	}
	
	public boolean isEdited() {
		return edited;
	}
	
	/**
	 * Returns false if any step throws, or if an application element's handling returns false,
	 * which stops the parse there. Icons are written only when the parse ends without failure and
	 * at least one getIcon package was found.
	 */
	public boolean readerXML(InputStream is, String pathAppsIcon) {
		boolean isOk = false;
		StructApplication app = null;
		edited = false;
		String idWeb = null;
		try {	
			// The store's list is reloaded first so the indexOf lookups below compare against
			// current data. StructApplication equality is by non-zero idApp, or else by package
			// and class name.
			gestionDatasApplications = account.getGestionDatasApps();
			gestionDatasApplications.loadListApplications(false);
			List<StructApplication> aApplications = gestionDatasApplications.getListApps();
			
			List<StructApplication> listApp = new ArrayList<StructApplication>();
			List<StructApplication> aAppIcon = new ArrayList<StructApplication>();
			
			// get a Xml pull parser
			XmlPullParser parser = Xml.newPullParser();
			// init
			parser.setInput(is, FORMAT_ENCODE);
			// Set before the loop so that tags other than application keep it running.
			isOk = true;
			
			int eventType = parser.getEventType();
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG :
					if (parser.getName().equals(APPLICATION)) {
						app = new StructApplication();
						// Each parsed attribute must be present, and numeric where a number is
						// parsed. A missing or non-numeric value throws and ends the read with
						// false.
						app.setIdApp(Long.valueOf(parser.getAttributeValue(null, ID_APP)));
						app.setAppName(parser.getAttributeValue(null, APP_NAME));
						app.setPackageName(parser.getAttributeValue(null, PACKAGE_NAME));
						app.setVersionName(parser.getAttributeValue(null, VERSION_NAME));
						app.setVersionCode(Integer.valueOf(parser.getAttributeValue(null, VERSION_CODE)));
						app.setOrdre(Integer.valueOf(parser.getAttributeValue(null, ORDRE)));
						// Only the exact text "1" marks the app as shown.
						app.setIsShow(parser.getAttributeValue(null, IS_SHOW).equals("1"));
						app.setDateEdit(Long.valueOf(parser.getAttributeValue(null, DATE_EDIT)));
						if (!app.isShow()) {
							gestionDatasApplications.hideApp(app,false);
							isOk = true;
						} else {
							// An unknown app is added only if its package is installed on the
							// device; an uninstalled package is skipped without failing the read.
							// Known apps are updated instead.
							if (aApplications.indexOf(app) == -1) {
								if (ManagerPackageInfo.isPackageInstalled(context, app.getPackageName())) {
									isOk = gestionDatasApplications.addApp(app,false);
									if (!isOk && !ManagerPackageInfo.isLauncherApp(context, app.getPackageName())) {
										// application installée mais refusée par addApp : on la garde masquée
										aApplications.add(app);
										// The hide result becomes the result for this element, so
										// a failed hide stops the parse.
										isOk = gestionDatasApplications.hideApp(app,true);
									}
								} else {
									isOk = true;
								}
							} else {
								gestionDatasApplications.updateApp(app,false);
								isOk = true;
							}
						}
						listApp.add(app);
						if (isOk)
							edited = true;
					} else if (parser.getName().equals(GET_ICON)) {
						String pckName = parser.getAttributeValue(null, PACKAGE_NAME);
						// A getIcon package for which getAppInfo returns null is dropped.
						StructApplication appGetIcon = ManagerPackageInfo.getAppInfo(context, pckName);
						if (appGetIcon != null)
							aAppIcon.add(appGetIcon);
					} else if (parser.getName().equals(APPLICATION_MAP)) {
						app = new StructApplication();
						long idApp = Long.valueOf(parser.getAttributeValue(null, ID_APP));
						idWeb = parser.getAttributeValue(null, ID_WEB);
						app.setIdApp(idApp);
						// The remap needs both ids non-zero and the old id present in both the
						// loaded list and the store's current list. Example: idApp 5 and idWeb 42
						// change the matching entry's id to 42 in memory and, through
						// updateIdAppBdd, in the database.
						if (idApp != 0 && Long.valueOf(idWeb) != 0 && aApplications.indexOf(app) != -1) {
							if (gestionDatasApplications.getListApps().indexOf(app) != -1) {
								aApplications.get(aApplications.indexOf(app)).setIdApp(Long.valueOf(idWeb));
								gestionDatasApplications.updateIdAppBdd(idApp, Long.valueOf(idWeb));
							}
						}
						// Set even when no remap took place.
						edited = true;
						isOk = true;
					}
					break;
				}
				// Checked after every event, so a failed application element ends the loop before
				// any further reading.
				if (!isOk)
					break;
				eventType = parser.next();
			}
			
			if (isOk && aAppIcon.size() > 0)
				isOk = writerXMLIcon(aAppIcon, pathAppsIcon);
		} catch (Exception e) {
			GestionLog.logError("Error ParserXMLApplication.readXMLFile : " + e.getMessage());
			isOk = false;
		}
		
		return isOk;
	}
	
	/**
	 * A null or empty list returns false without touching the file. externAdd is written as the
	 * isRemove attribute of every element. Existing entries are kept and new ones appended, so
	 * writing the same list twice duplicates its elements.
	 */
	public boolean writerXML(List<StructApplication> aApplications, String pathApps, boolean externAdd) {
		boolean isOk = false;
		try {
			
			if (aApplications != null && aApplications.size() > 0) {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				File fApps = new File(pathApps);
				Document doc = null;
					
				Element eApps = null;
				// An existing file is parsed and extended; otherwise an empty file is created and
				// a new applications root is built in memory.
				if (fApps.exists()) {
					doc = docBuilder.parse(fApps);
					eApps = doc.getDocumentElement();
				} else {
					fApps.createNewFile();
					doc = docBuilder.newDocument();
					eApps = doc.createElement(APPLICATIONS);
					doc.appendChild(eApps);
				}
					
				for (StructApplication ap : aApplications) {
					Element e = doc.createElement(APPLICATION);
					e.setAttribute(ID_APP, String.valueOf(ap.getIdApp()));
					e.setAttribute(APP_NAME, ap.getAppName());
					e.setAttribute(PACKAGE_NAME, ap.getPackageName());
					e.setAttribute(VERSION_NAME, ap.getVersionName() == null ? "" : ap.getVersionName());
					e.setAttribute(VERSION_CODE, String.valueOf(ap.getVersionCode()));
					e.setAttribute(ORDRE, String.valueOf(ap.getOrdre()));
					e.setAttribute(IS_SHOW, String.valueOf(ap.isShow()));
					e.setAttribute(IS_REMOVE, String.valueOf(externAdd));
					
					eApps.appendChild(e);
				}
					
				// The whole DOM is serialised back to the same path, replacing the file's
				// contents, with UTF-8 as the output encoding.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
				transformer.transform(new DOMSource(doc), new StreamResult(fApps));
					
				isOk = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			GestionLog.logError("Error ParserXMLApplication.writeXMLFile : " + e.getMessage());
			isOk = false;
			// The contents at failure time are logged to a dated error file and the file is
			// deleted, so the next write starts from a fresh applications root.
			File f = new File(pathApps);
			if (f.exists()) {
				GestionLog.logError(FileHelper.getDatasFile(f, context), "ErrorParserAppsWrite_"+GestionDate.getTimeToday()+".txt");
				f.delete();
			}

		}
		
		return isOk;
	}
	
	/**
	 * Follows the same load, append and rewrite steps as writerXML. Each icon element carries the
	 * app's name, package and version, plus the icon encoded by GestionImage.imgToBase64 in the
	 * image attribute.
	 */
	public boolean writerXMLIcon(List<StructApplication> aApplications, String pathAppsIcon) {
		boolean isOk = false;
		try {
			if (aApplications != null && aApplications.size() > 0) {
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				File fApps = new File(pathAppsIcon);
				Document doc = null;
					
				Element eApps = null;
				if (fApps.exists()) {
					doc = docBuilder.parse(fApps);
					eApps = doc.getDocumentElement();
				} else {
					fApps.createNewFile();
					doc = docBuilder.newDocument();
					eApps = doc.createElement(APPLICATIONS);
					doc.appendChild(eApps);
				}
					
				for (StructApplication ap : aApplications) {
					Element e = doc.createElement(ICON_BALISE);
					e.setAttribute(APP_NAME, ap.getAppName());
					e.setAttribute(PACKAGE_NAME, ap.getPackageName());
					e.setAttribute(VERSION_NAME, ap.getVersionName() == null ? "" : ap.getVersionName());
					e.setAttribute(VERSION_CODE, String.valueOf(ap.getVersionCode()));
					e.setAttribute(ICON, GestionImage.imgToBase64(ap.getIcon()));
					
					eApps.appendChild(e);
				}
				
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
				transformer.transform(new DOMSource(doc), new StreamResult(fApps));
					
				isOk = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			GestionLog.logError("Error ParserXMLApplication.writerXMLIcon : " + e.getMessage());
			isOk = false;
			File f = new File(pathAppsIcon);
			if (f.exists()) {
				GestionLog.logError(FileHelper.getDatasFile(f, context), "ErrorParserAppsWriteXMLIcon_"+GestionDate.getTimeToday()+".txt");
				f.delete();
			}
		}
		
		return isOk;
	}
}
