/*
 * Watches one file and calls a listener when it is written, modified or deleted, also catching its
 * creation if it appears later. The single-path constructor pairs this observer with a folder
 * observer on the parent. A close-write seen there restarts this observer on the new file and
 * reports whether a create was seen first. The list constructor instead watches the file and its
 * parent with one observer, taking the file from the list's first element.
 */
package com.bratator.utils;

import android.app.Activity;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FileObserverCustom extends FileObserver  {

	public interface OnEventFile{
		void onEventFileChange(boolean pAfterCreate);
	}
	
	private File fileObserver;
	private OnEventFile onEventFile = null;
	private FolderObserverCustom folderObserverCustom = null;
	private Activity activity;
	
	/**
	 * Passes folder events back to this observer; createFile records a create of the watched name
	 * until the next close-write reports it and clears it.
	 */
	private class OnFolderChange implements FolderObserverCustom.OnEventFolder{

		private FileObserverCustom fileObserverCustom;
		private boolean createFile = false;
		private String fileObserve;
		private Runnable updateInterface = new rUpdateInterface();
		private Handler handler = new Handler(Looper.getMainLooper());
		
		public OnFolderChange(FileObserverCustom pfileObserverCustom, String pfileObserve)
		{
			fileObserverCustom = pfileObserverCustom;
			fileObserve = pfileObserve;
		}
		
		@Override
		public void onEventFileCreate(String filename) {
			try
			{
				// Only a create with the watched file's name counts; other files in the folder are
				// ignored.
				if (fileObserver.getName().equals(filename))
					createFile = true;
			}
			catch (Exception e)
			{
				GestionLog.logError("error FileObserverCustom.OnFolderChange.onEventFileCreate : "+e.getMessage());
			}
		}
		
		@Override
		public void onEventFileCloseWrite(String filename) {
			try
			{
				if (fileObserver.getName().equals(filename))
				{
					// The update runs on the activity's UI thread when an activity was given,
					// otherwise on the main thread after 100 ms.
					if (activity != null)
						activity.runOnUiThread(updateInterface);
					else
						handler.postDelayed(updateInterface, 100);
				}
			}
			catch (Exception e)
			{
				GestionLog.logError("error FileObserverCustom.OnFolderChange.onEventFileCloseWrite : "+e.getMessage());
			}
		}
		
		private class rUpdateInterface implements Runnable{

			@Override
			public void run() {
				try
				{
					//On redemarre l'observation pour se repositionner sur le nouveau fichier
					fileObserverCustom.startWatching();
					// The flag is reported before being cleared, so a create followed by a
					// close-write gives true once, and later writes give false.
					fileObserverCustom.eventFileChange(createFile);
					createFile = false;
				}
				catch (Exception e)
				{
					GestionLog.logError("error FileObserverCustom.rUpdateInterface.run : "+e.getMessage());
				}
			}
			
		}
	}
	
	@Deprecated
	public FileObserverCustom(String path, OnEventFile pOnEventFile, Activity pActivity){
		super(path);
		activity = pActivity;
		fileObserver = new File(path);
		onEventFile = pOnEventFile;
		
		//on observe tout le dossier pour surveiller la création du fichier...
		folderObserverCustom = new FolderObserverCustom(fileObserver.getParent() + "/",fileObserver.getName(),new OnFolderChange(this, fileObserver.getName()));
	}
	
	/**
	 * The list must not be empty and must hold the watched file first, as GetListFilesControl
	 * builds it; a file created later is reported through the close-write seen on the parent, with
	 * pAfterCreate false.
	 */
	public FileObserverCustom(List<File> path, OnEventFile pOnEventFile, Activity pActivity){
		super(path);
		activity = pActivity;
		fileObserver = path.get(0);
		onEventFile = pOnEventFile;
	}
	
	public static List<File> GetListFilesControl(String file)
	{
		// Puts the file first and its parent second, and the list constructor relies on this
		// order.
		List<File> ret = new ArrayList<>();
		File f = new File(file);
		
		//Le fichier lui même.
		ret.add(f);
		//Son dossier racine pour observer la création du fichier
		ret.add(f.getParentFile());
		
		return ret;
	}
	
	public void setEnableWatching(boolean watching){
		if(watching){
			startWatching();
			if (folderObserverCustom != null)
				folderObserverCustom.startWatching();
		}
		else{
			stopWatching();
			if (folderObserverCustom != null)
				folderObserverCustom.stopWatching();
		}
	}
	
	/**
	 * FileObserver calls this on its own background thread, so the listener runs there too, always
	 * with pAfterCreate false.
	 */
	@Override
    public void onEvent(final int event, final String filename) {
		final String path = filename;
		// Events other than self-delete are matched by name only, so another file with the same
		// name in an observed folder also triggers.
		if (fileObserver.getName().equals(path) || event == FileObserver.DELETE_SELF)
		{
	        // The whole event value is compared, so a value carrying extra flag bits matches no
	        // case and is ignored.
	        switch (event) {
	            case FileObserver.CLOSE_WRITE:
	            	eventFileChange(false);
	                break;
	            case FileObserver.MODIFY:
	            	eventFileChange(false);
	                break;
	            case FileObserver.DELETE_SELF:
	            	// Below API 29 the watch is stopped explicitly after deletion; in the
	            	// single-path form, the folder observer's close-write handling starts it
	            	// again.
	            	if(Build.VERSION.SDK_INT < 29)
	            		stopWatching();
	            	eventFileChange(false);
	            	break;
	        }
		}
    }

	/**
	 * Shared by direct events and the folder bridge, and a null listener turns every event into a
	 * no-op.
	 */
	private void eventFileChange(boolean pAfterCreate){
		if (onEventFile != null)
			onEventFile.onEventFileChange(pAfterCreate);
	}
}
