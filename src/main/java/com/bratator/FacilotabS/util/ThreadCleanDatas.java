/*
 * Thread that frees disk space when free storage falls below 500 MB by deleting attachment files
 * of stored mail data. run checks the space, sets an age cutoff and loads the accounts. It then
 * runs the send pass and, only if that pass fell short of the target, the receive pass.
 * sizeNeedDataClean is the shared count of bytes still to free, and each deletion lowers it. When
 * a listener is set, OnNeedSpace may be sent if cleaning falls short, and OnEndClean is sent at
 * the end of every run.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.os.Looper;

import com.bratator.FacilotabS.bdd.FacilotabBdd;
import com.bratator.FacilotabS.util.Mail.StructAccountMail;
import com.bratator.FacilotabS.util.Mail.StructDataMessage;
import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ThreadCleanDatas extends Thread {
	
	private Context ctx = null;
	private long sizeNeedDataClean = 0;
	private FacilotabBdd bdd = null;
	private List<StructAccountMail> listMails = new ArrayList<StructAccountMail>();
	private long timeLimite = 0;
	private OnEventClean onEventClean  = null;
	
	public ThreadCleanDatas(Context ctx) {
		this.ctx = ctx;
		bdd = new FacilotabBdd(this.ctx);
	}
	
	public void setOnEventClean(OnEventClean onEventClean) {
		this.onEventClean = onEventClean;
	}
	
	@Override
	public void run() {
		try	{
			if(needRemoveDatas()) {
				
				// Cutoff for the receive pass: only items dated more than 14 days before today are
				// eligible. The send pass ignores it.
				timeLimite = GestionDate.getTimeToday() - GestionDate.NB_MILLISECONDE_PER_DAY*(10 + 4); // 10 + 4 jours
				bdd.InitListAccount(listMails);
				if(!deleteAllOldDatasSend() && !deleteAllOldDatasReceive()) {
					// The warning fires only if more than 200 MB of the target is still missing
					// after both passes.
					if(sizeNeedDataClean > (SIZE_STEP_REMOVE)) {
						sendNeedSpace();
					}
				}
			}
			
		}
		catch(Exception e) {
			GestionLog.logError("ThreadCleanDatas.run : "+e.getMessage());
		}
		sendEndClean();
	}
	private boolean needRemoveDatas() {
		boolean res = false;
		try	{
			long size = SystemInfos.getAvailableSpace(ctx);
			
			if(size < SIZE_MIN_FREE && size != -1) {
				// The target aims for 700 MB free. For example, with 300 MB available,
				// sizeNeedDataClean = 500 + 200 - 300 = 400 MB. A size of -1 skips cleaning.
				sizeNeedDataClean = (SIZE_MIN_FREE + SIZE_STEP_REMOVE) - size; 
				res = true;
			}
			
		}
		catch(Exception e) {
			GestionLog.logError("ThreadCleanDatas.needRemoveDatas : "+e.getMessage());
		}
		
		return res;
	}
	/**
	 * Returns the bytes deleted for one account, or -1 on an exception. The send pass considers
	 * every item. The receive pass considers only older, non-image, non-video files and stops at
	 * the first item not older than timeLimite, so later items in the list are not examined.
	 */
	private long deleteDatasAccount(StructAccountMail account, String mailbox, boolean isSend) {
		long size = 0;
		try	{
			
			List<StructDataMessage> listDatas = new ArrayList<StructDataMessage>();
			
			if(bdd.retrieveAllDatasMail(account.getMailNorm(), false, account.getIdAccount(), mailbox.equals(account.getFolderOutboxName()), listDatas)) {
				for(StructDataMessage dat: listDatas) {
					if(isSend || dat.getDate().getTime() < timeLimite) {
						if(dat.isImgFromMsg() && (isSend  || (!dat.isImage() && !dat.isVideo()))) {
							StructInfoMessage info = new StructInfoMessage();
							// Files outside the inbox are deleted without further checks. Inbox
							// files are deleted only when the message info is found and the
							// message is no longer unseen.
							if(!dat.getMailBox().equals(account.getFolderInboxName()) || (bdd.getMessageInfos(info, account.getIdAccount(), dat.getUID(), dat.getMailBox()) && !info.isUnseen())) {
								File file = new File(dat.getPathImg());
								if(file.exists()) {
									// The length is read before deleting because the file no
									// longer exists afterwards, and only successful deletions are
									// counted.
									long filesize = file.length();
									if(dat.deleteFile()) {
										size += filesize;
									}
								}
							}
						}
					}
					else {
						return size;
					}
					
					// Stops as soon as this account alone has freed more than the remaining
					// target.
					if(size > sizeNeedDataClean) {
						return size;
					}
				}
			}
		}
		catch(Exception e) {
			GestionLog.logError("ThreadCleanDatas.deleteDatasAccount : "+e.getMessage());
			size = -1;
		}
		return size;
	}
	/**
	 * Walks each account, then that account's associated accounts, subtracting freed bytes from
	 * sizeNeedDataClean and stopping once it reaches zero. Returns true only if no top-level
	 * account returned -1 and the target was met.
	 */
	private boolean deleteAllOldData(boolean isSend) {
		boolean res = true;
		try	{
			if(listMails.size() > 0) {
				
				for(StructAccountMail mail: listMails) {
					long size = deleteDatasAccount(mail, isSend?mail.getFolderInboxName():mail.getFolderOutboxName(), isSend);
					
					if(size != -1) {
						sizeNeedDataClean -= size;
						if(sizeNeedDataClean > 0) {
							List<StructAccountMail> list = new ArrayList<StructAccountMail>();
							if(bdd.InitListAccountAssociate(list, mail.getIdAccount())) {
								if(list.size() > 0) {
									for(StructAccountMail mm: list) {
										size = deleteDatasAccount(mm, isSend?mm.getFolderInboxName():mm.getFolderOutboxName(), isSend);
										if(size != -1) {
											sizeNeedDataClean -= size;
											if(sizeNeedDataClean <= 0)
												break;
										}
									}
								}
							}
						}
					}
					else
						res = false;
					
					if(sizeNeedDataClean <= 0)
						break;
				}
				
			}
		}
		catch(Exception e) {
			GestionLog.logError("ThreadCleanDatas.deleteAllOldData : "+e.getMessage());
		}
		
		return res && sizeNeedDataClean <= 0;
	}
	private boolean deleteAllOldDatasSend() {
		boolean res = false;
		
		try	{
			res = deleteAllOldData(true);
		}
		catch(Exception e) {
			GestionLog.logError("ThreadCleanDatas.deleteOldDatasSend : "+e.getMessage());
			// After an exception, the result depends on the remaining counter alone.
			res = true;
		}
		
		return res && sizeNeedDataClean <= 0;
	}
	private boolean deleteAllOldDatasReceive() {
		boolean res = false;
		
		try	{
			res = deleteAllOldData(false);
		}
		catch(Exception e) {
			GestionLog.logError("ThreadCleanDatas.deleteOldDatasReceive : "+e.getMessage());
			res = true;
		}
		
		return res && sizeNeedDataClean <= 0;
	}
	
	/**
	 * Prepares a Looper if this thread has none, so one exists during the callback, then quits it.
	 * The warning is limited to one per day through the last_msg_need_space preference, where -1
	 * means it was never sent.
	 */
	private void sendNeedSpace() {
		try	{
			if(Looper.myLooper() == null)
				Looper.prepare();
			if(onEventClean != null) {
				long last = SharedInfosPrefs.getDataLong("last_msg_need_space", ctx);
				if(last == -1 || GestionDate.getTimeToday() - last > GestionDate.NB_MILLISECONDE_PER_DAY) {
					SharedInfosPrefs.setDataLong("last_msg_need_space", GestionDate.getTimeToday(), ctx);
					onEventClean.OnNeedSpace();
				}
			}
			Looper.myLooper().quit();
		}
		catch(Exception e) {
			GestionLog.logError("ThreadCleanDatas.sendNeedSpace : "+e.getMessage());
		}
	}
	private void sendEndClean() {
		try	{
			if(Looper.myLooper() == null)
				Looper.prepare();
			if(onEventClean != null) {
				onEventClean.OnEndClean();
			}
			Looper.myLooper().quit();
		}
		catch(Exception e) {
			GestionLog.logError("ThreadCleanDatas.sendEndClean : "+e.getMessage());
		}
	}
	
	/**
	 * Both callbacks are invoked from run, on the thread executing it.
	 */
	public static interface OnEventClean {
		public void OnNeedSpace();
		public void OnEndClean();
	}
	
	// 500 MO
	private final long SIZE_MIN_FREE = 500*1024*1024;
	// Nettoyer 200 Mo
	private final long SIZE_STEP_REMOVE = 200*1024*1024;
	private final String NAME_DATE_NEEDSPACE = "last_msg_need_space"; 
}
