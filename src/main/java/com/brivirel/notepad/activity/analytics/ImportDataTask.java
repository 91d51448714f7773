package com.brivirel.notepad.activity.analytics;

import android.os.AsyncTask;

import com.brivirel.notepad.activity.ActivityNotePadGrid;

/**
 * Imports the free build's notepads into the paid build. Shell: only the members the notepad grid
 * calls; its own issue fills it.
 */
public class ImportDataTask extends AsyncTask<Void, Void, Void> {

    public ImportDataTask(ActivityNotePadGrid grid) {
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }
}
