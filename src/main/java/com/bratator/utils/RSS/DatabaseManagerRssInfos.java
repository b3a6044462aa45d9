/*
 * Holds a single reference-counted writable connection for one SQLite helper. initializeInstance
 * must run before getInstance. After that, each openDatabase must be paired with a closeDatabase:
 * the first open fetches the writable database, and the close that returns the count to zero
 * closes it.
 */
package com.bratator.utils.RSS;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManagerRssInfos {

    //singleton
	private static DatabaseManagerRssInfos instance;
	
	private static SQLiteOpenHelper mDatabaseHelper;

    private int mOpenCounter;
    private SQLiteDatabase mDatabase;
    
    /**
     * Only the first call stores a helper; helpers passed in later calls are ignored.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManagerRssInfos();
            mDatabaseHelper = helper;
        }
    }

    public static synchronized DatabaseManagerRssInfos getInstance() {
        if (instance == null) {
            throw new IllegalStateException("DatabaseManagerRssInfos is not initialized, call initializeInstance(..) method first.");
        }

        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        // The count is not clamped, so opens and closes must stay strictly paired for the database
        // to be fetched when the count reaches 1.
        mOpenCounter++;
        if(mOpenCounter == 1) {
            // Opening new database
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        mOpenCounter--;
        if(mOpenCounter == 0) {
            // Closing database
            mDatabase.close();

        }
    }
    
}
