package com.brivirel.notepad.data.memento;

/**
 * Tells the listener why an item was delivered.
 */
public enum MementoAction {
    MA_UNDO, MA_REDO, MA_RESTORE;

    /** Tells what happened to a text box. */
    public enum ActionType {
        UPDATE, DELETE
    }
}
