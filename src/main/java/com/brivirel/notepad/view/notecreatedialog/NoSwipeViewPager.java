/*
 * Returns false from both touch hooks, so it neither takes a drag from its pages nor handles one
 * itself. Pages change only through setCurrentItem.
 */
package com.brivirel.notepad.view.notecreatedialog;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that the finger does not swipe: pages change through the tab strip, so a drag
 * scrolls the page's own template list.
 */
public class NoSwipeViewPager extends ViewPager {

    public NoSwipeViewPager(Context context) {
        super(context);
    }

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Not consuming the event lets it go back up to the parent.
        return false;
    }
}
