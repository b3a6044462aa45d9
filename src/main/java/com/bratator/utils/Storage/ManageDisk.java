/*
 * Builds absolute file paths for the app's storage categories by joining an optional directory and
 * file name, then prefixing a base folder chosen from the TFolder value. In getPathFile, most
 * categories go to a public external directory when ManagerPermission reports write permission,
 * and otherwise to a matching subfolder of the app's private files directory, so the same relative
 * path lands in one of two trees. getOldPathFile maps the same inputs onto external-storage
 * locations without checking permission. The two getFile variants only wrap each string in a File.
 */
package com.bratator.utils.Storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.ManagerPermission;

import java.io.File;

public class ManageDisk {
    public static final String FOLDER_INFOS = "Facilotab/";
    /**
     * Lower-case folder name that getOldPathFile inserts under the public Documents directory for
     * tfDocuments and tfDefaultExt.
     */
    public static final String FOLDER_INFOS_OLD = "facilotab/";
    public static final String FOLDER_DCIM = "DCIM/";
    public static final String FOLDER_DOCUMENTS = "Documents/";
    public static final String FOLDER_ALARMS = "Alarms/";
    public static final String FOLDER_DOWNLOAD = "Downloads/";
    public static final String FOLDER_CAMERA = "Camera/";

    /**
     * Storage category read by getPathFile and getOldPathFile. In getPathFile the F variants
     * differ from the plain ones: tfDocumentsF adds a Facilotab subfolder, while tfCameraF and
     * tfGaleryF check ManagerPackageInfo.isManageInternalMedias before checking permission.
     */
    public enum TFolder {
        tfCamera, tfCameraF,
        tfDocuments, tfDocumentsF,
        tfGalery, tfGaleryF,
        tfDefault, tfDefaultExt, tfAlarm, tfCache, tfDownload
    }

    /**
     * The relative part is built first: a non-null directory gets a trailing slash and a non-null
     * name is appended, so directory "photos" and name "a.jpg" give "photos/a.jpg". If both are
     * null it stays empty and the result is the base folder plus a slash.
     */
    public static String getPathFile(Context ctx, String name, String directory, TFolder folder) {
        String out = "";
        // Any exception, for example from getCanonicalPath or a null folder reaching the switch,
        // is logged, and out is returned as it stood, usually the relative part alone, which is
        // then not an absolute path.
        try {
            if (directory != null) {
                out = AddSlashIfNeeded(directory);
            }
            if (name != null) {
                out += name;
            }
            switch (folder) {
                case tfCamera:
                    // Write permission chooses between the public DCIM/Camera folder and a
                    // DCIM/Camera folder inside the private files directory; most cases below
                    // follow this two-way pattern.
                    if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        out = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM) + "/Camera/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() + "/DCIM/Camera/" + out;
                    }
                    break;
                case tfCameraF:
                    // Internal-media mode takes precedence: when isManageInternalMedias is true,
                    // the private folder is used even if write permission is granted.
                    if (ManagerPackageInfo.isManageInternalMedias()) {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() + "/DCIM/Camera/" + out;
                    } else if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        out = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM) + "/Camera/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() +
                                "/DCIM/Camera/" + out;
                    }
                    break;
                case tfDocuments:
                    if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        out = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS) + "/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() + "/Documents/" + out;
                    }
                    break;
                case tfDocumentsF:
                    // Trace: directory "photos" and name "a.jpg" without permission give
                    // <filesDir>/Documents/Facilotab/photos/a.jpg; with permission the same path
                    // sits under the public Documents/Facilotab folder.
                    if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        out = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOCUMENTS) + "/Facilotab/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() + "/Documents/Facilotab/" + out;
                    }
                    break;
                case tfGalery:
                    if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        out = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM) + "/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() + "/DCIM/" + out;
                    }
                    break;
                case tfGaleryF:
                    if (ManagerPackageInfo.isManageInternalMedias()) {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() + "/DCIM/" + out;
                    } else if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        out = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DCIM) + "/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() +
                                "/DCIM/" + out;
                    }
                    break;
                case tfDefault:
                    // tfDefault ignores permission and resolves inside the private files
                    // directory.
                    out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() + "/" + out;
                    break;
                case tfDefaultExt:
                    if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        // With permission this is the root of external storage, not a named public
                        // folder; without it, the fallback is the private Documents folder, the
                        // same one tfDocuments uses.
                        out = Environment.getExternalStorageDirectory() + "/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() +
                                "/Documents/" + out;
                    }
                    break;
                case tfAlarm:
                    if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        out = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_ALARMS) + "/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() +
                                "/Alarms/" + out;
                    }
                    break;
                case tfCache:
                    // From Android N (API 24) the internal cache directory is used; older versions
                    // use the external cache directory.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        out = ctx.getApplicationContext().getCacheDir().getCanonicalPath() + "/" + out;
                    } else {
                        out = ctx.getApplicationContext().getExternalCacheDir().getCanonicalPath() + "/" + out;
                    }
                    break;
                case tfDownload:
                    if (ManagerPermission.HasPermissionWriteExternalStorage(ctx)) {
                        out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                + "/" + out;
                    } else {
                        out = ctx.getApplicationContext().getFilesDir().getCanonicalPath() + "/Downloads/" + out;
                    }
                    break;
            }
        } catch (Exception e) {
            GestionLog.logError("ManageDisk.getPathFile : " + e.getMessage());
            e.printStackTrace();
        }
        return out;
    }

    public static File getFile(Context ctx, String name, String directory, TFolder folder) {
        return new File(getPathFile(ctx, name, directory, folder));
    }

    /**
     * Maps the same relative path onto external locations with no permission check and no
     * exception handling. tfCameraF, tfDocumentsF and tfGaleryF have no case, so for them the
     * relative part comes back unchanged, and a null folder throws from the switch.
     */
    public static String getOldPathFile(Context ctx, String name, String directory, TFolder folder) {
        String out = "";
        if (directory != null) {
            out = AddSlashIfNeeded(directory);
        }
        if (name != null) {
            out += name;
        }
        switch (folder) {
            case tfCamera:
                out = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM) + "/Camera/" + out;
                break;
            case tfDocuments:
            // tfDocuments and tfDefaultExt share one location: the public Documents directory plus
            // the lower-case FOLDER_INFOS_OLD subfolder.
            case tfDefaultExt:
                out = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS) + "/" + FOLDER_INFOS_OLD + out;
                break;
            case tfGalery:
                out = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM) + "/" + out;
                break;
            case tfDefault:
                // Here tfDefault points at the app-specific external files directory, not the
                // private one that getPathFile uses.
                out = ctx.getExternalFilesDir(null) + "/" + out;
                break;
            case tfAlarm:
                out = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_ALARMS) + "/" + out;
                break;
            case tfCache:
                out = ctx.getApplicationContext().getExternalCacheDir() + "/" + out;
                break;
            case tfDownload:
                out = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + "/" + out;
                break;
        }
        return out;
    }

    public static File getOldFile(Context ctx, String name, String directory, TFolder folder) {
        return new File(getOldPathFile(ctx, name, directory, folder));
    }

    /**
     * Appends '/' only to a non-empty string that lacks one: "docs" becomes "docs/"; "docs/" and
     * "" come back unchanged, and null comes back as null.
     */
    private static String AddSlashIfNeeded(String str) {
        String out = str;
        if (out != null) {
            if (!out.isEmpty()) {
                if (out.charAt(out.length() - 1) != '/') {
                    out += "/";
                }
            }
        }
        return out;
    }
}
