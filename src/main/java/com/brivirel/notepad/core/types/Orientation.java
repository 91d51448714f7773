/*
 * AppSettings.getOrientation picks LANDSCAPE only when the width is strictly greater than the
 * height.
 */
package com.brivirel.notepad.core.types;

public enum Orientation {
    PORTRAIT, LANDSCAPE
}
