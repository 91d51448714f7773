/*
 * Provides a process-wide palette of text colors. A single instance keeps the Resources of the
 * first Context it receives. On the first getColors call it resolves a fixed list of color
 * resource ids into color values and caches the array for later calls.
 */
package com.brivirel.notepad.view.textsettings;

import android.content.Context;
import android.content.res.Resources;

import com.brivirel.notepad.free.R;

/**
 * Palette of text colors, resolved lazily from color resources.
 */
public class TextColorPalette {

    private static TextColorPalette instance;

    private Resources resources;

    private int[] colors;

    private int[] colorResIds = {
        android.R.color.black, android.R.color.white,
        R.color.text_grid_color_ffc4c8cb, R.color.text_grid_color_ff737780,
        R.color.text_grid_color_ffcefcfa, R.color.text_grid_color_ff57dcfb,
        R.color.text_grid_color_ff098dfc, R.color.text_grid_color_ff0a31b4,
        R.color.text_grid_color_ff0c134a, R.color.text_grid_color_ff883fe3, R.color.text_grid_color_ff097c8f,
        R.color.text_grid_color_ff069c08,
        R.color.text_grid_color_ff510d50,
        R.color.text_grid_color_ff6bdd32,
        R.color.text_grid_color_fffbd81c, R.color.text_grid_color_ffcfc198,
        R.color.text_grid_color_ffe9bf5d, R.color.text_grid_color_fffb2956,
        R.color.text_grid_color_ffd91718, R.color.text_grid_color_fffb6317 };

    private TextColorPalette(Context context) {
        resources = context.getResources();
    }

    /**
     * Creates the single instance lazily; the context passed on later calls is not used.
     */
    public static TextColorPalette getInstance(Context context) {
        if (instance == null) {
            instance = new TextColorPalette(context);
        }

        return instance;
    }

    /**
     * Each id is resolved once and in order, so colors[i] matches colorResIds[i]. Later calls
     * return the same cached array without reading resources again.
     */
    public int[] getColors() {
        if (colors == null) {
            colors = new int[colorResIds.length];

            for (int i = 0; i < colorResIds.length; ++i) {
                colors[i] = resources.getColor(colorResIds[i]);
            }
        }

        return colors;
    }
}
