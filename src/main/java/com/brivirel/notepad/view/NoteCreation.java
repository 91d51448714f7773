/*
 * Holds only the callback that receives the title and template chosen in the create dialog.
 */
package com.brivirel.notepad.view;

import com.brivirel.notepad.data.TemplateCatalog;

/**
 * Creating a notepad from the create dialog.
 */
public class NoteCreation {

    public interface OnNoteCreateListener {
        void onNoteCreated(String title, TemplateCatalog.Template template);
    }
}
