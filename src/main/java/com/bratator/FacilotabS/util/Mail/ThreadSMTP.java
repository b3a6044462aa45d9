/*
 * Background thread that polls the SendMail folder every 10 seconds and sends each queued message
 * file through a GestionSMTP built from the account and the SMTP settings list. A sent file is
 * moved into saveSendMail when the first settings entry has a send box; otherwise the file is
 * deleted. Unreadable files are also deleted. A marker file holding "1" exists while a message is
 * being sent; it is removed after each folder entry and when the thread starts and ends.
 */
package com.bratator.FacilotabS.util.Mail;

import android.content.Context;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.Storage.ManageDisk;

import java.io.File;
import java.util.List;

public class ThreadSMTP extends Thread {
	public final static String FILE_NAME_SENDING = "sending.txt";
	/**
	 * Pause between two polling passes, in milliseconds.
	 */
	private final int TIME_WAIT = 10000;

	public final static String FOLDER_SEND_MAIL		= "SendMail/";
	public final static String FOLDER_SAVE_SEND_MAIL = "saveSendMail/";

	private List<StructInfosMail> InfoSmtp;
	private GestionSMTP gsmtp;
	private OnError onError = null;
	private Context ctx;
	private StructAccount account;
	private String pathFilesBaseMsg;
	private FacilotabBdd bdd;
	private String fileSendingPath = null;

	public ThreadSMTP(Context ctx, StructAccount account, List<StructInfosMail> infoSmtp) {
		this.account = account;
		InfoSmtp = infoSmtp;
		this.ctx = ctx;
		pathFilesBaseMsg = ManageDisk.getPathFile(ctx, null, FOLDER_SEND_MAIL, ManageDisk.TFolder.tfDefault);
		bdd = new FacilotabBdd(this.ctx);

		fileSendingPath = ManageDisk.getPathFile(this.ctx, FILE_NAME_SENDING, null, ManageDisk.TFolder.tfDefault);
	}

	public void run() {

		// on supprime le fichier d'information
		deleteFileSending();

		try {
			// Interruption ends the loop either here or through the InterruptedException thrown by
			// sleep.
			while (!isInterrupted()) {

				// action du thread
				actionThread();

				if (!isInterrupted()) {
					sleep(TIME_WAIT);
				}
			}

		} catch (InterruptedException e) {
			GestionLog.logError("error ThreadSMTP.run.InterruptedException : "+e.getMessage());
		} catch (Exception e) {
			GestionLog.logError("error ThreadSMTP.run.Exception : "+e.getMessage());
		}

		// Runs after either catch as well, so the marker never outlives the thread.
		deleteFileSending();
	}

	/**
	 *
	 * @param onError La fonction d'erreur à appeler
	 */
	public void setOnError(OnError onError) {
		this.onError = onError;
	}

	private void actionThread() {
		try {
			File folderSendM = new File(pathFilesBaseMsg);
			if (folderSendM.exists()) {
				// The saveSendMail subfolder counts as an entry here, so once it exists this
				// branch is taken on every pass.
				if (folderSendM.listFiles().length>0) {

					// Built once, on the first pass that finds entries, then reused; if its error
					// type is not teiNull, every later pass only logs that error.
					if (gsmtp == null) {
						gsmtp = new GestionSMTP(account, InfoSmtp);
					}

					if (gsmtp.getTypeError() == GestionSMTP.TErrorSMTP.teiNull) {
						readFilesMsg();
					}

					else {
						GestionLog.logError("ThreadSMTP error valid smtp : "+gsmtp.getTypeError());
					}
				}
			}

		} catch (Exception e) {
			GestionLog.logError("error ThreadSMTP.actionThread : "+e.getMessage());
		}
	}

	private void sendInfoSending(boolean isSending) {
		if (isSending) {
			FileHelper.setDataFile(fileSendingPath, "1", ctx);
		}
		else {
			deleteFileSending();
		}
	}

	/**
	 * Supprime le fichier d'info sending
	 */
	private void deleteFileSending() {
		try {
			File file = new File(fileSendingPath);
			if (file.exists()) file.delete();
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadSMTP.deleteFileSending : " + e.getMessage());
		}
	}

	private void readFilesMsg() throws Exception {
		// chargement des fichiers de msg

		File folderSendM = new File(pathFilesBaseMsg);
		if (folderSendM.exists()) {

			final File[] listFiles = folderSendM.listFiles();

			// Subfolders are skipped; a file whose read-and-send returns false stays queued for
			// the next pass.
			for (File tmpFileMsg : listFiles) {
				if (tmpFileMsg.isFile()) {
					if (readAndSendFileMsg(tmpFileMsg)) {
						// on supprime le fichier
						tmpFileMsg.delete();
					}
				}

				// suppression du fichier d'informations
				sendInfoSending(false);

				// Checked after each entry so an interrupt stops the batch without waiting for the
				// remaining files.
				if (isInterrupted()) break;
			}

		}
	}

	private boolean readAndSendFileMsg(File fileMsg) {
		boolean result = false;

		try {
			StructMessage tmpMsg = new StructMessage(account.getMailNorm(), ctx);
			if (tmpMsg.loadFromFile(fileMsg, true, bdd, account.getMailNorm())) {

				// test si le message est pour une autre adresse
				if (tmpMsg.getIdAccount() != account.getIdAccount()) {
					// Files of another account are left in place, since false keeps them from
					// being deleted.
					return result;
				}

				sendInfoSending(true);

				if (!isInterrupted()) {

					if (gsmtp.sendMail(tmpMsg)) {

						// The reference link is written only when the uid and mailbox references
						// are non-empty and the account id is positive.
						if ((tmpMsg.getUidRef() != null && tmpMsg.getUidRef().length() > 0)
								&& (tmpMsg.getMailboxRef() != null && tmpMsg.getMailboxRef().length() > 0)
								&& tmpMsg.getIdAccount() > 0) {

							// on set le uid de reference a mettre
							bdd.setUidLink(tmpMsg.getIdAccount(), tmpMsg.getUidRef(), "0", tmpMsg.getMailboxRef(), "");
						}

						// Set before the move; after a successful rename, the caller's delete
						// finds nothing at the old path.
						result = true;

						// vérification si enregistrement
						if (InfoSmtp.get(0).getSendbox().length() > 0) {

							String pathSend = fileMsg.getParent()+"/"+FOLDER_SAVE_SEND_MAIL;
							File pathF = new File(pathSend);
							if (!pathF.exists()) pathF.mkdirs();

							fileMsg.renameTo(new File(pathSend+fileMsg.getName()));

						}
					}
				}
			}
			else {
				GestionLog.logError("ThreadSMTP loadFromFile error : ");
				// fichier illisible : il sera supprimé
				result = true;
			}

		} catch (Exception e) {
			// Any exception leaves the result false, so the file is retried on the next pass.
			GestionLog.logError("error ThreadSMTP.readAndSendFileMsg : "+e.getMessage());
		}

		return result;
	}

	public interface OnError {
		public void onError(String error);
	}
}
