/*
 * Stand-in for com.chibde:audiovisualizer's LineBarVisualizer, which no registry here serves: written from
 * this app's callers (ViewerAudioActivity), with only the members they use. Draws the waveform captured by
 * BaseVisualizer as vertical bars centred on a middle line, in the colour set with setColor and as many
 * bars as setDensity asks.
 */
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.chibde.BaseVisualizer;

public class LineBarVisualizer extends BaseVisualizer {
    private int density = 50;

    public LineBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Number of bars across the width. */
    public void setDensity(int density) {
        this.density = Math.max(1, density);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float step = (float) getWidth() / density;
        float middle = getHeight() / 2f;
        paint.setStrokeWidth(1f);
        canvas.drawLine(0, middle, getWidth(), middle, paint);
        if (bytes == null || bytes.length == 0) return;
        paint.setStrokeWidth(Math.max(1f, step * 0.7f));
        for (int i = 0; i < density; i++) {
            // Loudest sample of the slice of the waveform that falls under this bar.
            int from = i * bytes.length / density;
            int to = Math.max(from + 1, (i + 1) * bytes.length / density);
            int peak = 0;
            for (int j = from; j < to && j < bytes.length; j++) {
                peak = Math.max(peak, Math.abs((bytes[j] & 0xff) - 128));
            }
            float half = middle * peak / 128f;
            float x = step * i + step / 2f;
            canvas.drawLine(x, middle - half, x, middle + half, paint);
        }
    }
}
