/*
 * Linear layout with the same accessibility click replay used by the other default views. An
 * accessibility click is followed by a synthetic down and up dispatched to the layout at its
 * top-left corner. Touches and replays clear canClick until a delayed main-thread runnable resets
 * it 500 ms later. The XML constructor makes the layout clickable and arms the flag only from API
 * level P on; earlier, canClick stays false, so the replay and the timer never run. The layout is
 * focusable in touch mode on all versions.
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
import android.widget.LinearLayout;

import com.bratator.utils.GestionLog;

/**
 * LinearLayout par defaut qui gere les dispatchtouch event et empeche une multitude de clic
 * Contient aussi une temporisation pour un affichage propre
 */
@SuppressLint("AppCompatCustomView")
public class LinearLayoutDefault extends LinearLayout
{

    //Attributes
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean canClick = false;
    private RCanClickControl rCanClickControl = new RCanClickControl();
    private Context contextInterface;

    public LinearLayoutDefault(Context context, AttributeSet attrs)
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
        // The first touch while armed starts the 500 ms timer; every event still reaches
        // LinearLayout's own handling.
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
            if (canClick && accessibility.isEnabled() && isShown())
            {
                canClick = false;
                handler.postDelayed(rCanClickControl, 500);
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                // Being a layout, it routes the synthetic events through its own dispatch at (0,
                // 0), so a child covering that corner may receive them.
                dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0));
                dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0));
            }
        } catch (Exception e)
        {
            GestionLog.logError("LinearLayoutDefault.performClick : " + e.getMessage());
        }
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
