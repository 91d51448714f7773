/*
 * Wraps one content view in an editable frame with corner and edge handles, and lets the user
 * select, drag, resize and rotate it inside its parent. dispatchTouchEvent sees every touch first:
 * a down selects the item, and a quick move that is not on a handle drags the whole container,
 * clamped to restrictRect less extraPadding. Touches on a handle go to resizeTouchListener or
 * rotateTouchListener, which resize contentLayer or rotate the container about its center. Both of
 * these share the start state and the center field. Handle positions are recomputed from
 * contentLayer's bounds before a draw, through ViewUtils.runOnPreDraw. requestLayout is overridden
 * to measure and lay this view out at once, and empty protected hooks report moves, resizes,
 * rotations and closing to subclasses.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.shapes.SettingsDialogListener;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.touch.TouchListener;
import com.brivirel.notepad.view.utils.ResizeMode;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;

public class ResizeableViewContainer extends FrameLayout
{
    /**
     * Holds the caller's content view. Its bounds drive every handle position, and its margins
     * reserve room for half of each corner handle.
     */
    protected FrameLayout contentLayer;
    /**
     * The draggable resize handle. It is hidden during a resize while anchorHandle follows the
     * finger, and is moved onto anchorHandle on touch up.
     */
    protected BaseReverseScaleImageView resizeHandle;
    protected BaseReverseScaleImageView anchorHandle;
    protected BaseReverseScaleImageView closeButton;
    protected BaseReverseScaleImageView settingsButton;

    /**
     * Created only when rotatable is set while initViews runs. Each draggable side handle is
     * paired with an edge handle that tracks the finger during a resize, as anchorHandle does for
     * resizeHandle.
     */
    protected BaseReverseScaleImageView horizontalResizeHandle;
    protected BaseReverseScaleImageView rightEdgeHandle;
    protected BaseReverseScaleImageView verticalResizeHandle;
    protected BaseReverseScaleImageView bottomEdgeHandle;

    protected BaseReverseScaleImageView rotateHandle;

    /**
     * Committed rotation in degrees. rotationDelta holds the angle of the rotate gesture in
     * progress and is folded into rotationAngle on touch up.
     */
    protected float rotationAngle;
    protected float rotationDelta;
    /**
     * Margins around contentLayer, set by updateDecorSizes from half the measured size of the
     * close and resize buttons. This lets a handle centered on a content corner fit inside the
     * container.
     */
    protected int paddingBottom;
    protected int paddingRight;
    protected int paddingLeft;
    protected int paddingTop;

    protected SettingsDialogListener dialogListener;

    /**
     * Fallback parent size, used by updateBounds when there is no parent frame rectangle.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Set when a quick move passes the slop and cleared only at the next ACTION_DOWN. While it is
     * set, move events are consumed by the container.
     */
    private boolean dragging;

    private boolean selected;
    /**
     * When set, a touch or click does not select the item, and layoutSelf takes the container size
     * from contentLayer's measured size.
     */
    private boolean imageItemView;

    /**
     * Container position and raw screen touch point captured on ACTION_DOWN. Every drag move is
     * computed relative to them, never accumulated.
     */
    private float initialX;
    private float initialY;
    private float initialTouchX;
    private float initialTouchY;
    /**
     * Set on ACTION_DOWN when the touch lands on a handle, which keeps that gesture from becoming
     * a drag.
     */
    private boolean touchOnHandle;
    private long touchDownTime;

    /** set while a resize gesture is in progress, the moving handles are then not repositioned */
    private boolean resizing;

    /**
     * Extra inset applied inside restrictRect while dragging, and inside the parent size in
     * moveWithinBounds and setPositionFrom. setExtraPadding replaces it.
     */
    private Rect extraPadding = new Rect();
    /**
     * Area the container may be dragged in. updateBounds sets right and bottom to the parent size;
     * left and top stay 0.
     */
    private Rect restrictRect = new Rect(0,0, Integer.MAX_VALUE, Integer.MAX_VALUE);
    /**
     * computeClampedDelta uses left and top as the minimum content size. With startWidth 200, dx
     * may go down to -150, which leaves a width of 50 at scale 1.
     */
    private Rect minPositionRect = new Rect(50,50, Integer.MAX_VALUE, Integer.MAX_VALUE);
    /**
     * One-shot bounds set by setSnapBounds. The next moveWithinBounds clamps against them and then
     * drops them.
     */
    private SnapBounds pendingSnap = null;

    /**
     * Parent size in unscaled parent units, computed by updateBounds.
     */
    private int parentWidth;
    private int parentHeight;

    /**
     * Center of the container in parent coordinates. Rotation angles and rotated drags are
     * measured around it, and it is replaced after moves, rotations, resizes and the first
     * pre-draw.
     */
    private PointF center = new PointF();
    /**
     * Read by initViews to decide whether the rotate, side and settings handles are created, and
     * read by touch handling afterwards.
     */
    private boolean rotatable = false;
    private boolean closeViewVisible = true;

    /**
     * Visibility flags for the side handle pairs. They are applied only for rotatable items.
     */
    private boolean resizeHorizontalVisible = false;
    private boolean resizeVerticalVisible = false;

    private OnCloseListener<ResizeableViewContainer> onCloseListener;

    private OnSelectedStateChangeListener<ResizeableViewContainer> onSelectedStateChangeListener;

    /**
     * Both constructors build the child views at once through initViews.
     */
    public ResizeableViewContainer(Context context)
    {
        super(context);
        initViews();
    }

    public ResizeableViewContainer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Called before the selected field changes, so a listener that reads isSelected still sees the
     * old value.
     */
    private void notifySelectedChanged(boolean selected)
    {
        if (onSelectedStateChangeListener != null)
        {
            onSelectedStateChangeListener.onSelectedStateChanged(this, selected);
        }
    }

    /**
     * Raw coordinates are truncated to int and compared with the down point. A move of more than
     * 10 pixels on either axis counts, e.g. from (100,100) to (100,111).
     */
    private boolean isDragBeyondSlop(MotionEvent event)
    {
        int eventX = (int) event.getRawX();
        int eventY = (int) event.getRawY();

        return Math.abs(initialTouchX - eventX) > 10 || Math.abs(initialTouchY - eventY) > 10;
    }

    /**
     * Clicking the content selects the item, unless it is an image item view.
     */
    private OnClickListener selectClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (!imageItemView)
            {
                setItemSelected(true);
            }

        }
    };

    /**
     * Removes the container from its parent and runs onRemovedFromParent only when there was a
     * parent. Close listeners are notified in either case.
     */
    protected OnClickListener closeClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ViewGroup parentGroup = (ViewGroup)getParent();
            if (parentGroup != null)
            {
                parentGroup.removeView(ResizeableViewContainer.this);
                onRemovedFromParent();
            }

            notifyClose();
        }
    };


    /**
     * Empty hook, called after the close button has removed this container from its parent.
     */
    protected void onRemovedFromParent()
    {};

	/**
	 * Builds the rectangle from the view's layout bounds shifted by its ViewHelper x and y.
	 * dispatchTouchEvent hit-tests the local touch point against it.
	 */
	private Rect getScreenRect(View view)
	{
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Rect out = new Rect();

        out.left = view.getLeft();
        out.top = view.getTop();

        out.bottom = view.getBottom();
        out.right = view.getRight();

        out.offset((int) ViewHelper.getX(view), (int) ViewHelper.getY(view));

		return out;
	}


    /**
     * Turns a drag on the rotate handle into rotation about the stored center. The angle between
     * the two touch points, seen from center, is added to the committed angle.
     */
    private OnTouchListener rotateTouchListener = new TouchListener()
    {

        // atan2 receives x before y, so both angles are measured from the y axis. With center
        // (0,0), a (0,10) and b (10,0) the result is 90; the caller negates it to -90, a
        // counterclockwise turn on screen, matching the finger.
        private double computeAngle(PointF center, PointF a, PointF b) {
	    	double angle1 = Math.atan2(a.x - center.x, a.y - center.y);
	    	double angle2 = Math.atan2(b.x - center.x, b.y - center.y);

	    	double angle = Math.toDegrees(angle2 - angle1);

	    	return angle;
	    }

        /** snaps angles lying within 3 degrees of 0, 90, 180 or 270 */
        private float snapAngle(float angle)
        {

            final float SNAPPED = 3.0f;

            // Only the ranges around 0 (either sign), 90, 180 and 270 are tested. For example,
            // 88.5 becomes 90 and -2 becomes 0, while -88 or 359 are returned unchanged.
            if ( (angle < 0 && angle > -SNAPPED) || (angle > 0 && angle < SNAPPED))
            {
                Logger.debugWithTag("#Rot", "in: " + angle + " out: 0");
                angle = 0;
            }
            else if (angle > 90 - SNAPPED && angle < 90 + SNAPPED)
            {
                Logger.debugWithTag("#Rot", "in: " + angle + " out: 90");
                angle = 90;
            }
            else if (angle > 180 - SNAPPED && angle < 180 + SNAPPED)
            {
                Logger.debugWithTag("#Rot", "in: " + angle + " out: 180");
                angle = 180;
            }
            else if (angle < 270 + SNAPPED && angle > 270 - SNAPPED)
            {
                Logger.debugWithTag("#Rot", "in: " + angle + " out: 270");
                angle = 270;
            }

            return angle;
        }

		@Override
		public void onTouchDown(View view, MotionEvent event) {

			// The pivot is reset to the middle and the center recomputed, so setRotation turns the
			// container about the same point computeAngle measures from.
			resetPivotToCenter();

			center = getCenterPosition();
            onRotationStart();
        }

		@Override
		public boolean onTouchMove(View view, MotionEvent event, PointF firstPoint, PointF secondPoint, Point delta) {

			// rotationDelta is recomputed, not accumulated, and is shown added to the committed
			// rotationAngle, which changes only on touch up.
			rotationDelta = (float) computeAngle(center, firstPoint, secondPoint) * (-1);

            setRotation(snapAngle(rotationAngle + rotationDelta));

            // settingsButton exists only for rotatable items, so handle counter-rotation is
            // refreshed only in that case.
            if (settingsButton != null)
            {
               updateRotationHandles();
            }

			return true;
		}

		@Override
		public void onTouchUp(View view, MotionEvent event) {
			// Commits the gesture angle, snapping again so the stored value matches what was
			// shown. A committed 0 plus a delta of 88 was shown as 90 and is stored as 90.
			rotationAngle += rotationDelta;
            rotationAngle = snapAngle(rotationAngle);
			rotationDelta = 0;

			center = getCenterPosition();
            onRotationFinished();
		}

    };


    public float getBorderWidth()
	{
		return getResources().getDimension(R.dimen.cut_view_border_width);
	}

	/**
	 * Horizontal room around the content: both paddings plus a border on each side, truncated to
	 * int. Paddings of 20 and 21 with a 2.5 border give 46.
	 */
	public int getDecorWidth()
	{
		return (int)(paddingLeft + paddingRight + getBorderWidth() * 2);
	}

	public int getDecorHeight()
	{
		return (int)(paddingTop + paddingBottom + getBorderWidth() * 2);
	}

    /**
     * Returns 0 here, so getInitialWidth is just the decoration unless a subclass returns a
     * content size.
     */
    public int getContentWidth()
    {
        return 0;
    }

    public int getContentHeight()
    {
        return 0;
    }

	/**
	 * Used as a lower bound on the container width by moveWithinBounds and setPositionFrom when
	 * the measured width is smaller.
	 */
	protected int getInitialWidth()
	{
		return getDecorWidth() + getContentWidth();
	}

	protected int getInitialHeight()
	{
		return getDecorHeight() + getContentHeight();
	}
	
	/**
	 * Returns the stored PointF itself. This class always replaces the field with a new object
	 * instead of changing it.
	 */
	public PointF getCenter()
	{
		return center;
	}

    public void onSelectionCleared()
    {

    }

	/**
	 * A down selects the item and records the start. A fast move beyond the slop becomes a drag of
	 * the whole container, and up or cancel ends it. Anything that is not a drag move goes on to
	 * the normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean result = true;

        // Total scale of this view and its ancestors. Raw screen deltas are divided by it, so a 60
        // pixel finger move at scale 2 moves the container by 30.
        float scaleX = ViewUtils.getTotalScaleX(ResizeableViewContainer.this);
        float scaleY = ViewUtils.getTotalScaleY(ResizeableViewContainer.this);

        switch (ev.getAction())
        {

            case MotionEvent.ACTION_DOWN:
            {
                // Selection happens on down, before any child sees the event.
                if (!imageItemView)
                {
                    setItemSelected(true);
                }

                // Record the initial touch location.
                touchDownTime = System.currentTimeMillis();
                dragging = false;
                initialTouchX = ev.getRawX();
                initialTouchY = ev.getRawY();

                initialX = ViewHelper.getX(ResizeableViewContainer.this);
                initialY = ViewHelper.getY(ResizeableViewContainer.this);

                // Hit-testing uses coordinates local to this container, unlike the raw coordinates
                // kept for dragging.
                int touchX = (int) ev.getX();
                int touchY = (int) ev.getY();

                // A down on a handle must not start a drag, so that handle's own listener keeps
                // the gesture.
                touchOnHandle = getScreenRect(resizeHandle).contains(touchX, touchY) || getScreenRect(anchorHandle).contains(touchX, touchY);

                // The rotatable-only handles are tested only when rotatable is set.
                if (rotatable)
                {
                    touchOnHandle = touchOnHandle
                            || getScreenRect(horizontalResizeHandle).contains(touchX, touchY)
                            || getScreenRect(verticalResizeHandle).contains(touchX, touchY)
                            || getScreenRect(rightEdgeHandle).contains(touchX, touchY)
                            || getScreenRect(bottomEdgeHandle).contains(touchX, touchY)
                            || getScreenRect(rotateHandle).contains(touchX, touchY)
                            || getScreenRect(settingsButton).contains(touchX, touchY);
                }

                break;
            }

            // Cancel and up end a drag in the same way. The event is still passed on to the
            // children afterwards.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                if (dragging)
                {
                    float currentX = ViewHelper.getX(this);
                    float currentY = ViewHelper.getY(this);
                    // center is refreshed so a later rotation or rotated drag starts from the new
                    // position.
                    center = getCenterPosition();
                    onMoveEnd(currentX, currentY);
                }

                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // A drag starts only within 300 ms of the down, on a selected item, off any
                // handle, and only once per gesture. Slower moves stay with the children.
                long time = System.currentTimeMillis() - touchDownTime;

                if (isDragBeyondSlop(ev) && time < 300 && !touchOnHandle && selected && !dragging)
                {
                    // The event built by ViewUtils.createCancelEvent goes to the children once,
                    // before onMoveStart runs and the drag takes over.
                    super.dispatchTouchEvent(ViewUtils.createCancelEvent(ev));
                    onMoveStart();
                    dragging = true;
                }

                // Calculate the distance moved
                if (dragging)
                {
                    // Move the frame
                    int dx = (int)((ev.getRawX() - initialTouchX));
                    int dy = (int)((ev.getRawY() - initialTouchY));

                    // New position is the start position plus the raw delta divided by the scale.
                    // initialX 100, dx 60 and scale 2 give x 130.
                    int x = (int) (initialX + dx / scaleX);
                    int y = (int) (initialY + dy / scaleY);

                    Logger.debug(ResizeableViewContainer.class, "dispatchTouchEvent(): dx/dy = " + dx + "/" + dy + ", eventRawX/Y = " + ev.getRawX() + "/" + ev.getRawY() + ", eventX/Y = " + ev.getX() + "/" + ev.getY() + ", initialTapX/Y = " + initialTouchX + "/" + initialTouchY);

                    // Allowed range is restrictRect inset by extraPadding. With restrictRect
                    // 0..1000 and extraPadding 10, x may run from 10 up to 990 minus the width.
                    int minX = restrictRect.left + extraPadding.left;
                    int maxX = restrictRect.right - extraPadding.right;
                    int minY = restrictRect.top + extraPadding.top;
                    int maxY = restrictRect.bottom - extraPadding.bottom;

                    if (rotatable && rotationAngle != 0)
                    {
                        // a rotated item is kept inside the bounds by its center
                        int centerX = (int) Math.max(minX, Math.min(dx / scaleX + center.x, maxX));
                        int centerY = (int) Math.max(minY, Math.min(dy / scaleY + center.y, maxY));

                        // The clamped center is turned back into a top-left position, so up to
                        // half of a rotated item may extend past the bounds.
                        x = centerX - getWidth() / 2;
                        y = centerY - getHeight() / 2;
                    }
                    else
                    {
                        // An unrotated item keeps its whole box inside. If it is wider than the
                        // range, max wins and x is pinned to minX.
                        int maxCoordX = maxX - getWidth();
                        int maxCoordY = maxY - getHeight();

                        x = Math.max(minX, Math.min(x, maxCoordX));
                        y = Math.max(minY, Math.min(y, maxCoordY));

                    }

                    ViewHelper.setX(this, x);
                    ViewHelper.setY(this, y);

                    // When AnimatorProxy.NEEDS_PROXY is true, super.requestLayout is called for
                    // the new position to show. This skips the overridden requestLayout, which
                    // would only lay this view out itself.
                    if (AnimatorProxy.NEEDS_PROXY)
                    {
                        super.requestLayout();
                    }

                    onPositionChanged(x, y);

                    // The move is consumed here and never reaches the children.
                    return true;
                }

            }

        }

        result = super.dispatchTouchEvent(ev);

		return result;
	}

	/**
	 * Builds the content layer and handles and adds them in drawing order, content first so the
	 * handles draw over it. It measures the handles so updateDecorSizes can read their sizes, and
	 * leaves final sizing to a pre-draw callback.
	 */
	protected void initViews()
	{
        setWillNotDraw(false);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        setLayoutParams(params);

        // There is no parent yet at this point, so updateBounds falls back to the screen size.
        updateScreenSize();

        contentLayer = new FrameLayout(getContext());
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.TOP;
        contentLayer.setLayoutParams(contentParams);

        contentLayer.setBackgroundResource(R.drawable.selector_text_layer_element);

        contentLayer.setOnClickListener(selectClickListener);

        resizeHandle = new ReverseScaleImageView(getContext());
        // The tag picks the mode read in resizeTouchListener.onTouchDown: proportional for
        // rotatable items, free otherwise.
        resizeHandle.setTag(rotatable ? ResizeMode.RESIZE_PROPORTIONAL : ResizeMode.RESIZE);
        anchorHandle = new ReverseScaleImageView(getContext());
        closeButton = new ReverseScaleImageView(getContext());
        closeButton.setTag(ResizeMode.CLOSE);

        if (rotatable)
        {
            horizontalResizeHandle = new ReverseScaleImageView(getContext());
            horizontalResizeHandle.setTag(ResizeMode.RESIZE_HORIZONTAL);

            verticalResizeHandle = new ReverseScaleImageView(getContext());
            verticalResizeHandle.setTag(ResizeMode.RESIZE_VERTICAL);

            rightEdgeHandle = new ReverseScaleImageView(getContext());
            bottomEdgeHandle = new ReverseScaleImageView(getContext());
            rotateHandle = new ReverseScaleImageView(getContext());
            rotateHandle.setTag(ResizeMode.ROTATE);
        }

        resizeHandle.setImageResource(R.drawable.anchor_pin);
        resizeHandle.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        resizeHandle.setOnTouchListener(resizeTouchListener);

        anchorHandle.setImageResource(R.drawable.anchor_pin);
        anchorHandle.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        setContentPadding(0, 0, 0, 0);

        closeButton.setClickable(true);
        closeButton.setImageResource(R.drawable.delete_pin);
        closeButton.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        closeButton.setOnClickListener(closeClickListener);

        if (rotatable)
        {
            horizontalResizeHandle.setClickable(true);
            horizontalResizeHandle.setImageResource(R.drawable.anchor_pin);
            horizontalResizeHandle.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            horizontalResizeHandle.setOnTouchListener(resizeTouchListener);

            rightEdgeHandle.setImageResource(R.drawable.anchor_pin);
            rightEdgeHandle.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            verticalResizeHandle.setClickable(true);
            verticalResizeHandle.setImageResource(R.drawable.anchor_pin);
            verticalResizeHandle.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            verticalResizeHandle.setOnTouchListener(resizeTouchListener);

            bottomEdgeHandle.setImageResource(R.drawable.anchor_pin);
            bottomEdgeHandle.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            rotateHandle.setClickable(true);
            rotateHandle.setImageResource(R.drawable.rotation_pin);
            rotateHandle.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            rotateHandle.setOnTouchListener(rotateTouchListener);

            settingsButton = new ReverseScaleImageView(getContext());
            settingsButton.setClickable(true);
            // Starts hidden. setSettingsButtonVisibility shows it; updateVisibility never changes
            // it.
            settingsButton.setVisibility(INVISIBLE);

            settingsButton.setImageResource(R.drawable.bg_settings);
            settingsButton.setOnClickListener(settingsClickListener);
        }

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Later children draw on top, so the handles are added after contentLayer.
        addView(contentLayer);
        addView(closeButton);
        addView(resizeHandle);
        addView(anchorHandle);

        if (rotatable)
        {
            addView(horizontalResizeHandle);
            addView(rightEdgeHandle);
            addView(verticalResizeHandle);
            addView(bottomEdgeHandle);
            addView(rotateHandle);
            addView(settingsButton);
        }

        // Measured at once because updateDecorSizes reads their measured sizes before any layout
        // pass.
        closeButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        resizeHandle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        anchorHandle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        if (rotatable)
        {
            horizontalResizeHandle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            verticalResizeHandle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            rightEdgeHandle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            bottomEdgeHandle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            rotateHandle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            settingsButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }

        updateDecorSizes();

        // Once contentLayer is about to draw with real bounds, the paddings and handle positions
        // are recomputed, the parent is asked for layout and the center is recorded.
        ViewUtils.runOnPreDraw(contentLayer, new Runnable()
        {
            @Override
            public void run()
            {
                updateDecorSizes();
                requestParentLayout();

                center = getCenterPosition();
            }
        });

        // Applies the close and side-handle flags to the new views.
        updateHandleVisibility();

	}

    /**
     * Also run on configuration changes, where the screen size from AppSettings may differ.
     */
    public void updateScreenSize()
    {
        Point screenSize = AppSettings.getInstance().getScreenSize();
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        updateBounds();
    }

    /**
     * Gives the parent size in unscaled units: a 2000x1000 frame rect at scale 2 gives 1000x500.
     * Without a parent or rect the screen size is used. Any parent must be a ScalableFrameLayout,
     * or the cast throws.
     */
    private void updateBounds()
    {
        ScalableFrameLayout scalableFrameLayout = (ScalableFrameLayout) getParent();
        Rect frameRect = scalableFrameLayout != null ? scalableFrameLayout.getRect(): null;

        if (scalableFrameLayout == null || frameRect == null)
        {
            parentWidth = screenWidth;
            parentHeight = screenHeight;
        }
        else
        {
            parentWidth = Math.round(frameRect.width() / scalableFrameLayout.getScale());
            parentHeight = Math.round(frameRect.height() / scalableFrameLayout.getScale());
        }

        // Only right and bottom follow the parent. left and top keep the values set at
        // construction.
        restrictRect.right = parentWidth;
        restrictRect.bottom = parentHeight;

        minPositionRect.right = parentWidth;
        minPositionRect.bottom = parentHeight;
    }

    public void resetPivotToCenter()
    {
        setPivot(getWidth() / 2, getHeight() / 2);
    }

	/**
	 * When selected, the close button follows closeViewVisible, and the resize and anchor handles
	 * are shown. For rotatable items, the rotate handle and all four side handles are shown too.
	 * When deselected, focus is cleared from the content and these handles are hidden.
	 */
	private void updateVisibility()
	{
		if (selected)
		{
            contentLayer.setSelected(true);
			updateHandleVisibility();
			resizeHandle.setVisibility(VISIBLE);
            anchorHandle.setVisibility(VISIBLE);

            if (rotatable)
            {
                rotateHandle.setVisibility(VISIBLE);
                horizontalResizeHandle.setVisibility(VISIBLE);
                rightEdgeHandle.setVisibility(VISIBLE);
                bottomEdgeHandle.setVisibility(VISIBLE);
                verticalResizeHandle.setVisibility(VISIBLE);
            }
		}
		else
		{
			contentLayer.clearFocus();
            contentLayer.setSelected(false);
			closeButton.setVisibility(INVISIBLE);
			resizeHandle.setVisibility(INVISIBLE);
            anchorHandle.setVisibility(INVISIBLE);

            if (rotatable)
            {
                rotateHandle.setVisibility(INVISIBLE);
                horizontalResizeHandle.setVisibility(INVISIBLE);
                rightEdgeHandle.setVisibility(INVISIBLE);
                bottomEdgeHandle.setVisibility(INVISIBLE);
                verticalResizeHandle.setVisibility(INVISIBLE);
            }

		}
	}

    private void updateHandleVisibility()
    {
        updateCloseVisibility();
        updateResizeHorizontalVisibility();
        updateResizeVerticalVisibility();
    }

    private void updateCloseVisibility()
    {
        closeButton.setVisibility(closeViewVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * Each flag drives both the draggable side handle and the edge handle that tracks the finger
     * during a resize.
     */
    private void updateResizeHorizontalVisibility()
    {
        if (rotatable)
        {
            horizontalResizeHandle.setVisibility(resizeHorizontalVisible ? VISIBLE : INVISIBLE);
            rightEdgeHandle.setVisibility(resizeHorizontalVisible ? VISIBLE : INVISIBLE);
        }
    }

    private void updateResizeVerticalVisibility()
    {
        if (rotatable)
        {
            verticalResizeHandle.setVisibility(resizeVerticalVisible ? VISIBLE : INVISIBLE);
            bottomEdgeHandle.setVisibility(resizeVerticalVisible ? VISIBLE : INVISIBLE);
        }
    }

	@Override
	public void invalidate() {
		super.invalidate();

        // On Honeycomb and later, every invalidate also refreshes the bounds from the parent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            updateBounds();
        }
	}

	/**
	 * Center is the translated position plus half the size; x 100 with width 60 gives 130.
	 * Rotation is ignored, since the view turns about this same point after resetPivotToCenter.
	 */
	private PointF getCenterPosition()
	{
		PointF posf = getPositionF();
		
        float midX = getWidth() / 2.0f;
        float midY = getHeight() / 2.0f;

        return new PointF(posf.x + midX, posf.y + midY);
	}

    /**
     * Hook called on resize touch up with contentLayer's final width and height.
     */
    protected void onResized(int w, int h)
    {

    }

    /**
     * Hook called on every resize move with the new content width and height.
     */
    protected void onContainerSizeChanged(int width, int height)
    {

    }

    public void onBeforeClose()
    {

    }

	/**
	 * onBeforeClose runs first, then the listener, if one is set.
	 */
	protected void notifyClose()
	{
        onBeforeClose();

		if (onCloseListener != null)
		{
			onCloseListener.onClose(this);
		}
	};
	
	/**
	 * Handles drags on the resize handles. On down it records sizes and start positions and hides
	 * the dragged handle. On move it resizes contentLayer and this container at once and moves the
	 * tracking handles. On up it restores the draggable handles and, for a rotated item, places
	 * the container around its mapped center.
	 */
	public OnTouchListener resizeTouchListener = new TouchListener()
	{

		// Content and container size at touch down. Each move is applied relative to these, so
		// moves never compound.
		int startWidth;
		int startHeight;
        private int startContainerWidth;
        private int startContainerHeight;

		float aspectRatio;

        // Total scale captured at down and multiplied into each move's delta.
        float scaleX;
        float scaleY;

        float contentStartX;
        float contentStartY;

        float resizeHandleStartX;
        float resizeHandleStartY;

        float verticalHandleStartX;
        float verticalHandleStartY;

        float horizontalHandleStartX;
        float horizontalHandleStartY;

		private ResizeMode resizeMode;

        /** keeps the resized content inside the parent; a rotated item is only limited while shrinking */
        private Point computeClampedDelta(int dx, int dy)
        {
            int resultX = 0, resultY = 0;

            // When unrotated, growth is limited to the room left before the parent's right and
            // bottom after padding. Parent width 1000, contentStartX 300, startWidth 400,
            // paddingRight 20 and extraPadding.right 0 allow dx up to 280.
            if (rotationAngle == 0)
            {
                // Shrinking stops once the width would fall below minPositionRect.left.
                if (dx < 0)
                {
                    resultX = Math.max(-(startWidth - minPositionRect.left), dx);
                }
                else
                {
                    resultX = (int) Math.min(parentWidth - contentStartX - startWidth - paddingRight - extraPadding.right, dx);
                }

                if (dy < 0)
                {
                    resultY =  Math.max(-(startHeight - minPositionRect.top), dy);
                }
                else
                {
                    resultY = (int) Math.min(parentHeight - contentStartY - startHeight - paddingBottom - extraPadding.bottom, dy);
                }
            }
            else
            {
                if (dx < 0)
                {
                    resultX = Math.max(-(startWidth - minPositionRect.left), dx);
                }
                else
                {
                    resultX = dx;
                }

                if (dy < 0)
                {
                    resultY =  Math.max(-(startHeight - minPositionRect.top), dy);

                }
                else
                {
                    resultY = dy;
                }
            }

            // The same Point is returned on every call, and the caller finishes with it before the
            // next call.
            reusablePoint.set(resultX, resultY);

            return reusablePoint;
        }

        Point reusablePoint = new Point();

		@Override
		public void onTouchDown(View view, MotionEvent event) {

            scaleX = ViewUtils.getTotalScaleX(ResizeableViewContainer.this);
            scaleY = ViewUtils.getTotalScaleY(ResizeableViewContainer.this);

            startContainerWidth = getWidth();
            startContainerHeight = getHeight();

            // While set, updateHandlePositions leaves the draggable handles where they are;
            // onTouchUp moves them itself.
            resizing = true;

			startWidth = contentLayer.getRight() - contentLayer.getLeft();
			startHeight = contentLayer.getBottom() - contentLayer.getTop();

            aspectRatio = startWidth / (float) startHeight;

            // The touched view must carry a ResizeMode tag. This is set in initViews, or by
            // performResizeGesture.
            resizeMode = (ResizeMode) view.getTag();

            contentStartX = ViewHelper.getX(ResizeableViewContainer.this) + paddingLeft;
            contentStartY = ViewHelper.getY(ResizeableViewContainer.this) + paddingBottom;

            // Start positions of the draggable handles. The tracking handles are moved relative to
            // these.
            resizeHandleStartX = ViewHelper.getX(resizeHandle);
            resizeHandleStartY = ViewHelper.getY(resizeHandle);

            if (rotatable)
            {
                verticalHandleStartX = ViewHelper.getX(verticalResizeHandle);
                verticalHandleStartY = ViewHelper.getY(verticalResizeHandle);

                horizontalHandleStartX = ViewHelper.getX(horizontalResizeHandle);
                horizontalHandleStartY = ViewHelper.getY(horizontalResizeHandle);

                verticalResizeHandle.setVisibility(INVISIBLE);
                horizontalResizeHandle.setVisibility(INVISIBLE);
            }

            resizeHandle.setVisibility(INVISIBLE);

			// Pivot and center are taken from the size at the start of the gesture.
			resetPivotToCenter();
			center = getCenterPosition();

            onResizeStart();
		}

		@Override
		public boolean onTouchMove(View view, MotionEvent event, PointF firstPoint, PointF secondPoint, Point delta) {

            Point clampedDelta = computeClampedDelta(delta.x, delta.y);

            // A move without a second point applies no change, so the content is laid out at its
            // start size. performResizeGesture relies on this path.
            if (secondPoint == null)
            {
                clampedDelta.x = 0;
                clampedDelta.y = 0;
            }

            // The clamped delta is multiplied by the scale captured at down; a delta of 20 at
            // scale 1.5 gives 30.
            int deltaX = (int) (clampedDelta.x * scaleX);
            int deltaY = (int) (clampedDelta.y * scaleY);
			
			switch (resizeMode)
			{
				// Free resize: both axes follow the finger independently.
				case RESIZE:
					break;

				// The wider side follows the finger and the other keeps the start ratio. 400x200
				// (ratio 2) with deltaX 40 gives deltaY 20; a square follows deltaY.
				case RESIZE_PROPORTIONAL:
					if (aspectRatio > 1)
					{
						deltaY = (int) (deltaX / aspectRatio);
					}
					else
					{
						deltaX = (int) (deltaY * aspectRatio);
					}
					break;

				case RESIZE_HORIZONTAL:
					deltaY = 0;
					break;

				case RESIZE_VERTICAL:
					deltaX = 0;
					break;

                default:
                    break;
			}
			
			int x, y;
            x = (int) ViewHelper.getX(contentLayer);
            y = (int) ViewHelper.getY(contentLayer);

			// New size is start size plus delta, so repeated moves never compound.
			int width = startWidth + deltaX;
			int height = startHeight + deltaY;


            ViewGroup.LayoutParams lparams = contentLayer.getLayoutParams();
			lparams.width = width;
			lparams.height = height;

            contentLayer.setLayoutParams(lparams);
			
			// Content is measured EXACTLY at the new size. The container is measured UNSPECIFIED
			// so it wraps the content plus margins. Both are laid out right away rather than on a
			// later pass.
			int contentWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			int contentHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

			int containerWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED);
			int containerHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);

			measureAndLayoutView(contentLayer, x, y, contentWidthSpec, contentHeightSpec);
			measureAndLayoutView(ResizeableViewContainer.this, getLeft(), getTop(), containerWidthSpec, containerHeightSpec);

            // anchorHandle follows the finger in place of the hidden resizeHandle. Edge handles
            // move by half the delta along their edge, so they stay at its middle.
            ViewHelper.setX(anchorHandle, resizeHandleStartX + deltaX);
            ViewHelper.setY(anchorHandle, resizeHandleStartY + deltaY);

            if (rotatable)
            {
                ViewHelper.setX(bottomEdgeHandle, (verticalHandleStartX + deltaX / 2));
                ViewHelper.setY(bottomEdgeHandle, (verticalHandleStartY + deltaY));

                ViewHelper.setX(rightEdgeHandle, (horizontalHandleStartX + deltaX));
                ViewHelper.setY(rightEdgeHandle, (horizontalHandleStartY + deltaY / 2));

                // The rotate handle moves with the right edge; its y is left unchanged.
                ViewHelper.setX(rotateHandle, (horizontalHandleStartX + deltaX));
            }

            onContainerSizeChanged(width, height);

			return true;
		}

		@Override
		public void onTouchUp(View view, MotionEvent event) {


            // Cleared first, so later updateHandlePositions calls place every handle again.
            resizing = false;

            // The draggable handles jump to where their tracking copies ended up, then show again.
            ViewHelper.setX(resizeHandle, anchorHandle.getX());
            ViewHelper.setY(resizeHandle, anchorHandle.getY());

            resizeHandle.setVisibility(VISIBLE);

            if (rotatable)
            {
                ViewHelper.setX(horizontalResizeHandle, rightEdgeHandle.getX());
                ViewHelper.setY(horizontalResizeHandle, rightEdgeHandle.getY());

                ViewHelper.setX(verticalResizeHandle, bottomEdgeHandle.getX());
                ViewHelper.setY(verticalResizeHandle, bottomEdgeHandle.getY());

                horizontalResizeHandle.setVisibility(VISIBLE);
                verticalResizeHandle.setVisibility(VISIBLE);
            }


            if (rotationAngle != 0)
            {
                // keep the rotated item anchored: map the old center through the scale and rotation
                PointF position = getPositionF();
                int width = getWidth();
                int height = getHeight();

                // fromRect is the box before the resize and toRect the box after, both at the
                // current top-left. Growing 100x100 at (0,0) to 200x100 at 90 degrees: CENTER maps
                // the old center to (100,50), and rotating about (50,50) gives (50,100). The new
                // top-left is then (-50,50).
                RectF fromRect = new RectF(position.x, position.y, position.x + startContainerWidth, position.y + startContainerHeight);
                RectF toRect = new RectF(position.x, position.y, position.x + width, position.y + height);

                Matrix mat = new Matrix();
                mat.setRectToRect(fromRect, toRect, Matrix.ScaleToFit.CENTER);

                mat.postRotate(rotationAngle, fromRect.centerX(), fromRect.centerY());
                float [] dst = new float[]{fromRect.centerX(), fromRect.centerY()};
                mat.mapPoints(dst);

                center = new PointF(dst[0], dst[1]);

                // The container is placed so its middle lands on the new center, with the pivot at
                // the middle and the committed angle applied again.
                setX(center.x - width / 2);
                setY(center.y - height / 2);
                setPivot(width / 2f, height / 2f);
                setRotation(rotationAngle);
            }
            else
            {
                center = getCenterPosition();
            }

            // Reports contentLayer's size after the resize.
            onResized(contentLayer.getWidth(), contentLayer.getHeight());
		}
		
	};

    /** replays an empty resize gesture so the layout and center get recalculated */
    public void performResizeGesture()
    {
        // Runs after 200 ms. A throwaway view tagged RESIZE gives onTouchDown its mode, the zero
        // move lays content out at its recorded size, and onTouchUp recomputes the center and
        // calls onResized.
        postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                View resizeView = new View(getContext());
                resizeView.setTag(ResizeMode.RESIZE);
                ((TouchListener) resizeTouchListener).onTouchDown(resizeView, null);
                ((TouchListener) resizeTouchListener).onTouchMove(null, null, null, null, new Point(0, 0));
                ((TouchListener) resizeTouchListener).onTouchUp(null, null);
            }
        }, 200);
    }

    /**
     * Margins are half a button, so a button centered on a content corner stays inside the
     * container. Right and bottom get one extra pixel: a 41 pixel resize handle gives paddingRight
     * 21.
     */
    protected void updateDecorSizes()
    {
        paddingRight = resizeHandle.getMeasuredWidth() / 2 + 1;
        paddingBottom = resizeHandle.getMeasuredHeight() / 2 + 1;
        paddingLeft = closeButton.getMeasuredWidth() / 2;
        paddingTop = closeButton.getMeasuredHeight() / 2;

        setViewMargins(contentLayer, paddingLeft, paddingTop, paddingRight, paddingBottom);

        updateHandlePositions();
    }

    public void setPivot(float pivotX, float pivotY)
    {
        setPivotX(pivotX);
        setPivotY(pivotY);
    };

	/**
	 * Bounds are kept only for the next moveWithinBounds. The Rect is stored, not copied.
	 */
	public void setSnapBounds(Rect snap, float scale)
	{
		pendingSnap = new SnapBounds(snap, scale);
	}

    /**
     * Hook called once when a drag starts, before the first drag move is applied.
     */
    protected void onMoveStart()
    {

    }

    protected void onResizeStart()
    {

    }

    protected void onRotationFinished()
    {

    }

    protected void onRotationStart()
    {

    }

    protected void onContentSizeChanged(int width, int height)
    {

    }

	/**
	 * Measures this container and takes the larger of its measured and initial size. The position
	 * is clamped so the box stays inside the snap bounds, if set, or the parent, inset by
	 * extraPadding. With parent width 500, width 200 and padding 10, x stays in 10..290.
	 */
	public void moveWithinBounds(View view, float x, float y)
	{

		measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        int width = Math.max(getMeasuredWidth(), getInitialWidth());
		int height = Math.max(getMeasuredHeight(), getInitialHeight());

		if (pendingSnap != null)
		{
            // Snap bounds are divided by their scale; a 1200 pixel wide rect at scale 2 allows 600
            // units. When the box is larger than the room, the upper bound wins and x can drop
            // below the padding.
            x = Math.min(Math.max(extraPadding.left, x), pendingSnap.getScaledWidth() - width - extraPadding.right);
            y = Math.min(Math.max(extraPadding.top, y), pendingSnap.getScaledHeight() - height - extraPadding.bottom);

            pendingSnap.clear();
			pendingSnap = null;
		}
		else
		{
            x = Math.min(Math.max(extraPadding.left, x), parentWidth - width - extraPadding.right);
            y = Math.min(Math.max(extraPadding.top, y), parentHeight - height - extraPadding.bottom);
		}

        ViewHelper.setX(this, x);
        ViewHelper.setY(this, y);
	}


	/**
	 * Snap rectangle together with the scale it was measured at, consumed once by
	 * moveWithinBounds.
	 */
	private class SnapBounds
	{
        public Rect bounds;
        public float scale;

        public void clear()
        {
            bounds = null;
            scale = 1.0f;
        }

        private SnapBounds(Rect bounds, float scale)
		{
            this.bounds = bounds;
            this.scale = scale;
		}

		public float getScaledWidth()
		{
            return bounds.width() / scale;
		}

		public float getScaledHeight()
		{
            return bounds.height() / scale;
		}
	}

	protected View getContentView()
	{
		return contentLayer;
	}

	/**
	 * Edits the view's existing layout params in place and sets them again so the change triggers
	 * a layout. The view must already have params.
	 */
	protected void setViewSize(View view, int width, int height)
	{
		android.view.ViewGroup.LayoutParams def = view.getLayoutParams();
		def.width = width;
		def.height = height;
		view.setLayoutParams(def);
	}

	/**
	 * The params must be FrameLayout.LayoutParams, as initViews gives contentLayer.
	 */
	protected void setViewMargins(View view, int leftMargin, int topMargin, int rightMargin, int bottomMargin)
	{
		android.widget.FrameLayout.LayoutParams def = (android.widget.FrameLayout.LayoutParams)view.getLayoutParams();
		def.leftMargin = leftMargin;
		def.rightMargin = rightMargin;
		def.topMargin = topMargin;
		def.bottomMargin = bottomMargin;
		view.setLayoutParams(def);
	}

    /**
     * Stands in for the normal layout request. It measures this container unconstrained and lays
     * it out in place. For an image item with measured content, right and bottom come from the
     * paddings plus the content size; otherwise the current bounds are kept. Failures are logged,
     * not thrown.
     */
    private void layoutSelf()
    {
        try
        {
            // Without the flag, a measure with unchanged specs is skipped and new content keeps no
            // size.
            forceLayout();
            measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            if (imageItemView && contentLayer != null && contentLayer.getMeasuredWidth() > 0 && contentLayer.getMeasuredHeight() > 0)
            {
                layout(getLeft(), getTop(), paddingLeft + contentLayer.getMeasuredWidth() + paddingRight,
                       paddingTop + contentLayer.getMeasuredHeight() + paddingBottom);
            }
            else
            {
                layout(getLeft(), getTop(), getRight(), getBottom());
            }

        }
        catch (Exception err)
        {
            Logger.error(getClass(), "requestLayoutCustom");
        }

    }

    /**
     * Measures with the given specs and places the view at (x, y) at its measured size. Failures
     * are logged and swallowed.
     */
    private void measureAndLayoutView(View view, int x, int y, int widthSpec, int heightSpec)
    {
        try
        {
            view.measure(widthSpec, heightSpec);
            view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
        }
        catch (Exception err)
        {
            Logger.error(getClass(), "requestLayoutCustom params");
        }

    }

    /**
     * Needed because this class's requestLayout never passes the request up to the parent.
     */
    protected void requestParentLayout()
    {
        try
        {
            ViewGroup parentGroup = ViewUtils.getParentGroup(this);

            if (parentGroup != null)
            {
                parentGroup.requestLayout();
            }

        }
        catch (Exception err)
        {
            Logger.error(getClass(), "requestLayoutParent");
        }


    }

    protected void onPositionChanged(int x, int y)
    {

    }

    protected void onMoveEnd(float x, float y)
    {

    }


	/**
	 * Once attached, getParent is set, so bounds can come from the parent frame rather than the
	 * screen.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		updateBounds();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        updateScreenSize();
	}



    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

        updateBounds();

		// requestLayout is posted to run after the current size change finishes, rather than
		// during it.
		new Handler().post(new Runnable()
		{
			
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

    /**
     * Before the next draw, centers each handle on a corner or edge midpoint of contentLayer,
     * offset by half its size divided by the total scale. Content right 300, a 40 pixel handle and
     * scale 2 give x 290. Edge midpoints use half of this container's right or bottom.
     */
    protected void updateHandlePositions()
    {
        ViewUtils.runOnPreDraw(contentLayer, new Runnable()
        {
            @Override
            public void run()
            {
                if (!resizing)
                {
                    ViewHelper.setX(resizeHandle, (contentLayer.getRight() - resizeHandle.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                    ViewHelper.setY(resizeHandle, (contentLayer.getBottom() - resizeHandle.getHeight() / (2 * ViewUtils.getTotalScaleY(ResizeableViewContainer.this))));
                }

                ViewHelper.setX(anchorHandle, (contentLayer.getRight() - anchorHandle.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                ViewHelper.setY(anchorHandle, (contentLayer.getBottom() - anchorHandle.getHeight() / (2 * ViewUtils.getTotalScaleY(ResizeableViewContainer.this))));

                if (rotatable)
                {
                    ViewHelper.setX(rightEdgeHandle, (contentLayer.getRight() - rightEdgeHandle.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                    ViewHelper.setY(rightEdgeHandle, (getBottom() / 2 - rightEdgeHandle.getHeight() / (2 * ViewUtils.getTotalScaleY(ResizeableViewContainer.this))));

                    if (!resizing)
                    {
                        ViewHelper.setX(verticalResizeHandle, (getRight() / 2 - verticalResizeHandle.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                        ViewHelper.setY(verticalResizeHandle, (contentLayer.getBottom() - verticalResizeHandle.getHeight() / (2 * ViewUtils.getTotalScaleY(ResizeableViewContainer.this))));


                        ViewHelper.setX(horizontalResizeHandle, (contentLayer.getRight() - horizontalResizeHandle.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                        ViewHelper.setY(horizontalResizeHandle, (getBottom() / 2 - horizontalResizeHandle.getHeight() / (2 * ViewUtils.getTotalScaleY(ResizeableViewContainer.this))));
                    }

                    ViewHelper.setX(bottomEdgeHandle, (getRight() / 2 - bottomEdgeHandle.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                    ViewHelper.setY(bottomEdgeHandle, (contentLayer.getBottom() - bottomEdgeHandle.getHeight() / (2 * ViewUtils.getTotalScaleY(ResizeableViewContainer.this))));

                    ViewHelper.setX(rotateHandle, (contentLayer.getRight() - rotateHandle.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                    ViewHelper.setY(rotateHandle, (contentLayer.getTop() - rotateHandle.getHeight() / (2 * ViewUtils.getTotalScaleY(ResizeableViewContainer.this))));

                    if (settingsButton != null)
                    {
                        ViewHelper.setX(settingsButton, (contentLayer.getLeft() - settingsButton.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                        ViewHelper.setY(settingsButton, (contentLayer.getBottom() - settingsButton.getHeight() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                    }
                }

                ViewHelper.setX(closeButton, (contentLayer.getLeft() - closeButton.getWidth() / (2 * ViewUtils.getTotalScaleX(ResizeableViewContainer.this))));
                ViewHelper.setY(closeButton, (contentLayer.getTop() - closeButton.getHeight() / (2 * ViewUtils.getTotalScaleY(ResizeableViewContainer.this))));

                // Calls the overridden requestLayout, that is layoutSelf.
                requestLayout();
            }
        });
    }

	/**
	 * Never calls super. Instead of scheduling a pass up the tree, it measures and lays out this
	 * view at once; the parent must be asked through requestParentLayout.
	 */
	@Override
	public void requestLayout() {

        layoutSelf();
	}

	public void setContentPadding(int left, int top, int right, int bottom)
	{
		contentLayer.setPadding(left, top, right, bottom);
	}
	
	/**
	 * Order is listener, then state, then handle visibility. Handle counter-rotation is refreshed
	 * only when selecting.
	 */
	public void setItemSelected(boolean selected)
	{
        notifySelectedChanged(selected);
		this.selected = selected;
		updateVisibility();

        if (selected)
        {
            updateRotationHandles();
        }
	}

    /**
     * Before the next draw, passes the container's rotation to the settings, close and rotate
     * buttons. All three must exist, so nothing happens for items that are not rotatable.
     */
    private void updateRotationHandles()
    {
        ViewUtils.runOnPreDraw(ResizeableViewContainer.this, new Runnable()
        {
            @Override
            public void run()
            {
                float rotation = ResizeableViewContainer.this.getRotation();

                if (settingsButton != null && closeButton != null && rotateHandle != null)
                {
                    settingsButton.setCounterRotation(rotation);
                    closeButton.setCounterRotation(rotation);
                    rotateHandle.setCounterRotation(rotation);


                    rotateHandle.invalidate();
                    settingsButton.invalidate();
                    closeButton.invalidate();
                }
            }
        });
    }

    @Override
    public boolean isSelected()
	{
		return selected;
	}

    public void setDialogListener(final SettingsDialogListener dialogListener)
    {
        this.dialogListener = dialogListener;
    }

    private OnClickListener settingsClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (dialogListener != null)
            {
                dialogListener.showSettingsDialog();
            }
        }
    };

    /**
     * The Rect is stored, not copied, so the caller's later changes affect clamping. It must not
     * be null, since dragging and clamping read it.
     */
    public void setExtraPadding(Rect extraPadding)
    {
        this.extraPadding = extraPadding;
    }

    /**
     * A negative canvas left becomes a positive x. y is the AppSettings top offset minus canvas
     * top, divided by scale: left -200, top -100, offset 50 and scale 2 give (100, 75). The view
     * is clamped by moveWithinBounds, but the unclamped point is returned.
     */
    public Point computeLeftTopOffset(Rect canvasRect, float canvasScale)
    {
        AppSettings appSettings = AppSettings.getInstance();

        int x = Math.round(-Math.min(canvasRect.left, 0) / canvasScale);
        int offsetY = -canvasRect.top;
        int y = Math.round((appSettings.getTopOffset() + offsetY) / canvasScale);

        x = Math.abs(x);
        y = Math.abs(y);

        moveWithinBounds(this, x, y);

        return new Point(x, y);
    }

    /**
     * Centers the container on the event's local point and clamps it to the parent less
     * extraPadding. moveWithinBounds then clamps again.
     */
    public void setPositionFrom(MotionEvent event)
    {
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        int width = Math.max(getMeasuredWidth(), getInitialWidth());
        int height = Math.max(getMeasuredHeight(), getInitialHeight());

        float x = event.getX() - width / 2;
        float y = event.getY() - height / 2;

        x = Math.min(Math.max(extraPadding.left, x), parentWidth - width - extraPadding.right);
        y = Math.min(Math.max(extraPadding.top, y), parentHeight - height - extraPadding.bottom);

        moveWithinBounds(this, x, y);
    }

    /**
     * Places the item around the display center in canvas units, shifted by half the scaled object
     * height and, on x, by the correction. Canvas left -100, top -50, display 1080x1920, height
     * 100, scale 1 and correction 0 give (590, 960).
     */
    public Point computeCenterOffset(Rect canvasRect, float canvasScale, float smartObjHeight)
    {
        float correction = getResources().getDimension(R.dimen.smart_obj_correction) * canvasScale;
        AppSettings appSettings = AppSettings.getInstance();
        float halfObjectOffset = -(smartObjHeight * canvasScale) / 2;

        int x = Math.round((-canvasRect.left + appSettings.getDisplaySize().x / 2 + halfObjectOffset - correction) / canvasScale);
        int offsetY = -canvasRect.top;
        int y = Math.round((appSettings.getDisplaySize().y / 2 + offsetY + halfObjectOffset) / canvasScale);

        x = Math.abs(x);
        y = Math.abs(y);

        moveWithinBounds(this, x, y);

        return new Point(x, y);
    }

    public void setContentSize(int width, int height)
    {
        setViewSize(contentLayer, width, height);
        updateHandlePositions();
        onContentSizeChanged(width, height);
    }

    /**
     * The given size is the content size; the paddings are added before centering. Center
     * (500,400), content 200x100 and paddings 20/20/21/21 give a 241x141 box at (379.5, 329.5).
     */
    public void setCenteredPosition(float centerX, float centerY, float width, float height)
    {
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

        width = paddingLeft + width + paddingRight;
        height = paddingTop + height + paddingBottom;

        float x = centerX - width / 2;
        float y = centerY - height / 2;

        ViewHelper.setX(this, x);
        ViewHelper.setY(this, y);
    }

    protected void setSettingsButtonVisibility(int visibility)
    {
        if (settingsButton != null)
        {
            settingsButton.setVisibility(visibility);
        }
    }

    /**
     * Truncates the float position to int.
     */
    public Point getPosition()
    {
        int x = (int) ViewHelper.getX(this);
        int y = (int) ViewHelper.getY(this);

        return new Point(x, y);
    }

    public PointF getPositionF()
    {
        float x = ViewHelper.getX(this);
        float y = ViewHelper.getY(this);

        return new PointF(x, y);
    }

    /**
     * Returns the live Rect. Changes to it affect drag bounds, and updateBounds overwrites its
     * right and bottom.
     */
    public Rect getRestrictPositionRect()
    {
        return restrictRect;
    }

    public void setOnSelectedStateChangeListener(OnSelectedStateChangeListener onSelectedStateChangeListener)
    {
        this.onSelectedStateChangeListener = onSelectedStateChangeListener;
    }

    public void setOnCloseListener(OnCloseListener onCloseListener)
    {
        this.onCloseListener = onCloseListener;
    }

    /**
     * Only stores the angle. The view's rotation is applied on the next rotation gesture or the
     * next resize of a rotated item.
     */
    public void setRotationAngle(float rotationAngle)
    {
    	this.rotationAngle = rotationAngle;
    }

	/**
	 * Folds angles above 360 back into range and stores the result: 750 becomes 30. Exactly 360
	 * and negative angles are returned unchanged.
	 */
	public float getRotationAngle()
	{
		if (rotationAngle > 360)
		{
			int rounds = (int) (rotationAngle / 360);

			rotationAngle -= rounds * 360;
		}
		return rotationAngle;
	}

    /**
     * Also switches rotated dragging and the extra handle tests in dispatchTouchEvent.
     */
    public void setRotatable(boolean rotatable)
    {
    	this.rotatable = rotatable;
    }

    public interface OnSelectedStateChangeListener<T extends ResizeableViewContainer>
    {
        public void onSelectedStateChanged(T view, boolean selected);
    }


    public interface OnCloseListener<T extends ResizeableViewContainer>
	{
		public void onClose(T view);
	}

    /**
     * Applied at once, whether or not the item is selected.
     */
    public void setCloseViewVisible(boolean closeViewVisible)
    {
        this.closeViewVisible = closeViewVisible;
        updateCloseVisibility();
    }

    public void setResizeHorizontalViewVisible(boolean resizeViewVisible)
    {
        this.resizeHorizontalVisible = resizeViewVisible;
        updateResizeHorizontalVisibility();
    }

    public void setResizeVerticalViewVisible(boolean resizeViewVisible)
    {
        this.resizeVerticalVisible = resizeViewVisible;
        updateResizeVerticalVisibility();
    }

    public void setIsImageItemView(boolean imageItemView)
    {
        this.imageItemView = imageItemView;
    }

    /**
     * Replaces any previous content. The new view fills contentLayer, and the handles are
     * repositioned before the next draw.
     */
    public void setContentView(View view)
    {
        view.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        contentLayer.removeAllViews();
        contentLayer.addView(view);

        updateHandlePositions();
    }

}
