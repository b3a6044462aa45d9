/*
 * Plays a single audio file path with an Android MediaPlayer, delegating volume handling to a
 * ManageAudio and reporting progress to an OnEventPlayer listener. playAudio creates and prepares
 * the player when none exists, binds the optional visualizer, applies the user volume and starts a
 * 100 ms timer. Each tick hops to the UI thread and either reports position and duration or, once
 * playback has ended, calls stopAudio. pauseAudio keeps the player for resuming, while stopAudio
 * releases it and the visualizer; both restore the original system volume.
 */
package com.bratator.utils.Player;

import android.media.MediaPlayer;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.utils.GestionLog;
import com.chibde.BaseVisualizer;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ManagePlayer {

    public interface OnEventPlayer{
        void OnStart();
        void OnPlaying(long posi,long duration);
        void OnPause();
        void OnStop();
    }
    /**
     * Full per-player gain; audible loudness is governed by the system stream volume that
     * ManageAudio sets.
     */
    private final static float VOLUME_DEFAULT = 1f;
    private final ManageAudio manageAudio;
    private MediaPlayer mPlayer = null;
    private String fileAudio = null;
    private final BaseSplitActivity activity;
    private Timer timerAudio = null;
    private OnEventPlayer onEventPlayer = null;
    private BaseVisualizer mVisualizer = null;
    public ManagePlayer(BaseSplitActivity act)
    {
        activity =act;
        manageAudio =new ManageAudio(act);
    }
    public ManagePlayer(String filename, BaseSplitActivity act)
    {
        activity =act;
        setFileAudio(filename);
        manageAudio =new ManageAudio(act);
    }
    public void setOnEventPlayer(OnEventPlayer ev) {
        onEventPlayer =ev;
    }
    public void setEventAudio(ManageAudio.EventAudio ev)
    {
        manageAudio.setEventAudio(ev);
    }
    public void setFileAudio(String filename)
    {
        fileAudio =filename;
    }
    public void setVisualizer(BaseVisualizer visu)
    {
        mVisualizer = visu;
    }
    public boolean isPlaying() {
        return mPlayer!=null && mPlayer.isPlaying();
    }
    public void initVolumeAudio() {
        manageAudio.initVolumeAudio();
    }
    public void setVolumeAudio(int value) {
        manageAudio.setVolumeAudio(value);
    }
    public int getVolumeAudio() {
        return manageAudio.getVolumeAudio();
    }
    public void setVolumeStep(int step,int max){
        manageAudio.setVolumeStep(step,max);
    }
    public int getVolumeAudioStep(int step) {
        return manageAudio.getVolumeAudioStep(step);
    }
    public int getVolumeAudioStep(int volume,int step) {
        return manageAudio.getVolumeAudioStep(volume,step);
    }
    public void resetVolume() {
        manageAudio.resetVolume();
    }
    public boolean playAudio() {
        // Without a path no player is created and false is returned.
        if(fileAudio==null)return false;
        boolean ret = false;
        try {
            // A player kept by pauseAudio is reused so start resumes where it paused; the
            // visualizer is bound only when a new player is built.
            if (mPlayer == null){
                mPlayer=new MediaPlayer();
                mPlayer.setDataSource(fileAudio);
                mPlayer.prepare();
                if(mVisualizer!=null)
                {
                    mVisualizer.setPlayer(mPlayer.getAudioSessionId());
                }
            }

            // Reapplied on each start because pause and stop restore the origin volume.
            initVolumeAudio();
            mPlayer.setVolume(VOLUME_DEFAULT, VOLUME_DEFAULT);

            mPlayer.start();
            startTimerAudio();
            if(onEventPlayer!=null)onEventPlayer.OnStart();
            ret = true;
        } catch (IOException e) {
            // Dropping the reference makes the next call rebuild the player; only IOException is
            // caught here.
            mPlayer = null;
            GestionLog.logError("ManagePlayer.playAudio : "+e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }
    public boolean pauseAudio() {
        boolean ret = false;
        // Volume is restored before the null check, so it happens even when no player exists.
        resetVolume();
        stopTimerAudio();
        if (mPlayer != null)
        {
            mPlayer.pause();
            if(onEventPlayer!=null)onEventPlayer.OnPause();
            ret = true;
        }
        return ret;
    }
    public boolean stopAudio() {
        boolean ret = false;
        resetVolume();
        stopTimerAudio();
        if (mPlayer != null)
        {
            // A released player cannot be reused, so the reference is cleared and the next
            // playAudio builds a new one.
            mPlayer.release();
            mPlayer = null;
            if(mVisualizer!=null)mVisualizer.release();
            if(onEventPlayer!=null)onEventPlayer.OnStop();
            ret = true;
        }
        return ret;
    }

    public boolean ExistFileAudio() {
        if(fileAudio==null)return false;
        File file = new File(fileAudio);
        // Requires the path to exist; getTotalSpace reads the size of the partition holding it.
        return file.exists() && file.getTotalSpace() > 0;
    }
    public long getDurationPlayer() {
        return getDurationPlayer(false);
    }
    /**
     * With onlyFile set and no loaded player this returns 0 without opening the file; 0 is also
     * returned when preparing fails.
     */
    public long getDurationPlayer(boolean onlyFile) {
        long duration_ms = 0;
        if (mPlayer != null)
        {
            duration_ms = mPlayer.getDuration();
        } else if (!onlyFile && ExistFileAudio())
        {
            // Temporary player only used to read the file duration
            MediaPlayer mPTmp=null;
            try {
                mPTmp = new MediaPlayer();
                mPTmp.setDataSource(fileAudio);
                mPTmp.prepare();
                duration_ms = mPTmp.getDuration();
            } catch (IOException e) {
                GestionLog.logError("ManagePlayer.getDurationPlayer : "+e.getMessage());
                e.printStackTrace();
            }finally {
                // Released in finally so the temporary player is freed even when prepare throws.
                if (mPTmp != null) mPTmp.release();
            }
        }
        return duration_ms;
    }
    public long getDurationPlaying() {
        long duration_ms = 0;
        if (mPlayer != null)
        {
            duration_ms = mPlayer.getCurrentPosition();
        }
        return duration_ms;
    }

    private void startTimerAudio()
    {
        // Cancels any earlier timer so repeated playAudio calls do not stack ticks.
        stopTimerAudio();
        timerAudio = new Timer();
        // First tick runs at once, then every 100 ms at a fixed rate.
        timerAudio.scheduleAtFixedRate(new AudioTask(), 0, 100);
    }
    private void stopTimerAudio()
    {
        if(timerAudio!=null) {
            // A cancelled Timer cannot be rescheduled, so a new one is made on the next start.
            timerAudio.cancel();
            timerAudio = null;
        }
    }
    private class AudioTask extends TimerTask {
        public void run() {
            // TimerTask runs on the timer's own thread; the work is posted to the UI thread where
            // the player and listener are used.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // With no listener each tick does nothing, so end-of-playback cleanup through
                    // stopAudio only runs when a listener is set.
                    if (onEventPlayer != null) {
                        // The timer is cancelled on pause, so a false here means playback has
                        // finished or the player was stopped.
                        if(!ManagePlayer.this.isPlaying())
                        {
                            ManagePlayer.this.stopAudio();
                        }else {
                            ManagePlayer.this.onEventPlayer.OnPlaying(ManagePlayer.this.getDurationPlaying(), ManagePlayer.this.getDurationPlayer());
                        }
                    }
                }
            });
        }
    }

}
