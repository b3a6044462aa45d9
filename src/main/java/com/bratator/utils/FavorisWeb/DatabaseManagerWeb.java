/*
 * Shares one SQLiteDatabase per account email. initializeInstance registers a manager and its open
 * helper under the email, and getInstance looks that manager up. openDatabase and closeDatabase
 * reference-count the connection, so it opens on the first open and closes when the last caller
 * closes. Callers must pair each openDatabase with exactly one closeDatabase.
 */
package com.bratator.utils.FavorisWeb;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.FacilotabS.util.StructAccount;

import java.util.HashMap;

public class DatabaseManagerWeb {

    /**
     * Number of openDatabase calls not yet matched by closeDatabase; the database is opened when
     * this goes from 0 to 1 and closed when it returns to 0.
     */
    private int mOpenCounter;

    private SQLiteDatabase mDatabase;
    private static HashMap<String, DatabaseManagerWeb> listInstance;
    private static HashMap<String, SQLiteOpenHelper> listDatabaseHelper;
    private StructAccount sa;

    /**
     * Only the first helper registered for an email is kept; later calls with the same email
     * change nothing.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper, StructAccount sa) {
        if (listInstance == null) {
            listInstance = new HashMap<String, DatabaseManagerWeb>();
            listDatabaseHelper = new HashMap<String, SQLiteOpenHelper>();
        }

        if (!listInstance.containsKey(sa.getEmail())) {
            listInstance.put(sa.getEmail(), new DatabaseManagerWeb(sa));
            listDatabaseHelper.put(sa.getEmail(), helper);
        }
    }

    public static synchronized DatabaseManagerWeb getInstance(StructAccount sa) {
        if (!listInstance.containsKey(sa.getEmail())) {
            throw new IllegalStateException("DatabaseManagerWeb" +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return listInstance.get(sa.getEmail());
    }

    private DatabaseManagerWeb(StructAccount sa) {
        this.sa = sa;
    }

    public synchronized SQLiteDatabase openDatabase() throws Exception {
        mOpenCounter++;
        if (mOpenCounter == 1) {
            mDatabase = listDatabaseHelper.get(this.sa.getEmail()).getWritableDatabase();
        }

        // A null database resets the count to 0, so the next openDatabase call tries the helper
        // again.
        if (mDatabase == null && mOpenCounter != 0) {
            mOpenCounter = 0;
            throw new Exception("mauvaise initialisation");
        }

        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }
}
