/*
 * Drawing toolbar with buttons for pen, marker, eraser, text, cut, smart objects, undo/redo and
 * the pages view, backed by a ToolBarData read from AppPreferences. Tool button clicks go through
 * toolClickListener, which updates the layer mode and tool type in toolBarData, opens or hides the
 * color/size and smart-object popups, and usually ends in updateSelection, which moves the
 * selected state among toolViews. Changes are pushed to the registered ToolHeaderListeners.
 * clickTool replays a click from code and tags the view false, so the listener skips its debounce
 * and opens no popup. Opening the pages view disables the other controls; closing it re-enables
 * them and replays the remembered tool.
 */
package com.brivirel.notepad.view.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.brivirel.notepad.events.CutEvent;
import com.brivirel.notepad.data.ToolBarData;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.ToolType;
import com.brivirel.notepad.graphics.imagetmp.ImageItemManager;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.popup.settings.SettingsPopup;

import java.util.ArrayList;
import java.util.List;

public class ToolHeaderBar extends HeaderBar {
    /* Callback interface */
    public interface ToolHeaderListener {
        public void onUndo();

        public void onRedo();

        public void onTextMode();

        public void onSmartMode();

        public void onPanelDismissed();

        public void onPanelOpened();

        public void onLayerModeChanged(com.brivirel.notepad.graphics.LayerType layer);

        public void onToolChanged(ToolType type, int color, int size);

        /**
         * Called after each pages-button toggle, and also when deselecting the pages button closes
         * the pages view.
         */
        public void onPagesStateChanged(PagesViewState state);
    }

    /* Pages view state */
    public enum PagesViewState {
        CLOSED, OPENED
    }

    /* items buttons */
    protected ImageView undoButton;
    protected ImageView redoButton;
    protected ImageView penView;
    protected ImageView markerView;
    protected ImageView eraserView;
    protected ImageView textButton;
    protected ImageView cutButton;
    protected ImageView smartView;
    protected ImageButton pagesButton;
    protected ImageView pageSettingsButton;
    /**
     * Glow overlays for the pen and marker icons; refreshGlowViews sets them VISIBLE or GONE from
     * IconDrawer.shouldShowGlow.
     */
    protected ImageView penGlowView;
    protected ImageView markerGlowView;

    /**
     * Created once in initToolViews and reused; showColorSizePopup re-anchors it to the tapped
     * tool each time.
     */
    protected ColorSizePopup colorSizePopup;
    protected SmartObjectPopup smartObjectPopup;
    /**
     * Anchored to pageSettingsButton and toggled by pageSettingsListener.
     */
    protected SettingsPopup paintSettingsPopup;
    /**
     * Set by showColorSizePopup and showSmartPopup and cleared only by hidePopups; onLayout checks
     * it before repositioning both popups.
     */
    private boolean panelOpen;
    /* Pages view state (disable/enable other buttons) */
    private PagesViewState pagesViewState = PagesViewState.CLOSED;

    /* Views that take part in the toolbar selection */
    private List<View> toolViews = new ArrayList<View>();

    /* Views that are disabled while the pages view is open */
    private List<View> controlViews = new ArrayList<View>();

    /* View whose selection is restored later */
    protected View lastSelectedView;

    protected IconDrawer iconDrawer;

    /**
     * Listeners are notified in registration order; addListener keeps the entries unique.
     */
    public List<ToolHeaderListener> listeners = new ArrayList<ToolHeaderListener>();

    protected ToolBarData toolBarData;

    /**
     * Starts true and is set again by every pages-button click; smart and cut clicks clear it.
     * While set, a cut tap only selects CUT and posts no CutEvent.
     */
    private boolean freshLayer = true;

    public ToolHeaderBar(Context context) {
        super(context);
        initToolViews();
    }

    public ToolHeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initToolViews();
    }

    public ToolHeaderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initToolViews();
    }

    /* Called when a view loses its selection; deselecting the pages button closes the pages view */
    private void clearSelectionFor(View v, View newSelectedView) {
        switch (v.getId()) {
            case R.id.pages_button:
                // lastSelectedView is cleared before closing, so the restoreSelection inside
                // setPagesViewState clicks nothing (clickTool ignores null) and newSelectedView
                // keeps the selection.
                lastSelectedView = null;
                setPagesViewState(PagesViewState.CLOSED);
                notifyPagesStateChanged();
                break;
            default:
                break;
        }
    }

    /* Tag the view with a flag; false marks a click performed from code */
    private void setTagFlag(View view, boolean flag) {
        view.setTag(flag);
    }

    /**
     * Because && binds before ||, any old view other than eraser, pages and page settings is
     * remembered, and the eraser is remembered only when the pages button is the new selection.
     * E.g. eraser to pages: remembered; eraser to pen: not; pen to anything: remembered.
     */
    private boolean shouldKeepSelection(View oldSelectedView,
                                        View newSelectedView) {
        return oldSelectedView != eraserView && oldSelectedView != pagesButton && oldSelectedView != pageSettingsButton
                || newSelectedView == pagesButton && oldSelectedView == eraserView;
    }

    /* get current tool size index (for popup panel) */
    private int getCurrentSizeIndex() {
        int result;
        // Any tool type other than marker and eraser reads the pen size slot.
        switch (toolBarData.getToolType()) {
            case MARKER:
                result = toolBarData.getMarkerSizeIndex();
                break;
            case ERASER:
                result = toolBarData.getEraserSizeIndex();
                break;
            default:
                result = toolBarData.getPenSizeIndex();
                break;
        }
        return result;
    }

    private void initToolViews() {
        // Later replaced by reloadToolData with a fresh read from AppPreferences.
        toolBarData = AppPreferences.getInstance().getDrawingToolSettings();
        setTitle("");

        /*
         * inflate and bind toolbar content view (list of pen/ marker/ etc)
         */
        View v = inflate(getContext(), R.layout.tool_bar_panel_content,
                getCenterPanel());
        // bindViews must assign every view field that the code below uses, including in overriding
        // subclasses.
        bindViews(v);

        /* prepare the list of views that can be selected/unselected */
        toolViews.add(getPenView());
        // Keeps one entry if a subclass returns the same view for pen and marker.
        if (getPenView() != getMarkerView()) {
            toolViews.add(getMarkerView());
        }
        toolViews.add(eraserView);
        toolViews.add(textButton);
        toolViews.add(cutButton);
        toolViews.add(smartView);
        toolViews.add(pagesButton);
        toolViews.add(pageSettingsButton);

        // controlViews is toolViews plus undo and redo; setControlsEnabled walks it.
        controlViews.addAll(toolViews);
        controlViews.add(redoButton);
        controlViews.add(undoButton);

        bindClickListeners();

        // Undo starts disabled until setUndoEnabled turns it on; redo keeps whatever state the
        // layout gives it.
        undoButton.setEnabled(false);

        // Built with the content view as its anchor, then re-anchored to the marker until a tool
        // shows it.
        colorSizePopup = createColorSizePopup(v);
        colorSizePopup.setAnchor(markerView);
        colorSizePopup.setColorSizeListener(colorSizeListener);
        iconDrawer = new IconDrawer();

        smartObjectPopup = createSmartObjectPopup(smartView);
        smartObjectPopup.setAnchor(smartView);

        iconDrawer = new IconDrawer();
    }

    private void setControlsEnabled(boolean state) {
        for (View v : controlViews) {
            // Pages and page settings stay enabled, so the pages view can still be closed while
            // the other controls are off.
            if (v != pagesButton && v != pageSettingsButton) {
                v.setEnabled(state);
            }
        }
        refreshGlowViews();
    }

    private void bindClickListeners() {
        // pageSettingsButton is not wired here; bindViews gives it pageSettingsListener.
        undoButton.setOnClickListener(toolClickListener);
        redoButton.setOnClickListener(toolClickListener);
        penView.setOnClickListener(toolClickListener);
        markerView.setOnClickListener(toolClickListener);
        eraserView.setOnClickListener(toolClickListener);
        textButton.setOnClickListener(toolClickListener);
        cutButton.setOnClickListener(toolClickListener);
        pagesButton.setOnClickListener(toolClickListener);
        smartView.setOnClickListener(toolClickListener);
    }

    private void updateToolIcon() {
        refreshGlowViews();
        // Only the pen and marker icons are redrawn with the current color; other tools keep their
        // icons.
        switch (toolBarData.getToolType()) {
            case PEN:
                getPenView().setImageDrawable(iconDrawer.getPenDrawable(getCurrentColor()));
                break;
            case MARKER:
                getMarkerView().setImageDrawable(
                        iconDrawer.getMarkerDrawable(getCurrentColor()));
                break;
            default:
                break;
        }
    }

    /**
     * Maps tool data to the button whose click recreates that state; reloadToolData clicks the
     * result. Paint tools other than marker and eraser, and any unlisted layer mode, fall back to
     * the pen.
     */
    protected View findToolView(ToolBarData toolData) {
        switch (toolData.getLayerMode()) {
            case PAINT: {
                switch (toolData.getToolType()) {
                    case ERASER:
                        return eraserView;
                    case MARKER:
                        return markerView;
                    default:
                        return penView;
                }
            }
            case TEXT: {
                return textButton;
            }
            case CUT: {
                return cutButton;
            }
            case SMART_n_IMAGE: {
                return smartView;
            }
            default:
                return penView;
        }
    }

    protected ColorSizePopup createColorSizePopup(View v) {
        return new ColorSizePopup(v);
    }

    /* Subscribe for toolbar click events */
    public void addListener(ToolHeaderListener listener) {
        // Membership uses equals, so registering the same listener twice keeps one entry and it is
        // notified once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Called with true just before the settings popup opens: hides the tool popups, closes an open
     * pages view and reports onPanelOpened. Called with false on dismiss, it only clears the
     * selected state.
     */
    protected void setPageSettingsSelected(boolean state) {
        pageSettingsButton.setSelected(state);
        if (state) {
            hidePopups();
            // Closing here re-enables the controls and replays the remembered tool through
            // setPagesViewState; this path sends no onPagesStateChanged.
            if (pagesViewState == PagesViewState.OPENED) {
                setPagesViewState(PagesViewState.CLOSED);
            }
            for (ToolHeaderListener listener : listeners) {
                listener.onPanelOpened();
            }
        }
    }

    protected SmartObjectPopup createSmartObjectPopup(View anchor) {
        return new SmartObjectPopup(anchor);
    }

    /* Unsubscribe from toolbar click events */
    public void removeListener(ToolHeaderListener listener) {
        listeners.remove(listener);
    }

    /**
     * dismisses the color/size and smart object popups
     */
    public void dismissPopups() {
        // Unlike hidePopups, this leaves panelOpen unchanged.
        if (colorSizePopup != null) {
            colorSizePopup.dismiss();
        }
        if (smartObjectPopup != null) {
            smartObjectPopup.dismiss();
        }
    }

    /*
     * Bind the toolbar views and create the page settings popup
     */
    protected void bindViews(View v) {
        // The settings popup is created right after its anchor button is found. Page settings,
        // cut, pages, smart and the glow views are looked up through this bar rather than v.
        pageSettingsButton = (ImageView) findViewById(R.id.page_settings);
        pageSettingsButton.setOnClickListener(pageSettingsListener);
        paintSettingsPopup = new SettingsPopup(pageSettingsButton);

        undoButton = (ImageView) v.findViewById(R.id.tool_undo);
        redoButton = (ImageView) v.findViewById(R.id.tool_redo);
        penView = (ImageView) v.findViewById(R.id.tool_pen);
        markerView = (ImageView) v.findViewById(R.id.tool_marker);
        eraserView = (ImageView) v.findViewById(R.id.tool_eraser);
        textButton = (ImageView) v.findViewById(R.id.tool_type_text);
        cutButton = (ImageView) findViewById(R.id.tool_cut);
        pagesButton = (ImageButton) findViewById(R.id.pages_button);
        smartView = (ImageView) findViewById(R.id.tool_type_smart);

        penGlowView = (ImageView) findViewById(R.id.tool_pen_bg);
        markerGlowView = (ImageView) findViewById(R.id.tool_marker_bg);
    }

    protected void notifyPagesStateChanged() {
        for (ToolHeaderListener listener : listeners) {
            listener.onPagesStateChanged(pagesViewState);
        }
    }

    protected void updateSelection(View v) {
        // Undo and redo are not in toolViews, so their clicks change no selection but still
        // refresh the glows.
        if (toolViews.contains(v)) {
            for (View view : toolViews) {
                boolean selectionCleared = false;
                // Remember the previously selected view so it can be restored later
                if (view.isSelected() && shouldKeepSelection(view, v)) {
                    lastSelectedView = view;
                }
                // A selected view other than the new one loses its selection
                if (view.isSelected() && view != v) {
                    selectionCleared = true;
                }
                // Every tool view is set, so only the clicked view ends up selected.
                view.setSelected(view == v);
                // Runs after setSelected, so the old view's clean-up sees the new selection
                // already in place.
                if (selectionCleared) {
                    clearSelectionFor(view, v);
                }
            }
        }
        refreshGlowViews();
    }

    /* update glow visibility for pen and marker */
    protected void refreshGlowViews() {
        ImageView penView = getPenView();
        ImageView markerView = getMarkerView();

        // getCurrentColor depends on the active tool, so both glows are judged against the same
        // color: the marker's while the marker is active, otherwise the pen's.
        boolean penGlow = iconDrawer.shouldShowGlow(penView, ToolType.PEN,
                getCurrentColor());
        boolean markerGlow = iconDrawer.shouldShowGlow(markerView, ToolType.MARKER,
                getCurrentColor());
        getPenGlowView().setVisibility(penGlow ? View.VISIBLE : View.GONE);
        getMarkerGlowView().setVisibility(markerGlow ? View.VISIBLE : View.GONE);
    }

    /* Perform a click on a tool, flagged as done from code */
    protected void clickTool(View toolView) {
        if (toolView == null)
            return;
        // Tag false marks the click as coming from code, so toolClickListener skips the debounce
        // and opens no color/size popup. performClick calls the listener synchronously, so the
        // flag is read before it is set back to true for later user taps.
        setTagFlag(toolView, false);
        toolView.performClick();
        setTagFlag(toolView, true);
    }

    /* Select pen and notify the toolbar */
    protected void selectPen() {
        setLayerMode(com.brivirel.notepad.graphics.LayerType.PAINT);
        setToolType(ToolType.PEN);
    }

    /* True unless the view is flagged as clicked from code */
    protected boolean isTagTrue(View view) {
        // Untagged views and non-Boolean tags count as user taps, so a view never passed through
        // clickTool behaves as tapped.
        return (view == null || !(view.getTag() instanceof Boolean)) ? true
                : (Boolean) view.getTag();
    }

    public void hidePopups() {
        // Both popups are created in the constructor, so there are no null checks here, unlike in
        // dismissPopups.
        colorSizePopup.dismiss();
        smartObjectPopup.dismiss();
        panelOpen = false;
    }

    /**
     * show popup window with color/size
     *
     * @param anchor pen/marker/eraser
     */
    protected void showColorSizePopup(View anchor) {
        // The tool type is set first, so the width fits the tool (240 dp eraser, 444 dp others)
        // before the popup is anchored and shown.
        colorSizePopup.setToolType(toolBarData.getToolType());
        colorSizePopup.setAnchor(anchor);
        updatePopupContent();
        colorSizePopup.show();
        panelOpen = true;
    }

    public int getCurrentColor() {
        // Eraser and any tool other than the marker report the pen color.
        switch (toolBarData.getToolType()) {
            case PEN:
                return toolBarData.getPenColor();
            case MARKER:
                return toolBarData.getMarkerColor();
            default:
                return toolBarData.getPenColor();
        }
    }

    public com.brivirel.notepad.graphics.LayerType getCurrentLayerMode() {
        return toolBarData.getLayerMode();
    }

    public ToolType getCurrentToolType() {
        return toolBarData.getToolType();
    }

    protected ImageView getMarkerGlowView() {
        return markerGlowView;
    }

    protected ImageView getMarkerView() {
        return markerView;
    }

    protected ImageView getPenGlowView() {
        return penGlowView;
    }

    protected ImageView getPenView() {
        return penView;
    }

    public ToolBarData getToolBarData() {
        return toolBarData;
    }

    /* Go to SMART mode and notify the listeners */
    public void setSmartMode() {
        hidePopups();
        setLayerMode(com.brivirel.notepad.graphics.LayerType.SMART_n_IMAGE);
        for (ToolHeaderListener listener : listeners) {
            listener.onSmartMode();
        }
    }

    /**
     * show popup window with smart objects
     *
     * @param anchor view to anchor the popup to
     */
    protected void showSmartPopup(View anchor) {
        smartObjectPopup.setAnchor(anchor);
        smartObjectPopup.show();
        panelOpen = true;
    }

    /**
     * Reached from the color/size panel's onClearScreen: hides the popups, replays the remembered
     * tool click, then reports onPanelDismissed.
     */
    protected void onPanelClosed() {
        hidePopups();
        restoreSelection();
        /* Notify listeners that the popup has closed */
        for (ToolHeaderListener listener : listeners) {
            listener.onPanelDismissed();
        }
    }

    /* Restore selection from previous click */
    public void restoreSelection() {
        // Does nothing when lastSelectedView is null; otherwise the remembered tool is clicked
        // from code, which reapplies its layer, tool type and selection without debounce or popup.
        clickTool(this.lastSelectedView);
    }

    /*
     * Update icons and notify listeners about current tool changes
     */
    protected void refreshTool() {
        // Each listener gets the active tool's values, e.g. marker gives the marker color and
        // marker size index.
        updateToolIcon();
        for (ToolHeaderListener listener : listeners) {
            listener.onToolChanged(toolBarData.getToolType(),
                    getCurrentColor(), getCurrentSizeIndex());
        }
    }

    protected void notifyLayerChanged() {
        /* Notify listeners that current layer has changed */
        for (ToolHeaderListener listener : listeners) {
            listener.onLayerModeChanged(toolBarData.getLayerMode());
        }
    }

    /* Update popup window with color/size content */
    protected void updatePopupContent() {
        colorSizePopup.updatePanel(getCurrentColor(), getCurrentSizeIndex(),
                toolBarData.getToolType());
    }

    /* Load tool data from preferences */
    public void reloadToolData() {
        // The new data must be in place before clickTool, because the replayed click writes its
        // layer and tool type into toolBarData. The replayed click already notifies through
        // setLayerMode; the two calls after it notify again with the final state.
        toolBarData = AppPreferences.getInstance().getDrawingToolSettings();
        clickTool(findToolView(toolBarData));
        notifyLayerChanged();
        refreshTool();
    }

    /* Save tool data to preferences */
    public void saveToolData() {
        AppPreferences.getInstance().saveDrawingToolSettings(toolBarData);
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The settings popup is repositioned 250 ms after the change, on the button's message
        // queue, rather than at once.
        pageSettingsButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePaintSettingsPosition();
            }
        }, 250);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Both popups are repositioned whenever panelOpen is set, even if only one of them is
        // showing.
        if (isPanelOpen()) {
            colorSizePopup.updatePosition();
            smartObjectPopup.updatePosition();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the bar itself closes the tool popups before normal handling.
        hidePopups();
        return super.onTouchEvent(event);
    }

    public boolean isPanelOpen() {
        return panelOpen;
    }

    public void updatePaintSettingsPosition() {
        if (paintSettingsPopup.isShowing()) {
            paintSettingsPopup.updatePosition();
        }
    }

    public void applyTopOffset() {
        ViewUtils.setMargins(iconView, 0, 0, 0, ViewUtils.dpToPx(5.0F));
    }

    /**
     * Counterpart of getCurrentSizeIndex: writes the marker or eraser slot, and the pen slot for
     * every other tool.
     */
    protected void setCurrentSizeIndex(int value) {
        switch (toolBarData.getToolType()) {
            case MARKER:
                toolBarData.setMarkerSizeIndex(value);
                break;
            case ERASER:
                toolBarData.setEraserSizeIndex(value);
                break;
            default:
                toolBarData.setPenSizeIndex(value);
                break;
        }
    }

    public void setEnabledWithChildren(boolean enabled) {
        ViewUtils.setEnabledRecursive(this, enabled);
    }

    protected void setLayerMode(com.brivirel.notepad.graphics.LayerType layerMode) {
        toolBarData.setLayerMode(layerMode);
        notifyLayerChanged();
    }

    public void setOnPaintSettingsClickListener(SettingsPopup.SettingListener listener) {
        paintSettingsPopup.setListener(listener);
    }

    public void setPagesViewState(PagesViewState state) {
        // Page settings is enabled on every state change; the pages-button click disables it again
        // right after.
        pageSettingsButton.setEnabled(true);

        pagesViewState = state;
        if (this.pagesViewState == PagesViewState.CLOSED) {
            setControlsEnabled(true);
            // When closing came from deselecting the pages button, lastSelectedView is null and
            // nothing is clicked.
            restoreSelection();
        } else {
            /*
             * disable controls while the pages view is open, set
             * (fake)select state for pages view
             */
            setControlsEnabled(false);
            // Selecting the pages button through updateSelection remembers the previous tool per
            // shouldKeepSelection, so closing can restore it.
            updateSelection(pagesButton);
        }
    }

    public void setRedoEnabled(boolean enabled) {
        redoButton.setEnabled(enabled);
    }

    /**
     * Replaces the data without saving it; saveToolData writes it to AppPreferences.
     */
    public void setToolBarData(ToolBarData data) {
        this.toolBarData = data;
        refreshTool();
    }

    /* Change tool type and notify the toolbar */
    protected void setToolType(ToolType type) {
        toolBarData.setToolType(type);
        refreshTool();
    }

    public void setUndoEnabled(boolean enabled) {
        undoButton.setEnabled(enabled);
    }

    private OnClickListener pageSettingsListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Selection follows the popup state before the toggle: not showing means select, then
            // open.
            setPageSettingsSelected(!paintSettingsPopup.isShowing());
            paintSettingsPopup.toggle();
            // dismissListener clears the selection whenever the popup closes, by any route.
            paintSettingsPopup.setOnDismissListener(dismissListener);
        }
    };

    protected PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setPageSettingsSelected(false);
        }
    };

    private ColorSizePickPanel.OnColorSizeChangeListener colorSizeListener = new ColorSizePickPanel.OnColorSizeChangeListener() {
        @Override
        public void onClearScreen() {
            // Clear-screen is handled as a panel close.
            onPanelClosed();
        }

        @Override
        public void onColorChanged(int newColor) {
            // Color picks while the eraser is active are ignored; only pen and marker store a
            // color.
            switch (toolBarData.getToolType()) {
                case PEN:
                    toolBarData.setPenColor(newColor);
                    break;
                case MARKER:
                    toolBarData.setMarkerColor(newColor);
                    break;
                default:
                    break;
            }
            refreshTool();
        }

        @Override
        public void onSizeChanged(int newSizeIndex) {
            // The new index goes to the active tool's size slot.
            setCurrentSizeIndex(newSizeIndex);
            refreshTool();
        }
    };

    private ShapePickPanel.ShapePickListener shapeListener = new ShapePickPanel.ShapePickListener() {
    };

    private OnClickListener toolClickListener = new OnClickListener() {
        private long lastClickTime;
        private long debounceMillis = 150;

        @Override
        public void onClick(View v) {
            boolean showColorSizePopup = false;
            int id = v.getId();

            // Clicks from clickTool bypass the debounce and do not move lastClickTime.
            boolean userTap = isTagTrue(v);
            if (userTap) {
                // Strict less-than: user taps at 1000 and 1100 ms drop the second, while a tap at
                // 1150 ms passes.
                if (System.currentTimeMillis() - lastClickTime < debounceMillis)
                    return;
                lastClickTime = System.currentTimeMillis();
            }

            switch (id) {
                case R.id.tool_pen:
                    // Three outcomes: pen not active hides the popups and switches to pen; pen
                    // active with the panel open hides it and clears userTap, so it stays closed;
                    // pen active with the panel closed opens the popup, but only for a user tap.
                    if (isPanelOpen() &&
                            getCurrentToolType() == ToolType.PEN) {
                        hidePopups();
                        userTap = false;
                    }
                    if (getCurrentToolType() != ToolType.PEN) {
                        hidePopups();
                    } else {
                        showColorSizePopup = userTap;
                    }

                    selectPen();

                    if (showColorSizePopup)
                        showColorSizePopup(penView);
                    break;
                // Same toggle as the pen, for the marker.
                case R.id.tool_marker:
                    if (isPanelOpen() &&
                            getCurrentToolType() == ToolType.MARKER) {
                        hidePopups();
                        userTap = false;
                    }
                    if (getCurrentToolType() != ToolType.MARKER) {
                        hidePopups();
                    } else {
                        showColorSizePopup = userTap;
                    }

                    setLayerMode(com.brivirel.notepad.graphics.LayerType.PAINT);
                    setToolType(ToolType.MARKER);
                    if (showColorSizePopup)
                        showColorSizePopup(markerView);
                    break;
                // Same toggle as the pen, for the eraser; its popup is the narrower 240 dp one.
                case R.id.tool_eraser:
                    if (isPanelOpen() &&
                            getCurrentToolType() == ToolType.ERASER) {
                        hidePopups();
                        userTap = false;
                    }
                    if (getCurrentToolType() != ToolType.ERASER) {
                        hidePopups();
                    } else {
                        showColorSizePopup = userTap;
                    }

                    setLayerMode(com.brivirel.notepad.graphics.LayerType.PAINT);
                    setToolType(ToolType.ERASER);
                    if (showColorSizePopup)
                        showColorSizePopup(eraserView);
                    break;
                case R.id.tool_undo:
                    // Undo and redo only hide the popups and notify; updateSelection below leaves
                    // the selection as it is.
                    hidePopups();

                    for (ToolHeaderListener listener : listeners) {
                        listener.onUndo();
                    }
                    break;
                case R.id.tool_redo:
                    hidePopups();

                    for (ToolHeaderListener listener : listeners) {
                        listener.onRedo();
                    }
                    break;
                case R.id.tool_type_text:
                    hidePopups();
                    setLayerMode(com.brivirel.notepad.graphics.LayerType.TEXT);
                    // A click replayed by clickTool switches to TEXT without calling onTextMode.
                    if (v.getTag() != null && !isTagTrue(v))
                        break;
                    for (ToolHeaderListener listener : listeners) {
                        listener.onTextMode();
                    }
                    break;
                case R.id.tool_type_smart:
                    // If freshLayer is set and the layer is already SMART, it stays set through
                    // the popup check below, so this tap shows no popup; the reset after the check
                    // clears it for the next tap.
                    if (freshLayer && getCurrentLayerMode() != com.brivirel.notepad.graphics.LayerType.SMART_n_IMAGE) {
                        freshLayer = false;
                    }

                    hidePopups();

                    // With no image items the layer switches before the popup check, so a tap from
                    // another layer can open the popup at once. With items, the switch comes after
                    // the check, so the first tap only changes the layer and the next one opens
                    // the popup.
                    if (ImageItemManager.getInstance().getItemCount() == 0) {
                        setLayerMode(com.brivirel.notepad.graphics.LayerType.SMART_n_IMAGE);
                    }

                    if (!panelOpen &&
                            !freshLayer &&
                            getCurrentLayerMode() == com.brivirel.notepad.graphics.LayerType.SMART_n_IMAGE) {
                        showSmartPopup(smartView);
                    }

                    setLayerMode(com.brivirel.notepad.graphics.LayerType.SMART_n_IMAGE);
                    freshLayer = false;
                    break;
                case R.id.tool_cut:
                    hidePopups();

                    // A CutEvent is posted only when CUT is already the layer and not fresh: the
                    // first tap selects cut, and a second tap posts the event.
                    if (getCurrentLayerMode().equals(com.brivirel.notepad.graphics.LayerType.CUT) &&
                            !freshLayer) {
                        de.greenrobot.event.EventBus.getDefault().post(new CutEvent());
                    }
                    freshLayer = false;
                    setLayerMode(com.brivirel.notepad.graphics.LayerType.CUT);
                    break;
                case R.id.pages_button:
                    if (pagesViewState == PagesViewState.CLOSED)
                        setPagesViewState(PagesViewState.OPENED);
                    else
                        setPagesViewState(PagesViewState.CLOSED);
                    // Set after either toggle, so the next cut tap only reselects CUT.
                    freshLayer = true;

                    // Set after setPagesViewState has enabled it, so page settings ends up
                    // disabled after each pages-button click.
                    pageSettingsButton.setEnabled(false);
                    notifyPagesStateChanged();
                    // Closing has already selected the restored tool, which the update below
                    // would deselect again for the pages button.
                    if (pagesViewState == PagesViewState.CLOSED)
                        return;
                    break;
                default:
                    break;
            }
            // Runs for every click but the one closing the pages view, including undo and redo,
            // which updateSelection ignores.
            updateSelection(v);
        }
    };

}
