package com.bratator.FacilotabS.util;

import android.content.Context;
import android.view.View;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.utils.FileHelper;
import com.bratator.utils.Storage.ManageDisk;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.bratator.FacilotabS.Screens.shown;
import static com.bratator.FacilotabS.Screens.touch;
import static com.bratator.FacilotabS.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J14 Assistance: the user guides (PDF) are brought up to date by ThreadDlAndUnzip, which reads the date of
 * the guides on the server and, when it differs from the one the tablet holds, downloads the zip and unpacks
 * it into the guides folder of ViewAssistance (the server is a local one, its URLs given as the thread's data);
 * the assistance screen offers the guides.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistanceTest {

    private HttpServer server;
    /** What the server answers, by path (absent: 404), and the paths it was asked for. */
    private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private Context ctx;
    /** The folder ViewAssistance gives to the thread: guides/ in the app's files. */
    private String guides;

    @Before
    public void startServer() throws Exception {
        NewProcess.start();
        ctx = RuntimeEnvironment.getApplication();
        guides = ManageDisk.getPathFile(ctx, null, "guides/", ManageDisk.TFolder.tfDefault);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop(0);
        NewProcess.end();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Runs the thread as ViewAssistance does (date held: the guides folder's saveDateMaj.txt, "" if none). */
    private boolean[] runUpdate(ThreadDlAndUnzip[] thread) throws Exception {
        File held = new File(guides + "saveDateMaj.txt");
        String lastFileModified = held.exists() ? FileHelper.getDatasFile(held, ctx) : "";
        thread[0] = new ThreadDlAndUnzip(ctx, url("/pub/guide/Guides_pdf.zip"), url("/pub/guide/saveDateMaj.txt"),
                guides, lastFileModified);
        boolean[] newVersion = new boolean[2];
        thread[0].setOnFinish(checkItemNeed -> {
            newVersion[0] = true;
            newVersion[1] = checkItemNeed;
        });
        thread[0].start();
        thread[0].join(20000);
        assertFalse("the update thread ended", thread[0].isAlive());
        assertTrue("the end of the update is reported", newVersion[0]);
        return newVersion;
    }

    /** New guides on the server: the tablet downloads them and unpacks them where the assistance screen opens them. */
    @Test
    public void newGuidesAreDownloadedAndUnpacked() throws Exception {
        answers.put("/pub/guide/saveDateMaj.txt", "2026-12-01".getBytes(StandardCharsets.UTF_8));
        answers.put("/pub/guide/Guides_pdf.zip", zip("guide_utilisation.pdf", "%PDF-1.4 utilisation",
                "guide_mise_en_route.pdf", "%PDF-1.4 mise en route", "saveDateMaj.txt", "2026-12-01"));

        ThreadDlAndUnzip[] thread = new ThreadDlAndUnzip[1];
        boolean[] result = runUpdate(thread);

        assertTrue("a new version was found", result[1]);
        assertTrue(thread[0].dataValid);
        assertEquals("%PDF-1.4 utilisation", FileHelper.getDatasFile(new File(guides + "guide_utilisation.pdf"), ctx));
        assertEquals("%PDF-1.4 mise en route", FileHelper.getDatasFile(new File(guides + "guide_mise_en_route.pdf"), ctx));
        assertFalse("the downloaded zip is removed", new File(guides + "tmp.zip").exists());
        assertEquals(List.of("/pub/guide/saveDateMaj.txt", "/pub/guide/Guides_pdf.zip"), requests);
    }

    /** Guides already up to date, no date on the server, a missing zip, and a zip whose entry leaves the folder. */
    @Test
    public void guidesAreOnlyReplacedByANewValidZip() throws Exception {
        ThreadDlAndUnzip[] thread = new ThreadDlAndUnzip[1];
        // the tablet holds the guides of 2026-12-01 and the server has no newer ones: no download
        answers.put("/pub/guide/saveDateMaj.txt", "2026-12-01".getBytes(StandardCharsets.UTF_8));
        answers.put("/pub/guide/Guides_pdf.zip", zip("guide_utilisation.pdf", "%PDF-1.4 v1", "saveDateMaj.txt", "2026-12-01"));
        runUpdate(thread);
        requests.clear();
        answers.put("/pub/guide/Guides_pdf.zip", zip("guide_utilisation.pdf", "%PDF-1.4 v2"));
        assertFalse("same date: nothing new", runUpdate(thread)[1]);
        assertEquals(List.of("/pub/guide/saveDateMaj.txt"), requests);

        // the server answers no date (error page, or unreachable): no download either
        requests.clear();
        answers.remove("/pub/guide/saveDateMaj.txt");
        assertFalse(runUpdate(thread)[1]);
        assertEquals(List.of("/pub/guide/saveDateMaj.txt"), requests);

        // a newer date but the zip is missing: reported, nothing unpacked, the guides held stay
        answers.put("/pub/guide/saveDateMaj.txt", "2027-01-15".getBytes(StandardCharsets.UTF_8));
        answers.remove("/pub/guide/Guides_pdf.zip");
        assertTrue(runUpdate(thread)[1]);
        assertFalse(thread[0].dataValid);
        assertEquals("%PDF-1.4 v1", FileHelper.getDatasFile(new File(guides + "guide_utilisation.pdf"), ctx));

        // a zip whose entry points outside the guides folder is refused, and nothing is written there
        answers.put("/pub/guide/Guides_pdf.zip", zip("../intrus.txt", "hors du dossier"));
        assertTrue(runUpdate(thread)[1]);
        assertFalse(thread[0].dataValid);
        assertFalse(new File(new File(guides).getParentFile(), "intrus.txt").exists());
        assertFalse("the downloaded zip is removed", new File(guides + "tmp.zip").exists());
    }

    /** The assistance screen, from the home screen, offers the user guides; the guides the app comes with are unpacked for it. */
    @Test
    public void assistanceScreenOffersTheGuides() throws Exception {
        AccountOnTablet.inUse();
        View root = AppStart.launchLauncher().getWindow().getDecorView();

        touch(shown(root, "Assistance"));
        waitFor("the assistance screen", () -> AppStart.visibleTexts(root).contains("Choisissez comment être aidé"));
        List<String> texts = AppStart.visibleTexts(root);
        assertTrue("in French, the guide for use", texts.contains("Guide d'utilisation"));
        assertTrue(texts.contains("Guide de réglage"));
        assertTrue(texts.contains("Contacter l'assistance"));
        // the guide the tile opens: unpacked from the guides the app comes with, its zip not left behind
        assertTrue(new File(guides + "guide_utilisation.pdf").length() > 0);
        assertFalse(new File(guides + "tmp.zip").exists());
    }
}
