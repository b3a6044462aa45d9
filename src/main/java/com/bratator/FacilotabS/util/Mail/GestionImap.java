/*
 * Connects to an IMAP mailbox over SSL through JavaMail and turns its messages into the app's
 * StructMessage and StructDataMessage objects. The constructor connects at once, trying each
 * server description in turn until one accepts the account's address and password. The resulting
 * store and session are shared by every other method. Each message operation goes through
 * openFolder, which keeps at most one folder open (folderCurrent, read-write) and reuses it while
 * the same path is asked for. Messages are fetched by UID. Their bodies are read as plain text, or
 * as HTML that is saved to a file and rendered to text. Attachments are found by walking nested
 * multiparts, and failures are logged and reported through return values, typeError or lastError.
 */
package com.bratator.FacilotabS.util.Mail;

import android.content.Context;

import com.bratator.FacilotabS.R;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;
import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.MailConnectException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import net.htmlparser.jericho.Renderer;
import net.htmlparser.jericho.Segment;
import net.htmlparser.jericho.Source;

import org.apache.commons.io.IOUtils;

public class GestionImap implements GestionRetrieveMail {
	/**
	 * Reason for the last failed connection, chosen in setAccountWithInfosMail from the exception
	 * text and type; teiNull means no failure has been recorded.
	 */
	public enum TErrorImap {teiNull, teiUnknown, teiAuthentFailed, teiImapParamsMailDeactivate, teiImapSecureDeactivate, teiUnknownHost};

	enum TFolder {tfInbox, tfOutbox};

	/**
	 * Substrings searched for in a failed connect's exception message; the three authentication
	 * texts are tested before the alert texts, so a message containing both is classed as an
	 * authentication failure.
	 */
	private final static String AUTHENTICATION_FAILED = "AUTHENTICATIONFAILED";
	private final static String AUTHENTICATION_FAILED_SFR = "Invalid login or password";
	private final static String AUTHENTICATION_FAILED_HOTMAIL = "AUTHENTICATE failed";
	private final static String IMAP_SECURE_DEACTIVATE = "[ALERT] Please log in via your web browser";
	private final static String IMAP_PARAMS_DEACTIVATE = "[ALERT] Your account is not enabled for IMAP use";

	/**
	 * Charset used to re-read a text part when Java cannot decode the charset the part declares
	 * (UnsupportedEncodingException).
	 */
	private final static String DEFAULT_ENCODING = "ISO-8859-1";

	/**
	 * Compared either with equalsIgnoreCase on the type stripped of parameters, or as a prefix of
	 * the lowercased raw type, so these values must stay lowercase.
	 */
	static final String HTML_CONTENT_TYPE = "text/html";
	static final String MESSAGE_CONTENT_TYPE = "message/rfc822";
	static final String MULTIPART_ALTERNATE_CONTENT_TYPE = "multipart/alternative";
	static final String MULTIPART_RELATED_CONTENT_TYPE = "multipart/related";
	static final String TEXT_CONTENT_TYPE = "text/plain";
	
	/**
	 * Written only when a connection attempt fails, so after a later successful attempt it can
	 * still hold the earlier failure.
	 */
	private TErrorImap typeError = TErrorImap.teiNull;

	/**
	 * Set by setAccountWithInfosMail; store is reset to null when connecting fails, and session is
	 * reused by addMsgInFolder to build outgoing MIME messages.
	 */
	private Store store;
    private Session session;

	/**
	 * Server description that produced the successful connection; stays null if none connected.
	 */
	private StructInfosMail infosMail = null;
	/**
	 * Only openFolder writes this, when opening a folder throws.
	 */
	private Exception lastError = null;

	/**
	 * The single folder currently open; openFolder closes it before opening another, and closing
	 * with expunge is what makes deleteMsg final.
	 */
	private Folder folderCurrent;

	/**
	 * How many of the newest messages getFisrtStartIDMessage steps back from the end of a folder.
	 */
	private final int MAX_PREVIOUS_START_MESSAGE = 20;

	/** compte auquel est attaché la connexion IMAP.*/
	private StructAccountMail account = null;

	private Context ctx;

	/**
	 * Connects to the server during construction, so creating an instance performs network I/O.
	 */
	public GestionImap(StructAccountMail StructAccountMail, List<StructInfosMail> ListInfosMail, Context ctx){
		super();
		this.ctx = ctx;
		this.setAccount(StructAccountMail, ListInfosMail);
	}

	public TErrorImap getTypeError() {
		return typeError;
	}

	@Override
	public boolean isConnected() {
		// A failed or never-attempted connection leaves store null, which reads as not connected.
		return store != null ? store.isConnected() : false;
	}

	@Override
	public Exception getLastError() {
		return lastError;
	}
	
	@Override
	public StructInfosMail getInfosMail() {
		return infosMail;
	}

	@Override
	public void setAccount(StructAccountMail StructAccountMail, List<StructInfosMail> ListInfosMail) {
		this.account = StructAccountMail;
		for (StructInfosMail struct : ListInfosMail) {
			if (setAccountWithInfosMail(struct) == true)
				break;
		}
	}

	@Override
	public StructAccountMail getAccount() {
		return account;
	}
	
	/**
	 * Builds a new Session and opens an "imaps" store on the description's host; returns false and
	 * classifies the error instead of throwing.
	 */
	private boolean setAccountWithInfosMail(StructInfosMail StructInfosMail){
		boolean ret = true;
        try {
			// The JVM-wide system properties are passed as the session configuration, so any
			// mail.* property set elsewhere in the process affects this connection.
			Properties props = System.getProperties();
			session = Session.getInstance(props,
			    new Authenticator() {
			        @Override
			        protected PasswordAuthentication getPasswordAuthentication() {
			            return new PasswordAuthentication(account.getEmail(), account.getPassword());
			    }
			});
			store = session.getStore("imaps");
            // The store connect is given the credentials explicitly; the Authenticator above
            // returns the same pair if the session asks for them.
            store.connect(StructInfosMail.getAddress(), account.getEmail(), account.getPassword());
            // Recorded only after connect returns, so infosMail always names a server that
            // accepted the login.
            infosMail = StructInfosMail;
        } catch (Exception e) {
            // Nulling the store makes isConnected false and makes later openFolder calls fail on
            // the null store instead of using a half-open one.
            store = null;
            // getMessage() can be null, in which case an empty text is checked instead.
            String error = e.getMessage() != null ? e.getMessage() : "";
            // Example: a message containing "AUTHENTICATE failed" gives teiAuthentFailed; a
            // message containing none of the known texts falls through to the exception-type
            // checks below.
            if (error.contains(AUTHENTICATION_FAILED) 
            		|| error.contains(AUTHENTICATION_FAILED_SFR)
            		|| error.contains(AUTHENTICATION_FAILED_HOTMAIL))
            	typeError = TErrorImap.teiAuthentFailed;
            else if (error.contains(IMAP_SECURE_DEACTIVATE))
            	typeError = TErrorImap.teiImapSecureDeactivate;
            else if (error.contains(IMAP_PARAMS_DEACTIVATE))
            	typeError = TErrorImap.teiImapParamsMailDeactivate;
		    else if (e instanceof MailConnectException)
			{
				// MailConnectException carries the underlying network exception as its next
				// exception; an UnknownHostException there means the host name could not be
				// resolved.
				Exception lastException = ((MailConnectException)e).getNextException();
				if (lastException instanceof UnknownHostException)
					typeError = TErrorImap.teiUnknownHost;
				else
					typeError = TErrorImap.teiUnknown;
			}
            else
            	typeError = TErrorImap.teiUnknown;
            
            ret = false;
    		GestionLog.logError("GestionImap.setAccount: " + e.getMessage(), "GestionImap.txt");
    		GestionLog.logError("GestionImap.setAccount e : " + e);
        }
        return ret;
	}

	@Override
	public boolean getListFolders(List<String> list) {
		boolean ret = true;
		try {
			 list.addAll(getListFoldersPath(store));
			} catch (Exception e) {
				ret = false;
				GestionLog.logError("error GestionImap.getListFolders : " + e.getMessage());
		}
		
		return ret;
	}

	private boolean closeFolderCurrent() {
		// Returns true when nothing is open or the close succeeds; close(true) expunges messages
		// flagged DELETED, and on failure folderCurrent still refers to the folder that would not
		// close.
		boolean fermer = (folderCurrent == null || !folderCurrent.isOpen()) ? true : false;
		if (!fermer) {
			try {
				folderCurrent.close(true);
				fermer = true;
			} catch (Exception e) {
				GestionLog.logError("Exception closeFolderCurrent: " + e.getMessage());
			}
		}
		return fermer;
	}
	
	/**
	 * Returns true only when folderPath is open in folderCurrent afterwards. A null path just
	 * closes the current folder and returns false, and a folder that is already open under the
	 * same full name is reused without a server round trip.
	 */
	private boolean openFolder(String folderPath) {
		boolean ouvert = false;
		
		try {
			if (folderPath == null) {
				closeFolderCurrent();
			}
			else {
				ouvert = folderCurrent != null && folderCurrent.getFullName().equals(folderPath) && folderCurrent.isOpen() ? true : false;
				if (!ouvert) {
					//fermer le dossier en cours
					if (closeFolderCurrent()) {
						folderCurrent = store.getFolder(folderPath);
						folderCurrent.open(Folder.READ_WRITE);
						ouvert = true;	
					}
				}
			}
		} catch (Exception e) {
			// Dropping the reference means the next call starts from a clean state instead of
			// reusing a folder in an unknown state.
			folderCurrent = null;
			lastError = e;
			GestionLog.logError("Exception openFolder: " + e.getMessage());
		}
		
		return ouvert;
	}

	/**
	 * Attachment found in a message. contents is null when attachments are only being listed, and
	 * contentId holds "cid:<id>" for parts referenced from the HTML body.
	 */
	public static class Attachment
    {
		private final String contentType;
        private final String fileName;
        private final byte[] contents;
        private final String contentId;

        public Attachment(String mime, String filename, byte[] contents, String contentId)
        {
            contentType = mime;
            fileName = filename;
            this.contents = contents;
            this.contentId = contentId;
        }

        public String getContentType()
        {
            return contentType;
        }

        public byte[] getContents()
        {
            return contents;
        }
        
        public String getFilename()
        {
            return fileName;
        }

		public String getContentId() 
		{
			return contentId;
		}        
    }
	
	/**
	 * Looks for the single attachment whose name matches _dataMessage's file name and reads its
	 * bytes; returns the first match or null when there is none or the encoding is unsupported.
	 */
	private static Attachment getAttachment(Message message, StructDataMessage _dataMessage) throws Exception {
		List<Attachment> attachments = new ArrayList<Attachment>();
		try {
			if (message.getContent() instanceof Multipart) {
				addAttachments(attachments, (Multipart) message.getContent(), _dataMessage);
			}
			else if (message.getContent() instanceof BASE64DecoderStream) {
				addAttachments(attachments, (BASE64DecoderStream) message.getContent(), message.getDataHandler(), _dataMessage); 
			}
		} catch (final UnsupportedEncodingException ex) {
			GestionLog.logWarning("static Attachment[] getAttachment(Message message, StructDataMessage _dataMessage) : " + ex.getMessage(), "GestionImap.txt");
			GestionLog.logWarning("static Attachment[] getAttachment(Message message, StructDataMessage _dataMessage) : " + ex.getCause(), "GestionImap.txt");
		}
		return attachments.size() > 0 ? attachments.get(0) : null;
	}

	/**
	 * Lists every named attachment of a message without downloading any bytes, since no
	 * StructDataMessage is passed; an unsupported encoding yields an empty array rather than an
	 * exception.
	 */
	private static Attachment[] getAttachments(Message message) throws Exception {
		List<Attachment> attachments = new ArrayList<Attachment>();
		try {
			if (message.getContent() instanceof Multipart) {
				addAttachments(attachments, (Multipart) message.getContent(), null);
			}
			else if (message.getContent() instanceof BASE64DecoderStream) {
				addAttachments(attachments, (BASE64DecoderStream) message.getContent(), message.getDataHandler(), null); 
			}
		} catch (final UnsupportedEncodingException ex) {
			GestionLog.logWarning("static Attachment[] getAttachments(Message message) : " + ex.getMessage(), "GestionImap.txt");
			GestionLog.logWarning("static Attachment[] getAttachments(Message message) : " + ex.getCause(), "GestionImap.txt");
		}

		return attachments.toArray(new Attachment[attachments.size()]);
	}

	/**
	 * Handles a non-multipart base64 body. The name comes from the name= parameter of the
	 * Content-Type; for example "application/pdf; name=doc.pdf" gives the name "doc.pdf" and the
	 * type "application/pdf".
	 */
	private static void addAttachments(List<Attachment> attachments, BASE64DecoderStream part, final DataHandler dataHandler, StructDataMessage _dataMessage)
			throws Exception {
		String filename = null;
		String partContentType = dataHandler.getContentType();
		if (partContentType.length() > 0 && partContentType.contains("name=")) {
			filename = partContentType.substring(partContentType.indexOf("name=") + 5);
			// Names rejected by StructDataMessage.isDocValid are dropped, so such a body yields no
			// attachment.
			if (!StructDataMessage.isDocValid(filename)) {
				filename = null;
			}
			else {
				partContentType = partContentType.substring(0, partContentType.indexOf(";"));
			}
		}
		
		String fileNameDecod = null;
		if (filename != null) {
			// decodeText turns RFC 2047 encoded words into plain text before the name is
			// normalized for use as a file name.
			fileNameDecod = MimeUtility.decodeText(filename);
			fileNameDecod = GestionString.normalizeFileName(fileNameDecod);
		}
		
		// When one specific file is wanted, it must match either the raw or the decoded name,
		// otherwise the part is ignored.
		if (filename != null && fileNameDecod != null && _dataMessage != null
				&& !_dataMessage.getFileName().equals(filename)
				&& !_dataMessage.getFileName().equals(fileNameDecod)) {
			fileNameDecod = null;
		}
		
		if (fileNameDecod != null) {
			// Bytes are read only when a specific file was requested; listing calls store null
			// contents.
			attachments.add(new Attachment(partContentType, fileNameDecod, _dataMessage == null ? null : toByteArray(part), null));
		}
	}
	
	/**
	 * Walks a multipart depth-first, adding each part isAttachment accepts and recursing into any
	 * other part whose content is itself multipart. With _dataMessage set, only the matching file
	 * is kept and downloaded.
	 */
	private static void addAttachments(List<Attachment> attachments, Multipart mp, StructDataMessage _dataMessage)
			throws Exception {
		for (int i = 0, count = mp.getCount(); i < count; i++) {
			final BodyPart part = mp.getBodyPart(i);
			if (isAttachment(part)) {
				// Attachment names are keyed by size and decoded name. For example, a 2048-byte
				// part named "a.pdf" gives "2048_a.pdf", and a part whose size is unknown (getSize
				// returns -1) gives "-1_a.pdf".
				String fileName = String.valueOf(part.getSize()) + "_" + MimeUtility.decodeText(part.getFileName());
				String fNorm = GestionString.normalizeFileName(fileName);
				boolean isFileName = _dataMessage != null
						&& (_dataMessage.getFileName().equals(fileName) || _dataMessage.getFileName().equals(fNorm));

				// Skipping non-matching parts here avoids downloading the content of attachments
				// that were not asked for.
				if (_dataMessage != null && !isFileName) {
					continue;
				}
				
				InputStream is = null;
				byte [] data = null;
				if (_dataMessage != null) {
					is = part.getInputStream();
					data = toByteArray(is);
				}
				String contentType = part.getContentType();
				// The angle brackets of Content-ID are removed and "cid:" is prefixed, e.g.
				// "<img1@host>" becomes "cid:img1@host", which is the form used in HTML src
				// attributes.
				String []cids =  part.getHeader("Content-ID");
				String contentId = null;
				if (cids != null && cids.length > 0)
					contentId = "cid:" + cids[0].replace("<", "").replace(">", "");
				attachments.add(new Attachment(contentType, fNorm, data, contentId));
			} else {
				// An error in one nested part is logged and that part is skipped, so the remaining
				// parts are still scanned.
				try {
	    			if (part.getContent() instanceof Multipart)
						addAttachments(attachments, (Multipart) part.getContent(), _dataMessage);
	    		}
	    		catch (UnsupportedEncodingException ex){
	    			GestionLog.logError("Unsupported encoding found for part while trying to discover attachments. Attachment will be ignored.: " + ex.getMessage());
	    		}
	    		catch (Exception ex){
	    			GestionLog.logError("addAttachments : " + ex.getMessage());
	    		}
			}
		}
	}

	/**
	 * A part counts as an attachment only if it has a file name and its disposition is attachment,
	 * inline or absent; any exception while checking gives false.
	 */
	private static boolean isAttachment(final BodyPart part) throws MessagingException 
	{
		try 
		{
			String disposition = part.getDisposition();
			return (("attachment".equalsIgnoreCase(disposition) || "inline".equalsIgnoreCase(disposition)
					|| disposition == null && part.getFileName() != null)
				&& part.getFileName() != null);
		} 
		catch (Exception ex) 
		{
			GestionLog.logError("isAttachment : " + ex.getMessage());
		}
		return false;
	}

	/**
	 * Copies the whole stream into memory in 1 KB reads; the caller keeps ownership of the stream,
	 * which is not closed here.
	 */
	private static byte[] toByteArray(final InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.close();
		return out.toByteArray();
	}
	
	
	@Override
	public String getFisrtStartIDMessage(String folderPath) {
		String firstUID = "0";
		
		try {
			if (openFolder(folderPath)) {
				//récupére le nombre de messages limite à prendre en compte
				int nbrMaxMsg = folderCurrent.getMessageCount() - MAX_PREVIOUS_START_MESSAGE;
				
				//récupére le message de début 
				Message msg = folderCurrent.getMessage(nbrMaxMsg);
				long uidFirst = ((UIDFolder) folderCurrent).getUID(msg);
				//on retire 1 car la méthode de récupération des messages est de UID+1 .. N (ne prend pas en compte le 1er)
				uidFirst -= 1;
				firstUID = String.valueOf(uidFirst);
			}
		} catch (Exception e) {
			GestionLog.logError("error GestionImap.getFisrtStartIDMessage : " + e.getMessage());
		}
		return firstUID;
	}
	
	/******************************************************************************************
	 * Récupération des message.
	 ******************************************************************************************/
	@Override
	public StructMessage getPreviousMessage(String fromUid, List<String> folders, long fromIdMessage, String folderPath, 
			String mailBoxKey, Context ctx, boolean isMailTypeFolder) {
		StructMessage message = null;
		
		try {
			long uid = Long.valueOf(fromUid);
			//l'UID commence à 1 ; pas besoin de récupérer les messages en amont
			if (uid < 1) 
				return message; 
				
			if (openFolder(folderPath)) {
				if (folderCurrent instanceof UIDFolder) {
					UIDFolder uidFolder = (UIDFolder)folderCurrent;
					// Fetches every message with UID 1 through uid; the walk starts at the end
					// because the result is ordered by increasing UID.
					javax.mail.Message [] msgs = uidFolder.getMessagesByUID(1, uid); 
					int indexMsg = msgs.length - 1;
					long msgUID = 0;
					Flags msgFlag = null;
					// Stops at the first message not flagged DELETED. Example: UIDs 10, 20, 30
					// with 30 deleted gives 20; if every message is deleted, indexMsg ends at -1
					// with msgUID still 0 and the check below rejects the result.
					while (msgs.length > 0 && indexMsg >= 0 && msgUID == 0) {
						msgFlag = msgs[indexMsg].getFlags();
						if (!msgFlag.contains(Flags.Flag.DELETED)) {
							msgUID = uidFolder.getUID(msgs[indexMsg]);
						}
						else {
							indexMsg -= 1;
						}
					}
					if (msgs.length > 0 && msgUID <= uid && msgUID > 0) {
						Message msg = msgs[indexMsg];
						
						message = new StructMessage(mailBoxKey, ctx);
						message.setFolder(folderPath);
						if (isMailTypeFolder) {
							// In mail-type folders a References header of the form
							// "<uid>[SEP_REF]<mailbox>" links the message to another one. For
							// example, "42[SEP_REF]INBOX" sets uidRef 42 and mailboxRef INBOX, and
							// any other shape is ignored; Pattern.quote is needed because the
							// brackets are regex metacharacters.
							String []msgHeaders = msg.getHeader("References");
							if (msgHeaders != null && msgHeaders.length > 0) {
								String []headers = msgHeaders[0].split(Pattern.quote("[SEP_REF]"));
								if (headers.length == 2) {
									boolean isOk = GestionString.tryStrToInt(headers[0]);
									if (isOk) {
										message.setUidRef(headers[0]);
										message.setMailboxRef(headers[1]);
									}
								}
							}
						}
						message.setUID(String.valueOf(msgUID));
						// Messages in mail-type folders are always treated as read; elsewhere the
						// server's SEEN flag, read before the body is fetched, is used.
						boolean isFlagSeen = isMailTypeFolder ? true : msgFlag.contains(Flags.Flag.SEEN ) ? true : false;
						message.setIsSeen(isFlagSeen);
						// getContent returns false only for connection or unknown-host errors;
						// other errors still yield a message carrying the error text.
						boolean sucess = getContent(msg, message, isMailTypeFolder);
						if (!sucess) {
							message = null;
						}
						else {
							// Writes back the SEEN value observed before getContent, undoing any
							// change the download made to that flag on the server.
							if (!isMailTypeFolder)
								msg.setFlag(Flags.Flag.SEEN, isFlagSeen);
						}
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Exception getPreviousMessage: " + e.getMessage());
		}
		
		return message;
	}
	
	@Override
	public StructMessage getNextMessage(String fromUid, List<String> folders, long fromIdMessage, String folderPath, 
			String mailBoxKey, Context ctx, boolean isMailTypeFolder) {
		// Built before the try so that the catch block can mark it with -1; a folder that cannot
		// be opened therefore returns this empty message with idMessage -1, not null.
		StructMessage message = new StructMessage(mailBoxKey, ctx);
		message.setIdMessage(-1);
		
		try {
			if (openFolder(folderPath)) {
				// A non-numeric fromUid throws NumberFormatException, which the catch turns into
				// idMessage -1.
				long uid = Long.valueOf(fromUid);
				if (folderCurrent instanceof UIDFolder) {
					UIDFolder uidFolder = (UIDFolder)folderCurrent;
					// An IMAP UID range "uid:*" always includes the newest message even when its
					// UID is below uid, which is why the result is checked against uid below.
					javax.mail.Message [] msgs = uidFolder.getMessagesByUID(uid, UIDFolder.LASTUID); 
					long msgUID = 0;
					int indexMsg = 0;
					Flags msgFlag = null;
					while (msgs.length > indexMsg && msgUID == 0) {
						msgFlag = msgs[indexMsg].getFlags();
						if (!msgFlag.contains(Flags.Flag.DELETED)) {
							msgUID = uidFolder.getUID(msgs[indexMsg]);
						}
						else {
							indexMsg += 1;
						}
					}
					// Example: asking from UID 101 when the newest UID is 100 returns message 100
					// from the server; this check rejects it, so the method returns null.
					if (msgs.length > indexMsg && msgUID >= uid) {
						Message msg = msgs[indexMsg];
						
						message.setFolder(folderPath);
						if (isMailTypeFolder) {
							String []msgHeaders = msg.getHeader("References");
							if (msgHeaders != null && msgHeaders.length > 0) {
								String []headers = msgHeaders[0].split(Pattern.quote("[SEP_REF]"));
								if (headers.length == 2) {
									boolean isOk = GestionString.tryStrToInt(headers[0]);
									if (isOk) {
										message.setUidRef(headers[0]);
										message.setMailboxRef(headers[1]);
									}
								}
							}
						}
						message.setUID(String.valueOf(msgUID));
						boolean isFlagSeen = isMailTypeFolder ? true : msgFlag.contains(Flags.Flag.SEEN ) ? true : false;
						message.setIsSeen(isFlagSeen);
						boolean sucess = getContent(msg, message, isMailTypeFolder);
						if (!sucess) {
							message.setIdMessage(-1);
						}
						else {
							message.setIdMessage(1);
							if (!isMailTypeFolder)
								msg.setFlag(Flags.Flag.SEEN, isFlagSeen);
						}
					}
					else {
						// Null tells the caller there is no newer message, as distinct from the -1
						// error marker.
						message = null;						
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Exception getNextMessage: " + e.getMessage());
			message.setIdMessage(-1);
		}
		
		return message;
	}
	
	@Override
	public boolean loadDataFromMessage(StructDataMessage _dataMessage) {
		boolean sucess = false;
		
		try {
			if (openFolder(_dataMessage.getMailBox())) {
				// Using the same UID as both bounds returns at most that one message.
				Message [] msgs = ((UIDFolder) folderCurrent).getMessagesByUID(_dataMessage.getUIDLong(), _dataMessage.getUIDLong());
				if (msgs == null || msgs.length != 1) {
					_dataMessage.setFlagReload(StructDataMessage.TReload.trNotExistMsg);
				}
				else {
					Attachment att = getAttachment(msgs[0], _dataMessage);
					if (att != null) {
						// The stored name becomes the matched attachment's normalized name, which
						// may differ from the raw name used for matching.
						_dataMessage.setFileName(att.fileName);
						_dataMessage.setContent(att.contents);
	    				_dataMessage.setContentType(att.contentType);
	    				_dataMessage.setDate(new Date(GestionDate.getTimeToday()));
						
						sucess = true;
					}
					else {
						_dataMessage.setFlagReload(StructDataMessage.TReload.trNotExistData);
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Exception GestionImap.loadDataFromMessage: " + e.getMessage());
		}
		
		return sucess;
	}

	@Override
	public boolean loadDatasFromMessage(String uid, String mailBox, List<StructDataMessage> list) {
		boolean sucess = false;
		
		try {
			if (openFolder(mailBox)) {
				UIDFolder uidFolder = (UIDFolder) folderCurrent;
				long uidLong = Long.valueOf(uid);
				Message [] msgs = uidFolder.getMessagesByUID(uidLong, uidLong);
				if (msgs != null && msgs.length == 1) {
					Attachment [] atts = getAttachments(msgs[0]);
					if (atts != null && atts.length > 0) {
						for (Attachment att : atts) {
							StructDataMessage _dataMessage = new StructDataMessage(account.getMailNorm(), ctx);
							_dataMessage.setFileName(att.fileName);
							_dataMessage.setUID(uid);
							_dataMessage.setMailBox(mailBox);
							_dataMessage.setDate(new Date(GestionDate.getTimeToday()));
							_dataMessage.setIdAccount(account.getIdAccount());
		    				_dataMessage.setContent(att.contents);
		    				_dataMessage.setContentType(att.contentType);
							
							list.add(_dataMessage);
						}
						if (list.size() > 0)
							sucess = true;
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Exception GestionImap.loadDatasFromMessage : " + e.getMessage());
		}
		
		return sucess;
	}
		
	@Override
	public StructMessage loadMessage(StructInfoMessage _infosMessage, String mailboxKey, Context context, boolean isMailFolder) {
		StructMessage message = null;
		
		try {
			if (openFolder(_infosMessage.getMailBox())) {
	    		javax.mail.Message [] msg = ((UIDFolder) folderCurrent).getMessagesByUID(
	    				Long.valueOf(_infosMessage.getUid()), Long.valueOf(_infosMessage.getUid())); 
				if (msg != null && msg.length == 1) {
					Message msgMail = msg[0];
					Flags msgFlagSeen = msgMail.getFlags();
					message = new StructMessage(mailboxKey, context);
					message.setFolder(_infosMessage.getMailBox());
					if (isMailFolder) {
						String []msgHeaders = msgMail.getHeader("References");
						if (msgHeaders != null && msgHeaders.length > 0) {
							String []headers = msgHeaders[0].split(Pattern.quote("[SEP_REF]"));
							if (headers.length == 2) {
								boolean isOk = GestionString.tryStrToInt(headers[0]);
								if (isOk) {
									message.setUidRef(headers[0]);
									message.setMailboxRef(headers[1]);
								}									
							}
						}
					}
					message.setUID(_infosMessage.getUid());
					boolean isFlagSeen = isMailFolder ? true : msgFlagSeen.contains(Flags.Flag.SEEN ) ? true : false;
					message.setIsSeen(isFlagSeen);
					boolean sucess = getContent(msgMail, message, isMailFolder);
					if (!sucess) {
						message = null;
					}
					else {
						if (!isMailFolder)
							msgMail.setFlag(Flags.Flag.SEEN, isFlagSeen);
					}
				}
				else if (msg != null && msg.length == 0) {
					_infosMessage.setStatusMessage(StructMessage.TStatusMessage.tsmNoExitMail);
				}
			}
		} catch (Exception e) {
			GestionLog.logError("Exception GestionImap.loadMessage: " + e.getMessage());
		}
		
		return message;
	}
	
	/**
	 * Fills the message's date, subject, one sender, one recipient, text and attachment list. In
	 * mail-type folders the roles are swapped: the sender is stored as "to" and the recipient as
	 * "from".
	 */
	private boolean getContent(Message msgMail, StructMessage message, boolean isMailFolder) {
		boolean isOk = true;
		
		try {
			//Date
			message.setDate(msgMail.getReceivedDate());
			//Sujet
    		String subject = msgMail.getSubject();
    		// A missing or blank subject is replaced with the localized "no subject" text.
    		subject = subject == null || subject.trim().length() == 0 ? ctx.getString(R.string.txt_no_subject) :  
    			subject.trim();
    		message.setSubject(subject);
			//envoyeur est au 1er plan et compte 
    		Address [] senders = msgMail.getFrom();
    		Address [] replyTo = msgMail.getReplyTo();
			// Only the first address is used, and Reply-To takes priority over From. With neither
			// present a placeholder address is used, so the message always has a sender.
			if (replyTo != null && replyTo.length > 0) {
				if (isMailFolder)
					message.addTo((InternetAddress) replyTo[0]);
				else
					message.addFrom((InternetAddress) replyTo[0]);
			}
			else if (senders != null && senders.length > 0) {
				if (isMailFolder)
					message.addTo((InternetAddress) senders[0]);
				else
					message.addFrom((InternetAddress) senders[0]);
			}
			else {
				InternetAddress user = new InternetAddress();
				user.setPersonal("");
				user.setAddress("no_reply@unknown.com");
				
				if (isMailFolder)
					message.addTo(user);
				else
					message.addFrom(user);
			}
    		//destinataire
    		Address [] toRecipient = msgMail.getRecipients(Message.RecipientType.TO);
    		Address [] ccRecipient = msgMail.getRecipients(Message.RecipientType.CC);
    		Address [] bccRecipient = msgMail.getRecipients(Message.RecipientType.BCC);
    		// The recipient is the first TO address, else the first CC, else the first BCC; with
    		// none of them, no recipient is added.
    		boolean toRecipientOk = toRecipient != null && toRecipient.length > 0;
    		if (toRecipientOk) {
				if (isMailFolder)
					message.addFrom((InternetAddress) toRecipient[0]);
				else
					message.addTo((InternetAddress) toRecipient[0]);
    		}
    		else {
	    		if (ccRecipient != null && ccRecipient.length > 0) {
					if (isMailFolder)
						message.addFrom((InternetAddress) ccRecipient[0]);
					else
						message.addTo((InternetAddress) ccRecipient[0]);
	    		}
	    		else {
		    		if (bccRecipient != null && bccRecipient.length > 0) {
						if (isMailFolder)
							message.addFrom((InternetAddress) bccRecipient[0]);
						else
							message.addTo((InternetAddress) bccRecipient[0]);
		    		}
	    		}
    		}

    		// getBody may also write the HTML body to disk through extractTextFromPart, which must
    		// happen before the cid replacement below.
    		String body = getBody(msgMail, message);
       		// Runs of three or more line breaks (LF or CRLF) become one blank line.
       		body = body != null && body.length() > 0 ? body.trim().replaceAll("(\\r?\\n){3,}", "\n\n") : "";
       		message.setText(body);

       		// Attachments are listed without their bytes. Each one with a Content-ID has its cid
       		// references in the saved HTML rewritten to the local image path before it is added to
       		// the message.
       		Attachment[] attachments = getAttachments(msgMail);
       		if (attachments.length > 0) 
       	    {
	       	    for (Attachment attachment : attachments) {
	           	   	StructDataMessage _dataMessage = new StructDataMessage(account.getMailNorm(), ctx);
	           	   	_dataMessage.setFileName(attachment.fileName);
	           	   	_dataMessage.setUID(message.getUID());
					_dataMessage.setMailBox(message.getFolder());
					_dataMessage.setDate(message.getDate());
					_dataMessage.setIdAccount(account.getIdAccount());
    				_dataMessage.setContent(attachment.contents);
    				_dataMessage.setContentType(attachment.contentType);
    				if (attachment.getContentId() != null) {
    					String pathImg = _dataMessage.getPathImg(account.getMailNorm());
    					replaceIdContentByPathImgInFileHTML(message, attachment.getContentId(), pathImg);
    				}
    				
    				message.addData(_dataMessage);
        	    }
       	    }
		} catch (Exception e) {
			// Network failures make the whole load fail so callers can retry. Any other error
			// keeps the message, marks it tsmNoLoadedMail, puts the error text in its body and
			// deletes the files of attachments already added.
			if (e instanceof ConnectException || e instanceof UnknownHostException) {
				isOk = false;
			}
			else {
				message.setStatusMessage(StructMessage.TStatusMessage.tsmNoLoadedMail);
				message.setText("erreur msg " + message.getUID() + " : " + e.getMessage());
				if (message.getListDatas().size() > 0) {
					//supprimer les pièces jointes déjà écrites
					for(StructDataMessage dataMessage : message.getListDatas()) {
						dataMessage.deleteFile();
					}
					message.getListDatas().clear();
				}
			}
			GestionLog.logError("error GestionImap.getContent : " + e.getMessage(), "GestionImapContent.txt");
			e.printStackTrace();
		}
		return isOk;
	}
	
	private void replaceIdContentByPathImgInFileHTML(StructMessage message, String cid, String pathImg) {
		String pathFile = ManageDisk.getPathFile(ctx, message.getUID() + ".html", "Messages/" + message.getMailNorm() + "/" + message.getFolder() + "/", ManageDisk.TFolder.tfDefault);
		File file = new File(pathFile);
		if (!file.exists()) {
			pathFile = ManageDisk.getPathFile(ctx, message.getUID() + FileHelper.PART_NAME_CRYPT + ".html", "Messages/" + message.getMailNorm() + "/" + message.getFolder() + "/", ManageDisk.TFolder.tfDefault);
			file = new File(pathFile);
		}
		
		if (file.exists()) {
			String contents = FileHelper.getDatasFile(file, ctx);
			contents = contents.replace(cid, "file://" + pathImg);
			
			FileHelper.setDataFile(pathFile, contents, ctx);
		}
	}
	
	/**
	 * Uses the message's own text or HTML first and walks the multipart only when that gives null;
	 * any other kind of body returns null.
	 */
	private static String getBody(Message message, StructMessage _msg) throws Exception {
		String result = extractTextFromPart(message, _msg);
		if (result == null) {
			Object content = message.getContent();
			if (content instanceof Multipart) {
				result = getBodyFromMultipart((Multipart) content, _msg);
			}
		}
		return result;
	}

	private static String getBodyFromMultipart(Multipart multipart, StructMessage _msg) throws Exception {
		StringBuffer body = new StringBuffer();
		getBodyFromMultipart(multipart, body, _msg);
		return body.toString();
	}

	/**
	 * Joins non-null pieces with one newline between them; null pieces are skipped, so no stray
	 * separators appear.
	 */
	private static void appendMultipartText(String text, StringBuffer body) throws Exception {
		if (text != null) {
			if (body.length() > 0) {
				body.append("\n");
			}
			body.append(text);
		}
	}

	/**
	 * Depth-first search for the first non-attachment part whose type starts with mimeType,
	 * descending into nested multiparts; returns null if none matches.
	 */
	private static BodyPart getFirstInlinePartWithMimeType(final Multipart multipart, final String mimeType)
			throws Exception {
		for (int i = 0, count = multipart.getCount(); i < count; i++) {
			final BodyPart part = multipart.getBodyPart(i);
			final String contentType = part.getContentType();

			final BodyPart result;
			if (!"attachment".equalsIgnoreCase(part.getDisposition()) && contentType != null
					&& compareContentType(contentType, mimeType)) {
				result = part;
			} else if (contentType != null && contentType.contains("multipart/")) {
				result = getFirstInlinePartWithMimeType((Multipart) part.getContent(), mimeType);
			} else {
				result = null;
			}
			if (result != null) {
				return result;
			}
		}

		return null;
	}

	/**
	 * Prefix match on the lowercased item type, so "Text/HTML; charset=utf-8" matches "text/html";
	 * compareType must already be lowercase.
	 */
	private static boolean compareContentType(final String itemType, final String compareType) {
		return itemType.toLowerCase().startsWith(compareType);
	}

	/**
	 * A multipart/alternative contributes exactly one version, HTML if present, otherwise plain
	 * text. Any other multipart contributes every non-attachment text part in order and recurses
	 * into nested multiparts.
	 */
	private static void getBodyFromMultipart(Multipart multipart, StringBuffer body, StructMessage _msg) throws Exception {
		final String contentType = multipart.getContentType();
		final boolean authorizeNestedParts = contentType == null
				|| !compareContentType(contentType, MULTIPART_ALTERNATE_CONTENT_TYPE);

		final BodyPart bodyPart;
		if (authorizeNestedParts == false) {
			bodyPart = getFirstInlinePartWithMimeType(multipart, HTML_CONTENT_TYPE);
			if (bodyPart != null) {
				appendMultipartText(extractTextFromPart(bodyPart, _msg), body);
			} else {
				appendMultipartText(extractTextFromPart(getFirstInlinePartWithMimeType(multipart, TEXT_CONTENT_TYPE), _msg), body);
			}
		} else {
			for (int i = 0, count = multipart.getCount(); i < count; i++) {
				final BodyPart part = multipart.getBodyPart(i);

				if (!"attachment".equalsIgnoreCase(part.getDisposition()) && part.getContentType() != null) {
					try {
						final String text = extractTextFromPart(part, _msg);
						if (text != null) {
							appendMultipartText(text, body);
						} else {
							if (part.getContent() instanceof Multipart) {
								getBodyFromMultipart((Multipart) part.getContent(), body, _msg);
							}
						}
					} catch (IOException ex) {
						GestionLog.logWarning("getBodyFromMultipart : " + ex.getMessage());
					}
				}
			}
		}
	}

	/**
	 * The raw stream is read without undoing the transfer encoding, used when JavaMail rejects
	 * that encoding.
	 */
	private static String getTextWithMimeBodyPart(final MimeBodyPart bp) throws Exception {
		final InputStream in = bp.getRawInputStream();
		return FileHelper.convertStreamToString(in);
	}

	private static String getContentType(final Part part) throws Exception {
		if (part == null) {
			return null;
		}
		return getContentType(part.getContentType());
	}

	/**
	 * Strips parameters and surrounding spaces, e.g. "TEXT/HTML; charset=x" gives "TEXT/HTML"; an
	 * empty type gives null.
	 */
	private static String getContentType(final String contentType) {
		if (contentType.length() == 0) {
			return null;
		} else {
			final int semicolonPosition = contentType.indexOf(';');
			return (-1 == semicolonPosition ? contentType : contentType.substring(0, semicolonPosition)).trim();
		}
	}

	private static boolean isPartPlainText(final Part part) throws Exception, StackOverflowError {
		return TEXT_CONTENT_TYPE.equalsIgnoreCase(getContentType(part));
	}

	/**
	 * Reads a text part as a String. An unsupported charset falls back to ISO-8859-1, and an
	 * "Unknown encoding:" error falls back to the raw bytes. Other errors are rethrown as a plain
	 * Exception carrying only the message text, without the original type or cause.
	 */
	private static String getValidContentText(final BodyPart part) throws Exception {
		String ret = null;
		try {
			ret = (String) part.getContent();
		} catch (final UnsupportedEncodingException e) {
			GestionLog.logWarning("GestionImap.getValidContentText UnsupportedEncodingException : " + e.getMessage());
			ret = getBody(part, DEFAULT_ENCODING);
		} catch (final Exception e) {
			final String errorMessage = e.getMessage();
			if (errorMessage != null && errorMessage.contains("Unknown encoding:")) {
				ret = getTextWithMimeBodyPart((MimeBodyPart) part);
			} else {
				throw new Exception(errorMessage);
			}
		}
		return ret;
	}

	/**
	 * Returns plain text for text/plain parts and rendered text for text/html parts, and null for
	 * any other type or when the HTML file cannot be written.
	 */
	private static String extractTextFromPart(final Part part, StructMessage _msg) throws Exception {
		if (part == null) {
			return null;
		}
		String content = null;
		String contentTemp = "";
		
		if (isPartPlainText(part)){
			if (part instanceof BodyPart){
				content = getValidContentText((BodyPart) part);
			} else {
				try {
					content = (String) part.getContent();
				} catch (final UnsupportedEncodingException e) {
					GestionLog.logWarning("GestionImap.extractTextFromPart UnsupportedEncodingException : " + e.getMessage());
					content = getBody(part, DEFAULT_ENCODING);
				}
			}
		}
		else if (isPartHtml(part)) {
			//creer un fichier contenant le html pour le webview, lire le contenu du fichier
			String encryptedPath = ManageDisk.getPathFile(_msg.getCtx(), _msg.getUID() + FileHelper.PART_NAME_CRYPT + ".html", "Messages/" + _msg.getMailNorm() + "/" + _msg.getFolder() + "/", ManageDisk.TFolder.tfDefault);
			if (part instanceof BodyPart){
				contentTemp = getValidContentText((BodyPart) part);
			} else {
				contentTemp = (String) part.getContent();
			}
			boolean sucess = FileHelper.setDataFile(encryptedPath, contentTemp, _msg.getCtx());
			if (sucess) {
				try {
					// Jericho's Renderer converts the whole HTML document into a plain text
					// approximation for the message text.
					Source source = new Source(contentTemp);
					Segment segment = new Segment(source, 0, source.length());
					Renderer renderer = new Renderer(segment);
					content = renderer.toString();
				}
				catch (StackOverflowError e) {
					content = _msg.getCtx().getResources().getString(R.string.txt_watch_original_msg);
					GestionLog.logError("error StackOverflow : " + e.getMessage());
				}
			}
		}
		return content;
	}

	/**
	 * Decodes the part's content stream with the given charset and returns it whole; both reader
	 * and writer are closed quietly even if copying fails.
	 */
	private static String getBody(final Part p, final String encoding) throws Exception {
		BufferedReader reader = null;
		StringWriter sw = null;
		try {
			// read the text
			reader = new BufferedReader(new InputStreamReader(p.getInputStream(), encoding));
			sw = new StringWriter();
			IOUtils.copy(reader, sw);
			return sw.getBuffer().toString();
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(sw);
		}
	}

	private static boolean isPartHtml(final Part part) throws Exception {
		return HTML_CONTENT_TYPE.equalsIgnoreCase(getContentType(part));
	}
	
	/**
	 * Returns the content of the first part whose type contains the uppercase "TEXT/PLAIN",
	 * decoded with the platform default charset; a non-multipart message throws
	 * ClassCastException.
	 */
	private String getTextMsg(Message msgMail) throws Exception {
		String result = "";
		Multipart mp = (Multipart) msgMail.getContent();
		// Retrieving length of your multipart
		int length = mp.getCount();

		for (int i = 0; i < length; i++) {
			// Retrieving the content type of each part
			String contentType = mp.getBodyPart(i).getContentType();

			if (contentType.contains("TEXT/PLAIN")) {
				InputStream is;
				is = mp.getBodyPart(i).getInputStream();
				// Wrapping with BufferedInputStream for better performance
				if (!(is instanceof BufferedInputStream)) {
					is = new BufferedInputStream(is);
				}

				int c;
				byte[] buf = new byte[1024];
				while ((c = is.read(buf)) != -1) {
					// Converting the byte array to a String
					String profileInfo = new String(buf, 0, c);
					result += profileInfo;
				}
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the whole part into a string with the platform default charset and writes it to the
	 * log.
	 */
	private void dumpPart(Part p) throws Exception {
		// Dump input stream ..
		InputStream is = p.getInputStream();
		// If "is" is not already buffered, wrap a BufferedInputStream
		// around it.
		if (!(is instanceof BufferedInputStream))
			is = new BufferedInputStream(is);
		int c;
		String result = "";
		byte[] buf = new byte[1024];
		while ((c = is.read(buf)) != -1) {
			// Converting the byte array to a String
			String profileInfo = new String(buf, 0, c);
			result += profileInfo;
		}
		GestionLog.log(result);
	}
	
	/**
	 * list("*") already returns folders at every depth; the recursion below then visits each one's
	 * children again, and duplicates are filtered by full name.
	 */
	private List<String> getListFoldersPath(Store store) throws Exception {
		List<String> result = new ArrayList<String>();
		
		if (store != null && store.isConnected()) {
			Folder rootFolder = store.getDefaultFolder();
			Folder[] folders = rootFolder.list("*");
			getFoldersPath(folders, result, null);
		}
		
		return result;
	}
	
	private void getFoldersPath(Folder[] folders, List<String> result, String subPath) throws Exception{
		if (folders.length > 0) {
			for(Folder folder : folders){
				// Linear search keeps each full name once while preserving discovery order.
				if (result.indexOf(folder.getFullName()) == -1)
					result.add(folder.getFullName());
				getFoldersPath(folder.list(), result, null);
			}
		}
	}
	
	@Override
	public boolean setSeenMsg(String uid, String folderPath, boolean value) {
		boolean isOk = false;
		
		try {
			if (openFolder(folderPath)) {
				long uidLong = Long.valueOf(uid);
				if (folderCurrent instanceof UIDFolder) {
					UIDFolder uidFolder = (UIDFolder) folderCurrent;
					javax.mail.Message [] msgs = uidFolder.getMessagesByUID(uidLong, uidLong); 
					if (msgs.length > 0) {
						msgs[0].setFlag(Flags.Flag.SEEN, value);
					}
					isOk = true;
				}
			}
		} catch (Exception e) {
			GestionLog.logWarning("error GestionImap.setSeenMsg : " + e.getMessage());
		}
		
		return isOk;
	}
	
	@Override
	public boolean deleteMsg(String uid, String folderPath) {
		boolean isOk = false;
		
		try {
			if (openFolder(folderPath)) {
				long uidLong = Long.valueOf(uid);
				if (folderCurrent instanceof UIDFolder) {
					UIDFolder uidFolder = (UIDFolder) folderCurrent;
					javax.mail.Message [] msgs = uidFolder.getMessagesByUID(uidLong, uidLong); 
					if (msgs.length > 0) {
						msgs[0].setFlag(Flags.Flag.DELETED, true);
						
						// la fermeture du dossier supprime définitivement le message marqué
						isOk = closeFolderCurrent();
					}
					else { //message pas existant
						isOk = true;
					}
				}
			}
		} catch (Exception e) {
			GestionLog.logError("error GestionImap.deleteMsg : " + e.getMessage());
		}
		
		return isOk;
	}
	
	@Override
	public boolean addMsgInFolder(String folderPath, StructMessage msg) {
		boolean isOk = false;
		
		try {
			if (openFolder(folderPath)) {
				MimeMessage message = GestionSMTP.prepareMsgSend(session, msg, account);
				Message[] messages = new Message[]{message};
				folderCurrent.appendMessages(messages);
				isOk = true;
			}
		} catch (Exception e) {
			GestionLog.logError("error GestionImap.addMsg : " + e.getMessage());
		}
		return isOk;
	}

	/**
	 * The body is empty, so lastError keeps whatever openFolder last stored.
	 */
	@Override
	public void setLastError(Exception _lastError) {
	}
}
