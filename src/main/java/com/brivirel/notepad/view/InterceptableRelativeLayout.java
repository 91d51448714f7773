/*
 * While the flag is set, onInterceptTouchEvent claims every gesture at its first event. Children
 * then get nothing, and a child already holding a gesture gets a cancel, so the layout's own touch
 * handling sees the whole stream; clearing the flag restores normal delivery.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that can take every touch from its children, so its OnTouchListener sees them.
 */
public class InterceptableRelativeLayout extends RelativeLayout {
    /**
     * Starts false, so touches reach the children normally.
     */
    private boolean interceptTouchEvents;

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptTouchEvents(boolean intercept) {
        interceptTouchEvents = intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptTouchEvents;
    }
}
