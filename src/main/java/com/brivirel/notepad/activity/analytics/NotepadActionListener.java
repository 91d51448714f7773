/*
 * Callbacks for opening, deleting or locking a notepad, each handed the Notepad concerned.
 */
package com.brivirel.notepad.activity.analytics;

import com.brivirel.notepad.data.entity.Notepad;

public interface NotepadActionListener {
    public void onOpenClick(Notepad notepad);
    public void onDeleteClick(Notepad notepad);
    public void onLockClick(Notepad notepad);
}
