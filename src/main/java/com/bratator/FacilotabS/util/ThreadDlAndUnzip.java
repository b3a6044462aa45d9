/*
 * Thread that downloads a zip archive and extracts it into folderUnZip, but only when the info
 * resource at httpInfoZip returns a non-empty value different from dateOldDl. The archive is saved
 * as tmp.zip by plain string concatenation with the folder, so the folder needs a trailing
 * separator. The zip is deleted afterwards. dataValid records whether download and unzip both
 * succeeded, and the listener receives whether a new version was detected.
 */
package com.bratator.FacilotabS.util;

import android.content.Context;
import android.os.Looper;

import com.bratator.utils.FileHelper;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;

import java.io.File;
import java.io.InputStream;

public class ThreadDlAndUnzip extends Thread{
	private Context ctx = null;
	private String httpZip = "";
	private String httpInfoZip = "";
	private String folderUnZip = "";
	private String dateOldDl = "";
	/**
	 * Written by the worker thread. It is true only after a successful download and unzip.
	 */
	public boolean dataValid = false;
	
	private OnFinish onFinish = null;

	public ThreadDlAndUnzip(Context ctx, String httpZip, String httpInfoZip, String folderUnZip, String dateOldDl) {
		this.ctx = ctx;
		this.httpZip = httpZip;
		this.httpInfoZip = httpInfoZip;
		this.folderUnZip = folderUnZip;
		this.dateOldDl = dateOldDl;
	}
	public static interface OnFinish {
		public void onFinish(boolean checkItemNeed);
	}
	public void setOnFinish(OnFinish onSyncListener) {
		this.onFinish = onSyncListener;
	}

	@Override
	public void run() {
		try	{
			boolean checkItemNeed = actionThread();
			if (onFinish != null) {
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}
				onFinish.onFinish(checkItemNeed);
				Looper.myLooper().quit();
			}
		}
		catch (Exception e) {
			GestionLog.logError("error ThreadDlAndUnzip.Exception : " + e.getMessage());
		}
	}

	/**
	 * Returns true whenever a new version was detected, even if the download or unzip failed.
	 * Success is reported separately through dataValid.
	 */
	private boolean actionThread() {
		boolean res = false;
		try	{
			if(checkNeedDlZip()) {
				String pathDestZip = folderUnZip+"tmp.zip";
				
				if(dlZip(pathDestZip)) {
					if(FileHelper.unzip(pathDestZip, folderUnZip)) {
						dataValid = true;
					}
				}
				
				File file = new File(pathDestZip);
	        	if(file.exists()) {
	        		file.delete();
	        	}
				res = true;
			}
		}
		catch(Exception e) {
			GestionLog.logError("error ThreadDlAndUnzip.actionThread.Exception : "+e.getMessage());
		}
		
		
		return res;
	}
	private boolean checkNeedDlZip() {
		boolean res = false;
		try	{
			// The info resource's content is compared as a string with dateOldDl. A read failure
			// leaves res false, so nothing is downloaded.
			InputStream is = GestionWS.getDownloadFile(httpInfoZip, null, null);
			String date = FileHelper.convertStreamToString(is);
			
			if(!date.equals("") && !date.equals(dateOldDl)) {
				res = true;
			}
		}
		catch(Exception e) {
			GestionLog.logError("error ThreadDlAndUnzip.checkNeedDlZip.Exception : "+e.getMessage());
		}
		
		
		return res;
	}
	private boolean dlZip(String pathDestZip) {
		boolean ok = false;
		try	{
			ok = GestionWS.downloadFile(httpZip,pathDestZip);
		}
		catch(Exception e) {
			GestionLog.logError("error ThreadDlAndUnzip.dlZip.Exception : "+e.getMessage());
		}
		
		
		return ok;
	}
}
