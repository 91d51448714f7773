/*
 * Popup anchored to a view that shows a ShapePickPanel at 220 by 84 dp, without taking focus and
 * with its background drawable cleared; createShapePanel is the overridable factory for the panel.
 */
package com.brivirel.notepad.view.toolbar;

import android.content.Context;
import android.view.View;

import com.brivirel.notepad.view.popup.AnchoredPopup;

public class SmartObjectPopup extends AnchoredPopup {
    protected ShapePickPanel shapePanel;

    public SmartObjectPopup(View anchor) {
        super(anchor);
        setBackgroundDrawable(null);
        setupContent();
    }

    private void setupContent() {
        shapePanel = createShapePanel(getContext());
        setContentView(shapePanel);
        setWidthDp(220);
        setHeightDp(84);
        setFocusable(false);
    }

    protected ShapePickPanel createShapePanel(Context context) {
        return new ShapePickPanel(context);
    }
}
