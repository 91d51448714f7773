/*
 * Imports a picture from a file path or an open file descriptor into the paint screen.
 * onPreExecute shows a busy indicator. doInBackground, through decodeInBackground, picks the
 * source, names a new file in the page's image folder and calls decodeToFile, which decodes the
 * image and writes it there. onPostExecute, through onImageDecoded, inserts the bitmap and records
 * the new file, or shows a failure toast, and then hides the indicator. mFile is set on the
 * background thread and read in onPostExecute, which relies on AsyncTask running the two in order.
 */
package com.brivirel.notepad.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import com.debug.log.DebugLog;
import com.brivirel.notepad.activity.ActivityPaint;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.imagetmp.ImageItemManager;
import com.brivirel.notepad.graphics.imagetmp.ImageLayerView;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageDecodeTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * When both a non-empty path and a descriptor are given, the path wins and the descriptor is
     * not read.
     */
    private String mSourcePath;
    private ParcelFileDescriptor mSourceFd;

    private ImageLayerView mImageLayer;

    private File mFile;

    private Notepad mNotepad;
    private NotepadPage mNotepadPage;

    /**
     * Held weakly so the task does not keep a closed activity alive; it must be an ActivityPaint
     * for the busy-indicator casts.
     */
    private WeakReference<Activity> mActivityRef;

    public ImageDecodeTask(String srcPath, ImageLayerView imageLayer, ParcelFileDescriptor srcFd,
                           Notepad notepad, NotepadPage page, Activity activity) {
        mSourcePath = srcPath;
        mImageLayer = imageLayer;
        mSourceFd = srcFd;
        mNotepad = notepad;
        mNotepadPage = page;

        mActivityRef = new WeakReference<Activity>(activity);
    }

    // Decodes the source image and writes it to outputFile; returns null if decoding or saving fails.
    private Bitmap decodeToFile(File sourceFile, File outputFile) {

        Bitmap original = null;
        try {
            // Removing an existing file first means a failed decode leaves nothing under this
            // name.
            if (outputFile.exists()) {
                outputFile.delete();
            }

            if (sourceFile != null) {
                // Images judged too large are read through FileUtils.decodeBitmap instead of a
                // plain full-size BitmapFactory decode.
                if (ViewUtils.isImageTooLarge(sourceFile)) {
                    original = FileUtils.decodeBitmap(new FileUtils.BitmapSource(sourceFile));
                } else {
                    original = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                }

            } else if (mSourceFd != null) {
                if (ViewUtils.isImageTooLarge(mSourceFd.getFileDescriptor())) {
                    original = FileUtils.decodeBitmap(new FileUtils.BitmapSource(mSourceFd.getFileDescriptor()));
                } else {
                    original = BitmapFactory.decodeFileDescriptor(mSourceFd.getFileDescriptor());
                }
            } else {
                // With neither source there is nothing to decode, so null is returned and nothing
                // is written.
                return original;
            }

            // A bitmap that decoded but could not be written is dropped, so the caller never gets
            // an image without a file.
            if (!FileUtils.saveBitmap(outputFile, original)) {
                return null;
            }
        } catch (OutOfMemoryError e) {
            // Errors are only logged; whatever original holds at this point is still returned.
            DebugLog.logException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return original;
    }


    private void showFailToast() {
        final Activity activity = mActivityRef.get();
        if (activity != null) {
            // runOnUiThread is needed because decodeInBackground calls this off the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivityRef.get(),
                            activity.getString(R.string.importing_image_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /** Imported images live in the page's image folder, which the page save leaves alone. */
    private String getImagesPath() {
        File dir = new File(Notepad.getPageCachePath(mNotepad.getId(), mNotepadPage.getId()) + NotepadRepository.getImagesFolderName());
        dir.mkdirs();
        // The trailing slash lets callers append a generated file name directly.
        return dir.getAbsolutePath() + "/";
    }

    protected Bitmap decodeInBackground(Void... params) {
        Bitmap result = null;

        if (!TextUtils.isEmpty(mSourcePath)) {

            File sourceFile = new File(mSourcePath);
            if (sourceFile.exists()) {
                try {
                    String path = getImagesPath();
                    mFile = new File(path + NotepadRepository.generateImageFileName());

                    result = decodeToFile(sourceFile, mFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                // A path to a missing file shows the toast here and leaves result null.
                showFailToast();
            }
        } else if (mSourceFd != null) {
            try {

                String path = getImagesPath();
                mFile = new File(path + NotepadRepository.generateImageFileName());

                // A null source file makes decodeToFile read from mSourceFd instead.
                result = decodeToFile(null, mFile);
                // Decoded and written: the descriptor that the picker's provider opened is done.
                mSourceFd.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showFailToast();
        }

        return result;
    }

    protected void onImageDecoded(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        if (bitmap != null) {
            mImageLayer.setCurrentImageFile(mFile);

            ImageItemManager.getInstance().deselectItem(null);
            mImageLayer.insertImage(bitmap);
        } else {
            showFailToast();
        }

        // The cast requires an ActivityPaint; the indicator is hidden whether the import succeeded
        // or not.
        final ActivityPaint activityPaint = (ActivityPaint) mActivityRef.get();
        if (activityPaint != null) activityPaint.hideBusyIndicator();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return decodeInBackground(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onImageDecoded(bitmap);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        final ActivityPaint activityPaint = (ActivityPaint) mActivityRef.get();
        if (activityPaint != null) activityPaint.showBusyIndicator();
    }
}
