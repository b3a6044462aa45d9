/*
 * Records local favorite edits as XML in a pending file for each account, and exchanges them with
 * a remote web service. addFav, updateFav and removeFavs write to the pending file and set the
 * shared-preference flag KEY_WRITE_FAVS while the write runs. sendDataFavs and synchroniser each
 * start a thread that waits for that flag, renames the pending file to the sync file, posts the
 * sync file and the account parameters, and passes the reply to ParserXMLFavorisWeb. The sync file
 * is deleted only when parsing reports success. Synchronisation reports its progress and its end
 * to an OnInfoSynchronisation listener on the main thread.
 */
package com.bratator.utils.FavorisWeb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.GestionDate;
import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionWS;
import com.bratator.utils.ManagerPackageInfo;
import com.bratator.utils.SharedInfosPrefs;
import com.bratator.utils.Storage.ManageDisk;
import com.bratator.utils.SystemInfos;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

public class GestionFavWebSync {

	private static final String SERIE = "serie";
	private static final String EMAIL = "email";
	private static final String VERSION = "version";
	private static final String TS_SYNCHRO = "TS_synchro";
	private static final String SYNC = "synchroXML";
	private static final String XML = "XMLfavoris";
	private static String SLASH = "/";
	private static final String KEY_WRITE_FAVS = "KEY_WRITE_FAVS";
	/**
	 * The placeholder is filled with the device serial each time a request is sent.
	 */
	private static final String URL_POST = "https://www.fav-sync.example/ws/app/synchroFavoris.php?serie=%s";
	
	public static String NAME_XML_FILE_PER = "favorisWeb.xml";
	public static String NAME_XML_FILE_SYNC = "sync_applications.xml";
	
	private Context context;
	private String filePathPer;
	private String filePathSync;
	private ParserXMLFavorisWeb parserXMLFavWeb;
	private StructAccount account;
	private SendDataFavs sendDataFavs = null;
	private Synchronisation synchronisation = null;
	private Handler handler;
	private HashMap<String, File> paramsXml;
	private HashMap<String, String> paramsStr;
	
	public GestionFavWebSync(StructAccount account, Context context) {
		this.account = account;
		this.context = context;
		
		handler = new Handler(Looper.getMainLooper());
		
		parserXMLFavWeb = new ParserXMLFavorisWeb(this.context, this.account);
		
		// The pending file and the sync file share one folder for each account, built from the
		// normalized mail address.
		filePathPer = ManageDisk.getPathFile(context, NAME_XML_FILE_PER, "web/Favoris_"+this.account.getMailNorm()+SLASH,  ManageDisk.TFolder.tfDefault);
		filePathSync = ManageDisk.getPathFile(context, NAME_XML_FILE_SYNC, "web/Favoris_"+this.account.getMailNorm()+SLASH,  ManageDisk.TFolder.tfDefault);
		
		paramsXml = new HashMap<String, File>();
		paramsStr = new HashMap<String, String>();
		
		// The file sent in every request is the sync file, never the pending file.
		paramsXml.put(XML, new File(filePathSync));
		
		paramsStr.put(SERIE, SystemInfos.getSerial(this.context));
		paramsStr.put(EMAIL, this.account.getEmail());
		paramsStr.put(VERSION, ManagerPackageInfo.getVersionNamePackage("com.bratator.FacilotabS.market", this.context));
	}
	
	public boolean addFav(StructFavoriWeb newFavWeb){
		// Plain local writes must not carry the sync flag or timestamp in the shared parameter
		// map; a synchronisation sets them on its own copy.
		if(paramsStr.containsKey(SYNC)) paramsStr.remove(SYNC);
		if(paramsStr.containsKey(TS_SYNCHRO)) paramsStr.remove(TS_SYNCHRO);

		boolean ecriture = false;
		try {			
			List<StructFavoriWeb> listFavsWeb = new ArrayList<StructFavoriWeb>();
			listFavsWeb.add(newFavWeb);
			
			// The flag tells the sending threads that a write is in progress. If writerXML throws,
			// the flag stays set, and the next sender waits its full 20 seconds before going on.
			SharedInfosPrefs.setDataBoolean(KEY_WRITE_FAVS, true, context);
			ecriture = parserXMLFavWeb.writerXML(listFavsWeb, filePathPer);
			SharedInfosPrefs.setDataBoolean(KEY_WRITE_FAVS, false, context);
		} catch (Exception e) {
			GestionLog.logError("error GestionFavWebSync.addContact = " + e.getMessage());
		}
		
		return ecriture;
	}

	/**
	 * Works on a copy of paramsStr, so the sync flag and timestamp never reach the shared map.
	 * min_synchro is in milliseconds and is sent in seconds: 90000 becomes "90". Only -1 leaves
	 * TS_synchro out.
	 */
	private InputStream addFavs(List<StructFavoriWeb> listFavsWeb, long min_synchro, Thread thread)  {
		HashMap<String, String> params = new HashMap<String, String>(paramsStr);
		params.put(SYNC, "1");
		if(min_synchro != -1)
			params.put(TS_SYNCHRO, String.valueOf(min_synchro / 1000L));
		
		InputStream inputStream = null;
		try {
			
			long dateApResend = GestionDate.getTimeToday();
			File fileOld = new File(filePathPer);
			// Polls every 500 ms while a pending file exists and a writer holds the flag, for at
			// most about 20 seconds.
			while(fileOld.exists() && SharedInfosPrefs.getDataBoolean(KEY_WRITE_FAVS, context, false) && GestionDate.getTimeToday() - dateApResend < 20 * 1000){
				Thread.sleep(500);
			}
			
			// Clears the flag whether the writer finished or the wait timed out.
			SharedInfosPrefs.setDataBoolean(KEY_WRITE_FAVS, false, context);
			File fileNew = new File(filePathSync);
			// Gives up only when the pending file exists and could not be moved to the sync file
			if(!fileOld.exists() || fileNew.exists() || fileOld.renameTo(fileNew)){
				
				// The full list is given only when Synchronisation loaded it. Otherwise only the
				// pending changes are sent.
				if(listFavsWeb != null && listFavsWeb.size() > 0){
					parserXMLFavWeb.writerXML(listFavsWeb, filePathSync);
				}

				String urlPost = String.format(URL_POST, SystemInfos.getSerial(context));
				// The result may be null when the file move fails or the call throws. The caller
				// parses it.
				inputStream = GestionWS.performPostCallClient(urlPost, params, paramsXml);
			}
		} catch (Exception e) {
			GestionLog.logError("error GestionFavWebSync.addContacts = " + e.getMessage());
			e.printStackTrace();
		}
		return inputStream;
	}
	
	public boolean removeFavs(StructFavoriWeb newFavWeb){
		if(paramsStr.containsKey(SYNC)) paramsStr.remove(SYNC);
		if(paramsStr.containsKey(TS_SYNCHRO)) paramsStr.remove(TS_SYNCHRO);

		boolean ecriture = false;
		try {
			// Changes the caller's object, so the deleted favorite goes into the pending file as
			// an inactive record.
			newFavWeb.setActif(false);
			List<StructFavoriWeb> listFavsWeb = new ArrayList<StructFavoriWeb>();
			listFavsWeb.add(newFavWeb);
			
			SharedInfosPrefs.setDataBoolean(KEY_WRITE_FAVS, true, context);
			ecriture = parserXMLFavWeb.writerXML(listFavsWeb, filePathPer);
			SharedInfosPrefs.setDataBoolean(KEY_WRITE_FAVS, false, context);
		} catch (Exception e) {
			GestionLog.logError("error GestionFavWebSync.removeFavs = " + e.getMessage());
		}
		
		return ecriture;
	}
	
	public boolean updateFav(StructFavoriWeb newFavWeb){
		return addFav(newFavWeb);
	}
	
	/**
	 * Interrupting the previous thread stops it only at its isInterrupted checks or during its
	 * sleep. An interrupted sleep throws, and run logs the exception.
	 */
	public void sendDataFavs(){
		try {
			if(sendDataFavs != null){
				sendDataFavs.interrupt();
			}
			
			sendDataFavs = new SendDataFavs();
			sendDataFavs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			GestionLog.logError("error GestionFavWebSync.sendDataContacts = " + e.getMessage());
		}
	}

	/**
	 * tsSendAll sends no timestamp. tsGetFromTS sends the account's last web sync date.
	 */
	public enum TSynchro{
		tsSendAll,
		tsGetFromTS;
	}

	public enum TError{
		teSend,
		teRetrive;
	}
	
	public void synchroniser(TSynchro ts, OnInfoSynchronisation onInfoSynchronisation, boolean forceSynchro){
		try {
			if(synchronisation != null){
				synchronisation.interrupt();
			}
			synchronisation = new Synchronisation(ts, onInfoSynchronisation, forceSynchro);
			synchronisation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (Exception e) {
			GestionLog.logError("error GestionFavWebSync.synchroniser = " + e.getMessage());
		}
	}
	
	/**
	 * Every method is called on the main thread. onFavSending and onFavSent are called only for
	 * tsSendAll.
	 */
	public interface OnInfoSynchronisation {
		void onFavSending();
		void onFavSent();
		void onTerminate(boolean retrive, boolean hasEdit);
		void onError(TError te);
	}
	
	private enum TStep{
		tsSent,
		tsSending;
	}
	
	private class SendDataFavs extends Thread {
		
		/**
		 * The executor argument is not used. The thread is started directly.
		 */
		public void executeOnExecutor(Executor executor) {
			start();
		}
	    
		@Override
		public void run() {
			try {
				Boolean boolean1 = doInBackground();
				boolean1.booleanValue();
				onPostExecute(boolean1);
			} catch (Exception e) {
				GestionLog.logWarning("error GestionFavWebSync.SendDataFavs.run : " + e.getMessage());
			}
			interrupt();
		}

	    protected Boolean doInBackground(String... params) throws InterruptedException {
	    	boolean ecriture = false;
	    	
	    	if(!isInterrupted()){
	    		long dateApResend = GestionDate.getTimeToday();
				File fileOld = new File(filePathPer);
				while(fileOld.exists() && SharedInfosPrefs.getDataBoolean(KEY_WRITE_FAVS, context, false) && GestionDate.getTimeToday() - dateApResend < 20 * 1000){
					sleep(500);
				}
				
				SharedInfosPrefs.setDataBoolean(KEY_WRITE_FAVS, false, context);
				File fileNew = new File(filePathSync);
				// Same move rule as in addFavs: when an older sync file is still there, it is sent
				// again and the pending file stays in place.
				if(!fileOld.exists() || fileNew.exists() || fileOld.renameTo(fileNew)){

					String urlPost = String.format(URL_POST, SystemInfos.getSerial(context));
					// Sends the shared map itself, which holds no sync flag or timestamp.
					InputStream inputStream = GestionWS.performPostCallClient(urlPost, paramsStr, paramsXml);
					// Skips parsing when the thread was interrupted during the post.
					if(!isInterrupted()){
						try {
							ecriture = parserXMLFavWeb.readerXML(inputStream);
						} catch (Exception e) {
							GestionLog.logError("error GestionFavWebSync.SendDataFavs.doInBackground = " + e.getMessage());
						}
					}
				}
	    	}

	    	return ecriture;
	    }

		/**
		 * Runs on the worker thread. A failed send keeps the sync file, so the next attempt sends
		 * it again.
		 */
		protected void onPostExecute(Boolean ecritureFavs) {
			sendDataFavs = null;
			
			if(ecritureFavs){
				File file = new File(filePathSync);
				if(file.exists()){
					file.delete();
				}
			}
			
		}
	}
	
	private class Synchronisation extends Thread {
		
		private boolean addLocal;
		private TSynchro ts;
		private OnInfoSynchronisation onInfoSynchronisation = null; 

	    public Synchronisation(TSynchro ts, OnInfoSynchronisation onInfoSynchronisation, boolean forceSynchro) {
	        this.onInfoSynchronisation = onInfoSynchronisation;
	        this.addLocal = forceSynchro;
	        this.ts = ts;
	    }
	    
		public void executeOnExecutor(Executor executor) {
			start();
		}
	    
		@Override
		public void run() {
			try {
				Boolean boolean1 = doInBackground();
				boolean1.booleanValue();
				onPostExecute(boolean1);
			} catch (Exception e) {
				GestionLog.logWarning("error GestionFavWebSync.Synchronisation.run : " + e.getMessage());
			}
			interrupt();
		}
		
		protected Boolean doInBackground(String... params) {
	    	boolean ecriture = false;
	    	
	    	try {

	    		List<StructFavoriWeb> listFavsToSync = null;
	    		// The whole local list is loaded and sent when a sync is forced or when no web
	    		// sync date has been recorded yet (the date is 0).
	    		boolean compute = addLocal || account.getInfosSynchro().getDateWeb() == 0;
	    		if(compute){
		    		account.getGestionFavoriWeb().loadListWebs(true);
		    		listFavsToSync = account.getGestionFavoriWeb().getListFavs();
	    		}

			    switch (ts) {
					case tsGetFromTS:
						// A date of 0 is still sent as TS_synchro "0", because only -1 leaves it
						// out.
						InputStream inputStream = addFavs(listFavsToSync, account.getInfosSynchro().getDateWeb(), this);
						ecriture = parserXMLFavWeb.readerXML(inputStream);
						break;
					case tsSendAll:
						InputStream is = addFavs(listFavsToSync, -1, this);
						// Sending is reported after the post has already returned, just before the
						// reply is parsed, so the two progress callbacks follow each other
						// closely.
						onProgressUpdate(TStep.tsSending);
						ecriture = parserXMLFavWeb.readerXML(is);
						onProgressUpdate(TStep.tsSent);
						break;
					default:
						break;
				}

	    	} catch (Exception e) {
	    		GestionLog.logError("error GestionFavWebSync.Synchronisation.doInBackground = " + e.getMessage());
			}
	    	
	    	return ecriture;
	    }

	    /**
	     * Posts to the main looper and reads only the first value.
	     */
	    protected void onProgressUpdate(final TStep... values) {
	    	handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						if(onInfoSynchronisation != null){
					    	switch (values[0]) {
							case tsSent:
								onInfoSynchronisation.onFavSent();
								break;
							case tsSending:
								onInfoSynchronisation.onFavSending();
								break;
							}
						}
					} catch (Exception e) {
						GestionLog.logError("error GestionFavWebSync.Synchronisation.onProgressUpdate = " + e.getMessage());
					}
				}
			});
	    }
	    
		/**
		 * Runs on the main thread. It clears the running-task reference, deletes the sync file
		 * after a successful parse, and passes the parse result and the parser's edit state to
		 * onTerminate.
		 */
		protected void onPostExecute(final Boolean retrive) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						synchronisation = null;
						
						if(retrive){
							File file = new File(filePathSync);
							if(file.exists()){
								file.delete();
							}
						}
						
						if(onInfoSynchronisation != null){
							onInfoSynchronisation.onTerminate(retrive, parserXMLFavWeb.isEdit());
						}
					} catch (Exception e) {
						GestionLog.logError("error GestionFavWebSync.Synchronisation.onPostExecute = " + e.getMessage());
					}
				}
			});
			
		}
	}
}
