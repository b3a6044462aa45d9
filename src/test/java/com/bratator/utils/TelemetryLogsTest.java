/*
 * Robolectric tests for the app's file logs and crash reports. Each test runs between
 * NewProcess.start() and NewProcess.end() and reads back files under the default folder that
 * ManageDisk returns. The crash test lets an uncaught exception reach the handler installed at
 * launch. It blocks the System.exit that handler makes and checks the report, the exit status and
 * the relaunch intent. The other tests call GestionLog directly: they check that ActiveLog.txt
 * gates what gets written and that an oversized log is trimmed only while that file is absent.
 */
package com.bratator.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bratator.FacilotabS.AccountOnTablet;
import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;
import com.bratator.FacilotabS.SplashScreen;
import com.bratator.utils.Storage.ManageDisk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26: the app's logs and crash reports, written to files in its folder. */
@RunWith(RobolectricTestRunner.class)
public class TelemetryLogsTest {

    private Application app;
    private String folder;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        app = RuntimeEnvironment.getApplication();
        // Every path below is built by appending a relative name to this string, so the assertions
        // need it to end with a separator.
        folder = ManageDisk.getPathFile(app, null, null, ManageDisk.TFolder.tfDefault);
    }

    @After
    public void tearDown() throws Exception {
        // Pairs with NewProcess.start(); JUnit runs it after each test even when an assertion
        // fails.
        NewProcess.end();
    }

    private static String read(File file) throws IOException {
        // Decodes as UTF-8 so the accented messages that the assertions search for compare as
        // written.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A crash in a thread of the app, as it runs from its start: the handler the main activity set writes the
     * report to the log folder it set, starts the app again from its splash screen and ends the process.
     */
    @Test
    @SuppressWarnings("removal")
    public void crashIsReportedAndAppRestarted() throws Exception {
        AccountOnTablet.inUse();
        // The returned activity is the one whose started intents are checked at the end.
        Activity activity = AppStart.launchLauncher();
        // Kept so the finally block can put it back; otherwise later tests would run with exit
        // blocked.
        SecurityManager jvmSecurity = System.getSecurityManager();
        // Stays -1 if exit is never called, so the status assertion then fails with -1.
        AtomicInteger exitStatus = new AtomicInteger(-1);
        // Turns System.exit into a SecurityException after recording the status, so the test JVM
        // survives. The empty checkPermission allows everything else, including restoring the old
        // manager. On recent JDKs setSecurityManager throws UnsupportedOperationException unless
        // java.security.manager=allow is set.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                throw new SecurityException("the test JVM stays");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // The exception escapes run() and goes to the uncaught-exception handler, which runs
            // in this thread before it ends.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("plantage de test");
            });
            crashing.start();
            // join() returns only after the handler has finished, so the file and intent checks
            // below see its full effect.
            crashing.join();
        } finally {
            System.setSecurityManager(jvmSecurity);
        }

        // 10 is the status the handler passes to exit.
        assertEquals(10, exitStatus.get());
        String report = read(new File(folder + "Error/Exceptions/FullScreenMainActivity.txt"));
        assertTrue(report, report.contains("plantage de test"));
        assertTrue(report, report.contains("java.lang.IllegalStateException"));
        // Pops the next intent started from the launcher activity; if none was started, the next
        // line throws a NullPointerException.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
    }

    /** Errors, warnings and traces go to files only while logging is forced (ActiveLog.txt), errors with the calling stack. */
    @Test
    public void logsGoToFilesOnlyWhenForced() throws IOException {
        // as the activities and services do when they start
        GestionLog.setFolderLog(folder);
        // Logging is not forced yet, so this call must create no file.
        GestionLog.logError("erreur non gardée");
        assertFalse(new File(folder + "Error/GlobalLog.txt").exists());

        // createNewFile returns true only if the file was absent, so this also checks that the
        // flag file did not already exist.
        assertTrue(new File(folder + "ActiveLog.txt").createNewFile());
        GestionLog.logError("erreur gardée");
        GestionLog.logWarning("attention gardée");
        GestionLog.log("trace gardée");

        String errors = read(new File(folder + "Error/GlobalLog.txt"));
        // Messages follow a bracketed prefix and "] : " and end with a newline.
        assertTrue(errors, errors.contains("] : erreur gardée\n"));
        // The test method's name appears only through the logged calling stack.
        assertTrue(errors, errors.contains("logsGoToFilesOnlyWhenForced"));
        // The call made before ActiveLog.txt existed is not written afterwards.
        assertFalse(errors, errors.contains("non gardée"));
        assertTrue(read(new File(folder + "Warning/GlobalLog.txt")).contains("] : attention gardée\n"));
        assertTrue(read(new File(folder + "Debug/GlobalLog.txt")).contains("] : trace gardée\n"));
    }

    private File logOf60Kb(String name) throws IOException {
        File log = new File(folder + "Error/" + name);
        StringBuilder lines = new StringBuilder();
        // Each line is 21 ASCII bytes, so the loop stops after 2926 lines (indices 00000 to
        // 02925), at 61446 bytes, just over 60 KB.
        for (int i = 0; lines.length() < 60 * 1024; i++)
            lines.append(String.format("ancienne ligne %05d\n", i));
        // Error/ may not exist yet in a fresh folder.
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        return log;
    }

    /** A log file past 50 KB loses its oldest lines as new ones come, unless logging is forced. */
    @Test
    public void logFileIsKeptSmall() throws IOException {
        GestionLog.setFolderLog(folder);
        File log = logOf60Kb("GestionImap.txt");
        // The named file is resolved under Error/, the same path that logOf60Kb filled.
        GestionLog.logError("nouvelle erreur", "GestionImap.txt");
        String text = read(log);
        // The first old line is gone, so trimming starts at the oldest lines.
        assertFalse(text.startsWith("ancienne ligne 00000\n"));
        assertTrue(text.contains("] : nouvelle erreur\n"));
        // Even with the new line appended, the file ends below its 60 KB start, so more was
        // removed than was added.
        assertTrue(text, log.length() < 60 * 1024);

        assertTrue(new File(folder + "ActiveLog.txt").createNewFile());
        File forced = logOf60Kb("Forced.txt");
        GestionLog.logError("erreur forcée", "Forced.txt");
        // With ActiveLog.txt present, the oldest line survives: no trimming.
        assertTrue(read(forced).startsWith("ancienne ligne 00000\n"));
    }
}
