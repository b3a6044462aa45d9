package com.bratator.FacilotabS.gestionViews;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.bratator.FacilotabS.AppStart;
import com.bratator.FacilotabS.NewProcess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.bratator.FacilotabS.Person.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J16 Connectivity: the Wi-Fi settings list the networks the tablet's Wi-Fi scan finds. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w1280dp-h800dp-land")
public class ConnectivityTest {

    @After
    public void leave() throws Exception {
        NewProcess.start();
    }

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
     * Wi-Fi on, not connected: Settings › Connexion lists each network once (one name seen through two access
     * points, a hidden network left out), tells the secured from the open ones and asks the password of the one
     * touched.
     */
    @Test
    public void wifiSettingsListTheScannedNetworks() throws Exception {
        Activity activity = startWithDemoAccount();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                network("Maison", "aa:aa:aa:aa:aa:01", "[WPA2-PSK-CCMP][ESS]"),
                network("", "aa:aa:aa:aa:aa:02", "[WPA2-PSK-CCMP][ESS]"),
                network("Mairie", "aa:aa:aa:aa:aa:03", "[ESS]"),
                network("Maison", "aa:aa:aa:aa:aa:04", "[WPA2-PSK-CCMP][ESS]")));

        openSettings(activity);
        tap(activity, "2. Connexion");

        assertNotNull(texts(activity).toString(), shown(activity, "Se connecter à Maison (sécurisé)"));
        assertNotNull(shown(activity, "Se connecter à Mairie"));
        long networks = AppStart.visibleTexts(activity.getWindow().getDecorView()).stream().filter(t -> t.startsWith("Se connecter à")).count();
        assertEquals(2, networks);

        tap(activity, "Se connecter à Maison (sécurisé)");
        assertNotNull(texts(activity).toString(), shown(activity, "Saisissez le mot de passe du réseau Wi-Fi Maison"));
    }
}
