/*
 * Gives the feast names and the saying for a calendar day from a semicolon-separated Latin-1 file,
 * which is copied from the assets into the cache folder. The constructor resolves the file path
 * and prepares the file. updateInfoFeteDiction loads the rows once, on the caller's thread, and
 * reports through the OnUpdate callback. getFete and getDiction turn a day and month into a row
 * index by adding the days of the earlier months of a leap year, so 1 March gives row 61 and 31
 * December gives row 366, and row 0 is never read.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;

import com.bratator.FacilotabS.R;
import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.Storage.ManageDisk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GestionFeteDiction {

    private final static String FILE_DEFAULT = null;

    private Context context = null;
    /**
     * Static, so the path resolved by the latest constructed instance is used by every instance.
     */
    private static String PATH_PER = null;

    private List<String[]> listData = null;
    private OnUpdate onUpdate = null;

    public interface OnUpdate {
        public void onUpdate(boolean updated);
    }

    public GestionFeteDiction(Context ctx) throws IOException {
        context = ctx;

        final String fileNameDef = ctx.getString(R.string.file_name_ephemeris);
        // A missing or empty resource name leaves the path null, and loadData then reports false.
        final boolean hasFileDef = fileNameDef != null && fileNameDef.length() > 0;

        // On recherche les saints dans files
        PATH_PER = hasFileDef ? ManageDisk.getPathFile(context, fileNameDef, null, ManageDisk.TFolder.tfCache) : null;

        if (hasFileDef) {
            // Si le fichier n'existe pas on le copie à partir des assets
            ManagerPackageInfo.prepareFileFromAssets(context, fileNameDef, FILE_DEFAULT, PATH_PER);
        }
    }

    public String getFete(int dayOfMonth, int month) {
        String fete = "";
        try {
            if (listData != null) {
                String[] info = null;
                switch (month) {
                    case 1:
                        info = listData.get(dayOfMonth);
                        break;
                    case 2:
                        info = listData.get(31 + dayOfMonth);
                        break;
                    case 3:
                        info = listData.get(60 + dayOfMonth);
                        break;
                    case 4:
                        info = listData.get(91 + dayOfMonth);
                        break;
                    case 5:
                        info = listData.get(121 + dayOfMonth);
                        break;
                    case 6:
                        info = listData.get(152 + dayOfMonth);
                        break;
                    case 7:
                        info = listData.get(182 + dayOfMonth);
                        break;
                    case 8:
                        info = listData.get(213 + dayOfMonth);
                        break;
                    case 9:
                        info = listData.get(244 + dayOfMonth);
                        break;
                    case 10:
                        info = listData.get(274 + dayOfMonth);
                        break;
                    case 11:
                        info = listData.get(305 + dayOfMonth);
                        break;
                    case 12:
                        info = listData.get(335 + dayOfMonth);
                        break;
                }
                // The feast is column 3, and column 4 is added after ", " when present. A month
                // outside 1 to 12, a short row, or an index past the end gives "", with the bounds
                // error logged.
                if (info != null && info.length > 3)
                    fete = info[3];
                if (info != null && info.length > 4)
                    fete += ", " + info[4];
            }
        } catch (Exception e) {
            GestionLog.logError("GestionFeteDiction.getFete : " + e.getMessage());
        }
        return fete;
    }

    public String getDiction(int dayOfMonth, int month) {
        String diction = "";
        try {
            if (listData != null) {
                String[] info = null;
                switch (month) {
                    case 1:
                        info = listData.get(dayOfMonth);
                        break;
                    case 2:
                        info = listData.get(31 + dayOfMonth);
                        break;
                    case 3:
                        info = listData.get(60 + dayOfMonth);
                        break;
                    case 4:
                        info = listData.get(91 + dayOfMonth);
                        break;
                    case 5:
                        info = listData.get(121 + dayOfMonth);
                        break;
                    case 6:
                        info = listData.get(152 + dayOfMonth);
                        break;
                    case 7:
                        info = listData.get(182 + dayOfMonth);
                        break;
                    case 8:
                        info = listData.get(213 + dayOfMonth);
                        break;
                    case 9:
                        info = listData.get(244 + dayOfMonth);
                        break;
                    case 10:
                        info = listData.get(274 + dayOfMonth);
                        break;
                    case 11:
                        info = listData.get(305 + dayOfMonth);
                        break;
                    case 12:
                        info = listData.get(335 + dayOfMonth);
                        break;
                }
                // The saying is column 2; a row with three columns or fewer gives "".
                if (info != null && info.length > 2)
                    diction = info[2];
            }
        } catch (Exception e) {
            GestionLog.logError("GestionFeteDiction.getDiction : " + e.getMessage());
        }
        return diction;
    }

    public void updateInfoFeteDiction(OnUpdate onUpdate) {
        this.onUpdate = onUpdate;
        // When the data is already loaded, the callback is called at once with true.
        if (listData == null) {
            loadData();
        } else {
            if (this.onUpdate != null)
                this.onUpdate.onUpdate(true);
        }
    }

    private boolean loadData() {
        boolean finded = false;

        try {

            if (PATH_PER != null) {
                File file = new File(PATH_PER);
                // A null path or a missing file calls the callback with false. An exception from
                // reading skips the callback and resets listData, so the next update call tries
                // again.
                if (file.exists()) {
                    InputStream inputStream = new FileInputStream(file);
                    CSVFile csvFile = new CSVFile(inputStream);
                    listData = csvFile.read();

                    finded = true;
                }
            }

            if (onUpdate != null) {
                onUpdate.onUpdate(finded);
            }
        } catch (Exception e) {
            listData = null;
            GestionLog.logError("GestionFeteDiction.loadData : " + e.getMessage());
        }
        return finded;
    }

    private class CSVFile {

        InputStream inputStream;

        public CSVFile(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public List<String[]> read() {
            List<String[]> resultList = new ArrayList<String[]>();

            BufferedReader br = null;
            try {
                // The file is read as Latin-1, the charset name Java knows as "Latin1".
                br = new BufferedReader(new InputStreamReader(inputStream, "Latin1"));
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
            String line = "";
            try {
                while ((line = br.readLine()) != null) {
                    // String.split drops trailing empty fields, so rows can have fewer columns;
                    // the length checks in getFete and getDiction handle this.
                    String[] row = line.split(Pattern.quote(";"));
                    resultList.add(row);
                }
            } catch (IOException ex) {
                throw new RuntimeException("Error in reading CSV file: " + ex);
            } finally {
                try {
                    // The stream is closed in all cases; read and close errors become
                    // RuntimeExceptions, which loadData catches.
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException("Error while closing input stream: " + e);
                }
            }
            return resultList;
        }
    }
}
