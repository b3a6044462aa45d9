/*
 * All methods are static and act on the music stream only, through the system AudioManager. The
 * volume adjustments pass no flags, so no volume panel or sound accompanies them.
 * needForceAudioDeactivate is only stored and read in this class.
 */
package com.bratator.utils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Sound on or off for speech (keyboard dictation and text read aloud): activeAudio unmutes the music stream,
 * deactiveAudio mutes it again when nobody asked to keep it on.
 */
public class GestionAudio {

    /**
     * Process-wide flag held in a static field. It is false until set and is lost when the process
     * ends.
     */
    private static boolean needForceAudioDeactivate = false;

    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static boolean isAudioActive(Context context) {
        AudioManager audioManager = getAudioManager(context);
        // A stream that is unmuted but at volume 0 still counts as inactive.
        return !audioManager.isStreamMute(AudioManager.STREAM_MUSIC)
                && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0;
    }

    public static void activeAudio(Context context) {
        try {
            getAudioManager(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        } catch (Exception e) {
            GestionLog.logError("GestionAudio.activeAudio : " + e.getMessage());
        }
    }

    public static void deactiveAudio(Context context) {
        try {
            getAudioManager(context).adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        } catch (Exception e) {
            GestionLog.logError("GestionAudio.deactiveAudio : " + e.getMessage());
        }
    }

    public static boolean getNeedForceAudioDeactivate() {
        return needForceAudioDeactivate;
    }

    public static void setNeedForceAudioDeactivate(boolean needForceAudioDeactivate) {
        GestionAudio.needForceAudioDeactivate = needForceAudioDeactivate;
    }
}
