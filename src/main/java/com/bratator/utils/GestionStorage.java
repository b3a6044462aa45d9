/*
 * Tracks removable storage from two sources: SD card folders remembered in shared preferences as
 * one "|"-joined string, and USB mass-storage partitions listed by UsbDocumentProvider. The
 * constructor loads the remembered folders. startScan registers a media broadcast receiver that
 * records newly mounted paths, persists the list and notifies the OnEventsSDcard listener, and
 * stopScan unregisters it. getListDevice, existeDevice and the isPath checks combine both sources
 * to list and classify storage. Failures are caught and written through GestionLog instead of
 * being thrown.
 */
package com.bratator.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;

import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.UsbDocumentProvider;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class GestionStorage {


    /**
     * Preference key holding the remembered SD card folders as one "|"-joined string.
     */
    private static final String NAME_DATA_PATH_SDCARD = "NAME_DATA_PATH_SDCARD";
    /**
     * Separate preference key for a storage URI string, read and written only through
     * saveUriSdCard and getUriSdCard.
     */
    private static final String NAME_DATA_URI_PATH_SDCARD = "NAME_DATA_URI_PATH_SDCARD";
    private static final String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
    private static final String MEDIA_REMOVED = "android.intent.action.MEDIA_REMOVED";
    private static final String FOLDER_BASE_SDCARD = "Facilotab/";
    /**
     * Name that isPathUSB uses in place of a partition root whose name is null or blank.
     */
    public static final String BASE_USB_NAME = "USB";

    /**
     * Separator between stored folder paths; it is split with Pattern.quote because "|" is a regex
     * metacharacter.
     */
    private final String SEPARATOR_DATAS = "|";
    private UsbDocumentProvider usbDocumentProvider;
    /**
     * Remembered SD card folders, loaded in the constructor and extended by addNewPathSDcard.
     * Entries stay even while the card is absent, so readers check exists().
     */
    private List<File> foldersSDcard = null;
    private Context ctx;
    private boolean activeScan = false;
    private ReceiverActionMedia receiverActionMedia = null;
    private OnEventsSDcard onEventsSDcard = null;
    private boolean activatedDevicesUSB = false;


    /**
     * Callbacks raised by the media receiver; within this class only the two SD card callbacks are
     * invoked.
     */
    public interface OnEventsSDcard{
        void onSDcardInsered(String path);
        void onSDcardRemoved();
        void onUsbInsered(UsbMassStorageDevice pUsb);
        void onUsbRemoved();
    }


    /**
     * The provider is created and its onCreate run first. ctx is assigned before
     * loadListFoldersSDcard because that method needs it to look up the internal default folder.
     * The receiver is created here but is not registered until startScan.
     */
    public GestionStorage(Context pContext, UsbDocumentProvider.OnEventsUsb pOnEventsUsb){

        this.ctx = pContext;

        usbDocumentProvider = new UsbDocumentProvider(pContext,pOnEventsUsb);
        usbDocumentProvider.onCreate();

        String listFoldersSDcardString = SharedInfosPrefs.getData(NAME_DATA_PATH_SDCARD,this.ctx);

        receiverActionMedia = new ReceiverActionMedia();

        foldersSDcard = loadListFoldersSDcard(listFoldersSDcardString);
    }


    public UsbDocumentProvider getUsbDocumentProvider() {
        return usbDocumentProvider;
    }

    /**
     * The flag is set before the provider call, so it records the request even when that call
     * throws.
     */
    public void activeConnexionDevicesUSB() {
        try {
            activatedDevicesUSB = true;
            usbDocumentProvider.activeConnexionDevicesUSB();
        }catch (Exception e){
            GestionLog.logError("GestionStorage.activeConnexionDevices : " + e.getMessage());
        }
    }
    public void deactiveConnexionDevicesUSB() {
        try {
            activatedDevicesUSB = false;
            usbDocumentProvider.deactiveConnexionDevicesUSB();
        }catch (Exception e){
            GestionLog.logError("GestionStorage.deactiveConnexionDevices : " + e.getMessage());
        }
    }

    /**
     * Parses the stored string, skipping empty segments and the internal default external folder
     * so that folder is never treated as a card. Example: "/storage/AB12|/storage/CD34|" yields
     * two folders. A null string gives an empty list.
     */
    private List<File> loadListFoldersSDcard(String listDatas) {
        List<File> list = new ArrayList<>();

        if(listDatas != null){
            String[] split = listDatas.split(Pattern.quote(SEPARATOR_DATAS));
            for (String data : split) {
                if(data.length() > 0){
                    File fPath = new File(data);
                    if(!data.equals(ManageDisk.getFile(ctx,null,null, ManageDisk.TFolder.tfDefaultExt).getPath())) {
                        list.add(fPath);
                    }
                }

            }
        }
        return list;
    }

    /**
     * Every path is followed by the separator, so the stored string ends with "|", the form
     * loadListFoldersSDcard reads back.
     */
    private void saveListFoldersSDcard(List<File> foldersSDcard) {

        String data = "";
        for (File file : foldersSDcard) {
            data += file.getPath() + SEPARATOR_DATAS;
        }

        SharedInfosPrefs.setData(NAME_DATA_PATH_SDCARD,data,ctx);

    }

    public void setOnEventsSDcard(OnEventsSDcard onEventsSDcard){
        this.onEventsSDcard = onEventsSDcard;
    }

    public static void saveUriSdCard(String pUri, Context context) {
        SharedInfosPrefs.setData(NAME_DATA_URI_PATH_SDCARD,pUri, context );
    }

    public static String getUriSdCard(Context context) {
        return SharedInfosPrefs.getData(NAME_DATA_URI_PATH_SDCARD, context );
    }


    private boolean savePathSDCard(String path) {

        boolean state = false;

        try {

            SharedInfosPrefs.setData(NAME_DATA_PATH_SDCARD, path, ctx);

            state = true;

        }catch (Exception e){
            GestionLog.logError("GestionStorage.savePathSDCard : " + e.getMessage());
        }
        return state;
      }

    /**
     * SD folders are listed only if they exist right now. Each mounted USB partition adds one
     * entry rooted at its file system's root directory and tagged with the device serial number.
     */
    public List<FileManager> getListDevice(){

        List<FileManager> fileManagers = new ArrayList<>();

        if(foldersSDcard != null && foldersSDcard.size() > 0){
            for (File folderCard : foldersSDcard) {
                if(folderCard.exists()){
                    fileManagers.add(new FileManager(folderCard,null, FileManager.TFile.tfSdcard,ctx));
                }
            }
        }

        List<UsbDocumentProvider.UsbPartition> usbPartitions = usbDocumentProvider.getListDevices();
        if(usbPartitions.size() > 0){

            for (UsbDocumentProvider.UsbPartition usbPartition : usbPartitions) {

                FileSystem currentFs = usbPartition.fileSystem;
                String serialUsb = usbPartition.device.getSerialNumber();
                UsbFile root = currentFs.getRootDirectory();

                fileManagers.add(new FileManager(root,null, FileManager.TFile.tfUsb,currentFs, serialUsb, ctx));
            }

        }

        return fileManagers;
    }

    /**
     * A substring test, not a prefix test: true if any remembered folder path appears anywhere in
     * pPath.
     */
    public boolean isPathOnSdcard(String pPath) {
        boolean state = false;

        if(foldersSDcard != null && foldersSDcard.size() > 0) {
            for (File file : foldersSDcard) {
                state = pPath.contains(file.getPath());
                if(state)
                    break;
            }
        }

        return state;
    }

    /**
     * Also a substring test, made against the path of the internal default external folder.
     */
    public boolean isPathIntern(String pPath,Context ctx) {
        return pPath.contains(ManageDisk.getPathFile(ctx,null,null, ManageDisk.TFolder.tfDefaultExt));
    }

    /**
     * A path counts as USB when it starts with a partition's root name, or with "USB" when that
     * name is null or blank. Example: with a blank root name, "USB/photos" gives true. The loop
     * stops at the first match, and an exception is logged and gives false.
     */
    public boolean isPathUSB(String pPath) {
        boolean state = false;

        try{
            List<UsbDocumentProvider.UsbPartition> usbPartitions = usbDocumentProvider.getListDevices();
            if(usbPartitions.size() > 0){
                String uriRoot;

                for (UsbDocumentProvider.UsbPartition usbPartition : usbPartitions) {

                    uriRoot = usbPartition.fileSystem.getRootDirectory().getName();

                    if(uriRoot == null || uriRoot.trim().length() == 0)
                        uriRoot = BASE_USB_NAME;


                    if(pPath.indexOf(uriRoot) == 0){
                        state = true;
                    }else
                        state = false;

                    if(state)
                        break;
                }

            }
        }catch (Exception e){
            GestionLog.logError("GestionStorage.isPathUSB : " + e.getMessage());
        }

        return state;
    }

    /**
     * True when any remembered SD folder exists at this moment or when at least one USB partition
     * is listed.
     */
    public boolean existeDevice() {
        boolean state = false;

        if(foldersSDcard != null && foldersSDcard.size() > 0) {
            for (File file : foldersSDcard) {
                if(file.exists()){
                    state = true;
                }
            }
        }

        if(usbDocumentProvider.getListDevices().size() > 0)
            state = true;

        return state;

    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which
     * unregisterActionMedia catches and logs as a warning, so stopScan can be called at any time.
     */
    public void stopScan(){
        activeScan = false;
        unregisterActionMedia();
    }
    public void startScan(){
        activeScan = true;
        registerActionMedia();
    }

    private void unregisterActionMedia() {
        try {
            ctx.unregisterReceiver(receiverActionMedia);
        }catch (Exception e){
            GestionLog.logWarning("GestionStorage.unregisterActionMedia : " + e.getMessage());
        }
    }
    /**
     * Unregistering first keeps repeated startScan calls from registering the same receiver twice.
     */
    private void registerActionMedia() {


        try {

            unregisterActionMedia();

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: URI, and a filter with a data scheme matches only
            // intents whose data uses that scheme, so none of these actions would arrive without
            // this line.
            intentFilter.addDataScheme("file");

            // RECEIVER_EXPORTED and the overload that takes it exist from API 33; older releases
            // use the plain call.
            if(android.os.Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(receiverActionMedia, intentFilter, Context.RECEIVER_EXPORTED);
            else
                ctx.registerReceiver(receiverActionMedia, intentFilter);

        }catch (Exception e){
            GestionLog.logError("GestionStorage.registerActionMedia : " + e.getMessage());
        }
    }
    private class ReceiverActionMedia extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                // Only MOUNTED and EJECT are handled; a BAD_REMOVAL broadcast fails both tests and
                // has no effect.
                if(intent.getAction().equals(MEDIA_MOUNTED)) {

                    String datas = null;

                    // The mount path comes from the intent's URI. Without one, each extra is
                    // turned into a StructStorage, and the last one whose file exists wins,
                    // because the loop does not stop at a match.
                    if(intent.getData() != null) {
                        datas = intent.getData().getPath();
                    }
                    if(datas == null && intent.getExtras() != null){
                        StructStorage structStorage;
                        Bundle extras = intent.getExtras();
                        for (String key : extras.keySet()) {
                            structStorage = new StructStorage(extras.get(key).toString());
                            if(structStorage.getPathFile() != null && structStorage.getPathFile().exists()){
                                datas = structStorage.getPath();
                            }
                        }
                    }

                    // A new path is added and persisted; a known path is left as is, so repeated
                    // mounts of one card add no duplicates.
                    if (datas != null && !knownPathSdcard(datas)) {
                        GestionLog.log("new SDcard insert");
                        addNewPathSDcard(datas);
                    } else {
                        GestionLog.log("insert SDcard known");
                    }

                    // The listener is called even when no path was found, and then it receives
                    // null.
                    if(onEventsSDcard != null && foldersSDcard != null)
                        onEventsSDcard.onSDcardInsered(datas);


                }
                else if(intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {

                    String datas = null;

                    if(intent.getData() != null) {
                        datas = intent.getData().getPath();
                    }
                    if(datas == null && intent.getExtras() != null){
                        StructStorage structStorage;
                        Bundle extras = intent.getExtras();
                        for (String key : extras.keySet()) {
                            structStorage = new StructStorage(extras.get(key).toString());
                            if(structStorage.getPathFile() != null && structStorage.getPathFile().exists()){
                                datas = structStorage.getPath();
                            }
                        }
                    }

                    // Removal only logs: the folder stays in the remembered list, so a later mount
                    // of the same card is treated as known.
                    if (datas != null && knownPathSdcard(datas)) {
                        GestionLog.log("remove SDcard known");
                    } else {
                        GestionLog.log("remove file or folder unknown : " + datas);
                    }
                    // The listener is told of every eject, whether or not the path belongs to a
                    // remembered card.
                    if(onEventsSDcard != null)
                        onEventsSDcard.onSDcardRemoved();
                }

            }catch (Exception e){
                GestionLog.logError("GestionStorage.ReceiverActionMedia.onReceive : " + e.getMessage());
            }
        }
    }

    /**
     * Writes a two-level listing of fPath to scan.txt in the debug log folder: each direct child,
     * then each child of those. listFiles returns null for non-directories and unreadable folders,
     * so those are skipped. Nothing reaches the file until GestionLog.setFolderLog has been
     * called.
     */
    public static void scanFolder(File fPath) {

        GestionLog.log("==========  startscan  ==============","scan.txt");
        File[] listFile = fPath.listFiles();
        if(listFile != null && listFile.length > 0){
            for (File fPath2 : listFile) {
                GestionLog.log("fPath = " + fPath2.getPath(),"scan.txt");

                File[] listFile2 = fPath2.listFiles();
                if(listFile2 != null && listFile2.length > 0){
                    for (File fPath3 : listFile2) {
                        GestionLog.log("fPath2 = " + fPath3.getPath(),"scan.txt");
                    }
                }
            }
        }
        GestionLog.log("==========  endscan  ==============","scan.txt");
        GestionLog.log(" ","scan.txt");
    }

    /**
     * Exact string comparison against the remembered paths, unlike the substring test in
     * isPathOnSdcard.
     */
    private boolean knownPathSdcard(String path) {

        boolean state = false;

        if(foldersSDcard != null && foldersSDcard.size() > 0) {
            for (File file : foldersSDcard) {
                if(file.getPath().equals(path)){
                    state = true;
                    break;
                }
            }
        }

        return state;
    }


    private class ObserverFileFolderStorage implements FileObserverCustom.OnEventFile{


        @Override
        public void onEventFileChange(boolean onChange) {
            GestionLog.log("ObserverFileFolderStorage.onEventFileChange");
        }
    }

    /**
     * The internal default folder is never recorded, and each addition rewrites the whole
     * preference string.
     */
    private void addNewPathSDcard(String path) {

        if(path != null && path.equals(ManageDisk.getFile(ctx,null,null, ManageDisk.TFolder.tfDefaultExt).getPath()))
            return;

        if(foldersSDcard == null){
            foldersSDcard = new ArrayList<>();
        }
        foldersSDcard.add(new File(path));
        saveListFoldersSDcard(foldersSDcard);
    }

    // A device matching a connected input device, or named like a mouse or keyboard, is not storage
    private boolean isStorageDevice(UsbDevice pUsbDevice, Context pContext) {
        boolean state = true;

        try {

            Map<Integer,Integer> devices = new HashMap<>();

            InputManager inputManager = (InputManager) pContext.getSystemService(Context.INPUT_SERVICE);

            if(inputManager != null) {
                int[] ids = inputManager.getInputDeviceIds();

                for (int i = 0; i < ids.length; i++) {
                    if (inputManager.getInputDevice(ids[i]).getVendorId() != 0) {
                        if (!devices.containsKey((inputManager.getInputDevice(ids[i]).getVendorId())))
                            devices.put(inputManager.getInputDevice(ids[i]).getVendorId(), inputManager.getInputDevice(ids[i]).getProductId());
                    }
                }
            }

            boolean state2 = false;

            if(devices.containsKey(pUsbDevice.getVendorId()) && devices.get(pUsbDevice.getVendorId()) == pUsbDevice.getProductId())
                state2 = true;

            state = !state2;

            if(!state2){

                String name = pUsbDevice.getProductName();
                if(name != null){
                    name = name.toLowerCase();
                }
                if(name != null){
                    state = (!name.contains("mouse") && !name.contains("keyboard"));
                }
            }


        }catch (Exception e){
            GestionLog.logError("GestionStorage.isStorageDevice : " + e.getMessage());
        }
        return state;
    }
}
