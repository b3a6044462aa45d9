package com.bratator.FacilotabS;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.bratator.FacilotabS.ServiceSynchro.OnSynchro.TypeSynchro;
import com.bratator.FacilotabS.util.Contact.ParserXMLContact;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.InfosSynchros.ParserXMLInfosSynchro;
import com.bratator.FacilotabS.util.Shortcut.GestionDatasShortcut;
import com.bratator.FacilotabS.util.Shortcut.ParserXMLShortcut;
import com.bratator.FacilotabS.util.Shortcut.StructShortcut;
import com.bratator.FacilotabS.util.GestionDatasApplications;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFicheContact;
import com.bratator.FacilotabS.util.StructInfosSynchros;
import com.bratator.FacilotabS.util.Utilisateur.ParserXMLUser;
import com.bratator.utils.Application.ParserXMLApplication;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FavorisWeb.GestionFavoriWeb;
import com.bratator.utils.FavorisWeb.ParserXMLFavorisWeb;
import com.bratator.utils.FavorisWeb.StructFavoriWeb;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J21 Synchronisation: ServiceSynchro, as the app starts it, and "Synchroniser ce compte" (Settings) exchange the
 * account's data with the sync server (its stand-in, stubs/webservices/SyncServices). The rules the merge of the
 * server's answers rests on are then tested on the parsers the sync classes give the answers to.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronisationTest {

    /**
     * Robolectric gives each test a new application, so this field does not carry state between
     * tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void endProcess() throws Exception {
        if (Person.webServices != null)
            Person.webServices.stop();
        Person.webServices = null;
        NewProcess.end();
    }

    private static InputStream reply(String xml) {
        // The XML declaration is prepended and the text encoded as UTF-8, so accented labels such
        // as "Météo" reach the parser as the declaration says.
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    /** A contact as the server sends it (the same attributes the tablet sends). */
    private static String contactXml(String id, String first, String last, String mail, String phone, boolean remove) {
        // Arguments are inserted without escaping, so they must not contain a quote, < or &.
        return "<Contact Id=\"" + id + "\" FirstName=\"" + first + "\" LastName=\"" + last + "\" Mail=\"" + mail
                + "\" Phone=\"" + phone + "\" IdSkype=\"\" Address=\"\" Address2=\"\" CP=\"\" City=\"\" Country=\"\" Birthday=\"\""
                + " IsHelping=\"false\" IsPersonClose=\"false\" IsRemove=\"" + remove + "\" Image=\"\"/>";
    }

    private static String favouriteXml(long id, boolean actif, String title, String url, int order, int opening) {
        // actif becomes 1 or 0. date_edit is in seconds, and the favourites test expects it back
        // as that number times 1000, in milliseconds.
        return "<favori id=\"" + id + "\" actif=\"" + (actif ? 1 : 0) + "\" titre=\"" + title + "\" url=\"" + url
                + "\" id_parent=\"0\" ordre=\"" + order + "\" date_edit=\"1700000000\" lock=\"0\" type_ouverture=\"" + opening + "\"/>";
    }

    private static String tileXml(long id, int type, String data, String label, boolean remove) {
        // Every tile gets order 20; the tile test relies on this for the place a changed tile
        // takes.
        return "<raccourci idShortcut=\"" + id + "\" data=\"" + data + "\" typeData=\"" + type + "\" ordre=\"20\" dateEdit=\"1700000000\""
                + " libelle=\"" + label + "\" flag=\"0\" color=\"0\" idParent=\"0\" isRemove=\"" + remove + "\"/>";
    }

    private StructContact contact(String first, String last, String email, String phone) {
        StructContact c = new StructContact(app);
        c.setFirstName(first);
        c.setLastName(last);
        c.setPhone(phone);
        c.setEmail(email);
        return c;
    }

    private static StructShortcut tile(StructShortcut.TShortcut type, String data, String label) {
        StructShortcut tile = new StructShortcut();
        tile.setTypeShortcut(type);
        tile.setData(data);
        tile.setLibelle(label);
        return tile;
    }

    private static List<String> contacts(StructAccount account) {
        List<String> list = new ArrayList<>();
        // Read from a freshly reopened account, so the list shows what was stored, not the objects
        // held in memory.
        for (StructContact c : AccountOnTablet.reopen(account).getListContacts())
            list.add(c.getDisplayName() + "#" + c.getIdContact());
        return list;
    }

    private static List<String> favourites(StructAccount account) {
        GestionFavoriWeb favourites = AccountOnTablet.reopen(account).getGestionFavoriWeb();
        // The list is loaded from storage before it is read.
        favourites.loadListWebs(true);
        List<String> list = new ArrayList<>();
        for (StructFavoriWeb f : favourites.getListFavs())
            list.add(f.getLibelle() + "#" + f.getIdWeb());
        return list;
    }

    /** "label#id=data" of the home tiles that are not the app's own. */
    private static List<String> tiles(StructAccount account) {
        List<String> list = new ArrayList<>();
        for (StructShortcut s : AccountOnTablet.reopen(account).getGestionDatasShortcuts(null).getListShortcut())
            if (!s.getTypeShortcut().isDefaultFacilotab())
                list.add(s.getLibelle() + "#" + s.getIdShortcut() + "=" + s.getData());
        return list;
    }

    /** Where the tile removals confirmed by the server wait to be sent back (GestionShortcutSync's file). */
    private static File removedTilesFile(StructAccount account) {
        // One file per account, in the folder named after the account's normalised address.
        return ManageDisk.getFile(account.getCtx(), "shortcuts_remove.xml", account.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
    }

    /** The passes of ServiceSynchro that ended (each tells the app's screens what it changed). */
    private int passes() {
        int passes = 0;
        // Robolectric keeps every broadcast sent during the test, so the count only grows:
        // passes() == 2 means the second pass has ended.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (FullScreenMainActivity.INFOS_UPDATED_ACTION.equals(sent.getAction()))
                passes++;
        return passes;
    }

    /** A file of the server's copy of the account (the stand-in's data for this tablet and account). */
    private File held(String name) {
        // The path holds the tablet's serial and a fixed account address, so it only finds files
        // for an account stored under that address.
        return Person.webServices.file("sync/" + SystemInfos.getSerial(app) + "/marie.dupont@mail.example/" + name);
    }

    private String heldText(String name) {
        try {
            return Files.readString(held(name).toPath());
        } catch (IOException none) {
            return "";
        }
    }

    /**
     * A thread of the app whose class name ends so still runs: "$Synchronisation" for a sync thread (GestionContact's,
     * GestionFavWebSync's, ...), "$SynchroComptes" for ServiceSynchro's pass thread.
     */
    private static boolean running(String classNameEnd) {
        // Every live thread in the JVM is scanned by the end of its class name; a thread of
        // another class is never counted.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith(classNameEnd))
                return true;
        return false;
    }

    /**
     * A tablet in use: a contact, a web favourite and a home shortcut that the person adds go to the server with
     * "Synchroniser ce compte"; a contact and a favourite added on the server's side show in the app's contacts and
     * favourites after ServiceSynchro's next pass.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void accountDataGoesToTheServerAndComesBackWithTheServersChanges() throws Exception {
        Person.newTablet(true);
        AccountOnTablet.inUse();
        AppStart.bootedLongAgo();
        Activity activity = AppStart.launchLauncher();
        // runStartedService returns null when the app did not start the service on launch.
        assertNotNull("the app did not start ServiceSynchro", AppStart.runStartedService(ServiceSynchro.class, null));
        assertTrue("ServiceSynchro's first pass", Person.waitUntil(() -> passes() == 1));

        // as ViewContact, ViewEditFavorisWeb and ViewParamsShortcutSelect add them
        StructAccount account = BaseSplitActivity.getFacilotabClass().getAccountCurrent();
        // Added straight through the account's objects rather than through their screens.
        assertTrue(account.addContact(contact("Jeanne", "Martin", "jeanne.martin@mail.example", "")));
        assertTrue(account.getGestionFavoriWeb().addFav(new StructFavoriWeb("https://journal.example/", "Journal")));
        assertTrue(account.getGestionDatasShortcuts(null).addShortcut(tile(StructShortcut.TShortcut.tsApp, "com.example.radio", "Radio"), true, null));
        Person.openSettings(activity);
        Person.openSettingsEntry(activity, "17. Synchronisation");
        Person.tap(activity, "Synchroniser ce compte");
        // The wait also lasts until no sync thread runs, so the file edits below do not overlap a
        // synchronisation still writing these files.
        assertTrue("the server holds them", Person.waitUntil(() -> heldText("contacts.xml").contains("jeanne.martin@mail.example")
                && heldText("favoris.xml").contains("https://journal.example/") && heldText("raccourcis.xml").contains("com.example.radio")
                && !running("$Synchronisation")));

        // on the server's side, a contact and a favourite are added for this tablet and account
        Files.writeString(held("contacts.xml").toPath(), heldText("contacts.xml").replace("</Contacts>",
                contactXml("9001", "Paul", "Roux", "paul.roux@mail.example", "", false) + "</Contacts>"));
        Files.writeString(held("favoris.xml").toPath(), heldText("favoris.xml").replace("</favoris>",
                favouriteXml(9002, true, "Loto", "https://loto.example/", 2, 0) + "</favoris>"));
        // ServiceSynchro's next pass comes a minute after the last one (its pace while the app is in front)
        Person.waitFor(60_000);
        assertTrue("ServiceSynchro's next pass", Person.waitUntil(() -> passes() == 2));

        Person.tap(activity, "Accueil");
        Person.tap(activity, "Contacts");
        // On failure the message lists the screen's texts.
        assertNotNull(Person.texts(activity).toString(), Person.shown(activity, "Paul Roux"));
        Person.tap(activity, "Accueil");
        Person.openSettings(activity);
        Person.openSettingsEntry(activity, "18. Favoris");
        assertNotNull(Person.texts(activity).toString(), Person.shown(activity, "Loto"));
    }

    /**
     * A pass that finds no account to sync (none on the tablet yet) still leaves the next one planned: the account
     * stored afterwards goes to the server with the pass a minute later.
     */
    @Test
    public void passWithoutAccountLeavesTheNextPassPlanned() throws Exception {
        Person.newTablet(true);
        AppStart.bootedLongAgo();
        // The service is created directly, with no activity, so no account exists during the first
        // pass.
        Robolectric.buildService(ServiceSynchro.class).create();
        Person.waitFor(60_000);
        // The end of the pass is waited for by its thread rather than by a broadcast.
        assertTrue("the pass without account ended", Person.waitUntil(() -> !running("$SynchroComptes")));

        AccountOnTablet.inUse();
        Person.waitFor(60_000);
        assertTrue("ServiceSynchro's next pass", Person.waitUntil(() -> passes() == 1));
    }

    /**
     * The server's summary gives, in seconds, when each kind of data last changed there; the kinds newer than the
     * tablet's dates (milliseconds) are to be fetched, added to those the tablet already knows it must send.
     */
    @Test
    public void summaryTellsWhichDataToFetch() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        StructInfosSynchros dates = account.getInfosSynchro();
        // Tablet dates are in milliseconds: 1_700_000_000_000 ms equals the server's 1700000000 s.
        // The shortcut date is never set.
        dates.setDateContacts(1_700_000_000_000L);
        dates.setDateWeb(1_700_000_000_000L);
        dates.setDateApplications(1_700_000_000_000L);
        dates.setDateUser(1_700_000_000_000L);
        dates.setDateUserParams(1_700_000_000_000L);
        assertTrue(account.saveInfosSynchro(dates));
        // Reopened so the parser compares with the dates read from storage.
        account = AccountOnTablet.reopen(account);

        // tsShortcut stands for data the tablet already knows it must send; the parser only adds
        // to this set.
        Set<TypeSynchro> toSync = EnumSet.of(TypeSynchro.tsShortcut);
        // Traced against the assertion below: contacts are equal, so not fetched; favourites are
        // 60 s newer, so fetched; apps is not a number, so skipped; shortcuts "1" is older but
        // already in the set; user params are 1 s newer, so fetched; ts_user is missing, so the
        // user is not added.
        assertTrue(new ParserXMLInfosSynchro(account).readerXML(reply("<infos_synchros ts_contacts=\"1700000000\""
                + " ts_favweb=\"1700000060\" ts_apps=\"inconnu\" ts_shortcuts=\"1\" ts_user_params=\"1700000001\"/>"), toSync));
        assertEquals(EnumSet.of(TypeSynchro.tsShortcut, TypeSynchro.tsFavWeb, TypeSynchro.tsUserParams), toSync);

        // An unfinished document makes readerXML return false.
        assertFalse(new ParserXMLInfosSynchro(account).readerXML(reply("<infos_synchros"), toSync));
    }

    /** A contact the server changed is updated, one it removed is removed; a contact without a valid id stops the merge there. */
    @Test
    public void contactsAnswerUpdatesRemovesAndStopsAtABadContact() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        StructContact jeanne = contact("Jeanne", "Martin", "jeanne.martin@mail.example", "");
        StructContact albert = contact("Albert", "Petit", "", "0622334455");
        account.addContact(jeanne);
        account.addContact(albert);

        // Both entries carry the tablet's own ids: the first changes the last name, and the second
        // is marked IsRemove.
        assertTrue(new ParserXMLContact(app, account).readerXML(reply("<Contacts>"
                + contactXml("" + jeanne.getIdContact(), "Jeanne", "Roux", "jeanne.martin@mail.example", "", false)
                + contactXml("" + albert.getIdContact(), "Albert", "Petit", "", "0622334455", true) + "</Contacts>")));
        assertEquals(List.of("Jeanne Roux#" + jeanne.getIdContact()), contacts(account));

        account = AccountOnTablet.reopen(account);
        // 503 is stored, then the contact with an empty id stops the merge. So 504, though valid,
        // is never added, and readerXML returns false while 503 stays stored.
        assertFalse(new ParserXMLContact(app, account).readerXML(reply("<Contacts>"
                + contactXml("503", "Lucie", "Blanc", "lucie.blanc@mail.example", "", false)
                + contactXml("", "Marc", "Noir", "marc.noir@mail.example", "", false)
                + contactXml("504", "Eva", "Gris", "eva.gris@mail.example", "", false) + "</Contacts>")));
        assertEquals(List.of("Jeanne Roux#" + jeanne.getIdContact(), "Lucie Blanc#503"), contacts(account));
    }

    /**
     * A favourite the server made inactive is deleted; one it opens with the old "1" opens in Chrome; when it gives
     * its id to a favourite of the tablet, the home tile that opens that favourite follows.
     */
    @Test
    public void favouritesAnswerDeletesConvertsAndRenumbersTheTile() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        GestionFavoriWeb local = account.getGestionFavoriWeb();
        StructFavoriWeb journal = new StructFavoriWeb("https://journal.example/", "Journal");
        StructFavoriWeb meteo = new StructFavoriWeb("https://www.meteo.example/", "Météo");
        local.addFav(journal);
        local.addFav(meteo);
        // The tile's data is the local favourite's id written as text.
        StructShortcut journalTile = tile(StructShortcut.TShortcut.tsWeb, "" + journal.getIdWeb(), "Journal");
        account.getGestionDatasShortcuts(null).addShortcut(journalTile, true, null);

        // The Météo favourite is inactive, so it is deleted. Loto comes with opening 1. map_favori
        // moves the local Journal favourite to the server id 7001.
        assertTrue(new ParserXMLFavorisWeb(app, account).readerXML(reply("<favoris>"
                + favouriteXml(meteo.getIdWeb(), false, "Météo", "https://www.meteo.example/", 2, 0)
                + favouriteXml(7005, true, "Loto", "https://loto.example/", 3, 1)
                + "<map_favori id_tab=\"" + journal.getIdWeb() + "\" id_web=\"7001\"/></favoris>")));

        assertEquals(List.of("Journal#7001", "Loto#7005"), favourites(account));
        GestionFavoriWeb stored = AccountOnTablet.reopen(account).getGestionFavoriWeb();
        stored.loadListWebs(true);
        // Index 1 is Loto, the second entry in the list asserted just above.
        StructFavoriWeb loto = stored.getWeb(1);
        assertEquals(StructFavoriWeb.TAppOpen.tdpChrome, loto.getOpenApp());
        // The reply's 1700000000 s is stored as milliseconds.
        assertEquals(1_700_000_000_000L, loto.getDate_edit());
        // The tile keeps its own id while its data follows the favourite to 7001.
        assertEquals(List.of("Journal#" + journalTile.getIdShortcut() + "=7001"), tiles(account));
    }

    /**
     * Home tiles: a tile whose data is a number (a favourite's id) takes the server's only when it is higher (the
     * tablet's own ids are below zero); a tile the server removed is deleted and its removal written to be sent back.
     */
    @Test
    public void tilesAnswerKeepsHigherIdsAndRecordsRemovals() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        GestionDatasShortcut local = account.getGestionDatasShortcuts(null);
        // A negative data value is a tablet-made favourite id; 7001 is one already given by the
        // server.
        StructShortcut journal = tile(StructShortcut.TShortcut.tsWeb, "-3", "Journal");
        StructShortcut loto = tile(StructShortcut.TShortcut.tsWeb, "7001", "Loto");
        StructShortcut radio = tile(StructShortcut.TShortcut.tsApp, "com.example.radio", "Radio");
        local.addShortcut(journal, true, null);
        local.addShortcut(loto, true, null);
        local.addShortcut(radio, true, null);
        File removed = removedTilesFile(account);

        // Journal has -3 locally and the server sends 7003, which is higher, so it is taken. Loto
        // has 7001 locally and the server sends 15, so it keeps 7001. Radio is marked isRemove, so
        // it is deleted and written to the file at this path.
        assertTrue(new ParserXMLShortcut(app, account).readerXML(reply("<raccourcis>"
                + tileXml(journal.getIdShortcut(), 1, "7003", "Journal", false)
                + tileXml(loto.getIdShortcut(), 1, "15", "Loto", false)
                + tileXml(radio.getIdShortcut(), 2, "com.example.radio", "Radio", true) + "</raccourcis>"), removed.getPath()));

        // Journal took the server's values, its place (order 20) too
        assertEquals(List.of("Loto#" + loto.getIdShortcut() + "=7001", "Journal#" + journal.getIdShortcut() + "=7003"), tiles(account));
        String removals = new String(Files.readAllBytes(removed.toPath()), StandardCharsets.UTF_8);
        assertTrue(removals.contains("libelle=\"Radio\"") && removals.contains("isRemove=\"true\""));
    }

    private static String appXml(long id, String name, String packageName, int order, boolean show) {
        return "<application idApp=\"" + id + "\" appName=\"" + name + "\" packageName=\"" + packageName + "\" versionName=\"1.0\""
                + " versionCode=\"1\" ordre=\"" + order + "\" isShow=\"" + (show ? 1 : 0) + "\" date_edit=\"1700000000\"/>";
    }

    /** "package#id" of the account's applications, as the app lists them from its database and the installed apps. */
    private static List<String> applications(StructAccount account, List<StructApplication> installed) {
        StructAccount reopened = AccountOnTablet.reopen(account);
        reopened.setListAppTablette(installed);
        List<String> list = new ArrayList<>();
        for (StructApplication a : reopened.getGestionDatasApps().getListApps())
            list.add(a.getPackageName() + "#" + a.getIdApp());
        return list;
    }

    /**
     * Applications: one the server shows is added when it is installed on the tablet (not otherwise); one it hides
     * leaves the list; the server gives its id to an application the tablet added.
     */
    @Test
    public void applicationsAnswerFollowsWhatIsInstalled() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        PackageManager pm = app.getPackageManager();
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each package gets a launcher activity in the shadow package manager, so getInstalledApps
        // lists it; com.example.absent is never registered.
        for (String packageName : List.of("com.example.radio", "com.example.loto", "com.example.bridge")) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            shadowOf(pm).addIntentFilterForActivity(main, launcher);
        }
        ArrayList<StructApplication> installed = new ArrayList<>();
        ManagerPackageInfo.getInstalledApps(installed, app, true, true, true);
        account.setListAppTablette(installed);
        GestionDatasApplications local = account.getGestionDatasApps();
        StructApplication bridge = new StructApplication();
        bridge.setPackageName("com.example.bridge");
        bridge.setAppName("Bridge");
        // Added before the reply as the tablet's own application; map_application below gives it
        // the server id 804.
        bridge.setOrdre(-1);
        assertTrue(local.addApp(bridge, true));
        // Bridge is the only application in the list at this point, so index 0 is bridge.
        long bridgeId = local.getListApps().get(0).getIdApp();
        String icons = ManageDisk.getPathFile(app, "iconApps.xml", account.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);

        // Radio and Loto are installed, so they are added with 801 and 802. The absent package is
        // not installed, so it is skipped. Bridge is renumbered 804.
        assertTrue(new ParserXMLApplication(account).readerXML(reply("<applications>"
                + appXml(801, "Radio", "com.example.radio", 2, true) + appXml(802, "Loto", "com.example.loto", 3, true)
                + appXml(803, "Absente", "com.example.absent", 4, true)
                + "<map_application idApp=\"" + bridgeId + "\" idWeb=\"804\"/></applications>"), icons));
        assertEquals(List.of("com.example.bridge#804", "com.example.radio#801", "com.example.loto#802"), applications(account, installed));

        account = AccountOnTablet.reopen(account);
        account.setListAppTablette(installed);
        // Loto now comes with isShow 0, so it leaves the list; Radio, missing from this reply,
        // stays.
        assertTrue(new ParserXMLApplication(account).readerXML(reply("<applications>"
                + appXml(802, "Loto", "com.example.loto", 3, false) + "</applications>"), icons));
        assertEquals(List.of("com.example.bridge#804", "com.example.radio#801"), applications(account, installed));
    }

    /** The user's identity from the server fills the account; the account's own e-mail stays; a sex that is not a number is left. */
    @Test
    public void userAnswerFillsTheAccountIdentity() throws Exception {
        StructAccount account = AccountOnTablet.create("marie.durand@mail.example");
        // The same parser reads both replies; getInfosUser gives the identity from the latest one.
        ParserXMLUser parser = new ParserXMLUser();

        // Sexe "2" maps to tsF. The reply's different Mail does not replace the account's own
        // address, as the last assertion shows.
        assertTrue(parser.readerXML(reply("<infos><user Mail=\"autre@mail.example\" FirstName=\"Marie\" LastName=\"Durand\""
                + " Birthday=\"1948.03.12\" Address=\"3 rue des Lilas\" Address2=\"\" CP=\"44000\" City=\"Nantes\" Country=\"France\""
                + " Langue=\"fr\" Telephone=\"0611223344\" Sexe=\"2\"/></infos>")));
        account.copyInfosUser(parser.getInfosUser());

        assertEquals("Marie Durand", account.getDisplayName());
        assertEquals("Nantes", account.getCity());
        assertEquals("0611223344", account.getPhone());
        assertEquals(StructFicheContact.TSexe.tsF, account.getSexe());
        assertEquals("marie.durand@mail.example", account.getEmail());

        // Sexe "F" is not a number, so the sex is left at tsNone.
        assertTrue(parser.readerXML(reply("<infos><user Mail=\"\" FirstName=\"Marie\" LastName=\"Durand\" Sexe=\"F\"/></infos>")));
        assertEquals(StructFicheContact.TSexe.tsNone, parser.getInfosUser().getSexe());
    }
}
