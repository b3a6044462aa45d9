/*
 * Checks SMTP server settings for an account and sends messages with JavaMail. The constructor
 * tries each candidate setting in order until one connects or is judged to have reached a server,
 * keeping the Session, the chosen settings in infosMail and a failure category in typeError.
 * sendMail builds a MimeMessage with the static prepareMsgSend, checks its size and sends it, so
 * it relies on the session the constructor found. Errors are logged and reported as false results
 * rather than thrown.
 */
package com.bratator.FacilotabS.util.Mail;

import com.bratator.utils.GestionLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class GestionSMTP implements GestionSendMail {

	public static final int LIMIT_SIZE_MAX_FILE_SELECT = 10485760 ; // taille max fichier selectionne : 10 Mo 
	/**
	 * 15728640 bytes is 15 × 1024 × 1024; sendMail refuses any message whose full serialized size
	 * reaches it.
	 */
	public static final int LIMIT_SIZE_MAX_MAIL = 15728640 ; // size max mail charges : 15 Mo
	public static final String SEP_REFERENCE = "[SEP_REF]" ;
	public static final String BALISE_REFERENCE = "References";

	private static final String AUTHENTICATION_FAILED 				= "AUTHENTICATIONFAILED";
	private static final String AUTHENTICATION_FAILED_SFR 			= "Invalid login or password" ;
	private static final String IMAP_PARAMS_DEACTIVATE 				= "[ALERT] Your account is not enabled for IMAP use";
	private static final String IMAP_SECURE_DEACTIVATE 				= "[ALERT] Please log in via your web browser";

	private Session session;  
	private Transport transport ;
	private StructAccountMail account;
	private StructInfosMail infosMail ;
	/**
	 * A category set while trying one candidate is not reset, even if a later candidate succeeds.
	 */
	private TErrorSMTP typeError = TErrorSMTP.teiNull ;


	public enum TErrorSMTP {
		teiNull,
		teiUnknown, 
		teiAuthentFailed, 
		teiImapParamsMailDeactivate, 
		teiImapSecureDeactivate
	}

	public GestionSMTP (StructAccountMail account, List<StructInfosMail> infos) {
		this.infosMail = null ;
		this.account = account ;
		prepareValidSession(infos, false);
	}

	/**
	 * Stops at the first candidate that prepareValidSession accepts; with an empty list the
	 * session stays null, and if every attempt fails the field holds what the last attempt left,
	 * null after a generic exception.
	 */
	private Session prepareValidSession (List<StructInfosMail> listInfos, boolean secure) {
		for (final StructInfosMail infos : listInfos) {
			if ( prepareValidSession(infos, secure) ) {
				break ;
			}
		}
		return this.session ;
	}
	
	/**
	 * Returns true when these settings should be kept: the connection and login succeed, the login
	 * is refused (the server was reached), or a MessagingException mentions neither the host nor
	 * the port.
	 */
	private boolean prepareValidSession (final StructInfosMail infos, boolean secure) {
		boolean res = false ;
		try {			
			// These are the JVM-wide system properties, so keys written by one attempt remain for
			// the next; that is why the TLS and plain cases remove the SSL socket factory class an
			// earlier SSL attempt may have set.
			final Properties properties = System.getProperties();

			properties.put("mail.smtp.host", infos.getAddress());
			properties.put("mail.smtp.connectiontimeout", 10000); // 10 secondes

			int portProp = secure ? infos.getPortSec() : infos.getPort() ;
			properties.put("mail.smtp.socketFactory.port", String.valueOf(portProp)); // port sur lequel le serveur smtp ecoute.
			
			int typeTLSProp = secure ? infos.getTypeTlsSec() : infos.getTypeTls() ;
			// Type 1 wraps the socket in SSL, type 2 upgrades a plain connection with STARTTLS,
			// and any other value connects without encryption.
			switch ( typeTLSProp ) {
			case 1 : 
			{ // ssl
				properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				properties.put("mail.smtp.starttls.enable", "false");
			}
			break ;

			case 2 :
			{ // tls			
				if ( properties.containsKey("mail.smtp.socketFactory.class")  ) 
					properties.remove("mail.smtp.socketFactory.class");
				properties.put("mail.smtp.starttls.enable", "true");
				properties.put("mail.transport.protocol", "smtp");
			}
			break ;

			default : //non secure 
			{				
				properties.remove("mail.smtp.socketFactory.class");
				properties.put("mail.smtp.starttls.enable", "false");
			}
			break ;
			}

			properties.put("mail.smtp.auth", "true"); // authentifaction du mail

			properties.put("mail.smtp.port", String.valueOf(secure ? infos.getPortSec() : infos.getPort()));


			this.session = Session.getInstance(properties, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(account.getEmail(), account.getPassword());
				}
			});


			Transport transport = this.session.getTransport(); // gestion d'erreur des protocoles de la session

			// Connecting checks both the server and the login; the transport is closed right away
			// because sending goes through Transport.send.
			transport.connect(); // connection au serveur (verification des login/pass)
			res = true ;

			this.infosMail = infos ;

			transport.close();

		} catch (AuthenticationFailedException e) {		
			this.infosMail = infos ;
			GestionLog.logError("Exception new GestionSMTP AuthenticationFailedException: " + e.getMessage());
			typeError = TErrorSMTP.teiAuthentFailed ;
			res = true ;
		}catch (javax.mail.MessagingException e) {
			String eMsg = e.getMessage();
			// Example: with host smtp.example.org on port 587, a message containing either string
			// counts as a connection failure and the next candidate is tried; any other message
			// keeps these settings.
			if ( !eMsg.contains(infos.getAddress()) && 
					!eMsg.contains( String.valueOf(secure ? infos.getPortSec() : infos.getPort()) ) ) {
				// serveur joint : l'erreur ne concerne pas la connexion
				this.infosMail = infos ;
				res = true ;
			}
			GestionLog.logError("Exception new GestionSMTP MessagingException: " + e.getMessage());
		} catch (Exception e) {
			GestionLog.logError("Exception new GestionSMTP: " + e.getMessage());
			// Any other exception drops the session and sorts the message text into a category; a
			// null message sets nothing and leaves the result false.
			this.session = null;
			String msgEx = e.getMessage();
			if ( msgEx != null ) {
				if ( msgEx.contains(AUTHENTICATION_FAILED) || msgEx.contains(AUTHENTICATION_FAILED_SFR) ) {
					typeError = TErrorSMTP.teiAuthentFailed ;
				}
				else if(msgEx.contains(IMAP_SECURE_DEACTIVATE)){
					typeError = TErrorSMTP.teiImapSecureDeactivate;
				}
				else if(msgEx.contains(IMAP_PARAMS_DEACTIVATE)){
					typeError = TErrorSMTP.teiImapParamsMailDeactivate;
				}
				else {
					// Only a non-secure attempt retries, once, with the secure port and TLS type,
					// so recursion stops at depth two; e.g. port 25 failing with portSec 465
					// retries on 465, and if that fails the same way the secure branch sets
					// teiUnknown.
					if ( !secure && infos.getPortSec() != -1 ) {
						res = prepareValidSession(infos, true);
					}
					else {
						typeError = TErrorSMTP.teiUnknown ;
					}
				}
			}
		}
		return res ;
	}

	public TErrorSMTP getTypeError () {
		return this.typeError ;		
	}

	@Override
	public boolean sendMail(StructMessage message) {
		boolean bOK = false;
		try
		{
			MimeMessage msg = prepareMsgSend(session, message, account) ;

			if ( msg != null && !Thread.currentThread().isInterrupted() ) {

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				msg.writeTo(os);
				int size = os.size() ;
				// The size is measured by writing out the whole message.
				if ( size != -1 && size >= LIMIT_SIZE_MAX_MAIL) {
					message.setTooLargeForSend(true);
				}
				else 
				{
					Transport.send(msg);
					bOK = true;
				}
			}
		} catch (javax.mail.MessagingException e) {
			bOK = false;
			GestionLog.logError("Exception GestionSMTP.sendMail MessagingException: " + e.getMessage());
		}
		catch(Exception e){
			bOK = false;
			GestionLog.logError("Exception GestionSMTP.sendMail: " + e.getMessage());
		}
		return bOK;
	}

	@Override
	public StructInfosMail getInfosMail() {
		return this.infosMail;
	}

	public static MimeMessage prepareMsgSend (Session session, StructMessage message, StructAccountMail account) {
		MimeMessage res = null ;
		try {
			MimeMessage msg = new MimeMessage(session) ;

			msg.setFrom(new InternetAddress(account.getEmail()));

			// Only the first entry of getTo() is used as recipient, and it must be an Address for
			// the cast to succeed.
			msg.addRecipient(Message.RecipientType.TO,
					(Address) message.getTo().get(0));
			// The References header added next joins uid and mailbox, e.g. uid 42 and mailbox
			// INBOX give 42[SEP_REF]INBOX.
			msg.setSubject(message.getSubject());

			// position dans header pour retrouver msg (ref)
			msg.addHeader(BALISE_REFERENCE, message.getUidRef() +SEP_REFERENCE+ message.getMailboxRef()) ;

			// With data entries the body becomes multipart: the text first, then one attachment
			// per entry whose file exists on disk; entries with missing files are skipped without
			// error.
			if(message.getListDatas().size() > 0){

				BodyPart messageBodyPart = new MimeBodyPart();
				messageBodyPart.setText(message.getText());
				Multipart multipart = new MimeMultipart();
				multipart.addBodyPart(messageBodyPart);
				for (StructDataMessage structDatas : message.getListDatas()) {
					messageBodyPart = new MimeBodyPart();
					String imagePath = structDatas.getPathImg(account.getMailNorm());
					File imageFile = new File(imagePath);
					if (imageFile.exists()) {
						FileDataSource source = new FileDataSource(imagePath);
						messageBodyPart.setDataHandler(new DataHandler(source));
						messageBodyPart.setFileName(imageFile.getName());
						multipart.addBodyPart(messageBodyPart);
					}
				}
				msg.setContent(multipart);
			}
			else{
				msg.setText(message.getText());
			}

			msg.setFlag(Flags.Flag.SEEN, true);

			res = msg ;
		}catch (javax.mail.MessagingException e) {
			GestionLog.logError("Exception GestionSMTP.prepareMsgSend MessagingException: " + e.getMessage());
		} catch (Exception e) {
			GestionLog.logError("Exception GestionSMTP.prepareMsgSend: " + e.getMessage());
		}
		return res;
	}

	@Override
	public Exception getLastError () {
		return null ;
	}

	@Override
	public void setLastError (Exception e) {
	}
}
