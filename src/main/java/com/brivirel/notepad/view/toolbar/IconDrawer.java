/*
 * Produces small solid-colour shape drawables for the toolbar: a filled oval for the pen and a
 * filled rectangle for the marker, each 20 dp square. shouldShowGlow decides from the tool view's
 * enabled and selected state whether the backing is shown.
 */
package com.brivirel.notepad.view.toolbar;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.View;

import com.brivirel.notepad.graphics.ToolType;
import com.brivirel.notepad.utils.ViewUtils;

/**
 * Draws the pen and marker buttons in the tool's current colour.
 */
public class IconDrawer {

    public Drawable getPenDrawable(int color) {
        return makeIcon(new OvalShape(), color);
    }

    public Drawable getMarkerDrawable(int color) {
        return makeIcon(new RectShape(), color);
    }

    private Drawable makeIcon(android.graphics.drawable.shapes.Shape shape, int color) {
        ShapeDrawable icon = new ShapeDrawable(shape);
        icon.getPaint().setColor(color);
        // Both intrinsic sides are 20 dp in pixels, so the icon reports a fixed size to views that
        // size themselves to it.
        icon.setIntrinsicWidth(ViewUtils.dpToPx(20));
        icon.setIntrinsicHeight(ViewUtils.dpToPx(20));
        return icon;
    }

    /** The light backing shows behind the active pen or marker, so a dark colour stays visible. */
    public boolean shouldShowGlow(View toolView, ToolType type, int color) {
        // True only for a view that is both enabled and selected.
        return toolView.isEnabled() && toolView.isSelected();
    }
}
