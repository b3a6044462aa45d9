package com.bratator.FacilotabS.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * classe qui lit un xml d'applications et stocke dans une map les applications qu'il contient
 */
public class GestionXmlApps
{
	/**
	 * Builds one parser in the constructor; every load call feeds a new input into this same
	 * parser.
	 */
	XmlPullParserFactory xmlFactoryObject;
	String NAME_NODE_ACCUEIL = "accueil";
	String NAME_NODE_APPS = "apps";
	String NAME_NODE_APP = "app";
	String NAME_NODE_ACHATS = "achats";
	String NAME_NODE_ACHAT = "achat";
	
	String ATTR_DISPNAME = "dispName";
	String ATTR_APPNAME = "appName";
	String ATTR_GAMENAME = "gameName";
	String ATTR_ID = "id_jeu";
	String ATTR_PACK_GOOGLE = "pack_play_store";
	String ATTR_STATUT = "statut";
	String ATTR_URL = "URL";
	String ATTR_TS = "TS";
	private XmlPullParser myparser;
	private boolean xmlLoaded = false;
	
	/**
	 * Contructeur
	 */
	public GestionXmlApps() throws XmlPullParserException 
	{
		xmlFactoryObject = XmlPullParserFactory.newInstance();
		myparser = xmlFactoryObject.newPullParser();
	}	
		
	/**
	 * permet de chargé un fichier XML grâce à un flux XML
	 * @param inputStream le flux xml représentant le document
	 * @return booleen true si xml est chargé
	 */
	public boolean loadXmlFromStream(InputStream inputStream)
	{

		try
		{
			// A null encoding lets the parser detect the encoding from the document. The stream is
			// not closed here, so the caller keeps ownership of it.
			myparser.setInput(inputStream, null);
			xmlLoaded = true;
		}
		catch (XmlPullParserException e) 
		{
			xmlLoaded = false;
			Log.d("GameFacilotabError", "probleme GestionXmlApps loadXmlStream : "+e.getCause());
		}
		return(xmlLoaded);
	}
	
	/**
	 * permet de chargé un fichier XML grâce à un chemin d'accès
	 * @param path chemin d'accès au fichier
	 * @return booleen true si xml est chargé
	 */
	public boolean loadXmlFromPath(String path)
	{
		try 
		{
			// loadXmlFromStream sets xmlLoaded itself, so its return value is not needed here. A
			// missing file leaves xmlLoaded false.
			loadXmlFromStream(new FileInputStream(path));
		} 
		catch (FileNotFoundException e) 
		{
			xmlLoaded = false;
			Log.d("GameFacilotabError", "probleme GestionXmlApps loadXmlFromPath : "+e.getCause());
		}
		
		return(xmlLoaded);
	}
	
	/**
	 * remplit un tableau avec la liste des applications du xml
	 * @param apps tableau contenant les applications du xml
	 * @param appliAccueil Structapp de la page "accueil"
	 * @return true si tout c'est bien passé
	 */
	public boolean getXmlDataApps(Map<String, StructApp> apps, StructApp appliAccueil)
	{
		
			int eventType;
			StructApp app = null;
			boolean readDataOk = true;
			try {
				eventType = myparser.getEventType();

				// Parsing resumes from the parser's current position, so data is only read once
				// per load.
				while (eventType != XmlPullParser.END_DOCUMENT) 
				{
				
					// getName is only dereferenced in the tag cases below; for text or other
					// events it may be null.
					String name = myparser.getName();
		            switch (eventType)
		            {
		                case XmlPullParser.START_TAG:

		                    if(name.equalsIgnoreCase(NAME_NODE_APP))
		                    {
		                    	// A StructApp is opened on each app start tag and filled just below:
		                    	// the parser gives attributes on start tags only, so every element is
		                    	// read on its start tag.
		                    	app = new StructApp();
		                    }

		                	if (name.equalsIgnoreCase(NAME_NODE_APP))
		                    {
		                		if (app != null)
		                		{
			                        app.setDispName(myparser.getAttributeValue(null, ATTR_DISPNAME));
									app.setAppName(myparser.getAttributeValue(null, ATTR_APPNAME));
									app.setGameName(myparser.getAttributeValue(null, ATTR_GAMENAME));
									app.setURL(myparser.getAttributeValue(null, ATTR_URL));
									app.setTS(myparser.getAttributeValue(null, ATTR_TS));
									app.setId(myparser.getAttributeValue(null, ATTR_ID));
									app.setIdPack(myparser.getAttributeValue(null, ATTR_PACK_GOOGLE));
			
									// Apps are keyed by appName, so a later app with the same
									// appName replaces the earlier entry.
									apps.put(app.getAppName(), app);
									app = null;
		                		}
		                    }
		                    else if (name.equalsIgnoreCase(NAME_NODE_ACHAT))
		                    {
		                    	// Only apps already in the map are updated, so achat elements must
		                    	// come after their app elements in the document.
		                    	if (apps.containsKey(myparser.getAttributeValue(null, ATTR_APPNAME)))
		                    	{
		                    		StructApp appTmp = apps.get(myparser.getAttributeValue(null, ATTR_APPNAME));
								
			                        appTmp.setId(myparser.getAttributeValue(null, ATTR_ID));
			                        
			                        // An app counts as bought only when statut is "1" (case
			                        // ignored). Any other value gives false.
			                        appTmp.setIsBuy(myparser.getAttributeValue(null, ATTR_STATUT).equalsIgnoreCase("1"));
			                        app = null;
		                    	}
		    
		                    }
		                    else if (name.equalsIgnoreCase(NAME_NODE_ACCUEIL) && appliAccueil != null)
		                    {
		                    	appliAccueil.setURL(myparser.getAttributeValue(null, ATTR_URL));
		                    	appliAccueil.setTS(myparser.getAttributeValue(null, ATTR_TS));
		                    }
		                    break;
		            }
					eventType = myparser.next();
				}
			}
			catch (XmlPullParserException e)
			{
				Log.d("GameFacilotabError", "probleme GestionXmlApps getXmlDataApps XmlPullParserException: "+e.getCause());
				// On failure, any apps already put into the map stay there, so the map can be
				// partly filled.
				readDataOk = false;
			}
			catch(IOException ex)
			{
				Log.d("GameFacilotabError", "probleme GestionXmlApps getXmlDataApps IOException: "+ex.getCause());
				readDataOk = false;
			}

			
		return(readDataOk);
	}
	
}
