package com.brivirel.notepad.export;

import android.content.Context;

/**
 * Exports a notepad to the full app. Shell: only the member the notepad grid calls; its own issue
 * fills it.
 */
public class NotepadExporter {

    public static void export(Context context, long notepadId) {
    }
}
