/*
 * Stand-in for com.chibde:audiovisualizer's BaseVisualizer, which no registry here serves: written from
 * this app's callers (ManagePlayer, ViewerAudioActivity), with only the members they use. It attaches an
 * android.media.audiofx.Visualizer to the player's audio session and keeps the last captured waveform for
 * the subclass to draw. The Visualizer needs the RECORD_AUDIO permission (and MODIFY_AUDIO_SETTINGS).
 */
package com.chibde;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public abstract class BaseVisualizer extends View {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Last waveform captured: unsigned 8-bit samples, 128 is silence. Null before the first capture. */
    protected byte[] bytes = null;
    private Visualizer visualizer = null;

    public BaseVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLUE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Captures the waveform of the given audio session (MediaPlayer.getAudioSessionId()). Without the
     * permission or the effect the view just stays empty; playback is not disturbed.
     */
    public void setPlayer(int audioSessionId) {
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer v, byte[] waveform, int samplingRate) {
                    bytes = waveform;
                    postInvalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            release();
        }
    }

    public void release() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        bytes = null;
        postInvalidate();
    }
}
