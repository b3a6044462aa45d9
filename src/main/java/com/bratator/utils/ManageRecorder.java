/*
 * Records microphone audio to one per-account cache file, either through the platform
 * MediaRecorder as AAC in an MPEG-4 container or through the MP3Recorder library, and plays that
 * same file back through a ManagePlayer built on the same path. Recording state lives in shared
 * fields: the active recorder objects, the recording flag, the running-duration counters and the
 * min/max level seen so far. While a MediaRecorder capture runs, a 100 ms Timer polls the level
 * and reports it on the UI thread through OnEventRecord. The MP3 path is driven instead by the
 * library's decibel callbacks. A MediaRecorder session must be stopped through stopRecord, and an
 * MP3 session through stopMP3Record.
 */
package com.bratator.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.bratator.FacilotabS.BaseSplitActivity;
import com.bratator.FacilotabS.R;
import com.bratator.FacilotabS.util.StructAccount;
import com.bratator.utils.Player.ManagePlayer;
import com.bratator.utils.Storage.ManageDisk;
import com.guagua.mp3recorder.MP3Recorder;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ManageRecorder {
    /**
     * Callbacks for recording progress; each one is raised from this class on the thread that made
     * the state change, except OnRecording, which always arrives on the UI thread.
     */
    public interface OnEventRecord {
        void OnStart();

        void OnRecording(long amplitude, long minAmplitude, long maxAmplitude, long durationRecording);

        void OnPause();

        void OnStop();
    }

    private MediaRecorder mRecorder = null;
    private MP3Recorder mMp3Recorder = null;
    private boolean recording = false;
    private OnEventRecord onEventRecord = null;
    private Timer timerRecord = null;
    /**
     * Lowest non-zero level seen, starting at 100 so the first real reading below that replaces
     * it; nothing here resets min or max when a new recording starts, so they span every recording
     * made by this instance.
     */
    private long minAmplitudeRecord = 100;
    private long maxAmplitudeRecord = 0;

    private final static String BASE_NAME_FILE = "record.mp3";
    private final static String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
    private boolean authorizePauseRecord = false;
    /**
     * Time-of-day mark from GestionDate.getTimeToday() when the current running segment began, or
     * 0 while paused or stopped; getDurationRecording and stopRecord use 0 to mean "no running
     * segment".
     */
    private long startRecordingTime = 0;
    /**
     * Running total of finished segments, so that pausing and resuming adds up the time actually
     * recorded.
     */
    private long buffRecordingTime = 0;

    private final ManagePlayer managePlayer;
    private final String fileRecord;
    private final BaseSplitActivity activity;

    private final StructAccount account;

    public ManageRecorder(@NonNull final StructAccount account, @NonNull final BaseSplitActivity activity) {
        this.activity = activity;
        this.account = account;
        // The file sits in the cache folder keyed by the account's normalized mail, and the player
        // is bound to this same path so playAudio plays back what was just recorded.
        fileRecord = ManageDisk.getPathFile(activity, BASE_NAME_FILE, account.getMailNorm(), ManageDisk.TFolder.tfCache);
        managePlayer = new ManagePlayer(fileRecord, activity);
        // The parent folders are created up front because MediaRecorder and MP3Recorder write to
        // the path directly.
        File f = new File(fileRecord);
        if (f.getParentFile() != null) {
            if (!f.getParentFile().exists())
                f.getParentFile().mkdirs();
        }
    }

    public static boolean hasMicroAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public void setOnEventRecord(OnEventRecord onEventRecord) {
        this.onEventRecord = onEventRecord;
    }

    public void setOnEventAudio(ManagePlayer.OnEventPlayer onEventPlayer) {
        managePlayer.setOnEventPlayer(onEventPlayer);
    }

    public void setAuthorizePauseRecord(boolean authorizePauseRecord) {
        this.authorizePauseRecord = authorizePauseRecord;
    }

    public boolean isAuthorizePauseRecord() {
        return authorizePauseRecord;
    }

    /**
     * Recording and playback are stopped before deleting so the file is no longer held open by
     * either the recorder or the player.
     */
    public void cleanRecord() {
        stopRecord();
        stopAudio();
        File fileVocal = new File(fileRecord);
        if (fileVocal.exists()) {
            fileVocal.delete();
        }
    }

    /**
     * Any previous timer is cancelled first so a resume never leaves two pollers running; ticks
     * start immediately and repeat every 100 ms.
     */
    private void startTimerRecord() {
        stopTimerRecord();
        timerRecord = new Timer();
        timerRecord.scheduleAtFixedRate(new RecorderTask(), 0, 100);
    }

    private void stopTimerRecord() {
        if (timerRecord != null) {
            timerRecord.cancel();
            timerRecord = null;
        }
    }

    public String getFileRecord() {
        return fileRecord;
    }

    public boolean pauseRecordAvailable() {
        // MediaRecorder.pause and resume exist only from API 24, so pausing needs both the
        // caller's permission flag and that API level.
        return authorizePauseRecord && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public boolean hasCurrentRecord() {
        // Only the MediaRecorder path counts here; an MP3 recording does not set mRecorder.
        return mRecorder != null;
    }

    public boolean ExistFileRecord() {
        File fileToPlay = new File(fileRecord);
        return fileToPlay.exists() && fileToPlay.getTotalSpace() > 0;
    }

    /**
     * Scans the regular codec list for an encoder that advertises the AAC mime type and lists an
     * HE or HE_PS profile; the labeled break leaves all three loops at the first match, and no
     * match leaves the result false.
     */
    private boolean isHeAacEncoderSupported() {
        /*
        * AAC-HE (High Efficiency, also known as AAC+, aacPlus, and HE-AAC)
        * is an AAC audio coding format that provides improved compression
        * efficiency over the original AAC format for low bit rates
        * (roughly 48 kbps or lower).*/
        //Check if AAC-HE encoder is supported
        boolean heAACSupported = false;
        MediaCodecInfo[] mediaCodecInfoList = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        codecsLoop:
        for (MediaCodecInfo mci : mediaCodecInfoList) {
            if (mci.isEncoder()) {
                String[] supportedTypes = mci.getSupportedTypes();
                for (String type : supportedTypes) {
                    if (type.equalsIgnoreCase(MIMETYPE_AUDIO_AAC)) {
                        MediaCodecInfo.CodecCapabilities cc = mci.getCapabilitiesForType(MIMETYPE_AUDIO_AAC);
                        for (MediaCodecInfo.CodecProfileLevel pl : cc.profileLevels) {
                            if (pl.profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE || pl.profile == MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS) {
                                heAACSupported = true;
                                break codecsLoop;
                            }
                        }
                    }
                }
            }
        }
        return heAACSupported;
    }

    /**
     * HE-AAC is picked when any encoder reports it, otherwise plain AAC, which is the encoder used
     * on devices without it.
     */
    private int getAudioEncoder() {
        int audioEncoder;
        if (isHeAacEncoderSupported()) {
            audioEncoder = MediaRecorder.AudioEncoder.HE_AAC;
        } else {
            audioEncoder = MediaRecorder.AudioEncoder.AAC;
        }
        GestionLog.log("getAudioEncoder : " + audioEncoder);
        return audioEncoder;
    }

    public boolean startRecord() {
        return startRecord(true);
    }

    /**
     * With no recorder, a new one is built and started, optionally deleting the old file first;
     * with a recorder already present, this resumes it instead, which only works from API 24 and
     * otherwise returns false.
     */
    public boolean startRecord(boolean deleteBefore) {
        if (mRecorder == null) {
            if (deleteBefore) {
                File fileVocal = new File(fileRecord);
                if (fileVocal.exists()) {
                    fileVocal.delete();
                }
            }
            mRecorder = new MediaRecorder();
            // MediaRecorder requires source, then output format, then encoder and output file, all
            // before prepare(); changing this order throws IllegalStateException.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(getAudioEncoder());
            mRecorder.setOutputFile(fileRecord);
            // Caps the file at 10,000,000 bytes; when the limit is hit, EventInfoRecorder receives
            // MAX_FILESIZE_REACHED and stops the recording.
            mRecorder.setMaxFileSize(10 * 1000 * 1000);
            mRecorder.setOnInfoListener(new EventInfoRecorder());

            try {
                mRecorder.prepare();
                mRecorder.start();
                recording = true;
                startRecordingTime = GestionDate.getTimeToday();
                // A fresh recording resets the accumulated time, while the resume branch below
                // keeps it so paused segments add up.
                buffRecordingTime = 0;
                if (onEventRecord != null)
                    onEventRecord.OnStart();

                startTimerRecord();
            } catch (IOException | RuntimeException ioe) {
                // The object is released and dropped. prepare() and start() can also throw
                // IllegalStateException, which is caught here too.
                mRecorder.release();
                mRecorder = null;
                GestionLog.logError("ManageRecorder.startRecord : " + ioe.getMessage());
                ioe.printStackTrace();
                return false;
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mRecorder.resume();
                // Starts a new segment without touching buffRecordingTime, which already holds the
                // time recorded before the pause.
                startRecordingTime = GestionDate.getTimeToday();
                recording = true;
                if (onEventRecord != null)
                    onEventRecord.OnStart();

                startTimerRecord();
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean pauseRecord() {
        // The flag and timer are cleared before the version check, so polling stops on every call,
        // while pausing the recorder itself only happens from API 24.
        recording = false;
        stopTimerRecord();
        boolean bRes = false;
        if (mRecorder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mRecorder.pause();
                // Folds the finished segment into the total; for example a segment started at 10
                // and paused at 15 adds 5.
                buffRecordingTime += (GestionDate.getTimeToday() - startRecordingTime);
                startRecordingTime = 0;
                if (onEventRecord != null)
                    onEventRecord.OnPause();
                bRes = true;
            }
        }
        return bRes;
    }

    public boolean stopRecord() {
        recording = false;
        stopTimerRecord();
        boolean bRes = false;
        if (mRecorder != null) {
            try {
                // stop() throws a RuntimeException when almost no data was captured; it is logged
                // and the recorder is still released so a new recording can start.
                mRecorder.stop();
            } catch (RuntimeException e) {
                GestionLog.logError("ManageRecorder.stopRecord : " + e.getMessage());
            }
            // If stop() is called while paused, startRecordingTime is already 0 and the buffer
            // already holds the recorded time, so nothing is added.
            if (startRecordingTime != 0)
                buffRecordingTime += (GestionDate.getTimeToday() - startRecordingTime);
            startRecordingTime = 0;
            mRecorder.release();
            mRecorder = null;
            if (onEventRecord != null)
                onEventRecord.OnStop();
            bRes = true;
        }
        return bRes;
    }

    /**
     * While running, the result is elapsed segment time plus earlier segments; for example buff 5,
     * resumed at 20, read at 23 gives 23 - 20 + 5 = 8. When paused or stopped, the total is buff.
     * With neither set and no active recorder, the length is read from the file itself.
     */
    public long getDurationRecording() {
        if (startRecordingTime != 0)
            return GestionDate.getTimeToday() - startRecordingTime + buffRecordingTime;
        else if (buffRecordingTime != 0)
            return buffRecordingTime;
        if (!hasCurrentRecord() && ExistFileRecord()) {
            MediaPlayer mp = null;
            try {
                // A temporary MediaPlayer is only used to read the file's duration and is released
                // in finally on both success and failure.
                mp = new MediaPlayer();
                mp.setDataSource(fileRecord);
                mp.prepare();
                return mp.getDuration();
            } catch (
                    IOException ioe) {
                GestionLog.logError("ManageRecorder.getDurationRecording : " + ioe.getMessage());
                ioe.printStackTrace();
                return 0;
            } finally {
                if (mp != null) {
                    mp.release();
                }
            }
        }
        return 0;
    }

    /**
     * Converts MediaRecorder's peak reading since the previous call into decibels, 20·log10(peak);
     * for example a peak of 1000 gives 60 and the top reading 32767 gives about 90. Readings of 0
     * or 1 give 0 and are left out of the minimum.
     */
    private long getAmplitude() {
        long amplitude = 0;
        if (mRecorder != null) {
            // Get the current maximum amplitude reading from the MediaRecorder
            double ratio = mRecorder.getMaxAmplitude();

            // Convert the ratio to decibels (dB) level
            double db = 0;
            if (ratio > 1)
                db = 20 * Math.log10(Math.abs(ratio));
            amplitude = Math.round(db);
        }
        // A reading of 0 is never taken as the minimum, so silence between words does not pull the
        // minimum down to 0.
        amplitude = Math.max(amplitude, 0);
        if (amplitude > 0) {
            if (amplitude < minAmplitudeRecord)
                minAmplitudeRecord = amplitude;
        }
        if (amplitude > maxAmplitudeRecord)
            maxAmplitudeRecord = amplitude;

        return (amplitude);
    }

    private long getMinAmplitudeRecord() {
        return minAmplitudeRecord;
    }

    private long getMaxAmplitudeRecord() {
        return maxAmplitudeRecord;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean startMP3Record() {
        return startMP3Record(true);
    }

    /**
     * Unlike startRecord, this does not resume: if an MP3 recording is already active it returns
     * false. The recorder is only kept when start() succeeds; any exception clears it.
     */
    public boolean startMP3Record(boolean deleteBefore) {
        if (mMp3Recorder == null) {
            if (deleteBefore) {
                File fileVocal = new File(fileRecord);
                if (fileVocal.exists()) {
                    fileVocal.delete();
                }
            }
            try {
                mMp3Recorder = new MP3Recorder();
                mMp3Recorder.setRecordFile(new File(fileRecord));
                mMp3Recorder.setRecordDecibelListener(new AudioRecorderDecibel());
                mMp3Recorder.start();
                recording = true;
                startRecordingTime = GestionDate.getTimeToday();
                buffRecordingTime = 0;
                if (onEventRecord != null)
                    onEventRecord.OnStart();
                return true;

            } catch (Exception e) {
                mMp3Recorder = null;
                GestionLog.logError("ManageRecorder.startMP3Record : " + e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Adds the last segment to the total, so getDurationRecording returns the full length after
     * stopping.
     */
    public boolean stopMP3Record() {
        recording = false;
        boolean bRes = false;
        if (mMp3Recorder != null) {
            mMp3Recorder.stop();
            buffRecordingTime += (GestionDate.getTimeToday() - startRecordingTime);
            startRecordingTime = 0;
            mMp3Recorder = null;
            if (onEventRecord != null)
                onEventRecord.OnStop();
            bRes = true;
        }
        return bRes;
    }

    /**
     * Runs on the Timer thread, so the work is posted to the UI thread where the listener and
     * fields are read; isRecording is checked there because a tick can still be queued after pause
     * or stop.
     */
    private class RecorderTask extends TimerTask {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onEventRecord != null && isRecording()) {
                        long dBm = getAmplitude();
                        onEventRecord.OnRecording(dBm, getMinAmplitudeRecord(), getMaxAmplitudeRecord(), getDurationRecording());
                    }
                }
            });
        }
    }

    public boolean isPlaying() {
        return managePlayer.isPlaying();

    }

    private void initVolumeAudio() {
        managePlayer.initVolumeAudio();
    }

    public void setVolumeAudio(int volumeInit) {
        managePlayer.setVolumeAudio(volumeInit);
    }

    public int getVolumeAudio() {
        return managePlayer.getVolumeAudio();
    }

    public void setVolumeStep(int volumeInit, int step) {
        managePlayer.setVolumeStep(volumeInit, step);
    }

    public int getVolumeAudioStep(int step) {
        return managePlayer.getVolumeAudioStep(step);
    }

    private void resetVolume() {
        managePlayer.resetVolume();
    }

    /**
     * Pausing playback of a recording is never offered.
     */
    public boolean pauseAudioRecordAvailable() {
        return false;
    }

    public boolean playAudio() {
        return managePlayer.playAudio();
    }

    public boolean pauseAudio() {
        return managePlayer.pauseAudio();
    }

    public boolean stopAudio() {
        return managePlayer.stopAudio();
    }

    public long getDurationPlaying() {
        return managePlayer.getDurationPlaying();
    }

    public long getDurationPlayer() {
        // Passes whether a MediaRecorder capture is active, so the player can tell whether the
        // file is still being written.
        return managePlayer.getDurationPlayer(hasCurrentRecord());
    }

    /**
     * The library calls this off the main thread, so the update is posted to the main looper; the
     * decibel value is truncated, for example 45.8 becomes 45, and unlike getAmplitude a 0 reading
     * does lower the minimum.
     */
    private class AudioRecorderDecibel implements MP3Recorder.RecordDecibelListener {
        @Override
        public void decibelValueCallback(final double decibel) {
            try {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (onEventRecord != null && isRecording()) {
                            long dBm = (int) decibel;
                            minAmplitudeRecord = Math.min(minAmplitudeRecord, dBm);
                            maxAmplitudeRecord = Math.max(maxAmplitudeRecord, dBm);
                            onEventRecord.OnRecording(dBm, getMinAmplitudeRecord(), getMaxAmplitudeRecord(), getDurationRecording());
                        }
                    }
                });
            } catch (Exception e) {
                GestionLog.logError("AudioRecorderDecibel.decibelValueCallback : " + e.getMessage());
            }
        }
    }

    private class EventInfoRecorder implements MediaRecorder.OnInfoListener {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            // Only the file-size limit is handled; the recording is stopped, which raises OnStop,
            // and a toast uses the account's own text size.
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                stopRecord();
                GestionMessage.ShowToast(activity, activity.getString(R.string.msg_vocal_file_max), account.getParams().getParamsPerso().getTextSize());
            }
        }
    }
}
