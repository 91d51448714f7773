/*
 * Wraps a ColorSizePickPanel in a popup anchored to a view. The constructor builds and sizes the
 * panel once, and later calls forward the current color, size index, tool type and change listener
 * to it. setToolType also resizes the popup, to 240 dp wide for the eraser and 444 dp for every
 * other tool.
 */
package com.brivirel.notepad.view.toolbar;

import android.content.Context;
import android.view.View;

import com.brivirel.notepad.graphics.ToolType;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.popup.AnchoredPopup;

public class ColorSizePopup extends AnchoredPopup {
    protected ColorSizePickPanel colorSizePanel;

    public ColorSizePopup(View anchor) {
        super(anchor);
        setupContent();
    }

    private void setupContent() {
        colorSizePanel = createPanel(getContext());
        setContentView(colorSizePanel);
        setWidthDp(444);
        setHeightDp(210);
        setFocusable(false);
    }

    /**
     * Overridable factory, called from the constructor through setupContent, so an override runs
     * before the subclass's own field initializers.
     */
    protected ColorSizePickPanel createPanel(Context context) {
        return new ColorSizePickPanel(context);
    }

    public void updatePanel(int color, int size, ToolType toolType) {
        colorSizePanel.setSelection(color, size, toolType);
    }

    public void setToolType(ToolType toolType) {
        setWidth(widthFor(toolType));
        colorSizePanel.setToolType(toolType);
    }

    public void setColorSizeListener(ColorSizePickPanel.OnColorSizeChangeListener listener) {
        colorSizePanel.setOnColorSizeChangeListener(listener);
    }

    protected int widthFor(ToolType toolType) {
        switch (toolType) {
            case ERASER:
                return ViewUtils.dpToPx(getContext(), 240.0F);
            default:
                return ViewUtils.dpToPx(getContext(), 444.0F);

        }
    }
}
