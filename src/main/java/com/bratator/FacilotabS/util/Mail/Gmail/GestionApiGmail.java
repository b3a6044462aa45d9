/*
 * Reads, marks, trashes and sends the mail of one account through the Gmail API, filling the app's
 * StructMessage and StructDataMessage records. The constructor builds an OAuth2 credential and the
 * Gmail service, and setAccount must then select the account before requests are made; accountMail
 * must also be set for the methods that copy its id into attachment records. Fetching goes through
 * getIdFolder, which maps a label name to its id and caches the label list in labelsCurrent. Then
 * getLastMessageNext or getLastMessagePrevious picks a message, and getContent pulls the subject,
 * addresses, body text, an HTML copy on disk and attachment entries from its MIME part tree. Most
 * failures are caught, logged and turned into return values, while saveError keeps the last auth
 * or API error in lastError for the caller to poll. Sending builds a MimeMessage with JavaMail and
 * uploads its raw bytes.
 */
package com.bratator.FacilotabS.util.Mail.Gmail;

import android.content.Context;

import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.Mail.GestionRetrieveMail;
import com.bratator.FacilotabS.util.Mail.GestionSendMail;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.FacilotabS.util.Mail.StructInfosMail;
import com.bratator.FacilotabS.util.Mail.StructMessage;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Label;
import com.google.api.services.gmail.model.ListLabelsResponse;
import com.google.api.services.gmail.model.ListMessagesResponse;
import com.google.api.services.gmail.model.Message;
import com.google.api.services.gmail.model.MessagePart;
import com.google.api.services.gmail.model.MessagePartBody;
import com.google.api.services.gmail.model.MessagePartHeader;
import com.google.api.services.gmail.model.ModifyMessageRequest;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

public class GestionApiGmail implements GestionRetrieveMail, GestionSendMail {
    private GoogleAccountCredential mCredential;
    private StructAccountMail accountMail;
    private String account;
    private Context ctx;
    private Gmail mService;
    /**
     * Page size base for list requests: callers ask for this plus one, so 16 ids, and
     * getFisrtStartIDMessage uses the sixteenth id only when more than 15 come back.
     */
    private final long MAX_PREVIOUS_START_MESSAGE = 15;
    private OnEventApiGmail onEventApiGmail;
    /**
     * Holds the last error worth reporting, set only through saveError or setLastError and read
     * back by the owner through getLastError.
     */
    private Exception lastError;
    /**
     * Time, from GestionDate.getTimeToday, at which lastError was last set. It starts at 0, so the
     * first auth error is always recorded.
     */
    private long lastTimeError;
    /**
     * Cache of the account's labels, loaded by the first getIdFolder or getListFolders call. It is
     * reloaded only while it is null or empty, so labels created later are not seen by this
     * instance.
     */
    private List<Label> labelsCurrent;
    /**
     * "me" is the Gmail API user id that stands for the account the credential is signed in as;
     * every request in this class passes it.
     */
    private String user = "me";
    /**
     * System label id that Gmail puts on unread messages; its absence marks a fetched message as
     * seen, and setSeenMsg adds or removes it.
     */
    private String LABEL_ID_UNREAD = "UNREAD";
    private String HEADER_SUBJECT = "Subject";
    private String HEADER_FROM = "From";
    private String HEADER_REPLYTO = "Reply-To";
    private String HEADER_TO = "To";
    private String HEADER_CC = "Cc";
    private String HEADER_BCC = "Bcc";
    private String HEADER_CONTENT_ID = "Content-ID";
    private String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * 25 MiB, which is 26,214,400 bytes; it is public and is not read within this class.
     */
    public static final int LIMIT_SIZE_MAX_FILE_SELECT = 25 * 1024 * 1024;
    /**
     * 35 MiB, which is 36,700,160 bytes; sendMail refuses any serialized message at or above this
     * size before uploading it.
     */
    public static final int LIMIT_SIZE_MAX_MAIL = 35 * 1024 * 1024;


    /**
     * OAuth2 scopes passed together to GoogleAccountCredential.usingOAuth2 in the constructor.
     */
    private static final String[] SCOPES = {
            "https://www.googleapis.com/auth/gmail.labels",
            "https://www.googleapis.com/auth/gmail.compose",
            "https://www.googleapis.com/auth/gmail.insert",
            "https://www.googleapis.com/auth/gmail.modify",
            "https://www.googleapis.com/auth/gmail.readonly",
            "https://mail.google.com/",
            "https://www.googleapis.com/auth/gmail.send",
            "https://www.googleapis.com/auth/gmail.settings.basic",
            "https://www.googleapis.com/auth/gmail.settings.sharing"
    };

    /**
     * Callbacks the owner hands to the constructor for auth, Play Services, cancellation and
     * generic errors; the instance keeps the listener in onEventApiGmail.
     */
    public interface OnEventApiGmail {
        void onUserRecoverableAuthIOException(UserRecoverableAuthIOException userRecoverableAuthIOException);

        void onGooglePlayServicesAvailabilityIOException(GooglePlayServicesAvailabilityIOException googlePlayServicesAvailabilityIOException);

        void onCancelled();

        void onException(Exception e);
    }

    /**
     * Builds the credential with an exponential back-off for retried requests, then the Gmail
     * service. No account is selected yet, so setAccount has to follow before requests.
     */
    public GestionApiGmail(Context context, OnEventApiGmail onEventApiGmail) {
        mService = null;
        lastError = null;
        lastTimeError = 0;
        labelsCurrent = null;
        ctx = context;
        this.onEventApiGmail = onEventApiGmail;
        mCredential = GoogleAccountCredential.usingOAuth2(
                ctx, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        initService();
    }

    /**
     * Builds the Gmail client over an Android-compatible HTTP transport and the Jackson JSON
     * factory, with the credential as request initializer. If a class is missing or fails to
     * initialize, the error is only logged and mService stays null, which isConnected then
     * reports.
     */
    private void initService() {
        try {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            mService = new com.google.api.services.gmail.Gmail.Builder(
                    transport, jsonFactory, mCredential)
                    .setApplicationName(ctx.getString(R.string.app_name))
                    .build();
        } catch (NoClassDefFoundError noClassDefFoundError) {
            GestionLog.logError("GestionApiGmail.initService NoClassDefFoundError : " + noClassDefFoundError.getMessage(), "gestionApiGmail.txt");
        } catch (ExceptionInInitializerError exceptionInInitializerError) {
            GestionLog.logError("GestionApiGmail.initService ExceptionInInitializerError : " + exceptionInInitializerError.getMessage(), "gestionApiGmail.txt");
        } catch (Exception e) {
            GestionLog.logError("GestionApiGmail.initService : " + e.getMessage(), "gestionApiGmail.txt");
        }
    }

    @Override
    public Exception getLastError() {
        return lastError;
    }

    @Override
    public void setLastError(Exception lastError) {
        this.lastError = lastError;
    }

    /**
     * True only when initService managed to build the client. This says nothing about network
     * state or whether the account is authorized.
     */
    @Override
    public boolean isConnected() {
        return (mService != null);
    }

    public GoogleAccountCredential getmCredential() {
        return mCredential;
    }

    /**
     * Selects the credential account by address only and leaves accountMail untouched. Methods
     * that read accountMail, such as sendMail, loadDatasFromMessage and getContent, still need the
     * other overload to have run.
     */
    public void setAccount(String mail) {
        this.account = mail;
        mCredential.setSelectedAccountName(mail);
    }

    @Override
    public void setAccount(StructAccountMail structAccountMail, List<StructInfosMail> listInfosMailsAccount) {
        accountMail = structAccountMail;
        mCredential.setSelectedAccountName(accountMail.getEmail());
        if (mCredential.getSelectedAccountName() == null) {
            accountMail = null;
        }
    }

    @Override
    public StructAccountMail getAccount() {
        return accountMail;
    }

    /**
     * Finds the next message of a label that is not in listIgnoredId and loads it. Three outcomes:
     * null when the label exists but no message is left; a record with id 1 when loaded; a record
     * with id -1 when the label name is unknown, content loading fails, or an exception occurs.
     * The folder parameter is not read; the label name comes from accountMailFolder.
     */
    @Override
    public StructMessage getNextMessage(String folder, List<String> listIgnoredId, long flagDate, String accountMailFolder, String accountMailMailNorm, Context ctx, boolean isSentFolder) {
        StructMessage message = new StructMessage(accountMailMailNorm, ctx);
        // -1 marks the record as not loaded; it stays so unless getContent succeeds.
        message.setIdMessage(-1L);
        try {
            String idFolder = getIdFolder(accountMailFolder);
            if (idFolder != null) {
                Message messageUserNext = getLastMessageNext(listIgnoredId, idFolder, flagDate, null);
                if (messageUserNext != null) {
                    message.setFolder(accountMailFolder);
                    if (isSentFolder) {
                        // Sent messages carry the uid and mailbox of the original message
                        List<MessagePartHeader> listHeaders = messageUserNext.getPayload().getHeaders();
                        for (MessagePartHeader header : listHeaders) {
                            if (header.getName().equals("References")) {
                                // sendMail writes the References header as uid + "[SEP_REF]" +
                                // mailbox. For example "42[SEP_REF]INBOX" gives uid "42" and
                                // mailbox "INBOX"; a value without exactly one separator leaves
                                // both unset.
                                String[] info = header.getValue().split(Pattern.quote("[SEP_REF]"));
                                if (info.length == 2) {
                                    message.setUidRef(info[0]);
                                    message.setMailboxRef(info[1]);
                                }
                                break;
                            }
                        }
                    }
                    message.setUID(messageUserNext.getId());
                    // Messages in a sent folder are always treated as read; others are read when
                    // Gmail does not carry the UNREAD label.
                    if (isSentFolder || !messageUserNext.getLabelIds().contains(LABEL_ID_UNREAD)) {
                        message.setIsSeen(true);
                    }

                    // getContent returns false for network or API errors and for a message with no
                    // sender. Any other parsing error still returns true, with the message flagged
                    // as not loaded.
                    if (!getContent(messageUserNext, message, isSentFolder)) {
                        message.setIdMessage(-1L);
                    } else {
                        message.setIdMessage((long) 1);
                    }
                } else {
                    // Null tells the caller the label has no further message, which is different
                    // from the -1 error record.
                    message = null;
                }
            }
        } catch (Exception e) {
            // Any exception, including one from getIdFolder or the list request, yields the -1
            // record; saveError keeps it in lastError only if it is an auth or API error.
            message.setIdMessage(-1L);
            saveError(e);
            GestionLog.logError("GestionApiGmail.getNextMessage : " + e.getMessage(), "gestionApiGmail.txt");
            GestionLog.logError("GestionApiGmail.getNextMessage : " + e.getCause(), "gestionApiGmail.txt");
        }
        return message;
    }

    /**
     * Mirror of getNextMessage for the older direction, using getLastMessagePrevious. It returns
     * null in every failure case, including an unknown label, no message found, failed content
     * loading and exceptions, so the caller cannot tell these apart from the result alone.
     */
    @Override
    public StructMessage getPreviousMessage(String folder, List<String> listIgnoredId, long flagDate, String accountMailFolder, String accountMailMailNorm, Context ctx, boolean isSentFolder) {
        StructMessage result = null;
        try {
            String idFolder = getIdFolder(accountMailFolder);
            if (idFolder != null) {
                Message messageUserPrevious = getLastMessagePrevious(listIgnoredId, idFolder, flagDate, null);
                if (messageUserPrevious != null) {
                    StructMessage message = new StructMessage(accountMailMailNorm, ctx);
                    message.setFolder(accountMailFolder);
                    if (isSentFolder) {
                        List<MessagePartHeader> listHeaders = messageUserPrevious.getPayload().getHeaders();
                        for (MessagePartHeader header : listHeaders) {
                            if (header.getName().equals("References")) {
                                String[] info = header.getValue().split(Pattern.quote("[SEP_REF]"));
                                if (info.length == 2) {
                                    message.setUidRef(info[0]);
                                    message.setMailboxRef(info[1]);
                                }
                                break;
                            }
                        }
                    }
                    message.setUID(messageUserPrevious.getId());
                    if (isSentFolder || !messageUserPrevious.getLabelIds().contains(LABEL_ID_UNREAD)) {
                        message.setIsSeen(true);
                    }
                    if (getContent(messageUserPrevious, message, isSentFolder)) {
                        result = message;
                    }
                }
            }
        } catch (Exception e) {
            saveError(e);
            GestionLog.logError("GestionApiGmail.getPreviousMessage : " + e.getMessage(), "gestionApiGmail.txt");
            GestionLog.logError("GestionApiGmail.getPreviousMessage : " + e.getCause(), "gestionApiGmail.txt");
        }
        return result;
    }

    /**
     * Fetches the message by uid and downloads the contents of the single attachment whose name
     * matches data.getFileName(). On success it fills name, bytes, type and today's date into data
     * and returns true. A missing message or a 404 sets trNotExistMsg, and a message without that
     * attachment sets trNotExistData. Other exceptions are only logged and leave the flag as it
     * was.
     */
    @Override
    public boolean loadDataFromMessage(StructDataMessage data) {
        boolean result = false;
        try {
            Message messageUser = getMessage(data.getUID());
            if (messageUser == null) {
                data.setFlagReload(StructDataMessage.TReload.trNotExistMsg);
            } else {
                // Passing data makes getAttachments download bytes only for the part whose name
                // matches. The first match wins.
                Attachment att = getAttachment(messageUser, data);
                if (att != null) {
                    data.setFileName(att.getFilename());
                    data.setContent(att.getContents());
                    data.setContentType(att.getContentType());
                    data.setDate(new Date(GestionDate.getTimeToday()));
                    result = true;
                } else {
                    data.setFlagReload(StructDataMessage.TReload.trNotExistData);
                }
            }
        } catch (Exception e) {
            if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 404) {
                data.setFlagReload(StructDataMessage.TReload.trNotExistMsg);
            }
            GestionLog.logError("Exception GestionApiGmail.loadDataFromMessage: " + e.getMessage(), "gestionApiGmail.txt");
        }
        return result;
    }

    /**
     * Lists every attachment of a message into listData, one record per part that has a filename.
     * idMsg is stored as the mailbox of each record. Contents stay null because getAttachments
     * downloads nothing when no target record is given. Returns true only if at least one record
     * was added; listData is appended to, not cleared.
     */
    @Override
    public boolean loadDatasFromMessage(String uid, String idMsg, List<StructDataMessage> listData) {
        boolean result = false;
        try {
            Message messageUser = getMessage(uid);
            if (messageUser != null) {
                List<Attachment> listAtt = getAttachments(messageUser, null);
                if (listAtt != null && listAtt.size() > 0) {
                    for (Attachment att : listAtt) {
                        // Needs setAccount(StructAccountMail, ...) to have left a non-null
                        // accountMail; otherwise this throws and the method returns false.
                        StructDataMessage data = new StructDataMessage(accountMail.getMailNorm(), ctx);
                        data.setFileName(att.getFilename());
                        data.setUID(uid);
                        data.setMailBox(idMsg);
                        data.setDate(new Date(GestionDate.getTimeToday()));
                        data.setIdAccount(accountMail.getIdAccount());
                        data.setContent(att.getContents());
                        data.setContentType(att.getContentType());
                        listData.add(data);
                    }
                    if (listData.size() > 0) {
                        result = true;
                    }
                }
            }
        } catch (Exception e) {
            GestionLog.logError("Exception GestionApiGmail.loadDatasFromMessage : " + e.getMessage(), "gestionApiGmail.txt");
        }
        return result;
    }


    /**
     * Filters which errors reach lastError: UserRecoverableAuthIOException and
     * GoogleJsonResponseException. Any other type, such as a connection error, is dropped and
     * leaves lastError unchanged.
     */
    private void saveError(Exception e) {
        if (e instanceof UserRecoverableAuthIOException) {
            // Auth errors are reported at most once every five minutes
            if (GestionDate.getTimeToday() - lastTimeError > GestionDate.NB_MILLISECONDE_PER_MINUTE * 5) {
                setLastError(e);
                lastTimeError = GestionDate.getTimeToday();
            }
        } else if (e instanceof GoogleJsonResponseException) {
            setLastError(e);
            lastTimeError = GestionDate.getTimeToday();
        }
    }

    /**
     * Full fetch of one message, headers, label ids and part tree included. A bad uid surfaces as
     * a GoogleJsonResponseException rather than a null result.
     */
    private Message getMessage(String uid) throws Exception {
        Gmail.Users.Messages messages = mService.users().messages();
        return messages.get(user, uid).execute();
    }

    /**
     * Fills structMessage from a fetched message: date, subject, sender and recipients, body text,
     * and one StructDataMessage per attachment. Returns false when there is no sender, or when an
     * API, connect or unknown-host error occurs. Other exceptions mark the message
     * tsmNoLoadedMail, put the error into its text, delete any attachment files already created,
     * and still return true. accountMail must be set, because attachments take its account id.
     */
    private boolean getContent(Message message, StructMessage structMessage, boolean isSentFolder) throws Exception {
        boolean result = true;
        String value;
        try {
            structMessage.setDate(message.getInternalDate());
            structMessage.setSubject(getSubject(message));
            List<InternetAddress> listFrom = getFrom(message);
            if (listFrom != null && listFrom.size() > 0) {
                // In a sent folder the roles swap: the From or Reply-To addresses become the To
                // list and the To/Cc addresses become the From list.
                if (isSentFolder)
                    structMessage.setTo(listFrom);
                else
                    structMessage.setFrom(listFrom);
            } else
                return false;

            List<InternetAddress> listTo = getTo(message);
            if (listTo != null && listTo.size() > 0)
                if (isSentFolder)
                    structMessage.setFrom(listTo);
                else
                    structMessage.setTo(listTo);
            value = getBody(message, structMessage);
            // Empty bodies get a localized placeholder. Otherwise runs of three or more line
            // breaks shrink to one blank line, so "a\n\n\n\nb" becomes "a\n\nb".
            if (value == null || value.length() <= 0)
                value = ctx.getString(R.string.txt_no_content_text);
            else
                value = value.trim().replaceAll("(\\r?\\n){3,}", "\n\n");
            structMessage.setText(value);

            // No target record is passed, so no attachment bytes are downloaded here and each
            // setContent receives null; loadDataFromMessage fetches the bytes later.
            List<Attachment> listAtt = getAttachments(message, null);
            if (listAtt != null && listAtt.size() > 0) {
                for (Attachment att : listAtt) {
                    StructDataMessage data = new StructDataMessage(structMessage.getMailNorm(), ctx);
                    data.setFileName(att.getFilename());
                    data.setUID(structMessage.getUID());
                    data.setMailBox(structMessage.getFolder());
                    data.setDate(structMessage.getDate());
                    data.setIdAccount(accountMail.getIdAccount());
                    data.setContent(att.getContents());
                    data.setContentType(att.getContentType());
                    // Inline parts have a "cid:" id that the saved HTML uses as an image source.
                    // The HTML file written by getBody is rewritten to point at the attachment's
                    // local path, so it must already exist at this step.
                    if (att.getContentId() != null) {
                        replaceIdContentByPathImgInFileHTML(structMessage, att.getContentId(), data.getPathImg(structMessage.getMailNorm()));
                    }
                    structMessage.addData(data);
                }
            }
        } catch (Exception e) {
            // Transient network or API failures make the whole load fail and go through saveError.
            // Other errors keep the record, with an error text, and clean up its attachment files.
            if (e instanceof GoogleJsonResponseException || e instanceof ConnectException || e instanceof UnknownHostException) {
                result = false;
            } else {
                structMessage.setStatusMessage(StructMessage.TStatusMessage.tsmNoLoadedMail);
                structMessage.setText("erreur msg " + structMessage.getUID() + " : " + e.getMessage());
                if (structMessage.getListDatas().size() > 0) {
                    for (StructDataMessage data : structMessage.getListDatas())
                        data.deleteFile();
                    structMessage.getListDatas().clear();
                }
            }
            if (!result)
                saveError(e);
            GestionLog.logError("error GestionApiGmail.getContent : " + e.getMessage(), "gestionApiGmailContent.txt");
            e.printStackTrace();
        }

        return result;
    }

    private void replaceIdContentByPathImgInFileHTML(StructMessage struct, String idContent, String pathImg) {
        String content = "";
        String pathFile = ManageDisk.getPathFile(struct.getCtx(), struct.getUID() + ".html", "Messages/" + struct.getMailNorm() + "/" + struct.getFolder() + "/", ManageDisk.TFolder.tfDefault);
        File f = new File(pathFile);
        if (!f.exists()) {
            pathFile = ManageDisk.getPathFile(struct.getCtx(), struct.getUID() + FileHelper.PART_NAME_CRYPT + ".html", "Messages/" + struct.getMailNorm() + "/" + struct.getFolder() + "/", ManageDisk.TFolder.tfDefault);
            f = new File(pathFile);
        }
        if (f.exists()) {
            content = FileHelper.getDatasFile(f, ctx);
            content = content.replace(idContent, "file://" + pathImg);
            FileHelper.setDataFile(pathFile, content, ctx);
        }
    }


    /**
     * Returns the first attachment that matches data, or null when the message has no parts or no
     * attachment matches.
     */
    private Attachment getAttachment(Message messageUser, StructDataMessage data) throws Exception {
        List<Attachment> listAtt = getAttachments(messageUser, data);
        if (listAtt != null && listAtt.size() > 0) {
            return listAtt.get(0);
        } else
            return null;
    }

    /**
     * Single-part messages have no parts list and so yield null, not an empty list.
     */
    private List<Attachment> getAttachments(Message messageUser, StructDataMessage data) throws Exception {
        List<MessagePart> listPart = messageUser.getPayload().getParts();
        if (listPart != null) {
            return getAttachments(messageUser, listPart, data);
        } else
            return null;
    }

    // Attachment contents are only downloaded when a specific attachment is requested
    private List<Attachment> getAttachments(Message messageUser, List<MessagePart> listPart, StructDataMessage data) throws Exception {
        // Walks the part tree depth-first: a part with a non-empty filename is an attachment, and
        // any other part is searched through its own children. When data is null every attachment
        // is listed without bytes; otherwise only parts matching data's name are kept and their
        // bytes are downloaded.
        List<Attachment> result = null;
        if (listPart != null) {
            result = new ArrayList<>();
            for (MessagePart part : listPart) {
                if (part.getFilename() != null && part.getFilename().length() > 0) {
                    // The name is prefixed with the part id so two attachments with the same
                    // filename stay distinct, for example part "1" with "a.pdf" gives "1_a.pdf"
                    // before normalizing.
                    String filename = part.getPartId() + "_" + part.getFilename();
                    filename = GestionString.normalizeFileName(filename);
                    // The requested name may have been stored raw or after normalizeFileName, so
                    // both forms are compared.
                    if (data == null || data.getFileName().equals(part.getPartId() + "_" + part.getFilename()) || data.getFileName().equals(filename)) {
                        String attId = part.getBody().getAttachmentId();
                        byte[] data1 = null;
                        if (data != null) {
                            // Attachment bodies are fetched separately by attachment id, and the
                            // Gmail API returns them as URL-safe Base64, which decodeBase64
                            // accepts.
                            MessagePartBody attachPart = mService.users().messages().attachments().get(user, messageUser.getId(), attId).execute();
                            data1 = Base64.decodeBase64(attachPart.getData());
                        }
                        String contentId = null;
                        for (MessagePartHeader header : part.getHeaders()) {
                            if (header.getName().equalsIgnoreCase(HEADER_CONTENT_ID)) {
                                // Angle brackets are dropped and "cid:" is prefixed, so a header
                                // "<img1@x>" becomes "cid:img1@x", the form HTML uses to reference
                                // inline images.
                                contentId = "cid:" + header.getValue().replace("<","").replace(">","");
                                break;
                            }
                        }

                        Attachment att = new Attachment(part.getMimeType(), filename, data1, contentId);
                        result.add(att);
                    }
                } else {
                    // Container parts such as multipart/mixed have no filename; their children are
                    // searched and their matches appended in order.
                    if (part.getParts() != null) {
                        List<Attachment> attachs = getAttachments(messageUser, part.getParts(), data);
                        if (attachs != null && attachs.size() > 0) {
                            result.addAll(attachs);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Extracts the text of a part list and saves any HTML part to disk. text/plain parts at this
     * level are concatenated. Each text/html part is written to the message's HTML file, so the
     * last one written wins. Nested lists are searched recursively. When no plain text is found,
     * or it looks like HTML, the HTML from this level is rendered to text instead.
     */
    private String getBodyPart(StructMessage struct, List<MessagePart> listParts) throws Exception {
        String value = null;
        String contentFromPart = null;
        for (MessagePart part : listParts) {
            if (part.getMimeType().equals("text/html")) {
                if (part.getBody().getData() != null) {
                    // Part bodies arrive Base64-encoded and are decoded as UTF-8 whatever charset
                    // the part declares.
                    contentFromPart = new String(Base64.decodeBase64(part.getBody().getData()), "UTF-8");
                    // The HTML is saved under the PART_NAME_CRYPT file name, which
                    // replaceIdContentByPathImgInFileHTML looks for second.
                    FileHelper.setDataFile(ManageDisk.getPathFile(struct.getCtx(), struct.getUID() + FileHelper.PART_NAME_CRYPT + ".html", "Messages/" + struct.getMailNorm() + "/" + struct.getFolder() + "/", ManageDisk.TFolder.tfDefault), contentFromPart, ctx);
                }
            } else if (part.getMimeType().equals("text/plain")) {
                String valueTmp;

                if (part.getBody().getData() != null) {
                    valueTmp = new String(Base64.decodeBase64(part.getBody().getData()), "UTF-8");
                    // Several text/plain parts at one level are joined with no separator between
                    // them.
                    if (value == null)
                        value = "";
                    value += valueTmp;
                }
            }
            // Once both a plain text and an HTML body are found at this level, the remaining
            // sibling parts, attachments included, are not visited.
            if (value != null && value.length() > 0 && contentFromPart != null)
                break;

            // A non-blank result from a nested part list replaces, rather than extends, the text
            // gathered so far at this level.
            if (part.getParts() != null) {
                String bodyPart = getBodyPart(struct, part.getParts());
                if (bodyPart != null && bodyPart.trim().length() > 0)
                    value = bodyPart.trim();
            }
        }
        // Only HTML from direct children of this level is used here; HTML found deeper was already
        // handled inside the recursive call.
        if ((value == null || value.length() == 0 || GestionString.isTextFormatHtml(value)) && contentFromPart != null)
            value = getTextFromHtml(struct, contentFromPart);
        return value;
    }

    /**
     * Renders HTML to plain text with the Jericho Renderer over the whole source.
     */
    private String getTextFromHtml(StructMessage struct, String valueInit) {
        String value = null;
        try {
            Source source = new Source(valueInit);
            Segment segment = new Segment(source, 0, source.length());
            Renderer renderer = new Renderer(segment);
            value = renderer.toString();
        } catch (StackOverflowError e) {
            value = struct.getCtx().getResources().getString(R.string.txt_watch_original_msg);
            GestionLog.logError("error GestionApiGmail.getBody.StackOverflow : " + e.getMessage(), "gestionApiGmail.txt");
        }
        return value;
    }


    /**
     * Multipart messages go through getBodyPart. A message with no parts, or whose parts gave no
     * text, falls back to the payload's own body, which is saved as HTML and rendered to text when
     * the payload type is text/html.
     */
    private String getBody(Message messageUser, StructMessage struct) throws Exception {
        String value = null;
        List<MessagePart> listParts = messageUser.getPayload().getParts();
        if (listParts != null)
            value = getBodyPart(struct, listParts);
        if (value == null) {
            MessagePartBody part = messageUser.getPayload().getBody();
            if (part != null && part.getData() != null) {
                value = new String(Base64.decodeBase64(part.getData()), StandardCharsets.UTF_8);
                if (messageUser.getPayload().getMimeType().equals("text/html")) {
                    FileHelper.setDataFile(ManageDisk.getPathFile(struct.getCtx(), struct.getUID() + FileHelper.PART_NAME_CRYPT + ".html", "Messages/" + struct.getMailNorm() + "/" + struct.getFolder() + "/", ManageDisk.TFolder.tfDefault), value, ctx);
                    value = getTextFromHtml(struct, value);
                }
            }
        }

        return value;
    }

    /**
     * Returns the first Subject header, matched case-insensitively, or the localized "no subject"
     * text when it is missing or empty.
     */
    private String getSubject(Message messageUser) {
        String subject = ctx.getString(R.string.txt_no_subject);

        List<MessagePartHeader> listHeaders = messageUser.getPayload().getHeaders();
        for (MessagePartHeader header : listHeaders) {
            if (header.getName().equalsIgnoreCase(HEADER_SUBJECT)) {
                subject = header.getValue();
                break;
            }
        }
        if (subject == null || subject.length() == 0)
            subject = ctx.getString(R.string.txt_no_subject);

        return subject;
    }

    // Splits a header on commas while keeping commas inside quoted display names
    private List<String> getValidListDatasContact(String listDatasContact) {
        List<String> listResContact = new ArrayList<>();
        String[] listTmpContact = listDatasContact.split(Pattern.quote(","));
        String tmpContact = "";
        // Example: the header "Sales, Team" <s@a>, t@b splits into "Sales, " Team" <s@a>" and "
        // t@b". The first piece has no '@', so it is kept with its comma. The second joins it into
        // "Sales, Team" <s@a>, which is added because its last '>' comes after its last quote. The
        // third is added as "t@b". A result with no entries is returned as null.
        for (String contact : listTmpContact) {
            if (contact.contains("@"))
                tmpContact += contact;
            else
                tmpContact += contact + ",";
            if (tmpContact.contains("@"))
                if (!tmpContact.contains("\"") || tmpContact.contains(">") && tmpContact.lastIndexOf(">") > tmpContact.lastIndexOf("\"")) {
                    listResContact.add(tmpContact.trim());
                    tmpContact = "";
                }
        }
        if (listResContact.size() == 0)
            listResContact = null;
        return listResContact;
    }

    /**
     * Sender list taken from Reply-To when present, otherwise From, so replies go to the Reply-To
     * address. Returns null when neither header has a value.
     */
    private List<InternetAddress> getFrom(Message messageUser) throws Exception {
        List<InternetAddress> listFrom = null;
        String value = null;
        InternetAddress addr;
        List<MessagePartHeader> listHeaders = messageUser.getPayload().getHeaders();
        for (MessagePartHeader header : listHeaders) {
            if (header.getName().equalsIgnoreCase(HEADER_REPLYTO)) {
                value = header.getValue();
                break;
            }
        }
        if (value == null || value.length() == 0) {
            for (MessagePartHeader header : listHeaders) {
                if (header.getName().equalsIgnoreCase(HEADER_FROM)) {
                    value = header.getValue();
                    break;
                }
            }
        }
        if (value != null && value.length() > 0) {
            listFrom = new ArrayList<>();
            // A value without '@' is only a display name and is handled in the else branch.
            if (value.contains("@")) {
                try {
                    List<String> listResContact = getValidListDatasContact(value);
                    for (String valueResContact : listResContact) {
                        addr = new InternetAddress(valueResContact);
                        // Each address is inserted at the front, so the list ends in the reverse
                        // of header order.
                        listFrom.add(0, addr);
                    }
                } catch (Exception e) {
                    GestionLog.logWarning("GestionApiGmail.getFrom try1: " + e.getMessage());
                    try {
                        addr = new InternetAddress(value);
                        listFrom.clear();
                        listFrom.add(0, addr);
                    } catch (Exception ex) {
                        GestionLog.logWarning("GestionApiGmail.getFrom try2: " + e.getMessage());
                    }
                }
            } else {
                // A name-only sender gets a fixed placeholder address so an InternetAddress can
                // still be built.
                addr = new InternetAddress();
                addr.setPersonal(value);
                addr.setAddress("no_reply@unknown.com");
                listFrom.add(addr);
            }
        }

        return listFrom;
    }

    /**
     * Builds the recipient list: Cc addresses, or Bcc ones only when there is no Cc, with the To
     * addresses then inserted at the front. Example: To "a@x, b@x" and Cc "c@x" give [b@x, a@x,
     * c@x]. Returns null when none of these headers has a value.
     */
    private List<InternetAddress> getTo(Message messageUser) throws Exception {
        List<InternetAddress> listTo = null;
        String toPlus = null;
        InternetAddress addr;
        listTo = getCc(messageUser);
        if (listTo == null)
            listTo = getBcc(messageUser);
        List<MessagePartHeader> listHeaders = messageUser.getPayload().getHeaders();
        for (MessagePartHeader header : listHeaders) {
            if (header.getName().equalsIgnoreCase(HEADER_TO)) {
                toPlus = header.getValue();
                break;
            }
        }

        // A To header with no '@' at all is ignored, leaving only the Cc or Bcc list.
        if (toPlus != null && toPlus.length() > 0 && toPlus.contains("@")) {
            if (listTo == null)
                listTo = new ArrayList<>();
            try {
                List<String> listResContact = getValidListDatasContact(toPlus);
                for (String valueResContact : listResContact) {
                    addr = new InternetAddress(valueResContact);
                    listTo.add(0, addr);
                }
            } catch (Exception e) {
                GestionLog.logWarning("GestionApiGmail.getTo try1: " + e.getMessage());
                try {
                    addr = new InternetAddress(toPlus);
                    listTo.clear();
                    listTo.add(0, addr);
                } catch (Exception ex) {
                    GestionLog.logWarning("GestionApiGmail.getTo try2: " + e.getMessage());
                }
            }
        }
        return listTo;
    }

    /**
     * Parses the Cc header into addresses, last one first, or returns null when the header is
     * absent or empty.
     */
    private List<InternetAddress> getCc(Message messageUser) throws Exception {
        List<InternetAddress> listCc = null;
        String value = null;
        InternetAddress addr;
        List<MessagePartHeader> listHeaders = messageUser.getPayload().getHeaders();
        for (MessagePartHeader header : listHeaders) {
            if (header.getName().equalsIgnoreCase(HEADER_CC)) {
                value = header.getValue();
                break;
            }
        }
        if (value != null && value.length() > 0) {
            listCc = new ArrayList<>();
            try {
                List<String> listResContact = getValidListDatasContact(value);
                for (String valueResContact : listResContact) {
                    addr = new InternetAddress(valueResContact);
                    listCc.add(0, addr);
                }
            } catch (Exception e) {
                // Fallback that parses the whole header as one address. If that also fails, the
                // exception goes to getTo's caller, where getContent catches it.
                addr = new InternetAddress(value);
                listCc.clear();
                listCc.add(0, addr);
            }
        }
        return listCc;
    }

    /**
     * Same parsing as getCc, applied to the Bcc header.
     */
    private List<InternetAddress> getBcc(Message messageUser) throws Exception {
        List<InternetAddress> listBcc = null;
        String value = null;
        InternetAddress addr;
        List<MessagePartHeader> listHeaders = messageUser.getPayload().getHeaders();
        for (MessagePartHeader header : listHeaders) {
            if (header.getName().equalsIgnoreCase(HEADER_BCC)) {
                value = header.getValue();
                break;
            }
        }
        if (value != null && value.length() > 0) {
            listBcc = new ArrayList<>();
            try {
                List<String> listResContact = getValidListDatasContact(value);
                for (String valueResContact : listResContact) {
                    addr = new InternetAddress(valueResContact);
                    listBcc.add(0, addr);
                }
            } catch (Exception e) {
                addr = new InternetAddress(value);
                listBcc.clear();
                listBcc.add(0, addr);
            }
        }
        return listBcc;
    }

    /**
     * Picks the message to load next in a label, skipping ids in listIgnoredId. With a flagDate
     * the query is limited to days after that date and the method follows page tokens to the last
     * page first, falling back to earlier pages only when every entry of later pages is ignored.
     * Without a flagDate only one page of 16 ids is read. Within a page, entries are tried from
     * the last one backward, and the first non-ignored id is fetched in full.
     */
    private Message getLastMessageNext(List<String> listIgnoredId, String folder, long flagDate, String nextPageToken) throws Exception {
        Message messageUser = null;
        List<String> labels = new ArrayList<String>();
        labels.add(folder);
        Gmail.Users.Messages.List request = mService.users().messages().list(user).setLabelIds(labels);
        // "after:" takes a day formatted with FORMAT_DATE_DAY, so the filter works at day
        // granularity; messages on the flagDate day itself are matched by Gmail's own reading of
        // that query.
        if (flagDate != 0)
            request = request.setQ("after:" + GestionDate.getDateFormat(flagDate, GestionDate.FORMAT_DATE_DAY));
        else
            request = request.setMaxResults(MAX_PREVIOUS_START_MESSAGE + 1);

        if (nextPageToken != null)
            request = request.setPageToken(nextPageToken);

        ListMessagesResponse response = request.execute();
        List<Message> listMessagesIds = response.getMessages();
        // Recursion uses one list request per page, so a long result set costs one request per
        // page before any message is fetched.
        if (response.getNextPageToken() != null && flagDate != 0) {
            messageUser = getLastMessageNext(listIgnoredId, folder, flagDate, response.getNextPageToken());
        }

        if (messageUser == null && listMessagesIds != null && listMessagesIds.size() > 0) {
            for (int i = 0; i < listMessagesIds.size(); i++) {
                Message message = listMessagesIds.get(listMessagesIds.size() - i - 1);
                if (message != null && !listIgnoredId.contains(message.getId())) {
                    Message messageUser2 = mService.users().messages().get(user, message.getId()).execute();
                    if (messageUser2 != null) {
                        messageUser = messageUser2;
                        break;
                    }
                }
            }
        }
        return messageUser;
    }

    /**
     * Picks the message to load going back in time. It reads only the first page, newest order as
     * returned, and takes the first id not in listIgnoredId whose full message is not newer than
     * flagDate. Page tokens from the response are not followed, so a page made only of ignored or
     * too-new ids yields null.
     */
    private Message getLastMessagePrevious(List<String> listIgnoredId, String folder, long flagDate, String nextPageToken) throws Exception {
        Message messageUser = null;
        List<String> labels = new ArrayList<String>();
        labels.add(folder);
        Gmail.Users.Messages.List request = mService.users().messages().list(user).setLabelIds(labels);
        // Adding one day makes "before:" include the flagDate day itself; messages later on that
        // day are then discarded by the internalDate check below. Example: flagDate on day D
        // queries before D+1, keeping all of day D up to flagDate.
        if (flagDate != 0)
            request = request.setQ("before:" + GestionDate.getDateFormat(flagDate + GestionDate.NB_MILLISECONDE_PER_DAY, GestionDate.FORMAT_DATE_DAY));
        else
            request = request.setMaxResults(MAX_PREVIOUS_START_MESSAGE + 1);

        if (nextPageToken != null)
            request = request.setPageToken(nextPageToken);

        List<Message> listMessagesIds = request.execute().getMessages();
        if (listMessagesIds != null && listMessagesIds.size() > 0) {
            for (int i = 0; i < listMessagesIds.size(); i++) {
                Message message = listMessagesIds.get(i);
                if (message != null && !listIgnoredId.contains(message.getId())) {
                    Message messageUser2 = mService.users().messages().get(user, message.getId()).execute();
                    // internalDate is in milliseconds like flagDate, so a message at exactly
                    // flagDate still qualifies.
                    if (messageUser2 != null && (flagDate == 0 || messageUser2.getInternalDate() <= flagDate)) {
                        messageUser = messageUser2;
                        break;
                    }
                }
            }
        }
        return messageUser;
    }

    /**
     * Loads one known message by uid into a new record, with the same References, seen and content
     * handling as getNextMessage. Returns null if getContent fails. On an exception it returns the
     * partly filled record, or null if the fetch itself threw. A 404 marks infoMsg as
     * tsmNoExitMail instead of recording the error.
     */
    @Override
    public StructMessage loadMessage(StructInfoMessage infoMsg, String accountMailMailNorm, Context ctx, boolean isSentFolder) {
        StructMessage resultMsgStruct = null;
        StructMessage messageStruct = null;
        try {
            Message message = mService.users().messages().get(user, infoMsg.getUid()).execute();
            if (message == null)
                return resultMsgStruct;
            else {
                messageStruct = new StructMessage(accountMailMailNorm, ctx);

                messageStruct.setFolder(infoMsg.getMailBox());

                if (isSentFolder) {
                    List<MessagePartHeader> listHeaders = message.getPayload().getHeaders();
                    for (MessagePartHeader header : listHeaders) {
                        if (header.getName().equals("References")) {
                            String[] info = header.getValue().split(Pattern.quote("[SEP_REF]"));
                            if (info.length == 2) {
                                messageStruct.setUidRef(info[0]);
                                messageStruct.setMailboxRef(info[1]);
                            }
                            break;
                        }
                    }
                }
                messageStruct.setUID(message.getId());
                if (isSentFolder || !message.getLabelIds().contains(LABEL_ID_UNREAD)) {
                    messageStruct.setIsSeen(true);
                }

                if (getContent(message, messageStruct, isSentFolder)) {
                    resultMsgStruct = messageStruct;
                }
            }
        } catch (Exception e) {
            resultMsgStruct = messageStruct;
            if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 404)
                infoMsg.setStatusMessage(StructMessage.TStatusMessage.tsmNoExitMail);
            else
                saveError(e);
            GestionLog.logError("GestionApiGmail.loadMessage : " + e.getMessage(), "gestionApiGmail.txt");
        }
        return resultMsgStruct;
    }

    /**
     * Maps a label display name to its id, case-insensitively, loading the label list once into
     * labelsCurrent. Returns null when no label has that name. API errors from the first load are
     * passed on to the caller.
     */
    private String getIdFolder(String folder) throws Exception {
        String result = null;
        if (labelsCurrent == null || labelsCurrent.size() == 0) {
            ListLabelsResponse listResponse =
                    mService.users().labels().list(user).execute();
            labelsCurrent = listResponse.getLabels();
        }
        for (Label label : labelsCurrent) {
            if (label.getName().equalsIgnoreCase(folder)) {
                result = label.getId();
                break;
            }
        }
        return result;
    }

    @Override
    public boolean getListFolders(List<String> listFolders) {
        boolean result = false;
        try {
            if (mService != null) {
                if (labelsCurrent == null || labelsCurrent.size() == 0) {
                    ListLabelsResponse listResponse =
                            mService.users().labels().list(user).execute();
                    labelsCurrent = listResponse.getLabels();
                }
                for (Label label : labelsCurrent)
                    listFolders.add(label.getName());
                result = true;
            }
        } catch (Exception e) {
            GestionLog.logError("error GestionApiGmail.getListFolders : " + e.getMessage(), "gestionApiGmail.txt");
        }
        return result;
    }

    @Override
    public boolean setSeenMsg(String idMsg, String folderId, boolean flagRead) {
        boolean result = true;
        try {
            List<String> listLabels = new ArrayList<>();
            listLabels.add(LABEL_ID_UNREAD);
            ModifyMessageRequest mods = flagRead ? new ModifyMessageRequest().setRemoveLabelIds(listLabels) : new ModifyMessageRequest().setAddLabelIds(listLabels);
            mService.users().messages().modify(user, idMsg, mods).execute();
        } catch (Exception e) {
            if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 404)
                result = true;
            else
                result = false;
            if (!result)
                saveError(e);
            GestionLog.logError("error GestionApiGmail.setSeenMsg : " + e.getMessage(), "gestionApiGmail.txt");
        }
        return result;
    }

    @Override
    public boolean deleteMsg(String idMsg, String boxRef) {
        boolean result = true;
        try {
            mService.users().messages().trash(user, idMsg).execute();
        } catch (Exception e) {
            if (e instanceof GoogleJsonResponseException && (((GoogleJsonResponseException) e).getStatusCode() == 404 || ((GoogleJsonResponseException) e).getStatusCode() == 400))
                result = true;
            else
                result = false;
            if (!result)
                saveError(e);
            GestionLog.logError("error GestionApiGmail.deleteMsg : " + e.getMessage(), "gestionApiGmail.txt");
        }
        return result;
    }

    @Override
    public String getFisrtStartIDMessage(String folder) {
        String result = null;
        try {
            List<String> labels = new ArrayList<String>();
            labels.add(getIdFolder(folder));

            ListMessagesResponse listResponse = mService.users().messages().list(user)
                    .setLabelIds(labels).setMaxResults(MAX_PREVIOUS_START_MESSAGE + 1).execute();
            if (listResponse != null && listResponse.getMessages() != null && listResponse.getMessages().size() > MAX_PREVIOUS_START_MESSAGE)
                result = listResponse.getMessages().get(listResponse.getMessages().size() - 1).getId();
        } catch (Exception e) {
            GestionLog.logError("error GestionApiGmail.getFisrtStartIDMessage : " + e.getMessage(), "gestionApiGmail.txt");
        }
        return result;
    }

    @Override
    public boolean sendMail(StructMessage msgStruct) {
        boolean result = false;
        try {
            MimeMessage mimeMessage = prepareMsgSend(Session.getDefaultInstance(new Properties(), null), msgStruct, accountMail);
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            mimeMessage.writeTo(buffer);

            // The check uses the serialized size, headers and encoded attachments included, so a
            // message just under 35 MiB of files can still be refused.
            if (buffer.size() < LIMIT_SIZE_MAX_MAIL) {
                // The raw RFC 822 bytes are sent as media content, so no Base64 Message body has
                // to be built for this path.
                ByteArrayContent is = new ByteArrayContent("message/rfc822", buffer.toByteArray());
                Message message = mService.users().messages().send(user, null, is).execute();
                result = true;
            } else {
                msgStruct.setTooLargeForSend(true);
            }
        } catch (Exception e) {
            if (e instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) e).getStatusCode() == 413)
                msgStruct.setTooLargeForSend(true);
            saveError(e);

            GestionLog.logError("error GestionApiGmail.sendMail : " + e.getMessage(), "gestionApiGmail.txt");
        }
        return result;
    }

    /**
     * Wraps a MIME message in a Gmail Message whose raw field holds the serialized bytes in
     * URL-safe Base64, the form the API expects in that field.
     */
    private static Message createMessageWithEmail(MimeMessage emailContent)
            throws MessagingException, IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        emailContent.writeTo(buffer);
        byte[] bytes = buffer.toByteArray();
        String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    /**
     * Builds the outgoing MimeMessage from the account address and msgStruct. Only the first entry
     * of getTo() becomes the To recipient. Returns null when any step throws, for example a bad
     * address or an empty To list.
     */
    private static MimeMessage prepareMsgSend(Session session, StructMessage msgStruct, StructAccountMail account) {
        MimeMessage result = null;
        try {
            MimeMessage email = new MimeMessage(session);
            email.setFrom(new InternetAddress(account.getEmail()));
            email.addRecipient(javax.mail.Message.RecipientType.TO,
                    msgStruct.getTo().get(0));
            email.setSubject(msgStruct.getSubject());

            // Stores the reference of the original message, read back when loading sent messages
            email.addHeader("References", msgStruct.getUidRef() + "[SEP_REF]" + msgStruct.getMailboxRef());
            // With attachments the text becomes the first body part of a multipart message,
            // followed by one part per attachment file; otherwise the message is plain text only.
            if (msgStruct.getListDatas().size() > 0) {
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(msgStruct.getText());
                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);
                for (StructDataMessage data : msgStruct.getListDatas()) {
                    messageBodyPart = new MimeBodyPart();
                    // Attachments are read from their local files, and a record whose file does
                    // not exist is left out of the message without an error.
                    String filepath = data.getPathImg();
                    File tmp = new File(filepath);
                    if (tmp.exists()) {
                        FileDataSource source = new FileDataSource(filepath);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        messageBodyPart.setFileName(tmp.getName());
                        multipart.addBodyPart(messageBodyPart);
                    }
                }
                email.setContent(multipart);
            } else
                email.setText(msgStruct.getText());

            // Sets the SEEN flag on the built message object before it is returned to sendMail.
            email.setFlag(Flags.Flag.SEEN, true);

            result = email;
        } catch (MessagingException e) {
            GestionLog.logError("Exception GestionApiGmail.prepareMsgSend MessagingException: " + e.getMessage(), "gestionApiGmail.txt");
        } catch (Exception e) {
            GestionLog.logError("Exception GestionApiGmail.prepareMsgSend: " + e.getMessage(), "gestionApiGmail.txt");
        }
        return result;
    }

    /**
     * Immutable holder for one attachment as found in the message's part tree.
     */
    public static class Attachment {

        private final String contentType;
        private final String fileName;
        /**
         * Null when the attachment was only listed; holds the decoded bytes once
         * loadDataFromMessage downloads them.
         */
        private final byte[] contents;
        /**
         * Either null or the part's Content-ID turned into a "cid:" reference, which getContent
         * uses to rewrite the stored HTML.
         */
        private final String contentId;

        public Attachment(String type, String filename, byte[] contents, String contentId) {
            this.contentType = type;
            this.fileName = filename;
            this.contents = contents;
            this.contentId = contentId;
        }

        public String getContentType() {
            return contentType;
        }

        public byte[] getContents() {
            return contents;
        }

        public String getFilename() {
            return fileName;
        }

        public String getContentId() {
            return contentId;
        }
    }

    @Override
    public boolean addMsgInFolder(String folder, StructMessage msgStruct) {
        return false;
    }

    @Override
    public StructInfosMail getInfosMail() {
        return null;
    }
}
