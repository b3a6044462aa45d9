/*
 * Keeps one manager and one SQLiteOpenHelper per account email in static maps, and counts opens so
 * that nested openDatabase calls share one connection. initializeInstance must run for an account
 * before getInstance, which otherwise throws IllegalStateException. The connection is closed only
 * when every open has been matched by a close.
 */
package com.bratator.utils.Application;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.FacilotabS.util.StructAccount;

import java.util.HashMap;

public class DatabaseManagerApps
{
    private StructAccount account;
    /**
     * Number of outstanding openDatabase calls not yet matched by closeDatabase.
     */
    private int mOpenCounter;
    private SQLiteDatabase mDatabase;
    private static HashMap<String, DatabaseManagerApps> listInstance;
    private static HashMap<String, SQLiteOpenHelper> listDatabaseHelper;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper, StructAccount account)
    {
        if (listInstance == null)
        {
            listInstance = new HashMap<String, DatabaseManagerApps>();
            listDatabaseHelper = new HashMap<String, SQLiteOpenHelper>();
        }

        // The first registration for an email wins. Later calls with another helper are ignored.
        if (!listInstance.containsKey(account.getEmail()))
        {
            listInstance.put(account.getEmail(),new DatabaseManagerApps(account));
            listDatabaseHelper.put(account.getEmail(), helper);
        }
    }

    private DatabaseManagerApps(StructAccount account)
    {
        this.account = account;
    }

    public static synchronized DatabaseManagerApps getInstance(StructAccount account)
    {
        if (!listInstance.containsKey(account.getEmail()))
        {
            throw new IllegalStateException("DatabaseManagerApps is not initialized, call initializeInstance(..) method first.");
        }

        return listInstance.get(account.getEmail());
    }

    public synchronized SQLiteDatabase openDatabase()
    {
        mOpenCounter++;
        // For example, a first open takes the counter from 0 to 1 and fetches the writable
        // database, while a nested open takes it to 2 and returns the same object.
        if (mOpenCounter <= 1)
        {
            // Opening new database
            mOpenCounter = 1;
            mDatabase = listDatabaseHelper.get(account.getEmail()).getWritableDatabase();
        }
        return mDatabase;
    }

    public synchronized void closeDatabase()
    {
        mOpenCounter--;
        // A close from 2 leaves the connection open at 1, while a close from 1 reaches 0 and
        // closes it. An extra close is clamped back to 0.
        if (mOpenCounter <= 0)
        {
            // Closing database
            mOpenCounter = 0;
            mDatabase.close();
        }
    }
}
