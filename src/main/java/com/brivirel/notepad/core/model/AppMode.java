/*
 * AppSettings.getMode chooses between these from the free flag, and free builds get NORMAL.
 */
package com.brivirel.notepad.core.model;

/** NORMAL: the free build's template picker (basic and color paper); FULL: every category. */
public enum AppMode {
    NORMAL, FULL
}
