/*
 * Floating editor for one image on the page, built on ImageItemView with rotation, a close button,
 * both resize handles and a settings pin. The pin opens a list, and the choice is reported to an
 * OnToolActionListener as ROTATE or MERGE together with the image's rect. Size and position are
 * read back with every ancestor's view scale undone; that is how ImageLayerView turns the tool's
 * state into item geometry. With no content the tool falls back to a 60dp square, and
 * createRotatedBitmap also advances the selected item's Rotation in ImageItemManager.
 */
package com.brivirel.notepad.graphics.imagetmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.shapes.SettingsDialogListener;
import com.brivirel.notepad.utils.Rotation;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.ImageItemView;

public class ImageToolView extends ImageItemView {

    private boolean autoDismiss = true;
	public ImageToolView(Context context) {
        super(context);
    }

    public ImageToolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Inset read from the cut_tool_padding_left_top dimension; setStartPositionFrom places the
     * tool this far up and left of the touch.
     */
    private int positionMargin;
    
    /**
     * 60dp square, used whenever the tool has no content or a size of zero or less.
     */
    private void resetContentSize() {
        this.contentWidth = ViewUtils.dpToPx(60.0f);
        this.contentHeight = ViewUtils.dpToPx(60.0f);
    }

    @Override
    protected void initViews() {
        setRotatable(true);
        super.initViews();
        updateContentSize();
        positionMargin = (int)getResources().getDimension(
				R.dimen.cut_tool_padding_left_top);

        setCloseViewVisible(true);
        setContentPadding(0, 0, 0, 0);
        setResizeHorizontalViewVisible(true);
        setResizeVerticalViewVisible(true);     
        setSettingsButtonVisibility(VISIBLE);
	}

    private OnToolActionListener toolActionListener;

    /** The settings pin offers the tool's actions: a turn by 90 degrees, or a merge into the page. */
    public void setOnToolActionListener(OnToolActionListener listener) {
        toolActionListener = listener;
        setDialogListener(new SettingsDialogListener() {
            @Override
            public void showSettingsDialog() {
                // Entry 0 is rotate and entry 1 is merge, and the click index maps onto ToolMode
                // in that order.
                CharSequence[] actions = {getContext().getString(R.string.image_rotate), getContext().getString(R.string.image_merge)};
                new AlertDialog.Builder(getContext()).setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (toolActionListener != null) {
                            // The rect is the content view's bounds in the parent layer with scale
                            // undone. If no listener is set when the click arrives, the choice
                            // does nothing.
                            toolActionListener.onToolAction(which == 0 ? ToolMode.ROTATE : ToolMode.MERGE, getTransformedImageViewRect());
                        }
                    }
                }).show();
            }
        });
    }
	    
    @Override
    protected void updateDecorSizes() {
        super.updateDecorSizes();
        setExtraPadding(new Rect(-paddingLeft, -paddingTop, -paddingRight, -paddingBottom));

    };
    /**
     * Left empty and without a super call, so the base class's handling of content size changes
     * does not run.
     */
    @Override
    protected void onContentSizeChanged(int width, int height) {
    }

    @Override
    protected void onContainerSizeChanged(int width, int height) {
        super.onContainerSizeChanged(width, height);
    }

	@Override
	public void onSelectionCleared() {
        super.onSelectionCleared();
        setVisibility(View.GONE);
	}
	/**
	 * Makes the tool visible and places the handles again for its current size.
	 */
	public void show() {
        setVisibility(View.VISIBLE);
        updateHandlePositions();
        requestLayout();
	}
	
    /**
     * Emptying the content also resets the size to 60dp through setContent; the tool is then
     * cleared and hidden.
     */
    public void hideAndClear() {
        updateScreenSize();
        setContent(null);
        onSelectionCleared();
    }

    @Override
    public void setItemSelected(boolean selected) {
        super.setItemSelected(selected);
        if (!selected) {
            onSelectionCleared();
        }
    }



    public interface OnToolActionListener {
        void onToolAction(ToolMode mode, Rect location);
    }




    /**
     * Applies the stored content size, falling back to the 60dp default when either side is zero
     * or less.
     */
    public void updateContentSize() {
        if (contentHeight <= 0 || contentWidth <= 0) {
            resetContentSize();
        }
        
        setContentSize(contentWidth, contentHeight);
	}

    public enum ToolMode {
        INSERT_IMAGE, ROTATE, MERGE
    }

    /**
     * Returns a copy of the content turned 90 degrees and advances the selected item's Rotation
     * with Rotation.next, the value decodeItemBitmap applies when the item is loaded again. It
     * needs both a selected item and a content bitmap.
     */
    public Bitmap createRotatedBitmap() {
        Matrix matrix = new Matrix();
        ImageItem item = ImageItemManager.getInstance().getSelectedItem();
        item.setRotation(Rotation.next(item.getRotation()));
        matrix.postRotate(Rotation.ROTATION_90.getDegrees());
        return Bitmap.createBitmap(content, 0, 0, content.getWidth(),
                content.getHeight(), matrix, true);
    }
    
    @Override
    public int getContentHeight() {
        return contentHeight;
    };
    
    @Override
    public int  getContentWidth() {
        return contentWidth;
    };

    @Override
    public float getRotationAngle() {
        if (rotationAngle > 360) {
            rotationAngle = rotationAngle % 360;
        }
        return rotationAngle;
    }

    /**
     * Bounds of the content view in the parent layer, divided by the scale of the tool and of each
     * ancestor above it. With one ancestor scaled by 2, a left of 100 and a right of 300 become 50
     * and 150. The int casts drop fractions at each level.
     */
    public Rect getTransformedImageViewRect() {
        ViewGroup layer = ViewUtils.getParentGroup(this);
        View v = getContentView();
        Rect bounds = ViewUtils.getRelativeRect(layer, v);
        View currentView = this;

        // undo the scale of this view and of each of its ancestors
        while (currentView != null) {
            double sx = 1d / currentView.getScaleX();
            double sy = 1d / currentView.getScaleY();
            
            double l = bounds.left;
            double r = bounds.right;
            double t = bounds.top;
            double b = bounds.bottom;
            
            // l*sx + (r-l)*sx equals r*sx, so each edge is simply divided by that view's scale.
            bounds.right = (int) (l * sx + (r - l) * sx);
            bounds.bottom = (int) (t * sy + (b - t) * sy);
            bounds.left = (int) (l * sx);
            bounds.top = (int) (t * sy);
          
            currentView = ViewUtils.getParentGroup(currentView);
        }

        return bounds;
    }

    public RectF getTransformedImageViewRectF() {
        // Works like getTransformedImageViewRect but keeps float precision and measures
        // getSuperContentView rather than getContentView.
        View v = getSuperContentView();
        ViewGroup layer = ViewUtils.getParentGroup(this);
        RectF bounds = new RectF(ViewUtils.getRelativeRect(layer, v));
        View currentView = this;

        // undo the scale of this view and of each of its ancestors
        while (currentView != null) {
            float sx = 1 / currentView.getScaleX();
            float sy = 1 / currentView.getScaleY();

            float l = bounds.left;
            float r = bounds.right;
            float t = bounds.top;
            float b = bounds.bottom;

            bounds.right = l * sx + (r - l) * sx;
            bounds.bottom = t * sy + (b - t) * sy;
            bounds.left = (l * sx);
            bounds.top = (t * sy);

            currentView = ViewUtils.getParentGroup(currentView);
        }

        return bounds;
    }

    public int getPositionMargin() {
        return positionMargin;
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    @Override
    public void setContent(Bitmap content) {
        super.setContent(content);
        // Emptying the tool returns its size to the 60dp default.
        if (content == null) {
            resetContentSize();
        }
    }

    @Override
    public void setPositionFrom(MotionEvent ev) {
        super.setPositionFrom(ev);
    }

    /**
     * Places the tool so that the touch falls positionMargin pixels inside its top-left corner.
     */
    public void setStartPositionFrom(MotionEvent ev) {
        super.moveWithinBounds(this,
                (int)ev.getX() - positionMargin,
                (int)ev.getY() - positionMargin);
    }

    /**
     * Gives every handle the page scale, then lays the handles out again.
     */
    public void setZoom(float scale) {
        closeButton.setScale(scale);
        rotateHandle.setScale(scale);
        resizeHandle.setScale(scale);
        horizontalResizeHandle.setScale(scale);
        verticalResizeHandle.setScale(scale);
        anchorHandle.setScale(scale);
        rightEdgeHandle.setScale(scale);
        bottomEdgeHandle.setScale(scale);
        updateHandlePositions();
    }

}
