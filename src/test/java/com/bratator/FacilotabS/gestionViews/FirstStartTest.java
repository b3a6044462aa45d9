package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J2 First start: language, licence and connection check, terms of use, identity, account without e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class FirstStartTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    /** The accounts (not associated ones) the app keeps in its database. */
    private static List<StructAccountMail> accounts() {
        List<StructAccountMail> accounts = new ArrayList<>();
        new FacilotabBdd(RuntimeEnvironment.getApplication()).InitListAccount(accounts);
        return accounts;
    }

    /**
     * French chosen on the first screen: the trial licence lets the app go on to the connection check, which
     * mobile data passes, then to the terms of use. Their Continue button waits for the version that only the
     * app's server gives (infosCGU.php on a host that cannot be reached here), so this is the last screen a new
     * tablet reaches in the test.
     */
    @Test
    public void frenchOnANewTabletLeadsToTheTermsOfUse() throws Exception {
        newTablet(true);
        Activity activity = AppStart.launchLauncher();

        tap(activity, "Je parle français");

        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "J'accepte les conditions d'utilisation") != null));
        assertFalse(activity.findViewById(R.id.btn_continue).isShown());
        assertTrue(accounts().isEmpty());
    }

    /**
     * The terms accepted, the person gives a name and a phone number, takes "Sans compte" (no e-mail), skips the
     * helper and ends: the account is in the database and the home screen greets the person.
     */
    @Test
    public void accountWithoutEmailIsKeptAndHomeShows() throws Exception {
        Activity activity = startWithNewAccount();

        assertTrue(activity.findViewById(R.id.ll_perso_apps).isShown());
        assertNotNull(texts(activity).toString(), shown(activity, "Bonjour Jeanne"));
        List<StructAccountMail> accounts = accounts();
        assertEquals(1, accounts.size());
        StructAccountMail account = accounts.get(0);
        assertEquals("Martin", account.getLastName());
        assertEquals("Jeanne", account.getFirstName());
        assertEquals("+33612345678", account.getPhone());
        assertTrue(account.isMailTemp(activity));
        assertEquals(account.getIdAccount(), BaseSplitActivity.getFacilotabClass().getAccountCurrent().getIdAccount());
    }

    /** A name is needed to go on; without e-mail, a phone number is needed too: the app says so and asks again. */
    @Test
    public void nameAndPhoneAreRequired() throws Exception {
        newTablet(true);
        Activity activity = AppStart.launchLauncher();
        BaseSplitActivity.getFacilotabClass().setAcceptedCGU(true, 1);
        tap(activity, "Je parle français");
        waitUntil(() -> shown(activity, "Prénom") != null);

        tap(activity, "Suivant");
        assertNotNull(shownInDialog("Saisissez un nom."));
        tap(shownInDialog("OK"));
        assertNotNull(shown(activity, "Prénom"));

        ((android.widget.EditText) activity.findViewById(R.id.et_mot_de_passe_compte)).setText("Jeanne");
        tap(activity, "Suivant");
        tap(activity, "Suivant");
        tap(activity, "Sans compte");
        assertNotNull(shownInDialog("Saisissez un numéro de téléphone."));
        tap(shownInDialog("OK"));
        assertNotNull(shown(activity, "Téléphone"));
        assertTrue(accounts().isEmpty());
    }
}
