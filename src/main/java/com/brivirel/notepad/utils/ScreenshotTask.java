/*
 * Renders a page's preview image on a background thread and writes it as a PNG named after the
 * page. The constructor clears the fragment's memento, marks the page's snapshot as pending and
 * broadcasts the snapshot action. doInBackground composes the background, the paint layer and the
 * text layer onto one bitmap of the notepad's size and saves it. onPostExecute then clears the
 * pending mark and broadcasts again so listeners can tell the capture has ended. A failure makes
 * the task return false after rolling the memento's last action back.
 */
package com.brivirel.notepad.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.activity.layers.LayerFragment;
import com.brivirel.notepad.data.entity.Notepad;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScreenshotTask extends AsyncTask<Void, Void, Boolean> {

    private final String logTag = "ScreenShoteTask";

    private Bitmap paintSnapshot;

    @SuppressWarnings("FieldCanBeLocal")
    private Bitmap textSnapshot;
    private LayerFragment fragment;
    /**
     * When set, the memento is neither updated before the capture nor released after it.
     */
    private boolean noCache;

    private final String screenshotDir;

    public ScreenshotTask(LayerFragment fragment, boolean noCache) {
        // When external storage is not mounted the base is empty, so the folder resolves to
        // /notepad_test_screenshots at the root.
        this.screenshotDir = getStorageDirectory() + "/notepad_test_screenshots";

        this.fragment = fragment;
        this.noCache = noCache;

        fragment.getMemento().clear();

        NotepadApplication.getInstance().addPendingSnapshot(fragment.getPage().getId());
        notifySnapshot(fragment.getPage().getId());
    }

    private String getStorageDirectory() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() : "";
    }

    private void notifySnapshot(long pageId) {
        Intent intent = new Intent("com.brivirel.notepad:snapshot_action");
        intent.putExtra("note_id", pageId);
        NotepadApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Logger.debug(logTag, ">>>> ScreenShoteTask: doInBackground");
        Bitmap screenshot = null;
        boolean result = true;
        try {
            if (!noCache) {
                fragment.getMemento().updateLastAction();
            }

            // The output canvas matches the notepad's size; each layer is drawn at 0,0 onto it
            // without scaling.
            screenshot = Bitmap.createBitmap(fragment.getNotepad().getWidth(),
                    fragment.getNotepad().getHeight(), Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(screenshot);
            final Paint paint = new Paint();

            File screenshotDirFile = new File(screenshotDir);

            if (!screenshotDirFile.exists()) {
                // If the folder cannot be made, createNewFile below throws and the catch reports
                // false.
                screenshotDirFile.mkdirs();
            }

            fragment.getPage().save();

            // background and paint preview
            Logger.debug(logTag, ">>>> ScreenShoteTask: mPaintLayer getSnapshot");
            paintSnapshot = fragment.getPaintLayer().getSnapshot();
            // The background is the custom image when the notepad has one, otherwise the
            // template's resource, stretched without filtering to the paint snapshot's size so
            // both layers line up.
            canvas.drawBitmap(Bitmap.createScaledBitmap(fragment.getNotepad().hasCustomBackground() ? Notepad.loadBackground(fragment.getNotepad().getId()) : BitmapFactory.decodeResource(fragment.getActivity().getResources(), fragment.getNotepad().getTemplate().getBackgroundResId()), paintSnapshot.getWidth(), paintSnapshot.getHeight(), false), 0, 0, paint);
            canvas.drawBitmap(paintSnapshot, 0, 0, paint);
            // Each layer bitmap is recycled right after it is drawn, so only the composed image
            // stays in memory.
            paintSnapshot.recycle();
            paintSnapshot = null;
            Logger.debug(logTag, "<<<< ScreenShoteTask: mPaintLayer getSnapshot");

            // text preview
            Logger.debug(logTag, ">>>> ScreenShoteTask: mTextLayer requestSnapshot");
            long t = SystemClock.elapsedRealtime();
            textSnapshot = fragment.getTextLayer().getSnapshot();
            canvas.drawBitmap(textSnapshot, 0, 0, paint);
            textSnapshot.recycle();
            textSnapshot = null;
            Logger.debug(logTag, "mTextLayer:" + (SystemClock.elapsedRealtime() - t));
            Logger.debug(logTag, "<<<< ScreenShoteTask: mTextLayer requestSnapshot");

            // The page name is used directly as the file name, so pages sharing a name write to
            // the same preview file.
            File f = new File(screenshotDirFile, fragment.getPage().getName() + ".png");

            // An existing preview is replaced by deleting and recreating the file before writing.
            if (f.exists()) {
                f.delete();
                f.createNewFile();
            } else {
                f.createNewFile();
            }
            saveBitmap(screenshot, f);

            screenshot.recycle();
            screenshot = null;
        }
        catch (final OutOfMemoryError e) {
            // Out of memory is caught separately so the task can request collection and report
            // false instead of ending the worker thread.
            System.gc();
            fragment.getMemento().resetLastAction();
            result = false;
        }
        catch (final Exception e) {
            Logger.error(logTag, e);
            // Any other failure also rolls the memento back and reports false.
            fragment.getMemento().resetLastAction();
            result = false;
        }
        finally {
            if (!noCache) {
                try {
                    // Release errors are swallowed so they cannot change the result.
                    fragment.getMemento().release();
                }
                catch(Exception ignored) {}
			}
            
			// screenshot is non-null here only if an error occurred before the normal recycle.
			if (null != screenshot) {
				screenshot.recycle();
			}
			System.gc();
        }
        Logger.debug(logTag, "<<<< ScreenShoteTask: doInBackground");
        return result;
    }

    @SuppressLint("NewApi")
    public void saveBitmap(Bitmap bitmap, File file) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);

        // PNG is lossless, so the quality value 80 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
        fos.close();

        // Read and write permission are set after the stream is closed.
        file.setReadable(true);
        file.setWritable(true);
    }

    /**
     * Runs on the main thread through onPostExecute; the result is passed only to the superclass
     * call.
     */
    protected void onCaptured(final Boolean result) {
        super.onPostExecute(result);

        NotepadApplication.getInstance().removePendingSnapshot(fragment.getPage().getId());
        notifySnapshot(fragment.getPage().getId());
    }

    @Override
    protected void onPostExecute(Boolean result) {
        this.onCaptured(result);
    }
}
