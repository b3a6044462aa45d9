/*
 * Thread that deletes a list of messages from an account, optionally deleting their stored data
 * first, and reports progress to a listener. The listener gets onStart, then onRemoveMsg after
 * each message with the count so far and the list size, then onFinishRemove. Each callback runs on
 * this thread, with a Looper prepared if needed and quit afterwards. An exception inside the loop
 * is logged and ends the loop, yet onFinishRemove is still sent.
 */
package com.bratator.FacilotabS.util;

import android.os.Looper;

import com.bratator.FacilotabS.util.Mail.StructInfoMessage;
import com.bratator.utils.GestionLog;

import java.util.List;

public class ThreadRemoveMsgs extends Thread {

	private List<StructInfoMessage> listMsgs = null;
	private StructAccount account = null;
	private OnInfosRemoveMsgs onInfosRemoveMsgs = null;
	private boolean removeDatas = false;
	
	public ThreadRemoveMsgs(StructAccount account,  List<StructInfoMessage> listMsgs, boolean removeDatas){
		this.account = account;
		this.listMsgs = listMsgs;
		this.removeDatas = removeDatas;
	}
	public void setOnInfosRemoveMsgs(OnInfosRemoveMsgs onInfosRemoveMsgs){
		this.onInfosRemoveMsgs = onInfosRemoveMsgs;
	}
	@Override
	public void run() {
		try	{
			sendInfoStart();
			removeMsgs();
			sendInfoFinish();
		}
		catch(Exception e) {
			GestionLog.logError("ThreadRemoveMsgs.run : "+e.getMessage());
		}
	}
	
	private void removeMsgs() {
		try	{
			int nb = 0;
			for(StructInfoMessage rmSms:listMsgs)
			{
				// When removeDatas is set, the message's data is deleted before the message
				// itself.
				if(removeDatas) {
					account.deleteDatasMsg(rmSms);
				}
				account.deleteMsg(rmSms);
				nb++;
				// nb counts processed messages from 1. For example, with 3 messages the listener
				// sees (1,3), (2,3), then (3,3).
				sendInfoRemove(nb, listMsgs.size());
			}
		}
		catch(Exception e) {
			GestionLog.logError("ThreadRemoveMsgs.removeMsgs : "+e.getMessage());
		}
	}
	
	private void sendInfoStart() {
		try	{
			if(onInfosRemoveMsgs != null){
				if (Looper.myLooper() == null) {
		            Looper.prepare();
		        }
				onInfosRemoveMsgs.onStart();
				Looper.myLooper().quit();
			}
		}
		catch(Exception e) {
			GestionLog.logError("ThreadRemoveMsgs.sendInfoStart : "+e.getMessage());
		}
	}
	private void sendInfoRemove(int nb, int size) {
		try	{
			if(onInfosRemoveMsgs != null){
				if (Looper.myLooper() == null) {
		            Looper.prepare();
		        }
				onInfosRemoveMsgs.onRemoveMsg(nb, size);
				Looper.myLooper().quit();
			}
		}
		catch(Exception e) {
			GestionLog.logError("ThreadRemoveMsgs.sendInfoRemove : "+e.getMessage());
		}
	}
	private void sendInfoFinish() {
		try	{
			if(onInfosRemoveMsgs != null){
				if (Looper.myLooper() == null) {
		            Looper.prepare();
		        }
				onInfosRemoveMsgs.onFinishRemove();
				Looper.myLooper().quit();
			}
		}
		catch(Exception e) {
			GestionLog.logError("ThreadRemoveMsgs.sendInfoFinish : "+e.getMessage());
		}
	}

	public static interface OnInfosRemoveMsgs {
		public void onStart();
		public void onFinishRemove();
		public void onRemoveMsg(int nb, int max);
	}
}
