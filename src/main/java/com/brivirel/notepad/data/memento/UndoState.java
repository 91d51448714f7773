/*
 * Undo and redo availability values sent through onMementoStateChanged.
 */
package com.brivirel.notepad.data.memento;

public enum UndoState {
    MS_UNDO_AVAILABLE, MS_UNDO_UNAVAILABLE, MS_REDO_AVAILABLE, MS_REDO_UNAVAILABLE
}
