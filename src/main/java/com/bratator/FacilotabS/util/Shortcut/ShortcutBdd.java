/*
 * Stores shortcuts in SQLite and converts rows to and from StructShortcut objects. The constructor
 * builds the database path from the account, opens a ShortcutSQlite helper, registers it with
 * DatabaseManagerShortcut and picks the first free negative id. Each public method opens the
 * database through that manager and closes it on its normal path. Shortcuts created here get
 * negative ids counting down, and majIdShortcut can later swap such an id for another one,
 * carrying child rows along through their parent column. The public methods log exceptions and
 * return false rather than throwing.
 */
package com.bratator.FacilotabS.util.Shortcut;

import static com.bratator.FacilotabS.util.Shortcut.ShortcutSQlite.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.util.List;

public class ShortcutBdd {	

	public static final String NOM_BDD = "shortcut.gdb";
	/**
	 * Schema version handed to ShortcutSQlite; a file stored with a lower version runs the
	 * helper's onUpgrade steps up to 5.
	 */
	public static final int VERSION_BDD = 5;
	private Context context;
	private StructAccount structAccount= null;
	private ShortcutSQlite shortcutSQlite;

	/**
	 * Next id for a shortcut added without one: always negative, and lowered by one after each
	 * successful insert, so new shortcuts get -2, -3, -4 and so on.
	 */
	private long idNewShortcut = 0;


	public ShortcutBdd(Context pContext, StructAccount pStructAccount){
		context = pContext; 
		structAccount = pStructAccount;
		String path = ManageDisk.getPathFile(context, NOM_BDD, structAccount.getMailNorm()+"/", ManageDisk.TFolder.tfDefault);
		shortcutSQlite = new ShortcutSQlite(context, path, null, VERSION_BDD, structAccount);		
		// Must run before InitOneNewId below and before any other method, since they all get the
		// database through this manager.
		DatabaseManagerShortcut.initializeInstance(shortcutSQlite, structAccount);	
		idNewShortcut=InitOneNewId(ShortcutSQlite.TABLE_SHORTCUT, ShortcutSQlite.COL_ID_TAB_SHORTCUT, 0);
	}

	/**
	 * Returns the next free negative id. With pAncienMin 0 it reads the smallest id in the table:
	 * if that is -1 or lower the result is one below it (smallest -5 gives -6), otherwise, for an
	 * empty table or only positive ids, it is -2. Any other pAncienMin gives pAncienMin - 1. The
	 * result is never -1, the value SQLiteDatabase.insert returns on failure, so for a generated
	 * id a failed insert can never pass addShortcut's resultat==id test.
	 */
	private long InitOneNewId(String pTable, String pChampID, long pAncienMin){
		long newMin = 0;
		
		if(pAncienMin==0){
			String requeteNombre="SELECT "+pChampID+" FROM "+pTable+" ORDER BY "+pChampID+" ASC LIMIT 1";
			SQLiteDatabase db = DatabaseManagerShortcut.getInstance(structAccount).openDatabase();       
			Cursor c=db.rawQuery(requeteNombre,null);
			c.moveToFirst();
			
			if((c.getCount() > 0)&&(c.getInt(0)<=-1)){
				newMin = c.getInt(0)-1;
			}else{
				newMin = -2;
			}
			
			c.close();
			DatabaseManagerShortcut.getInstance(structAccount).closeDatabase();
		}else{
			newMin = (pAncienMin - 1);
		}
		return newMin;
	}
    ///*/////////////////////////////////////////////////////////////////
    //GETTER
	///*/////////////////////////////////////////////////////////////////

	
	public boolean getShortcut(StructShortcut pStructShortcut, int pTypeShortcut, String pData, long pIdTabBtnFils){
		// Finds a row by type, data and parent and fills pStructShortcut from the first match. It
		// returns false when nothing matches or the read fails. pData is passed as a bound ?
		// argument, while the two numbers are concatenated into the SQL.
		boolean resultat = false;

		try{
			String query = COL_TYPE_DATA + " = " + pTypeShortcut +" AND " + COL_DATA + " = ? AND " + COL_ID_PARENT + " = " + pIdTabBtnFils;
			SQLiteDatabase db = DatabaseManagerShortcut.getInstance(structAccount).openDatabase();       
    		Cursor cursor = db.query(TABLE_SHORTCUT, new String[] { "*" }, query, new String[] { String.valueOf(pData) }, null, null, null);
    		if(cursor.getCount()>0){
				cursor.moveToFirst();
				resultat = getShortcutFromCursor(cursor, pStructShortcut);
				cursor.close();
			}
			DatabaseManagerShortcut.getInstance(structAccount).closeDatabase();
		} catch (Exception e) { 
			GestionLog.logError("error ShortcutBdd.getShortcut : "+e.getMessage());
		}
		return resultat;	

	}
	
	/**
	 * Copies the current row by column position, so the query must select * and the NUM_COL_*
	 * indexes must match the table's column order. If any read throws, it returns false and leaves
	 * the object partly filled.
	 */
	private boolean getShortcutFromCursor(Cursor pCursor, StructShortcut pStructShortcut){
		boolean resultat = false;
		try{	
			pStructShortcut.setIdShortcut(pCursor.getLong(ShortcutSQlite.NUM_COL_ID_TAB_SHORTCUT));
			pStructShortcut.setDateEdit(pCursor.getLong(ShortcutSQlite.NUM_COL_DATE_EDIT));
			long id = pCursor.getLong(ShortcutSQlite.NUM_COL_ID_PARENT);
			
			pStructShortcut.setIdParent(id);
			pStructShortcut.setOrdre(pCursor.getInt(ShortcutSQlite.NUM_COL_ORDRE));
			pStructShortcut.setData(pCursor.getString(ShortcutSQlite.NUM_COL_DATA));
			pStructShortcut.setTypeShortcut(pCursor.getInt(ShortcutSQlite.NUM_COL_TYPE_DATA));
			pStructShortcut.setLibelle(pCursor.getString(ShortcutSQlite.NUM_COL_LIBELLE));
			pStructShortcut.setFlag(pCursor.getInt(ShortcutSQlite.NUM_COL_FLAG));
			pStructShortcut.setColor(pCursor.getInt(ShortcutSQlite.NUM_COL_COLOR));
			pStructShortcut.setTsLastClick(pCursor.getLong(ShortcutSQlite.NUM_COL_LAST_CLICK), false);

			resultat = true;
		} catch (Exception e) { 
			GestionLog.logError("error ShortcutBdd.getShortcutFromCursor : "+e.getMessage());
		}
		return resultat;	
	}
		
	/**
	 * Appends every stored shortcut, sorted by Ordre, to pListShortcut and deletes duplicate rows
	 * from the table on the way. Items already in the list before the call also count in the
	 * duplicate check.
	 */
	public boolean initListShortcut(List<StructShortcut> pListShortcut){			
		boolean isOk = false;
		try{
			SQLiteDatabase bdd = DatabaseManagerShortcut.getInstance(structAccount).openDatabase();       
			Cursor cursor = bdd.query(TABLE_SHORTCUT, new String[] { "*" }, null, null, null, null, COL_ORDRE);
			isOk = getShortcutsFromCursor(cursor, pListShortcut);
			DatabaseManagerShortcut.getInstance(structAccount).closeDatabase();
		}catch(Exception e){
			GestionLog.logError("error ShortcutBdd.initListShortcut : "+e.getMessage());
		}
		return isOk;      	  
	}	
	
	/**
	 * Returns true for an empty cursor. It stops at the first row that cannot be read and returns
	 * false, keeping the items added so far.
	 */
	private boolean getShortcutsFromCursor(Cursor pCursor, List<StructShortcut> pListShortcut){
		boolean isOk = true;
		if(pCursor.getCount()>0){	         
			pCursor.moveToFirst();

			while(pCursor.isAfterLast()==false){
				StructShortcut zFavoris = new StructShortcut();
				if(getShortcutFromCursor(pCursor, zFavoris)){
					// Comparaison sans l'ID : si l'item n'est pas encore dans la liste on l'ajoute
					StructShortcut zFavoris0 = new StructShortcut(zFavoris);
					zFavoris0.setIdShortcut(0);
					if(!pListShortcut.contains(zFavoris0)){
						pListShortcut.add(zFavoris);
					}else{
						// Si l'item existe déjà, on ne garde qu'un seul enregistrement,
						// avec l'id positif s'il y en a un
						if(zFavoris.getIdShortcut()>0){
							// Example: the list holds an equal item with id -3 and this row has id
							// 12. Row -3 is deleted and the listed item takes id 12, keeping its
							// place in the list. If this row's id is 0 or negative, this row is
							// deleted instead, so the earlier entry wins.
							zFavoris0 = pListShortcut.get(pListShortcut.indexOf(zFavoris0));
							deleteShortcut(zFavoris0.getIdShortcut());
							zFavoris0.setIdShortcut(zFavoris.getIdShortcut());
						}else{
							deleteShortcut(zFavoris.getIdShortcut());
						}
					}					
					pCursor.moveToNext();
				}else{
					isOk = false;
					break;
				}					
				
			}	         
			pCursor.close();
		}
		return isOk;
	}
	
	///*/////////////////////////////////////////////////////////////////
    //BDD
	///*/////////////////////////////////////////////////////////////////

	public boolean addShortcut(StructShortcut pStructShortcut){
		// Uses the struct's id, or idNewShortcut when the struct's id is 0. lastClick is not
		// written, so it takes the column default 0. The insert counts as a success when it
		// returns that same id; the struct then gets the id and idNewShortcut drops by one, even
		// if the struct's own id was used. Example: idNewShortcut -2 and struct id 0 insert row
		// -2, and the counter becomes -3.
		boolean onOff = false;

		try{

			ContentValues values = new ContentValues();

			long id = pStructShortcut.getIdShortcut();

			if(id==0){
				id=idNewShortcut;
			}
			values.put(COL_ID_TAB_SHORTCUT, id);
			values.put(COL_DATE_EDIT, pStructShortcut.getDateEdit());
			values.put(COL_ID_PARENT, pStructShortcut.getIdParent());
			values.put(COL_ORDRE, pStructShortcut.getOrdre());
			values.put(COL_TYPE_DATA, pStructShortcut.getTypeShortcut().value);
			values.put(COL_DATA, pStructShortcut.getData());
			values.put(COL_LIBELLE, pStructShortcut.getLibelle());
			values.put(COL_FLAG, pStructShortcut.getFlag());
			values.put(COL_COLOR, pStructShortcut.getColor());
			SQLiteDatabase db = DatabaseManagerShortcut.getInstance(structAccount).openDatabase();       
			long resultat = db.insert(TABLE_SHORTCUT, null, values);
			if(resultat==id){
				onOff = true;
				pStructShortcut.setIdShortcut(resultat);
				idNewShortcut--;
			}
			DatabaseManagerShortcut.getInstance(structAccount).closeDatabase();

		} catch (Exception e) { 
			GestionLog.logError("error ShortcutBdd.addShortcut : "+e.getMessage());
		}		
		return onOff;
	}

	
	/**
	 * Returns true only if exactly one row had this id; an unknown id gives false.
	 */
	public boolean deleteShortcut(long pIdTab_shortcut) {	
		boolean retour = false;
		
		try{
			SQLiteDatabase db = DatabaseManagerShortcut.getInstance(structAccount).openDatabase();       
			int nbAppDelete = db.delete(TABLE_SHORTCUT, COL_ID_TAB_SHORTCUT + " = " +pIdTab_shortcut, null);

			if(nbAppDelete==1){
				retour = true;	
			}
			
			DatabaseManagerShortcut.getInstance(structAccount).closeDatabase();

		} catch (Exception e) { 
			GestionLog.logError("error ShortcutBdd.deleteShortcut : "+e.getMessage());
		}
		return retour;
	}	
	

	/**
	 * Rewrites every column except the id for the row with the struct's id. lastClick is written
	 * only when isNeedSaveLastClick is true; otherwise the stored value stays. A count other than
	 * one is logged and gives false.
	 */
	public boolean updateShortcut(StructShortcut pStructShortcut){	
		boolean retour = false;

		try{
			ContentValues values = new ContentValues();
			String where = COL_ID_TAB_SHORTCUT + " = "+pStructShortcut.getIdShortcut();

			values.put(COL_DATE_EDIT, pStructShortcut.getDateEdit());
			values.put(COL_ID_PARENT, pStructShortcut.getIdParent());
			values.put(COL_ORDRE, pStructShortcut.getOrdre());
			values.put(COL_DATA, pStructShortcut.getData());
			values.put(COL_LIBELLE, pStructShortcut.getLibelle());
			values.put(COL_TYPE_DATA, pStructShortcut.getTypeShortcut().toInt());
			values.put(COL_FLAG, pStructShortcut.getFlag());
			values.put(COL_COLOR, pStructShortcut.getColor());
			if(pStructShortcut.isNeedSaveLastClick()){
				values.put(COL_LAST_CLICK, pStructShortcut.getTsLastClick());
			}

			SQLiteDatabase db = DatabaseManagerShortcut.getInstance(structAccount).openDatabase();
			int nbAppUpdate = db.update(TABLE_SHORTCUT, values, where, null);
			if(nbAppUpdate == 1){
				retour = true;
			}else{
				GestionLog.logError("error ShortcutBdd.updateShortcut :  nbAppUpdate= "+nbAppUpdate);
			}

			DatabaseManagerShortcut.getInstance(structAccount).closeDatabase();

		} catch (Exception e) { 
			GestionLog.logError("error ShortcutBdd.updateShortcut : "+e.getMessage());
		}

		return retour;
	}

	/**
	 * Example: with pAncienId -4 and pNewId 57, row -4 becomes 57 and every row with IdParent -4
	 * then gets IdParent 57. The parent step runs only when exactly one row was renumbered, and
	 * its result is the return value.
	 */
	public boolean majIdShortcut(long pAncienId, long pNewId) {
		boolean retour = false;

		try{
			ContentValues values = new ContentValues();
			String where = COL_ID_TAB_SHORTCUT + " = " + pAncienId;
			
			values.put(COL_ID_TAB_SHORTCUT, pNewId); //change l'id de l'objet

			SQLiteDatabase db = DatabaseManagerShortcut.getInstance(structAccount).openDatabase();
			int nbUpdate = db.update(TABLE_SHORTCUT, values, where, null);
			if(nbUpdate == 1){
				retour = majIdParent(pAncienId,pNewId);
			}else{
				GestionLog.logError("error ShortcutBdd.majIdShortcut :  nbUpdate= "+nbUpdate );
			}

			DatabaseManagerShortcut.getInstance(structAccount).closeDatabase();

		} catch (Exception e) { 
			GestionLog.logError("error ShortcutBdd.majIdShortcut : "+e.getMessage());
		}

		return retour;
	}	
	
	/**
	 * Returns true whenever the update runs without an exception, including when no row had this
	 * parent.
	 */
	private boolean majIdParent(long pAncienIdParent, long pNewIdParent){
		boolean retour = false;
		try{
			//CHANGE l'id_parent des objets qui ont pAncienIdParent comme id_parent
			ContentValues values = new ContentValues();
			String where = COL_ID_PARENT + " = " + pAncienIdParent;
			values.put(COL_ID_PARENT, pNewIdParent);
			SQLiteDatabase db = DatabaseManagerShortcut.getInstance(structAccount).openDatabase();
			db.update(TABLE_SHORTCUT, values, where, null);
			retour=true;
			DatabaseManagerShortcut.getInstance(structAccount).closeDatabase();
			
		} catch (Exception e) { 
			GestionLog.logError("error ShortcutBdd.majIdParent : "+e.getMessage());
		}		
		return retour;
	}
}
