/*
 * Robolectric test of the Wi-Fi page in the app's settings, driven through Person's static helpers
 * to start, tap, read texts and wait. It fills the Wi-Fi shadow with scan results and a current
 * connection and marks the active network as Wi-Fi. It then checks which rows the page shows and
 * which it leaves out. leave resets the process after the test so the static state the screen used
 * does not carry over.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bratator.FacilotabS.NewProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16 Connectivity: the Wi-Fi settings list the networks the tablet's Wi-Fi scan finds and the one in use. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class ConnectivityTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

    /**
     * Level and frequency are fixed at -60 and 2412, so entries differ only in SSID, BSSID and
     * capabilities; a WPA2 tag marks a secured network, a bare [ESS] an open one.
     */
    private static ScanResult network(String ssid, String bssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        result.level = -60;
        result.frequency = 2412;
        return result;
    }

    /**
     * The tablet joins the Wi-Fi network Maison: Settings › Connexion shows it first, connected to Internet once the
     * app's server has answered its ping, then lists each other network once (one name seen through two access
     * points, a hidden network left out), tells the secured from the open ones and asks the password of the one
     * touched.
     */
    @Test
    public void wifiSettingsListTheScannedNetworks() throws Exception {
        Activity activity = startWithNewAccount();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // Five results: the network in use, an empty SSID, one name seen through two BSSIDs and
        // one more secured network; the page must end with exactly two "Se connecter à" rows.
        shadowOf(wifi).setScanResults(Arrays.asList(
                network("Maison", "aa:aa:aa:aa:aa:01", "[WPA2-PSK-CCMP][ESS]"),
                network("", "aa:aa:aa:aa:aa:02", "[WPA2-PSK-CCMP][ESS]"),
                network("Mairie", "aa:aa:aa:aa:aa:03", "[ESS]"),
                network("Voisins", "aa:aa:aa:aa:aa:04", "[WPA2-PSK-CCMP][ESS]"),
                network("Mairie", "aa:aa:aa:aa:aa:05", "[ESS]")));
        WifiInfo maison = ShadowWifiInfo.newInstance();
        shadowOf(maison).setSSID("Maison");
        shadowOf(wifi).setConnectionInfo(maison);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities viaWifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(viaWifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Giving the active network TRANSPORT_WIFI lets the page treat the current connection as
        // Wi-Fi.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), viaWifi);

        openSettings(activity);
        tap(activity, "2. Connexion");
        // the screen checks the network in use with the app's server on a thread of its own; a new look shows it
        assertTrue(waitUntil(() -> !webServices.received("alive.txt").isEmpty()));
        tap(activity, "Actualiser");
        assertTrue(texts(activity).toString(), waitUntil(() -> shown(activity, "Connecté à Maison (sécurisé)") != null));

        assertNotNull(texts(activity).toString(), shown(activity, "Se connecter à Mairie"));
        long networks = texts(activity).stream().filter(t -> t.startsWith("Se connecter à")).count();
        // Two rows: the network in use shows as connected instead, the empty SSID is dropped and
        // the name seen twice appears once.
        assertEquals(2, networks);
        tap(activity, "Se connecter à Voisins (sécurisé)");
        assertNotNull(texts(activity).toString(), shown(activity, "Saisissez le mot de passe du réseau Wi-Fi Voisins"));
    }
}
