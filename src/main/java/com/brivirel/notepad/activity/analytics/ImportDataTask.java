/*
 * Copies notepad data from the other build's content provider into this build, as an AsyncTask
 * tied to the grid activity. The grid's progress state is switched on before the background work
 * and off after it, and the grid's list is then reloaded. The background step reads all three
 * tables into memory first. It then attaches pages and text items to each notepad and copies
 * custom backgrounds, with the repository's new-page trigger off for the whole loop.
 */
package com.brivirel.notepad.activity.analytics;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.database.NotepadDatabase;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.utils.FileUtils;
import com.brivirel.notepad.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports the free build's notepads into the paid build. It reads them through the free build's
 * NotepadProvider and copies each with its pages, text items and files (ViewUtils.attachPages,
 * which drops a notepad whose files do not match). Then it marks the import done, which also
 * stops later starts from running it again.
 */
public class ImportDataTask extends AsyncTask<Void, Void, Void> {

    /**
     * The base URI: the table paths notepad_full, notepad_page and text_item_data are appended to
     * it.
     */
    private static final String CONTENT = "content://com.brivirel.notepad.free.provider.notesprovider/";

    /**
     * Held for the whole task, because both UI-thread callbacks call back into it.
     */
    private final ActivityNotePadGrid grid;

    public ImportDataTask(ActivityNotePadGrid grid) {
        this.grid = grid;
    }

    @Override
    protected void onPreExecute() {
        grid.setImportProgress(true);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The whole read runs off the UI thread, and every list is filled before the first write.
        ContentResolver resolver = grid.getContentResolver();
        List<Notepad> notepads = new ArrayList<Notepad>();
        List<NotepadPage> pages = new ArrayList<NotepadPage>();
        List<TextItem> textItems = new ArrayList<TextItem>();
        try {
            Cursor c = resolver.query(Uri.parse(CONTENT + "notepad_full"), null, null, null, null);
            while (c.moveToNext()) {
                notepads.add(NotepadDatabase.notepadFromCursor(c));
            }
            c.close();
            c = resolver.query(Uri.parse(CONTENT + "notepad_page"), null, null, null, null);
            while (c.moveToNext()) {
                pages.add(NotepadDatabase.pageFromCursor(c));
            }
            c.close();
            c = resolver.query(Uri.parse(CONTENT + "text_item_data"), null, null, null, null);
            while (c.moveToNext()) {
                textItems.add(NotepadDatabase.textItemFromCursor(c, false));
            }
            c.close();

            // The copied pages stand for the notepad's own pages, so the database must not add a
            // blank first page on each insert while the import runs.
            NotepadRepository.setNewPageTrigger(false);
            try {
                for (Notepad notepad : notepads) {
                    // The id is read before attachPages because the background copy reads the file
                    // under this id and writes it under whatever getId returns afterwards.
                    long sourceId = notepad.getId();
                    if (ViewUtils.attachPages(notepad, pages, textItems)) {
                        File background = new File(Notepad.getBackgroundPath(sourceId));
                        // A background file is copied only for a notepad that was attached, uses a
                        // custom template and has a file on disk; the others get none.
                        if (notepad.isCustomTemplate() && background.exists()) {
                            FileUtils.copy(background, new File(Notepad.getBackgroundPath(notepad.getId())));
                        }
                    }
                }
            } finally {
                // Kept in finally, so the trigger comes back on even when an attach or a copy
                // throws.
                NotepadRepository.setNewPageTrigger(true);
            }
        } catch (Exception e) {
            // Any exception from the reads or the copy loop is logged and swallowed, so
            // doInBackground always returns normally.
            Logger.logError(ImportDataTask.class, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Reached on every finished run, including one whose background work logged an exception.
        AppPreferences.getInstance().markImportDone();
        grid.setImportProgress(false);
        grid.reloadNotepads();
    }
}
