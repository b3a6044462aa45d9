/*
 * Static helpers around the Android package manager and intent system. They start apps,
 * activities, URLs, files, settings screens, store pages and installs, and they query installed
 * packages, home launchers, dream services, icons, signatures, component states and recent
 * foreground apps from usage statistics. Several launch helpers share one pattern: build an
 * Intent, check that something resolves it, optionally report the target to ManagerAnalytics,
 * start it, then call StructFacilotab.setForceHome(true). Where a helper wraps its work in
 * try/catch, a failure is logged through GestionLog and turned into false, null, 0 or an empty
 * string. Two answers are cached: the first installed camera package in a static field, and the
 * Android Go check in shared preferences.
 */
package com.bratator.utils;

import android.app.Activity;
import android.app.UiModeManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.Application.StructApplication;
import com.bratator.utils.FireBase.ManagerAnalytics;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Holds only static members, so every helper can be called with any Context and no instance. The
 * one piece of mutable shared state is the PACKAGE_CAMERA cache.
 */
public class ManagerPackageInfo {
    public static final String CLASS_NOTIFICATION = "com.bratator.FacilotabS.NotificationActivity";
    public static final String HTTP_WIFI_OPEN = "http://google.com/generate_204";
    public static final String LAUNCHER_FACILOTAB_CLASS = "com.bratator.FacilotabS.SplashScreen";
    public static final String LAUNCHER_SETTINGS_FACILOTAB_CLASS = "com.bratator.facilotabsettings.SplashScreen";
    public static final String LAUNCHER_SETTINGS_PERMISSION_CLASS = "com.bratator.facilotabsettings.PermissionActivity";
    public static final String LAUNCHER_SETTINGS_INSTALL_CLASS = "com.bratator.facilotabsettings.InstallActivity";
    public static final String CLASS_NAME_ACTIV_TAB = "com.bratator.facilotabsettings.ActivationActivity";
    public static final String CLASS_NAME_RECEIVERCMD = "com.bratator.facilotabsettings.ReceiverCmd";
    public static final String CLASS_NAME_RECEIVER_SHUTDOWN = "com.bratator.facilotabsettings.ReceiverShutdown";
    public static final String SERVICE_FACILOTAB_ADDON = "com.bratator.facilotabsettings.serviceSettings";
    public static final String CLASS_NAME_SILENT_INSTALL = "com.bratator.FacilotabS.SilentInstallAccessibilityService";
    public static final String LAUNCHER_HOME_FACILOTAB_CLASS = "com.bratator.lanceurFacilotabS.Accueil";
    public static final String BROADCAST_HOME_FACILOTAB_CLASS = "com.bratator.lanceurFacilotabS.AccueilInstallRecever";
    public static final String BROADCAST_HOME_FACILOTAB_CLASS2 = "com.bratator.lanceurFacilotabS.AccueilBootReceiver";
    public static final String BROADCAST_HOME_FACILOTAB_CLASS3 = "com.bratator.lanceurFacilotabS.AccueilBroadcastStartFacilotab";
    public static final String BROADCAST_HOME_FACILOTAB_CLASS4 = "com.bratator.lanceurFacilotabS.AccueilBroadCastService";

    public static final String LAUNCHER_AGENDA_FACILOTAB_CLASS = "com.bratator.facilotabagenda.SplashScreen";
    public static final String BROADCAST_AGENDA_FACILOTAB_CLASS = "com.bratator.facilotabagenda.BroadcastRecever";

    public static final String LAUNCHER_GAMES_FACILOTAB_CLASS = "com.bratator.facilotabgames2.SplashScreen";
    public static final String BROADCAST_GAMES_FACILOTAB_CLASS = "com.bratator.facilotabgames2.BroadcastRecever";

    public static final String LAUNCHER_WEB_FACILOTAB_CLASS = "com.bratator.facilotabweb.SplashScreen";
    public static final String HTML_WEB_FACILOTAB_CLASS = "com.bratator.facilotabweb.HandleHtml";
    public static final String URL_WEB_FACILOTAB_CLASS = "com.bratator.facilotabweb.HandleUrl";
    public static final String PDF_WEB_FACILOTAB_CLASS = "com.bratator.facilotabweb.PdfViewerActivity";

    public static final String ACTIVITY_PARTAGE_FACILOTAB_CLASS = "com.bratator.facilotabpartageS.ActivityMail";

    public static final String LAUNCHER_SETTINGS_SERVICE_CLASS = "com.bratator.facilotabsettings.serviceSettings";

    private static final String PACKAGE_NAME_HOME_FACILOTAB = "com.bratator.lanceurFacilotabS";
    public static final String PACKAGE_NAME_FACILOTAB = "com.bratator.FacilotabS.market";
    public static final String PACKAGE_NAME_FACILOTAB_SETTINGS = "com.bratator.facilotabsettings";
    public static final String PACKAGE_NAME_FACILOTAB_ADDON = "com.bratator.facilotabsettings";
    private static final String PACKAGE_NAME_SMS_MMS_FACILOTAB = "com.bratator.facilotabmessagesim2";
    public static final String PACKAGE_NAME_AGENDA_FACILOTAB = "com.bratator.facilotabagenda";

    private static final String PACKAGE_NAME_GAMES_FACILOTAB = "com.bratator.facilotabgames2";
    public static final String PACKAGE_NAME_WEB_FACILOTAB = "com.bratator.facilotabweb";

    public static final String PACKAGE_NAME_FACILOTAB_CLASS = "com.bratator.FacilotabS";
    public static final String PACKAGE_NAME_INSTALL_FACILOTAB_ACCESSIBILITY = "com.bratator.FacilotabS.market";

    public static final String PACKAGE_NAME_PARTAGE_FACILOTAB = "com.bratator.facilotabpartageS";
    private static final String PACKAGE_NAME_GOOGLE_NOW = "com.google.android.googlequicksearchbox";

    public static final String PACKAGE_NAME_SKYPE = "com.skype.raider";
    public static final String PACKAGE_NAME_ANDROID_SYSTEMUI = "com.android.systemui";
    public static final String PACKAGE_NAME_ANDROID_SYSTEM = "android";
    public static final String PACKAGE_NAME_ANDROID_SYSTEMUI2 = "android";
    public static final String PACKAGE_NAME_ANDROID_SETTINGS = "com.android.settings";

    public static final String PACKAGE_NAME_CANON_APP = "jp.co.canon.bsd.ad.pixmaprint";
    public static final String PACKAGE_NAME_CANON_SERVICE = "jp.co.canon.android.printservice.plugin";
    public static final String NAME_CANON_APP = "Canon";
    public static final String NAME_CANON_SERVICE = "Service Canon";
    private static final String ACTIVITY_INSTALL_OFFLINE_FILES = "com.google.android.voicesearch.greco3.languagepack.InstallActivity";
    public static final String PACKAGE_NAME_KEYBOARD_FACILOTAB = "com.bratator.keyboardFacilotabS";
    /**
     * Built as package, slash, class name, which is the flattened string form Android uses for a
     * ComponentName.
     */
    public static final String PACKAGE_CLASSE_KEYBOARD_FACILOTAB = PACKAGE_NAME_FACILOTAB + "/" + "com.bratator.keyboardFacilotabS.CDIPSoftKeyboard";
    public static final String NAME_KEYBOARD_FACILOTAB = "CDIPSoftKeyboard";
    public static final String PACKAGE_NAME_GOOGLE_PLAY = "com.android.vending";
    public static final String PACKAGE_NAME_HUAWEI_MARKET = "com.huawei.appmarket";
    public static final String PACKAGE_NAME_SAMSUNG_MARKET = "com.sec.android.app.samsungapps";
    public static final String PACKAGE_NAME_GOOGLE_CHROME = "com.android.chrome";

    public static final String PACKAGE_NAME_GOOGLE_LAUNCHER = "com.google.android.launcher";
    public static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    public static final String SERVICE_NAME_FACILOTAB_DREAM = "com.bratator.FacilotabS.DreamService";
    public static final String PACKAGE_NAME_GOOGLE_DUO = "com.google.android.apps.tachyon";
    public static final String PACKAGE_NAME_ANYDESK = "com.anydesk.anydeskandroid";
    public static final String PACKAGE_NAME_QUICKSUPPORT_SAMSUNG = "com.teamviewer.quicksupport.samsung";
    public static final String PACKAGE_NAME_QUICKSUPPORT = "com.teamviewer.quicksupport.market";

    /**
     * Packages that getInstalledApps accepts even when they carry FLAG_SYSTEM and system apps are
     * excluded. isAppSysValid matches them by exact string.
     */
    private static final String[] PACKAGE_SYS_VALID = {"com.android.chrome", "com.google.android.youtube", "com.android.calculator2", "com.google.android.apps.maps"};
    /**
     * Candidates that getPackageCameraValid tries in this order. The first one installed is cached
     * in PACKAGE_CAMERA.
     */
    private static final String[] PACKAGE_CAMERA_VALID = {"com.android.camera2", "com.mediatek.camera", "com.google.android.GoogleCamera", "photo.camera.hdcameras"};
    /**
     * Packages reported by isAppMasked. getInstalledApps leaves them out of every listing,
     * whatever its other flags say.
     */
    private static final String[] PACKAGE_MASKED = {PACKAGE_NAME_FACILOTAB, PACKAGE_NAME_HOME_FACILOTAB, PACKAGE_NAME_GAMES_FACILOTAB,
            PACKAGE_NAME_SMS_MMS_FACILOTAB, PACKAGE_NAME_AGENDA_FACILOTAB, PACKAGE_NAME_FACILOTAB_SETTINGS, PACKAGE_NAME_WEB_FACILOTAB,
            PACKAGE_NAME_GOOGLE_LAUNCHER, PACKAGE_NAME_PARTAGE_FACILOTAB};

    public static final String KEY_MY_PACKAGE_REPLACED = "KEY_MY_PACKAGE_REPLACED";
    public static final String DEFAULT_PACKAGE_MUSIC = "com.bratator.FacilotabS.market";
    public static final String DEFAULT_PACKAGE_VIDEO = "com.archos.mediacenter.videofree";
    public static final String DEFAULT_PACKAGE_PDF = "com.google.android.apps.pdfviewer";
    public static final String DEFAULT_PACKAGE_DOC = "cn.wps.moffice_eng";
    public static final String DEFAULT_PACKAGE_TEXT = "com.android.htmlviewer";
    public static final String FALSE_PACKAGE_FILES_FACILOTAB = "com.bratator.facilotab.files";
    /**
     * Densities that getFullResIconFromPackage tries from first to last. The first density that
     * yields a drawable for the app icon wins, so sharper icons are preferred.
     */
    private static final int[] LIST_DISPLAY = {DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XHIGH,
            DisplayMetrics.DENSITY_HIGH, DisplayMetrics.DENSITY_TV};
    /**
     * Values stored under KEY_ANDROID_GO_EDITION by isAndroidGoEdition. 0 is also the default
     * passed when reading, so a missing preference means the check has not run yet.
     */
    private static final int ANDROID_GO_EDITION_UNKNOWN = 0;
    private static final int ANDROID_GO_EDITION_TRUE = 1;
    private static final int ANDROID_GO_EDITION_FALSE = 2;

    /**
     * Screens that launchSetting can open. Each constant maps to one switch case, and a few of
     * those cases pick another screen depending on the API level.
     */
    public enum TSettings {tsKeyboard,
        tsAccessibility,
        tsDisplay,
        tsSecurity,
        tsDate,
        tsKeyBoardDefault,
        tsWifi,
        tsWifiPanel,
        tsAirplaneMode,
        tsMobileData,
        tsWifi_Advanced,
        tsUsageAccess,
        tsSelectHome,
        tsSettings,
        tsSettingsLanguage,
        tsBluetooth,
        tsDream,
        tsAccounts,
        tsAllowedInstall,
        tsWifiEasyConnect,
        tsSettingsApp}

    private static final String KEY_ANDROID_GO_EDITION = "KEY_ANDROID_GO_EDITION";
    private static final String PACKAGENAME_YOUTUBE_GO = "com.google.android.apps.youtube.mango";
    private static final String PACKAGENAME_GMAIL_GO = "com.google.android.gm.lite";
    private static final String PACKAGENAME_GOOGLE_GO = "com.google.android.apps.searchlite";
    private static final String PACKAGENAME_ASSISTANT_GO = "com.google.android.apps.assistant";

    /**
     * Scanned in order by getOldPackageNameFacilotabInstalled. A listed package counts only when
     * it is installed and not a system app.
     */
    private static final String[] PACKAGE_OLD_FACILOTAB={
            "com.bratator.lanceurFacilotabS",
            "com.bratator.facilotabgames2",
            "com.bratator.facilotabmessagesim2",
            "com.bratator.facilotabagenda",
            "com.bratator.facilotabweb",
            "com.bratator.facilotabpartageS",
            "com.bratator.keyboardFacilotabS"        };

    /**
     * Prefix of the label the market helpers send to analytics; the requested package name is
     * appended to it.
     */
    private static final String NAME_APP_OPEN_MARKET="open.market.";

    /**
     * Lazy cache for getPackageCameraValid. It stays null until an installed candidate is found,
     * and once set it is never cleared while the class stays loaded.
     */
    private static String PACKAGE_CAMERA = null;

    /**
     * Name and value pair read by sendCmdAddOn. The runtime type of data decides which Intent
     * extra method is used, and a Uri value becomes the intent data instead of an extra.
     */
    public static class TDataBroadcast{
        public String     name;
        public Object      data;

        public TDataBroadcast(String name, Object data) {
            this.name = name;
            this.data = data;
        }
    }

    /**
     * Returns an empty string when the package is not installed. For an installed package the
     * result is whatever versionName its manifest declares, which may be null.
     */
    public static String getVersionNamePackage(String packageName, Context context){
        String versionName = "";

        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static boolean isDev(){
        return false;
    }

    public static boolean launchPackageName(String packageName, Context context){
        return launchPackageName( packageName, context, null);
    }
    /**
     * Starts the entry activity given by getLaunchIntentForPackage. Returns false when the package
     * has no launchable activity or starting throws. Analytics records the launch only for
     * packages other than PACKAGE_NAME_FACILOTAB.
     */
    public static boolean launchPackageName(String packageName, Context context, ManagerAnalytics managerAnalytics){
        boolean bResult=false;

        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                if(managerAnalytics!=null && !packageName.equals(PACKAGE_NAME_FACILOTAB))
                    managerAnalytics.launchApp(packageName,null,"app_ext");
                context.startActivity(launchIntent);
                // The force-home flag is set only after startActivity returns, so a start that
                // throws leaves it unchanged.
                StructFacilotab.setForceHome(true, context);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * Defaults the target package to the calling app's own package, so className must be one of
     * its activities.
     */
    public static boolean launchClass(String className, Context context){
        return launchClass(className, context.getApplicationContext().getPackageName(), context);
    }
    public static boolean launchClass(String className, String packageName, Context context){
        return launchClass(className, packageName, context, null, null);
    }
    public static boolean launchClass(String className, String packageName, Context context, ManagerAnalytics managerAnalytics){
        return launchClass(className, packageName, context, null,managerAnalytics);
    }

    /**
     * Starts an explicit component with NEW_TASK and CLEAR_TOP, so it works from a non-activity
     * Context and an existing instance is brought forward. Each map entry becomes a string extra.
     * resolveActivity is checked first, so an unknown target is logged as a warning and yields
     * false rather than an exception.
     */
    public static boolean launchClass(String className, String packageName, Context context, HashMap<String,String> extraStr, ManagerAnalytics managerAnalytics){
        boolean bResult=false;

        try {
            Intent intent = new Intent();
            intent.setClassName(packageName, className);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(extraStr!=null && extraStr.size()>0){
                for (String key : extraStr.keySet()) {
                    intent.putExtra( key,extraStr.get(key));
                }
            }
            // This flag drives both side effects. Analytics is reported only when the target is
            // PACKAGE_NAME_FACILOTAB, while setForceHome(true) is set only for other packages;
            // launchPackageName applies the opposite analytics rule.
            boolean isFacilotabMarket=packageName.equals(PACKAGE_NAME_FACILOTAB);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                if(managerAnalytics!=null && isFacilotabMarket)
                    managerAnalytics.launchApp(packageName,null,"app_ext");
                context.startActivity(intent);
                if(!isFacilotabMarket)
                    StructFacilotab.setForceHome(true, context);
                bResult=true;
            }else{
                GestionLog.logWarning("!resolveActivity "+packageName+"/"+className);
            }
        } catch (Exception e) {
            e.printStackTrace();
            GestionLog.logError("launchClass : "+e.getMessage());
        }
        return bResult;
    }

    /**
     * Copies an asset with no alternative name. Because both names are equal, a failed open is not
     * retried.
     */
    public static boolean prepareFileFromAssets(Context context, String sourceFileName, String destFileName){
        return prepareFileFromAssets(context, sourceFileName,sourceFileName,destFileName);
    }

    /**
     * Copies asset sourceFileName to destFileName, creating missing parent folders, and returns
     * true once the copy is flushed and closed. Two cases trigger one retry with
     * sourceFileNameAlt: a missing asset, or an IOException while reading or writing. A
     * FileNotFoundException while creating the output file is only logged and gives false. The
     * retry passes the alternative as both names, so it cannot recurse again.
     */
    public static boolean prepareFileFromAssets(Context context, String sourceFileName, String sourceFileNameAlt, String destFileName){
        AssetManager assetManager = context.getAssets();
        boolean bResult = false;
        try {
            assetManager.list("");
            InputStream in = assetManager.open(sourceFileName);
            try {
                File file = new File(destFileName);
                if (file.getParentFile()!=null && !file.getParentFile().exists())
                    file.getParentFile().mkdirs();

                OutputStream out = new FileOutputStream(destFileName);
                // Streams in 1 KB chunks until read returns -1. For example, a 2,500-byte asset
                // takes three reads of 1024, 1024 and 452 bytes.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                GestionLog.logError("error prepareFileFromAssets new FileOutputStream:"+e.getMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // retry with the alternative asset name
            if(sourceFileNameAlt!=null && !sourceFileNameAlt.equals(sourceFileName))
                bResult = prepareFileFromAssets(context, sourceFileNameAlt,sourceFileNameAlt,destFileName);
            GestionLog.logError("error prepareFileFromAssets assetManager.open:"+ e.getMessage());
        }
        return bResult;
    }

    /**
     * Parses the package name out of the archive file and compares it with packageName; the
     * requested signatures are not compared here. An unreadable archive makes
     * getPackageArchiveInfo return null, the dereference throws, and the catch gives false.
     */
    public static boolean isValidApkFile(String apkFilePath,String packageName, Context context) {
        boolean result = false;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_SIGNATURES);

            if (info.packageName.equals(packageName) ) {
                result = true;
            }
        }
        catch (Exception e) {
            GestionLog.logError("error ManagerPackageInfo.isValidApkFile : "+e.getMessage());
        }

        return result;
    }

    public static boolean launchUrl(String url, String packageName, Context context){
        return launchUrl(url, packageName, context, null);
    }

    /**
     * Same as the full form with no lock and no alert extras. Any exception escaping it is logged
     * and reported as false.
     */
    public static boolean launchUrl(String url, String packageName, Context context, ManagerAnalytics managerAnalytics){
        boolean bResult =false;
        try{
            bResult = launchUrl(url, false, packageName, context, managerAnalytics);
        }catch (Exception e){
            GestionLog.logError("error ManagerPackageInfo.launchUrl : "+e.getMessage());
        }
        return bResult;
    }
    public static boolean launchUrl(String url, boolean bLocked, String packageName, Context context, ManagerAnalytics managerAnalytics){
        return launchUrl(url, bLocked, false, packageName, context, managerAnalytics);
    }
    /**
     * Opens url with ACTION_VIEW. For PACKAGE_NAME_FACILOTAB or PACKAGE_NAME_WEB_FACILOTAB, the
     * URL goes to the URL_WEB_FACILOTAB_CLASS activity inside the calling app. Otherwise the
     * intent is limited to packageName, or open to any handler when packageName is null. bLocked
     * and bFromAlert each add a true boolean extra whose key comes from an app string resource.
     */
    public static boolean launchUrl(String url, boolean bLocked, boolean bFromAlert, String packageName, Context context, ManagerAnalytics managerAnalytics){
        boolean bResult =false;
        try{
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean isWebFacilotab = (packageName!=null && (packageName.equals(PACKAGE_NAME_FACILOTAB) || packageName.equals(PACKAGE_NAME_WEB_FACILOTAB)));
            if (isWebFacilotab)
                i.setClassName(context.getApplicationContext().getPackageName(), URL_WEB_FACILOTAB_CLASS);
            else
                i.setPackage(packageName);
            if (bLocked) i.putExtra(context.getString(R.string.KEY_LOCKED), true);
            if (bFromAlert) i.putExtra(context.getString(R.string.KEY_MESSAGE), true);

            ComponentName cmpName = i.resolveActivity(context.getPackageManager());
            if (cmpName != null) {
                // Analytics records the package that actually resolved, which may differ from the
                // one requested. It is skipped for the in-app viewer.
                if (managerAnalytics!=null && !isWebFacilotab)
                    managerAnalytics.launchApp(cmpName.getPackageName(),null,"app_ext");
                context.startActivity(i);
                StructFacilotab.setForceHome(true, context);
                bResult=true;
            }else if(packageName!=null){
                return launchUrl(url, bLocked, null, context, managerAnalytics);
            }
        }catch (Exception e){
            GestionLog.logError("error ManagerPackageInfo.launchUrl with lock info : "+e.getMessage());
            // An exception during the first attempt falls back to any viewer in the same way.
            if(packageName!=null){
                return launchUrl(url, bLocked, null, context, managerAnalytics);
            }
        }

        return bResult;
    }

    /**
     * Opens a local file through the app's FileProvider with a read grant. The web package gets
     * the in-app HTML activity of the calling app; any other packageName gets ACTION_VIEW limited
     * to that package. The MIME type comes from the lower-cased extension, so Page.HTML gives html
     * and text/html, while an unknown extension gives a null type.
     */
    public static boolean launchFileHtml(String fileName, String packageName, Context context){
        boolean bResult =false;
        try{

            Intent i = null;
            if(PACKAGE_NAME_WEB_FACILOTAB.equals(packageName)) {
                i = new Intent();
                i.setClassName(context.getApplicationContext().getPackageName(), HTML_WEB_FACILOTAB_CLASS);
            }else{
                i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setPackage(packageName);
            }

            File file = new File(fileName);
            String extension = FilenameUtils.getExtension(fileName);
            extension = extension.toLowerCase();

            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            String mimeType = myMime.getMimeTypeFromExtension(extension);
            // open correct file
            Uri apkURI = FileProvider.getUriForFile(
                    context,
                    "com.bratator.FacilotabS.market.provider", file);
            // A file outside the provider's configured paths makes getUriForFile throw. That lands
            // in the catch, and the method returns false.
            i.setDataAndType(apkURI, mimeType);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // There is no resolve check here, so a missing handler surfaces as an exception and
            // false.
            context.startActivity(i);
            StructFacilotab.setForceHome(true, context);
            return true;

        }catch (Exception e){
            GestionLog.logError("error ManagerPackageInfo.launchFileHtml : "+e.getMessage());
        }

        return bResult;
    }


    /**
     * Sends ACTION_SEND with url as text/html data to packageName. With no resolve check and no
     * NEW_TASK flag, a missing handler, or a Context that cannot start activities without a task,
     * ends in the catch with false.
     */
    public static boolean openFileHtml(String url, String packageName, Context context){
        boolean bResult =false;
        try{

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setPackage(packageName);
            i.setDataAndType(Uri.parse(url),"text/html");
            context.startActivity(i);
            return true;

        }catch (Exception e){
            GestionLog.logError("error ManagerPackageInfo.launchOpenFileHtml : "+e.getMessage());
        }

        return bResult;

    }

    /**
     * Opens the screen for settingType. The result is false only when an exception escapes; a
     * screen that fails to resolve inside launchTypeIntent still gives true, because that result
     * is only consulted in the tsWifiEasyConnect fallback.
     */
    public static boolean launchSetting(TSettings settingType, Context context, ManagerAnalytics managerAnalytics){
        boolean bFound = true;
        try {
            // Fetched for every setting type, but only tsKeyBoardDefault uses it: that case shows
            // the system input method picker instead of a settings screen.
            InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

            switch (settingType){
                case tsKeyboard:
                    launchTypeIntent(Settings.ACTION_INPUT_METHOD_SETTINGS, context, managerAnalytics);
                    break;
                case tsAccessibility:
                    launchTypeIntent(Settings.ACTION_ACCESSIBILITY_SETTINGS, context, managerAnalytics);
                    break;
                case tsKeyBoardDefault:
                    manager.showInputMethodPicker();
                    break;
                case tsDisplay:
                    launchTypeIntent(Settings.ACTION_DISPLAY_SETTINGS, context, managerAnalytics);
                    break;
                case tsSecurity:
                    launchTypeIntent(Settings.ACTION_SECURITY_SETTINGS, context, managerAnalytics);
                    break;
                case tsDate:
                    launchTypeIntent(Settings.ACTION_DATE_SETTINGS, context, managerAnalytics);
                    break;
                case tsSettings:
                    launchTypeIntent(Settings.ACTION_SETTINGS, context, managerAnalytics);
                    break;
                case tsSettingsApp:
                    // Passes the app's own package, so the details screen opens on this app
                    // through a package: data Uri.
                    launchTypeIntent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, context, context.getPackageName(), managerAnalytics);
                    break;
                case tsWifi:
                    launchTypeIntent(Settings.ACTION_WIFI_SETTINGS, context, managerAnalytics);
                    break;
                case tsAccounts:
                    launchTypeIntent(Settings.ACTION_SYNC_SETTINGS, context, managerAnalytics);
                    break;
                case tsAllowedInstall:
                    // From API 26, installing from unknown sources is a per-app permission, so the
                    // per-app screen for this package is opened. Earlier versions show the global
                    // switch on the security screen.
                    if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O)
                        launchTypeIntent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, context,context.getPackageName(), managerAnalytics);
                    else
                        launchTypeIntent(Settings.ACTION_SECURITY_SETTINGS, context, managerAnalytics);
                    break;
                case tsWifiPanel:
                    // API 30 and up uses the internet connectivity panel action; older versions
                    // open the full Wi-Fi settings.
                    if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.R){
                        launchTypeIntent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, context, managerAnalytics);
                    }else{
                        launchTypeIntent(Settings.ACTION_WIFI_SETTINGS, context, managerAnalytics);
                    }
                    break;
                case tsWifiEasyConnect:
                    // Below API 29 this case opens nothing. From API 31 the enrollee responder
                    // mode must also be supported. If both checks pass, the QR scanner screen for
                    // joining a network opens; otherwise a vendor camera QR action is tried, and
                    // if that does not resolve, the plain Wi-Fi settings open.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        boolean bEasyCertificadeSupported = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                            bEasyCertificadeSupported = GestionConnectivity.getWifiManager(context).isEasyConnectEnrolleeResponderModeSupported();
                        if (GestionConnectivity.getWifiManager(context).isEasyConnectSupported() && bEasyCertificadeSupported) {
                            launchTypeIntent("android.settings.WIFI_DPP_ENROLLEE_QR_CODE_SCANNER", context, managerAnalytics);
                        } else {
                            if (!launchTypeIntent("com.sec.android.app.camera.action.SCAN_QR_CODE", context, managerAnalytics))
                                launchTypeIntent(Settings.ACTION_WIFI_SETTINGS, context, managerAnalytics);
                        }
                    }
                    break;
                case tsUsageAccess:
                    launchTypeIntent(Settings.ACTION_USAGE_ACCESS_SETTINGS, context, managerAnalytics);
                    break;
                case tsWifi_Advanced:
                    launchTypeIntent(Settings.ACTION_WIFI_IP_SETTINGS, context, managerAnalytics);
                    break;
                case tsBluetooth:
                    launchTypeIntent(Settings.ACTION_BLUETOOTH_SETTINGS, context, managerAnalytics);
                    break;
                case tsDream:
                    launchTypeIntent(Settings.ACTION_DREAM_SETTINGS, context, managerAnalytics);
                    break;
                case tsAirplaneMode:
                    launchTypeIntent(Settings.ACTION_AIRPLANE_MODE_SETTINGS, context, managerAnalytics);
                    break;
                case tsSettingsLanguage:
                    launchTypeIntent(Settings.ACTION_LOCALE_SETTINGS, context, managerAnalytics);
                    break;
                case tsMobileData:
                    // Mobile data uses an explicit settings component rather than an action
                    // string; see launchIntentSystemData.
                    launchIntentSystemData(context);
                    break;
                case tsSelectHome:
                    launchTypeIntent(Settings.ACTION_HOME_SETTINGS, context, managerAnalytics);
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            GestionLog.logError("error ManagerPackageInfo.launchSetting : "+e.getMessage());
            bFound = false;
        }
        return bFound;
    }

    /**
     * Same as the four-argument form with no package data attached.
     */
    private static boolean launchTypeIntent(String typeIntent, Context context, ManagerAnalytics managerAnalytics){
        return launchTypeIntent(typeIntent, context, null, managerAnalytics);
    }

    /**
     * Builds an intent for action typeIntent with NEW_TASK and CLEAR_TOP. When packageName is
     * given, the data becomes "package:" followed by that name. Returns true only when an activity
     * resolves and starts, and analytics records the package of the resolved component.
     */
    private static boolean launchTypeIntent(String typeIntent, Context context, String packageName, ManagerAnalytics managerAnalytics){
        try{
            Intent intent = new Intent(typeIntent);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(packageName!=null)
                intent.setData(Uri.parse("package:" + packageName));
            ComponentName cmp = intent.resolveActivity(context.getPackageManager());
            if (cmp != null) {
                if (managerAnalytics != null)
                    managerAnalytics.launchApp(cmp.getPackageName(),null,"app_ext");
                context.startActivity(intent);
                StructFacilotab.setForceHome(true, context);
                return true;
            }
        }catch (Exception e){
            GestionLog.logError("error launchTypeIntent : "+e.getMessage());
        }
        return false;
    }

    /**
     * Targets the DataUsageSummaryActivity class of the system settings package directly. On a
     * device without that class, startActivity throws and the method returns false.
     */
    private static boolean launchIntentSystemData(Context context){
        try{
            Intent dataUsageIntent = new Intent(Intent.ACTION_MAIN);
            dataUsageIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            dataUsageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(dataUsageIntent);
            StructFacilotab.setForceHome(true, context);
            return true;
        }catch (Exception e){
            GestionLog.logError("error launchIntentSystemData : "+e.getMessage());
        }
        return false;
    }

    public static boolean launchSelectHome(Context context){
        return launchSelectHome(context, false);
    }

    /**
     * With bForceSettingsDefault, the home intent is restricted to the package currently set as
     * default home, so that launcher opens directly. Without it, or when no default is set, the
     * plain home intent lets the system use its default or show its chooser.
     */
    public static boolean launchSelectHome(Context context, boolean bForceSettingsDefault){
        try{
            Intent httpIntent = new Intent(Intent.ACTION_MAIN);
            httpIntent.addCategory(Intent.CATEGORY_HOME);
            httpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageHomeDefault = bForceSettingsDefault ? getDefaultHomeSelected(context.getPackageManager()):null;
            if(packageHomeDefault!=null)
                httpIntent.setPackage(packageHomeDefault);

            context.startActivity(httpIntent);
            return true;
        }catch (Exception e){
            GestionLog.logError("error launchSelectHome : "+e.getMessage());
        }
        return false;
    }

    /**
     * Sends the plain home intent with no flags and no package restriction. It reports false only
     * when starting throws.
     */
    public static boolean launchDefaultHome(Context context){
        try{

            Intent httpIntent = new Intent(Intent.ACTION_MAIN);
            httpIntent.addCategory(Intent.CATEGORY_HOME);
            context.startActivity(httpIntent);
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Starts video capture for a result with REQ_CODE_VIDEO, but only when some app resolves
     * ACTION_VIDEO_CAPTURE. With a videoPath, API 24 and up pass a FileProvider content Uri plus
     * read and write grants so the camera app can write the file; older versions pass a file Uri.
     * Without a path, the camera app chooses where to save.
     */
    public static boolean launchVideoCapture(Activity activity, String videoPath, int REQ_CODE_VIDEO){
        boolean bLaunch=false;
        try{
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            // Ensure that there's a camera activity to handle the intent
            if (takeVideoIntent.resolveActivity(activity.getApplicationContext().getPackageManager()) != null) {
                // File where the video should go
                if(videoPath!=null){
                    Uri photoURI;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoURI = FileProvider.getUriForFile(activity,
                                "com.bratator.FacilotabS.market.provider", new File(videoPath));
                        takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } else {
                        photoURI = Uri.fromFile(new File(videoPath));
                    }
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                }

                activity.startActivityForResult(takeVideoIntent, REQ_CODE_VIDEO);
                bLaunch=true;
            }
        }catch(Exception e){
            GestionLog.logError("error launchVideoCapture : "+e.getMessage());
        }
        return bLaunch;
    }


    /**
     * Any failure to look the package up, including the not-found case, is treated as not
     * installed and logged as a warning.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            GestionLog.logWarning("error isPackageInstalled : " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Compares with getDefaultHomeSelected, which yields null when no default is chosen. In that
     * case the answer is false even if packageNameHome is installed.
     */
    public static boolean isDefaultHomeSelected(Context context, String packageNameHome){
        boolean bFound=false;
        try {
            String packageNameHomeDefault  = getDefaultHomeSelected(context.getPackageManager());
            if(packageNameHomeDefault!=null && packageNameHomeDefault.equals(packageNameHome)){
                bFound=true;
            }
        } catch (Exception e) {
            GestionLog.logError("isDefaultHomeSelected : " + e.getMessage());
        }
        return bFound;
    }

    /**
     * Resolves the home intent with MATCH_DEFAULT_ONLY and returns the package of the resulting
     * activity. A null resolution throws inside the try and leaves the result null.
     */
    public static String getDefaultHomeSelected(PackageManager pmManager) {
        String packageName = null;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo resolveInfo = pmManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            packageName = resolveInfo.activityInfo.packageName;
        } catch (Exception e) {
            GestionLog.logError("error getDefaultHomeSelected =" + e.getMessage());
        }

        // When no default home has been chosen, resolution lands on the system chooser, whose
        // package is "android". That value is mapped to null so callers see "no default".
        if(packageName!=null && packageName.equals("android"))
            packageName=null;

        return packageName;
    }

    /**
     * Walks all home activities. When a default home package is set, it returns the first of that
     * package's activities; otherwise it returns the first home activity in query order. Returns
     * null when the list is empty or nothing matches.
     */
    public static ComponentName getDefaultHome(Context context) {
        ComponentName cmpDefaultHome = null;

        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            List<ResolveInfo> lst = pm.queryIntentActivities(intent, 0);
            GestionLog.log("lst = "+lst);

            if(lst!=null) {

                String packageNameHomeDefault = getDefaultHomeSelected(pm);
                GestionLog.log("packageNameHomeDefault = "+packageNameHomeDefault);
                for (ResolveInfo info : lst) {
                    try{
                        if(packageNameHomeDefault==null || packageNameHomeDefault.equals(info.activityInfo.packageName)) {
                            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                        }
                    }catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error getDefaultHome ="+e.getMessage());
        }

        return cmpDefaultHome;
    }

    /**
     * Appends to lst without clearing it, adding the package of every activity in the launcher
     * category; a package with two launcher activities is added twice. Returns true once the query
     * succeeds, even with zero matches.
     */
    public static boolean getListPackageApplicationLauncher(Context context, List<String> lst){
        boolean bRet = false;

        try{
            PackageManager packageManager = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            List<ResolveInfo> appList = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo: appList) {
                lst.add(resolveInfo.activityInfo.packageName);
            }
            bRet=true;
        }catch (Exception ex){
            GestionLog.logError("error getListPackageApplicationLauncher : "+ex.getMessage());
        }

        return bRet;
    }

    /**
     * Same as getListPackageApplicationLauncher but for home-category activities, so it collects
     * the installed launchers, again appending and possibly repeating a package.
     */
    public static boolean getListPackageApplicationLauncherHome(Context context, List<String> lst){
        boolean bRet = false;

        try{
            PackageManager packageManager = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_HOME);

            List<ResolveInfo> appList = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo: appList) {
                lst.add(resolveInfo.activityInfo.packageName);
            }
            bRet=true;
        }catch (Exception ex){
            GestionLog.logError("error getListPackageApplicationLauncherHome : "+ex.getMessage());
        }
        return bRet;
    }

    /**
     * Unlike getDefaultHomeSelected, this keeps the "android" package of the chooser. A caller may
     * therefore get that value when no default home is set.
     */
    public static String getPackageNameHomeSelected(Context context){
        String packageName = null;
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            PackageManager pm = context.getPackageManager();

            ResolveInfo resolveInfo = pm.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY);
            packageName  = resolveInfo.activityInfo.packageName;
        } catch (Exception e) {
            GestionLog.logError("error getPackageNameHomeSelected : " + e.getMessage());
        }
        return packageName;
    }

    /**
     * Exact match against PACKAGE_SYS_VALID. A null name throws on equals, is caught and gives
     * false.
     */
    private static boolean isAppSysValid(String packageName){
        try{
            for(String sys: PACKAGE_SYS_VALID){
                if(packageName.equals(sys))
                    return true;
            }
        }catch (Exception e){
            GestionLog.logError("error isAppSysValid : " + e.getMessage());
        }
        return false;
    }

    /**
     * Exact match against PACKAGE_MASKED. A null name is caught and treated as not masked.
     */
    public static boolean isAppMasked(String packageName){
        try{
            for(String sys: PACKAGE_MASKED){
                if(packageName.equals(sys))
                    return true;
            }
        }catch (Exception e){
            GestionLog.logError("error isAppMasked : " + e.getMessage());
        }
        return false;
    }

    /**
     * Loads the app icon resource through a context of the target package, trying each density in
     * LIST_DISPLAY in turn. An exception or OutOfMemoryError at one density moves on to the next.
     * If none gives a drawable, it falls back to ApplicationInfo.loadIcon, which supplies the
     * default icon for an app without one.
     */
    private static Drawable getFullResIconFromPackage(Context context, PackageManager pm, PackageInfo packageInfo){
        Drawable resIconBitmap=null;

        try {
            // Re-reads the package info to get applicationInfo.icon, the resource id the density
            // lookups need.
            PackageInfo pak=pm.getPackageInfo(packageInfo.packageName, 0);
            Context ctx=context.createPackageContext(packageInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
            resIconBitmap = null;

            // try the highest densities first
            for (int resDen : LIST_DISPLAY) {
                try {
                    resIconBitmap = ctx.getResources().getDrawableForDensity(pak.applicationInfo.icon, resDen);

                    if (resIconBitmap != null)
                        break;
                } catch (Exception e) {
                    resIconBitmap = null;
                }
                catch (OutOfMemoryError errMem){
                    GestionLog.logError("error getFullResIconFromPackage OutOfMemoryError 1 : " + errMem.getMessage());
                }
            }

            if (resIconBitmap == null) {
                resIconBitmap = packageInfo.applicationInfo.loadIcon(pm);
            }
        } catch (Exception e) {
            GestionLog.logError("error getFullResIconFromPackage : "+e.getMessage());
            resIconBitmap = null;
        }
        catch (OutOfMemoryError errMem){
            GestionLog.logError("error getFullResIconFromPackage OutOfMemoryError 2 : " + errMem.getMessage());
        }
        return resIconBitmap;
    }

    /**
     * Returns null when the package is unknown or no icon could be loaded.
     */
    public static Drawable getIconApp(Context context, String packageName){
        Drawable icone=null;

        try{
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

            icone = getFullResIconFromPackage(context,  pm, packageInfo);
        }catch (Exception ex){
            GestionLog.logError("error getIconApp : "+ex.getMessage());
        }

        return icone;
    }

    /**
     * Writes the icon to applicationIconFileName through GestionImage and returns the drawable.
     * Nothing is written when no icon is found, and the outcome of the write is not passed back.
     */
    public static Drawable saveIconApp(Context context, String packageName, String applicationIconFileName){
        Drawable bitmap = getIconApp(context, packageName);
        if(bitmap!=null){
            GestionImage.saveDrawbleToFile(bitmap, applicationIconFileName);
        }
        return bitmap;
    }

    /**
     * Opens the offline speech language pack activity of the search app by explicit component.
     * Returns false when that app or activity is missing, because startActivity then throws.
     */
    public static boolean launchInstallLanguageSpeek(Context context){
        Intent intentLaunchActivity = new Intent();
        intentLaunchActivity.setComponent(new ComponentName(PACKAGE_NAME_GOOGLE_NOW, ACTIVITY_INSTALL_OFFLINE_FILES));
        intentLaunchActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try{
            context.startActivity(intentLaunchActivity);
            return true;
        }catch (Exception ex){
            GestionLog.logError("launchInstallLanguageSpeek : "+ex.getMessage());
            return false;
        }
    }

    /**
     * Appends installed packages to lstApp. A package is kept when it is not masked, and system
     * apps are allowed, or it is in PACKAGE_SYS_VALID, or it lacks FLAG_SYSTEM. When
     * bIncludeOnlyLauncher is set, it must also have a launcher activity. The list is sorted by
     * StructApplication's natural order when bSort is set.
     */
    public static boolean getInstalledApps(List<StructApplication> lstApp, Context context, boolean bIncluedSystem, boolean bIncludeOnlyLauncher, boolean bSort) {
        boolean bRet = false;
        try {

            List<String> lstPackageLauncher = new ArrayList<String>();
            // If launcher-only filtering is requested but the launcher query fails, the scan is
            // skipped and the method still returns true with nothing added.
            boolean bHasLauncher = !bIncludeOnlyLauncher || getListPackageApplicationLauncher(context, lstPackageLauncher);

            if(bHasLauncher) {
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> packList = pm.getInstalledPackages(0);
                for (int i = 0; i < packList.size(); i++) {
                    PackageInfo pak = packList.get(i);

                    // Example: with bIncluedSystem false, a system calculator listed in
                    // PACKAGE_SYS_VALID passes and another system app does not. A masked package
                    // is excluded whatever the other flags are.
                    if ((bIncluedSystem || isAppSysValid(pak.packageName) || ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) == 0) && !isAppMasked(pak.packageName) &&
                            (!bIncludeOnlyLauncher || lstPackageLauncher.contains(pak.packageName))
                    ) {
                        StructApplication structApp = new StructApplication();
                        structApp.setAppName(pak.applicationInfo.loadLabel(pm).toString());
                        structApp.setPackageName(pak.packageName);
                        structApp.setVersionName(pak.versionName);
                        structApp.setVersionCode(pak.versionCode);
                        // Icons are loaded during the scan, so each kept package may try up to
                        // four densities and then loadIcon.
                        structApp.setIcon(getFullResIconFromPackage(context, pm, pak));
                        structApp.setIsShow(false);
                        structApp.setSystem((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                        structApp.setInstalled(true);
                        lstApp.add(structApp);
                    }
                }
                if(bSort && lstApp.size()>0) Collections.sort(lstApp);
            }
            bRet = true;
        } catch (Exception ex) {
            GestionLog.logError("error getInstalledApps : " + ex.getMessage());
        }
        return bRet;
    }

    /**
     * Builds a full StructApplication for one installed package, including its system and
     * debuggable flags. Any lookup failure is logged and gives null, which isSystemApp relies on
     * to fall into its catch.
     */
    public static StructApplication getAppInfo(Context context, String packageName){
        StructApplication structApp = null;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pak = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            structApp = new StructApplication();
            structApp.setAppName(pak.applicationInfo.loadLabel(pm).toString());
            structApp.setPackageName(pak.packageName);
            structApp.setVersionName(pak.versionName);
            structApp.setVersionCode(pak.versionCode);
            structApp.setIcon(getFullResIconFromPackage(context, pm, pak));
            structApp.setIsShow(false);
            structApp.setSystem((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            structApp.setInstalled(true);
            structApp.setDebug(((pak.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
        } catch (Exception ex) {
            GestionLog.logError("error getAppInfo : "+ex.getMessage(),"testManagerPackageInfo.txt");
            structApp = null;
        }
        return structApp;
    }

    /**
     * True only when the launcher query succeeds and lists packageName.
     */
    public static boolean existLauncherInPackage(Context context, String packageName){
        boolean bExist= false;
        try{
            List<String> lstPackageLauncher = new ArrayList<String>();
            if(getListPackageApplicationLauncher(context, lstPackageLauncher)){
                bExist = lstPackageLauncher.contains(packageName);
            }
        }catch (Exception ex){
            GestionLog.logWarning("error existLauncherInPackage : "+ex.getMessage());
        }
        return bExist;
    }

    /**
     * Finds the service named classeName in packageName and returns its label, package and class;
     * if several entries match, the last one wins. Returns null when the package or service is
     * missing, or when the package declares no services and the length check throws.
     */
    public static StructApplication getServiceInfo(Context context, String packageName, String classeName){
        StructApplication structApp = null;

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES );

            ServiceInfo[] serviceList= packageInfo.services;
            if(serviceList.length>0){
                for(ServiceInfo service : serviceList){
                    if(service.name.equals(classeName)){
                        // The label resource belongs to the target package, so that package's
                        // resources are loaded instead of this app's.
                        Resources resources = pm.getResourcesForApplication(packageName);
                        structApp = new StructApplication();
                        structApp.setAppName(resources.getString(service.labelRes));
                        structApp.setPackageName(packageInfo.packageName);
                        structApp.setClassName(service.name);
                    }
                }
            }
        } catch (Exception ex) {
            GestionLog.logError("error getServiceInfo : "+ex.getMessage(),"ManagerPackageInfo.txt");
        }
        return structApp;
    }

    /**
     * Lists every service that handles the dream service action. Each entry gets the service's own
     * label, or the app label when it has none, and an icon from the service or the app. When its
     * metadata points to an XML resource with a settingsActivity attribute, that activity name is
     * stored too. An exception on any service ends the loop but keeps entries already added.
     */
    public static List<StructApplication> getListServicesDaydream(Context context){
        List<StructApplication> lstServices = new ArrayList<>();

        String sDreamInterface = "android.service.dreams.DreamService";

        try {
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(sDreamInterface, null);

            List<ResolveInfo> lstInfo = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);

            for(ResolveInfo resolveInfo: lstInfo){
                ServiceInfo service = resolveInfo.serviceInfo;

                Resources resources = pm.getResourcesForApplication(service.packageName);

                StructApplication structApp = new StructApplication();
                structApp.setPackageName(service.packageName);
                PackageInfo pak=null;
                if (service.labelRes != 0) {
                    structApp.setAppName(resources.getString(service.labelRes));
                }else {
                    pak = pm.getPackageInfo(service.packageName, PackageManager.GET_SERVICES );
                    structApp.setAppName(pak.applicationInfo.loadLabel(pm).toString());
                }
                structApp.setClassName(service.name);

                // A service without its own icon (id 0) takes the app icon. pak is fetched here
                // only if the label branch did not already load it.
                Drawable icone = service.icon != 0 ? resources.getDrawable(service.icon) : null;
                if(icone == null) {
                    if (pak==null) pak = pm.getPackageInfo(service.packageName, PackageManager.GET_SERVICES);
                    icone = getFullResIconFromPackage(context, pm, pak);
                }
                structApp.setIcon(icone);

                // look for the settings activity declared in the dream metadata
                final Bundle metaData = service.metaData;
                if (metaData != null) {
                    // Each metadata value is read as an int resource id and parsed as XML. The
                    // first attribute named settingsActivity ends the scan of that resource.
                    for(String metaKey: metaData.keySet()){
                        boolean bEnd=false;
                        int resId = metaData.getInt(metaKey);
                        XmlResourceParser parser = resources.getXml(resId);
                        int eventType = parser.getEventType();

                        while (eventType != XmlPullParser.END_DOCUMENT && !bEnd) {
                            if (eventType == XmlPullParser.START_TAG) {
                                for(int iAttr=0; iAttr<parser.getAttributeCount(); iAttr++){
                                    if(parser.getAttributeName(iAttr).equals("settingsActivity")){
                                        // Every slash in the attribute value is removed before the
                                        // value is used as the class name of the component.
                                        String sActivityName = parser.getAttributeValue(iAttr).replace("/","");

                                        Intent intentActivity = new Intent();
                                        intentActivity.setComponent(new ComponentName(service.packageName, sActivityName));
                                        List<ResolveInfo> lst = pm.queryIntentActivities(intentActivity, PackageManager.GET_META_DATA);
                                        // The name is stored only when exactly one activity in the
                                        // service's package matches it, so an unknown class leaves
                                        // the settings activity unset.
                                        if(lst.size()==1)
                                            structApp.setActivitySettings(sActivityName);
                                        bEnd=true;

                                        break;
                                    }
                                }
                            }
                            if(bEnd) break;
                            parser.next();
                            eventType = parser.getEventType();
                        }
                    }
                }

                lstServices.add(structApp);
            }
        } catch (Exception ex) {
            GestionLog.logError("error getListServicesDaydream : "+ex.getMessage(),"ManagerPackageInfo.txt");
        }
        return lstServices;
    }

    /**
     * Same test as existLauncherInPackage, but without its own try/catch around the list handling.
     */
    public static boolean isLauncherApp(Context context, String packageName){
        boolean bFound=false;

        List<String> lst = new ArrayList<>();
        if(getListPackageApplicationLauncher(context,lst)){
            return lst.contains(packageName);
        }
        return bFound;
    }

    /**
     * Returns 0 when the package is not found.
     */
    public static int getVersionCode(Context context, String packageName){
        int versionCode=0;

        try {
            PackageInfo pak = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionCode = pak.versionCode;
        }catch (Exception ex){
            GestionLog.logError("error getVersionCode : "+ex.getMessage());
        }
        return versionCode;
    }

    /**
     * Empty string when the package is not found, otherwise the value from the package's manifest.
     */
    public static String getVersionName(Context context, String packageName){
        String versionName = "";

        try {
            PackageInfo pak = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName = pak.versionName;
        }catch (Exception ex){
            GestionLog.logError("error getVersionCode : "+ex.getMessage());
        }
        return versionName;
    }

    /**
     * Returns the label shown for the app, or an empty string when the package is not found.
     */
    public static String getNameApp(Context context, String packageName){
        String appName = "";

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo pak = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            appName =  pak.applicationInfo.loadLabel(packageManager).toString();
        }catch (Exception ex){
            GestionLog.logError("error getNameApp : "+ex.getMessage());
        }
        return appName;
    }


    //must have androidx.core.content.FileProvider to work
    public static boolean openFileWithApp(String fileName, String packageName, Context context, ManagerAnalytics managerAnalytics){
        return openFileWithApp(fileName,packageName, context, null,managerAnalytics);
    }
    /**
     * Opens an existing file through the FileProvider with read access and returns false when the
     * file is missing or nothing handles it. The web package routes to the in-app PDF activity of
     * the calling app. Another package is set as the target only if it is installed; otherwise any
     * viewer may open the file. Each map entry becomes a string extra.
     */
    public static boolean openFileWithApp(String fileName, String packageName, Context context, HashMap<String,String> extras, ManagerAnalytics managerAnalytics){
        boolean bResult =false;
        File file = new File(fileName);
        try{
            if(file.exists()) {

                Intent i = null;
                if(PACKAGE_NAME_WEB_FACILOTAB.equals(packageName)) {
                    i = new Intent();
                    i.setClassName(context.getApplicationContext().getPackageName(), PDF_WEB_FACILOTAB_CLASS);
                }else {
                    i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(isPackageInstalled( context, packageName ))
                        i.setPackage(packageName);
                }

                String extension = FilenameUtils.getExtension(fileName);
                extension = extension.toLowerCase();

                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                String mimeType = myMime.getMimeTypeFromExtension(extension);
                // open correct file
                Uri apkURI = FileProvider.getUriForFile(
                        context,
                        "com.bratator.FacilotabS.market.provider", file);
                i.setDataAndType(apkURI, mimeType);

                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if(extras!=null && extras.size()>0){
                    for (String key : extras.keySet()) {
                        i.putExtra( key,extras.get(key));
                    }
                }
                // If the chosen package cannot handle this MIME type, the restriction is dropped.
                // For example, a document type aimed at a video player falls back to any matching
                // viewer.
                if(context.getPackageManager().resolveActivity(i, 0) == null && i.getPackage()!=null)
                    i.setPackage(null);

                // Read permission on the Uri is granted to every package among the matching
                // activities, not only the one that resolves.
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName, apkURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                ComponentName cmpName = i.resolveActivity(context.getPackageManager());
                if (cmpName != null) {
                    // Analytics gets the requested package when one is still set, otherwise the
                    // package that resolved.
                    if(managerAnalytics!=null)
                        managerAnalytics.launchApp(i.getPackage()!=null?i.getPackage():cmpName.getPackageName(),null,"app_ext");
                    context.startActivity(i);
                    return true;
                }
            }
        }catch (Exception e){
            GestionLog.logError("error openFilewithApp : "+e.getMessage());
        }

        return bResult;
    }

    /**
     * Maps the message's content kind to a default viewer package. Kinds are checked in the order
     * video, text, document or slide or sheet, music, PDF, and a message of none of these kinds
     * gives an empty string.
     */
    public static String getPackageDefault(StructDataMessage message){
        String packageDefault = "" ;
        try {
            if(message.isVideo()){
                packageDefault = DEFAULT_PACKAGE_MUSIC;
            }else if(message.isText()){
                packageDefault = DEFAULT_PACKAGE_TEXT;
            }else if(message.isDoc() || message.isSlide() || message.isSheet()){
                packageDefault = DEFAULT_PACKAGE_DOC;
            }else if(message.isMusic()){
                packageDefault = DEFAULT_PACKAGE_MUSIC;
            }else if(message.isPDF()){
                packageDefault = PACKAGE_NAME_WEB_FACILOTAB;
            }
        }catch (Exception e){
            GestionLog.logError("error getPackageDefault : "+e.getMessage());
        }
        return packageDefault;
    }

    /**
     * Model checks use a substring match on Build.MODEL, so any model name containing the text
     * counts.
     */
    public static boolean isHelium(){
        return  Build.MODEL.contains("Helium");
    }

    public static boolean isXenon(){
        return  Build.MODEL.contains("Xenon");
    }

    /**
     * Case-insensitive substring match on the manufacturer string returned by SystemInfos.
     */
    public static boolean isHuawei(){
        return SystemInfos.getManufacturer().toLowerCase().contains("huawei");
    }

    public static boolean isArchosT101X4G(){
        return  Build.MODEL.contains("Archos T 101X 4G");
    }

    public static boolean isArchosT1014G(){
        return  Build.MODEL.contains("Archos T 101 4G");
    }

    /**
     * True when either of the two model checks just above matches.
     */
    public static boolean isManageInternalMedias(){
        return isArchosT101X4G() || isArchosT1014G();
    }

    /**
     * Besides the substring check, it logs the result on each call.
     */
    public static boolean isCore3G(){
        boolean bIsCore3G = Build.MODEL.contains("Core 101 3G");
        GestionLog.log("isCore3G = "+bIsCore3G);
        return  bIsCore3G;
    }

    public static boolean isPlatinum(){
        return  Build.MODEL.contains("101 Platinum 3G");
    }

    public static boolean isSense101X(){
        return  Build.MODEL.contains("Sense 101x");
    }

    /**
     * Exact, case-sensitive match on the model from SystemInfos, unlike the substring checks
     * above.
     */
    public static boolean isThomson13p(){
        return SystemInfos.getModel().equals("TEO13P");
    }

    /**
     * Model-based test that is true when any of the four model checks matches; the overload below
     * tests the telephony service instead.
     */
    public static boolean isTablet3G(){
        return isHelium() || isXenon() || isPlatinum() || isSense101X();
    }

    /**
     * True when the telephony service reports a GSM phone type. A missing telephony service or an
     * error gives false.
     */
    public static boolean isTablet3G(Context context){
        boolean bRet=false;

        try{
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            bRet = telMgr!=null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
        }catch(Exception e){
            GestionLog.logError("isTablet3G(context) : "+e.getMessage());
        }

        return bRet;
    }
    public static boolean isCdipInstall(Context context){
        return false;
    }

    /**
     * Free space on the default external folder from ManageDisk in whole megabytes: available
     * blocks times block size, divided by 1,048,576 and rounded down. For example, 2,000,000
     * blocks of 4096 bytes is 8,192,000,000 bytes, which gives 7812 MB. Nothing here catches an
     * error from StatFs.
     */
    public static long getAvailableSpaceInMB(Context context) {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        StatFs stat = new StatFs(ManageDisk.getPathFile(context,null,null, ManageDisk.TFolder.tfDefaultExt));
        long availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        return availableSpace / SIZE_MB;
    }

    /**
     * Hands the APK at apkFileName to the system installer. From API 24 the file is passed as a
     * FileProvider content Uri with a read grant; earlier versions get a file Uri. True means only
     * that the installer activity started, not that installation finished. A path outside the
     * provider's configured paths throws IllegalArgumentException and gives false.
     */
    public static boolean installPackage(Context context,String apkFileName){
        boolean bResult =false;

        try{
            Intent intentOpen = new Intent(Intent.ACTION_INSTALL_PACKAGE);

            intentOpen.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intentOpen.setData(FileProvider.getUriForFile(context,
                        "com.bratator.FacilotabS.market.provider", new File(apkFileName)));
                intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intentOpen.setData(Uri.fromFile(new File(apkFileName)));
            }

            context.startActivity(intentOpen);
            return true;
        }catch (IllegalArgumentException e){
            GestionLog.logError("error installPackage IllegalArgumentException ="+e.getMessage());
        }
        catch (Exception e){
            GestionLog.logError("error installPackage Exception ="+e.getMessage());
        }
        return bResult;
    }

    /**
     * Returns the first installed of three store packages, checked in a fixed order. When none is
     * installed, it still returns the first, PACKAGE_NAME_GOOGLE_PLAY.
     */
    public static String getMarketAppAvailable(Context context){
        String packageNameMarket = PACKAGE_NAME_GOOGLE_PLAY;
        if (!isPackageInstalled(context, PACKAGE_NAME_GOOGLE_PLAY)) {
            packageNameMarket = PACKAGE_NAME_HUAWEI_MARKET;
            if (!isPackageInstalled( context, PACKAGE_NAME_HUAWEI_MARKET)) {
                packageNameMarket = PACKAGE_NAME_SAMSUNG_MARKET;
                if (!isPackageInstalled( context, PACKAGE_NAME_SAMSUNG_MARKET)) {
                    packageNameMarket = PACKAGE_NAME_GOOGLE_PLAY;
                }
            }
        }

        return packageNameMarket;
    }

    /**
     * Tries the store apps' own URI schemes first and a web store page last. The || chain stops at
     * the first helper that starts an activity.
     */
    public static boolean openMarketApps(String packageName, Context context, ManagerAnalytics managerAnalytics) {
        if (openMarketPlayStore(packageName, context, managerAnalytics) || openMarketHuawei(packageName, context, managerAnalytics) || openMarketSamsung(packageName, context, managerAnalytics) || openMarketPlayStoreWeb(packageName, context, managerAnalytics)) {
            return true;
        }
        return false;
    }

    /**
     * Opens the store page through the market scheme. Returns false without starting anything when
     * no app handles it. Analytics records the resolved app, with NAME_APP_OPEN_MARKET plus the
     * requested package as the label.
     */
    private static boolean openMarketPlayStore(String packageName, Context context, ManagerAnalytics managerAnalytics){
        boolean bResult =false;
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ComponentName cmpName = appIntent.resolveActivity(context.getPackageManager());
            if (cmpName != null) {
                if (managerAnalytics != null)
                    managerAnalytics.launchApp(cmpName.getPackageName(),NAME_APP_OPEN_MARKET+packageName,"app_ext");
                context.startActivity(appIntent);
                return true;
            }
        }catch(Exception e){
            GestionLog.logError("openMarketPlayStore = "+e.getMessage());
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * Last resort of openMarketApps: an https store page for the package, handled by whichever
     * browser resolves it.
     */
    private static boolean openMarketPlayStoreWeb(String packageName,Context context, ManagerAnalytics managerAnalytics){
        boolean bResult =false;
        try {
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ComponentName cmpName = appIntent.resolveActivity(context.getPackageManager());
            if (cmpName != null) {
                if (managerAnalytics != null)
                    managerAnalytics.launchApp(cmpName.getPackageName(),NAME_APP_OPEN_MARKET+packageName,"app_ext");
                context.startActivity(appIntent);
                return true;
            }
        }catch(Exception e){
            GestionLog.logError("openMarketPlayStoreWeb = "+e.getMessage());
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * Same pattern as openMarketPlayStore, using a second store's own URI scheme.
     */
    private static boolean openMarketHuawei(String packageName,Context context, ManagerAnalytics managerAnalytics){
        boolean bResult =false;

        try{
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id=" + packageName));
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cmpName = appIntent.resolveActivity(context.getPackageManager());
            if (cmpName != null) {
                if (managerAnalytics != null)
                    managerAnalytics.launchApp(cmpName.getPackageName(),NAME_APP_OPEN_MARKET+packageName,"app_ext");
                context.startActivity(appIntent);
                return true;
            }
        }catch(Exception e){
            GestionLog.logError("openMarketHuawei = "+e.getMessage());
            e.printStackTrace();
        }
        return bResult;
    }

    /**
     * Same pattern again, with a third store's product detail URI scheme.
     */
    private static boolean openMarketSamsung(String packageName,Context context, ManagerAnalytics managerAnalytics){
        boolean bResult =false;

        try{
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + packageName));
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName cmpName = appIntent.resolveActivity(context.getPackageManager());
            if (cmpName != null) {
                if (managerAnalytics != null)
                    managerAnalytics.launchApp(cmpName.getPackageName(),NAME_APP_OPEN_MARKET+packageName,"app_ext");
                context.startActivity(appIntent);
                return true;
            }
        }catch(Exception e){
            GestionLog.logError("openMarketSamsung = "+e.getMessage());
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Opens a fixed web store collection page with no NEW_TASK flag and no resolve check. Any
     * failure is caught and gives false.
     */
    public static boolean openMarketPlayStorePrintServices(Context context){
        boolean bResult =false;

        try{
            Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/collection/promotion_3000abc_print_services"));

            context.startActivity(appIntent);
            return true;
        }catch(Exception e){
            GestionLog.logError("error openMarketPlayStorePrintServices ="+e.getMessage());
            e.printStackTrace();
        }

        return bResult;
    }

    /**
     * Returns the first installed package from PACKAGE_CAMERA_VALID and caches it. When none is
     * installed it returns null, and the scan repeats on the next call.
     */
    public static String getPackageCameraValid(Context context){
        if(PACKAGE_CAMERA==null){
            for(String packageTest: PACKAGE_CAMERA_VALID){
                if(isPackageInstalled(context, packageTest)){
                    PACKAGE_CAMERA=packageTest; break;
                }
            }
        }
        return PACKAGE_CAMERA;
    }

    // les droits : Réglages/Sécurité/Applis avec accès à l'utilisation
    public static String getCurrentPackageRunning(Context context){
        // From API 28 it reads usage events from 30 seconds ago to 10 seconds ahead and keeps
        // overwriting with each foreground-move event, so events A then B give B. Below API 28 it
        // uses daily usage stats instead. The result is null when nothing qualifies, which is what
        // an app without usage access sees.
        String currentPackage = null;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                UsageEvents app = usm.queryEvents(time - 1000 * 30, System.currentTimeMillis() + 1000 * 10);
                UsageEvents.Event appEvent = new UsageEvents.Event();

                while (app.hasNextEvent()) {
                    app.getNextEvent(appEvent);
                    if (appEvent == null || appEvent.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND || TextUtils.isEmpty(appEvent.getPackageName()))
                        continue;

                    currentPackage = appEvent.getPackageName();
                }
            }else {
                UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                // The span is 1000 * 1000 = 1,000,000 ms, about 16 minutes 40 seconds. Stats are
                // keyed by last-used time in a TreeMap, so lastKey gives the most recent app, and
                // two stats with the same time keep the later one.
                List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        time - 1000 * 1000, time);
                if (stats != null && stats.size() > 0) {
                    SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : stats) {
                        runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (!runningTask.isEmpty()) {
                        currentPackage = runningTask.get(runningTask.lastKey()).getPackageName();
                    }
                }
            }
        }catch (Exception e){
            GestionLog.logError("Error getCurrentPackageRunning: " + e.getMessage());
        }
        return currentPackage;
    }

    /**
     * Finds the app that was in the foreground before the current one, skipping packages in
     * lstPackageToExclude. From API 28 it keys foreground-move events by timestamp, drops the
     * newest as the current app and walks back past excluded packages. Below API 28 it does the
     * same on daily usage stats keyed by last-used time.
     */
    public static String getPreviousPackageRunning(Context context, List<String> lstPackageToExclude){
        String previousPackage = null;
        try{

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                long timeProcess=GestionDate.NB_MILLISECONDE_PER_MINUTE;

                SortedMap<Long, String> runningTask = new TreeMap<Long, String>();

                // widen the time window until a previous package is found
                while((runningTask.size()<2 || previousPackage==null) && timeProcess<GestionDate.NB_MILLISECONDE_PER_DAY){
                    // Each pass rebuilds the map from scratch over a window five times wider than
                    // the previous one: 1, 5, 25, 125 and more times the per-minute span. It stops
                    // once the span reaches the per-day constant.
                    UsageEvents app = usm.queryEvents(time - timeProcess, System.currentTimeMillis() + 1000 * 10);
                    UsageEvents.Event appEvent = new UsageEvents.Event();

                    runningTask.clear();
                    while (app.hasNextEvent()) {
                        app.getNextEvent(appEvent);
                        if (appEvent == null || appEvent.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND || TextUtils.isEmpty(appEvent.getPackageName()))
                            continue;

                        runningTask.put(appEvent.getTimeStamp(), appEvent.getPackageName());
                    }

                    // Example: events A at t1, B at t2 and C at t3 give {t1:A, t2:B, t3:C}.
                    // Removing t3 makes B the previous package; if B is excluded, t2 is removed
                    // too and A is returned.
                    if(runningTask.size()>1){
                        runningTask.remove(runningTask.lastKey());
                        previousPackage=runningTask.get(runningTask.lastKey());
                        while(previousPackage!=null && lstPackageToExclude!=null && runningTask.size()>0 && lstPackageToExclude.indexOf(previousPackage)!=-1){
                            runningTask.remove(runningTask.lastKey());

                            previousPackage=runningTask.get(runningTask.lastKey());
                        }
                        // When every older entry was excluded, the excluded name still held in
                        // previousPackage is cleared to null.
                        if(previousPackage!=null && runningTask.size()==0 && lstPackageToExclude!=null && lstPackageToExclude.indexOf(previousPackage)!=-1){
                            previousPackage=null;
                        }
                    }

                    // Stops widening once a previous package is found with at least two entries
                    // left; otherwise the span grows and the query repeats.
                    if(previousPackage!=null && runningTask.size()>=2)
                        break;

                    timeProcess*=5;
                }

            }else {
                UsageStatsManager mUsageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
                long time = System.currentTimeMillis();
                List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        time - 1000 * 1000, time);
                if (stats != null && stats.size() > 0) {
                    SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                    for (UsageStats usageStats : stats) {
                        runningTask.put(usageStats.getLastTimeUsed(), usageStats);
                    }

                    if (!runningTask.isEmpty()) {
                        // The newest entry stands for the current app, so it is removed before the
                        // previous one is read.
                        runningTask.remove(runningTask.lastKey());
                        previousPackage=runningTask.get(runningTask.lastKey()).getPackageName();
                        while(previousPackage!=null && lstPackageToExclude!=null && runningTask.size()>0 && lstPackageToExclude.indexOf(previousPackage)!=-1){
                            runningTask.remove(runningTask.lastKey());

                            previousPackage=runningTask.get(runningTask.lastKey()).getPackageName();
                        }
                        if(previousPackage!=null && runningTask.size()==0 && lstPackageToExclude!=null && lstPackageToExclude.indexOf(previousPackage)!=-1){
                            previousPackage=null;
                        }
                    }
                }
            }
        }catch (Exception e){
            GestionLog.logError("Error getPreviousPackageRunning: " + e.getMessage());
        }
        return previousPackage;
    }

    /**
     * Reads the package name, version code and label from an APK file without installing it.
     * Returns null when the archive cannot be parsed.
     */
    public static StructApplication getInfoApkFile(String apkFile, Context context){
        StructApplication appFile = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);


            if(packageInfo != null) {
                // needed so that loadLabel can read the archive resources
                final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                applicationInfo.sourceDir = apkFile;
                applicationInfo.publicSourceDir = apkFile;

                appFile = new StructApplication();
                appFile.setPackageName(packageInfo.packageName);
                appFile.setVersionCode(packageInfo.versionCode);
                appFile.setAppName(packageInfo.applicationInfo.loadLabel(pm).toString());
            }
        }catch (Exception e){
            GestionLog.logError("error ManagerPackageInfo.getInfoApkFile : "+e.getMessage());
        }

        return appFile;
    }

    /**
     * Compares only the first signing certificate of the archive with the first one of the
     * installed package. False when the archive yields no signatures or the package is not
     * installed.
     */
    public static boolean isSameSignature(String apkFileName, String packageName, Context context) {
        boolean bIsSame = false;
        try {
            PackageManager pm = context.getPackageManager();

            PackageInfo siteInfo = pm.getPackageArchiveInfo(apkFileName, PackageManager.GET_SIGNATURES);
            PackageInfo localInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            if (siteInfo != null && siteInfo.signatures != null) {
                boolean match = localInfo.signatures[0].equals(siteInfo.signatures[0]);

                bIsSame= match;
            }
        } catch (Exception e) {
            GestionLog.logError("error ManagerPackageInfo.isSameSignature : "+e.getMessage());
        }
        return bIsSame;
    }

    /**
     * Enables or disables a component of this app by class name, resolved in the calling Context's
     * package. DONT_KILL_APP keeps the process running, and the new state lasts until it is
     * changed again.
     */
    public static boolean setEnableClass(Context context, String classeName, boolean bEnable){
        try{
            PackageManager pm  = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, classeName);
            pm.setComponentEnabledSetting(componentName, bEnable?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            return  true;
        }catch (Exception ex){
            GestionLog.logError("error ManagerPackageInfo.setEnableClass : "+ex.getMessage());
        }
        return false;
    }

    public static boolean isEnabledClass(Context context, String classeName){
        return isEnabledClass(context, classeName, true);
    }
    /**
     * A component counts as enabled when its state is explicitly enabled, or, if
     * bCheckComponentDefault is set, when it is still at the default state the manifest decides.
     * An explicitly disabled component gives false.
     */
    public static boolean isEnabledClass(Context context, String classeName, boolean bCheckComponentDefault){
        try{
            PackageManager pm  = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, classeName);
            int componentState = pm.getComponentEnabledSetting( componentName);
            boolean bEnabled = componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            if(!bEnabled && bCheckComponentDefault){
                bEnabled = pm.getComponentEnabledSetting( componentName) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            }
            return  bEnabled;
        }catch (Exception ex){
            GestionLog.logError("error ManagerPackageInfo.isEnabledClass : "+ex.getMessage());
        }
        return false;
    }

    /**
     * Returns the raw enabled-state constant. On failure it returns 0, which is also the value of
     * COMPONENT_ENABLED_STATE_DEFAULT.
     */
    public static int getEnabledClass(Context context, String classeName){
        try{
            PackageManager pm  = context.getPackageManager();
            ComponentName componentName = new ComponentName(context, classeName);
            return pm.getComponentEnabledSetting( componentName);
        }catch (Exception ex){
            GestionLog.logError("error ManagerPackageInfo.getEnableClass : "+ex.getMessage());
        }
        return 0;
    }

    public static boolean existOldApkFacilotab(Context context){
        return getOldPackageNameFacilotabInstalled(context)!=null;
    }

    /**
     * Returns the first package from PACKAGE_OLD_FACILOTAB that is installed as a non-system app,
     * or null if there is none.
     */
    public static String getOldPackageNameFacilotabInstalled(Context context){
        for(String packageNameOld : PACKAGE_OLD_FACILOTAB){
            if(isPackageInstalled(context, packageNameOld) && !isSystemApp(packageNameOld, context)){
                return packageNameOld;
            }
        }
        return null;
    }

    public static String getPackageNameSignedSystemFacilotab(Context context) {
        return getPackageNameSignedSystemFacilotab(context,false);
    }
    /**
     * Picks PACKAGE_NAME_FACILOTAB_SETTINGS when it is a system app with version code 10706 or
     * higher, so 10705 is rejected. Failing that, and only when bCheckVersion is true, it picks
     * PACKAGE_NAME_FACILOTAB if that is a system app. Otherwise it returns null.
     */
    public static String getPackageNameSignedSystemFacilotab(Context context, boolean bCheckVersion) {
        String packageName = null;
        if( isSystemApp( PACKAGE_NAME_FACILOTAB_SETTINGS, context) && getVersionCode(context, PACKAGE_NAME_FACILOTAB_SETTINGS) >= 10706){
            packageName = PACKAGE_NAME_FACILOTAB_SETTINGS;
        }
        if(packageName==null && bCheckVersion && isSystemApp( PACKAGE_NAME_FACILOTAB, context)){
            packageName = PACKAGE_NAME_FACILOTAB;
        }
        return packageName;
    }

    /**
     * Treats a package as system when its first signature equals the first signature of the
     * "android" platform package, or when getAppInfo reports FLAG_SYSTEM. An unknown package makes
     * getAppInfo return null, the call throws, and the catch gives false.
     */
    public static boolean isSystemApp(String packageName, Context context) {
        if (packageName == null) {
            return false;
        }

        try {
            // an app signed with the platform key is treated as a system app
            PackageInfo appInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sysInfo = context.getPackageManager()
                    .getPackageInfo("android", PackageManager.GET_SIGNATURES);

            boolean bFacilotabSigned = false;
            if (appInfo != null && appInfo.signatures != null) {
                boolean match = sysInfo.signatures[0].equals(appInfo.signatures[0]);

                bFacilotabSigned= match;
            }

            return bFacilotabSigned ? bFacilotabSigned : getAppInfo(context, packageName).isSystem();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * From API 26 the app category decides. Otherwise, or when the category is not game, the older
     * FLAG_IS_GAME bit is checked. An unknown package gives false.
     */
    public static boolean checkAppIsGame(Context context, String packageName) {
        boolean bIsGame = false;
        try {
            ApplicationInfo ai;
            ai = context.getPackageManager().getApplicationInfo(packageName, 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ai.category == ApplicationInfo.CATEGORY_GAME) {
                bIsGame = true;
            }

            if(!bIsGame){
                bIsGame = ((ai.flags & ApplicationInfo.FLAG_IS_GAME) == ApplicationInfo.FLAG_IS_GAME);
            }
            return bIsGame;
        }catch (Exception e){
            GestionLog.logError("checkAppIsGame : "+e.getMessage());
        }
        return bIsGame;
    }

    /**
     * Starts service SERVICE_FACILOTAB_ADDON in package PACKAGE_NAME_FACILOTAB_ADDON with the
     * given action. For an ArrayList value, the type of its first element picks integer or string
     * list extras. Long, Integer, String and Boolean values become extras of that type, and a Uri
     * becomes the intent data with a read grant. Values of other types are dropped.
     */
    public static void sendCmdAddOn(String action,Context context, ArrayList<TDataBroadcast> lstData ){
        Intent intent=new Intent();
        intent.setAction(action);
        intent.setComponent(new ComponentName( PACKAGE_NAME_FACILOTAB_ADDON, SERVICE_FACILOTAB_ADDON));
        if(lstData!=null && lstData.size()>0){
            for(TDataBroadcast data : lstData){
                if(data.data instanceof ArrayList){
                    if(((ArrayList)data.data).get(0) instanceof Integer){
                        intent.putIntegerArrayListExtra(data.name, (ArrayList) data.data);
                    }else if(((ArrayList)data.data).get(0) instanceof String){
                        intent.putStringArrayListExtra(data.name, (ArrayList) data.data);
                    }
                }else if(data.data instanceof Long){
                    intent.putExtra(data.name, ((Long) data.data).longValue());
                }else if(data.data instanceof Integer){
                    intent.putExtra(data.name, ((Integer) data.data).intValue());
                }else if(data.data instanceof String){
                    intent.putExtra(data.name, (String) data.data);
                }else if(data.data instanceof Boolean){
                    intent.putExtra(data.name, ((Boolean) data.data).booleanValue());
                }else if(data.data instanceof Uri){
                    intent.setData((Uri) data.data);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        }
        GestionLog.log("sendCmdAddOn  : "+action);
        // From API 26 the service is started as a foreground service, which then has to call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            context.startForegroundService(intent);
        }
        else{
            context.startService(intent);
        }
    }

    /**
     * The first call checks four packages named by the PACKAGENAME_*_GO constants and stores 1
     * (found) or 2 (not found) under KEY_ANDROID_GO_EDITION. Later calls only read that value, so
     * a stored 2 stays false even if one of those packages appears later.
     */
    public static boolean isAndroidGoEdition(Context context){
        boolean bRet=false;
        long edGo = SharedInfosPrefs.getDataLong( KEY_ANDROID_GO_EDITION, context, 0);

        if(edGo == ANDROID_GO_EDITION_UNKNOWN) {
            bRet = isPackageInstalled(context, PACKAGENAME_ASSISTANT_GO);
            if(!bRet) bRet = isPackageInstalled(context, PACKAGENAME_GOOGLE_GO);
            if(!bRet) bRet = isPackageInstalled(context, PACKAGENAME_YOUTUBE_GO);
            if(!bRet) bRet = isPackageInstalled(context, PACKAGENAME_GMAIL_GO);
            SharedInfosPrefs.setDataLong(KEY_ANDROID_GO_EDITION, bRet ? ANDROID_GO_EDITION_TRUE : ANDROID_GO_EDITION_FALSE, context);
        }else{
            bRet=edGo== ANDROID_GO_EDITION_TRUE;
        }

        return bRet;
    }

    /**
     * True when the current UI mode is television or the device declares the leanback feature. An
     * error gives false.
     */
    public static boolean isAndroidTV(Context context){
        boolean bIsTv=false;

        try{
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                bIsTv=true;
            }else{
                PackageManager pm = context.getPackageManager();
                bIsTv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            }
        }catch (Exception e){
            GestionLog.logError("error ManagerPackageInfo.isAndroidTV : "+e.getMessage());
            e.printStackTrace();
        }
        return bIsTv;
    }

    /**
     * Places the call directly with ACTION_CALL, which requires the CALL_PHONE permission. Without
     * it, startActivity throws and the result is false.
     */
    public static boolean startCallPhone(Activity activity, String numPhone){
        boolean bLaunch=false;
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numPhone));
            activity.startActivity(intent);
            bLaunch=true;
        }catch (Exception e){
            GestionLog.logError("ManagerPackageInfo.startCallPhone : "+e.getMessage());
            e.printStackTrace();
        }
        return bLaunch;
    }
}
