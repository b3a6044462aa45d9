/*
 * Keeps two daily alarms, a wake-up one and a slideshow one, in step with the file "alarm.serial".
 * On each start command it begins watching that file, reads it and schedules both alarms with
 * AlarmManager. Any later modify or create event on the file repeats the read and the scheduling.
 * charger parses the times and falls back to resetting and rewriting through sauver. Both methods
 * pause the watcher around their own file access, so the observer must exist before either is
 * called.
 */
package com.bratator.lanceurFacilotabS;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.alarm.Alarm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class AccueilService extends Service {

    /**
     * Returned by onBind, so a client binding in the same process can call getService and use this
     * instance directly.
     */
    private final IBinder mBinder = new MyBinder();
    /**
     * Filled from the first time pair in the file and scheduled under the wake-up alarm id.
     */
    private Alarm alarmReveil = new Alarm();
    /**
     * Holds the second time pair moved one minute earlier, and is scheduled under the slideshow
     * alarm id.
     */
    private Alarm alarmDiapo = new Alarm();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    public class MyBinder extends Binder
    {
        AccueilService getService()
        {
            return AccueilService.this;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    private FileObserver fo;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // A new observer is created on each start command, and it must be assigned before charger
        // runs, because charger and sauver call stopWatching and startWatching on it.
        fo = new FileObserver(ManageDisk.getFile(getBaseContext(), "alarm.serial", null, ManageDisk.TFolder.tfAlarm))
        {
            @Override
            public void onEvent(int event, String string)
            {
                Log.d("REVEIL FILE OBS","onEvent: " + Integer.toString(event) + " - string: " + string);
                // Uses a bitmask test, so an event that carries extra flag bits still counts; the
                // file is then re-read and both alarms rescheduled.
                if ((event & FileObserver.MODIFY) == FileObserver.MODIFY || (event & FileObserver.CREATE) == FileObserver.CREATE)
                {
                    Log.d("REVEIL FILE OBS", "modification du fichier");
                    charger();
                    planifierAlarms();
                }

            }
        };
        fo.startWatching();

        charger();
        planifierAlarms();

        // The system restarts the service after killing it, possibly with a null intent, which
        // this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    //lit l'heure de l'alarme depuis le fichier stocké
    private void charger()
    {
        // Watching is paused while the file is read and possibly rewritten by sauver, so these
        // accesses do not fire onEvent and loop back here.
        fo.stopWatching();
        BufferedReader br = null;
        String line = "";
        File f = ManageDisk.getFile(getBaseContext(), "alarm.serial", null, ManageDisk.TFolder.tfAlarm);
        // A missing file resets both alarms through the no-argument setHeure and writes them back,
        // which creates the file.
        if (!f.exists())
        {
            alarmReveil.setHeure();
            alarmDiapo.setHeure();
            sauver();
        }
        else
        {
            try
            {
                br = new BufferedReader(new FileReader(f));
                line = br.readLine();
                br.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // If reading threw, line is still the empty string, which splits to one empty entry
            // and lands in the catch below; an empty file gives null and only the reset.
            Log.d("reveil", "lu: " + line);

            int hour = 0, minute = 0;

            // Both alarms are reset first, so an entry absent from the file leaves that alarm at
            // its default.
            alarmReveil.setHeure();
            alarmDiapo.setHeure();

            if (line != null)
            {
                // The expected layout is hour-minute pairs joined by semicolons, wake-up first and
                // slideshow second; entries past the second are parsed but not used.
                String[] times = line.split(";");
                for (int i = 0; i < times.length; i++)
                {
                    try
                    {
                        String[] actualTime = times[i].split("-");
                        Log.d("reveil", "times[" + i + "]= " + times[i]);
                        hour = Integer.parseInt(actualTime[0]);
                        minute = Integer.parseInt(actualTime[1]);
                        Log.d("reveil", "hour = " + hour);
                        Log.d("reveil", "minute = " + minute);
                        switch (i)
                        {
                            case 0: //alarme reveil
                                alarmReveil.setHeure(hour, minute);
                                break;
                            case 1: //alarme demarrage diaporama
                                // The slideshow fires one minute before the stored time, wrapping
                                // across the hour and midnight: 7-30 becomes 7:29, 7-0 becomes
                                // 6:59 and 0-0 becomes 23:59.
                                minute--;
                                if (minute < 0)
                                {
                                    hour--;
                                    if (hour < 0)
                                        hour = 23;
                                }
                                if (minute < 0)
                                    minute = 59;
                                alarmDiapo.setHeure(hour, minute);
                                break;
                        }
                    }
                    catch (Exception ex)
                    {
                        // A pair without a dash or with a non-number resets both alarms and
                        // rewrites the file, and the loop still goes on with the next entry.
                        Log.d("reveil", "charger exeption : " + ex.getMessage());
                        alarmReveil.setHeure();
                        alarmDiapo.setHeure();
                        sauver();
                    }
                }
            }
        }
        fo.startWatching();
    }

    private void setAlarm(String label, Alarm alarm, int day, int id)
    {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, AccueilAlarmReceiver.class);
        // Using the id as both category and request code keeps the two alarms' PendingIntents
        // distinct, so cancelling or setting one leaves the other in place.
        intent.addCategory(Integer.toString(id));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_IMMUTABLE);

        // If there is already an alarm, kill it.
        alarmMgr.cancel(pendingIntent);

        final Calendar calendar = Calendar.getInstance();

        // The seconds and milliseconds stay those of the current moment, so the comparison below
        // includes them.
        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHeure());
        calendar.set(Calendar.MINUTE, alarm.getMinute());

        // If the time has already passed today, schedule it for tomorrow.
        if (calendar.compareTo(Calendar.getInstance()) == -1)
        {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        final Calendar now = Calendar.getInstance();
        // Seconds are cleared only after the comparison, so a target equal to the current minute
        // is normally already behind the second getInstance and moves to tomorrow.
        calendar.set(Calendar.SECOND, 0);
        now.set(Calendar.SECOND, 0);

        final long nowMillis = now.getTimeInMillis();
        final long calendarMillis = calendar.getTimeInMillis();
        long delta = calendarMillis - nowMillis;
        // now plus delta equals calendarMillis, so the trigger is the target minute at second
        // zero, plus the milliseconds the calendar was created with.
        final long finalAlarmTime = now.getTimeInMillis() + delta;

        // RTC_WAKEUP wakes the device at that wall-clock time; this is a single trigger, replaced
        // by the next call with the same id.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, finalAlarmTime, pendingIntent);
    }

    private void planifierAlarms()
    {
        // The slideshow alarm is set first, and each call cancels its own earlier alarm before
        // setting the new one.
        setAlarm("Demarrage Diaporama", alarmDiapo, Accueil.NOTIFICATION_ID_DIAPO, Accueil.ALARM_ID_DIAPO);
        setAlarm("Alarme Facilotab", alarmReveil, Accueil.NOTIFICATION_ID_REVEIL, Accueil.ALARM_ID_REVEIL);
    }

    //enregistre l'heure de l'alarme dans un fichier
    private void sauver()
    {
        fo.stopWatching();
        BufferedWriter output = null;
        File f = ManageDisk.getFile(getBaseContext(), "alarm.serial", null, ManageDisk.TFolder.tfAlarm);
        // A createNewFile failure is only logged, and the FileWriter below still tries to open the
        // file, truncating it.
        if (!f.exists())
        {
            try
            {
                f.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            output = new BufferedWriter(new FileWriter(f, false));
            int hour = alarmReveil.getHeure();
            int min = alarmReveil.getMinute();
            // Both fields are written with the wake-up time and no zero padding, e.g. 7:05 gives
            // 7-5;7-5, which the next read turns into a slideshow time of 7:04.
            String buf = Integer.toString(hour) + "-" + Integer.toString(min) + ";" + Integer.toString(hour) + "-" + Integer.toString(min);
            output.write(buf);
            Log.d("reveil", "buf = " + buf);
            output.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Watching resumes only after the writer is closed, so this write is not observed.
        fo.startWatching();
    }
}
