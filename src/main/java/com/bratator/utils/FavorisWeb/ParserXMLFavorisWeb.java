/*
 * Imports and exports web favorites as XML. readerXML pull-parses a stream and applies each favori
 * element to the account's GestionFavoriWeb without sync: inactive ones are deleted, new ones
 * added and known ones updated. Each map_favori element replaces an old favorite id with a new one
 * in shortcuts, in the store and in the icon file path. writerXML appends favori elements for a
 * list to an XML file, creating it with a favoris root when absent, using the same attribute names
 * the reader expects.
 */
package com.bratator.utils.FavorisWeb;

import android.content.Context;
import android.util.Xml;

import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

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

public class ParserXMLFavorisWeb {

	private static String FAVORIS = "favoris";
	private static String FAVORI = "favori";
	private static String ID_FAV_WEB = "id";
	private static String IS_ACTIF = "actif";
	private static String LIBELLE = "titre";
	private static String URL = "url";
	private static String ID_PARENT = "id_parent";
	private static String ORDRE = "ordre";
	private static String DATE_EDIT = "date_edit";
	private static String LOCK = "lock";
	private static String TYPE_OUVERTURE = "type_ouverture";
	private static String DYNAMIQUE_PARAMS = "dynamique_Params";
	
	private static String MAP_FAVORI = "map_favori";
	private static String ID_TAB = "id_tab";
	private static String ID_WEB = "id_web";
	private static final String ENCODE = "encoding";
	private static final String FORMAT_ENCODE = "UTF-8";

	/**
	 * Set by readerXML when an element was applied; reset at the start of each read.
	 */
	private boolean isEdit = false;
	
	private Context context = null;
	private StructAccount account = null;
	private GestionFavoriWeb gestionFavoriWeb = null;
	private GestionDatasShortcut gds = null;
	
	public ParserXMLFavorisWeb(Context context, StructAccount account) {
		this.context = context;
		this.account = account;
	}

	public boolean isEdit() {
		return isEdit;
	}
	
	/**
	 * Forces a fresh favorites load and makes sure shortcuts are loaded before parsing, because
	 * elements are matched against those cached lists. Any exception, such as a favori element
	 * lacking a required attribute (equals on null, or Long.valueOf(null), throws), ends the read
	 * with false, while changes already applied stay in place.
	 */
	public boolean readerXML(InputStream is) {
		boolean result = false; 
		isEdit = false;
				
		try {
			gestionFavoriWeb = account.getGestionFavoriWeb();
			gestionFavoriWeb.loadListWebs(true);
			GestionDatasShortcut gestionDatasShortcuts = account.getGestionDatasShortcuts(null);			
			if (! gestionDatasShortcuts.isLoaded() ) {
				gestionDatasShortcuts.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
			}
			// Shortcuts are copied into a snapshot, but listFavoriWebs is the live cache, so
			// favorites added while parsing are found by later lookups.
			List<StructShortcut> listShortcuts = new ArrayList<StructShortcut>(gestionDatasShortcuts.getListShortcut());
			List<StructFavoriWeb> listFavoriWebs = gestionFavoriWeb.getListFavs();
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(is, FORMAT_ENCODE);

			int eventType = parser.getEventType();
			boolean resultParse = true;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String nom = parser.getName();
					if (nom.equals(FAVORI)){
						StructFavoriWeb uneFavori = new StructFavoriWeb("", "");
						if ( parser.getAttributeValue(null, ID_FAV_WEB) != null ) {
							boolean actif = parser.getAttributeValue(null, IS_ACTIF).equals("1");
							uneFavori.setIdWeb(Long.valueOf(parser.getAttributeValue(null, ID_FAV_WEB)));
							uneFavori.setLibelle(parser.getAttributeValue(null, LIBELLE));
							uneFavori.setUrl(parser.getAttributeValue(null, URL));
							// Dates travel in seconds and are kept in milliseconds, e.g. 42
							// becomes 42000; writerXML divides by 1000 again.
							uneFavori.setDate_edit(Long.valueOf(parser.getAttributeValue(null, DATE_EDIT)) * 1000);
							uneFavori.setIdParent(Long.valueOf(parser.getAttributeValue(null, ID_PARENT)));
							uneFavori.setOrdre(Integer.valueOf(parser.getAttributeValue(null, ORDRE)));
							uneFavori.setTypeLock(StructFavoriWeb.TLockUrl.getTypeLock(Integer.valueOf(parser.getAttributeValue(null, LOCK))));
							int typeAppli = Integer.valueOf(parser.getAttributeValue(null, TYPE_OUVERTURE));
							if (typeAppli == 1) {
								typeAppli = 16; // l'ancienne valeur 1 est convertie en 16
							}
							uneFavori.setAppOpen(StructFavoriWeb.TAppOpen.getTypeAppOpen(typeAppli));
							if ( parser.getAttributeValue(null, DYNAMIQUE_PARAMS) != null ) {
								uneFavori.setDynamicParams(StructFavoriWeb.TDynamicParams.getTypeDynamicParams(Integer.valueOf(parser.getAttributeValue(null, DYNAMIQUE_PARAMS))));
							}
							if(!actif){//on supprime ce fav
								// Deleting with synchronize false skips the sync queue but still
								// shifts the order of following items in the store; nothing
								// happens unless the cache holds an equal element with the same
								// id.
								gestionFavoriWeb.deleteFav(uneFavori, false);
								resultParse = true;
							}
							else{
								if (listFavoriWebs.indexOf(uneFavori) == -1) {
									resultParse = gestionFavoriWeb.addFav(uneFavori, false);
								} else {
									// For a known favorite the store is updated first, then the
									// cached object takes the parsed values through copy so memory
									// and store agree.
									resultParse = gestionFavoriWeb.modifierFav(uneFavori, false);
									listFavoriWebs.get(listFavoriWebs.indexOf(uneFavori)).copy(uneFavori);
								}
							}
						}
						if (resultParse) {
							isEdit = true;
						}
					}
					else if (nom.equals(MAP_FAVORI)){
						// The first shortcut whose data parses as idTab is repointed to idWeb; the
						// store id is then changed, favorites are reloaded, and the icon file is
						// moved to the new id's path.
						long idTab = Long.valueOf(parser.getAttributeValue(null, ID_TAB));
						long idWeb = Long.valueOf(parser.getAttributeValue(null, ID_WEB));
						for (StructShortcut shortcut : listShortcuts) {
							if (GestionString.tryStrToLong(shortcut.getData()) && idTab == Long.valueOf(shortcut.getData())) {
								shortcut.setData(""+idWeb);
								gestionDatasShortcuts.updateShortcut(shortcut, true, null);
								break;
							}							
						}						
						boolean updateIdFav = gestionFavoriWeb.updateIdFav(idTab, idWeb);
						FileHelper.moveFile(StructFavoriWeb.getPathIconId(idTab, context), StructFavoriWeb.getPathIconId(idWeb, context), false);
						if (updateIdFav) {
							isEdit = true;
						}
						resultParse = true;
					}
				}
				eventType = parser.next();
			}
			// Only the outcome of the last applied element is returned, e.g. a failed add followed
			// by a successful update gives true.
			result = resultParse;
		} catch (Exception e) {
			GestionLog.logError("Error ParserXMLFavorisWeb.readXMLFile : " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns false without writing for a null or empty list. An existing file is parsed and new
	 * favori elements are appended under its root, so repeated calls add entries rather than
	 * replace them.
	 */
	public boolean writerXML(List<StructFavoriWeb> listFavoris, String pathFileXML) {
		boolean result = false;
		if (listFavoris != null && listFavoris.size()>0) {
			try {
				DocumentBuilder documentBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				Document document = null;
				Element racine = null;
				Element favori = null;
				File XMLFile = new File(pathFileXML);
				if (XMLFile.exists()) {
					document = documentBuilder.parse(XMLFile);
					racine = document.getDocumentElement();
				} else {
					// The empty file is created up front; if writing fails, the catch block
					// deletes it.
					XMLFile.createNewFile();
					document = documentBuilder.newDocument();
					racine = document.createElement(FAVORIS);
					document.appendChild(racine);
				}
				
				for (StructFavoriWeb favoriWeb : listFavoris) {
					favori = document.createElement(FAVORI);
					favori.setAttribute(ID_FAV_WEB, String.valueOf(favoriWeb.getIdWeb()));
					favori.setAttribute(LIBELLE, favoriWeb.getLibelle());
					favori.setAttribute(URL, favoriWeb.getUrl());
					favori.setAttribute(ID_PARENT, String.valueOf(favoriWeb.getIdParent()));
					favori.setAttribute(ORDRE, String.valueOf(favoriWeb.getOrdre()));
					// Milliseconds are written as whole seconds, dropping the remainder, e.g.
					// 42999 becomes 42.
					favori.setAttribute(DATE_EDIT, String.valueOf(favoriWeb.getDate_edit()/1000));
					favori.setAttribute(IS_ACTIF, favoriWeb.isActif()? "1" : "0");
					favori.setAttribute(LOCK, String.valueOf(favoriWeb.getTypeLock().toInt()));
					favori.setAttribute(TYPE_OUVERTURE, String.valueOf(favoriWeb.getOpenApp().toInt()));
					favori.setAttribute(DYNAMIQUE_PARAMS, String.valueOf(favoriWeb.getDynamicParams().toInt()));
					racine.appendChild(favori);
				}

				Transformer transformer = TransformerFactory.newInstance()
						.newTransformer();
				// Output is written in UTF-8, the same encoding readerXML passes to the pull
				// parser.
				transformer.setOutputProperty(ENCODE, FORMAT_ENCODE);
				DOMSource source = new DOMSource(document);
				StreamResult resultat = new StreamResult(XMLFile);
				transformer.transform(source, resultat);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
				GestionLog.logError("Error ParserXMLFavorisWeb.writeXMLFile : " + e.getMessage());
				// On failure the file's current content is logged to a separate timestamped file
				// and the file is deleted, so the next call starts a new document rather than
				// appending to a partial one.
				File XMLFile = new File(pathFileXML);
				if (XMLFile.exists()) {
					String datas = FileHelper.getDatasFile(XMLFile, context);
					GestionLog.logError(datas,"ErrorParserFavWebWrite_"+GestionDate.getTimeToday()+".txt");
					XMLFile.delete();
				}
			}

		}
		return result;
	}
	private static final String SLASH = "/";	
	private static final String ICON_FILE = "icon.png";
}
