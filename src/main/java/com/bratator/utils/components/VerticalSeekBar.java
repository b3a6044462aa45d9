/*
 * A seek bar shown and operated vertically: the parent class is given swapped width and height,
 * and the canvas is rotated before it draws. A touch's Y position is mapped to progress, with the
 * top giving the maximum. The view registers itself as the parent's change listener and forwards
 * every callback to the listener the caller supplied. setProgress also forwards a change with
 * fromUser false itself, so callers hear about programmatic changes too.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends androidx.appcompat.widget.AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * The caller's listener; once it is set, the parent only ever holds this view as its listener.
     */
    private OnSeekBarChangeListener mOnSeekBarChangeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent receives the swapped size, so its track and thumb layout match the rotated
        // drawing.
        super.onSizeChanged(h, w, oldh,  oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the width and height specs swapped, then swaps the measured result back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting by the height lays the parent's horizontal drawing
        // along the view's height, with the minimum at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_MOVE:
            // Progress = max − max·y/height; e.g. max 100, height 400 and a touch at y = 100 give
            // 100 − 25 = 75.
            setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));

            // Re-running onSizeChanged pushes the swapped size again so the parent places the
            // thumb for the new progress.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            break;

        case MotionEvent.ACTION_CANCEL:
            break;
        }

        // Callbacks are sent after progress has been updated. MOVE forwards a user change; DOWN
        // and UP only start or stop tracking.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onStartTrackingTouch(this);
            break;

        case MotionEvent.ACTION_MOVE:
            onProgressChanged(this, getProgress(), true);
            break;

        case MotionEvent.ACTION_UP:
            onStopTrackingTouch(this);
            break;

        case MotionEvent.ACTION_CANCEL:
            break;
        }

        // The touch is consumed for every action, including CANCEL, which changes nothing.
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        onProgressChanged(this, getProgress(), false);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
        mOnSeekBarChangeListener = onChangeListener;
        // The parent notifies this view, which relays each callback through the methods below.
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mOnSeekBarChangeListener != null) {
            mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
    }
}
