/*
 * Works out which sync categories an account needs to synchronise, first from local state and then
 * from the server. Contacts, web favourites, apps and shortcuts are flagged when their saved XML
 * file exists and is not empty. The user category is flagged when its recorded date is unset or
 * older than the account's edit date, and the parameters category when params.xml is newer than
 * its recorded date. If fewer than all six are flagged, it posts the serial, email and app version
 * to the server. ParserXMLInfosSynchro then adds any category whose server date is newer. The
 * returned set is the only output.
 */
package com.bratator.FacilotabS.util.InfosSynchros;

import com.bratator.FacilotabS.ServiceSynchro.OnSynchro.TypeSynchro;
import com.bratator.FacilotabS.util.Contact.GestionContact;
import com.bratator.FacilotabS.util.Shortcut.GestionShortcutSync;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.Application.GestionAppsSynchro;
import com.bratator.utils.FavorisWeb.GestionFavWebSync;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class GestionInfosSynchros {


    /**
     * The %s takes the device serial, which is also sent again in the POST body under "serie".
     */
    private static final String URL_POST = "https://www.tabsync.example/ws/app/syntheseSynchro.php?serie=%s";

    private static final String SERIE = "serie";
    private static final String EMAIL = "email";
    private static final String VERSION = "version";
    public static String SLASH = "/";

    /**
     * Builds a new set on each call, so callers can change it freely. A category being in the set
     * means a synchro is needed for it.
     */
    public static Set<TypeSynchro> getTypeNeedSynchro(StructAccount account){
        Set<TypeSynchro> tabDiff = new HashSet<TypeSynchro>();

        if(needSynchroLocalContact(account)) {
            tabDiff.add(TypeSynchro.tsContacts);
        }
        if(needSynchroLocalWebFavs(account)) {
            tabDiff.add(TypeSynchro.tsFavWeb);
        }
        if(needSynchroLocalApps(account)) {
            tabDiff.add(TypeSynchro.tsApps);
        }
        if(needSynchroLocalShortcut(account)) {
            tabDiff.add(TypeSynchro.tsShortcut);
        }
        if(needSynchroLocalUser(account)) {
            tabDiff.add(TypeSynchro.tsUser);
        }
        if(needSynchroLocalUserParams(account)) {
            tabDiff.add(TypeSynchro.tsUserParams);
        }

        // Ask the server only when some types are not already known to need a synchro
        if(tabDiff.size() < 6) {
            String url = String.format(URL_POST, SystemInfos.getSerial(account.getCtx()));
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(SERIE, SystemInfos.getSerial(account.getCtx()));
            map.put(EMAIL, account.getEmail());
            map.put(VERSION, ManagerPackageInfo.getVersionNamePackage("com.bratator.FacilotabS.market", account.getCtx()));
            // A null stream means no answer from the server. The set then holds only the
            // categories found by the local checks.
            InputStream in = GestionWS.performPostCallClient(url, map, null);
            if (in != null) {
                ParserXMLInfosSynchro parser = new ParserXMLInfosSynchro(account);
                // The parser adds to tabDiff in place and skips categories already in it. Its
                // boolean result is ignored, so a parse error keeps any additions made before the
                // failure.
                parser.readerXML(in, tabDiff);
            }
        }
        return tabDiff;
    }

    private static boolean needSynchroLocalContact(StructAccount account) {
        // The persisted contacts file sits in the account's normalized-mail folder. It counts only
        // when it exists and its length is above zero.
        String pathLocal = ManageDisk.getPathFile(account.getCtx(), GestionContact.NAME_XML_FILE_PER, account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        File f= new File(pathLocal);
        return f.exists() && f.length()> 0;
    }

    private static boolean needSynchroLocalWebFavs(StructAccount account) {
        // Unlike the other local files, the favourites folder is "web/Favoris_" followed by the
        // normalized mail.
        String pathLocal = ManageDisk.getPathFile(account.getCtx(), GestionFavWebSync.NAME_XML_FILE_PER, "web/Favoris_" + account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        File f = new File(pathLocal);
        return f.exists() && f.length()> 0;
    }

    private static boolean needSynchroLocalApps(StructAccount account) {
        String pathLocal = ManageDisk.getPathFile(account.getCtx(), GestionAppsSynchro.NAME_XML_FILE_PER, account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        File f = new File(pathLocal);
        return f.exists() && f.length()> 0;
    }

    private static boolean needSynchroLocalShortcut(StructAccount account) {
        String pathLocal = ManageDisk.getPathFile(account.getCtx(), GestionShortcutSync.NAME_XML_FILE_PER, account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        File f = new File(pathLocal);
        return f.exists() && f.length()> 0;
    }

    private static boolean needSynchroLocalUser(StructAccount account) {
        // True when the user date is zero or negative, or older than the edit date. For example,
        // dateUser 1000 with dateEdit 2000 gives true.
        return account.getInfosSynchro().getDateUser() <= 0 || (account.getInfosSynchro().getDateUser() < account.getDateEdit());
    }

    /**
     * File.lastModified returns 0 for a missing file, so a missing params.xml can trigger only if
     * the recorded params date is negative. For example, a params date of 5000 with a file
     * modified at 8000 gives true, provided the user date is not negative.
     */
    public static boolean needSynchroLocalUserParams(StructAccount account) {
        String sPath = ManageDisk.getPathFile(account.getCtx(),
                "params.xml", account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        File fParam = new File(sPath);

        return account.getInfosSynchro().getDateUser() >= 0 && (account.getInfosSynchro().getDateUserParams() < fParam.lastModified());
    }
}
