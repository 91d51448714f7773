/*
 * Keeps a handle the same size on screen and upright by applying the inverse of the page zoom and
 * of the box rotation.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Handle image of a movable box. It keeps its size on screen when the page is zoomed and its icon
 * upright when the box is rotated.
 */
public class BaseReverseScaleImageView extends ImageView {

    public BaseReverseScaleImageView(Context context) {
        super(context);
    }

    public BaseReverseScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScale(float zoom) {
        // Example: at zoom 2 the view scales by 0.5, so page zoom times view scale stays 1; zoom
        // must not be 0.
        setScaleX(1f / zoom);
        setScaleY(1f / zoom);
    }

    public void setCounterRotation(float angle) {
        setRotation(-angle);
    }
}
