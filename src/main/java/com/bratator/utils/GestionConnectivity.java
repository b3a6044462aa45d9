/*
 * Wraps the Android connectivity, Wi-Fi and telephony services in static helpers. Most of them
 * catch every exception, log it through GestionLog and return a neutral value such as false, null
 * or an empty list. Link checks read the active network's capabilities from API 29 on, and the
 * older NetworkInfo otherwise. isConnected can also validate a Wi-Fi link through GestionWS and,
 * when enough time has passed since the last attempt, re-join the current secured network.
 * Networks are joined through WifiConfiguration below API 30 and through network suggestions from
 * API 30, and getListWifi merges scan results with getConfigureNetwork's saved entries. State
 * shared between calls lives in SharedInfosPrefs keys and in the static SIM_INSERED cache.
 */
package com.bratator.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.net.wifi.WpsInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Lint's permission check is silenced for the whole class, so callers must already hold the Wi-Fi,
 * network-state and phone-state permissions. Without them the platform calls may throw
 * SecurityException, which the catch blocks turn into false or null.
 */
@SuppressLint("MissingPermission")
public class GestionConnectivity {
    /**
     * Format template with one %s placeholder, which must be filled (for example with
     * String.format) before the result is passed to pingURL.
     */
    public static final String HTTP_PING = "https://www.tablet-vendor.example/ws/services/alive.txt?serie=%s";
    public static final String HTTP_PING2 = "https://www.google.fr/";
    /**
     * Returned by isConnectedWeb when the check fails without an exception; when an exception
     * occurs, that method returns the exception message instead.
     */
    public static final String ERROR_CONNECTION = "ERROR";
    public static final String VALID_CONNECTION = "OK";
    /**
     * Cache for simInsered. simInsered queries the SIM again only while this is false, so once a
     * SIM has been seen the value stays true unless other code resets this public field.
     */
    public static boolean SIM_INSERED = false;
    /**
     * SharedInfosPrefs key holding the time of the last Wi-Fi reconnect attempt made by
     * isConnected.
     */
    private static final String KEY_LAST_RECONNECT = "key_last_reconnect";
    /**
     * Minimum gap between two reconnect attempts in isConnected. It is compared with differences
     * of GestionDate.getTimeToday(), so it uses that method's units.
     */
    private static final long DELAY_RECONNECT = 300000;
    /**
     * SharedInfosPrefs key written by getListWifi and read by wpsIsAvailable.
     */
    private static final String KEY_WPS_AVAILABLE = "key_wps_available";
    /**
     * Number of buckets passed to WifiManager.calculateSignalLevel, so stored levels run from 0 to
     * 3.
     */
    public static final int NB_LVL_CONNECTION = 4;

    /**
     * Security kind of a network. getTypeWifi returns twcNull when the capabilities cannot be
     * read, and getWifiConfiguration builds nothing for twcNull.
     */
    public static enum TWifiConfig { twcNull, twcOpen, twcWep, twcWpa }
    /**
     * Ordering requested from getListWifi: ttwNull keeps scan order, and ttwPuissance sorts by
     * signal level, strongest first.
     */
    public static enum TTriWifi { ttwNull, ttwPuissance }

    /**
     * Sends a HEAD request and reports whether the server answered with a 2xx or 3xx status. aUrl
     * must not be null, because the first line runs outside the try and its exception would reach
     * the caller.
     */
    public static boolean pingURL(String aUrl, int aTimeOut) {
        String vURL = aUrl.replaceFirst("^https", "http");
        boolean vResult = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(vURL).openConnection();
            // Both timeouts are in milliseconds and apply separately, so a slow server can hold
            // the call for up to about twice aTimeOut.
            connection.setConnectTimeout(aTimeOut);
            connection.setReadTimeout(aTimeOut);
            // HEAD asks only for headers, so no body is downloaded.
            connection.setRequestMethod("HEAD");
            connection.connect();
            int vCode = connection.getResponseCode();
            // Status 301 gives true and 404 gives false; getResponseCode returns -1 for a reply
            // that is not valid HTTP, which also gives false.
            vResult = (200 <= vCode && vCode <= 399);
        } catch (Exception ex) {
            // Timeouts, unknown hosts and malformed URLs all end here and count as unreachable.
            vResult = false;
            GestionLog.logError("error GestionConnectivity.pingURL : " + ex.getMessage());
        }
        return vResult;
    }
    /**
     * Obtenir le service de connectivité
     * @param ctx : context de l'appli
     * @return : le service de connectivité
     */
    public static ConnectivityManager getConnectivityManager(Context ctx) {
        // Returns null when the service is missing, has another type, or the lookup throws;
        // callers must check for null.
        ConnectivityManager connMgr = null;
        try {
            Object service = ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // instanceof is already false for null, so the explicit null test does not change the
            // result.
            if (service != null && service instanceof ConnectivityManager) {
                connMgr = (ConnectivityManager) service;
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.getConnectivityManager : " + ex.getMessage());
        }
        return connMgr;
    }

    /**
     * Récupère le manager wifi
     * @param ctx : Context de l'applicaiton
     * @return : le manager wifi
     */
    public static WifiManager getWifiManager(Context ctx) {
        // Same null rules as getConnectivityManager. Several callers below use the result without
        // checking it and rely on their own catch to absorb the NullPointerException.
        WifiManager wifiMgr = null;
        try {
            // The service is taken from the application context instead of ctx, so the manager
            // does not keep a reference to an Activity.
            Object service = ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (service != null && service instanceof WifiManager) {
                wifiMgr = (WifiManager) service;
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.getWifiManager : " + ex.getMessage());
        }
        return wifiMgr;
    }

    /**
     * Récupère la configuration du wifi
     * @param aTypeWifi : Le type de configuration à créer
     * @param aSsid : le ssid du wifi
     * @param aPassword : le mot de passe si le besoin (null sinon)
     * @return : La configuration wifi demandée
     */
    public static WifiConfiguration getWifiConfiguration(TWifiConfig aTypeWifi, String aSsid, String aPassword) {
        // Returns null for twcNull, when the security setter reports failure, or on an exception;
        // otherwise the configuration is ready for addNetwork.
        WifiConfiguration wifiConfig = null;
        try {
            if (aTypeWifi == TWifiConfig.twcNull) return wifiConfig;
            wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects an ASCII SSID wrapped in double quotes: "Home" is stored
            // as "\"Home\"". IsExsits and loadCapabilities compare against the same quoted form.
            wifiConfig.SSID = "\"" + aSsid + "\"";
            // The entry is created disabled; connectWifi turns it on through enableNetwork after
            // addNetwork returns an id.
            wifiConfig.status = WifiConfiguration.Status.DISABLED;
            wifiConfig.priority = 40;
            boolean vResultWifiConfig = false;
            // The switch has no default case; twcNull cannot reach it because of the early return
            // above.
            switch (aTypeWifi) {
                case twcOpen : { vResultWifiConfig = setConfigurationOpen(wifiConfig); break; }
                case twcWep : { vResultWifiConfig = setConfigurationWep(wifiConfig, aPassword); break; }
                case twcWpa : { vResultWifiConfig = setConfigurationWpa(wifiConfig, aPassword); break; }
            }
            // A setter that returns false or throws leaves this null, so a partly filled
            // configuration is never handed back.
            if (!vResultWifiConfig) wifiConfig = null;
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.getWifiConfiguration : " + ex.getMessage());
        }
        return wifiConfig;
    }

    /**
     * Ajouter la configuration par défaut pour le mode openwifi
     * @param aWifiConfig : Le wificonfiguration à initialiser
     * @return : si la configuration est possible
     */
    public static boolean setConfigurationOpen(WifiConfiguration aWifiConfig) {
        // Marks the configuration as open. Key management is NONE, the auth algorithm set is
        // cleared, and the protocol and cipher bits are set wide so that matching is not limited
        // by them.
        boolean vResult = false;
        try {
            aWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            aWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            aWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            aWifiConfig.allowedAuthAlgorithms.clear();
            aWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            aWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            vResult = true;
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.setConfigurationOpen : " + ex.getMessage());
        }
        return vResult;
    }

    /**
     * Initialise une configuration wifi en wep
     * @param aWifiConfig : La configuration wifi à initialiser
     * @param aPassword : Le mot de passe WEP
     * @return : si la configuration a réussie
     */
    public static boolean setConfigurationWep(WifiConfiguration aWifiConfig, String aPassword) {
        // Marks the configuration for WEP with key management NONE, open or shared authentication,
        // and the password as key slot 0.
        boolean vResult = false;
        try {
            aWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            aWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            aWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            // Both open and shared WEP authentication are allowed, so either mode used by the
            // access point can match.
            aWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            aWifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            aWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            aWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            // With hiddenSSID set, the device probes for the SSID by name, which lets it join a
            // WEP network that does not broadcast its name.
            aWifiConfig.hiddenSSID = true;
            aWifiConfig.status = WifiConfiguration.Status.DISABLED;
            // The key is quoted, which is the ASCII passphrase form. A null aPassword is
            // concatenated as the text null rather than throwing.
            aWifiConfig.wepKeys[0] = "\"" + aPassword + "\"" ;
            // Key slot 0 is the one filled above, so it is also the slot used for transmission.
            aWifiConfig.wepTxKeyIndex = 0;
            vResult = true;
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.setConfigurationWep : " + ex.getMessage());
        }
        return vResult;
    }

    /**
     * Ajouter la configuration par défaut pour le mode WPA
     * @param aWifiConfig : Le wificonfiguration à initialiser
     * @return : si la configuration est possible
     */
    public static boolean setConfigurationWpa(WifiConfiguration aWifiConfig, String aPassword) {
        // Marks the configuration for WPA or WPA2 with a pre-shared key, allowing both the RSN and
        // WPA protocols and both CCMP and TKIP ciphers.
        boolean vResult = false;
        try {
            aWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            aWifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            // WPA_PSK selects passphrase authentication, which the quoted preSharedKey below
            // supplies.
            aWifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            aWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            aWifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            aWifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            // Quoted, so the platform treats the value as an ASCII passphrase and not as a hex
            // key.
            aWifiConfig.preSharedKey = "\"" + aPassword + "\"";
            vResult = true;
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.setConfigurationOpen : " + ex.getMessage());
        }
        return vResult;
    }

    /**
     * Savoir si on est connecté ou pas (wifi, 3g ou ethernet)
     * @param ctx : Context de l'applicaiton
     * @return : connecté ou pas
     */
    public static boolean isConnected(Context ctx) {
        // Checks only for a link of any supported transport, with no extra validation.
        return isConnected(ctx, false);
    }
    /**
     * Optional validation of a Wi-Fi link, without the reconnect attempt.
     */
    public static boolean isConnected(Context ctx, boolean aValidWifiConnected) {
        return isConnected(ctx, aValidWifiConnected, false);
    }

    /**
     * Savoir si on est connecté ou pas (wifi, 3g ou ethernet)
     * @param ctx : Context de l'applicaiton
     * @param aValidWifiConnected : Valider que l'on est connecte en wifi
     * @param aReconnect : Tenter une reconnexion au wifi courant si la validation échoue
     * @return : connecté ou pas
     */
    public static boolean isConnected(Context ctx, boolean aValidWifiConnected, boolean aReconnect) {
        // Returns false on an exception. The connected preference is still written afterwards when
        // validation was requested.
        boolean vIsConnected = false;
        try {
            ConnectivityManager connMgr = getConnectivityManager(ctx);
            if (connMgr != null) {
                // From API 29 the answer comes from the active network's transports. Older
                // versions use the deprecated NetworkInfo.isConnected.
                if (Build.VERSION.SDK_INT >= 29) {
                    vIsConnected = isConnected(connMgr.getNetworkCapabilities(connMgr.getActiveNetwork()));
                }
                else {
                    NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
                    vIsConnected = (activeNetworkInfo != null && activeNetworkInfo.isConnected());
                }
                // Validation runs only when the active link is Wi-Fi; cellular and ethernet links
                // are accepted as they are.
                if(vIsConnected && aValidWifiConnected && GestionConnectivity.isWifiConnected(connMgr)) {
                    // The result of GestionWS.isConnectedCdip replaces the link-level answer, so a
                    // Wi-Fi link that fails this check reports false.
                    vIsConnected = GestionWS.isConnectedCdip(ctx);
                    if(!vIsConnected && aReconnect) {
                        long iCurTime = GestionDate.getTimeToday();
                        // Throttle: if the last attempt was at time T, nothing happens until the
                        // current time exceeds T + DELAY_RECONNECT. On a first run the default 0
                        // lets the attempt through.
                        if(iCurTime - SharedInfosPrefs.getDataLong(KEY_LAST_RECONNECT, ctx, 0) > DELAY_RECONNECT) {
                            StructWifiInfos vCurWifiInfos = GestionConnectivity.getWifiConnected(ctx);
                            // A networkId of -1 means the current Wi-Fi has no saved
                            // configuration, so there is nothing to re-enable.
                            if(vCurWifiInfos != null && vCurWifiInfos.getNetworkId() != -1) {
                                // The scan list gets its networkIds by merging with the saved
                                // networks, which is why it can be matched against the current id.
                                List<StructWifiInfos> vListWifi = GestionConnectivity.getListWifi(ctx, TTriWifi.ttwNull);
                                for(StructWifiInfos vItem : vListWifi) {
                                    if(vItem.getNetworkId() == vCurWifiInfos.getNetworkId()) {
                                        // Only WEP and WPA networks are re-joined; an open network
                                        // leaves the loop without an attempt.
                                        TWifiConfig vTypeWifi = GestionConnectivity.getTypeWifi(vItem.getCapabilities());
                                        if(vTypeWifi == TWifiConfig.twcWep || vTypeWifi == TWifiConfig.twcWpa) {
                                            // The time is stored before the attempt, so a failed
                                            // attempt also starts the waiting period.
                                            SharedInfosPrefs.setDataLong(KEY_LAST_RECONNECT, GestionDate.getTimeToday(), ctx);
                                            GestionLog.logWarning("reconnect wifi");
                                            vIsConnected = GestionConnectivity.connectWifiExist(ctx, vCurWifiInfos.getNetworkId());
                                        }
                                        // networkIds are unique, so the search stops at the first
                                        // match whether or not a reconnect was tried.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            GestionLog.logError("error GestionConnectivity.isConnected : " + ex.getMessage());
        }
        // The connected preference is updated only for validating calls, and it gets false when an
        // exception occurred.
        if(aValidWifiConnected) SharedInfosPrefs.setConnected(vIsConnected, ctx);
        return vIsConnected;
    }
    /**
     * True for a Wi-Fi, cellular or ethernet transport, and false for null capabilities. It does
     * not look at the INTERNET or VALIDATED capabilities.
     */
    public static boolean isConnected(NetworkCapabilities aCapabilities) {
        return (aCapabilities != null &&
                (aCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || aCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || aCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)));
    }
    /**
     * True only for a non-null capability set that has the Wi-Fi transport.
     */
    public static boolean isConnectedWifi(NetworkCapabilities aCapabilities) { return (aCapabilities != null && aCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)); }
    /**
     * True only for a non-null capability set that has the cellular transport.
     */
    public static boolean isConnectedCellular(NetworkCapabilities aCapabilities) { return (aCapabilities != null && aCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)); }

    /**
     * Savoir si on a accès au web
     * @param ctx : Context de l'applicaiton
     * @param aValidWifiConnected : Valider que l'on est connecte en wifi
     * @return : "OK" si connecté, "ERROR" sinon, ou le message de l'erreur rencontrée
     */
    public static String isConnectedWeb(Context ctx, boolean aValidWifiConnected) {
        // Gives VALID_CONNECTION or ERROR_CONNECTION, or the exception message, which may itself
        // be null.
        String vResult = "";
        try {
            ConnectivityManager connMgr = getConnectivityManager(ctx);
            boolean vIsValid = false;
            if (connMgr != null) {
                // The link test is made without validation, so the only extra check is the
                // GestionWS.isConnectedInternet call below.
                vIsValid = isConnected(ctx);
                // As in isConnected, validation applies only when the active link is Wi-Fi.
                if(vIsValid && aValidWifiConnected && GestionConnectivity.isWifiConnected(connMgr)) {
                    vIsValid = GestionWS.isConnectedInternet(ctx);
                }
            }
            // A missing ConnectivityManager leaves vIsValid false and yields ERROR_CONNECTION.
            vResult = vIsValid ? VALID_CONNECTION : ERROR_CONNECTION;
        }
        catch (Exception ex) {
            vResult = ex.getMessage();
            GestionLog.logError("error GestionConnectivity.isConnected : " + ex.getMessage());
        }
        return vResult;
    }

    /**
     * Savoir si on est connecté avec le wifi
     * @param ctx : Context de l'applicaiton
     * @return : connecté ou pas
     */
    public static boolean isWifiConnected(Context ctx) {
        // A null ConnectivityManager is passed through, and the overload below catches the
        // resulting exception and returns false.
        boolean vWifiConnected = false;
        try {
            ConnectivityManager connMgr = getConnectivityManager(ctx);
            vWifiConnected = isWifiConnected(connMgr);
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.isWifiConnected(Context _ctx) : " + ex.getMessage());
        }
        return vWifiConnected;
    }

    /**
     * Savoir si on est connecté en wifi
     * @param aConnMgr : Le service de la connectivité
     * @return : On est connecté ?
     */
    public static boolean isWifiConnected(ConnectivityManager aConnMgr) {
        // On API 29 and later, the result is true only if Wi-Fi is the active network. Before
        // that, it reports the Wi-Fi network's own state even when another network is active.
        boolean vIsConnected = false;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                vIsConnected = isConnectedWifi(aConnMgr.getNetworkCapabilities(aConnMgr.getActiveNetwork()));
            }
            else {
                NetworkInfo wifiInfo = aConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null) vIsConnected = wifiInfo.isConnected();
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.isWifiConnected(ConnectivityManager _cm) : " + ex.getMessage());
        }
        return vIsConnected;
    }

    /**
     * Savoir si on est connecté avec le 3G
     * @param ctx : Context de l'applicaiton
     * @return : connecté ou pas
     */
    public static boolean isMobileConnected(Context ctx) {
        // A null ConnectivityManager raises an exception that is caught, which gives false.
        boolean vMobileConnected = false;
        try {
            ConnectivityManager connMgr = getConnectivityManager(ctx);
            // Same API split as isWifiConnected: from API 29 only the active network's cellular
            // transport counts.
            if (Build.VERSION.SDK_INT >= 29) {
                vMobileConnected = isConnectedCellular(connMgr.getNetworkCapabilities(connMgr.getActiveNetwork()));
            }
            else {
                NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (mobileInfo != null) vMobileConnected = mobileInfo.isConnected();
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.isMobileConnected : " + ex.getMessage());
        }
        return vMobileConnected;
    }

    /**
     * Permet de savoir si le mode avion est actif ou pas.
     * @param ctx : Context de l'applicaiton
     * @return : true is le mode avion est actif
     */
    public static boolean isAirplanModeOn(Context ctx) {
        boolean isAirplaneMode = false;
        try {
            // The global setting is 1 when airplane mode is on; the default 0 covers a missing
            // setting.
            isAirplaneMode = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.isAirplanModeOn : " + ex.getMessage());
        }
        return isAirplaneMode;
    }

    /**
     * Savoir si wifi est actif ou pas
     * @param ctx : Context de l'applicaiton
     * @return : true is le wifi est actif
     */
    public static boolean isWifiEnabled(Context ctx) {
        boolean isWifiEnable = false;
        try {
            WifiManager wifiManager = getWifiManager(ctx);
            if (wifiManager != null) {
                isWifiEnable = wifiManager.isWifiEnabled();
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.isWifiEnabled : " + ex.getMessage());
        }
        return isWifiEnable;
    }

    /**
     * Active le wifi
     * @param ctx : Context de l'applicaiton
     * @return : true si l'activation a été acceptée
     */
    public static boolean activeWifi(Context ctx) {
        // Returns the platform's answer to the enable request, not the later radio state.
        boolean isWifiEnable = false;
        try {
            WifiManager wifiManager = getWifiManager(ctx);
            if (wifiManager != null) {
                // Since API 29 the platform refuses this request for most apps and returns false,
                // which leads to the panel below.
                isWifiEnable = wifiManager.setWifiEnabled(true);
            }
            if(!isWifiEnable && Build.VERSION.SDK_INT >= 29) {
                // On API 29 and later a refusal opens the system connectivity panel so the user
                // can switch Wi-Fi; the method still returns false.
                ctx.startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.activeWifi : " + ex.getMessage());
        }
        return isWifiEnable;
    }

    /**
     * Désactiver le wifi
     * @param ctx : Context de l'applicaiton
     * @return : true si la désactivation a été acceptée
     */
    public static boolean deactiveWifi(Context ctx) {
        // Same flow as activeWifi but requests Wi-Fi off. The returned flag means the request was
        // accepted, not that Wi-Fi is enabled.
        boolean isWifiEnable = false;
        try {
            WifiManager wifiManager = getWifiManager(ctx);
            if (wifiManager != null) {
                isWifiEnable = wifiManager.setWifiEnabled(false);
            }
            if(!isWifiEnable && Build.VERSION.SDK_INT >= 29) {
                ctx.startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.deactiveWifi : " + ex.getMessage());
        }
        return isWifiEnable;
    }

    /**
     * Désactivation d'un id réseau
     * @param ctx : Context de l'applicaiton
     * @param aCurInfosWifi : les informations du wifi connecté
     * @return : la désactivation c'est faite ?
     */
    public static boolean disableNetwork(Context ctx, StructWifiInfos aCurInfosWifi) {
        // Returns false when no manager is available or aCurInfosWifi is null; the resulting
        // exception is caught.
        boolean vResult = false;
        try {
            WifiManager wifiMgr = getWifiManager(ctx);
            if(wifiMgr != null) {
                vResult = wifiMgr.disableNetwork(aCurInfosWifi.getNetworkId());
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.disableNetwork : " + ex.getMessage());
        }
        return vResult;
    }

    /**
     * Suppression d'un id réseau
     * @param ctx : Context de l'applicaiton
     * @param aCurInfosWifi : les informations du wifi connecté
     * @return : la suppression c'est faite ?
     */
    public static boolean removeNetwork(Context ctx, StructWifiInfos aCurInfosWifi) {
        // Removes a saved network, or from API 30 the app's matching suggestions, and marks
        // aCurInfosWifi as unsaved.
        boolean vResult = false;
        try {
            // -1 marks a network with no saved entry, so nothing is removed.
            if(aCurInfosWifi.getNetworkId() != -1) {
                WifiManager wifiMgr = getWifiManager(ctx);
                if (wifiMgr != null) {
                    // From API 30 the app can remove only its own suggestions, matched by SSID.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        List<WifiNetworkSuggestion> vSuggestionList = wifiMgr.getNetworkSuggestions();
                        for(WifiNetworkSuggestion vWifiSuggestion : vSuggestionList) {
                            // containment lets a quoted stored SSID such as "\"Home\"" match a
                            // suggestion SSID Home. Each matching suggestion is removed with its
                            // own call.
                            if(vWifiSuggestion.getSsid() != null && aCurInfosWifi.getSsid().contains(vWifiSuggestion.getSsid())) {
                                List<WifiNetworkSuggestion> vListSuggestion = new ArrayList<WifiNetworkSuggestion>();
                                vListSuggestion.add(vWifiSuggestion);
                                wifiMgr.removeNetworkSuggestions(vListSuggestion);
                            }
                        }
                    }
                    else {
                        vResult = wifiMgr.removeNetwork(aCurInfosWifi.getNetworkId());
                        // vResult ends up holding only the saveConfiguration result, which
                        // replaces the removeNetwork result.
                        vResult = wifiMgr.saveConfiguration();
                    }
                    // The id is reset whenever a manager was obtained, so a later connectWifi on
                    // this struct takes the add-new-network branch.
                    aCurInfosWifi.setNetworkId(-1);
                }
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.removeNetwork : " + ex.getMessage());
        }
        return vResult;
    }


    /**
     * Connexion à un network ID existant
     * @param ctx : Context de l'applicaiton
     * @param aNetworkId : identifiant du network à se connecter
     * @return : La connexion a été faite ?
     */
    public static boolean connectWifiExist(Context ctx, int aNetworkId) {
        // Returns the result of reassociate; -1 or a missing manager gives false without any call.
        boolean vResult = false;
        try {
            WifiManager mWifiManager = getWifiManager(ctx);
            if (aNetworkId != -1 && mWifiManager != null) {
                // Drops the current Wi-Fi link first so the reassociation starts from the chosen
                // network.
                if(isWifiConnected(ctx)) mWifiManager.disconnect();
                // Passing true as the second argument disables the other saved networks, so the
                // device tries this one.
                mWifiManager.enableNetwork(aNetworkId, true);
                vResult =  mWifiManager.reassociate();
            }
        }
        catch (Exception ex) {
            GestionLog.logError("error GestionConnectivity.connectWifiExist : " + ex.getMessage());
        }
        return vResult;
    }


    /**
     * Récupère le type de connexion wifi à partir de la description
     * @param aCapabilities : description de la connexion
     * @return le type de la description
     */
    public static TWifiConfig getTypeWifi(String aCapabilities) {
        // Checks WEP before WPA. "[WPA2-PSK-CCMP][ESS]" gives twcWpa, "[WEP][ESS]" gives twcWep,
        // and "[ESS]" gives twcOpen. A null string throws and gives twcNull.
        TWifiConfig vResult = TWifiConfig.twcNull;
        try {
            // Anything that names neither WEP nor WPA is treated as open.
            vResult = TWifiConfig.twcOpen;
                 if(aCapabilities.contains("WEP"))  vResult = TWifiConfig.twcWep;
            else if(aCapabilities.contains("WPA"))  vResult = TWifiConfig.twcWpa;
        }
        catch(Exception ex) {
            vResult = TWifiConfig.twcNull;
            GestionLog.logError("error GestionConnectivity.getTypeWifi : " + ex.getMessage());
        }
        return vResult;
    }


    /**
     * Permet de savoir à partir du SSID si il est connu
     * @param ctx : context de l'applicaiton
     * @param aSsid : SSID du wifi
     * @return le wifi trouvé
     */
    public static WifiConfiguration IsExsits(Context ctx, String aSsid) {
        // Has no try block: a null manager or a null configured list throws to the caller. The
        // match is on the quoted SSID, and the first equal entry is returned.
        WifiManager wifiMgr = getWifiManager(ctx);
        List<WifiConfiguration> existingConfigs = wifiMgr.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + aSsid + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Permet de lancer la connexion au WPS
     * @param ctx : context de l'applicaiton
     * @param aListener : Ecouteur des actions pour le WPS
     * @return : la demande est active ?
     */
    public static boolean launchStartWps(Context ctx, WifiManager.WpsCallback aListener) {
        // true means the WPS request was handed to the platform; the outcome is reported through
        // aListener.
        boolean vResult = false;
        try {
            WpsInfo wpsInfo = new WpsInfo();
            // PBC selects push-button setup, so no PIN is needed.
            wpsInfo.setup = WpsInfo.PBC;

            WifiManager wifiMgr = getWifiManager(ctx);
            wifiMgr.startWps(wpsInfo, aListener);
            vResult = true;
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.launchStartWps : " + ex.getMessage());
        }
        return vResult;
    }

    /**
     * Permet d'annuler la connexion WPS
     * @param ctx : context de l'applicaiton
     * @return : la connexion WPS a été annulée ?
     */
    public static boolean cancelWps(Context ctx, WifiManager.WpsCallback aListener) {
        // true only means cancelWps was called without an exception; the actual result reaches
        // aListener.
        boolean vIsSucceed = false;
        try {
            WifiManager wifiMgr = getWifiManager(ctx);
            wifiMgr.cancelWps(aListener);
            vIsSucceed = true;
        }
        catch (Exception ex) {
            GestionLog.logError("error GestionConnectivity.cancelWps : " + ex.getMessage());
        }
        return vIsSucceed;
    }

    /**
     * Connexion au wifi à partir des informations
     * @param ctx : Context de l'applicaiton
     * @param aInfosWifi : Informations sur le wifi
     * @param aPassword : Mot de passe si besoin
     * @return : la demande de connexion a abouti ?
     */
    public static boolean connectWifi(Context ctx, StructWifiInfos aInfosWifi, String aPassword) {
        // Returns true when a connect request or a suggestion was accepted, not when the link is
        // up. aInfosWifi's networkId drives the branch taken.
        boolean vConnect = false;
        try {
            int iNetworkId;
            WifiManager wifiMgr = getWifiManager(ctx);
            // -1 means the network is not saved yet, so it must first be added or suggested.
            if(aInfosWifi.getNetworkId() == -1) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // The security type comes from the scan capabilities; for an open network the
                    // password is not used.
                    WifiConfiguration wifiConfig = getWifiConfiguration(getTypeWifi(aInfosWifi.getCapabilities()), aInfosWifi.getSsid(), aPassword);
                    if(wifiConfig != null) {
                        // addNetwork returns -1 when the platform refuses the configuration.
                        iNetworkId = wifiMgr.addNetwork(wifiConfig);
                        wifiMgr.saveConfiguration();
                        if (iNetworkId != -1) {
                            // The new id is written back so that later calls with this struct take
                            // the existing-network branch.
                            aInfosWifi.setNetworkId(iNetworkId);
                            vConnect = enableNetwork(wifiMgr, iNetworkId);
                        }
                        else {
                            GestionLog.logError("pas d'ajout de configuration");
                            // Only on API 29 is the user sent to the Wi-Fi settings screen after a
                            // refusal; other versions just log.
                            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) launchSettingsWifi(ctx);
                        }
                    }
                    else {
                        GestionLog.logError("pas de configuration de wifi r\u00e9cup\u00e9r\u00e9");
                        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) launchSettingsWifi(ctx);
                    }
                }
                else {
                    // From R on, the app can only suggest networks. With a password, both a WPA2
                    // and a WPA3 suggestion are sent so either security mode can match. Without
                    // one, a single open suggestion is sent. The capabilities string is not
                    // consulted on this path.
                    List<WifiNetworkSuggestion> suggetionList = new ArrayList<>();
                    if(aPassword == null) {
                        suggetionList.add(new WifiNetworkSuggestion.Builder()
                                .setSsid(aInfosWifi.getSsid())
                                .build());
                    }
                    else {
                        WifiNetworkSuggestion vSuggetionWPA2 = new WifiNetworkSuggestion.Builder()
                                .setSsid(aInfosWifi.getSsid())
                                .setWpa2Passphrase(aPassword)
                                .build();
                        WifiNetworkSuggestion vSuggetionWPA3 = new WifiNetworkSuggestion.Builder()
                                .setSsid(aInfosWifi.getSsid())
                                .setWpa3Passphrase(aPassword)
                                .build();
                        suggetionList.add(vSuggetionWPA2);
                        suggetionList.add(vSuggetionWPA3);
                    }
                    // With two suggestions, the WPA2 and WPA3 entries are submitted together in
                    // one call.
                    int vStatus = wifiMgr.addNetworkSuggestions(suggetionList);
                    if(vStatus == 3) { //STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE
                        // On a duplicate, the whole list is removed and added again once, and the
                        // status of the second add is kept.
                        wifiMgr.removeNetworkSuggestions(suggetionList);
                        vStatus = wifiMgr.addNetworkSuggestions(suggetionList);
                    }
                    GestionLog.log("connectWifi status : " + vStatus);
                    // Any status other than 2, including 3 after a second duplicate, counts as
                    // success.
                    vConnect = vStatus != 2;//STATUS_NETWORK_SUGGESTIONS_ERROR_APP_DISALLOWED
                }
            }
            else {
                // Ids below -1 are the suggestion numbers made by getConfigureNetwork (-2, -3,
                // ...). They cannot be enabled, so the settings screen opens and the result stays
                // false.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && aInfosWifi.getNetworkId() < 0) {
                    launchSettingsWifi(ctx);
                }
                else {
                    iNetworkId = aInfosWifi.getNetworkId();
                    // A real saved id is enabled directly, which drops the current link first.
                    vConnect = enableNetwork(wifiMgr, iNetworkId);
                }
            }
        }
        catch (Exception ex) {
            GestionLog.logError("error GestionConnectivity.connectWifi : " + ex.getMessage());
        }
        return vConnect;
    }

    /**
     * Posts to the main looper, so it can be called from any thread. The method returns before the
     * settings screen opens.
     */
    private static void launchSettingsWifi(Context ctx) {
        try {
            Handler vHandler = new Handler(Looper.getMainLooper());
            vHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sets KEY_FORCE_NEW_ACCOUNT to false in SharedInfosPrefs just before the
                        // settings screen is launched.
                        SharedInfosPrefs.setDataBoolean("KEY_FORCE_NEW_ACCOUNT", false, ctx);
                        ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsWifi, ctx, null);
                    }
                    catch (Exception ex) {
                        GestionLog.logError("error GestionConnectivity.launchSettingsWifi.run : " + ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex) {
            GestionLog.logError("error GestionConnectivity.launchSettingsWifi : " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Active un réseau et s'y connecte
     * @param wifiMgr : manager wifi de android
     * @param iNetworkId : ID Reseau
     * @return : la connectivité c'est fait ?
     */
    public static boolean enableNetwork(WifiManager wifiMgr, int iNetworkId) {
        // Has no try block; exceptions reach the caller, and connectWifi catches them. Unlike
        // connectWifiExist, it disconnects unconditionally.
        wifiMgr.disconnect();
        wifiMgr.enableNetwork(iNetworkId, true);
        return wifiMgr.reassociate();
    }

    /**
     * Récupère les informations sur tous les wifi connus
     * @param ctx : Context de l'applicaiton
     * @return : la liste des connexions connues
     */
    public static List<StructWifiInfos> getConfigureNetwork(Context ctx) {
        // The list is created first, so the result is not null. On an exception the entries
        // gathered so far are returned.
        List<StructWifiInfos> vList = null;
        try {
            vList = new ArrayList<StructWifiInfos>();
            WifiManager wifiMgr = getWifiManager(ctx);
            // startScan only starts an asynchronous scan; its results are not read here.
            wifiMgr.startScan();
            List<WifiConfiguration> listConfig = wifiMgr.getConfiguredNetworks();
            for(int j = 0; j < listConfig.size() ; j++){
                WifiConfiguration wifiConfig = listConfig.get(j);
                StructWifiInfos wifiInfos = new StructWifiInfos();
                wifiInfos.setBssid(wifiConfig.BSSID);
                // The SSID is taken from the saved configuration, normally in quoted form.
                wifiInfos.setSsid(wifiConfig.SSID);
                wifiInfos.setNetworkId(wifiConfig.networkId);
                vList.add(wifiInfos);
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                List<WifiNetworkSuggestion> suggestionList = wifiMgr.getNetworkSuggestions();
                // Les suggestions reçoivent des identifiants négatifs à partir de -2
                int vNetworkId = -2;
                for(int j = 0; j < suggestionList.size() ; j++){
                    WifiNetworkSuggestion wifiSuggestion = suggestionList.get(j);
                    StructWifiInfos wifiInfos = new StructWifiInfos();
                    wifiInfos.setSsid(wifiSuggestion.getSsid());
                    // Post-decrement gives the first suggestion -2 and the next -3. This keeps
                    // them apart from -1 (not saved) and from real ids, which are not negative.
                    wifiInfos.setNetworkId(vNetworkId--);
                    wifiInfos.setPassphrase(wifiSuggestion.getPassphrase());
                    vList.add(wifiInfos);
                }
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.getConfigureNetwork : " + ex.getMessage());
        }
        return vList;
    }

    /**
     * Returns the flag recorded by the last getListWifi call, or false if none was recorded.
     */
    public static boolean wpsIsAvailable(Context ctx) { return SharedInfosPrefs.getDataBoolean(KEY_WPS_AVAILABLE, ctx, false); }
    private static void setAvailableWps(Context ctx, boolean aPrisent) { SharedInfosPrefs.setDataBoolean(KEY_WPS_AVAILABLE, aPrisent, ctx); }
    /**
     * Copies the capabilities of the first scan entry whose quoted SSID equals wifiInfos' SSID, so
     * wifiInfos must hold the quoted form. Returns true only when the copied string is non-empty.
     * There is no try block, so a null SSID throws to the caller.
     */
    public static boolean loadCapabilities(Context ctx, StructWifiInfos wifiInfos) {
        List<StructWifiInfos> wifiList = GestionConnectivity.getListWifi(ctx, TTriWifi.ttwNull);
        for(StructWifiInfos vItemWifi : wifiList) {
            if(wifiInfos.getSsid().equals("\"" + vItemWifi.getSsid() + "\"")) {
                wifiInfos.setCapabilities(vItemWifi.getCapabilities());
                return wifiInfos.getCapabilities().length() > 0;
            }
        }
        return false;
    }
    /**
     * Récupère les informations des connectivités wifi disponibles
     * @param ctx : context de l'applicaiton
     * @return la liste des wifi disponibles
     */
    public static List<StructWifiInfos> getListWifi(Context ctx, TTriWifi aTriWifi) {
        // The result is never null; an exception returns the entries collected so far.
        List<StructWifiInfos> vList = new ArrayList<StructWifiInfos>();
        try {
            // Saved networks are read first so each scan entry can take over the saved networkId
            // and passphrase.
            List<StructWifiInfos> networkList = getConfigureNetwork(ctx);
            WifiManager wifiMgr = getWifiManager(ctx);
            // The scan is asynchronous, so getScanResults returns the latest results already held
            // by the system, not this scan's.
            wifiMgr.startScan();
            List<ScanResult> listResult = wifiMgr.getScanResults();
            int i = 0;
            StructWifiInfos wifiVariable = null;
            boolean vAvailableWps = false;
            while (i < listResult.size()){
                ScanResult item = listResult.get(i);
                wifiVariable = new StructWifiInfos();
                wifiVariable.setBssid(item.BSSID);
                wifiVariable.setSsid(item.SSID);

                wifiVariable.setCapabilities(item.capabilities);
                // The WPS flag becomes true if any scan entry advertises WPS, including entries
                // filtered out below.
                if(item.capabilities.contains("WPS")) vAvailableWps = true;

                wifiVariable.setFrequency(item.frequency);

                // Maps the dBm RSSI to a bucket from 0 to NB_LVL_CONNECTION - 1.
                wifiVariable.setLevel(WifiManager.calculateSignalLevel(item.level, NB_LVL_CONNECTION));

                wifiVariable.setTimestamp(item.timestamp);
                // contains and indexOf use StructWifiInfos.equals, so what counts as the same
                // network is defined there.
                if (networkList.contains(wifiVariable)) {
                    wifiVariable.setNetworkId(networkList.get(networkList.indexOf(wifiVariable)).getNetworkId());
                    wifiVariable.setPassphrase(networkList.get(networkList.indexOf(wifiVariable)).getPassphrase());
                }

                // Blank SSIDs are dropped, and duplicates by equals keep only their first
                // occurrence in scan order.
                if (wifiVariable.getSsid().trim().length() > 0 && !vList.contains(wifiVariable)) {
                    vList.add(wifiVariable);
                }
                i++;
            }
            // Recorded even for an empty scan, which stores false.
            setAvailableWps(ctx, vAvailableWps);
            switch(aTriWifi) {
                case ttwNull : break;
                case ttwPuissance : {
                    // Insertion sort, strongest first. Entries before i2 are already sorted; the
                    // entry at i2 scans left with iPush until the one before the target slot is at
                    // least as strong. Levels [1,3,2] become [3,1,2] and then [3,2,1]. Equal
                    // levels keep their scan order.
                    if(vList.size() > 1) {
                        int i2 = 1;
                        int iPush = 1;
                        while(i2 < vList.size()) {
                            if (vList.get(i2).getLevel() > vList.get(i2 - iPush).getLevel()) {
                                // Vérifier que c'est bien à cette place que l'on ajoute l'élément.
                                if(i2 - iPush - 1 < 0 || vList.get(i2).getLevel() <= vList.get(i2 - iPush - 1).getLevel()) {
                                    // Echange des positions.
                                    vList.add(i2 - iPush, vList.remove(i2));
                                    // After an insertion, the next element starts its comparison
                                    // from its immediate left neighbour again.
                                    iPush = 1;
                                    i2++;
                                }
                                else iPush ++;
                            }
                            else i2++;
                        }
                    }
                    break;
                }
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.getListWifi : " + ex.getMessage());
        }
        return vList;
    }

    /**
     * Récupère les informations du wifi connecté
     * @param ctx : context de l'applicaiton
     * @return les informations du wifi connecté (null en cas d'erreur)
     */
    public static StructWifiInfos getWifiConnected(Context ctx) {
        // Returns null if the manager is missing or the lookup throws. The SSID comes back quoted
        // when the platform knows it, and the networkId is -1 when nothing is connected.
        StructWifiInfos vResult = null;
        try {
            vResult = new StructWifiInfos();
            WifiManager wifiMgr = getWifiManager(ctx);
            WifiInfo winfo = wifiMgr.getConnectionInfo();
            vResult.setNetworkId(winfo.getNetworkId());
            vResult.setBssid(winfo.getBSSID());
            vResult.setSsid(winfo.getSSID());
            // The RSSI is bucketed like scan levels, so levels from both sources can be compared.
            vResult.setLevel(WifiManager.calculateSignalLevel(winfo.getRssi(), NB_LVL_CONNECTION));
        }
        catch(Exception ex) {
            vResult = null;
            GestionLog.logError("error GestionConnectivity.getWifiConnected : " + ex.getMessage());
        }
        return vResult;
    }

    /**
     * Savoir si une carte Sim est insérée
     * @param ctx : Context de l'applicaiton
     * @return : La Sim est insérée ?
     */
    public static boolean simInsered(Context ctx) {
        // A cached true short-circuits the query, so removing the SIM later is not detected.
        boolean vInsered = SIM_INSERED;
        try {
            if(!vInsered) {
                TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    int TeleState = telephonyManager.getSimState();
                    // PIN-locked, PUK-locked, network-locked and ready all count as present.
                    // Absent, unknown and other states do not.
                    if (TeleState == TelephonyManager.SIM_STATE_PIN_REQUIRED || TeleState == TelephonyManager.SIM_STATE_PUK_REQUIRED
                            || TeleState == TelephonyManager.SIM_STATE_NETWORK_LOCKED || TeleState == TelephonyManager.SIM_STATE_READY) {
                        vInsered = true;
                    }
                }
                // Written back only after a query; since queries happen only while false, only a
                // true result makes later calls skip the query.
                SIM_INSERED = vInsered;
            }
        }
        catch (Exception ex) {
            GestionLog.logError("error GestionConnectivity.simInsered : " + ex.getMessage());
        }
        return vInsered;
    }

    /**
     * Récupère les informations sur la connexion mobile
     * @param ctx : Context de l'applicaiton
     * @return Informations sur la connexion
     */
    public static StructSimInfos getSimConnected(Context ctx) {
        // Returns null when the telephony service is missing, on an exception, or when no operator
        // name and no device id are found.
        StructSimInfos simInfos = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                StructSimInfos vSimInfos = new StructSimInfos();
                vSimInfos.setOperatorName(telephonyManager.getNetworkOperatorName());
                // Falls back to the SIM's operator name when the network operator name is empty.
                if(vSimInfos.getOperatorName().equals("")) vSimInfos.setOperatorName(telephonyManager.getSimOperatorName());
                if (vSimInfos.getOperatorName().length() == 0 && telephonyManager.getDeviceId() == null) vSimInfos = null;
                else {
                    // Marked active only when the SIM state is READY; the link flag comes from
                    // isMobileConnected.
                    if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) vSimInfos.setIsActive(true);
                    vSimInfos.setIsConnected(GestionConnectivity.isMobileConnected(ctx));
                }
                simInfos = vSimInfos;
            }
        }
        catch(Exception ex) {
            GestionLog.logError("error GestionConnectivity.getSimConnected : " + ex.getMessage());
        }
        return simInfos;
    }

    /**
     * Returns the first IPv4 address that is not loopback, in interface enumeration order, or null
     * if none exists or enumeration fails.
     */
    public static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            GestionLog.logError("getLocalIpAddress = " + ex.getMessage());
        }
        return null;
    }

    /**
     * Savoir si le téléphone nécessite un code pin
     * @param aCtx : context de l'application
     * @return : nécessité d'un code pin
     */
    public static boolean needCodePin(Context aCtx) {
        boolean bResult = false;
        try {
            TelephonyManager vTelMgr = (TelephonyManager) aCtx.getSystemService(Context.TELEPHONY_SERVICE);
            if(vTelMgr != null) {
                int vState = vTelMgr.getSimState();
                // A PIN is considered needed for any state other than READY and ABSENT on a GSM
                // phone. PIN_REQUIRED on GSM gives true; any state on a CDMA phone gives false.
                if(vState != TelephonyManager.SIM_STATE_READY && vState != TelephonyManager.SIM_STATE_ABSENT) {
                    bResult = vTelMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
                }
            }
        }
        catch(Exception ex) {
            bResult = false;
            GestionLog.logError("needCodePin = " + ex.getMessage());
        }
        return bResult;
    }

    /**
     * Valide la connexion à Internet ou non
     * @param aCtx : le contexte de l'application
     * @param aOnValid : action lorsque la connexion a été contrôlée
     */
    public static void controlInfoConnected(Context aCtx, OnResultConnection aOnValid) {
        // Returns at once. The check runs on a new thread, and aOnValid is called later on the
        // main thread.
        try {
            TCheckConnectionInternet vCheckConnection = new TCheckConnectionInternet(aCtx, aOnValid);
            vCheckConnection.start();
        }
        catch (Exception ex) {
            GestionLog.logError("error CheckConnectionInternet.controlInfoConnected : " + ex.getMessage());
        }
    }

    /**
     * Worker thread that runs one validating connection check and reports the result through the
     * main-thread handler.
     */
    private static class TCheckConnectionInternet extends Thread {
        private OnResultConnection fOnValid;
        private Context ctx;
        /**
         * Bound to the main looper, so onConnected runs on the UI thread whichever thread produced
         * the result.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        public TCheckConnectionInternet(Context ctx, OnResultConnection aOnValid) {
            fOnValid = aOnValid;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            try {
                // Validation is on and reconnect is off. This call also updates the connected flag
                // in SharedInfosPrefs.
                boolean vConnected = GestionConnectivity.isConnected(ctx, true);
                sendInfoConnected(vConnected);
            } catch (Exception ex) {
                GestionLog.logError("error CheckConnectionInternet.TCheckConnectionInternet.run : " + ex.getMessage());
            }
        }
        private void sendInfoConnected(final boolean aConnected) {
            // With no listener the result is dropped, though the preference was already written by
            // isConnected.
            if (fOnValid != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fOnValid.onConnected(aConnected);
                    }
                });
            }
        }
    }
    /**
     * Receives the result of controlInfoConnected on the main thread.
     */
    public interface OnResultConnection { void onConnected(boolean aIsConnected); }

    /**
     * Network callback that binds the whole process to each network that becomes available; the
     * other overrides only delegate to the base class.
     */
    private static class NetworkCallBack extends ConnectivityManager.NetworkCallback {
        ConnectivityManager cm;
        public NetworkCallBack(ConnectivityManager cm) {
            this.cm = cm;
        }
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // bindProcessToNetwork sends the process's later sockets and DNS lookups through this
            // network until it is bound to another one.
            cm.bindProcessToNetwork(network);
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }
    }
}
