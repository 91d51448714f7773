/*
 * Extends TrackedActivity with a save-wait that subclasses drive. setProgress records an
 * ImportProgress and shows a cancelable spinner, clearProgress ends the wait, and onNoteIdReceived
 * is the hook that subclasses override. The receiver is registered only between onResume and
 * onPause, so a save that ends while the screen is paused is caught by restoreProgress instead.
 * progress is the lasting part of the state and survives in the saved bundle, while progressDialog
 * belongs to the window and is dropped on pause.
 */
package com.brivirel.notepad.activity.analytics;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.data.progress.ImportProgress;
import com.brivirel.notepad.free.R;

/**
 * Base of the screens that wait for a page to be saved. A page save broadcasts
 * "com.brivirel.notepad:snapshot_action" with the page id as "note_id" when it starts and when it
 * ends; onNoteIdReceived runs for the end, once the page is no longer being saved. A wait set with
 * setProgress shows a spinner and is kept across a restart of the activity.
 */
public class SaveProgressActivity extends TrackedActivity {

    public static final String ACTION_SNAPSHOT = "com.brivirel.notepad:snapshot_action";
    private static final String KEY_PROGRESS = "save_progress";

    /**
     * Non-null while a wait is under way; its pageId names the page being waited for.
     */
    private ImportProgress progress;
    /**
     * Null whenever no spinner is on screen, which showProgressDialog relies on so that it never
     * stacks two dialogs.
     */
    private ProgressDialog progressDialog;

    private final BroadcastReceiver snapshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra("note_id", -1L);
            // The hook receives any page's id, not only progress.pageId, because this class does
            // not compare them.
            if (!NotepadApplication.getInstance().isImporting(id)) {
                onNoteIdReceived(id);
            }
        }
    };

    /** The notification text while a page is saved. */
    public static int getSavingMessageId() {
        return R.string.saving_page;
    }

    public static int getSavedMessageId() {
        return R.string.page_saved;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only the wait is restored, not the spinner; a subclass calls restoreProgress to show
            // it again or to end the wait.
            progress = (ImportProgress) savedInstanceState.getSerializable(KEY_PROGRESS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_PROGRESS, progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so the two calls always pair up;
        // broadcasts sent while the screen is paused are not received.
        registerReceiver(snapshotReceiver, new IntentFilter(ACTION_SNAPSHOT));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(snapshotReceiver);
        // The dialog is dismissed so its window is not left behind, but progress is kept, so
        // restoreProgress can take up the wait again.
        dismissProgressDialog();
        super.onPause();
    }

    /** A page save has ended; id is the page id. */
    protected void onNoteIdReceived(long id) {
    }

    public ImportProgress getProgress() {
        return progress;
    }

    /**
     * Replaces any earlier wait. A spinner that is already up stays, and it now stands for the new
     * page.
     */
    public void setProgress(ImportProgress progress) {
        this.progress = progress;
        showProgressDialog();
    }

    public void clearProgress() {
        progress = null;
        dismissProgressDialog();
    }

    /**
     * After a return to the screen: a save that ended meanwhile ends the wait now, otherwise the
     * spinner shows again.
     */
    public void restoreProgress() {
        if (progress == null) {
            return;
        }
        // If the save of page 7 is still running, the spinner shows again; if it ended while the
        // screen was paused, onNoteIdReceived(7) runs at once.
        if (NotepadApplication.getInstance().isImporting(progress.pageId)) {
            showProgressDialog();
        } else {
            onNoteIdReceived(progress.pageId);
        }
    }

    private void showProgressDialog() {
        if (progressDialog == null) {
            // Indeterminate and cancelable. Cancelling drops both the dialog and the wait, so a
            // later broadcast still reaches onNoteIdReceived, but restoreProgress then does
            // nothing.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_page), true, true,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            progressDialog = null;
                            progress = null;
                        }
                    });
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
