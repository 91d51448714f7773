/*
 * Holds the zoom and viewport last passed to onScaleChanged, starting at 1 and an empty rect, for
 * subclasses and callers to read.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

/**
 * A page layer that keeps the page's zoom and its on-screen rect, for the boxes it holds.
 */
public class ScalableFrameLayout extends FrameLayout {
    protected float scale = 1f;
    protected Rect viewport = new Rect();

    public ScalableFrameLayout(Context context) {
        super(context);
    }

    public void onScaleChanged(float scale, Rect viewport) {
        this.scale = scale;
        // The rect is stored by reference, so later changes the caller makes to it show through
        // getRect.
        this.viewport = viewport;
    }

    public float getScale() {
        return scale;
    }

    public Rect getRect() {
        return viewport;
    }
}
