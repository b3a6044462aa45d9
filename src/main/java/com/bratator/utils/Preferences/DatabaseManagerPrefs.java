/*
 * Shares one reference-counted writable SQLite connection per database path. initializeInstance
 * registers a manager and its helper under a path, and getInstance looks the manager up by that
 * path. Each openDatabase must be matched by one closeDatabase. The first open in a run gets the
 * helper's writable database, and the close that brings the count back to zero closes it.
 */
package com.bratator.utils.Preferences;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.utils.GestionLog;

import java.util.HashMap;

public class DatabaseManagerPrefs {

	/**
	 * Both maps are keyed by database path and are created together on the first
	 * initializeInstance call.
	 */
	private static HashMap<String,DatabaseManagerPrefs> listInstance;
	private static HashMap<String,SQLiteOpenHelper> listDatabaseHelper;
    private String pathBdd;
    
    private int mOpenCounter;
    private SQLiteDatabase mDatabase;
    
    private DatabaseManagerPrefs(String _pathBdd){
    	pathBdd=_pathBdd;
    }
    
    public static synchronized void initializeInstance(SQLiteOpenHelper helper,String _pathBdd) {
        if (listInstance == null) {
        	listInstance = new HashMap<String,DatabaseManagerPrefs>();
        	listDatabaseHelper = new HashMap<String,SQLiteOpenHelper>();
        }
        // A path that is already registered keeps its first manager and helper; a later helper for
        // the same path is ignored.
        if(!listInstance.containsKey(_pathBdd)) {
        	listInstance.put(_pathBdd,new DatabaseManagerPrefs(_pathBdd));
        	listDatabaseHelper.put(_pathBdd,helper);
        }
    }

    public static synchronized DatabaseManagerPrefs getInstance(String _pathBdd) {
        if (!listInstance.containsKey(_pathBdd)) {
            throw new IllegalStateException("DatabaseManagerPrefs is not initialized, call initializeInstance(..) method first.");
        }

        return listInstance.get(_pathBdd);
    }

    public synchronized SQLiteDatabase openDatabase() {
    	try{
	        // Counts below one are reset, so a count pushed negative by extra closes still
	        // reopens. From 0 (or -3) the count becomes 1 and the database is fetched; from 1 it
	        // becomes 2 and the open handle is reused.
	        if(++mOpenCounter <= 1) {
	            mOpenCounter=1;
	            // Opening new database
	            mDatabase = listDatabaseHelper.get(pathBdd).getWritableDatabase();
	        }
    	}
    	catch(Exception e){
    		GestionLog.logError("error DatabaseManagerPrefs.openDatabase : "+e.getMessage());
    	}
        return mDatabase;
    }

    public synchronized void closeDatabase() {
    	try{
	        // Clamped at zero, so a surplus close leaves the count at 0 rather than below it.
	        if(--mOpenCounter <= 0) {
	            mOpenCounter=0;
	            // Closing database
	            mDatabase.close();
	        }
    	}
    	catch(Exception e){
    		GestionLog.logError("error DatabaseManagerPrefs.closeDatabase : "+e.getMessage());
    	}
    }
    
}
