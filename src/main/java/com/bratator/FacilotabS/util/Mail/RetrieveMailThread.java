/*
 * Runs a background loop that, for every stored mail account and its associated accounts, pulls
 * new and older messages from an IMAP server or through the Gmail API, stores them as files and
 * database rows, and reports counts and errors through a listener. run waits for boot, claims an
 * instance token in shared preferences, loads server settings once, then alternates actionThread
 * with a cancellable sleep while the token is still its own. For each account, processRetriveEmail
 * runs a fixed sequence: pending reloads, SMS/MMS import, queued sent mail, read/delete sync,
 * inbox, RSS, outbox, and automatic attachment reloads. Attachments go by content type to
 * saveDataImage, saveDataZip or saveDataFile, which write the file and then add or update a data
 * row. The fields pathBaseImg, pathBaseMsg, the new-message counters and fromsNew are shared by
 * these methods, so preparePathFoldersSave must set the folder before anything is saved.
 */
package com.bratator.FacilotabS.util.Mail;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceSynchro;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionDatasSmsMms;
import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.StructInfosSynchros;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionConnectivity;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.GestionWS;
import com.bratator.utils.RSS.GestionRss;
import com.bratator.utils.RSS.StructInfoItemRss;
import com.bratator.utils.RSS.StructInfoRss;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;


import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class RetrieveMailThread extends Thread {

    /**
     * Format of the preference key that getNextMails uses for the last fetched UID. With a
     * normalized mail "a" and folder "INBOX/x", the "/" becomes "_" and the key is
     * "a_INBOX_x_UID".
     */
    public static final String FLAG_INFO_UID_LAST = "%s_%s_UID";
    /**
     * Message of the exception passed to onError when the Gmail handler ends up with no account;
     * the email travels as the message of the cause.
     */
    public static final String ERROR_NO_ACCOUNT_GOOGLE = "[NO_ACCOUNT_GOOGLE]";
    /**
     * Message of the exception passed to onError when IMAP authentication fails on the default
     * mail account; the email is carried as the cause.
     */
    public static final String ERROR_ACCOUNT_AUTH = "[AUTHENTICATIONFAILED]";
    /**
     * Prefix that is completed with the email to form the preference key holding the time the last
     * authentication error was reported for that address.
     */
    public static final String FLAG_ERROR_ACCOUNT_AUTH = "bad_account_auth_";
    /**
     * Minimum gap, one day in milliseconds, between two authentication error reports for the same
     * email.
     */
    public static final long TIME_ACCOUNT_ERROR_MSG = GestionDate.NB_MILLISECONDE_PER_DAY;
    /**
     * Marker file that holds "1" while a default mail account is downloading and is deleted
     * otherwise, including whenever run exits.
     */
    public static final String FILE_NAME_RECEIVING = "receiving.txt";

    //region looper

    private enum TStateUID {
        /**
         * Selects which pending UID list sendInfos pushes to the server (mark seen or delete), and
         * so which pair of files loadUidList and deleteUIdListTmp open.
         */
        tsuRead,
        tsuDelete
    }

    /**
     * Receives new-message counts, end-of-load, reload and error callbacks. Every call is wrapped
     * in a Looper prepare/quit pair on this worker thread.
     */
    private ThreadImap.OnNewMessages onNewMessages = null;

    /**
     * Must be set before the thread starts, because the authentication error paths in actionThread
     * call the listener directly.
     */
    public void setOnNewMessages(ThreadImap.OnNewMessages onNewMessages) {
        this.onNewMessages = onNewMessages;
    }

    //endregion

    private final String[] LIST_MAIL_BOX_SEND_DEFAULT = {"Messages envoyés", "éléments envoyés", "OUTBOX", "Envoy00E9s", "Sent", "SENT"};

    /**
     * Preference key holding the creation time of the running thread. A newer thread overwrites
     * it, and isValidThread then makes older threads stop.
     */
    private final String NAME_FLAG_SAVE_TIME = "save_time_thread_valid_read";
    /**
     * Normal pause between passes, two minutes.
     */
    private final int TIME_WAIT = 120000;
    /**
     * Pause used after activeForceReloadIfPossible, 15 seconds.
     */
    private final int TIME_WAIT_FORCE_RELOAD = 1000 * 15;
    /**
     * Upper bound for the error backoff that sleepThread doubles, one hour.
     */
    private final int MAX_TIME_WAIT = 1000 * 60 * 60;
    /**
     * Sleep slice of one second, so an interrupt, activeCheck or a lost token is noticed within
     * about a second.
     */
    private final int TIME_WAIT_PART = 1000;
    /**
     * Minimum width and height in pixels that a reloaded image needs to be kept; smaller ones have
     * their row deleted.
     */
    private final int SIZE_IMG_LIMIT = 300;
    /**
     * Cap on how many older messages one getPreviousMails call may fetch.
     */
    private final int MAX_MSG_PREVIOUS = 10;

    /**
     * Account the thread was built for. Its id decides which account counts as default for
     * notifications, and it supplies params and existing-data lookups.
     */
    private StructAccount account;
    private String pathFilesBaseMsg;
    private String pathSmsMmsBaseFolder;
    /**
     * IMAP handler kept between passes and rebuilt only when it is missing, disconnected, or bound
     * to another email.
     */
    private GestionImap gi;
    private Context ctx;
    private FacilotabBdd bdd;

    /**
     * Running index of non-image documents in the current message. saveDataFile stores it as the
     * row width, so documents keep their order.
     */
    private int nbDocMessage;
    /**
     * Gallery folder for the current mailbox or feed, set by preparePathFoldersSave; attachment
     * files are written under it, in a subfolder per UID.
     */
    private String pathBaseImg;
    /**
     * Default-storage folder for the current mailbox. Message files and the UID list files are
     * read and written here.
     */
    private String pathBaseMsg;
    /**
     * New unread messages counted during one account pass; reset at the start of
     * processRetriveEmail and sent to onNewMessages.
     */
    private int nbNewMessage = 0;
    private int nbNewImages = 0;
    /**
     * Images saved for the message being handled. saveMessage adds it to nbNewImages only when
     * that message is unread mail.
     */
    private int nbNewImagesMsgCurrent = 0;
    /**
     * Display names of new senders joined by the separator string resource, built by
     * addNewAddress.
     */
    private String fromsNew = "";
    private String fileReceivingPath = null;
    private String fileSendingPath = null;
    /**
     * Set by activeLoadPrevious. It is cleared only after a pass on the default mail account that
     * ends with no error, so a failed attempt is tried again.
     */
    private boolean loadPrevious = false;
    /**
     * While true the loop may sleep. activeCheck sets it to false from another thread to cut the
     * current or next sleep short.
     */
    private boolean canSleep = true;
    /**
     * IMAP settings keyed by email domain, loaded from domaines.xml. A domain with no entry gives
     * GestionImap null settings.
     */
    private Map<String, List<StructInfosMail>> listImaps = new HashMap<>();
    private Map<String, List<StructInfosMail>> listSmtps = new HashMap<>();
    /**
     * Gmail handlers keyed by normalized mail, so each Gmail account keeps its own connection
     * between passes.
     */
    private Map<String, GestionRetrieveMail> listGestionRetrieve = new HashMap<>();
    private GestionApiGmail gag;
    /**
     * Creation time, used as this thread's token in the NAME_FLAG_SAVE_TIME preference.
     */
    private long timeCreateThread = 0;
    /**
     * Set when a default account pass reports an error. It stops the account loops, and
     * sleepThread consumes it to double the wait.
     */
    private boolean existError = false;
    /**
     * Set when getNextMails receives the -1 failure marker. It stops the sync date from being
     * saved for that account.
     */
    private boolean retrieveDataFailed = false;
    /**
     * True while a backoff sleep is running, so that activeForceReloadIfPossible cannot shorten
     * it.
     */
    private boolean existingError = false;
    /**
     * Requests the short 15 s wait for the next sleep. A request made during the pause between
     * accounts also aborts the rest of that pass.
     */
    private boolean activeReload = false;
    /**
     * Length in milliseconds of the current or next sleep. sleepThread reads it on every slice, so
     * changes made by other threads take effect at once.
     */
    private int validTimeWait = TIME_WAIT;
    /**
     * Optional observer told which server settings were used whenever getNextMails receives a
     * message.
     */
    private GestionSynchroInfosMails gestionSynchroInfosMails = null;

    //region constructor

    public RetrieveMailThread(Context ctx, StructAccount account) {
        this.account = account;
        this.ctx = ctx;
        // All working paths are resolved once from the context here. The receiving marker and the
        // SMS/MMS import folder are used later by the loop.
        fileReceivingPath = ManageDisk.getPathFile(ctx, FILE_NAME_RECEIVING, null, ManageDisk.TFolder.tfDefault);
        pathSmsMmsBaseFolder = ManageDisk.getPathFile(this.ctx, null, "Messages/", ManageDisk.TFolder.tfDefault);
        pathFilesBaseMsg = ManageDisk.getPathFile(this.ctx, null, "SendMail/", ManageDisk.TFolder.tfDefault);
        fileSendingPath = ManageDisk.getPathFile(this.ctx, "sending.txt", null, ManageDisk.TFolder.tfDefault);
        bdd = new FacilotabBdd(this.ctx);
        // The creation time becomes the token that run stores and isValidThread checks. A thread
        // created later overwrites it, and this one then ends its loops.
        timeCreateThread = GestionDate.getTimeToday();
    }

    //endregion

    //region process thread

    @Override
    public void run() {
        try {

            // Waits in sleepThread rounds until boot is flagged complete, and returns at once if
            // interrupted.
            while (!SharedInfosPrefs.isBootCompleted(ctx)) {
                if (isInterrupted()) return;
                sleepThread();
            }

            // Claims the token before any work, which makes isValidThread return false in any
            // older instance.
            SharedInfosPrefs.setDataLong(NAME_FLAG_SAVE_TIME, timeCreateThread, ctx);

            // Removes a receiving marker that an earlier run may have left behind.
            sendInfoReceiving(false);
            // Server settings are read only once per thread, so a later change to domaines.xml is
            // picked up only by a new thread.
            loadInfoImapSmtp();

            // The loop ends on interrupt or as soon as another thread has taken the token.
            while (!isInterrupted() && isValidThread()) {

                if (GestionConnectivity.isConnected(ctx, true)) {
                    actionThread();
                } else {
                    // When offline, a full sleep is forced before connectivity is checked again.
                    canSleep = true;
                }

                // The sleep is skipped when activeCheck or a forced reload set canSleep to false
                // during the pass, so the next pass starts right away.
                if (!isInterrupted() && canSleep) {
                    sleepThread();
                }
            }

        } catch (InterruptedException e) {
            // An interrupt during a sleep slice lands here and ends the thread.
            GestionLog.logWarning("error RetrieveMailThread.run.InterruptedException : " + e.getMessage());
        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.run.Exception : " + e.getMessage());
        }

        // The receiving marker is cleared on every exit path, whatever ended the loop.
        try {
            sendInfoReceiving(false);
        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.run.Exception deletefile info: " + e.getMessage());
        }
    }

    public void setGestionSynchroInfosMails(GestionSynchroInfosMails gestionSynchroInfosMails) {
        this.gestionSynchroInfosMails = gestionSynchroInfosMails;
    }

    /**
     * A stored value of -1 means no token is saved, and this thread takes it back. Otherwise the
     * thread is valid only if the saved time equals its own: thread A created at 1000 sees 2000
     * once thread B has started and returns false.
     */
    private boolean isValidThread() {
        boolean result;

        long timeSaved = SharedInfosPrefs.getDataLong(NAME_FLAG_SAVE_TIME, ctx);

        if (timeSaved == -1 || timeSaved == timeCreateThread) {
            if (timeSaved == -1)
                SharedInfosPrefs.setDataLong(NAME_FLAG_SAVE_TIME, timeCreateThread, ctx);
            result = true;
        } else
            result = false;

        return result;
    }

    /**
     * After an error, the wait doubles up to one hour: 120000, 240000, and so on, until 3840000 is
     * capped to 3600000. Otherwise it is 15 s if a reload was requested, else 2 min.
     */
    private void sleepThread() throws Exception {

        if (existError) {
            existingError = true;
            existError = false;
            validTimeWait = Math.min(validTimeWait * 2, MAX_TIME_WAIT);
        } else {
            validTimeWait = activeReload ? TIME_WAIT_FORCE_RELOAD : TIME_WAIT;
        }

        // A 120000 ms wait gives 119 one-second sleeps: count reaches 120000 on the 120th check,
        // and canSleep turns false without sleeping.
        int count = 0;

        // Exits early when activeCheck clears canSleep, on interrupt, or when the token is lost.
        while (canSleep && !isInterrupted() && isValidThread()) {
            count += TIME_WAIT_PART;
            canSleep = count < validTimeWait;
            if (canSleep)
                sleep(TIME_WAIT_PART);
        }

        // Resets both flags, so force reloads are allowed again and the next call sleeps normally.
        existingError = false;
        canSleep = true;
    }

    /**
     * Fresh maps are built on each call. A missing domaines.xml leaves both empty, so every IMAP
     * handler gets null settings.
     */
    private void loadInfoImapSmtp() {
        File fileXmlInfosMail = ManageDisk.getFile(account.getCtx(), "domaines.xml", null, ManageDisk.TFolder.tfDefault);
        listImaps = new HashMap<>();
        listSmtps = new HashMap<>();
        if (fileXmlInfosMail.exists())
            GestionXmlInfosMail.loadDataXmlInfosMail(fileXmlInfosMail.getPath(), listImaps, listSmtps);
    }

    /**
     * Sets the shared base folders for a mailbox name or RSS feed id and creates them. Every save
     * method builds its paths from these fields, so this must run before saving into a new folder.
     */
    private void preparePathFoldersSave(String folder, StructAccountMail ai) {

        pathBaseImg = ManageDisk.getPathFile(ctx, null, ai.getMailNorm() + "/" + folder + "/", ManageDisk.TFolder.tfGaleryF);
        FileHelper.createFolderIfNotExist(pathBaseImg);

        pathBaseMsg = ManageDisk.getPathFile(ctx, null, ai.getMailNorm() + "/" + folder + "/", ManageDisk.TFolder.tfDefault);
        FileHelper.createFolderIfNotExist(pathBaseMsg);
    }

    /**
     * Callers pass the account's default-mail flag, so only default mail accounts create the
     * marker while other accounts just clear it.
     */
    private void sendInfoReceiving(boolean isEnabled) {
        if (isEnabled) {
            FileHelper.setDataFile(fileReceivingPath, "1", ctx);
        } else
            deleteFileReceiving();
    }

    private void deleteFileReceiving() {
        try {
            File fileReceiving = new File(fileReceivingPath);
            if (fileReceiving.exists()) {
                fileReceiving.delete();
            }
        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.deleteFileReceiving : " + e.getMessage());
        }
    }

    /**
     * Ignored during an error backoff. Otherwise it shortens a sleep already running, since
     * sleepThread re-reads validTimeWait each second, and sets the flag that the next sleepThread
     * turns into a 15 s wait.
     */
    public void activeForceReloadIfPossible() {
        if (!existingError) {
            validTimeWait = TIME_WAIT_FORCE_RELOAD;
            activeReload = true;
        }
    }

    /**
     * Also wakes the loop, so older messages are fetched on the next pass for the default mail
     * account.
     */
    public void activeLoadPrevious() {
        loadPrevious = true;
        activeCheck();
    }

    /**
     * If called during a pass, the next sleep, whether between accounts or after the pass, ends at
     * once.
     */
    public void activeCheck() {
        canSleep = false;
    }

    //endregion

    //region look for new messages

    private void actionThread() {

        try {

            // Per-pass reset. A reload request that arrives during the pass then acts on the pause
            // between accounts or on the final sleep.
            activeReload = false;
            canSleep = true;
            List<StructAccountMail> listAccounts = new ArrayList<>();

            // When the account list cannot be loaded, the pass does nothing except clear the
            // marker.
            if (bdd.InitListAccount(listAccounts)) {

                // Trier par défaut en premier
                Collections.sort(listAccounts, new ForceDefaultFirst());

                for (StructAccountMail accountMail : listAccounts) {

                    retrieveDataFailed = false;
                    // Default here means the thread's own account id. It controls notifications
                    // and the sync date, while getIsDefaultMail controls authentication error
                    // reports and older-message loading.
                    boolean isDefault = accountMail.getIdAccount() == account.getIdAccount();
                    StructAccount ai = new StructAccount(ctx, bdd, accountMail);

                    // Demo and temporary accounts are skipped entirely, associates included.
                    if (!ai.isMailDemo() && !ai.isMailTemp()) {

                        List<StructAccountMail> listMainAndAssociates = new ArrayList<>();
                        // The main account comes first when valid, followed by its associates; all
                        // of them share the same isDefault flag.
                        if (ai.getIsValidAccount() && (!ai.isMailDemo() && !ai.isMailTemp()))
                            listMainAndAssociates.add(ai);
                        listMainAndAssociates.addAll(ai.getListAssociate());

                        for (StructAccountMail am : listMainAndAssociates) {

                            if (am.getTypeMail() == StructAccountMail.TMail.tmGmail) {

                                // gag is a field, so when the map has no entry the previous
                                // account's handler remains, and the email check below then
                                // replaces it.
                                if (listGestionRetrieve.containsKey(am.getMailNorm()) && listGestionRetrieve.get(am.getMailNorm()) instanceof GestionApiGmail) {
                                    gag = (GestionApiGmail) listGestionRetrieve.get(am.getMailNorm());
                                }

                                // A handler is rebuilt when it is missing, disconnected, has no
                                // account, or is bound to another email. The new handler replaces
                                // the map entry for this mail.
                                if (gag == null || !gag.isConnected() || gag.getAccount() == null
                                        || !gag.getAccount().getEmail().equals(am.getEmail())) {
                                    gag = new GestionApiGmail(ctx, null);
                                    gag.setAccount(am, null);
                                    if (listGestionRetrieve.containsKey(am.getMailNorm()))
                                        listGestionRetrieve.remove(am.getMailNorm());
                                    listGestionRetrieve.put(am.getMailNorm(), gag);
                                }

                                // A null account after setAccount means no matching account is
                                // available to the handler, which is reported below.
                                if (gag.getAccount() != null) {
                                    processRetriveEmail(am, gag, isDefault);
                                } else {
                                    if (ai.getIsDefaultMail()) {
                                        // Throttles the report per email. The default of -1 makes
                                        // the first difference huge, and after a report at time T
                                        // nothing more is sent until T plus one day has passed.
                                        long timeError = SharedInfosPrefs.getDataLong(FLAG_ERROR_ACCOUNT_AUTH + am.getEmail(), ctx, -1);
                                        if (GestionDate.getTimeToday() - timeError > TIME_ACCOUNT_ERROR_MSG) {
                                            // Looper.prepare throws if the thread already has a
                                            // Looper, so it runs only when none exists. The
                                            // listener is called with a Looper present, and quit
                                            // follows.
                                            if (Looper.myLooper() == null) Looper.prepare();
                                            onNewMessages.onError(new Exception(ERROR_NO_ACCOUNT_GOOGLE, new Throwable(am.getEmail())));
                                            Looper.myLooper().quit();
                                            SharedInfosPrefs.setDataLong(FLAG_ERROR_ACCOUNT_AUTH + am.getEmail(), GestionDate.getTimeToday(), ctx);
                                        }
                                    }
                                }

                            } else {

                                // The IMAP handler is rebuilt when disconnected or bound to
                                // another email. Its settings come from the domaines.xml map for
                                // the email's domain and may be null.
                                if (gi == null || !gi.isConnected() || !gi.getAccount().getEmail().equals(am.getEmail())) {
                                    gi = new GestionImap(am, listImaps.get(am.getEmailDomaine()), ctx);
                                }

                                // teiNull is the no-error state; any other value skips the account
                                // for this pass.
                                if (gi.getTypeError() == GestionImap.TErrorImap.teiNull) {

                                    processRetriveEmail(am, gi, isDefault);

                                } else {

                                    // Only authentication failures on a default mail account are
                                    // reported, with the same one-day throttle as the Gmail case.
                                    if (ai.getIsDefaultMail() && gi.getTypeError() == GestionImap.TErrorImap.teiAuthentFailed) {

                                        long timeError = SharedInfosPrefs.getDataLong(FLAG_ERROR_ACCOUNT_AUTH + am.getEmail(), ctx, -1);

                                        if (GestionDate.getTimeToday() - timeError > TIME_ACCOUNT_ERROR_MSG) {
                                            if (Looper.myLooper() == null) Looper.prepare();
                                            onNewMessages.onError(new Exception(ERROR_ACCOUNT_AUTH, new Throwable(am.getEmail())));
                                            Looper.myLooper().quit();
                                            SharedInfosPrefs.setDataLong(FLAG_ERROR_ACCOUNT_AUTH + am.getEmail(), GestionDate.getTimeToday(), ctx);
                                        }
                                    }
                                }
                            }

                            // The sync date is stored only after a clean pass on the thread's
                            // account: no interrupt, no reported error, and no -1 failure marker.
                            if (isDefault && !isInterrupted() && !existError && !retrieveDataFailed) {
                                StructInfosSynchros isync = ai.getInfosSynchro(true);
                                isync.setDateMails(GestionDate.getTimeToday());
                                ai.saveInfosSynchro(isync);
                            }

                            // A reported error stops the remaining associates, and the check below
                            // stops the remaining accounts; the existError flag then triggers the
                            // backoff in sleepThread.
                            if (isInterrupted() || existError) break;

                        }

                        if (isInterrupted() || existError) break;

                        // Pauses between accounts but not after the last one. A force reload
                        // during that pause aborts the remaining accounts, and canSleep false
                        // makes run start a new pass at once.
                        if (listAccounts.size() > 1 && listAccounts.indexOf(accountMail) != listAccounts.size() - 1) {
                            sleepThread();
                            if (activeReload) {
                                canSleep = false;
                                break;
                            }
                        }

                    }

                }

            }

        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.actionThread : " + e.getMessage());
        }

        // Runs even after an exception, so the marker does not stay behind.
        sendInfoReceiving(false);
    }

    private void processRetriveEmail(StructAccountMail am, GestionRetrieveMail grm, boolean isDefault) {

        // A disconnected handler makes the whole account pass a no-op, with no callbacks.
        if (grm.isConnected() && !isInterrupted()) {

            // Older messages are fetched only for a default mail account and only after
            // activeLoadPrevious.
            boolean canPrevious = am.getIsDefaultMail() && loadPrevious;

            //reset new infos
            nbNewMessage = 0;
            nbNewImages = 0;
            fromsNew = "";

            // retrieve original messages to reload if needed
            processRetrieveMessagesIfNeeded(am, grm);

            // retrieve data previous impossible to load if needed
            processRetrieveDataMessageIfNeeded(am, grm, StructDataMessage.TReload.trReload);

            // load messages from sms and mms if needed
            getMessagesSmsMms(am);

            // save files sended if needed
            if (grm.getInfosMail() != null && grm.getInfosMail().getSendbox().length() > 0)
                saveFilesSended(am, grm);

            // retrieve inbox messages
            preparePathFoldersSave(am.getFolderInboxName(), am);
            // Pending read and delete marks are pushed to the server before new mail is fetched
            // from that folder.
            sendInfosMessagesReadAndDelete(am.getFolderInboxName(), grm, am);
            getNextMails(am.getFolderInboxName(), am, grm);
            // Older messages are fetched only if fetching new ones left no error on the handler.
            if (canPrevious && grm.getLastError() == null) getPreviousMails(am.getFolderInboxName(), am, grm);

            // look for new RSS
            if (!isInterrupted() && !existError) processRetrieveDataMessageRss(am);

            // notify new messages count
            if (onNewMessages != null && nbNewMessage > 0 && !isInterrupted() && isDefault) {
                if (Looper.myLooper() == null) Looper.prepare();
                onNewMessages.onNewMessages(account, nbNewMessage, nbNewImages, fromsNew);
                Looper.myLooper().quit();
            }

            // try find mailbox envoyé si non défini et que la boite mails gère
            if (am.getFolderOutboxName().length() == 0 && !isInterrupted() && grm.getLastError() == null)
                tryFindAutoMailBoxSended(am, grm);

            // if mail Box sended defined, retrieve sent messages
            if (am.getFolderOutboxName().length() > 0 && !isInterrupted() && grm.getLastError() == null) {
                // The base folders are switched to the outbox before its UID lists are read, since
                // loadUidList builds paths from pathBaseMsg.
                preparePathFoldersSave(am.getFolderOutboxName(), am);
                sendInfosMessagesReadAndDelete(am.getFolderOutboxName(), grm, am);
                getNextMails(am.getFolderOutboxName(), am, grm);
                if (canPrevious && grm.getLastError() == null)
                    getPreviousMails(am.getFolderOutboxName(), am, grm);
            }

            // retrieve data previous forgotten to load if needed
            if (!isInterrupted() && grm.getLastError() == null) {
                // Rows flagged for automatic reload, including attachments that were saved without
                // content during this pass, are retried last.
                processRetrieveDataMessageIfNeeded(am, grm, StructDataMessage.TReload.trReloadAuto);
            }

            if (onNewMessages != null && isDefault) {
                if (Looper.myLooper() == null) Looper.prepare();
                onNewMessages.onEndLoaded();
                Looper.myLooper().quit();
            }

            // The request is kept after an error, so the next pass tries the older messages again.
            if (canPrevious && grm.getLastError() == null) loadPrevious = false;

            // Errors are reported only for the thread's account. existError stops the loops and
            // starts the backoff, and the handler's error is cleared so it is not reported twice.
            if (onNewMessages != null && grm.getLastError() != null && isDefault) {
                existError = true;
                if (Looper.myLooper() == null) Looper.prepare();
                onNewMessages.onError(grm.getLastError());
                grm.setLastError(null);
                Looper.myLooper().quit();
            }
        }
    }

    //endregion

    //region save, add and init files

    //region load send messages

    private void saveFilesSended(StructAccountMail ami, GestionRetrieveMail grm) {
        // Sends each file queued under SendMail/saveSendMail to the server's sent folder. The
        // caller runs this only when the settings name a send box.
        try {
            File folderRoot = new File(ManageDisk.getPathFile(ctx, null, "SendMail/saveSendMail/", ManageDisk.TFolder.tfDefault));
            if (folderRoot.exists()) {
                File[] files = folderRoot.listFiles();
                if (files.length > 0) {
                    for (File file : files) {
                        saveFileSended(file, ami, grm);
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error saveFilesSended : " + e.getMessage());
        }
    }

    /**
     * Only files whose stored account id matches this account are sent. The target folder is the
     * account's outbox, or the settings' send box when none is set, and the file is deleted only
     * after a successful add, so failures are tried again next pass.
     */
    private void saveFileSended(File fileSendMailSave, StructAccountMail ami, GestionRetrieveMail grm) {
        StructMessage message = new StructMessage(ami.getMailNorm(), ctx);
        if (message.loadFromFile(fileSendMailSave, true, bdd, ami.getMailNorm())) {
            if (message.getIdAccount() == ami.getIdAccount()) {
                String boxSend = ami.getFolderOutboxName() == null || ami.getFolderOutboxName().isEmpty() ?
                        grm.getInfosMail().getSendbox() : ami.getFolderOutboxName();
                if (grm.getInfosMail() != null && grm.addMsgInFolder(boxSend, message))
                    fileSendMailSave.delete();
            }
        }
    }

    //endregion

    //region save data messages if needed

    private void processRetrieveDataMessageIfNeeded(StructAccountMail am, GestionRetrieveMail gi, StructDataMessage.TReload flagReload) {

        // Works through the attachment rows the database returns for flagReload, one at a time,
        // until retrieveImageDataForReload returns null, the thread is interrupted, or an
        // exception is thrown. Each branch writes the row back before the next query.
        try {

            StructDataMessage structDm;

            while ((structDm = bdd.retrieveImageDataForReload(am.getIdAccount(), am.getMailNorm(), flagReload, 0)) != null) {

                if (isInterrupted()) break;

                // Each row may belong to a different mailbox, so the base folders are set per row.
                preparePathFoldersSave(structDm.getMailBox(), am);

                // A row needs a real server UID: not null or empty, not "0", and not containing
                // "_smsmms". Rows without one are marked trNotExistData in the last branch.
                if (!isInterrupted() && structDm.getUID() != null && structDm.getUID().length() > 0 && !structDm.getUID().equalsIgnoreCase("0") && !structDm.getUID().contains("_smsmms")) {

                    sendInfoReceiving(am.getIsDefaultMail());

                    // Fetches the content of this single part from the server into structDm.
                    if (gi.loadDataFromMessage(structDm)) {

                        boolean isOk;

                        // Images smaller than 300 in either dimension have their row deleted
                        // instead of being saved. For example, 640x200 fails because its height is
                        // below 300.
                        if (structDm.isImage()) {
                            if (isValidPicture(structDm)) {
                                isOk = saveDataImage(structDm, true, am);
                            } else {
                                isOk = false;
                                bdd.deleteMailData(structDm.getIdData(), structDm.getIdAccount());
                            }
                        } else if (structDm.getContentType().contains("application/zip")) {
                            isOk = saveDataZip(am, structDm, true);
                        } else if (!structDm.getContentType().contains("image")) {
                            isOk = saveDataFile(structDm, structDm.getWidth(), true, am);
                        } else {
                            isOk = false;
                        }

                        if (isOk) {
                            // A zip row is removed once saveDataZip has stored its extracted
                            // entries as rows of their own.
                            if (structDm.getContentType().contains("application/zip")) {
                                bdd.deleteMailData(structDm.getIdData(), am.getIdAccount());
                            } else {
                                // Clearing the flag ends the reload. The image_update_ preference
                                // for the account signals that attachment data changed.
                                structDm.setFlagReload(StructDataMessage.TReload.trnull);
                                structDm.setDeleted(false);
                                bdd.updateImageMail(structDm);
                                SharedInfosPrefs.setDataBoolean("image_update_" + am.getIdAccount(), true, ctx);
                            }
                        } else {
                            // Failed attempts count up: retries 0, 1 and 2 become 1, 2 and 3. At 3
                            // the count resets and the flag is cleared, so a part gets at most
                            // four attempts.
                            if (structDm.getFlagReload() == StructDataMessage.TReload.trReloadAuto || structDm.getFlagReload() == StructDataMessage.TReload.trReload) {
                                if (structDm.getNbRetry() < 3) {
                                    structDm.setNbRetry(structDm.getNbRetry() + 1);
                                } else {
                                    structDm.setNbRetry(0);
                                    structDm.setFlagReload(StructDataMessage.TReload.trnull);
                                }
                                bdd.updateImageMail(structDm);
                            }
                        }

                        if (onNewMessages != null && !isInterrupted()) {
                            if (Looper.myLooper() == null) Looper.prepare();
                            onNewMessages.onEndReloaded();
                            Looper.myLooper().quit();
                        }

                        // Skips the write-back below, since this branch has already saved the row.
                        continue;

                    } else if (structDm.getFlagReload() == StructDataMessage.TReload.trNotExistData && flagReload != StructDataMessage.TReload.trReloadAuto) {
                        List<StructDataMessage> listOldDms = new ArrayList<>();
                        bdd.retrieveListDataMail(am.getIdAccount(), structDm.getUID(), structDm.getMailBox(), am.getMailNorm(), listOldDms);
                        List<StructDataMessage> listDac = new ArrayList<>();
                        if (gi.loadDatasFromMessage(structDm.getUID(), structDm.getMailBox(), listDac)) {

                            boolean isOk = true;
                            // Documents in the refreshed message are numbered again from 1.
                            nbDocMessage = 0;

                            for (StructDataMessage sdm : listDac) {
                                // Each fetched part carries the flag this call is processing.
                                sdm.setFlagReload(flagReload);

                                if (sdm.isImage()) {
                                    isOk = saveDataImage(sdm, true, am);
                                } else if (sdm.getContentType().contains("application/zip")) {
                                    isOk = saveDataZip(am, sdm, true);
                                } else if (!sdm.getContentType().contains("image")) {
                                    nbDocMessage++;
                                    isOk = saveDataFile(sdm, nbDocMessage, true, am);
                                }

                                if (!isOk) break;
                            }

                            if (isOk) {
                                for (StructDataMessage sdm : listOldDms) {

                                    // Stored rows are matched with indexOf, which means the
                                    // element's equals. Unmatched rows are deleted when their file
                                    // is missing, and matched rows have their flag cleared when
                                    // the file exists.
                                    if (listDac.indexOf(sdm) == -1) {
                                        File fileNotExist = new File(sdm.getPathImg(am.getMailNorm()));
                                        if (!fileNotExist.exists())
                                            bdd.deleteMailData(sdm.getIdData(), am.getIdAccount());

                                    } else {
                                        File fileExist = new File(sdm.getPathImg(am.getMailNorm()));
                                        if (fileExist.exists()) {
                                            sdm.setFlagReload(StructDataMessage.TReload.trnull);
                                            structDm.setDeleted(false);
                                            bdd.updateImageMail(sdm);
                                        }

                                    }

                                }

                                SharedInfosPrefs.setDataBoolean("image_update_" + am.getIdAccount(), true, ctx);

                                // After a successful refresh the id is set to 0, which keeps the
                                // retry counting below from applying; updateImageMail further down
                                // then receives id 0.
                                structDm.setIdData(0);

                                if (onNewMessages != null && !isInterrupted()) {
                                    if (Looper.myLooper() == null) Looper.prepare();
                                    onNewMessages.onEndReloaded();
                                    Looper.myLooper().quit();
                                }

                            } else {
                                if (structDm.getIdData() != 0
                                        && (structDm.getFlagReload() == StructDataMessage.TReload.trReloadAuto || structDm.getFlagReload() == StructDataMessage.TReload.trReload)) {
                                    if (structDm.getNbRetry() < 3) {
                                        structDm.setNbRetry(structDm.getNbRetry() + 1);
                                    } else {
                                        structDm.setNbRetry(0);
                                        structDm.setFlagReload(StructDataMessage.TReload.trnull);
                                    }
                                }
                            }
                        }

                    } else {
                        // The part could not be fetched, so the same four-attempt retry counting
                        // applies, and the result is written back just below.
                        if (structDm.getIdData() != 0
                                && (structDm.getFlagReload() == StructDataMessage.TReload.trReloadAuto || structDm.getFlagReload() == StructDataMessage.TReload.trReload)) {
                            if (structDm.getNbRetry() < 3) {
                                structDm.setNbRetry(structDm.getNbRetry() + 1);
                            } else {
                                structDm.setNbRetry(0);
                                structDm.setFlagReload(StructDataMessage.TReload.trnull);
                            }
                        }
                    }

                    // Common write-back for the branches that do not continue.
                    bdd.updateImageMail(structDm);

                    // The listener also hears about rows found missing on the server, not only
                    // rows that were reloaded.
                    if ((structDm.getFlagReload() == StructDataMessage.TReload.trNotExistMsg || structDm.getFlagReload() == StructDataMessage.TReload.trNotExistData) && onNewMessages != null && !isInterrupted()) {
                        if (Looper.myLooper() == null) Looper.prepare();
                        onNewMessages.onEndReloaded();
                        Looper.myLooper().quit();
                    }

                } else if (!isInterrupted() && (structDm.getUID() == null || structDm.getUID().length() <= 0 || structDm.getUID().equalsIgnoreCase("0") || structDm.getUID().contains("_smsmms"))) {
                    // Rows with no usable server UID are parked as trNotExistData instead of being
                    // queried.
                    structDm.setFlagReload(StructDataMessage.TReload.trNotExistData);
                    bdd.updateImageMail(structDm);
                }
            }

            sendInfoReceiving(false);

        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.processRetriveDataMessageIfNeeded : " + e.getMessage());
        }
    }

    //endregion

    //region process RSS

    private void processRetrieveDataMessageRss(StructAccountMail am) {

        // Each active feed that is due is downloaded. Only items published after max(tsLoaded,
        // dateCreated) are stored: with tsLoaded 5000 and dateCreated 8000 the reference is 8000,
        // so an item at 9000 is saved and one at 7000 is skipped.
        try {

            List<StructInfoRss> listInfoRss = getListInfosRss(am);

            // A failed save skips the rest of the feed and its date update, so the next pass
            // starts again from the same reference.
            N_boucle:
            for (StructInfoRss infoRss : listInfoRss) {

                if (infoRss.isActivated() && infoRss.canReload()) {

                    sendInfoReceiving(am.getIsDefaultMail());

                    GestionRss gr = new GestionRss(infoRss, ctx);

                    // Taken before the download and stored as the feed's control date.
                    long timeLimitReload = GestionDate.getTimeToday();
                    gr.loadDatasRss();

                    if (infoRss.getListItems().size() > 0) {

                        // Items of a feed are stored in a folder named after the feed id.
                        preparePathFoldersSave(infoRss.getIdRss(), am);

                        long timeStampRef = Math.max(infoRss.getTsLoaded(), infoRss.getDateCreated().getTime());
                        Date newDateLoaded = new Date(timeStampRef);

                        for (StructInfoItemRss item : infoRss.getListItems()) {

                            if (item.getPubDate() != null && timeStampRef < item.getPubDate().getTime()) {

                                StructMessage msg = new StructMessage(am.getMailNorm(), ctx);

                                // The image, when it downloads, is attached as a single data part
                                // read wholly into memory. A failed download leaves a message with
                                // no image.
                                if (item.getUrlImg() != null && !item.getUrlImg().trim().isEmpty()) {
                                    InputStream content = GestionWS.getDownloadFile(item.getUrlImg());
                                    if (content != null) {
                                        StructDataMessage sdm = new StructDataMessage(am.getMailNorm(), ctx);
                                        sdm.setFileName(item.getImgName());
                                        sdm.setMailBox(infoRss.getIdRss());
                                        sdm.setUID(item.getIdRss());
                                        sdm.setIdAccount(am.getIdAccount());
                                        sdm.setContent(IOUtils.toByteArray(content));
                                        List<StructDataMessage> listDms = new ArrayList<>();
                                        listDms.add(sdm);
                                        msg.setListDatas(listDms);
                                    }
                                }

                                msg.setDate(item.getPubDate());
                                msg.setUID(item.getIdRss());
                                msg.setText(item.getDescription());
                                msg.setSubject(item.getTitle());
                                msg.setMailboxRef(item.getLink());
                                msg.setFolder(infoRss.getIdRss());
                                // The item's author is stored in the phone field of the message.
                                msg.setFromPhone(item.getAuthor());

                                // The RSS type keeps saveMessage from counting the item as unread
                                // mail, so the feed title is added as sender and the count is
                                // raised here.
                                if (saveMessage(msg, am, null, StructInfoMessage.TMessage.tmRssMsg)) {
                                    if (item.getPubDate().after(newDateLoaded))
                                        newDateLoaded = item.getPubDate();
                                    addNewAddress(infoRss.getTitle());
                                    nbNewMessage++;
                                } else
                                    continue N_boucle;
                            }
                        }

                        // The feed's date moves to the newest saved pubDate, so those items are
                        // not stored again next time.
                        infoRss.setDateCreated(newDateLoaded);
                        infoRss.setDateControl(timeLimitReload);
                        bdd.updateRssAccount(infoRss);
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.processRetrieveDataMessageRss : " + e.getMessage());
            e.printStackTrace();
        }
        sendInfoReceiving(false);
    }

    //endregion

    //region save new messages and process

    private List<StructInfoRss> getListInfosRss(StructAccountMail am) {

        // Returns an empty list when the feeds cannot be loaded. Otherwise each feed is completed
        // by getLastDateMessageRss before use.
        List<StructInfoRss> listInfos = new ArrayList<>();

        if (bdd.getListInfoRss(am.getIdAccount(), listInfos)) {
            for (StructInfoRss infos : listInfos) {
                bdd.getLastDateMessageRss(am.getIdAccount(), infos);
            }
        }

        return listInfos;
    }

    private void processRetrieveMessagesIfNeeded(StructAccountMail am, GestionRetrieveMail grm) {

        // Re-downloads whole messages the database marks for reload. Each is set to
        // tsmReloadingMail and written before the download, and the listener hears before and
        // after.
        List<StructInfoMessage> listInfos = new ArrayList<>();

        if (bdd.retrieveInfosMsgForReload(am.getIdAccount(), listInfos) && listInfos.size() > 0) {

            for (StructInfoMessage info : listInfos) {

                info.setStatusMessage(StructMessage.TStatusMessage.tsmReloadingMail);
                bdd.updateStatusMsgInfo(info.getStatusMessage(), info.getIdInfoMessage());

                preparePathFoldersSave(info.getMailBox(), am);
                sendInfoReceiving(am.getIsDefaultMail());

                if (onNewMessages != null) {
                    if (Looper.myLooper() == null) Looper.prepare();
                    onNewMessages.onEndReloaded();
                    Looper.myLooper().quit();
                }

                // The outbox flag is passed when the message lives in the account's outbox folder.
                StructMessage msg = grm.loadMessage(info, am.getMailNorm(), ctx, info.getMailBox().equals(am.getFolderOutboxName()));

                // On success the message's own status is kept. Otherwise tsmNoLoadedMail is set,
                // unless the info already reads tsmNoExitMail after loadMessage.
                if (msg != null && saveMessage(msg, am, null))
                    info.setStatusMessage(msg.getStatusMessage());
                else if (info.getStatusMessage() != StructMessage.TStatusMessage.tsmNoExitMail)
                    info.setStatusMessage(StructMessage.TStatusMessage.tsmNoLoadedMail);

                bdd.updateStatusMsgInfo(info.getStatusMessage(), info.getIdInfoMessage());
                sendInfoReceiving(false);

                if (onNewMessages != null) {
                    if (Looper.myLooper() == null) Looper.prepare();
                    onNewMessages.onEndReloaded();
                    Looper.myLooper().quit();
                }

                // A handler error or an interrupt stops the loop; the remaining messages stay
                // flagged for a later pass.
                if (grm.getLastError() != null || isInterrupted()) return;

            }
        }
    }

    /**
     * Sorts default mail accounts ahead of the others: compare(default, other) is -1 and
     * compare(other, default) is 1. Two non-default accounts compare as 0 and keep their order,
     * since Collections.sort is stable.
     */
    private class ForceDefaultFirst implements Comparator<StructAccountMail> {

        @Override
        public int compare(StructAccountMail o1, StructAccountMail o2) {

            int result;

            if (o1.getIsDefaultMail())
                result = -1;
            else if (o2.getIsDefaultMail())
                result = 1;
            else
                result = 0;

            return result;
        }
    }

    //endregion

    //region sms and mms

    private void getMessagesSmsMms(StructAccountMail am) {
        // Imports each file in the Messages/ folder that passes FilterSmsMmsFiles. A missing
        // folder or an unreadable listing simply skips the step.
        File folderSmsMms = new File(pathSmsMmsBaseFolder);
        if (folderSmsMms.exists()) {
            File[] listFiles = folderSmsMms.listFiles(new FilterSmsMmsFiles());
            if (listFiles != null && listFiles.length > 0) {
                for (File file : listFiles)
                    saveDataSmsMms(file, am);
            }
        }
    }

    /**
     * Accepts names with a txt extension whose text before the first dot parses as a long:
     * "1234.txt" and "12.34.txt" pass, while "abc.txt" and "1234.dat" do not.
     */
    private class FilterSmsMmsFiles implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {

            boolean result = false;

            try {
                boolean isCorrectExtension = FilenameUtils.getExtension(name).equalsIgnoreCase("txt");
                result = isCorrectExtension ? GestionString.tryStrToLong(name.split(Pattern.quote("."))[0]) : isCorrectExtension;
            } catch (Exception e) {
                GestionLog.logError("RetrieveMailThread FilterSmsMmsFiles : " + e.getMessage());
            }

            return result;
        }
    }

    private void saveDataSmsMms(File file, StructAccountMail am) {

        // A successfully read file is deleted whatever its mailbox. A file that fails stays and is
        // read again on the next pass.
        GestionDatasSmsMms gdsm = new GestionDatasSmsMms(file, am, bdd, account.getCtx());
        StructInfoMessage simsg = new StructInfoMessage();

        if (gdsm.getDatas(simsg)) {

            // Only inbox messages count as new. The sender's phone number is replaced by the
            // contact name when the number matches a contact.
            if (simsg.getMailBox().equals(am.getFolderInboxName())) {
                List<StructContact> listD = new ArrayList<>();
                String afficherEn = simsg.getSender();

                boolean fromContact = false;

                if (bdd.InitDestinataireFromPhoneNorm(afficherEn, am.getIdAccount(), listD) && listD.size() > 0) {
                    afficherEn = listD.get(0).getNameShow();
                    fromContact = true;
                }

                // Params are reloaded from file for each message, so a changed contact-only
                // setting takes effect without restarting the thread.
                account.getParams().loadFromFile(account);

                if (!account.getParams().getParamsPerso().isShowOnlyContact() || fromContact) {
                    nbNewMessage++;
                    if (fromsNew.length() > 0)
                        addNewAddress(afficherEn);
                    else
                        fromsNew = afficherEn;
                }
            }

            // supprimer le fichier car c'est la représentation d'un message
            file.delete();
        } else {
            GestionLog.logError("RetrieveMailThread gdsm.getDatas error ");
        }
    }

    //endregion

    //region save, add, init, process, look messages and datas

    private void tryFindAutoMailBoxSended(StructAccountMail am, GestionRetrieveMail grm) {

        // Scans folders in server order and stops at the first one containing any default name,
        // for example "INBOX.Sent" through "Sent". It is saved to the database and announced by
        // broadcast; no match leaves the outbox empty for the next pass.
        List<String> listFolders = new ArrayList<>();
        if (grm.getListFolders(listFolders)) {
            boolean isMatch = false;
            for (String folder : listFolders) {
                for (String nameSend : LIST_MAIL_BOX_SEND_DEFAULT) {
                    if (folder.contains(nameSend)) {
                        am.setFolderOutboxName(folder);
                        bdd.updateAccount(am);
                        sendInfosUpdatedBroadcast(am);
                        isMatch = true;
                        break;
                    }
                }
                if (isMatch) break;
            }
        }
    }

    /**
     * The broadcast carries the account id and a list with tsUser, and is limited to this app's
     * package by setPackage.
     */
    private void sendInfosUpdatedBroadcast(StructAccountMail am) {
        // envoyer broadcast maj infos compte
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        bundle.putLong("account", am.getIdAccount());
        List<ServiceSynchro.OnSynchro.TypeSynchro> listS = new ArrayList<>();
        listS.add(ServiceSynchro.OnSynchro.TypeSynchro.tsUser);
        bundle.putParcelableArrayList("list", (ArrayList) listS);
        intent.putExtras(bundle);
        intent.setAction(FullScreenMainActivity.INFOS_UPDATED_ACTION);
        intent.setPackage("com.bratator.FacilotabS.market");
        ctx.sendBroadcast(intent);
    }

    private void sendInfosMessagesReadAndDelete(String folder, GestionRetrieveMail grm, StructAccountMail am) {
        // Only pathBaseMsg is set here because the UID list files live there. Read marks are
        // pushed before deletes.
        pathBaseMsg = ManageDisk.getPathFile(ctx, null, am.getMailNorm() + "/" + folder + "/", ManageDisk.TFolder.tfDefault);
        sendInfosMessagesRead(grm, folder);
        sendInfosMessagesDelete(grm, folder);
    }

    private void sendInfosMessagesRead(GestionRetrieveMail grm, String folder) {
        sendInfos(TStateUID.tsuRead, grm, folder);
    }

    private void sendInfosMessagesDelete(GestionRetrieveMail grm, String folder) {
        sendInfos(TStateUID.tsuDelete, grm, folder);
    }

    /**
     * Pushes one pending UID list to the server. The main file is moved to a .tmp work file, and
     * each UID is marked seen or deleted. Once all succeed, the tmp file is removed and the next
     * batch is loaded; any failure leaves the tmp file to be resumed next pass. The method returns
     * true in every case.
     */
    private boolean sendInfos(TStateUID typeReset, GestionRetrieveMail grm, String folder) {

        List<String> listUid = new ArrayList<>();
        boolean processOk = loadUidList(listUid, typeReset);

        while (processOk) {

            for (String uid : listUid) {

                switch (typeReset) {
                    case tsuRead:
                        processOk = grm.setSeenMsg(uid, folder, true);
                        break;
                    case tsuDelete:
                        processOk = grm.deleteMsg(uid, folder);
                        break;
                }

                if (!processOk) break;
            }

            if (processOk) {
                processOk = deleteUIdListTmp(typeReset);
                if (processOk)
                    processOk = loadUidList(listUid, typeReset);
            }
        }

        return true;
    }

    /**
     * A tmp file left by an unfinished push is resumed first. Otherwise the main file is renamed
     * to tmp before reading, so the batch in progress sits apart from the main file path. Returns
     * false when neither file yields a UID.
     */
    private boolean loadUidList(List<String> listUid, TStateUID typeReset) {

        boolean result = false;

        try {
            File fileListUidTmp = null;
            File fileListUid = null;

            String pathUidTmp = null;
            String pathUid = null;

            switch (typeReset) {
                case tsuRead:
                    pathUidTmp = pathBaseMsg + StructMessage.FILE_UID_READ_TMP;
                    pathUid = pathBaseMsg + StructMessage.FILE_UID_READ;
                    break;
                case tsuDelete:
                    pathUidTmp = pathBaseMsg + StructMessage.FILE_UID_DELETE_TMP;
                    pathUid = pathBaseMsg + StructMessage.FILE_UID_DELETE;
                    break;
            }

            fileListUidTmp = new File(pathUidTmp);
            fileListUid = new File(pathUid);

            if (fileListUidTmp.exists()) {
                result = loadUidListFromFile(listUid, fileListUidTmp);
            }

            if (!result && fileListUid.exists() && fileListUid.renameTo(fileListUidTmp))
                result = loadUidListFromFile(listUid, fileListUidTmp);

        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.loadUidList : " + e.getMessage());
        }

        return result;
    }

    /**
     * Returns true when the tmp file is absent or was deleted, which allows sendInfos to load the
     * next batch.
     */
    private boolean deleteUIdListTmp(TStateUID typeReset) {

        boolean result = false;

        try {
            String pathUidTmp = null;
            switch (typeReset) {
                case tsuRead:
                    pathUidTmp = pathBaseMsg + StructMessage.FILE_UID_READ_TMP;
                    break;
                case tsuDelete:
                    pathUidTmp = pathBaseMsg + StructMessage.FILE_UID_DELETE_TMP;
                    break;
            }

            File fileListUidTmp = new File(pathUidTmp);
            result = !fileListUidTmp.exists();
            if (!result)
                result = fileListUidTmp.delete();

        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.deleteUIdListTmp : " + e.getMessage());
        }

        return result;
    }

    /**
     * Strips "null" entries and splits on newlines: "null\n12\n13\n" becomes ["12", "13"]. The
     * file is deleted when the list is still empty, and the result tells whether the list holds
     * any UID.
     */
    private boolean loadUidListFromFile(List<String> listUid, File fileListUid) {
        try {
            String datasFile = FileHelper.getDatasFile(fileListUid, ctx);
            if (datasFile != null && datasFile.length() > 0) {
                String dataFile = datasFile.replace("null\n", "").trim();
                listUid.addAll(Arrays.asList(dataFile.replace("null", "").trim().split("\n")));
                if (listUid.size() == 0) fileListUid.delete();
            }
        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.loadUidListFromFile : " + e.getMessage());
        }

        return listUid.size() > 0;
    }

    private void getPreviousMails(String folder, StructAccountMail ai, GestionRetrieveMail grm) {

        // Walks backwards from the oldest stored message of the folder and fetches at most
        // MAX_MSG_PREVIOUS messages per call.
        StructInfoMessage info = new StructInfoMessage();
        bdd.getLessHightMessage(ai.getIdAccount(), folder, false, StructInfoMessage.TMessage.tmMail, info);

        // With no stored message there is no start point, so nothing is fetched.
        if (info.getIdInfoMessage() == 0) return;

        String lastUid = info.getUid();

        List<String> listUIds = new ArrayList<>();
        listUIds.add(lastUid);

        if (info.getIdInfoMessage() != 0) {
            List<StructInfoMessage> messages = new ArrayList<>();
            // UIDs of up to 100 stored messages, bounded by the oldest message's time plus one
            // day, are passed to the handler as already known.
            if (bdd.getListMessageWithLimit(messages, ai.getIdAccount(), 100, folder, ai.getMailNorm(), info.getTimeStamp() + GestionDate.NB_MILLISECONDE_PER_DAY, "", true, false) && messages.size() > 0) {
                for (StructInfoMessage generic : messages)
                    listUIds.add(generic.getUid());
            }
        }

        int count = 0;
        boolean isFirst = true;
        StructMessage msg = null;

        // Continues until the handler returns null, a save fails, an interrupt occurs, or ten
        // messages have been tried.
        while ((isFirst || msg != null) && !isInterrupted() && count < MAX_MSG_PREVIOUS) {

            count++;
            isFirst = false;

            sendInfoReceiving(ai.getIsDefaultMail());
            // Numeric UIDs step down by one, so "1500" becomes "1499". Non-numeric ids are passed
            // unchanged and the handler chooses.
            lastUid = getValidNextUid(lastUid, false);
            msg = grm.getPreviousMessage(lastUid, listUIds, info.getTimeStamp(), folder, ai.getMailNorm(), ctx, folder.equals(ai.getFolderOutboxName()));

            if (msg != null && !isInterrupted()) {

                if (saveMessage(msg, ai, info)) {

                    lastUid = msg.getUID();
                    listUIds.add(lastUid);

                } else {
                    break;
                }
            }
        }

        sendInfoReceiving(false);
    }

    /**
     * Steps a numeric UID by one in either direction, so ("41", true) gives "42". A UID that does
     * not parse as a long is returned as is.
     */
    private String getValidNextUid(String lastUid, boolean isPos) {
        if (GestionString.tryStrToLong(lastUid)) {
            long curUid = Long.valueOf(lastUid);
            curUid += isPos ? 1 : -1;
            lastUid = String.valueOf(curUid);
        }
        return lastUid;
    }

    private void getNextMails(String folder, StructAccountMail ai, GestionRetrieveMail grm) {

        String lastUId = null;
        // Key under which each saved UID is recorded below, one key per account and folder.
        String uidLastKey = String.format(FLAG_INFO_UID_LAST, ai.getMailNorm(), folder.replace("/", "_"));
        lastUId = SharedInfosPrefs.getUidLast(uidLastKey, "-1", ctx);

        StructInfoMessage info = new StructInfoMessage();
        bdd.getMostHightMessage(ai.getIdAccount(), folder, false, StructInfoMessage.TMessage.tmMail, info);
        // The start point is the highest stored message UID, or the handler's first start id when
        // the folder has nothing stored yet.
        lastUId = info.getIdInfoMessage() == 0 ? grm.getFisrtStartIDMessage(folder) : info.getUid();

        List<String> listUIds = new ArrayList<>();
        listUIds.add(lastUId);

        if (info.getIdInfoMessage() != 0) {
            List<StructInfoMessage> messages = new ArrayList<>();
            // The limit is the start of the newest message's day minus one day: a newest message
            // at 15:00 on day D gives 00:00 on D-1. Up to 100 stored UIDs from then on are passed
            // as known.
            long timeLimite = GestionDate.getMinTimeForDay(info.getTimeStamp()) - GestionDate.NB_MILLISECONDE_PER_DAY;
            if (bdd.getListMessageWithLimit(messages, ai.getIdAccount(), 100, folder, ai.getMailNorm(), timeLimite, "", false, false) && messages.size() > 0) {
                for (StructInfoMessage generic : messages)
                    listUIds.add(generic.getUid());
            }
        }

        boolean isFirst = true;
        StructMessage msg = null;

        // Unlike getPreviousMails there is no count cap. The loop stops on a null message, the -1
        // marker, a failed save, an interrupt, or a lost token.
        while ((isFirst || msg != null) && !isInterrupted()) {

            isFirst = false;

            sendInfoReceiving(ai.getIsDefaultMail());
            lastUId = getValidNextUid(lastUId, true);
            msg = grm.getNextMessage(lastUId, listUIds, info.getTimeStamp(), folder, ai.getMailNorm(), ctx, folder.equals(ai.getFolderOutboxName()));

            if (msg != null && !isInterrupted() && isValidThread()) {

                // An id of -1 is the handler's failure marker. It stops the folder and keeps the
                // sync date from being saved.
                if (msg.getIdMessage() == -1) {
                    retrieveDataFailed = true;
                    break;
                }

                if (gestionSynchroInfosMails != null)
                    gestionSynchroInfosMails.onInfosMailUsed(grm.getInfosMail(), null);

                if (saveMessage(msg, ai, info)) {

                    lastUId = msg.getUID();
                    listUIds.add(lastUId);
                    // The UID is recorded after every saved message, so progress is kept if the
                    // thread stops midway.
                    SharedInfosPrefs.setUidLast(uidLastKey, lastUId, ctx);

                } else {
                    break;
                }
            } else {
                break;
            }
        }

        sendInfoReceiving(false);
    }

    /**
     * Plain mail is the default type for messages from the mail handlers.
     */
    private boolean saveMessage(StructMessage msg, StructAccountMail ai, StructInfoMessage infoAdded) {
        return saveMessage(msg, ai, infoAdded, StructInfoMessage.TMessage.tmMail);
    }

    /**
     * Attachments are saved first, and a failing one stops the message from being written. The
     * message file goes to pathBaseMsg under the info's file name and is then indexed. Unread mail
     * updates the new-message and image counters, and infoAdded receives a copy so callers can
     * track the UID they reached.
     */
    private boolean saveMessage(StructMessage msg, StructAccountMail ai, StructInfoMessage infoAdded, StructInfoMessage.TMessage typeMessage) {

        boolean isOk = true;
        msg.setIdAccount(ai.getIdAccount());

        // Counters are per message, so documents are numbered from 1 and only this message's
        // images are added to nbNewImages.
        nbDocMessage = 0;
        nbNewImagesMsgCurrent = 0;

        if (msg.getListDatas().size() > 0) {
            for (StructDataMessage sdm : msg.getListDatas()) {

                if (sdm.isImage()) {
                    isOk = saveDataImage(sdm, true, ai);
                } else if (sdm.getContentType().contains("application/zip")) {
                    isOk = saveDataZip(ai, sdm, true);
                } else if (!sdm.getContentType().contains("image")) {
                    nbDocMessage++;
                    isOk = saveDataFile(sdm, nbDocMessage, true, ai);
                }

                if (!isOk) break;
            }
        }

        if (isOk && !isInterrupted()) {

            StructInfoMessage info = new StructInfoMessage();
            info.setTimeStamp(msg.getDate().getTime());
            info.setMessage(msg, typeMessage);

            // A failed file write returns false without touching the database, which makes the
            // fetch loops stop.
            if (msg.saveToFile(new File(pathBaseMsg + info.getNameFile()), false)) {

                isOk = bdd.addMailInfos(info);

                // Links are written in both directions so that each message can find the other.
                if(info.getUidLinks().length() > 0) {
                    bdd.setUidLink(info.getIdAccount(), info.getUid(), info.getUidLinks(), info.getMailBox(), info.getMailBoxLink());
                    bdd.setUidLink(info.getIdAccount(), info.getUidLinks(), info.getUid(), info.getMailBoxLink(), info.getMailBox());
                }

                // Only unread plain mail adds its images and is counted; RSS messages are counted
                // by their caller.
                if (!msg.isSeen() && typeMessage == StructInfoMessage.TMessage.tmMail) {
                    nbNewImages += nbNewImagesMsgCurrent;
                String personal = msg.getFrom().get(0).getPersonal();
                // The display name falls back from the contact's name to the sender's personal
                // name, and then to the address.
                String afficherEn = personal == null || personal.equals("") ? msg.getFrom().get(0).getAddress() : msg.getFrom().get(0).getPersonal();
                boolean isFrom = false;

                if (msg.getFrom().get(0).getAddress() != null && msg.getFrom().get(0).getAddress().length() > 0) {
                    List<StructContact> destinataires = new ArrayList<>();
                    bdd.InitDestinataireFromMail(msg.getFrom().get(0).getAddress(), ai.getIdAccount(), destinataires);
                    isFrom = destinataires.size() > 0;
                    if(isFrom && destinataires.get(0).getNameShow().length() > 0)
                        afficherEn = destinataires.get(0).getNameShow();
                }

                    account.getParams().loadFromFile(account);

                    // With the contact-only setting on, senders that match no contact are saved
                    // but not counted.
                    if(!account.getParams().getParamsPerso().isShowOnlyContact() || isFrom) {
                        nbNewMessage++;
                        if (fromsNew.length() > 0)
                            addNewAddress(afficherEn);
                        else
                            fromsNew = afficherEn;
                    }
                }

                // The copy happens only when the database insert succeeded, so a failed insert
                // leaves infoAdded at the previous message.
                if (isOk && infoAdded != null) {
                    infoAdded.copy(info);
                }
            } else {
                isOk = false;
            }
        } else {
            isOk = false;
        }

        return isOk;
    }

    /**
     * Duplicates are detected by substring: with fromsNew "Team A", adding "Team" is skipped
     * because it is already contained.
     */
    private void addNewAddress(String afficherEn) {
        if (fromsNew.length() == 0)
            fromsNew = afficherEn;
        else if (!fromsNew.contains(afficherEn))
            fromsNew += ctx.getString(R.string.separator_sender) + afficherEn;
    }

    /**
     * Saves one image part and returns whether it is stored. The file name is reduced to its last
     * path segment, and an existing row is looked up by name, mailbox and UID. If that row exists
     * and is not flagged trReload and its file exists, or if sendChangeList is false, the existing
     * file is used.
     */
    private boolean saveDataImage(StructDataMessage sdm, boolean sendChangeList, StructAccountMail am) {

        boolean isOk = false;

        try {
            sdm.setFileName(FilenameUtils.getName(sdm.getFileName()));
            StructDataMessage dataExist = new StructDataMessage(am.getMailNorm(), ctx);
            account.retriveDataMailFromNameAndFolderAndUID(dataExist, sdm.getFileName(), sdm.getMailBox(), sdm.getUID(), am.getIdAccount());
            File fileSet = new File(sdm.getPathImg(am.getMailNorm()));

            // && binds tighter than ||, so when sendChangeList is false the existing file alone
            // decides the result.
            if (!sendChangeList || dataExist.getIdData() != 0 && dataExist.getFlagReload() != StructDataMessage.TReload.trReload && fileSet.exists()) {
                isOk = fileSet.exists();
            } else {

                if (sdm.getContent() != null) {

                    // Any old file is removed before the replacement is written.
                    if (dataExist.getIdData() != 0)
                        dataExist.deleteFile();

                    // From Android Q the bytes go through a FileProvider URI under
                    // pathBaseImg/<uid>/. Older versions write a .tmp file and rename it, so a
                    // partial write never takes the final name.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                        File fileTmp = new File(pathBaseImg + sdm.getUID() + "/" + sdm.getFileName());
                        fileTmp.getParentFile().mkdirs();
                        ContentResolver resolver = ctx.getContentResolver();

                        Uri uri = FileProvider.getUriForFile(ctx, "com.bratator.FacilotabS.market.provider", fileTmp);

                        if (uri != null) {
                            OutputStream out = resolver.openOutputStream(uri);
                            if (out != null) {
                                out.write(sdm.getContent(), 0, sdm.getContent().length);
                                out.flush();
                                out.close();
                                sdm.setFileName(fileSet.getName());
                                isOk = true;
                            }
                        }
                    } else {
                        String pathFileTemp = pathBaseImg + sdm.getUID() + "/" + sdm.getFileName() + ".tmp";
                        File fileWriteTemp = new File(pathFileTemp);
                        fileWriteTemp.getParentFile().mkdirs();
                        FileOutputStream fos = new FileOutputStream(pathFileTemp);
                        fos.write(sdm.getContent(), 0, sdm.getContent().length);
                        fos.close();
                        fileSet = new File(fileWriteTemp.getParent(), sdm.getFileName());
                        isOk = fileWriteTemp.renameTo(fileSet);
                        if (isOk) sdm.setFileName(fileSet.getName());
                    }
                } else {
                    // A part without content becomes a new row flagged trReloadAuto and counts as
                    // success. Outbox rows get a priority equal to the date in milliseconds, or 1
                    // when there is no date.
                    if (dataExist.getIdData() == 0) {
                        sdm.setFlagReload(StructDataMessage.TReload.trReloadAuto);
                        if (sdm.getMailBox().equals(am.getFolderOutboxName()))
                            sdm.setPriority(sdm.getDate() != null ? sdm.getDate().getTime() : 1);
                    }
                    isOk = true;
                }
            }

            if (isOk) {

                // Dimensions are reset and the bytes released once stored, so the row carries no
                // content.
                sdm.setWidth(-1);
                sdm.setHeight(-1);
                sdm.setContent(null);

                // trReloadAuto is kept so the row stays queued for the end-of-pass reload; any
                // other flag is cleared.
                if (sdm.getFlagReload() != StructDataMessage.TReload.trReloadAuto)
                    sdm.setFlagReload(StructDataMessage.TReload.trnull);

                String pathFile = sdm.getPathImg(am.getMailNorm());
                // The stored image is resized in place to three times the tablet screen size from
                // resources.
                GestionImage.createMiniature(pathFile, pathFile, ctx.getResources().getInteger(R.integer.width_screen_tab) * 3,
                        ctx.getResources().getInteger(R.integer.height_screen_tab) * 3, true);

                // Only a newly added row counts as a new image; an existing row is updated under
                // its old id.
                if (dataExist.getIdData() == 0) {
                    isOk = bdd.addImageMail(sdm);
                    if (isOk)
                        nbNewImagesMsgCurrent++;
                } else {
                    sdm.setIdData(dataExist.getIdData());
                    isOk = bdd.updateImageMail(sdm);
                }

                if (fileSet.exists()) {
                    FileHelper.sendRequestNewFileAdded(ctx, fileSet);
                }
            }

        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.saveDataImage : " + e.getMessage());
        }

        return isOk;
    }

    /**
     * Writes the zip to pathBaseImg, extracts it to a fresh cache folder, and stores every entry
     * through addFilesInFolders. The zip and the cache folder are deleted afterwards, and success
     * also requires the zip to be deleted. Without content, a new row with size 0x0 flagged
     * trReloadAuto is added instead.
     */
    private boolean saveDataZip(StructAccountMail am, StructDataMessage sdm, boolean sendChangeList) {
        boolean isOk = false;
        try {

            if (sdm.getContent() != null) {

                sdm.setFileName(FilenameUtils.getName(sdm.getFileName()));
                File fileSet = new File(sdm.getPathImg(am.getMailNorm()));

                // The zip is written only for a new row, a trReload row, or a missing file;
                // otherwise the file already present is used.
                if (sendChangeList && (sdm.getIdData() == 0 || sdm.getFlagReload() == StructDataMessage.TReload.trReload || !fileSet.exists())) {

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

                        File fileTmp = new File(pathBaseImg + sdm.getFileName());
                        fileTmp.getParentFile().mkdirs();
                        ContentResolver resolver = ctx.getContentResolver();

                        Uri uri = FileProvider.getUriForFile(ctx, "com.bratator.FacilotabS.market.provider", fileTmp);

                        if (uri != null) {
                            OutputStream out = resolver.openOutputStream(uri);
                            if (out != null) {
                                out.write(sdm.getContent(), 0, sdm.getContent().length);
                                out.flush();
                                out.close();
                                isOk = true;
                            }

                        }
                    } else {
                        String pathFileTemp = pathBaseImg + sdm.getFileName() + ".tmp";
                        FileOutputStream fos = new FileOutputStream(pathFileTemp);
                        fos.write(sdm.getContent(), 0, sdm.getContent().length);
                        fos.close();
                        File fileWriteTemp = new File(pathFileTemp);

                        // A unique name is taken so an existing file with the same name is not
                        // overwritten.
                        fileSet = FileHelper.getUniqueFileFromPath(pathBaseImg, sdm.getFileName());
                        isOk = fileWriteTemp.renameTo(fileSet);
                    }

                } else {
                    isOk = fileSet.exists();
                }

                String pathCache = ManageDisk.getPathFile(ctx, null, sdm.getUID(), ManageDisk.TFolder.tfCache);
                File fileFolder = new File(pathCache);

                // Picks a cache folder that does not exist yet: if the UID folder exists,
                // "42(0)/", "42(1)/" and so on are tried until one is free.
                int count = 0;
                while (fileFolder.exists()) {
                    pathCache = ManageDisk.getPathFile(ctx, null, sdm.getUID() + "(" + count + ")/", ManageDisk.TFolder.tfCache);
                    fileFolder = new File(pathCache);
                    count++;
                }
                fileFolder.mkdirs();
                if (isOk && FileHelper.unzip(fileSet.getPath(), pathCache)) {
                    isOk = addFilesInFolders(fileFolder, sdm, am);
                }
                // The zip is deleted even when extraction failed, and a failed delete turns the
                // result false.
                isOk = fileSet.delete() && isOk;
                FileUtils.deleteDirectory(fileFolder);
            } else {
                if (sdm.getIdData() == 0) {
                    sdm.setFlagReload(StructDataMessage.TReload.trReloadAuto);
                    if (sdm.getMailBox().equals(am.getFolderOutboxName()))
                        sdm.setPriority(sdm.getDate() != null ? sdm.getDate().getTime() : 1);
                    sdm.setWidth(0);
                    sdm.setHeight(0);
                    isOk = bdd.addImageMail(sdm);
                }
            }

        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.saveDataZip : " + e.getMessage());
        }

        return isOk;
    }

    /**
     * Walks the extracted tree depth-first and moves each file to a unique name under
     * pathBaseImg/<uid>/. A copy of the zip's row is made for each file and saved with
     * sendChangeList false, so the save methods only register the moved file. Any failure stops
     * the walk.
     */
    private boolean addFilesInFolders(File folderCache, StructDataMessage sdm, StructAccountMail am) {
        boolean isOk = true;
        try {
            File[] files = folderCache.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    isOk = addFilesInFolders(file, sdm, am);
                } else {
                    StructDataMessage dataExist = new StructDataMessage(am.getMailNorm(), ctx);
                    account.retriveDataMailFromNameAndFolderAndUID(dataExist, file.getName(), sdm.getMailBox(), sdm.getUID(), am.getIdAccount());

                    // On a forced reload the previous file of the same name is removed first.
                    if (dataExist.getIdData() != 0 && sdm.getFlagReload() == StructDataMessage.TReload.trReload)
                        dataExist.deleteFile();

                    StructDataMessage dbtmp = new StructDataMessage(sdm, ctx);

                    File fSave = FileHelper.getUniqueFileFromPath(pathBaseImg + sdm.getUID() + "/", file.getName());
                    fSave.getParentFile().mkdirs();
                    isOk = file.renameTo(fSave);

                    if (isOk) {
                        dbtmp.setFileName(fSave.getName());
                        // The content type is reset and read back, leaving StructDataMessage to
                        // supply it for the moved file.
                        dbtmp.setContentType(null);
                        // trReloadAuto becomes trnull because the extracted file now exists
                        // locally.
                        dbtmp.setFlagReload(sdm.getFlagReload() == StructDataMessage.TReload.trReloadAuto ? StructDataMessage.TReload.trnull : sdm.getFlagReload());
                        String contentType = dbtmp.getContentType();

                        if(contentType != null) {

                            if (dbtmp.isImage()) {
                                isOk = saveDataImage(dbtmp, false, am);
                            } else if (contentType.contains("application/zip")) {
                                isOk = saveDataZip(am, dbtmp, false);
                            } else {
                                nbDocMessage++;
                                isOk = saveDataFile(dbtmp, nbDocMessage, false, am);
                            }
                        } else {
                            isOk = true;
                            GestionLog.logError("error contentType file.getName() : " + file.getName());
                            GestionLog.logError("error contentType fSave.getName() : " + fSave.getName());
                        }
                    }
                }

                if (!isOk) break;
            }
        } catch (Exception e) {
            isOk = false;
            GestionLog.logError("error RetrieveMailThread.addFilesInFolders : " + e.getMessage());
        }

        return isOk;
    }

    /**
     * Follows saveDataImage without the Android Q branch. The row width stores the document's
     * index within its message (the third document gets width 3) and the height is 0.
     */
    private boolean saveDataFile(StructDataMessage dbSet, int index, boolean sendChangeList, StructAccountMail am) {
        boolean isOk = false;
        try {

            dbSet.setFileName(FilenameUtils.getName(dbSet.getFileName()));
            StructDataMessage dataExist = new StructDataMessage(am.getMailNorm(), ctx);
            account.retriveDataMailFromNameAndFolderAndUID(dataExist, dbSet.getFileName(), dbSet.getMailBox(), dbSet.getUID(), am.getIdAccount());
            File fileSet = new File(dbSet.getPathImg(am.getMailNorm()));

            if (!sendChangeList || (dataExist.getIdData() != 0 && dataExist.getFlagReload() != StructDataMessage.TReload.trReload && fileSet.exists()))
                isOk = fileSet.exists();
            else {

                if (dbSet.getContent() != null) {

                    if (dataExist.getIdData() != 0)
                        dataExist.deleteFile();

                    String pathFileTemp = pathBaseImg + dbSet.getUID() + "/" + dbSet.getFileName() + ".tmp";
                    File fileWriteTemp = new File(pathFileTemp);
                    fileWriteTemp.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(pathFileTemp);
                    fos.write(dbSet.getContent(), 0, dbSet.getContent().length);
                    fos.close();
                    fileSet = new File(fileWriteTemp.getParent(), dbSet.getFileName());
                    isOk = fileWriteTemp.renameTo(fileSet);

                    if (isOk) dbSet.setFileName(fileSet.getName());

                } else {
                    if (dataExist.getIdData() == 0) {
                        dbSet.setFlagReload(StructDataMessage.TReload.trReloadAuto);
                        if (dbSet.getMailBox().equals(am.getFolderOutboxName()))
                            dbSet.setPriority(dbSet.getDate() != null ? dbSet.getDate().getTime() : 1);
                    }
                    isOk = true;
                }
            }

            if (isOk) {

                dbSet.setWidth(index);
                dbSet.setHeight(0);

                if (dbSet.getFlagReload() != StructDataMessage.TReload.trReloadAuto)
                    dbSet.setFlagReload(StructDataMessage.TReload.trnull);

                if (dataExist.getIdData() == 0) {
                    isOk = bdd.addImageMail(dbSet);
                    // Only a new video row counts toward the message's new images.
                    if (isOk && dbSet.isVideo())
                        nbNewImagesMsgCurrent++;
                } else {
                    dbSet.setIdData(dataExist.getIdData());
                    isOk = bdd.updateImageMail(dbSet);
                }

                if (fileSet.exists()) {
                    FileHelper.sendRequestNewFileAdded(ctx, fileSet);
                }
            }

        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.saveDataImage : " + e.getMessage());
        }

        return isOk;
    }

    /**
     * Both width and height must reach SIZE_IMG_LIMIT: 300x300 passes, 299x800 fails.
     */
    private boolean isValidPicture(StructDataMessage dbTest) {

        boolean isOk = false;

        try {
            isOk = dbTest.getWidth() >= SIZE_IMG_LIMIT && dbTest.getHeight() >= SIZE_IMG_LIMIT;
        } catch (Exception e) {
            GestionLog.logError("error RetrieveMailThread.isValidPicture : " + e.getMessage());
        }


        return isOk;
    }

    //endregion

    //endregion

}
