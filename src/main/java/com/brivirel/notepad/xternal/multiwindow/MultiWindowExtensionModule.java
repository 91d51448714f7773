/*
 * One query: the app window's bounds as an android Rect.
 */
package com.brivirel.notepad.xternal.multiwindow;

import android.graphics.Rect;

/**
 * Multi-window support of a market's devices: where the app's window is on the screen.
 */
public interface MultiWindowExtensionModule {

    Rect getWindowRect();
}
