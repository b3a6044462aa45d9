/*
 * WebView with hooks for the host screen: listeners after each draw, on over-scroll and on a
 * forced tap, content size taken from its scroll ranges, and an uncaught-exception handler that
 * passes errors to ExceptionHandlerActivityGlobal with a log file name and SplashScreen. When
 * forceClick is set, each accepted touch-down becomes an immediate down-and-up tap. Further
 * touch-downs are then ignored for TIME_WAIT_CLICK ms, with canClick and a main-thread handler
 * re-arming the view.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.bratator.FacilotabS.SplashScreen;
import com.bratator.utils.ManageException.ExceptionHandlerActivityGlobal;

public class CustomWebview extends WebView implements Thread.UncaughtExceptionHandler
{

    //Attribute
    private FinishedDrawListener finishedDrawListener = null;
    private boolean forceClick = false;
    //Constant
    public final static int TIME_WAIT_CLICK = 500;
    private OnActionWebView onActionWebView = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean canClick = true;
    private Runnable rCanClick = new Runnable()
    {
        @Override
        public void run()
        {
            canClick = true;
        }
    };
    private OnOverScrolledCallback callback = null;

    public CustomWebview(Context context)
    {
        super(context);
    }

    public CustomWebview(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomWebview(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public int getContentWidth()
    {
        // The scroll range measures the content in view pixels; the height override below replaces
        // WebView's own getContentHeight value with it.
        return computeHorizontalScrollRange();
    }

    @Override
    public int getContentHeight()
    {
        return computeVerticalScrollRange();
    }

    /**
     * Interface permettant de remonter une exception
     */
    @Override
    public void uncaughtException(Thread arg0, Throwable ex)
    {
        ExceptionHandlerActivityGlobal.executeActionUncaughtException(ex, getContext(), "CustomWebview.txt", SplashScreen.class);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        boolean isHandled = false;
        // canClick is only cleared in the forceClick branch, so without forceClick every event
        // passes here. While the flag is cleared, only touch-downs are dropped, and they return
        // false.
        if (canClick || event.getAction() != MotionEvent.ACTION_DOWN)
        {
            // Fake Click if user touch
            if (forceClick && event.getAction() == MotionEvent.ACTION_DOWN && isShown())
            {
                canClick = false;
                // Removing a pending reset first restarts the 500 ms window from this tap, instead
                // of letting an older timer re-arm early.
                handler.removeCallbacks(rCanClick);
                handler.postDelayed(rCanClick, TIME_WAIT_CLICK);
                if (onActionWebView != null)
                {
                    onActionWebView.onTouchWebView();
                }
                // The same event is fed to onTouchEvent as a down, then changed to an up and fed
                // again, which makes a tap at the touched point; the caller's event is left as
                // ACTION_UP. isHandled stays false, so by the usual dispatch rules the rest of
                // this gesture is not delivered to the view.
                onTouchEvent(event);
                event.setAction(MotionEvent.ACTION_UP);
                onTouchEvent(event);
            } else if (super.dispatchTouchEvent(event))
            {
                isHandled = true;
            }
        }
        return isHandled;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        super.onDraw(canvas);

        // Called after every draw, not only the first.
        if (finishedDrawListener != null)
        {
            finishedDrawListener.onDrawFinished();
        }

    }

    //Listener
    public void setFinishedDrawListener(FinishedDrawListener finishedDrawListener)
    {
        this.finishedDrawListener = finishedDrawListener;
    }

    public void setOnTouchWebView(OnActionWebView onActionWebView)
    {
        this.onActionWebView = onActionWebView;
    }


    //Type
    public interface FinishedDrawListener
    {
        void onDrawFinished();
    }

    public interface OnActionWebView
    {
        void onTouchWebView();
    }

    public void setForceClick(boolean forceClick)
    {
        this.forceClick = forceClick;
    }

    public interface OnOverScrolledCallback
    {
        void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }

    public void setOnOverScrolledCallback(OnOverScrolledCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        // The callback runs before the superclass handles the over-scroll.
        if (callback != null)
        {
            callback.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

}
