/*
 * Adds a drawn or imported bitmap to the image layer and stores it as a PNG in the page's image
 * folder. onPreExecute runs on the UI thread. It shows the busy indicator, creates the target
 * file, points the layer at it and inserts the bitmap with its SmartItem data. doInBackground then
 * compresses the same bitmap into that file and recycles it, and onPostExecute only hides the
 * indicator. The write depends on onPreExecute having set mFile first.
 */
package com.brivirel.notepad.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.brivirel.notepad.activity.ActivityPaint;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.imagetmp.ImageItemManager;
import com.brivirel.notepad.graphics.imagetmp.ImageLayerView;
import com.brivirel.notepad.graphics.shapes.SmartItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageSaveTask extends AsyncTask<Void, Void, Bitmap> {

    private WeakReference<Activity> mActivityRef;

    /**
     * Assigned only in onPreExecute, and only when the activity is still alive and mBitmap is not
     * null.
     */
    private File mFile;
    private Bitmap mBitmap;
    private SmartItem mDrawingData;
    private ImageLayerView mImageLayer;

    private Notepad mNotepad;
    private NotepadPage mNotepadPage;

    public ImageSaveTask(Bitmap bitmap, SmartItem drawingData, ImageLayerView imageView, Activity activity,
                         Notepad notepad, NotepadPage notepadPage) {
       mBitmap = bitmap;
       mDrawingData = drawingData;
       mImageLayer = imageView;
       mActivityRef = new WeakReference<>(activity);
       mNotepad = notepad;
       mNotepadPage = notepadPage;
    }

    private void saveBitmapToFile() {
        try {
            FileOutputStream fos = new FileOutputStream(mFile);
            // Marking the bitmap as having alpha keeps transparent pixels in the PNG; PNG is
            // lossless, so the quality value 100 has no effect.
            mBitmap.setHasAlpha(true);
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            showFailToast();
        } finally {
            // The bitmap is recycled whether or not the write succeeded, which frees its pixel
            // memory once this task is done with it.
            if (mBitmap != null) mBitmap.recycle();
        }
    }

    private File createImageFile() {

        String fileName = null;
        File dir = null;

        try {
            // With millisecond resolution, two saves a few milliseconds apart still get different
            // names; because of the separator before the extension, the name ends in "_.png".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            String date = dateFormat.format(new Date());

            fileName = "SMART_" + date + "_" + ".png";
            // The file goes to the page's image folder, which the page save leaves alone.
            dir = new File(Notepad.getPageCachePath(mNotepad.getId(), mNotepadPage.getId()) + NotepadRepository.getImagesFolderName());

            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {e.printStackTrace();}

        // If building the folder path throws, dir stays null and the File is resolved from
        // fileName alone.
        return new File(dir, fileName);
    }

    private void showFailToast() {
        final Activity activity = mActivityRef.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivityRef.get(),
                            activity.getString(R.string.importing_image_fail), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    protected Bitmap saveInBackground(Void... params) {
        saveBitmapToFile();

        // The result is always null because the save has nothing to hand on; onImageSaved only
        // hides the indicator.
        return null;
    }

    protected void onImageSaved(Bitmap bitmap) {
        super.onPostExecute(bitmap);

        final ActivityPaint activityPaint = (ActivityPaint) mActivityRef.get();
        if (activityPaint != null) activityPaint.hideBusyIndicator();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return saveInBackground(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        onImageSaved(bitmap);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        final ActivityPaint activityPaint = (ActivityPaint) mActivityRef.get();
        if (activityPaint != null) {
            activityPaint.showBusyIndicator();

            // Without a bitmap nothing is inserted and mFile stays null, so only the failure toast
            // is shown.
            if (null != mBitmap) {

                try {
                    mFile = createImageFile();
                    mImageLayer.setCurrentImageFile(mFile);

                    ImageItemManager.getInstance().deselectItem(null);
                    ImageItemManager.getInstance().setEnabledState(true);
                    mImageLayer.insertImportedImage(mBitmap, mDrawingData);

                } catch (Exception e) {e.printStackTrace();}
            } else {showFailToast();}
        }
    }
}
