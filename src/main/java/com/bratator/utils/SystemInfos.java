/*
 * Collects device facts for the rest of the app: RAM and storage sizes, wallpaper setting,
 * keyboard and accessibility settings, lock-screen type, location state, CPU load and a device
 * identifier. Most methods catch failures and return a fallback value such as -1, false, an empty
 * string or null. The identifier path runs from getIdentificationFacilotab into
 * getAddressMacFromNetwork and getSerial, which both cache their results in SharedInfosPrefs. When
 * no MAC address is found, an asynchronous Firebase installation-ID lookup stores a derived one
 * for a later call. CPU usage is the change between consecutive /proc/stat reads held in the
 * static mPrevCoreStats, so the first call only sets the baseline and reports 0.
 */
package com.bratator.utils;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.language.LanguageManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static-only holder; its single mutable field is mPrevCoreStats, so CPU sampling is the only part
 * whose result depends on earlier calls.
 */
public class SystemInfos {

    /**
     * Lock-screen kinds produced by getCurrent; isDisabledLockScreen only tests for
     * NONE_OR_SLIDER, and getCurrent falls back to SOMETHING_ELSE for any password quality it does
     * not map.
     */
    public static final int SOMETHING_ELSE = 0;
    public static final int NONE_OR_SLIDER = 1;
    public static final int FACE_WITH_PATTERN = 3;
    public static final int FACE_WITH_PIN = 4;
    public static final int FACE_WITH_SOMETHING_ELSE = 9;
    public static final int PATTERN = 10;
    public static final int PIN = 11;
    public static final int PASSWORD_ALPHABETIC = 12;
    public static final int PASSWORD_ALPHANUMERIC = 13;
    /**
     * Secure-settings key holding the lock-screen password quality, read as a long in getCurrent.
     */
    private static final String PASSWORD_TYPE_KEY = "lockscreen.password_type";
    /**
     * Cumulative counters from the previous /proc/stat read, with index 0 for the aggregate line
     * and index n for core n-1; an entry stays null until that index has been read once. Only the
     * synchronized getCoresUsage touches it.
     */
    private static ArrayList<CoreStat> mPrevCoreStats;
    /**
     * SharedInfosPrefs keys under which the MAC address and the serial are cached, so later calls
     * skip the lookups.
     */
    public static final String KEY_MAC_SAVED = "key_mac_saved";
    public static final String KEY_SERIAL_SAVED = "key_serial_saved";

    /**
     * Cumulative counters from one /proc/stat line: active is user+nice+system, and total adds
     * idle, iowait, irq, softirq and steal.
     */
    private static class CoreStat {
        float active;
        float total;

        CoreStat(float Active, float Total) {
            this.active = Active;
            this.total = Total;
        }
    }

    /**
     * Returns available RAM, not total RAM, in whole MiB, or -1 on failure; for example, availMem
     * 3,221,225,472 bytes / 1,048,576 = 3072.
     */
    public static long getRam(Context context) {
        long i = -1;
        try {
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            actManager.getMemoryInfo(outInfo);

            i = outInfo.availMem / 1048576L;
        } catch (Exception e1) {
            GestionLog.logError("SystemInfos.getRam : " + e1.getMessage());
        }

        return i;
    }

    /**
     * Total size of the filesystem holding ManageDisk's default external folder, computed as block
     * size × block count in MiB; -1 on failure.
     */
    public static long getTotalMemorySpaceInMB(Context context) {
        long i = -1;
        try {
            File dir = ManageDisk.getFile(context, null, null, ManageDisk.TFolder.tfDefaultExt);
            StatFs stat = new StatFs(dir.getPath());

            i = (stat.getBlockSizeLong() * stat.getBlockCountLong()) / 1048576L;
        } catch (Exception e1) {
            GestionLog.logError("SystemInfos.getMemoryFree : " + e1.getMessage());
        }

        return i;
    }

    /**
     * Space available to the app on that filesystem, truncated to whole MiB: 1,000,000 available
     * blocks × 4096 bytes = 4,096,000,000 bytes / 1,048,576 = 3906.
     */
    public static long getAvailableSpaceInMB(Context context) {
        long i = -1;
        try {
            File dir = ManageDisk.getFile(context, null, null, ManageDisk.TFolder.tfDefaultExt);
            StatFs stat = new StatFs(dir.getPath());

            i = (stat.getAvailableBlocksLong() * stat.getBlockSizeLong()) / 1048576L;
        } catch (Exception ignore) {
            GestionLog.logError("SystemInfos.getAvailableSpaceInMB : " + ignore.getMessage());
        }

        return i;
    }

    /**
     * Same figure as getAvailableSpaceInMB but in bytes, so callers comparing exact sizes avoid
     * the MiB truncation.
     */
    public static long getAvailableSpace(Context context) {
        long i = -1;
        try {
            File dir = ManageDisk.getFile(context, null, null, ManageDisk.TFolder.tfDefaultExt);
            StatFs stat = new StatFs(dir.getPath());

            i = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception ignore) {
            GestionLog.logError("SystemInfos.getAvailableSpace : " + ignore.getMessage());
        }

        return i;
    }

    /**
     * Each setWallpaper overload returns true only when the hard-coded activity class is enabled
     * and the WallpaperManager call did not throw; otherwise it returns false. This overload first
     * resolves a theme attribute to a resource id through ManagerInterface.
     */
    public static boolean setWallpaper(int ressource, Context context) {
        boolean ret = false;
        try {
            int idRessource = ManagerInterface.getIdResourceFromAttributes(ressource, context);
            if (ManagerPackageInfo.isEnabledClass(context, "com.bratator.lanceurFacilotabS.Accueil")){
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                wallpaperManager.setResource(idRessource);
                ret = true;
            }
        } catch (Exception e1) {
            GestionLog.logError("error SystemInfos.setWallpaper : " + e1.getMessage());
        }
        return ret;
    }

    public static boolean setWallpaper(Bitmap bitmap, Context context) {
        boolean ret = false;
        try {
            if (ManagerPackageInfo.isEnabledClass(context, "com.bratator.lanceurFacilotabS.Accueil")){
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                wallpaperManager.setBitmap(bitmap);
                ret = true;
            }
        } catch (Exception e1) {
            GestionLog.logError("error SystemInfos.setWallpaper : " + e1.getMessage());
        }
        return ret;
    }

    /**
     * The stream is handed to WallpaperManager and is not closed in this method, so the caller
     * still owns it.
     */
    public static boolean setWallpaper(InputStream inputStream, Context context) {
        boolean ret = false;
        try {
            if (ManagerPackageInfo.isEnabledClass(context, "com.bratator.lanceurFacilotabS.Accueil")){
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
                wallpaperManager.setStream(inputStream);
                ret = true;
            }
        } catch (Exception e1) {
            GestionLog.logError("error SystemInfos.setWallpaper : " + e1.getMessage());
        }
        return ret;
    }

    /**
     * Returns the global transition animation scale, where 0 means animations are off, or -1 when
     * the setting does not exist.
     */
    public static float getTransitionAnimationScale(Context context){
        float ret = -1;
        try{
            ret = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE);
        }catch (Settings.SettingNotFoundException e){
            GestionLog.logWarning("error SystemInfos.getTransitionAnimationScale : " + e.getMessage());
        }
        return ret;
    }

    /**
     * Returns the enabled input-method ids. On Android 14 and later they are joined by ':' from
     * InputMethodManager; below that, the raw secure setting is returned, which can be null when
     * absent. Returns an empty string if the lookup throws.
     */
    public static String getKeyboardEnabled(Context context) {
        String keyboards = "";
        try{
            if (SystemInfos.getAndroidSdk() >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                List<InputMethodInfo> enabledInputMethods = imm.getEnabledInputMethodList();
                if (!enabledInputMethods.isEmpty()) {
                    for (InputMethodInfo inputMethod : enabledInputMethods) {
                        // The separator goes before every id except the first, so two ids give
                        // "a:b" with no trailing colon.
                        if (!keyboards.isEmpty()) {
                            keyboards = keyboards + ":";
                        }
                        keyboards = keyboards + inputMethod.getId();
                    }
                }
            }else{
                keyboards = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ENABLED_INPUT_METHODS);
            }
            GestionLog.log("keyboards: " + keyboards);
        }catch (Exception exception){
            GestionLog.logError("error SystemInfos.getKeyboardEnabled : " + exception.getMessage());
        }
        return keyboards;
    }

    public static boolean isKeyboardEnabled(Context context, String keyboard) {
        boolean ret = false;
        try{
            String keyboards = getKeyboardEnabled(context);
            // This is a substring test, so a partial id also matches; a null list from the
            // settings path throws here and yields false.
            ret = (keyboards.contains(keyboard));
        }catch (Exception exception){
            GestionLog.logError("error SystemInfos.isKeyboardEnabled : " + exception.getMessage());
        }
        return ret;
    }

    /**
     * Id of the current default input method from secure settings; can be null when the setting is
     * absent.
     */
    public static String getDefaultKeyboard(Context context) {
        String keyboard = "";
        try{
            keyboard = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
        }catch (Exception exception){
            GestionLog.logError("error SystemInfos.getDefaultKeyboard : " + exception.getMessage());
        }
        return keyboard;
    }

    public static boolean isDefaultKeyboard(Context context, String keyboard) {
        boolean ret = false;
        try{
            String keyboardUsed = getDefaultKeyboard(context);
            // Also a substring test; a null default id throws and gives false.
            ret = (keyboardUsed.contains(keyboard));
        }catch (Exception exception){
            GestionLog.logError("error SystemInfos.isDefaultKeyboard : " + exception.getMessage());
        }
        return ret;
    }

    public static int getAndroidSdk() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getProduct() {
        return Build.PRODUCT;
    }

    /**
     * Language part of the system locale from LanguageManager, for example "fr".
     */
    public static String getCurrentLanguageCode() {
        return LanguageManager.getSystemLocal().getLanguage();
    }

    /**
     * Finds the wlan0 MAC address, preferring the value cached in SharedInfosPrefs; a cached or
     * freshly read 02:00:00:00:00:00 is discarded. When nothing valid is found, it returns null
     * and starts launchConstructMacFromIdFirebase, whose result is cached, so a later call returns
     * the derived address.
     */
    @Nullable
    public static String getAddressMacFromNetwork(Context context) {
        String macAddr = null;
        String macAddrFacil = SharedInfosPrefs.getData(KEY_MAC_SAVED, context, null, true);
        try {
            if(macAddrFacil != null){
                // A cached placeholder is removed so the lookup below runs again instead of
                // returning it.
                if(macAddrFacil.equals("02:00:00:00:00:00")){
                    SharedInfosPrefs.removeData(KEY_MAC_SAVED, context);
                    macAddrFacil = null;
                }
            }
            if(macAddrFacil == null) {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only the interface named wlan0, ignoring case, is considered; every other
                    // interface is skipped.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) {
                        continue;
                    }
                    byte[] macBytes = nif.getHardwareAddress();
                    // When the interface exposes no hardware address, it falls back to WifiManager
                    // and stops scanning; that result is checked by the validation after the loop.
                    if (macBytes == null) {
                        macAddr = getAddressMacFromWifiManager(context);
                        break;
                    }

                    StringBuilder res1 = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two lowercase hex digits plus a colon, and %02x on a
                        // Byte prints its unsigned value, so 0xAB gives "ab". Six bytes give 18
                        // characters before trimming.
                        res1.append(String.format("%02x:", b));
                    }

                    if (res1.length() > 0) {
                        // Drops the trailing colon, so "0a:1b:2c:3d:4e:5f:" becomes the
                        // 17-character "0a:1b:2c:3d:4e:5f".
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    macAddr = res1.toString();
                    // An address that is not six bytes long, or that equals the placeholder, is
                    // rejected, and the scan moves on.
                    if (macAddr.length() != 17 || macAddr.equals("02:00:00:00:00:00")) {
                        macAddr = null;
                        continue;
                    }
                    break;
                }
                // Only a 17-character, non-placeholder address is cached; any other result,
                // including one from the WifiManager fallback, becomes null.
                if (macAddr != null && macAddr.length() == 17 && !macAddr.equals("02:00:00:00:00:00")) {
                    SharedInfosPrefs.setData(KEY_MAC_SAVED, macAddr, context, true);
                } else {
                    macAddr = null;
                }
            }else{
                macAddr = macAddrFacil;
            }
        } catch (Exception e) {
            GestionLog.logError("error SystemInfos.getAddressMacFromNetwork : " + e.getMessage());
        }
        // This also runs after an exception was caught above, so a failed lookup also triggers the
        // asynchronous derivation.
        if(macAddr == null){
            launchConstructMacFromIdFirebase(context);
        }
        return macAddr;
    }

    /**
     * Fetches the Firebase installation ID asynchronously and caches a MAC-shaped string derived
     * from it under KEY_MAC_SAVED. Nothing is returned; the value is only seen by
     * getAddressMacFromNetwork calls made after the task completes.
     */
    private static void launchConstructMacFromIdFirebase(Context context){
        try {
            // Makes sure a default Firebase app exists before FirebaseInstallations.getInstance()
            // is called; any failure is caught and logged below.
            FirebaseApp.initializeApp(context);
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()) {
                        String firebaseInstallationId = task.getResult();
                        String mac = getConstructMacFromIdFirebase(firebaseInstallationId);
                        GestionLog.log("mac : " + mac);
                        if(mac != null && mac.length() == 17 && !mac.equals("02:00:00:00:00:00")){
                            SharedInfosPrefs.setData(KEY_MAC_SAVED, mac, context, true);
                        }
                    } else {
                        GestionLog.log("Unable to get Installation ID");
                    }
                }
            });
        }catch (Exception exception){
            GestionLog.logError("SystemInfos.launchConstructMacFromIdFirebase : " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Takes the first 12 characters of GestionString.md5 of the installation ID and formats them
     * as six colon-separated pairs; an ID that is null or shorter than 12 characters gives null.
     */
    private static String getConstructMacFromIdFirebase(String installationId){
        String mac = null;
        try{
            if(installationId != null && installationId.length() >= 12){
                String md5 = GestionString.md5(installationId);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(md5.substring(0, 12));
                // Colons are inserted from the highest position down, so earlier insert points are
                // not shifted: "abcdef123456" becomes "abcdef1234:56", and so on, ending as
                // "ab:cd:ef:12:34:56" with 17 characters.
                stringBuilder.insert(10, ":").insert(8, ":").insert(6, ":").insert(4, ":").insert(2, ":");
                mac = stringBuilder.toString();
            }
        }catch (Exception exception){
            GestionLog.logError("SystemInfos.getConstructMacFromIdFirebase : " + exception.getMessage());
            exception.printStackTrace();
        }
        return mac;
    }

    /**
     * Falls back to the WifiInfo address. An empty string becomes null, and null is also returned
     * when the service is missing or the call throws.
     */
    private static String getAddressMacFromWifiManager(Context context) {
        String macAddr = null;
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) {
                return null;
            } else {
                WifiInfo wifiInfo = manager.getConnectionInfo();
                macAddr = wifiInfo.getMacAddress();
                if (macAddr != null && macAddr.length() == 0) {
                    return null;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error SystemInfos.getAddressMacFromWifiManager : " + e.getMessage());
        }
        return macAddr;
    }

    /**
     * Returns a device serial, cached under KEY_SERIAL_SAVED. It is looked up again when nothing
     * is cached, or on Android 8 and later when the cached value is "unknown"; since && binds
     * tighter than ||, a null cache triggers the lookup on every version. Android 10 and later use
     * ANDROID_ID directly, while older versions try Build.SERIAL, then Build.getSerial() and
     * ANDROID_ID on Android 8 and later.
     */
    public static String getSerial(Context context) {
        String serial = SharedInfosPrefs.getData(KEY_SERIAL_SAVED, context, null, true);
        if(serial == null || (serial.equals("unknown")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }else {
                serial = Build.SERIAL;
                if ((serial == null || serial.equals("unknown")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serial = Build.getSerial();
                }
                if ((serial == null || serial.equals("unknown")) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
            // Only non-null results are cached, so a null serial is looked up again on the next
            // call.
            if(serial != null){
                SharedInfosPrefs.setData(KEY_SERIAL_SAVED, serial, context, true);
            }
        }
        return serial;
    }

    /**
     * The identifier is the serial followed by the MAC without colons: serial "abc123" and MAC
     * "0a:1b:2c:3d:4e:5f" give "abc1230a1b2c3d4e5f". Without a MAC, it is the serial alone, so the
     * value can change once the asynchronously derived MAC has been cached.
     */
    public static String getIdentificationFacilotab(Context context){
        String buildId = getAddressMacFromNetwork(context);
        if(buildId != null){
            buildId = buildId.replace(":", "");
            buildId = getSerial(context) + buildId;
        }else{
            buildId = getSerial(context);
        }
        return buildId;
    }

    /**
     * Android 9 and later ask LocationManager directly; older versions treat any LOCATION_MODE
     * other than LOCATION_MODE_OFF as enabled. A missing setting or a failure gives false.
     */
    public static boolean locationEnabled(Context context){
        boolean ret = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            try {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                ret = locationManager.isLocationEnabled();
            }catch (Exception e){
                GestionLog.logError("error SystemInfos.locationEnabled VERSION_CODES.P+ : " + e.getMessage());
            }
        }else {
            try {
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                ret = (mode != Settings.Secure.LOCATION_MODE_OFF);
            } catch ( Settings.SettingNotFoundException e) {
                GestionLog.logError("error SystemInfos.locationEnabled : " + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Opens the system location-source settings screen; a failure to start it is only logged.
     */
    public static void launchLocationSettings(Context context){
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
        }catch (Exception e){
            GestionLog.logError("error SystemInfos.startActiveLocation : " + e.getMessage());
        }
    }
    /**
     * Overall CPU load in percent over the interval since the previous call; the first call
     * returns 0 because no baseline exists yet.
     */
    public static int getCpuUsage() {
        float[] cpu = getCoresUsage();
        return getCpuUsage(cpu);
    }

    /**
     * Averages the per-core fractions and skips index 0, the aggregate line. Uncomputed cores (-1)
     * add nothing but still count in the divisor, so [0.4, 0.5, -1, 0.3, 0.2] sums to 1.0 over 4
     * cores, giving 25.
     */
    private static int getCpuUsage(float[] cpu) {
        if (cpu.length < 2) return 0;      // We start at index "1" to get the cores instead of the CPU
        float curCpu = 0f;
        for (int i = 1; i < cpu.length; i++) {
            if (cpu[i] > 0) {              // Skip cores without a computed usage
                curCpu += cpu[i];
            }
        }
        return ((int) (100f * curCpu / (float) (cpu.length - 1)));       // Divide by total # cores present
    }

    /**
     * Returns one usage fraction per index, each being the active delta divided by the total delta
     * since the stored previous sample. An entry stays -1 when there is no previous sample or when
     * either delta is not positive. The method is synchronized because it reads and replaces the
     * shared mPrevCoreStats.
     */
    private synchronized static float[] getCoresUsage(){
        int cores = getNumCores() + 1;          // Add 1 for the overall CPU
        if (mPrevCoreStats == null) {
            mPrevCoreStats = new ArrayList<>();
        }
        // Make sure we have positions in arrays
        while (mPrevCoreStats.size()  < cores)   mPrevCoreStats.add(null);       // Previous stats (initialized to null)
        List<CoreStat> stats = new ArrayList<>();
        while (stats.size()  < cores)   stats.add(null);                         // Fill with placeholders, initially

        // Compute stats for all cores
        float[] c = new float[cores];
        for (byte i = 0; i < c.length; i++) c[i] = -1f;  // -1 marks a core whose usage was not computed
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            try {
                String load = reader.readLine();
                // Stops at the first line without "cpu", since the per-core lines come first in
                // /proc/stat, or after the expected number of entries. A line is consumed only
                // when it matched, so if core k is absent, index k stays -1 and the same line is
                // tried against the next index.
                for (byte i = 0; i < cores && load.contains("cpu"); i++) {
                    CoreStat cur = readCoreStat(i, load);
                    if (cur != null) {
                        CoreStat prev = mPrevCoreStats.get(i);
                        if (prev != null) {
                            float diffActive = cur.active - prev.active;
                            float diffTotal = cur.total - prev.total;
                            // Worked example: previous active 150 and total 965, current active
                            // 200 and total 1065, gives 50/100 = 0.5.
                            if ((diffActive > 0) && (diffTotal > 0))
                                c[i] = diffActive / diffTotal;
                        }
                        // Put in the current stats
                        mPrevCoreStats.set(i, cur);
                        load = reader.readLine();
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return c;
    }

    /**
     * Parses the line only if it belongs to index i: "cpu " for index 0, or "cpuN " for core N at
     * index N+1. The trailing space stops "cpu1 " from matching a "cpu10" line. Otherwise it
     * returns null.
     */
    private static CoreStat readCoreStat(int i, String input) {
        CoreStat ret = null;
        try {
            String lookingFor = "cpu";              // Overall CPU
            if (i > 0)  lookingFor += (i - 1);     // Individual core
            lookingFor += " ";
            if (input.contains(lookingFor)) {
                String[] samples = input.split(" +");       // Samples in a line separated by spaces
                // Splitting on runs of spaces handles the double space after "cpu". For "cpu  100
                // 20 30 800 10 0 5 0", active = 150 and total = 150+800+10+0+5+0 = 965. A line
                // with fewer than nine fields throws, and the method returns null.
                long active = Long.parseLong(samples[1]) + Long.parseLong(samples[2]) + Long.parseLong(samples[3]);
                long total = active + Long.parseLong(samples[4]) + Long.parseLong(samples[5]) +
                        Long.parseLong(samples[6]) + Long.parseLong(samples[7]) + Long.parseLong(samples[8]);
                ret = new CoreStat(active, total);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Counts entries named cpu followed by digits under /sys/devices/system/cpu; any failure, such
     * as an unlistable directory, falls back to 1.
     */
    private static int getNumCores() {
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");

            // Filter to only list the devices we care about
            class CpuFilter implements FileFilter{
                @Override
                public boolean accept(File pathName) {
                    //Check if filename is "cpu", followed by one or more digits
                    if(Pattern.matches("cpu[0-9]+", pathName.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            // Return the number of cores (virtual CPU devices)
            File[] list = dir.listFiles(new CpuFilter());
            return list.length;
        } catch(Exception e) {
            // Default to return 1 core
            return 1;
        }
    }

    /**
     * True only when accessibility is globally on and "package/name" appears, ignoring case, among
     * the colon-separated enabled services. The name must therefore match exactly the form stored
     * in that setting.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext, String name) {
        int accessibilityEnabled = 0;
        final String service = mContext.getPackageName() + "/" + name;
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
            GestionLog.logError("Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        // A missing ACCESSIBILITY_ENABLED setting leaves the value at 0, which is treated as off.
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessibilityService = mStringColonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Android 8 and later ask whether this app may request package installs; older versions read
     * the global unknown-sources flag, where only 1 counts as allowed. Errors give false.
     */
    public static boolean isAllowedNonSecureInstall(Context context) {
        boolean ret = false;
        try {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                ret = context.getPackageManager().canRequestPackageInstalls();
            }else {
                int s = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);

                if (s == 1){
                    ret = true;
                }else{
                    ret = false;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error SystemInfos.isAllowedNonSecureInstall : " + e.getMessage());
        }
        return ret;
    }

    /**
     * True only when getCurrent classifies the lock screen as none or slider.
     */
    public static boolean isDisabledLockScreen(Context context){
        boolean ret = false;
        try {
            if ( getCurrent(context.getContentResolver()) == NONE_OR_SLIDER){
                ret = true;
            }
        } catch (Exception e) {
            GestionLog.logError("error SystemInfos.isDisabledLockScreen : " + e.getMessage());
        }

        return ret;
    }

    /**
     * Maps the stored password quality to a class constant. A missing key defaults to
     * PASSWORD_QUALITY_SOMETHING, so it reads as PATTERN when lock_pattern_autolock is 1 and as
     * NONE_OR_SLIDER otherwise. Weak-biometric unlock is refined by which key file exists under
     * the data directory, and any unlisted quality yields SOMETHING_ELSE.
     */
    private static int getCurrent(ContentResolver resolver) {
        int ret = SOMETHING_ELSE;
        long maxQuality = Settings.Secure.getLong(resolver,
                PASSWORD_TYPE_KEY,
                DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        if (maxQuality == DevicePolicyManager.PASSWORD_QUALITY_SOMETHING) {
            int autolock = Settings.Secure.getInt(resolver, "lock_pattern_autolock", 0);
            ret =  autolock == 1 ? PATTERN : NONE_OR_SLIDER;
        }else if (maxQuality == DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK) {
            String dirPath = Environment.getDataDirectory().getAbsolutePath();
            String fileName = "/system/gesture.key";
            // The gesture key is checked before the password key, so when both files are non-empty
            // the result is FACE_WITH_PATTERN.
            if (nonEmptyFileExists(dirPath + fileName)) {
                ret =  FACE_WITH_PATTERN;
            } else {
                fileName = "/system/password.key";
                if (nonEmptyFileExists(dirPath + fileName)) {
                    ret =  FACE_WITH_PIN;
                } else {
                    ret =  FACE_WITH_SOMETHING_ELSE;
                }
            }
        }else if (maxQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
            ret =  PASSWORD_ALPHANUMERIC;
        }else if (maxQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
            ret =  PASSWORD_ALPHABETIC;
        }else if (maxQuality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
            ret =  PIN;
        }
        return ret;
    }

    /**
     * An empty file counts as absent.
     */
    private static boolean nonEmptyFileExists(String filename) {
        File pattern = new File(filename);
        return (pattern.exists() && pattern.length() > 0);
    }

    /**
     * True when the locale's layout direction is right-to-left, as for Arabic or Hebrew.
     */
    public static boolean isRtlDirection(Locale locale){
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }
}
