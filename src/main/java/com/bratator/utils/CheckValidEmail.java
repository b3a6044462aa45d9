/*
 * Checks an email address on a background thread that the constructor starts, then reports the
 * outcome through callbacks. When connected, the whole address goes to a web-service domain check;
 * offline, it only needs to contain an @. An optional first callback receives the result on the
 * worker thread, and the main result callback is then posted through a shared handler.
 */
package com.bratator.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.concurrent.Executor;

public class CheckValidEmail {
	private String email;
	private OnResult fOnValid;
	private Context ctx;
	private OnActionBeforeResult fOnActionBeforeResult;
	/**
	 * new Handler() binds to the Looper of the thread that initializes this class, so result
	 * callbacks run on that thread; initializing the class from a thread without a Looper throws.
	 */
	private final static Handler handler = new Handler();
	
	public interface OnActionBeforeResult{
		public void onActionBeforeResult(boolean pResult);
	}
	public interface OnResult{
		public void onResult(boolean pValid);
	}
	
	
	public CheckValidEmail(Context ctx, String pEmail, OnResult pOnValid){
		fOnValid = pOnValid;
		email = pEmail;
		this.ctx = ctx;
		fOnActionBeforeResult = null;
		// The callbacks are assigned before the thread starts, so they are already in place when
		// the check finishes.
		new ATCheckValidEmail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,email);
	}
	
	public CheckValidEmail(Context ctx, String pEmail, OnResult pOnValid, OnActionBeforeResult pOnActionBeforeResult){
		fOnValid = pOnValid;
		email = pEmail;
		this.ctx = ctx;
		fOnActionBeforeResult = pOnActionBeforeResult;
		new ATCheckValidEmail().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,email);
	}
	
	private class ATCheckValidEmail extends Thread {

		private String email;
		/**
		 * Stores the address and starts this thread; each instance can be started only once.
		 */
		public void executeOnExecutor(Executor executor, String pMail){
			email = pMail;
			start();
		}

		public void run() {
			try
			{
				// An exception escaping here skips both callbacks and is only logged as a warning.
				Boolean result = doInBackground(email);
				onPostExecute(result);
			}
			catch (Exception e)
			{
				GestionLog.logWarning("error CheckValidEmail.ATCheckValidEmail.run : "+e.getMessage());
			}
		}

		protected Boolean doInBackground(String... params) {
			boolean ret = false;
			
			try
			{
				// An empty address yields false, and a null first element throws, is caught below
				// and also yields false.
				if(params != null && params[0].length()>0)
				{
					if(GestionConnectivity.isConnected(ctx, true))
						ret =  CheckValidEmail.isValidDomaine(ctx, params[0]);
					else
						ret = params[0].contains("@");
				}
					
			}
			catch (Exception e)
			{
				GestionLog.logError("error ATCheckValidEmail.doInBackground : "+e.getMessage());
			}
			
			return ret;
		}
	
		protected void onProgressUpdate(String... values) {
			try
			{
				if (values != null && values.length > 0)
					GestionLog.log(values[0]);
			}
			catch (Exception e)
			{
				GestionLog.logError("error ATCheckValidEmail.onProgressUpdate : "+e.getMessage());
			}
		}
	
		protected void onPostExecute(final Boolean result) {
			// Called synchronously on the worker thread, so it returns before the main callback is
			// even posted.
			if (fOnActionBeforeResult != null)
				fOnActionBeforeResult.onActionBeforeResult(result);
			
			handler.post(new Runnable(){

				@Override
				public void run() {
					try
					{
						if (fOnValid != null)
							fOnValid.onResult(result);
					}
					catch (Exception e)
					{
						GestionLog.logError("error ATCheckValidEmail.onPostExecute : "+e.getMessage());
					}
				}});
		}
	}
	
	/**
	 * Returns false for null or empty input, when offline, or when the web-service call throws.
	 */
	public static boolean isValidDomaine(Context ctx, String pDomaine)
	{
		boolean ret = false;
		
		try
		{
			if (pDomaine != null && pDomaine.length()>0 && GestionConnectivity.isConnected(ctx, true))
			{
				ret = GestionWS.isValidDomaine(pDomaine);
			}
		}
		catch (Exception e)
		{
			GestionLog.logError("error CheckValidEmail.isValidDomaine : "+e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Runs the check on the caller's thread, so the call blocks for the duration of the network
	 * request before the callback fires.
	 */
	public static void isValidDomaine(Context ctx, String pDomaine, OnResult pResult)
	{
		boolean valid = isValidDomaine(ctx, pDomaine);
		if (pResult != null)
			pResult.onResult(valid);
	}
}
