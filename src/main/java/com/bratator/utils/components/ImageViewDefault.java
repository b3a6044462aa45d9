/*
 * Image view with the same accessibility click replay. performClick runs the normal click, then,
 * if an accessibility service is on and the flag allows it, sends a synthetic down and up at the
 * top-left corner. Touches and replays clear canClick, and a delayed runnable on the main-thread
 * handler sets it again after 500 ms. Only the XML constructor exists, and only from API level P
 * does it make the view clickable and arm the flag; below that the flag stays false for good.
 */
package com.bratator.utils.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.bratator.utils.GestionLog;

/**
 * ImageView par defaut qui gere les dispatchtouch event et empeche une multitude de clic
 * Contient aussi une temporisation pour un affichage propre
 */
@SuppressLint("AppCompatCustomView")
public class ImageViewDefault extends AppCompatImageView
{

    //Attributes
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean canClick = false;
    private RCanClickControl rCanClickControl = new RCanClickControl();
    private Context contextInterface;

    public ImageViewDefault(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.contextInterface = context;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            setClickable(true);
            canClick = true;
        }
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the first event while armed starts the timer; the event always goes on to the
        // superclass.
        if (canClick)
        {
            canClick = false;
            handler.postDelayed(rCanClickControl, 500);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick()
    {
        super.performClick();
        try
        {
            AccessibilityManager accessibility = (AccessibilityManager) contextInterface.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Clearing the flag before dispatching keeps a performClick triggered by the synthetic
            // up from replaying again.
            if (canClick && accessibility.isEnabled() && isShown())
            {
                canClick = false;
                handler.postDelayed(rCanClickControl, 500);
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0));
                dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0));
            }
        } catch (Exception e)
        {
            GestionLog.logError("ImageViewDefault.performClick : " + e.getMessage());
        }
        // Reports the click as handled whether or not the replay ran.
        return true;
    }

    private class RCanClickControl implements Runnable
    {
        @Override
        public void run()
        {
            canClick = true;
        }
    }
}
