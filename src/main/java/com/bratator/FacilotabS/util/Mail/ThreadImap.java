/*
 * A background thread keeps one mail account in step with its IMAP server. It wakes about every 29
 * seconds, or sooner when asked, and reconnects through GestionImap if needed. Each pass
 * re-downloads attachments the database marks for reload, imports staged SMS/MMS text files,
 * uploads saved sent mails, pushes pending read and delete UID lists, then fetches new mails for
 * the inbox and the outbox folder. Message files, attachment files, FacilotabBdd rows and a
 * per-folder last UID in shared preferences are written along the way. Counters of new messages,
 * images and senders are fields reset at the start of each pass and reported through
 * OnNewMessages.
 */
package com.bratator.FacilotabS.util.Mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.bratator.FacilotabS.FullScreenMainActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.ServiceSynchro.OnSynchro.TypeSynchro;
import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Contact.StructContact;
import com.bratator.FacilotabS.util.GestionDatasSmsMms;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionImage;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionString;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.Storage.ManageDisk.TFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;


import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ThreadImap extends Thread {

	/**
	 * Format for the shared-preferences key holding the last fetched UID: normalized account mail,
	 * folder with "/" replaced by "_", then "_UID"; folder "Sent/Old" gives "<mail>_Sent_Old_UID".
	 */
	public final static String FLAG_INFO_UID_LAST =  "%s_%s_UID";
	/**
	 * Marker file that holds "1" while messages are being fetched and is deleted once a fetch, a
	 * pass or the thread ends.
	 */
	public final static String FILE_NAME_RECEIVING = "receiving.txt";
	
	/**
	 * Total wait between passes in ms, cut into TIME_WAIT_PART slices so interrupts and
	 * activeCheck take effect within about a second.
	 */
	private final int TIME_WAIT = 30000;
	private final int TIME_WAIT_PART = 1000;
	/**
	 * Minimum width and height an image part needs to be stored; smaller images match none of the
	 * save branches and are skipped without failing the message.
	 */
	private final int SIZE_IMG_LIMIT = 300;
	/**
	 * Upper bound on older messages fetched per folder in one getPreviousMails call.
	 */
	private final int MAX_MSG_PREVIOUS = 10;
	
	/**
	 * Callbacks run on this worker thread, after a Looper has been prepared for it.
	 */
	public interface OnNewMessages {
		void onNewMessages(StructAccountMail account, int nb, int nbImg, String froms);
		void onError(Exception e);
		void onEndReloaded();
		void onEndLoaded();
	}
	
	private OnNewMessages onNewMessages = null;
	private int nbNewMessage = 0;
	private int nbNewImages = 0;
	/**
	 * Images saved for the message being processed; added to nbNewImages only if that message is
	 * unseen.
	 */
	private int nbNewImagesMsgCurrent = 0;
	/**
	 * Running index of non-image documents in the current message, passed to saveDataFile as the
	 * stored width.
	 */
	private int nbDocMessage;
	/**
	 * Display names of new senders joined by the separator_sender string; empty when none was
	 * counted.
	 */
	private String fromsNew = "";
	/**
	 * Gallery folder for the current mailbox, set by preparePathFoldersSave; every save method
	 * builds its paths from it, so it must be set first.
	 */
	private String pathBaseImg;
	private String fileReceivingPath = null;
	/**
	 * Message folder for the current mailbox, holding message files and the UID read/delete lists.
	 */
	private String pathBaseMsg;
	
	/**
	 * Picks which UID list file pair sendInfos processes and which server action it applies.
	 */
	private enum TStateUID {
		tsuRead,
		tsuDelete
	};
	
	/**
	 * Substrings searched in server folder names to detect the sent folder when the account has
	 * none set.
	 */
	private final String[] LIST_MAIL_BOX_SEND_DEFAULT = {
															"Messages envoy\u00e9s",
															"\u00e9l\u00e9ments envoy\u00e9s",
															"OUTBOX",
															"Envoy00E9s",
															"Sent"
														};
	
	/**
	 * Set by activeLoadPrevious from another thread and cleared by actionThread after a pass that
	 * saw it.
	 */
	private boolean loadPrevious = false;
	/**
	 * Cleared by activeCheck to end the current wait early; sleepThread resets it to true.
	 */
	private boolean canSleep = true;
	
	private StructAccount account;
	private List<StructInfosMail> InfoImap;
	private GestionImap gi;
	private FacilotabBdd bdd;
	private String pathSmsMmsBaseFolder;
	private Context ctx = null;
	
	/**
	 * Only computes paths and opens the database helper; no IMAP connection exists until the first
	 * pass.
	 */
	public ThreadImap(Context ctx, StructAccount account, List<StructInfosMail> InfoImap) {
		super();
		
		this.account = account;
		fileReceivingPath = ManageDisk.getPathFile(ctx, FILE_NAME_RECEIVING, null, TFolder.tfDefault);
		this.InfoImap = InfoImap;
		this.ctx = ctx;
		pathSmsMmsBaseFolder = ManageDisk.getPathFile(this.ctx, null, "Messages/", TFolder.tfDefault);
		
		bdd = new FacilotabBdd(this.ctx);
	}

	/**
	 * Runs passes until interrupted; an interrupt during the wait surfaces as InterruptedException
	 * and ends the loop, and the receiving marker is removed on every exit.
	 */
	@Override
	public void run() {
		
		try {
			while (!this.isInterrupted()) {	
				
				actionThread();
				
				if (!this.isInterrupted()) {
					sleepThread();
				}
			}
		}
		catch (InterruptedException e) {
			GestionLog.logWarning("error ThreadImap.run.InterruptedException : " + e.getMessage());
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.run.Exception : " + e.getMessage());
		}
			
		try {
			sendInfoReceiving(false);
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.run.Exception bdd.close : " + e.getMessage());
		}
	}
		
	/**
	 * Counts slices rather than sleeping once, so an interrupt or a cleared canSleep ends the wait
	 * within one slice.
	 */
	private void sleepThread() throws Exception {
		
		int time = 0;
		
		while (canSleep && !isInterrupted() ) {
			
			time += TIME_WAIT_PART;
			// With 30000 and 1000 the loop sleeps at time 1000 through 29000, then stops at 30000,
			// giving 29 sleeps of one second.
			canSleep = time < TIME_WAIT ? true : false;
			if (canSleep)
				this.sleep(TIME_WAIT_PART);
		}
		
		// Restored so the next wait is full even if this one was cut short.
		canSleep = true;
	}
	
	/**
	 * The flag is read at the start of the next pass, which is started at once by also cutting the
	 * wait.
	 */
	public void activeLoadPrevious() {
		
		loadPrevious = true;
		activeCheck();
	}
	
	public void activeCheck() {
		canSleep = false;
	}
	
	public void setOnNewMessages(OnNewMessages onNewMessages) {
		this.onNewMessages = onNewMessages; 
	}
	
	/**
	 * Gallery and message folders are both named <normalized mail>/<mailbox>/, under different
	 * storage roots, and created when missing.
	 */
	private void preparePathFoldersSave(String subFolder) {

		pathBaseImg = ManageDisk.getPathFile(ctx, null, account.getMailNorm() + "/" + subFolder + "/", TFolder.tfGalery);
		FileHelper.createFolderIfNotExist(pathBaseImg);
		
		pathBaseMsg = ManageDisk.getPathFile(ctx, null, account.getMailNorm() + "/" + subFolder + "/", TFolder.tfDefault);
		FileHelper.createFolderIfNotExist(pathBaseMsg);	
		
	}
	
	/**
	 * The marker file lets the activity see that data is arriving; false deletes it instead of
	 * writing "0".
	 */
	private void sendInfoReceiving(boolean receiving) {
		
		// Signale à l'activité que le serveur est en train de recevoir des données
		
		if (receiving)
			FileHelper.setDataFile(fileReceivingPath, "1", ctx);
		else
			deleteFileReceiving();
	}
	
	private void deleteFileReceiving() {
		
		try {
			File fileReceiving = new File(fileReceivingPath);
		
			if (fileReceiving.exists())
				fileReceiving.delete();
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.deleteFileReceiving : " + e.getMessage());
		}
	}
	
	/**
	 * Order matters: reload, SMS/MMS import and sent uploads come first, then inbox read/delete
	 * lists before fetching, then the outbox. Any exception stops the pass; the next pass starts
	 * again at the top.
	 */
	private void actionThread() {
			
		try {
			
			// A new GestionImap is built whenever there is none or it is disconnected; if that
			// fails to connect the pass does nothing.
			if (gi == null || !gi.isConnected())
				gi = new GestionImap(account, InfoImap, ctx);
			
			if (gi.isConnected() && !isInterrupted()) {
				
				// Snapshot so only a request present at the start is cleared at the end; one
				// arriving later while this was false stays set for the next pass.
				boolean loadingPrevious = loadPrevious;
				
				nbNewMessage = 0;
				nbNewImages = 0;
				fromsNew = "";
				
				processRetrieveDataMessageIfNeeded();
				
				getMessagesSmsMms();
				
				// InfoImap must hold at least one entry; its sendbox name being empty skips the
				// upload of saved sent mails.
				if (InfoImap.get(0).getSendbox().length() > 0)
					saveFilesSended();
				
				preparePathFoldersSave(account.getFolderInboxName());
				
				sendInfosMessagesReadAndDelete(account.getFolderInboxName());
				getNextMails(account.getFolderInboxName());
				
				if (loadingPrevious)
					getPreviousMails(account.getFolderInboxName());
				
				// Prepares a Looper for this thread if it has none, calls the listener only when
				// something was counted, then quits the Looper.
				if (onNewMessages != null && nbNewMessage > 0 && !isInterrupted()) {
					if(Looper.myLooper() == null) Looper.prepare();
					onNewMessages.onNewMessages(account, nbNewMessage, nbNewImages, fromsNew);
					Looper.myLooper().quit();
				}
				
				// The outbox is searched on the server only while its name is empty; once found it
				// is stored on the account and processed in the same pass.
				if (account.getFolderOutboxName().length() == 0 && !isInterrupted()) {
					tryFindAutoMailBoxSended();
				}
				
				if (account.getFolderOutboxName().length() > 0 && !isInterrupted()) {					
					preparePathFoldersSave(account.getFolderOutboxName());
					sendInfosMessagesReadAndDelete(account.getFolderOutboxName());
					getNextMails(account.getFolderOutboxName());
					
					if (loadingPrevious) 
						getPreviousMails(account.getFolderOutboxName());
				}
				
				if (loadingPrevious)
					loadPrevious = false;
				
				if (onNewMessages != null) {
					if(Looper.myLooper() == null) Looper.prepare();
					onNewMessages.onEndLoaded();
					Looper.myLooper().quit();
				}
			}
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.actionThread : " + e.getMessage());
		}
		
		// Runs after an exception too, so a failed pass never leaves the marker behind.
		sendInfoReceiving(false);
	}
	
	/**
	 * Goes through the database records flagged for reload and tries to fetch and save each part
	 * again, updating the record with the outcome.
	 */
	private void processRetrieveDataMessageIfNeeded() {
		
		try {
			List<StructDataMessage> listDatas = new ArrayList<StructDataMessage>();
						
			if (bdd.retrieveImageDataForReload(account.getIdAccount(), account.getMailNorm(), listDatas, 
							StructDataMessage.TReload.trReload)) {
							

				for (StructDataMessage data : listDatas) {
										
					preparePathFoldersSave(data.getMailBox());		
					
					// A UID that does not parse as a number cannot be fetched, so the record is
					// marked trNotExistData instead.
					if (!isInterrupted() && GestionString.tryStrToLong(data.getUID())) {
						
						if (gi.loadDataFromMessage(data)) {
							
							boolean saveOk = false;
								
							// Image parts are saved with no size check here; zip parts leave
							// saveOk false, so the record is not updated and keeps its flag.
							if (data.getContentType().contains("image")) {
								
								saveOk = saveDataImage(data, true);
							}
							else if (!data.getContentType().contains("image") && !data.getContentType().contains("application/zip")) {
								
								// The stored width is passed back as the document index so the
								// record keeps its previous value.
								saveOk = saveDataFile(data, data.getWidth(), true);	
							}
							
							if (saveOk) {
								data.setFlagReload(StructDataMessage.TReload.trnull);
								data.setDeleted(false);
								bdd.updateImageMail(data);
							}	
						}
						else {
							
							// Si pas de data chargé, on suppose qu'il s'agit d'un message avec du texte et des images en inline.
							// On tente alors de charger tout les données du message pour le recharger
							
							if (data.getFlagReload() == StructDataMessage.TReload.trNotExistData) {
								// Only a record already marked trNotExistData gets a whole-message
								// fetch; others are just written back unchanged below.
								List<StructDataMessage> listAllDataMessage = new ArrayList<StructDataMessage>();
								
								if (gi.loadDatasFromMessage(data.getUID(), data.getMailBox(), listAllDataMessage)) {
									
									nbDocMessage = 0;
									boolean resultOk = true;
									
									for (StructDataMessage dmi : listAllDataMessage) {
										
										// Marking each part for reload makes the save methods
										// overwrite any copy already on disk.
										dmi.setFlagReload(StructDataMessage.TReload.trReload);
										
										if (dmi.getContentType().contains("image") && isValidPicture(dmi)) 
											resultOk = saveDataImage(dmi, true);
										else if (dmi.getContentType().contains("application/zip")) 
											resultOk = saveDataZip(dmi, true);
										else if (!dmi.getContentType().contains("image"))  
											resultOk = saveDataFile(dmi, ++nbDocMessage, true);
										
										if (!resultOk) 
											break;
									}
									
									if (resultOk) {		
										data.setFlagReload(StructDataMessage.TReload.trnull);
										data.setDeleted(false);
									}
								}
							}
							
							// Written back whether the reload worked or not; success is shown by
							// the flag reset to trnull above.
							bdd.updateImageMail(data);
						}
					}
					else if (!isInterrupted() && !GestionString.tryStrToLong(data.getUID())) {
						
						data.setFlagReload(StructDataMessage.TReload.trNotExistData);
						bdd.updateImageMail(data);
					}
				}
				
				// Fires only when the query returned records to reload, not on every pass.
				if (onNewMessages != null && !isInterrupted()) {
					if(Looper.myLooper() == null) Looper.prepare();
					onNewMessages.onEndReloaded();
					Looper.myLooper().quit();
				}
			} 
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.processRetriveDataMessageIfNeeded : " + e.getMessage());
		}
	}
	
	/**
	 * Each saved sent mail is appended to the sendbox folder and its local file deleted on
	 * success; failures stay on disk and are retried next pass.
	 */
	private void saveFilesSended() {
		
		try {
			String path = ManageDisk.getPathFile(ctx, null, "SendMail/saveSendMail/", TFolder.tfDefault);
			File folder = new File(path);
			
			if (folder.exists()) {
				
				File[] listFiles = folder.listFiles();
				
				if (listFiles.length > 0) {
					
					for (File file : listFiles) 
						saveFileSended(file);
				}
			}
		}
		catch (Exception e) {
			GestionLog.logError("error saveFilesSended : " + e.getMessage());
		}
	}
	
	private void saveFileSended(File file) {
		
		StructMessage sMessage = new StructMessage(account.getMailNorm(), ctx);
		
		// Files belonging to another account are left untouched.
		if (sMessage.loadFromFile(file, true, bdd, account.getMailNorm()) 
				&& sMessage.getIdAccount() == account.getIdAccount()) { 
			
			if (gi.addMsgInFolder(InfoImap.get(0).getSendbox(), sMessage)) {
				file.delete();
			}
		}
	}
	
	/**
	 * Accepts ".txt" files whose name before the first dot parses as a number: "1234.txt" passes,
	 * "sms.txt" does not.
	 */
	private class FilterSmsMmsFiles implements FilenameFilter {

		@Override
		public boolean accept(File dir, String filename) {
			
			boolean result = false;
			
			try {
				String ext = FilenameUtils.getExtension(filename);
				
				if (ext.equalsIgnoreCase("txt")) {

                    String datas[] = filename.split(Pattern.quote("."));
                    result = GestionString.tryStrToLong(datas[0]);
				}

			} catch (Exception e) {
				GestionLog.logError("FilterSmsMmsFiles : " + e.getMessage());
			}

			return result;
		}
	};
	
	/**
	 * Imports every staged SMS/MMS file in the Messages/ folder; a missing folder means nothing to
	 * import.
	 */
	private void getMessagesSmsMms() {
		File folder = new File(pathSmsMmsBaseFolder);
		
		if (folder.exists()) {
			File[] files = folder.listFiles(new FilterSmsMmsFiles());
			
			if (files != null && files.length > 0) {
				for (File file : files) 
					saveDataSmsMms(file);
			}
		}
	}
	
	/**
	 * A file that parses is deleted whatever its mailbox, but only inbox messages count as new; a
	 * file that fails to parse stays for the next pass.
	 */
	private void saveDataSmsMms(File file) {
		
		GestionDatasSmsMms gdsm = new GestionDatasSmsMms(file, account, bdd, account.getCtx());
		StructInfoMessage sim = new StructInfoMessage();
		
		if (gdsm.getDatas(sim)) {
			
			if (sim.getMailBox().equals(account.getFolderInboxName())) {
				
				List<StructContact> listeContacts = new ArrayList<StructContact>();
				
				String fromNew = sim.getSender();
				
				// The sender is compared as a phone number; a match replaces it with the first
				// contact's display name.
				boolean isWithPerson = bdd.InitDestinataireFromPhoneNorm(fromNew, account.getIdAccount(), listeContacts) && listeContacts.size() > 0;
				
				if (isWithPerson)
					fromNew = listeContacts.get(0).getNameShow();
				
				// Parameters are reloaded from file for each message, so a change to the
				// contacts-only setting applies at once.
				account.getParams().loadFromFile(account);
				
				// When only contacts are shown, messages from unknown senders are saved but not
				// counted or named.
				if (!account.getParams().getParamsPerso().isShowOnlyContact() || isWithPerson) {
					nbNewMessage ++;
					
					if (fromsNew.length() > 0) 
						addNewAddress(fromNew);
					else 
						fromsNew = fromNew;
				}
			}
			
			file.delete();
		}
		else {
			GestionLog.logError("gdsm.getDatas error ");
		}
	}
	
	/**
	 * Picks the first server folder, in listing order, whose name contains any known sent-folder
	 * substring, then stores it and broadcasts the account change.
	 */
	private final void tryFindAutoMailBoxSended() {
		
		List<String> listFolders = new ArrayList<String>();
		
		if (gi.getListFolders(listFolders)) {
			
			boolean founded = false;
			
			for (String folder : listFolders) {
				
				for (String str : LIST_MAIL_BOX_SEND_DEFAULT) {
					
					if (folder.contains(str)) {
												
						account.setFolderOutboxName(folder);
						bdd.updateAccount(account);
						sendInfosUpdatedBroadcast(account);
						
						founded = true;
						break;
					}
				}
				
				if (founded)
					break;
			}
		}
	}
	
	/**
	 * Broadcast carries the account id and a single tsUser sync type and is restricted to one
	 * package.
	 */
	private void sendInfosUpdatedBroadcast(StructAccount account) {
		
		List<TypeSynchro> list = new ArrayList<TypeSynchro>();
		list.add(TypeSynchro.tsUser);
		
		Bundle b = new Bundle();
		Intent intent = new Intent();
		b.putLong("account", account.getIdAccount());
		b.putParcelableArrayList("list", (ArrayList<TypeSynchro>) list);
		intent.putExtras(b);	
		intent.setAction(FullScreenMainActivity.INFOS_UPDATED_ACTION);
		intent.setPackage("com.bratator.FacilotabS.market");
		
		ctx.sendBroadcast(intent);
	}
	
	/**
	 * Deletions are pushed before read flags for the same folder.
	 */
	private void sendInfosMessagesReadAndDelete(String folder) {
		
		pathBaseMsg = ManageDisk.getPathFile(ctx, null, account.getMailNorm() + "/" + folder + "/", TFolder.tfDefault);
		
		sendInfosMessagesDelete(folder);
		sendInfosMessagesRead(folder);
	}
	
	private void sendInfosMessagesRead(final String folder) {
		
		sendInfos(TStateUID.tsuRead, folder);
	}
	
	private void sendInfosMessagesDelete(final String folder) {
		
		sendInfos(TStateUID.tsuDelete, folder);
	}
	
	/**
	 * UID lists are processed in batches: load a batch, apply each UID on the server, then delete
	 * the temporary file and load again, so UIDs added meanwhile are taken in the same call. A
	 * server failure stops the loop and leaves the temporary file to retry later; the return value
	 * is always true.
	 */
	private boolean sendInfos(TStateUID tsu, String folder) {
		
		List<String> listUID = new ArrayList<String>();
		boolean resultOk = loadUidList(listUID, tsu);
		
		while (resultOk) {
			
			for(String uid : listUID) {
				
				switch (tsu) {
				case tsuRead:
					resultOk = gi.setSeenMsg(uid, folder, true);
					break;
					
				case tsuDelete:
					resultOk = gi.deleteMsg(uid, folder);
					break;
				}
				
				if (!resultOk)
					break;
			}
			
			if (resultOk) {
			
				resultOk = deleteUIdListTmp(tsu);
				
				if (resultOk)
					resultOk = loadUidList(listUID, tsu);
			}
		}
		
		return true;
	}
	
	/**
	 * Walks backwards from the lowest UID stored for the folder, saving up to MAX_MSG_PREVIOUS
	 * older messages; a folder with no stored mail (id 0) is skipped.
	 */
	private void getPreviousMails(String folder) {
		
		StructInfoMessage sInfoMessage = new StructInfoMessage();
		bdd.getLessHightMessage(account.getIdAccount(), folder, false, StructInfoMessage.TMessage.tmMail, sInfoMessage);
		
		long idInfoMessage = sInfoMessage.getIdInfoMessage();
		
		if (idInfoMessage == 0)
			return;
		
		boolean isFirst = true;
		boolean lastMessageIsNull = false;
		
		StructMessage sMessage = null;
		
		String uidLast = sInfoMessage.getUid();
		int nb = 0;
		
		while(((isFirst || (sMessage != null)) && !lastMessageIsNull) && !isInterrupted() && nb < MAX_MSG_PREVIOUS) {

			isFirst = false;
			sendInfoReceiving(true);
			
			// Asks for the message before the current UID: "120" requests "119". A UID that is not
			// numeric throws here and ends the pass through actionThread's catch.
			sMessage = gi.getPreviousMessage(String.valueOf(Long.valueOf(uidLast) - 1), null, 0, folder, account.getMailNorm(), ctx, folder.equals(account.getFolderOutboxName()));
			lastMessageIsNull = sMessage == null ? true : false;
			
			if (sMessage != null && !isInterrupted()) {
				
				sMessage.setIdAccount(account.getIdAccount());
				
				boolean resultSaveOk = true;
				String tmpUid = uidLast;
				// Takes the server's returned UID so missing UIDs are skipped rather than asked
				// for one by one.
				uidLast = sMessage.getUID();
				nbDocMessage = 0;
				nbNewImagesMsgCurrent = 0;
				
				if (sMessage.getListDatas().size() > 0) {
					
					for (StructDataMessage data : sMessage.getListDatas()) {
						
						if (data.getContentType().contains("image") && isValidPicture(data)) 
							resultSaveOk = saveDataImage(data, true);
						else if (data.getContentType().contains("application/zip"))
							resultSaveOk = saveDataZip(data, true);
						else if (!data.getContentType().contains("image")) 
							resultSaveOk = saveDataFile(data, ++nbDocMessage, true);
						
						if (!resultSaveOk)
							break;
					}
				}
				
				if (resultSaveOk && !isInterrupted()) {
					
					StructInfoMessage sim = new StructInfoMessage();		
					// Older mails are timestamped with their own date, unlike getNextMails which
					// uses today.
					sim.setTimeStamp(sMessage.getDate().getTime());
					sim.setMessage(sMessage, StructInfoMessage.TMessage.tmMail);
					
					if (sMessage.saveToFile(new File(pathBaseMsg + sim.getNameFile()), false)) {
						
						resultSaveOk = bdd.addMailInfos(sim);
						
						// Links are stored in both directions, so each message can find the other.
						if (sim.getUidLinks().length() > 0) {
							bdd.setUidLink(sim.getIdAccount(), sim.getUid(), sim.getUidLinks(), sim.getMailBox(), sim.getMailBoxLink());
							bdd.setUidLink(sim.getIdAccount(), sim.getUidLinks(), sim.getUid(), sim.getMailBoxLink(), sim.getMailBox());
						}

						if (!sMessage.isSeen()) {
							
							nbNewImages += nbNewImagesMsgCurrent;
							
							String fromNew;
							
							// Personal name if present, else the address; a matching contact's
							// non-empty display name takes priority below.
							if (sMessage.getFrom().get(0).getPersonal() != null && !sMessage.getFrom().get(0).getPersonal().equals("")) 
								fromNew = sMessage.getFrom().get(0).getPersonal();
							else 
								fromNew = sMessage.getFrom().get(0).getAddress();
							
							
							boolean isWithPerson = false;
							
							if (sMessage.getFrom().get(0).getAddress() != null && sMessage.getFrom().get(0).getAddress().length() > 0) {
								
								List<StructContact> listeContacts = new ArrayList<StructContact>();
								bdd.InitDestinataireFromMail(sMessage.getFrom().get(0).getAddress(), account.getIdAccount(), listeContacts);
								isWithPerson = listeContacts.size() > 0;
								
								if (isWithPerson && listeContacts.get(0).getNameShow().length() > 0) 
									fromNew = listeContacts.get(0).getNameShow();
							}
							
							account.getParams().loadFromFile(account);
							
							if (!account.getParams().getParamsPerso().isShowOnlyContact() || isWithPerson) {
								nbNewMessage ++;
								
								if (fromsNew.length() > 0)
									addNewAddress(fromNew);
								else 
									fromsNew = fromNew;
							}
						}
						
						// Only messages whose file was written count toward the limit.
						nb ++;
					}
					else {
						// The UID is put back so the failed message is the start point again next
						// time.
						uidLast = tmpUid;
						resultSaveOk = false;
					}
					
					if (!resultSaveOk)
						break;
				}
				else 
					break;
			}
		}
		
		sendInfoReceiving(false);
	}
	
	/**
	 * Fetches messages after the last UID seen for the folder until the server returns none,
	 * saving each and storing its UID after it is saved.
	 */
	private void getNextMails(String folder) {
		
		String flagInfoUIDLast = String.format(FLAG_INFO_UID_LAST, account.getMailNorm(), folder.replace("/", "_"));
		String uidLast = SharedInfosPrefs.getUidLast(flagInfoUIDLast, "-1", ctx);
		
		// A stored value like "abc", or a folder with no mail in the database, restarts from "-1"
		// so the start point is rebuilt below.
		if (!GestionString.tryStrToLong(uidLast) || bdd.getNbMail(account.getIdAccount(), folder, false) == 0) {
			uidLast = "-1";
			SharedInfosPrefs.setUidLast(flagInfoUIDLast, uidLast, ctx);
		}
		
		boolean resultSaveOk = true;
		boolean isFirstStart = uidLast.equals("-1");
		boolean isFirst = true;
		boolean lastMessageIsNull = false;
		
		StructMessage sMessage = null;
		String tmpUid;
		
		// On a fresh start the highest UID already in the database is used, and only with no
		// stored mail does the server choose the start UID.
		if (isFirstStart) {
			StructInfoMessage sInfoMessage = new StructInfoMessage();
			bdd.getMostHightMessage(account.getIdAccount(), folder, false, StructInfoMessage.TMessage.tmMail, sInfoMessage);
			
			long reference = sInfoMessage.getIdInfoMessage();
			if (reference == 0)
				uidLast = gi.getFisrtStartIDMessage(folder);
			else 
				uidLast = sInfoMessage.getUid();
		}
		
		while ((isFirst || (sMessage != null && !lastMessageIsNull)) && !isInterrupted()) {			
			
			isFirst = false;
			sendInfoReceiving(true);
			
			// Requests the message after uidLast: "57" asks for "58".
			sMessage = gi.getNextMessage(String.valueOf(Long.valueOf(uidLast) + 1), null, 0, folder, account.getMailNorm(), ctx, folder.equals(account.getFolderOutboxName()));
			lastMessageIsNull = sMessage == null ? true : false;
			
			if (sMessage != null && !isInterrupted())  {
			
				sMessage.setIdAccount(account.getIdAccount());
				
				resultSaveOk = true;
				
				tmpUid = uidLast;
				uidLast = sMessage.getUID();
				nbDocMessage = 0;
				nbNewImagesMsgCurrent = 0;
				
				if (sMessage.getListDatas().size() > 0) {	

					for (StructDataMessage data : sMessage.getListDatas()) {

						if (data.getContentType().contains("image") && isValidPicture(data))
							resultSaveOk = saveDataImage(data, true);
						else if (data.getContentType().contains("application/zip"))
							resultSaveOk = saveDataZip(data, true);
						else if (!data.getContentType().contains("image")) 
							resultSaveOk = saveDataFile(data, ++nbDocMessage, true);
							
						if (!resultSaveOk)
							break;
					}
				}
				
				if (resultSaveOk && !isInterrupted()) {
					
					StructInfoMessage sim = new StructInfoMessage();
					// New mails get today's time as timestamp, not the message date.
					sim.setTimeStamp(GestionDate.getTimeToday());
					sim.setMessage(sMessage, StructInfoMessage.TMessage.tmMail);							
					
					File file = new File(pathBaseMsg + sim.getNameFile());
										
					if (sMessage.saveToFile(file, false)) {
						
						resultSaveOk = bdd.addMailInfos(sim);
						
						if (sim.getUidLinks().length() > 0) {
							bdd.setUidLink(sim.getIdAccount(), sim.getUid(), sim.getUidLinks(), sim.getMailBox(), sim.getMailBoxLink());
							bdd.setUidLink(sim.getIdAccount(), sim.getUidLinks(), sim.getUid(), sim.getMailBoxLink(), sim.getMailBox());
						}
					
						if (!sMessage.isSeen()) {
							
							nbNewImages += nbNewImagesMsgCurrent;
							
							String fromNew;
							
							if (sMessage.getFrom().get(0).getPersonal() != null && !sMessage.getFrom().get(0).getPersonal().equals("")) 
								fromNew = sMessage.getFrom().get(0).getPersonal();
							else 
								fromNew = sMessage.getFrom().get(0).getAddress();	
								
							boolean isWithPerson = false;
							
							if (sMessage.getFrom().get(0).getAddress() != null && sMessage.getFrom().get(0).getAddress().length() > 0) {
								
								List<StructContact> listeContacts = new ArrayList<StructContact>();
								bdd.InitDestinataireFromMail(sMessage.getFrom().get(0).getAddress(), account.getIdAccount(), listeContacts);
								isWithPerson = listeContacts.size() > 0;
								
								if (isWithPerson && listeContacts.get(0).getNameShow().length() > 0) 
									fromNew = listeContacts.get(0).getNameShow();
							}
							
							account.getParams().loadFromFile(account);
							
							if (!account.getParams().getParamsPerso().isShowOnlyContact() || isWithPerson) {
								nbNewMessage ++;
								
								if (fromsNew.length() > 0)
									addNewAddress(fromNew);
								
								else 
									fromsNew = fromNew;
							}
						}
						
						// The preference moves forward only after the database insert succeeds, so
						// an interrupted pass resumes after the last fully saved message.
						if (resultSaveOk)
							SharedInfosPrefs.setUidLast(flagInfoUIDLast, uidLast, ctx);
					}
					else {
						// File save failed: restore the previous UID and stop, so this message is
						// retried next pass.
						uidLast = tmpUid;
						resultSaveOk = false;
					}
					
					if (!resultSaveOk)
						break;
				}
				else
					break;
			}
		}
		
		sendInfoReceiving(false);
	}
	
	/**
	 * The check is on the joined string, so a name already contained in it, such as "Ann" after
	 * "Anna", is not added again.
	 */
	private void addNewAddress(String fromNew) {
		
		if (!fromsNew.contains(fromNew))
			fromsNew += ctx.getString(R.string.separator_sender) + fromNew;
	}
	
	/**
	 * Writes the image to a ".tmp" file under <gallery>/<UID>/, renames it to a name that does not
	 * clash, shrinks it in place to three times the tablet screen size, then inserts or updates
	 * its database record. Returns false on any failure.
	 */
	private boolean saveDataImage(StructDataMessage data, boolean checkExist) {
		
		boolean resultSaveOk = false;
		
		try {
			
			File file = null;
			data.setFileName(getBaseFileName(data.getFileName()));
			StructDataMessage dm = new StructDataMessage(account.getMailNorm(), ctx);
			account.retriveDataMailFromNameAndFolderAndUID(dm, data.getFileName(), data.getMailBox(), data.getUID());
				
			// Writes only for a new part or one flagged for reload; otherwise, and always when
			// checkExist is false, the file already at the record path must exist.
			if (checkExist && (dm.getIdData() == 0 || dm.getFlagReload() == StructDataMessage.TReload.trReload)) {
				
				if (dm.getIdData() != 0) 
					dm.deleteFile(); 
				
				String pathTmp = pathBaseImg + data.getUID() + "/" + data.getFileName() + ".tmp";
				File fSave = new File(pathTmp);
				fSave.getParentFile().mkdirs();
				
				FileOutputStream resultWriteFile = new FileOutputStream(pathTmp);
			    resultWriteFile.write(data.getContent(), 0, data.getContent().length);	
			    resultWriteFile.close(); 	
			    				
				// The final name may differ from the part name when a file of that name exists, so
				// the record takes the renamed file's name.
				file = FileHelper.getUniqueFileFromPath(fSave.getParent() + "/", data.getFileName());
				resultSaveOk = fSave.renameTo(file);
				
				if (resultSaveOk) 
					data.setFileName(file.getName());
			}
			else {
				file = new File(data.getPathImg(account.getMailNorm()));
				resultSaveOk = file.exists();
			}
			
			if (resultSaveOk) {
				
				// Content is dropped and size reset before the record is stored; the flag trnull
				// marks the part as in place.
				data.setWidth(-1);
				data.setHeight(-1);
				data.setContent(null);
				data.setFlagReload(StructDataMessage.TReload.trnull);

				String path = data.getPathImg(account.getMailNorm());
				GestionImage.createMiniature(path, path, ctx.getResources().getInteger(R.integer.width_screen_tab) * 3, ctx.getResources().getInteger(R.integer.height_screen_tab) * 3, true);
								
				// Only newly inserted images count toward the current message's image total.
				if (dm.getIdData() == 0) {
					resultSaveOk = bdd.addImageMail(data);
					if (resultSaveOk)
						nbNewImagesMsgCurrent ++;
				}
				else {
					data.setIdData(dm.getIdData());
					resultSaveOk = bdd.updateImageMail(data);
				}
			}
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.saveDataImage : " + e.getMessage());
		}
		
		return resultSaveOk;
	}
	
	/**
	 * Writes the zip into the gallery folder, extracts it into a new cache folder and registers
	 * each extracted file, then deletes both the zip and the folder.
	 */
	private boolean saveDataZip(StructDataMessage data, boolean checkIfFile) {
		
		boolean resultSaveOk = false;
		
		try {
			
			File zipFile = null;
			data.setFileName(getBaseFileName(data.getFileName()));
			
			if (checkIfFile) {				
				String pathTmp = pathBaseImg + data.getFileName() + ".tmp";
				FileOutputStream resultWriteFile = new FileOutputStream(pathTmp);
			    resultWriteFile.write(data.getContent(), 0, data.getContent().length);			    
			    resultWriteFile.close(); 	
			    			    
				File tmpFile = new File(pathTmp);	
				zipFile = FileHelper.getUniqueFileFromPath(pathBaseImg, data.getFileName());
			    resultSaveOk = tmpFile.renameTo(zipFile);
			}
			else {
				zipFile = new File(data.getPathImg(account.getMailNorm()));
				resultSaveOk = zipFile.exists();
			}
			
			String path = ManageDisk.getPathFile(ctx, null, data.getUID(), TFolder.tfCache);
			File folder = new File(path);
			int nb = 0;
			// A taken folder name gets a counter: if "42" exists, "42(0)/" is tried, then
			// "42(1)/".
			while (folder.exists()) {
				path = ManageDisk.getPathFile(ctx, null, data.getUID() + "(" + nb + ")/", TFolder.tfCache);
				folder = new File(path);
				nb ++;
			}
			folder.mkdirs();
			
			if (resultSaveOk && FileHelper.unzip(zipFile.getPath(), path)) 
				resultSaveOk = addFilesInFolders(folder, data);
			else
				resultSaveOk = false;
			
			// The zip is deleted even after a failed extraction, and a failed delete makes the
			// whole result false.
			resultSaveOk = zipFile.delete() && resultSaveOk;
			FileUtils.deleteDirectory(folder);
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.saveDataZip : " + e.getMessage());
		}
		
		return resultSaveOk;
	}
	
	/**
	 * Walks the extracted tree recursively, moving each file into <gallery>/<UID>/ under a unique
	 * name and saving it by its content type; stops at the first failure, which the caller
	 * receives.
	 */
	private boolean addFilesInFolders(File folder, StructDataMessage dzip) {
	 
		boolean resultSaveOk = true;
		
		try {

			for (File file : folder.listFiles()) {
				
				if (file.isDirectory()) {						
					resultSaveOk = addFilesInFolders(file, dzip);
				}
				else {
					
					StructDataMessage dm = new StructDataMessage(account.getMailNorm(), ctx);
					account.retriveDataMailFromNameAndFolderAndUID(dm, file.getName(), dzip.getMailBox(), dzip.getUID());
					
					// An earlier record's file is removed only when the zip part is being
					// reloaded.
					if (dm.getIdData() != 0 && dzip.getFlagReload() == StructDataMessage.TReload.trReload) 
						dm.deleteFile();

					StructDataMessage dFolder = new StructDataMessage(dzip, ctx); 
					File fSave = FileHelper.getUniqueFileFromPath(pathBaseImg + dzip.getUID() + "/", file.getName()); 
					fSave.getParentFile().mkdirs();
					resultSaveOk = file.renameTo(fSave);
					
					if (resultSaveOk) {
						dFolder.setFileName(fSave.getName());
						// The type is cleared and read back from the copy, and the branch follows
						// the getter's result; the checkExist false flag makes each save use the
						// moved file.
						dFolder.setContentType(null);
						dFolder.setFlagReload(dzip.getFlagReload());
						
						String mime = dFolder.getContentType();
						
						if (mime != null) {
							if (mime.contains("image"))
								resultSaveOk = saveDataImage(dFolder, false);
							else if (mime.contains("application/zip"))
								resultSaveOk = saveDataZip(dFolder, false);
							else 
								resultSaveOk = saveDataFile(dFolder, ++nbDocMessage, false);
						}
						else {
							// A file with no type is moved but not registered; this is logged and
							// still counts as success.
							resultSaveOk = true;
							GestionLog.logError("error contentType file.getName() : " + file.getName());
							GestionLog.logError("error contentType fSave.getName() : " + fSave.getName());
						}
					}
				}
				
				if (!resultSaveOk)
					break;
			}
		}
		catch (Exception e) {
			resultSaveOk = false;
			GestionLog.logError("error ThreadImap.addFilesInFolders : " + e.getMessage());
		}
		
		return resultSaveOk;
	}
	
	/**
	 * Saves a non-image part like saveDataImage but without shrinking; the width field stores the
	 * document index and the height is set to 0.
	 */
	private boolean saveDataFile(StructDataMessage data, int width, boolean checkExist) {
		
		boolean resultSaveOk = false;
		
		try {
			
			File file = null;
			data.setFileName(getBaseFileName(data.getFileName()));
			StructDataMessage dm = new StructDataMessage(account.getMailNorm(), ctx);
			account.retriveDataMailFromNameAndFolderAndUID(dm, data.getFileName(), data.getMailBox(), data.getUID());
				
			if (checkExist && (dm.getIdData() == 0 || dm.getFlagReload() == StructDataMessage.TReload.trReload)) {
				
				if (dm.getIdData() != 0) 
					dm.deleteFile(); 
				
				String pathTmp = pathBaseImg + data.getUID() + "/" + data.getFileName() + ".tmp";
				File fSave = new File(pathTmp);
				fSave.getParentFile().mkdirs();
				
				FileOutputStream resultWriteFile = new FileOutputStream(pathTmp);
			    resultWriteFile.write(data.getContent(), 0, data.getContent().length);	
			    resultWriteFile.close(); 
			    
				file = FileHelper.getUniqueFileFromPath(fSave.getParent() + "/", data.getFileName());
				resultSaveOk = fSave.renameTo(file);
				
				if (resultSaveOk) 
					data.setFileName(file.getName());
			}
			else {
				file = new File(data.getPathImg(account.getMailNorm()));
				resultSaveOk = file.exists();
			}
			
			if (resultSaveOk) {
					
				data.setWidth(width);
				data.setHeight(0);
				data.setFlagReload(StructDataMessage.TReload.trnull);
							
				if (dm.getIdData() == 0) {
					resultSaveOk = bdd.addImageMail(data);
					
					// Video documents count toward the message's image total.
					if (resultSaveOk && data.getContentType().contains("video")) 
						nbNewImagesMsgCurrent ++;
				}
				else {
					data.setIdData(dm.getIdData());
					resultSaveOk = bdd.updateImageMail(data);
				}
			}
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.saveDataImage : " + e.getMessage());
		}
		
		return resultSaveOk;
	}
	
	/**
	 * Keeps only the last path element: "a/b/c.pdf" gives "c.pdf"; null stays null.
	 */
	private String getBaseFileName(String fileName) {
		
		return fileName == null ? null : FilenameUtils.getName(fileName);
	}
	
	/**
	 * Both sides must reach the limit: 300 by 299 is rejected.
	 */
	private boolean isValidPicture(StructDataMessage data) {

		boolean result = false;
		
		try {
			result = data.getWidth() >= SIZE_IMG_LIMIT && data.getHeight() >= SIZE_IMG_LIMIT;
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.isValidPicture : " + e.getMessage());
		}
		
		return result;
	}
	
	/**
	 * A leftover temporary file is an unfinished batch and is loaded first. Otherwise the main
	 * list is renamed to the temporary name before reading, so a file later created at the main
	 * path stays apart from the batch being sent.
	 */
	private boolean loadUidList(List<String> listUID, TStateUID tsu) {
		
		boolean resultOk = false;
		
		try {

			String filePathTmp = null;
			String filePath = null;
			
			switch (tsu) {
			case tsuRead:
				filePathTmp = pathBaseMsg + StructMessage.FILE_UID_READ_TMP;
				filePath = pathBaseMsg + StructMessage.FILE_UID_READ;
				break;
				
			case tsuDelete:
				filePathTmp = pathBaseMsg + StructMessage.FILE_UID_DELETE_TMP;
				filePath = pathBaseMsg + StructMessage.FILE_UID_DELETE;
				break;
			}
			
			File fileTmp = new File(filePathTmp);
			File file = new File(filePath);
			
			if (fileTmp.exists()) 
				resultOk = loadUidListFromFile(listUID, fileTmp);
			
			if (!resultOk && file.exists()) {
				if (file.renameTo(fileTmp)) 
					resultOk = loadUidListFromFile(listUID, fileTmp);
			}
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.loadUidList : " + e.getMessage());
		}

		return resultOk;
	}
	
	/**
	 * True when the temporary file is gone, whether it was missing or has just been deleted.
	 */
	private boolean deleteUIdListTmp(TStateUID tsu) {
		 
		boolean resultOk = false;
		
		try {
			
			String filePathTmp = null;
			
			switch (tsu) {
			case tsuRead:
				filePathTmp = pathBaseMsg + StructMessage.FILE_UID_READ_TMP;
				break;
				
			case tsuDelete:
				filePathTmp = pathBaseMsg + StructMessage.FILE_UID_DELETE_TMP;
				break;
			}
			
			
			File fileTmp = new File(filePathTmp);
			resultOk = !fileTmp.exists();
			
			if (!resultOk) 
				resultOk = fileTmp.delete();
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.deleteUIdListTmp : " + e.getMessage());
		}

		return resultOk;
		
	}
	
	/**
	 * One UID per line; an empty or unreadable file yields no UIDs and returns false, which ends
	 * the batch loop in sendInfos.
	 */
	private boolean loadUidListFromFile(List<String> listUID, File file) {
		
		try {

			String datas = FileHelper.getDatasFile(file, ctx);
			
			if (datas != null && datas.length() > 0) {			
				listUID.addAll(Arrays.asList(datas.split("\n")));
				
				if (listUID.size() == 0)
					file.delete();
			}
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadImap.loadUidListFromFile : " + e.getMessage());
		}

		return listUID.size() > 0;
	}
}
