package com.bratator.FacilotabS.util.Mail;

import android.content.Context;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionString;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Local index entry for one stored message: account, folder, uid, sender, link data and status,
 * plus an optional loaded StructMessage body that stays null until getMessage loads it.
 */
public class StructInfoMessage {
	public final static String END_FILE_MSG			= "_cache.smi";
	
    /**
     * Type du message
     */
	public enum TMessage {
		tmNull(0),
		tmMail(1),
		tmSms(2),
		tmMms(3),
		tmRssMsg(4),
		tmRssInfo(5);
		
		int valueType;
		private TMessage(int type) {
			this.valueType = type;
		}
		public int toInt() {
			return valueType;
		}
		
		/**
		 * Any integer outside 1..5, including 0 and negatives, maps to tmNull rather than
		 * throwing.
		 */
		public static TMessage getTMessage(int value) {
			TMessage result = TMessage.tmNull;
			switch (value) {
			case 1:
				result = TMessage.tmMail;
				break;
			case 2:
				result = TMessage.tmSms;
				break;
			case 3:
				result = TMessage.tmMms;
				break;
			case 4:
				result = TMessage.tmRssMsg;
				break;
			case 5:
				result = TMessage.tmRssInfo;
				break;
			default:
				break;
			}
			return result;
		}
	}
	
	
	/**
	 * Encrypted cache file suffix; getNameFile and the lookups try this name before the plain
	 * END_FILE_MSG name.
	 */
	public final static String END_FILE_MSG_CRYPT	= "_cache"+FileHelper.PART_NAME_CRYPT+".smi";
	public final static String SUB_NAME_FILE_SMS_MMS_BASE	= "_smsmms";
	public final static String END_FILE_SMS_MMS		= SUB_NAME_FILE_SMS_MMS_BASE+".smi";

    /**
     * Id de la base de données
     */
    private long idInfoMessage = 0;
    /**
     * Id du compte associé
     */
    private long idAccount;
    /**
     * Uid
     */
    private String uid;
    /**
     * Nom de la boite
     */
    private String mailBox;
    /**
     * Si le message n'a pas été consulté
     */
    private boolean unseen;
    /**
     * Expéditeur
     */
    private String sender;
    /**
     * S'agit-il d'une réponse
     */
    private int typeReply;
	/**
	 * Identifiant du mail lié
	 */
	private String uidLink = "";
	/**
	 * Mailbox du mail lié
	 */
	private String mailBoxLink = "";
    /**
     * Date reçu
     */
    private long timeStamp =0;
    /**
     * Type du message
     */
    private TMessage typeMsg;
    /**
     * Le message
     */
    private StructMessage message = null;
    /**
     * Status du message
     */
    private StructMessage.TStatusMessage statusMessage = StructMessage.TStatusMessage.tsmNull;

    public StructInfoMessage() {}

    /**
     * Remplit le message par celui en paramètre
     * @param mess Le message à copier
     */
    public void copy(StructInfoMessage mess) {
        // Shallow copy: the StructMessage reference is shared, so changes made through one holder
        // show in the other.
        idInfoMessage 	= mess.idInfoMessage;
        idAccount 		= mess.idAccount;
        uid 			= mess.uid;
        mailBox 		= mess.mailBox;
        unseen 			= mess.unseen;
        sender 			= mess.sender;
        typeReply 		= mess.typeReply;
        uidLink 		= mess.uidLink;
        mailBoxLink 	= mess.mailBoxLink;
        timeStamp		= mess.timeStamp;
        typeMsg			= mess.typeMsg;
        message			= mess.message;
        statusMessage	= mess.statusMessage;
    }

    /**
     *
     * @return Le message
     */
    public StructMessage getMessage() {
        return message;
    }
    /**
     * Défini le message
     * @param message Le nouveau message
     */
    public void setMessage(StructMessage message) {
        this.message = message;
    }
    /**
     * Défini le message
     * @param message Le nouveau message
     * @param type Le type du message
     * @return true si ok, sinon false
     */
    public boolean setMessage(StructMessage message, TMessage type) {
        // Dereferences message at once, so a null message throws NullPointerException; the method
        // never returns false.
        this.uid 			= message.getUID();
        this.idAccount 		= message.getIdAccount();
        this.mailBox 		= message.getFolder();
        this.unseen 		= !message.isSeen();
        this.uidLink 		= message.getUidRef();
        this.mailBoxLink 	= message.getMailboxRef();

		// The sender is set only for tmMail, tmRssMsg and tmSms; for other types the previous sender
		// value stays.
		if (type == TMessage.tmMail) {
	        this.sender = message.getFrom().toString();
		} else if (type == TMessage.tmRssMsg || type == TMessage.tmSms) {
			this.sender = message.getFromPhone();
		}
        this.typeMsg 	    = type;
        this.statusMessage	= message.getStatusMessage();

        this.message        = message;

        return true;
    }
    /**
     * Remet le message à null
     */
    public void resetMessage() {
    	message = null;
    }

    /**
     *
     * @return L'id de la base de données
     */
    public long getIdInfoMessage() {
        return idInfoMessage;
    }

    /**
     *
     * @return Le nom du fichier
     */
    public String getNameFile() {
        return getNameFile(true);
    }
	public String getNameFile(boolean crypt) {
		// The file name is uid plus suffix; with a null uid this gives "null_cache.smi".
		return uid+(crypt?END_FILE_MSG_CRYPT:END_FILE_MSG);
	}
    /**
     * Défini l'id de la bdd
     * @param id Le nouvel id de la bdd
     */
    public void setIdInfoMessage(long id) {
        this.idInfoMessage = id;
    }


    /**
     *
     * @return L'id du compte
     */
    public long getIdAccount() {
        return idAccount;
    }
    /**
     * Définit l'id du compte
     * @param idAccount Le nouvel id du compte
     */
    public void setIdAccount(long idAccount) {
        this.idAccount = idAccount;
    }

    /**
     *
     * @return L'uid
     */
    public String getUid() {
        return uid;
    }
    /**
     *
     * @param uid Le nouvel uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     *
     * @return Le nom de la mailbox
     */
    public String getMailBox() {
        return mailBox;
    }
    /**
     *
     * @param mailBox Le nom de la mailbox
     */
    public void setMailBox(String mailBox) {
        this.mailBox = mailBox;
    }

    /**
     *
     * @return Si le mail n'a pas été lu
     */
    public boolean isUnseen() {
        return unseen;
    }
    /**
     *
     * @param unseen Si le mail n'a pas été lu
     */
    public void setUnseen(boolean unseen) {
        this.unseen = unseen;
    }

    /**
     *
     * @return L'expediteur du message
     */
    public String getSender() {
        return sender;
    }
    /**
     *
     * @param sender expediteur du mail
     */
    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     *
     * @return Le type du message (_r_);
     */
    public int getTypeReply() {
        return typeReply;
    }
    /**
     *
     * @param typeReply Si c'est une reponse
     */
    public void setTypeReply(int typeReply) {
        this.typeReply = typeReply;
    }

	/**
	 * @return UID du  mail lié
	 */
	public String getUidLinks() {
		return uidLink;
	}
	/**
	 * @return UID du  mail lié
     * @param typeLink Le type du UID
	 */
	public String getUidLink(int typeLink) {
		// uidLink holds several uids joined by the literal "[SEP]"; typeLink selects one by
		// position.
		String result = "";
		if (uidLink != null && uidLink.length() > 0) {
			String uids[] = uidLink.split(Pattern.quote("[SEP]"));
			// An entry is returned only if it exists at that index and tryStrToInt accepts it;
			// "12[SEP]ab" gives "12" for 0 and "" for 1 and 2.
			result = (uids.length > typeLink && GestionString.tryStrToInt(uids[typeLink]))?uids[typeLink]:"";
		}
		return result;
	}
	/**
	 * @param uid UID du  mail lié
	 */
	public void setUidLinks(final String uid) {
		uidLink = uid;
	}

	/**
	 * @return Mailbox du mail lié
	 */
	public String getMailBoxLink() {
		return mailBoxLink;
	}
	/**
	 * @return Mailbox du mail lié
     * @param typeLink Le type du mailbox
	 */
	public String getMailBoxLink(int typeLink) {
        String result = "";
        if (mailBoxLink != null && mailBoxLink.length() > 0) {
            // Same "[SEP]" layout as uidLink, but entries are returned without any numeric check.
            String mailboxs[] = mailBoxLink.split(Pattern.quote("[SEP]"));
            result = (mailboxs.length > typeLink)?mailboxs[typeLink]:"";
        }
		return result;
	}
	/**
	 * @param mailbox Mailbox du mail lié
	 */
	public void setMailBoxLink(final String mailbox) {
		mailBoxLink = mailbox;
	}

	/**
	 * @return Timestamp du message
	 */
	public long getTimeStamp() {
		return timeStamp;
	}
	/**
	 * @param timeStamp Timestamp du message
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * @return Type du message
	 */
	public TMessage getTypeMsg() {
		return typeMsg;
	}
	/**
	 * @param type Type du message
	 */
	public void setTypeMsg(TMessage type) {
		this.typeMsg = type;
	}

    /**
     * @return Status du message
     */
    public StructMessage.TStatusMessage getStatusMessage() {
        return statusMessage;
    }
    /**
     * @param status Status du message
     */
    public void setStatusMessage(StructMessage.TStatusMessage status) {
        this.statusMessage = status;
    }

	public boolean isMail() {
		return getTypeMsg() == TMessage.tmMail;
	}
	public boolean isMMs() { return getTypeMsg() == TMessage.tmMms; }


    /**
     * Dit si le message en paramètre est le même que celui en cour
     * @param obj Le message à tester
     * @return Si les messages sont les mêmes
     */
    public boolean equals(Object obj)
    {
        // null 
        if (obj == null)  {
            return false;  
        }
        // type
        if (!StructInfoMessage.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        StructInfoMessage control = (StructInfoMessage) obj;

        // Identity rests only on the database id; objects with id 0, not yet stored, are never
        // equal, not even to themselves. hashCode is not overridden to match.
        if ((idInfoMessage != 0) && (idInfoMessage == control.idInfoMessage)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Teste l'existence du fichier du message, crypté ou non
     * @param msg Le message
     * @param ctx Le context
     * @return Si le fichier existe
     */
	public static boolean isMsgExisting(StructDataMessage msg, Context ctx) {
		// Files live under "<mailNorm>/<mailBox>/" in the default storage folder.
		String pathFileNameMail = msg.getMailNorm()+"/"+msg.getMailBox()+"/";

		// on teste l'existence du fichier en mode crypte
		File tFile = ManageDisk.getFile(ctx, msg.getUID()+END_FILE_MSG_CRYPT, pathFileNameMail, ManageDisk.TFolder.tfDefault);

		// Falls back to the plain name only when the encrypted file is absent; if both exist, the
		// encrypted one wins.
		if (!tFile.exists()) {
			tFile = ManageDisk.getFile(ctx, msg.getUID()+END_FILE_MSG, pathFileNameMail, ManageDisk.TFolder.tfDefault);
		}

		return tFile.exists();
	}

    /**
     * Récupère le message avec le nom du fichier en question
     * @param ctx Le context
     * @param crypt si c'est un message crypter
     * @param bdd La base de donnée
     * @return Le message
     */
	public static StructMessage getMessage(Context ctx, boolean crypt, FacilotabBdd bdd, StructDataMessage msg) {
		StructMessage result = new StructMessage(msg.getMailNorm(), ctx);
		result.setIdAccount(msg.getIdAccount());

		String pathFileNameMail = msg.getMailNorm()+"/"+msg.getMailBox()+"/";

		// on teste l'existence du fichier en mode crypte
		File tFile = ManageDisk.getFile(ctx, msg.getUID()+END_FILE_MSG_CRYPT, pathFileNameMail, ManageDisk.TFolder.tfDefault);

		if (!tFile.exists()) {
			tFile = ManageDisk.getFile(ctx, msg.getUID()+END_FILE_MSG, pathFileNameMail, ManageDisk.TFolder.tfDefault);
		}

		// The crypt flag is passed as given, whichever of the two files was found. A failed load
		// gives null, never a half-filled message.
		boolean returnL = result.loadFromFile(tFile, crypt, bdd, msg.getMailNorm());
		result = (returnL)?result:null;

		return result;
	}
    /**
     * Récupère le message avec le nom du fichier en question
     * @param ctx Le context
     * @param crypt Si c'est un message crypter
     * @param bdd La base de donnée
     * @return Le message
     */
    public StructMessage getMessage(Context ctx, boolean crypt, FacilotabBdd bdd, String mailNorm) {

        // Loads from disk only once; later calls return the cached message whatever crypt or
        // mailNorm they pass, until resetMessage clears it.
        if (message == null) {
            message = new StructMessage(mailNorm, ctx);
			message.setIdAccount(idAccount);

			String pathFileNameMail = mailNorm+"/"+mailBox+"/";

			// on teste l'existence du fichier en mode crypte
            File tFile = ManageDisk.getFile(ctx, getNameFile(), pathFileNameMail, ManageDisk.TFolder.tfDefault);

			if (!tFile.exists()) {
				tFile = ManageDisk.getFile(ctx, getNameFile(false), pathFileNameMail, ManageDisk.TFolder.tfDefault);
			}

            boolean returnL = message.loadFromFile(tFile, crypt, bdd, mailNorm);
            message = (returnL)?message:null;

			// attribution du timestamp
			if (message != null && timeStamp == 0 && idInfoMessage != 0 && message.getDate() != null) {
				timeStamp = message.getDate().getTime();
				bdd.updateTimestampMsgInfo(timeStamp, idInfoMessage);
			}

			// The stored status overrides whatever status the file held.
			if (message != null) {
				message.setStatusMessage(statusMessage);
			}
        }

        return message;
    }

}
