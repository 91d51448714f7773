/*
 * Tracks the midpoint and span of the first two pointers from event to event. Each two-finger move
 * becomes a scroll by the change in midpoint and a scale by the ratio of spans around the
 * midpoint. Once fewer than two pointers remain, the gesture stays claimed until the final up or
 * cancel, which ends it and reports that last position.
 */
package com.brivirel.notepad.view.utils;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Two-finger gestures on the page: the fingers' midpoint pans, their distance zooms. One finger
 * is left to the layers (drawing).
 */
public class TouchGestureDetector {

    public interface TouchGestureListener {
        boolean onScroll(float sx, float sy);

        boolean onScale(float focusX, float focusY, float factor);

        void onGestureEnd(float x, float y);
    }

    private final TouchGestureListener listener;
    /**
     * Set by the first event with two or more pointers, and cleared only by an up or cancel with
     * fewer than two.
     */
    private boolean inGesture;
    private float lastX, lastY, lastSpan;

    public TouchGestureDetector(Context context, TouchGestureListener listener) {
        this.listener = listener;
    }

    /** True while the event belongs to a two-finger gesture. */
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (ev.getPointerCount() < 2) {
            boolean wasInGesture = inGesture;
            if (inGesture && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                inGesture = false;
                listener.onGestureEnd(ev.getX(), ev.getY());
            }
            // Returns whether a gesture was running, so the remaining finger's events stay claimed
            // until the last finger lifts.
            return wasInGesture;
        }
        float x = (ev.getX(0) + ev.getX(1)) / 2;
        float y = (ev.getY(0) + ev.getY(1)) / 2;
        float span = (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
        // A new pointer, or the first two-finger event, only records reference values, so the
        // first step is never measured from stale ones.
        if (action == MotionEvent.ACTION_POINTER_DOWN || !inGesture) {
            inGesture = true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            listener.onScroll(x - lastX, y - lastY);
            if (lastSpan > 0 && span > 0) {
                // Example: a span growing from 100 to 150 px reports factor 1.5. A zero span is
                // skipped, which avoids a division by zero or a zero factor.
                listener.onScale(x, y, span / lastSpan);
            }
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        return true;
    }
}
