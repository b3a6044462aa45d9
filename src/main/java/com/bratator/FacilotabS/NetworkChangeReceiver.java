/*
 * Turns connectivity, Wi-Fi state and airplane-mode broadcasts into calls on an
 * OnActionNetworkChange listener. For each such broadcast it reads the active network's state and
 * makes at most one callback: connected, disconnected, failed, or unknown when there is no active
 * network. Other states are only logged.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.bratator.utils.GestionLog;

public class NetworkChangeReceiver extends BroadcastReceiver
{
    /**
     * May be null, in which case every broadcast is ignored; setOnActionNetworkChange can replace
     * it at any time.
     */
    private OnActionNetworkChange onActionNetworkChange;

    public NetworkChangeReceiver(OnActionNetworkChange onActionNetworkChange)
    {
        this.onActionNetworkChange = onActionNetworkChange;
    }

    public void setOnActionNetworkChange(OnActionNetworkChange onActionNetworkChange) {
        this.onActionNetworkChange = onActionNetworkChange;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        try {
            String action = intent.getAction();
            // A broadcast with a null action throws here and is caught and logged; any other
            // action is ignored.
            if (onActionNetworkChange != null && (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    || action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (netInfo != null) {
                    if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        onActionNetworkChange.onConnected();
                    } else if (netInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                        // Inside the DISCONNECTED state, only the FAILED and DISCONNECTED detailed
                        // states reach the listener; other detailed states are only logged.
                        switch (netInfo.getDetailedState())
                        {
                            case FAILED:
                                onActionNetworkChange.onError(netInfo.getDetailedState());
                                break;

                            case DISCONNECTED:
                                onActionNetworkChange.onDisConnected();
                                break;

                            default:
                                GestionLog.log("NetworkChangeReceiver.onReceive State.DISCONNECTED :" + netInfo.getDetailedState());
                                break;
                        }
                    } else {
                        GestionLog.log("NetworkChangeReceiver.onReceive State.inconnu :" + netInfo.getDetailedState());
                    }
                } else {
                    // No active network gives onChange, not onDisConnected, so the listener must
                    // check the connectivity itself.
                    onActionNetworkChange.onChange();
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Error NetworkChangeReceiver.onReceive: " + e.getMessage());
        }
    }

    /**
     * The callbacks run on the thread that delivers the broadcast, inside onReceive's try block,
     * so an exception thrown by a listener is caught and logged.
     */
    public interface OnActionNetworkChange
    {
        void onConnected();
        void onError(NetworkInfo.DetailedState detailedState);
        void onChange();
        void onDisConnected();
    }
}
