/*
 * A lazily created singleton holding three fixed system typefaces: typeface is sans-serif, and
 * mainTypeface and defaultTypeface are the same default face.
 */
package com.brivirel.notepad.core;

import android.graphics.Typeface;

/** The typefaces the screens set on their labels and buttons. */
public final class AppFonts {

    private static AppFonts instance;

    public final Typeface typeface = Typeface.SANS_SERIF;
    public final Typeface mainTypeface = Typeface.DEFAULT;
    public final Typeface defaultTypeface = Typeface.DEFAULT;

    public static synchronized AppFonts getInstance() {
        if (instance == null) {
            instance = new AppFonts();
        }
        return instance;
    }
}
