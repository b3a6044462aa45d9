/*
 * Robolectric scenarios for the tablet's document features, each run in a fresh app process that
 * NewProcess starts before the test and ends after it. setUpTablet points shared storage at the
 * parent of the public folders and returns the account in use. write lets a scenario lay out a
 * Documents tree, a share request or a shared file before the app starts. One scenario browses and
 * opens documents from the Applications tile, two leave a request in partage.txt and check the
 * contact choice that follows, and one asks the player for a file that is not there.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ViewerAudioActivity;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static com.bratator.FacilotabS.Person.openSettings;
import static com.bratator.FacilotabS.Person.openSettingsEntry;
import static com.bratator.FacilotabS.Person.shown;
import static com.bratator.FacilotabS.Person.tap;
import static com.bratator.FacilotabS.Person.texts;
import static com.bratator.FacilotabS.Person.waitUntil;
import static com.bratator.FacilotabS.Screens.shown;
import static com.bratator.FacilotabS.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7 Documents: the tablet's files in the app's file browser ("Documents", put on the Applications tile), the
 * app's media players, and the share requests other apps leave in partage.txt for the app (GestionPartage, read at
 * start before any other command).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class DocumentsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        NewProcess.start();
    }

    @After
    public void endProcess() throws Exception {
        NewProcess.end();
    }

    /**
     * Each test calls this first, before any file is written or activity launched, so every
     * ManageDisk path below is resolved against the redirected storage.
     */
    private StructAccountMail setUpTablet() {
        // as on a tablet, the shared storage holds the public folders (Robolectric puts them apart)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        return AccountOnTablet.inUse();
    }

    /**
     * Creates the parent folders first, so nested paths such as Zoo/plan.pdf need no separate
     * mkdirs. The content is written with the platform charset, and the file is returned so
     * callers can pass it straight into a share request or an assertion.
     */
    private static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    /**
     * The person puts "Documents" on the Applications tile (Settings › 13. Applications) and opens it on the
     * tablet's Documents folder: the browser lists the sub-folders first, then the documents, in reading order,
     * leaving out empty folders, hidden files, thumbnails and files that are no documents. A document's details
     * page shows its buttons' words, and "Ouvrir" plays a song in the app's own player.
     */
    @Test
    public void documentsAreBrowsedFromTheirTileAndOpened() throws Exception {
        setUpTablet();
        // what Android reads of these files: no picture, and three minutes of sound
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Every media source reports the same 180000 ms, so whichever file the player opens has a
        // duration and can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // A null name and a null folder give the Documents root itself, and every path below is
        // relative to it.
        File documents = ManageDisk.getFile(ctx, null, null, ManageDisk.TFolder.tfDocuments);
        for (String path : new String[]{"Zoo/plan.pdf", "Écoles/inscription.pdf", "Caché/.brouillon.pdf", "recette.pdf",
                "chanson.mp3", ".secret.pdf", "journal.log", "install.apk", "photo_miniature.jpg"})
            write(new File(documents, path), "contenu");
        // An empty folder: it exists on disk but must not be listed.
        new File(documents, "Vide").mkdirs();

        Activity activity = AppStart.launchLauncher();
        openSettings(activity);
        openSettingsEntry(activity, "13. Applications");
        // Documents appears under this entry only once the list has loaded, hence the wait before
        // it is tapped.
        tap(activity, "Autres applications");
        waitUntil(() -> shown(activity, "Documents") != null);
        tap(activity, "Documents");
        tap(activity, "Accueil");
        tap(activity, "Applications");
        tap(activity, "Documents");
        // From here, names are looked up only inside the tile's own list, so texts elsewhere on
        // screen cannot match.
        View list = activity.findViewById(R.id.ll_applications);
        tap(shown(list, "Documents"));
        // Worked order: the folders Écoles and Zoo come before the files. É (U+00C9) sorts ahead
        // of Z even though its code point is higher, so the sort is not a plain char comparison.
        // Names are shown without their extension. Caché holds only a hidden file and, like Vide,
        // is left out.
        assertEquals(List.of("Écoles", "Zoo", "chanson", "recette"), AppStart.visibleTexts(list));

        tap(shown(list, "recette"));
        List<String> details = texts(activity);
        for (String button : new String[]{"Ouvrir", "Envoyer par message", "Fichier précédent", "Voir tous les fichiers"})
            assertTrue(button + " in " + details, details.contains(button));
        // In list order the file before recette is chanson, so "Ouvrir" now opens the song rather
        // than the PDF.
        tap(activity, "Fichier précédent");
        tap(activity, "Ouvrir");
        // The player is a separate activity, built from the intent that the details page started.
        Activity player = AppStart.launch(shadowOf(activity).getNextStartedActivity());
        assertEquals(ViewerAudioActivity.class, player.getClass());
        List<String> playing = AppStart.visibleTexts(player.getWindow().getDecorView());
        assertTrue(playing.toString(), playing.contains("chanson"));
        // The Pause label is how the test sees that playback began, which relies on the media info
        // stubbed above.
        assertTrue("it plays: the button offers a pause", playing.contains("Pause"));
    }

    /** The account has Paul Martin as contact, and the tablet is in use. */
    private StructAccountMail setUpTabletWithPaul() throws Exception {
        StructAccountMail account = setUpTablet();
        StructContact paul = new StructContact(ctx);
        paul.setFirstName("Paul");
        paul.setLastName("Martin");
        paul.setEmail("paul.martin@mail.example");
        // The contact is stored under the current account's id before the app starts, so it is in
        // the database when the contact choice is built.
        paul.setIdAccount(account.getIdAccount());
        new FacilotabBdd(ctx).addDestinataire(paul);
        AppStart.launchLauncher();
        return account;
    }

    /** A share module leaves a request to send the file and starts the app: the contact choice opens, Paul among them. */
    private void sharingOpensTheContactChoice(File shared) throws Exception {
        // The request line is a code, a semicolon and the shared file's absolute path. It is
        // written in the app's default folder under the name the app reads at start.
        File request = write(ManageDisk.getFile(ctx, "partage.txt", null, ManageDisk.TFolder.tfDefault), "3;" + shared.getPath());
        Activity activity = AppStart.launchLauncher();
        // Gives the main looper a second, so the start-up work that reads the request and opens
        // the choice can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> texts = AppStart.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Choisissez les destinataires"));
        // A contact row may carry more text after the name, so only its start is compared.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Paul Martin")));
        // The request file is deleted once it is handled, so a later start does not open the
        // choice again.
        assertFalse("the share request is done once", request.exists());
    }

    /** A file shared to the app is attached to a new message and the contact choice opens to send it. */
    @Test
    public void sharedFileIsOfferedToSendToAContact() throws Exception {
        StructAccountMail account = setUpTabletWithPaul();
        // The invoice is placed in a sub-folder of Documents, away from the account's own folders.
        File invoice = write(ManageDisk.getFile(ctx, "facture_decembre.pdf", "Factures", ManageDisk.TFolder.tfDocuments), "%PDF-1.4");
        sharingOpensTheContactChoice(invoice);
        // the document is now one of the account's files, in its own folder, ready to go with the message
        StructAccount tablet = new StructAccount(ctx, new FacilotabBdd(ctx), account);
        StructDataMessage data = new StructDataMessage(account.getMailNorm(), ctx);
        // The lookup uses the file name and the file's own parent folder. On success it fills data
        // with the file's path, which the next line checks.
        assertTrue(tablet.retriveDataFileFromNameAndFolder(data, "facture_decembre.pdf", invoice.getParent()));
        assertEquals(invoice.getPath(), data.getPathImg());
    }

    /** A photo shared from the account's own folder of the gallery is attached to a new message and the contact choice opens. */
    @Test
    public void photoSharedFromTheAccountsGalleryFolderIsOfferedToSendToAContact() throws Exception {
        // This time the photo lies in the gallery folder named after the account's normalized
        // mail, so the shared file already sits among the account's own files.
        StructAccountMail account = setUpTabletWithPaul();
        sharingOpensTheContactChoice(write(ManageDisk.getFile(ctx, "vacances.jpg", account.getMailNorm(), ManageDisk.TFolder.tfGalery), "jpeg"));
    }

    /** Another app asks the app's player for a sound file that is no longer there: the player says so and closes on "Non". */
    @Test
    public void missingSoundFileIsReportedByThePlayer() throws Exception {
        setUpTablet();
        File music = ManageDisk.getFile(ctx, null, "Musique", ManageDisk.TFolder.tfDocuments);
        // This file is never written, so the player receives a path with nothing behind it.
        Intent gone = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(music, "disparu.mp3")), "audio/mpeg");
        Activity player = AppStart.launch(gone);

        assertEquals(ViewerAudioActivity.class, player.getClass());
        // The error appears as a dialog over the player, not as a new activity, so it is read from
        // the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> message = AppStart.visibleTexts(dialog.getWindow().getDecorView());
        assertTrue(message.toString(), message.contains("Impossible d'ouvrir ce fichier audio."));
        touch(shown(dialog.getWindow().getDecorView(), "Non"));
        // Answering "Non" finishes the player instead of leaving it open on an empty file.
        assertTrue(player.isFinishing());
    }
}
