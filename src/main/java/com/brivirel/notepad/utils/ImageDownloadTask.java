/*
 * Handles the image loader's result for a picked URL. On success the bitmap is written under a new
 * file name in the given folder, recorded as the layer's current image file and inserted as a new
 * item. A null bitmap, a failed save or a failed download all end in the same short toast.
 */
package com.brivirel.notepad.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.imagetmp.ImageItemManager;
import com.brivirel.notepad.graphics.imagetmp.ImageLayerView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Receives a picked image that is a URL, once the image loader has downloaded it: the bitmap is
 * stored in the page's image folder and inserted as a new image item.
 */
public class ImageDownloadTask extends SimpleImageLoadingListener {

    private final ImageLayerView imageLayer;
    /**
     * Held weakly so a pending download does not keep a closed activity alive; once the activity
     * is gone the toast is skipped.
     */
    private final WeakReference<Activity> activityRef;
    private final File dir;

    public ImageDownloadTask(ImageLayerView imageLayer, Activity activity, File dir) {
        this.imageLayer = imageLayer;
        this.activityRef = new WeakReference<Activity>(activity);
        this.dir = dir;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            // Creates the folder and any missing parents before the file is written into it.
            dir.mkdirs();
            File file = new File(dir, NotepadRepository.generateImageFileName());
            if (FileUtils.saveBitmap(file, loadedImage)) {
                // The current file is set and any selection is cleared before insertImage runs, so
                // the insert sees the saved file and no selected item; the return then skips the
                // failure toast.
                imageLayer.setCurrentImageFile(file);
                ImageItemManager.getInstance().deselectItem(null);
                imageLayer.insertImage(loadedImage);
                return;
            }
        }
        // Reached both for a null bitmap and for a save that reported failure.
        showFailToast();
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        showFailToast();
    }

    private void showFailToast() {
        Activity activity = activityRef.get();
        if (activity != null) {
            Toast.makeText(activity, R.string.importing_image_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
