/*
 * Enumerates six handle actions: free, proportional and single-axis resizing, rotation and
 * closing.
 */
package com.brivirel.notepad.view.utils;

/**
 * What a handle of a ResizeableViewContainer does; it is the handle's tag.
 */
public enum ResizeMode {
    RESIZE, RESIZE_PROPORTIONAL, RESIZE_HORIZONTAL, RESIZE_VERTICAL, ROTATE, CLOSE
}
