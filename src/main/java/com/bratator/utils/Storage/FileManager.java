/*
 * Wraps either a java.io.File (internal storage or SD card) or a libaums UsbFile (USB mass
 * storage) in one browsable node, and each operation branches on the runtime type of the wrapped
 * object and on its TFile location tag. Nodes form a tree through fileParent, and getListFiles
 * builds the child nodes: it filters the entries, sorts directories before files by collator name,
 * and at the internal root adds the device roots supplied by InterfaceFileManager. USB paths are
 * rebuilt by walking UsbFile parents, and USB content is copied into a local temporary folder when
 * a real path is needed. restoreFile re-resolves a node after storage may have changed, either by
 * walking up to a parent that still exists or by matching USB paths again from the device list
 * downward.
 */
package com.bratator.utils.Storage;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructFacilotab;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionStorage;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.UsbFileStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Ordered by compareTo so that directories come before files, with names in each group compared by
 * the default-locale Collator.
 */
public class FileManager implements Comparable<FileManager> {

    /**
     * Holds either a File or a UsbFile; for any other object most getters fall through to null,
     * false or 0.
     */
    private Object file;
    /**
     * Set only by the USB constructor and passed on to USB children; it is required to open
     * streams on the wrapped UsbFile.
     */
    private FileSystem fileSystem = null;
    /**
     * Parent node in the browsing tree, null for a top node; setParentFile reattaches device roots
     * under the internal root when they are listed there.
     */
    private FileManager fileParent;
    private TFile tFile;
    /**
     * Used to name a USB root whose UsbFile name is null or empty, as "USB_" followed by this
     * value.
     */
    private String serialUSB = null;
    /**
     * When true, listing a File directory lifts the contents of subfolders named after a UID the
     * current account knows up to this level.
     */
    private boolean isInFolderMailBox = false;
    private Collator collator;
    private boolean isSelected = false;
    private Context context;

    /**
     * Location tag; delete, exists, canDelete, the thumbnail paths and the device-root checks all
     * branch on it.
     */
    public enum TFile {
        tfIntern, tfSdcard, tfUsb;
    }

    /**
     * Supplies the device roots, the current account and the storage manager that the listing and
     * restore methods need.
     */
    public interface InterfaceFileManager {
        List<FileManager> getListDevices();
        boolean existDevices();
        StructAccount getAccountCurrent();
        GestionStorage getGs();
    }

    /**
     * Plain File node: fileSystem and serialUSB stay null, so it must not wrap a UsbFile that will
     * be streamed.
     */
    public FileManager(Object file, FileManager fileParent, TFile tFile, Context context) {
        this.collator = Collator.getInstance();
        this.file = file;
        this.fileParent = fileParent;
        this.tFile = tFile;
        this.context = context;
    }

    /**
     * USB node constructor; the fileSystem and serial given here are copied into every child built
     * by the USB listing.
     */
    public FileManager(Object file, FileManager fileParent, TFile tFile, FileSystem fileSystem, String serialUSB, Context context) {
        this.collator = Collator.getInstance();
        this.file = file;
        this.fileParent = fileParent;
        this.tFile = tFile;
        this.fileSystem = fileSystem;
        this.serialUSB = serialUSB;
        this.context = context;
    }

    /**
     * File node whose mailbox flag decides whether UID subfolders are flattened when it is listed.
     */
    public FileManager(Object file, FileManager fileParent, TFile tFile, boolean bInFolderMailBox, Context context) {
        this.collator = Collator.getInstance();
        this.file = file;
        this.fileParent = fileParent;
        this.tFile = tFile;
        this.isInFolderMailBox = bInFolderMailBox;
        this.context = context;
    }

    @Override
    public int compareTo(FileManager arg1) {

        // Example: directory "b" against file "a" gives -1 for the directory, so it sorts first
        // despite its name; two files or two directories compare by name only.
        if  (arg1.isDirectory() == this.isDirectory())
            return this.collator.compare(this.getFileName() , arg1.getFileName());
        else if (isDirectory())
            return -1;

        return 1;
    }

    public FileManager getFileParent() {
        return fileParent;
    }

    public String getFileName(){
        if (file instanceof File)
            return ((File)file).getName();
        else  if (file instanceof UsbFile)
            return ((UsbFile)file).getName();
        return null;
    }

    /**
     * Only File nodes can be root: the path is compared with the default external folder from
     * ManageDisk, and a USB node always returns false.
     */
    public boolean isRoot() {
        if (file instanceof File)
            return ((File) file).getPath().equals(ManageDisk.getFile(this.context,null, null, ManageDisk.TFolder.tfDefaultExt).getPath());
        return  false;
    }

    public boolean isDirectory(){
        if (file instanceof File)
            return ((File) file).isDirectory();
        else  if (file instanceof UsbFile)
            return ((UsbFile) file).isDirectory();

        return false;
    }

    public String getAbsolutePathFile(){

        if (file instanceof File)
            return ((File) file).getAbsolutePath();
        else  if (file instanceof UsbFile)
            return getAbsolutePath((UsbFile) file);

        return null;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Builds the path from the name upward to the top parent, with no leading slash. Example:
     * "a.jpg" in "DCIM" under a root with an empty name and serial "123" gives
     * "USB_123/DCIM/a.jpg".
     */
    private String getAbsolutePath(UsbFile usbFile){

        String path = usbFile.getName();
        if (path == null || path.length() == 0)
            path ="USB_" + this.serialUSB;

        // Ends when getParent returns null, that is, above the root directory of the volume.
        while (true){
            usbFile = usbFile.getParent();

            if (usbFile != null){
                String name = usbFile.getName();
                if (name == null || name.length() == 0)
                    name = "USB_" + this.serialUSB;

               path = name + "/" + path;
            }
            else
                break;
        }

        return path;
    }

    public String getPathFile (){
        return getPathFile(false);
    }

    /**
     * For File nodes, returns getPath. For USB nodes it returns the volume path, or with isCopy a
     * local mirror: the temp document folder followed by that path, e.g. tmp +
     * "USB_123/DCIM/a.jpg". A mirror that already exists is reused without being copied again.
     */
    public String getPathFile (boolean isCopy){
        String strRes = null;
        if (this.file instanceof File)
            strRes = ((File)this.file).getPath();

        else if (this.file instanceof UsbFile){
            strRes = getAbsolutePath((UsbFile) file);

            if (isCopy){
                UsbFile usbFile = (UsbFile) this.file;
                String nameFile = StructFacilotab.getPathDocFacilotabTmp(this.context) + strRes;
                File fileTmp= new File (nameFile);

                // The mirror's folders must exist before the copy, since the path nests the whole
                // USB folder chain.
                if (!fileTmp.getParentFile().exists())
                    fileTmp.getParentFile().mkdirs();

                // falls back to the USB path when the local copy can't be made
                if (fileTmp.exists() || createTmpFile(usbFile, fileTmp))
                    strRes = nameFile;
            }
        }

        return  strRes;
    }

    /**
     * Copies the wrapped File through FileHelper, or the UsbFile recursively through
     * createTmpFile; it returns false for any other object.
     */
    public boolean copyToFile (File fileTmpDestination){
        if (this.file instanceof File)
            return FileHelper.copyFile((File) this.file, fileTmpDestination);
        else if (this.file instanceof UsbFile) {
            UsbFile usbFile = (UsbFile) this.file;
            return createTmpFile(usbFile, fileTmpDestination);
        }
        return false;
    }

    /**
     * Copies a USB entry to a local path: a file is streamed through a buffered libaums stream,
     * and a directory is created and then filled by recursion. An empty directory returns false,
     * and an exception is logged and returns the flag as it stood.
     */
    private boolean createTmpFile (UsbFile usbFile, File fileTmp){
        boolean bIsOk = false;
        try {
            if (!usbFile.isDirectory()) {
                InputStream inputStream = UsbFileStreamFactory.createBufferedInputStream(usbFile, this.fileSystem);

                if (!fileTmp.getParentFile().exists())
                    fileTmp.getParentFile().mkdirs();

                bIsOk = FileHelper.saveInputStreamToFile(inputStream, fileTmp.getPath());
                inputStream.close();

                return bIsOk;
            }else
                fileTmp.mkdirs();

            // result of the last copied child
            for (UsbFile file : usbFile.listFiles()){
                bIsOk = createTmpFile(file, new File(fileTmp, file.getName()));
            }

            return bIsOk;

        } catch (Exception e) {
            GestionLog.logError("FileManager.createTmpFile : "+ e.getMessage());
        }

        return bIsOk;
    }

    /**
     * Only SD card nodes are refused; internal and USB nodes report that they can be deleted.
     */
    public boolean canDelete(){
         return  this.tFile != TFile.tfSdcard;
    }

    /**
     * A File is deleted only when tagged tfIntern, so a File on the SD card returns false without
     * any attempt. A USB delete returns true unless it throws, and a throw is logged and gives
     * false.
     */
    public boolean delete(){
        try {
            if (this.file instanceof File && this.tFile == TFile.tfIntern)
                return ((File)this.file).delete();
            else  if (this.file instanceof UsbFile){
                ((UsbFile) file).delete();
                return true;
            }
        } catch (Exception e) {
            GestionLog.logError("FileManager.delete : " + e.getMessage());
        }

        return false;
    }

    /**
     * USB nodes always report true here without reaching the device; isValidFile asks the USB
     * document provider instead.
     */
    public boolean exists(){

        if (this.file instanceof File && this.tFile == TFile.tfIntern)
            return ((File)file).exists();
        else  if (this.file instanceof UsbFile)
            return true;

        return false;
    }

    /**
     * True for an SD node with no parent or with the internal root as parent, which is how device
     * roots look after the internal root's listing attaches them.
     */
    public boolean isBaseSdCard(){
        return (this.tFile == TFile.tfSdcard && (getFileParent() == null || getFileParent().isRoot()));
    }

    public boolean isBaseUsbCard(){
        return (this.tFile == TFile.tfUsb && (getFileParent() == null || getFileParent().isRoot()));
    }

    public boolean isOnSdCard(){
        return this.tFile == TFile.tfSdcard ;
    }

    public boolean isOnUSB(){
        return this.tFile ==  TFile.tfUsb;
    }

    public boolean isOnExtern(){
        return this.tFile == TFile.tfSdcard || this.tFile == TFile.tfUsb;
    }

    public boolean isIntern(){
        return this.tFile == TFile.tfIntern;
    }

    /**
     * USB existence is checked through the storage manager's USB document provider; any exception
     * is logged as a warning and gives false.
     */
    public boolean isValidFile (InterfaceFileManager gsp){
        boolean bRes = false;
        try {
            if (this.file instanceof File)
                bRes = ((File) file).exists();
            else  if (this.file instanceof UsbFile){
                UsbFile usbFile = (UsbFile) this.file;
                bRes = gsp.getGs().getUsbDocumentProvider().fileUsbExist(usbFile);
            }
        } catch (Exception e) {
            GestionLog.logWarning("FileManager.isValidFile : " + e.getMessage());
        }

        return bRes;
    }

    /**
     * For File nodes, the search starts at the parent and returns the nearest ancestor that still
     * exists, or null, so the node itself is never returned. For USB nodes it returns the same
     * node with a fresh UsbFile handle, or null when its path can no longer be found.
     */
    public static FileManager restoreFile (boolean bShowFileHiddens, FileManager fileManager, InterfaceFileManager gsp){
        if (fileManager.file instanceof File){
            FileManager fileParent = fileManager.getFileParent();
            while (fileParent != null){
                if (!fileParent.isValidFile(gsp))
                    fileParent = fileParent.getFileParent();
                else
                    break;
            }

            return fileParent;
        }

        else if (fileManager.file instanceof UsbFile ){
            if (  restoreFileUsb (bShowFileHiddens, fileManager, gsp))
                return fileManager;
            else
                return null;
        }

        return null;
    }

    /**
     * Recursive. A node with no USB parent is matched by absolute path against the device roots;
     * any other node first restores its parent and is then matched among that parent's children.
     * The file field is replaced in place, so the node chain keeps its identity.
     */
    private static boolean restoreFileUsb(boolean bShowFileHiddens, FileManager fileManager, InterfaceFileManager gsp){
        boolean bRes = false;

        //fichier de base
        if (fileManager.getFileParent() == null || !fileManager.getFileParent().isOnUSB()){
            for (FileManager f : gsp.getListDevices()){
                if (f.getAbsolutePathFile().equals(fileManager.getAbsolutePathFile())){
                    bRes = true;
                    fileManager.file = f.file;
                    break;
                }
            }
        }else{
            if (restoreFileUsb(bShowFileHiddens, fileManager.getFileParent(), gsp)){ //tentative d'acceder au fichier et au parent ci celui-ci est encor present
                FileManager fileParent =  fileManager.getFileParent();
                // Reset because the recursive call has just set it true for the parent.
                bRes = false;

                // Directories show up in this listing only when bShowFileHiddens is true and they
                // hold a valid document, so the match depends on that flag.
                for (FileManager f : fileParent.getListFiles((UsbFile) fileParent.file, bShowFileHiddens, null,null, null)){
                    if (f.getAbsolutePathFile().equals(fileManager.getAbsolutePathFile())){
                        bRes = true;
                        fileManager.file = f.file;
                        break;
                    }
                }
            }
        }

        return bRes;
    }


    /**
     * Returns 0 when the wrapped object is neither a File nor a UsbFile.
     */
    public long lastModified(){

        if (this.file instanceof File)
            return ((File)file).lastModified();
        else  if (this.file instanceof UsbFile)
            return ((UsbFile) this.file).lastModified();

        return 0;
    }

    /**
     * Overloads rather than overrides equals(Object), so it runs only when the argument's static
     * type is FileManager. A File compared with a UsbFile is always false.
     */
    public boolean equals (FileManager fileManager){

        if (this.file instanceof File && fileManager.file instanceof File)
             return ((File)file).getPath().equals( ((File)fileManager.file).getPath());
        else if (this.file instanceof  UsbFile && fileManager.file instanceof  UsbFile){
            return getAbsolutePathFile().equals(fileManager.getAbsolutePathFile());
        }

        return false;
    }

    /**
     * SD card: an image becomes a 400x400 miniature, and anything else becomes a video frame with
     * an overlay. Internal files go through StructDataMessage. USB: only images, cached under the
     * temporary miniature folder by their USB path. Directories and non-image USB files give null.
     */
    public Drawable getThumbnail(Context context, String uidUser){

        if (!isDirectory()){
            if (this.tFile == TFile.tfSdcard){
                if (StructDataMessage.isImage(getFileName()))
                    return GestionImage.getMiniature(getPathFile(), 400, 400, true);
                else
                    {
                        Drawable drawable = GestionImage.getImageFromVideo(getPathFile(), null);
                        if (drawable != null)
                            drawable = GestionImage.fusion(drawable, ManagerInterface.getDrawableFromAttrId(R.attr.btn_video_pink, context), true);

                        return drawable;
                    }
            }
            else if (this.tFile == TFile.tfIntern){
                StructDataMessage structDataMessage = new StructDataMessage(uidUser, context);
                structDataMessage.setFileName(getPathFile());
                return structDataMessage.getDrawble(true);
            }
            else {

                if (StructDataMessage.isImage(getFileName())){
                    String nameFile = StructFacilotab.getPathDocFacilotabTmpMini(this.context) + getPathFile();
                    File fileTmp= new File (nameFile);
                    if (fileTmp.exists())
                        return Drawable.createFromPath(fileTmp.getPath());

                    // A Looper is prepared on a thread that has none before decoding, and the
                    // current Looper is quit afterwards unless it is the main one.
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    Drawable drawable = GestionImage.getMiniature(UsbFileStreamFactory.createBufferedInputStream((UsbFile) this.file, this.fileSystem), getFileName(), 400, 400, true);
                    if (Looper.myLooper() != Looper.getMainLooper())
                        Looper.myLooper().quitSafely();

                    // Saved so that the next call for the same USB path returns the cached
                    // miniature.
                    GestionImage.saveDrawbleToFile(drawable, fileTmp.getPath());
                    return drawable;
                }
            }
        }

        return null;
    }

    /**
     * Reads the whole content as a string: SD and internal files through FileHelper, anything else
     * as a UsbFile stream. Directories give null.
     */
    public String getDataString() throws Exception {

        if (!isDirectory()) {
            if (this.tFile == TFile.tfSdcard || this.tFile == TFile.tfIntern) {
                return FileHelper.getDatasFile(new File(getPathFile()), this.context);
            }
            else {
                InputStream inputStream = UsbFileStreamFactory.createBufferedInputStream((UsbFile) this.file, this.fileSystem);
                String strRes = FileHelper.convertStreamToString(inputStream);
                inputStream.close();
                return strRes;
            }
        }

        return  null;
    }

    /**
     * Loads a full-size drawable. Local images are decoded and rotated by GestionImage's rotation
     * value. Local non-images use the gallery miniature if present, or else a video frame with an
     * overlay. On USB only images are loaded.
     */
    public Drawable getDrawble(Context context) throws Exception {

        if (!isDirectory()){
            Drawable drawable = null;
            if (this.tFile == TFile.tfSdcard || this.tFile == TFile.tfIntern){
                if (StructDataMessage.isImage(getFileName())){
                    drawable = Drawable.createFromPath(getPathFile());
                    if (drawable != null)
                        drawable = GestionImage.rotate(drawable, GestionImage.getRotationImg(getPathFile()));
                }
                else{
                    String folderDirGallery = ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfGaleryF);
                    String mimiature= StructDataMessage.getPathImgMiniatureFromPath(getPathFile(), context, folderDirGallery);
                    File fileThumb = new File (mimiature);

                    if (fileThumb.exists())
                        drawable= Drawable.createFromPath(fileThumb.getPath());
                    else
                        {
                            drawable= GestionImage.getImageFromVideo(getPathFile(), null);
                            if (drawable != null)
                                drawable = GestionImage.fusion(drawable, ManagerInterface.getDrawableFromAttrId(R.attr.btn_video_pink, context), true);
                        }
                }
            }
            else if (StructDataMessage.isImage(getFileName())){
                // Remembered so that only a Looper prepared here is quit at the end.
                boolean bLooperPrepared = Looper.myLooper() == null;
                if (bLooperPrepared)
                    Looper.prepare();
                InputStream inputStream = UsbFileStreamFactory.createBufferedInputStream((UsbFile) this.file, this.fileSystem);
                // The stream can be read only once, but the bytes are needed twice, for decoding
                // and for the rotation lookup, so they are held in memory.
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                IOUtils.copy(inputStream, out);
                byte[] bytes=out.toByteArray();
                drawable = Drawable.createFromStream(new ByteArrayInputStream(bytes), getFileName());
                if (drawable != null)
                    drawable = GestionImage.rotate(drawable, GestionImage.getRotationImg(new ByteArrayInputStream(bytes)));
                // Only a Looper prepared here is quit.
                if (bLooperPrepared)
                    Looper.myLooper().quitSafely();
            }

            // Images larger than GestionImage.MAX_SIZE on either side are scaled to three times
            // the tab screen size from resources. Internal files are rewritten on disk, SD files
            // are scaled in memory, and USB files are decoded again from a new stream.
            if (drawable != null && StructDataMessage.isImage(getFileName()) && (drawable.getIntrinsicHeight() > GestionImage.MAX_SIZE || drawable.getIntrinsicWidth() > GestionImage.MAX_SIZE)){
                String path = getPathFile();

                if (isIntern()){

                    // Source and destination are the same path, so the original internal image is
                    // replaced by the smaller version; on failure the method returns null.
                    boolean bOK = GestionImage.createMiniature(path, path , context.getResources().getInteger(R.integer.width_screen_tab) * 3, context.getResources().getInteger(R.integer.height_screen_tab) * 3,true);

                    if (bOK){
                        drawable = Drawable.createFromPath(getPathFile());
                        if (drawable != null)
                            drawable = GestionImage.rotate(drawable, GestionImage.getRotationImg(getPathFile()));
                    }else
                        drawable= null;
                }
                else if (this.tFile == TFile.tfSdcard)
                    drawable = GestionImage.getMiniature(path , context.getResources().getInteger(R.integer.width_screen_tab) * 3, context.getResources().getInteger(R.integer.height_screen_tab) * 3,true);
                else {
                    boolean bLooperPrepared = Looper.myLooper() == null;
                    if (bLooperPrepared)
                        Looper.prepare();
                    drawable = GestionImage.getMiniature(UsbFileStreamFactory.createBufferedInputStream((UsbFile) this.file, this.fileSystem), getFileName(), context.getResources().getInteger(R.integer.width_screen_tab) * 3, context.getResources().getInteger(R.integer.height_screen_tab) * 3,true);
                    if (bLooperPrepared)
                        Looper.myLooper().quitSafely();
                }


            }

            return  drawable;
        }

        return  null;
    }

    /**
     * Non-directories give an empty list. Otherwise the call goes to the File or UsbFile listing
     * with the current account from gsp.
     */
    public List<FileManager> getListFiles (boolean bShowHiddenFiles, boolean bShowSpecialFile, List<String> listAllFilesFolders, InterfaceFileManager gsp){
        List<FileManager> listFile = new ArrayList<>();

        if (isDirectory()){
            if (this.file instanceof  File)
                listFile = getListFiles((File) this.file, bShowHiddenFiles, bShowSpecialFile, gsp.getAccountCurrent(), listAllFilesFolders, gsp);
            else if (this.file instanceof  UsbFile )
                listFile = getListFiles((UsbFile) this.file, bShowHiddenFiles, gsp.getAccountCurrent(), listAllFilesFolders, gsp);
        }

        return  listFile;
    }

    private void setParentFile (FileManager fileParent){
        this.fileParent = fileParent;
    }

    /**
     * With the hidden flag, directories that contain something listable are kept along with files;
     * without it only files pass. Returns null instead of an empty list when nothing passes or the
     * listing fails.
     */
    private List<File> getListFilesValid( File file, boolean bShowFileHiddens, StructAccount accountCurrent, List<String> listFilesExclude){

        File[] files;
        if (bShowFileHiddens)
            files = file.listFiles(new FilterExcludeDirectoryEmpty(accountCurrent, listFilesExclude));
        else
            files = file.listFiles(new FilterExcludeDirectory(accountCurrent, listFilesExclude));

        if (files != null && files.length > 0)
            return Arrays.asList(files);

        return null ;
    }

    /**
     * Wraps the filtered children of a File directory as nodes with this node as parent and the
     * same TFile. At the internal root it also adds device roots that have content.
     */
    private List<FileManager> getListFiles(File fileParent, boolean bShowFileHiddens, boolean bShowSpecialFile, StructAccount accountCurrent, List<String> listFilesExclude, InterfaceFileManager gsp) {

        List<FileManager> listFileManager = new ArrayList<>();
        List<File> listFile = getListFilesValid(fileParent, bShowFileHiddens, accountCurrent, listFilesExclude);

        if (listFile != null && listFile.size() > 0){

            // Sorted before wrapping, and the result is not sorted again, so entries lifted from a
            // UID folder keep their listFiles order in place of that folder.
            Collections.sort(listFile, new OrderFiles());

            //spécial gestion mail box
            for(File file : listFile) {

                if (isInFolderMailBox){
                    if (file.isDirectory() && accountCurrent.existDataWithUID(file.getName())){

                        List<File> listFileLocal = getListFilesValid(file, bShowFileHiddens, accountCurrent, listFilesExclude);

                        if (listFileLocal != null && listFileLocal.size() > 0)
                            for(File f : listFileLocal)
                                listFileManager.add(new FileManager(f, this, this.tFile, this.isInFolderMailBox,this.context));
                    }
                    else
                        listFileManager.add(new FileManager(file, this, this.tFile, this.isInFolderMailBox,this.context));
                }
                else
                    listFileManager.add(new FileManager(file, this, this.tFile,  accountCurrent.isValidMailNorm(file.getName()),this.context));
            }
        }

        // The SD base is always a candidate and a USB base only with bShowSpecialFile; a device is
        // added only when its own listing is non-empty. Each is inserted at index 0, so with
        // devices [sd, usb] the list starts usb, sd, then the local entries.
        if (gsp.existDevices() && isRoot()){

            for (FileManager deviceFileManager : gsp.getListDevices()){

               if (deviceFileManager.isBaseSdCard() || (deviceFileManager.isBaseUsbCard() && bShowSpecialFile)){

                   List<FileManager> listSpecialFile = deviceFileManager.getListFiles(bShowFileHiddens, bShowSpecialFile, listFilesExclude, gsp);
                   if (listSpecialFile != null && listSpecialFile.size() > 0){
                       // Changes the device node held in gsp's list, so that its parent now points
                       // at this root.
                       deviceFileManager.setParentFile(this);
                       listFileManager.add(0, deviceFileManager);
                   }
               }
            }
        }

        return listFileManager;
    }

    /**
     * Files are kept unless isDocInvalid rejects their name. Directories are kept only when
     * bShowHiddenFiles is true and isDirEmpty finds a valid document beneath them. The list is
     * then sorted by compareTo. An exception is logged and the entries gathered so far are
     * returned, unsorted.
     */
    private List<FileManager> getListFiles(UsbFile parent, boolean bShowHiddenFiles, StructAccount accountCurrent, List<String> listFilesExclude, InterfaceFileManager gsp){

        List<FileManager> listFileManager = new ArrayList<>();

        try {
            for (UsbFile usbFile : parent.listFiles()) {
                FileManager fileManagerSelected;
                if (!usbFile.isDirectory() && !StructDataMessage.isDocInvalid(usbFile.getName()))
                    fileManagerSelected = new FileManager(usbFile, this, TFile.tfUsb, this.fileSystem, this.serialUSB, this.context);
                else if (!bShowHiddenFiles || isDirEmpty(usbFile))
                    fileManagerSelected =  null;
                else
                    fileManagerSelected = new FileManager(usbFile, this, TFile.tfUsb, this.fileSystem, this.serialUSB, this.context);

                if (fileManagerSelected != null)
                    listFileManager.add(fileManagerSelected);
            }

            if (listFileManager.size() > 0)
                Collections.sort(listFileManager);

        } catch (Exception e) {
            GestionLog.logError("FileManager.getListFiles(UsbFile,  boolean, StructAccount, List<String>, StructFacilotab) : "+ e.getMessage());
        }

        return  listFileManager;
    }

    /**
     * True when no valid document lies anywhere beneath. Subdirectories and entries with invalid
     * names are checked recursively, and a non-directory returns true. Example: a folder holding
     * only an invalid-named file and an empty subfolder is empty. The first valid file stops the
     * scan.
     */
    private boolean isDirEmpty (UsbFile usbFile){
        boolean isEmpty = true;
        try {
            if (usbFile.isDirectory())
                for (UsbFile file : usbFile.listFiles()){
                    if (file.isDirectory() || StructDataMessage.isDocInvalid(file.getName()))
                        isEmpty = isDirEmpty(file);
                    else
                        isEmpty = false;

                    if (!isEmpty)
                        break;
                }
        } catch (Exception e) {
            GestionLog.logError("FileManager.isDirEmpty : " + e.getMessage());
        }
        return isEmpty;
    }

    /**
     * Rules in order: excluded if the path is in the exclusion list or the name starts with "."; a
     * directory directly under DCIM is kept when there is no account, the name passes
     * isValidMailNorm, or it has no "_", and is otherwise excluded; other directories are kept;
     * files are excluded if they contain "_miniature" or have an invalid extension.
     */
    private static boolean isExcludeFile(File file, StructAccount accountCurrent, List<String> listFilesExclude) {

        boolean isExclude = false;

        try {
            // Directory paths are looked up with a trailing "/", so exclusion entries for
            // directories must end with one. A null list throws, which is logged and leaves the
            // file included.
            if (listFilesExclude.contains( file.getPath() + (file.isDirectory() ? "/" : "")) || file.getName().indexOf(".") == 0 )
                isExclude = true;
            else if (!isExclude && file.isDirectory() && file.getParentFile().getName().equals("DCIM")){
                if  (accountCurrent == null || accountCurrent.isValidMailNorm(file.getName()) || !file.getName().contains("_"))
                    isExclude = false;
                else
                    isExclude = true;
            }
            else if (isExclude || file.isDirectory()){

            }
            else if (file.getName().contains( "_miniature") || !isValidExtension(file)) {
                isExclude = true;

            }

        } catch (Exception e) {
            GestionLog.logError("GestionBrowerFolders.isExcludeFile : " + e.getMessage());
        }

        return isExclude;
    }

    private static boolean isValidExtension (File file){
        return !StructDataMessage.isDocInvalid(file.getName());
    }

    /**
     * Same ordering as compareTo, applied to raw File objects so a listing can be sorted before it
     * is wrapped.
     */
    private class OrderFiles implements Comparator<File> {

        private  Collator collator = Collator.getInstance();

        @Override
        public int compare( File o1,  File o2) {

            if ((o1.isDirectory() && o2.isDirectory()) || (!o1.isDirectory() && !o2.isDirectory()))
                return this.collator.compare(o1.getName(), o2.getName());
            else
                return o1.isDirectory() ? -1 : 1;
        }
    }

    /**
     * Accepts entries that are not excluded: files, and directories that contain at least one
     * accepted entry, checked recursively with nested filters built with firstLvl false. The
     * two-argument constructor is the top level, with files shown.
     */
    public static class FilterExcludeDirectoryEmpty implements FileFilter {

        private boolean validGlobalFilter = false;
        private boolean showFiles = true;
        private boolean firstLvl = true;
        private StructAccount account;
        private List<String>  listFilesExclude;

        public FilterExcludeDirectoryEmpty (StructAccount account, List<String>  listFilesExclude){
            this.account = account;
            this.listFilesExclude = listFilesExclude;
        }

        public FilterExcludeDirectoryEmpty (boolean firstLvl, boolean showFiles, StructAccount account, List<String>  listFilesExclude) {
            this.showFiles = showFiles;
            this.firstLvl = firstLvl;
            this.account = account;
            this.listFilesExclude = listFilesExclude;
        }

        @Override
        public boolean accept( File pathname) {

            boolean bRes =  false;

            //test du filtre
            if ((showFiles || pathname.isDirectory()) && !isExcludeFile(pathname, this.account, this.listFilesExclude)){

                // At the top level, or before any sibling directory has proved non-empty,
                // directories must be scanned; a file simply passes. In a nested filter, once one
                // directory has content, later directories pass unscanned. This saves work, since
                // the caller only needs a length above 0.
                boolean anotherTest = firstLvl || !validGlobalFilter ? !pathname.isDirectory() : true;

                if (!anotherTest) {
                    File[] files = pathname.listFiles(new FilterExcludeDirectoryEmpty(false, true, this.account, this.listFilesExclude));
                    bRes =files != null && files.length>0;
                    if (!firstLvl && bRes)
                        validGlobalFilter = true;

                }else
                    bRes = anotherTest;
            }

            return bRes;
        }
    }

    /**
     * Passes only non-excluded files, so a File listing without the hidden flag never shows
     * directories.
     */
    private class FilterExcludeDirectory implements FileFilter{

        private StructAccount account;
        private List<String>  listFilesExclude;

        public FilterExcludeDirectory (StructAccount account, List<String>  listFilesExclude){
            this.account = account;
            this.listFilesExclude = listFilesExclude;
        }

        @Override
        public boolean accept(File pathname) {
            return !pathname.isDirectory() && !isExcludeFile(pathname, this.account, this.listFilesExclude);
        }
    }
}
