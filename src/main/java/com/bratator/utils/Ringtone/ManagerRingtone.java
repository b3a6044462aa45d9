/*
 * Lists the device's ringtones, finds the default one and plays a ringtone for a fixed time at a
 * forced ring-stream volume. A play call turns the URI into a cursor row, stores the current ring
 * volume in a stop task, raises the volume, starts playback and puts the stop task in a shared
 * static map keyed by the Ringtone. It then posts two tasks on one static Handler: the stop task
 * after the duration, and a check task every 100 ms that restarts playback until the stop task has
 * run. stopRingtone uses the same map entry to end a play early.
 */
package com.bratator.utils.Ringtone;

import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import com.bratator.utils.GestionLog;
import com.bratator.utils.ManagerSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ManagerRingtone {
	public final static int DURATION_DEFAULT = 2000;
	/**
	 * Created when the class loads, so it uses the Looper of that thread, and both posted tasks
	 * run there.
	 */
	private static Handler handler = new Handler();
	private static long TIME_CONTROLE_PLAY = 100;
	/**
	 * A play adds an entry here; only stopRingtone removes one, and the stop task does not.
	 */
	private static HashMap<Ringtone, RStopRingtone> listRingtoneStop = new HashMap<>();

	// renvoi la liste de sonnerie disponible sur le terminal
	public static List<StructRingtone> getListRingtoneAvailable(Context ctx) {
		RingtoneManager ringtoneMgr = new RingtoneManager(ctx);
		ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);
		
		Cursor alarmsCursor = ringtoneMgr.getCursor();
		List<StructRingtone> list = new ArrayList<>();
		while (alarmsCursor.moveToNext()) {
			StructRingtone ringtone = new StructRingtone();

			// RingtoneManager cursor columns are read by index: 0 is the id, 1 the title and 2 the
			// base URI. Joined as "base/id", they give the playable URI.
			ringtone.setTitle(alarmsCursor.getString(1));
			ringtone.setUri(alarmsCursor.getString(2));
			ringtone.setId(alarmsCursor.getString(0));
			// The cursor row index is kept so that playRingtone can pass it straight to
			// getRingtone(position) without searching.
			ringtone.setPosition(alarmsCursor.getPosition());
			list.add(ringtone);
		}
		return list;
	}

	// renvoi la sonnerie d'appel par défaut du terminal
	public static StructRingtone getDefaultRingtone(Context ctx) {
		Uri ringUri = RingtoneManager.getActualDefaultRingtoneUri(ctx,
				RingtoneManager.TYPE_RINGTONE);
		// If the user never picked a ring sound, this falls back to the generic system default
		// URI.
		if (ringUri == null) {
			ringUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		}

		RingtoneManager ringtoneMgr = new RingtoneManager(ctx);
		StructRingtone ringtone = null;

		// If the manager does not know the URI, the first listed ringtone is used. If the list is
		// empty, or the URI was found, the struct is built from the URI below.
		int ringtonePosition = ringtoneMgr.getRingtonePosition(ringUri);
		if (ringtonePosition == -1) {
			List<StructRingtone> listRingtoneAvailable = getListRingtoneAvailable(ctx);
			if (listRingtoneAvailable.size() > 0) {
				ringtone = listRingtoneAvailable.get(0);
			}
		}
		
		if (ringtone == null) {
			Ringtone r = RingtoneManager.getRingtone(ctx,ringUri);
			ringtone = new StructRingtone();
			ringtone.setTitle(r.getTitle(ctx));
			ringtone
					.setUri(ringUri
							.toString()
							.substring(
									0,
									ringUri.toString().lastIndexOf(
											"/")));
			ringtone.setId(ringUri
					.toString().substring(
							ringUri.toString()
									.lastIndexOf("/") + 1));
		}
		
		return ringtone;
	}

	public static Ringtone playRingtone(Context ctx, StructRingtone ringtone,
			long durationMillisecond, int volume) {
		// Rebuilds the full URI from its base and id, and passes the stored row as a hint that
		// skips the search.
		Uri uri = Uri.parse(ringtone.getUri() + "/" + ringtone.getId());
		return playRingtone(ctx, uri, durationMillisecond, volume, ringtone.getPosition());
	}
	public static Ringtone playRingtone(Context ctx, Uri sonnerie,
			long durationMillisecond, int volume) {
		return playRingtone(ctx, sonnerie, durationMillisecond, volume, -1);
	}
	public static Ringtone playRingtone(Context ctx, Uri sonnerie,
			long durationMillisecond, int volume, int positionSonnerie) {

		// A duration of 0 means the default of 2000 ms.
		if (durationMillisecond == 0) {
			durationMillisecond = DURATION_DEFAULT;
		}

		int position = -1;
		RingtoneManager ringtoneMgr = new RingtoneManager(ctx);
		position = ringtoneMgr.getRingtonePosition(sonnerie);
		// If the URI is not found, a second manager limited to TYPE_RINGTONE is searched, and
		// getRingtone below then uses that manager.
		if (position == -1){
			ringtoneMgr = new RingtoneManager(ctx);
			ringtoneMgr.setType(RingtoneManager.TYPE_RINGTONE);

			Cursor alarmsCursor = ringtoneMgr.getCursor();
			if (positionSonnerie == -1) {

				int nbEntree = alarmsCursor.getCount();
				if (alarmsCursor.moveToFirst()) {
					// Each row is rebuilt as "base/id" and compared with the URI, so i is the
					// matching row index.
					for (int i = 0; i < nbEntree; i++) {
						Uri urif = Uri.parse(alarmsCursor.getString(2) + "/"
								+ alarmsCursor.getString(0));
						if (urif.equals(sonnerie)) {
							position = i;
							break;
						} else {
							alarmsCursor.moveToNext();
						}
					}
				}
			} else {
				// A caller's hint is used as the row index without checking it against the URI.
				position = positionSonnerie;
			}
			// sonnerie introuvable : on joue la premiere de la liste
			if (position == -1) {
				position = 0;
			}
		}
		Ringtone ringtone = ringtoneMgr.getRingtone(position);
		// The ring volume is captured before overriding it, so the stop runnable can restore it;
		// a play still pending supplies the volume it saved instead of the forced one.
		int volumeRestore = ManagerSystem.getVolume(ctx, AudioManager.STREAM_RING);
		// Example: with the ring volume at 5, playing A at 7 saves 5. Playing B while A is pending
		// reads 7 from the system but takes 5 from A, so stopping restores 5 and not 7.
		for (RStopRingtone pending : listRingtoneStop.values()) {
			if (!pending.isStopped()) {
				volumeRestore = pending.volumeDefault;
				break;
			}
		}
		RStopRingtone runnableStop = new RStopRingtone(ringtone, volumeRestore, ctx);
		ManagerSystem.setVolume(ctx, volume,AudioManager.STREAM_RING);
		
		listRingtoneStop.put(ringtone, runnableStop);
		ringtone.play();
		
		// The stop task restores the volume and stops playback when the duration ends. The check
		// task first runs 100 ms after the start.
		handler.postDelayed(runnableStop, durationMillisecond);
		handler.postDelayed(new RControlePlayRingtone(ringtone, runnableStop), TIME_CONTROLE_PLAY);
		
		return ringtone;
	}
	
	/**
	 * The one-way stopped flag is shared with the check task; once it is set, that task stops
	 * restarting and rescheduling the ringtone.
	 */
	private static class RStopRingtone implements Runnable{

		private Ringtone ringtone;
		private boolean stopped;
		private int volumeDefault;
		private Context ctx;
		
		public RStopRingtone(Ringtone ringtone, int volumeDefault, Context ctx){
			this.stopped = false;
			this.ringtone = ringtone;
			this.volumeDefault = volumeDefault;
			this.ctx = ctx;
		}
		
		@Override
		public void run() {
			try {
				// The volume is restored only on the first stop, so a timer that fires after
				// stopRingtone does not write the saved volume again.
				if (!stopped) {
					ManagerSystem
							.setVolume(ctx, volumeDefault,
									AudioManager.STREAM_RING);
				}
				stopped = true;

				if (ringtone.isPlaying()) {
					ringtone.stop();
				}
			}catch(Exception e){
				GestionLog.logError("ManagerRingtone.RStopRingtone.run : "+e.getMessage());
			}
		}

		public boolean isStopped() {
			return stopped;
		}

		/**
		 * Restores the saved volume only if the task has not stopped yet, then sets the flag.
		 * stopRingtone calls it with true.
		 */
		public void setStopped(boolean stopped) {
			if (!this.stopped)
				ManagerSystem.setVolume(ctx, volumeDefault,
						AudioManager.STREAM_RING);
			this.stopped = stopped;
		}
		
		
	}
	
	/**
	 * Restarts a ringtone that finished early, such as a short sound, so that it loops until the
	 * stop task sets its flag.
	 */
	private static class RControlePlayRingtone implements Runnable{
		private Ringtone ringtone;
		private RStopRingtone rStopRingtone;
		
		public RControlePlayRingtone(Ringtone ringtone, RStopRingtone rStopRingtone){
			this.ringtone = ringtone;
			this.rStopRingtone = rStopRingtone;
		}
		
		@Override
		public void run() {
			try {
				if (!rStopRingtone.isStopped()) {
					if (!ringtone.isPlaying()) {
						ringtone.play();
					}
					// Reschedules itself only while the play is active; the loop ends at the first
					// check after the stop.
					handler.postDelayed(this, TIME_CONTROLE_PLAY);
				}
			}catch(Exception e){
				GestionLog.logError("ManagerRingtone.RControlePlayRingtone.run : "+e.getMessage());
			}
		}
		
	}
	
	public static void stopRingtone(Ringtone ringtone){
		// A Ringtone that is not in the map, such as one already stopped through this method, is
		// ignored.
		if (listRingtoneStop.containsKey(ringtone)){
			RStopRingtone rStopRingtone = listRingtoneStop.get(ringtone);
			// Stops the replay loop, restores the volume and silences the ringtone now, before
			// the duration timer fires.
			rStopRingtone.setStopped(true);
			ringtone.stop();
			
			listRingtoneStop.remove(ringtone);
		}
	}

}
