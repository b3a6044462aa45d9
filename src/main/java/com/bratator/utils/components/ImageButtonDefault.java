/*
 * Image button with the same click replay as ButtonDefault. When an accessibility service clicks
 * it, the click also goes out as a synthetic touch-down and touch-up, rate-limited by a canClick
 * flag that a delayed main-thread runnable re-arms after 500 ms. Only from API level P do the
 * constructors make the view clickable and arm the flag. On earlier versions canClick starts false
 * and nothing else sets it, so neither the timer nor the replay ever runs.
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

import androidx.appcompat.widget.AppCompatImageButton;

import com.bratator.utils.GestionLog;

/**
 * Button par defaut qui gere les dispatchtouch event et empeche une multitude de clic
 * Contient aussi une temporisation pour un affichage propre
 */
@SuppressLint("AppCompatCustomView")
public class ImageButtonDefault extends AppCompatImageButton {

    //Attributes
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean canClick = false;
    private RCanClickControl rCanClickControl = new RCanClickControl();
    private Context contextInterface;

    public ImageButtonDefault(Context context) {
        super(context);
        this.contextInterface = context;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            setClickable(true);
            canClick = true;
        }
        setFocusable(true);
        setFocusableInTouchMode(true);

    }

    public ImageButtonDefault(Context context, AttributeSet attrs) {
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

    public ImageButtonDefault(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event reaches the superclass; the flag only decides whether this event
        // starts the 500 ms timer.
        if (canClick) {
            canClick = false;
            handler.postDelayed(rCanClickControl, 500);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        try {
            AccessibilityManager accessibility = (AccessibilityManager) contextInterface.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // The listener already ran through super, and the replayed events land at the view's
            // top-left corner. Because the flag is cleared first, any performClick they cause
            // skips this branch.
            if (canClick && accessibility.isEnabled() && isShown()) {
                canClick = false;
                handler.postDelayed(rCanClickControl, 500);
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis() + 100;
                dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0));
                dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }
        catch (Exception e)
        {
            GestionLog.logError("ImageButtonDefault.performClick : " +e.getMessage());
        }
        // True is returned even when the replay throws, in which case the error is only logged.
        return true;
    }

    private class RCanClickControl implements Runnable {
        @Override
        public void run() {
            canClick = true;
        }
    }
}
