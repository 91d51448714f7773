/*
 * Hands one notepad to the full app. When that app is installed, its launch intent is started in a
 * new task, carrying this notepad's content URI as its data and a read grant for that URI. When it
 * isn't installed, nothing happens.
 */
package com.brivirel.notepad.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Exports a notepad to the full app (com.brivirel.notepad): it opens the full app with the
 * notepad's address in this build's NotepadProvider, readable by it. The full app reads this
 * build's notepads through that provider (its ImportDataTask).
 */
public class NotepadExporter {

    public static void export(Context context, long notepadId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.brivirel.notepad");
        if (intent != null) {
            intent.setData(Uri.parse("content://com.brivirel.notepad.free.provider.notesprovider/notepad/" + notepadId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        }
    }
}
