/*
 * Drops the app's per-process statics by reflection and sets the JVM's proxy selector so that only
 * local hosts are reached directly. PROCESS_STATE lists each class with the static fields to
 * clear; reset walks it, loading each class and setting each field to null, or to 0 for a long.
 * start records the JVM's crash handler once, installs the selector and resets; end puts the
 * handler back and resets again.
 */
package com.bratator.FacilotabS;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * Android runs the app of each test in a new process, Robolectric in the same JVM: the static state the app
 * keeps for its process (its database connections and preferences, opened on the files of an earlier test,
 * its StructFacilotab, the time of its last unknown host) is dropped before a test, as a new process would.
 * The tablet reaches no web host then but the test's own servers on 127.0.0.1: the app's other HTTP(S) requests
 * are sent to a closed local port and fail as they would offline.
 */
public class NewProcess {

    /**
     * Each row is a class name followed by one or more of its static fields; a renamed field makes
     * getDeclaredField throw, and every test that starts a process then fails.
     */
    private static final String[][] PROCESS_STATE = {
            {"com.bratator.FacilotabS.BaseSplitActivity", "facilotab"},
            {"com.bratator.FacilotabS.bdd.DatabaseManager", "instance", "mDatabaseHelper"},
            {"com.bratator.FacilotabS.util.Shortcut.DatabaseManagerShortcut", "listInstance", "listDatabaseHelper"},
            {"com.bratator.FacilotabS.util.NewsUpdate.DatabaseManagerUpdate", "listInstance", "listDatabaseHelper"},
            {"com.bratator.utils.FavorisWeb.DatabaseManagerWeb", "listInstance", "listDatabaseHelper"},
            {"com.bratator.utils.Application.DatabaseManagerApps", "listInstance", "listDatabaseHelper"},
            {"com.bratator.utils.Preferences.DatabaseManagerPrefs", "listInstance", "listDatabaseHelper"},
            {"com.bratator.utils.Notification.DatabaseManagerNotification", "instance", "mDatabaseHelper"},
            {"com.bratator.utils.logs.DatabaseManagerLogs", "instance", "mDatabaseHelper"},
            {"com.bratator.utils.RSS.DatabaseManagerRssInfos", "instance", "mDatabaseHelper"},
            {"com.bratator.utils.SharedInfosPrefs", "prefsBdd", "prefsBddSecure"},
            {"com.bratator.utils.GestionLog", "logsBdd"},
            {"com.bratator.utils.GestionWS", "lastTimeUnknownHostException"},
    };

    private static final ProxySelector LOCAL_ONLY = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // String.valueOf turns a URI without a host into "null", which then goes through the
            // proxy like any other host.
            String host = String.valueOf(uri.getHost());
            return host.equals("127.0.0.1") || host.equals("localhost") ? List.of(Proxy.NO_PROXY)
                    : List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    /**
     * Set at the first start only, so a handler the app installs later is never taken for the
     * JVM's.
     */
    private static Thread.UncaughtExceptionHandler jvmHandler;

    /** Before a test: a new process. */
    public static void start() throws Exception {
        if (jvmHandler == null)
            jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        ProxySelector.setDefault(LOCAL_ONLY);
        reset();
    }

    /**
     * After a test: its process is gone. The crash handler the app set for its process (it ends the process,
     * here the JVM) is taken back, so that the app's threads still running do not end the next tests.
     */
    public static void end() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        reset();
    }

    private static void reset() throws Exception {
        for (String[] state : PROCESS_STATE) {
            // Class.forName also initializes the class, so its static initializers run before its
            // fields are cleared.
            Class<?> owner = Class.forName(state[0]);
            for (int i = 1; i < state.length; i++) {
                Field field = owner.getDeclaredField(state[i]);
                if (!Modifier.isStatic(field.getModifiers()))
                    throw new IllegalStateException(state[0] + "." + state[i] + " is not static");
                field.setAccessible(true);
                // Only long and reference fields can be cleared this way: a null for any other
                // primitive type makes Field.set throw.
                field.set(null, field.getType() == long.class ? (Object) 0L : null);
            }
        }
    }
}
