/*
 * Drives the mail-account settings under Robolectric, with a MailProvider that starts a local
 * GreenMail server before each test and stops it, along with the app's mail threads, after. The
 * test redirects the app's IMAP connections between steps by rewriting the JVM's port property
 * through imapPort. It points first at a hand-made server that refuses every login, then at
 * GreenMail, then at a refusing server again. The refusal is met twice: once while the address is
 * added in the settings, and once after a simulated process end and restart, when the mail service
 * meets it on its own. Network, process and service transitions are run in a fixed order through
 * MailProvider, AppStart and NewProcess.
 */
package com.bratator.FacilotabS.util.Mail;

import android.app.Activity;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static com.bratator.FacilotabS.Person.*;
import static com.bratator.FacilotabS.util.Mail.MailProvider.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the mail account settings (Settings › E-mail, and action 7 when the provider refuses the password). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the test server's socket factory needs
public class MailAccountSettingsTest {

    /**
     * A new provider for each test, so each test gets its own server, ports and user.
     */
    private MailProvider provider;

    @Before
    public void setUp() {
        provider = new MailProvider();
    }

    @After
    public void tearDown() throws Exception {
        // Also interrupts the app's mail threads and clears the mail system properties, so nothing
        // leaks into the next test's server.
        provider.stop();
    }

    /**
     * An IMAP server (over SSL) that refuses every login as the large providers do, with the response code of
     * RFC 5530 (GreenMail's refusal has none, and the app reads it as a connection failure).
     */
    private static ServerSocket imapRefusingLogin() throws IOException {
        // Port 0 lets the system pick a free port, read back with getLocalPort. The server is
        // bound to loopback only, and its certificate is accepted because MailProvider sets
        // mail.imaps.ssl.trust to "*".
        ServerSocket socket = new DummySSLServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Clients are served one at a time. Closing the socket makes accept throw, the catch
            // swallows it, and this check then ends the loop and the thread.
            while (!socket.isClosed()) {
                try (Socket client = socket.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                     Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.US_ASCII)) {
                    out.write("* OK [CAPABILITY IMAP4rev1] ready\r\n");
                    out.flush();
                    // Each command line is answered with its own tag, and the flush in the loop's
                    // update sends it before the next read. For example, "a1 LOGIN x y" gets "a1
                    // NO [AUTHENTICATIONFAILED] ...", while a LOGOUT gets BYE then OK so the
                    // client can close without error.
                    for (String line; (line = in.readLine()) != null; out.flush()) {
                        String tag = line.split(" ")[0];
                        out.write(line.toUpperCase().contains(" LOGOUT") ? "* BYE\r\n" + tag + " OK\r\n"
                                : tag + " NO [AUTHENTICATIONFAILED] Invalid credentials (Failure)\r\n");
                    }
                } catch (IOException ended) {
                    // next client, or the test closed the server
                }
            }
        });
        // Daemon, so a thread still blocked in accept can never keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /**
     * A wrong password is told and adds nothing; the servers entered for the unknown domain are kept, so the
     * right password is then checked without asking for them again and the address is listed. When the provider
     * later refuses the password, the person is told at the app's start, and "Vérifier" opens the e-mail settings.
     */
    @Test
    public void addressIsCheckedWithTheServersEnteredAndARefusedPasswordIsTold() throws Exception {
        Activity activity = startWithNewAccount();
        // Turns the network off and keeps what it was, so it can be restored before the restart
        // below.
        NetworkInfo mobileData = network(null);
        // Closing the refusing server at the end of the block stops its loop before the port is
        // switched back to GreenMail.
        try (ServerSocket refusing = imapRefusingLogin()) {
            imapPort(refusing.getLocalPort());
            provider.addAddress(activity, "wrong");
            assertTrue(waitForMail(() -> shownInDialog("Adresse e-mail ou mot de passe incorrect.") != null));
        }
        // With GreenMail's port back, the next check of the same servers succeeds once the right
        // password is typed.
        imapPort(provider.server.getImaps().getPort());
        waitFor(2000); // a message takes no touch in its first 1.5 s
        tap(shownInDialog("OK"));
        ((EditText) activity.findViewById(R.id.et_mot_de_passe_compte)).setText(PASSWORD);
        tap(activity, "Vérifier et continuer");
        assertTrue(texts(activity).toString(), waitForMail(() -> shown(activity, "Réglages : Jeanne Martin") != null));
        openSettingsEntry(activity, "E-mail");
        assertNotNull(texts(activity).toString(), shown(activity, ADDRESS));

        // Runs the service starts still queued, then drops the service and threads, so the restart
        // below begins from a new process.
        provider.processEnds();
        try (ServerSocket refusing = imapRefusingLogin()) {
            imapPort(refusing.getLocalPort());
            // The network must be back before the restart, or the mail service would not reach the
            // refusing server.
            network(mobileData);
            AppStart.bootedLongAgo();
            NewProcess.start();
            AppStart.launchLauncher();
            provider.android();
            // The refusal is reported for the stored address. The refusing server stays open until
            // this dialog has shown.
            assertTrue(waitForMail(() -> shownInDialog("Échec de la connexion au compte e-mail : " + ADDRESS) != null));
        }
        // The dialog ignores touches during its first 1.5 s.
        waitFor(2000);
        tap(shownInDialog("Vérifier"));
        // The "Vérifier" tap only asks for an activity; this takes that intent from the
        // application's shadow and brings the activity up.
        Activity app = AppStart.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(texts(app).toString(), shown(app, "Adresses e-mail"));
        assertNotNull(shown(app, ADDRESS));
    }
}
