/*
 * Stores and reads log entries in a SQLite file kept in the app's default storage folder. The
 * constructor builds the file path, creates the folder if needed and registers the helper with
 * DatabaseManagerLogs, so it must run before any other method here. getLogs, addLog and removeLog
 * each open the shared handle, run one query, insert or delete, then close it. Exceptions are only
 * logged, never rethrown.
 */
package com.bratator.utils.logs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.List;

public class LogsBdd {

    public static final int VERSION_BDD = 1;

    public static final String NOM_BDD = "logs.gdb";
    private Context context;
    private LogsSQlite logsSQlite;
    private String pathBdd;

    public LogsBdd(Context context) {

        this.context = context;

        String sPathDataBase = ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfDefault);

        File file = new File(sPathDataBase);
        if (file.exists() == false) {
            file.mkdirs();
        }

        // The file name is appended directly, so the folder path is expected to end with a
        // separator.
        this.pathBdd = sPathDataBase + NOM_BDD;
        this.logsSQlite = new LogsSQlite(this.context, pathBdd, null, VERSION_BDD);

        // Only the first LogsBdd constructed registers its helper; later instances keep using that
        // first database.
        DatabaseManagerLogs.initializeInstance(this.logsSQlite);
    }

    public String getPathBdd() {
        return pathBdd;
    }

    /**
     * Appends every row of the logs table to aLogs. Returns true only if every row was read and
     * the list ends non-empty, so an empty table, a row that fails to read, or an exception all
     * give false. Rows read before a failing row stay in the list.
     */
    public boolean getLogs(List<StructLog> aLogs){
        boolean bRet = false;

        try {
            Cursor cursor = DatabaseManagerLogs.getInstance().openDatabase().query(LogsSQlite.TABLE_LOGS, new String[]{"*"}, null, null, null, null, null);
            boolean bLogFromCursor = true;

            if( cursor.getCount() > 0 ) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast() && bLogFromCursor == true) {
                    StructLog structLog = new StructLog();
                    // The assignment inside the test means a failed row is not added, and the loop
                    // stops.
                    if( bLogFromCursor = getLogFromCursor(cursor, structLog) ) {
                        aLogs.add(structLog);
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();
            bRet = bLogFromCursor;
            if (bRet == true && aLogs.size() <= 0) {
                bRet = false;
            }

            DatabaseManagerLogs.getInstance().closeDatabase();
        }catch (Exception ex){
            GestionLog.logError("error LogsBdd.getLogs : " + ex.getMessage());
        }

        return bRet;
    }

    /**
     * Reads columns by the fixed positions from LogsSQlite, which match because the query selects
     * all columns in table order.
     */
    private boolean getLogFromCursor(Cursor aCursor, StructLog aLog) {
        boolean bRet = false;

        try {
            aLog.setIdLog(aCursor.getInt(LogsSQlite.NUM_COL_ID_TAB_LOGS));
            aLog.setModuleName(aCursor.getString(LogsSQlite.NUM_COL_MODULE));
            aLog.setCodeErr(aCursor.getInt(LogsSQlite.NUM_COL_ERROR_NUM));
            aLog.setInfo(aCursor.getString(LogsSQlite.NUM_COL_INFO));
            bRet = true;
        }catch (Exception e) {
            GestionLog.logError("error LogsBdd.getLogFromCursor : " + e.getMessage());
        }
        return bRet;
    }

    public void addLog(StructLog aLog) {
        try {
            ContentValues values = new ContentValues();
            values.put(LogsSQlite.COL_INFO, aLog.getInfo());
            values.put(LogsSQlite.COL_ERROR_NUM, aLog.getCodeErr());
            values.put(LogsSQlite.COL_MODULE, aLog.getModuleName());

            DatabaseManagerLogs.getInstance().openDatabase().insert(LogsSQlite.TABLE_LOGS, null, values);

            DatabaseManagerLogs.getInstance().closeDatabase();
        }catch(Exception ex){
            GestionLog.logError("error LogsBdd.addLog : " + ex.getMessage());
        }
    }

    public void removeLog(int aIdLog) {
        try {
            // Builds the clause by concatenation, so id 7 gives "IdLog = 7". If no row has that
            // id, delete changes nothing.
            String where = LogsSQlite.COL_ID_TAB_LOGS + " = " + aIdLog;

            DatabaseManagerLogs.getInstance().openDatabase().delete(LogsSQlite.TABLE_LOGS, where, null);
            DatabaseManagerLogs.getInstance().closeDatabase();
        }catch(Exception ex){
            GestionLog.logError("error LogsBdd.removeLog : " + ex.getMessage());
        }
    }
}
