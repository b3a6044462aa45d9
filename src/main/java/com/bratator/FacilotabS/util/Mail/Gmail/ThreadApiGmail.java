/*
 * Runs a background loop that keeps one mail account in step with local storage. When the API is
 * connected, each pass does these steps in order: reload attachments flagged in the database, send
 * queued outgoing messages, import SMS/MMS text files, push pending delete and read markers, then
 * download newer messages and, on request, older ones. It does this first for the inbox and then
 * for the sent folder. Downloaded messages become files under per-mailbox folders plus rows
 * written through FacilotabBdd, with attachments saved, unzipped or resized first. Per-pass
 * counters of new messages, images and senders go to the OnNewMessages listener, and marker files
 * show other code when receiving or sending is under way.
 */
package com.bratator.FacilotabS.util.Mail.Gmail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceSynchro;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionDatasSmsMms;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.FacilotabS.util.Mail.ThreadImap;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;


import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Loops until interrupted, waiting about two minutes between passes; other threads call
 * activeCheck or activeLoadPrevious to cut the wait short and start the next pass.
 */
public class ThreadApiGmail extends Thread {

    /**
     * Marker file that holds "1" while messages are being fetched; it is deleted at the end of
     * each fetch loop, at the end of each pass and when run exits.
     */
    public final static String  FILE_NAME_RECEIVING         = "receiving.txt";

    /**
     * Shared-preference key pattern built from the normalized account mail and the mailbox name
     * with "/" replaced by "_"; for example, mailbox "INBOX/Sub" gives "<mail>_INBOX_Sub_UID".
     */
    public final static String  FLAG_INFO_UID_LAST          = "%s_%s_UID";

    /**
     * Substrings tested with contains against the server's folder names when the account has no
     * sent folder yet; a folder such as "Archive/Sent" matches because it contains "Sent".
     */
    private final String[] LIST_MAIL_BOX_SEND_DEFAULT       = { "Messages envoy\u00e9s",
            "\u00e9l\u00e9ments envoy\u00e9s", "OUTBOX", "Envoy\u00e9s", "Sent", "SENT" };

    /**
     * Total wait between passes in milliseconds, slept in TIME_WAIT_PART slices so interruption
     * and activeCheck are noticed within about one second.
     */
    private final int TIME_WAIT                             = 120000;
    private final int TIME_WAIT_PART                        = 1000;
    /**
     * Minimum width and height, in pixels, for an image attachment to be stored; smaller images
     * match none of the save branches and are skipped without failing the message.
     */
    private final int SIZE_IMG_LIMIT                        = 300;
    /**
     * Cap on how many older messages one getPreviousMails call stores.
     */
    private final int MAX_MSG_PREVIOUS                      = 10;

    /**
     * Listener called on this worker thread after each pass; null means no callbacks are made.
     */
    private ThreadImap.OnNewMessages onNewMessages          = null;
    /**
     * Count of new unseen messages in the current pass (mail and SMS/MMS), reset at the start of
     * each connected pass.
     */
    private int nbNewMessage                                = 0;
    /**
     * Images of unseen messages in this pass; a message's images are added here only after the
     * message is stored and found unseen.
     */
    private int nbNewImages                                 = 0;
    /**
     * Per-message count of newly recorded images and videos, reset before each downloaded message
     * is processed.
     */
    private int nbNewImagesMsgCurrent                       = 0;
    /**
     * Sender display names for this pass, joined by the separator_sender string with no repeats,
     * reported to the listener together with the counts.
     */
    private String fromsNew                                 = "";
    private Context ctx;
    private StructAccount account;
    private String pathBaseImg;
    /**
     * pathBaseImg and pathBaseMsg point at the current mailbox and are read by every save method,
     * so preparePathFoldersSave must run for a mailbox before its messages or attachments are
     * saved.
     */
    private String pathBaseMsg;
    /**
     * Paths of the receiving and sending marker files, resolved once in the constructor.
     */
    private String fileReceivingPath                        = null;
    private String fileSendingPath                          = null;
    /**
     * Folder scanned for queued outgoing message files.
     */
    private String pathFilesBaseMsg;
    /**
     * Folder scanned for SMS/MMS text files to import.
     */
    private String pathSmsMmsBaseFolder;
    /**
     * Database helper created in the constructor and shared by every step of the loop.
     */
    private FacilotabBdd bdd;
    /**
     * Running number of non-image documents in the current message; it is pre-incremented before
     * each saveDataFile call, so the first document gets 1, and it is stored in the item's width.
     */
    private int nbDocMessage;
    /**
     * Set by activeLoadPrevious; actionThread takes a snapshot at the start of a pass and clears
     * the flag only if the snapshot was true, so a request made during a pass that began without
     * it is kept for the next pass.
     */
    private boolean loadPrevious                            = false;
    /**
     * Cleared by activeCheck to end or skip the current wait; sleepThread sets it back to true
     * when it returns.
     */
    private boolean canSleep                                = true;
    /**
     * API wrapper created lazily and rebuilt whenever it is missing or no longer connected.
     */
    private GestionApiGmail gestionApi;


    /**
     * Resolves the marker file paths and the working folders through ManageDisk and opens the
     * database helper; no connection is made until the first pass in run.
     */
    public ThreadApiGmail(Context ctx, StructAccount account) {
        this.account = account;
        fileReceivingPath = ManageDisk.getPathFile(ctx, FILE_NAME_RECEIVING, null, ManageDisk.TFolder.tfDefault);
        this.ctx = ctx;
        pathSmsMmsBaseFolder = ManageDisk.getPathFile(ctx, null, "Messages/", ManageDisk.TFolder.tfDefault);
        pathFilesBaseMsg = ManageDisk.getPathFile(ctx, FILE_NAME_RECEIVING, "SendMail/", ManageDisk.TFolder.tfDefault);
        fileSendingPath = ManageDisk.getPathFile(ctx, "sending.txt", null, ManageDisk.TFolder.tfDefault);
        bdd = new FacilotabBdd(this.ctx);
    }

    @Override
    public void run() {
        try {
            // isInterrupted reads the flag without clearing it, so an interrupt between steps ends
            // the loop after the current pass.
            while(!isInterrupted()) {
                actionThread();
                if(!isInterrupted()) {
                    sleepThread();
                }
            }
        } catch (InterruptedException e) {
            GestionLog.logWarning("error ThreadApiGmail.run.InterruptedException : " + e.getMessage());
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.run.Exception : " + e.getMessage());
        }
        // Clears both marker files whichever way the loop ended, so neither file is left behind
        // once the thread stops.
        try {
            sendInfoReceiving(false);
            deleteFileSending();
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.run.Exception deletefile info: " + e.getMessage());
        }
    }

    /**
     * Counts elapsed time in 1000 ms steps: steps 1000 to 119000 are below 120000 and sleep, and
     * step 120000 sets canSleep false, so a full wait is 119 sleeps. When activeCheck clears
     * canSleep, the loop stops at its next check.
     */
    private void sleepThread() throws Exception {
        int currentTime = 0;
        while(canSleep && !isInterrupted()) {
            canSleep = (currentTime += TIME_WAIT_PART) < TIME_WAIT;
            if(canSleep) {
                sleep(TIME_WAIT_PART);
            }
        }
        // Without this reset, every later wait would return at once after a single activeCheck.
        canSleep = true;
    }

    /**
     * The listener's methods are called on this worker thread, not on the thread that set it.
     */
    public void setOnNewMessages(ThreadImap.OnNewMessages onNewMessages) {
        this.onNewMessages = onNewMessages;
    }

    /**
     * Sets the gallery folder for pictures and attachments and the default folder for message
     * files, both under "<normalized mail>/<mailbox>/", creating them if needed.
     */
    private void preparePathFoldersSave(String mailbox) {
        pathBaseImg = ManageDisk.getPathFile(ctx, null, account.getMailNorm() + "/" + mailbox + "/", ManageDisk.TFolder.tfGalery);
        FileHelper.createFolderIfNotExist(pathBaseImg);
        pathBaseMsg = ManageDisk.getPathFile(ctx, null, account.getMailNorm() + "/" + mailbox + "/", ManageDisk.TFolder.tfDefault);
        FileHelper.createFolderIfNotExist(pathBaseMsg);
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Receiving infos */
    /**********************************************************************************************/

    private void sendInfoReceiving(boolean active) {
        // Writes "1" into the receiving marker file when active, deletes it otherwise; fetch loops
        // set it before each message request and clear it when they finish.
        if(active) { FileHelper.setDataFile(fileReceivingPath, "1", ctx); } else { deleteFileReceiving(); }
    }

    private void deleteFileReceiving() {
        // Errors are only logged, so cleanup in run and actionThread never throws from here.
        try {
            File f = new File(fileReceivingPath);
            if(f.exists()) { f.delete(); }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.deleteFileReceiving : " + e.getMessage());
        }
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Load Messages Previous */
    /**********************************************************************************************/

    public void activeLoadPrevious() {
        // The flag is set before waking the thread, so the pass that activeCheck triggers sees the
        // request and also fetches older messages.
        loadPrevious = true;
        activeCheck();
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Active Automatic Load */
    /**********************************************************************************************/

    public void activeCheck() {
        // Only affects waiting: if called during a pass, the next sleepThread call returns at once
        // and the following pass starts immediately.
        canSleep = false;
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Action Thread */
    /**********************************************************************************************/

    private void actionThread() {
        // Step order matters: reloads and queued sends run before downloads, and
        // preparePathFoldersSave runs before each mailbox's marker updates and downloads because
        // those read pathBaseMsg and pathBaseImg. Any exception is logged and ends the pass early.
        try {
            // A fresh GestionApiGmail is built and given the account whenever there is no
            // connected instance; if it still is not connected, the pass only clears the receiving
            // marker.
            if (this.gestionApi == null || !this.gestionApi.isConnected()) {
                this.gestionApi = new GestionApiGmail(ctx, null);
                this.gestionApi.setAccount(account, null);
            }
            if (this.gestionApi.isConnected() && !isInterrupted()) {
                // Snapshot taken so that a change to loadPrevious by another thread during the
                // pass cannot switch the older-message fetch on for only one of the two mailboxes.
                boolean loadPrev = loadPrevious;
                // Counters and the sender list are reset here, so the listener receives totals for
                // this pass only.
                nbNewMessage = 0;
                nbNewImages = 0;
                fromsNew = "";
                processRetrieveDataMessageIfNeeded();
                sendMessageWait();
                getMessagesSmsMms();
                preparePathFoldersSave(account.getFolderInboxName());
                sendInfosMessagesReadAndDelete(account.getFolderInboxName());
                getNextMails(account.getFolderInboxName());
                if (loadPrev) {
                    getPreviousMails(account.getFolderInboxName());
                }
                // The new-message callback fires only when at least one message passed the contact
                // filter; a Looper is prepared first if this thread has none, and quit once the
                // callback returns.
                if (onNewMessages != null && nbNewMessage > 0 && !isInterrupted()) {
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    onNewMessages.onNewMessages(account, nbNewMessage, nbNewImages, fromsNew);
                    Looper.myLooper().quit();
                }
                // The sent folder is read again below, so a folder found here is synced in this
                // same pass.
                if (account.getFolderOutboxName().length() == 0 && !isInterrupted()) {
                    tryFindAutoMailBoxSended();
                }
                if (account.getFolderOutboxName().length() > 0 && !isInterrupted()) {
                    preparePathFoldersSave(account.getFolderOutboxName());
                    sendInfosMessagesReadAndDelete(account.getFolderOutboxName());
                    getNextMails(account.getFolderOutboxName());
                    if (loadPrev) {
                        getPreviousMails(account.getFolderOutboxName());
                    }
                }
                // onEndLoaded fires after every connected pass, even when nothing new arrived.
                if (onNewMessages != null) {
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    onNewMessages.onEndLoaded();
                    Looper.myLooper().quit();
                }
                // Cleared only when this pass actually used the request.
                if (loadPrev) {
                    loadPrevious = false;
                }
                // The API's last error is reported once and then reset, so the same error is not
                // raised again on the next pass.
                if (onNewMessages != null && this.gestionApi.getLastError() != null) {
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    onNewMessages.onError(this.gestionApi.getLastError());
                    this.gestionApi.setLastError(null);
                    Looper.myLooper().quit();
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.actionThread : " + e.getMessage());
        }
        // Reached after success and after a logged exception alike, so the receiving marker never
        // outlives a pass.
        sendInfoReceiving(false);
    }

    /**
     * Asks the database for attachments flagged trReload and fetches each again. When the single
     * part loads, it is saved as an image or a file and its flag is cleared. When it does not load
     * and the entry is flagged trNotExistData, every attachment of the message is downloaded again
     * by UID and mailbox. onEndReloaded fires only when the database query returned true.
     */
    private void processRetrieveDataMessageIfNeeded() {
        try {
            List<StructDataMessage> items = new ArrayList<StructDataMessage>();
            if(bdd.retrieveImageDataForReload(account.getIdAccount(), account.getMailNorm(), items, StructDataMessage.TReload.trReload)) {
                for (StructDataMessage data : items) {
                    // Paths are switched per item because reloaded items can come from different
                    // mailboxes.
                    preparePathFoldersSave(data.getMailBox());
                    if (!isInterrupted()) {
                        if (gestionApi.loadDataFromMessage(data)) {                                       // Can load infos datas
                            boolean result = false;
                            // Unlike the download path, no size check applies here, so small
                            // images are saved too; zip parts fall through both branches, leave
                            // result false and keep their flag.
                            if (data.getContentType().contains("image")) {
                                result = saveDataImage(data, true);
                            } else if (!data.getContentType().contains("image")
                                    && !data.getContentType().contains("application/zip")) {
                                // The stored width is passed back as the document number, so the
                                // item keeps the index it was given on first save.
                                result = saveDataFile(data, data.getWidth(), true);
                            }
                            if (result) {
                                data.setFlagReload(StructDataMessage.TReload.trnull);
                                data.setDeleted(false);
                                bdd.updateImageMail(data);
                            }
                        } else {                                                                        // Cannot load infos datas
                            // Only entries marked trNotExistData get the full re-download; other
                            // entries that fail to load are written back unchanged below.
                            if (data.getFlagReload() == StructDataMessage.TReload.trNotExistData) {
                                List<StructDataMessage> items2 = new ArrayList<StructDataMessage>();
                                if (gestionApi.loadDatasFromMessage(data.getUID(), data.getMailBox(), items2)) {
                                    // Restarts document numbering so this message's documents are
                                    // numbered from 1 again.
                                    nbDocMessage = 0;
                                    boolean result = true;
                                    for (StructDataMessage item : items2) {
                                        // Parts are marked as reloads; addFilesInFolders checks
                                        // this flag to replace files already unpacked from a zip.
                                        item.setFlagReload(StructDataMessage.TReload.trReload);
                                        if (item.getContentType().contains("image")
                                                && isValidPicture(item)) {
                                            result = saveDataImage(item, true);
                                        } else if (item.getContentType().contains("application/zip")) {
                                            result = saveDataZip(item, true);
                                        } else if (!item.getContentType().contains("image")) {
                                            result = saveDataFile(item, ++nbDocMessage, true);
                                        }
                                        // The first failed part stops the loop; the entry then
                                        // keeps its flag and is written back for another try.
                                        if (!result) {
                                            break;
                                        }
                                    }
                                    if (result) {
                                        data.setFlagReload(StructDataMessage.TReload.trnull);
                                        data.setDeleted(false);
                                    }
                                }
                            }
                            // Written back whether or not the re-download worked, so any flag
                            // change made above is stored.
                            bdd.updateImageMail(data);
                        }
                    }
                }

                if (onNewMessages != null && !isInterrupted()) {
                    if (Looper.myLooper() == null)
                        Looper.prepare();
                    onNewMessages.onEndReloaded();
                    Looper.myLooper().quit();
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.processRetriveDataMessageIfNeeded : " + e.getMessage());
        }
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Send Messages */
    /**********************************************************************************************/

    private void sendMessageWait() {
        // The queue folder is read only when it exists and holds at least one entry.
        try {
            File baseMsg = new File(pathFilesBaseMsg);
            if(baseMsg.exists() && baseMsg.listFiles().length > 0) {
                readFilesMsg();
            }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.sendMessageWait : " + e.getMessage());
        }
    }

    /**
     * Sends each regular file in the queue folder and deletes it only when readAndSendFileMsg
     * reports it handled; the sending marker is cleared after every entry, including folders.
     */
    private void readFilesMsg() throws Exception {
        File f = new File(pathFilesBaseMsg);
        if(f.exists()) {
            for (File file : f.listFiles()) {
                if(file.isFile()) {
                    if(readAndSendFileMsg(file)) {
                        file.delete();
                    }
                }
                sendInfoSending(false);
            }
        }
    }

    /**
     * Returns true when the file may be removed: after a successful send, and also when
     * loadFromFile fails, which is logged and still counts as handled. It returns false when the
     * message belongs to another account, when sending fails, or on an exception, so those files
     * stay queued for a later pass.
     */
    private boolean readAndSendFileMsg(File file) {
        boolean result = false;
        try {
            StructMessage msg = new StructMessage(account.getMailNorm(), ctx);
            if(msg.loadFromFile(file, true, bdd, account.getMailNorm())) {
                // Messages of other accounts are left in place untouched.
                if(msg.getIdAccount() != account.getIdAccount()) { return result; }
                // The sending marker is raised only once this account owns the message and a send
                // is about to start.
                sendInfoSending(true);
                if(!gestionApi.sendMail(msg)) { return result; }
                // After a successful send, stores a UID link for the referenced message through
                // bdd.setUidLink, only when both the reference UID and its mailbox are non-empty
                // and the account id is positive.
                if(msg.getUidRef() != null && msg.getUidRef().length() > 0 && msg.getMailboxRef() != null && msg.getMailboxRef().length() > 0
                        && msg.getIdAccount() > 0) {
                    bdd.setUidLink(msg.getIdAccount(), msg.getUidRef(), "0", msg.getMailboxRef(), "");
                }
            } else {
                GestionLog.logError("ThreadApiGmail loadFromFile error : ");
            }
            result = true;
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.readAndSendFileMsg : " + e.getMessage());
        }
        return result;
    }

    private void sendInfoSending(boolean active) {
        // Mirrors sendInfoReceiving for the sending marker file.
        if(active) { FileHelper.setDataFile(fileSendingPath, "1", ctx); } else { deleteFileSending(); }
    }

    private void deleteFileSending() {
        try {
            File f = new File(fileSendingPath);
            if(f.exists()) { f.delete(); }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.deleteFileSending : " + e.getMessage());
        }
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Messages SMS/MMS Received */
    /**********************************************************************************************/

    private void getMessagesSmsMms() {
        // Imports every file in the SMS/MMS folder that FilterSmsMmsFiles accepts; a missing
        // folder or a null or empty listing does nothing.
        File curFolder = new File(pathSmsMmsBaseFolder);
        if(curFolder.exists()) {
            FilenameFilter fileFilters = new FilterSmsMmsFiles();
            File[] files = curFolder.listFiles(fileFilters);
            if(files != null && files.length > 0) {
                for (File file : files) { saveDataSmsMms(file); }
            }
        }
    }

    private void saveDataSmsMms(File f) {
        // Parses the file; on success, messages for the inbox are counted for the listener, and
        // the file is deleted whichever mailbox the message belongs to. On a parse failure the
        // file stays and is tried again next pass.
        GestionDatasSmsMms gdsm = new GestionDatasSmsMms(f, account, bdd, account.getCtx());
        StructInfoMessage msg = new StructInfoMessage();
        if(gdsm.getDatas(msg)) {                                                // Retrive infos Sms/Mms element
            if(msg.getMailBox().equals(account.getFolderInboxName())) {
                String fromShow = msg.getSender();
                List<StructContact> items = new ArrayList<StructContact>();
                // withName is true only when the phone lookup succeeds and returns at least one
                // contact, whose display name then replaces the raw sender.
                boolean withName = bdd.InitDestinataireFromPhoneNorm(msg.getSender(), account.getIdAccount(), items) && items.size() > 0;
                if(withName && items.size() > 0) { fromShow = items.get(0).getNameShow(); }
                // Parameters are reloaded from file on every message, so a changed "show only
                // contacts" setting applies at once.
                account.getParams().loadFromFile(account);
                // A message counts as new when the filter is off or the sender is a known contact.
                if(!account.getParams().getParamsPerso().isShowOnlyContact() || withName) {
                    nbNewMessage++;
                    // The first sender becomes the whole list; later ones go through
                    // addNewAddress, which adds the separator and skips repeats.
                    if(fromsNew.length() > 0) { addNewAddress(fromShow); } else { fromsNew = fromShow; }
                }
            }
            f.delete();
        } else { GestionLog.logError("gdsm.getDatas error "); }
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Mail Box Sended */
    /**********************************************************************************************/

    private void tryFindAutoMailBoxSended() {
        // Walks the server's folders in returned order and tests each against the candidate
        // substrings; the first match is saved on the account, written to the database, announced
        // by broadcast, and both loops stop. If the folder list cannot be fetched, nothing changes
        // and the next pass tries again.
        List<String> items = new ArrayList<String>();
        if(gestionApi.getListFolders(items)) {
            boolean result = false;
            for (String item : items) {
                for (String value : LIST_MAIL_BOX_SEND_DEFAULT) {
                    if (item.contains(value)) {
                        result = true;
                        account.setFolderOutboxName(item);
                        bdd.updateAccount(account);
                        sendInfosUpdatedBroadcast(account);
                        break;
                    }
                }
                if(result) { break; }
            }
        }
    }

    private void sendInfosUpdatedBroadcast(StructAccount account) {
        // Builds a broadcast carrying the account id and a one-item list with TypeSynchro.tsUser;
        // setPackage limits delivery to that package.
        Bundle b = new Bundle();
        Intent intent = new Intent();
        b.putLong("account", account.getIdAccount());
        List<ServiceSynchro.OnSynchro.TypeSynchro> types = new ArrayList<ServiceSynchro.OnSynchro.TypeSynchro>();
        types.add(ServiceSynchro.OnSynchro.TypeSynchro.tsUser);
        // The cast holds because types is created as an ArrayList just above.
        b.putParcelableArrayList("list", (ArrayList<ServiceSynchro.OnSynchro.TypeSynchro>) types);
        intent.putExtras(b);
        intent.setAction(FullScreenMainActivity.INFOS_UPDATED_ACTION);
        intent.setPackage("com.bratator.FacilotabS.market");
        ctx.sendBroadcast(intent);
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Send Infos for Messages (Delete / Read) */
    /**********************************************************************************************/

    private void sendInfosMessagesReadAndDelete(String mailbox) {
        // Points pathBaseMsg at this mailbox's folder, where the UID list files live; deletions
        // are pushed before read markers.
        pathBaseMsg = ManageDisk.getPathFile(ctx, null, account.getMailNorm() + "/" + mailbox + "/", ManageDisk.TFolder.tfDefault);
        sendInfosMessagesDelete();
        sendInfosMessagesRead();
    }

    private void sendInfosMessagesRead() {
        // Pushes the pending read markers for the current mailbox.
        sendInfos(TStateUID.tsuRead);
    }

    private void sendInfosMessagesDelete() {
        // Pushes the pending delete markers for the current mailbox.
        sendInfos(TStateUID.tsuDelete);
    }

    /**
     * Loads a batch of UIDs, applies the delete or read action to each, and once all succeed
     * deletes the temporary list and loads again. For example, a read list "a\nb" is renamed to
     * the temporary file, a and b are marked seen, the temporary file is deleted, and with no list
     * left loadUidList returns false and the loop ends. The return value is true in every case;
     * progress lives in the files.
     */
    private boolean sendInfos(TStateUID tStateUID) {
        List<String> items = new ArrayList<String>();
        boolean result = loadUidList(items, tStateUID);
        while (result) {
            for (String value : items) {
                switch (tStateUID) {
                    case tsuDelete:
                        result = gestionApi.deleteMsg(value, null);
                        break;
                    case tsuRead:
                        result = gestionApi.setSeenMsg(value, null, true);
                        break;
                }
                // The first failed UID stops the batch; the temporary file is kept, so the whole
                // batch is tried again next pass.
                if(!result) {
                    break;
                }
            }
            if(result) {
                result = deleteUIdListTmp(tStateUID);
                if(result) {
                    result = loadUidList(items, tStateUID);
                }
            }
        }
        return true;
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Messages Previous */
    /**********************************************************************************************/

    private void getPreviousMails(String mailbox) {
        // Uses the oldest stored mail of the mailbox as the reference; with nothing stored there
        // is no reference and no older fetch.
        StructInfoMessage infoM = new StructInfoMessage();
        bdd.getLessHightMessage(account.getIdAccount(), mailbox, false, StructInfoMessage.TMessage.tmMail, infoM);
        if(infoM.getIdInfoMessage() == 0) {
            return;
        }
        String UIDpreviousRef = infoM.getUid();
        // UIDs the API must skip: the reference itself plus up to 100 stored messages selected
        // from the reference timestamp plus one day.
        List<String> idsDeleted = new ArrayList<String>();
        idsDeleted.add(UIDpreviousRef);
        if(infoM.getIdInfoMessage() != 0) {
            List<StructInfoMessage> items = new ArrayList<StructInfoMessage>();
            if(bdd.getListMessageWithLimit(items, account.getIdAccount(), 100, mailbox, account.getMailNorm(), infoM.getTimeStamp() + GestionDate.NB_MILLISECONDE_PER_DAY, "", true, false) && items.size() > 0) {
                for (StructInfoMessage item : items) { idsDeleted.add(item.getUid()); }
            }
        }
        // currentTest counts only messages that were stored, so at most MAX_MSG_PREVIOUS are added
        // per call.
        int currentTest = 0;
        boolean result = true;
        StructMessage msgMail = null;
        while (result && !isInterrupted() && currentTest < MAX_MSG_PREVIOUS) {
            sendInfoReceiving(true);
            // Each request asks for the message just older than the current reference; the last
            // flag tells the API whether this mailbox is the sent folder.
            msgMail = gestionApi.getPreviousMessage(UIDpreviousRef, idsDeleted, infoM.getTimeStamp(), mailbox, account.getMailNorm(), ctx, mailbox.equals(account.getFolderOutboxName()));
            // Null means no older message or a failed load, and ends the loop.
            if (msgMail == null || isInterrupted()) {                                                          // Cannot load gmail messages
                break;
            }
            msgMail.setIdAccount(account.getIdAccount());
            String currentUIDAdd = msgMail.getUID();
            // Per-message counters restart, so document numbers and the image tally cover only
            // this message.
            nbDocMessage = 0;
            nbNewImagesMsgCurrent = 0;
            boolean resultTmp = true;
            // Large images, zips and non-image files are saved; small images are skipped and leave
            // resultTmp unchanged.
            if(msgMail.getListDatas().size() > 0) {
                for (StructDataMessage item : msgMail.getListDatas()) {
                    if(item.getContentType().contains("image") && isValidPicture(item)) {
                        resultTmp = saveDataImage(item, true);
                    } else if(item.getContentType().contains("application/zip")) {
                        resultTmp = saveDataZip(item, true);
                    } else if(!item.getContentType().contains("image")) {
                        resultTmp = saveDataFile(item, ++nbDocMessage, true);
                    }
                    // A failed attachment aborts this message and the loop, so the reference never
                    // moves past a message whose files were not stored.
                    if(!resultTmp) {
                        break;
                    }
                }
            }
            if(resultTmp && !isInterrupted()) {
                StructInfoMessage infoMAdd = new StructInfoMessage();
                // The message file name comes from infoMAdd, and the message body is written under
                // pathBaseMsg before its database row is added.
                infoMAdd.setTimeStamp(msgMail.getDate().getTime());
                infoMAdd.setMessage(msgMail, StructInfoMessage.TMessage.tmMail);
                resultTmp = msgMail.saveToFile(new File(pathBaseMsg + infoMAdd.getNameFile()), false);
                if(resultTmp) {
                    resultTmp = bdd.addMailInfos(infoMAdd);                        // Can insert in base datas
                    // When the message links to another UID, the link is stored in both directions
                    // so either message can find the other.
                    if(infoMAdd.getUidLinks().length() > 0) {
                        bdd.setUidLink(infoMAdd.getIdAccount(), infoMAdd.getUid(), infoMAdd.getUidLinks(), infoMAdd.getMailBox(), infoMAdd.getMailBoxLink());
                        bdd.setUidLink(infoMAdd.getIdAccount(), infoMAdd.getUidLinks(), infoMAdd.getUid(), infoMAdd.getMailBoxLink(), infoMAdd.getMailBox());
                    }
                    // Only unseen messages are counted: the name shown is the first From entry's
                    // personal name, else its address, replaced by a matching contact's non-empty
                    // display name.
                    if(!msgMail.isSeen()) {
                        nbNewImages += nbNewImagesMsgCurrent;
                        String fromShow = msgMail.getFrom().get(0).getPersonal();
                        if(fromShow == null || fromShow.equals("")) { fromShow = msgMail.getFrom().get(0).getAddress(); }
                        else { fromShow = msgMail.getFrom().get(0).getPersonal(); }
                        boolean withName = false;
                        if(msgMail.getFrom().get(0).getAddress() != null && msgMail.getFrom().get(0).getAddress().length() > 0) {
                            List<StructContact> items = new ArrayList<StructContact>();
                            bdd.InitDestinataireFromMail(msgMail.getFrom().get(0).getAddress(), account.getIdAccount(), items);
                            withName = items.size() > 0;
                            if(withName && items.get(0).getNameShow().length() > 0) { fromShow = items.get(0).getNameShow(); }
                        }
                        account.getParams().loadFromFile(account);
                        if(!account.getParams().getParamsPerso().isShowOnlyContact() || withName) {
                            nbNewMessage++;
                            if(fromsNew.length() > 0) { addNewAddress(fromShow); } else { fromsNew = fromShow; }
                        }
                    }
                    // Only after the database insert succeeds does the UID join the skip list and
                    // become the new reference; infoM is replaced too, so the next request uses
                    // this message's timestamp.
                    if(resultTmp) {
                        idsDeleted.add(currentUIDAdd);
                        UIDpreviousRef = currentUIDAdd;
                        infoM = infoMAdd;
                        currentTest++;
                    }
                }
            } else {
                resultTmp = false;
            }
            result = resultTmp;
        }
        // Clears the receiving marker after the loop, whatever ended it.
        sendInfoReceiving(false);
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Messages Next */
    /**********************************************************************************************/

    private void getNextMails(String mailbox) {
        // flagUID is the per-account, per-mailbox preference key under which the newest stored UID
        // is saved as messages arrive.
        String flagUID = String.format(FLAG_INFO_UID_LAST, account.getMailNorm(), mailbox.replace("/", "_"));
        SharedInfosPrefs.getUidLast(flagUID, "-1", ctx);
        StructInfoMessage infoM = new StructInfoMessage();
        // The newest stored mail is the reference; with none stored, the API supplies a starting
        // ID for the mailbox.
        bdd.getMostHightMessage(account.getIdAccount(), mailbox, false, StructInfoMessage.TMessage.tmMail, infoM);
        String UIDlastRef;
        if(infoM.getIdInfoMessage() == 0) { UIDlastRef = gestionApi.getFisrtStartIDMessage(mailbox); } else { UIDlastRef = infoM.getUid(); }
        List<String> idsDeleted = new ArrayList<String>();
        idsDeleted.add(UIDlastRef);
        // With a stored reference, up to 100 stored messages selected from the time
        // GestionDate.getMinTimeForDay gives for the reference timestamp are added to the skip
        // list.
        if(infoM.getIdInfoMessage() != 0) {
            List<StructInfoMessage> items = new ArrayList<StructInfoMessage>();
            if(bdd.getListMessageWithLimit(items, account.getIdAccount(), 100, mailbox, account.getMailNorm(), GestionDate.getMinTimeForDay(infoM.getTimeStamp()), "", false, false) && items.size() > 0) {
                for (StructInfoMessage item : items) { idsDeleted.add(item.getUid()); }
            }
        }
        boolean result = true;
        StructMessage msgMail = null;
        // Unlike getPreviousMails there is no count limit: fetching goes on until no newer message
        // comes back, a save fails or the thread is interrupted.
        while (result && !isInterrupted()) {
            sendInfoReceiving(true);
            msgMail = gestionApi.getNextMessage(UIDlastRef, idsDeleted, infoM.getTimeStamp(), mailbox, account.getMailNorm(), ctx, mailbox.equals(account.getFolderOutboxName()));
            if(msgMail == null || isInterrupted()) {
                break;
            }
            msgMail.setIdAccount(account.getIdAccount());
            String currentUIDAdd = msgMail.getUID();
            nbDocMessage = 0;
            nbNewImagesMsgCurrent = 0;
            boolean resultTmp = true;
            if(msgMail.getListDatas().size() > 0) {
                for (StructDataMessage item : msgMail.getListDatas()) {
                    // Same attachment rules as for older messages: only images at least
                    // SIZE_IMG_LIMIT on both sides are kept as pictures.
                    if(item.getContentType().contains("image") && isValidPicture(item)) {
                        resultTmp = saveDataImage(item, true);
                    } else if(item.getContentType().contains("application/zip")) {
                        resultTmp = saveDataZip(item, true);
                    } else if(!item.getContentType().contains("image")) {
                        resultTmp = saveDataFile(item, ++nbDocMessage, true);
                    }
                    if(!resultTmp) {
                        break;
                    }
                }
            }
            // A message whose attachments failed is neither written nor recorded, and the loop
            // ends with result false.
            if(resultTmp && !isInterrupted()) {
                StructInfoMessage infoMAdd = new StructInfoMessage();
                infoMAdd.setTimeStamp(msgMail.getDate().getTime());
                infoMAdd.setMessage(msgMail, StructInfoMessage.TMessage.tmMail);
                resultTmp = msgMail.saveToFile(new File(pathBaseMsg + infoMAdd.getNameFile()), false);
                if(resultTmp) {
                    resultTmp = bdd.addMailInfos(infoMAdd);                        // Can insert in base datas
                    if(infoMAdd.getUidLinks().length() > 0) {
                        bdd.setUidLink(infoMAdd.getIdAccount(), infoMAdd.getUid(), infoMAdd.getUidLinks(), infoMAdd.getMailBox(), infoMAdd.getMailBoxLink());
                        bdd.setUidLink(infoMAdd.getIdAccount(), infoMAdd.getUidLinks(), infoMAdd.getUid(), infoMAdd.getMailBoxLink(), infoMAdd.getMailBox());
                    }
                    // Same sender and contact-filter rules as for older messages.
                    if(!msgMail.isSeen()) {
                        nbNewImages += nbNewImagesMsgCurrent;
                        String fromShow = msgMail.getFrom().get(0).getPersonal();
                        if(fromShow == null || fromShow.equals("")) { fromShow = msgMail.getFrom().get(0).getAddress(); }
                        else { fromShow = msgMail.getFrom().get(0).getPersonal(); }
                        boolean withName = false;
                        if(msgMail.getFrom().get(0).getAddress() != null && msgMail.getFrom().get(0).getAddress().length() > 0) {
                            List<StructContact> items = new ArrayList<StructContact>();
                            bdd.InitDestinataireFromMail(msgMail.getFrom().get(0).getAddress(), account.getIdAccount(), items);
                            withName = items.size() > 0;
                            if(withName && items.get(0).getNameShow().length() > 0) { fromShow = items.get(0).getNameShow(); }
                        }
                        account.getParams().loadFromFile(account);
                        if(!account.getParams().getParamsPerso().isShowOnlyContact() || withName) {
                            nbNewMessage++;
                            if(fromsNew.length() > 0) { addNewAddress(fromShow); } else { fromsNew = fromShow; }
                        }
                    }
                    if(resultTmp) {
                        // The assignment inside add moves the reference and adds it to the skip
                        // list in one step; it is also saved under flagUID.
                        idsDeleted.add(UIDlastRef = currentUIDAdd);
                        SharedInfosPrefs.setUidLast(flagUID, UIDlastRef, ctx);
                        infoM = infoMAdd;
                    }
                }
            } else {
                resultTmp = false;
            }
            result = resultTmp;
        }
        sendInfoReceiving(false);
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Infos files : Adds / Deletes */
    /**********************************************************************************************/

    private void addNewAddress(String senderName) {
        // Adds the sender after the separator_sender string unless fromsNew already contains it;
        // contains tests for a substring, so with fromsNew "Anna" the sender "Ann" is not added.
        String senderShow = senderName;
        if(!fromsNew.contains(senderShow)) { fromsNew += this.ctx.getString(R.string.separator_sender) + senderShow; }
    }

    /**
     * Looks up an existing record by file name, mailbox and UID. With saveData, and either no
     * record or a record flagged trReload, the bytes are written to a .tmp file and renamed to a
     * free name under pathBaseImg/UID/; otherwise the file must already exist. The image is then
     * resized, and the record is inserted or updated.
     */
    private boolean saveDataImage(StructDataMessage item, boolean saveData) {
        boolean result = false;
        try {
            StructDataMessage itemNorm = new StructDataMessage(account.getMailNorm(), ctx);
            account.retriveDataMailFromNameAndFolderAndUID(itemNorm, item.getFileName(), item.getMailBox(), item.getUID());
            boolean canContinue = true;
            // saveData is false when called from addFilesInFolders, where the file is already in
            // its final place.
            if(saveData && (itemNorm.getIdData() == 0 || itemNorm.getFlagReload() == StructDataMessage.TReload.trReload)) {                 // Can save base datas
                // A record being reloaded has its old file removed first, so the fresh copy can
                // take a free name beside it.
                if(itemNorm.getIdData() != 0) { itemNorm.deleteFile(); }
                // FilenameUtils.getName drops any directory part, so "dir/a.jpg" is written as
                // "a.jpg" inside the UID folder.
                item.setFileName(getBaseFileName(item.getFileName()));
                // Writing to a .tmp name and renaming afterwards means a partly written file never
                // appears under its final name.
                final String nameFile = pathBaseImg + item.getUID() + "/" + item.getFileName() + ".tmp";
                File fTemp = new File(nameFile);
                fTemp.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(nameFile);
                fileOutputStream.write(item.getContent(), 0, item.getContent().length);
                fileOutputStream.close();
                // getUniqueFileFromPath picks a free name in the same folder, and the name
                // actually used is stored back on the item.
                File fSave = FileHelper.getUniqueFileFromPath(fTemp.getParent() + "/", item.getFileName());
                canContinue = fTemp.renameTo(fSave);
                if(canContinue) { item.setFileName(fSave.getName()); }
            } else { canContinue = new File(item.getPathImg(account.getMailNorm())).exists(); }
            if(canContinue) {                                                                                           // Can save picture file
                // Images are stored with width and height -1 and without their content bytes,
                // whereas saveDataFile stores the document number in width.
                item.setWidth(-1);
                item.setHeight(-1);
                item.setContent(null);
                item.setFlagReload(StructDataMessage.TReload.trnull);
                String nameFile2 = item.getPathImg(account.getMailNorm());
                // Resized in place, since source and destination are the same path, with a target
                // of three times the width_screen_tab and height_screen_tab integer resources.
                GestionImage.createMiniature(nameFile2, nameFile2, ctx.getResources().getInteger(R.integer.width_screen_tab) * 3, ctx.getResources().getInteger(R.integer.height_screen_tab) *  3, true);
                // A new record raises the per-message image count; an existing one keeps its id
                // and is updated.
                if(itemNorm.getIdData() == 0) {
                    if((result = bdd.addImageMail(item))) {                                                                 // Can insert in base datas
                        nbNewImagesMsgCurrent++;
                    }
                } else {
                    item.setIdData(itemNorm.getIdData());
                    result = bdd.updateImageMail(item);
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.saveDataImage : " + e.getMessage());
        }
        return result;
    }

    /**
     * Writes the archive the same way as an image, or takes its existing file, unpacks it into a
     * new cache folder and files each entry through addFilesInFolders. The archive file and the
     * cache folder are then deleted, so the zip itself is never recorded, only its contents.
     */
    private boolean saveDataZip(StructDataMessage item, boolean withFile) {
        boolean result = false;
        try {
            File fSave = null;
            boolean canContinue;
            if(withFile) {
                item.setFileName(getBaseFileName(item.getFileName()));
                final String nameFile = pathBaseImg + item.getUID() + "/" + item.getFileName() + ".tmp";
                File fTemp = new File(nameFile);
                fTemp.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(nameFile);
                fileOutputStream.write(item.getContent(), 0, item.getContent().length);
                fileOutputStream.close();
                fSave = FileHelper.getUniqueFileFromPath(fTemp.getParent() + "/", item.getFileName());
                canContinue = fTemp.renameTo(fSave);
                if(canContinue) { item.setFileName(fSave.getName()); }
            } else {
                fSave = new File(item.getPathImg(account.getMailNorm()));
                canContinue = fSave.exists();
            }
            String pathFile = ManageDisk.getPathFile(ctx, null, item.getUID(), ManageDisk.TFolder.tfCache);
            File folder = new File(pathFile);
            // Picks an unused cache folder: "UID", then "UID(0)", "UID(1)" and so on until a name
            // is free.
            int i = 0;
            while (folder.exists()) {
                pathFile = ManageDisk.getPathFile(ctx, null, item.getUID() + "(" + i + ")", ManageDisk.TFolder.tfCache);
                folder = new File(pathFile);
                i++;
            }
            folder.mkdirs();
            if(canContinue) {
                // If unzipping fails, result falls back to canContinue, so a written archive that
                // cannot be unpacked does not fail the message.
                if(FileHelper.unzip(item.getPathImg(account.getMailNorm()), pathFile)) { result = addFilesInFolders(folder, item); } else { result = canContinue; }
            } else { result = canContinue; }
            // result also turns false when the archive file cannot be deleted.
            result &= fSave.delete();
            FileUtils.deleteDirectory(folder);
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.saveDataZip : " + e.getMessage());
        }
        return result;
    }

    /**
     * Walks the unpacked folder recursively. Each file is moved to a free name under
     * pathBaseImg/UID/, gets a copy of the archive item as its record, and is passed to the image,
     * zip or file saver according to its content type. Nested zips are unpacked in turn. The walk
     * stops at the first failure, and an exception returns false.
     */
    private boolean addFilesInFolders(File folder, StructDataMessage item) {
        boolean result = true;
        try {
            for (File file : folder.listFiles()) {
                // A failure inside a subfolder also stops the walk at this level.
                if(file.isDirectory()) { result = addFilesInFolders(file, item); } else {
                    StructDataMessage itemNorm = new StructDataMessage(account.getMailNorm(), ctx);
                    account.retriveDataMailFromNameAndFolderAndUID(itemNorm, file.getName(), item.getMailBox(), item.getUID());
                    // An existing file with the same name is replaced only when the archive is
                    // being reloaded.
                    if(itemNorm.getIdData() != 0 && item.getFlagReload() == StructDataMessage.TReload.trReload) { itemNorm.deleteFile(); }
                    StructDataMessage itemCur = new StructDataMessage(item, ctx);
                    File fSave = FileHelper.getUniqueFileFromPath(pathBaseImg + item.getUID() + "/", file.getName());
                    fSave.getParentFile().mkdirs();
                    result = file.renameTo(fSave);
                    if(result) {
                        itemCur.setFileName(fSave.getName());
                        // The type is cleared and then read back; the value getContentType returns
                        // after the reset decides the branch below.
                        itemCur.setContentType(null);
                        itemCur.setFlagReload(item.getFlagReload());
                        String contentType = itemCur.getContentType();
                        if (contentType != null) {
                            if (contentType.contains("image")) {
                                result = saveDataImage(itemCur, false);
                            } else if (contentType.contains("application/zip")) {
                                result = saveDataZip(itemCur, false);
                            } else {
                                // Documents from the archive continue the message's shared
                                // nbDocMessage numbering.
                                result = saveDataFile(itemCur, ++nbDocMessage, false);
                            }
                        } else {
                            // An entry with no content type is logged with both names but counts
                            // as success, so the rest of the archive is still processed.
                            result = true;
                            GestionLog.logError("error contentType file.getName() : " + file.getName());
                            GestionLog.logError("error contentType fSave.getName() : " + fSave.getName());
                            result = true;
                        }
                    }
                }
                if(!result) { break; }
            }
        } catch (Exception e) {
            result = false;
            GestionLog.logError("error ThreadApiGmail.addFilesInFolders : " + e.getMessage());
        }
        return result;
    }

    /**
     * Same write path as saveDataImage, but the document number is stored as width with height 0,
     * and the content bytes are kept. Only new records whose content type contains "video" raise
     * the per-message image count, so videos are reported with images.
     */
    private boolean saveDataFile(StructDataMessage item, int num, boolean saveData) {
        boolean result = false;
        try {
            StructDataMessage itemNorm = new StructDataMessage(account.getMailNorm(), ctx);
            account.retriveDataMailFromNameAndFolderAndUID(itemNorm, item.getFileName(), item.getMailBox(), item.getUID());
            boolean canContinue = true;
            if(saveData && (itemNorm.getIdData() == 0 || itemNorm.getFlagReload() == StructDataMessage.TReload.trReload)) {                 // Can save base datas
                if(itemNorm.getIdData() != 0) { itemNorm.deleteFile(); }
                item.setFileName(getBaseFileName(item.getFileName()));
                final String nameFile = pathBaseImg + item.getUID() + "/" + item.getFileName() + ".tmp";
                File fTemp = new File(nameFile);
                fTemp.getParentFile().mkdirs();
                FileOutputStream fileOutputStream = new FileOutputStream(nameFile);
                fileOutputStream.write(item.getContent(), 0, item.getContent().length);
                fileOutputStream.close();
                File fSave = FileHelper.getUniqueFileFromPath(fTemp.getParent() + "/", item.getFileName());
                canContinue = fTemp.renameTo(fSave);
                if(canContinue) { item.setFileName(fSave.getName()); }
            } else { canContinue = new File(item.getPathImg(account.getMailNorm())).exists(); }
            if(canContinue) {
                item.setWidth(num);
                item.setHeight(0);
                item.setFlagReload(StructDataMessage.TReload.trnull);
                if(itemNorm.getIdData() == 0) {
                    if((result = bdd.addImageMail(item)) && item.getContentType().contains("video")) { nbNewImagesMsgCurrent++; }
                } else {
                    item.setIdData(itemNorm.getIdData());
                    result = bdd.updateImageMail(item);
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.saveDataImage : " + e.getMessage());
        }
        return result;
    }

    private static String getBaseFileName(String fileName) {
        // Null passes through as null; "a/b/c.pdf" becomes "c.pdf".
        return fileName == null ? null : FilenameUtils.getName(fileName);
    }

    /**
     * Both sides must be at least SIZE_IMG_LIMIT: 300x300 passes, 300x299 fails; an exception
     * while reading the size also gives false.
     */
    private boolean isValidPicture(StructDataMessage item) {
        boolean result = false;
        try {
            result = item.getWidth() >= SIZE_IMG_LIMIT && item.getHeight() >= SIZE_IMG_LIMIT;
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.isValidPicture : " + e.getMessage());
        }
        return result;
    }


    /**********************************************************************************************/
    /** Methods / Fonctions: Handle Infos Loads */
    /**********************************************************************************************/

    private boolean loadUidList(List<String> items, TStateUID tStateUID) {
        // Reads the temporary list first, since one that still exists is a batch that was not
        // finished. Only when it is missing or yields nothing is the main list renamed to the
        // temporary name and read. Returns true when the list holds at least one UID.
        boolean result = false;
        try {
            String fileNameTmp = null;
            String fileNameOrig = null;
            switch (tStateUID) {
                case tsuDelete:
                    fileNameTmp = pathBaseMsg + StructMessage.FILE_UID_DELETE_TMP;
                    fileNameOrig = pathBaseMsg + StructMessage.FILE_UID_DELETE;
                    break;
                case tsuRead:
                    fileNameTmp = pathBaseMsg + StructMessage.FILE_UID_READ_TMP;
                    fileNameOrig = pathBaseMsg + StructMessage.FILE_UID_READ;
                    break;
            }
            File fileTmp = new File(fileNameTmp);
            File fileOrig = new File(fileNameOrig);
            if(fileTmp.exists()) { result = loadUidListFromFile(items, fileTmp); }
            if(!result && fileOrig.exists()) {
                // The rename moves the pending entries out of the main file name, and the loop in
                // sendInfos picks up any later main file on its next load.
                if(fileOrig.renameTo(fileTmp)) { result = loadUidListFromFile(items, fileTmp); }
            }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.loadUidList : " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns true when the temporary list is gone: either it never existed or it was deleted;
     * false stops the loop in sendInfos.
     */
    private boolean deleteUIdListTmp(TStateUID tStateUID) {
        boolean result = false;
        try {
            String fileNameTmp = null;
            switch (tStateUID) {
                case tsuDelete:
                    fileNameTmp = pathBaseMsg + StructMessage.FILE_UID_DELETE_TMP;
                    break;
                case tsuRead:
                    fileNameTmp = pathBaseMsg + StructMessage.FILE_UID_READ_TMP;
                    break;
            }
            File fileTmp = new File(fileNameTmp);
            // result starts as "file is missing", and a delete is tried only when the file exists.
            if(!(result = !fileTmp.exists())) { result = fileTmp.delete(); }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.deleteUIdListTmp : " + e.getMessage());
        }
        return result;
    }

    /**
     * Appends one UID per line and returns whether the list is non-empty, which counts entries
     * added by earlier calls too.
     */
    private boolean loadUidListFromFile(List<String> items, File file) {
        try {
            String contentFile = FileHelper.getDatasFile(file, ctx);
            if(contentFile != null && contentFile.length() > 0) {
                items.addAll(Arrays.asList(contentFile.split("\n")));
                // A file holding only line breaks, such as "\n", splits to no elements; if the
                // list is still empty, that file is deleted.
                if(items.size() == 0) { file.delete(); }
            }
        } catch (Exception e) {
            GestionLog.logError("error ThreadApiGmail.loadUidListFromFile : " + e.getMessage());
        }
        return items.size() > 0;
    }


    /**********************************************************************************************/
    /** Classes / Objects: FilterSmsMmsFiles */
    /**********************************************************************************************/

    private class FilterSmsMmsFiles implements FilenameFilter {

        /**
         * Accepts only names with a "txt" extension in any case whose part before the first dot
         * parses as a long: "1234.txt" passes, "note.txt" fails, and "12.a.txt" is judged on "12".
         * Exceptions are logged and reject the file.
         */
        @Override
        public boolean accept(File dir, String filename) {
            boolean res = false;
            try {
                if((res = FilenameUtils.getExtension(filename).equalsIgnoreCase("txt"))) {
                     res = GestionString.tryStrToLong(filename.split(Pattern.quote("."))[0]);
                }
            } catch (Exception e) {
                GestionLog.logError("FilterSmsMmsFiles : " + e.getMessage());
            }
            return res;
        }
    }


    /**********************************************************************************************/
    /* Enums */
    /**********************************************************************************************/

    private enum TStateUID { tsuRead, tsuDelete, }

}
