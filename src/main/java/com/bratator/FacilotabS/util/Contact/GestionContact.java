/*
 * Keeps a per-account contacts XML file on disk and uploads it to a web service. addContact and
 * removeContact write single contacts into the local file, with a shared-preference flag raised
 * while each write runs. sendDataContacts and synchroniser each start a background thread. That
 * thread renames the local file to the sync file when no sync file is pending, posts the sync file
 * with the form fields held in paramsStr, and parses the reply with ParserXMLContact. The sync
 * file is deleted only after a reply parses successfully, so an unconfirmed batch is sent again
 * next time. paramsStr is shared across threads and locked on itself; every post works on a copy
 * of it.
 */
package com.bratator.FacilotabS.util.Contact;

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

public class GestionContact
{
    private static String SLASH="/";
    private static final String XML = "XMLcontacts";
    private static final String SERIE = "serie";
    private static final String EMAIL = "email";
    private static final String SYNC = "synchroXML";
    private static final String TS_SYNCHRO = "TS_Synchro";
    private static final String VERSION = "version";

    /**
     * The %s is filled with the device serial on every post, the same value also sent as the
     * "serie" field.
     */
    private static final String URL_POST = "https://contacts.example/ws/sync/synchroContacts.php?serie=%s";
    public static String NAME_XML_FILE_PER = "contacts.xml";
    public static String NAME_XML_FILE_PER_SYNC = "sync_contacts.xml";
    /**
     * Preference flag that is true while a local write of the contacts file is running;
     * addContacts polls it before taking the file for upload.
     */
    private static final String KEY_WRITE_CTC = "KEY_WRITE_CTC";

    /**
     * Bound to the main looper; Synchronisation posts its listener callbacks through it so they
     * run on the main thread.
     */
    private Handler handler;

    /**
     * Holds the running upload thread so that a new request can interrupt it first; the thread
     * clears it in onPostExecute.
     */
    private SendDataContacts sendDataContacts = null;
    private Synchronisation synchronisation = null;
    private StructAccount account;
    private String filePathPer;
    private String filePathPerSync;
    private Context context;
    /**
     * The single file part of every post, always the sync file, whichever path triggered the
     * upload.
     */
    private HashMap<String, File> paramsXml;
    /**
     * Form fields shared by every post. SYNC and TS_SYNCHRO are added by addContacts for a
     * synchronisation and dropped again by any local edit.
     */
    private HashMap<String, String> paramsStr;
    private ParserXMLContact parserXMLContact;

    public GestionContact(StructAccount _account, Context _context)
    {
        account = _account;
        context = _context;
        handler = new Handler(Looper.getMainLooper());
        parserXMLContact = new ParserXMLContact(context, account);

        // Both files live in a folder named after the account's normalised mail, so each account
        // has its own local and sync file.
        filePathPer = ManageDisk.getPathFile(context, NAME_XML_FILE_PER, account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        filePathPerSync = ManageDisk.getPathFile(context, NAME_XML_FILE_PER_SYNC, account.getMailNorm() + SLASH, ManageDisk.TFolder.tfDefault);
        paramsXml = new HashMap<String, File>();
        paramsStr = new HashMap<String, String>();

        paramsXml.put(GestionContact.XML, new File(filePathPerSync));
        paramsStr.put(GestionContact.SERIE, SystemInfos.getSerial(_context));
        paramsStr.put(GestionContact.EMAIL, account.getEmail());
        paramsStr.put(GestionContact.VERSION, ManagerPackageInfo.getVersionNamePackage("com.bratator.FacilotabS.market", _context));

    }

    /**
     * Writes one contact into the local file through writerXML with the remove flag false. It
     * returns the writer's result, or false if the write throws. Clearing SYNC and TS_SYNCHRO
     * first means a later sendDataContacts posts without synchronisation fields.
     */
    public boolean addContact(StructContact _contact)
    {
        synchronized (paramsStr)
        {
            if (paramsStr.containsKey(SYNC))
                paramsStr.remove(SYNC);
            if (paramsStr.containsKey(TS_SYNCHRO))
                paramsStr.remove(TS_SYNCHRO);
        }
        boolean b = false;
        try
        {
            List<StructContact> structContactList = new ArrayList<StructContact>();
            structContactList.add(_contact);
            // The flag brackets the write so addContacts can wait for it to finish. If writerXML
            // throws, the flag stays true until addContacts clears it after its wait.
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_CTC, true, context);
            b = parserXMLContact.writerXML(structContactList, filePathPer, false);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_CTC, false, context);
        }
        catch (Exception e)
        {
            GestionLog.logError("error GestionContact.addContact = "+ e.getMessage());
        }
        return b;
    }
    /**
     * Builds a synchronisation post and returns the raw reply stream, or null when the local file
     * cannot be renamed or an exception is logged. The timestamp is in milliseconds and sent in
     * whole seconds, with -1 meaning no timestamp; for example 90500 becomes "90".
     */
    private InputStream addContacts(List<StructContact> _listContactToAdd, long _timeStamSynchro, Thread _thThread)
    {
        HashMap<String, String> params;
        synchronized (paramsStr)
        {
            if (!paramsStr.containsKey(SYNC))
                paramsStr.put(SYNC, "1");
            if (paramsStr.containsKey(TS_SYNCHRO))
                paramsStr.remove(TS_SYNCHRO);
            if (_timeStamSynchro != -1)
                paramsStr.put(TS_SYNCHRO, String.valueOf(_timeStamSynchro/1000));
            // A copy taken under the lock gives the post a stable set of fields while other
            // threads keep editing paramsStr.
            params = new HashMap<String, String>(paramsStr);
        }
        InputStream inputStream = null;
        try
        {
            long dToday = GestionDate.getTimeToday();
            File fContacts = new File(filePathPer);
            // Wait up to 20 s for a pending local write of the contacts file
            while (fContacts.exists() && SharedInfosPrefs.getDataBoolean(KEY_WRITE_CTC, context, false) && (GestionDate.getTimeToday()- dToday) < 20*1000)
                Thread.sleep(500);

            // Cleared even when the 20 s wait timed out, so a flag left set by a failed write does
            // not delay later synchronisations.
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_CTC, false, context);
            File fContactsSynch = new File(filePathPerSync);
            // The rename happens only when no sync file is pending. If an earlier upload was not
            // confirmed, that file is sent again and the local file waits for the next round.
            if (fContacts.exists() && !fContactsSynch.exists() && !fContacts.renameTo(fContactsSynch))
                return null;

            // The caller's contacts are written into the sync file itself, so they go out in this
            // same post.
            if (_listContactToAdd != null && _listContactToAdd.size() > 0)
                parserXMLContact.writerXML(_listContactToAdd, filePathPerSync, false);

            inputStream = GestionWS.performPostCallClient(String.format(URL_POST, SystemInfos.getSerial(context)), params, paramsXml);

        }
        catch (Exception e)
        {
            GestionLog.logError("error GestionContact.addContacts = "+ e.getMessage());
            e.printStackTrace();
        }
        return inputStream;

    }
    public boolean removeContact(StructContact _contact)
    {
        synchronized (paramsStr)
        {
            if (paramsStr.containsKey(SYNC))
                paramsStr.remove(SYNC);
            if (paramsStr.containsKey(TS_SYNCHRO))
                paramsStr.remove(TS_SYNCHRO);
        }
        boolean b = false;
        try
        {
            List<StructContact> structContactList = new ArrayList<StructContact>();
            structContactList.add(_contact);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_CTC, true, context);
            b = parserXMLContact.writerXML(structContactList, filePathPer, true);
            SharedInfosPrefs.setDataBoolean(KEY_WRITE_CTC, false, context);
        }
        catch (Exception e)
        {
            GestionLog.logError("error GestionContact.removeContact = "+ e.getMessage());
        }
        return b;
    }
    public boolean updateContact(StructContact _contact)
    {
        return addContact(_contact);
    }
    /**
     * Interrupting the previous thread only sets its interrupt flag; it does not wait for that
     * thread, so two uploads can overlap.
     */
    public void sendDataContacts()
    {
        try
        {
            if (sendDataContacts != null)
                sendDataContacts.interrupt();

            sendDataContacts = new SendDataContacts();
            sendDataContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e)
        {
            GestionLog.logError("error GestionContact.sendDataContacts = "+ e.getMessage());
        }
    }
    /**
     * Same pattern as sendDataContacts for a full synchronisation. _addLocal forces the account's
     * contact list into the upload.
     */
    public void synchroniser(TSynchro _tSynchro, OnInfoSynchronisation _onInfoSynchronisation, boolean _addLocal)
    {
        try
        {
            if (synchronisation != null)
                synchronisation.interrupt();

            synchronisation = new Synchronisation(_tSynchro, _onInfoSynchronisation, _addLocal);
            synchronisation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e)
        {
            GestionLog.logError("error GestionContact.synchroniser = "+ e.getMessage());
        }
    }
    /**
     * Progress steps that Synchronisation forwards to the listener's onContactSending and
     * onContactSent.
     */
    private enum TStep {tsSent, tsSending}

    /**
     * tsSendAll posts with no timestamp; tsGetFromTS posts the account's last contacts
     * synchronisation date.
     */
    public enum TSynchro {tsSendAll, tsGetFromTS}


    public enum TError {teSend, teRetrive}
    public interface  OnInfoSynchronisation
    {
        void onError(TError _tError);
        void onTerminate(boolean _state, boolean _contactsEdited);
        void onContactSending();
        void onContactSent();
    }

    /**
     * A plain Thread with AsyncTask-like method names; run calls doInBackground and then
     * onPostExecute, both on this worker thread.
     */
    private class SendDataContacts extends Thread
    {
        // The executor is ignored: the task always runs on its own thread
        public void executeOnExecutor(Executor threadPoolExecutor)
        {
            start();
        }
        public void run()
        {
            try {
                Boolean b = doInBackground();
                b.booleanValue();
                onPostExecute(b);
            }
            catch (Exception e) {
                GestionLog.logWarning("error GestionContact.SendDataContacts.run : "+ e.getMessage());
            }
        }
        /**
         * Posts whatever sync file exists, using a copy of the current fields. Unlike addContacts,
         * it does not wait on the write flag. The result is readerXML's verdict on the reply, or
         * false if parsing throws.
         */
        protected Boolean doInBackground(String... arg0)
        {
            boolean b = false;
            File fContacts = new File(filePathPer);
            File fContactsSynch = new File(filePathPerSync);
            if (fContacts.exists() && !fContactsSynch.exists() && !fContacts.renameTo(fContactsSynch))
                return false;
            HashMap<String, String> params;
            synchronized (paramsStr)
            {
                params = new HashMap<String, String>(paramsStr);
            }
            InputStream iStream = GestionWS.performPostCallClient(String.format(URL_POST, SystemInfos.getSerial(context)), params, paramsXml);

            try
            {
                b = parserXMLContact.readerXML(iStream);
            }
            catch (Exception e)
            {
                GestionLog.logError("error GestionContact.SendDataContacts.doInBackground = "+ e.getMessage());
            }
            return b;

        }
        /**
         * Runs on the worker thread, not the main thread. It clears the reference and deletes the
         * sync file only when the reply was read successfully.
         */
        protected void onPostExecute(Boolean result)
        {
            sendDataContacts = null;
            if (result)
            {
                File f = new File(filePathPerSync);
                if (f.exists())
                    f.delete();
            }
        }
    }

    /**
     * Thread that runs one synchronisation of the type given to it and reports to the listener on
     * the main thread through handler.
     */
    private class Synchronisation extends Thread
    {
        private TSynchro ts;
        private boolean addLocal;
        private OnInfoSynchronisation onInfoSynchronisation;

        public Synchronisation(TSynchro _ts, OnInfoSynchronisation _onInfoSynchronisation, boolean _addLocal)
        {
            onInfoSynchronisation = _onInfoSynchronisation;
            addLocal = _addLocal;
            ts = _ts;
        }
        // The executor is ignored: the task always runs on its own thread
        public void executeOnExecutor(Executor threadPoolExecutor)
        {
            start();
        }
        public void run()
        {
            try {
                Boolean b = doInBackground();
                b.booleanValue();
                onPostExecute(b);
            }
            catch (Exception e) {
                GestionLog.logWarning("error GestionContact.Synchronisation.run : "+ e.getMessage());
            }
        }
        protected Boolean doInBackground(String... _boolean)
        {
            boolean b = false;
            try
            {
                List<StructContact> contactsList = null;
                // The account's contact list goes out when the caller asks for it or when the
                // contacts date is 0. Otherwise the list stays null and addContacts writes nothing
                // extra into the sync file.
                if (addLocal || account.getInfosSynchro().getDateContacts()== 0)
                    contactsList = account.getListContacts();

                switch (ts)
                {
                    case tsSendAll:
                        // tsSending is posted only after the request has returned, just before the
                        // reply is parsed.
                        InputStream iStream = addContacts(contactsList, -1, this);
                        onProgressUpdate(TStep.tsSending);
                        b = parserXMLContact.readerXML(iStream);
                        onProgressUpdate(TStep.tsSent);
                    break;
                    case tsGetFromTS:
                         // The stored date is passed unchanged; addContacts divides it by 1000, so
                         // it is expected in milliseconds.
                         iStream = addContacts(contactsList, account.getInfosSynchro().getDateContacts(), this);
                        b = parserXMLContact.readerXML(iStream);
                    break;
                }
            }
            catch (Exception e)
            {
                GestionLog.logError("error GestionContact.Synchronisation.doInBackground = "+ e.getMessage());
            }
            return b;

        }
        /**
         * Dispatches on the first step only. onInfoSynchronisation is not null-checked here, and
         * any exception from the callback is logged.
         */
        protected void onProgressUpdate(final TStep... params)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        switch (params[0])
                        {
                            case tsSending:
                                onInfoSynchronisation.onContactSending();
                                break;
                            case tsSent:
                                onInfoSynchronisation.onContactSent();
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        GestionLog.logError("error GestionContact.Synchronisation.onProgressUpdate = "+ e.getMessage());
                    }
                }
            });
        }
        /**
         * On the main thread it clears the reference, deletes the sync file when the result is
         * true, and passes the parser's isEdit flag as contactsEdited.
         */
        protected void onPostExecute(final Boolean result)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        synchronisation = null;
                        if (result)
                        {
                            File f = new File(filePathPerSync);
                            if (f.exists())
                                f.delete();
                        }
                        if (onInfoSynchronisation != null)
                            onInfoSynchronisation.onTerminate(result, parserXMLContact.isEdit());
                    }
                    catch (Exception e)
                    {
                        GestionLog.logError("error GestionContact.Synchronisation.onPostExecute = "+ e.getMessage());
                    }

                }
            });
        }
    }
}
