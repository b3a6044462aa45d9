/*
 * Schedules and cancels one-shot wake-up broadcasts to a given receiver class through the system
 * AlarmManager. Each alarm is keyed by its integer id, which is used both as the PendingIntent
 * request code and as an intent category, so setAlarm and deactiveAlarm build matching
 * PendingIntents for the same id. setAlarm first cancels any earlier alarm with that id, then
 * fires at the next occurrence of the Alarm's hour and minute.
 */
package com.bratator.utils.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class GestionAlarm
{

    //Constantes
    public final static int ID_ALARM_DIAPO = 20170905;
    //Attributes
    private Class<?> receiverClass;
    private Context ctx;

    public GestionAlarm(Class<?> receiverClass, Context ctx)
    {
        this.receiverClass = receiverClass;
        this.ctx = ctx;
    }

    public void setAlarm(Alarm alarm, int idAlarm)
    {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, receiverClass);
        intent.addCategory(Integer.toString(idAlarm));
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, idAlarm, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pIntent);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHeure());
        calendar.set(Calendar.MINUTE, alarm.getMinute());
        // A time already past today moves to tomorrow: at 09:30, an alarm for 08:00 fires at 08:00
        // the next day, while one for 10:15 fires today.
        if (calendar.compareTo(Calendar.getInstance()) == -1)
        {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        Calendar cal = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        cal.set(Calendar.SECOND, 0);
        long diffMilli;
        diffMilli = calendar.getTimeInMillis() - cal.getTimeInMillis();
        // cal's millis plus the difference equals calendar's millis, so the trigger is the
        // computed time with its seconds set to zero.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + diffMilli, pIntent);
    }

    public void deactiveAlarm(int idAlarm)
    {
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ctx, receiverClass);
        intent.addCategory(Integer.toString(idAlarm));
        PendingIntent pIntent = PendingIntent.getBroadcast(ctx, idAlarm, intent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pIntent);
    }

}
