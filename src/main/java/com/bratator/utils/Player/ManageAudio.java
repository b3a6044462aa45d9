/*
 * Drives the device's music-stream volume for playback. It keeps a user level, saved to shared
 * preferences, and an origin level captured before the first change so it can be restored later.
 * initVolumeAudio captures the origin, loads and applies the user level, and resetVolume puts the
 * origin back. setVolumeAudio, upVolumeAudio and downVolumeAudio move the user level, with every
 * floor they apply being mMinAudio times the stream maximum. Each change is pushed through
 * ManagerSystem and reported to the optional EventAudio listener, and the step methods convert
 * between volume indices and a caller's own scale.
 */
package com.bratator.utils.Player;

import android.content.Context;
import android.media.AudioManager;

import com.bratator.utils.ManagerSystem;
import com.bratator.utils.SharedInfosPrefs;

public class ManageAudio {
    public interface EventAudio{
        void OnAudioVolumeUpdate(int vol);
    }
    /**
     * Every constant here is a fraction of the stream's maximum index, so the real step or floor
     * depends on the device.
     */
    private final static float STEP_UP_VOLUME = 0.25f;
    private final static float STEP_DOWN_VOLUME = 0.1f;
    private final static float MIN_VOLUME_AUDIO_DEFAULT = 0.33f;
    private final static float VOLUME_AUDIO_DEFAULT = 0.75f;
    private final Context mCtx;
    /**
     * -1 marks "not yet captured" for both levels; volumeOrigin is the system volume seen before
     * this class changed it.
     */
    private int volumeOrigin = -1;
    private int volumeUser = -1;
    private static final String KEY_LAST_VOLUME_USER = "volume_user";
    private EventAudio evAudio = null;
    private float mMinAudio = MIN_VOLUME_AUDIO_DEFAULT;
    public ManageAudio(Context ctx)
    {
        mCtx =ctx;
    }

    public void setEventAudio(EventAudio ev)
    {
        evAudio = ev;
    }
    /**
     * Writes to preferences only on a real change, so repeated equal values cost no storage write.
     */
    private void setVolumeUser(int value)
    {
        if(volumeUser!=value)
        {
            volumeUser=value;
            SharedInfosPrefs.setDataLong(KEY_LAST_VOLUME_USER,volumeUser,mCtx);
        }
    }
    public void initVolumeAudio()
    {
        int audio = ManagerSystem.getVolume(mCtx, AudioManager.STREAM_MUSIC);
        float audio_max = ManagerSystem.getMaxVolume(mCtx, AudioManager.STREAM_MUSIC);
        float audio_min = mMinAudio * audio_max;
        // Captured only while unset; resetVolume clears it so the next cycle records a fresh
        // origin.
        if (volumeOrigin == -1) volumeOrigin = audio;
        if (volumeUser == -1){
            // With nothing stored, the current system volume is used as the default.
            volumeUser = (int)SharedInfosPrefs.getDataLong(KEY_LAST_VOLUME_USER,mCtx,audio);
        }
        // A level at or below the floor is replaced by 75% of max, e.g. max 15 and min 0.33 give
        // floor round(4.95)=5, so a stored 5 becomes round(11.25)=11.
        if (volumeUser <= Math.round(audio_min)){
            setVolumeUser(Math.round(audio_max * VOLUME_AUDIO_DEFAULT));
        }
        ManagerSystem.setVolume(mCtx, volumeUser, AudioManager.STREAM_MUSIC);
        if(evAudio!=null)evAudio.OnAudioVolumeUpdate(volumeUser);
    }
    public void resetVolume()
    {
        // Restores only when init or setVolumeAudio captured an origin first; otherwise it does
        // nothing.
        if (volumeOrigin != -1){
            ManagerSystem.setVolume(mCtx , volumeOrigin, AudioManager.STREAM_MUSIC);
            if(evAudio!=null)evAudio.OnAudioVolumeUpdate(volumeOrigin);
            volumeOrigin = -1;
        }
    }
    /**
     * Clamped to [0,1] because it is multiplied by the stream maximum.
     */
    public void setMinAudio(float value)
    {
        if (value > 1) value = 1F;
        if (value < 0) value = 0F;
        mMinAudio = value;
    }

    public void setVolumeAudio(int value)
    {
        if (volumeOrigin == -1) volumeOrigin = ManagerSystem.getVolume(mCtx, AudioManager.STREAM_MUSIC);
        int audio_max = ManagerSystem.getMaxVolume(mCtx, AudioManager.STREAM_MUSIC);
        int audio_min = Math.round(mMinAudio * audio_max);

        // Clamp into [floor, max], e.g. max 15 and min 0.33 turn a request of 2 into 5 and one of
        // 20 into 15.
        if (value > audio_max) value = audio_max;
        if (value < audio_min) value = audio_min;
        if (value != volumeUser)
        {
            setVolumeUser(value);
            ManagerSystem.setVolume(mCtx, volumeUser, AudioManager.STREAM_MUSIC);
            if(evAudio!=null)evAudio.OnAudioVolumeUpdate(volumeUser);
        }
    }
    public int getVolumeAudio()
    {
        return volumeUser;
    }
    public int getMaxVolumeAudio()
    {
        return ManagerSystem.getMaxVolume(mCtx, AudioManager.STREAM_MUSIC);
    }
    public void upVolumeAudio()
    {
        int audio_max = ManagerSystem.getMaxVolume(mCtx, AudioManager.STREAM_MUSIC);
        // With max 15 the step is round(3.75)=4, so a level of 13 lands on 17 and is clamped to
        // 15.
        int volume = Math.round(audio_max * STEP_UP_VOLUME);
        volume += volumeUser;
        if (volume > audio_max) volume = audio_max;
        if (volume != volumeUser)
        {
            setVolumeUser(volume);
            ManagerSystem.setVolume(mCtx, volumeUser, AudioManager.STREAM_MUSIC);
            if(evAudio!=null)evAudio.OnAudioVolumeUpdate(volumeUser);
        }
    }
    public void downVolumeAudio()
    {
        int audio_max = ManagerSystem.getMaxVolume(mCtx, AudioManager.STREAM_MUSIC);
        // With max 15 the down step is round(1.5)=2, since Math.round rounds halves up.
        int volume =Math.round(audio_max * STEP_DOWN_VOLUME);
        int audio_min = Math.round(audio_max * mMinAudio);
        volume = volumeUser - volume;
        if (volume < audio_min) volume = audio_min;
        if (volume != volumeUser)
        {
            setVolumeUser(volume);
            ManagerSystem.setVolume(mCtx, volumeUser, AudioManager.STREAM_MUSIC);
            if(evAudio!=null)evAudio.OnAudioVolumeUpdate(volumeUser);
        }
    }
    public void setVolumeStep(int step,int max)
    {
        int audio_max = getMaxVolumeAudio();
        // Integer division truncates, e.g. step 3 of 10 with stream max 15 gives 45/10=4, then
        // setVolumeAudio clamps it to the floor.
        int value = (audio_max * step) / max;
        setVolumeAudio(value);
    }

    public int getVolumeAudioStep(int step)
    {
        int volume = getVolumeAudio();
        return getVolumeAudioStep(volume,step);
    }
    public int getVolumeAudioStep(int volume,int step)
    {
        int audio_max = getMaxVolumeAudio();
        // Inverse mapping, also truncating: volume 11 on a 10-step scale with max 15 gives
        // 110/15=7.
        volume = (volume * step) / audio_max;
        return volume;
    }
}
