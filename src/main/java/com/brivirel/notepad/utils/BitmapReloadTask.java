/*
 * Writes an in-memory bitmap to a file on a background thread and returns the result to an image
 * layer on the UI thread. doInBackground runs saveAndReload, which saves the bitmap and, when the
 * saved image is too large, swaps in a copy decoded back from the file. onPostExecute passes the
 * result to onImageReloaded. A non-null result points the layer at the file and inserts the
 * bitmap, while null shows a failure toast, and in both cases the busy indicator is hidden.
 */
package com.brivirel.notepad.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.debug.log.DebugLog;
import com.brivirel.notepad.activity.ActivityPaint;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.imagetmp.ImageItemManager;
import com.brivirel.notepad.graphics.imagetmp.ImageLayerView;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapReloadTask extends AsyncTask<Bitmap, Void, Bitmap> {

    private ImageLayerView imageLayer;
    private File imageFile;

    /**
     * Held weakly so a destroyed activity can be collected while the task is still running; every
     * get() may return null.
     */
    private WeakReference<Activity> activityRef;

    public BitmapReloadTask(ImageLayerView view, Activity activity, File file) {
        activityRef = new WeakReference<>(activity);

        imageLayer = view;
        imageFile = file;
    }

    private void showFailToast() {
        final Activity activity = activityRef.get();
        if (activity != null) {
            // Posting through runOnUiThread lets this be called from either thread; on the UI
            // thread the runnable runs at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activityRef.get(),
                            activity.getString(R.string.importing_image_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // Saves the bitmap to the image file and, if it is too large, replaces it with a downsampled copy.
    protected Bitmap saveAndReload(Bitmap... params) {
        Bitmap bitmap = params[0];

        boolean saved = false;
        // A null or recycled bitmap is never written, so saved stays false and the method returns
        // null.
        if (null != bitmap && !bitmap.isRecycled()) {
            try {
                saved = FileUtils.saveBitmap(imageFile, bitmap);
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }

        if (saved) {
            if (ViewUtils.isImageTooLarge(imageFile)) {
                // The full-size bitmap is released before the copy is decoded, so both are not
                // held at once; the caller gets only the decoded copy.
                bitmap.recycle();
                bitmap = FileUtils.decodeBitmap(new FileUtils.BitmapSource(imageFile));
            }
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    protected void onImageReloaded(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        if (bitmap != null) {
            imageLayer.setCurrentImageFile(imageFile);

            ImageItemManager.getInstance().deselectItem(null);

            imageLayer.insertImage(bitmap);
        } else {
            showFailToast();
        }

        // The cast requires the task to be created with an ActivityPaint; any other activity
        // throws ClassCastException here.
        ActivityPaint activityPaint = (ActivityPaint) activityRef.get();
         if (activityPaint != null) activityPaint.hideBusyIndicator();
    }

    @Override
    protected Bitmap doInBackground(Bitmap... params) {
        return saveAndReload(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onImageReloaded(bitmap);
    }
}
