package com.bratator.FacilotabS;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import webservices.WebServices;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a person does with the tablet and the app's screens: start it, look for a text, touch it, wait. */
public class Person {

    /** The stand-in of the app's web services that a tablet on mobile data reaches (null offline). */
    public static WebServices webServices;

    /**
     * A new tablet, as after the permissions are granted, with mobile data or without any network. With mobile
     * data it reaches the app's web services (their stand-in, started as the README's start command starts it);
     * no other outside host is reached: the app's connections to anything but 127.0.0.1 go to a closed local port.
     */
    public static void newTablet(boolean mobileData) throws Exception {
        NewProcess.start();
        if (webServices != null)
            webServices.stop();
        // Callers check this field for null before they stop it, as newTablet does just above.
        webServices = mobileData ? WebServices.start() : null;
        // Installed for every tablet, online or not. It replaces the JVM-wide default selector, so
        // it stays in place for later tests in the same JVM too.
        ProxySelector.setDefault(LOCAL_ONLY);
        AppStart.grantPermissionsAsUser();
        // Only the offline tablet loses its active network; the online one keeps Robolectric's
        // default connection.
        if (!mobileData)
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(null);
    }

    /**
     * A tablet without network: the person starts the app and, on its first screen, takes the demonstration
     * account it offers. Returns the activity, on the home screen.
     */
    public static Activity startWithDemoAccount() throws Exception {
        // Offline, so the demonstration account is filled without any server.
        newTablet(false);
        Activity activity = AppStart.launchLauncher();
        // Each tap ends with 1.1 s of looper time, so the next screen is drawn before its text is
        // searched.
        tap(activity, "Activer le compte de démonstration");
        tap(activity, "Activer");
        tap(activity, "Terminer");
        // the app fills the demo account on a thread of its own while its message shows
        assertTrue(waitUntil(() -> shownInDialog("Ajout des données de démonstration") == null));
        return activity;
    }

    /**
     * A tablet on mobile data: the person starts the app, chooses French, accepts the terms of use and creates an
     * account without e-mail for Jeanne Martin, phone 06 12 34 56 78. Returns the activity, on the home screen.
     */
    public static Activity startWithNewAccount() throws Exception {
        newTablet(true);
        Activity activity = AppStart.launchLauncher();
        tap(activity, "Je parle français");
        // the app checks the connection, then asks its server for the terms' version, on threads of its own; where
        // it holds the terms accepted already, it goes straight on to the name
        waitUntil(() -> shown(activity, "Continuer") != null || shown(activity, "Prénom") != null);
        // The terms page is only handled when the name field is not already shown.
        if (shown(activity, "Prénom") == null) {
            tap(activity, "J'accepte les conditions d'utilisation");
            tap(activity, "Continuer");
            waitUntil(() -> shown(activity, "Prénom") != null);
        }
        ((EditText) activity.findViewById(R.id.et_adresse_compte)).setText("Martin");
        ((EditText) activity.findViewById(R.id.et_mot_de_passe_compte)).setText("Jeanne");
        tap(activity, "Suivant");
        ((EditText) activity.findViewById(R.id.et_adresse_compte)).setText("0612345678");
        tap(activity, "Suivant");
        tap(activity, "Sans compte");
        tap(activity, "Terminer");
        // The last "Terminer" belongs to a message box in its own window, which the activity's
        // decor view does not contain.
        tap(shownInDialog("Terminer"));
        return activity;
    }

    /** Touches the settings key of the home screen three times, as the app asks, to open its settings. */
    public static void openSettings(Activity activity) {
        View key = activity.findViewById(R.id.ib_parametre);
        // On failure the message lists the texts on screen, which shows which screen was showing
        // instead.
        assertNotNull("no settings key on the screen: " + texts(activity), key);
        // The three taps come 1.1 s apart, well beyond the 500 ms within which the app drops a
        // repeated touch.
        for (int i = 0; i < 3; i++)
            tap(key);
    }

    /** Touches the settings menu entry, turning the menu's pages down until it shows. */
    public static void openSettingsEntry(Activity activity, String entry) {
        // The visibility check runs before each page turn, so no turn happens when the entry is
        // already visible. After three turns, tap fails with the screen's texts.
        for (int page = 0; page < 3 && shown(activity, entry) == null; page++)
            tap(activity.findViewById(R.id.ib_down));
        tap(activity, entry);
    }

    /**
     * Does what the person does (a touch that changes how the app looks, which makes the app end its process)
     * and starts the app again as Android does. Returns the activity of the new start.
     */
    @SuppressWarnings("removal")
    public static Activity restartsTheApp(Runnable action) throws Exception {
        // catchProcessEnd returns the security manager it replaced; the finally block restores it
        // whether the action ends the process, returns normally or throws something else.
        SecurityManager previous = AppStart.catchProcessEnd();
        try {
            action.run();
            // Reached only when the action returned without ending the process. AssertionError is
            // not ProcessEnded, so it passes the catch, but the security manager is still
            // restored.
            throw new AssertionError("the app did not restart");
        } catch (AppStart.ProcessEnded ended) {
            // a new process
        } finally {
            System.setSecurityManager(previous);
        }
        // Only after a caught process end does the app start again from the launcher, in a fresh
        // process.
        NewProcess.start();
        return AppStart.launchLauncher();
    }

    /** Lets the app's main thread run for the given time (Robolectric's clock). */
    public static void waitFor(long millis) {
        // idleFor moves only Robolectric's clock and runs the main-looper tasks that fall due
        // within it; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, up to 20 s, until the app's own threads have brought the screen to the condition. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round gives 100 ms of real time to the app's threads and 100 ms of looper time to
        // its main thread, so 200 rounds are about 20 s of each.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            waitFor(100);
        }
        // The condition is checked once more after the loop, so a condition met during the last
        // round still returns true.
        return condition.getAsBoolean();
    }

    /** A finger down and up on the middle of the view, given to its window as the touch screen does. */
    public static void tap(View view) {
        assertNotNull("nothing to touch", view);
        // Coordinates come from the window, so a 100×40 view at (200, 300) is touched at (250,
        // 320).
        View root = view.getRootView();
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The event goes to the root, so the window's hit testing picks the view, and whatever
        // lies on top at that point gets the touch, as on a real screen.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(100);
        // The up event shares the down event's down time and is stamped 100 ms later, matching the
        // looper time let pass in between.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        // the app drops a second touch that comes within 500 ms
        waitFor(1000);
    }

    /** Touches the shown text (the first view, in layout order, whose text contains it). */
    public static void tap(Activity activity, String text) {
        // shown prefers an exact match, so a longer text that merely contains this one is touched
        // only when no exact match exists.
        View view = shown(activity, text);
        assertNotNull("no \"" + text + "\" on the screen: " + texts(activity), view);
        tap(view);
    }

    /** The texts the screen shows. */
    public static List<String> texts(Activity activity) {
        return AppStart.visibleTexts(activity.getWindow().getDecorView());
    }

    /** The shown view whose text is the given text, else the first whose text contains it, or null. */
    public static View shown(Activity activity, String text) {
        // Only the activity's own window is searched; message boxes are separate windows and need
        // shownInDialog.
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The view, in a message box on the screen (the latest first), whose text contains the given text, or null. */
    public static View shownInDialog(String text) {
        // The list can still hold dialogs that are no longer showing, hence the isShowing check.
        // It is walked from the end, so the newest showing box wins.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) {
                // Within each box an exact match is preferred over one that only contains the
                // text.
                View found = find(dialogs.get(i).getWindow().getDecorView(), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Two full walks of the tree. For "Terminer", a view reading exactly "Terminer" is found even
     * when an earlier view reads "Terminer l'inscription".
     */
    private static View find(View root, String text) {
        View found = find(root, text, true);
        return found != null ? found : find(root, text, false);
    }

    private static View find(View view, String text, boolean exactly) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // Buttons are TextViews, so they match by their label.
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            // An empty search text is contained in every text, so it matches the first visible
            // TextView.
            if (exactly ? shown.equals(text) : shown.contains(text))
                return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exactly);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Hosts with no name, localhost and 127.x go direct. Any other host is sent to a proxy on a
     * port that is closed, so the connection fails without leaving the machine. http and https get
     * an HTTP proxy; other schemes get SOCKS.
     */
    private static final ProxySelector LOCAL_ONLY = new ProxySelector() {
        private final InetSocketAddress closed = new InetSocketAddress("127.0.0.1", 9);

        @Override
        public List<Proxy> select(URI uri) {
            String host = uri.getHost();
            if (host == null || host.equals("localhost") || host.startsWith("127."))
                return Collections.singletonList(Proxy.NO_PROXY);
            return Collections.singletonList(new Proxy(uri.getScheme().startsWith("http") ? Proxy.Type.HTTP : Proxy.Type.SOCKS, closed));
        }

        // Failures to reach the closed port are expected, so nothing is recorded.
        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };
}
