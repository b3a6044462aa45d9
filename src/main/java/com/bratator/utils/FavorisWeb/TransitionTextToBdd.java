/*
 * Imports an account's bookmarks from a text file into the database and the sync manager. The
 * constructor starts a background task that runs transition(). onPostExecute then stores "0" on
 * success or "1" on failure in shared preferences under DATA_BASE_NAME plus the account email. On
 * success it also renames Favoris.txt to old_Favoris.txt, so that file is not read again. Each
 * line of the file holds one bookmark in the getSaveValue form, url[FAV_LBL]label.
 */
package com.bratator.utils.FavorisWeb;

import android.content.Context;
import android.os.AsyncTask;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.regex.Pattern;

public class TransitionTextToBdd {

    /**
     * Matches StructFavoriWeb.SEPARATEUR_FAVORI_WEB; Pattern.quote below is needed because the
     * brackets are regex characters.
     */
    private static final String separatorInData = "[FAV_LBL]";
    private static final String separatorDataFile = "\n";

    private Context context;
    private FavorisWebBdd webBdd;
    private GestionFavWebSync gestionFavWebSync;

    private StructAccount accountCurrent;

    private MigrateDatasApps migrateDatasApps;

    public TransitionTextToBdd(Context context, StructAccount account, FavorisWebBdd dbFavWeb){
        this.context = context;
        accountCurrent = account;
        webBdd = dbFavWeb;

        gestionFavWebSync = new GestionFavWebSync(account, context);

        migrateDatas();
    }

    /**
     * Returns true when the file does not exist. It returns false at the first failed insert, and
     * rows inserted before it stay. For example, "a.com[FAV_LBL]A\nb.com" yields two entries with
     * ordre 0 and 1, and the second, which has no label, shows its domain.
     */
    public boolean transition(){
        boolean moveOK = false;
        String pathFavorisText;
        File fileData;

        try {
            pathFavorisText = ManageDisk.getPathFile(context, "Favoris.txt", StructFavoriWeb.FOLDER_WEB + "Favoris_" + accountCurrent.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);

            fileData = new File(pathFavorisText);
        }catch (Exception e){
            GestionLog.logError("error TransitionTextToBdd.transition : "+e.getMessage());
            return moveOK;
        }

        try {
            if (fileData.exists()) {
                String textFile = FileHelper.getDatasFile(fileData, context);

                // String.split drops trailing empty strings, so a final newline adds no extra
                // entry.
                String[] lineDatas = textFile.split(Pattern.quote(separatorDataFile));

                int ordre = 0;
                for (String data : lineDatas) {
                    StructFavoriWeb favoriWeb = new StructFavoriWeb("", "");

                    String[] itemDatas = data.split(Pattern.quote(separatorInData));
                    favoriWeb.setOrdre(ordre);
                    // An empty line gives url "", so that entry is stored as a folder.
                    favoriWeb.setUrl(itemDatas[0]);
                    favoriWeb.setDate_edit(GestionDate.getTimeToday());

                    if (itemDatas.length > 1) {
                        if (itemDatas[1] != null && itemDatas[1].trim().length() > 0) {
                            favoriWeb.setLibelle(itemDatas[1].trim());
                        }
                    }

                    if (!webBdd.addFavWeb(favoriWeb)) {
                        return moveOK;
                    }

                    // Passed to the sync manager only after the database accepted it.
                    gestionFavWebSync.addFav(favoriWeb);
                    ordre++;
                }
            }
            moveOK = true;
        }catch (Exception e){
            moveOK = false;
            GestionLog.logError("error TransitionTextToBdd.transition : "+e.getMessage());
        }

        return moveOK;
    }

    /**
     * The non-null field stops a second task while one is running; onPostExecute resets it to
     * null.
     */
    public void migrateDatas(){
        if(migrateDatasApps == null){
            migrateDatasApps = new MigrateDatasApps();
            migrateDatasApps.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class MigrateDatasApps extends AsyncTask<String, Void, Boolean>{

        @Override
        protected Boolean doInBackground(String... datas){
            boolean moveOk = false;
            try{
                // Runs on a pool thread, so the database and file work stay off the main thread.
                moveOk = transition();
            }catch(Exception ex){
                GestionLog.logError("Error MigrateDatasApps.doInBackground : "+ex.getMessage());
            }
            return moveOk;
        }

        @Override
        protected void onPostExecute(Boolean result){
            // doInBackground never returns null, so unboxing here is sound; the result of renameTo
            // is ignored.
            if(result){
                SharedInfosPrefs.setData(StructFavoriWeb.DATA_BASE_NAME+accountCurrent.getEmail(), "0", context);
                String pathFavorisText = ManageDisk.getPathFile(context, "Favoris.txt", StructFavoriWeb.FOLDER_WEB + "Favoris_" + accountCurrent.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
                String pathFavorisTextSave = ManageDisk.getPathFile(context, "old_Favoris.txt", StructFavoriWeb.FOLDER_WEB + "Favoris_" + accountCurrent.getMailNorm() + "/", ManageDisk.TFolder.tfDefault);
                File fileData = new File(pathFavorisText);

                if (fileData.exists()){
                    fileData.renameTo(new File(pathFavorisTextSave));
                }
            }else{
                SharedInfosPrefs.setData(StructFavoriWeb.DATA_BASE_NAME+accountCurrent.getEmail(), "1", context);
            }

            migrateDatasApps = null;
        }
    }
}
