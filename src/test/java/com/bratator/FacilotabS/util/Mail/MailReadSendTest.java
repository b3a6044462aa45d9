/*
 * Tests that mail of an added address is fetched, read, answered and fetched again after a
 * restart, plus two unit-level checks of the mail classes. The main test drives the app through
 * MailProvider: messages are queued on GreenMail, the address is added with the network off, and
 * service starts are handed over by android() at each point the app would need them. The reply is
 * then checked on GreenMail's received list. smtpSettingsAreTriedInOrder calls GestionSMTP
 * directly with two loopback settings, and the last test round-trips a StructMessage through a
 * file. tearDown stops the provider and removes the key store that the main test installs.
 */
package com.bratator.FacilotabS.util.Mail;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.bratator.FacilotabS.AndroidKeyStore;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import static com.bratator.FacilotabS.Person.*;
import static com.bratator.FacilotabS.util.Mail.MailProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: mail fetched for the address the person adds, read, answered, and fetched again at each start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land-qwerty") // the write screen waits for a keyboard
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the test server's socket factory needs
public class MailReadSendTest {

    /**
     * A new provider for each test; its server is stopped in tearDown.
     */
    private MailProvider provider;

    @Before
    public void setUp() {
        provider = new MailProvider();
    }

    @After
    public void tearDown() throws Exception {
        provider.stop();
        // Removed after every test, because mailOfTheAddedAddressIsFetchedReadAndAnswered installs
        // it.
        AndroidKeyStore.remove();
    }

    /** The new-mail message of the app's mail service says so; "Voir le message" brings the app up on it. */
    private Activity newMailSeen(String says) throws Exception {
        // Waits for the mail service's dialog, waits out its 1.5 s touch delay, taps, then brings
        // up the activity the tap asked for.
        assertTrue(waitForMail(() -> shownInDialog(says) != null));
        waitFor(2000); // a message takes no touch in its first 1.5 s
        tap(shownInDialog("Voir le message"));
        return AppStart.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * On a tablet without e-mail, the person adds an address of a provider the app doesn't know while the tablet
     * has no network (the app then checks the address only for "@"); back on mobile data, the two messages that
     * wait on the server show without anything else done; a reply to one reaches the server; at the next start
     * of the app the message that came meanwhile shows too.
     */
    @Test
    public void mailOfTheAddedAddressIsFetchedReadAndAnswered() throws Exception {
        // Both messages wait on the server before the app exists, so the first fetch must find
        // them.
        provider.mamieWrites("Bonjour", "Un petit mot de Mamie");
        provider.mamieWrites("Les photos", "Elles arrivent demain");
        Activity activity = startWithNewAccount();
        AndroidKeyStore.install();
        // Order matters: the launch in startWithNewAccount comes first, then the key store and
        // boot time, then the queued service starts.
        AppStart.bootedLongAgo();
        provider.android();

        // Keeps the current network so it can be restored once the address is added.
        NetworkInfo mobileData = network(null);
        provider.addAddress(activity, PASSWORD);
        assertTrue(texts(activity).toString(), waitForMail(() -> shown(activity, "Réglages : Jeanne Martin") != null));
        network(mobileData);
        // Delivers the service starts queued while offline, which sets off the fetch that finds
        // the two waiting messages.
        provider.android();

        // The count 2 is the two messages queued at the start of the test.
        Activity app = newMailSeen("Vous avez reçu 2 nouveaux messages de " + MAMIE + ".");
        assertNotNull(texts(app).toString(), shown(app, "Elles arrivent demain"));
        tap(app, "Voir tous les messages");
        assertNotNull(texts(app).toString(), shown(app, "Les photos"));
        tap(app, "Bonjour");
        assertNotNull(texts(app).toString(), shown(app, "Un petit mot de Mamie"));
        tap(app, "Répondre");
        waitFor(2000);
        // The dialog ignores touches for 1.5 s, hence the wait before it.
        tap(shownInDialog("Non")); // Mamie is not in the contacts: not added, answered all the same
        ((EditText) app.findViewById(R.id.et_content_message)).setText("Merci Mamie");
        tap(app, "Envoyer");
        // Sending only runs once the service start the app asked for is delivered.
        provider.android();
        // Three received in total: the two from mamieWrites plus the reply, so the reply is the
        // third, at index 2.
        assertTrue(provider.server.waitForIncomingEmail(60000, 3));
        MimeMessage reply = provider.server.getReceivedMessages()[2];
        assertEquals(MAMIE, reply.getAllRecipients()[0].toString());
        assertTrue(reply.getContent().toString(), reply.getContent().toString().startsWith("Merci Mamie"));

        // A new process must refetch, and must count only the message sent meanwhile.
        provider.processEnds();
        provider.mamieWrites("Joyeux Noël", "Bisous");
        NewProcess.start();
        AppStart.launchLauncher();
        provider.android();
        app = newMailSeen("Vous avez reçu 1 nouveau message de " + MAMIE + ".");
        assertNotNull(texts(app).toString(), shown(app, "Bisous"));
    }

    /**
     * The extension matches ADDRESS's domain, so both settings apply to the account used below.
     */
    private static StructInfosMail smtpSetting(int port) {
        StructInfosMail infos = new StructInfosMail();
        infos.setAddress("127.0.0.1");
        infos.setExtension("@facilo.test");
        infos.setPort(port);
        return infos;
    }

    /** The SMTP settings of a domain are tried in order: an unreachable server is passed over, a refused password is told. */
    @Test
    public void smtpSettingsAreTriedInOrder() throws Exception {
        int closedPort;
        // Binding and closing at once leaves a port that nothing listens on, so connections to it
        // are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        StructInfosMail unreachable = smtpSetting(closedPort);
        StructInfosMail reachable = smtpSetting(provider.server.getSmtp().getPort());

        // GestionSMTP tries the settings in list order when built. teiNull together with the
        // second setting shows that the first, unreachable one was passed over.
        GestionSMTP smtp = new GestionSMTP(new StructAccountMail(ADDRESS, PASSWORD), Arrays.asList(unreachable, reachable));
        assertEquals(GestionSMTP.TErrorSMTP.teiNull, smtp.getTypeError());
        assertSame(reachable, smtp.getInfosMail());
        StructMessage msg = new StructMessage("papi_facilo", RuntimeEnvironment.getApplication());
        msg.setSubject("Essai");
        msg.setText("Essai");
        msg.addTo(new InternetAddress(MAMIE));
        assertTrue(smtp.sendMail(msg));
        assertTrue(provider.server.waitForIncomingEmail(5000, 1));

        // A wrong password gives teiAuthentFailed, yet the reachable setting is still the one
        // recorded.
        GestionSMTP refused = new GestionSMTP(new StructAccountMail(ADDRESS, "wrong"), Collections.singletonList(reachable));
        assertEquals(GestionSMTP.TErrorSMTP.teiAuthentFailed, refused.getTypeError());
        assertSame(reachable, refused.getInfosMail());
    }

    /** A message to a phone number written with spaces, waiting to be sent, is read back with its number. */
    @Test
    public void messageToAPhoneNumberWithSpacesIsReadBackForSending() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        StructMessage msg = new StructMessage("papi_facilo", ctx);
        msg.setSubject("Essai");
        msg.setText("Bonjour");
        msg.setToPhones(new ArrayList<>(List.of("06 12 34 56 78")));
        File waiting = new File(ctx.getCacheDir(), "waiting.txt");
        assertTrue(msg.saveToFile(waiting, true, true));

        StructMessage read = new StructMessage("papi_facilo", ctx);
        assertTrue(read.loadFromFile(waiting, true, new FacilotabBdd(ctx), "papi_facilo"));
        // The round trip through the file keeps the spaces inside the number.
        assertEquals(List.of("06 12 34 56 78"), read.getToPhones());
    }
}
