/*
 * LinearLayoutDefault inflated from XML, with no behaviour of its own added.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.util.AttributeSet;

public class CustomLinearLayout extends LinearLayoutDefault
{

	public CustomLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
