/*
 * Home-screen activity that starts a target app's splash class once the device is unlocked and not
 * shutting down, coordinating through a start-level text file and two boolean preferences.
 * onResume either calls fctResume directly or posts the launcher runnable, which retries every 2
 * seconds. fctResume then runs launchFacilotab on one background thread at a time. launchFacilotab
 * polls readFacilotabBootLevel, waits while the level is 1 or more, and forces the file when the
 * level stays unchanged too long. onCreate and onDestroy reset the shared_bool flag, and onCreate
 * reads the clean_shutdown flag that AccueilBroadCastService sets.
 */
package com.bratator.lanceurFacilotabS;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Accueil extends BaseSplitActivity {
    //region Variables

    protected static final String NAME_FILE_STARTLEVEL = "StartLevel.txt";
    /**
     * Written to the action file by startFacilotabHome only when that file does not yet exist.
     */
    public static final String ACTION_HOME = "3";

    private Handler handler;

    protected static final int INTERVAL_ID = 14092015;

    protected static final int ALARM_ID_REVEIL = 15471409;
    protected static final int ALARM_ID_DIAPO = 15471410;

    protected static final int NOTIFICATION_ID_DIAPO = 20112015;

    protected static final int NOTIFICATION_ID_REVEIL = 15092015;

    private static final String FILE_ACTION = "action.txt";
    private static final String FOLDER_INFOS = "facilotab/";

    protected static final String ALARM_FILE = "alarm.serial";

    /**
     * Relative default that onCreate replaces through ManageDisk; instances built with new in the
     * receivers never run onCreate and keep this value.
     */
    protected String PUBLIC_PATH = "sdcard/DCIM/";

    private Context myContext = this;

    private SharedPreferences prefs;
    private boolean isAlreadyStarted = false;
    private boolean isResume = false;
    private boolean validWait = false;
    private boolean settingsLaunched = false;

    /**
     * Static so AccueilBroadcastStartFacilotab can set it; checkServiceSettingsLaunched does
     * nothing until it is true.
     */
    public static boolean bootcompleted = false;

    private boolean isFirstStart = true;
    protected static final String SERVICE_FACILOTAB_SETTINGS="com.bratator.facilotabsettings.serviceSettings";

    protected static final String COM_CDIP_FACILOTAB = "com.bratator.FacilotabS.market";
    //endregion

    //region AppendLog

    public static void appendLog(String text) {
        // Writes the message to logcat and appends it to log.txt, creating the file first when it
        // is absent. The time prefix is not zero-padded, so 9:05:03 is written as 9:5:3. IO
        // failures are only printed.
        File logFile = new File("sdcard/log.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Log.i("launchFacilotab", text);

            // BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            Time now = new Time();
            now.setToNow();
            buf.append(now.hour + ":" + now.minute + ":" + now.second + " - " + text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region IsPackageInstalled
    public boolean IsPackageInstalled(Context context, String packagename) {
        // Any exception from getPackageInfo, not only NameNotFoundException, counts as not
        // installed and is logged.
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (Exception e) {
            appendLog("*** launchFacilotab => not IsPackageInstalled");
            result = false;
        }
        return result;
    }
    //endregion

    //region getVersionCodePackage

    public static int getVersionCodePackage(String packageName, Context context) {
        // Stays -1 when the package is not found.
        int result = -1;
        try {
            result = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    //endregion

    //region LaunchFacilotab

    public void launchFacilotab(Context context) {
        launchFacilotab(context, null);
    }

    public void launchFacilotab(Context context, String currentScreen) {
        // previousLevel starts at -2 so that the first level read resets cptr. gelMax caps how
        // many unchanged 500 ms polls are tolerated before forcing.
        int previousLevel = -2;
        int cptr = 0;
        int gelMax = 10;
        boolean isLaunched = false;
        boolean isforce = false;

        // Blocks the calling thread until the splash class launches or the loop gives up, which is
        // why startFacilotabHome runs it on its own thread.
        while (!isLaunched) {
            int execu = readFacilotabBootLevel();
            // A level of 1 or more, including the 465 returned for an unparsable file, means
            // waiting. A level of -1 (no file) or 0 goes straight to launching, and once isforce
            // is set the level is ignored.
            if (execu >= 1 && !isforce) {
                // Wait for the start level to stay unchanged long enough before forcing it
                SystemClock.sleep(500);
                cptr++;
                // Example with reads of 3,3,3…: the first read bumps cptr to 1, then resets it to
                // 0 because previousLevel was -2. Each further read of 3 adds one, so the 11th
                // repeat makes cptr 11 > 10 and forces, about 6 s after the first read. Any change
                // of value restarts the count.
                if (previousLevel != execu) {
                    cptr = 0;
                    previousLevel = execu;
                }
                if (cptr > gelMax) {
                    cptr = 0;
                    // Forcing kills the target package's task and overwrites the file with this
                    // object's hash code. isforce is set only if the write succeeds; otherwise
                    // waiting resumes with cptr at 0.
                    String fullPath = this.PUBLIC_PATH + NAME_FILE_STARTLEVEL;
                    killApplication(context, COM_CDIP_FACILOTAB);
                    File levelFile = new File(fullPath);
                    if (levelFile.exists()) {
                        try {
                            BufferedWriter bw = new BufferedWriter(new FileWriter(levelFile));
                            bw.write(String.valueOf(this.hashCode()));
                            bw.close();
                            isforce = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            appendLog("launchFacilotab : / ! \\ ECHEC Foracage / ! \\ du fichier START LEVEL par " + this.hashCode() + " - ! -");
                            Log.e("launchFacilotab", "/ ! \\ ECHEC Foracage / ! \\ du fichier START LEVEL par " + this.hashCode() + " - ! -");
                        }
                    }
                }
            } else {
                try {
                    // After the splash class launches, shared_bool is set to true, which the Wait
                    // runnable checks; commit writes it synchronously.
                    ManagerPackageInfo.launchClass("com.bratator.FacilotabS.SplashScreen", context);
                    SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.shared_bool), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor=pref.edit();
                    editor.putBoolean(context.getString(R.string.shared_bool), true);
                    editor.commit();

                    isLaunched = true;
                }
                catch (Exception e) {
                    GestionLog.logError("launchFacilotab : " + e.getMessage());
                    // After forcing, or while the target package is missing, the launch is retried
                    // every 2 seconds. If the package is installed and nothing was forced, the
                    // loop gives up.
                    if (isforce || !IsPackageInstalled(context, COM_CDIP_FACILOTAB)) {
                        appendLog("launchFacilotab :- ! ---- Facilotab catch -> SystemClock.sleep : 2 sec ---- ! -");
                        SystemClock.sleep(2000);
                    } else {
                        appendLog("launchFacilotab :/ ! \\ ---- le lanceur abandonne -> on a epuiser toutes les solutions ---- / ! \\");
                        break;
                    }
                }
            }
        }
    }

    //endregion

    //region KillApplication

    /**
     * kill the process for a given context and the name of the app
     *
     * @param appActivity    the app context
     * @param processName    the package name of the app to kill
     * @return true if a process is killed
     */
    public static boolean killApplication(Context appActivity, String processName) {
        boolean result = false;
        final ActivityManager activityManager = (ActivityManager) appActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first task whose base activity matches the package, compared ignoring case, is
        // handled. killProcess gets that task's id, and a 50 ms pause follows before returning
        // true. Returns false when no task matches.
        final List<ActivityManager.RunningTaskInfo> procList = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo procInfo : procList) {
            if (procInfo.baseActivity.getPackageName().equalsIgnoreCase(processName)) {
                android.os.Process.killProcess(procInfo.id);
                SystemClock.sleep(50);
                result = true;
                break;
            }
        }
        return result;
    }

    //endregion

    //region IsValidForStarting

    public boolean IsValidForStarting() {
        boolean result = false;
        // Only level 0 counts; a missing file (-1) or any waiting level returns false.
        if (readFacilotabBootLevel() == 0) {
            result = true;
        }
        return result;
    }

    //endregion

    //region readFacilotabBootLevel

    public int readFacilotabBootLevel() {
        // Returns -1 when the file is missing, and the first line as an int when it parses.
        // Otherwise 465 is kept: for example an empty file gives a null line, parseInt throws
        // NumberFormatException and 465 is returned.
        int result = 465;
        String fullPath = this.PUBLIC_PATH + NAME_FILE_STARTLEVEL;
        File levelFile = new File(fullPath);
        if (levelFile.exists()) {
            BufferedReader br = null;
            String line = null;
            try {
                br = new BufferedReader(new FileReader(fullPath));
                line = br.readLine();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                result = Integer.parseInt(line);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            result = -1;
        }
        return result;
    }

    //endregion

    //region ShowToast

    public void ShowToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

    }

    //endregion

    //region OnCreate

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // PUBLIC_PATH must be resolved before the start-level file below is located, since both
        // use it.
        this.PUBLIC_PATH = ManageDisk.getPathFile(getBaseContext(), null, null, ManageDisk.TFolder.tfDefault);

        setInfoBtnHome(false, this);

        // clean_shutdown is set only by AccueilBroadCastService. Without it, shared_bool is
        // cleared and any leftover start-level file is deleted, so launchFacilotab does not wait
        // on a stale level. When it is set, it is consumed by resetting it to false.
        if(!getSharedPreferences(getString(R.string.clean_shutdown), Context.MODE_PRIVATE).getBoolean(getString(R.string.clean_shutdown), false)) {
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.shared_bool), Context.MODE_PRIVATE).edit();
            editor.putBoolean(getString(R.string.shared_bool), false);
            editor.commit();
            File levelFile = new File(this.PUBLIC_PATH + NAME_FILE_STARTLEVEL);
            if (levelFile.exists()) {
                levelFile.delete();
            }
        }
        else {
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.clean_shutdown), Context.MODE_PRIVATE).edit();
            editor.putBoolean(getString(R.string.clean_shutdown), false);
            editor.commit();
        }
        prefs = getSharedPreferences(getString(R.string.shared_bool), Context.MODE_PRIVATE);

        setContentView(R.layout.activity_main_launcher);
        // Handler on the main looper that carries the launcher retries.
        handler = new Handler(android.os.Looper.getMainLooper());

    }

    //endregion

    //region OnStart

    @Override
    protected void onStart() {
        super.onStart();
    }

    //endregion

    //region onRestart

    @Override
    protected void onRestart() {
        setInfoBtnHome(false, this);
        super.onRestart();
    }

    //endregion
    //region onPause

    @Override
    protected void onPause() {
        super.onPause();
    }

    //endregion

    /**
     * The back button is ignored on the launcher
     */
    @Override
    public void onBackPressed() {
        return;
    }

    //region CheckApplicationLaunched

    protected Boolean checkApplicationLaunched(String searchedPackage) {

        // lanced holds whether the target package is installed. When it is, the process search is
        // skipped, the settings service is checked, a check broadcast is sent and false is
        // returned.
        boolean lanced = IsPackageInstalled(this, COM_CDIP_FACILOTAB);
        boolean resultat = false;

        if (!lanced) {
            ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

            Log.i("RunningTaskInfo", "Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
            Set<String> packages = new HashSet<String>();

            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();

            for (ActivityManager .RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfoList) {
                // Processes at foreground, visible or background importance contribute every
                // package in their pkgList. The set removes duplicates before the case-insensitive
                // match.
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                        runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE ||
                        runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {

                    packages.addAll(Arrays.asList(runningAppProcessInfo.pkgList));
                }
            }

            for (String aPkg : packages) {
                Log.i("RunningTaskInfo", "packages : " + aPkg);
                if (aPkg.equalsIgnoreCase(searchedPackage)) {
                    resultat = true;
                    break;
                }
            }
            if (!resultat) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // We get usage stats for the last 2 minutes
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 60 * 2, time);
                Log.i("RunningTaskInfo", "stats.size() : " + stats.size());
                if (stats != null) {
                    for (UsageStats usageStats : stats) {
                        if (usageStats.getPackageName().equalsIgnoreCase(searchedPackage) && usageStats.getLastTimeUsed() == usageStats.getLastTimeStamp()
                                ) {
                            Log.i("RunningTaskInfo", "usageStats.getPackageName() : " + usageStats.getPackageName());
                            Log.i("RunningTaskInfo", "usageStats.getLastTimeUsed() : " + usageStats.getLastTimeUsed());
                            Log.i("RunningTaskInfo", "usageStats.getLastTimeStamp() : " + usageStats.getLastTimeStamp());
                            resultat = true;
                        }
                    }
                }
            }
        }
        else
        {
            checkServiceSettingsLaunched();
            sendBroadcast(new Intent(getResources().getString(R.string.ACTION_CHECK_FACILOTAB_LAUNCHED)));
        }
        return resultat;
    }
    //endregion

    //region setDataFile

    public static boolean setDataFile(String fichier, String data) {

        boolean ret = false;

        BufferedWriter bw = null;
        try {
            File file = new File(fichier);
            // Missing parent folders are created, and the file is overwritten, not appended.
            // Returns true only when both the write and the close succeed.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            bw = new BufferedWriter(new FileWriter(fichier));
            bw.write(data);
            ret = true;
        } catch (IOException e) {
            Log.d("CDIP_HOME_ERROR", "error setDataFile IOException : " + e.getMessage());
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    Log.d("CDIP_HOME_ERROR", "error setDataFile finally IOException : " + e.getMessage());
                    ret = false;
                }
            }
        }
        return ret;
    }

    //endregion

    private Thread launchThread;

    private void startFacilotabHome()
    {
        String fichierChemin = ManageDisk.getPathFile(this, FILE_ACTION, null, ManageDisk.TFolder.tfDefault);
        // The action file is written with ACTION_HOME only when absent, so an existing value is
        // kept.
        if (!new File(fichierChemin).exists()) {
            setDataFile(fichierChemin, ACTION_HOME);
        }
        // At most one launch loop runs at a time: while the previous thread is alive, this call
        // does nothing.
        if (launchThread != null && launchThread.isAlive()) {
            return;
        }
        launchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                launchFacilotab(Accueil.this, "resume start");
            }
        });
        launchThread.start();
    }

    private Runnable rFirstStart = new Runnable() {
        @Override
        public void run() {
            isFirstStart = false;
            startFacilotabHome();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    Runnable launcher = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 2 seconds until the screen is unlocked and no shutdown is
            // reported. Calling removeCallbacks first keeps only one copy pending.
            if (!Accueil.this.isCurrentScreenLocked() && !ManagerAnalytics.isCurrentShutdown(Accueil.this))
                fctResume();
            else
            {
                handler.removeCallbacks(launcher);
                handler.postDelayed(launcher, 2000);
            }
        }
    };

    private void fctResume() {
        try {
            // When the target package is not installed, retries through launcher after 2 seconds
            // instead of launching.
            if (IsPackageInstalled(this, COM_CDIP_FACILOTAB))
             startFacilotabHome();
            else
            {
                handler.removeCallbacks(launcher);
                handler.postDelayed(launcher, 2000);
                Log.w("CDIP_LANCEUR_ERROR", "Facilotab n'est pas installé");
            }
        } catch (Exception e) {
            Log.e("ERROR_CDIP_LANCEUR", "fctResume : " + e.getMessage());
        }
    }

    //region needCodePin

    public static boolean needCodePin(Context context) {
        boolean resultat = false;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int stateSim = telephony.getSimState();
            // Any SIM state other than ready, absent or unknown, for example PIN required, counts
            // as locked, but only on GSM phones. Errors yield false.
            if (stateSim != TelephonyManager.SIM_STATE_READY
                    && stateSim != TelephonyManager.SIM_STATE_ABSENT
                    && stateSim != TelephonyManager.SIM_STATE_UNKNOWN) {
                if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    resultat = true;
                }
            }
        } catch (Exception e) {
            Log.e("_cdip_lanceur", "error needCodePin = " + e.getMessage());
        }
        return resultat;
    }

    //endregion

    //region isKeyguardLocked

    public boolean isKeyguardLocked() {
        boolean resultat = false;
        try {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Errors yield false, so an unreadable keyguard state counts as unlocked.
            resultat = km.inKeyguardRestrictedInputMode();
        } catch (Exception e) {
            Log.e("_cdip_lanceur", "error isKeyguardLocked = " + e.getMessage());
        }
        return resultat;
    }

    //endregion

    //region isCurrentScreenLocked

    public boolean isCurrentScreenLocked() {
        // Either a pending SIM unlock or the keyguard makes the screen count as locked, which
        // delays launching.
        return (needCodePin(this) || isKeyguardLocked());
    }

    //endregion

    //region onResume

    @Override
    protected void onResume() {
        setInfoBtnHome(false, this);

        // The first retry here waits 1 second; later retries made by launcher wait 2 seconds.
        if (!isCurrentScreenLocked() && !ManagerAnalytics.isCurrentShutdown(this))
            fctResume();
        else
        {
            handler.removeCallbacks(launcher);
            handler.postDelayed(launcher, 1000);

        }
        super.onResume();
    }

    //endregion

    //region onStop

    @Override
    protected void onStop() {
        super.onStop();
    }

    //endregion

    //region onDestroy

    @Override
    protected void onDestroy() {
        try {
            prefs = getSharedPreferences(getString(R.string.shared_bool), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.shared_bool), Context.MODE_PRIVATE).edit();
            // Clearing shared_bool stops the Wait runnable from launching after this activity is
            // gone.
            editor.putBoolean(getString(R.string.shared_bool), false);
            editor.commit();

        } catch (Exception e) {
            GestionLog.logError("Accueil.onDestroy : " + e.getMessage());
            e.printStackTrace();
        }

        super.onDestroy();
    }

    //endregion

    //region Intervale


    //region StartInterval

    private void startInterval() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent monIntent = new Intent(this, AccueilIntervalReceiver.class);
        // Cancelling with an equal PendingIntent (same request code and intent) before
        // setRepeating keeps a single alarm. It fires AccueilIntervalReceiver every 60 seconds
        // starting now, and RTC does not wake the device.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, Accueil.INTERVAL_ID, monIntent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(pendingIntent);
        Time t = new Time();
        t.setToNow();
        alarmManager.setRepeating(AlarmManager.RTC, t.toMillis(false), 60 * 1000, pendingIntent);
    }
    //endregion

    Runnable Wait = new Runnable() {
        @Override
        public void run() {

            isResume = false;
            Boolean result = false;
            prefs = getSharedPreferences(getString(R.string.shared_bool), Context.MODE_PRIVATE);
            result = prefs.getBoolean(getString(R.string.shared_bool), false);
            // Launches only when shared_bool is true and validWait has been set.
            if (result) {
                if (validWait) {
                    launchFacilotab(myContext, "Wait start");
                }
            }
        }
    };

    //endregion

    //region checkServiceSettingsLaunched

    public void checkServiceSettingsLaunched() {
        try {
            // Does nothing until AccueilBroadcastStartFacilotab has set bootcompleted.
            if (bootcompleted) {
                final Context context = getApplicationContext();

                // When the target package is installed and the settings service is not running, a
                // check 30 seconds later starts the service if it is still down. In every other
                // case settingsLaunched is set at once, so later calls skip this.
                if (!settingsLaunched && IsPackageInstalled(context, COM_CDIP_FACILOTAB)
                        && !isServiceRunning(SERVICE_FACILOTAB_SETTINGS, context)) {
                    Log.d("lanceurBoot", "settingsLaunched: " + settingsLaunched);

                    Handler hadl = new Handler(Looper.getMainLooper());
                    hadl.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (!isServiceRunning(SERVICE_FACILOTAB_SETTINGS, context)) {
                                Intent monServiceIntent = new Intent();
                                // The service class is addressed inside this app's own package.
                                monServiceIntent.setClassName(context.getApplicationContext().getPackageName(), SERVICE_FACILOTAB_SETTINGS);
                                context.startService(monServiceIntent);
                            }
                            settingsLaunched = true;
                        }
                    }, 30 * 1000);
                } else {
                    settingsLaunched = true;
                }
            }
        } catch (Exception e) {
            Log.d("HomeFacilotab", "error checkServiceSettingsLaunched = " + e.getMessage());
        }
    }

    //endregion

    //region isServiceRunning

    private boolean isServiceRunning(String serviceClassName, Context context) {
        try {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
                // Matches the exact class name; any exception yields false.
                if (serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d("HomeFacilotab", "error isServiceRunning = " + e.getMessage());
        }
        return false;
    }

    //endregion

    //region setInfoBtnHome

    public static void setInfoBtnHome(final boolean isHome, Context context) {
        try {
            // Exceptions from StructFacilotab are logged rather than thrown, so the lifecycle
            // callbacks that call this continue.
            StructFacilotab.setInfoBtnHome(isHome, null, context);
        } catch (Exception e) {
            Log.e("_CDIP_HomeFacilotab", "error Accueil.setInfoBtnHome : " + e.getMessage());
        }
    }

    //endregion

}
