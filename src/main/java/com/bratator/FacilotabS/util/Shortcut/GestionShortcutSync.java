/*
 * Keeps a per-account local file of shortcut edits and posts it to a web service, then merges the
 * server's XML reply back into the local shortcut store. Local edits go through addShortcut and
 * removeShortcut, which append entries to the pending file while a shared preference flag marks
 * the write as in progress. Before posting, a sender waits up to 20 s for that flag to clear and
 * then renames the pending file to the sync file. Two Thread subclasses do the network work:
 * SendDataShortcuts posts the sync file as is, while Synchronisation can add the whole local list
 * and a timestamp. After a successful round, each deletes the sync file, promotes the parser's
 * remove file to be the next sync file, and starts again; results reach the caller on the main
 * thread through OnInfoSynchronisation.
 */
package com.bratator.FacilotabS.util.Shortcut;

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

public class GestionShortcutSync {

    /**
     * Names of the form fields posted with each request; SYNC and TS_SYNCHRO are only added, on a
     * copy of the map, for synchronisation calls.
     */
    private static final String VERSION = "version";
    private static final String EMAIL = "email";
    private static final String SERIE = "serie";
    private static final String SYNC = "synchroXML";
    private static final String TS_SYNCHRO = "TS_Synchro";
    private static final String XML = "XMLRaccourcis";

    /**
     * Preference key that is true while a local write to the pending file is in progress; both
     * senders poll it before moving that file.
     */
    private static final String KEY_WRITE_SHORTCUT = "KEY_WRITE_SHORTCUT";

    /**
     * The %s receives the device serial, which is also sent in the serie form field.
     */
    private static final String URL_POST = "https://sync.example/ws/app/synchroRaccourcis.php?serie=%s";
    /**
     * PER holds local edits not yet sent, SYNC is the file that gets posted, and REMOVE receives
     * the deletions the parser applied from a server reply.
     */
    public static String NAME_XML_FILE_PER = "shortcuts.xml",
            NAME_XML_FILE_SYNC = "shortcuts_sync.xml";
    private static String NAME_XML_FILE_REMOVE = "shortcuts_remove.xml";
    private static String SLASH = "/";

    private Context context;
    private StructAccount account;
    private String filePathPer, filePathSync, filePathRemove;
    /**
     * Maps the upload field to the sync file path, so whatever sits at filePathSync when the post
     * is made is what gets uploaded.
     */
    private HashMap<String, File> paramsXml;
    private HashMap<String, String> paramsStr;
    private ParserXMLShortcut parserXMLShortcuts;
    private Handler handler;

    public enum TError {
        teSend, teRetrive
    }

    private enum TStep {
        tsSent, tsSending
    }

    /**
     * Only the latest runner of each kind is tracked; starting a new one interrupts the stored
     * one, and each runner clears its own field on the main thread when it finishes.
     */
    private SendDataShortcuts sendDataShortcuts = null;
    private Synchronisation synchronisation = null;

    public interface OnInfoSynchronisation {
        void onError(TError tError);
        void onShortcutSending();
        void onShortcutSent();
        /**
         * onTerminate is only called by Synchronisation, with isEdit telling whether the reply
         * changed local data; SendDataShortcuts reports success through onShortcutSent.
         */
        void onTerminate(boolean result, boolean isEdit);
    }

    public enum TSynchro {
        /**
         * tsSendAll posts without a timestamp; tsGetFromTS sends the account's last shortcut sync
         * date converted to seconds.
         */
        tsSendAll, tsGetFromTS
    }

    public GestionShortcutSync(StructAccount account, Context context) {
        this.account = account;
        this.context = context;
        // Bound to the main looper, so the background threads can deliver every callback on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        parserXMLShortcuts = new ParserXMLShortcut(this.context, this.account);

        // All three paths share the account's normalised-mail subfolder, so each account keeps its
        // own set of files.
        filePathPer = ManageDisk.getPathFile(account.getCtx(), NAME_XML_FILE_PER, account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        filePathSync = ManageDisk.getPathFile(account.getCtx(), NAME_XML_FILE_SYNC, account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        filePathRemove = ManageDisk.getPathFile(account.getCtx(), NAME_XML_FILE_REMOVE, account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);

        paramsXml = new HashMap<>();
        paramsStr = new HashMap<>();
        // Only the sync path is registered for upload; the pending file is renamed to it before a
        // post.
        paramsXml.put(XML, new File(filePathSync));
        paramsStr.put(SERIE, SystemInfos.getSerial(this.context));
        paramsStr.put(EMAIL, this.account.getEmail());
        paramsStr.put(VERSION, ManagerPackageInfo.getVersionNamePackage("com.bratator.FacilotabS.market", this.context));
    }

    /**
     * Appends the shortcut to the pending file as a non-removed entry and returns writerXML's
     * result, or false if an exception is thrown. Nothing is sent here; that happens in
     * sendDataShortcuts or synchroniser.
     */
    public boolean addShortcut(StructShortcut shortcut, OnInfoSynchronisation onInfoSynchronisation) {
        boolean result = false;

        // Clears the sync-only fields if any are present, since paramsStr is shared.
        if (paramsStr.containsKey(SYNC)) paramsStr.remove(SYNC);
        if (paramsStr.containsKey(TS_SYNCHRO)) paramsStr.remove(TS_SYNCHRO);

        try {
            List<StructShortcut> listShortcuts = new ArrayList<>();
            listShortcuts.add(shortcut);
            // The flag brackets the write, so a sender running at the same time waits, for up to
            // 20 s, instead of renaming the file in the middle of the write.
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_SHORTCUT, true, context);
            result = parserXMLShortcuts.writerXML(listShortcuts, filePathPer, false);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_SHORTCUT, false, context);

        } catch (Exception e) {
            GestionLog.logError("error GestionShortcutSync.addShortcut = " + e.getMessage());
        }

        return result;
    }

    /**
     * Builds the request parameters on a copy of paramsStr so the shared map is left untouched. It
     * adds synchroXML=1 and, unless tsSynchro is -1, the timestamp converted from milliseconds to
     * seconds; for example, 90500 becomes 90. Returns the server response stream, or null if the
     * rename is refused or an exception occurs.
     */
    private InputStream addShortcuts(List<StructShortcut> listShortcuts, long tsSynchro, Thread thread) {
        InputStream result = null;

        HashMap<String, String> params = new HashMap<>(paramsStr);
        if (!params.containsKey(SYNC)) params.put(SYNC, "1");
        if (params.containsKey(TS_SYNCHRO)) params.remove(TS_SYNCHRO);
        if (tsSynchro != -1) params.put(TS_SYNCHRO, String.valueOf(tsSynchro / 1000));

        try {
            // on attend que l'écriture en cours des raccourcis soit terminée (20 s max)
            long curTime = GestionDate.getTimeToday();
            File currentFile = new File(filePathPer);
            // Polls every 500 ms while the pending file exists and the write flag is set, and
            // gives up 20000 ms after curTime; the flag is then forced to false whatever its
            // state.
            while (currentFile.exists() && SharedInfosPrefs.getDataBoolean(KEY_WRITE_SHORTCUT, context, false) && (GestionDate.getTimeToday() - curTime) < 20 * 1000)
                Thread.sleep(500);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_SHORTCUT, false, context);
            File syncFile = new File(filePathSync);

            // le fichier courant devient le fichier à synchroniser s'il n'y en a pas déjà un
            if (!currentFile.exists() || syncFile.exists() || currentFile.renameTo(syncFile)) {

                // For a full sync, the whole local list is appended to the sync file, so the
                // server receives every shortcut in addition to the pending edits.
                if (listShortcuts != null && listShortcuts.size() > 0) {
                    parserXMLShortcuts.writerXML(listShortcuts, filePathSync, false);
                }

                InputStream instream = GestionWS.performPostCallClient(String.format(URL_POST, SystemInfos.getSerial(context)), params, paramsXml);
                result = instream;
            }

        } catch (Exception e) {
            GestionLog.logError("error GestionShortcutSync.addShortcuts = " + e.getMessage());
        }

        return result;
    }

    /**
     * Like addShortcut, but the entry is written with isRemove="true", which marks it as a
     * deletion in the file sent to the server.
     */
    public boolean removeShortcut(StructShortcut shortcut, OnInfoSynchronisation onInfoSynchronisation) {
        boolean result = false;

        if (paramsStr.containsKey(SYNC)) paramsStr.remove(SYNC);
        if (paramsStr.containsKey(TS_SYNCHRO)) paramsStr.remove(TS_SYNCHRO);

        try {
            List<StructShortcut> listShortcuts = new ArrayList<>();
            listShortcuts.add(shortcut);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_SHORTCUT, true, context);
            result = parserXMLShortcuts.writerXML(listShortcuts, filePathPer, true);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_SHORTCUT, false, context);

        } catch (Exception e) {
            GestionLog.logError("error GestionShortcutSync.removeContact = " + e.getMessage());
        }

        return result;
    }

    /**
     * An update is recorded exactly like an addition, as a non-removed entry carrying the
     * shortcut's id.
     */
    public boolean updateShortcut(StructShortcut shortcut, OnInfoSynchronisation onInfoSynchronisation) {
        return addShortcut(shortcut, onInfoSynchronisation);
    }

    /**
     * Posts the pending edits on a new thread, using paramsStr without the synchroXML flag or a
     * timestamp; a sender already stored is interrupted first.
     */
    public void sendDataShortcuts(OnInfoSynchronisation onInfoSynchronisation) {
        try {
            // on stoppe le thread d'envoi si on le trouve en cours
            if (sendDataShortcuts != null) sendDataShortcuts.interrupt();

            // on relance un nouveau thread d'envoi
            sendDataShortcuts = new SendDataShortcuts(onInfoSynchronisation);
            sendDataShortcuts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            GestionLog.logError("error GestionShortcutSync.sendDataShortcuts = " + e.getMessage());
        }
    }

    /**
     * When complete is true, the full local list is sent even if a previous sync date exists; when
     * the account has never synced (date 0), the list is sent regardless.
     */
    public void synchroniser(TSynchro tsSynchro, OnInfoSynchronisation onInfoSynchronisation, boolean complete) {
        try {
            // on stoppe le thread de synchro si on le trouve en cours
            if (synchronisation != null) synchronisation.interrupt();

            // on relance un nouveau thread de synchro
            synchronisation = new Synchronisation(tsSynchro, onInfoSynchronisation, complete);
            synchronisation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            GestionLog.logError("error GestionShortcutSync.synchroniser = " + e.getMessage());
        }
    }

    /**
     * Runs doInBackground and then onPostExecute on its own thread, in the style of an AsyncTask;
     * executeOnExecutor only calls start(), so the executor argument has no effect.
     */
    private class Synchronisation extends Thread {
        private OnInfoSynchronisation onInfoSynchronisation;
        private TSynchro ts;
        private boolean addLocal;

        public Synchronisation(TSynchro tsSynchro, OnInfoSynchronisation onInfoSynchronisation, boolean complete) {
            this.onInfoSynchronisation = onInfoSynchronisation;
            addLocal = complete;
            ts = tsSynchro;
        }

        public void executeOnExecutor(Executor executor) {
            start();
        }

        @Override public void run() {
            try {
                Boolean result = doInBackground();
                onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error GestionShortcutSync.Synchronisation.run : " + e.getMessage());
            }
        }

        protected Boolean doInBackground(String... strings) {
            boolean result = false;

            try {
                List<StructShortcut> listShortcuts = null;
                // Local shortcuts are loaded only for a complete sync or when no shortcut sync
                // date is recorded; otherwise listShortcuts stays null and addShortcuts posts only
                // the existing sync file.
                if (addLocal || account.getInfosSynchro().getDateShortcut() == 0) {
                    // on lit la liste des raccourcis
                    GestionDatasShortcut gestionDatasShortcuts = new GestionDatasShortcut(null, context, account);
                    gestionDatasShortcuts.loadListShortcuts(true, null, !account.getParams().getParamsPerso().isShowEphemeris());
                    listShortcuts = gestionDatasShortcuts.getListShortcut();
                }

                InputStream instream = null;
                switch (ts) {
                    case tsSendAll:
                        instream = addShortcuts(listShortcuts, -1, this);
                        // Only tsSendAll reports progress: tsSending once the request has
                        // returned, and tsSent after the reply has been parsed.
                        onProgressUpdate(TStep.tsSending);
                        result = parserXMLShortcuts.readerXML(instream, filePathRemove);
                        onProgressUpdate(TStep.tsSent);
                        break;

                    case tsGetFromTS:
                        instream = addShortcuts(listShortcuts, account.getInfosSynchro().getDateShortcut(), this);
                        result = parserXMLShortcuts.readerXML(instream, filePathRemove);
                        break;
                }

            } catch (Exception e) {
                GestionLog.logError("error GestionShortcutSync.Synchronisation.doInBackground = " + e.getMessage());
            }

            return result;
        }

        /**
         * Only values[0] is read, and each caller passes exactly one step.
         */
        protected void onProgressUpdate(final TStep... values) {
            // on signale à l'UI l'avancement de la synchro
            handler.post(new Runnable() {
                @Override public void run() {
                    try {
                        if (onInfoSynchronisation != null) {
                            switch (values[0]) {
                                case tsSent:
                                    onInfoSynchronisation.onShortcutSent();
                                    break;
                                case tsSending:
                                    onInfoSynchronisation.onShortcutSending();
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        GestionLog.logError("error GestionShortcutSync.Synchronisation.onProgressUpdate = " +
                                e.getMessage());
                    }
                }
            });
        }

        /**
         * Runs on the main thread. On success, the posted sync file is deleted. If the parser left
         * a remove file, that file becomes the new sync file and the same kind of synchronisation
         * starts again, so the applied deletions go out in another round. onTerminate is still
         * called for this round.
         */
        protected void onPostExecute(final Boolean result) {
            // on signale à l'UI que la synchro est terminée
            handler.post(new Runnable() {
                @Override public void run() {
                    try {
                        // Cleared before any restart, so synchroniser finds no stored thread to
                        // interrupt.
                        synchronisation = null;

                        if (result) {
                            // on renomme les fichiers (supprime le fichier sync et renomme le fichier remove)
                            File currentFile = new File(filePathSync);
                            if (currentFile.exists()) currentFile.delete();

                            currentFile = new File(filePathRemove);
                            if (currentFile.exists()) {
                                currentFile.renameTo(new File(filePathSync));
                                // puis on relance la synchro
                                synchroniser(ts, onInfoSynchronisation, addLocal);
                            }
                        }

                        if (onInfoSynchronisation != null) onInfoSynchronisation.onTerminate(result, parserXMLShortcuts.isEdit());
                    } catch (Exception e) {
                        GestionLog.logError("error GestionShortcutSync.Synchronisation.onPostExecute = " +
                                e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Same structure as Synchronisation, but it posts paramsStr unchanged and never adds the local
     * list.
     */
    private class SendDataShortcuts extends Thread {
        private OnInfoSynchronisation onInfoSynchronisation;

        public SendDataShortcuts(OnInfoSynchronisation onInfoSynchronisation) {
            this.onInfoSynchronisation = onInfoSynchronisation;
        }

        public void executeOnExecutor(Executor executor) {
            start();
        }

        @Override public void run() {
            try {
                Boolean result = doInBackground();
                onPostExecute(result);
            } catch (Exception e) {
                GestionLog.logWarning("error GestionShortcutSync.SendDataShortcuts.run : " + e.getMessage());
            }
        }

        protected Boolean doInBackground(String... strings) {
            boolean result = false;

            try {
                // An interrupted thread does no work and returns false, so onPostExecute does
                // nothing.
                if (!isInterrupted()) {
                    // on attend que l'écriture en cours des raccourcis soit terminée (20 s max)
                    long curTime = GestionDate.getTimeToday();
                    File currentFile = new File(filePathPer);
                    while (currentFile.exists() && SharedInfosPrefs.getDataBoolean(KEY_WRITE_SHORTCUT, context, false) && (GestionDate.getTimeToday() - curTime) < 20 * 1000)
                        sleep(500);
                    SharedInfosPrefs.setDataBoolean(KEY_WRITE_SHORTCUT, false, context);
                    File syncFile = new File(filePathSync);

                    // le fichier courant devient le fichier à synchroniser s'il n'y en a pas déjà un
                    if (!currentFile.exists() || syncFile.exists() || currentFile.renameTo(syncFile)) {
                        // puis on envoie le fichier XML au serveur
                        InputStream instream = GestionWS.performPostCallClient(String.format(URL_POST, SystemInfos.getSerial(context)), paramsStr, paramsXml);
                        try {
                            // The reply is parsed only if the thread was not interrupted during
                            // the post; a parse exception is logged and leaves result false.
                            if (!isInterrupted()) result = parserXMLShortcuts.readerXML(instream, filePathRemove);
                        } catch (Exception e) {
                            GestionLog.logError("error GestionShortcutSync.SendDataShortcuts.doInBackground parserXMLShortcuts = " +
                                    e.getMessage());
                        }
                    } else return false;
                }
            } catch (Exception e) {
                GestionLog.logError("error GestionShortcutSync.SendDataShortcuts.doInBackground = " + e.getMessage());
            }

            return result;
        }

        /**
         * On success, the sync file is deleted, and a remaining remove file becomes the next sync
         * file and triggers another send. onShortcutSent is called only once no remove file is
         * left, so the caller hears at the end of the chain. On failure, no callback is made.
         */
        protected void onPostExecute(final Boolean result) {
            // on signale à l'UI que l'envoi est terminé
            handler.post(new Runnable() {
                @Override public void run() {
                    sendDataShortcuts = null;
                    if (result) {
                        // on renomme les fichiers (supprime le fichier sync et renomme le fichier remove)
                        File currentFile = new File(filePathSync);
                        if (currentFile.exists()) currentFile.delete();

                        currentFile = new File(filePathRemove);
                        if (currentFile.exists()) {
                            currentFile.renameTo(new File(filePathSync));
                            // puis on rappelle la fonction
                            sendDataShortcuts(onInfoSynchronisation);
                        } else if (onInfoSynchronisation != null) onInfoSynchronisation.onShortcutSent();
                    }
                }
            });
        }
    }
}
