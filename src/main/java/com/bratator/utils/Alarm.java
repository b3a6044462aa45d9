/*
 * Holds a time value in a long and groups static helpers: a daily window that gates notifications,
 * and ring-stream volume control in percent, applied before a notification sound is played. The
 * window bounds are static, so setting them changes the result for every caller.
 */
package com.bratator.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

public class Alarm {
	private long time;
	
	public Alarm(long time){
		this.time = time;
	}
	/**
	 * time keeps the field default of 0.
	 */
	public Alarm(){
		this.time = this.time;
	}
	
	public long getTime(){
		return time;
	}
	public void setTime(long time){
		this.time = time;
	}
	/**
	 * Stored as zero-padded HH:mm strings, because canNotif compares them as text.
	 */
	private static String StartNotif = "08:00";
	public static void setStartNotif(String startNotif){
		StartNotif = startNotif;
	}
	private static String EndNotif = "20:00";
	public static void setEndNotif(String endNotif){
		EndNotif = endNotif;
	}
	
	public static boolean canNotif(){
		String l_hour = GestionDate.getDateFormat(GestionDate.getTimeToday(), "kk:mm");
		// Both bounds are exclusive: with the defaults, 08:00 and 20:00 give false, while 08:01
		// and 19:59 give true.
		return l_hour.compareTo(StartNotif) >= 1 && l_hour.compareTo(EndNotif) <= -1;
	}
	
	public static void runNotification(Context ctx, int p_percent){
		setVolume(ctx,AudioManager.STREAM_RING, p_percent);
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(ctx, notification);
		r.play();
	}
	public static void runNotification(Context ctx,int p_percent, Uri ringtoneUri){
		setVolume(ctx,AudioManager.STREAM_RING, p_percent);
		Uri notification = (ringtoneUri == null)?RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION):ringtoneUri;
		Ringtone r = RingtoneManager.getRingtone(ctx, notification);
		r.play();
	}
	
	public static int getVolume(Context ctx, int streamType)
	{
		int result = 0;
		
		try
		{
			AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			int maxVol = audio.getStreamMaxVolume(streamType);
			int currentVolume = audio.getStreamVolume(streamType);
			
			// Integer percentage, e.g. a current volume of 4 with a maximum of 7 gives 57; a
			// failure such as a zero maximum is logged and 0 is returned.
			result = currentVolume * 100 / maxVol; 
		}
		catch (Exception e) {
			GestionLog.logError("error Alarm.getVolume : "+e.getMessage());
		}
		
		return result;
	}
	public static void setVolume(Context ctx, int streamType, int percent)
	{
		int volume = percent;
		if (volume < 0)
			volume = 0;
		else if (volume > 100)
			volume = 100;
		try
		{
			
			AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			
			// Forcing normal ringer mode takes the device out of silent or vibrate, so the new
			// volume can be heard.
			audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			
			int maxVol = audio.getStreamMaxVolume(streamType);
			
			
			// The percent is mapped onto the stream's steps plus one, so a small non-zero value is
			// never silent: 50 with a maximum of 7 gives 350/100+1 = 4, and exactly 0 gives 0.
			audio.setStreamVolume(streamType, percent == 0?0:volume * maxVol / 100 + 1, 0);
		}
		catch (Exception e) {
			GestionLog.logError("error Alarm.setVolume : "+e.getMessage());
		}
	}
}
