/*
 * Hosts the views added to it inside an inner content layout and pans and zooms that layout.
 * Touches pass through a gesture detector: drags change the scroll offsets, clamped at the content
 * edges, and pinches change the scale between 1 and 2 around a pivot. Every change goes through
 * applyTransform, which clamps the offsets, applies scale, pivot and scroll to the content layout,
 * syncs the vertical seek bar and notifies the transform listeners. The seek bar is shown only
 * when the app's orientation setting is landscape, and dragging it moves the vertical offset back
 * through the same path.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.types.Orientation;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.utils.TouchGestureDetector;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ScrollableContainer extends RelativeLayout implements ScrollDelegate {

    /**
     * Maps points between screen and virtual-content coordinates for one pan-and-zoom state. For
     * the same field values, toLocal and toScreen undo each other.
     */
    public static class ScrollTransform {

        private float pivotX;
        private float pivotY;
        private float translateX;
        private float translateY;
        private float offsetX;
        private float offsetY;
        /**
         * Starts at 1 so that a new transform, with every other field at 0, maps each point to
         * itself.
         */
        private float scale = 1;

        public float getTranslateX() {
            return translateX;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        public void setPivot(float pivotX, float pivotY) {
            this.pivotX = pivotX;
            this.pivotY = pivotY;
        }

        public float getTranslateY() {
            return translateY;
        }

        /**
         * Converts global X coordinate to coordinate in virtual content
         */
        public float toLocalX(float absoluteX) {
            // Example: pivotX 100, offsetX 0, translateX 20, scale 2: screen x 240 gives (240 -
            // 100 - 0 - 20) / 2 + 100 = 160.
            return (absoluteX - pivotX - offsetX - translateX) / scale + pivotX;

        }

        public void setTranslate(float translateX, float translateY) {
            this.translateX = translateX;
            this.translateY = translateY;
        }

        /**
         * Converts global Y coordinate to coordinate in virtual content
         */
        public float toLocalY(float absoluteY) {
            return (absoluteY - pivotY - offsetY - translateY) / scale + pivotY;
        }

        public void setOffset(float offsetX, float offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }

        /**
         * Converts X coordinate in virtual content to global coordinate
         */
        public float toScreenX(float localX) {
            // Inverse of toLocalX: with the same values, local 160 gives (160 - 100) * 2 + 100 +
            // 20 + 0 = 240.
            return (localX - pivotX) * scale + pivotX + translateX + offsetX;
        }

        /**
         * Converts Y coordinate in virtual content to global coordinate
         */
        public float toScreenY(float localY) {
            return (localY - pivotY) * scale + pivotY + translateY + offsetY;
        }
    }

    /**
     * Listens to {@link ScrollTransform} dimensions changes.
     */
    public interface TransformListener {
        /**
         * Called every time translation or scale have changed
         * 
         * @param scale
         *            scale
         * @param pivotX
         *            x coordinate of pivot point of scaling
         * @param pivotY
         *            y coordinate of pivot point of scaling
         * @param offsetX
         *            x coordinate of additional translation of virtual content
         * @param offsetY
         *            y coordinate of additional translation of virtual content
         * @param translateX
         *            x coordinate of translation
         * @param translateY
         *            y coordinate of translation
         */
        void onTransformChanged(float scale, float pivotX, float pivotY, float offsetX,
                float offsetY, float translateX, float translateY);
    }

    /**
     * Found by id in the layout inflated by initViews; each id must exist with the cast type.
     */
    private InterceptableRelativeLayout interceptLayout;
    private ViewGroup touchProcessLayout;
    private ViewGroup backContentLayout;
    private ViewGroup contentLayout;
    private VerticalSeekBar verticalScrollBar;

    /**
     * onScale keeps this in [1, 2], and contentLayout scales around the pivot.
     */
    private float scale;
    private float pivotX, pivotY;

    /**
     * Passed to listeners only as the offset arguments.
     */
    private float extraOffsetX;
    private float extraOffsetY;

    /**
     * Pan in screen pixels. applyTransform divides it by scale before scrolling and gives its
     * negation to listeners as the translation.
     */
    private float scrollOffsetX;
    private float scrollOffsetY;

    private TouchGestureDetector touchDetector;
    /**
     * Holds copies of events held back just after a down. They are replayed in arrival order by
     * flushPendingTouchEvents or discarded when the detector claims the gesture.
     */
    private Queue<MotionEvent> pendingTouchEvents = new LinkedBlockingQueue<MotionEvent>();
    private long lastDownTime;
    private boolean verticalScrollEnabled = true, horizontalScrollEnabled = true;

    /**
     * updateRects refreshes both before each use.
     */
    private Rect containerRect = new Rect();
    private Rect contentRect = new Rect();

    private ArrayList<TransformListener> transformListeners = new ArrayList<TransformListener>();

    public ScrollableContainer(Context context) {
        super(context);
        // Must be nonzero before any applyTransform, which divides the offsets by it; the field
        // default would be 0.
        scale = 1;
        initViews();
    }

    public ScrollableContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scale = 1;
        initViews();
    }

    /**
     * Selects between a -20 dp bottom margin on the scroll bar and the margin saved at start-up.
     */
    private boolean compactScrollBar;
    /**
     * Read once in initViews; -1 when the bar's layout params carry no margins.
     */
    private int savedBottomMargin;

    private ViewGroup.MarginLayoutParams getMarginLayoutParams(View v) {
        // Only margin layout params carry margins
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams == null || !(layoutParams instanceof ViewGroup.MarginLayoutParams))
            return null;

        return (ViewGroup.MarginLayoutParams) v.getLayoutParams();
    }

    /**
     * inflate runs while contentLayout is still null, so the addView overrides attach the inflated
     * layout to this view itself. Views added after initViews go into contentLayout.
     */
    private void initViews() {
        // ViewGroups skip drawing by default; this lets their draw passes run.
        setWillNotDraw(false);
        inflate(getContext(), R.layout.scroll_container, this);
        interceptLayout = (InterceptableRelativeLayout) findViewById(R.id.touch_intercept_layout);
        touchProcessLayout = (ViewGroup) findViewById(R.id.touch_process_layout);

        interceptLayout.setInterceptTouchEvents(true);

        backContentLayout = (ViewGroup) findViewById(R.id.back_content);
        contentLayout = (ViewGroup) findViewById(R.id.content);

        contentLayout.setWillNotDraw(false);
        backContentLayout.setWillNotDraw(false);
        interceptLayout.setWillNotDraw(false);

        touchDetector = new TouchGestureDetector(getContext(), gestureListener);

        verticalScrollBar = (VerticalSeekBar) findViewById(R.id.vertical_scroll);
        verticalScrollBar.setOnSeekBarChangeListener(seekBarChangeListener);

        // Must come before updateScrollBarVisibility: refreshLayout restores savedBottomMargin
        // while compactScrollBar is false, and without this it would write the field default 0.
        saveScrollBarMargin();

        updateScrollBarVisibility();

        // Set layout params for the current container
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Replays through RelativeLayout's dispatch and bypasses the detector, which saw these events
     * when they arrived.
     */
    private void flushPendingTouchEvents() {
        while (!pendingTouchEvents.isEmpty()) {
            super.dispatchTouchEvent(pendingTouchEvents.remove());
        }
    }

    private void updateScrollBarVisibility() {
        Orientation o = AppSettings.getInstance().getOrientation();
        if (o == Orientation.LANDSCAPE) {
            verticalScrollBar.setVisibility(VISIBLE);
        } else {
            verticalScrollBar.setVisibility(GONE);
        }
        refreshLayout();
    }

    /**
     * Applies the scroll bar margin depending on the value of {@link #compactScrollBar} and
     * re-applies the transform afterwards.
     */
    private void refreshLayout() {
        if (compactScrollBar) {
            useCompactScrollBarMargin();
        } else {
            restoreScrollBarMargin();
        }

        // Posted rather than called, so the transform is applied after this call returns and after
        // the margin change has been requested.
        post(new Runnable() {
            @Override
            public void run() {
                applyTransform();
            }
        });
    }

    private void useCompactScrollBarMargin() {
        setVerticalScrollBottomMargin(ViewUtils.dpToPx(-20));
    }

    private int getVerticalScrollBottomMargin() {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams(verticalScrollBar);
        // -1 marks a bar without margin layout params.
        if (layoutParams == null)
            return -1;
        return layoutParams.bottomMargin;
    }

    private void restoreScrollBarMargin() {
        setVerticalScrollBottomMargin(savedBottomMargin);
    }

    /**
     * Saves current scroll bar margin to be able to restore it later
     */
    private void saveScrollBarMargin() {
        savedBottomMargin = getVerticalScrollBottomMargin();
    }

    /**
     * Example: child 1500 px tall in a 1000 px view gives max 500; with the child's top 200 px
     * above this view's top, progress is 200.
     */
    private void updateScrollBarProgress() {
        updateRects();

        int scrollBarRange = containerRect.height() - contentRect.height();
        int scrollBarValue = Math.round(contentRect.top - containerRect.top);

        verticalScrollBar.setMax(scrollBarRange);
        verticalScrollBar.setProgress(scrollBarValue);
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags on the bar reach here; they are ignored while vertical scrolling is off.
            if (verticalScrollEnabled && fromUser) {
                updateRects();
                float currentOffset = contentRect.top - containerRect.top;
                // Changes the offset by the gap between the wanted and the current position.
                // Example: current 200 and progress 300 add 100 to scrollOffsetY, which
                // applyTransform then clamps.
                scrollOffsetY -= currentOffset - progress;
                applyTransform();
            }
        }
    };

    private TouchGestureDetector.TouchGestureListener gestureListener = new TouchGestureDetector.TouchGestureListener() {
        private float startX, startY;
        private float prevX, prevY;

        @Override
        public boolean onScroll(float sx, float sy) {
            // A disabled axis contributes no movement, even before clamping.
            if (!horizontalScrollEnabled)
                sx = 0;
            if (!verticalScrollEnabled)
                sy = 0;

            updateRects();

            // remove border violation
            sx = sx > 0 ? Math.min(sx, Math.max(0, contentRect.left - containerRect.left)) : Math
                    .max(sx, Math.min(0, contentRect.right - containerRect.right));

            sy = sy > 0 ? Math.min(sy, Math.max(0, contentRect.top - containerRect.top)) : Math
                    .max(sy, Math.min(0, contentRect.bottom - containerRect.bottom));

            // The detector's deltas are subtracted, so a positive delta lowers the offset.
            scrollOffsetX -= sx;
            scrollOffsetY -= sy;

            applyTransform();

            return true;
        }

        @Override
        public boolean onScale(float focusX, float focusY, float scaleFactor) {
            // contentRect is this view's rect from the last updateRects. Pinches whose focus lies
            // below its height are refused.
            if (focusY > contentRect.height())
                return false;
            float prevScale = scale;
            // Example: scale 1.8 and factor 1.5 give 2.7, clamped to 2, so dScale is 0.2.
            scale = Math.min(2f, Math.max(1f, scale * scaleFactor));
            float dScale = scale - prevScale;

            // Moving the pivot from p to focus f shifts the scaled drawing by (f - p)(1 - scale).
            // The adjustments below offset that shift. Example: pivot 100, focus 300, scale 2
            // gives dpx -200 and lowers scrollOffsetX by 200.
            float dpx = pivotX - focusX;
            float dpy = pivotY - focusY;

            // Horizontal zoom follows the focus only when the child is wider than this view;
            // otherwise the pivot stays at this view's horizontal centre.
            if (containerRect.width() > contentRect.width()) {
                // The content layout's existing scroll is scaled by the change in scale, because
                // applyTransform divides the offset by scale before scrolling.
                scrollOffsetX += contentLayout.getScrollX() * dScale;
                scrollOffsetX -= dpx * (1 - scale);
                pivotX = focusX;
            } else {
                pivotX = contentRect.centerX();
            }

            scrollOffsetY -= dpy * (1 - scale);
            scrollOffsetY += dScale * contentLayout.getScrollY();

            pivotY = focusY;
            applyTransform();

            return true;
        }

        @Override
        public void onGestureEnd(float x, float y) {
            prevX = startX;
            prevY = startY;
        }
    };

    /**
     * Scale and pivot are set before clampOffsets so the rects it measures already reflect them.
     * The scroll bar and listeners are updated last, with the clamped values.
     */
    private synchronized void applyTransform() {
        contentLayout.setScaleX(scale);
        contentLayout.setScaleY(scale);
        contentLayout.setPivotX(pivotX);
        contentLayout.setPivotY(pivotY);
        clampOffsets();
        // scrollTo works in the layout's unscaled units. Example: offset 300 at scale 2 scrolls by
        // 150, which shows as 300 screen pixels; the int cast truncates toward zero.
        contentLayout.scrollTo((int) (scrollOffsetX / scale), (int) (scrollOffsetY / scale));
        updateScrollBarProgress();

        for (TransformListener listener : transformListeners)
            listener.onTransformChanged(scale, pivotX, pivotY, extraOffsetX, extraOffsetY,
                    -scrollOffsetX, -scrollOffsetY);
    }

    /**
     * Ensures that container can't be scrolled out of its content
     */
    private synchronized void clampOffsets() {

        updateRects();

        // When the child is wider, an offset is pulled back by any gap opened on the side it
        // points to. Example: offset 100 with a 40 px gap between the child's right edge and this
        // view's right edge becomes 60.
        if (containerRect.width() > contentRect.width()) {
            if (scrollOffsetX > 0) {
                scrollOffsetX -= Math.max(0, contentRect.right - containerRect.right);
            } else {
                scrollOffsetX += Math.max(0, containerRect.left - contentRect.left);
            }
        } else {
            // Set on the view directly because applyTransform has already applied the previous
            // pivot.
            pivotX = contentRect.centerX();
            contentLayout.setPivotX(pivotX);
            scrollOffsetX = 0;
        }

        if (containerRect.height() > contentRect.height()) {
            // The bound is the child's overhang past this view's bottom plus the current scroll in
            // screen pixels. Example: scrollY 150 at scale 2 with 200 px overhang caps the offset
            // at 500.
            if (scrollOffsetY >= 0) {
                scrollOffsetY = Math.min(scrollOffsetY,
                        (containerRect.bottom - contentRect.bottom) + contentLayout.getScrollY()
                                * scale);
            } else {
                // For a negative offset, the bound is the current scroll in screen pixels plus the
                // child's top minus this view's top.
                scrollOffsetY = Math.max(scrollOffsetY,
                        (containerRect.top - contentRect.top) + contentLayout.getScrollY() * scale);
            }
        } else {
            // A child no taller than this view cannot be scrolled vertically.
            scrollOffsetY = 0;
        }
    }

    /**
     * Does nothing when the bar has no margin layout params.
     */
    private void setVerticalScrollBottomMargin(int bottomMargin) {
        ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams(verticalScrollBar);
        if (layoutParams != null) {
            layoutParams.bottomMargin = bottomMargin;
            verticalScrollBar.requestLayout();
        }
    }

    @Override
    public void refresh() {
        applyTransform();
    }

    @Override
    public void setCurrentScroll(float scrollY) {
        scrollOffsetY = scrollY;
        applyTransform();
    }

    /**
     * Bypasses both the gesture detector and the hold-back queue.
     */
    public void dispatchToProcessLayout(MotionEvent event) {
        touchProcessLayout.dispatchTouchEvent(event);
    }

    /**
     * back_content lies outside contentLayout, so applyTransform neither scales nor scrolls these
     * views.
     */
    public void addBackContentView(View child) {
        backContentLayout.addView(child);
    }

    public void addTransformListener(TransformListener listener) {
        // Duplicates are detected with equals; listeners are called in the order they were added.
        if (!transformListeners.contains(listener))
            transformListeners.add(listener);
    }

    public void setCompactScrollBar(boolean compactScrollBar) {
        this.compactScrollBar = compactScrollBar;
        refreshLayout();
    }

    /**
     * Affects only later drags and seek bar moves; current offsets are left as they are.
     */
    public void setScrollEnabled(boolean horizontal, boolean vertical) {
        horizontalScrollEnabled = horizontal;
        verticalScrollEnabled = vertical;
    }

    /**
     * Once initViews has found contentLayout, every addView overload puts the child there, so it
     * is panned and zoomed.
     */
    @Override
    public void addView(View child) {
        if (contentLayout != null)
            contentLayout.addView(child);
        else
            super.addView(child);
    }

    @Override
    public void addView(View child, int index) {
        if (contentLayout != null)
            contentLayout.addView(child, index);
        else
            super.addView(child, index);

    }

    @Override
    public void addView(View child, int width, int height) {
        if (contentLayout != null)
            contentLayout.addView(child, width, height);
        else
            super.addView(child, width, height);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        if (contentLayout != null)
            contentLayout.addView(child, index, params);
        else
            super.addView(child, index, params);
    }

    @Override
    public void addView(View child, android.view.ViewGroup.LayoutParams params) {
        if (contentLayout != null)
            contentLayout.addView(child, params);
        else
            super.addView(child, params);
    }

    /**
     * containerRect becomes the global rect of contentLayout's first child and contentRect that of
     * this view, so contentLayout needs a child at index 0. Both fields receive new objects, so a
     * rect returned earlier by getContainerRect stops updating.
     */
    protected synchronized void updateRects() {
        containerRect = ViewUtils.getGlobalRect(contentLayout.getChildAt(0));
        contentRect = ViewUtils.getGlobalRect(this);
    }

    /**
     * Events in the first 10 ms after ACTION_DOWN are held back unless the detector claims them.
     * If the detector claims a gesture while events are held, those events are dropped and the
     * children receive a cancel event; they receive one too when a later finger starts the
     * gesture after the held events have reached them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masked so that pointer index bits do not hide the action.
        boolean isActionDown = ev.getActionMasked() == MotionEvent.ACTION_DOWN;

        if (isActionDown) {
            // Starts the 10 ms hold-back window.
            lastDownTime = System.currentTimeMillis();
        }

        // The detector sees every event first, including those that are later held and replayed.
        if (touchDetector.onTouchEvent(ev)) {
            // the detector took the gesture, so drop the events held back so far
            if (!pendingTouchEvents.isEmpty() || ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                pendingTouchEvents.clear();
                // cancel touch events already dispatched to the children
                super.dispatchTouchEvent(ViewUtils.createCancelEvent(ev));
            }

            return true;
        } else {
            // Up and cancel events are never held, so the end of a gesture reaches the children
            // after any held events.
            boolean isGestureFinished = ev.getActionMasked() == MotionEvent.ACTION_UP
                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL;
            long time = System.currentTimeMillis() - lastDownTime;
            if (time < 10L && !isGestureFinished) {
                // A copy is queued because MotionEvent objects are recycled after dispatch.
                pendingTouchEvents.add(MotionEvent.obtain(ev));
                return true;
            } else {
                // Held events go first so the children see the stream in its original order.
                flushPendingTouchEvents();
                return super.dispatchTouchEvent(ev);
            }
        }
    }

    /**
     * Returns the object set by the last updateRects; later calls replace it.
     */
    public Rect getContainerRect() {
        return containerRect;
    }

    @Override
    public float getCurrentScroll() {
        return scrollOffsetY;
    }

    public ScrollDelegate getScrollDelegate() {
        return this;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation setting may have changed, so visibility is recomputed before the
        // transform is reapplied.
        updateScrollBarVisibility();
        applyTransform();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the pivot inside the new size. Example: pivotY 900 with a new height of 600
        // becomes 600.
        if (pivotY > h) {
            pivotY = h;
        }
        if (pivotX > w) {
            pivotX = w;
        }
        applyTransform();
    }

    public void setContentBackgroundColor(int color) {
        contentLayout.setBackgroundColor(color);
    }

    public void setCustomOnTouchListener(OnTouchListener listener) {
        interceptLayout.setOnTouchListener(listener);
    }
}
