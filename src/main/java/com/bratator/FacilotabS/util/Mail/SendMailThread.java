/*
 * A background thread that repeatedly drains a folder of queued message files, sends each one,
 * then sleeps before the next pass. Gmail-type accounts go through GestionApiGmail and all other
 * accounts through GestionSMTP. A value stored in shared preferences at start marks which instance
 * owns the queue, and a thread stops looping once that stored value differs from its own. Sent
 * files move to a save folder and oversized ones to a too-large folder. For the default account,
 * an oversized message raises a main-thread dialog whose buttons requeue it without attachments or
 * discard it.
 */
package com.bratator.FacilotabS.util.Mail;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.Gmail.GestionApiGmail;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.FacilotabS.util.parametres.StructParamsGlobal;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionMessage;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendMailThread extends Thread {
    /**
     * Preference key holding the owning thread's creation value; run and isValidThread spell the
     * same key inline.
     */
    private final String NAME_FLAG_SAVE_TIME = "save_time_thread_valid_send";
    /**
     * Base pause between passes; each pass that ends in error doubles it, so 120 s, 240 s, 480 s
     * and so on, until the cap below.
     */
    private final int TIME_WAIT = 120 * 1000; // 2 minutes
    /**
     * Upper bound for the doubled pause: after five consecutive error passes 3840 s would be
     * reached, so it is clamped to 3600 s.
     */
    private final int MAX_TIME_WAIT = 60*60*1000; // 1 h
    /**
     * Sleep slice; waiting in one-second steps lets interruption or loss of ownership end the wait
     * within about a second.
     */
    private final int TIME_WAIT_PART = 1000; // 1 s
    private long timeCreateThread;
    /**
     * Set when a sender reports a last error; it stops the current pass and lengthens the next
     * pause.
     */
    private boolean existError;
    private int validTimeWait;
    /**
     * Loop flag for sleepThread, forced back to true after each wait so the next wait starts.
     */
    private boolean canSleep;
    private Dialog msgTooLarge; // Dialog shown when a message is too large to send

    private OnError onError;
    public static final String FOLDER_SEND_MAIL = "SendMail/";
    public static final String FOLDER_SAVE_SEND_MAIL = "saveSendMail/";
    public static final String FOLDER_SAVE_TOO_LARGE_MSGS = "tooLargeMsgs/";
    public static final String FILE_NAME_SENDING = "sending.txt";
    private Context ctx;
    private StructAccount account;
    private Handler handler;
    private String pathFilesBaseMsg;
    private FacilotabBdd bdd;
    private String fileSendingPath;

    private GestionSynchroInfosMails gestionSynchroInfosMails;

    /**
     * Server definitions keyed as looked up by account email domain; both maps are replaced on
     * every pass.
     */
    private Map<String, List<StructInfosMail>> listImaps = new HashMap<String, List<StructInfosMail>>();
    private Map<String, List<StructInfosMail>> listSmtps = new HashMap<String, List<StructInfosMail>>();

    private GestionApiGmail gag;

    private GestionSMTP gsmtp;
    /**
     * Address the cached SMTP client was built for, compared to decide reuse.
     */
    private String gsmtpEmail;

    public SendMailThread(Context ctx, StructAccount account) {
        super();
        this.account = account;
        this.ctx = ctx;
        handler = new Handler(Looper.getMainLooper());
        timeCreateThread = 0;
        // Identity of this instance, later compared with the stored preference value to detect a
        // newer owner.
        timeCreateThread = GestionDate.getTimeToday();
        pathFilesBaseMsg = ManageDisk.getPathFile(this.ctx, null,FOLDER_SEND_MAIL, ManageDisk.TFolder.tfDefault);
        bdd = new FacilotabBdd(this.ctx);
        existError = false;
        validTimeWait = TIME_WAIT;
        canSleep = true;
        msgTooLarge = null;

        // Marker file that exists only while a message is being handed to a sender.
        fileSendingPath = ManageDisk.getPathFile(this.ctx, FILE_NAME_SENDING, null, ManageDisk.TFolder.tfDefault);
    }

    @Override
    public void run() {
        // Claiming the key here makes any older instance fail isValidThread on its next check and
        // leave its loop.
        SharedInfosPrefs.setDataLong("save_time_thread_valid_send", timeCreateThread, ctx);
        // A marker left by an earlier run is removed before any work starts.
        deleteFileSending();
        try {
            // Each iteration is one pass over all accounts followed by a pause; the loop ends on
            // interruption or once another instance owns the key.
            while (!isInterrupted() && isValidThread()) {
                actionThread();
                if (!isInterrupted())
                    sleepThread();
            }
        } catch (InterruptedException interruptedException) {
            // An interrupt during sleep lands here, ending the thread normally.
            GestionLog.logWarning("error SendMailThread.run.InterruptedException : " + interruptedException.getMessage());
        } catch (Exception exception) {
            GestionLog.logError("error SendMailThread.run.Exception : " + exception.getMessage());
        }
        // Reached on every exit path, so no sending marker outlives the thread.
        deleteFileSending();
    }

    public void setGestionSynchroInfosMails(GestionSynchroInfosMails gestionSynchroInfosMails) {
        this.gestionSynchroInfosMails = gestionSynchroInfosMails;
    }

    /**
     * The pause is 120 s after a clean pass; after an error it doubles from the previous pause.
     * With 120000 ms, timeSleep reaches 120000 on the 120th step, where canSleep turns false, so
     * 119 one-second sleeps occur.
     */
    private void sleepThread() throws Exception {
        if (existError) {
            existError = false;
            validTimeWait = Math.min(validTimeWait*2, MAX_TIME_WAIT);
        } else {
            validTimeWait = TIME_WAIT;
        }

        int timeSleep = 0;
        while (canSleep && !isInterrupted() && isValidThread()) {
            timeSleep += TIME_WAIT_PART;
            canSleep = timeSleep < validTimeWait;
            if (canSleep)
                sleep(TIME_WAIT_PART);
        }
        canSleep = true;
    }

    public void setOnError(OnError onError) {
        this.onError = onError;
    }

    /**
     * Re-reads domaines.xml on each pass; if the file is absent both maps stay empty and every
     * SMTP domain lookup yields null.
     */
    private void loadInfoImapSmtp() {
        File file = ManageDisk.getFile(account.getCtx(), "domaines.xml", null, ManageDisk.TFolder.tfDefault);

        listImaps = new HashMap<String, List<StructInfosMail>>();
        listSmtps = new HashMap<String, List<StructInfosMail>>();

        if (file.exists())
            GestionXmlInfosMail.loadDataXmlInfosMail(file.getPath(), listImaps, listSmtps);
    }

    /**
     * One sending pass: the main account first, then each associated account, each trying every
     * queued file; any exception is logged and the pass ends.
     */
    private void actionThread() {
        try {
            loadInfoImapSmtp();

            List<StructAccountMail> listAccountMails = new ArrayList<StructAccountMail>();
            listAccountMails.add(account);
            listAccountMails.addAll(account.getListAssociate());

            File folder = new File(pathFilesBaseMsg);
            for (StructAccountMail accountMail : listAccountMails) {
                // An error from a previous account in this pass ends the pass, leaving the
                // remaining files for after the lengthened pause.
                if (existError)
                    return;

                if (folder.exists() && folder.listFiles().length > 0) {
                    if (accountMail.getTypeMail() == StructAccountMail.TMail.tmGmail) {

                        // The Gmail client is reused only while it is connected and bound to this
                        // same email; otherwise a fresh one is set up for this account.
                        if (gag == null || !gag.isConnected() || gag.getAccount() == null || !gag.getAccount().getEmail().equals(accountMail.getEmail())) {
                            gag = new GestionApiGmail(ctx, null);
                            gag.setAccount(accountMail, null);
                        }
                        if (gag.getAccount() != null)
                            readFilesMsg(accountMail, gag);

                    } else {
                        // The SMTP client is rebuilt when it is missing or bound to another
                        // address, and reused otherwise.
                        if (gsmtp == null || gsmtpEmail == null || !gsmtpEmail.equals(accountMail.getEmail())) {
                            gsmtp = new GestionSMTP(accountMail, listSmtps.get(accountMail.getEmailDomaine()));
                            gsmtpEmail = accountMail.getEmail();
                        }

                        // Files are sent only when the SMTP client reports no setup error;
                        // otherwise they stay queued for a later pass.
                        if (gsmtp.getTypeError() == GestionSMTP.TErrorSMTP.teiNull)
                            readFilesMsg(accountMail, gsmtp);
                        else
                            GestionLog.logError("SendMailThread error valid smtp : " + gsmtp.getTypeError());
                    }

                    // Only the default account checks oversized messages, and only while no dialog
                    // is recorded as open.
                    if (accountMail.getIsDefaultMail() && msgTooLarge == null)
                        readFilesMsgTooLarge(accountMail);
                }
            }
        } catch (Exception exception) {
            GestionLog.logError("error SendMailThread.actionThread : " + exception.getMessage());
        }

    }

    /**
     * A stored value of -1 counts as unclaimed: this thread writes its own value and continues.
     * Any other value must equal this instance's value.
     */
    private boolean isValidThread() {
        long timeResponse = SharedInfosPrefs.getDataLong("save_time_thread_valid_send", ctx);
        boolean result = timeResponse == -1 || timeResponse == timeCreateThread;
        if (timeResponse == -1)
            SharedInfosPrefs.setDataLong("save_time_thread_valid_send", timeCreateThread, ctx);
        return result;
    }

    /**
     * Writing "1" creates the marker and passing false removes it, so the file's presence alone
     * signals an active send.
     */
    private void sendInfoSending(boolean isSending) {
        if (isSending)
            FileHelper.setDataFile(fileSendingPath, "1", ctx);
        else
            deleteFileSending();
    }

    private void deleteFileSending() {
        try {
            File file = new File(fileSendingPath);
            if (file.exists())
                file.delete();
        } catch (Exception exception) {
            GestionLog.logError("error SendMailThread.deleteFileSending : " + exception.getMessage());
        }
    }

    /**
     * A file is deleted only when readAndSendFileMsg returns true. If the file was already moved
     * to the save folder, the delete finds nothing at the old path and the saved copy stays.
     * Subfolders are skipped by the isFile check.
     */
    private void readFilesMsg(StructAccountMail accountMail, GestionSendMail gestionSendMail) throws Exception {
        File folder = new File(pathFilesBaseMsg);
        if (folder.exists()) {

            for (File fileMsg : folder.listFiles()) {
                if (fileMsg.isFile() && readAndSendFileMsg(fileMsg, accountMail, gestionSendMail))
                    fileMsg.delete();

                // The marker is cleared after every file, whatever the outcome.
                sendInfoSending(false);
                if (isInterrupted() || existError)
                    return;
            }
        }
    }

    /**
     * Stops after the first unreadable file is deleted. Otherwise scanning continues, because
     * prepareMsgForTooLargeSend always returns false, so each matching file posts its own dialog.
     */
    private void readFilesMsgTooLarge(StructAccountMail accountMail) throws Exception {
        File folder = new File(pathFilesBaseMsg + FOLDER_SAVE_TOO_LARGE_MSGS);
        if (folder.exists()) {
            for (File fileMsg : folder.listFiles()) {
                if (fileMsg.isFile() && readAndMsgUser(fileMsg, accountMail))
                    return;
                if (isInterrupted() || existError)
                    return;
            }
        }
    }

    /**
     * Returns true when the caller may delete the file: after a successful send, or when the file
     * cannot be loaded. Files belonging to another account return false and stay for that
     * account's turn.
     */
    private boolean readAndSendFileMsg(File fileMsg, StructAccountMail accountMail, GestionSendMail gestionSendMail) {
        boolean result = false;
        try {
            StructMessage msg = new StructMessage(accountMail.getMailNorm(), ctx);
            if (msg.loadFromFile(fileMsg, true, bdd, accountMail.getMailNorm())) {
                if (msg.getIdAccount() == accountMail.getIdAccount()) {
                    sendInfoSending(true);
                    if (!isInterrupted() && isValidThread() && gestionSendMail.sendMail(msg)) {
                        if (gestionSynchroInfosMails != null)
                            gestionSynchroInfosMails.onInfosMailUsed(null, gestionSendMail.getInfosMail());

                        // A reference link is stored only when the message carries a non-empty
                        // uid, a non-empty mailbox and a positive account id.
                        if (msg.getUidRef() != null && msg.getUidRef().length() > 0 && msg.getMailboxRef() != null && msg.getMailboxRef().length() > 0 && msg.getIdAccount() > 0)
                            bdd.setUidLink(msg.getIdAccount(), msg.getUidRef(), "0", msg.getMailboxRef(), "");

                        result = true;

// Save Send mail
                        if (gestionSendMail.getInfosMail() != null && gestionSendMail.getInfosMail().getSendbox().length() > 0) {
                            String fileBaseName = fileMsg.getParent() + "/" + FOLDER_SAVE_SEND_MAIL;
                            File fileBase = new File(fileBaseName);

                            if (!fileBase.exists())
                                fileBase.mkdirs();
                            fileMsg.renameTo(new File(fileBaseName + fileMsg.getName()));
                        }
                        result = true;
                    } else if (!isInterrupted() && isValidThread() && msg.isTooLargeForSend()) {
                        String fileBaseName = fileMsg.getParent() + "/" + FOLDER_SAVE_TOO_LARGE_MSGS;
                        File fileBase = new File(fileBaseName);

                        if (!fileBase.exists())
                            fileBase.mkdirs();
                        fileMsg.renameTo(new File(fileBaseName + fileMsg.getName()));
                    }

                    // Any recorded sender error marks the pass as failed, which doubles the next
                    // pause. It is then cleared so the following pass starts fresh.
                    if (gestionSendMail.getLastError() != null) {
                        existError = true;
                        gestionSendMail.setLastError(null);
                    }
                }
            } else {
                GestionLog.logError("SendMailThread loadFromFile error : ");
                result = true;
            }
        } catch (Exception exception) {
            GestionLog.logError("error SendMailThread.readAndSendFileMsg : " + exception.getMessage());
        }
        return result;
    }

    /**
     * Returns true only when the file cannot be loaded, in which case it is deleted here.
     */
    private boolean readAndMsgUser(File fileMsg, StructAccountMail accountMail) {
        boolean result = false;
        try {
            StructMessage msg = new StructMessage(accountMail.getMailNorm(), ctx);
            if (msg.loadFromFile(fileMsg, true, bdd, accountMail.getMailNorm())) {
                if (msg.getIdAccount() == accountMail.getIdAccount()) {
                    result = prepareMsgForTooLargeSend(fileMsg, msg, accountMail);
                }
            } else {
                GestionLog.logError("SendMailThread loadFromFile error : ");
                fileMsg.delete();
                result = true;
            }
        } catch (Exception exception) {
            GestionLog.logError("error SendMailThread.readAndMsgUser : " + exception.getMessage());
        }
        return result;
    }

    /**
     * The dialog must be built on the main thread, so it is posted there and msgTooLarge is set
     * later on that thread. The method itself always returns false.
     */
    private boolean prepareMsgForTooLargeSend(final File fileMsg, final StructMessage msg, final StructAccountMail accountMail) {
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    StructParamsGlobal spg = new StructParamsGlobal(ctx);
                    spg.loadFromFile(accountMail);

                    HashMap<Integer, Integer> listBtnsName = new HashMap<Integer, Integer>();
                    // The right button requeues without attachments; the left one discards the
                    // message.
                    listBtnsName.put(R.string.BTN_POS_RIGHT, R.string.txt_btn_sending_without_file);
                    listBtnsName.put(R.string.BTN_POS_LEFT, R.string.txt_btn_cancel_sending);
                    // Les method a lancer lors du click d'un bouton
                    HashMap<Integer, GestionMessage.Function> listBtnsEvents = new HashMap<Integer, GestionMessage.Function>();
                    listBtnsEvents.put(R.string.BTN_POS_RIGHT, new ActionSendWitoutFile(fileMsg, msg));
                    listBtnsEvents.put(R.string.BTN_POS_LEFT, new ActionCancelMsg(fileMsg));

                    msgTooLarge = GestionMessage.showAlertDialog(ctx, spg.getParamsPerso().getTextSize(),
                            null,
                            ctx.getString(R.string.msg_sending_too_large),
                            listBtnsName, listBtnsEvents, true, null, false);
                }
            });
        } catch (Exception exception) {
            GestionLog.logError("error SendMailThread.prepareMsgForTooLargeSend : " + exception.getMessage());
        }
        return false;
    }

    /**
     * Clearing the reference lets the next default-account pass raise a dialog again.
     */
    private void closeMsgTooLarge() {
        if (msgTooLarge != null) {
            GestionMessage.forceDismiss(msgTooLarge);
            msgTooLarge = null;
        }
    }

    public interface OnError {
        void onError(String msgError);
    }

    /**
     * Empties the attachment list, then writes the message back into the send queue under the same
     * file name so a later pass sends it. Finally it deletes the too-large copy and closes the
     * dialog.
     */
    private class ActionSendWitoutFile implements GestionMessage.Function {
        private File fMsg;
        private StructMessage msg;

        public ActionSendWitoutFile(File fMsg, StructMessage msg) {
            this.fMsg = fMsg;
            this.msg = msg;
        }

        @Override
        public void runFunction() {
            msg.setListDatas(new ArrayList<>()); // Supprimer les fichiers joints
            msg.saveToFile(new File(pathFilesBaseMsg + fMsg.getName()), true);
            fMsg.delete();
            closeMsgTooLarge();
        }
    }

    /**
     * Drops the oversized message by deleting its file, then closes the dialog.
     */
    private class ActionCancelMsg implements GestionMessage.Function {
        private File fMsg;

        public ActionCancelMsg(File fMsg) {
            this.fMsg = fMsg;
        }

        @Override
        public void runFunction() {
            fMsg.delete();
            closeMsgTooLarge();
        }
    }
}
