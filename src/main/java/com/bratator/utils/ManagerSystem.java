/*
 * Static helpers that read and write Android system settings (screen-off timeout, auto-rotation,
 * user rotation, font scale), check whether the device is interactive, play the default
 * notification sound, and read or set stream volumes. Each method takes a Context and goes
 * straight to the content resolver or a system service, and no state is kept between calls. Every
 * setter catches any exception and only logs it through GestionLog, so a failed write leaves the
 * setting as it was and the caller is not told.
 */
package com.bratator.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

public class ManagerSystem {

    /**
     * Stores the screen-off timeout in milliseconds. Values 1 to 59 are replaced by a preset
     * duration. Zero, negative values and values of 60 or more are written unchanged.
     */
    public static void setTimeOut(long millis, Context context) {

        // Small values are treated as a choice index and mapped to a standard timeout
        if(millis > 0 && millis < 60) {

            // Preset buckets: 1 gives 1 min, 2..3 give 2 min, 4..7 give 5 min, 8..20 give 10 min
            // and 21..59 give 30 min. For example, 5 becomes 300000 ms and 45 becomes 1800000 ms.
            if(millis == 1) {

                millis = 1 * 60 * 1000;

            } else if(millis >= 2 && millis <= 3) {

                millis = 2 * 60 * 1000;

            } else if(millis > 3 && millis <= 7) {

                millis = 5 * 60 * 1000;

            } else if(millis >= 8 && millis <= 20) {

                millis = 10 * 60 * 1000;

            } else if(millis > 20) {

                millis = 30 * 60 * 1000;

            }
        }

        try {
            Settings.System.putLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, millis);

        } catch (Exception e) {

            GestionLog.logError("ManagerSystem.setTimeOut : " + e.getMessage());

        }

    }

    /**
     * Returns the stored timeout, or -1 when the setting does not exist. The initial -1 is always
     * overwritten, because the lookup supplies its own -1 default.
     */
    public static long getTimeOut(Context context) {

        long millis = -1;

        millis = Settings.System.getLong(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);

        return millis;
    }

     /**
      * Asks PowerManager whether the device is interactive. This is separate from the stored flag
      * read by SharedInfosPrefs.isScreenOn. If the service lookup or call throws, the method
      * returns false.
      */
     public static boolean isscreenOn(Context context)
     {
         boolean screenOn = false;

         try {
             PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			 screenOn = pw.isInteractive();
			 
         } catch (Exception e) {

             GestionLog.logError("ManagerSystem.isscreenOn : " + e.getMessage());
         }

         return screenOn;
     }

    public static boolean isAutoRotationActive(Context context)
    {
        boolean isAutoRotation = false;

        int rotation = 0;

        try {

            // This overload has no default, so a missing setting throws. rotation then stays 0,
            // which reads as auto-rotation off.
            rotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);

        } catch (Exception e) {

            GestionLog.logError("ManagerSystem.isAutoRotationActive : " + e.getMessage());
        }

        // Only the value 1 counts as enabled, and any other stored integer reads as off.
        if(rotation == 1) isAutoRotation = true;

        return isAutoRotation;
    }

    public static void setAutoRotationActive(boolean active, Context context) {

        try {

            int val = 0;

            // The setting is stored as 1 for on and 0 for off, which is the same encoding
            // isAutoRotationActive checks.
            if(active) val = 1;

            Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, val);

        } catch (Exception e) {

            GestionLog.logError("ManagerSystem.setAutoRotationActive : " + e.getMessage());

        }

    }

    /**
     * Writes the fixed orientation used while auto-rotation is off. The value is passed through
     * unchecked.
     */
    public static void setUserRotation(int rotation, Context context) {

        try {

            Settings.System.putInt(context.getContentResolver(), Settings.System.USER_ROTATION, rotation);

        } catch(Exception e) {

            GestionLog.logError("ManagerSystem.setUserRotation : " + e.getMessage());

        }

    }

    /**
     * Plays the default notification sound once. Any failure while resolving or playing it is only
     * logged.
     */
    public static void callRingtonNotification(Context context)
    {
        try {   
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {

            GestionLog.logError("ManagerSystem.callRingtonNotification : " + e.getMessage());

        }
    }

    /**
     * Unlike setVolume, this method and getMaxVolume do not catch exceptions. audioChannel is an
     * AudioManager stream type.
     */
    public static int getVolume(Context context, int audioChannel)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        return  audioManager.getStreamVolume(audioChannel);
    }

    public static int getMaxVolume(Context context, int audioChannel)
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        return  audioManager.getStreamMaxVolume(audioChannel);
    }

    public static void setVolume(Context context, int volume, int audioChannel)
    {
        try {

            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            // Flags 0 change the level without showing the system volume panel or playing a sound.
            // Volume is expected within 0..getMaxVolume for the same stream.
            audioManager.setStreamVolume(audioChannel, volume, 0);

        } catch (Exception e) {

            GestionLog.logError("ManagerSystem.setVolume : " + e.getMessage());

            e.printStackTrace();

        }
    }

    public static void setFontSizeSystem(Context context, int size) {

        // Only two scales are ever written: sizes up to 28 give 1.4, and larger sizes give 2.0.
        // For example, size 24 writes 1.4 and size 32 writes 2.0.
        float scale = 1.4f;

        if(size > 28) scale = 2f;

        try {

            Settings.System.putFloat(context.getContentResolver(), Settings.System.FONT_SCALE, scale);

            // The log line is only reached after the write succeeds.
            GestionLog.log("setFontSizeSystem : " + size + " -> " + scale);

        } catch(Exception e) {

            GestionLog.logError("ManagerSystem.setFontSizeSystem : " + e.getMessage());

            e.printStackTrace();

        }

    }
}
