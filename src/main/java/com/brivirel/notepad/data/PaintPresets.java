/*
 * Static tables of presets for the colour and size panel. Each entry pairs an icon drawable with a
 * colour resource and an unlocked flag. There are four presets per tool, and every entry in these
 * tables is unlocked.
 */
package com.brivirel.notepad.data;

import com.brivirel.notepad.free.R;

/**
 * The preset rows of the colour/size panel: pen and marker colours, eraser sizes.
 */
public class PaintPresets {

    /**
     * An immutable entry: all three values are fixed when it is constructed.
     */
    public static class PaintPreset {
        private final int iconResId;
        private final int colorResId;
        /**
         * Every preset in these tables passes true, so none of them is locked in this build.
         */
        private final boolean unlocked;

        public PaintPreset(int iconResId, int colorResId, boolean unlocked) {
            this.iconResId = iconResId;
            this.colorResId = colorResId;
            this.unlocked = unlocked;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getColorResId() {
            return colorResId;
        }

        public boolean isUnlocked() {
            return unlocked;
        }
    }

    public static final PaintPreset[] PEN_PRESETS = {
            new PaintPreset(R.drawable.preset_pen_black, R.color.pen_black, true),
            new PaintPreset(R.drawable.preset_pen_blue, R.color.pen_blue_dark, true),
            new PaintPreset(R.drawable.preset_pen_red, R.color.pen_red, true),
            new PaintPreset(R.drawable.preset_pen_green, R.color.pen_green, true)};

    public static final PaintPreset[] MARKER_PRESETS = {
            new PaintPreset(R.drawable.preset_marker_yellow, R.color.marker_yellow, true),
            new PaintPreset(R.drawable.preset_marker_green, R.color.marker_green, true),
            new PaintPreset(R.drawable.preset_marker_pink, R.color.marker_pink, true),
            new PaintPreset(R.drawable.preset_marker_blue, R.color.marker_blue, true)};

    /**
     * Erasers pass 0 as the colour id, which is never a valid Android resource id, so code reading
     * these entries must not look it up as a colour.
     */
    public static final PaintPreset[] ERASER_PRESETS = {
            new PaintPreset(R.drawable.preset_eraser_1, 0, true),
            new PaintPreset(R.drawable.preset_eraser_2, 0, true),
            new PaintPreset(R.drawable.preset_eraser_3, 0, true),
            new PaintPreset(R.drawable.preset_eraser_4, 0, true)};
}
