/*
 * Robolectric tests of news feeds. A JDK HttpServer on the loopback interface serves bodies that
 * each test puts in the pages map, and it counts requests per path in hits. Lookups run
 * ThreadGetInfoRss as a shortcut would and then read the record RssInfoBdd stored for the site.
 * Other tests call ParserXmlRss directly, enter partner codes through the settings screens, or
 * wait for a feed article to arrive as a mail message. Each test ends by stopping the server and
 * starting a new process.
 */
package com.bratator.utils.RSS;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bratator.FacilotabS.AndroidKeyStore;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.MailProvider;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;

import com.bratator.utils.GestionDate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 News / RSS: a partner's news feeds and a site's feed, whose articles the news screens list. */
@RunWith(RobolectricTestRunner.class)
public class NewsRssTest {

    /**
     * A page whose RSS alternate link points with a root-relative href to the feed, the form the
     * app follows to find a site's feed.
     */
    private static final String PAGE_WITH_FEED = "<html><head><title>Village</title>\n"
            + "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"Actus\" href=\"/actus.xml\">\n"
            + "</head><body>Bienvenue</body></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a path to the body it serves; a path missing here gets 404. Concurrent maps are used
     * because the server thread reads these while the test thread writes them.
     */
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /**
     * Requests per path, counted for every request, including those answered with 404.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private HttpServer server;
    private String site;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the system choose a free port on the loopback interface.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the body is looked up, so requests that get 404 count too.
            hits.merge(path, 1, Integer::sum);
            byte[] body = pages.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Ends with "/" so that paths such as "actus.xml" can be appended directly.
        site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopSite() throws Exception {
        // Stopped with no delay, then a new process, so the next test starts clean.
        server.stop(0);
        NewProcess.start();
    }

    private static String item(String title, String pubDate) {
        // The link uses the title's hash code, so articles with different titles get different
        // links in practice. A null pubDate leaves the element out, which gives an undated
        // article.
        return "<item><title>" + title + "</title><link>http://127.0.0.1/" + title.hashCode() + "</link>"
                + (pubDate != null ? "<pubDate>" + pubDate + "</pubDate>" : "") + "</item>";
    }

    private static byte[] feed(String items) {
        // Wraps the items in a single RSS 2.0 channel that declares the media and dc namespaces
        // used by media:thumbnail and dc:creator; encoded in UTF-8 as the declaration says.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>La Gazette du Village</title>"
                + "<description>Nouvelles du village</description>" + items + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The code a partner gives, typed in Settings › "20. Partenaire", brings from the partner service (web-services
     * stand-in, data/partners/CODE.xml) the partner's home tiles, colours, web favourite and news feeds, here two
     * feeds of this test's site, each in a folder of its own: the news tile lists the articles of both, and
     * "Changer de catégorie" › a folder those of its feed. An empty code is not sent, an unknown one refused.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    public void partnerCodeGivesThePartnersColoursAndNewsFeeds() throws Exception {
        // Each feed holds a single dated article, so a list shows which folder's feed it came
        // from.
        pages.put("/gazette.xml", feed(item("Fête de la musique", "Sat, 21 Jun 2025 18:00:00 +0200")));
        pages.put("/club.xml", feed(item("Concours de belote", "Sun, 22 Jun 2025 14:00:00 +0200")));
        Activity activity = startWithNewAccount();
        // colours: menu #1B5E20, menu text #FFEB3B; the folders "Au village" (1) and "Au club" (2) hold a feed each
        Files.write(webServices.file("partners/CLUB77.xml").toPath(), ("<Partenaire><Code value=\"CLUB77\" version=\"3\"/>"
                + "<Name value=\"Club des Aînés\"/><ColorInterface typeInterface=\"0\" colorInterface=\"-14983648\"/>"
                + "<ColorInterface typeInterface=\"1\" colorInterface=\"-5317\"/>"
                + "<Raccourci typeData=\"17\" libelle=\"Nouvelles\" data=\"\" ordre=\"1\" dateEdit=\"1750000000\" flag=\"0\" idParent=\"0\"/>"
                + "<Raccourci typeData=\"15\" libelle=\"Appeler le club\" data=\"0123456789\" ordre=\"2\" dateEdit=\"1750000000\" flag=\"0\" idParent=\"0\"/>"
                + "<FavorisWeb libelle=\"Site du club\" url=\"" + site + "\" ordre=\"1\" typeLock=\"0\" appOpen=\"0\"/>"
                + "<RssInfos libelle=\"Au village\" interval=\"900000\" id_category=\"1\" id_category_parent=\"0\" ordre=\"1\"/>"
                + "<RssInfos libelle=\"Au club\" interval=\"900000\" id_category=\"2\" id_category_parent=\"0\" ordre=\"2\"/>"
                + "<RssInfos libelle=\"La Gazette\" url=\"" + site + "gazette.xml\" interval=\"900000\" id_category=\"0\" id_category_parent=\"1\" ordre=\"3\"/>"
                + "<RssInfos libelle=\"Le Club\" url=\"" + site + "club.xml\" interval=\"900000\" id_category=\"0\" id_category_parent=\"2\" ordre=\"4\"/>"
                + "</Partenaire>").getBytes(StandardCharsets.UTF_8));
        openSettings(activity);
        openSettingsEntry(activity, "20. Partenaire");
        EditText code = activity.findViewById(R.id.et_code);

        // Tapped while the code field is still empty. The real sleep and the looper wait give any
        // request time to answer, and no dialog may follow.
        tap(activity, "Valider");
        Thread.sleep(500);
        waitFor(500);
        assertNull(shownInDialog("OK"));
        code.setText("INCONNU");
        tap(activity, "Valider");
        assertTrue(waitUntil(() -> shownInDialog("Ce code partenaire n'est pas valide.") != null));
        tap(shownInDialog("OK"));
        code.setText("CLUB77");
        tap(activity, "Valider");
        assertTrue(waitUntil(() -> shownInDialog("Le partenaire CLUB77 a été enregistré.") != null));
        tap(shownInDialog("OK"));

        tap(activity, "Accueil");
        // The partner's call tile is on the home screen and the default gallery tile is not.
        assertNotNull(shown(activity, "Appeler le club"));
        assertNull(shown(activity, "Galerie"));
        tap(activity, "Nouvelles");
        // The news tile lists the articles of both folders' feeds together.
        assertTrue(waitUntil(() -> shown(activity, "Concours de belote") != null && shown(activity, "Fête de la musique") != null));
        TextView title = (TextView) shown(activity, "Actualités : ");
        assertEquals(0xFFFFEB3B, title.getCurrentTextColor());
        // Walks up from the title to the top bar by id; the bar's background is a layer list whose
        // menu layer must carry the partner's menu colour.
        View top = (View) title.getParent();
        while (top.getId() != R.id.ll_top)
            top = (View) top.getParent();
        GradientDrawable menu = (GradientDrawable) ((LayerDrawable) top.getBackground()).findDrawableByLayerId(R.id.background_menu);
        assertEquals(0xFF1B5E20, menu.getColor().getDefaultColor());

        tap(activity, "Changer de catégorie");
        tap(activity, "Au club");
        // Choosing a folder limits the list to that folder's feed.
        assertTrue(waitUntil(() -> shown(activity, "Actualités : Au club") != null && shown(activity, "Concours de belote") != null));
        assertNull(shown(activity, "Fête de la musique"));

        tap(activity, "Accueil");
        openSettings(activity);
        openSettingsEntry(activity, "18. Favoris");
        // The partner's web favourite is added to the favourites list too.
        assertNotNull(texts(activity).toString(), shown(activity, "Site du club"));
    }

    /**
     * A partner's news letter (a "Rss" feed of the partner code) comes as messages with the e-mail the person adds:
     * at the pass after the address is added, its article is stored with its author as the message's sender.
     */
    @Test
    @Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the test mail server's socket factory needs
    public void partnerNewsLetterArticleIsStoredAsAMessageFromItsAuthor() throws Exception {
        MailProvider provider = new MailProvider();
        try {
            // The article date is built at run time, in the RFC 1123 form RSS dates use, one hour
            // ahead of the clock.
            String inAnHour = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now().plusHours(1));
            pages.put("/lettre.xml", feed("<item><title>Atelier tricot</title><link>http://127.0.0.1/tricot</link>"
                    + "<description>Mardi à 14 h, salle des fêtes</description><dc:creator>Paulette</dc:creator>"
                    + "<pubDate>" + inAnHour + "</pubDate></item>"));
            Activity activity = startWithNewAccount();
            AndroidKeyStore.install();
            AppStart.bootedLongAgo();
            provider.android();
            Files.write(webServices.file("partners/LETTRE.xml").toPath(), ("<Partenaire><Code value=\"LETTRE\" version=\"1\"/>"
                    + "<Name value=\"Mairie\"/><Rss libelle=\"La lettre\" url=\"" + site + "lettre.xml\" interval=\"1000\"/>"
                    + "</Partenaire>").getBytes(StandardCharsets.UTF_8));
            openSettings(activity);
            openSettingsEntry(activity, "20. Partenaire");
            ((EditText) activity.findViewById(R.id.et_code)).setText("LETTRE");
            tap(activity, "Valider");
            assertTrue(waitUntil(() -> shownInDialog("Le partenaire LETTRE a été enregistré.") != null));
            tap(shownInDialog("OK"));
            tap(activity, "Accueil");

            // network(null) returns the network info in place, which is given back once the
            // address has been added.
            NetworkInfo mobileData = MailProvider.network(null);
            provider.addAddress(activity, MailProvider.PASSWORD);
            assertTrue(texts(activity).toString(), MailProvider.waitForMail(() -> shown(activity, "Réglages : Jeanne Martin") != null));
            MailProvider.network(mobileData);
            provider.android();

            // The article shows up as a message only at a later pass, so the wait polls the
            // database through article().
            assertTrue(MailProvider.waitForMail(() -> article("Atelier tricot") != null));
            assertEquals("Paulette", article("Atelier tricot").getSender());
        } finally {
            // Runs even on failure, so the mail server stops and the key store is removed.
            provider.stop();
            AndroidKeyStore.remove();
        }
    }

    /** The message the app stored for the article of the given title, or null. */
    private StructInfoMessage article(String title) {
        // Opens the app's database directly and searches each mail account's first 50 messages for
        // an RSS message whose subject equals the title; null when none matches.
        FacilotabBdd bdd = new FacilotabBdd(app);
        List<StructAccountMail> accounts = new ArrayList<>();
        bdd.InitListAccount(accounts);
        for (StructAccountMail account : accounts) {
            List<StructInfoMessage> messages = new ArrayList<>();
            bdd.getListMessageWithLimitMulti(messages, account.getIdAccount(), 50, false, false, 0, false);
            for (StructInfoMessage message : messages)
                if (message.getTypeMsg() == StructInfoMessage.TMessage.tmRssMsg
                        && title.equals(message.getMessage(app, false, bdd, account.getMailNorm()).getSubject()))
                    return message;
        }
        return null;
    }

    /** Runs the app's lookup of a site as a shortcut tile does, and returns what it reported loaded. */
    private List<StructInfoRss> lookUpSite() throws Exception {
        return lookUp(site);
    }

    private List<StructInfoRss> lookUp(String address) throws Exception {
        List<StructInfoRss> loaded = new ArrayList<>();
        // Results arrive through the callback. The thread is joined for at most 30 s, then the
        // main looper is idled so callbacks posted there run; a thread still busy after 30 s
        // leaves the list short.
        ThreadGetInfoRss thread = new ThreadGetInfoRss(loaded::add, address, app);
        thread.start();
        thread.join(30000);
        shadowOf(Looper.getMainLooper()).idle();
        return loaded;
    }

    private StructInfoRss stored() {
        StructInfoRss stored = new StructInfoRss(app);
        // Fills a fresh object with the record stored under the site address, and returns null
        // when there is none.
        return new RssInfoBdd(app).getRssInfos(stored, site) ? stored : null;
    }

    @Test
    public void siteAddressBecomesStoredFeedWithArticles() throws Exception {
        // The root page is sent as ISO-8859-1 bytes.
        pages.put("/", PAGE_WITH_FEED.getBytes(StandardCharsets.ISO_8859_1));
        pages.put("/actus.xml", feed("<item><title>Fête de la musique</title><link>http://127.0.0.1/fete</link>"
                + "<description>Concert place de la mairie</description><dc:creator>Marie Dupont</dc:creator>"
                + "<pubDate>Sat, 21 Jun 2025 18:00:00 +0200</pubDate>"
                + "<enclosure url=\"http://127.0.0.1/img/grande.jpg\" type=\"image/jpeg\"/>"
                + "<media:thumbnail url=\"http://127.0.0.1/img/vignette.jpg\"/></item>"
                + item("Marché du dimanche", "Sun, 22 Jun 2025 08:00:00 +0200")
                + item("Brouillon sans date", null)));

        List<StructInfoRss> loaded = lookUpSite();

        // A single feed is found through the root page's link.
        assertEquals(1, loaded.size());
        StructInfoRss feed = loaded.get(0);
        assertEquals("La Gazette du Village", feed.getTitle());
        // an article without a date is not kept
        assertEquals(2, feed.getListItems().size());
        StructInfoItemRss fete = feed.getListItems().get(0);
        assertEquals("Fête de la musique", fete.getTitle());
        assertEquals("http://127.0.0.1/fete", fete.getLink());
        assertEquals("Concert place de la mairie", fete.getDescription());
        assertEquals("Marie Dupont", fete.getAuthor());
        // the thumbnail is preferred to the enclosure
        assertEquals("http://127.0.0.1/img/vignette.jpg", fete.getUrlImg());
        // The offset is applied: 18:00 at +0200 is 16:00 UTC.
        assertEquals(Date.from(Instant.parse("2025-06-21T16:00:00Z")), fete.getPubDate());

        StructInfoRss stored = stored();
        // The stored record, keyed by the site address, holds the feed address resolved from the
        // relative link, a load time within a minute of now, and a cache file.
        assertEquals(site + "actus.xml", stored.getUrlRss());
        assertTrue(Math.abs(GestionDate.getTimeToday() - stored.getTsLoaded()) < 60000);
        assertTrue(stored.existFileCache(app));
    }

    @Test
    public void pageDeeperInTheSiteFindsAFeedLinkedFromTheSiteRoot() throws Exception {
        // Only the inner page is served; its root-relative link still resolves against the site
        // root.
        pages.put("/mairie/horaires.html", PAGE_WITH_FEED.getBytes(StandardCharsets.ISO_8859_1));
        pages.put("/actus.xml", feed(item("Marché", "Sun, 22 Jun 2025 08:00:00 +0200")));

        List<StructInfoRss> loaded = lookUp(site + "mairie/horaires.html");

        assertEquals(1, loaded.size());
        assertEquals(site + "actus.xml", loaded.get(0).getUrlRss());
        assertEquals("Marché", loaded.get(0).getListItems().get(0).getTitle());
    }

    @Test
    public void feedIsDownloadedAgainOnlyAfterRefreshDelayAndAnUnreadableFeedIsForgotten() throws Exception {
        pages.put("/", PAGE_WITH_FEED.getBytes(StandardCharsets.ISO_8859_1));
        pages.put("/actus.xml", feed(item("Marché", "Sun, 22 Jun 2025 08:00:00 +0200")));
        // The first lookup fetches the root page and the feed once each.
        lookUpSite();

        // within 15 minutes the cached copy is shown, the site is not asked again
        List<StructInfoRss> again = lookUpSite();
        assertEquals(1, again.size());
        assertEquals("Marché", again.get(0).getListItems().get(0).getTitle());
        // Neither count moved past 1, so the second lookup answered from the cache.
        assertEquals(1, (int) hits.get("/"));
        assertEquals(1, (int) hits.get("/actus.xml"));

        // 16 minutes later the feed is fetched again; it is now broken, and the tablet is online
        StructInfoRss stored = stored();
        // 16 × 60000 ms is 960000 ms, a minute past the 15-minute delay.
        stored.setTsLoaded(GestionDate.getTimeToday() - 16 * 60000L);
        assertTrue(new RssInfoBdd(app).updateRssInfo(stored));
        // A truncated feed that cannot be parsed.
        pages.put("/actus.xml", "<rss><channel><title>Coupé".getBytes(StandardCharsets.UTF_8));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Puts a cellular transport on the active network, so the app sees the tablet as online.
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cellular);

        // No feed is reported and the feed was asked for once more, making 2. Both the cache file
        // and the stored record are gone.
        assertTrue(lookUpSite().isEmpty());
        assertEquals(2, (int) hits.get("/actus.xml"));
        assertFalse(stored.existFileCache(app));
        assertNull(stored());
    }

    @Test
    public void siteWithoutFeedIsNotScannedAgainForADay() throws Exception {
        pages.put("/", "<html><head><title>Mairie</title></head><body>Horaires</body></html>".getBytes(StandardCharsets.ISO_8859_1));

        assertTrue(lookUpSite().isEmpty());
        // A site without a feed is still stored, with no feed address and a load time about a day
        // ahead; the one-minute margin allows for the test's own run time.
        StructInfoRss stored = stored();
        assertNull(stored.getUrlRss());
        assertTrue(stored.getTsLoaded() > GestionDate.getTimeToday() + GestionDate.NB_MILLISECONDE_PER_DAY - 60000);

        // the site adds a feed, but the tablet does not look before the day has passed
        pages.put("/", PAGE_WITH_FEED.getBytes(StandardCharsets.ISO_8859_1));
        pages.put("/actus.xml", feed(item("Marché", "Sun, 22 Jun 2025 08:00:00 +0200")));
        assertTrue(lookUpSite().isEmpty());
        // The root page was asked for only once, by the first lookup.
        assertEquals(1, (int) hits.get("/"));
    }

    @Test
    public void parserReadsLatin1RssAndAtomFeeds() {
        String rss = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<rss version=\"2.0\"><channel>"
                + "<title>Météo du Léman</title><lastBuildDate>Mon, 02 Jun 2025 09:00:00 +0200</lastBuildDate>"
                + "<item><title>Orages prévus à Évian</title><guid isPermaLink=\"true\">http://127.0.0.1/evian</guid>"
                + "<pubDate>Mon, 02 Jun 2025 08:30:00 +0200</pubDate></item></channel></rss>";
        StructInfoRss latin1 = new StructInfoRss(app);
        // Latin-1 bytes with a matching declaration, so the accented titles must read back
        // unchanged.
        assertTrue(ParserXmlRss.readerXML(new ByteArrayInputStream(rss.getBytes(StandardCharsets.ISO_8859_1)), latin1));
        assertEquals("Météo du Léman", latin1.getTitle());
        assertEquals("Orages prévus à Évian", latin1.getListItems().get(0).getTitle());
        // The feed's date comes from lastBuildDate: 09:00 at +0200 is 07:00 UTC.
        assertEquals(Date.from(Instant.parse("2025-06-02T07:00:00Z")), latin1.getDatePub());

        // Atom dates ending in Z are read in the tablet's time zone: the tablet here is set to UTC
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to UTC and restored in finally, even if parsing throws.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Starts with a byte order mark and a newline before the declaration, which the parser
        // must get past.
        String atom = "\uFEFF\n<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Club de lecture</title><updated>2025-06-03T10:00:00Z</updated>"
                + "<entry><title>Prochaine séance</title><link href=\"http://127.0.0.1/seance\"/><id>urn:seance:12</id>"
                + "<author><name>Jeanne</name></author><published>2025-06-01T10:00:00Z</published>"
                + "<updated>2025-06-02T18:30:00.000Z</updated><content>Lecture de Colette</content></entry>"
                + "<entry><title>Sans date</title></entry></feed>";
        StructInfoRss club = new StructInfoRss(app);
        try {
            assertTrue(ParserXmlRss.readerXML(new ByteArrayInputStream(atom.getBytes(StandardCharsets.UTF_8)), club));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Club de lecture", club.getTitle());
        // The undated entry is dropped, leaving only one.
        assertEquals(1, club.getListItems().size());
        StructInfoItemRss seance = club.getListItems().get(0);
        assertEquals("Prochaine séance", seance.getTitle());
        assertEquals("http://127.0.0.1/seance", seance.getLink());
        assertEquals("Jeanne", seance.getAuthor());
        assertEquals("Lecture de Colette", seance.getDescription());
        // of several dates the latest is the article's
        assertEquals(Date.from(Instant.parse("2025-06-02T18:30:00Z")), seance.getPubDate());
    }

    @Test
    public void articlesAreListedNewestFirstUpTo25AndUnseenCountedFromLastVisit() throws Exception {
        StringBuilder items = new StringBuilder();
        for (int day = 1; day <= 30; day++)
            items.append(item("Article " + day, String.format("%02d/06/2025 10:00:00", day)));
        pages.put("/actus.xml", feed(items.toString()));

        StructInfoRss news = new StructInfoRss(app);
        news.setUrlSite(site);
        news.setUrlRss(site + "actus.xml");
        // The record must be stored before getUnseen is called on it.
        assertTrue(new RssInfoBdd(app).addRssInfo(news));
        // last visit: the 27th, after its article
        news.setDateCreated(Date.from(LocalDateTime.of(2025, 6, 27, 12, 0).atZone(ZoneId.systemDefault()).toInstant()));

        List<StructInfoRss> loaded = new ArrayList<>();
        // Returns 0 at once while loading continues in the background, and the callback reports
        // when the articles are in.
        assertEquals(0, news.getUnseen(loaded::add));
        // Polls for up to 300 × 50 ms, which is 15 s of wall time.
        for (int i = 0; i < 300 && loaded.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, loaded.size());
        // Of 30 articles the 25 newest are kept, newest first: Article 30 at index 0 down to
        // Article 6 at index 24, since 30 − 24 = 6.
        assertEquals(25, news.getListItems().size());
        assertEquals("Article 30", news.getListItems().get(0).getTitle());
        assertEquals("Article 6", news.getListItems().get(24).getTitle());
        // Unseen counts the articles dated after the last visit, Articles 28, 29 and 30; the visit
        // day's own 10:00 article falls before the noon visit.
        assertEquals(3, news.getUnseen(null));
    }
}
