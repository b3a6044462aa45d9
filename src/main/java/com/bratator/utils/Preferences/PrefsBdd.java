/*
 * Stores string, boolean and long preferences as name/value rows in a SQLite table, in one of two
 * database files in the app's default storage folder. The constructor builds the file path,
 * creates the helper and registers it with DatabaseManagerPrefs. Each read or write then opens the
 * shared connection through that path and closes it in a finally block. Booleans and longs are
 * kept as text and parsed back on read, and the caller's default is returned when parsing fails.
 */
package com.bratator.utils.Preferences;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;

public class PrefsBdd {
	
	public static final String NOM_BDD = "preferences.gdb";
	public static final String NOM_BDD_NO_SECURE = "preferences_base.gdb";
	public static final int VERSION_BDD = 1;									// numero version BDD
	
	private Context context;
	
	private String pathbase = null;											// Chemin de stockage
	private PrefsSQlite prefsSQlite;
	
    public String getPathBdd() {
        return pathBdd;
    }	
    private String pathBdd;																// Path vers la BD
    
	/**
	 * secureStorage only chooses which file name is appended to the storage folder; both files get
	 * the same schema.
	 */
	public PrefsBdd(Context _context, boolean secureStorage) {
		context = _context;
		pathbase = ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfDefault);

		File fic = new File(pathbase);
		if (!fic.exists())
			fic.mkdirs();

		pathBdd = pathbase + (secureStorage ? NOM_BDD : NOM_BDD_NO_SECURE);

		prefsSQlite = new PrefsSQlite(context, pathBdd, null, VERSION_BDD);
		DatabaseManagerPrefs.initializeInstance(prefsSQlite, pathBdd);
	}
    
    //rajoute le couple cle/valeur dans la base de preferences
    public boolean putBoolean(String key, boolean value)
    {
    	// Stored as the text "true" or "false".
    	return putString(key, String.valueOf(value));
    }
    
    
    //retourne la valeur depuis la base de preferences
    public boolean getBoolean(String key, boolean defaut)
    {
    	boolean retour = defaut;
        try {
    	 // Boolean.valueOf yields true only for "true" in any letter case, so any other stored
    	 // text reads as false rather than as the default.
    	 retour = Boolean.valueOf(getString(key, String.valueOf(defaut)));
         }
         catch (Exception e) {
              GestionLog.logError("error PrefsBdd.getBoolean : "+e.getMessage());
         }
    	return retour;
    }
    
    
    //rajoute le couple cle/valeur dans la base de preferences
    public boolean putLong(String key, long value)
    {
    	return putString(key, String.valueOf(value));
    }
    
    
    //retourne la valeur depuis la base de preferences
    public long getLong(String key, long defaut)
    {
    	long retour = defaut;
        try {
    	// Non-numeric stored text makes Long.valueOf throw NumberFormatException, which is caught
    	// so the default is kept; for example, "abc" with default 5 returns 5.
    	retour = Long.valueOf(getString(key, String.valueOf(defaut)));
        }
        catch (Exception e) {
             GestionLog.logError("error PrefsBdd.getLong : "+e.getMessage());
        }
    	return retour;
    }
    
    
    
    //rajoute le couple cle/valeur dans la base de preferences
    public boolean putString(String key, String value)
    {
    	try{
        	String where = PrefsSQlite.COL_NAME + " = ?";
        	ContentValues contentValues = new ContentValues();
        	contentValues.put(PrefsSQlite.COL_NAME, key);
        	contentValues.put(PrefsSQlite.COL_VALUE, value);
        	
    		SQLiteDatabase base = DatabaseManagerPrefs.getInstance(pathBdd).openDatabase();
    		// Acts as an upsert: the row is updated when the name exists, and a new row is
    		// inserted only when the update changed no row.
    		if(base.update(PrefsSQlite.TABLE_PREFERENCES, contentValues, where, new String[] {String.valueOf(key)})==0)
    			base.insert(PrefsSQlite.TABLE_PREFERENCES, null, contentValues);
    	}
    	catch(Exception e){
    		GestionLog.logError("error PrefsBdd.putString : "+e.getMessage());
    		return false;
    	}
    	finally{
    		// Runs after both the success and failure paths, releasing the count taken by
    		// openDatabase so the shared connection can close.
    		DatabaseManagerPrefs.getInstance(pathBdd).closeDatabase();
    	}
    	return true;
    }
    
    
    //retourne la valeur depuis la base de preferences
    public String getString(String key, String defaut)
    {
    	String retour = defaut;
    	try{
    		SQLiteDatabase base = DatabaseManagerPrefs.getInstance(pathBdd).openDatabase();
    	    String where = PrefsSQlite.COL_NAME + " = ?";
    	    // All columns are fetched, so the value is read by its position NUM_COL_VALUE in the
    	    // table layout. A row whose value is SQL NULL returns null, not the default.
    	    Cursor cursor = base.query(PrefsSQlite.TABLE_PREFERENCES, new String[] {"*"}, where, new String[] {String.valueOf(key)}, null,null,null);
    	    if(cursor.getCount()>0){
    	    	cursor.moveToFirst();
    	    	retour = cursor.getString(PrefsSQlite.NUM_COL_VALUE);
    	    }
    	    cursor.close();
    	}catch(Exception e){
    		GestionLog.logError("error PrefsBdd.getString : "+e.getMessage());
    		e.printStackTrace();
    		// A query failure hands back the caller's default instead of a partial result.
    		return defaut;
    	}
    	finally{
    		DatabaseManagerPrefs.getInstance(pathBdd).closeDatabase();
    	}
    	return retour;
    }
    
    //supprime une preference
    public boolean removeString(String key)
    {
    	boolean retour = false;
    	try{
    		String where = PrefsSQlite.COL_NAME + " = ?";
    		SQLiteDatabase base = DatabaseManagerPrefs.getInstance(pathBdd).openDatabase();
    		// delete reports how many rows were removed. Names are unique, so this is 0 or 1, and
    		// the method returns true only when a row existed.
    		long i = base.delete(PrefsSQlite.TABLE_PREFERENCES, where, new String[] {String.valueOf(key)});
    		if(i>0) retour = true;
    	}
    	catch(Exception e){
    		GestionLog.logError("error PrefsBdd.removeString : "+e.getMessage());
    		e.printStackTrace();
    	}
    	finally{
    		DatabaseManagerPrefs.getInstance(pathBdd).closeDatabase();
    	}
    	return retour;
    }
}
