/*
 * Button that, besides its normal click handling, replays a click as a synthetic touch-down and
 * touch-up when an accessibility service is on. A canClick flag guards the replay; a touch or a
 * replay clears it, and a delayed runnable on the main-thread handler sets it back after 500 ms.
 * onTouchEvent always forwards to the superclass, so the flag only decides whether the timer
 * starts and whether performClick replays. All constructors make the view clickable and focusable,
 * also in touch mode, and arm the flag.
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

import androidx.appcompat.widget.AppCompatButton;

import com.bratator.utils.GestionLog;

/**
 * Button par defaut qui gere les dispatchtouch event et empeche une multitude de clic 
 * Contient aussi une temporisation pour un affichage propre
 */
 @SuppressLint("AppCompatCustomView")
public class ButtonDefault extends AppCompatButton
{

    //Attributes
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean canClick = false;
    private RCanClickControl rCanClickControl = new RCanClickControl();
    private Context contextInterface;

    public ButtonDefault(Context context)
    {
        super(context);
        this.contextInterface = context;
        setClickable(true);
        canClick = true;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public ButtonDefault(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.contextInterface = context;
        setClickable(true);
        canClick = true;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public ButtonDefault(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        this.contextInterface = context;
        setClickable(true);
        canClick = true;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the first event of a burst starts the timer; later events within 500 ms find the
        // flag cleared and simply pass through.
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
            // When an accessibility service clicks the view, the listener has already run through
            // super. This branch then sends a down and an up at the view's top-left corner so that
            // touch-based handling also sees a tap. The flag is cleared first, so a performClick
            // reached through those events skips this branch.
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
            GestionLog.logError("ButtonDefault.performClick : " + e.getMessage());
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
