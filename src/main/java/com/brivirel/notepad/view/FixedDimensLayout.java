/*
 * Measures like a plain FrameLayout until setFixedSize is called. After that, both dimensions are
 * forced to exactly the stored sizes and the children are measured inside them.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that always measures to the size it is given, whatever its parent offers.
 */
public class FixedDimensLayout extends FrameLayout {
    private int fixedWidth = -1;
    private int fixedHeight = -1;

    public FixedDimensLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFixedSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
        // Asks for a new measure pass so the new size takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width is tested, since setFixedSize always stores both; a width of zero or more
        // switches on fixed measuring for both axes.
        if (fixedWidth >= 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(fixedWidth, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(fixedHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
