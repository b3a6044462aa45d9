/*
 * Finds and caches a configuration string of the form code|flag|flag. It looks in shared
 * preferences first, then in a <package>.ini file on the device, and finally on a USB device
 * scanned through GestionStorage. Whatever is found is parsed into the code and two boolean flags.
 * Data read from a file is written back to shared preferences, so later instances pick it up in
 * initializeData. USB insertion events reach controlListFile through EventsUsb, and
 * activeControlUsb and deactiveControlUsb start and stop that scanning.
 */
package com.bratator.utils;

import android.content.Context;
import android.os.Environment;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.Storage.FileManager;
import com.bratator.utils.Storage.UsbDocumentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Permet de gerer le control pour verifer si le client a fournit le ments necessaire
 */
public class ManageFilesINI implements FileManager.InterfaceFileManager
{
    private final String SEP_DATA = "|";
    private static final String KEY_SAVE_DATA_INI_FILE = "KEY_SAVE_DATA_INI_FILE";
    private Context context;

    private GestionStorage storage = null;

    private String dataIni = null;
    private String codeIni = null;
    private boolean isCodePartner = true;
    private boolean hasNeedCode = false;

    /**
     * storage is always null at this point, so scanning starts exactly when hasActiveControlUsb is
     * true. Otherwise storage stays null, and activeControlUsb and deactiveControlUsb do nothing.
     */
    public ManageFilesINI(Context context, boolean hasActiveControlUsb)
    {
        this.context = context;
        initializeData();
        if (storage == null && hasActiveControlUsb)
        {
            storage = new GestionStorage(this.context, new ManageFilesINI.EventsUsb());
            storage.startScan();
        }
    }

    private class EventsUsb implements UsbDocumentProvider.OnEventsUsb
    {
        @Override
        public void onUsbInsered(boolean isInsered)
        {
            try
            {
                // Re-reads the whole device list on every insertion, whatever isInsered says, and
                // lets controlListFile pick the USB device.
                List<FileManager> listFile = storage.getListDevice();
                controlListFile(listFile);
            }
            catch (Exception e)
            {
                GestionLog.logError("ManageFilesINI.EventsUsb.onUsbInsered : " + e.getMessage());
            }
        }

        @Override
        public void onUsbRemoved()
        {}
    }

    private void initializeData()
    {
        // Passes false because the data already came from shared preferences, so it is not written
        // back.
        initDataIni(SharedInfosPrefs.getData(KEY_SAVE_DATA_INI_FILE, context, null, true), false);
    }

    public static boolean existFileINI(Context context)
    {
        return getFileINI(context).exists();
    }

    /**
     * Checks the app's internal files directory, then its external files directory, then the
     * external storage root, each under an ini folder. The root candidate is returned even when it
     * does not exist, so callers must test exists.
     */
    public static File getFileINI(Context context)
    {
        // je commence par le dossier de l'application
        File fileINI = new File(context.getFilesDir() + File.separator + "ini" + File.separator + getFileNameINI(context));
        if (!fileINI.exists())
        {
            // ensuite je cherche dans le dossier sur carte SD de l'application
            fileINI = new File(context.getExternalFilesDir(null) + File.separator + "ini" + File.separator + getFileNameINI(context));
            if (!fileINI.exists())
            {
                // au dernier recours, je cherche a la racine de la carte SD
                fileINI = new File(Environment.getExternalStorageDirectory() + File.separator + "ini" + File.separator + getFileNameINI(context));
            }
        }
        return fileINI;
    }

    private static String getDataIniFile(Context context)
    {
        String content = SharedInfosPrefs.getData(KEY_SAVE_DATA_INI_FILE, context, null, true);
        if (content == null || content.isEmpty())
        {
            File file = ManageFilesINI.getFileINI(context);
            // Runs only when preferences hold nothing; the file contents are trimmed before
            // parsing.
            content = FileHelper.getDatasFile(file, context).trim();
        }
        return content;
    }

    public static String getFileNameINI(Context context)
    {
        return context.getPackageName() + ".ini";
    }

    public boolean existFileINI()
    {
        return existFileINI(false);
    }

    public boolean existFileINI(boolean forceReloadRigts)
    {
        if (forceReloadRigts && (codeIni == null || codeIni.isEmpty()))
        {
           initializeData();
        }
        // True when a code is already loaded, or when the file exists on the device even if its
        // contents were never read.
        return (codeIni != null && !codeIni.isEmpty()) || existFileINI(context);
    }

    public boolean isCodePartner()
    {
        if (codeIni == null || codeIni.isEmpty())
        {
           getDataIniFile();
        }
        // isCodePartner defaults to true, so data holding only a code, such as "ABC", counts as a
        // partner code, while "ABC|0" does not.
        return (isCodePartner && codeIni != null && !codeIni.isEmpty());
    }

    public String getCodeIniFile()
    {
        if (codeIni == null || codeIni.isEmpty())
        {
            getDataIniFile();
        }
        return codeIni;
    }

    public boolean hasNeedCode()
    {
        if (codeIni == null || codeIni.isEmpty())
        {
            getDataIniFile();
        }
        return hasNeedCode;
    }

    private String getDataIniFile()
    {
        if (dataIni == null || dataIni.isEmpty())
        {
            // Passing true stores data found in the file into preferences, so the next constructor
            // call loads it without reading the file.
            initDataIni(getDataIniFile(context), true);
        }
        return dataIni;
    }

    private void initDataIni(String data, boolean goWriteInSharePref)
    {
        // Blank or null input leaves every field unchanged, including values loaded earlier.
        if (data != null && !data.trim().isEmpty())
        {
            dataIni = data.trim();
            if (goWriteInSharePref)
            {
                SharedInfosPrefs.setData(KEY_SAVE_DATA_INI_FILE, dataIni, context, true);
            }
            // Pattern.quote is required because split takes a regular expression, and a bare pipe
            // would match the empty string and split between every character. "ABC|0|1" gives code
            // ABC, isCodePartner false and hasNeedCode true; missing parts keep their previous
            // values.
            final String[] splitListData = this.dataIni.split(Pattern.quote(SEP_DATA)); //Schedule|1|1
            if (splitListData.length > 0)
            {
                this.codeIni = splitListData[0];
            }
            if (splitListData.length > 1)
            {
                isCodePartner = splitListData[1].equals("1");
            }
            if (splitListData.length > 2)
            {
                hasNeedCode = splitListData[2].equals("1");
            }
        }
    }

    /**
     * Controle la liste des files pour voir si un fichier ini est présent
     */
    public boolean controlListFile(List<FileManager> listFile)
    {
        try
        {
            FileManager fmINI = null;
            // Only the first device reporting isOnUSB is searched.
            for (FileManager fm : listFile)
            {
                GestionLog.log("fm.isOnUSB() : " + fm.isOnUSB());
                if (fm.isOnUSB())
                {
                    fmINI = fm;
                    break;
                }
            }

            if (fmINI != null)
            {
                List<FileManager> listFmChildren = fmINI.getListFiles(false, false, new ArrayList<String>(), ManageFilesINI.this);
                for (FileManager fmFile : listFmChildren)
                {
                    // The first child named <package>.ini is loaded and cached. The result is true
                    // when dataIni is non-empty afterwards, which can reflect earlier data if the
                    // file was blank. Any exception yields false.
                    if (fmFile.getFileName().equals(getFileNameINI(context)))
                    {
                        initDataIni(fmFile.getDataString(), true);
                        if (dataIni != null)
                        {
                            return !dataIni.isEmpty();
                        }
                        else
                        {
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("ManageFilesINI.controlListFile : " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean existDevices()
    {
        return storage.existeDevice();
    }

    @Override
    public List<FileManager> getListDevices()
    {
        return storage.getListDevice();
    }

    @Override
    public GestionStorage getGs()
    {
        return storage;
    }

    /**
     * Lance le controle usb si le ini ne peu pas etre trouver sur le telephone
     */
    public void activeControlUsb()
    {
        if (storage != null)
        {
            // Scanning restarts only when no code is loaded and no local file exists.
            if (!existFileINI())
            {
                storage.startScan();
                storage.activeConnexionDevicesUSB();
            }
        }
    }

    /**
     * Arrete le control usb
     */
    public void deactiveControlUsb()
    {
        if (storage != null)
        {
            storage.deactiveConnexionDevicesUSB();
            storage.stopScan();
        }
    }

    @Override
    public StructAccount getAccountCurrent()
    {
        // Always returns null.
        return null;
    }
}
