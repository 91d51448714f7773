/*
 * Saves rendered notepad pages as PNG files in a folder named after the app on external storage,
 * handling one intent at a time and showing progress in a notification. onHandleIntent collects
 * share uris from either a single ACTION_SEND stream or a list of streams. For each uri it has
 * NotepadFileProvider.renderSnapshot draw the page, writes the image and asks the media scanner to
 * index it. showStartNotification must run first because it creates the manager and builder that
 * updateProgress and showFinishedNotification reuse; start and finish also broadcast the
 * gallery_upload action with command 1 and 2.
 */
package com.brivirel.notepad.data.provider;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import com.brivirel.notepad.activity.ActivitySplash;
import com.brivirel.notepad.activity.analytics.SaveProgressActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.brivirel.notepad.free.R;

public class GallerySnapshotProvider extends IntentService {

    /**
     * Static, so the counter outlives each service instance; showStartNotification pre-increments
     * it, so the first save posts under id 2, each later save gets a new notification, and
     * progress and finish updates reuse the current id.
     */
    private static int notificationId = 1;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public GallerySnapshotProvider() {
        super("GallerySnapshotProvider");
    }

    private String getSnapshotDirectory() {
        final CharSequence appName = getResources().getText(R.string.app_name);
        // The result is the external storage root, then the app name, then a trailing separator,
        // so callers can pass it straight in as a parent folder.
        String path = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(File.separator).append(appName).append(File.separator).toString();
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        return path;
    }

    private void updateProgress(int progress) {
        // A determinate bar on a 0 to 100 scale, fed by onHandleIntent with the running sum of
        // equal steps.
        notificationBuilder.setProgress(100, progress, false);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void scanMediaFile(String folderName, String fileName) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(folderName, fileName);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void saveBitmap(String folderName, String fileName, Bitmap bmp) throws IOException {
        File imageFile = new File(folderName, fileName);
        // An existing file of the same name is removed before writing, so a name collision
        // replaces the older image.
        if (imageFile.exists()) {
            imageFile.delete();
        }

        FileOutputStream fos = new FileOutputStream(imageFile);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.flush();
        fos.close();
    }

    private String createSnapshotFileName() {
        // Names differ only by millisecond, so two saves in the same millisecond share a name.
        return new StringBuilder().append("snapshot_").append(System.currentTimeMillis()).append(".png").toString();
    }

    private void showStartNotification() {
        Intent mainActivityIntent = new Intent(this, ActivitySplash.class);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle(getText(R.string.app_name))
                .setContentText(getText(SaveProgressActivity.getSavingMessageId()))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(notificationPendingIntent)
                .setAutoCancel(true);
        // The bar is indeterminate until the first updateProgress call switches it to a
        // determinate one.
        notificationBuilder.setProgress(0, 0, true);
        notificationManager.notify(++notificationId, notificationBuilder.build());

        Intent intent = new Intent();
        intent.setAction("com.brivirel.notepad:gallery_upload");
        intent.putExtra("command", 1);
        sendBroadcast(intent);
    }

    private void showFinishedNotification() {
        // A zero maximum with indeterminate off removes the bar, leaving only the saved text.
        notificationBuilder.setContentText(getText(SaveProgressActivity.getSavedMessageId()))
                .setProgress(0, 0, false);
        notificationManager.notify(notificationId, notificationBuilder.build());

        Intent intent = new Intent();
        intent.setAction("com.brivirel.notepad:gallery_upload");
        intent.putExtra("command", 2);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showStartNotification();

        ArrayList<Uri> imageUris;
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            Uri imageUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            imageUris = new ArrayList<Uri>(1);
            imageUris.add(imageUri);
        } else {
            imageUris = intent.getExtras().getParcelableArrayList(Intent.EXTRA_STREAM);
        }
        // This is an integer step per image: 3 uris give 33, so the bar stops at 99, and more than
        // 100 uris give 0, so the bar stays empty until the finished notification.
        int progressCount = 100 / imageUris.size();
        int progress = 0;
        updateProgress(progress);

        Bitmap bmp = null;
        String dirName = getSnapshotDirectory();
        for (Uri imageUri : imageUris) {
            try {
                // Render failures are swallowed; bmp then stays null and that image is skipped,
                // but progress still advances.
                bmp = NotepadFileProvider.renderSnapshot(imageUri);
            } catch (OutOfMemoryError e) {
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bmp != null) {
                try {
                    String fileName = createSnapshotFileName();
                    saveBitmap(dirName, fileName, bmp);
                    scanMediaFile(dirName, fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bmp != null) {
                bmp.recycle();
                // Resetting to null keeps a failed render on the next uri from reusing this
                // recycled bitmap.
                bmp = null;
            }
            progress += progressCount;
            updateProgress(progress);
        }

        showFinishedNotification();
    }

}
