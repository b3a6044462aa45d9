/*
 * Stores per-account news-update entries in a SQLite file in the account's cache folder and reads
 * them back as StructNewsUpdate objects. The constructor and initWithAccount build a
 * NewsUpdateSQlite helper and register it with DatabaseManagerUpdate. After that, every query or
 * update goes through that manager's openDatabase, with a matching closeDatabase in a finally
 * block. Reads keep only entries in the account's language whose start and end columns bracket a
 * fixed value, optionally limited to unseen ones.
 */
package com.bratator.FacilotabS.util.NewsUpdate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.util.List;

public class NewsUpdateBdd {
    static final String NOM_BDD = "news_update.gdb";
    static final int VERSION_BDD = 4;

    private Context context;
    private NewsUpdateSQlite newsUpdateSQlite;
    private StructAccount account;

    public NewsUpdateBdd(Context context, StructAccount account) {
        this.context = context;

        initWithAccount(account);
    }

    public void initWithAccount(StructAccount account) {
        // Rebuilds the helper only when no account is set yet or the account id differs; calling
        // again with the same id keeps the existing helper and manager registration.
        if (this.account == null || this.account.getIdAccount() != account.getIdAccount()) {
            this.account = account;
            // The file lives in the cache folder under a subfolder named after the account's
            // normalized mail, so each account gets its own database.
            String pathName = ManageDisk.getPathFile(account.getCtx(), NOM_BDD, account.getMailNorm()+"/", ManageDisk.TFolder.tfCache);
            newsUpdateSQlite = new NewsUpdateSQlite(context, pathName, null, VERSION_BDD, this.account);
            DatabaseManagerUpdate.initializeInstance(newsUpdateSQlite, this.account);
        }
    }

    //News Update
    public boolean getListNewsUpdate(List<StructNewsUpdate> listNewsUpdate, boolean onlyNotSeen) {
        boolean isSuccess = false;
        try {
            // Start is inclusive and end exclusive around the fixed value; the language is bound
            // as the argument to LIKE rather than concatenated.
            String request = "start_update <= 60204 AND end_update > 60204 AND lang LIKE ?";
            if (onlyNotSeen){
                request += " AND seen = 0";
            }

            // Unseen rows (seen = 0) come first, then rows are ordered by id_action. Rows are
            // appended to the caller's list, which is not cleared here.
            Cursor cursor = DatabaseManagerUpdate.getInstance(account).openDatabase().query("news_update", new String[]{"*"}, request, new String[]{String.valueOf(account.getLangFacilotab())}, null, null, "seen ASC, id_action ASC");
            isSuccess = getNewsUpdatesFromCursor(cursor, listNewsUpdate);

        } catch (Exception e) {
            GestionLog.logError("NewsUpdateBdd.getListNewsUpdate : " + e.getMessage());
        } finally{
            DatabaseManagerUpdate.getInstance(account).closeDatabase();
        }
        return isSuccess;
    }

    /**
     * Returns true for an empty cursor. It stops at the first row that fails to read and returns
     * false, keeping the rows already added.
     */
    private boolean getNewsUpdatesFromCursor(Cursor cursor, List<StructNewsUpdate> listNewsUpdate) {
        boolean isSuccess = true;

        if(cursor.getCount() > 0){
            cursor.moveToFirst();

            while(!cursor.isAfterLast()){
                StructNewsUpdate newsUpdate = new StructNewsUpdate();
                if(getNewsUpdateFromCursor(cursor, newsUpdate)){
                    listNewsUpdate.add(newsUpdate);
                }else{
                    isSuccess = false;
                    break;
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return isSuccess;
    }

    private boolean getNewsUpdateFromCursor(Cursor cursor, StructNewsUpdate newsUpdate) {
        boolean isSuccess = false;

        try {
            // Columns are read by the fixed indexes defined in NewsUpdateSQlite, which must match
            // the table's column order because the query selects every column.
            newsUpdate.id_update = cursor.getLong(NewsUpdateSQlite.NUM_COL_ID_TAB_NEWS_UPDATE);
            newsUpdate.title = cursor.getString(NewsUpdateSQlite.NUM_COL_TITLE);
            newsUpdate.description = cursor.getString(NewsUpdateSQlite.NUM_COL_DESCRIPTION);
            newsUpdate.url_img = cursor.getString(NewsUpdateSQlite.NUM_COL_URL_IMG);
            newsUpdate.id_action = cursor.getInt(NewsUpdateSQlite.NUM_COL_ID_ACTION);
            // Any stored value other than 1 counts as not seen.
            newsUpdate.is_seen = cursor.getInt(NewsUpdateSQlite.NUM_COL_IS_SEEN) == 1;
            newsUpdate.lang = cursor.getString(NewsUpdateSQlite.NUM_COL_LANGUAGE);
            newsUpdate.start_news  = cursor.getInt(NewsUpdateSQlite.NUM_COL_START_UPDATE);
            newsUpdate.end_news  = cursor.getInt(NewsUpdateSQlite.NUM_COL_END_UPDATE);

            isSuccess = true;
        } catch (Exception e) {
            GestionLog.logError("NewsUpdateBdd.getNewsUpdateFromCursor : " + e.getMessage());
        }

        return isSuccess;
    }

    public boolean updateSeenUpdate(StructNewsUpdate newsUpdate) {
        boolean isSuccess = false;

        try {
            ContentValues valeurUpdate = new ContentValues();

            // The id is concatenated into the where clause; only the seen column is written, taken
            // from is_seen.
            String request = "id_update = " + newsUpdate.id_update;
            valeurUpdate.put("seen", newsUpdate.is_seen?1:0);

            int nbUpdate = DatabaseManagerUpdate.getInstance(account).openDatabase().update("news_update", valeurUpdate, request, null);
            // Exactly one row must change; 0 rows (unknown id) or more than one are logged and
            // reported as failure.
            if(nbUpdate == 1){
                isSuccess = true;
            }else{
                GestionLog.logError("NewsUpdateBdd.updateSeenUpdate :  nbUpdate= "+nbUpdate);
            }

        } catch (Exception e) {
            GestionLog.logError("NewsUpdateBdd.updateSeenUpdate : " + e.getMessage());
        } finally{
            DatabaseManagerUpdate.getInstance(account).closeDatabase();
        }
        return isSuccess;
    }

    public boolean existNewsUpdate(boolean onlyNotSeen) {
        boolean isElement = false;
        try {
            String request = "start_update <= 60204 AND end_update > 60204 AND lang LIKE ?";
            if (onlyNotSeen){
                request += " AND seen = 0";
            }
            // Only the id column is fetched, since the result is used just to test whether any row
            // matches.
            Cursor cursor = DatabaseManagerUpdate.getInstance(account).openDatabase().query("news_update", new String[]{"id_update"}, request, new String[]{String.valueOf(account.getLangFacilotab())}, null, null, null);
            if(cursor != null){
                if(cursor.getCount() > 0){
                    isElement = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            GestionLog.logError("NewsUpdateBdd.existNewsUpdate : " + e.getMessage());
        } finally{
            DatabaseManagerUpdate.getInstance(account).closeDatabase();
        }
        return isElement;
    }
}
