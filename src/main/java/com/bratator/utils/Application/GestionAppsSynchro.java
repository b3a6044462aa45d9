/*
 * Keeps a per-account list of applications in XML files on disk and exchanges it with a web
 * service. Local edits (add, update, remove, hide) go to the pending file through
 * parserXMLApplication, and a shared preference flag is raised while each write runs. A
 * Synchronisation thread waits for that flag and moves the pending file to the sync file. It can
 * add the local apps to that file, posts it, and parses the reply into the icon file. When the
 * parse succeeds, the icon file replaces the sync file and the same round starts again. Results
 * reach the listener on the main thread through handler.
 */
package com.bratator.utils.Application;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class GestionAppsSynchro {
    /**
     * Pending file where local edits collect until a sync round moves it to the sync file.
     */
    public static String NAME_XML_FILE_PER = "applications.xml";
    /**
     * File posted to the server; it is replaced by the icon file after each successful round.
     */
    public static String NAME_XML_FILE_SYNC = "sync_applications.xml";
    /**
     * Output the parser writes from a server reply.
     */
    private static String NAME_XML_FILE_ICON = "iconApps.xml";
    private static final String XML = "XMLapplications";
    private static final String TS_SYNCHRO = "TS_Synchro";
    private static final String SYNC = "synchroXML";
    private static final String SERIE = "serie";
    private static final String EMAIL = "email";
    private static final String VERSION = "version";
    /**
     * Preference used as a cross-thread flag: it is true while an edit writes the pending file, so
     * addApplications does not rename that file in the middle of a write.
     */
    private static final String KEY_WRITE_APPS = "KEY_WRITE_APPS";
    /**
     * The %s is filled with the device serial, which is also sent as the serie form field.
     */
    private static final String URL_POST = "https://sync.example/ws/apps/synchroApplications.php?serie=%s";
    private StructAccount account;
    private Context context;
    private String filePathPer;
    private String filePathIcon;
    private String filePathSync;
    /**
     * Form fields sent with every post; addApplications works on a copy, while SendDataApps posts
     * this map as it is.
     */
    private HashMap<String, String> paramsStr;
    /**
     * Holds the sync file under the XML key, so whatever sits at that path when a post runs is
     * what gets uploaded.
     */
    private HashMap<String, File> paramsXml;
    private ParserXMLApplication parserXMLApplication;
    /**
     * Bound to the main looper so listener callbacks run on the UI thread, not the worker thread.
     */
    private Handler handler;
    private static String SLASH = "/";
    /**
     * Current worker threads; starting a new one interrupts and replaces the previous reference.
     */
    private SendDataApps sda = null;
    private Synchronisation synchronisation = null;

    public GestionAppsSynchro(StructAccount account) {
        this.account = account;
        context = account.getCtx();
        handler = new Handler(Looper.getMainLooper());
        parserXMLApplication = new ParserXMLApplication(this.account);
        // All three files live in a folder named after the account's normalized mail.
        filePathPer = ManageDisk.getPathFile(context, NAME_XML_FILE_PER, this.account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        filePathSync = ManageDisk.getPathFile(context, NAME_XML_FILE_SYNC, this.account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        filePathIcon = ManageDisk.getPathFile(context, NAME_XML_FILE_ICON, this.account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        paramsXml = new HashMap<>();
        paramsStr = new HashMap<>();
        paramsXml.put(XML, new File(filePathSync));
        paramsStr.put(SERIE, SystemInfos.getSerial(context));
        paramsStr.put(EMAIL, this.account.getEmail());
        paramsStr.put(VERSION, ManagerPackageInfo.getVersionNamePackage("com.bratator.FacilotabS.market", context));
    }

    /**
     * Appends one entry to the pending file (writerXML flag false) and returns the writer's
     * result, or false if it throws.
     */
    public boolean addApplication(StructApplication app) {
        // Drops any sync-only fields from the shared params before a local edit.
        if (paramsStr.containsKey(SYNC))
            paramsStr.remove(SYNC);
        if (paramsStr.containsKey(TS_SYNCHRO))
            paramsStr.remove(TS_SYNCHRO);
        boolean res = false;
        try {
            List<StructApplication> lApp = new ArrayList<>();
            lApp.add(app);
            // The flag is raised before the write and lowered after it, so a concurrent sync round
            // waits for the write to finish.
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_APPS, true, context);
            res = parserXMLApplication.writerXML(lApp, filePathPer, false);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_APPS, false, context);
        } catch (Exception e) {
            GestionLog.logError("error GestionAppsSynchro.addApplication = " + e.getMessage());
        }
        return res;
    }

    /**
     * Builds the request for one Synchronisation round and returns the server's reply stream, or
     * null if the rename fails or an exception occurs.
     */
    private InputStream addApplications(List<StructApplication> lApp, long TSSynchro, Thread thread) {
        HashMap<String, String> paramsSync = new HashMap<>(paramsStr);
        if (!paramsSync.containsKey(SYNC))
            paramsSync.put(SYNC, "1");
        if (paramsSync.containsKey(TS_SYNCHRO))
            paramsSync.remove(TS_SYNCHRO);
        // A timestamp of -1 means send no TS_SYNCHRO. Otherwise milliseconds become seconds, for
        // example 90500 becomes "90".
        if (TSSynchro != -1){
            long lTSSynchro = TSSynchro / 1000;
            paramsSync.put(TS_SYNCHRO, String.valueOf(lTSSynchro));
        }
        InputStream is = null;
        try {
            long time = GestionDate.getTimeToday();
            File f = new File(filePathPer);
            // Polls every 500 ms while the pending file exists and the write flag is set, for at
            // most 20000 ms from the start (about 40 polls).
            while (f.exists() && SharedInfosPrefs.getDataBoolean(KEY_WRITE_APPS, context, false) && (GestionDate.getTimeToday() - time < 20000)) {
                Thread.sleep(500);
            }
            // Lowers the flag after waiting, so a flag left raised does not block later rounds.
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_APPS, false, context);
            File f2 = new File(filePathSync);
            // The pending file is moved only if no sync file exists yet. Otherwise the pending
            // edits stay for a later round, and a failed rename ends the round with null.
            if (f.exists() && !f2.exists()) {
                if (!f.renameTo(f2))
                    return null; //Unrecoverable cant renameTo
            }
            // Local apps, when given, are written into the sync file after the move so they are
            // posted with the pending edits.
            if (lApp != null && lApp.size() > 0)
                parserXMLApplication.writerXML(lApp, filePathSync, false);
            is = GestionWS.performPostCallClient(String.format(URL_POST, SystemInfos.getSerial(context)), paramsSync, paramsXml);
        } catch (Exception e) {
            GestionLog.logError("error GestionAppsSynchro.addApplications = " + e.getMessage());
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Same as addApplication, except writerXML gets true, so the entry is written as a removal.
     */
    public boolean removeApplication(StructApplication app) {
        if (paramsStr.containsKey(SYNC))
            paramsStr.remove(SYNC);
        if (paramsStr.containsKey(TS_SYNCHRO))
            paramsStr.remove(TS_SYNCHRO);
        boolean res = false;
        try {
            List<StructApplication> lApp = new ArrayList<>();
            lApp.add(app);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_APPS, true, context);
            res = parserXMLApplication.writerXML(lApp, filePathPer, true);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_APPS, false, context);
        } catch (Exception e) {
            GestionLog.logError("error GestionAppsSynchro.removeApplication = " + e.getMessage());
        }
        return res;
    }

    /**
     * Changes the caller's object to hidden, then writes it like an add.
     */
    public boolean hideApplication(StructApplication app) {
        if (paramsStr.containsKey(SYNC))
            paramsStr.remove(SYNC);
        if (paramsStr.containsKey(TS_SYNCHRO))
            paramsStr.remove(TS_SYNCHRO);
        boolean res = false;
        try {
            List<StructApplication> lApp = new ArrayList<>();
            app.setIsShow(false);
            lApp.add(app);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_APPS, true, context);
            res = parserXMLApplication.writerXML(lApp, filePathPer, false);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_APPS, false, context);
        } catch (Exception e) {
            GestionLog.logError("error GestionAppsSynchro.removeApplication = " + e.getMessage());
        }
        return res;
    }

    /**
     * An update is written exactly like an add.
     */
    public boolean updateApplication(StructApplication app) {
        return addApplication(app);
    }

    /**
     * Starts a background SendDataApps run; the executor argument is not used because
     * executeOnExecutor just calls start().
     */
    public void sendDataApps() {
        try {
            if (sda != null)
                sda.interrupt();
            sda = new SendDataApps();
            sda.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            GestionLog.logError("error GestionAppsSynchro.sendDataApps = " + e.getMessage());
        }
    }

    /**
     * Starts a Synchronisation round with the given mode, replacing any earlier one.
     */
    public void synchroniser(TSynchro ts, OnInfoSynchronisation onInfoSynchronisation, boolean addLocal) {
        try {
            if (synchronisation != null)
                synchronisation.interrupt();
            synchronisation = new Synchronisation(ts, onInfoSynchronisation, addLocal);
            synchronisation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            GestionLog.logError("error GestionAppsSynchro.synchroniser = " + e.getMessage());
        }
    }

    /**
     * Posts the current shared params and sync file without waiting for or moving the pending
     * file, then parses the reply into the icon file.
     */
    private class SendDataApps extends Thread {

        @Override
        public void run() {
            try {
                Boolean res = doInBackground();
                onPostExecute(res);
            } catch (Exception e) {
                GestionLog.logWarning("error GestionAppsSynchro.SendDataApps.run : " + e.getMessage());
            }
        }

        protected Boolean doInBackground(String... arg0) {
            InputStream is = GestionWS.performPostCallClient(String.format(URL_POST, SystemInfos.getSerial(context)), paramsStr, paramsXml);
            boolean res = false;
            try {
                res = parserXMLApplication.readerXML(is, filePathIcon);
            } catch (Exception e) {
                GestionLog.logError("error GestionAppsSynchro.SendDataApps.doInBackground = " + e.getMessage());
            }
            return res;
        }

        /**
         * Runs on the worker thread, not through handler. After a successful parse that produced
         * an icon file, that file replaces the sync file and sendDataApps runs again, so rounds
         * repeat until a parse fails or no icon file is written.
         */
        protected void onPostExecute(Boolean result) {
            sda = null;
            if (result) {
                //Renommage et écriture du fichier sync
                File f2 = new File(filePathSync);
                if (f2.exists())
                    f2.delete();
                File f = new File(filePathIcon);
                if (f.exists()) {
                    f.renameTo(f2);
                    sendDataApps();
                }
            }
        }

        public void executeOnExecutor(Executor threadPoolExecutor) {
            start();
        }
    }

    /**
     * One sync round; doInBackground runs on the worker thread and the callbacks are posted to the
     * main thread.
     */
    private class Synchronisation extends Thread {
        private TSynchro ts;
        private OnInfoSynchronisation onInfoSynchronisation;
        private boolean addLocal = false;

        public Synchronisation(TSynchro ts, OnInfoSynchronisation onInfoSynchronisation, boolean addLocal) {
            this.onInfoSynchronisation = onInfoSynchronisation;
            this.addLocal = addLocal;
            this.ts = ts;
        }

        public void executeOnExecutor(Executor threadPoolExecutor) {
            start();
        }

        @Override
        public void run() {
            try {
                Boolean res = doInBackground();
                onPostExecute(res);
            } catch (Exception e) {
                GestionLog.logWarning("error GestionAppsSynchro.Synchronisation.run : " + e.getMessage());
            }
        }

        protected Boolean doInBackground(String... args) {
            InputStream is = null;
            boolean res = false;
            try {
                List<StructApplication> appLocal = null;
                // Local apps are gathered only when addLocal is set or no sync date is stored (0).
                // The list is the data-app list plus installed tablet apps that indexOf, and
                // therefore equals, does not find.
                if (addLocal || account.getInfosSynchro().getDateApplications() == 0L) {
                    appLocal = new ArrayList<>(account.getGestionDatasApps().getListApps());
                    for (StructApplication bApp1 : account.getListAppTablette()) {
                        if (appLocal.indexOf(bApp1) == -1 && bApp1.isInstalled())
                            appLocal.add(bApp1);
                    }
                }
                // tsGetFromTS sends the stored date as the timestamp, and tsSendAll passes -1 to
                // send none. A null ts throws here and is caught, so the result is false.
                switch (ts) {
                    case tsGetFromTS:
                        is = addApplications(appLocal, account.getInfosSynchro().getDateApplications(), this);
                        res = parserXMLApplication.readerXML(is, filePathIcon);
                        break;
                    case tsSendAll:
                        onProgressUpdate(TStep.tsSending);
                        is = addApplications(appLocal, -1, this);
                        res = parserXMLApplication.readerXML(is, filePathIcon);
                        onProgressUpdate(TStep.tsSent);
                        break;
                }
            } catch (Exception e) {
                GestionLog.logError("error GestionAppsSynchro.Synchronisation.doInBackground = " + e.getMessage());
            }
            return res;
        }

        /**
         * Posts to the main thread and reads only the first step passed.
         */
        protected void onProgressUpdate(TStep... args) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (onInfoSynchronisation != null) {
                            switch (args[0]) {
                                case tsSent:
                                    onInfoSynchronisation.onAppSent();
                                    break;
                                case tsSending:
                                    onInfoSynchronisation.onAppSending();
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        GestionLog.logError("error GestionAppsSynchro.Synchronisation.onProgressUpdate = " + e.getMessage());
                    }
                }
            });
        }

        /**
         * On the main thread this clears the reference first, so the restart inside does not
         * interrupt this finished thread. onTerminate is called after every round, including one
         * that has just started another.
         */
        protected void onPostExecute(final Boolean result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronisation = null;
                        if (result) {
                            //Renommage et écriture du fichier sync
                            File f2 = new File(filePathSync);
                            if (f2.exists())
                                f2.delete();
                            File f = new File(filePathIcon);
                            if (f.exists()) {
                                f.renameTo(f2);
                                synchroniser(ts, onInfoSynchronisation, addLocal);
                            }
                        }
                        if (onInfoSynchronisation != null)
                            onInfoSynchronisation.onTerminate(result, parserXMLApplication.isEdited());
                    } catch (Exception e) {
                        GestionLog.logError("error GestionAppsSynchro.Synchronisation.onPostExecute = " + e.getMessage());
                    }
                }
            });
        }
    }

    private enum TStep {
        tsSent,
        tsSending
    }

    public enum TSynchro {
        tsSendAll,
        tsGetFromTS
    }

    public enum TError {
        teSend,
        teRetrive
    }

    /**
     * Callbacks run on the main thread; edited is read from the parser after the round.
     */
    public interface OnInfoSynchronisation {
        void onTerminate(boolean success, boolean edited);

        void onAppSending();

        void onAppSent();

        void onError(TError tError);
    }
}
