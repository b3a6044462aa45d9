/*
 * Creates and upgrades the SQLite table that stores one account's web favorites. onCreate builds
 * the table with every current column at once and stores a preference flag under the database name
 * plus the account email. onUpgrade applies one ALTER TABLE step per version, starting at the
 * stored version and running through to the newest. The version 3 and version 4 steps also start a
 * background thread that deletes icon folders kept beside the icon base folder.
 */
package com.bratator.utils.FavorisWeb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;

import java.io.File;

public class FavorisWebSQlite extends SQLiteOpenHelper {

	public static final String TABLE_WEB = "WebFavoris" ;
	public static final String COL_ID_TAB_FAVORIS_WEB = "idWeb";
	/**
	 * Each NUM_ constant is the column's position in CREATE_TABLE_FAVORIS_WEB, from idWeb at 0 to
	 * paramsType at 10, so the column order there and these indexes must change together.
	 */
	public static final int NUM_COL_ID_TAB_FAVORIS = 0;
	public static final String COL_URL = "url";
	public static final int NUM_COL_URL = 1;
	public static final String COL_ID_PARENT = "idParent";
	public static final int NUM_COL_ID_PARENT = 2;
	public static final String COL_ORDRE = "ordre";
	public static final int NUM_COL_ORDRE = 3;
	public static final String COL_LIBELLE = "libelle";
	public static final int NUM_COL_LIBELLE = 4;
	public static final String COL_DATE_EDIT = "DateEdit";
	public static final int NUM_COL_DATE_EDIT = 5;
	public static final String COL_TYPE_LOCK = "typeLock";
	public static final int NUM_COL_TYPE_LOCK = 6;
	public static final String COL_OPEN_CHROME = "openChrome";
	public static final int NUM_COL_OPEN_CHROME = 7;
	public static final String COL_LAST_CLICK = "lastClick";
	public static final int NUM_COL_LAST_CLICK = 8;
	public static final String COL_ICON_TYPE = "iconType";
	public static final int NUM_COL_ICON_TYPE = 9;
	public static final String COL_PARAMS_TYPE = "paramsType";
	public static final int NUM_COL_PARAMS_TYPE = 10;
	
	/**
	 * Holds every column that the upgrade steps add, so a new database needs no upgrade. IF NOT
	 * EXISTS makes the statement do nothing when the table is already there.
	 */
	public static final String CREATE_TABLE_FAVORIS_WEB = "CREATE TABLE IF NOT EXISTS " + TABLE_WEB + " ("
			+ COL_ID_TAB_FAVORIS_WEB + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_URL + " TEXT, " + COL_ID_PARENT + " INTEGER, "
			+ COL_ORDRE + " INTEGER, " + COL_LIBELLE + " TEXT, "
			+ COL_DATE_EDIT + " INTEGER DEFAULT 0, "
			+ COL_TYPE_LOCK + " INTEGER DEFAULT " + StructFavoriWeb.TLockUrl.tluUnlock.toInt() + ", "
			+ COL_OPEN_CHROME + " INTEGER DEFAULT 0, "
			+ COL_LAST_CLICK + " INTEGER DEFAULT 0 ,"
			+ COL_ICON_TYPE + " INTEGER DEFAULT 0 ,"
			+ COL_PARAMS_TYPE + " INTEGER DEFAULT 0 );";

	/**
	 * Each step adds one column with the same default as the CREATE statement, so existing rows
	 * get the value that a fresh table would give.
	 */
	private static final String UPDATE_V1_TO_V2 = "ALTER TABLE " + TABLE_WEB + " ADD " + COL_TYPE_LOCK + " INTEGER DEFAULT " + StructFavoriWeb.TLockUrl.tluUnlock.toInt() + ";";
	private static final String UPDATE_V2_TO_V3 = "ALTER TABLE " + TABLE_WEB + " ADD " + COL_OPEN_CHROME + " INTEGER DEFAULT 0;";
	private static final String UPDATE_V2_TO_V3_2 = "ALTER TABLE " + TABLE_WEB + " ADD " + COL_LAST_CLICK + " INTEGER DEFAULT 0;";
	private static final String UPDATE_V3_TO_V4 = "ALTER TABLE " + TABLE_WEB + " ADD " + COL_ICON_TYPE + " INTEGER DEFAULT 0;";
	private static final String UPDATE_V4_TO_V5 = "ALTER TABLE " + TABLE_WEB + " ADD " + COL_PARAMS_TYPE + " INTEGER DEFAULT 0;";
	private StructAccount account;
	private Context context;
	private Handler handler = null;
    
	public FavorisWebSQlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, StructAccount account) {
		super(context, name, factory, version);
		this.account = account;
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_FAVORIS_WEB);

		// Runs only when the database is first created. It stores "1" under DATA_BASE_NAME
		// followed by the account email.
		SharedInfosPrefs.setData(StructFavoriWeb.DATA_BASE_NAME + account.getEmail(), "1", context);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// The cases fall through on purpose. From version 2, for example, steps 2, 3 and 4 run
			// and add openChrome, lastClick, iconType and paramsType. Versions outside 1 to 4 run
			// no step. A failing step is only logged, so the later steps are skipped and onUpgrade
			// still returns normally.
			switch (oldVersion) {
				case 1:
					upDateVersion1(db);
				case 2:
					upDateVersion2(db);
				case 3:
					upDateVersion3(db);
				case 4:
					upDateVersion4(db);
				break;
			}
		} catch (Exception e) {
			GestionLog.logError("error SQLiteDatabase onUpgrade :" + e.getMessage());
		}
	}

	private void upDateVersion1(SQLiteDatabase db) {
		db.execSQL(UPDATE_V1_TO_V2);
	}
	
	private void upDateVersion2(SQLiteDatabase db) {
		db.execSQL(UPDATE_V2_TO_V3);
		db.execSQL(UPDATE_V2_TO_V3_2);
	}
	
	private void upDateVersion3(SQLiteDatabase db) {
		// The cleanup thread runs alongside the schema change and is not tied to it. Upgrading
		// from version 3 starts it twice, once here and once in upDateVersion4.
		new ThreadCleanDataIcons().start();
		db.execSQL(UPDATE_V3_TO_V4);
	}
	
	private void upDateVersion4(SQLiteDatabase db) {
		new ThreadCleanDataIcons().start();
		db.execSQL(UPDATE_V4_TO_V5);
	}
	
	/**
	 * Takes the parent of the icon base folder and visits each sibling folder other than the base
	 * itself. In each one it deletes every subfolder through FileHelper.deleteFiles and keeps
	 * plain files. A null listing throws, and the error is logged.
	 */
	private class ThreadCleanDataIcons extends Thread{		
		@Override
		public void run() {
			try {
				String pathBase = StructFavoriWeb.getPathBaseIcons(context);
				File dirBase = new File(pathBase);
				File dirParents = dirBase.getParentFile();
				for (File dir : dirParents.listFiles()) {
					if(dir.isDirectory() && !dir.getPath().equals(dirBase.getPath())){
						for (File dirMail : dir.listFiles()) {
							if(dirMail.isDirectory()){
								FileHelper.deleteFiles(dirMail);
							}
						}
					}
				}
			} catch (Exception e) {
				GestionLog.logError("error SQLiteDatabase ThreadCleanDataIcons.run :" + e.getMessage());
			}
		}
	}
}
