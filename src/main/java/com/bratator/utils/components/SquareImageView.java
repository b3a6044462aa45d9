/*
 * An image view forced to a square: after the parent class measures, the measured height is reused
 * as the width, so a 120×80 result becomes 80×80.
 */
package com.bratator.utils.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SquareImageView extends ImageViewDefault {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int height = getMeasuredHeight();
        setMeasuredDimension(height, height);
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
    return super.getLayoutParams();
  }

}
