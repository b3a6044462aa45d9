package com.bratator.utils;

import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.NotificationListener;
import com.bratator.FacilotabS.R;

import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.ACCESS_NOTIFICATION_POLICY;
import static android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE;
import static android.Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.MANAGE_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_MMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.SEND_SMS;
import static android.Manifest.permission.SYSTEM_ALERT_WINDOW;
import static android.Manifest.permission.WRITE_CONTACTS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;

public class ManagerPermission
{
    private static final String ENABLED_NOTIFICATION_LISTENERS  = "enabled_notification_listeners";
    public static final String KEY_SEND_REQUEST_PERMISSION      = "KEY_SEND_REQUEST_PERMISSION";
    public static final String KEY_REQUEST_PERMISSION           = "KEY_REQUEST_PERMISSION";
    public static final int REQUEST_PERMISSIONS                 = 61020;

    public static final int REQUEST_PERMISSIONS_WRITE_SETTINGS              = 0;
    public static final int REQUEST_PERMISSIONS_OVERLAY                     = 1;
    public static final int REQUEST_PERMISSIONS_ACCESSIBILITY               = 2;
    public static final int REQUEST_PERMISSIONS_ALLOW_INSTALL_NO_SECURE     = 3;
    public static final int REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_POLICY  = 4;
    public static final int REQUEST_PERMISSIONS_ACCESS_MANAGE_ALL_FILES     = 5;
    public static final int REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_LISTENER= 6;
    public static final int REQUEST_PERMISSIONS_DEFAULT                     = -1;

    public static final String[] PERMISSION_FACILOTAB_LIST_SMS = {SEND_SMS, RECEIVE_SMS, RECEIVE_MMS, READ_SMS};

    public static final String[] PERMISSION_FACILOTAB_LIST = {WRITE_EXTERNAL_STORAGE, CAMERA, WRITE_CONTACTS, READ_CONTACTS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO, READ_PHONE_STATE, GET_ACCOUNTS, CALL_PHONE};

    public static final String[] PERMISSION_FACILOTAB_LIST_API29 = {WRITE_EXTERNAL_STORAGE, CAMERA, WRITE_CONTACTS, READ_CONTACTS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO, READ_PHONE_STATE, GET_ACCOUNTS, CALL_PHONE, ACCESS_MEDIA_LOCATION};

    public static final String[] PERMISSION_FACILOTAB_LIST_API33 ={CAMERA, WRITE_CONTACTS, READ_CONTACTS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, RECORD_AUDIO, READ_PHONE_STATE, GET_ACCOUNTS, CALL_PHONE, ACCESS_MEDIA_LOCATION};

    public static boolean need_accessibility = false;

    public interface OnManagePermission
    {
        void OnRequestPermission(int _type);
        void OnActivePermission();
    }

    private static RControlPermission rControlPermission = null;

    /**
     * Chooses the runtime permission list for the running API level. From 33 up,
     * WRITE_EXTERNAL_STORAGE is left out, and from 29 up ACCESS_MEDIA_LOCATION is added. For
     * example, on API 31 the 11-entry API29 list is used.
     */
    private static String[] getListPermission()
    {
        String[] ret = PERMISSION_FACILOTAB_LIST;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            ret = PERMISSION_FACILOTAB_LIST_API33;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ret = PERMISSION_FACILOTAB_LIST_API29;
        }

        return ret;
    }

    /**
     * Returns true if at least one permission the app asks for is still missing, checked in this
     * order: overlay, accessibility (only when android12 and need_accessibility), runtime list,
     * write settings, notification policy, notification listener (only when android12), all-files
     * access (API 30 and up). Each check runs only while nothing is missing yet, so this order
     * must stay the same as in getCurrentNeedPermission, getCurrentTypePermission and
     * launchRequestPermission.
     */
    public static boolean hasNeedPermission(BaseSplitActivity mActivity, boolean android12)
    {
        // Overlay access is not asked for on Android Go devices, so it never counts as missing
        // there.
        boolean ret = hasPermissionOverlay(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false;

        if (ret == false && need_accessibility && android12)
        {
            // Accessibility is skipped on devices for which ManagerPackageInfo.isThomson13p() is
            // true.
            ret = hasPermissionAccessibility(mActivity) == false && ManagerPackageInfo.isThomson13p() == false;
        }

        boolean bAllPermission;
        if(ret == false)
        {
            bAllPermission = true;

            String[] listPermission = getListPermission();

            for (String perm : listPermission)
            {
                if (ContextCompat.checkSelfPermission(mActivity, perm) != PackageManager.PERMISSION_GRANTED)
                {
                    bAllPermission = false;
                    break;
                }
            }

            // One denied runtime permission is enough for ret to become true.
            ret = bAllPermission == false;
        }

        if (ret == false)
            ret = hasPermissionWriteSettings(mActivity) == false;

        // Notification policy access is not required on Android Go or Android TV.
        if(ret == false)
            ret = hasPermissionNotificationPolicy(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && ManagerPackageInfo.isAndroidTV((mActivity)) == false;

        if(android12 && ret == false)
            ret = hasPermissionNotificationListener(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && ManagerPackageInfo.isAndroidTV((mActivity)) == false;

        if(ret == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ret = isManageAllFilesAccess() == false;

        return ret;
    }

    public static boolean hasPermission(Context context, String _permission)
    {
        return ContextCompat.checkSelfPermission(context, _permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasPermissionNotificationPolicy(BaseSplitActivity mActivity)
    {
        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

        return notificationManager.isNotificationPolicyAccessGranted();
    }
    /**
     * From API 27 the system is asked about the NotificationListener component. Below that, the
     * secure setting is read as text and searched for the package name. A null setting means no
     * listener is enabled and gives false.
     */
    public static boolean hasPermissionNotificationListener(BaseSplitActivity mActivity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
        {
            NotificationManager mNotifyManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            return mNotifyManager.isNotificationListenerAccessGranted(new ComponentName(mActivity, NotificationListener.class));
        }
        else
        {
            String notificationListeners = Settings.Secure.getString(mActivity.getContentResolver(), "enabled_notification_listeners");
            return (notificationListeners != null && notificationListeners.contains("com.bratator.FacilotabS.market"));
        }
    }
    private static boolean hasPermissionWriteSettings(BaseSplitActivity mActivity)
    {
        return Settings.System.canWrite(mActivity);
    }
    public static boolean hasPermissionOverlay(BaseSplitActivity mActivity)
    {
        return Settings.canDrawOverlays(mActivity);
    }
    public static boolean hasPermissionOverlay(Context context)
    {
        return Settings.canDrawOverlays(context);
    }
    public static boolean hasPermissionAccessibility(BaseSplitActivity mActivity)
    {
        return SystemInfos.isAccessibilitySettingsOn(mActivity, "com.bratator.FacilotabS.SilentInstallAccessibilityService");
    }

    /**
     * Returns false when the check throws, so a failing lookup reads as "not allowed". Below API
     * 26 this is the global INSTALL_NON_MARKET_APPS setting, which must equal 1.
     */
    private static boolean isAllowedNonSecureInstall(Context context)
    {
        boolean ret = false;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                ret =  context.getPackageManager().canRequestPackageInstalls();
            }
            else
            {
                ret =  Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("error SystemInfos.isAllowedNonSecureInstall : " + e.getMessage());
        }

        return ret;
    }
    /**
     * Returns true below API 30, because all-files access does not exist there and so cannot be
     * missing.
     */
    private static boolean isManageAllFilesAccess()
    {
        boolean ret = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            ret = Environment.isExternalStorageManager();
        }

        return ret;
    }

    /**
     * Write access to storage counts as granted if either the classic permission or, on API 30 and
     * up, all-files access is held.
     */
    public static boolean HasPermissionWriteExternalStorage(Context context)
    {
        boolean ret = hasPermission(context, WRITE_EXTERNAL_STORAGE);

        if (ret == false)
            ret = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isManageAllFilesAccess();

        return ret;
    }

    /**
     * Returns the manifest name of the first missing permission, in the same order as
     * hasNeedPermission, or null when nothing is missing. SYSTEM_ALERT_WINDOW, BIND_* and the
     * settings-screen permissions are returned as names here even though they are not granted
     * through a runtime dialog.
     */
    public static String getCurrentNeedPermission(BaseSplitActivity mActivity, boolean android12)
    {
        String _permission = null;

        boolean hasPermission = hasPermissionOverlay(mActivity);
        if (hasPermission == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false)
            _permission = SYSTEM_ALERT_WINDOW;

        if (_permission == null && android12 && need_accessibility)
        {
            hasPermission = hasPermissionAccessibility(mActivity);
            if (hasPermission == false && ManagerPackageInfo.isThomson13p() == false)
                _permission = BIND_ACCESSIBILITY_SERVICE;
        }

        if(_permission == null)
        {
            String[] listPermission = getListPermission();

            for (String perm : listPermission)
            {
                if (ContextCompat.checkSelfPermission(mActivity, perm) != PackageManager.PERMISSION_GRANTED)
                {
                    _permission = perm;
                    break;
                }
            }
        }

        if (_permission == null)
        {
            if (hasPermissionWriteSettings(mActivity) == false)
                _permission = WRITE_SETTINGS;
        }

        if(_permission == null)
        {
            hasPermission = hasPermissionNotificationPolicy(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && ManagerPackageInfo.isAndroidTV((mActivity)) == false;
            if (hasPermission)
                _permission = ACCESS_NOTIFICATION_POLICY;
        }

        if (android12 && _permission == null)
        {
            hasPermission = hasPermissionNotificationListener(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && ManagerPackageInfo.isAndroidTV((mActivity)) == false;
            if(hasPermission)
                _permission = BIND_NOTIFICATION_LISTENER_SERVICE;
        }

        if (_permission == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (!isManageAllFilesAccess())
                _permission = MANAGE_EXTERNAL_STORAGE;
        }

        return _permission;
    }

    public static int getCurrentTypePermission(BaseSplitActivity mActivity, boolean android12)
    {
        // -2 means no missing permission found so far
        int _type = -2;

        boolean hasPermission = hasPermissionOverlay(mActivity);
        if (hasPermission == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false)
            _type = REQUEST_PERMISSIONS_OVERLAY;

        if (_type == -2 && android12 && need_accessibility)
        {
            hasPermission = hasPermissionAccessibility(mActivity);
            if (hasPermission == false && ManagerPackageInfo.isThomson13p() == false)
                _type = REQUEST_PERMISSIONS_ACCESSIBILITY;
        }

        if(_type == -2)
        {
            String[] listPermission = getListPermission();

            for (String perm : listPermission)
            {
                if (ContextCompat.checkSelfPermission(mActivity, perm) != PackageManager.PERMISSION_GRANTED)
                {
                    _type = REQUEST_PERMISSIONS_DEFAULT;
                    break;
                }
            }
        }

        if (_type == -2)
        {
            hasPermission = hasPermissionWriteSettings(mActivity);
            if (hasPermission == false)
                _type = REQUEST_PERMISSIONS_WRITE_SETTINGS;
        }

        if(_type == -2)
        {
            hasPermission = hasPermissionNotificationPolicy(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && ManagerPackageInfo.isAndroidTV((mActivity)) == false;
            if (hasPermission)
                _type = REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_POLICY;
        }

        if(android12 && _type == -2)
        {
            hasPermission = hasPermissionNotificationListener(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && ManagerPackageInfo.isAndroidTV((mActivity)) == false;
            if(hasPermission)
                _type = REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_LISTENER;
        }

        if (_type == -2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (!isManageAllFilesAccess())
                _type = REQUEST_PERMISSIONS_ACCESS_MANAGE_ALL_FILES;
        }

        return _type;
    }

    /**
     * Walks the same chain as hasNeedPermission and starts at most one request: each later step
     * runs only while launched is still false. Returns false at once if an earlier request is
     * still marked as sent in the KEY_SEND_REQUEST_PERMISSION preference, so a second call cannot
     * stack a new screen or dialog on top of a pending one.
     */
    public static boolean launchRequestPermission(BaseSplitActivity mActivity, int _requestCode, OnManagePermission onManagePermission, boolean android12)
    {
        if (SharedInfosPrefs.getDataBoolean(KEY_SEND_REQUEST_PERMISSION, mActivity, false))
            return false;

        // Only one poller may run at a time. The previous one is stopped before any step can
        // create a new one, or two pollers would each call OnActivePermission.
        if(rControlPermission != null)
        {
            rControlPermission.stopControl();
            rControlPermission = null;
        }

        boolean launched = hasPermissionOverlay(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false;
        if (launched)
        {
            // checkPermissionOverlay returns false when it opened the settings screen, so the
            // negation makes launched true exactly when a screen was started.
            launched = checkPermissionOverlay(mActivity, _requestCode) == false;

            // The callback and poller are set up even if the overlay screen failed to open and the
            // fallback ran. In that case launched is false and later steps can replace
            // rControlPermission without stopping this one first.
            if (onManagePermission != null)
            {
                onManagePermission.OnRequestPermission(REQUEST_PERMISSIONS_OVERLAY);
                rControlPermission = new RControlPermission(mActivity, REQUEST_PERMISSIONS_OVERLAY, onManagePermission);
            }
        }

        if(launched == false && need_accessibility && android12)
        {
            launched = hasPermissionAccessibility(mActivity) == false && ManagerPackageInfo.isThomson13p() == false;
            if (launched)
            {
                // The pending permission name is stored before the settings screen opens, so
                // whoever reads KEY_REQUEST_PERMISSION on return sees it. Unlike the other steps,
                // this one does not set KEY_SEND_REQUEST_PERMISSION.
                SharedInfosPrefs.setData(KEY_REQUEST_PERMISSION, BIND_ACCESSIBILITY_SERVICE, mActivity);
                launched = ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsAccessibility, mActivity, null);

                if (onManagePermission != null)
                {
                    onManagePermission.OnRequestPermission(REQUEST_PERMISSIONS_ACCESSIBILITY);
                    rControlPermission = new RControlPermission(mActivity, REQUEST_PERMISSIONS_ACCESSIBILITY, onManagePermission);
                }
            }
        }

        if (launched == false)
        {
            boolean bAllPermission = true;

            String[] listPermission = getListPermission();

            for (String perm : listPermission)
            {
                // Asks for only the first missing runtime permission. The rest are requested on
                // later calls, one dialog at a time. No poller is started here because the result
                // comes back through the activity's permission callback with _requestCode.
                if (ContextCompat.checkSelfPermission(mActivity, perm) != PackageManager.PERMISSION_GRANTED)
                {
                    SharedInfosPrefs.setDataBoolean(KEY_SEND_REQUEST_PERMISSION, true, mActivity);
                    SharedInfosPrefs.setData(KEY_REQUEST_PERMISSION, perm, mActivity);
                    bAllPermission = false;

                    GestionLog.log("_permission = " + perm);
                    // The flag and name are written before the request, so the in-flight guard at
                    // the top of this method already holds when the dialog appears.
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{perm},
                            _requestCode
                    );

                    if (onManagePermission != null)
                    {
                        onManagePermission.OnRequestPermission(REQUEST_PERMISSIONS_DEFAULT);
                    }

                    break;
                }
            }

            launched = bAllPermission == false;
        }

        // If the runtime request step ran and asked for anything, launched is true and none of the
        // steps below run on this call.
        if (launched == false)
        {
            launched = hasPermissionWriteSettings(mActivity) == false;
            if (launched)
            {
                launched = launchPermissionWriteSettings(mActivity, _requestCode);

                if (onManagePermission != null)
                {
                    onManagePermission.OnRequestPermission(REQUEST_PERMISSIONS_WRITE_SETTINGS);
                    rControlPermission = new RControlPermission(mActivity, REQUEST_PERMISSIONS_WRITE_SETTINGS, onManagePermission);
                }
            }
        }

        if(launched == false)
        {
            launched = hasPermissionNotificationPolicy(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && ManagerPackageInfo.isAndroidTV((mActivity)) == false;
            if (launched)
            {
                launched = launchPermissionNotificationPolicy(mActivity, _requestCode);

                if (onManagePermission != null)
                {
                    onManagePermission.OnRequestPermission(REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_POLICY);
                    rControlPermission = new RControlPermission(mActivity, REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_POLICY, onManagePermission);
                }
            }
        }

        if(android12 && launched == false)
        {
            launched = hasPermissionNotificationListener(mActivity) == false && ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && ManagerPackageInfo.isAndroidTV((mActivity)) == false;
            if(launched)
            {
                launched = launchPermissionNotificationListener(mActivity, _requestCode);

                if (onManagePermission != null)
                {
                    onManagePermission.OnRequestPermission(REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_LISTENER);
                    rControlPermission = new RControlPermission(mActivity, REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_LISTENER, onManagePermission);
                }
            }
        }

        // The same API level test is also inside isManageAllFilesAccess; on older versions this
        // step is skipped entirely.
        if (launched == false && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if (!isManageAllFilesAccess())
            {
                launched = launchPermissionManageAllFilesAccess(mActivity, _requestCode);
                if (onManagePermission != null)
                {
                    onManagePermission.OnRequestPermission(REQUEST_PERMISSIONS_ACCESS_MANAGE_ALL_FILES);
                    rControlPermission = new RControlPermission(mActivity, REQUEST_PERMISSIONS_ACCESS_MANAGE_ALL_FILES, onManagePermission);
                }
            }
        }

        return launched;
    }

    /**
     * Returns true when no screen was opened: either nothing was needed, or the settings screen
     * failed and the general settings fallback also failed to open. Returns false when a settings
     * screen was started, and also when an unexpected exception occurs.
     */
    public static boolean checkPermissionOverlay(BaseSplitActivity mActivity, int _requestCode)
    {
        boolean ret = false;

        try
        {
            if (ManagerPackageInfo.isAndroidGoEdition(mActivity) == false && Settings.canDrawOverlays(mActivity) == false)
            {
                SharedInfosPrefs.setDataBoolean(KEY_SEND_REQUEST_PERMISSION, true, mActivity);
                SharedInfosPrefs.setData(KEY_REQUEST_PERMISSION, SYSTEM_ALERT_WINDOW, mActivity);

                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mActivity.getPackageName()));
                myIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mActivity.startActivityForResult(myIntent, _requestCode);
            }
            else
                ret = true;
        }
        catch(ActivityNotFoundException ex)
        {
            GestionLog.logError("error ManagerPermission.checkPermissionOverlay ActivityNotFoundException: " + ex.getMessage());

            // When the per-app overlay screen is missing, the general settings screen is opened
            // and a toast tells the user what to enable there.
            ret = ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsSettings, mActivity, null) == false;

            GestionMessage.ShowToast(mActivity,mActivity.getString(R.string.txt_permission_overlay),24);
        }
        catch(Exception ex)
        {
            GestionLog.logError("error ManagerPermission.checkPermissionOverlay : " + ex.getMessage());
        }

        return ret;
    }

    /**
     * Returns true when the policy screen or the general settings fallback was opened. ret is set
     * to true before startActivityForResult, so only a thrown exception can turn the result to
     * false.
     */
    public static boolean launchPermissionNotificationPolicy(BaseSplitActivity mActivity, int _requestCode)
    {
        boolean ret = false;

        try
        {
            ret = true;
            SharedInfosPrefs.setDataBoolean(KEY_SEND_REQUEST_PERMISSION, true, mActivity);
            SharedInfosPrefs.setData(KEY_REQUEST_PERMISSION, ACCESS_NOTIFICATION_POLICY, mActivity);

            Intent myIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            myIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mActivity.startActivityForResult(myIntent, _requestCode);
        }
        catch(ActivityNotFoundException ex)
        {
            GestionLog.logError("error ManagerPermission.launchPermissionNotificationPolicy ActivityNotFoundException: " + ex.getMessage());

            ret = ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsSettings, mActivity, null);

            GestionMessage.ShowToast(mActivity,mActivity.getString(R.string.txt_permission_notification_policy),24);
        }
        catch(Exception ex)
        {
            ret = false;

            GestionLog.logError("error ManagerPermission.launchPermissionNotificationPolicy : " + ex.getMessage());
        }

        return ret;
    }

    /**
     * Public entry that asks only for notification listener access. Unlike
     * launchRequestPermission, it does not stop an existing poller before replacing
     * rControlPermission.
     */
    public static boolean executePermissionNotificationListener(BaseSplitActivity mActivity, int _requestCode, OnManagePermission onManagePermission)
    {
        boolean ret = launchPermissionNotificationListener(mActivity, _requestCode);

        if (onManagePermission != null)
        {
            onManagePermission.OnRequestPermission(REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_LISTENER);
            rControlPermission = new RControlPermission(mActivity, REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_LISTENER, onManagePermission);
        }

        return ret;
    }
    private static boolean launchPermissionNotificationListener(BaseSplitActivity mActivity, int _requestCode)
    {
        boolean ret = false;

        try
        {
            ret = true;
            SharedInfosPrefs.setDataBoolean(KEY_SEND_REQUEST_PERMISSION, true, mActivity);
            SharedInfosPrefs.setData(KEY_REQUEST_PERMISSION, BIND_NOTIFICATION_LISTENER_SERVICE, mActivity);

            Intent myIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            myIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mActivity.startActivityForResult(myIntent, _requestCode);
        }
        catch(ActivityNotFoundException ex)
        {
            GestionLog.logError("ManagerPermission.launchPermissionNotificationListener ActivityNotFoundException: " + ex.getMessage());

            ret = ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsSettings, mActivity, null);

            GestionMessage.ShowToast(mActivity,mActivity.getString(R.string.txt_permission_notification_listener),24);
        }
        catch(Exception ex)
        {
            ret = false;

            GestionLog.logError("ManagerPermission.launchPermissionNotificationListener : " + ex.getMessage());
        }

        return ret;
    }

    /**
     * Below API 30 nothing is launched and the method returns false.
     */
    public static boolean launchPermissionManageAllFilesAccess(BaseSplitActivity mActivity, int _requestCode)
    {
        boolean ret = false;

        try
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                ret = true;
                SharedInfosPrefs.setDataBoolean(KEY_SEND_REQUEST_PERMISSION, true, mActivity);
                SharedInfosPrefs.setData(KEY_REQUEST_PERMISSION, MANAGE_EXTERNAL_STORAGE, mActivity);

                Intent myIntent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                myIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mActivity.startActivityForResult(myIntent, _requestCode);
            }
        }
        catch (Exception e)
        {
            ret = false;

            GestionLog.logError("error ManagerPermission.launchPermissionManageAllFilesAccess : " + e.getMessage());
        }

        return ret;
    }

    public static boolean launchPermissionWriteSettings(BaseSplitActivity mActivity, int _requestCode)
    {
        boolean ret = false;

        try
        {
            ret = true;
            SharedInfosPrefs.setDataBoolean(KEY_SEND_REQUEST_PERMISSION, true, mActivity);
            SharedInfosPrefs.setData(KEY_REQUEST_PERMISSION, WRITE_SETTINGS, mActivity);

            Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + mActivity.getPackageName()));
            myIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            mActivity.startActivityForResult(myIntent, _requestCode);
        }
        catch(ActivityNotFoundException ex)
        {
            GestionLog.logError("error ManagerPermission.launchPermissionWriteSettings ActivityNotFoundException: " + ex.getMessage());

            ret = ManagerPackageInfo.launchSetting(ManagerPackageInfo.TSettings.tsSettings, mActivity, null);

            GestionMessage.ShowToast(mActivity,mActivity.getString(R.string.txt_permission_write_settings),24);
        }
        catch(Exception ex)
        {
            ret = false;

            GestionLog.logError("error ManagerPermission.launchPermissionWriteSettings : " + ex.getMessage());
        }

        return ret;
    }

    /**
     * There is no direct permission check here. Usage access counts as granted when a daily query
     * covering all time up to now returns at least one entry. A device with no recorded usage
     * therefore reads as not granted.
     */
    public static boolean checkPermissionUsageStats(Context mContext)
    {
        boolean ret = false;

        try
        {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);

            List<UsageStats> stats=mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0,  System.currentTimeMillis());
            if (stats != null && !stats.isEmpty())
                ret = true;
        }
        catch(Exception ex)
        {
            GestionLog.logError("error ManagerPermission.checkPermissionUsageStats : " + ex.getMessage());
        }

        return ret;
    }

    /**
     * Started with FLAG_ACTIVITY_NEW_TASK and no request code, because a plain Context may not be
     * an activity. No result comes back, so the caller has to re-check with
     * checkPermissionUsageStats.
     */
    public static boolean launchPermissionUsageStats(Context mContext)
    {
        boolean ret = false;

        try
        {
            ret = true;
            Intent myIntent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            myIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(myIntent);
        }
        catch (Exception e)
        {
            ret = false;

            GestionLog.logError("error ManagerPermission.launchPermissionUsageStats : " + e.getMessage());
        }

        return ret;
    }

    /**
     * Polls every second on the main thread until the permission for requestCode is granted, then
     * calls OnActivePermission once and stops. It keeps running until then unless stopControl is
     * called.
     */
    private static class RControlPermission implements Runnable
    {
        private final int TIME_CONTROL = 1000;
        private int requestCode;
        private BaseSplitActivity activity;
        private OnManagePermission onManagePermission;
        private Handler handler;

        public RControlPermission(BaseSplitActivity mActivity, int _requestCode, OnManagePermission _onManagePermission)
        {
            requestCode = _requestCode;
            activity = mActivity;
            onManagePermission = _onManagePermission;
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this, TIME_CONTROL);
        }

        @Override
        public void run()
        {
            try
            {
                if(activity != null)
                {
                    boolean hasPermission = false;

                    // An unknown request code leaves hasPermission false, so polling goes on until
                    // stopControl is called.
                    switch (requestCode)
                    {
                        case REQUEST_PERMISSIONS_WRITE_SETTINGS:
                            hasPermission = ManagerPermission.hasPermissionWriteSettings(activity);
                            break;

                        case REQUEST_PERMISSIONS_OVERLAY:
                            hasPermission = ManagerPermission.hasPermissionOverlay(activity);
                            break;

                        case REQUEST_PERMISSIONS_ACCESSIBILITY:
                            hasPermission = ManagerPermission.hasPermissionAccessibility(activity);
                            break;

                        // This code is polled here but never started by launchRequestPermission.
                        case REQUEST_PERMISSIONS_ALLOW_INSTALL_NO_SECURE:
                            hasPermission = ManagerPermission.isAllowedNonSecureInstall(activity);
                            break;

                        case REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_POLICY:
                            hasPermission = ManagerPermission.hasPermissionNotificationPolicy(activity);
                            break;

                        case REQUEST_PERMISSIONS_ACCESS_MANAGE_ALL_FILES:
                            hasPermission = isManageAllFilesAccess();
                            break;

                        case REQUEST_PERMISSIONS_ACCESS_NOTIFICATION_LISTENER:
                            hasPermission = ManagerPermission.hasPermissionNotificationListener(activity);
                            break;
                    }

                    if (hasPermission)
                    {
                        onManagePermission.OnActivePermission();
                    }
                    else
                    {
                        // Posting again only after a failed check means at most one callback is
                        // queued, so a single removeCallbacks in stopControl is enough to stop it.
                        handler.postDelayed(this, TIME_CONTROL);
                    }
                }
            }
            catch(Exception e)
            {
                GestionLog.logError("RControlPermission.run : " + e.getMessage());
            }
        }

        public void stopControl()
        {
            handler.removeCallbacks(this);
        }
    }
}
