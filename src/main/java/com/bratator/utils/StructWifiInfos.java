/*
 * Setters fill an entry from whichever Android source is at hand. Equality and hashing use the
 * SSID with its quotes stripped, so a scan entry and a configuration of the same name match.
 * setConnected starts a background check whose worker thread updates accessInternet, which
 * isAccessInternet reports.
 */
package com.bratator.utils;

import android.content.Context;

/**
 * One Wi-Fi network, from a scan, from the configured networks or from the current connection.
 * A network id of -1 means the network is not configured on the tablet. The SSID is kept as
 * Android gives it: bare in scans, between double quotes in configurations and connection info.
 */
public class StructWifiInfos {

    //region Attributs

    private String ssid = "";
    private String bssid = "";
    private String capabilities = "";
    private String passphrase = "";
    private int level = 0;
    private int networkId = -1;
    private int frequency = 0;
    private long timestamp = 0;
    private boolean connected = false;
    /**
     * Volatile because the checking thread writes it while other threads read it.
     */
    private volatile boolean accessInternet = false;
    /**
     * The last checking thread, kept so that no second check starts while it runs.
     */
    private Thread controleAccess = null;

    //endregion

    //region Gets & Sets

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        // null becomes "", so getSsidWithoutQuotes and equals never meet null.
        this.ssid = ssid != null ? ssid : "";
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        // null becomes "", so the contains calls in isSecure never meet null.
        this.capabilities = capabilities != null ? capabilities : "";
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * A connected network starts with the last validated internet state and checks it again in
     * the background; a disconnected one has no internet access.
     */
    public void setConnected(boolean connected, Context ctx) {
        this.connected = connected;
        // Until the background check returns, the value comes from SharedInfosPrefs. A
        // disconnected network is false at once.
        accessInternet = connected && SharedInfosPrefs.isConnected(ctx);
        if (connected) startControleAccess(ctx);
    }

    public boolean isAccessInternet() {
        return accessInternet;
    }

    //endregion

    /**
     * Secured when the scan capabilities name a key (WEP, WPA, PSK, SAE or EAP). Without
     * capabilities, as for the connection info, the network counts as open.
     */
    public boolean isSecure() {
        // Plain substring tests: "[WPA2-PSK-CCMP][ESS]" is secured, while "[ESS]" is open.
        return capabilities.contains("WEP") || capabilities.contains("WPA") || capabilities.contains("PSK")
                || capabilities.contains("SAE") || capabilities.contains("EAP");
    }

    /**
     * Checks on a worker thread that the connection reaches internet, not only a captive portal
     * (GestionConnectivity.isConnected with validation). Only one check runs at a time; the result
     * is read with isAccessInternet.
     */
    public synchronized void startControleAccess(final Context ctx) {
        // The alive test runs under the lock, so two calls can't start two threads. A call made
        // while a check runs is dropped, not queued.
        if (controleAccess != null && controleAccess.isAlive()) return;
        controleAccess = new Thread() {
            @Override
            public void run() {
                try {
                    // The field keeps its previous value until the check returns. A failure is
                    // logged and leaves the value unchanged.
                    accessInternet = GestionConnectivity.isConnected(ctx, true);
                } catch (Exception e) {
                    GestionLog.logError("error StructWifiInfos.startControleAccess : " + e.getMessage());
                }
            }
        };
        controleAccess.start();
    }

    private static String getSsidWithoutQuotes(String ssid) {
        // "\"Home\"" gives "Home". A lone quote, of length 1, is kept as it is.
        return (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    /**
     * Same network when the SSIDs match, quotes left aside: a scan entry equals its configuration.
     */
    public boolean equals(StructWifiInfos wifiInfos) {
        // This overload also serves equals(Object) below.
        return wifiInfos != null && getSsidWithoutQuotes(ssid).equals(getSsidWithoutQuotes(wifiInfos.ssid));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StructWifiInfos && equals((StructWifiInfos) obj);
    }

    @Override
    public int hashCode() {
        // Uses the same stripped SSID as equals, so equal entries share a hash code in sets and
        // maps.
        return getSsidWithoutQuotes(ssid).hashCode();
    }
}
