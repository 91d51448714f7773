/*
 * Loads the saved image items onto a paint layer off the UI thread. doInBackground locks the
 * layer's image handling and walks a copy of the manager's sorted items. It decodes each item's
 * bitmap, renders it, adds it to the layer at the item's coordinates and keeps the returned layer
 * on the item. Items that fail to decode are deleted from the repository and left out of the list
 * that finally replaces the manager's items. onPostExecute, back on the UI thread, clears
 * selection and tells the listener the layer is loaded.
 */
package com.brivirel.notepad.graphics.imagetmp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.graphics.LayerListener;
import com.brivirel.notepad.graphics.paint.PaintLayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Both references are weak, so a view or listener that has been collected reads as null here
     * and is skipped.
     */
    private WeakReference<PaintLayer> viewRef;
    private WeakReference<LayerListener> callbackRef;

    ImageLoadTask(PaintLayer paintView, LayerListener callback) {
        this.viewRef = new WeakReference<>(paintView);
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        PaintLayer paintView = viewRef.get();
        boolean success;
        if (paintView != null) {
            paintView.setImageLockEnabled(true);
            ImageItemManager imageItemManager = ImageItemManager.getInstance();
            // One PointF is reused for every item; it is reset from each item's coordinates before
            // use.
            PointF position = new PointF(0f, 0f);
            // A copy, so that removing failed items through the iterator changes nothing in the
            // manager until setItems hands the filtered list back.
            List<ImageItem> sortedItems = new ArrayList<>(imageItemManager.getSortedItems());
            success = true;

            for (Iterator<ImageItem> iterator = sortedItems.listIterator(); iterator.hasNext(); ) {
                ImageItem item = iterator.next();
                // If cancelled.
                if (isCancelled()) {
                    // On cancel the lock is released here and the loop stops; setItems and the
                    // second unlock below still run, so items not yet visited stay in the list.
                    PaintLayer currentView = viewRef.get();
                    if (currentView != null) {
                        currentView.setImageLockEnabled(false);
                    }
                    success = false;
                    break;
                }
                Bitmap bitmap = ImageLayerView.decodeItemBitmap(item);
                if (bitmap != null) {
                    position.set(item.getX(), item.getY());
                    imageItemManager.deselectItem(item);

                    PaintLayer currentView = viewRef.get();
                    if (currentView != null) {
                        item.setLayer(currentView.addLoadedImage(ImageLayerView.renderItem(bitmap, item), position));
                    }
                } else {
                    // The image file can't be decoded: drop the item and go on with the rest.
                    NotepadRepository.deleteImageItem(item);
                    iterator.remove();
                    success = false;
                }
            }
            // The manager gets the list without the undecodable items, and in the original sorted
            // order.
            imageItemManager.setItems(sortedItems);
            paintView.setImageLockEnabled(false);
        } else {
            success = false;
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        // Runs whatever the result, including after a failed or partial load.
        ImageItemManager.getInstance().deselectItem(null);

        LayerListener callback = callbackRef.get();
        if (callback != null) {
            // The listener is told the layer is loaded even when success is false.
            callback.onLayerLoaded();
        }
    }
}
