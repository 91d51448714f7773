/*
 * Hosts the shape that is being placed or edited on the drawing, and the menu that restyles it. A
 * ShapeEvent commits any shape still selected and adds a new SmartShapeView, whose style is copied
 * from the last item; that view then becomes selectedView. The settings dialog binds color
 * buttons, a line-width picker and an opacity seek bar to that view. A touch-down on the layer
 * commits the shape through saveAndRemoveSelected. needSave records that the layer has changed,
 * and getSnapshot lets another thread get the layer's pixels by running the commit and the capture
 * on the main thread.
 */
package com.brivirel.notepad.graphics.shapes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.events.ShapeEvent;
import com.brivirel.notepad.events.SmartObjectWrittenEvent;
import com.brivirel.notepad.data.memento.MementoAction;
import com.brivirel.notepad.data.memento.MementoItem;
import com.brivirel.notepad.data.memento.UndoManager;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.Layer;
import com.brivirel.notepad.graphics.LayerType;
import com.brivirel.notepad.graphics.shapes.items.SmartShapeView;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.utils.HitTestUtils;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.ColorButton;
import com.brivirel.notepad.view.CustomNumberPicker;
import com.brivirel.notepad.view.ResizeableViewContainer;
import com.brivirel.notepad.view.ScalableFrameLayout;
import com.brivirel.notepad.view.toolbar.ShapePickPanel;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Layer that edits one shape at a time. When editing ends, the shape is drawn to a bitmap, posted
 * as a SmartObjectWrittenEvent and removed. Finished shapes therefore do not stay as child views.
 */
public class SmartItemView extends ScalableFrameLayout implements Layer, SettingsDialogListener,
        ShapePickPanel.ShapePickListener {

    /**
     * The one shape being edited, or null when none; every dialog control and the commit path act
     * on it.
     */
    private SmartShapeView selectedView;

    /**
     * Style template for new shapes: loaded from preferences at construction, replaced by each
     * onEvent and stored again by saveAndClose.
     */
    private SmartItem currentItem = null;
    private SmartItem.ShapeType currentItemType = SmartItem.ShapeType.SQUARE;

    /**
     * Set on touch-down, on dialog dismissal with a shape selected, and in saveAndClose; cleared
     * only at the start of getSnapshot.
     */
    private boolean needSave;

    /**
     * Carries the bitmap from the main-thread runnable in getSnapshot back to the waiting caller,
     * which reads it and resets it to null.
     */
    private Bitmap snapshot;

    /**
     * Replaced by a new dialog on every showSettingsDialog call; the reference stays after
     * dismissal.
     */
    private Dialog settingsDialog = null;
    /**
     * One square size shared by every color button; its margins are set in the constructor, so a
     * change here affects all buttons.
     */
    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
            getResources().getDimensionPixelSize(R.dimen.smart_menu_color_button_height),
            getResources().getDimensionPixelSize(R.dimen.smart_menu_color_button_height));
    /**
     * Fill and line buttons of the open dialog, kept so that a click can clear the previous
     * selection; both lists are emptied and refilled each time the dialog is built.
     */
    private ArrayList<ColorButton> fillColorViews;
    private ArrayList<ColorButton> lineColorViews;

    /**
     * Applies the clicked color to the selected shape and makes the clicked button the only
     * selected one in its row; clicks do nothing while no shape is selected.
     */
    private View.OnClickListener lineColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int color = ((ColorButton) v).getColor();
            if (selectedView != null) {
                selectedView.setLineColor(color);
                // Each button whose selection changes is invalidated so that its mark is redrawn.
                for (ColorButton button : lineColorViews) {
                    if (button.hasSelection()) {
                        button.setSelection(false);
                        button.invalidate();
                    }
                }
                ((ColorButton) v).setSelection(true);
                v.invalidate();
            }
        }
    };

    /**
     * Same radio behaviour as the line listener, for the fill row; the no-fill button also uses
     * it.
     */
    private View.OnClickListener fillColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int color = ((ColorButton) v).getColor();
            if (selectedView != null) {
                selectedView.setShapeColor(color);
                for (ColorButton button : fillColorViews) {
                    if (button.hasSelection()) {
                        button.setSelection(false);
                        button.invalidate();
                    }
                }
                ((ColorButton) v).setSelection(true);
                v.invalidate();
            }
        }
    };

    public SmartItemView(Context context) {
        // Margins and both lists must be ready before initView, because buttons read them and
        // initView loads the template item.
        super(context);
        buttonParams.setMargins(10, 10, 10, 10);
        fillColorViews = new ArrayList<>();
        lineColorViews = new ArrayList<>();
        initView();
    }

    /**
     * Deselects selectedView first, so the bitmap shows the shape in its unselected state; callers
     * must ensure selectedView is not null. The bitmap takes the view's measured size, so the view
     * must have been laid out.
     */
    private Bitmap captureView(View capturedView) {
        selectedView.setItemSelected(false);
        capturedView.buildDrawingCache();
        Bitmap viewBitmap = Bitmap.createBitmap(capturedView.getMeasuredWidth(), capturedView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(viewBitmap);
        capturedView.draw(canvas);
        return viewBitmap;
    }

    /**
     * Returns window coordinates for the settings menu: beside the shape, on whichever side has
     * more room.
     */
    private PointF computeMenuPosition(ResizeableViewContainer view) {
        //we need to find top-most left corner of rotated rect
        int xy[] = new int[2];
        AppSettings settings = AppSettings.getInstance();
        view.getLocationInWindow(xy);
        float rotatedOrigin[] = {0, 0};
        Matrix matrix = new Matrix();
        // Maps the view's local origin through its rotation about the pivot, giving where that
        // corner ends up.
        matrix.setRotate(view.getRotationAngle(), view.getPivotX(), view.getPivotY());
        matrix.mapPoints(rotatedOrigin);
        int screenWidth = settings.getScreenSize().x;
        float x = xy[0] + (float) view.getWidth() * ViewUtils.getTotalScaleX(view) / 2 - scale * rotatedOrigin[0];
        float y = xy[1] - scale * rotatedOrigin[1];
        int menuWidth = getResources().getDimensionPixelSize(R.dimen.smart_menu_width);
        //decide right or left placement
        x = (x > screenWidth / 2) ? x - menuWidth - scale * view.getWidth() / 2 : x + scale * view.getWidth() / 2;
        return new PointF(x, y);
    }

    private View createDefaultFillColorButton(String color) {
        return createFillColorButton(color, false);
    }

    private View createUnselectedNoFillButton() {
        return createNoFillButton(false);
    }

    private View createDefaultLineColorButton(String color) {
        return createLineColorButton(color, false);
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse. Each created
     * button is registered in fillColorViews so that the click handler can deselect it later.
     */
    private View createFillColorButton(String color, boolean selection) {
        ColorButton view = new ColorButton(getContext(), ColorButton.ButtonType.Color);
        view.setLayoutParams(buttonParams);
        view.setPadding(10, 10, 10, 10);
        view.setColor(Color.parseColor(color));
        view.setSelection(selection);
        view.setOnClickListener(fillColorClickListener);
        fillColorViews.add(view);
        return view;
    }

    /**
     * Line-row twin of createFillColorButton, registered in lineColorViews.
     */
    private View createLineColorButton(String color, boolean selection) {
        ColorButton view = new ColorButton(getContext(), ColorButton.ButtonType.Color);
        view.setLayoutParams(buttonParams);
        view.setPadding(10, 10, 10, 10);
        view.setColor(Color.parseColor(color));
        view.setSelection(selection);
        view.setOnClickListener(lineColorClickListener);
        lineColorViews.add(view);
        return view;
    }

    /**
     * A Nope-type button with no color set; it shares the fill listener and the fill list, so it
     * takes part in the fill row's single selection.
     */
    private View createNoFillButton(boolean selection) {
        ColorButton view = new ColorButton(getContext(), ColorButton.ButtonType.Nope);
        view.setLayoutParams(buttonParams);
        view.setPadding(10, 10, 10, 10);
        view.setSelection(selection);
        view.setOnClickListener(fillColorClickListener);
        fillColorViews.add(view);
        return view;
    }

    /**
     * Sets listeners, scaling and the settings dialog callback
     * on a newly added item view.
     */
    private SmartShapeView setupSmartItemView(SmartShapeView view) {
        Logger.logDebug("#INV", "initSmartObjView");
        view.setOnSelectedStateChangeListener(new SmartShapeView.OnSelectedStateChangeListener<SmartShapeView>() {
            @Override
            public void onSelectedStateChanged(SmartShapeView itemView, boolean selected) {
            }
        });
        view.setOnCloseListener(new ResizeableViewContainer.OnCloseListener() {
            @Override
            public void onClose(ResizeableViewContainer container) {
                if (container == selectedView || selectedView == null) {
                    selectedView = null;
                }
            }
        });
        view.setSnapBounds(ViewUtils.getGlobalRect(this), scale);
        view.setDialogListener(this);
        view.setRotatable(true);
        view.setVisibility(VISIBLE);
        view.bindItem();
        return view;
    }


    /**
     * Posts the runnable to the main looper and blocks the caller for up to 5000 ms until it
     * finishes. It must not be called on the main thread: the posted runnable could not run until
     * the wait returned, so the caller would wait the full 5 s. Being synchronized, it serves one
     * caller at a time.
     */
    private synchronized void runOnMainThreadAndWait(final Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        final Object lock = new Object();
        runnableDone = false;
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // Exceptions are logged rather than rethrown, so the waiting thread is still
                    // released.
                    runnable.run();
                } catch (Exception e) {
                    Logger.logError(getClass(), e);
                }
                // Setting the flag under the same lock that the waiter checks means a runnable
                // that finishes before the waiter takes the lock is seen through runnableDone, not
                // through a notify that was already missed.
                synchronized (lock) {
                    Logger.logDebug(SmartItemView.class, "notify, tID = " + Thread.currentThread().getId());
                    lock.notify();
                    runnableDone = true;
                }
            }
        });
        synchronized (lock) {
            try {
                if (!runnableDone) {
                    Logger.logDebug(SmartItemView.class, "wait, tID = " + Thread.currentThread().getId());
                    // An interrupt or the timeout both just return; the caller then finds no
                    // snapshot.
                    lock.wait(5000);
                }
            } catch (InterruptedException e) {
                Logger.logWarning(getClass(), e);
            }
        }
    }

    /**
     * Written by the main thread and read by the waiting thread, both inside the lock.
     */
    boolean runnableDone;


    /**
     * Delegates to addSmartItem; the caller stores the result as the selection.
     */
    private SmartShapeView putSmartItemView(SmartItem item) {
        Logger.logDebug("#INV", "putSmartItemView");
        Rect rect = new Rect();
        getGlobalVisibleRect(rect);
        return addSmartItem(item);
    }

    private void initView() {
        // Drawing-cache use here is what getSnapshot relies on to read the layer's pixels.
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(true);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Must run last, because the template item is read from preferences.
        loadCurrentItem();
    }

    private void loadCurrentItem() {
        currentItem = AppPreferences.getInstance().getShapeObject();
    }

    /**
     * Adds the shape as a child first, then configures it, sets its zoom from the current scale,
     * marks it selected and moves its item to an offset computed from the viewport, scale and
     * default item width. It does not set selectedView; onEvent does that with the returned view.
     */
    public SmartShapeView addSmartItem(SmartItem item) {
        Logger.logDebug("#INV", "addSmartView");
        SmartShapeView smartItemView = new SmartShapeView(getContext(), item, true);
        addView(smartItemView);
        SmartShapeView itemView = setupSmartItemView(smartItemView);
        itemView.setZoom(getScale());
        itemView.setItemSelected(true);
        Resources res = getResources();
        Point location = itemView.computeCenterOffset(viewport, scale,
                res.getDimension(R.dimen.smart_item_default_width));
        itemView.getSmartItem().moveTo(location.x, location.y);
        return itemView;
    }

    @Override
    public void pauseLayer() {
        // The dialog is anchored to the shape, so it is closed when the layer pauses.
        dismissSettingsDialog();
    }

    @Override
    public void onScaleChanged(float zoom, Rect viewport) {
        // Only the selected shape is rezoomed; committed shapes are no longer children.
        super.onScaleChanged(zoom, viewport);
        if (selectedView != null) {
            selectedView.setZoom(zoom);
        }
    }

    @Override
    public void resumeLayer() {
    }

    public void onDataLoaded(MementoItem item, MementoAction action) {
    }

    @Override
    public void setMemento(UndoManager memento) {
    }

    public void onLayerEnter(com.brivirel.notepad.graphics.LayerType layerType) {
    }

    /**
     * Returns true if a selected view exists and the touch hits it.
     */
    public boolean isTouchInsideSelected(MotionEvent e) {
        // Uses raw screen coordinates and tests them against the selected view's expanded rect,
        // rotated by its angle.
        float[] point = new float[]{e.getRawX(), e.getRawY()};
        return (selectedView != null) &&
                (HitTestUtils.containsRotatedPoint(point,
                        ViewUtils.getExpandedRect(selectedView),
                        selectedView.getRotationAngle()));
    }

    @Override
    public void showSettingsDialog() {
        // Builds a new dialog on each call; when no shape is selected, nothing happens.
        if (selectedView != null) {
            SmartItem.ShapeType type = selectedView.getSmartItem().getShapeType();
            // The lists must be emptied so that click handlers do not touch buttons from an
            // earlier dialog.
            fillColorViews.clear();
            lineColorViews.clear();
            Resources res = getContext().getResources();
            settingsDialog = new Dialog(getContext(), R.style.DialogSmartColorSettings);

            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.dialog_shape_settings, null);
            final CustomNumberPicker picker =
                    (CustomNumberPicker) dialogView.findViewById(R.id.picker_line_size);
            TextView textOpacity = (TextView) dialogView.findViewById(R.id.text_opacity);
            TextView textFillColor = (TextView) dialogView.findViewById(R.id.text_fill_color);
            ImageView separator = (ImageView) dialogView.findViewById(R.id.delimiter_fill_stroke);
            LinearLayout container =
                    (LinearLayout) dialogView.findViewById(R.id.container_stroke_color);
            LinearLayout fillColors =
                    (LinearLayout) dialogView.findViewById(R.id.container_shape_fill_color);
            picker.setValue((int)ViewUtils.log(selectedView.getCurrentLineWidth(),1.5) + 1);
            picker.setOnValueChangeListener(new CustomNumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(int value) {
                    // A picker value v sets the width to (int) 1.5^v; for example, 4 gives 5.06,
                    // so the width is 5.
                    selectedView.setLineWidth((int) Math.pow(1.5, value));
                }
            });

            String[] colors = res.getStringArray(R.array.colors);
            // The no-fill button comes first in the fill row and is selected when the current fill
            // color is zero.
            if (selectedView.getCurrentFillColor() == 0) {
                View view = createNoFillButton(true);
                fillColors.addView(view);
            } else {
                View view = createUnselectedNoFillButton();
                fillColors.addView(view);
            }
            // Each palette color gets one line button and one fill button, each selected when it
            // equals the shape's current color; a color listed twice would show two selected
            // buttons.
            for (String color : colors) {
                int colorInt = Color.parseColor(color);
                View view;

                if (colorInt == selectedView.getCurrentLineColor()) {
                    view = createLineColorButton(color, true);
                } else view = createDefaultLineColorButton(color);
                container.addView(view);
                if (colorInt == selectedView.getCurrentFillColor()) {
                    view = createFillColorButton(color, true);
                } else view = createDefaultFillColorButton(color);

                fillColors.addView(view);
            }
            DiscreteSeekBar seekBar = (DiscreteSeekBar) dialogView.findViewById(R.id.discrete1);
            // Maps alpha 0..255 onto ten steps, with an upward bias of 0.4: 255 gives 10.4, so 10;
            // 128 gives 5.42, so 5; 115 gives 4.91, so 5; 0 gives 0.
            seekBar.setProgress(Math.round(selectedView.getCurrentFillColorAlpha() * 10.0f / 255.0f + 0.4f));
            seekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
                @Override
                public int transform(int value) {
                    // Shows each step as a percentage, so step 5 reads 50.
                    return value * 10;
                }
            });
            seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
                    if (selectedView != null) {
                        // Integer math back to alpha: step 5 gives 127 and step 10 gives 255.
                        selectedView.setShapeColorAlpha(progress * 255 / 10);
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                }
            });
            // Lines have no fill, so the fill colors, opacity bar, their labels and the separator
            // are hidden.
            if (type == SmartItem.ShapeType.LINE) {
                seekBar.setVisibility(GONE);
                fillColors.setVisibility(GONE);
                textOpacity.setVisibility(GONE);
                textFillColor.setVisibility(GONE);
                separator.setVisibility(GONE);
            }
            settingsDialog.setContentView(dialogView);
            settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    Logger.logDebug("#SmartDB", "on LineDialog dismissed ");
                    // Closing the dialog while a shape is selected counts as a change to save.
                    if (selectedView != null) {
                        needSave = true;
                    }
                }
            });
            // The window width is fixed to the menu width, matching the width that
            // computeMenuPosition reserves for placement.
            settingsDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.smart_menu_width),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            PointF menuPos = computeMenuPosition(selectedView);
            WindowManager.LayoutParams wlp = settingsDialog.getWindow().getAttributes();
            // TOP|LEFT gravity makes x and y absolute offsets from the window's top-left corner.
            wlp.gravity = Gravity.TOP | Gravity.LEFT;
            wlp.x = (int) menuPos.x;
            wlp.y = (int) menuPos.y;
            settingsDialog.show();
        }
    }

    /**
     * Commits the selected shape: closes its dialog, captures it while still attached, posts the
     * bitmap and item in a SmartObjectWrittenEvent, then removes the view and clears the
     * selection. It does nothing when no shape is selected.
     */
    public void saveAndRemoveSelected() {

        if (selectedView != null) {
            dismissSettingsDialog();
            View deleteCandidate = selectedView;
            EventBus.getDefault().post(new SmartObjectWrittenEvent(captureView(deleteCandidate), selectedView.getSmartItem()));
            removeView(deleteCandidate);
            selectedView = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        // A touch-down that neither a child nor this view handled also commits the selected shape.
        if (action == MotionEvent.ACTION_DOWN) {
            if (!handled) {
                saveAndRemoveSelected();
            }
        }
        return handled;
    }


    /**
     * Commits any selected shape, marks the layer changed and stores the template item in
     * preferences.
     */
    public void saveAndClose() {
        saveAndRemoveSelected();
        needSave = true;
        AppPreferences.getInstance().saveShapeObject(currentItem);
    }


    public void dismissSettingsDialog() {
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
    }

    public void onOrientationChanged() {
        // Reopens the dialog after 200 ms so that its position is computed for the new layout; if
        // the shape is no longer selected by then, nothing is shown.
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSettingsDialog();
                }
            }, 200);
        }
    }

    /**
     * Meant to be called off the main thread. It commits any selected shape on the main thread and
     * returns a copy of the drawing cache, which is then dropped there. It returns null if the 5 s
     * wait ends first.
     */
    public Bitmap getSnapshot() {
        Logger.logDebug(SmartItemView.class, "requestSnapshot(): start");
        // Cleared before the capture, so only touches or dismissals that come later mark the layer
        // changed again.
        needSave = false;
        runOnMainThreadAndWait(new Runnable() {
            @Override
            public void run() {
                saveAndRemoveSelected();
                buildDrawingCache();
                // The cache bitmap is copied because destroyDrawingCache releases it on the next
                // line.
                snapshot = getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
                destroyDrawingCache();
            }
        });
        // Read, then reset, so a later call can't return this bitmap again.
        Bitmap localBitmap = snapshot;
        snapshot = null;
        return localBitmap;


    }

    public boolean isNeedSave() {
        Logger.logDebug(SmartItemView.class, "mNeedSave = " + needSave);
        return needSave;
    }

    /**
     * Handler for ShapeEvent posted on the EventBus. It commits the current shape first, then
     * builds the next item with the previous style but the event's shape type, or a default one
     * when there is no template, and makes its view the selection.
     */
    public void onEvent(ShapeEvent shape) {
        currentItemType = shape.getShapeType();
        saveAndRemoveSelected();
        if (currentItem != null) {
            currentItem = new SmartItem(currentItem);
            currentItem.setShapeType(currentItemType);
        } else {
         currentItem = new SmartItem(currentItemType);
        }
        selectedView = putSmartItemView(currentItem);

        selectedView.layoutSelf();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        int action = event.getActionMasked();
        // Consuming the down gesture commits the selected shape and marks the layer changed;
        // returning true also makes the rest of the gesture come here.
        if (action == MotionEvent.ACTION_DOWN) {
            if (selectedView != null) {
                saveAndRemoveSelected();
            }
            result = true;
            needSave = true;
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * onEvent overwrites this value with the shape type of each ShapeEvent.
     */
    public void setCurrentItemType(SmartItem.ShapeType currentItemType) {
        this.currentItemType = currentItemType;
    }
}
