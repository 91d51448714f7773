/*
 * Turns a view's raw touch stream into down, move and up callbacks for subclasses, and remembers
 * where the gesture began. Positions come from screen coordinates and are mapped into the handle's
 * grandparent, undoing that view's screen offset and accumulated scale, so they stay comparable
 * while the handle itself moves. Each move reports the start point, the current point and an
 * integer delta; a move with no recorded start is refused.
 */
package com.brivirel.notepad.view.touch;

import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.brivirel.notepad.utils.ViewUtils;

/**
 * Splits a handle's gesture into down, move and up. The points are the start and current finger
 * positions in the coordinates of the parent of the handle's container; delta is their distance
 * divided by the container's total scale.
 */
public abstract class TouchListener implements View.OnTouchListener {

    /**
     * Start of the gesture in parent coordinates. It is null outside a gesture, which is how move
     * and up know whether a down was seen.
     */
    private PointF firstPoint;

    public abstract void onTouchDown(View view, MotionEvent event);

    public abstract boolean onTouchMove(View view, MotionEvent event, PointF firstPoint, PointF secondPoint, Point delta);

    public abstract void onTouchUp(View view, MotionEvent event);

    private static PointF toParentPoint(View handle, MotionEvent event) {
        View container = (View) handle.getParent();
        View parent = container != null ? (View) container.getParent() : null;
        // With no container or grandparent there is no frame to map into, so raw screen
        // coordinates are used as they are.
        if (parent == null) {
            return new PointF(event.getRawX(), event.getRawY());
        }
        int[] origin = new int[2];
        parent.getLocationOnScreen(origin);
        float scaleX = ViewUtils.getTotalScaleX(parent);
        float scaleY = ViewUtils.getTotalScaleY(parent);
        // Example: a parent at screen (100, 200) with total scale 2 maps a raw touch at (300, 400)
        // to (100, 100).
        return new PointF((event.getRawX() - origin[0]) / scaleX, (event.getRawY() - origin[1]) / scaleY);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstPoint = toParentPoint(view, event);
                onTouchDown(view, event);
                // Returning true on down claims the gesture, so the later move and up events reach
                // this listener.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (firstPoint == null) {
                    return false;
                }
                PointF secondPoint = toParentPoint(view, event);
                View container = (View) view.getParent();
                // A handle without a parent gets scale 1, so the delta stays the plain point
                // difference.
                float scaleX = container != null ? ViewUtils.getTotalScaleX(container) : 1f;
                float scaleY = container != null ? ViewUtils.getTotalScaleY(container) : 1f;
                // Example: points moving from (10, 10) to (50, 30) with container scale 2 give
                // delta (20, 10). Rounding makes sub-pixel changes vanish.
                Point delta = new Point(Math.round((secondPoint.x - firstPoint.x) / scaleX),
                        Math.round((secondPoint.y - firstPoint.y) / scaleY));
                // For moves, the subclass's return value becomes the result of onTouch.
                return onTouchMove(view, event, firstPoint, secondPoint, delta);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The guard makes onTouchUp fire once per gesture, even if both up and cancel
                // arrive, and never without an earlier down.
                if (firstPoint != null) {
                    firstPoint = null;
                    onTouchUp(view, event);
                }
                return true;
            default:
                return true;
        }
    }
}
