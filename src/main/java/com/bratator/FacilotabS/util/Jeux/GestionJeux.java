/*
 * Holds the game catalog read from an XML file, the games not yet purchased, and a per-account
 * list of masked game ids. The constructor parses an existing file with ParserXMLJeux, drops
 * entries with id 0 and builds the not-purchased list; an invalid file is deleted. updateInfoJeux
 * downloads a fresh catalog on a background thread to a temp file and checks it by parsing it with
 * a second instance. It then moves the file over the persisted one and, through the Handler,
 * replaces the lists and calls the listener. The mask is saved as "|"-separated ids in both a
 * shared games folder and the account folder. The static paths are rewritten by every constructor
 * and shared by all instances.
 */
package com.bratator.FacilotabS.util.Jeux;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionWS;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

public class GestionJeux {

    /**
     * The static paths are reset from the storage root in each constructor. The initial values
     * apply only before the first instance is built.
     */
    private static String PATH = "";

    private static final String URL_FILE = "https://www.tabsync.example/jeuxHTML5/";
    private static final String FILE_PER = "xmlApps.xml";
    private static String PATH_PER = PATH + "facilotab/" + FILE_PER;
    private static final String FILE_TMP = "xmlApps_tmp.xml";
    private static String PATH_TMP = PATH + "facilotab/" + FILE_TMP;
    private static final String FILE_MASK = "mask.txt";
    private static String PATH_MASK = PATH + "facilotab/games/" + FILE_MASK;

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class. Posted
     * result handling and retries run on that thread.
     */
    private static Handler handler = new Handler();
    private LoadDataJeux loadDataJeux = null;
    private OnUpdate onUpdate = null;
    private String mail = null;

    private List<StructureInfoJeux> listInfoJeux = null;
    /**
     * Stays null until setEmail loads the mask. onPostExecute uses null to skip reloading it.
     */
    private List<StructureInfoJeux> infoJeuxMask = null;
    private List<StructureInfoJeux> listNoBuy = null;
    private String dateRollingOpenDay = null;

    private Context context;


    /*
    * Interfaces
    * */
    public interface OnUpdate{
        void onUpdate(boolean succes);
    }


    /*
    * Constructor
    * */
    public GestionJeux(final Context context, String pathFile, final String mail) throws Exception{

        PATH = ManageDisk.getPathFile(context, null, null, ManageDisk.TFolder.tfDefault);
        PATH_TMP = PATH + FILE_TMP;
        PATH_PER = PATH + FILE_PER;
        PATH_MASK = PATH + "games/" + FILE_MASK;

        this.context = context;
        this.mail = mail;

        // A null pathFile means the persisted catalog. The download path passes the temp file
        // instead. Opening an existing file can throw, and the exception reaches the caller.
        if(pathFile == null)
            pathFile = PATH_PER;

        File file = new File(pathFile);

        if(file.exists()) {
            FileInputStream in = new FileInputStream(file);
            ParserXMLJeux parser = new ParserXMLJeux(in);

            // An invalid file is deleted so later starts do not parse it again, and both lists
            // start empty. dateRollingOpenDay stays null in that case and when no file exists.
            if(parser.isValidXmlParser()) {
                listInfoJeux = parser.getListInfoJeux();
                dateRollingOpenDay = parser.getDateRollingOpenDay();

                removeTestJeux(listInfoJeux);
                prepareListNoBuy();
            }else{
                file.delete();
                listInfoJeux = new ArrayList<>();
                listNoBuy = new ArrayList<>();
            }
        }else{
            listInfoJeux = new ArrayList<>();
            listNoBuy = new ArrayList<>();
        }
    }

    /**
     * Appends to the caller's list, without clearing it, each catalog game whose id is in the
     * account's mask file. Ids not in the catalog are dropped. For example, "3|7|" splits to "3"
     * and "7", because split drops trailing empty strings. Returns true for an empty or missing
     * content and false if a piece is not an integer.
     */
    public boolean loadInfoMask(String mailNorm, List<StructureInfoJeux> infoJeuxMask) {
        boolean success = false;

        try {
            File fileMask = ManageDisk.getFile(context, FILE_MASK, mailNorm + "/", ManageDisk.TFolder.tfDefault);
            String fileContent = FileHelper.getDatasFile(fileMask, context);
            List<Integer> listMask = new ArrayList<>();

            if(fileContent != null && fileContent.length() > 0){
                // Pattern.quote is needed because a bare "|" is regex alternation and would split
                // between every character.
                String[] strSplit = fileContent.split(Pattern.quote("|"));
                for(String split : strSplit){
                    listMask.add(Integer.valueOf(split));
                }

                if(listInfoJeux != null) {
                    for (StructureInfoJeux infoJeu : listInfoJeux) {
                        if (listMask.contains(infoJeu.getId())) {
                            infoJeuxMask.add(infoJeu);
                        }
                    }
                }
            }

            success = true;
        } catch (Exception e) {
            GestionLog.logError("Error GestionJeux.loadInfoMask : " + e.getMessage());
        }
        return success;
    }

    /**
     * Ids 3 and 7 are written as "3|7|", and an empty list writes an empty string. Returns true
     * only when both the shared and the per-account writes succeed.
     */
    public boolean saveInfoMask(String mailNorm, List<StructureInfoJeux> infoJeuxMask) {
        boolean success = false;

        try {
            String strMask = "";
            for(StructureInfoJeux infoJeu : infoJeuxMask) {
                strMask += infoJeu.getId() + "|";
            }

            // Enregistre dans le dossier commun
            boolean ecritCommun = FileHelper.setDataFile(PATH_MASK, strMask, context);

            // Enregistre dans le dossier de l'email.
            String pathMask = ManageDisk.getPathFile(context, FILE_MASK, mailNorm + "/", ManageDisk.TFolder.tfDefault);
            boolean ecritPerso = FileHelper.setDataFile(pathMask, strMask, context);

            if(ecritCommun && ecritPerso) {
                success = true;
            }

        } catch (Exception e) {
            GestionLog.logError("Error GestionJeux.saveInfoMask : " + e.getMessage());
        }

        return success;
    }

    @Override
    public String toString(){
        String str = "";

        for(StructureInfoJeux jeux : listInfoJeux) {
            str += "====================" + "\n";
            str += jeux.toString();
        }
        str += URL_FILE + "?email=" + mail;
        return str;
    }

    /**
     * The listener is replaced on every call. While a download is running no new one starts, but
     * the running one reports to the latest listener.
     */
    public void updateInfoJeux(OnUpdate onUpdate){
        this.onUpdate = onUpdate;
        if(loadDataJeux == null) {
            loadDataJeux = new LoadDataJeux();
            loadDataJeux.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public List<StructureInfoJeux> getListInfoJeux() {
        return listInfoJeux;
    }


    /**
     * Acts only when the mail changes. It loads the mask into a fresh list and writes it back, so
     * the shared file then mirrors this account's mask.
     */
    public void setEmail(String mail) {
        if(this.mail == null || !this.mail.equals(mail)) {
            this.mail = mail;
            infoJeuxMask = new ArrayList<>();
            if(loadInfoMask(GestionString.normAddressMail(this.mail), infoJeuxMask)){
                saveInfoMask(GestionString.normAddressMail(this.mail), infoJeuxMask);
            }
        }
    }


    public List<StructureInfoJeux> getListInfoJeuxMask() {
        return infoJeuxMask;
    }

    public List<StructureInfoJeux> getListNoBuy() {
        return listNoBuy;
    }

    private void prepareListNoBuy(){
        listNoBuy = new ArrayList<>();
        for(StructureInfoJeux jeux : listInfoJeux){
            if(!jeux.getStatusPurchase()){
                listNoBuy.add(jeux);
            }
        }
    }

    /**
     * Needs infoJeuxMask to have been loaded by setEmail first. Returns true when the
     * not-purchased list is empty.
     */
    public boolean isNoBuyAllInMask(){
        return infoJeuxMask.containsAll(listNoBuy);
    }

    /**
     * Matches are collected first and removed afterwards, because removing inside the for-each
     * would throw ConcurrentModificationException.
     */
    private void removeTestJeux(List<StructureInfoJeux> listInfoJeux) {
        List<StructureInfoJeux> listTest = new ArrayList<>();
        for(StructureInfoJeux jeux : listInfoJeux){
            if(jeux.getId() == 0){
                listTest.add(jeux);
            }
        }

        for(StructureInfoJeux jeux : listTest){
            listInfoJeux.remove(jeux);
        }
    }

    /*
    * Load data in background
    * */
    private class LoadDataJeux extends Thread {

        /**
         * Parsed from the temp file in renewFileJeux and read later by the posted runnable in
         * onPostExecute.
         */
        private GestionJeux gestionJeux = null;
        private int nbRetry = 0;
        private boolean errorArrived = false;

        public LoadDataJeux(){}
        public LoadDataJeux(int nbRetry){
            this.nbRetry = nbRetry;
        }

        public void executeOnExecutor(Executor threadPoolExecutor) {
            this.start();
        }

        @Override
        public void run() {
            try {
                Boolean res = doInBackground();
                res.booleanValue();
                onPostExecute(res);
            } catch (Exception e) {
                GestionLog.logWarning("error ViewWriteMessage.PrepareInterfaceInfoMessage.run : " + e.getMessage());
            }
        }

        /**
         * Sends the email, serial and MAC address and downloads the catalog to the temp path. It
         * moves the file into place only if it parses into a non-empty list. errorArrived is set
         * only when the download itself fails, which is what drives retries; a parse failure or an
         * empty catalog returns false without a retry.
         */
        private boolean renewFileJeux() {

            boolean success = false;
            HashMap<String, String> param = new HashMap<>();
            param.put("email", mail);
            param.put("serie", SystemInfos.getSerial(context));
            param.put("mac", SystemInfos.getAddressMacFromNetwork(context));

            if (GestionWS.downloadFile(URL_FILE + "?serie=" + SystemInfos.getSerial(context), PATH_TMP, param)) {
                try {
                    // This constructor also resets the static paths. If the temp file is invalid,
                    // it deletes it and leaves an empty list, so success stays false.
                    gestionJeux = new GestionJeux(context, PATH_TMP, mail);

                    File fileTmp = new File(PATH_TMP);
                    File fileDest = new File(PATH_PER);

                    // The parent folder is created first because renameTo fails when the target
                    // directory does not exist.
                    if(!fileDest.getParentFile().exists()){
                        fileDest.getParentFile().mkdirs();
                    }

                    if(fileTmp.exists() && gestionJeux.getListInfoJeux().size() > 0) {
                        fileTmp.renameTo(fileDest);
                        success = true;
                    }else{
                        success = false;
                    }
                } catch (Exception e) {
                    GestionLog.logError("error download = " + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                errorArrived = true;
                success = false;
            }
            return success;
        }


        protected Boolean doInBackground(String... params) {
            return renewFileJeux();
        }

        /**
         * Runs on the download thread and hands the result to the Handler. loadDataJeux is reset
         * inside the posted runnable, so a new update can start only once this result has been
         * applied.
         */
        protected void onPostExecute(final Boolean _result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadDataJeux = null;
                    if (_result) {
                        // The catalog list is cleared and refilled in place, so a reference from
                        // getListInfoJeux stays current. listNoBuy, however, is replaced with a
                        // new list.
                        listInfoJeux.clear();
                        listInfoJeux.addAll(gestionJeux.getListInfoJeux());
                        dateRollingOpenDay = gestionJeux.dateRollingOpenDay;

                        removeTestJeux(listInfoJeux);
                        prepareListNoBuy();

                        // The mask is reloaded only if it was already loaded; otherwise setEmail
                        // loads it later.
                        if (infoJeuxMask != null) {
                            infoJeuxMask.clear();
                            loadInfoMask(GestionString.normAddressMail(mail), infoJeuxMask);
                        }

                    }
                    if(onUpdate != null){
                        onUpdate.onUpdate(_result);
                    }
                }
            });

            // Retry after a download error, at most 3 times
            if (errorArrived && nbRetry < 3) {
                // The retry waits 5000 ms and is skipped if another update has started meanwhile.
                // Attempts with nbRetry 0, 1 and 2 each schedule one more, so there are at most
                // three retries after the first try.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (loadDataJeux == null) {
                            loadDataJeux = new LoadDataJeux(nbRetry + 1);
                            loadDataJeux.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }, 5000L);
            }
        }


    }

    /**
     * Returns 1 or 0. It gives 1 only when an open-day date is present, at least one game is not
     * purchased, that "yyyy/MM/dd" date is today, and dateCompareFromMail is earlier than that
     * date's parsed milliseconds. A parse error gives 0.
     */
    public int getNbNewsGames(long dateCompareFromMail) {
        int res = 0;
        try {
            if(dateRollingOpenDay != null && listNoBuy.size() > 0) {
                long timeOpenDay = GestionDate.getDate(dateRollingOpenDay, "yyyy/MM/dd").getTime();

                if (dateCompareFromMail < timeOpenDay && GestionDate.isToday(timeOpenDay)) {
                    res = 1;
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error GestionJeux.getNbNewsGames = " + e.getMessage());
        }

        return res;
    }
}
