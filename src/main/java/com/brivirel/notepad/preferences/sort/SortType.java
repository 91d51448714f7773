/*
 * The two orders in which the notepad list can be sorted.
 */
package com.brivirel.notepad.preferences.sort;

/** Notepad list order: ST_DATE newest update first, ST_NAME by name, case-insensitive. */
public enum SortType {
    ST_DATE, ST_NAME
}
