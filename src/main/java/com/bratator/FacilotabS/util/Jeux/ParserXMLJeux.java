/*
 * Parses the game catalog XML entirely inside the constructor. Each app element becomes a
 * StructureInfoJeux. Each achat element sets the purchase flag on the first earlier app with the
 * same id, so an achat must come after its app. A nextOpenDay element, matched case-insensitively,
 * supplies the rollingOpenDay date string. Only XmlPullParserException is caught, which marks the
 * result invalid; other exceptions reach the caller.
 */
package com.bratator.FacilotabS.util.Jeux;

import android.util.Xml;

import com.bratator.utils.GestionLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParserXMLJeux {

    private static String APP = "app";
    private static String DISP_NAME = "dispName";
    private static String APP_NAME = "appName";
    private static String GAME_NAME = "gameName";
    private static String ID_JEU = "id_jeu";
    private static String STORE = "pack_play_store";
    private static String URL = "URL";
    private static String TS = "TS";
    private static String STATUT = "statut";
    private static String ACHAT = "achat";
    private static String NAME_NODE_OD = "nextOpenDay";
    private static String ATTR_ROP = "rollingOpenDay";

    /**
     * Created on START_DOCUMENT, so it can be null when setInput fails and isValidXmlParser is
     * false.
     */
    private List<StructureInfoJeux> listInfoJeux = null;
    private String dateRollingOpenDay = null;
    private boolean isValidXmlParser = true;

    public ParserXMLJeux(InputStream in) throws Exception {
        try {
            int           eventType;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            eventType = parser.getEventType();
            StructureInfoJeux infoJeux = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        listInfoJeux = new ArrayList<>();
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals(APP)) {
                            infoJeux = new StructureInfoJeux();
                            infoJeux.setDispName(parser.getAttributeValue(null, DISP_NAME));
                            infoJeux.setAppName(parser.getAttributeValue(null, APP_NAME));
                            infoJeux.setGameName(parser.getAttributeValue(null, GAME_NAME));
                            // A missing or non-numeric id_jeu makes Integer.valueOf throw
                            // NumberFormatException, which is not caught here.
                            infoJeux.setId(Integer.valueOf(parser.getAttributeValue(null, ID_JEU)));
                            infoJeux.setStore(parser.getAttributeValue(null, STORE));
                            infoJeux.setUrl(parser.getAttributeValue(null, URL));
                            infoJeux.setTS(parser.getAttributeValue(null, TS));
                            listInfoJeux.add(infoJeux);
                        } else if (parser.getName().equals(ACHAT)) {
                            int id = Integer.valueOf(parser.getAttributeValue(null, ID_JEU));
                            for (StructureInfoJeux info : listInfoJeux) {
                                if(info.getId() == id){
                                    // Only the value "1" marks a game as purchased. A missing
                                    // statut attribute makes equals throw a NullPointerException.
                                    info.setStatusPurchase(parser.getAttributeValue(null, STATUT).equals("1"));
                                    break;
                                }
                            }
                        } else if(parser.getName().equalsIgnoreCase(NAME_NODE_OD)){
                            // If there are several nextOpenDay elements, the last one wins.
                            dateRollingOpenDay = parser.getAttributeValue(null, ATTR_ROP);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Games parsed before the error stay in the list, but the parser is flagged invalid,
            // and GestionJeux then deletes the file.
            GestionLog.logError("ParserXMLJeux XmlPullParserException : " + e.getMessage());
            isValidXmlParser = false;
        }
    }

    public List<StructureInfoJeux> getListInfoJeux() {
        return listInfoJeux;
    }

    public String getDateRollingOpenDay() {
        return dateRollingOpenDay;
    }

    public boolean isValidXmlParser() {
        return isValidXmlParser;
    }
}
