/*
 * Contract that every page layer meets: it takes the page's shared undo manager, pauses and
 * resumes with the page, and gives a bitmap snapshot.
 */
package com.brivirel.notepad.graphics;

import android.graphics.Bitmap;

import com.brivirel.notepad.data.memento.UndoManager;

/**
 * A page layer (a View) that shares the page's undo history.
 */
public interface Layer {
    void setMemento(UndoManager memento);

    void resumeLayer();

    void pauseLayer();

    Bitmap getSnapshot();
}
