/*
 * Receives undo and redo availability changes, and snapshots to apply to a layer.
 */
package com.brivirel.notepad.data.memento;

public interface MementoListener {

    void onMementoStateChanged(UndoState state);

    void restoreLayerState(MementoItem memento, MementoAction action);
}
