/*
 * Stores notifications and their actions in an SQLite file, using a notifications table and an
 * actions table linked by id_tab_notif. Every operation opens the shared connection through
 * DatabaseManagerNotification and closes it in a finally block, so the reference count stays
 * balanced. Reads fill the caller's list from a cursor, then load each notification's actions with
 * one further query per notification. Writes choose between insert and update by looking up the
 * row id or the key, then replace the action rows. Most methods log failures and return false
 * instead of throwing.
 */
package com.bratator.utils.Notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.util.ArrayList;
import java.util.List;

public class NotificationBdd {

	private Context context;
	private final NotificationSQlite notificationSQlite;

	// version de la bdd
	static final int VERSION_BDD = 1;
	// nom de la bdd
	private static final String NOM_BDD = "notifications.gdb";

	public NotificationBdd(Context ctx) {
		context = ctx;
		// The database file lives at the cache folder path returned by ManageDisk followed by
		// notifications.gdb.
		String pathBdd = ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfCache) + NOM_BDD;
 		notificationSQlite = new NotificationSQlite(context, pathBdd, null, VERSION_BDD);
		// Only the first NotificationBdd in the process registers its helper; later instances
		// build their own helper, but every query still goes through the first one.
		DatabaseManagerNotification.initializeInstance(notificationSQlite);
	}

	private boolean loadListActionsNotifications(List<StructNotification> listNotifications)
	{
		boolean isRetourOK = false;

		// isRetourOK is overwritten on each pass, so the result reflects only the last
		// notification; an empty list returns false.
		for(StructNotification structNotification : listNotifications)
		{
			isRetourOK = loadListActions(structNotification);
		}
		return isRetourOK;
	}

	private boolean loadListActions(StructNotification structNotification)
	{
		boolean isRetourOK = false;
		List<StructActionNotification> listActions = structNotification.getListActions();
		// Clearing first means reloading a notification replaces its actions instead of appending
		// duplicates.
		listActions.clear();

		try
		{
			// The id is a long read from the database, so it is written directly into the where
			// clause.
			String where = "id_tab_notif = " + structNotification.getId_bdd();
			Cursor c =  DatabaseManagerNotification.getInstance().openDatabase().query("actions", new String[]{"*"}, where, null, null, null, null);
			isRetourOK = getActionsNotificationFromCursor(c, listActions);
		}
		catch (Exception ex)
		{
			GestionLog.logError("error NotificationBdd.initListApp : " + ex.getMessage());
		}
		finally
		{
			DatabaseManagerNotification.getInstance().closeDatabase();
		}

		return isRetourOK;
	}

	// Transmet les valeurs qui sont dans le BDD.cursor à une notification
	private boolean getNotifFromCursor(Cursor c, StructNotification structNotification) {
		boolean isRetourOK = false;
		try {
			// Indexes come from NotificationSQlite constants, so they must match that table's
			// column order when selecting "*".
			structNotification.setId_bdd(c.getLong(NotificationSQlite.NUM_COL_ID_TAB_NOTIF));
			structNotification.setKeyNotification(c.getString(NotificationSQlite.NUM_COL_KEY));
			structNotification.setPackageName(c.getString(NotificationSQlite.NUM_COL_PACKAGE_NAME));
			structNotification.setCategory(c.getString(NotificationSQlite.NUM_COL_CATEGORY));
			structNotification.setTitle(c.getString(NotificationSQlite.NUM_COL_TITLE));
			structNotification.setMessage(c.getString(NotificationSQlite.NUM_COL_MESSAGE));
			structNotification.setTag(c.getString(NotificationSQlite.NUM_COL_TAG));
			// Flags are stored as 0 or 1, and any value other than 1 reads as false.
			structNotification.setOnGoing(c.getInt(NotificationSQlite.NUM_COL_IS_ONGOING) == 1);
			structNotification.setPriority(c.getInt(NotificationSQlite.NUM_COL_PRIORITY));
			structNotification.setPostTime(c.getLong(NotificationSQlite.NUM_COL_POST_TIME));
			structNotification.setRead(c.getInt(NotificationSQlite.NUM_COL_IS_READ) == 1);
			structNotification.setClearable(c.getInt(NotificationSQlite.NUM_COL_IS_CLEARABLE) == 1);
			isRetourOK = true;
		} catch (Exception ex) {
			GestionLog.logError("error NotificationBdd.getNotifFromCursor : " + ex.getMessage());
		}

		return isRetourOK;
	}

	// Transmet les valeurs qui sont dans le BDD.cursor à une action de notification
	private boolean getActionNotificationFromCursor(Cursor c, StructActionNotification structActionNotification)
	{
		boolean isRetourOK = false;
		try
		{
			// Uses NotificationSQlite's action column indexes against a cursor over the actions
			// table.
			structActionNotification.setText(c.getString(NotificationSQlite.NUM_COL_TEXT));
			structActionNotification.setSemantic(c.getInt(NotificationSQlite.NUM_COL_SEMANTIC));

			isRetourOK = true;

		}
		catch (Exception ex)
		{
			GestionLog.logError("error NotificationBdd.getActionNotificationFromCursor : " + ex.getMessage());
		}

		return isRetourOK;
	}

	// *****************************************************************/
	// ************** IMPORT DE LA BDD VERS LES LISTS ****************/
	// *****************************************************************/

	public boolean initListNotifications(List<StructNotification> listNotifications)
	{
		// A null package name means no filter on package.
		return initListNotifications(listNotifications, null);
	}

	public boolean initListNotifications(List<StructNotification> listNotifications, String packageName)
	{
		// -1 means no row limit, since only positive counts add LIMIT.
		return initListNotifications(listNotifications, packageName, -1);
	}

	public boolean initListNotifications(List<StructNotification> listNotifications, String packageName, int nbElements)
	{
		String where = null;
		String[] whereArgs = null;
		if(packageName != null)
		{
			where = "PackageName LIKE ?";
			// The name is bound as a LIKE pattern, so by SQLite default ASCII letters compare
			// case-insensitively and % or _ act as wildcards.
			whereArgs = new String[]{packageName};
		}

		// The orderBy argument also carries the LIMIT clause, e.g. nbElements 5 gives "post_time
		// DESC LIMIT 5", the five newest notifications.
		String limitAndOrder = "post_time DESC";
		if(nbElements > 0)
		{
			limitAndOrder += " LIMIT " + nbElements;
		}

		try {
			Cursor c = DatabaseManagerNotification.getInstance().openDatabase().query("notifications", new String[]{"*"}, where, whereArgs, null, null, limitAndOrder);
			// The mapping result is dropped here; the method's return comes only from loading the
			// actions.
			getNotifsFromCursor(c, listNotifications);

		} catch (Exception ex) {
			GestionLog.logError("error NotificationBdd.initListApp : " + ex.getMessage());
		} finally {
			// The connection is released before the actions are loaded, and each action query
			// reopens it.
			DatabaseManagerNotification.getInstance().closeDatabase();
		}

		// Runs even if the notification query failed; with an empty list it returns false.
		return loadListActionsNotifications(listNotifications);
	}


	private boolean getNotifsFromCursor(Cursor c, List<StructNotification> listNotifications)
	{

		// Starts true so an empty cursor counts as success; a row that fails to map is skipped and
		// turns the result false while the loop continues.
		boolean isRetourOK = true;
		// Si le cusrsor a 1 ou plusieurs éléments on mets les valeurs dans ListNotifications
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				StructNotification structNotification = new StructNotification();
				if(getNotifFromCursor(c, structNotification)) {
					listNotifications.add(structNotification);
				}
				else
				{
					isRetourOK = false;
				}
				c.moveToNext();
			}
		}
		// The cursor is closed here, so callers must not use it afterwards.
		c.close();
		return isRetourOK;
	}

	private boolean getActionsNotificationFromCursor(Cursor c, List<StructActionNotification> listActionNotifications)
	{
		// Follows the same mapping loop as getNotifsFromCursor, applied to action rows and closing
		// the cursor at the end.
		boolean isRetourOK = true;
		// Si le cusrsor a 1 ou plusieurs éléments on mets les valeurs dans listActionNotifications
		if(c.getCount() > 0)
		{
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				StructActionNotification structActionNotification = new StructActionNotification();
				if(getActionNotificationFromCursor(c, structActionNotification)) {
					listActionNotifications.add(structActionNotification);
				}
				else
				{
					isRetourOK = false;
				}
				c.moveToNext();
			}
		}
		c.close();
		return isRetourOK;
	}

	// Si la notification a un id_bdd > 0 ou si sa clé existe déjà, elle est déjà en BDD
	private boolean getIdBddNotification(StructNotification structNotification)
	{
		boolean isRetourOK = false;

		long id_bdd = structNotification.getId_bdd();
		// A positive id means the object was already loaded or inserted, so no lookup is made.
		if(id_bdd > 0)
		{
			return true;
		}

		try
		{

			String where = "key_notification LIKE ?";
			String[] whereArgs = new String[]{String.valueOf(structNotification.getKeyNotification())};
			Cursor c = DatabaseManagerNotification.getInstance().openDatabase().query("notifications", new String[]{"id_tab_notif"}, where, whereArgs, null, null, null);
			// Si pas de notification on initialise l'id_bdd à 0
			if (c != null)
			{
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					// When several rows share the key, the first returned id is used.
					id_bdd = c.getLong(0);
				}
				else
				{
					id_bdd = 0;
				}
				c.close();
			}
			// Si la valeur renvoyé est > 0 on renvoie true et on la reporte sur la notification
			if(id_bdd > 0)
			{
				// A found id is written back to the object, so the following update targets that
				// row; a miss leaves the object's id unchanged.
				isRetourOK = true;
				structNotification.setId_bdd(id_bdd);
			}
		} catch (Exception ex) {
			GestionLog.logError("NotificationBdd.getIdBddNotification : " + ex.getMessage());
		} finally {
			DatabaseManagerNotification.getInstance().closeDatabase();
		}
		return isRetourOK;
	}

	/**
	 * A null list throws inside the try block; the exception is logged and the method returns 0.
	 */
	int getNbNotifications(List<String> listPackagesName)
	{
		int nbNotifications = 0;
		try
		{
			String where = null;
			String[] whereArgs = null;
			StringBuilder sb = null;
			List<String> listArgs = new ArrayList<>();

			// An empty list leaves sb null and the loop body never runs, so the where clause stays
			// null and every notification is counted.
			if(listPackagesName.size() > 0)
			{
				sb = new StringBuilder();
			}

			for(String packageName : listPackagesName)
			{
				if(sb.length() > 0)
				{
					sb.append(" OR ");
				}
				// Each package adds one term joined by OR, e.g. two names give "PackageName LIKE ?
				// OR PackageName LIKE ?" with two bound arguments.
				sb.append("PackageName LIKE ?");
				listArgs.add(String.valueOf(packageName));
			}

			if(sb != null)
			{
				where = sb.toString();
				whereArgs = listArgs.toArray(new String[0]);
			}

			Cursor c = DatabaseManagerNotification.getInstance().openDatabase().query("notifications", new String[]{"id_tab_notif"}, where, whereArgs, null, null, null);
			if(c != null)
			{
				// The count comes from the cursor's row count, not from an SQL COUNT.
				nbNotifications = c.getCount();
				c.close();
			}
		}
		catch (Exception ex)
		{
			GestionLog.logError("NotificationBdd.getNbNotifications Exception : " + ex.getMessage());
		}
		finally
		{
			DatabaseManagerNotification.getInstance().closeDatabase();
		}

		return nbNotifications;
	}

	boolean loadNotificationsOnGoingCall(List<StructNotification> listNotifications)
	{
		boolean isRetourOK = false;

		try {
			// Selects ongoing notifications in the call category with priority 2; category is
			// compared with LIKE, so its case is ignored for ASCII letters.
			String where = "is_ongoing = 1 AND category LIKE 'call' AND priority = 2";
			Cursor cursor = DatabaseManagerNotification.getInstance().openDatabase().query("notifications", new String[]{"*"}, where, null, null, null, null);
			isRetourOK = getNotifsFromCursor(cursor, listNotifications);

		} catch (Exception ex) {
			GestionLog.logError("error NotificationBdd.loadNotificationsOnGoing : " + ex.getMessage());
		} finally {
			DatabaseManagerNotification.getInstance().closeDatabase();
		}

		// Returns true only when every row mapped, action loading succeeded and the list holds at
		// least one notification, counting any entries it had before.
		if((isRetourOK && loadListActionsNotifications(listNotifications) && listNotifications.size() > 0))
		{
			return true;
		}

		return false;
	}

	// *****************************************************************/
	// *************** IMPORT DES LISTS VERS LA BDD **************/
	// *****************************************************************/

	public boolean addOrUpdateNotification(StructNotification structNotification) {

		// The lookup may set id_bdd from an existing row with the same key, which turns a repeated
		// post into an update.
		if(getIdBddNotification(structNotification))
		{
			return updateNotification(structNotification);
		}

		return addNotification(structNotification);
	}

	private boolean addActions(StructNotification structNotification)
	{
		// Replaces rather than merges: all action rows for this id are deleted, then each current
		// action is inserted; failures on single rows are logged, but the method still returns
		// true.
		deleteNotificationActions(structNotification);

		for(StructActionNotification structActionNotification : structNotification.getListActions())
		{
			addNotificationAction(structNotification, structActionNotification);
		}

		return true;
	}

	private boolean addNotificationAction(StructNotification structNotification, StructActionNotification structActionNotification)
	{
		boolean ret = false;
		try
		{
			ContentValues values = new ContentValues();
			// Links the action to its notification by row id, so id_bdd must be set before this
			// runs.
			values.put("id_tab_notif", structNotification.getId_bdd());
			values.put("text", structActionNotification.getText());
			values.put("semantic", structActionNotification.getSemantic());
			DatabaseManagerNotification.getInstance().openDatabase().insert("actions", null, values);
			ret = true;
		}
		catch (Exception ex) {
			GestionLog.logError("error NotificationBdd.addNotificationAction : " + ex.getMessage());
		}
		finally
		{
			DatabaseManagerNotification.getInstance().closeDatabase();
		}
		return ret;
	}

	private boolean deleteNotificationActions(StructNotification structNotification)
	{
		boolean ret = false;
		try
		{
			String where = "id_tab_notif = " + structNotification.getId_bdd();
			DatabaseManagerNotification.getInstance().openDatabase().delete("actions", where, null);
			ret = true;
		}
		catch (Exception ex) {
			GestionLog.logError("error NotificationBdd.deleteNotificationActions : " + ex.getMessage());
		}
		finally
		{
			DatabaseManagerNotification.getInstance().closeDatabase();
		}
		return ret;
	}

	private boolean addNotification(StructNotification structNotification) {

		boolean isInsertOK = false;

		try {
			ContentValues values = new ContentValues();
			// l'id sera créé automatique
			values.put("key_notification", structNotification.getKeyNotification());
			values.put("PackageName", structNotification.getPackageName());
			values.put("category", structNotification.getCategory());
			values.put("title", structNotification.getTitle());
			values.put("message", structNotification.getMessage());
			values.put("tag", structNotification.getTag());
			// Flags are written as "1" or "0"; getNotifFromCursor reads them back with getInt
			// compared to 1.
			values.put("is_ongoing", structNotification.isOnGoing() ? "1" : "0");
			values.put("priority", structNotification.getPriority());
			values.put("post_time", structNotification.getPostTime());
			values.put("is_read", structNotification.isRead() ? "1" : "0");
			values.put("clearable", (!structNotification.isClearable()) ? "0" : "1");

			// Insertion
			long id_bdd = DatabaseManagerNotification.getInstance().openDatabase().insert("notifications", null, values);

			// insert returns -1 on failure instead of throwing, so only a real row id is stored on
			// the object.
			if(id_bdd != -1)
			{
				// On ajoute l'id en bdd à l'objet notification
				structNotification.setId_bdd(id_bdd);
				isInsertOK = true;
			}

		} catch (Exception ex) {
			GestionLog.logError("error NotificationBdd.addNotification : " + ex.getMessage());
		} finally {
			DatabaseManagerNotification.getInstance().closeDatabase();
		}

		// Actions are written even when the insert failed; in that case id_bdd is still zero or
		// negative, since a positive id would have led to an update.
		addActions(structNotification);

		return isInsertOK;
	}

	public boolean deleteNotification(StructNotification structNotification) {

		boolean isDeleteOK = false;

		try {

			String where;
			String[] whereArgs = null;

			// Deletes by row id when one is known, otherwise by key; this method does not touch
			// the notification's action rows.
			if(structNotification.getId_bdd() > 0)
			{
				where = "id_tab_notif = " + structNotification.getId_bdd();
			}
			else
			{
				where = "key_notification LIKE ?";
				whereArgs = new String[]{String.valueOf(structNotification.getKeyNotification())};
			}

			// Suppression
			int nbDelete = DatabaseManagerNotification.getInstance().openDatabase().delete("notifications", where, whereArgs);

			// Si une seule notification a été supprimée
			if(nbDelete == 1)
			{
				// Any count other than one returns false, e.g. two rows sharing a key are both
				// deleted but the result is still false.
				isDeleteOK = true;
			}

		} catch (Exception ex) {
			GestionLog.logError("error NotificationBdd.deleteNotification : " + ex.getMessage());
		} finally {
			DatabaseManagerNotification.getInstance().closeDatabase();
		}

		return isDeleteOK;
	}

	public boolean deleteAllNotifications() {

		boolean isDeleteOK = false;

		try
		{
			SQLiteDatabase db = DatabaseManagerNotification.getInstance().openDatabase();
			int nbDelete = db.delete("notifications", null, null);
			// Set as soon as the delete runs, even when there was nothing to delete. When rows
			// were removed, the notifications entry in SQLITE_SEQUENCE is also deleted so
			// AUTOINCREMENT ids start again from 1. The actions table is left as it is.
			isDeleteOK = true;
			// Remise à zéro de l'auto-incrément
			if(nbDelete > 0)
				db.delete("SQLITE_SEQUENCE", "NAME = 'notifications'", null);

		} catch (Exception ex) {
			GestionLog.logError("error NotificationBdd.deleteAllNotifications : " + ex.getMessage());
		} finally {
			DatabaseManagerNotification.getInstance().closeDatabase();
		}

		return isDeleteOK;
	}

	private boolean updateNotification(StructNotification structNotification) {

		boolean isUpdateOK = false;

		try {

			ContentValues values = new ContentValues();
			// La notification est identifiée par le champ id_tab_notif qui doit être unique
			String where = "id_tab_notif = " + structNotification.getId_bdd();
			// Les valeurs à mettre à jour viendront de l'objet notification
			values.put("key_notification", structNotification.getKeyNotification());
			// Writes every column with the same value mapping as addNotification, matching the row
			// by the id that getIdBddNotification set.
			values.put("PackageName", structNotification.getPackageName());
			values.put("category", structNotification.getCategory());
			values.put("title", structNotification.getTitle());
			values.put("message", structNotification.getMessage());
			values.put("tag", structNotification.getTag());
			values.put("is_ongoing", structNotification.isOnGoing() ? "1" : "0");
			values.put("priority", structNotification.getPriority());
			values.put("post_time", structNotification.getPostTime());
			values.put("is_read", structNotification.isRead() ? "1" : "0");
			values.put("clearable", (!structNotification.isClearable()) ? "0" : "1");

			// Mise à jour
			int nbAppUpdate = DatabaseManagerNotification.getInstance().openDatabase().update("notifications", values, where, null);

			// Si une seule notification a été mise à jour
			if (nbAppUpdate == 1) {
				isUpdateOK = true;
			}
			else
			{
				GestionLog.logError("NotificationBdd.updateNotification :  nbAppUpdate = " + nbAppUpdate);
			}

		} catch (Exception ex) {
			GestionLog.logError("NotificationBdd.updateNotification Exception : " + ex.getMessage());
		} finally {
			DatabaseManagerNotification.getInstance().closeDatabase();
		}

		// Actions are replaced even when the update changed no row.
		addActions(structNotification);

		return isUpdateOK;
	}


}
