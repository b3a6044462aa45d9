/*
 * Covers the first start of a new tablet and a partner code. It shares three static helpers with
 * FirstStartOtherAccountTest: accounts reads the stored accounts from the database, type sets a
 * field's text directly, and acceptTheTerms walks from the language screen to the name step. The
 * account test goes through the name, phone, account and helper steps, checking first that each
 * missing value brings up its dialog. It then checks the database, the current account, the
 * sendMailHelper.php request and the licence screen. The partner test writes a partner file among
 * the web services' files, enters its code in the settings and follows the visitor session it
 * turns on.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.widget.EditText;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.StructAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J2 First start: language, licence and connection check, terms of use, identity, account without e-mail, helper;
 * a partner's visitor mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class FirstStartTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    /** The accounts (not associated ones) the app keeps in its database. */
    static List<StructAccountMail> accounts() {
        // Builds a new list on each call and lets InitListAccount fill it from a new FacilotabBdd
        // on the application context, so the result is what the database holds at that moment.
        List<StructAccountMail> accounts = new ArrayList<>();
        new FacilotabBdd(RuntimeEnvironment.getApplication()).InitListAccount(accounts);
        return accounts;
    }

    /**
     * Sets the text directly, with no tap and no focus change on the field. This differs from
     * SettingsSecurityTest, which taps its code field first.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * French chosen on the first screen of a tablet on mobile data: the trial lets the app go on to the connection
     * check, then to the terms of use, whose Continue button shows once the app's server has given their version;
     * accepting them goes on to the name steps.
     */
    static void acceptTheTerms(Activity activity) throws InterruptedException {
        tap(activity, "Je parle français");
        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Continuer") != null));
        // The box has to be ticked before "Continuer" is tapped. The name step is waited for
        // because it may come late.
        tap(activity, "J'accepte les conditions d'utilisation");
        tap(activity, "Continuer");
        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Prénom") != null));
    }

    /**
     * The terms accepted, the person gives a name and a phone number (the app asks for each while it is missing),
     * takes "Sans compte" (no e-mail) and names a helper whose address the app's server accepts: the helper is
     * told, the account is kept, the home screen greets the person, and the licence screen still shows the trial.
     */
    @Test
    public void accountWithoutEmailWithAHelper() throws Exception {
        newTablet(true);
        Activity activity = AppStart.launchLauncher();
        acceptTheTerms(activity);
        // "Suivant" with both name fields empty brings up the "Saisissez un nom." dialog. After
        // OK, the fields are filled and the step passes.
        tap(activity, "Suivant");
        assertNotNull(shownInDialog("Saisissez un nom."));
        tap(shownInDialog("OK"));
        type(activity, R.id.et_adresse_compte, "Martin");
        // As in the other first-start test, the address field takes the last name and the password
        // field the first name, which is why the home screen greets "Jeanne".
        type(activity, R.id.et_mot_de_passe_compte, "Jeanne");
        tap(activity, "Suivant");
        tap(activity, "Suivant");
        // The first "Sans compte" is answered by the phone dialog. After the number is typed and
        // "Suivant" tapped, "Sans compte" is taken again and the helper step follows.
        tap(activity, "Sans compte");
        assertNotNull(shownInDialog("Saisissez un numéro de téléphone."));
        tap(shownInDialog("OK"));
        // The local number 0612345678 is expected back as +33612345678, with the leading 0
        // replaced by 33 and a plus sign, as checked below.
        type(activity, R.id.et_adresse_compte, "0612345678");
        tap(activity, "Suivant");
        tap(activity, "Sans compte");
        // On the helper step, the same two fields take the helper's last name and e-mail address.
        type(activity, R.id.et_adresse_compte, "Durand");
        type(activity, R.id.et_mot_de_passe_compte, "paul.durand@example.com");
        tap(activity, "Terminer");
        // "Terminer" opens a confirmation dialog with its own "Terminer" button, which is waited
        // for because it may not show at once.
        assertTrue(waitUntil(() -> shownInDialog("Terminer") != null));
        tap(shownInDialog("Terminer"));

        assertNotNull(texts(activity).toString(), shown(activity, "Bonjour Jeanne"));
        List<StructAccountMail> accounts = accounts();
        // Exactly one account must be stored. isMailTemp is expected to be true for it, and its id
        // must be the current account's, so it is the account in use.
        assertEquals(1, accounts.size());
        StructAccountMail account = accounts.get(0);
        assertEquals("Jeanne", account.getFirstName());
        assertEquals("+33612345678", account.getPhone());
        assertTrue(account.isMailTemp(activity));
        assertEquals(account.getIdAccount(), BaseSplitActivity.getFacilotabClass().getAccountCurrent().getIdAccount());
        // the app tells the helper through its server, on a thread of its own
        assertTrue(waitUntil(() -> !webServices.received("sendMailHelper.php").isEmpty()));
        assertEquals("paul.durand@example.com", webServices.received("sendMailHelper.php").get(0).param("email"));

        // After the account is made, the licence entry still reads "Licence de démonstration".
        openSettings(activity);
        openSettingsEntry(activity, "1. Licence");
        assertNotNull(texts(activity).toString(), shown(activity, "Licence de démonstration"));
    }

    /**
     * On a new tablet, the code of a partner whose configuration switches visitor mode on (EditInterface 6,
     * "1;password"; web-services stand-in, data/partners/CODE.xml) is typed in Settings › "20. Partenaire": the home
     * screen offers "Se déconnecter", which leads to the session choice, and "Visiteur" opens a visitor session.
     */
    @Test
    public void partnerCodeSwitchesVisitorModeOn() throws Exception {
        Activity activity = startWithNewAccount();
        // The file name and the Code value both hold MEDIA01, the code typed below. The file is
        // written after startWithNewAccount and before the code is entered, in UTF-8 to match its
        // declared encoding and the accented Name.
        Files.write(webServices.file("partners/MEDIA01.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Partenaire>"
                + "<Code value=\"MEDIA01\" version=\"1\"/><Name value=\"Médiathèque\"/>"
                + "<EditInterface typeInterface=\"6\" data=\"1;4321\"/></Partenaire>").getBytes(StandardCharsets.UTF_8));
        openSettings(activity);
        openSettingsEntry(activity, "20. Partenaire");
        type(activity, R.id.et_code, "MEDIA01");
        tap(activity, "Valider");
        // The saved partner is confirmed in a dialog that comes after the request, hence
        // waitUntil.
        assertTrue(waitUntil(() -> shownInDialog("Le partenaire MEDIA01 a été enregistré.") != null));
        tap(shownInDialog("OK"));
        tap(activity, "Accueil");

        tap(activity, "Se déconnecter");
        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Visiteur") != null));
        tap(activity, "Visiteur");
        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Se déconnecter") != null));
        // The visitor session becomes the current account: its last name is Visiteur, and its
        // password is 4321, the value after the semicolon in the partner's data.
        StructAccount visitor = BaseSplitActivity.getFacilotabClass().getAccountCurrent();
        assertEquals("Visiteur", visitor.getLastName());
        assertEquals("4321", visitor.getParams().getParamsPerso().getPassword());
    }
}
