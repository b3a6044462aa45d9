/*
 * Connects to the Wi-Fi network described by StructWifiInfos on a background thread and reports
 * the result through OnEventWifi. etablishConnexion interrupts any earlier attempt and then starts
 * a new thread, which calls GestionConnectivity.connectWifi with the password. The result is
 * delivered only if that thread was not interrupted, and the callback runs on the worker thread.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.os.AsyncTask;

import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.StructWifiInfos;

import java.util.concurrent.Executor;

public class GestionConnexionWifi {
    public static final int TIME_DELAY = 50000;

    private StructWifiInfos swi = null;
    private Context ctx = null;

    private ConnexionWifi cw = null;

    public GestionConnexionWifi(Context context, StructWifiInfos wifiInfos) {
        ctx = context;
        swi = wifiInfos;
    }

    /**
     * Interrupting only sets the previous thread's flag: its connectWifi call may still finish,
     * but its result is then not reported.
     */
    public void etablishConnexion(String password, OnEventWifi onEventWifi) {
        if (cw != null)
            cw.interrupt();
        cw = new ConnexionWifi(onEventWifi);
        cw.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, password);
    }

    private class ConnexionWifi extends Thread {
        private OnEventWifi onEventWifi;
        private String password;

        public ConnexionWifi(OnEventWifi onEventWifi) {
            super();
            this.onEventWifi = onEventWifi;
        }

        public void executeOnExecutor(Executor exec, String password) {
            this.password = password;
            start();
        }

        @Override
        public void run() {
            try {
                Boolean bRes = doInBackground(password);
                if (!isInterrupted())
                    onPostExecute(bRes);
            } catch (Exception ex) {
                GestionLog.logWarning("error GestionConnexionWifi.ConnexionWifi.run : " + ex.getMessage());
            }
        }

        protected Boolean doInBackground(String... param) {
            boolean connexionOK = false;
            try {
                // An empty password is passed as an empty string; a null password throws inside
                // the try, is logged, and is reported as false.
                connexionOK = GestionConnectivity.connectWifi(ctx, swi, param[0].length() > 0 ? param[0] : "");
            } catch (Exception ex) {
                GestionLog.logError("Error GestionConnexionWifi.ConnexionWifi.doInBackground: " + ex.getMessage());
            }
            return connexionOK;
        }

        protected void onPostExecute(Boolean result) {
            if (!isInterrupted() && onEventWifi != null)
                onEventWifi.onFinish(result);
        }
    }

    public interface OnEventWifi {
        void onFinish(boolean bResult);
    }
}
