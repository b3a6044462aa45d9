/*
 * Keeps a periodic wake cycle going while the screen is off. Turning the screen off schedules the
 * core alarm one hour ahead, turning it on cancels it, and when the alarm fires AlarmReceiver
 * calls activeWakeup. That method takes a wake lock that turns the screen on, then one second
 * later on the main thread hands the lock to activeScreenOff, which asks for the screen to go dark
 * again.
 */
package com.bratator.FacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerSystem;
import com.bratator.utils.alarm.Alarm;
import com.bratator.utils.alarm.GestionAlarm;

public class BroadcastReceverForCore extends BroadcastReceiver {

    /**
     * One hour in milliseconds, the delay between the screen turning off and the scheduled wake.
     */
    private static final long TIME_WAKE = GestionDate.NB_MILLISECONDE_PER_HOUR;


    @Override
    public void onReceive(Context context, Intent intentExterne) {
        try{

            String action = intentExterne.getAction();

            // A null action is ignored, so only screen on and off broadcasts change the alarm.
            if (action != null) {
                if (action.equals(Intent.ACTION_SCREEN_ON)){
                    deactiveAlarm(context);

                } else if (action.equals(Intent.ACTION_SCREEN_OFF)){
                    activeAlarm(context);
                }
            }

        }catch(Exception e){
            GestionLog.logError("error onReceive BroadcastReceverForCore : " + e.getCause());
        }
    }

    private static void deactiveAlarm(Context context){
        try{
            GestionLog.log("deactiveAlarm");
            GestionAlarm ga = new GestionAlarm(AlarmReceiver.class, context);
            ga.deactiveAlarm(AlarmReceiver.ID_ALARM_CORE);
        } catch (Exception e){
            GestionLog.logError("error BroadcastReceverForCore.deactiveAlarm : " + e.getCause());
        }
    }

    private static void activeAlarm(Context context){
        try{
            GestionLog.log("activeAlarm");
            GestionAlarm ga = new GestionAlarm(AlarmReceiver.class, context);
            Alarm alarm = new Alarm();

            long timeScreenOff = GestionDate.getTimeToday();

            long timeWake = timeScreenOff + TIME_WAKE;

            // Only the hour and minute are passed to the alarm and the seconds are dropped; e.g.
            // screen off at 14:25:40 gives a wake time of 15:25:40 and an alarm at 15:25.
            alarm.setHeure((int)GestionDate.getHour(timeWake), (int)GestionDate.getMinute(timeWake));
            ga.setAlarm(alarm, AlarmReceiver.ID_ALARM_CORE);
        } catch (Exception e){
            GestionLog.logError("error BroadcastReceverForCore.activeAlarm : " + e.getCause());
        }
    }

    public static void activeWakeup(Context cont){
        try{
            GestionLog.log("activeWakeup");

            PowerManager powerManager = (PowerManager)cont.getSystemService(Context.POWER_SERVICE);

            // FULL_WAKE_LOCK keeps the screen bright, ACQUIRE_CAUSES_WAKEUP turns it on when
            // acquired, and ON_AFTER_RELEASE keeps it on for a short while after release.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "BroadcastReceverForCore");
            // Acquired without a timeout; the same lock object goes to activeScreenOff, which
            // passes it to ManagerInterface.deactiveWakeLock.
            wakeLock.acquire();

            Handler handler = new Handler(Looper.getMainLooper());

            // Posts to the main looper with a 1000 ms delay, so the screen stays on about one
            // second before the screen-off step runs.
            handler.postDelayed(new BroadcastReceverForCore.RLaunchScreenOff(cont, wakeLock), 1000);

        } catch (Exception e){
            GestionLog.logError("error BroadcastReceverForCore.activeWakeup : " + e.getCause());
        }
    }

    private static void activeScreenOff(Context cont, PowerManager.WakeLock wakeLock){
        try{
            GestionLog.log("activeScreenOff");
            ManagerInterface.deactiveWakeLock(wakeLock);

            // With system settings access, screen-off is requested by a broadcast to the market
            // package; otherwise the screen timeout is set to 70 through ManagerSystem.
            if (StructFacilotab.isSettingsSystemAccess(cont)) {
                Intent intent = new Intent();
                intent.setAction(cont.getString(R.string.CMD_TURN_OFF_SCREEN));
                intent.setPackage("com.bratator.FacilotabS.market");
                cont.sendBroadcast(intent);

            }else{
                ManagerSystem.setTimeOut(70, cont);
            }

        } catch (Exception e){
            GestionLog.logError("error BroadcastReceverForCore.activeScreenOff : " + e.getCause());
        }
    }

    /**
     * Carries the context and wake lock into the delayed main-thread call, since activeWakeup
     * returns before it runs.
     */
    private static class RLaunchScreenOff implements Runnable{

        private Context ctx;
        private PowerManager.WakeLock wakeLock;

        public RLaunchScreenOff(Context ctx, PowerManager.WakeLock wakeLock){
            this.ctx = ctx;
            this.wakeLock = wakeLock;
        }

        @Override
        public void run() {
            activeScreenOff(ctx, wakeLock);
        }
    }
}
