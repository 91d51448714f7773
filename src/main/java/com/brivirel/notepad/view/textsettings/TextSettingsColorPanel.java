/*
 * Shows the current text colour as a swatch filling the panel, and a tap on it opens an
 * AnchoredPopup with a grid of the palette colours, COLUMNS cells per row. Picking a cell calls
 * setTextColor, which repaints the swatch and notifies the ColorListeners, and then closes the
 * popup. The popupShowing flag makes a second tap on the swatch close the popup. Both dismissPopup
 * and the popup's own dismiss callback clear that flag. An optional PopShowDelegate can refuse the
 * opening.
 */
package com.brivirel.notepad.view.textsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.popup.AnchoredPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel to pick the text colour: a swatch button that toggles a popup grid of the palette colours.
 */
public class TextSettingsColorPanel extends FrameLayout {

    public interface ColorListener {
        public void onTextColorChanged(int color);
    }

    /**
     * Cells per row of the popup grid; the popup's width and row count are also computed from it.
     */
    private static final int COLUMNS = 5;

    private List<ColorListener> listeners = new ArrayList<ColorListener>();
    private View swatch;
    private AnchoredPopup colorPopup;
    /**
     * Tracks whether colorPopup is open; the swatch click handler toggles on this flag rather than
     * querying the popup.
     */
    private boolean popupShowing;
    /**
     * The last colour passed to setTextColor. It is 0 until the first call, since construction
     * never sets it.
     */
    private int textColor;
    private TextSettingsPanelMain.PopShowDelegate popShowDelegate;

    public TextSettingsColorPanel(Context context) {
        super(context);
        initViews();
    }

    public TextSettingsColorPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        swatch = new View(getContext());
        addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        swatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the popup is open closes it instead of reopening it.
                if (popupShowing) {
                    dismissPopup();
                } else if (popShowDelegate == null || popShowDelegate.allowsPopup(TextSettingsColorPanel.this)) {
                    // Reached only when no delegate is set or the delegate returns true for this
                    // panel.
                    colorPopup.show();
                    popupShowing = true;
                }
            }
        });

        LinearLayout grid = new LinearLayout(getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        // The cell side is 40 dp converted to pixels for the current display.
        int cell = ViewUtils.dpToPx(getContext(), 40.0f);
        int[] colors = TextColorPalette.getInstance(getContext()).getColors();
        LinearLayout row = null;
        for (int i = 0; i < colors.length; ++i) {
            // A new row starts every COLUMNS colours; 12 colours give rows of 5, 5 and 2 cells.
            // Index 0 always starts a row, so row is set before the first addView.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row);
            }
            // Captured per cell so each click applies its own colour.
            final int color = colors[i];
            View cellView = new View(getContext());
            cellView.setBackgroundColor(color);
            cellView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTextColor(color);
                    dismissPopup();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cell, cell);
            // Margins of 2 px on every side make each cell occupy cell + 4 pixels, which the popup
            // size below accounts for.
            params.setMargins(2, 2, 2, 2);
            row.addView(cellView, params);
        }
        colorPopup = new AnchoredPopup(this, grid);
        colorPopup.setArrowPosition(AnchoredPopup.Placement.TOP);
        // The width fits one full row; with a 40 dp cell of 80 px it is 5 * (80 + 4) = 420 px.
        colorPopup.setWidth(COLUMNS * (cell + 4));
        // The row count is a ceiling division: 12 colours give (12 + 4) / 5 = 3 rows, so the
        // height is 3 * 84 = 252 px.
        colorPopup.setHeight(((colors.length + COLUMNS - 1) / COLUMNS) * (cell + 4));
        colorPopup.setOnDismissListener(new android.widget.PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Keeps the flag in step when the popup closes without a call to dismissPopup.
                popupShowing = false;
            }
        });
    }

    /** Shows the colour and tells the listeners, like the other panels' setters. */
    public void setTextColor(int color) {
        // No check for an unchanged colour is made, so listeners hear every call.
        textColor = color;
        swatch.setBackgroundColor(color);
        for (ColorListener listener : new ArrayList<ColorListener>(listeners)) {
            listener.onTextColorChanged(color);
        }
    }

    public int getTextColor() {
        return textColor;
    }

    public void setOnPopShowDelegate(TextSettingsPanelMain.PopShowDelegate delegate) {
        popShowDelegate = delegate;
    }

    public boolean isPopupShowing() {
        return popupShowing;
    }

    public void updatePopupLayout() {
        colorPopup.updatePosition();
    }

    public void dismissPopup() {
        colorPopup.dismiss();
        popupShowing = false;
    }

    public void addListener(ColorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ColorListener listener) {
        listeners.remove(listener);
    }
}
