/*
 * getFile(Context, Uri) first asks the provider of a content Uri for a real path. When that yields
 * nothing usable, it copies the content into the cache folder; other Uris use their path as is.
 * getFile(Bundle) scans the extras in key order. Query and copy errors are logged rather than
 * thrown, and they end in the empty-path File.
 */
package com.bratator.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * The file behind a Uri or an intent's extras, for the media viewers and the message printing.
 * A file that can't be found gives a File with an empty path (callers then test exists()).
 */
public class FilesInfosUtils {

    public static File getFile(Context context, Uri uri) {
        if (uri == null)
            return new File("");
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String path = getDataColumn(context, uri);
            // The DATA column may be null or name a file that doesn't exist, so it is tested
            // before use.
            if (path != null && new File(path).exists())
                return new File(path);
            return copyToCache(context, uri);
        }
        // For file and other schemes the Uri's path is returned without checking that the file
        // exists.
        return new File(uri.getPath() == null ? "" : uri.getPath());
    }

    /**
     * The first extra that names an existing file, given as a Uri (e.g. Intent.EXTRA_STREAM) or as a path.
     */
    public static File getFile(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Values of other types are skipped. A Uri is tested by its path as a file path,
                // with no content resolver lookup.
                String path = value instanceof Uri ? ((Uri) value).getPath() : value instanceof String ? (String) value : null;
                if (path != null && new File(path).exists())
                    return new File(path);
            }
        }
        return new File("");
    }

    private static String getDataColumn(Context context, Uri uri) {
        // Try-with-resources closes the cursor. A null cursor, an empty result or a provider error
        // all give null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                return cursor.getString(0);
        } catch (Exception e) {
            GestionLog.logError("FilesInfosUtils.getDataColumn : " + e.getMessage());
        }
        return null;
    }

    private static File copyToCache(Context context, Uri uri) {
        String name = "file";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                name = cursor.getString(0);
        } catch (Exception e) {
            GestionLog.logError("FilesInfosUtils.copyToCache name : " + e.getMessage());
        }
        // getName drops any folder part of the display name, so the copy stays directly in the
        // cache folder. A later content with the same name replaces it.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, file);
            return file;
        } catch (Exception e) {
            GestionLog.logError("FilesInfosUtils.copyToCache : " + e.getMessage());
        }
        return new File("");
    }
}
