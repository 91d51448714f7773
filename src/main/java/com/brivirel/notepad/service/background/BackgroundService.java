/*
 * Runs NotepadFileProvider.clearShareCache for each start request. As an IntentService it handles
 * requests one at a time on a worker thread and stops itself once none are left.
 */
package com.brivirel.notepad.service.background;

import android.app.IntentService;
import android.content.Intent;

import com.brivirel.notepad.data.provider.NotepadFileProvider;

/**
 * The grid's housekeeping, started when the grid starts, when it pauses and after the last
 * notepad is deleted: on its worker thread it deletes the page images cached for sharing, then
 * stops.
 */
public class BackgroundService extends IntentService {

    /**
     * The name is given to the service's worker thread.
     */
    public BackgroundService() {
        super("BackgroundService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotepadFileProvider.clearShareCache();
    }
}
