/*
 * Wraps caller content in an inflated frame with top and bottom arrow images and places it above
 * or below an anchor view. The constructor builds the frame, makes the window focusable and
 * outside-touchable, and installs a touch interceptor that dismisses on a press outside the
 * content. showAt waits for the anchor's pre-draw and one posted step, then positionAt computes
 * popupX and popupY from the anchor's rectangle, the offsets and the popup size, and hides or
 * moves the arrows. updatePosition reapplies that computation to a window that is already shown.
 * Subclasses can supply their own size through getPopupWidth and getPopupHeight.
 */
package com.brivirel.notepad.view.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.xternal.multiwindow.MultiWindowExtensionManager;
import com.brivirel.notepad.xternal.multiwindow.MultiWindowExtensionModule;

/**
 * AnchoredPopup is a generic popup-window feature
 *
 */
public class AnchoredPopup extends PopupWindow {

    /**
     * TOP puts the popup above the anchor with the bottom arrow; BOTTOM, the default, puts it
     * below with the top arrow.
     */
    public static enum Placement {
        BOTTOM, TOP
    }

    private Placement arrowPosition = Placement.BOTTOM;
    private boolean arrowEnabled = true;
    /**
     * These are window coordinates, written by positionAt and read by showAt and updatePosition.
     */
    private int popupX;
    private int popupY;
    /**
     * Pixel gaps between the anchor and the popup: topOffset applies only with TOP, bottomOffset
     * only with BOTTOM.
     */
    protected int topOffset;
    /**
     * The cached size starts at 300 by 200 dp and is kept in step by the setWidth and setHeight
     * overrides.
     */
    private int popupWidth;
    private int popupHeight;
    private int bottomOffset;
    private Context context;

    protected View contentView;

    // anchor view
    protected View anchor;

    /**
     * Set as the window's touch interceptor, so a true result consumes the event before the
     * content sees it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean touched = false;
            switch (event.getAction()) {
                // if user touch outside contentView - hide popup
                case MotionEvent.ACTION_DOWN:
                    // A press outside the content rectangle dismisses the popup and consumes the
                    // press. A press inside, or any press while outside touches are disabled, goes
                    // to onAnchorTouch.
                    if (!isInsideContent(event) && isOutsideTouchable()) {
                        dismiss();
                        touched = true;
                    } else {
                        touched = onAnchorTouch(v, event);
                    }
                    break;
                // ACTION_OUTSIDE is returned unconsumed; every other action goes to onAnchorTouch.
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                default:
                    touched = onAnchorTouch(v, event);
                    break;
            }

            return touched;
        }

    };

    public AnchoredPopup(View anchor) {
        this(anchor, null);
    }

    public AnchoredPopup(View anchor, View contentView) {
        // setup context
        this.context = anchor.getContext();

        // The frame becomes the window content. contentContainer must be found before
        // setContentView runs below, so caller views land inside the frame.
        View inflatedView = View.inflate(context, R.layout.base_anchored_popup, null);
        super.setContentView(inflatedView);

        contentContainer = (ViewGroup) inflatedView.findViewById(R.id.content);
        contentContainer.getLayoutParams();

        arrowTop = (ImageView) inflatedView.findViewById(R.id.arrow_top);
        arrowBottom = (ImageView) inflatedView.findViewById(R.id.arrow_bottom);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            com.nineoldandroids.view.ViewHelper.setRotation(arrowBottom, 180.0F);
        }
        if (contentView != null) {
            setContentView(contentView);
        }

        this.anchor = anchor;
        // This calls the superclass directly, because the override below paints the content
        // container, not the window.
        super.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setOutsideTouchable(true);
        setFocusable(true);
        setTouchInterceptor(touchListener);

        popupWidth = ViewUtils.dpToPx(context, 300);
        popupHeight = ViewUtils.dpToPx(context, 200);

    }

    /**
     * Set offsets in dp
     */
    public void setOffsetsDp(int topDp, int bottomDp) {
        setOffsets(ViewUtils.dpToPx(context, topDp), ViewUtils.dpToPx(context, bottomDp));
    }

    /**
     * Override this method to handle touch events passed to the popup
     * 
     * @return true if the event was consumed, false otherwise
     */
    public boolean onAnchorTouch(View view, MotionEvent event) {
        return false;
    }

    /**
     * Searches only the caller's content view, not the arrow frame, so a content view must be set
     * first.
     */
    public View findViewById(int resId) {
        return contentView.findViewById(resId);
    }

    protected ViewGroup contentContainer;

    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public void setArrowPosition(Placement position) {
        arrowPosition = position;
    }

    public void setArrowEnabled(boolean enabled) {
        arrowEnabled = enabled;
    }

    /**
     * Uses the event's raw screen coordinates, not coordinates relative to the touched view.
     */
    protected boolean isInsideContent(MotionEvent event) {
        int evX = (int) event.getRawX();
        int evY = (int) event.getRawY();

        return ViewUtils.containsPoint(contentView, evX, evY);
    }

    public void setOffsets(int top, int bottom) {
        topOffset = top;
        bottomOffset = bottom;
    }

    /**
     * Used to show popup after or before parent layer has been drawn
     */
    public void showAt(final View anchor) {
        // Positioning waits for the anchor's pre-draw and then one posted step. It is skipped when
        // ViewUtils.getParentGroup returns null, so a detached anchor never shows the popup.
        if (!isShowing()) {
            ViewUtils.runOnPreDraw(anchor, new Runnable() {
                @Override
                public void run() {
                    anchor.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ViewUtils.getParentGroup(anchor) != null) {
                                positionAt(anchor);
                                showAtLocation(anchor, 0, popupX, popupY);
                            }
                        }
                    });
                }
            });

            anchor.invalidate();
        }
    }

    /**
     * Recomputes the position from the stored anchor and applies both position and size through
     * update.
     */
    public void updatePosition() {
        positionAt(anchor);
        update(popupX, popupY, getPopupWidth(), getPopupHeight());
    }

    public void setContentBackgroundColor(int color) {
        contentContainer.setBackgroundColor(color);
    }

    /**
     * Position popup relative to anchor view
     * 
     * @param anchor - anchor relative to view will position popup
     */
    protected void positionAt(View anchor) {
        int[] loc = new int[2];

        // When a multi-window module is present, its window origin is subtracted from the anchor's
        // global corner, so the coordinates are relative to that window.
        Rect viewRect = ViewUtils.getGlobalRect(anchor);
        loc[0] = viewRect.left;
        loc[1] = viewRect.top;

        ImageView arrow;

        MultiWindowExtensionModule multiWindowSupportModule = MultiWindowExtensionManager.getMultiWindowSupportModule();
        if (multiWindowSupportModule != null) {
            loc[0] -= multiWindowSupportModule.getWindowRect().left;
            loc[1] -= multiWindowSupportModule.getWindowRect().top;
        }

        float anchorCenterX = anchor.getWidth() * ViewUtils.getTotalScaleX(anchor) / 2;

        switch (arrowPosition) {
            case TOP:
                // The popup's bottom edge sits topOffset above the anchor's top edge.
                popupY = loc[1] - getPopupHeight() - topOffset;
                arrow = arrowBottom;
                arrowTop.setVisibility(View.GONE);
                break;
            case BOTTOM:
            default:
                popupY = (int) (anchor.getHeight() * ViewUtils.getTotalScaleX(anchor) + loc[1]) + bottomOffset;
                arrow = arrowTop;
                arrowBottom.setVisibility(View.GONE);
                break;
        }

        // Centres the popup on the anchor. With an anchor at left 100, width 200 (anchorCenterX
        // 100) and a 300 px popup, popupX = 100 + 100 - 150 = 50. popupX itself is not clamped
        // here.
        popupX = (int) (loc[0] + anchorCenterX) - getPopupWidth() / 2;

        if (arrowEnabled) {
            int screenWidth = AppSettings.getInstance().getScreenSize().x;

            // With a screen width of 1080 and popupX 50, this is min(50, 780) = 50, then max(0,
            // 50) = 50.
            int clampedX = Math.max(0, Math.min(popupX, screenWidth - getPopupWidth()));

            arrow.measure(0, 0);
            int arrowCenter = arrow.getMeasuredWidth() / 2;
            arrow.setVisibility(View.VISIBLE);

            // arrow center relative to the popup kept on screen
            float pos = anchorCenterX - arrowCenter - clampedX;

            // Continuing with a 20 px arrow: pos = 100 - 10 - 50 = 40, so X = 140 and the arrow
            // centre sits at 150 inside the frame, under the anchor centre at 200.
            com.nineoldandroids.view.ViewHelper.setX(arrow, loc[0] + pos);
        } else {
            arrow.setVisibility(View.GONE);
        }

        // Sizes are read through the getters, so a subclass's values become the window size.
        popupWidth = getPopupWidth();
        popupHeight = getPopupHeight();
        setWidth(getPopupWidth());
        setHeight(getPopupHeight());
    }

    public void show() {
        showAt(anchor);
    }

    protected ImageView arrowTop;
    protected ImageView arrowBottom;

    public void setContentBackgroundRes(final int resId) {
        setContentBackgroundColor(getContext().getResources().getColor(resId));
    }

    /**
     * Dismissal is posted to the anchor's queue, so isShowing stays true until it runs; an
     * exception from the platform dismiss is logged.
     */
    @Override
    public void dismiss() {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AnchoredPopup.super.dismiss();
                } catch (Exception e) {
                    Logger.error(AnchoredPopup.class, e);
                }
            }
        });

    }

    public Context getContext() {
        return context;
    }

    public void setWidthDp(int widthDp) {
        setWidth(ViewUtils.dpToPx(getContext(), widthDp));
    }

    /**
     * positionAt and updatePosition read the size through this hook.
     */
    protected int getPopupWidth() {
        return popupWidth;
    }

    public void setHeightDp(int heightDp) {
        setHeight(ViewUtils.dpToPx(getContext(), heightDp));
    }

    protected int getPopupHeight() {
        return popupHeight;
    }

    /**
     * Returns the caller's view, not the inflated frame the window holds.
     */
    @Override
    public View getContentView() {
        return contentView;
    }

    public void toggle() {
        if (isShowing()) {
            dismiss();
        } else {
            show();
        }
    }

    protected int getArrowBottomHeight() {
        arrowBottom.measure(0, 0);
        return arrowBottom.getMeasuredHeight();
    }

    /**
     * Styles the content container and leaves the window background transparent.
     */
    @Override
    public void setBackgroundDrawable(Drawable background) {
        contentContainer.setBackgroundDrawable(background);
    }

    /**
     * Null is ignored. Once the frame exists, the view replaces what the container held; before
     * that, it becomes the window content directly.
     */
    @Override
    public void setContentView(View contentView) {
        if (contentView != null) {
            this.contentView = contentView;
            if (contentContainer != null) {
                contentContainer.removeAllViews();
                contentContainer.addView(contentView);
            } else {
                super.setContentView(contentView);
            }
        }

    }

    @Override
    public void setHeight(int height) {
        popupHeight = height;
        super.setHeight(height);
    }

    @Override
    public void setWidth(int width) {
        popupWidth = width;
        super.setWidth(width);
    }

    /**
     * Any exception from the platform call is logged and not rethrown.
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        Logger.debug(AnchoredPopup.class, "parent view = " + parent);
        try {
            super.showAtLocation(parent, gravity, x, y);
        } catch (Exception e) {
            Logger.error(AnchoredPopup.class, e);
        }
    }
}
