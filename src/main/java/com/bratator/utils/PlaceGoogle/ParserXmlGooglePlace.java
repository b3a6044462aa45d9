/*
 * Parses a downloaded geocoding XML file in one forward pass inside the constructor and keeps the
 * places found in a list that getPlacesXml returns. The last text seen is held in a variable and
 * consumed when the matching end tag arrives. A flag marks whether parsing is inside a location
 * element, and a status value decides which results are kept. Errors such as a missing file or an
 * unreadable number are logged and stop parsing, leaving the places already added in the list.
 */
package com.bratator.utils.PlaceGoogle;

import android.util.Xml;

import com.bratator.utils.GestionLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/*
 Reads a geocoding XML response: a <status> element (only "OK" is accepted),
 then <result> elements each holding a <formatted_address> and a
 <geometry><location><lat/><lng/></location></geometry> block.
 */

public class ParserXmlGooglePlace {
    private List<StructPlaceGoogle> placesXml = new ArrayList<>();
    private static String STATUS = "status";
    private static String RESULT = "result";
    private static String FORM_ADD = "formatted_address";
    private static String GEOMETRY = "geometry";
    private static String LOCATION = "location";
    private static String LATITUDE = "lat";
    private static String LONGITUDE = "lng";
    private static String ADD_COMP = "address_component";
    private static String TYPE = "type";
    private static String LONG_NAME = "long_name";

    /**
     * Starts unknown; a status text of OK makes it valid, and any other or missing text makes it
     * an error, which ends the loop.
     */
    private enum TStatus {
        tsUnknown,
        tsValid,
        tsError
    }

    public List<StructPlaceGoogle> getPlacesXml() {
        return placesXml;
    }

    public ParserXmlGooglePlace(String pPathFile) {
        InputStream input = null;
        try {
            boolean bLocation = false;
            String text = null;
            TStatus status = TStatus.tsUnknown;
            // An object exists before the first result tag, so values ending before any result go
            // into a throwaway place instead of a null reference.
            StructPlaceGoogle placeGoogle = new StructPlaceGoogle();

            XmlPullParser xmlFactoryObject = Xml.newPullParser();
            input = new FileInputStream(pPathFile);
            xmlFactoryObject.setInput(input, "UTF-8");

            int event = xmlFactoryObject.getEventType();

            while (event != XmlPullParser.END_DOCUMENT && status != TStatus.tsError) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if(xmlFactoryObject.getName()!=null) {
                            // Each opening result tag starts a fresh place, so values from one
                            // result do not carry into the next.
                            if (xmlFactoryObject.getName().equals(LOCATION))
                                bLocation = true;
                            else if (xmlFactoryObject.getName().equals(RESULT))
                                placeGoogle = new StructPlaceGoogle();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        // Whitespace between tags also arrives as text, and an element with no
                        // text of its own leaves earlier text in place, so an empty
                        // formatted_address takes whatever text came before it.
                        text = xmlFactoryObject.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        // lat and lng count only while inside location, so same-named elements
                        // elsewhere are ignored; Double.valueOf throws on text that is not a
                        // number, ending the parse through the catch below.
                        if(xmlFactoryObject.getName()!=null) {
                            if (xmlFactoryObject.getName().equals(LOCATION))
                                bLocation = false;
                            else if (xmlFactoryObject.getName().equals(RESULT)) {
                                // A result is kept only if an OK status was already read, so
                                // results appearing before the status element are dropped.
                                if (status == TStatus.tsValid)
                                    placesXml.add(placeGoogle);
                            }
                            else if (xmlFactoryObject.getName().equals(STATUS)) {
                                if (text == null)
                                    status = TStatus.tsError;
                                else if (text.equals("OK"))
                                    status = TStatus.tsValid;
                                else
                                    status = TStatus.tsError;
                            }
                            else if (xmlFactoryObject.getName().equals(FORM_ADD))
                                placeGoogle.setPlaceShow(text);
                            else if ((bLocation)&&(xmlFactoryObject.getName().equals(LATITUDE)))
                                placeGoogle.setLatitude(Double.valueOf(text));
                            else if ((bLocation)&&(xmlFactoryObject.getName().equals(LONGITUDE)))
                                placeGoogle.setLongitude(Double.valueOf(text));
                        }
                        break;
                }
                event = xmlFactoryObject.next();
            }
        }
        catch (Exception e) {
            GestionLog.logError("error ParserXmlGooglePlace create : " + e.getMessage());
        }
        finally {
            // The stream is closed in every case, including after a parse error.
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    GestionLog.logError("error ParserXmlGooglePlace close : " + e.getMessage());
                }
            }
        }
    }

}
