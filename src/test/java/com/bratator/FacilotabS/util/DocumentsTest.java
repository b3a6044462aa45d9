package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ViewerAudioActivity;
import com.bratator.FacilotabS.ViewerVideoActivity;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.bratator.FacilotabS.Screens.shown;
import static com.bratator.FacilotabS.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7 Documents: the share requests other apps leave in partage.txt for the app (GestionPartage, read at start
 * before any other command), the file browser's listing (FileManager) and the app's media players (VIEW intents).
 */
@RunWith(RobolectricTestRunner.class)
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

    private StructAccountMail setUpTablet() {
        // as on a tablet, the shared storage holds the public folders (Robolectric puts them apart)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getParentFile().toPath());
        return AccountOnTablet.inUse();
    }

    private static File write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    /** A file shared to the app is attached to a new message and the contact choice opens to send it. */
    @Test
    public void sharedFileIsOfferedToSendToAContact() throws Exception {
        StructAccountMail account = setUpTablet();
        StructContact paul = new StructContact(ctx);
        paul.setFirstName("Paul");
        paul.setLastName("Martin");
        paul.setEmail("paul.martin@mail.example");
        paul.setIdAccount(account.getIdAccount());
        new FacilotabBdd(ctx).addDestinataire(paul);

        AppStart.launchLauncher();
        // the tablet is in use; a share module leaves a request to send a document and starts the app
        File invoice = write(ManageDisk.getFile(ctx, "facture_decembre.pdf", "Factures", ManageDisk.TFolder.tfDocuments), "%PDF-1.4");
        File request = write(ManageDisk.getFile(ctx, "partage.txt", null, ManageDisk.TFolder.tfDefault), "3;" + invoice.getPath());
        Activity activity = AppStart.launchLauncher();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        List<String> texts = AppStart.visibleTexts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Choisissez les destinataires"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Paul Martin")));
        assertFalse("the share request is done once", request.exists());
        // the document is now one of the account's files, in its own folder, ready to go with the message
        StructAccount tablet = new StructAccount(ctx, new FacilotabBdd(ctx), account);
        StructDataMessage data = new StructDataMessage(account.getMailNorm(), ctx);
        assertTrue(tablet.retriveDataFileFromNameAndFolder(data, "facture_decembre.pdf", invoice.getParent()));
        assertEquals(invoice.getPath(), data.getPathImg());
    }

    /** Sound and video files open in the app's own players, which play them; a file that is gone is reported. */
    @Test
    public void mediaFilesPlayInTheAppsViewers() throws Exception {
        setUpTablet();
        // what Android's media framework reads of any file: three minutes
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        File song = write(ManageDisk.getFile(ctx, "chanson.mp3", "Musique", ManageDisk.TFolder.tfDocuments), "ID3");
        File video = write(ManageDisk.getFile(ctx, "anniversaire.mp4", "Films", ManageDisk.TFolder.tfDocuments), "ftyp");

        // the file browser opens a file with the app the file's kind calls for: the app's own players here
        Activity player = open(song);
        assertEquals(ViewerAudioActivity.class, player.getClass());
        List<String> texts = AppStart.visibleTexts(player.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("chanson"));
        assertTrue("it plays: the button offers a pause", texts.contains("Pause"));

        player = open(video);
        assertEquals(ViewerVideoActivity.class, player.getClass());
        assertTrue(AppStart.visibleTexts(player.getWindow().getDecorView()).contains("anniversaire"));
        VideoView screen = player.findViewById(R.id.videoView);
        assertTrue(String.valueOf(shadowOf(screen).getVideoURIString()).endsWith("/Films/anniversaire.mp4"));

        // another app asks to play a sound file that is no longer there: the player says so and closes on "Non"
        ShadowDialog.reset();
        Intent gone = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(song.getParent(), "disparu.mp3")), "audio/mpeg");
        player = AppStart.launch(gone);
        assertEquals(ViewerAudioActivity.class, player.getClass());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> message = AppStart.visibleTexts(dialog.getWindow().getDecorView());
        assertTrue(message.toString(), message.contains("Impossible d'ouvrir ce fichier audio."));
        touch(shown(dialog.getWindow().getDecorView(), "Non"));
        assertTrue(player.isFinishing());
    }

    /**
     * The file browser shows a folder's sub-folders first, then its documents, each in reading order; it leaves
     * out empty folders, hidden files, thumbnails and files that are no documents.
     */
    @Test
    public void browserListsFoldersThenDocuments() throws Exception {
        setUpTablet();
        File documents = ManageDisk.getFile(ctx, null, null, ManageDisk.TFolder.tfDocuments);
        for (String path : new String[]{"Zoo/plan.pdf", "Écoles/inscription.pdf", "Caché/.brouillon.pdf", "recette.pdf",
                "Agenda.odt", ".secret.pdf", "journal.log", "install.apk", "photo_miniature.jpg"})
            write(new File(documents, path), "contenu");
        new File(documents, "Vide").mkdirs();
        // the app running: its StructFacilotab knows the account and the storage devices the browser lists with
        AppStart.launchLauncher();

        FileManager folder = new FileManager(documents, null, FileManager.TFile.tfIntern, ctx);
        List<String> names = new ArrayList<>();
        for (FileManager entry : folder.getListFiles(true, false, new ArrayList<>(), BaseSplitActivity.getFacilotabClass()))
            names.add(entry.getFileName());
        assertEquals(List.of("Écoles", "Zoo", "Agenda.odt", "recette.pdf"), names);
    }

    /** Opens the file as the file browser does (GestionBrowerFolders.openFile) and follows Android to the player. */
    private Activity open(File file) throws Exception {
        StructDataMessage kind = new StructDataMessage("", ctx);
        kind.setFileName(file.getName());
        assertTrue(ManagerPackageInfo.openFileWithApp(file.getPath(), ManagerPackageInfo.getPackageDefault(kind), ctx, null));
        return AppStart.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
