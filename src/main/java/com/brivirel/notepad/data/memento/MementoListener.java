package com.brivirel.notepad.data.memento;

/**
 * UndoManager posts both callbacks to the main thread.
 */
public interface MementoListener {

    void onStateChanged(UndoState state);

    void onItemChanged(MementoItem memento, MementoAction action);
}
