/*
 * ButtonDefault whose accessibility text has its line breaks turned into spaces; construction is
 * left to the parent.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;

public class CustomButton extends ButtonDefault
{
    public CustomButton(Context context)
    {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        if (info.getText() != null)
        {
            // Spoken text then reads line breaks as spaces, e.g. "Line one\nLine two" becomes
            // "Line one Line two".
            info.setText(info.getText().toString().replace("\n", " "));
        }
    }
}
