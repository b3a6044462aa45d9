/*
 * Lists nearby Wi-Fi networks one page at a time, each row showing a signal icon and a button
 * whose text and style reflect security and connection state. Touching a button starts a
 * connection attempt tracked in swiCurrent: unsaved secured networks open the password view, and
 * the others call GestionConnexionWifi and arm the rMsgError timeout. The NetworkChangeReceiver,
 * which must be given through setReceiver before the first touch, reports back through
 * OnActionNetwork, whose onConnected checks the SSID and hands off to validConnexion.
 * ValidationConnexion tests internet access on its own thread and posts dialogs to the main-thread
 * handler; without access it opens a web page and polls with rControleConnexion every two seconds.
 */
package com.bratator.FacilotabS.gestionViews;

import android.app.Dialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.NetworkChangeReceiver;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.ActionsThread;
import com.bratator.FacilotabS.util.GestionConnexionWifi;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.StructWifiInfos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class CustomArrayAdapterParamsConnexionWifi extends InterfaceCustomArrayAdapter<StructWifiInfos> {

    /**
     * Set by setReceiver; onTouch dereferences it to register onActionNetwork, so it must be set
     * before any row is touched.
     */
    private NetworkChangeReceiver receiver;
    private Context ctx;
    private List<StructWifiInfos> listData;
    private ManagerInterface mi, miParamsConnexionWifi;

    private TypeSelection typeSelection;
    /**
     * indexStart is the position of the first row of the current page; it only moves from 0 in
     * steps of maxItems, so it stays a multiple of maxItems. pageMax is only refreshed by
     * getPageCurrent.
     */
    private int indexStart = 0, maxItems = 4, pageMax = 0, pageCurrent = 0;

    private List<StructWifiInfos> listSelected;
    /**
     * swiCurrent is the network of the attempt in progress; while it is non-null, new touches are
     * ignored. swiControle is the network whose internet access rControleConnexion is polling.
     */
    private StructWifiInfos swiCurrent = null, swiControle = null;
    /**
     * Bound to the main looper so that runnables posted from the validation thread or by the
     * timeout run on the UI thread.
     */
    private Handler handler;
    private OnEventWifiOpen onEventWifiOpen = null;
    /**
     * At most one dialog is kept: every method that shows one calls maskMessage first.
     */
    private Dialog msg = null;
    private OnActionNetwork onActionNetwork;
    private ValidationConnexion validationConnexion = null;

    /**
     * Set only by the cancel button and reset at the start of each attempt; while true, every
     * OnActionNetwork callback does nothing.
     */
    private boolean isCancel = false;

    public CustomArrayAdapterParamsConnexionWifi(Context context, int resource, List<StructWifiInfos> objects, ManagerInterface mi, ManagerInterface miParamsConnexionWifi) {
        super(context, resource, objects, mi);
        this.ctx = context;
        this.listData = objects;
        this.mi = mi;
        this.miParamsConnexionWifi = miParamsConnexionWifi;
        listSelected = new ArrayList<>();
        // Replaces the default of 4 with the resource value; a value of 0 would make the paging
        // divisions fail.
        this.maxItems = ctx.getResources().getInteger(R.integer.MAX_ITEM_LIST_WIFI);
        swiCurrent = null;
        handler = new Handler(Looper.getMainLooper());
        onActionNetwork = new OnActionNetwork();
    }

    @Override
    public void setItemSelected(List<StructWifiInfos> list) {
    }

    @Override
    public List<StructWifiInfos> getItemSelected() {
        return null;
    }

    @Override
    public void loadNext() {
        // With 10 items and maxItems 4, indexStart goes 0 to 4 to 8 and then stays at 8, since 8 +
        // 4 is not below 10.
        if (indexStart + maxItems < listData.size()) {
            indexStart += maxItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public void loadNextMultiple() {

    }

    @Override
    public void loadPrevious() {
        // Never goes below 0, since it only steps back when a full page lies before the current
        // one.
        if (indexStart >= maxItems) {
            indexStart -= maxItems;
            notifyDataSetChanged();
        }

    }

    @Override
    public void loadPreviousMultiple() {

    }

    @Override
    public boolean ExistNext() {
        return indexStart + maxItems < listData.size();
    }

    @Override
    public boolean ExistPrevious() {
        // Enough because indexStart is never negative and moves in whole pages.
        return indexStart > 0;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as is; only a missing one is inflated.
        if (view == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            view = vi.inflate(R.layout.item_params_connexion, null);
        }

        // A new holder is filled on every call; it is not stored on the view.
        ViewHolder holder = new ViewHolder();

        holder.iv_wifi = view.findViewById(R.id.iv_wifi);
        holder.btn_wifi = view.findViewById(R.id.btn_wifi);
        holder.ll_connexion = view.findViewById(R.id.ll_connexion);

        boolean visible;
        // Every position of the list is bound; paging works by hiding rows rather than by
        // shortening the list.
        StructWifiInfos data = getItem(position);

        // Only the items of the current page are shown
        visible = position >= indexStart && position < indexStart + maxItems;

        if (visible) {

            holder.ll_connexion.setVisibility(View.VISIBLE);

            if (holder.iv_wifi != null) {
                // Only levels 0 to 3 set an icon; any other level leaves the drawable a recycled
                // row already had.
                switch (data.getLevel()) {
                    case 0:
                        holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_connexion_0));
                        break;
                    case 1:
                        holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_connexion_1));
                        break;
                    case 2:
                        holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_connexion_2));
                        break;
                    case 3:
                        holder.iv_wifi.setImageDrawable(miParamsConnexionWifi.getDrawableFromAttrId(R.attr.icon_connexion_3));
                        break;
                }
            }

            if (holder.btn_wifi != null) {
                String stxt = data.isSecure() ? mi.getStringFromId(R.string.txt_info_wifi_secure) : mi.getStringFromId(R.string.txt_info_wifi_no_secure);
                // Only a connection with internet access gets the flat, unclickable look; a
                // connection without access keeps the button style with a different text.
                if (data.isConnected() && data.isAccessInternet()) {
                    holder.btn_wifi.setBackgroundResource(R.color.invisible);
                    holder.btn_wifi.setTextColor(mi.getColorFromAttrId(R.attr.color_text));
                    holder.btn_wifi.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_connected_wifi), data.getSsid(), stxt));
                } else {
                    holder.btn_wifi.setBackground(mi.getDrawableFromAttrId(R.attr.btn_violet_light));
                    holder.btn_wifi.setTextColor(mi.getColorFromAttrId(R.attr.color_txt_btn_pink_light));
                    holder.btn_wifi.setText(mi.getFormatString(mi.getStringFromId(data.isConnected() ? R.string.txt_connected_wifi_without_internet : R.string.txt_connect_wifi), data.getSsid(), stxt));
                }
            }

            // A new listener per bind, so the captured position always matches the row as last
            // bound.
            holder.btn_wifi.setOnTouchListener(new OnTouchItemConnexion(position));

        } else {
            holder.ll_connexion.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Starts a connection attempt for the network at the row's position.
     */
    private class OnTouchItemConnexion implements View.OnTouchListener {

        int position;

        public OnTouchItemConnexion(int position) {
            this.position = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only ACTION_DOWN is handled and consumed; all other actions return false.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                try {
                    // A touch while an attempt is running is still consumed but has no effect.
                    if (swiCurrent == null) {
                        swiCurrent = getItem(position);
                        miParamsConnexionWifi.setCanClick(true);
                        receiver.setOnActionNetworkChange(onActionNetwork);

                        if (swiCurrent.isSecure()) {
                            if (!swiCurrent.isConnected()) {
                                // A network id of -1 means the system has no saved configuration,
                                // so a password is needed.
                                if (swiCurrent.getNetworkId() == -1) {
                                    // Unknown secured network: ask for the password
                                    miParamsConnexionWifi.showView(ManagerInterface.TShowView.tsvParamsConnexionSaisir, new InterfaceViews.DatasView(ViewParamsConnexionEnterPassword.TWifiInfos.twiNormal, swiCurrent, receiver));
                                    // The password view takes over the attempt, so this adapter
                                    // releases it.
                                    swiCurrent = null;
                                } else {
                                    isCancel = false;
                                    msgCurrentConnexion(false);
                                    // A saved network is joined without a password; this dialog
                                    // has no cancel button.
                                    new GestionConnexionWifi(ctx, swiCurrent).etablishConnexion("", null);
                                    // If onConnected does not come within TIME_DELAY, rMsgError
                                    // reports the failure and removes the network.
                                    handler.postDelayed(rMsgError, GestionConnexionWifi.TIME_DELAY);
                                }
                            } else {
                                swiCurrent = null;
                            }
                        } else {
                            if (!swiCurrent.isConnected()) {
                                isCancel = false;
                                // Open networks get a cancel button in the waiting dialog.
                                msgCurrentConnexion(true);
                                new GestionConnexionWifi(ctx, swiCurrent).etablishConnexion("", null);
                                handler.postDelayed(rMsgError, GestionConnexionWifi.TIME_DELAY);
                            }
                            else
                                if (!swiCurrent.isAccessInternet())
                                    validConnexion(swiCurrent);
                            else
                                swiCurrent = null;
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("Error CustomArrayAdapterParamsConnexionWifi.OnTouchItemConnexion.onTouch: " + e.getMessage());
                }
                return true;
            }


            return false;
        }

        /**
         * Abandons the attempt: the flag mutes later network events and the pending timeout is
         * dropped.
         */
        private class ActionCancel implements GestionMessage.Function {
            @Override
            public void runFunction() {
                isCancel = true;
                maskMessage();
                swiCurrent = null;
                handler.removeCallbacks(rMsgError);
            }
        }

        /**
         * Shows the waiting dialog, with a centred cancel button wired to ActionCancel only when
         * cancel is true.
         */
        private void msgCurrentConnexion(boolean cancel) {
            maskMessage();
            Map<Integer, Integer> bts = new HashMap<>();
            if (cancel)
                bts.put(R.string.BTN_POS_CENTER, R.string.BTN_CANCEL);
            Map<Integer, GestionMessage.Function> actions = new HashMap<>();
            if (cancel)
                actions.put(R.string.BTN_POS_CENTER, new ActionCancel());
            msg = miParamsConnexionWifi.showMessage(null, miParamsConnexionWifi.getStringFromId(R.string.msg_verifier_connexion), bts, actions, true, true);
        }

    }

    @Override
    public void loadList(List<StructWifiInfos> list) {
        // listData is the list given to the constructor and to super, so it is filled in place
        // rather than replaced.
        listData.clear();
        listData.addAll(list);

        // Returns to the first page, since the old indexStart may lie beyond the new list.
        GoToFirst();
    }

    @Override
    public void GoToFirst() {
        indexStart = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getPageMax() {
        // Returns the value computed by the last getPageCurrent call, so that call must come
        // first.
        return pageMax;
    }

    @Override
    public int getPageCurrent() {

        // With 10 items and maxItems 4, 10 / 4 gives 2 and the remainder of 2 adds a page, so 3;
        // an empty list gives 0 plus 1, so there is always at least one page.
        pageMax = listData.size() / maxItems;
        if (listData.size() % maxItems != 0 || listData.size() == 0)
            pageMax++;

        // With indexStart 8 and maxItems 4 this gives page 3.
        pageCurrent = (indexStart / maxItems) + 1;
        return pageCurrent;
    }

    @Override
    public void setTypeSelection(TypeSelection typeSelection) {
        this.typeSelection = typeSelection;
    }

    private class ViewHolder {
        ImageView iv_wifi;
        Button btn_wifi;
        LinearLayout ll_connexion;
    }

    /**
     * Arms the failure report: after TIME_DELAY in advanced mode, at once otherwise.
     */
    private class OnEventWifiOpen implements GestionConnexionWifi.OnEventWifi {
        @Override
        public void onFinish(final boolean modeAdvanced) {
            if (modeAdvanced) {
                 handler.postDelayed(rMsgError, GestionConnexionWifi.TIME_DELAY);
            } else {
                handler.post(rMsgError);
            }
        }
    }

    public void setReceiver(NetworkChangeReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Network events from the receiver; except for onConnected they are passed on to the
     * connection parameters view.
     */
    private class OnActionNetwork implements NetworkChangeReceiver.OnActionNetworkChange {
        @Override
        public void onChange() {
            if (!isCancel) {
                mi.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new InterfaceViews.DatasView(ViewParamsConnexion.TActionNetwork.tanOnChange));
            }
        }

        @Override
        public void onError(NetworkInfo.DetailedState detailedState) {
            if (!isCancel) {

                mi.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new InterfaceViews.DatasView(ViewParamsConnexion.TActionNetwork.tanOnError, detailedState));
            }
        }

        @Override
        public void onConnected() {
            if (!isCancel) {

                maskMessage();

                if (swiCurrent != null) {
                    // The system reports the SSID surrounded by quotes
                    if (('\"' + swiCurrent.getSsid() + '\"').equals(GestionConnectivity.getWifiConnected(ctx).getSsid())) {
                        validConnexion(swiCurrent);
                    } else
                        msgErrorConnexion(swiCurrent);
                }
                // The attempt ends here whatever the outcome, so a new touch is accepted again.
                swiCurrent = null;

                // Cancels the pending timeout so that no failure dialog follows a completed
                // connection.
                handler.removeCallbacks(rMsgError);

                ViewMain.addAction(ActionsThread.TActionView.updateConnexion);
            }
        }

        @Override
        public void onDisConnected() {
            if (!isCancel) {
                mi.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new InterfaceViews.DatasView(ViewParamsConnexion.TActionNetwork.tanOnDisConnected));
            }
        }
    }

    /**
     * Timeout of an attempt: shows the failure dialog for swiCurrent, then releases it.
     */
    private Runnable rMsgError = new Runnable() {
        @Override
        public void run() {
            maskMessage();
            msgErrorConnexion(swiCurrent);
            swiCurrent = null;
        }
    };

    /**
     * Safe to call repeatedly; a dialog is dismissed only once, and full screen is restored after
     * it.
     */
    private void maskMessage() {
        if (msg != null) {
            GestionMessage.forceDismiss(msg);
            msg = null;
            FullScreenMainActivity.activeFullSrceen(true);
        }
    }

    private void msgErrorConnexion(StructWifiInfos swi) {
        maskMessage();
        Map<Integer, Integer> bts = new HashMap<>();
        bts.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
        msg = miParamsConnexionWifi.showMessage(null, miParamsConnexionWifi.getStringFromId(R.string.msg_connexion_wifi_invalid), bts, null, false, false);
        // The failed network is also removed through the Facilotab object.
        mi.getFacilotab().removeNetwork(swi);
    }

    // Polls the internet access of the network until it is granted or the network leaves the list
    private Runnable rControleConnexion = new Runnable() {
        @Override
        public void run() {

            try {
                // Polling stops when there is nothing to watch, access is granted, or the network
                // is no longer in the list; the view is then refreshed as connected.
                if (swiControle == null || swiControle.isAccessInternet() || listData.indexOf(swiControle) == -1) {
                    mi.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new InterfaceViews.DatasView(ViewParamsConnexion.TActionNetwork.tanOnConnected));
                    swiControle = null;
                } else {
                    // Starts a new access check; its result is read on the next run, two seconds
                    // later.
                    swiControle.startControleAccess(ctx);
                    handler.postDelayed(this, 2000);
                }

            } catch (Exception e) {
                GestionLog.logError("CustomArrayAdapterParamsConnexionWifi.rControleConnexion.run : " + e.getMessage());
            }
        }
    };

    /**
     * Checks internet access off the UI thread; its AsyncTask-like method names are called
     * directly by run.
     */
    private class ValidationConnexion extends Thread {

        private StructWifiInfos swi;

        public ValidationConnexion(StructWifiInfos swi) {
            this.swi = swi;
        }

        protected Boolean doInBackground(String... params) {
            boolean result;
            try {
                // The true flag is passed on to GestionConnectivity.isConnected; any exception
                // counts as no access.
                result = GestionConnectivity.isConnected(ctx, true);
            } catch (Exception e) {
                GestionLog.logError("Error CustomArrayAdapterParamsConnexionWifi.ValidationConnexion.doInBackground: " + e.getMessage());
                result = false;
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            // An interrupted validation, replaced by a newer one, leaves the dialogs and the state
            // alone.
            if (!isInterrupted()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        maskMessage();
                    }
                });

                // UI work is posted to the handler because this method runs on the validation
                // thread.
                if (result) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            msgValidConnexion(swi);
                            mi.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new InterfaceViews.DatasView(ViewParamsConnexion.TActionNetwork.tanOnConnected));
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            maskMessage();
                            mi.setDataView(ManagerInterface.TShowView.tsvParamsConnexion, new InterfaceViews.DatasView(ViewParamsConnexion.TActionNetwork.tanOnConnected));
                        }
                    });

                    // No internet access: open the browser so that a captive portal can be passed
                    ManagerPackageInfo.launchUrl("http://google.com/generate_204", miParamsConnexionWifi.getAccountCurrent().getParams().getParamsPerso().getPackageWeb(), ctx, mi.getManagerAnalytics());
                    // The network is handed to rControleConnexion, and any earlier poll is removed
                    // so that only one runs.
                    swiControle = swi;
                    handler.removeCallbacks(rControleConnexion);
                    handler.postDelayed(rControleConnexion, 2000);
                }
                // Releases the attempt directly from this thread, before the posted runnables have
                // necessarily run.
                swiCurrent = null;
            }
            validationConnexion = null;

        }

        @Override
        public void run() {
            try {
                Boolean result = doInBackground();

                if (!isInterrupted())
                    onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error CustomArrayAdapterParamsConnexionWifi.ValidationConnexion.run : " + e.getMessage());
            }
        }

        public void executeOnExecutor(Executor SerialExecutor) {
            // Starts the thread itself; the executor passed in is not used to run it.
            start();
        }
    }

    private void validConnexion(StructWifiInfos swi) {
        // An earlier validation still running is interrupted so that its result is dropped.
        if (validationConnexion != null)
            validationConnexion.interrupt();

        validationConnexion = new ValidationConnexion(swi);
        validationConnexion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        maskMessage();
        // Waiting dialog with no buttons; it stays until the validation result dismisses it.
        msg = miParamsConnexionWifi.showMessage(null, miParamsConnexionWifi.getStringFromId(R.string.msg_valider_connexion), null, null, true, true);
    }

    private void msgValidConnexion(StructWifiInfos swi) {
        maskMessage();
        Map<Integer, Integer> bts = new HashMap<>();
        bts.put(R.string.BTN_POS_CENTER, R.string.BTN_OK);
        // Success dialog naming the network's SSID, with a single OK button.
        msg = miParamsConnexionWifi.showMessage(null, mi.getFormatString(miParamsConnexionWifi.getStringFromId(R.string.msg_valid_connexion), swi.getSsid()), bts, null, false, false);
    }
}
