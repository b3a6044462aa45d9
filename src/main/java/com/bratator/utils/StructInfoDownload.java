/*
 * Tracks a download's name and byte counts and persists them through SharedInfosPrefs under a key
 * built from the save file name, so progress can be reloaded later. saveInfoProgress writes on a
 * short-lived background thread that locks this object, and deleteInfoProgress interrupts any
 * pending save before removing the stored entry. The stored form is name|current|total.
 */
package com.bratator.utils;

import android.content.Context;

import java.util.regex.Pattern;

public class StructInfoDownload {

    public final static String KEY_MAJ_APK = "MAJ_APK";

    /**
     * Prefix of the preferences key. The full key is this prefix followed by fileNameSave.
     */
    private final String KEY_INFO_PROGRESS = "KEY_INFO_PROGRESS_";

    private final static String SEP_DATAS = "|";

    //region Attributs

    private String fileNameSave = "";

    private String name = "";
    private long totalLength = 0;
    private long currentLength = 0;

    private SaveThread saveThread = null;

    private Context context;

    //endregion

    public StructInfoDownload(Context context, String fileNameSave) {

        this.fileNameSave = fileNameSave;

        // Keeps the application context, which lasts as long as the process, for the background
        // thread's writes.
        this.context = context.getApplicationContext();
    }

    //region Gets & Sets

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    public long getCurrentLength() {
        return currentLength;
    }

    public int getCurrentPercent() {

        // Percentage rounded down, so 512 of 2048 gives 25. With totalLength 0, the long division
        // throws ArithmeticException.
        return (int)((currentLength * 100) / totalLength);

    }

    public void setCurrentLength(long currentLength) {
        this.currentLength = currentLength;
    }

    //endregion

    public boolean loadInfoProgress() {

        boolean res = false;

        String datas = SharedInfosPrefs.getData(KEY_INFO_PROGRESS + fileNameSave, context);

        if(datas != null) {

            String []tabArgs = datas.split(Pattern.quote(SEP_DATAS));

            // Only an entry that splits into exactly three parts is loaded. A name containing '|'
            // yields more parts, and the entry is then ignored.
            if(tabArgs.length == 3) {

                res = true;

                name = tabArgs[0];
                currentLength = Long.valueOf(tabArgs[1]);
                totalLength = Long.valueOf(tabArgs[2]);

            }
        }

        return res;
    }

    /**
     * Starts a thread only when none is pending and returns true in every case. A pending thread
     * writes the field values as they are when it takes the lock.
     */
    public synchronized boolean saveInfoProgress() {

        boolean res = true;

        if(saveThread == null) {

            saveThread = new SaveThread();

            saveThread.start();

        }

        return res;
    }

    //region Delete

    public synchronized boolean deleteInfoProgress() {

        boolean res = false;

        if(saveThread != null) {

            // deleteInfoProgress holds the lock, so a thread already writing finishes first. A
            // thread still waiting for the lock sees the interrupt and skips its write.
            saveThread.interrupt();

            saveThread = null;

        }

        res = SharedInfosPrefs.removeData(KEY_INFO_PROGRESS + fileNameSave, context);

        return res;
    }

    //endregion

    //region Thread Save

    private class SaveThread extends Thread {

        @Override
        public void run() {

            try {

                synchronized(StructInfoDownload.this) {

                    // interrupted() both tests and clears the current thread's flag.
                    if(!interrupted()) {

                        String value = name + SEP_DATAS + currentLength + SEP_DATAS + totalLength;

                        SharedInfosPrefs.setData(KEY_INFO_PROGRESS + fileNameSave, value, context);

                    }
                }

            } catch(Exception e) {

                GestionLog.logError("StructInfoDownload.SaveThread : " + e.getMessage());
            }

            interrupt();

            synchronized(StructInfoDownload.this) {

                // The field is cleared only if it still points to this thread, so a newer save
                // started after a delete is not dropped.
                if(saveThread == this) {

                    saveThread = null;
                }
            }

        }
    }

    //endregion
}
