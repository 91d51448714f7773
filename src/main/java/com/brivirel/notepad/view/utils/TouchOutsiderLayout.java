/*
 * Watches touches passing through this layout in onInterceptTouchEvent. On each first-finger down
 * it tests the screen position against the registered inside views and touch targets, and calls
 * the listener only when none of them contains it. Touch targets sit in a WeakHashMap keyed by the
 * target, so a discarded target is not kept referenced, and each counts only while its recorded
 * container is still among its ancestors. Returning false always passes the event on to the
 * children.
 */
package com.brivirel.notepad.view.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A layout that tells its listener when a touch starts outside every view registered as inside:
 * the inside views, and the touch targets while they sit in their container. It never consumes
 * the touch.
 */
public class TouchOutsiderLayout extends FrameLayout {

    public interface OnTouchOutsideListener {
        void onTouchOutside();
    }

    private OnTouchOutsideListener listener;
    /**
     * Held strongly and never removed; a view that is not shown simply fails the hit test.
     */
    private final List<View> insideViews = new ArrayList<View>();
    /**
     * Maps each target to the container it must still sit under; registering a target again
     * replaces its container.
     */
    private final Map<View, View> touchTargets = new WeakHashMap<View, View>();

    public TouchOutsiderLayout(Context context) {
        super(context);
    }

    public TouchOutsiderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchOutsideListener(OnTouchOutsideListener listener) {
        this.listener = listener;
    }

    public void addInsideView(View view) {
        insideViews.add(view);
    }

    /** A target counts only while the container holds it (grid cells are recycled). */
    public void addTouchTarget(View target, View container) {
        touchTargets.put(target, container);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the first finger's down is tested, so moves and extra fingers never fire the
        // listener.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null && !isInside(ev)) {
            listener.onTouchOutside();
        }
        return false;
    }

    private boolean isInside(MotionEvent ev) {
        // Raw coordinates compare directly with getLocationOnScreen, whatever the position of this
        // layout.
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        for (View view : insideViews) {
            if (hits(view, x, y)) {
                return true;
            }
        }
        for (Map.Entry<View, View> entry : touchTargets.entrySet()) {
            if (isDescendant(entry.getKey(), entry.getValue()) && hits(entry.getKey(), x, y)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDescendant(View view, View container) {
        // Walks up the parent chain and stops at the view root, whose parent is not a View.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == container) {
                return true;
            }
        }
        return false;
    }

    private static boolean hits(View view, int x, int y) {
        // Hidden views, and views under a hidden ancestor, never count as inside.
        if (!view.isShown()) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The rectangle uses the view's unscaled width and height; Rect.contains treats the right
        // and bottom edges as outside.
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        return rect.contains(x, y);
    }
}
