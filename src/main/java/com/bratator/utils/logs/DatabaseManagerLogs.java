/*
 * Keeps one writable SQLite handle shared through a reference count. initializeInstance must run
 * before getInstance, which otherwise throws. openDatabase opens the handle only when the count
 * goes from 0 to 1, and closeDatabase closes it when the count returns to 0, so every open needs a
 * matching close.
 */
package com.bratator.utils.logs;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManagerLogs
{
    private static SQLiteOpenHelper mDatabaseHelper;
    private static DatabaseManagerLogs instance;
    private SQLiteDatabase mDatabase;
    private int mOpenCounter;

    public static synchronized void initializeInstance(SQLiteOpenHelper db)
    {
        // Only the first call creates the instance and stores the helper; any helper passed in
        // later calls is ignored.
        if(instance == null){
            instance = new DatabaseManagerLogs();
            mDatabaseHelper = db;
        }
    }

    public static synchronized DatabaseManagerLogs getInstance()
    {
        if(instance == null)
        {
            throw new IllegalStateException("DatabaseManagerLogs is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        mOpenCounter++;
        if(mOpenCounter == 1) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase()
    {
        mOpenCounter--;
        if(mOpenCounter == 0) {
            mDatabase.close();
        }
    }
}
