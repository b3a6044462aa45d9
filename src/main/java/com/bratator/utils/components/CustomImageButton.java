package com.bratator.utils.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Button par defaut qui gere les dispatchtouch event et empeche une multitude de clic
 * Contient aussi une temporisation pour un affichage propre
 */
public class CustomImageButton extends ImageButtonDefault
{
    /**
     * Has no behaviour of its own beyond ImageButtonDefault; the constructors only pass their
     * arguments on.
     */
    public CustomImageButton(Context context)
    {
        super(context);
    }

    public CustomImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
