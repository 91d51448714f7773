/*
 * A relative layout that, below Honeycomb, skips drawing both itself and its children whenever its
 * visibility is not VISIBLE; on Honeycomb and later it draws as usual.
 */
package com.brivirel.notepad.view.api9;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutVisibilityHacked extends RelativeLayout {

    public RelativeLayoutVisibilityHacked(Context context) {
        super(context);
    }

    public RelativeLayoutVisibilityHacked(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public RelativeLayoutVisibilityHacked(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn in dispatchDraw, so this guard is needed alongside the onDraw guard
        // to keep them from drawing too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || getVisibility() == VISIBLE) super.dispatchDraw(canvas);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || getVisibility() == VISIBLE) super.onDraw(canvas);
    }

}
