package com.bratator.FacilotabS.util.Mail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.bratator.FacilotabS.AndroidKeyStore;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.ServiceMails;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: the app sends a mail over SMTP and reads it back over IMAP, against a mail server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the test server's socket factory needs
public class MailReadSendTest {

    private static final String EMAIL = "papi@facilo.test";
    private static final String PASSWORD = "secret";

    private Application app;
    private GreenMail server;
    private Thread.UncaughtExceptionHandler jvmHandler;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        app = RuntimeEnvironment.getApplication();
        AppStart.grantPermissionsAsUser();
        AndroidKeyStore.install();
        jvmHandler = Thread.getDefaultUncaughtExceptionHandler();

        server = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort()});
        server.start();
        GreenMailUser user = server.setUser(EMAIL, EMAIL, PASSWORD);
        server.getManagers().getImapHostManager().createMailbox(user, "Sent");

        // The app opens its IMAP store as "imaps" on the session built from the JVM's properties:
        // the port and the trust of the test server's self-signed certificate are set there.
        System.setProperty("mail.imaps.port", String.valueOf(server.getImaps().getPort()));
        System.setProperty("mail.imaps.ssl.trust", "*");

        // The server settings for the domain, as the app keeps them (domaines.xml)
        try (FileWriter w = new FileWriter(ManageDisk.getPathFile(app, "domaines.xml", null, ManageDisk.TFolder.tfDefault))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<connexions><default>\n"
                    + "<_facilo.test extension=\"@facilo.test\" domImap=\"127.0.0.1\" portImap=\"" + server.getImaps().getPort()
                    + "\" ImapTLS=\"1\" portImapSec=\"-1\" ImapTLSSec=\"-1\" domSmtp=\"127.0.0.1\" portSmtp=\"" + server.getSmtp().getPort()
                    + "\" SmtpTLS=\"0\" portSmtpSec=\"-1\" SmtpTLSSec=\"-1\" SendBox=\"Sent\"/>\n</default></connexions>\n");
        }

        // The tablet is on mobile data and was started long ago
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        SharedInfosPrefs.setDataLong("boot_completed", 1, app);
        // and has 8 GB free
        ShadowStatFs.registerStats(ManageDisk.getFile(app, null, null, ManageDisk.TFolder.tfDefaultExt), 4_000_000, 2_000_000, 2_000_000);
    }

    @After
    public void tearDown() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        server.stop();
        // the service's mail threads end with this test's process
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof RetrieveMailThread || thread instanceof SendMailThread) {
                thread.interrupt();
                thread.join(10000);
            }
        System.clearProperty("mail.imaps.port");
        System.clearProperty("mail.imaps.ssl.trust");
        AndroidKeyStore.remove();
        NewProcess.start();
    }

    private StructAccount addDefaultAccount(FacilotabBdd bdd, String password) {
        StructAccount account = new StructAccount(app, bdd, EMAIL, password);
        account.setIsValidAccount(true);
        account.setIsDefaultMail(true);
        assertTrue(bdd.addMailAccount(account));
        assertTrue(bdd.updateNewAccountDefault(account.getIdAccount()));
        return account;
    }

    private ServiceController<ServiceMails> startServiceMails() {
        ServiceController<ServiceMails> service = Robolectric.buildService(ServiceMails.class).create();
        // ServiceMails makes its crash handler the JVM's; a crash must not end the test JVM
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        service.startCommand(0, 1);
        return service;
    }

    private static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private int broadcasts(String action) {
        int n = 0;
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if (action.equals(intent.getAction()))
                n++;
        return n;
    }

    /** A message written on the tablet is sent, arrives in the mailbox, and is read back into the app's database. */
    @Test
    public void messageSentIsReceivedAndStored() throws Exception {
        FacilotabBdd bdd = new FacilotabBdd(app);
        StructAccount account = addDefaultAccount(bdd, PASSWORD);
        ServiceController<ServiceMails> service = startServiceMails();
        waitFor("the first check of the mailbox", 20000, () -> broadcasts(FullScreenMainActivity.INFOS_END_LOAD_MAIL) >= 1);

        // Written to oneself, as from the write screen
        StructMessage msg = new StructMessage(account.getMailNorm(), app);
        msg.setSubject("Bonjour");
        msg.setText("Un petit mot de la tablette");
        StructContact to = new StructContact(app);
        to.setEmail(EMAIL);
        to.setTypeSenderContact(StructContact.typeSender.tsMail);
        assertTrue(account.prepareForSendMessage(msg, Collections.singletonList(to), null));
        assertTrue(StructFacilotab.sendCmdServiceMails(app, "CMD_SEND_MAIL", null));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        assertTrue("the server received the mail", server.waitForIncomingEmail(20000, 1));
        MimeMessage received = server.getReceivedMessages()[0];
        assertEquals("Bonjour", received.getSubject());
        assertEquals(EMAIL, received.getFrom()[0].toString());

        StructFacilotab.sendCmdForceStartCheck(app);
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        waitFor("the mail in the inbox and in the sent folder", 40000,
                () -> bdd.getNbMail(account.getIdAccount(), "INBOX", false) == 1 && bdd.getNbMail(account.getIdAccount(), "Sent", false) == 1);
        // and the new mail is announced (the copy in the sent folder is not new)
        waitFor("the new mail dialog", 5000, () -> ShadowDialog.getLatestDialog() != null);
        assertEquals(Arrays.asList("Vous avez reçu 1 nouveau message de " + EMAIL + ".", "Voir plus tard", "Voir le message"),
                AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        service.destroy();

        StructAccount reread = new StructAccount(app, bdd, "", "");
        assertTrue(bdd.getAccount(reread, bdd.getIdAccountDefault()));
        assertEquals("Sent", reread.getFolderOutboxName());
        assertEquals(1, reread.getNbMsgUnseen());
        List<StructInfoMessage> inbox = new ArrayList<>();
        assertTrue(reread.loadListMsg(inbox, 50, 1, false, false));
        assertEquals(1, inbox.size());
        StructMessage read = inbox.get(0).getMessage(app, false, bdd, reread.getMailNorm());
        assertEquals("Bonjour", read.getSubject());
        assertTrue(read.getText(), read.getText().contains("Un petit mot de la tablette"));
    }

    /**
     * An IMAP server that refuses the login as the large providers do, with the response code of RFC 5530
     * (GreenMail's refusal has no such code).
     */
    private static ServerSocket startImapRefusingLogin() throws IOException {
        ServerSocket socket = new DummySSLServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                     Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.US_ASCII)) {
                    out.write("* OK [CAPABILITY IMAP4rev1] ready\r\n");
                    out.flush();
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
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** A wrong password: the person is told that the mail account can't be reached. */
    @Test
    public void wrongPasswordIsReported() throws Exception {
        FacilotabBdd bdd = new FacilotabBdd(app);
        addDefaultAccount(bdd, "wrong");
        try (ServerSocket imap = startImapRefusingLogin()) {
            System.setProperty("mail.imaps.port", String.valueOf(imap.getLocalPort()));
            ServiceController<ServiceMails> service = startServiceMails();
            waitFor("the error dialog", 20000, () -> ShadowDialog.getLatestDialog() != null);
            assertEquals(Arrays.asList("Échec de la connexion au compte e-mail : " + EMAIL, "Vérifier"),
                    AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            service.destroy();
        }
    }

    private static StructInfosMail smtpSetting(int port) {
        StructInfosMail infos = new StructInfosMail();
        infos.setAddress("127.0.0.1");
        infos.setExtension("@facilo.test");
        infos.setPort(port);
        return infos;
    }

    /** The SMTP settings of the domain are tried in order: an unreachable server is passed over, a refused password is told. */
    @Test
    public void smtpSettingsAreTriedInOrder() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        StructInfosMail unreachable = smtpSetting(closedPort);
        StructInfosMail reachable = smtpSetting(server.getSmtp().getPort());

        GestionSMTP smtp = new GestionSMTP(new StructAccountMail(EMAIL, PASSWORD), Arrays.asList(unreachable, reachable));
        assertEquals(GestionSMTP.TErrorSMTP.teiNull, smtp.getTypeError());
        assertSame(reachable, smtp.getInfosMail());
        StructMessage msg = new StructMessage("papi_facilo", app);
        msg.setSubject("Essai");
        msg.setText("Essai");
        msg.addTo(new InternetAddress(EMAIL));
        assertTrue(smtp.sendMail(msg));
        assertTrue(server.waitForIncomingEmail(5000, 1));

        GestionSMTP refused = new GestionSMTP(new StructAccountMail(EMAIL, "wrong"), Collections.singletonList(reachable));
        assertEquals(GestionSMTP.TErrorSMTP.teiAuthentFailed, refused.getTypeError());
        assertSame(reachable, refused.getInfosMail());
    }
}
