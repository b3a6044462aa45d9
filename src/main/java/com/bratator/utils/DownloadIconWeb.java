/*
 * Fetches a website's icon on its own thread. The domain of a source URL fills a URL template from
 * resources, and the file at that address is saved to a target path. Images that are too large are
 * shrunk in place, and the listener is then called on the main thread, only when the download
 * succeeded.
 */
package com.bratator.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bratator.FacilotabS.R;

import java.util.concurrent.Executor;

public class DownloadIconWeb extends Thread {

	private static final int SIZE_MAX_ICON = 300;
	private static final int SIZE_DEFAULT_ICON = 150;

	private Context ctx;
	private OnActionLoadIcon oali;
	
	public interface OnActionLoadIcon{
		void IconLoaded();
	}
	
	private String[] stringsDatas;
	private Handler handler;
	
	public DownloadIconWeb(Context pCtx, OnActionLoadIcon poali){
		ctx = pCtx;
		oali = poali;
		// Bound to the main Looper, so the listener runs on the UI thread whatever thread created
		// this object.
		handler = new Handler(Looper.getMainLooper()); 
	}
	
	/**
	 * Expects the source URL and then the target path; the thread is started here and can be
	 * started only once.
	 */
	public void executeOnExecutor(Executor executor,String... pstringsDatas){
		stringsDatas = pstringsDatas;
		start();
	}
	
	@Override
    public void run(){
		try
		{
			Boolean result = doInBackground(stringsDatas);
			onPostExecute(result);
		}
		catch (Exception e)
		{
			GestionLog.logWarning("error DownloadIconWeb.run : "+e.getMessage());
		}
    }
	
	protected Boolean doInBackground(String... params)
	{
		// These reads sit outside the try, so fewer than two arguments throws into run, which logs
		// a warning and never calls the listener.
		String sourceUrl = params[0];
		String targetFileName = params[1];
		Boolean ret = false;
		
		try
		{
			String domaine = GestionString.getDomaine(sourceUrl);
			if (domaine != null && domaine.length() > 0)
			{
				String url = String.format(ctx.getString(R.string.url_dl_icon),domaine);
				ret = GestionWS.downloadFile(url, targetFileName);
				if (ret)
				{
					GestionImage.InfoImg ii = new GestionImage.InfoImg();
					GestionImage.getInfoImg(targetFileName, ii);
					// An image wider or taller than 300 pixels is replaced in the same file by a
					// 150 by 150 thumbnail; a failed resize is caught and ret stays true.
					if (ii.width > SIZE_MAX_ICON || ii.height > SIZE_MAX_ICON)
						GestionImage.createMiniature(targetFileName, targetFileName, SIZE_DEFAULT_ICON, SIZE_DEFAULT_ICON);
				}
			}
		}
		catch (Exception e)
		{
			GestionLog.log("DownloadIconWeb.doInBackground : "+e.getMessage());
		}
		
		return ret;
	}
	
	protected void onPostExecute(final Boolean result)
	{
		handler.post(new Runnable() { 
            public void run() { 
            		if (result && oali != null)
            			oali.IconLoaded();
                }
		}); 						
	}
}
