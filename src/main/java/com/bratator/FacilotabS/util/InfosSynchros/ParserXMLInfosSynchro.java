/*
 * Reads the server's sync summary XML and adds to a caller-supplied set each category whose server
 * timestamp is newer than the one recorded on the account. On every infos_synchros start tag it
 * reads six attributes, one per category, and skips categories already in the set. Server
 * timestamps are in seconds and are compared against local milliseconds divided by 1000. The
 * account's sync dates are only read here, never changed.
 */
package com.bratator.FacilotabS.util.InfosSynchros;

import android.util.Xml;

import com.bratator.FacilotabS.ServiceSynchro.OnSynchro.TypeSynchro;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructInfosSynchros;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;

import java.io.InputStream;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class ParserXMLInfosSynchro {

    /**
     * This element's attributes carry the server timestamp for each category.
     */
    private static String INFOS_SYNCROS = "infos_synchros";
    private static final String FORMAT_ENCODE = "UTF-8";
    private static final String ENCODE = "encoding";


    /**
     * Each attribute name is paired with one TypeSynchro in readerXML. Changing a name here
     * changes which attribute that category reads.
     */
    private static String TS_CONTACTS = "ts_contacts";
    private static String TS_APPS = "ts_apps";
    private static String TS_FAVWEB = "ts_favweb";
    private static String TS_SHORTCUTS = "ts_shortcuts";
    private static String TS_USER = "ts_user";
    private static String TS_USER_PARAMS = "ts_user_params";

    private static final String SLASH = "/";

    private StructAccount account;

    public ParserXMLInfosSynchro(StructAccount account){
        this.account = account;
    }

    /**
     * tabIgnore is both input and output: categories already in it are skipped, and newer ones are
     * added. Returns false when any exception occurs, but additions made before it remain. The
     * stream is not closed here.
     */
    public boolean readerXML(InputStream in, Set<TypeSynchro> tabIgnore){
        boolean ret = true;
        try {
            StructInfosSynchros infos = account.getInfosSynchro();

            int           eventType;
            String        nameBalise;
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, FORMAT_ENCODE);
            eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG){
                     nameBalise = parser.getName();
                     // If several infos_synchros elements appear, each one is processed.
                     // Categories added by an earlier element are skipped by later ones.
                     if (nameBalise.equals(INFOS_SYNCROS)) {

                         readAttributInfosSynchros(TypeSynchro.tsContacts, TS_CONTACTS, tabIgnore, infos, parser);
                         readAttributInfosSynchros(TypeSynchro.tsApps, TS_APPS, tabIgnore, infos, parser);
                         readAttributInfosSynchros(TypeSynchro.tsFavWeb, TS_FAVWEB, tabIgnore, infos, parser);
                         readAttributInfosSynchros(TypeSynchro.tsShortcut, TS_SHORTCUTS, tabIgnore, infos, parser);
                         readAttributInfosSynchros(TypeSynchro.tsUser, TS_USER, tabIgnore, infos, parser);
                         readAttributInfosSynchros(TypeSynchro.tsUserParams, TS_USER_PARAMS, tabIgnore, infos, parser);

                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            GestionLog.logError("Error ParserXMLInfosSynchro.readXMLFile : " + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * An attribute that is missing or not accepted by tryStrToLong is ignored, so that category is
     * left out of the set.
     */
    private void readAttributInfosSynchros(TypeSynchro typeSynchro, String nameBalise, Set<TypeSynchro> tabIgnore, StructInfosSynchros infos, XmlPullParser parser) {
        String attrDate;
        if(!tabIgnore.contains(typeSynchro)){
            attrDate = parser.getAttributeValue(null, nameBalise);
            if(GestionString.tryStrToLong(attrDate)) {
                long dateServeur = Long.parseLong(attrDate);
                // Stays 0 for any category the switch does not handle, so any positive server date
                // would add it.
                long dateLocal=0;

                switch (typeSynchro){
                    case tsApps:
                        dateLocal = infos.getDateApplications();
                        break;
                    case tsContacts:
                        dateLocal = infos.getDateContacts();
                        break;
                    case tsFavWeb:
                        dateLocal = infos.getDateWeb();
                        break;
                    case tsShortcut:
                        dateLocal = infos.getDateShortcut();
                        break;
                    case tsUser:
                        dateLocal = infos.getDateUser();
                        break;
                    case tsUserParams:
                        dateLocal = infos.getDateUserParams();
                        break;
                }

                // Server date is in seconds, local date in milliseconds
                if(dateServeur > dateLocal/1000) {
                    tabIgnore.add(typeSynchro);
                }
            }
        }
    }
}
