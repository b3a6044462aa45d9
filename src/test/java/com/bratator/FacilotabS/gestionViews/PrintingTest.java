/*
 * Sets up a tablet in use with one JPEG in the gallery's Camera folder, launches the app and
 * reaches the photo full screen through the gallery, using the Screens helpers on the window's
 * decor view. One test clears the Robolectric log, taps Imprimer and looks for the PrintManager
 * log line showing that print() was called. The other unticks the print permission in the printers
 * settings, reloads the account from the database, and checks that Imprimer is gone from a newly
 * launched photo screen. Unlike the other classes, this one runs NewProcess.start before each test
 * and NewProcess.end after it.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.Person;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static com.bratator.FacilotabS.Screens.shown;
import static com.bratator.FacilotabS.Screens.touch;
import static com.bratator.FacilotabS.Screens.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J25 Printing: a photo shown full screen (ViewShowImage) is printed through Android's print framework
 * (androidx PrintHelper, then PrintManager); the printers settings (ViewParamsPrinters, Settings › "21. Imprimantes") allow it or not.
 * The test tablet, like Robolectric, has no print service: what Android does with the job (dialog, printer,
 * the page) can't be seen here, only that the app hands the job to PrintManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class PrintingTest {

    /**
     * The application context, used both to place the photo file and to reload the account from
     * the database.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        NewProcess.start();
    }

    @After
    public void endProcess() throws Exception {
        NewProcess.end();
    }

    /** A tablet in use (one account, conditions of use accepted) with one photo taken. */
    private StructAccountMail setUpTabletWithAPhoto() throws Exception {
        StructAccountMail account = AccountOnTablet.inUse();
        // ManageDisk.getFile gives the path in the gallery's Camera folder. The parent folder is
        // created here because the test writes the file itself.
        File photo = ManageDisk.getFile(ctx, "IMG_01.jpg", "Camera", ManageDisk.TFolder.tfGalery);
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 64 by 48 ARGB bitmap compressed as JPEG at quality 90 gives a real image file for
            // the gallery to list and show.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return account;
    }

    /** From the home screen: the gallery, then the photo full screen. */
    private static View showThePhoto(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        touch(shown(root, "Bouton Galerie"));
        // The wait holds until the first thumbnail, iv_1, carries a StructDataMessage under
        // TAG_INFO_IMG, which is the sign that the gallery has bound the photo to it.
        waitFor("the gallery shows the photo", () -> shown(root, R.id.ll_gestion_galery) != null
                && shown(root, R.id.ll_gestion_galery).findViewById(R.id.iv_1).getTag(R.string.TAG_INFO_IMG) instanceof StructDataMessage);
        touch(shown(root, R.id.ll_gestion_galery).findViewById(R.id.iv_1));
        waitFor("the photo is shown full screen", () -> shown(root, R.id.iv_photo) != null);
        return root;
    }

    /** "Imprimer" on a photo hands a print job to Android's PrintManager. */
    @Test
    public void photoShownIsSentToAndroidPrinting() throws Exception {
        setUpTabletWithAPhoto();
        View root = showThePhoto(AppStart.launchLauncher());

        // The log is cleared just before the tap, so that only lines written after it are
        // searched.
        ShadowLog.clear();
        touch(shown(root, "Imprimer"));
        // PrintManager.print() says so when the tablet has no print service: it was called
        List<ShadowLog.LogItem> printManager = ShadowLog.getLogsForTag("PrintManager");
        assertTrue(printManager.toString(), printManager.stream().anyMatch(log -> log.msg.contains("print not available")));
    }

    /** Settings › "21. Imprimantes" take the print button away from the photos, and the account keeps it so. */
    @Test
    public void printersSettingsCanTakeThePrintButtonAway() throws Exception {
        StructAccountMail account = setUpTabletWithAPhoto();
        Activity activity = AppStart.launchLauncher();
        Person.openSettings(activity);
        Person.openSettingsEntry(activity, "21. Imprimantes");

        View root = activity.getWindow().getDecorView();
        List<String> texts = AppStart.visibleTexts(root);
        assertTrue(texts.toString(), texts.contains("Imprimante Canon"));
        assertTrue(texts.toString(), texts.contains("Installez l'application Canon pour imprimer."));
        // The box starts ticked, so printing is allowed at first; performClick unticks it.
        CheckBox allow = (CheckBox) shown(root, "Permettre l'impression");
        assertTrue(allow.isChecked());
        allow.performClick();
        // The account is rebuilt from the database, not taken from the running app, which shows
        // that the choice was stored.
        assertFalse(new StructAccount(ctx, new FacilotabBdd(ctx), account).getParams().getParamsPerso().isShowPrint());

        // The app is launched again to reach the photo, so the missing button reflects the stored
        // setting.
        root = showThePhoto(AppStart.launchLauncher());
        assertFalse(AppStart.visibleTexts(root).contains("Imprimer"));
    }
}
