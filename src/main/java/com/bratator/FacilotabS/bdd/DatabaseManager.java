/*
 * Shares one writable SQLite connection among callers by counting opens. initializeInstance must
 * run once with a helper before getInstance is used. After that, each openDatabase call is paired
 * with a closeDatabase call, and the connection is closed only when the count drops back to zero.
 */
package com.bratator.FacilotabS.bdd;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
    private int 											mOpenCounter = 0;

    private static DatabaseManager 							instance;
    private static SQLiteOpenHelper 						mDatabaseHelper;
    private SQLiteDatabase 									mDatabase;

    private DatabaseManager() {
    }

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {throw new IllegalStateException(
                "DatabaseManager is not initialized, call initializeInstance(..) method first."
        );
        }
        return instance;
    }

    /**
     * Only the opener that brings the count to 1 asks the helper for the database; later callers
     * get the same object back (count 1 to 2 reuses it).
     */
    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if (mOpenCounter <= 1) {
            mOpenCounter = 1;
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }

        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        // The count is clamped at zero, so an extra close cannot push it negative and stop the
        // next open from fetching the database again.
        if (mOpenCounter <= 0) {
            mOpenCounter = 0;
            if (mDatabase != null && mDatabase.isOpen())
                mDatabase.close();
        }
    }
}
