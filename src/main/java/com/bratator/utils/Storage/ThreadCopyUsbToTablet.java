/*
 * Copies files and folders chosen from a USB key into tablet storage on a background thread,
 * sending start, progress, error and finish events to an EventCopy listener on the main thread.
 * run resolves two destination folders named Facilotab-USB through ManageDisk's gallery and
 * documents categories, creates them if needed, and hands each item to processCopy. processCopy
 * walks directories recursively, sending images and videos to the gallery folder and everything
 * else to the documents folder. processCopy reads the folder fields, so it depends on run having
 * set them first.
 */
package com.bratator.utils.Storage;

import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.GestionLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThreadCopyUsbToTablet extends Thread {
    private final String DIRECTORY_FACILOTAB_USB_KEY = "Facilotab-USB";
    private List<FileManager> listDatas;
    private List<FileManager> listDatasCopied;
    private EventCopy eventCopy;
    private StructFacilotab facilotab;
    private Handler handler;
    /**
     * Destination roots for media and for documents; null until run resolves them.
     */
    private File folderImgs;
    private File folderDocs;

    public ThreadCopyUsbToTablet(List<FileManager> listDatas, EventCopy eventCopy, StructFacilotab facilotab) {
        super();
        this.listDatas = listDatas;
        this.facilotab = facilotab;
        this.listDatasCopied = new ArrayList<>();
        this.eventCopy = eventCopy;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        sendStartCopy(listDatas.size());
        try {
            // Passing only the directory gives, per ManageDisk.getPathFile for tfGalery,
            // <DCIM>/Facilotab-USB/ with write permission or <filesDir>/DCIM/Facilotab-USB/
            // without it.
            folderImgs = ManageDisk.getFile(facilotab.getAccountCurrent().getCtx(),
                    null,
                    DIRECTORY_FACILOTAB_USB_KEY,
                    ManageDisk.TFolder.tfGalery);
            if (!folderImgs.exists()) {
                folderImgs.mkdirs();
            }
            folderDocs = ManageDisk.getFile(facilotab.getAccountCurrent().getCtx(),
                    null,
                    DIRECTORY_FACILOTAB_USB_KEY,
                    ManageDisk.TFolder.tfDocuments);
            if (!folderDocs.exists()) {
                folderDocs.mkdirs();
            }
            // Copying starts only when both folders exist; if mkdirs fails for either one, nothing
            // is copied and the finish callback gets an empty list.
            if (folderImgs.exists() && folderDocs.exists()) {
                int nbCopied = 0;
                for (FileManager file : listDatas) {
                    // Each top-level item is one progress step even when it is a directory copied
                    // recursively, so progress counts selected items, not files.
                    if (processCopy(file)) {
                        listDatasCopied.add(file);
                        nbCopied++;
                        sendProgressCopy(listDatas.size(), nbCopied);
                    } else {
                        sendErrorCopy(file);
                        // The first failing item ends the loop; items after it are not attempted.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadCopyUsbToTablet.run : " + e.getMessage());
        }
        sendFinishCopy(listDatasCopied);
    }

    /**
     * Returns true only when the file is copied or, for a directory, each listed child is copied
     * in turn; recursion stops at the first child that fails. A directory whose listing is empty
     * leaves out false, so run reports it as an error.
     */
    private boolean processCopy(FileManager fileManager) {
        boolean out = false;
        try {
            if (fileManager.isDirectory()) {
                for (FileManager fileChild : fileManager.getListFiles(true, false, new ArrayList<>(), facilotab)) {
                    out = processCopy(fileChild);
                    if (!out) {
                        break;
                    }
                }
            } else {
                if (StructDataMessage.isImage(fileManager.getFileName()) ||
                        StructDataMessage.isVideo(fileManager.getFileName())) {
                    // Copy image or video
                    File dest = new File(folderImgs, fileManager.getAbsolutePathFile());
                    // The destination is the item's getAbsolutePathFile placed under folderImgs,
                    // and it is copied only if its canonical path stays inside that folder;
                    // otherwise out stays false.
                    if (isInsideFolder(folderImgs, dest)) {
                        out = fileManager.copyToFile(dest);
                    }
                } else {
                    // Copy document
                    File dest = new File(folderDocs, fileManager.getAbsolutePathFile());
                    // Non-media files go through the same containment check against the documents
                    // folder.
                    if (isInsideFolder(folderDocs, dest)) {
                        out = fileManager.copyToFile(dest);
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadCopyUsbToTablet.processCopy : " + e.getMessage());
        }
        return out;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, against the folder path
     * plus a separator. For folder /a/b the prefix is /a/b/, so /a/b/x passes, while /a/bc/x, /a/b
     * itself and a/b/../../x do not.
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(folderPath.endsWith(File.separator)
                ? folderPath : folderPath + File.separator);
    }

    private void sendErrorCopy(final FileManager _sdm) {
        try {
            if (eventCopy != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventCopy.OnErrorCopy(_sdm);
                    }
                });
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadCopyUsbToTablet.sendErrorCopy : " + e.getMessage());
        }
    }

    private void sendStartCopy(final int _nbDatas) {
        try {
            if (eventCopy != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventCopy.OnStartCopy(_nbDatas);
                    }
                });
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadCopyUsbToTablet.sendStartCopy : " + e.getMessage());
        }
    }

    private void sendProgressCopy(final int _nbDatas, final int _nbCopied) {
        try {
            if (eventCopy != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventCopy.OnProgressCopy(_nbDatas, _nbCopied);
                    }
                });
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadCopyUsbToTablet.sendStartCopy : " + e.getMessage());
        }
    }

    private void sendFinishCopy(final List<FileManager> _listDatas) {
        try {
            if (eventCopy != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventCopy.OnFinishCopy(_listDatas);
                    }
                });
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadCopyUsbToTablet.sendFinishCopy : " + e.getMessage());
        }
    }

    /**
     * Calls arrive on the main thread through the Handler; OnFinishCopy receives the list of
     * top-level items copied, the same instance the thread filled.
     */
    public interface EventCopy {
        void OnStartCopy(int nb);
        void OnErrorCopy(FileManager sdm);
        void OnProgressCopy(int nb, int current);
        void OnFinishCopy(List<FileManager> listDatas);
    }
}
