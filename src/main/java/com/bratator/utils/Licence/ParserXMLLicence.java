/*
 * Parses the licence web service's XML with an Android pull parser and turns each licence element
 * into a StructInfoLicence appended to the caller's list. Other elements are passed over, and
 * attributes are read by name with no namespace. Any exception ends parsing and makes readerXML
 * return false; entries added before the failure stay in the list, so callers should use the list
 * only on a true result.
 */
package com.bratator.utils.Licence;

import android.content.Context;
import android.util.Xml;

import com.bratator.utils.GestionLog;

import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ParserXMLLicence {
    // Constantes
    private static final String FORMAT_ENCODE = "UTF-8";
    private static final String ENCODE = "encoding";

    private Context context;
    // Attributs
    private static String LICENCES = "licences";
    private static String LICENCE = "licence";
    private static String TYPE_LICENCE = "type_licence";
    private static String DATE_ACT = "date_activation";
    private static String DATE_EXP = "date_expiration";
    private static String NOM_APP = "nom_app";
    private static String EMAIL = "email";
    private static String CAN_TRANSFERT = "can_transfert";
    private static String IS_TRANSFERED = "is_transfered";

    public boolean readerXML(InputStream _fileInput, List<StructInfoLicence> listInfoLicence) {
        boolean ret = true;

        try {
            XmlPullParser parser = Xml.newPullParser();
            // The encoding is passed explicitly as UTF-8 instead of being left to the parser.
            parser.setInput(_fileInput, FORMAT_ENCODE);
            int events = parser.getEventType();

            while (events != XmlPullParser.END_DOCUMENT) {
                switch (events) {
                    case XmlPullParser.START_TAG:
                        String sTag = parser.getName();
                        if (sTag.equals(LICENCE)) {
                            StructInfoLicence infos = new StructInfoLicence();

                            // Dates arrive in seconds and are stored in milliseconds: "86400"
                            // becomes 86400000. A missing attribute leaves the field at its
                            // default; non-numeric text throws NumberFormatException and fails the
                            // whole parse.
                            String vDateActivation = parser.getAttributeValue(null, DATE_ACT);
                            if (vDateActivation != null) {
                                long dateActivation = Long.valueOf(vDateActivation) * 1000;
                                infos.setDate_activation(dateActivation);
                            }

                            String vDateExpiration = parser.getAttributeValue(null, DATE_EXP);
                            if (vDateExpiration != null) {
                                long dateExpiration = Long.valueOf(vDateExpiration) * 1000;
                                infos.setDate_expiration(dateExpiration);
                            }

                            // type_licence is required: when it is absent, Integer.valueOf(null)
                            // throws NumberFormatException and the method returns false.
                            int type = Integer.valueOf(parser.getAttributeValue(null, TYPE_LICENCE));
                            infos.settActivation(StructInfoLicence.TActivation.getActivation(type));

                            infos.setName(parser.getAttributeValue(null, NOM_APP));
                            infos.setEmail(parser.getAttributeValue(null, EMAIL));

                            // Only the exact text "1" sets the flag; any other value or a missing
                            // attribute leaves it at its default.
                            String canTransf = parser.getAttributeValue(null, CAN_TRANSFERT);
                            if (canTransf != null && canTransf.equals("1"))
                                infos.setCan_transfert(true);

                            String isTransf = parser.getAttributeValue(null, IS_TRANSFERED);
                            if (isTransf != null && isTransf.equals("1"))
                                infos.setIs_transfered(true);

                            listInfoLicence.add(infos);
                            infos.gettActivation().isActivationTab();
                        }
                        break;
                }
                // next() also steps through text and end tags; only start tags named licence are
                // acted on.
                events = parser.next();
            }
        } catch (Exception ex) {
            GestionLog.logError("Error ParserXMLLicence.readXMLFile : " + ex.getMessage());
            ret = false;
        }

        return ret;
    }
}
