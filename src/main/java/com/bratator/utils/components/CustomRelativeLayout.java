/*
 * RelativeLayout that routes each incoming touch through a GestionTouch helper before its children
 * see it. The helper's result, computed with the forceBlock flag, decides whether an event reaches
 * the children. The helper can also push events back in through the onDispatch callback.
 * customDispatchEvent offers a path that skips the helper for one event.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.bratator.utils.GestionLog;
import com.bratator.utils.GestionTouch;

public class CustomRelativeLayout extends RelativeLayoutDefault
{

    private boolean isCustom = false;
    private GestionTouch gestionTouch;
    private boolean forceBlock = false;

    public CustomRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gestionTouch = new GestionTouch(context, this, onDispatch);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        boolean result = true;

        if (!isCustom)
        {
            try
            {
                result = gestionTouch.processTouch(ev,forceBlock);
            } catch (Exception e)
            {
                GestionLog.logError("CustomRelativeLayout.dispatchTouchEvent : " + e.getMessage());
            }
        }
        isCustom = false;
        // Cancel events never reach the children. True is returned in every case, so this layout
        // keeps receiving the whole gesture.
        if (result && ev.getAction() != MotionEvent.ACTION_CANCEL)
        {
            super.dispatchTouchEvent(ev);
        }
        return true;
    }

    private final GestionTouch.OnDispatch onDispatch = new GestionTouch.OnDispatch()
    {

        @Override
        public void onDispatchTouchEvent(MotionEvent event)
        {
            int[] location = new int[2];
            getLocationOnScreen(location);

            // A point given in screen coordinates becomes local: with the layout at (100, 200) on
            // screen, (150, 260) becomes (50, 60). The event then re-enters dispatchTouchEvent and
            // so passes through the helper again.
            event.offsetLocation(-location[0], -location[1]);

            dispatchTouchEvent(event);
        }
    };

    public void setForceBlock(boolean force) {
        forceBlock = force;
    }

    public void setForceNormal(boolean force) {
        gestionTouch.setForceNormal(force);
    }


    public void customDispatchEvent(MotionEvent event)
    {
        if (event != null)
        {
            // isCustom makes the next dispatch skip the helper. It is reset both inside
            // dispatchTouchEvent and here, so only this one event is affected.
            isCustom = true;
            dispatchTouchEvent(event);
            isCustom = false;
        }
    }


}
