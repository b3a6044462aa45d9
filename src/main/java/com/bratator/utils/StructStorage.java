/*
 * The path is parsed once in the constructor and is null when no token starts with '/'.
 * getPathFile then also returns null.
 */
package com.bratator.utils;

import java.io.File;

/**
 * A storage volume named by a media broadcast's extra: either a plain path or a volume description
 * such as "StorageVolume: ... /storage/XXXX-XXXX ..." from which the mount path is taken.
 */
public class StructStorage {

    private final String path;

    public StructStorage(String description) {
        String found = null;
        if (description != null) {
            // Tokens are split on whitespace, commas, semicolons, '=' and brackets, so
            // "mPath=/mnt/media_rw/ABCD" yields "/mnt/media_rw/ABCD". The first such token wins.
            for (String part : description.split("[\\s,;=\\[\\]{}()]+")) {
                if (part.startsWith("/")) {
                    found = part;
                    break;
                }
            }
        }
        path = found;
    }

    public String getPath() {
        return path;
    }

    public File getPathFile() {
        return path == null ? null : new File(path);
    }
}
