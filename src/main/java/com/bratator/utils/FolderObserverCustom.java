/*
 * Nothing is reported until startWatching is called. Events for other names in the folder are
 * ignored, and a file moved into the folder under the watched name counts as created.
 */
package com.bratator.utils;

import android.os.FileObserver;

/**
 * Watches a folder for one file name: reports its creation and the end of each write to it.
 */
@SuppressWarnings("deprecation")
public class FolderObserverCustom extends FileObserver {

    public interface OnEventFolder {
        void onEventFileCreate(String filename);

        void onEventFileCloseWrite(String filename);
    }

    private final String fileName;
    private final OnEventFolder onEventFolder;

    public FolderObserverCustom(String pathFolder, String fileName, OnEventFolder onEventFolder) {
        super(pathFolder, FileObserver.CREATE | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        this.fileName = fileName;
        this.onEventFolder = onEventFolder;
    }

    @Override
    public void onEvent(int event, String path) {
        // FileObserver gives names relative to the watched folder, so fileName must be a bare
        // name, not a full path.
        if (path == null || !path.equals(fileName) || onEventFolder == null)
            return;
        // Masking with ALL_EVENTS drops flag bits outside the event types before the switch
        // matches them.
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.CREATE:
            case FileObserver.MOVED_TO:
                onEventFolder.onEventFileCreate(path);
                break;
            case FileObserver.CLOSE_WRITE:
                onEventFolder.onEventFileCloseWrite(path);
                break;
        }
    }
}
