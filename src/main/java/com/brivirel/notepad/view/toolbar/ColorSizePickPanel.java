/*
 * Builds a tool options panel with a horizontally scrolling row of preset icons for the pen,
 * marker and eraser, a row of nine size buttons and a clear-screen button. initViews inflates the
 * layout and creates all three preset rows once. setToolType then swaps which row sits inside the
 * scroll view and whether the size row or the clear button shows. Clicking a preset raises it,
 * scrolls it toward the centre and applies the value in its tag: a color for the pen, pencil or
 * marker, or a size index for the eraser. Color and size changes update the SizeIndicator and the
 * cached values before reaching the listener, and setSelection restores a state by simulating
 * clicks on the matching views.
 */
package com.brivirel.notepad.view.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.data.PaintPresets;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.ToolType;
import com.brivirel.notepad.utils.ViewUtils;
import com.nineoldandroids.view.ViewHelper;

public class ColorSizePickPanel extends FrameLayout {

    /**
     * Vertical offset that pushes unselected presets down, read from a dimension in initViews;
     * being static, every instance shares the value last read.
     */
    static private float unselectedShift;

    /**
     * Routes the clear button through onClearClicked so a subclass can override the reaction.
     */
    protected View.OnClickListener clearClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onClearClicked();
        }

    };

    /**
     * Callbacks run after the panel has updated its indicator and cached values; the size value is
     * a button tag 0..8 or an eraser preset position.
     */
    public interface OnColorSizeChangeListener {

        void onColorChanged(int newColor);

        void onSizeChanged(int newSizeIndex);

        void onClearScreen();

    }

    /**
     * Each row is built once in initViews and reused; at most one of them is attached to
     * colorPanel at a time.
     */
    protected View penPanel;
    protected View markerPanel;
    protected View eraserPanel;

    protected Button clearScreenButton;

    protected SizeIndicator sizeIndicator;

    /**
     * Null until initViews calls setToolType(PEN), which makes that first call count as a change
     * and attach the pen row.
     */
    protected ToolType toolType;

    private int currentColor;
    private int currentSizeIndex;

    protected OnColorSizeChangeListener listener;

    private HorizontalScrollView colorPanel;
    private View sizePanel;

    /**
     * Last preset passed to selectTool, lowered again when another is picked and compared against
     * to skip re-applying the same preset.
     */
    private View selectedToolView;

    /**
     * Size button currently marked selected, so only one carries the selected state.
     */
    private View selectedSizeView;

    public ColorSizePickPanel(Context context) {
        super(context);
        initViews();
    }

    public ColorSizePickPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Locked presets ignore clicks unless AppConfig.allToolsUnlocked is set; unlocked ones
     * schedule a scroll after 100 ms and select at once.
     */
    private OnClickListener makeToolClickListener(final boolean unlocked) {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (unlocked || AppConfig.allToolsUnlocked) {
                    scrollToViewDelayed(v, 100);
                    selectTool(v);
                }
            }
        };
    }

    /**
     * Each preset becomes a FrameLayout whose view id is its position in the row, which
     * findTaggedChild relies on when it looks children up with findViewById(i). Every entry starts
     * shifted down by unselectedShift until selectTool raises it.
     */
    private View buildToolPanel(ToolType toolType) {
        int iconTopMargin = getResources().getDimensionPixelSize(R.dimen.unlock_pen_icon_top_margin);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.unlock_pen_icon_size);
        ViewGroup rowView = createColorRow();

        PaintPresets.PaintPreset[] presets = presetsFor(toolType);
        for (int i = 0; i < presets.length; i++) {
            FrameLayout colorContainer = new FrameLayout(getContext());
            ImageView icon = new ImageView(getContext());
            colorContainer.setId(i);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(presets[i].getIconResId());
            ViewHelper.setTranslationY(colorContainer, unselectedShift);
            colorContainer.setOnClickListener(makeToolClickListener(presets[i].isUnlocked()));

            // Eraser entries are tagged with their size index, the others with their color
            if (toolType == ToolType.ERASER) {
                colorContainer.setTag(i);
            } else {
                // The color resource is resolved to an ARGB int here, so the tag can be compared
                // with a plain color value passed to setSelection.
                int color = presets[i].getColorResId();
                colorContainer.setTag(getResources().getColor(color));
            }

            colorContainer.addView(icon);
            rowView.addView(colorContainer);
        }

        return rowView;
    }

    // Falls back to the first child when no child carries the tag
    private View findTaggedChild(Object tag, int count, View container) {
        // Ids run from 0 to count-1, and tags are compared with equals, so a boxed Integer tag
        // matches only an Integer of the same value; with no match, the row's first entry is
        // returned.
        for (int i = 0; i < count; i++) {
            View child = container.findViewById(i);
            if (child != null) {
                if (child.getTag().equals(tag)) {
                    return child;
                }
            }
        }
        return container.findViewById(0);
    }

    /**
     * The eraser searches its preset row, whose tags are size indices; other tools search the size
     * buttons, whose ids 0..8 match the fixed count of 9.
     */
    private View findSizeView(int sizeIndex, ToolType toolType) {
        View container = containerFor(toolType);
        return findTaggedChild(sizeIndex, 9, container);
    }

    private PaintPresets.PaintPreset[] presetsFor(ToolType toolType) {
        PaintPresets.PaintPreset[] presets;
        switch (toolType) {
            case MARKER:
                presets = PaintPresets.MARKER_PRESETS;
                break;
            case ERASER:
                presets = PaintPresets.ERASER_PRESETS;
                break;
            default:
                presets = PaintPresets.PEN_PRESETS;
                break;
        }
        return presets;
    }

    /**
     * Asks the scroll view to bring the row's on-screen rectangle into view, then returns the
     * entry whose tag equals the given value among the row's preset count.
     */
    private View findPresetView(int color, ToolType toolType) {
        View container = colorPanelFor(toolType);
        int childCount = presetsFor(toolType).length;
        container.getDrawingRect(new Rect());
        colorPanel.requestRectangleOnScreen(ViewUtils.getGlobalRect(container));
        return findTaggedChild(color, childCount, container);
    }

    private View containerFor(ToolType toolType) {
        if (toolType == ToolType.ERASER) {
            return eraserPanel;
        } else {
            return sizePanel;
        }
    }

    private View colorPanelFor(ToolType toolType) {
        switch (toolType) {
            case MARKER:
                return markerPanel;
            case ERASER:
                return eraserPanel;
            default:
                return penPanel;
        }
    }

    /**
     * Adds nine equally weighted buttons labelled 1 to 9, each with id and tag one lower; the
     * button labelled 3 carries tag 2, which onSizeSelected passes to applySize. Nothing is added
     * if the layout has no R.id.size_panel.
     */
    private void populateSizeButtons() {

        LinearLayout sizePanel = (LinearLayout) this.sizePanel.findViewById(R.id.size_panel);
        if (sizePanel != null) {
            // Clearing first leaves exactly these nine buttons in the row.
            sizePanel.removeAllViews();

            for (int i = 1; i <= 9; i++) {
                Button button = new Button(getContext());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                button.setId(i - 1);
                button.setTag(i - 1);
                button.setText("" + i);
                button.setTextColor(Color.WHITE);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.paint_size_button_text_size));
                button.setBackgroundResource(R.drawable.selector_paint_size_background);
                button.setPadding(0, 0, 0, 0);
                button.setOnClickListener(sizeClickListener);
                button.setTypeface(AppFonts.getInstance().defaultTypeface);

                sizePanel.addView(button, params);
            }
        }
    }

    /**
     * Reads the tag by the active tool, matching how buildToolPanel tagged each row: the pen,
     * pencil and marker rows hold colors, the eraser row holds size indices.
     */
    private void applyToolSelection(View selectedContainer) {
        switch (toolType) {
            case PEN:
            case PENCIL:
            case MARKER:
                applyColor((Integer)selectedContainer.getTag());
                break;
            case ERASER:
                applySize((Integer)selectedContainer.getTag());
                break;

        }

    }

    private void createEraserPanel() {
        eraserPanel = buildToolPanel(ToolType.ERASER);
    }

    private void createMarkerPanel() {
        markerPanel = buildToolPanel(ToolType.MARKER);
    }

    private void createPenPanel() {
        penPanel = buildToolPanel(ToolType.PEN);
    }

    /**
     * Wrap-content width lets the row grow past the scroll view's width so it can scroll; 7 dp of
     * bottom padding sits under the icons.
     */
    private ViewGroup createColorRow() {
        LinearLayout colorElementsContainer = new LinearLayout(getContext());
        colorElementsContainer.setPadding(0, 0, 0, ViewUtils.dpToPx(getContext(), 7));
        colorElementsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return colorElementsContainer;
    }

    /**
     * The pencil shares the pen row; the eraser hides the size buttons and shows the clear button
     * in their place.
     */
    protected void switchToolPanel() {
        colorPanel.removeAllViews();

        switch (toolType) {
            case PEN:
            case PENCIL:
                colorPanel.addView(penPanel);
                sizePanel.setVisibility(VISIBLE);
                clearScreenButton.setVisibility(GONE);
                break;

            case MARKER:
                colorPanel.addView(markerPanel);
                sizePanel.setVisibility(VISIBLE);
                clearScreenButton.setVisibility(GONE);
                break;

            case ERASER:
                colorPanel.addView(eraserPanel);
                sizePanel.setVisibility(GONE);
                clearScreenButton.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * The indicator is tinted before the cached color and the listener are updated.
     */
    protected void applyColor(int newColor) {
        sizeIndicator.setColor(newColor);
        currentColor = newColor;
        if (listener != null) {
            listener.onColorChanged(newColor);
        }
    }

    /**
     * Cached values are stored first, so the getters reflect them even when the clicks apply
     * nothing. The preset click runs selectTool, which applies only if it picks a different
     * preset; a locked preset does nothing unless all tools are unlocked. The size click then runs
     * through the normal size or eraser listener.
     */
    public void setSelection(int color, int sizeIndex, ToolType toolType) {
        currentColor = color;
        currentSizeIndex = sizeIndex;
        sizeIndicator.setToolType(this.toolType);
        findPresetView(color, toolType).performClick();
        selectSizeButton(sizeIndex, toolType);
    }

    protected void selectSizeButton(int sizeIndex, ToolType toolType) {
        // performClick goes through the view's own listener: onSizeSelected for a size button, or
        // the tool listener for an eraser preset.
        findSizeView(sizeIndex, toolType).performClick();
    }

    private OnClickListener sizeClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            onSizeSelected(v);
        }
    };

    protected void onSizeSelected(View view) {
        // Unlike selectTool, this reapplies the size even when the same button is clicked again.
        int newSize = (Integer) view.getTag();
        if (selectedSizeView != null) {
            selectedSizeView.setSelected(false);
        }
        view.setSelected(true);
        selectedSizeView = view;
        applySize(newSize);
    }

    /**
     * Posts the scroll after the given delay; scrollToView posts once more before it measures.
     */
    protected void scrollToViewDelayed(final View target, int delay) {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                scrollToView(target);
            }
        }, delay);
    }

    protected void initViews() {
        // Must be read before the rows are built, because buildToolPanel applies this shift to
        // every entry.
        unselectedShift = getResources().getDimension(R.dimen.drawing_tool_not_selected_shift);

        // The resource hooks run here, during construction, before a subclass's own fields are
        // initialized, so overrides have to return constants.
        inflate(getContext(), getLayoutResId(), this);

        colorPanel = (HorizontalScrollView) findViewById(getContentPanelResId());
        sizePanel = findViewById(getSizePanelResId());
        clearScreenButton = (Button) findViewById(getClearScreenButtonResId());
        clearScreenButton.setOnClickListener(clearClickListener);
        clearScreenButton.setTypeface(AppFonts.getInstance().defaultTypeface);

        populateSizeButtons();

        createPenPanel();
        createMarkerPanel();
        createEraserPanel();

        // The indicator is looked up inside the size panel, so it is hidden together with the size
        // buttons while the eraser is active.
        sizeIndicator = (SizeIndicator) sizePanel.findViewById(getSizeIndicatorResId());
        setToolType(ToolType.PEN);
    }

    /**
     * The indicator is resized before the cached index and the listener are updated.
     */
    protected void applySize(int newSize) {
        sizeIndicator.setIndicatorSize(newSize);
        currentSizeIndex = newSize;
        if (listener != null) {
            listener.onSizeChanged(newSize);
        }
    }

    protected void scrollToView(final View view) {
        post(new Runnable() {

            @Override
            public void run() {
                // Centres the view in the scroll panel: the scroll x is the view's centre minus
                // half the panel width, or 0 when the view's centre lies left of the middle. A
                // panel 400 wide (middle 200) and a view at left 500, width 60, give centre 530
                // and a scroll to 330.
                int middleWidth = colorPanel.getWidth() / 2;
                // Not laid out yet, retry shortly
                if (middleWidth == 0) {
                    scrollToViewDelayed(view, 10);
                } else {
                    int viewMiddleX = view.getLeft() + view.getWidth() / 2;
                    if (viewMiddleX > middleWidth) {
                        colorPanel.smoothScrollTo(viewMiddleX - middleWidth, 0);
                    } else {
                        colorPanel.smoothScrollTo(0, 0);
                    }
                }
            }
        });

    }

    /**
     * Only forwards the request; the panel itself clears nothing.
     */
    protected void onClearClicked() {
        if (listener != null) {
            listener.onClearScreen();
        }
    }

    /**
     * Listeners are notified only when a different preset is chosen. Clicking the already selected
     * one re-runs setTranslationY but applies nothing.
     */
    protected void selectTool(View view) {
        // The previous preset is lowered before the new one is raised, so re-clicking the selected
        // preset ends raised rather than lowered.
        if (selectedToolView != null) {
            ViewHelper.setTranslationY(selectedToolView, unselectedShift);
        }
        ViewHelper.setTranslationY(view, 0);

        if (selectedToolView != view) {
            applyToolSelection(view);
        }
        selectedToolView = view;
    }

    /**
     * These hooks let a subclass supply a different layout and view ids; initViews calls them
     * during construction.
     */
    protected int getClearScreenButtonResId() {
        return R.id.btn_clear_screen;
    }

    protected int getContentPanelResId() {
        return R.id.color_panel;
    }

    /**
     * Last color set by applyColor or setSelection, kept whichever tool is active.
     */
    public int getCurrentColor() {
        return currentColor;
    }

    public int getCurrentSizeIndex() {
        return currentSizeIndex;
    }

    protected int getLayoutResId() {
        return R.layout.color_size_pick_panel;
    }

    protected int getSizeIndicatorResId() {
        return R.id.size_indicator;
    }

    protected int getSizePanelResId() {
        return R.id.size_panel_full;
    }

    public ToolType getToolType() {
        return toolType;
    }

    public void setOnColorSizeChangeListener(OnColorSizeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The panel is rebuilt only when the tool actually changes; the initial null toolType makes
     * the first call always switch.
     */
    public void setToolType(ToolType toolType) {
        boolean panelSwitched = toolType != this.toolType;
        this.toolType = toolType;
        if (panelSwitched) {
            switchToolPanel();
        }
    }
}
