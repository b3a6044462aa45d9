/*
 * Robolectric tests of the guides on the Assistance screen. Each test starts a tablet with an
 * account in use through startTabletInUse and taps the Assistance tile. It then watches the
 * requests the web services received and the files in the guides folder. held and standIn read a
 * guide from the tablet and from the served downloads folder, so their bytes can be compared.
 * openAssistanceAgain goes home and back to the screen to trigger another date check.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.content.Context;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webservices.Response;
import webservices.WebServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.bratator.FacilotabS.Person.newTablet;
import static com.bratator.FacilotabS.Person.tap;
import static com.bratator.FacilotabS.Person.texts;
import static com.bratator.FacilotabS.Person.waitUntil;
import static com.bratator.FacilotabS.Person.webServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J14 Assistance: the assistance screen, from the home screen's tile, offers the user guides; each time it shows,
 * the app asks the date of the guides on the server (the web-services stand-in) and, when it differs from the date
 * of the guides it unpacked last, downloads the guides' zip and unpacks it where the guide tile opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistanceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder the guides are unpacked into. saveDateMaj.txt and tmp.zip are looked for here,
     * and its parent is where an escaping zip entry would land.
     */
    private final File guides = new File(ManageDisk.getPathFile(app, null, "guides/", ManageDisk.TFolder.tfDefault));

    @After
    public void end() throws Exception {
        NewProcess.end();
    }

    /**
     * mobileData false gives a tablet without network, which the last test uses.
     */
    private static Activity startTabletInUse(boolean mobileData) throws Exception {
        newTablet(mobileData);
        AccountOnTablet.inUse();
        return AppStart.launchLauncher();
    }

    private static void openAssistanceAgain(Activity activity) {
        tap(activity, "Accueil");
        tap(activity, "Assistance");
    }

    /** A guide the tablet holds (none: empty). */
    private byte[] held(String name) {
        // Any read failure, a missing guide included, gives an empty array. assertArrayEquals then
        // fails with a comparison instead of an exception.
        try {
            return Files.readAllBytes(new File(guides, name).toPath());
        } catch (java.io.IOException none) {
            return new byte[0];
        }
    }

    private static byte[] standIn(String name) throws Exception {
        return Files.readAllBytes(webServices.file("downloads/guides/" + name).toPath());
    }

    @Test
    public void newerGuidesAreDownloadedAndUnpackedTheOthersLeftAlone() throws Exception {
        Activity activity = startTabletInUse(true);
        WebServices services = webServices;

        tap(activity, "Assistance");
        assertTrue(texts(activity).containsAll(java.util.List.of("Guide d'utilisation", "Guide de réglage", "Contacter l'assistance")));
        // The first showing is done once exactly one zip request has been made and saveDateMaj.txt
        // has been written, the mark that unpacking finished.
        assertTrue("the stand-in's guides are unpacked", waitUntil(() -> services.received("Guides_pdf.zip").size() == 1
                && new File(guides, "saveDateMaj.txt").exists()));
        assertArrayEquals(standIn("guide_utilisation.pdf"), held("guide_utilisation.pdf"));
        assertArrayEquals(standIn("guide_mise_en_route.pdf"), held("guide_mise_en_route.pdf"));
        // The temporary zip may be deleted after the date file is written, hence a separate wait.
        assertTrue("the zip is removed", waitUntil(() -> !new File(guides, "tmp.zip").exists()));

        // shown again with the same date on the stand-in: the guides are left alone
        openAssistanceAgain(activity);
        // Two requests for saveDateMaj.txt mean a second date check was made. That it triggered no
        // zip download is checked by the count at the end.
        assertTrue(waitUntil(() -> services.received("saveDateMaj.txt").size() == 2));

        // a guide changed on the stand-in: its date is newer, the guides are downloaded again
        File changed = services.file("downloads/guides/guide_utilisation.pdf");
        // The changed guide gets a modification time one minute ahead. The date the web services
        // give for the guides then differs from the one saved on the tablet.
        Files.write(changed.toPath(), "%PDF-1.4 nouvelle édition".getBytes(StandardCharsets.UTF_8));
        assertTrue(changed.setLastModified(System.currentTimeMillis() + 60_000));
        openAssistanceAgain(activity);
        assertTrue(waitUntil(() -> services.received("saveDateMaj.txt").size() == 3 && new String(held("guide_utilisation.pdf"),
                StandardCharsets.UTF_8).equals("%PDF-1.4 nouvelle édition")));
        // The zip was downloaded only on the first and third showings.
        assertEquals("downloaded on the first and the third showing only", 2, services.received("Guides_pdf.zip").size());
    }

    /** A missing zip and a zip whose entry leaves the guides folder change nothing, and the next showing tries again. */
    @Test
    public void aFailedDownloadKeepsTheGuidesHeldAndIsTriedAgain() throws Exception {
        Activity activity = startTabletInUse(true);
        WebServices services = webServices;
        // Answering 404 for the zip makes the first download fail.
        services.on("downloads.example/pub/guide/Guides_pdf.zip", request -> Response.status(404));
        tap(activity, "Assistance");
        assertTrue(waitUntil(() -> services.received("Guides_pdf.zip").size() == 1));
        // After that failure, the guide held is the one the app comes with; it is the reference
        // for the end of the test.
        byte[] shipped = held("guide_utilisation.pdf");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // This zip holds an entry whose "../" path points outside the guides folder, plus a
            // saveDateMaj.txt. Neither must be applied.
            for (String name : new String[]{"../intrus.txt", "saveDateMaj.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("2027-01-01".getBytes(StandardCharsets.UTF_8));
            }
        }
        services.on("downloads.example/pub/guide/Guides_pdf.zip", request -> Response.bytes(bytes.toByteArray(), "application/zip"));
        openAssistanceAgain(activity);
        assertTrue(waitUntil(() -> services.received("Guides_pdf.zip").size() == 2));
        openAssistanceAgain(activity);
        // Neither failure saved a date, so the third showing asks for the zip again.
        assertTrue("tried again", waitUntil(() -> services.received("Guides_pdf.zip").size() == 3));

        assertArrayEquals("the guides held stay", shipped, held("guide_utilisation.pdf"));
        // The escaping entry must not exist in the guides folder's parent.
        assertFalse(new File(guides.getParentFile(), "intrus.txt").exists());
        assertTrue("the zip is removed", waitUntil(() -> !new File(guides, "tmp.zip").exists()));
    }

    /** Without network, the screen opens on the guides the app comes with, and asks nothing. */
    @Test
    public void withoutNetworkTheShippedGuidesAreOffered() throws Exception {
        Activity activity = startTabletInUse(false);
        tap(activity, "Assistance");
        assertTrue(texts(activity).contains("Guide d'utilisation"));
        assertTrue(held("guide_utilisation.pdf").length > 0);
        assertFalse(new File(guides, "tmp.zip").exists());
        // No temporary zip and no saved date: nothing was downloaded or unpacked.
        assertFalse(new File(guides, "saveDateMaj.txt").exists());
    }
}
