/*
 * Runs a background polling loop that computes the date, time, battery level, charger state and
 * network status, then hands each result to the main thread to refresh a given view. It also
 * raises a low-battery warning dialog and, once per discharge, sends an alert message to helping
 * contacts. Callers start the thread with one {data, action} pair through executeOnExecutor and
 * queue more pairs with addAction. Queued pairs wait in listActionsTmp under a one-permit
 * semaphore until the worker merges them into listActions. On each pass every pending pair is
 * evaluated once on the worker thread, posted through a main-looper Handler to onProgressUpdate,
 * and then dropped. The loop stops when the thread is interrupted.
 */
package com.bratator.FacilotabS.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.StructWifiInfos;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ActionsThread extends Thread
{
    /**
     * Minimum gap between two showings of the low-battery dialog; it is added to the timestamp
     * saved in preferences before comparing with GestionDate.getTimeToday().
     */
    public static final int TIME_BETWEEN_MSG_BAT_LOW = 1000 * 60 * 5; // 5mn

    /**
     * At or below this percent while unplugged, checkNeedMsgBatLow shows or refreshes the warning
     * dialog.
     */
    public static final int LVL_BATTERY_LOW = 10;
    /**
     * At or below this percent, the alert message to helping contacts is also sent; it is not sent
     * again until the battery reads above 75 percent.
     */
    public static final int LVL_BATTERY_VERY_LOW = 5;


    /**
     * Static and bound to the main looper, so every instance posts its view updates onto the UI
     * thread.
     */
    private final static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to true when the loop starts and never cleared in this class.
     */
    public boolean started = false;
    /**
     * Chooses the icon set: mode_normal uses the plain battery drawables, while mode_veille uses
     * the _waking battery and x2 connection drawables.
     */
    private TMode mode;
    private Context context;
    private ManagerInterface mi;
    /**
     * Preference key under which updateLvlBattery saves the last 0 to 5 level, which
     * updateBatteryPlugged reads back.
     */
    private static final String KEY_LVL_BATTERY = "KEY_LVL_BATTERY";

    /**
     * Static, so at most one low-battery dialog is tracked across all instances; null means none
     * is tracked.
     */
    private static Dialog msgBatLow;
    /**
     * Pause in milliseconds at the end of each loop pass.
     */
    private long waitT = 200;
    /**
     * Pending actions, read and written only by the worker thread, keyed by id; each value is
     * {data, TActionView}.
     */
    private Map<Integer, Object[]> listActions = null;
    /**
     * Staging map that addAction fills from other threads; it is touched only while holding the
     * semaphore.
     */
    private Map<Integer, Object[]> listActionsTmp = null;
    /**
     * One counter serves both maps, so ids never collide when putAll merges staged entries into
     * listActions.
     */
    private int idAction = 0;

    private ConnectivityManager cm = null;
    private OnInfoActions onInfoActions = null;
    private Object[] listObjs;
    /**
     * Single permit guarding listActionsTmp between addAction callers and the worker's merge step.
     */
    private volatile Semaphore semaphore;

    public ActionsThread(Context context, ManagerInterface mi, TMode mode)
    {
        this.context = context;
        this.mi = mi;
        this.mode = mode;
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        semaphore = new Semaphore(1);
    }

    /**
     * Stores the first {data, action} pair and starts the thread; as with any Thread, a second
     * start throws IllegalThreadStateException.
     */
    public void executeOnExecutor(Executor exec, Object... listObjs)
    {
        this.listObjs = listObjs;
        super.start();
    }

    @Override
    public void run()
    {
        try
        {
            // doInBackground returns only once the loop has ended, and then the empty
            // onPostExecute hook runs.
            this.onPostExecute(this.doInBackground(listObjs));
        } catch (Exception e) {
            GestionLog.logWarning("error ActionsThread.run : " + e.getMessage());
        }

    }

    public void setOnInfoActions(OnInfoActions onInfoActions)
    {
        this.onInfoActions = onInfoActions;
    }

    protected String doInBackground(Object... params)
    {
        try
        {
            started = true;
            idAction++;
            int idAct = idAction;
            if (listActions == null)
                listActions = new HashMap<>();
            // Each params array must hold the data at index 0 and the TActionView at index 1; a
            // shorter array throws out of the loop and ends the thread.
            listActions.put(idAct, params);
            // The loop ends only when the thread is interrupted or an exception escapes. An
            // interrupt that arrives during sleep is logged and the flag is set again, so the loop
            // stops on its next pass.
            while (true)
            {
                if (super.isInterrupted())
                    break;
                if (listActions.size() > 0)
                {
                    // The values are computed here on the worker thread; only the view changes are
                    // posted to the main thread.
                    for (int id : listActions.keySet())
                    {
                        // An entry whose index 1 is not a TActionView is skipped, and the clear
                        // below drops it.
                        if (listActions.get(id)[1] instanceof TActionView)
                        {
                            TActionView action = (TActionView) listActions.get(id)[1];
                            Object data = listActions.get(id)[0];
                            Object resul = null;
                            switch (action)
                            {
                                case updateDate:
                                    resul = getDate();
                                    break;
                                case updateHour:
                                    resul = getHour();
                                    break;
                                case updateLvlBattery:
                                    resul = getLvlBattery();
                                    break;
                                case updateConnectBattery:
                                    resul = getConnectedBattery();
                                    break;
                                case updateConnexion:
                                    resul = isConnected();
                                    break;
                                default:
                                    break;
                            }
                            // Posts {action, result, data} in the exact order that
                            // onProgressUpdate reads from its array.
                            this.onProgressUpdate(action, resul, data);
                        }

                    }
                    // Each action runs once; to refresh a view again, the caller must queue it
                    // again with addAction.
                    listActions.clear();
                }

                // Waiting at most 200 ms keeps the loop moving; if addAction holds the permit, the
                // merge waits for a later pass.
                boolean acquired = semaphore.tryAcquire(200, TimeUnit.MILLISECONDS);
                if (acquired && listActionsTmp != null)
                    try
                    {
                        listActions.putAll(listActionsTmp);
                        // Resetting to null lets addAction start a fresh map, so entries already
                        // merged are not merged a second time.
                        listActionsTmp = null;
                    } catch (Exception e) {
                        GestionLog.logError("doInBackground listActions.putAll : ");
                    }

                // Releases only a permit that was actually taken; an unconditional release would
                // add a second permit and let two threads reach listActionsTmp at once.
                if (acquired) semaphore.release();
                try
                {
                    Thread.sleep(waitT);
                } catch (InterruptedException e) {
                    GestionLog.logError("doInBackground InterruptedException : ");
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }

            }
        } catch (Exception e) {
            GestionLog.logError("doInBackground InterruptedException : ");
        }
        return "fin";
    }

    /**
     * Queues one {data, action} pair under a new id for the worker to merge on its next pass; if
     * the permit is not obtained within 200 ms, the pair is dropped with no error.
     */
    public void addAction(Object... params)
    {
        try
        {
            if (semaphore.tryAcquire(200, TimeUnit.MILLISECONDS))
            {
                if (listActionsTmp == null) listActionsTmp = new HashMap<>();
                idAction++;
                listActionsTmp.put(idAction, params);
                semaphore.release();
            }
        } catch (Exception e) {
            GestionLog.logWarning("addAction : " + e.getMessage());
            e.printStackTrace();
        }
    }

    protected void onPostExecute(String result)
    {
    }

    /**
     * Registered as the dialog's dismiss function: it clears the static reference so the next low
     * reading builds a new dialog, then restores full-screen mode.
     */
    private class DismissMsgBatLow implements GestionMessage.Function
    {

        @Override
        public void runFunction()
        {
            msgBatLow = null;
            FullScreenMainActivity.activeFullSrceen(true);
        }

    }

    /**
     * Force-closes the tracked warning dialog and restores full screen; it does nothing when no
     * dialog is tracked.
     */
    private void maskMsgBatLow()
    {
        if (msgBatLow != null)
        {
            GestionMessage.forceDismiss(msgBatLow);
            msgBatLow = null;
            FullScreenMainActivity.activeFullSrceen();
        }
    }

    /**
     * Runs on the main thread after each battery-level update. Example: at 8 percent and
     * unplugged, with the last showing more than five minutes ago, the dialog is shown or its text
     * refreshed, and the timestamp is saved. No message is sent, because 8 is above
     * LVL_BATTERY_VERY_LOW.
     */
    private void checkNeedMsgBatLow(int lvlBattery)
    {
        if (lvlBattery <= LVL_BATTERY_LOW && !getConnectedBattery())
        {
            SharedPreferences savedBatLow = mi.getContextInterface().getSharedPreferences(mi.getStringFromId(R.string.SHARED_BAT_LOW), Context.MODE_PRIVATE);
            long val = savedBatLow.getLong(mi.getStringFromId(R.string.SHARED_BAT_LOW), 0);
            boolean isSendBatLow = savedBatLow.getBoolean(mi.getStringFromId(R.string.SHARED_SEND_BAT_LOW), false);

            // The saved timestamp defaults to 0, so the first low reading always shows the dialog.
            if (val + TIME_BETWEEN_MSG_BAT_LOW < GestionDate.getTimeToday())
            {
                // An open dialog only has its percentage text replaced, so repeated passes never
                // stack a second dialog.
                if (msgBatLow != null && msgBatLow.isShowing())
                {
                    TextView textView = msgBatLow.findViewById(R.id.dialogtext);
                    if (textView != null)
                        textView.setText(mi.getFormatString(mi.getStringFromId(R.string.msg_bat_low), lvlBattery));
                } else
                {
                    Map<Integer, Integer> buttons = new HashMap<>();
                    buttons.put(R.string.BTN_POS_CENTER, R.string.BTN_IGNORE);
                    Map<Integer, GestionMessage.Function> listF = new HashMap<>();
                    DismissMsgBatLow dismiss = new DismissMsgBatLow();
                    listF.put(R.string.BTN_POS_DISMISS, dismiss);
                    // The returned dialog is kept in the static field, which lets maskMsgBatLow
                    // and later passes reach it.
                    msgBatLow = mi.showMessage(null, mi.getFormatString(mi.getStringFromId(R.string.msg_bat_low), lvlBattery), buttons, listF, false, false);
                }
                Editor editor = savedBatLow.edit();
                editor.putLong(context.getString(R.string.SHARED_BAT_LOW), GestionDate.getTimeToday());
                editor.commit();


            }
            // The sent flag blocks repeat messages during one discharge. Example: at 4 percent,
            // with the account option on and at least one helping contact, the message is prepared
            // once.
            if (!isSendBatLow && lvlBattery <= LVL_BATTERY_VERY_LOW)
            {
                if (mi.getAccountCurrent().getParams().getParamsPerso().isSendBatteryLow())
                {
                    List<StructContact> listContacts = mi.getAccountCurrent().getListContactsHelpings();
                    if (listContacts.size() > 0)
                    {
                        StructMessage message = new StructMessage(mi.getAccountCurrent().getMailNorm(), mi.getContextInterface());
                        message.setSubject(mi.getStringFromId(R.string.txt_msg_subject_bat_low));
                        message.setText(mi.getFormatString(mi.getStringFromId(R.string.txt_msg_bat_low), mi.getAccountCurrent().getDisplayName(), lvlBattery));
                        // The flag is saved only when preparation succeeds, so a failed attempt is
                        // tried again on the next battery reading.
                        if (mi.getFacilotab().prepareForSendMessage(message, listContacts, mi))
                        {
                            Editor editor = savedBatLow.edit();
                            editor.putBoolean(context.getString(R.string.SHARED_SEND_BAT_LOW), true);
                            editor.commit();
                        }
                    }
                }
            }

        } else
        {
            // The sent flag is reset only above 75 percent. A recharge to 50 percent followed by a
            // drop back to 5 percent therefore does not send a second message.
            if (lvlBattery > 75)
            {
                Editor sendEditor = mi.getContextInterface().getSharedPreferences(mi.getStringFromId(R.string.SHARED_BAT_LOW), Context.MODE_PRIVATE).edit();
                sendEditor.putBoolean(context.getString(R.string.SHARED_SEND_BAT_LOW), false);
                sendEditor.commit();
            }
            maskMsgBatLow();
        }
    }

    /**
     * result holds {action, computed value, target view}; the work is posted so that views are
     * touched only on the main thread.
     */
    protected void onProgressUpdate(final Object... result)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (result[0] instanceof TActionView)
                    {
                        TActionView action = (TActionView) result[0];
                        switch (action)
                        {
                            case updateDate:
                            case updateHour:
                                updateTextLabel(result[1], result[2]);
                                break;
                            case updateLvlBattery:
                                updateLvlBattery(result[1], result[2]);
                                // Reads the raw percentage again, because the thresholds in
                                // checkNeedMsgBatLow are percentages and not the 0 to 5 level.
                                checkNeedMsgBatLow(getPercentBattery());
                                break;
                            case updateConnectBattery:
                                updateBatteryPlugged(result[1], result[2]);
                                break;
                            case updateConnexion:
                                updateConnexion(result[1], result[2]);
                                break;
                        }
                    }
                } catch (Exception e) {
                    GestionLog.logError("onProgressUpdate : " + e.getMessage());
                }


            }
        });
    }

    /**
     * res[0] is the formatted string and res[1] the target TextView; a null string or any other
     * view type leaves the view unchanged.
     */
    private void updateTextLabel(Object... res)
    {
        Object date = res[0];
        TextView textView = null;
        if (date != null && res[1] != null && res[1] instanceof TextView)
        {
            textView = (TextView) res[1];
            textView.setText((String) date);
        }
    }

    /**
     * Maps the level from getLvlBattery to an icon: levels 0 to 5 each have a drawable in both
     * modes, and any other value hides the view.
     */
    private void updateLvlBattery(Object... res)
    {
        int lvl = 0;
        ImageView imageView = null;
        if (res[0] != null && res[1] != null && res[1] instanceof ImageView)
        {
            imageView = (ImageView) res[1];
            lvl = (Integer) res[0];

            int resID;
            imageView.setContentDescription(mi.getFormatString(context.getString(R.string.txt_info_battery), getPercentBattery()));
            // The level is saved before the icon switch, so updateBatteryPlugged can pick its
            // charging icon from it.
            SharedInfosPrefs.setDataLong(KEY_LVL_BATTERY, lvl, context);
            switch (lvl)
            {
                case 0:
                    resID = mode == ActionsThread.TMode.mode_normal ? R.attr.icon_battery_0 : R.attr.icon_battery_0_waking;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(resID, context));
                    break;
                case 1:

                    resID = mode == ActionsThread.TMode.mode_normal ? R.attr.icon_battery_1 : R.attr.icon_battery_1_waking;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(resID, context));
                    break;
                case 2:
                    resID = mode == ActionsThread.TMode.mode_normal ? R.attr.icon_battery_2 : R.attr.icon_battery_2_waking;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(resID, context));
                    break;
                case 3:
                    resID = mode == ActionsThread.TMode.mode_normal ? R.attr.icon_battery_3 : R.attr.icon_battery_3_waking;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(resID, context));
                    break;
                case 4:
                    resID = mode == ActionsThread.TMode.mode_normal ? R.attr.icon_battery_4 : R.attr.icon_battery_4_waking;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(resID, context));
                    break;
                case 5:
                    resID = mode == ActionsThread.TMode.mode_normal ? R.attr.icon_battery_5 : R.attr.icon_battery_5_waking;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(resID, context));
                    break;
                default:
                    imageView.setVisibility(View.INVISIBLE);
                    break;
            }

        }
    }

    /**
     * Swaps the connection icon and its spoken description, then notifies the OnInfoActions
     * listener on the main thread.
     */
    private void updateConnexion(Object... res)
    {
        boolean isConnected = false;
        ImageView imageView = null;
        if (res[0] != null && res[1] != null && res[1] instanceof ImageView)
        {
            imageView = (ImageView) res[1];
            isConnected = (boolean) res[0];

            int resID;

            if (isConnected)
            {
                if (mode == TMode.mode_veille)
                    resID = R.attr.icon_connexion_3x2;
                else
                    resID = R.attr.icon_connexion_3;

                imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(resID, context));
                imageView.setContentDescription(context.getString(R.string.txt_connected));
            } else
            {
                if (mode == TMode.mode_veille)
                    resID = R.attr.icon_connexion_offx2;
                else
                    resID = R.attr.icon_connexion_off;
                imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(resID, context));
                imageView.setContentDescription(context.getString(R.string.txt_not_connected));
            }
            // The view's tag holds the attr id that was chosen, so code holding the view can tell
            // which icon it shows.
            imageView.setTag(resID);
            if (onInfoActions != null) onInfoActions.OnConnected(isConnected);
        }

    }

    /**
     * While plugged in, this hides any warning dialog and shows a charging icon; unplugged, it
     * hides the icon.
     */
    private void updateBatteryPlugged(Object... res)
    {
        boolean batteryPlugged = false;
        ImageView imageView = null;
        if (res[0] != null && res[1] != null && res[1] instanceof ImageView)
        {
            imageView = (ImageView) res[1];
            batteryPlugged = (boolean) res[0];
            if (batteryPlugged)
            {
                long lvlBatt = SharedInfosPrefs.getDataLong(KEY_LVL_BATTERY, context, 4);
                maskMsgBatLow();
                imageView.setVisibility(View.VISIBLE);
                // The last saved level chooses the icon: above 2 gives icon_plugged, and 2 or
                // below gives icon_plugged_light. With nothing saved, the default of 4 gives
                // icon_plugged.
                imageView.setImageDrawable(ManagerInterface.getDrawableFromAttrId(lvlBatt > 2 ? R.attr.icon_plugged : R.attr.icon_plugged_light, context));
                imageView.setContentDescription(mi.getFormatString(context.getString(R.string.txt_info_battery_plugged), getPercentBattery()));
            } else
            {
                imageView.setVisibility(View.INVISIBLE);

            }
        }
    }

    private String getDate()
    {
        SimpleDateFormat sdf = new SimpleDateFormat(mi.getStringFromId(R.string.format_date_show), mi.getFacilotab().getLanguageManager().getValidLocaleTablet());
        String retour = sdf.format(new Date());
        // Only the first character is uppercased, so a leading weekday or month name from the
        // locale gets a capital letter.
        return retour.substring(0, 1).toUpperCase() + retour.substring(1);
    }

    private String getHour()
    {
        // From API 24 the first locale of the configuration's list is used; older versions read
        // the single locale field. The result is lowercased, which affects any letters such as an
        // AM/PM marker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return new SimpleDateFormat((context.getString(R.string.format_time_show_default)), context.getResources().getConfiguration().getLocales().get(0)).format(new Date()).toLowerCase();
        else
            return new SimpleDateFormat((context.getString(R.string.format_time_show_default)), context.getResources().getConfiguration().locale).format(new Date()).toLowerCase();

    }

    /**
     * Reports the network status and may try to recover it. Any exception yields false, which
     * shows the offline icon.
     */
    private boolean isConnected()
    {
        boolean retour = false;
        try
        {
            retour = GestionConnectivity.isConnected(this.context);

            if (retour && isWifiConnected())
            {
                // When the active link is Wi-Fi, the status is checked again through the overload
                // that takes true and the screen-on state, and its answer replaces the first.
                retour = GestionConnectivity.isConnected(this.context, true, ManagerSystem.isscreenOn(context));

            } else if (!retour && GestionConnectivity.isWifiEnabled(this.context))
            {

                // When offline with Wi-Fi enabled, the status becomes the result of trying to join
                // a known network that is in range.
                retour = tryToConnectWifiExist();
            }
        } catch (Exception e) {
            GestionLog.logError("ActionThread.isConnected : " + e.getMessage());
        }
        return retour;
    }

    /**
     * Checks the saved networks in their list order against the visible ones and joins the first
     * match by its network id. It returns false when there are no saved networks, no match, or an
     * error.
     */
    private boolean tryToConnectWifiExist()
    {
        boolean retour = false;
        try
        {
            List<StructWifiInfos> listWCfg = GestionConnectivity.getConfigureNetwork(this.context);
            if (listWCfg.size() > 0)
            {
                List<StructWifiInfos> listWCurrent = GestionConnectivity.getListWifi(this.context, GestionConnectivity.TTriWifi.ttwNull);
                StructWifiInfos wifiC = null;

                for (StructWifiInfos selectedWCfg : listWCfg)
                {
                    for (StructWifiInfos selectedWCurrent : listWCurrent)
                    {
                        // configured networks hold the SSID between quotes
                        if (selectedWCfg.getSsid().equals("\"" + selectedWCurrent.getSsid() + "\""))
                            wifiC = selectedWCfg;
                        if (wifiC != null) break;
                    }
                    if (wifiC != null) break;
                }
                if (wifiC != null)
                    retour = GestionConnectivity.connectWifiExist(this.context, wifiC.getNetworkId());
            }
        } catch (Exception e) {
            GestionLog.logError("ActionThread.tryToConnectWifiExist : " + e.getMessage());
        }
        return retour;
    }

    private boolean isWifiConnected()
    {
        boolean retour = false;
        try
        {
            // getNetworkInfo returns null on devices without Wi-Fi; the NullPointerException that
            // follows is caught and gives false.
            retour = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        } catch (Exception e) {
            GestionLog.logError("isWifiConnected : " + e.getMessage());
        }
        return retour;
    }

    /**
     * Passing a null receiver to registerReceiver returns the last sticky ACTION_BATTERY_CHANGED
     * intent without registering anything. Example: level 150 with scale 200 gives 75. A missing
     * intent or a zero scale throws, and the result is 0. Android TV reports 100.
     */
    private int getPercentBattery()
    {
        int retour = 0;
        try
        {
            if (!ManagerPackageInfo.isAndroidTV(context))
            {
                IntentFilter mIFilter = new IntentFilter();
                mIFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                Intent mIntent;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    mIntent =  context.registerReceiver(null, mIFilter, Context.RECEIVER_EXPORTED);
                else
                    mIntent =  context.registerReceiver(null, mIFilter);

                int level = mIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = mIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                retour = (level * 100) / scale;
            } else
                retour = 100;
        } catch (Exception e) {
            GestionLog.logError("getPercentBattery : " + e.getMessage());
        }

        return retour;
    }

    /**
     * Turns a percentage into a 0 to 5 level with percent / 20, then raises 11 to 19 percent to 1.
     * Example: 15 gives 0, then 15 / 10 = 1 with remainder 5, so 1; 10 has remainder 0 and stays
     * 0. Level 5 needs 100, since 99 / 20 = 4.
     */
    private int getLvlBattery()
    {
        int retour = 0;
        try
        {
            int percent = getPercentBattery();
            retour = percent / 20;
            if (percent / 10 > 0 && retour == 0) // si >= 10 et retour =0 alors la batterie est entre 10 et 19
            {
                int remainder = percent % 10;
                if (remainder != 0)
                    retour = 1;
            }
        } catch (Exception e) {
            GestionLog.logError("getLvlBattery : " + e.getMessage());
        }

        return retour;
    }

    private boolean getConnectedBattery()
    {
        return getConnectedBattery(this.context);
    }


    /**
     * Static, so it can be called without an instance. EXTRA_PLUGGED is a bitmask, and any of the
     * USB, AC or wireless bits counts as plugged. Android TV always counts as plugged, so
     * checkNeedMsgBatLow never shows the warning there.
     */
    public static boolean getConnectedBattery(Context context)
    {
        boolean retour = false;
        try
        {
            if (!ManagerPackageInfo.isAndroidTV(context))
            {
                IntentFilter mIFilter = new IntentFilter();
                mIFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

                Intent mIntent;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    mIntent =  context.registerReceiver(null, mIFilter, Context.RECEIVER_EXPORTED);
                else
                    mIntent =  context.registerReceiver(null, mIFilter);

                int chargePlug = mIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if ((chargePlug & BatteryManager.BATTERY_PLUGGED_USB) > 0 || (chargePlug & BatteryManager.BATTERY_PLUGGED_AC) > 0 ||
                        (chargePlug & BatteryManager.BATTERY_PLUGGED_WIRELESS) > 0)
                    retour = true;
            } else
                retour = true;
        } catch (Exception e) {
            GestionLog.logError("getConnectedBattery : " + e.getMessage());
        }
        return retour;
    }

    /**
     * Display modes that choose between the two drawable sets in updateLvlBattery and
     * updateConnexion.
     */
    public enum TMode {mode_veille, mode_normal}

    /**
     * Each value names both the computation done in the loop and the view update chosen in
     * onProgressUpdate.
     */
    public enum TActionView {updateDate, updateHour, updateLvlBattery, updateConnectBattery, updateConnexion}

    /**
     * Callback fired from updateConnexion on the main thread after each connection check, whatever
     * the result.
     */
    public interface OnInfoActions
    {
        void OnConnected(boolean isConnected);
    }

}
