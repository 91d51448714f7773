/*
 * Runs in the background to refresh local copies of remote HTML pages, one UpdateTarget after
 * another, using one shared HttpClient and context. Each page is first checked for HTTP OK, then
 * downloaded and compared by CRC32 with the stored raw copy, and skipped if it has not changed.
 * For a changed page, the jpg, png and gif URLs in it are downloaded to the temp folder, rewritten
 * to bare filenames and moved beside the page. Failures are recorded in fields that onPostExecute
 * reads on the UI thread after it clears the shared lock, and then the handler gets either onError
 * or onSuccess.
 */
package com.brivirel.help.htmlsync;

import android.os.AsyncTask;
import android.util.Log;

import com.brivirel.help.htmlsync.HtmlSyncManager.UpdateTarget;
import com.brivirel.help.util.FileUtil;
import com.brivirel.help.util.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import static com.brivirel.help.htmlsync.HtmlSyncManager.DEBUG;
import static com.brivirel.help.htmlsync.HtmlSyncManager.TAG;

class UpdateHtmlTask extends AsyncTask<Void, Void, Boolean> {

    private String mTempFolder;
    private AsyncResultHandler mHandler;
    private LinkedList<UpdateTarget> mUpdateTargets;
    /**
     * Only the most recent failure is kept; when several targets fail, onError reports the last
     * one together with the exception stored by the last failure.
     */
    private UpdateTarget mLastErrorTarget;
    private String mErrorMessage;
    private Exception mException;

    /**
     * Shared with the creator of this task; it is set to false in onPostExecute once every target
     * has been tried, whatever the outcome.
     */
    private AtomicBoolean mLock;

    /**
     * When true, only the content GET gets a ?tstamp=<current millis> suffix, so each fetch uses a
     * distinct URL; the HTTP OK check still uses the plain URL.
     */
    private boolean mAddTstampSuffix;

    public UpdateHtmlTask(AtomicBoolean lock, String tempFolder, LinkedList<UpdateTarget> updateTargets,
            AsyncResultHandler handler, boolean addTstampSuffix) {
        mLock = lock;
        mTempFolder = tempFolder;
        mUpdateTargets = updateTargets;
        mHandler = handler;
        mAddTstampSuffix = addTstampSuffix;
    }

    /**
     * Returns true when the page is unchanged or has been fully rewritten, and false after storing
     * the target and the cause in the error fields.
     */
    protected Boolean updateTarget(HttpClient client, HttpContext context, UpdateTarget target) {
        boolean create = false;
        try {
            if (HttpUtils.haveHTTPOk(client, context, target.URL) == false) {
                mLastErrorTarget = target;
                mErrorMessage = "Can't get html page";
                mException = new Exception("URL didn't return HTTP OK. url = " + target.URL);
                return false;
            }

            String newSource = HttpUtils.toStringResult(HttpUtils.doRemoteGet(client, context, mAddTstampSuffix ? (target.URL + "?tstamp=" + System.currentTimeMillis()) : target.URL));

            // The .raw copy holds the page exactly as it was downloaded. Comparing against it
            // rather than the rewritten file means the local image renames never make an unchanged
            // page look changed.
            File oldFile = new File(target.TARGET_DIR + target.TARGET_FILE + ".raw");
            if (oldFile.exists()) {

                if (DEBUG) Log.v(TAG, "Old file exists at:" + oldFile.getAbsolutePath());

                String oldSource = FileUtil.loadTextFileContent(oldFile.getAbsolutePath());

                // Both strings are encoded with the platform default charset, and one CRC32
                // instance is reused, so reset is required before hashing the old text.
                CRC32 checksum = new CRC32();
                checksum.update(newSource.getBytes());
                long newCRC = checksum.getValue();
                checksum.reset();
                checksum.update(oldSource.getBytes());
                long oldCRC = checksum.getValue();
                if (DEBUG) Log.v(TAG, "Old length["+oldSource.length()+"] CRC["+oldCRC+"] New length["+newSource.length()+"] crc["+newCRC+"]");

                if (oldCRC == newCRC) {
                    if (DEBUG) Log.v(TAG, "Same CRC, skip");
                    return true;
                }
            } else {
                if (DEBUG) Log.v(TAG, "Old file don't exists at:" + oldFile.getAbsolutePath());
                // Marks a first download, so a failure further down removes the whole target
                // folder instead of leaving a partial copy behind.
                create = true;
            }

            // The list holds every .jpg URL, then every .png, then every .gif; the download loop
            // and the rename loop rely on this same order by index.
            List<String> images = getAllImages(newSource);
            // download all images here

            List<File> localImageFiles = new ArrayList<File>();

            // All images land in the temp folder before anything is renamed or written, so a
            // failed download aborts while the previously stored page is still intact.
            for (String image : images) {
                File file = HttpUtils.imageToTempFile(HttpUtils.doRemoteGet(client, context, image), mTempFolder);
                localImageFiles.add(file);

                if (DEBUG) Log.v(TAG, "Fetched ["+image+"] to["+file.getName()+"]");
            }

            String newRawSource = newSource;

            for (int i=0;i<images.size();i++) {
                String image = images.get(i);
                String fname = getFilename(image);
                File file = localImageFiles.get(i);
                newSource = newSource.replace(image, fname);
                file.renameTo(new File(target.TARGET_DIR+fname));
            }

            if (DEBUG) Log.v(TAG, "Wrinting reworked file  to ["+target.TARGET_DIR + target.TARGET_FILE+"] raw["+target.TARGET_DIR + target.TARGET_FILE+".raw"+"]");
            // The rewritten page is saved before the raw copy. If that first write throws, the old
            // raw copy remains, so the next run still sees a change and tries again.
            FileUtil.saveFileContent(target.TARGET_DIR + target.TARGET_FILE, newSource);
            FileUtil.saveFileContent(target.TARGET_DIR + target.TARGET_FILE+".raw", newRawSource);


        } catch (Exception e) {

            // Any exception from downloading, parsing or writing ends up here, and the temp folder
            // is emptied in every case.
            if (create == true) {
                FileUtil.deleteFolder(new File(target.TARGET_DIR));
            }
            FileUtil.deleteFolderContent(new File(mTempFolder));
            mLastErrorTarget = target;
            mException = e;
            return false;
        }

        return true;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        if (DEBUG) Log.v(TAG, "Starting update for " + mUpdateTargets.size() + " targets");

        HttpClient client = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();

        boolean result = true;
        // Every target is attempted even after one fails; a single failure makes the overall
        // result false.
        for (UpdateTarget target : mUpdateTargets) {
            if (updateTarget(client, localContext, target) == false) {
                mLastErrorTarget = target;
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // The lock is released before the handler runs, so the handler already sees it as free.
        mLock.set(false);

        if (mHandler != null) {
            if (result == false) {
                mHandler.onError(mLastErrorTarget, mException);
            } else {
                mHandler.onSuccess(result);
            }
        }
    }

    private static List<String> getAllImages(String source) {
        List<String> images = new ArrayList<String>();
        images.addAll(getImageByPattern(".jpg", source));
        images.addAll(getImageByPattern(".png", source));
        images.addAll(getImageByPattern(".gif", source));
        return images;
    }

    // Collects every "http..." URL in the source that ends with the given extension
    private static List<String> getImageByPattern(String extension, String source) {
        List<String> images = new ArrayList<String>();
        int pos = 0;
        while (true) {
            int found = source.indexOf(extension, pos);
            if (found == -1) {
                return images;
            }
            // Moving past each match guarantees progress, so the loop ends when indexOf returns
            // -1.
            pos = found + extension.length();
            int bpos = source.lastIndexOf("http", pos);
            if (DEBUG) Log.v(TAG, "bpos " + bpos + " epos:" + pos);
            if (bpos != -1) {
                images.add(source.substring(bpos, pos));
            }
        }
    }

    private static String getFilename(String url) {
        int slash = url.lastIndexOf('/');
        if (slash != -1) {
            url = url.substring(slash + 1);
        }
        return url;
    }

}
