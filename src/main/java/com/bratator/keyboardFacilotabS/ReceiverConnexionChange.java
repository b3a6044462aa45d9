/*
 * Reacts to connectivity broadcasts by starting a background check and passing its result to
 * CDIPSoftKeyboard.setConnexionActive. At most one check runs at a time, started no more than once
 * per second. The check asks the system whether the device is connected. On Wi-Fi it also reads a
 * remote text file and treats any non-empty reply as reachable. When the thread finishes it clears
 * the pending-check field, so a later broadcast can start another check.
 */
package com.bratator.keyboardFacilotabS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;

import com.bratator.utils.GestionConnectivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ReceiverConnexionChange extends BroadcastReceiver
{
   /**
    * Non-null while a check thread runs; the thread resets it when it ends, even after an error.
    */
   private Thread tcc = null;

   /**
    * Static, so all receiver instances share the one-second throttle. It is updated only when a
    * check starts, so broadcasts within a second of that start, or while a check is still running,
    * are dropped.
    */
   private static long lastTimeStamp = 0l;

   private final static String urlFileCdipAlive = "https://www.alive-service.example/ws/services/alive.txt";

   @Override
   public void onReceive( final Context context, Intent intent )
   {
      try
      {
         long currentTimestamp = System.currentTimeMillis();
         if ((lastTimeStamp + 1000l) < currentTimestamp)
         {
            if (tcc == null)
            {
               lastTimeStamp = currentTimestamp;
               ThreadCheckConnexion tcc2 = new ThreadCheckConnexion(context);
               this.tcc = tcc2;
               this.tcc.start();
            }
         }
      }
      catch (Exception e)
      {
         Log.e("_CDIP_KEYBOARD_ERROR", "ReceiverConnexionChange.onReceive = " + e.getMessage());
      }
   }

   private class ThreadCheckConnexion extends Thread
   {
      private Context ctx;

      public ThreadCheckConnexion( Context context )
      {
         this.ctx = context;
      }

      @Override
      public void run()
      {
         try
         {
            // Runs off the main thread because, with checkWifi set to true, IsConnected may read
            // from the network.
            CDIPSoftKeyboard.setConnexionActive(ReceiverConnexionChange.IsConnected(ctx, true));
         }
         catch (Exception e)
         {
            Log.e("_CDIP_KEYBOARD_ERROR", "ReceiverConnexionChange.ThreadCheckConnexion.run = " + e.getMessage());
         }
         ReceiverConnexionChange.this.tcc = null;
      }
   }

   /**
    * Test si le wifi est connecté
    *
    * @param context
    * @param connectMan
    * @return
    */
   public static boolean IsWifiConnected(Context context,ConnectivityManager connectMan)
   {
      boolean isConnected = false;
      if (context == null)
      {
         return isConnected;
      }

      ConnectivityManager connectManager = null;
      if(connectMan==null){
         connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      }else{
         connectManager = connectMan;
      }

      // Only Wi-Fi is tested here, and a null NetworkInfo counts as not connected.
      NetworkInfo mWifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (mWifi != null && mWifi.isConnected())
      {
         isConnected = true;
      }

      return isConnected;

   }

   public static boolean IsConnected(Context ctx, boolean checkWifi)
   {
      ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (cm != null)
      {
         boolean isConnected = GestionConnectivity.isConnected(ctx);
         if (isConnected)
         {
            // teste si on peut contacter le serveur.
            if ((checkWifi) && (IsWifiConnected(ctx, cm)))
            {
               isConnected = ReceiverConnexionChange.getFileCdip();
            }
         }
         return isConnected;
      }
      else
         return false;
   }
   
   private static boolean getFileCdip()
   {
      boolean retour=false;
      try
      {
         // The calling thread's policy is set to permitAll, so StrictMode does not block the
         // network access that follows.
         StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
         StrictMode.setThreadPolicy(policy);

         URL url;
         InputStream in = null;
         try
         {
            url = new URL(urlFileCdipAlive);
            try
            {
               HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
               in = httpURLConnection.getInputStream();
               if (in != null)
               {
                  byte[] buffer = new byte[1024];
                  // A single read of up to 1024 bytes decides the result: one byte or more gives
                  // true. An empty body or any exception leaves false.
                  if (in.read(buffer) > 0)
                  {
                     retour=true;
                  }
               }
            }
            catch (IOException e)
            {
               e.printStackTrace();
               Log.e("_CDIP_KEYBOARD_ERROR", "error downloadFile IOException =" + e.getMessage());
            }
         }
         catch (MalformedURLException e)
         {
            e.printStackTrace();
            Log.e("_CDIP_KEYBOARD_ERROR", "error downloadFile MalformedURLException =" + e.getMessage());
         }
      }
      catch (Exception e)
      {
         Log.e("_CDIP_KEYBOARD_ERROR", "error getdownloadFile  =" + e.getMessage());
      }
      
      return retour;
   }
}
