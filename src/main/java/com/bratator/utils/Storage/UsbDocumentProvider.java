/*
 * activeConnexionDevicesUSB registers the receiver once and mounts the keys already plugged in.
 * Later attach and permission-granted broadcasts remount everything, and a detach closes all
 * devices and tells the listener. Every mount first closes the previous devices, so the partitions
 * list reflects the last scan only. An id's index is a position in that list, so an id is only
 * meaningful for the scan that produced it.
 */
package com.bratator.utils.Storage;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.bratator.utils.GestionLog;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;
import com.github.mjdev.libaums.partition.Partition;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * USB keys through libaums: finds the mass-storage devices, asks for the permission to use them, mounts their
 * partitions and copies files to them. A folder or file is named by an id "partition index:path".
 */
public class UsbDocumentProvider {

    public interface OnEventsUsb {
        void onUsbInsered(boolean isInsered);

        void onUsbRemoved();
    }

    /**
     * One mounted partition with the device it belongs to. Its index in partitions is the number
     * before ':' in ids.
     */
    public static class UsbPartition {
        public UsbDevice device;
        public FileSystem fileSystem;

        UsbPartition(UsbDevice device, FileSystem fileSystem) {
            this.device = device;
            this.fileSystem = fileSystem;
        }
    }

    /**
     * Action of the broadcast sent back by the permission request. The receiver listens for it
     * alongside the attach and detach actions.
     */
    private static final String ACTION_USB_PERMISSION = "com.bratator.FacilotabS.market.USB_PERMISSION";

    private final Context context;
    private final OnEventsUsb onEventsUsb;
    private final List<UsbMassStorageDevice> devices = new ArrayList<>();
    private final List<UsbPartition> partitions = new ArrayList<>();
    /**
     * True while the connection is wanted. Attach and permission broadcasts remount only when it
     * is set.
     */
    private boolean active = false;
    private boolean registered = false;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || (ACTION_USB_PERMISSION.equals(action)
                    && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))) {
                // A refused permission matches neither branch and changes nothing.
                if (active)
                    mountDevices(true);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Any detach closes every device, including keys still plugged in. They are listed
                // again only at the next mount.
                closeDevices();
                if (onEventsUsb != null)
                    onEventsUsb.onUsbRemoved();
            }
        }
    };

    public UsbDocumentProvider(Context context, OnEventsUsb onEventsUsb) {
        this.context = context;
        this.onEventsUsb = onEventsUsb;
    }

    public boolean onCreate() {
        return true;
    }

    public void activeConnexionDevicesUSB() {
        active = true;
        if (!registered) {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // From Android 13 registerReceiver needs an export flag; older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                context.registerReceiver(usbReceiver, filter);
            registered = true;
        }
        // Mounts right away so keys plugged in before activation are found, with afterInsert
        // false.
        mountDevices(false);
    }

    public void deactiveConnexionDevicesUSB() {
        active = false;
        if (registered) {
            context.unregisterReceiver(usbReceiver);
            registered = false;
        }
        closeDevices();
    }

    /**
     * Mounts every key that has the permission and asks it for the others; tells the listener once a key is
     * mounted (afterInsert: it was plugged in while the app watched).
     */
    private synchronized void mountDevices(boolean afterInsert) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            // Clearing first keeps a remount from listing a device twice.
            closeDevices();
            for (UsbMassStorageDevice device : UsbMassStorageDevice.getMassStorageDevices(context)) {
                if (!usbManager.hasPermission(device.getUsbDevice())) {
                    Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                    // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to this
                    // package-bound intent. The device is skipped for now and mounted by the
                    // remount that the granted broadcast triggers.
                    usbManager.requestPermission(device.getUsbDevice(), PendingIntent.getBroadcast(context, 0,
                            permission, PendingIntent.FLAG_MUTABLE));
                    continue;
                }
                device.init();
                devices.add(device);
                // Partitions are appended device by device, so the first partition of the first
                // device is index 0.
                for (Partition partition : device.getPartitions())
                    partitions.add(new UsbPartition(device.getUsbDevice(), partition.getFileSystem()));
            }
            // The listener hears nothing while no partition is mounted, for example while every
            // key waits for permission.
            if (!partitions.isEmpty() && onEventsUsb != null)
                onEventsUsb.onUsbInsered(afterInsert);
        } catch (Exception e) {
            // An exception stops the loop, and devices mounted before it stay listed.
            GestionLog.logError("UsbDocumentProvider.mountDevices : " + e.getMessage());
        }
    }

    private synchronized void closeDevices() {
        for (UsbMassStorageDevice device : devices)
            device.close();
        devices.clear();
        partitions.clear();
    }

    public boolean USBInsered() {
        return !partitions.isEmpty();
    }

    public List<UsbPartition> getListDevices() {
        // The live list is returned, so it changes with each mount or close.
        return partitions;
    }

    public String getFirstIdRoot() {
        return partitions.isEmpty() ? null : "0:/";
    }

    public long getFirstSizeAvailable() {
        // 0 when no key is mounted, otherwise the free space of partition 0.
        return partitions.isEmpty() ? 0 : partitions.get(0).fileSystem.getFreeSpace();
    }

    private FileSystem getFileSystem(String id) {
        // The number before ':' picks the partition, so "1:/Photos/" uses partitions.get(1). An id
        // without ':' or with an index out of range throws.
        return partitions.get(Integer.parseInt(id.substring(0, id.indexOf(':')))).fileSystem;
    }

    private UsbFile getUsbFile(String id) throws Exception {
        UsbFile root = getFileSystem(id).getRootDirectory();
        String path = id.substring(id.indexOf(':') + 1);
        // Leading and trailing slashes are removed before the search, so "0:/Photos/" searches
        // "Photos" from the root. "0:/" returns the root itself.
        return path.equals("/") ? root : root.search(path.replaceAll("^/|/$", ""));
    }

    /**
     * The id of the folder name in the folder parentId, created if it doesn't exist; null on failure.
     */
    public String createDirectory(String name, String parentId) {
        try {
            UsbFile parent = getUsbFile(parentId);
            if (parent.search(name) == null)
                parent.createDirectory(name);
            // The result is parentId plus the name and a slash, so parentId must end with '/'. For
            // example, "0:/" with "Docs" gives "0:/Docs/". An existing folder of that name is
            // reused.
            return parentId + name + "/";
        } catch (Exception e) {
            GestionLog.logError("UsbDocumentProvider.createDirectory : " + e.getMessage());
            return null;
        }
    }

    public boolean copyFileToUSB(File source, String directoryId) {
        // This lookup sits outside the try, so a malformed id throws instead of returning false.
        FileSystem fileSystem = getFileSystem(directoryId);
        try {
            UsbFile directory = getUsbFile(directoryId);
            UsbFile target = directory.search(source.getName());
            if (target == null)
                target = directory.createFile(source.getName());
            // An existing file with the same name is emptied before it is overwritten.
            target.setLength(0);
            try (OutputStream out = UsbFileStreamFactory.createBufferedOutputStream(target, fileSystem)) {
                FileUtils.copyFile(source, out);
            }
            return true;
        } catch (Exception e) {
            GestionLog.logError("UsbDocumentProvider.copyFileToUSB : " + e.getMessage());
            return false;
        }
    }

    public boolean fileUsbExist(UsbFile usbFile) {
        for (UsbPartition partition : partitions) {
            try {
                // A root file counts as present at once. Otherwise the absolute path, without its
                // leading slash, is searched on each partition, and a match on any one counts. A
                // partition that fails is logged and the next one is tried.
                if (usbFile.isRoot() || partition.fileSystem.getRootDirectory().search(usbFile.getAbsolutePath().replaceAll("^/", "")) != null)
                    return true;
            } catch (Exception e) {
                GestionLog.logWarning("UsbDocumentProvider.fileUsbExist : " + e.getMessage());
            }
        }
        return false;
    }
}
