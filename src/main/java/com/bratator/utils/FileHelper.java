/*
 * Provides static file utilities for an Android app. They classify files by the MIME type of their
 * extension; read and write text files, either plainly or through AndroidX EncryptedFile when the
 * name contains "_crypt."; append, copy, move and delete files and directory trees; zip and unzip
 * folders; and ask the media scanner to index a new file. Many methods catch exceptions, log them
 * through GestionLog and report failure as false or an empty string. zip stores the prefix to
 * strip in the static parentPath field before calling zipFile, which reads that field for each
 * entry name, so zipFile relies on that call order.
 */
package com.bratator.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileHelper {
    public static String PART_NAME_CRYPT = "_crypt";
    /**
     * Chunk size for zipFile and unzip; copyFile and saveInputStreamToFile use their own 1024-byte
     * buffers instead.
     */
    private static final int BUFFER_SIZE = 8192;
    private static String TAG = "_CDIP_";
    /**
     * Computed once, when the class is initialised, from PART_NAME_CRYPT, so reassigning
     * PART_NAME_CRYPT later does not change this value; a name such as "notes_crypt.txt" contains
     * it and is routed to the encrypted read and write paths.
     */
    public static String PART_EXT_NAME_CRYPT = PART_NAME_CRYPT + ".";
    /**
     * Shared state for zipping: zip sets it before each run and zipFile removes it from every
     * absolute path to form entry names, so it keeps the value of the last zip call.
     */
    private static String parentPath = "";


    /**
     * True only when the extension-based MIME type contains "image", e.g. "photo.JPG" gives
     * "image/jpeg"; an unknown or missing extension yields a null type and false, as does any
     * exception, which is logged.
     */
    public static boolean isImageFileType(File file) {
        boolean isImage = false;
        try {
            String type = getMimeType(file.getPath());
            if(type != null)
                isImage = type.contains("image");

        } catch (Exception e) {
            GestionLog.logError("Error FileHelper.isImageFileType : " + e.getMessage());
        }

        return isImage;
    }

    /**
     * Same test as isImageFileType with "video", e.g. "clip.mp4" maps to "video/mp4" and gives
     * true; unknown extensions give false.
     */
    public static boolean isVideoFileType(File file) {
        boolean isVideo = false;
        try {
            String type = getMimeType(file.getPath());
            if(type != null)
                isVideo = type.contains("video");
        } catch (Exception e) {
            GestionLog.logError("Error FileHelper.isVideoFileType : " + e.getMessage());
        }

        return isVideo;
    }


    /**
     * Returns null when no extension can be found or the extension has no mapping; exceptions are
     * logged and also give null.
     */
    public static String getMimeType(String url) {
        String mimeType = null;
        try {
            // getFileExtensionFromUrl can return an empty string for some paths, so
            // FilenameUtils.getExtension on the raw string is tried as a fallback.
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension == null || extension.length() == 0) {
                extension = FilenameUtils.getExtension(url);
            }
            if (extension != null) {
                // The extension is lowercased before lookup, so "IMG.PNG" resolves like "img.png".
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
            }
        } catch (Exception e) {
            GestionLog.logError("Error FileHelper.getMimeType : " + e.getMessage());
        }

        return mimeType;
    }

    //baseFolderPath contient pathName
    public static boolean createFolderIfNotExist(String baseFolderPath) {
        // Returns true if the path already exists, even as a regular file, or if mkdirs created it
        // with any missing parents; false only when creation fails.
        File file = new File(baseFolderPath);
        boolean exists = file.exists();
        if (!exists) {
            exists = file.mkdirs();
        }
        return exists;
    }

    /**
     * Folder and name are concatenated directly, so filenameWithpath must end with a separator.
     * The returned File is never created here; only the missing folder may be.
     */
    public static File getUniqueFileFromPath(String filenameWithpath, String filename) {

        String new_filename = filenameWithpath + filename;
        File file = new File(new_filename);

        File folder = new File(filenameWithpath);
        if (!folder.exists()) {
            // When the folder had to be created, it cannot hold the name yet, so the plain name is
            // returned without a collision check.
            folder.mkdirs();
        } else {
            //rajouter cote a cote
            if (file.exists()) {
                int count = 0;
                while (file.exists()) {
                    // Each pass rebuilds from the original name rather than the last candidate, so
                    // with "a.txt" and "a(1).txt" taken the loop tries "a(1).txt" and then returns
                    // "a(2).txt", never "a(1)(2).txt".
                    String newFilenameBase = FilenameUtils.removeExtension(new_filename) + "(" + ++count + ")";
                    String extension = FilenameUtils.getExtension(new_filename);
                    file = new File(newFilenameBase + "." + extension);
                }
            }
        }

        return file;
    }

    public static String addTrailingPathDelimIfNotExist(String path) {
        // "/sdcard/x" becomes "/sdcard/x/", and a path already ending in "/" is unchanged; for an
        // empty string lastIndexOf gives -1, which equals length - 1, so "" is returned as is.
        int pos = path.lastIndexOf('/');
        if (pos != path.length() - 1)
            path += "/";
        return path;
    }

    /**
     * Reads line by line with the default charset and rejoins the lines with "\n", so "\r\n"
     * endings become "\n" and a trailing newline is dropped. Closing the reader also closes the
     * given stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        InputStreamReader isr = new InputStreamReader(is);


        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder sbuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (sbuilder.length() > 0) {
                sbuilder.append("\n");
            }
            sbuilder.append(line);
        }
        bufferedReader.close();
        isr.close();

        return sbuilder.toString();
    }

    public static InputStream convertStringToStream(String str) throws Exception {
        // Encodes as UTF-8 into an in-memory stream, the mirror of convertStreamToString for
        // callers that need an InputStream.
        InputStream in = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
        return in;
    }

    public static String getDatasFile(File file, Context context) {
        // A missing file, an empty file and a read error all give "", so callers cannot tell them
        // apart from the result.
        String datas = "";
        if (isCryptedFile(file))
            datas = getDatasFileCrypted(file, context);
        else {
            try {
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    datas = FileHelper.convertStreamToString(fis);
                    fis.close();
                }
            } catch (Exception ex) {
                GestionLog.logError("error getDatasFile : " + ex.getMessage());
            }
        }
        return datas;
    }

    private static boolean isCryptedFile(File file) {
        // Tests only the last name component, whereas setDataFile passes a full path to
        // isCryptedFileName.
        return isCryptedFileName(file.getName());
    }

    public static boolean isCryptedFileName(String fileName) {
        // Plain substring test: "a_crypt.b.txt" matches and "a_crypt" without a following dot does
        // not; given a full path, a directory name containing the marker also matches.
        return fileName.contains(PART_EXT_NAME_CRYPT);
    }

    public static String getDatasFileCrypted(File file, Context context) {
        String datas = "";
        try {
            // The key and the file scheme must match those used by setDatasFileCrypted, otherwise
            // decryption throws and the logged error leaves the result as "".
            MasterKey mainKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            EncryptedFile encryptedFile = new EncryptedFile.Builder(context,
                    file,
                    mainKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build();
            if (file.exists()) {
                // openFileInput decrypts while streaming, so convertStreamToString receives
                // plaintext.
                FileInputStream fis = encryptedFile.openFileInput();
                datas = FileHelper.convertStreamToString(fis);
                fis.close();
            }
        } catch (Exception ex) {
            GestionLog.logError("getDatasFileCrypted : " + ex.getMessage());
        }
        return datas;
    }

    public static boolean setDatasFileCrypted(String fileName, String datas, Context context) {

        // Stays true unless an exception is thrown while building the key, preparing the file or
        // writing.
        boolean success = true;
        try {

            MasterKey mainKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            File file = new File(fileName);
            // The old file is deleted first because EncryptedFile.openFileOutput refuses to
            // overwrite an existing file; the parent folder is only created in the branch where
            // the file was absent.
            if (file.exists())
                file.delete();
            else if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();


            EncryptedFile encryptedFile = new EncryptedFile.Builder(context,
                    file,
                    mainKey,
                    EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build();

            FileOutputStream fos = encryptedFile.openFileOutput();
            // PrintWriter encodes with the default charset, and closing it also closes fos before
            // the explicit close that follows.
            PrintWriter writer = new PrintWriter(fos);
            writer.write(datas);
            writer.close();
            fos.close();

        } catch (Exception ex) {
            success = false;
            GestionLog.logError("setDatasFileCrypted : " + ex.getMessage());
        }
        return success;
    }

    public static boolean setDataFile(String fileName, String datas, Context context) {

        // Names containing the "_crypt." marker anywhere in the path go to the encrypted writer;
        // all others are overwritten in plain text.
        if (isCryptedFileName(fileName))
            return setDatasFileCrypted(fileName, datas, context);

        boolean success = false;
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {

            File file = new File(fileName);
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            fw = new FileWriter(fileName);
            bw = new BufferedWriter(fw);
            bw.write(datas);
            // Set before the streams are closed; the close in finally flushes the buffer, and a
            // failure there resets the result to false.
            success = true;

        } catch (IOException ex) {
            GestionLog.log("error setDataFile IOException : " + ex.getMessage());
        } finally {
            try {
                if (bw != null)
                    bw.close();

                if (fw != null)
                    fw.close();

            } catch (IOException ex) {
                success = false;
                GestionLog.log("error setDataFile finally IOException : " + ex.getMessage());
            }

        }

        return success;
    }

    public static boolean removeFirstLine(File file) {

        boolean validReplace = false;
        FileWriter fw = null;
        BufferedWriter bw = null;
        Scanner scanner = null;
        File temp = null;

        try {

            // The copy goes to "<path>.tmp", overwriting any file of that name, and then replaces
            // the original: lines A, B, C become B, C, each ending in a newline, and an empty or
            // one-line file ends up empty.
            temp = new File(file.getPath() + ".tmp");
            scanner = new Scanner(file);
            fw = new FileWriter(temp);
            bw = new BufferedWriter(fw);

            // the first line is left out of the copy
            if (scanner.hasNextLine())
                scanner.nextLine();
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.equals("\n"))
                    bw.newLine();
                else {
                    bw.write(line);
                }
                bw.newLine();
            }

            // Closing here, before validReplace is set, flushes the temp file completely before
            // the rename in finally; the repeated closes there then have nothing left to do.
            bw.close();
            fw.close();
            scanner.close();
            validReplace = true;

        } catch (IOException ex) {
            GestionLog.logError("error removeFirstLine IOException : " + ex.getMessage());
        } finally {
            try {
                if (bw != null)
                    bw.close();

                if (fw != null)
                    fw.close();

                if (scanner != null)
                    scanner.close();
            } catch (IOException ex) {
                GestionLog.logError("error removeFirstLine finally IOException : " + ex.getMessage());
            }

            // The rename runs in finally only when the whole copy succeeded; every line but the
            // first is copied, and each is followed by a newline.
            if (temp != null && validReplace)
                temp.renameTo(file);
        }

        return validReplace;
    }

    /**
     * Appends datas with the default charset and adds no separator, creating parent folders as
     * needed; as in setDataFile, the result is reset to false if closing, and so flushing, fails.
     */
    public static boolean addDataFile(String path, String datas) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        boolean ecritureOk = false;
        try {
            File file = new File(path);
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            // The true argument opens the file in append mode instead of truncating it.
            fos = new FileOutputStream(file, true);
            osw = new OutputStreamWriter(fos);

            osw.write(datas);
            ecritureOk = true;
        } catch (IOException ex) {
            GestionLog.logError("error addDataFile IOException : " + ex.getMessage());
        } finally {
            try {
                if (osw != null)
                    osw.close();
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                ecritureOk = false;
                GestionLog.logError("error addDataFile finally IOException : " + ex.getMessage());
            }
        }

        return ecritureOk;
    }

    /**
     * parentPath is the folder to compress, path the output folder, created with mkdirs, and
     * nameZip the archive name inside it. For parentPath "/data/app/docs", addParentFolder true
     * strips "/data/app/", so "/data/app/docs/a.txt" is stored as "docs/a.txt"; false strips
     * "/data/app/docs", giving "/a.txt". parentPath should be absolute, since it is matched
     * against getAbsolutePath.
     */
    public static boolean zip(String parentPath, String path, String nameZip, Boolean addParentFolder) {

        boolean validZip = false;
        File zipFile = new File(path);
        zipFile.mkdirs();
        ZipOutputStream output = null;
        try {
            String filePath = path;
            if (!filePath.endsWith("/"))
                filePath += "/";

            filePath += nameZip;

            File file = new File(filePath);
            if (!file.exists())
                file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);
            //zip
            output = new ZipOutputStream(new BufferedOutputStream(fos));
            if (addParentFolder) {
                // The parameter hides the static field, hence the class-qualified assignment;
                // zipFile reads only the field.
                FileHelper.parentPath = new File(parentPath).getParent() + "/";
            } else
                FileHelper.parentPath = parentPath;

            // Runs after the field is set, so every entry name uses this run's prefix.
            zipFile(output, parentPath);
            validZip = true;

        } catch (IOException ex) {
            // An IOException is logged and false is returned, leaving whatever part of the archive
            // was written on disk; errors on close are ignored.
            GestionLog.log(ex.getMessage());
        } finally {
            try {
                if (output != null)
                    output.close();
            } catch (IOException ex) {

            }
        }
        return validZip;
    }

    /**
     * Walks the tree depth first, writing one entry per regular file and recursing into
     * subfolders; folders get no entries, so empty folders are not stored.
     */
    private static void zipFile(ZipOutputStream output, String path) throws IOException {

        File dir = new File(path);
        // listFiles returns null when path is not a readable directory; that case is reported
        // as an IOException so zip can catch it.
        File[] files = dir.listFiles();
        if (files == null)
            throw new IOException("Invalid directory: " + path);
        for (File check_file : files) {

            if (!check_file.isDirectory()) {
                byte[] data = new byte[BUFFER_SIZE];
                FileInputStream fis = new FileInputStream(check_file.getPath());
                BufferedInputStream bufferedinputstream = new BufferedInputStream(fis, BUFFER_SIZE);

                // String.replace removes every occurrence of the prefix, not just a leading one.
                String zpath = check_file.getAbsolutePath().replace(parentPath, "");
                ZipEntry zipentry = new ZipEntry(zpath);
                // putNextEntry closes the previous entry, so entries are never closed explicitly;
                // closing the buffered stream below also closes fis.
                output.putNextEntry(zipentry);
                int count;
                while ((count = bufferedinputstream.read(data, 0, BUFFER_SIZE)) != -1) {
                    output.write(data, 0, count);
                }
                bufferedinputstream.close();
            } else {
                zipFile(output, check_file.getPath());
            }
        }
    }


    public static Boolean unzip(String path, String outputPath) {
        // Extracts with entry names unchanged.
        return unzip(path, outputPath, false);
    }

    // raz : prefixe les noms des fichiers extraits par "tmp."
    public static Boolean unzip(String path, String outputPath, boolean raz) {
        // With raz, "tmp." is prefixed to the whole entry name, so "dir/a.txt" becomes
        // "tmp.dir/a.txt": the prefix lands on the first path segment, not on the file's own name.
        Boolean retour = false;
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(path)));
            ZipEntry zipEntry;
            int count;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {

                String zipEntryName = !raz ? zipEntry.getName() : "tmp." + zipEntry.getName();
                File file = new File(outputPath, zipEntryName);
                String canonicalPath = file.getCanonicalPath();
                // The entry name is resolved to its canonical form before any write, so a name
                // holding ".." or an absolute path is rejected if it lands outside outputPath; the
                // canonical outputPath must be followed by a separator in the entry's path.
                String canonicalOutput = new File(outputPath).getCanonicalPath();
                if (!canonicalPath.equals(canonicalOutput) && !canonicalPath.startsWith(canonicalOutput + File.separator)) {
                    throw new FileNotFoundException("Invalid path: " + canonicalPath);
                }
                // Directory entries create their folder and are skipped; for file entries the
                // parent must exist or be created, otherwise the exception aborts the whole
                // extraction and returns false, leaving entries extracted earlier in place.
                File dir = zipEntry.isDirectory() ? file : file.getParentFile();
                if (dir == null || !dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Invalid path: " + (dir != null ? dir.getAbsolutePath() : "null"));
                }
                if (zipEntry.isDirectory())
                    continue;

                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {

                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry.
                    while ((count = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                } finally {
                    fileOutputStream.close();
                }

            }

            // Reached only when every entry has been processed; a close failure afterwards still
            // turns the result to false.
            retour = true;
        } catch (IOException ex) {
            GestionLog.log(ex.getMessage());
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ex) {
                    GestionLog.log("error zip.close() : " + ex.getCause());
                    retour = false;
                }
            }
        }

        return retour;
    }

    /**
     * Appends datas plus the system line separator, creating the folder first. path and filename
     * are concatenated directly, so path needs a trailing separator
     * (addTrailingPathDelimIfNotExist adds one). Errors are only logged.
     */
    public static void saveToFile(String path, String datas, String filename) {
        try {
            File file;
            FileOutputStream fos;
            File localFolder = new File(path);
            localFolder.mkdirs();
            file = new File(path + filename);
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file, true);
            // getBytes uses the default charset.
            try {
                fos.write((datas + System.getProperty("line.separator")).getBytes());
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            GestionLog.log(e.getMessage());
        } catch (IOException e) {
            GestionLog.log(e.getMessage());
        }

    }

    public static boolean deleteFileIfExist(String filePath) {
        // True only when the path existed and File.delete succeeded; a non-empty directory is not
        // removed by File.delete, so it gives false.
        boolean boolDelete = false;

        try {
            File file = new File(filePath);
            if (file.exists()) {
                boolDelete = file.delete();
                GestionLog.log("validDelete: " + boolDelete);
            }
        } catch (Exception ex) {
            GestionLog.log("error deleteFileIfExist : " + ex.getCause());
        }

        return boolDelete;
    }

    public static boolean saveInputStreamToFile(InputStream input, String filename) {
        boolean valid = false;
        try {
            File file = new File(filename);
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            int count = 0;
            byte[] buffer = new byte[1024];
            try {
                while ((count = input.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();

                valid = true;
            } catch (IOException ex) {
                GestionLog.logError("error saveInputStreamToFile IOException =" + ex.getMessage());
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            GestionLog.logError("error saveInputStreamToFile Exception =" + ex.getMessage());
            ex.printStackTrace();
        }
        return valid;
    }

    public static void deleteFiles(File file) {
        try {
            if (file.exists()) {
                String myDir = file.getPath();
                // Passing an argument array, not one string, keeps a path with spaces as a single
                // argument, since no shell parses it.
                String[] cmd = {"rm", "-r", myDir};
                Runtime runtime = Runtime.getRuntime();
                try {
                    // exec starts the process without waiting for it, so the exists check below
                    // may still see the tree, in which case deleteFiles2 also deletes it
                    // in-process.
                    runtime.exec(cmd);
                } catch (IOException ex) {
                    GestionLog.logError("error deleteFiles.IOException =" + ex.getMessage());
                }
            }


            if (file.exists())
                deleteFiles2(file);

        } catch (Exception ex) {
            GestionLog.logError("error deleteFiles =" + ex.getMessage());
        }
    }

    /**
     * Deletes in post-order, children before their folder, because File.delete cannot remove a
     * non-empty folder; the results of individual deletes are ignored.
     */
    public static void deleteFiles2(File file) {
        try {
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        if (files.length > 0) {
                            for (File f : files) {
                                if (f.isDirectory()) {
                                    deleteFiles2(f);
                                } else {
                                    f.delete();
                                }
                            }
                        }
                    }
                    file.delete();
                } else {
                    file.delete();
                }
            }

        } catch (Exception ex) {
            GestionLog.logError("error deleteFiles2 =" + ex.getMessage());
        }
    }

    /**
     * Copies the tree with file dates preserved (third argument true), then deletes the source.
     * True only when both steps complete; if the delete fails, the tree exists in both places and
     * false is returned.
     */
    public static boolean moveDirectory(File oldDir, File newDir) {
        boolean retour = false;
        try {
            if (oldDir.exists()) {
                FileUtils.copyDirectory(oldDir, newDir, true);
                FileUtils.deleteDirectory(oldDir);
                retour = true;
            }
        } catch (Exception ex) {
            GestionLog.logError("FileHelper.moveDirectory : " + ex.getMessage());
        }

        return retour;
    }

    /**
     * retour is returned only when the source does not exist, so the caller chooses what "nothing
     * to move" means; recursive calls pass it on unchanged.
     */
    public static boolean moveFile(String oldPath, String newPath, boolean retour) {
        boolean valid = false;
        try {
            File oldFile = new File(oldPath);
            File newFile = new File(newPath);

            if (!oldFile.exists())
                return retour;

            if (oldFile.isDirectory()) {
                // Each child moves to newPath/<name> and the loop stops at the first failure; an
                // empty or unlistable folder leaves valid false, and the source folder itself is
                // not deleted.
                File[] files = oldFile.listFiles();
                if (files != null) {
                    if (files.length > 0) {
                        for (File f : files) {
                            File newFile2 = new File(newFile, f.getName());
                            valid = FileHelper.moveFile(f.getPath(), newFile2.getPath(), retour);
                            if (!valid)
                                return valid;
                        }
                    }
                }
            } else {
                if (!newFile.getParentFile().exists())
                    newFile.getParentFile().mkdirs();
                // renameTo can fail, for example across file systems, so the fallback copies the
                // file and deletes the source only if the copy succeeded.
                valid = oldFile.renameTo(newFile);
                if (!valid) {
                    valid = copyFile(oldFile, newFile);
                    if (valid)
                        oldFile.delete();
                }
            }

        } catch (Exception ex) {
            GestionLog.logError("error moveFile =" + ex.getMessage());
        }

        return valid;
    }

    public static boolean copyFile(String oldPath, String newPath) {
        return copyFile(new File(oldPath), new File(newPath));
    }

    /**
     * Copies one file, overwriting dest, or a whole tree. For a folder, true means every child
     * copied; an empty folder leaves retour false, and an unlistable one makes listFiles return
     * null, which throws and is logged as false.
     */
    public static boolean copyFile(File src, File dest) {
        boolean retour = false;

        InputStream in = null;
        OutputStream out = null;
        try {
            if (!src.exists())
                return retour;

            if (src.isDirectory()) {
                dest.mkdirs();
                for (File f : src.listFiles()) {
                    retour = FileHelper.copyFile(f, new File(dest, f.getName()));
                    if (!retour)
                        return retour;
                }
            } else {

                if (!dest.getParentFile().exists())
                    dest.getParentFile().mkdirs();

                in = new FileInputStream(src);
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int length;
                // The copy runs in 1024-byte chunks until read reports no more bytes; both streams
                // are closed in finally whether or not it completed.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                retour = true;
            }
        } catch (Exception ex) {
            GestionLog.logError("error copyFile =" + ex.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    GestionLog.logWarning("copyFile in.ioe =" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    GestionLog.logWarning("copyFile out.ioe =" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        return retour;
    }

    public static void sendRequestNewFileAdded(Context context, File file) {

        try {

            // Missing files, and devices where ManagerPackageInfo.isAndroidGoEdition returns true,
            // are only logged and not sent to the media scanner.
            if (!file.exists() || ManagerPackageInfo.isAndroidGoEdition(context)) {
                GestionLog.logWarning(file + " non ajoute aux infos de la tablette");
                return;
            }


            if (Build.VERSION.SDK_INT < 29)
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            else {
                // The new object is not kept: its constructor connects, and MediaScannerConnection
                // holds it as the client that receives the callbacks below.
                new com.bratator.utils.FileHelper.SingleMediaScanner(context, file);
            }


        } catch (Exception e) {
            GestionLog.logError("StructFacilotab.sendRequestNewFileAdded : " + e.getMessage());
        }
    }

    /**
     * The calls arrive in order: the constructor connects, onMediaScannerConnected requests the
     * scan, and onScanCompleted disconnects, so each instance scans one file.
     */
    public static class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        public SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        public void onMediaScannerConnected() {

            String ext = FilenameUtils.getExtension(mFile.getAbsolutePath());
            ext = ext.toLowerCase();
            // The MIME type comes from the lowercased extension; for an unknown extension it is
            // null and is passed to scanFile as is.
            String mirType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            mMs.scanFile(mFile.getAbsolutePath(), mirType);
        }

        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
        }

    }

}
