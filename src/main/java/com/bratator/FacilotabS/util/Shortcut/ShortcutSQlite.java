/*
 * Opens and versions the shortcut database: it defines the Shortcuts table, its column names and
 * positions, and the steps that bring an older file up to version 5. A new file gets the full
 * table and then the default shortcuts. An older file runs every upgrade step from its stored
 * version onward. Default shortcuts are inserted directly into the database given to these
 * callbacks, with negative ids chosen the same way as in ShortcutBdd.
 */
package com.bratator.FacilotabS.util.Shortcut;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.gestionViews.ManagerInterface;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;

/**
 * 5 eme version
 * 
 **/

public class ShortcutSQlite extends SQLiteOpenHelper{

	public static final String TABLE_SHORTCUT = "Shortcuts";
	public static final String COL_ID_TAB_SHORTCUT = "idShortcut"; 
	public static final String COL_DATA = "data";
	public static final String COL_ID_PARENT = "IdParent";
	public static final String COL_ORDRE = "Ordre";
	public static final String COL_DATE_EDIT = "DateEdit";
	public static final String COL_TYPE_DATA = "TypeData";
	public static final String COL_LIBELLE = "libelle";
	public static final String COL_FLAG = "flag";
	public static final String COL_COLOR = "color";
	public static final String COL_LAST_CLICK = "lastClick";

	/**
	 * Positions used by ShortcutBdd to read select * rows. They follow the column order of
	 * CREATE_TABLE_SHORTCUT, and the ALTER statements append flag, color and lastClick at the end
	 * in that same order.
	 */
	public static final int NUM_COL_ID_TAB_SHORTCUT = 0;
	public static final int NUM_COL_DATA = 1;
	public static final int NUM_COL_ID_PARENT = 2;
	public static final int NUM_COL_ORDRE = 3;
	public static final int NUM_COL_DATE_EDIT = 4;
	public static final int NUM_COL_TYPE_DATA = 5;
	public static final int NUM_COL_LIBELLE = 6;
	public static final int NUM_COL_FLAG = 7;
	public static final int NUM_COL_COLOR = 8;
	public static final int NUM_COL_LAST_CLICK = 9;

	/**
	 * Full version-5 schema, used by onCreate for new files. Upgraded files get flag, color and
	 * lastClick from the ALTER statements below instead.
	 */
	public static final String CREATE_TABLE_SHORTCUT = 
		"CREATE TABLE IF NOT EXISTS " + TABLE_SHORTCUT + " (" +
				COL_ID_TAB_SHORTCUT + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				COL_DATA + " TEXT, "+
				COL_ID_PARENT + " INTEGER, " +
				COL_ORDRE + " INTEGER, " +
				COL_DATE_EDIT + " INTEGER DEFAULT 0, " +
				COL_TYPE_DATA + " INTEGER, " +
				COL_LIBELLE + " TEXT, " +
				COL_FLAG + " INTEGER DEFAULT 0, " +
				COL_COLOR + " INTEGER DEFAULT 0, " +
				COL_LAST_CLICK + " INTEGER DEFAULT 0);";
	
	public static final String UPDATE_TABLE_SHORTCUT_V1 = 
			"ALTER TABLE " + TABLE_SHORTCUT + " ADD "+
				COL_FLAG + " INTEGER DEFAULT 0;";
	
	public static final String UPDATE_TABLE_SHORTCUT_V3 = 
			"ALTER TABLE " + TABLE_SHORTCUT + " ADD "+
				COL_COLOR + " INTEGER DEFAULT 0;";
	
	public static final String UPDATE_TABLE_SHORTCUT_V5 = 
			"ALTER TABLE " + TABLE_SHORTCUT + " ADD "+
				COL_LAST_CLICK + " INTEGER DEFAULT 0;";

	private StructAccount account;
	private Context ctx;
	
    /**
     * ctx is kept for the default shortcut labels and the games resource read in updatev2tov3.
     */
    public ShortcutSQlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, StructAccount pAccount) 
    { 
    	
        super(context, name, factory, version);
        account = pAccount;
        ctx = context;
    } 

    
	/**
	 * A new file already has every column, so only the default shortcuts follow the table creation
	 * and no upgrade step runs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			//Création de la table shortcut
			db.execSQL(CREATE_TABLE_SHORTCUT);
			//Création des shortcuts par défaut
			updatev2tov3(db);
		}catch (Exception e) {
			GestionLog.logError("error ShortcutSQlite.onCreate :" + e.getMessage());
		}

	}

	/**
	 * The cases have no break, so a version runs its own step and all later ones. Example:
	 * oldVersion 2 adds the default shortcuts, then color, then lastClick, while oldVersion 4 adds
	 * only lastClick. Each step catches its own errors, so a failed step is logged and the next
	 * one still runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		try{
			
			// Chaque version applique ensuite les mises à jour suivantes
			switch(oldVersion){
			case 1:						updatev1tov2(db);
			case 2:						action_v2tov3(db);
			case 3:						action_v3tov4(db);
			case 4:						action_v4tov5(db);
		
			default:		break;
			}
			
		}catch (Exception e) {
			GestionLog.logError("error ShortcutSQlite.onUpgrade :" + e.getMessage());
		}
	}
	
	private void updatev1tov2(SQLiteDatabase db){
		try {
			//Ajout de la colonne flag
			db.execSQL(UPDATE_TABLE_SHORTCUT_V1);
		} catch (Exception e) {
			GestionLog.logError("error ShortcutSQlite.updatev1tov2 :" + e.getMessage());
		}
	}
	
	private void action_v2tov3(SQLiteDatabase db){
		updatev2tov3(db);
	}
	
	/**
	 * Inserts the built-in shortcuts with Ordre -1 to -8. The games entry, Ordre -3, is left out
	 * when the showGamesDefault resource is false. Each insert takes its id from the current
	 * smallest one, so on an empty table successful inserts get -2, -3, -4 and so on.
	 */
	private void updatev2tov3(SQLiteDatabase db){
		try {
			//Création des raccourcis par default
			//Agenda
			StructShortcut uAgenda = new StructShortcut();
			uAgenda.setOrdre(-1);
			uAgenda.setLibelle(ctx.getString(R.string.btn_accueil_agenda));
			uAgenda.setTypeShortcut(StructShortcut.TShortcut.tsAgendaF);
			addShortcut(uAgenda, db);
			
			//Information
			StructShortcut uInfo = new StructShortcut();
			uInfo.setOrdre(-2);
			uInfo.setLibelle(ctx.getString(R.string.txt_btn_home_information));
			uInfo.setTypeShortcut(StructShortcut.TShortcut.tsInformationF);
			addShortcut(uInfo, db);
			
			//Jeux
			if(ManagerInterface.getBoolFromId(R.bool.showGamesDefault, ctx)){
				StructShortcut uJeux = new StructShortcut();
				uJeux.setOrdre(-3);
				uJeux.setLibelle(ctx.getString(R.string.jeux));
				uJeux.setTypeShortcut(StructShortcut.TShortcut.tsGamesF);
				addShortcut(uJeux, db);
			}
			
			//Navigateur
			StructShortcut uNav = new StructShortcut();
			uNav.setOrdre(-4);
			uNav.setLibelle(ctx.getString(R.string.internet));
			uNav.setTypeShortcut(StructShortcut.TShortcut.tsWebF);
			addShortcut(uNav, db);
			
			//Applications
			StructShortcut uApp = new StructShortcut();
			uApp.setOrdre(-5);
			uApp.setLibelle(ctx.getString(R.string.application));
			uApp.setTypeShortcut(StructShortcut.TShortcut.tsAppsF);
			addShortcut(uApp, db);
			
			//Galerie
			StructShortcut uGal = new StructShortcut();
			uGal.setOrdre(-6);
			uGal.setLibelle(ctx.getString(R.string.galery));
			uGal.setTypeShortcut(StructShortcut.TShortcut.tsGaleryF);
			addShortcut(uGal, db);
			
			//Message
			StructShortcut uMessage = new StructShortcut();
			uMessage.setOrdre(-7);
			uMessage.setLibelle(ctx.getString(R.string.message));
			uMessage.setTypeShortcut(StructShortcut.TShortcut.tsMessageF);
			addShortcut(uMessage, db);
			
			//Contact
			StructShortcut uContact = new StructShortcut();
			uContact.setOrdre(-8);
			uContact.setLibelle(ctx.getString(R.string.txt_btn_home_contact));
			uContact.setTypeShortcut(StructShortcut.TShortcut.tsContactsF);
			addShortcut(uContact, db);
		} catch (Exception e) {
			GestionLog.logError("error ShortcutSQlite.updatev2tov3 :" + e.getMessage());
		}

		
	}
	
	private void action_v3tov4(SQLiteDatabase db){
		updatev3tov4(db);
	}
	
	private void updatev3tov4(SQLiteDatabase db){
		try {
			//Ajout de la colonne color
			db.execSQL(UPDATE_TABLE_SHORTCUT_V3);
		} catch (Exception e) {
			GestionLog.logError("error ShortcutSQlite.updatev3tov4 :" + e.getMessage());
		}
	}
	
private void action_v4tov5(SQLiteDatabase db){
		updatev4tov5(db);
	}
	
	private void updatev4tov5(SQLiteDatabase db){
		try {
			//Ajout de la colonne lastClick
			db.execSQL(UPDATE_TABLE_SHORTCUT_V5);
		} catch (Exception e) {
			GestionLog.logError("error ShortcutSQlite.updatev4tov5 :" + e.getMessage());
		}
	}
	
	/**
	 * Unlike ShortcutBdd.addShortcut, it sets DateEdit to the current time and writes neither
	 * color nor lastClick. Leaving those two out lets the same insert run during the version-2
	 * upgrade, before those columns exist.
	 */
	private void addShortcut(StructShortcut pShortcut, SQLiteDatabase db){
		try{
			ContentValues values = new ContentValues();
			long id = pShortcut.getIdShortcut();
			if(id==0){
				id=InitOneNewId(TABLE_SHORTCUT, COL_ID_TAB_SHORTCUT, 0, db);
			}
			values.put(COL_ID_TAB_SHORTCUT, id);
			values.put(COL_DATE_EDIT, GestionDate.getTimeToday());
			values.put(COL_ID_PARENT, pShortcut.getIdParent());
			values.put(COL_ORDRE, pShortcut.getOrdre());
			values.put(COL_TYPE_DATA, pShortcut.getTypeShortcut().value);
			values.put(COL_DATA, pShortcut.getData());
			values.put(COL_LIBELLE, pShortcut.getLibelle());
			values.put(COL_FLAG, pShortcut.getFlag());
			// The id is copied back only when insert returns it; a failed insert (-1) leaves the
			// struct unchanged.
			long resultat = db.insert(TABLE_SHORTCUT, null, values);
			if(resultat==id){
				pShortcut.setIdShortcut(resultat);
			}
			
		} catch (Exception e) { 
			GestionLog.logError("error ShortcutSQlite.addShortcut : "+e.getMessage() );
		}
	
	}
	
	/**
	 * Same rule as ShortcutBdd.InitOneNewId: an empty table or no id at or below -1 gives -2,
	 * otherwise one below the smallest. It queries the db passed in because it runs inside
	 * onCreate or onUpgrade rather than through DatabaseManagerShortcut.
	 */
	private long InitOneNewId(String pTable, String pChampID, long pAncienMin, SQLiteDatabase db){
		long newMin = 0;
		
		if(pAncienMin==0){
			String requeteNombre="SELECT "+pChampID+" FROM "+pTable+" ORDER BY "+pChampID+" ASC LIMIT 1";
			Cursor c=db.rawQuery(requeteNombre,null);
			c.moveToFirst();
			
			if((c.getCount() > 0)&&(c.getInt(0)<=-1)){
				newMin = c.getInt(0)-1;
			}else{
				newMin = -2;
			}
			
			c.close();
		}else{
			newMin = (pAncienMin - 1);
		}
		return newMin;
	}
	
}
