package com.bratator.FacilotabS.util.Mail;

import android.app.Application;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J4: the mail server settings of an account, kept in the app's server list (domaines.xml). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the test server's socket factory needs
public class MailAccountSettingsTest {

    private static final String EMAIL = "papi@facilo.test";

    private Application app;
    private String domaines;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        app = RuntimeEnvironment.getApplication();
        AppStart.grantPermissionsAsUser();
        domaines = ManageDisk.getPathFile(app, "domaines.xml", null, ManageDisk.TFolder.tfDefault);
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("mail.imaps.port");
        System.clearProperty("mail.imaps.ssl.trust");
        NewProcess.start();
    }

    private static StructInfosMail entered(String extension, int port, int typeTls) {
        StructInfosMail infos = new StructInfosMail();
        infos.setAddress("127.0.0.1");
        infos.setExtension(extension);
        infos.setPort(port);
        infos.setTypeTls(typeTls);
        infos.setId_connexion(-1);
        return infos;
    }

    /**
     * The servers of a domain the app does not know, entered by the person, join the server list the app
     * starts from (its asset), serve the account check, and are kept to be shared.
     */
    @Test
    public void enteredServersServeTheAccount() throws Exception {
        GreenMail server = new GreenMail(new ServerSetup[]{
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort()});
        server.start();
        try {
            server.setUser(EMAIL, EMAIL, "secret");
            // The IMAP store is opened as "imaps" on the JVM's properties: port and trust of the test certificate
            System.setProperty("mail.imaps.port", String.valueOf(server.getImaps().getPort()));
            System.setProperty("mail.imaps.ssl.trust", "*");
            StructAccountMail account = new StructAccountMail(EMAIL, "secret");

            assertTrue(ManagerPackageInfo.prepareFileFromAssets(app, "configuration.xml", domaines));
            Map<String, List<StructInfosMail>> imaps = new HashMap<>();
            Map<String, List<StructInfosMail>> smtps = new HashMap<>();
            assertTrue(GestionXmlInfosMail.loadDataXmlInfosMail(domaines, imaps, smtps));
            assertFalse(imaps.containsKey(account.getEmailDomaine()));

            // as the configuration screen saves them (SSL box ticked for IMAP, not for SMTP)
            assertTrue(GestionXmlInfosMail.addInfosMail(entered("@" + account.getEmailDomaine(), server.getImaps().getPort(), 1),
                    entered("@" + account.getEmailDomaine(), server.getSmtp().getPort(), 2), domaines));

            imaps = new HashMap<>();
            smtps = new HashMap<>();
            assertTrue(GestionXmlInfosMail.loadDataXmlInfosMail(domaines, imaps, smtps));
            assertTrue(imaps.containsKey("orange.fr"));
            assertEquals(server.getSmtp().getPort(), smtps.get("facilo.test").get(0).getPort());
            assertEquals(2, smtps.get("facilo.test").get(0).getTypeTls());

            // the account check of the accounts screen
            GestionImap imap = new GestionImap(account, imaps.get(account.getEmailDomaine()), app);
            assertTrue(imap.isConnected());
            List<String> folders = new ArrayList<>();
            assertTrue(imap.getListFolders(folders));
            assertTrue(folders.contains("INBOX"));
            GestionSMTP smtp = new GestionSMTP(account, smtps.get(account.getEmailDomaine()));
            assertEquals(GestionSMTP.TErrorSMTP.teiNull, smtp.getTypeError());
            assertNotNull(smtp.getInfosMail());

            assertTrue(GestionXmlInfosMail.addInfosMailForSynchro(app, imap.getInfosMail(), smtp.getInfosMail()));
            Map<String, List<StructInfosMail>> shared = new HashMap<>();
            assertTrue(GestionXmlInfosMail.loadDataXmlInfosMail(GestionXmlInfosMail.getPathFileSynchro(app), shared, new HashMap<>()));
            assertEquals(1, shared.size());
            assertEquals("127.0.0.1", shared.get("facilo.test").get(0).getAddress());
        } finally {
            server.stop();
        }
    }

    /** A server list that can't be read whole is refused, so a bad download never replaces the list in use. */
    @Test
    public void unreadableServerListIsRefused() throws IOException {
        String[] lists = {
                "<html>not found</html",
                "<?xml version=\"1.0\"?><connexions><default/></connexions>",
                "<?xml version=\"1.0\"?><connexions><default><_free.fr extension=\"@free.fr\" domImap=\"imap.free.fr\""
                        + " ImapTLS=\"1\" portImapSec=\"-1\" ImapTLSSec=\"-1\" domSmtp=\"smtp.free.fr\" portSmtp=\"465\" SmtpTLS=\"1\""
                        + " portSmtpSec=\"587\" SmtpTLSSec=\"2\" SendBox=\"Sent\"/></default></connexions>"};
        for (String list : lists) {
            try (FileWriter w = new FileWriter(domaines)) {
                w.write(list);
            }
            assertFalse(list, GestionXmlInfosMail.loadDataXmlInfosMail(domaines, new HashMap<>(), new HashMap<>()));
        }
    }

    /** The address gives the key of its server settings and the name of its folders; demo accounts and unknown access levels are recognised. */
    @Test
    public void addressRules() {
        StructAccountMail account = new StructAccountMail(EMAIL, "secret");
        assertEquals("facilo.test", account.getEmailDomaine());
        assertEquals("papi_facilo", account.getMailNorm());
        account.setEmail("mamie@orange.fr");
        assertEquals("orange.fr", account.getEmailDomaine());
        assertEquals("mamie_orange", account.getMailNorm());
        assertFalse(account.isMailDemo());

        assertTrue(StructAccountMail.isMailDemo("DemoAccount1@democompany.example"));
        assertFalse(StructAccountMail.isMailDemo("papi@democompany.example"));
        assertEquals(StructAccountMail.TAcces.taUser, StructAccountMail.TAcces.getAccess(7));
        assertEquals(StructAccountMail.TAcces.taAdmin, StructAccountMail.TAcces.getAccess(1));
        assertEquals(StructAccountMail.TMail.tmImap, StructAccountMail.TMail.getType(7));
    }
}
