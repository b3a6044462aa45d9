/*
 * Plays the person's mail provider and the part of Android around the app's mail service. The
 * constructor starts GreenMail with SMTP and IMAP over SSL on free loopback ports, registers the
 * single user, and writes the JVM mail properties the app's IMAP store reads; stop undoes all of
 * it. android() hands the queued ServiceMails starts to one ServiceController, which is created on
 * the first start. processEnds runs those starts, drops the controller and interrupts the mail
 * threads, so the next android() begins a fresh service. addAddress taps through the settings
 * screens, so the system properties and the service field are state shared across the steps of a
 * test.
 */
package com.bratator.FacilotabS.util.Mail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceMails;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The person's mail provider, on 127.0.0.1 (GreenMail: SMTP, and IMAP over SSL), what Android does for the
 * app's mail service, and what the person does to put the address on the tablet.
 */
public class MailProvider {

    /**
     * ADDRESS is both the mailbox and its login. MAMIE is the sender in mamieWrites and the
     * recipient of the app's replies.
     */
    public static final String ADDRESS = "papi@facilo.test", PASSWORD = "secret", MAMIE = "mamie@facilo.test";

    /**
     * Port 0 with dynamicPort means the real ports are known only after start, so they are always
     * read from getImaps() and getSmtp().
     */
    final GreenMail server = new GreenMail(new ServerSetup[]{
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort(),
            new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS).dynamicPort()});
    /**
     * Null until android() meets the first ServiceMails start, and again after processEnds.
     */
    private ServiceController<ServiceMails> service;

    public MailProvider() {
        // The server must run before the user is set and before its ports are read.
        server.start();
        server.setUser(ADDRESS, ADDRESS, PASSWORD);
        // The app opens its IMAP store as "imaps" on the session of the JVM's properties, at the default
        // port: the test server's port and the trust of its self-signed certificate are set there.
        imapPort(server.getImaps().getPort());
        System.setProperty("mail.imaps.ssl.trust", "*");
    }

    static void imapPort(int port) {
        // A JVM-wide property, so it redirects every imaps session built from system properties,
        // including the app's, from its next connection on.
        System.setProperty("mail.imaps.port", String.valueOf(port));
    }

    void mamieWrites(String subject, String text) {
        // Goes through GreenMail's SMTP to ADDRESS, so the message lands in the mailbox the app
        // reads over IMAP.
        GreenMailUtil.sendTextEmail(ADDRESS, MAMIE, subject, text, server.getSmtp().getServerSetup());
    }

    /** The app's process ends (its mail threads with it) and the provider stops. */
    public void stop() throws Exception {
        // Threads end first, so none is still talking to the server when it stops.
        endThreads();
        server.stop();
        System.clearProperty("mail.imaps.port");
        System.clearProperty("mail.imaps.ssl.trust");
        NewProcess.end();
    }

    /** Android ends the app's process (the starts the app asked for having run): its service and threads are gone. */
    void processEnds() throws InterruptedException {
        // The queued starts run first, as they would before Android ends the process.
        android();
        service = null;
        endThreads();
    }

    private static void endThreads() throws InterruptedException {
        // Looks at every live thread in the JVM, but interrupts only the app's mail threads. Each
        // join is bounded at 10 s, so a thread that ignores the interrupt delays teardown but
        // never blocks it.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof RetrieveMailThread || thread instanceof SendMailThread) {
                thread.interrupt();
                thread.join(10000);
            }
    }

    /** Waits, up to a minute, until the app's mail threads (slow on a busy machine) have brought the screen there. */
    public static boolean waitForMail(BooleanSupplier condition) throws InterruptedException {
        // Short-circuit: a further wait runs only when the one before ended false, so the whole
        // wait is at most three waitUntil periods.
        return waitUntil(condition) || waitUntil(condition) || waitUntil(condition);
    }

    /** Android runs the app's mail service on the starts the app asked for (it creates it on the first). */
    public void android() {
        Application app = RuntimeEnvironment.getApplication();
        // Each call takes the next queued service start off the queue, so the loop ends once the
        // queue is empty. Starts aimed at other services are dropped.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (!start.getComponent().getClassName().equals(ServiceMails.class.getName()))
                continue;
            if (service == null) {
                // Kept so the JVM's handler can be put back after the service's onCreate installs
                // its own, which would end the process on any uncaught test exception.
                Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
                service = Robolectric.buildService(ServiceMails.class, start).create();
                // the service makes its crash handler (which ends the process) the JVM's
                Thread.setDefaultUncaughtExceptionHandler(jvm);
            }
            // Every start is delivered with flags 0 and start id 1.
            service.withIntent(start).startCommand(0, 1);
        }
    }

    /** Turns the tablet's network off (null) or back on, returning what it was. */
    public static NetworkInfo network(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo was = cm.getActiveNetworkInfo();
        // Passing null leaves no active network, which is how the test turns the network off.
        shadowOf(cm).setActiveNetworkInfo(network);
        return was;
    }

    /**
     * Settings › E-mail › "Ajouter une adresse" › "Autre compte": the person types the address and the password;
     * the app does not know the domain, so the person enters its servers (those of this provider, IMAP over SSL,
     * SMTP without) and checks them.
     */
    public void addAddress(Activity activity, String password) throws InterruptedException {
        // A plain tap on the address is refused for an unknown domain; only after that refusal is
        // dismissed does the person reach the servers' configuration.
        openSettings(activity);
        openSettingsEntry(activity, "E-mail");
        tap(activity, "Ajouter une adresse");
        tap(activity, "Autre compte");
        ((EditText) activity.findViewById(R.id.et_adresse_compte)).setText(ADDRESS);
        ((EditText) activity.findViewById(R.id.et_mot_de_passe_compte)).setText(password);
        tap(activity, "Vérifier et continuer");
        // The first check must fail with this dialog, or the configuration button below is never
        // reached.
        assertTrue(waitForMail(() -> shownInDialog("Erreur lors de la mise à jour de l'adresse e-mail.") != null));
        // A dialog ignores touches during its first 1.5 s.
        waitFor(2000); // a message takes no touch in its first 1.5 s
        tap(shownInDialog("OK"));
        tap(activity, "CONFIGURATION");
        ((EditText) activity.findViewById(R.id.et_domaine_imap)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.et_port_imap)).setText(String.valueOf(server.getImaps().getPort()));
        ((EditText) activity.findViewById(R.id.et_domaine_smtp)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.et_port_smtp)).setText(String.valueOf(server.getSmtp().getPort()));
        // Toggles the SMTP SSL box so SMTP is entered without SSL, matching GreenMail's plain SMTP
        // setup.
        tap(activity.findViewById(R.id.cb_ssl_smtp));
        // Returns right after the tap: callers wait for the check's outcome themselves.
        tap(activity, "Vérifier");
    }
}
