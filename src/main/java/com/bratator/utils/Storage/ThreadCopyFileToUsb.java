/*
 * Copies a list of message attachments to a USB key on a background thread and reports start,
 * progress, error and finish to an EventCopy listener. run creates a "Facilotab" directory under
 * the provider's first root, then copies each item's image file into it in list order, stopping at
 * the first failure. Every callback is posted through a Handler on the main looper, so listeners
 * run on the UI thread while copying continues here.
 */
package com.bratator.utils.Storage;

import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.utils.GestionLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThreadCopyFileToUsb extends Thread {
    private final String DIRECTORY_FACILOTAB_USB_KEY = "Facilotab";
    private List<StructDataMessage> listDatas;
    /**
     * Items copied so far, in list order; this same list instance is handed to OnFinishCopy.
     */
    private List<StructDataMessage> listDatasCopied;
    private EventCopy eventCopy;
    private UsbDocumentProvider usbDocProvider;
    /**
     * Created in the constructor on the main looper so the worker thread can post callbacks to the
     * UI thread.
     */
    private Handler handler;

    public ThreadCopyFileToUsb(List<StructDataMessage> listDatas,
                               UsbDocumentProvider usbDocProvider, EventCopy eventCopy) {
        super();
        this.listDatas = listDatas;
        this.listDatasCopied = new ArrayList<>();
        this.usbDocProvider = usbDocProvider;
        this.eventCopy = eventCopy;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        // Start is posted before any disk work, so OnStartCopy fires even when directory creation
        // fails.
        sendStartCopy(listDatas.size());
        try {
            String directoryKey = usbDocProvider.createDirectory( DIRECTORY_FACILOTAB_USB_KEY,
                    usbDocProvider.getFirstIdRoot() );
            // A null key means the directory was not created; nothing is copied and the finish
            // callback receives an empty list.
            if (directoryKey != null) {
                int nbCopied = 0;
                for (StructDataMessage sdm : listDatas) {
                    File src = new File(sdm.getPathImg());
                    if (usbDocProvider.copyFileToUSB(src, directoryKey)) {
                        listDatasCopied.add(sdm);
                        nbCopied++;
                        // Progress carries the total and the running count, e.g. (5, 3) after the
                        // third success out of five.
                        sendProgressCopy(listDatas.size(), nbCopied);
                    } else {
                        sendErrorCopy(sdm);
                        // The first failed copy ends the loop, so later items are never tried and
                        // are absent from the finished list.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("ThreadCopyFileToUsb.run : " + e.getMessage());
        }
        // Reached after success, a failed copy or a caught exception; because every callback goes
        // through the same Handler in order, OnFinishCopy arrives after the others.
        sendFinishCopy(listDatasCopied);
    }

    private void sendErrorCopy(final StructDataMessage _sdm) {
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
            GestionLog.logError("ThreadCopyFileToUsb.sendErrorCopy : " + e.getMessage());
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
            GestionLog.logError("ThreadCopyFileToUsb.sendStartCopy : " + e.getMessage());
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
            GestionLog.logError("ThreadCopyFileToUsb.sendStartCopy : " + e.getMessage());
        }
    }

    private void sendFinishCopy(final List<StructDataMessage> _listDatas) {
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
            GestionLog.logError("ThreadCopyFileToUsb.sendFinishCopy : " + e.getMessage());
        }
    }

    /**
     * Listener for copy events, called on the main thread; nb is the item count and current is the
     * number copied so far.
     */
    public interface EventCopy {
        void OnStartCopy(int nb);
        void OnErrorCopy(StructDataMessage sdm);
        void OnProgressCopy(int nb, int current);
        void OnFinishCopy(List<StructDataMessage> listDatas);
    }
}
