/*
 * Turns a SeekBar vertical by measuring it with swapped specs, reporting swapped sizes to the
 * superclass and rotating its canvas. Touch Y maps directly to progress, and a private listener
 * receives only changed values, always flagged as user changes. While a finger is down,
 * setProgress calls from code are ignored, so the thumb stays with the finger.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.brivirel.notepad.utils.ViewUtils;

public class VerticalSeekBar extends SeekBar {

    /**
     * Kept here instead of in the superclass, so only notifyProgress and the tracking methods call
     * it.
     */
    private OnSeekBarChangeListener progressListener;
    
    /**
     * The last progress reported or set, used to skip repeated notifications.
     */
    private int lastProgress = 0;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while true, setProgress is ignored.
     */
    private boolean tracking = false;

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context) {
        super(context);
    }

    private void startTracking() {
        tracking = true;
        if (progressListener != null) {
            progressListener.onStartTrackingTouch(this);
        }
    }

    private void stopTracking() {
        tracking = false;
        if (progressListener != null) {
            progressListener.onStopTrackingTouch(this);
        }
    }

    private void notifyProgress(int newProgress) {
        if (progressListener != null && newProgress != lastProgress) {
            progressListener.onProgressChanged(this, newProgress, true);
            lastProgress = newProgress;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A synthetic cancel ends any drag so that tracking does not stay true.
        dispatchTouchEvent(ViewUtils.createCancelEvent());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotates the canvas a quarter turn, then shifts by the width so the bar drawn
        // horizontally lands inside the vertical bounds.
        c.rotate(90);
        c.translate(0, -getWidth());
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures a horizontal bar whose length is this view's height; the results
        // are then swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Gives the superclass the swapped sizes so that its track runs along the height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
        // No break: a down also sets progress from its position, like a move.
        case MotionEvent.ACTION_DOWN:
            startTracking();
            setPressed(true);
            setSelected(true);
        case MotionEvent.ACTION_MOVE:
            // Example: max 500, y 300 and height 1000 give progress 150.
            super.setProgress(Math.round(getMax() * event.getY() / getHeight()));
            // Re-runs size handling so the superclass recomputes its drawing for the new progress.
            onSizeChanged(getWidth(), getHeight(), 0, 0);
            notifyProgress(getProgress());
            break;
        case MotionEvent.ACTION_UP:
            stopTracking();
            setPressed(false);
            setSelected(false);
            break;
        case MotionEvent.ACTION_CANCEL:
            stopTracking();
            setPressed(false);
            setSelected(false);
            break;
        }
        // Consumes every event while enabled.
        return true;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        progressListener = l;
    }

    @Override
    public synchronized void setProgress(int progress) {
        if (!tracking) {
            super.setProgress(progress);
            // Synced after the superclass has clamped the value, so a later drag to the same value
            // is not reported.
            lastProgress = getProgress();
            onSizeChanged(getWidth(), getHeight(), 0, 0);
        }
    }
}
