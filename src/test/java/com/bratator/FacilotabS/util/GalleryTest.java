/*
 * Robolectric scenarios for the photo gallery, each run in a fresh process. Photos are real small
 * JPEGs of a single colour, written into the gallery folder that ManageDisk resolves. scan runs
 * ThreadScanGalery over that folder and the tfGaleryF folder and waits for its finish callback.
 * Two scenarios drive the screen: paging thumbnails eight at a time and viewing one full screen,
 * and taking a photo through Camera2Activity, whose capture is played by reaching into
 * Camera2Preview with reflection. The last one checks what the scan stored, through StructAccount.
 */
package com.bratator.FacilotabS.util;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.Camera2Activity;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.Camera.Camera2Preview;
import com.bratator.utils.Storage.ManageDisk;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static com.bratator.FacilotabS.Screens.shown;
import static com.bratator.FacilotabS.Screens.touch;
import static com.bratator.FacilotabS.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6 Photo gallery: photos put on the tablet (in its DCIM folder) are found by the gallery's scan
 * (ThreadScanGalery, into FacilotabBdd) and shown by the gallery screen, eight a page, and one by one; a photo taken
 * from the gallery (Camera2Activity) is shown as soon as the camera hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        NewProcess.start();
    }

    @After
    public void endProcess() throws Exception {
        NewProcess.end();
    }

    /** A tablet already set up: one account, conditions of use accepted. */
    private StructAccountMail setUpTablet() {
        return AccountOnTablet.inUse();
    }

    /**
     * Resolves a path inside the gallery folder. An empty path gives the folder itself.
     */
    private File galery(String path) {
        return ManageDisk.getFile(ctx, null, path, ManageDisk.TFolder.tfGalery);
    }

    /**
     * Builds a real 64×48 JPEG at quality 90, so the gallery decodes a valid image. The colour
     * only makes each file's bytes differ.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Creates missing parent folders, so deep paths such as Vacances/Plage need no setup.
     */
    private static void photo(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(color));
        }
    }

    /** Runs the gallery scan as ViewGalery starts it: the whole gallery folder, for the current account. */
    private int[] scan(StructAccountMail account) throws Exception {
        // Both gallery folders are scanned with an empty sub-path, for the account's normalized
        // mail and id.
        File[] folders = {galery(""), ManageDisk.getFile(ctx, null, "", ManageDisk.TFolder.tfGaleryF)};
        ThreadScanGalery thread = new ThreadScanGalery(ctx, folders, account.getMailNorm(), "", account.getIdAccount());
        // -1 means the scan has not finished. The callback sets the first slot to 1 or 0 for "new
        // files found" and the second to the file count.
        int[] result = {-1, -1};
        thread.setOnFinish((newFile, nbFiles) -> {
            result[0] = newFile ? 1 : 0;
            result[1] = nbFiles;
        });
        thread.start();
        // join waits at most 20 s for the thread. The callback may still be pending, so the wait
        // below polls until the first slot leaves -1.
        thread.join(20000);
        waitFor("the scan reports its end", () -> result[0] >= 0);
        return result;
    }

    /**
     * Keys each entry as mailbox, then "/", then file name (for example Camera/IMG_01.jpg), so
     * results compare as relative paths.
     */
    private static List<String> names(List<StructDataMessage> datas) {
        List<String> names = new ArrayList<>();
        for (StructDataMessage data : datas)
            names.add(data.getMailBox() + "/" + data.getFileName());
        return names;
    }

    /**
     * Nine photos on the tablet: the gallery tile opens the gallery, which finds them and shows them
     * eight a page; the next page holds the ninth, and touching it shows it full screen.
     */
    @Test
    public void galleryShowsThePhotosOfTheTablet() throws Exception {
        setUpTablet();
        // Nine photos whose red channel runs from 20 to 180: all valid 0–255 values, and each file
        // differs.
        for (int i = 1; i <= 9; i++)
            photo(galery("Camera/IMG_0" + i + ".jpg"), Color.rgb(20 * i, 100, 200));

        Activity activity = AppStart.launchLauncher();
        View root = activity.getWindow().getDecorView();
        // The gallery tile is found by its accessible label.
        touch(shown(root, "Bouton Galerie"));
        waitFor("the gallery opens", () -> shown(root, R.id.ll_gestion_galery) != null);
        View gallery = shown(root, R.id.ll_gestion_galery);

        // Page count worked: nine photos at eight a page give ceil(9/8) = 2 pages, hence "Page 1
        // sur 2".
        TextView page = gallery.findViewById(R.id.tv_page_galery);
        int[] thumbnails = {R.id.iv_1, R.id.iv_2, R.id.iv_3, R.id.iv_4, R.id.iv_5, R.id.iv_6, R.id.iv_7, R.id.iv_8};
        waitFor("the gallery shows page 1 of 2", () -> page.isShown() && "Page 1 sur 2".contentEquals(page.getText()));
        // A thumbnail counts as filled once its view carries a StructDataMessage under
        // TAG_INFO_IMG, which appears only after loading, hence the wait.
        waitFor("eight photos on the first page", () -> {
            for (int id : thumbnails)
                if (!(gallery.findViewById(id).getTag(R.string.TAG_INFO_IMG) instanceof StructDataMessage))
                    return false;
            return true;
        });
        // A set of file names: eight distinct names on page 1 prove that no photo is shown twice.
        TreeSet<String> seen = new TreeSet<>();
        for (int id : thumbnails)
            seen.add(((StructDataMessage) gallery.findViewById(id).getTag(R.string.TAG_INFO_IMG)).getFileName());
        assertEquals(8, seen.size());

        touch(gallery.findViewById(R.id.ib_down));
        waitFor("the next page is page 2 of 2", () -> "Page 2 sur 2".contentEquals(page.getText()));
        View last = gallery.findViewById(R.id.iv_1);
        // The ninth photo lands in the first slot, and its name must be one not yet seen.
        waitFor("the ninth photo is on page 2", () -> last.getTag(R.string.TAG_INFO_IMG) instanceof StructDataMessage
                && !seen.contains(((StructDataMessage) last.getTag(R.string.TAG_INFO_IMG)).getFileName()));
        seen.add(((StructDataMessage) last.getTag(R.string.TAG_INFO_IMG)).getFileName());
        assertEquals(9, seen.size());
        // The index starts at 1 to skip iv_1, which holds the ninth photo; slots 2 to 8 must not
        // be visible.
        waitFor("the other places of page 2 are empty", () -> {
            for (int i = 1; i < thumbnails.length; i++)
                if (gallery.findViewById(thumbnails[i]).getVisibility() == View.VISIBLE)
                    return false;
            return true;
        });

        touch(last);
        waitFor("the photo is shown full screen", () -> shown(root, R.id.iv_photo) != null);
        assertTrue(((ImageView) shown(root, R.id.iv_photo)).getDrawable() != null);
        // a photo taken on the tablet (not received by mail), the oldest of the gallery: there is a previous one, no next
        List<String> texts = AppStart.visibleTexts(root);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Photo du ")));
        assertTrue(texts.contains("Précédente"));
        assertFalse(texts.contains("Suivante"));
        // Moving to the previous photo leaves the oldest one, so a next photo now exists.
        touch(shown(root, R.id.btn_previous_photo));
        assertTrue(AppStart.visibleTexts(root).contains("Suivante"));
    }

    /**
     * "Prendre une photo" in the gallery opens the app's camera; once the shot is saved the camera closes and the
     * gallery shows that photo full screen (action "10", KEY_LAST_PICTURE_TAKEN).
     */
    @Test
    public void photoTakenFromTheGalleryIsShownWhenTheCameraCloses() throws Exception {
        setUpTablet();
        // as on a tablet, the shared storage holds the public folders (Robolectric puts them apart)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        Activity activity = AppStart.launchLauncher();
        View root = activity.getWindow().getDecorView();
        touch(shown(root, "Bouton Galerie"));
        waitFor("the gallery opens", () -> shown(root, R.id.ll_gestion_galery) != null);
        // This control starts Camera2Activity by intent, which the test picks up below.
        touch(shown(root, R.id.ll_takephotos));

        // Android pauses the app for the camera it starts, and resumes it when the camera closes
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        // The launcher activity is paused first, in the order Android uses around a started
        // activity.
        android.callActivityOnPause(activity);
        // The camera activity is built from the intent the gallery started, and setup takes it
        // through create, start and resume.
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // the person frames the shot, then touches "Prendre une photo"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        cameraTakesAPicture(camera);
        // Ending the picture is what finishes the camera.
        assertTrue("the camera closes", camera.isFinishing());
        // Only after resuming does the test expect the photo, since the gallery shows it when
        // control comes back.
        android.callActivityOnResume(activity);

        waitFor("the photo just taken is shown full screen", () -> shown(root, R.id.iv_photo) != null);
        assertTrue(AppStart.visibleTexts(root).stream().anyMatch(t -> t.startsWith("Photo du ")));
    }

    /**
     * What the camera does for a shot (Robolectric has none): the preview's image reader hands the JPEG to the
     * preview, which saves it, the capture completes, and the preview tells its activity the picture is finished.
     */
    private static void cameraTakesAPicture(Camera2Activity camera) throws Exception {
        // preview is a private field of the activity, read by reflection.
        Camera2Preview preview = (Camera2Preview) field(Camera2Activity.class, "preview").get(camera);
        // ImageAvailableListener is an inner class, so its constructor takes the enclosing
        // Camera2Preview as its only argument.
        Class<?> reader = Class.forName(Camera2Preview.class.getName() + "$ImageAvailableListener");
        Constructor<?> listener = reader.getDeclaredConstructor(Camera2Preview.class);
        listener.setAccessible(true);
        Method save = reader.getDeclaredMethod("save", byte[].class);
        save.setAccessible(true);
        // The listener's save method receives these JPEG bytes as if the image reader had
        // delivered them.
        save.invoke(listener.newInstance(preview), (Object) jpeg(Color.RED));
        // Both flags are set the way a finished save and capture would leave them, before the end
        // is sent.
        field(Camera2Preview.class, "mediaSaved").setBoolean(preview, true);
        field(Camera2Preview.class, "captureCompleted").setBoolean(preview, true);
        Method end = Camera2Preview.class.getDeclaredMethod("sendEndTakePicture");
        end.setAccessible(true);
        // sendEndTakePicture reports the finished picture to Camera2Activity.
        end.invoke(preview);
    }

    /**
     * Looks up a declared field, private ones included, and opens it to reflection.
     */
    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * The scan takes the photos and videos of the gallery folder and its sub-folders, once each; it leaves
     * out other files, hidden folders and the folders of the accounts' mail attachments.
     */
    @Test
    public void scanTakesOnlyTheGalleryPhotosAndVideosOnce() throws Exception {
        StructAccountMail account = setUpTablet();
        photo(galery("Camera/IMG_01.jpg"), Color.RED);
        photo(galery("Vacances/Plage/IMG_02.png"), Color.BLUE);
        // Written after IMG_01, whose photo call created the Camera folder that this plain stream
        // needs.
        File video = galery("Camera/VID_01.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        }
        // A file that is not media, which the scan must skip.
        try (FileOutputStream out = new FileOutputStream(galery("Camera/notes.txt"))) {
            out.write("liste".getBytes());
        }
        // A hidden .thumbnails folder, which the scan must skip.
        photo(galery(".thumbnails/IMG_01_thumb.jpg"), Color.GREEN);
        // An attachment in the account's mail folder under INBOX, which the scan must skip.
        photo(galery(account.getMailNorm() + "/INBOX/pj.jpg"), Color.YELLOW);

        int[] result = scan(account);
        // Worked count: six files were written and three are kept, the two photos and the video.
        assertEquals("new files found", 1, result[0]);
        assertEquals(3, result[1]);

        StructAccount gallery = new StructAccount(ctx, new FacilotabBdd(ctx), account);
        assertEquals(3, gallery.getNbImagesMax());
        // getListImages(8, 1) reads up to eight entries of page 1, enough for all three.
        assertEquals(new TreeSet<>(List.of("Camera/IMG_01.jpg", "Camera/VID_01.mp4", "Vacances/Plage/IMG_02.png")),
                new TreeSet<>(names(gallery.getListImages(8, 1))));

        // a second scan finds nothing new and adds nothing twice
        result = scan(account);
        assertEquals(0, result[0]);
        // The second count is 0 although the three files are still on disk, so it counts only
        // files new to this scan.
        assertEquals(0, result[1]);
        assertEquals(3, gallery.getNbImagesMax());
    }
}
