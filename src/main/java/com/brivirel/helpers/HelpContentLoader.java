/*
 * Decides where the help page should come from and reads streams into text. checkForUpdates sends
 * a HEAD request with the ETag stored for the current locale on a background thread. It posts the
 * outcome to a main-thread Handler, which calls one ResultCallback method: onSuccess for 200,
 * onFailure(null) for other codes or I/O errors. A 304 goes to onCancel, and so does any call made
 * within 15 minutes of the last 200, with no request at all. With no help page url configured, no
 * callback is made. HelpFragment uses readStream to load its bundled HTML.
 */
package com.brivirel.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivirel.helpmore.AppConfig;
import com.brivirel.prefs.PrefsStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Arrays;

public class HelpContentLoader {


    public static void checkForUpdates(final ResultCallback callback) {
        final PrefsStore prefs = PrefsStore.getInstance();
        final String localeParam = LocaleUtils.getLocale();
        if (AppConfig.getSettings().getHelpPageUrl() != null) {
            // Defaults to -1 when nothing has been saved, so the first call always checks the
            // server.
            long helpTimestamp = prefs.getHelpTimestamp(localeParam);
            long currentTime = System.currentTimeMillis();

            // check the server at most once per 15 minutes
            if (currentTime - helpTimestamp > 15 * 60 * 1000) {
                FileLogger.logDebug("# timestamp > update interval");
                // Bound to the main looper so the callbacks run on the UI thread, where
                // HelpFragment touches its WebView. Code 1 means load live, 2 means load cache,
                // and any other value means load the bundled file.
                final Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        FileLogger.logDebug("# handleMessage: " + msg.what);
                        super.handleMessage(msg);
                        if (msg.what == 1) {
                            FileLogger.logDebug("# what == WEB");
                            callback.onSuccess();
                        } else if (msg.what == 2) {
                            FileLogger.logDebug("# what == CACHE");
                            callback.onCancel();
                        } else {
                            FileLogger.logDebug("# what == RES");
                            callback.onFailure(null);
                        }
                    }
                };
                // Read on the calling thread before the worker starts; it is "" when no ETag has
                // been stored for this locale.
                final String etag = prefs.getEtag(localeParam);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileLogger.logDebug("# start new thread. Checking ETag. Old: " + etag);
                        HttpURLConnection headConnection = NetworkUtils.openHeadConnection(LocaleUtils.getLocalizedPage(AppConfig.getSettings().getHelpPageUrl()), etag);
                        try {
                            // A 304 means the server copy matches the stored ETag, so the WebView
                            // cache is treated as current.
                            if (headConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                                FileLogger.logDebug("# 304 NOT_MODIFIED");
                                Message message = handler.obtainMessage(2);
                                message.sendToTarget();
                            } else if (headConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                String newTag = headConnection.getHeaderField("ETag");
                                // Stored under the locale name, such as "de"; saveEtag also
                                // records the current time for the 15-minute check.
                                prefs.saveEtag(newTag, localeParam);
                                FileLogger.logDebug("#ETag: " + newTag);
                                Message message = handler.obtainMessage(1);
                                message.sendToTarget();
                            } else {
                                FileLogger.logDebug("# 404 NOT_FOUND");
                                Message message = handler.obtainMessage(3);
                                message.sendToTarget();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            FileLogger.logError("readFromInputStream -> IOException:  " + Arrays.toString(e.getStackTrace()));
                            Message message = handler.obtainMessage(3);
                            message.sendToTarget();
                        } finally {
                            if (headConnection != null) {
                                headConnection.disconnect();
                            }
                        }
                    }
                });
                t.start();
            } else {
                FileLogger.logDebug("# timestamp < update interval");
                // Called synchronously on the calling thread, not through the Handler.
                callback.onCancel();
            }
        }
    }

    /**
     * Puts "\n" after every line, so "a\r\nb" becomes "a\nb\n" and an empty stream gives "". It
     * decodes with the default charset. Closing the reader also closes the given stream; a failed
     * close is logged and the text is still returned.
     */
    public static String readStream(InputStream stream) throws IOException {
        FileLogger.logDebug("readFromInputStream ");
        final StringBuilder stringBuilder = new StringBuilder();
        BufferedReader streamBuffer = null;
        try {
            streamBuffer = new BufferedReader(new InputStreamReader(stream));
            String lineOfInfo = null;
            while ((lineOfInfo = streamBuffer.readLine()) != null) {
                stringBuilder.append(lineOfInfo).append("\n");
            }
        } finally {
            if (streamBuffer != null) {
                try {
                    streamBuffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    FileLogger.logError("readFromInputStream -> IOException:  " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
        return stringBuilder.toString();
    }

}
