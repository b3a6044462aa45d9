/*
 * Runs the first start up to "Autre compte" against a local GreenMail server that has SMTP and
 * IMAPS on free ports. The test registers a user on that server and points the JVM's mail.imaps
 * properties at it. It then appends to the app's webservices.properties a line giving the
 * mail.facilo.test entry with the server's IMAP and SMTP addresses; this test writes no entry for
 * elsewhere.example. It tries the unlisted domain, then the listed one, and checks the stored
 * account and the bonEmail request. The finally block, then leave, undo the server, the properties
 * and the process state.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import webservices.Request;

import static com.bratator.FacilotabS.Person.*;
import static com.bratator.FacilotabS.gestionViews.FirstStartTest.acceptTheTerms;
import static com.bratator.FacilotabS.gestionViews.FirstStartTest.accounts;
import static com.bratator.FacilotabS.gestionViews.FirstStartTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J2 First start, "Autre compte": the app's server decides which addresses it takes and gives their mail servers.
 * A class of its own, so that the app's threads of another start can't act on this one (each class has its JVM).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the test mail server's socket factory needs
public class FirstStartOtherAccountTest {

    @After
    public void leave() throws Exception {
        // Removes the two system properties the test set, so that they don't outlive it.
        System.clearProperty("mail.imaps.port");
        System.clearProperty("mail.imaps.ssl.trust");
        NewProcess.start();
    }

    /**
     * "Autre compte": an address on a domain that the app's server refuses is refused; one on an accepted domain is
     * checked on the mail server that the server's list gives for it (a test server), then the account is kept and
     * registered with the app's server, with the first name as given (accents as UTF-8), and the helper step follows.
     */
    @Test
    public void otherAccountNeedsAnAcceptedDomainAndItsMailServer() throws Exception {
        // Port 0 with dynamicPort() lets the server take free ports. The real ports are read back
        // from getImaps() and getSmtp() after start(), for the properties and the file line.
        GreenMail server = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort()});
        server.start();
        try {
            // The login is the address itself, and "secret" is the same password that is typed
            // into the form further down.
            server.setUser("papi@facilo.test", "papi@facilo.test", "secret");
            // the IMAP store is opened as "imaps" on the JVM's properties: port and trust of the test certificate
            System.setProperty("mail.imaps.port", String.valueOf(server.getImaps().getPort()));
            System.setProperty("mail.imaps.ssl.trust", "*");
            newTablet(true);
            // The entry is appended after newTablet(true) and before the launcher starts. Its
            // comma-separated values are the IMAP address, the SMTP address and two more fields,
            // none and Sent.
            Files.writeString(webServices.file("webservices.properties").toPath(), "\nmail.facilo.test=127.0.0.1:"
                    + server.getImaps().getPort() + ", 127.0.0.1:" + server.getSmtp().getPort() + ", none, Sent\n", StandardOpenOption.APPEND);
            Activity activity = AppStart.launchLauncher();
            acceptTheTerms(activity);
            // On this step the account fields take the names: the address field holds the last
            // name and the password field the first name, which comes back as the prenom
            // parameter.
            type(activity, R.id.et_adresse_compte, "Martin");
            type(activity, R.id.et_mot_de_passe_compte, "Hélène");
            // The first "Suivant" leaves the name step and the second leaves the next one, which
            // reaches the choice where "Autre compte" is offered.
            tap(activity, "Suivant");
            tap(activity, "Suivant");
            tap(activity, "Autre compte");

            // The same two fields now hold the e-mail address and its password.
            type(activity, R.id.et_adresse_compte, "papi@elsewhere.example");
            type(activity, R.id.et_mot_de_passe_compte, "secret");
            tap(activity, "Vérifier et continuer");
            // The refusal comes in a dialog after the check, so the test waits for it. It is
            // closed with OK before the second try.
            assertTrue(waitUntil(() -> shownInDialog("Cette adresse e-mail n'est pas valide.") != null));
            tap(shownInDialog("OK"));

            // Only the address changes; the password typed before is still in its field.
            type(activity, R.id.et_adresse_compte, "papi@facilo.test");
            tap(activity, "Vérifier et continuer");
            // Reaching the helper step is the sign that the check passed; the texts on screen
            // serve as the failure message.
            assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Ajoutez l'adresse e-mail d'un aidant.") != null));
            assertEquals("papi@facilo.test", accounts().get(0).getEmail());
            // The bonEmail request can arrive after the screen has changed, so the test waits for
            // it separately and reads only the first one received.
            assertTrue(waitUntil(() -> !webServices.received("bonEmail").isEmpty()));
            Request registration = webServices.received("bonEmail").get(0);
            assertEquals("papi@facilo.test", registration.param("email"));
            assertEquals("Hélène", registration.param("prenom"));
        } finally {
            // the app's crash handler (it ends the process, here the JVM) is taken back before the server's threads end
            NewProcess.end();
            server.stop();
        }
    }
}
