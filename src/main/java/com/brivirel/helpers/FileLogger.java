/*
 * Sends debug and error messages to logcat when the debug flag is on. When the settings enable
 * file logging, it also appends them with a time stamp to log.txt in the app's files directory.
 * The file is set up once in the static initializer, so file output works only if the app context
 * was available when the class was first loaded.
 */
package com.brivirel.helpers;

import android.content.Context;
import android.util.Log;

import com.brivirel.helpmore.AppConfig;
import com.brivirel.core.DebugConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {
    private static File logFile;

    static {
        Context context = AppConfig.getContext();
        if(context != null){
            logFile = new File(context.getFilesDir(), "log.txt");
            if(!logFile.exists()){
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Hours, minutes, seconds, then day/month with no year, e.g. "14:05:09 03/07". The formatter
     * is shared but is only used inside the synchronized writeToFile.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM");

    public static void logDebug(final String message) {
        if (DebugConfig.debug) {
            Log.d("helpmorelib#", message);
        }
        if (AppConfig.getSettings().isLogToFile())
            writeToFile(message);

    }

    public static void logError(final String message) {
        if (DebugConfig.debug) {
            Log.e("helpmorelib#", message);
        }
        if (AppConfig.getSettings().isLogToFile())
            writeToFile(message);

    }

    /**
     * Synchronized so concurrent calls don't interleave lines or use the shared formatter at the
     * same time. The file is opened in append mode on each call, and each line is "[time]message"
     * followed by CRLF. If the file is missing or can't be opened, the message is dropped.
     */
    private static synchronized void writeToFile(String text) {
        if(logFile != null && logFile.exists()) {
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(logFile, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if(fOut != null){
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                try {
                    myOutWriter.append("[").append(dateFormat.format(new Date())).append("]").append(text).append("\r\n");
                    myOutWriter.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing the writer also closes the underlying stream, so the second
                        // close does nothing.
                        myOutWriter.close();
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
