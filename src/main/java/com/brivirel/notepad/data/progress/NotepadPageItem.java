/*
 * Adds the notepad to open to a page wait; Notepad is Serializable too, so the whole item still
 * serializes.
 */
package com.brivirel.notepad.data.progress;

import com.brivirel.notepad.data.entity.Notepad;

/**
 * A wait for the last page of a notepad that opens once the page is saved.
 */
public class NotepadPageItem extends ImportProgress {
    public Notepad notepad;

    public NotepadPageItem(long pageId, Notepad notepad) {
        super(pageId);
        this.notepad = notepad;
    }
}
