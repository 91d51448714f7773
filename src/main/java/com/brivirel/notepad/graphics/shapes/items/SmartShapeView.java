/*
 * Wraps one ShapeView, chosen by the item's shape type, in the resizable container's content
 * layer. The container's move, resize and rotation callbacks write the new position, size and
 * angle back into the SmartItem, move its pivot to the new centre and show the settings button.
 * bindItem places and sizes the view from the item and creates the shape view on its first call.
 * The style setters change the item and then redraw through refreshShape. Selection decides
 * whether the settings button shows, with a hide that is delayed and can be cancelled.
 */
package com.brivirel.notepad.graphics.shapes.items;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.shapes.SmartItem;
import com.brivirel.notepad.graphics.shapes2.ArrowShape;
import com.brivirel.notepad.graphics.shapes2.LineShape;
import com.brivirel.notepad.graphics.shapes2.OvalShape;
import com.brivirel.notepad.graphics.shapes2.ShapeView;
import com.brivirel.notepad.graphics.shapes2.SquareShape;
import com.brivirel.notepad.graphics.shapes2.TriangleShape;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.ResizeableViewContainer;
import com.nineoldandroids.view.ViewHelper;

/**
 * Resizable, rotatable container for one shape view. It keeps its SmartItem in step with moves,
 * resizes, rotation and style changes.
 */
public class SmartShapeView extends ResizeableViewContainer {

    /**
     * The model that every geometry and style change is written into. initViews replaces a null
     * item with a default one.
     */
    protected SmartItem smartItem;

    /**
     * Null until the first bindItem, so refreshShape does nothing before then.
     */
    private ShapeView shapeView;

    /**
     * Adds nothing to OnSelectedStateChangeListener and only gives it this class's name.
     */
    public interface SmartItemListener extends OnSelectedStateChangeListener {

    }

    // selection flag
    private boolean selected = false;

    public SmartShapeView(Context context, SmartItem smartItem, boolean selected) {
        super(context);
        this.smartItem = smartItem;
        this.selected = selected;
    }

    /**
     * Returns null for any shape type not listed here.
     */
    private ShapeView createShape(SmartItem smartItem) {
        // Switching on a null shape type would throw a NullPointerException, as any switch on a
        // null enum does.
        SmartItem.ShapeType shapeType = smartItem.getShapeType();
        ShapeView shapeView = null;
        switch (shapeType) {
            case SQUARE:
                shapeView = new SquareShape(getContext(), smartItem);
                break;
            case OVAL:
                shapeView = new OvalShape(getContext(), smartItem);
                break;
            case TRIANGLE:
                shapeView = new TriangleShape(getContext(), smartItem);
                break;
            case ARROW:
                shapeView = new ArrowShape(getContext(), smartItem);
                break;
            case LINE:
                shapeView = new LineShape(getContext(), smartItem);
                break;
        }
        return shapeView;
    }

    /**
     * Shows the settings button when one exists.
     */
    private void showSettingsPin() {
        if (settingsButton != null) {
            settingsButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Hides the settings button when one exists, keeping its layout space.
     */
    private void hideSettingsPin() {
        if (settingsButton != null) {
            settingsButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Applies the item's stored rotation about the view's center. For example, a 200x100 view
     * pivots at (100,50). Before layout the bounds are 0, so the pivot would be (0,0).
     */
    private void applyRotation() {
        // The container's rotationAngle takes the stored angle, and onRotationFinished writes it
        // back to the item after a gesture.
        rotationAngle = smartItem.getRotationAngle();

        // Integer division rounds down, so a 201-pixel-wide view pivots at x=100.
        setPivotX(((getRight() - getLeft()) / 2));
        setPivotY(((getBottom() - getTop()) / 2));

        setRotation(rotationAngle);
    }

    @Override
    protected void initViews() {
        setRotatable(true);
        super.initViews();

        Resources res = getResources();
        // A null item is replaced by a default one so the calls below can use it.
        if (smartItem == null) {
            smartItem = new SmartItem();
        }
        // An empty item rect means no stored size, so the default dimension resources size both
        // the item and the content.
        if (smartItem.getItemRect().isEmpty()) {
            setDefaultSize((int) res.getDimension(R.dimen.smart_item_default_width),
                    (int) res.getDimension(R.dimen.smart_item_default_height));
        }

        setResizeHorizontalViewVisible(true);
        setResizeVerticalViewVisible(true);

        closeButton.setOnClickListener(closeClickListener);

        setItemSelected(selected);
        // Rotation waits until pre-draw, when layout has given the view real bounds for the pivot.
        ViewUtils.runOnPreDraw(this, new Runnable() {
            @Override
            public void run() {
                applyRotation();
            }
        });

        // Closing removes the item from its parent
        closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The parent is null when the view is already detached, and notifyClose still runs
                // then.
                ViewGroup parent = (ViewGroup) SmartShapeView.this.getParent();
                if (parent != null) {
                    parent.removeView(SmartShapeView.this);
                }
                SmartShapeView.this.notifyClose();
            }
        };
    }
//region Notification about data changes
    @Override
    protected void onMoveEnd(float left, float top) {
        // Positions arrive as floats and are stored rounded. The pivot follows the new center.
        smartItem.moveTo(Math.round(left), Math.round(top));
        smartItem.setPivot(getCenter());
        showSettingsPin();
    }

    @Override
    protected void onContentSizeChanged(int width, int height) {
        // The handles follow the content's new size.
        updateHandlePositions();
    }

    @Override
    protected void onContainerSizeChanged(int containerWidth, int containerHeight) {
        // The container handles the size change first, and the handles are then placed against the
        // new size.
        super.onContainerSizeChanged(containerWidth, containerHeight);
        updateHandlePositions();
    }

    /**
     * The item and the content get the same size, so the model and the view agree from the start.
     */
    protected void setDefaultSize(int defaultItemWidth, int defaultItemHeight) {
        smartItem.setWidth(defaultItemWidth);
        smartItem.setHeight(defaultItemHeight);
        setContentSize(defaultItemWidth, defaultItemHeight);
    }
//endregion

    @Override
    protected void onRotationFinished() {
        // Saves the final angle, then re-centers the pivot.
        smartItem.setRotationAngle(rotationAngle);
        showSettingsPin();
        smartItem.setPivot(getCenter());
    }

    @Override
    public void onSelectionCleared() {
        // The settings button is hidden after a 50 ms delay rather than at once.
        postDelayed(hideAction, 50L);
    }

    @Override
    protected void onResized(int width, int height) {
        // The pivot is read after the new size is stored, from the centre of the resized view.
        smartItem.setWidth(width);
        smartItem.setHeight(height);
        smartItem.setPivot(getCenter());
        showSettingsPin();
    }

    /**
     * A single Runnable instance, so removeCallbacks in setItemSelected can cancel a pending
     * delayed hide.
     */
    private Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hideSettingsPin();
        }
    };

    @Override
    protected void onRotationStart() {
        // Nothing
    }

    public void refreshShape() {
        // Does nothing until bindItem has created the shape view. The style setters below rely on
        // this call to redraw.
        if (shapeView != null) {
            shapeView.setSmartItem(smartItem);
            shapeView.invalidate();
        }
    }

    @Override
    protected void onMoveStart() {
        // Nothing
    }

    /**
     * Shows the settings button and the view whatever the selection state, then asks for handle
     * placement and layout.
     */
    public void layoutSelf() {
        showSettingsPin();

        setVisibility(VISIBLE);

        updateHandlePositions();
        requestLayout();

        ViewUtils.runOnPreDraw(this, new Runnable() {
            @Override
            public void run() {
            // The pivot is read after the requested layout has run, so getCenter reflects the new
            // bounds.
            smartItem.setPivot(getCenter());
            }
        });
    }

    public void bindItem() {
        // The view is placed at the item's stored left and top before its size is applied.
        moveWithinBounds(this, smartItem.getLeft(), smartItem.getTop());

        int itemWidth = smartItem.getWidth();
        int itemHeight = smartItem.getHeight();
        // A zero or negative stored size keeps the current content size, such as the default set
        // in initViews.
        if (itemWidth > 0 && itemHeight > 0 ) {
            setContentSize(itemWidth, itemHeight);
        }

        // The shape view is created only once. Later binds just swap its item, so the first bind
        // fixes its shape type.
        if (shapeView == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            shapeView = createShape(smartItem);
            // The shape fills the content layer and is centred in it.
            contentLayer.addView(shapeView, params);
        } else {
            shapeView.setSmartItem(smartItem);
            shapeView.invalidate();
        }
        // Runs with the current bounds. Before the first layout these are zero, so the pivot is
        // (0,0) until a later rotation pass.
        applyRotation();
    }

    /**
     * These getters read straight from the item, so they show what a style setter stored even
     * before a redraw.
     */
    public int getCurrentFillColor() {
        return smartItem.getFillColor();
    }

    public int getCurrentFillColorAlpha() {
        return smartItem.getFillAlpha();
    }

    public int getCurrentLineColor() {
        return smartItem.getStrokeColor();
    }

    public int getCurrentLineWidth() {
        return smartItem.getStrokeWidth();
    }

    @Override
    public Point getPosition() {
        // Casting truncates any fractional coordinate toward zero.
        int left = (int) ViewHelper.getX(this);
        // The X and Y here include any translation of the view, not only its layout position.
        int top = (int) ViewHelper.getY(this);
        return new Point(left, top);
    }

    public SmartItem getSmartItem() {
        return smartItem;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The settings button is shown on attach only for a selected item.
        if (selected) {
            showSettingsPin();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached view always hides the button, whatever its selection.
        super.onDetachedFromWindow();
        hideSettingsPin();

    }

    @Override
    public void setItemSelected(boolean selected) {
        super.setItemSelected(selected);
        // The button is hidden first. Selecting then shows it, dropping a pending delayed hide,
        // and deselecting hides it after a delay. Unlike the helpers, this line needs
        // settingsButton to be non-null.
        settingsButton.setVisibility(GONE);
        this.selected = selected;
        if (selected) {
            removeCallbacks(hideAction);
            showSettingsPin();
        } else {
            onSelectionCleared();
        }
    }

    /**
     * Each style setter stores the value in the item first. refreshShape then redraws, or, before
     * bindItem, leaves the value for the shape view that bindItem creates.
     */
    public void setLineColor(int lineColor) {
        smartItem.setStrokeColor(lineColor);
        refreshShape();
    }

    public void setLineWidth(int lineWidth) {
        smartItem.setStrokeWidth(lineWidth);
        refreshShape();
    }

    public void setShapeColor(int shapeColor) {
        smartItem.setFillColor(shapeColor);
        refreshShape();
    }

    public void setShapeColorAlpha(int colorAlpha) {
        smartItem.setFillAlpha(colorAlpha);
        refreshShape();
    }


    /**
     * Every handle is rescaled to the zoom and then repositioned, since its placement depends on
     * its scale.
     */
    public void setZoom(float scale) {
        resizeHandle.setScale(scale);
        closeButton.setScale(scale);
        rotateHandle.setScale(scale);
        bottomEdgeHandle.setScale(scale);
        verticalResizeHandle.setScale(scale);
        horizontalResizeHandle.setScale(scale);
        rightEdgeHandle.setScale(scale);
        anchorHandle.setScale(scale);
        settingsButton.setScale(scale);
        updateHandlePositions();
    }
}
