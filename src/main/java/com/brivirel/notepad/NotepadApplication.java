/*
 * Sets up the app's libraries at start and tracks, per page id, whether a save or a snapshot is in
 * progress. onCreate stores the instance first, starts the messages client and forwards activity
 * resumes and pauses to it, then initializes preferences, the help library and extensions. Savers
 * call onSaveStarted and onSaveFinished, snapshot work calls addPendingSnapshot and
 * removePendingSnapshot, and lists ask isImporting or isLoading.
 */
package com.brivirel.notepad;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brivirel.appmessages.AppMessagesManager;
import com.brivirel.appmessages.SdkConfig;
import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.RawImageDecoder;

import com.brivirel.prefs.PrefsStore;
import com.brivirel.notepad.xternal.ExtensionManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The application. Besides getInstance() it keeps which pages are being saved and which page
 * snapshots are pending, so lists can show progress and wait before opening such a page.
 */
public class NotepadApplication extends Application {

    private static NotepadApplication instance;

    /**
     * Both sets are only touched inside synchronized methods, which lock on the application
     * object.
     */
    private final Set<Long> savingPages = new HashSet<Long>();
    private final Set<Long> pendingSnapshots = new HashSet<Long>();

    public static NotepadApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code run by the setup calls below can already use getInstance.
        instance = this;
        RawImageDecoder.setup(this);
        SdkConfig messagesConfig = new SdkConfig(getPackageName(), getString(R.string.appmessages_server_url));
        messagesConfig.debugLogging = AppConfig.isDebug;
        // init comes before enableMessages and before the callbacks that report resumes and
        // pauses.
        AppMessagesManager.init(messagesConfig, this);
        AppMessagesManager.enableMessages();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                AppMessagesManager.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                AppMessagesManager.onActivityPaused(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        PrefsStore.getInstance().init(this);
        // Fully qualified because com.brivirel.notepad.core.AppConfig is imported under the same
        // simple name; it must run before the help screen opens.
        com.brivirel.helpmore.AppConfig.init(this);
        ExtensionManager.onApplicationCreate(this);
    }

    public synchronized void onSaveStarted(long pageId) {
        // Sets ignore duplicates: two onSaveStarted calls for page 5 are cleared by a single
        // onSaveFinished.
        savingPages.add(pageId);
    }

    public synchronized void onSaveFinished(long pageId) {
        savingPages.remove(pageId);
    }

    public synchronized void addPendingSnapshot(long pageId) {
        pendingSnapshots.add(pageId);
    }

    public synchronized void removePendingSnapshot(long pageId) {
        pendingSnapshots.remove(pageId);
    }

    /** True while the page's files are being written or its snapshot is pending. */
    public synchronized boolean isImporting(long pageId) {
        // Example: page 5 with a finished save but a pending snapshot still reports true.
        return savingPages.contains(pageId) || pendingSnapshots.contains(pageId);
    }

    /** Same as isImporting, keyed by the guid that notepads and pages show (a page id). */
    public boolean isLoading(long guid) {
        return isImporting(guid);
    }
}
