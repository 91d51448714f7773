/*
 * Keeps one process-wide instance that follows the host app's activity lifecycle, counts app runs
 * and custom events in persisted preferences, and decides when to launch AppMessagesActivity for a
 * campaign. init builds the instance, starts a background HandlerThread for MessageHandler and
 * runs a one-shot initialization thread that creates the PreferenceStore; most entry points do
 * nothing until the initialized flag is set. onActivityResumed and onActivityPaused record the
 * foreground activity under stateLock and detect a new session by task id or pause timeout,
 * posting MSG_APP_START to the handler. showActivity either shows a message at once or queues it
 * in pendingTasks, which showPendingMessage replays later. stateLock guards activity, session and
 * campaign state, prefsLock guards counter preferences, and jsonLock guards the campaign JSON
 * caches.
 */
package com.brivirel.appmessages;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brivirel.appmessages.events.MessageEvent;
import com.brivirel.appmessages.support.AdvertisingIdProvider;
import com.brivirel.appmessages.support.VersionComparator;

public final class AppMessagesManager {

    /**
     * The manufacturer is lowercased with Locale.ENGLISH so the substring match does not depend on
     * the device's default locale.
     */
    protected static boolean isAmazon = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains(
            "amazon");

    /**
     * Replaced on every init call; static readers go through the synchronized getInstance, which
     * shares the class monitor with init and initWithDeviceInfo.
     */
    private static AppMessagesManager instance;
    /**
     * Static, so a value fetched once survives re-initialization; buildRequest adds it as
     * adsIdentifier only while it is non-null.
     */
    private static String advertisingId = null;

    private final SdkConfig config;
    private final DeviceInfo deviceInfo;
    protected final Context context;
    private final Object stateLock = new Object();
    /**
     * Stays null until the initialization thread finishes, so every preference accessor below
     * assumes initialization has succeeded.
     */
    private PreferenceStore preferences;
    /**
     * A weak reference, so holding the foreground activity does not keep it alive;
     * onActivityResumed replaces it and onActivityPaused clears it.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * -1 means no activity is currently resumed; pausedContextHash and lastTaskId use the same
     * sentinel.
     */
    private int resumedContextHash;
    private int pausedContextHash;
    private int lastTaskId;
    /**
     * Compared with SystemClock.elapsedRealtime in onActivityResumed to decide whether the session
     * timed out.
     */
    private long lastPauseTime = 0;

    private MessageHandler handler;
    private HandlerThread handlerThread;

    protected final Object prefsLock = new Object();

    /**
     * Starts false, so showActivity queues every message until enableMessages is called.
     */
    private final AtomicBoolean canShowMessages = new AtomicBoolean(false);
    /**
     * Once set, a resume in the same session neither posts MSG_APP_START nor replays queued
     * messages; a new session resets it.
     */
    private final AtomicBoolean preventNextOpenApp = new AtomicBoolean(false);
    /**
     * Checked together with initialized by startLazyInitIfNeeded so a resume does not start a
     * second attempt while one is running.
     */
    private volatile boolean initializing = false;
    /**
     * Also serves as the monitor for the initialization thread and waitForInitialization, which
     * wait and notify on it.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Holds entries in pairs, a show task followed by a runnable that starts the message activity;
     * guarded by its own monitor.
     */
    private final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    /**
     * Event-triggered campaigns that onEvent matches against the persisted event counter.
     */
    private ArrayList<CampainHolder> campaignHolders;
    private ArrayList<MessageEvent> messageEvents;

    /**
     * These three caches are guarded by jsonLock, but the getters return the live objects, so
     * callers share them.
     */
    protected ArrayList<String> cachedJsonItems = new ArrayList<>();
    protected JSONArray activeCampaigns = new JSONArray();
    protected JSONArray pendingCampaigns = new JSONArray();
    protected final Object jsonLock = new Object();

    private AppMessagesManager(SdkConfig config, Application application, DeviceInfo deviceInfo) {

        this.config = config;
        context = application;
        resumedContextHash = -1;
        pausedContextHash = -1;
        lastTaskId = -1;
        // Starting at minus the timeout means, for a timeout of 30000 ms, that elapsedRealtime
        // minus (-30000) exceeds 30000 for any positive uptime, so a resume before any pause
        // always counts as timed out.
        lastPauseTime = -this.config.sessionTimeout;

        this.deviceInfo = deviceInfo;

        campaignHolders = new ArrayList<>();
        messageEvents = new ArrayList<>();

        // MessageHandler is bound to this background looper, so the messages it handles run off
        // the main thread.
        handlerThread = new HandlerThread("AppMessagesHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new MessageHandler(this.handlerThread.getLooper(), this);
    }

    /**
     * Runs on a new thread and holds the initialized monitor throughout, so waitForInitialization
     * callers block until it finishes. PreferenceStore must exist before checkAppUpdate reads
     * preferences. The flag is set only if no exception escapes; notifyAll runs either way, so
     * waiters wake up and re-check, and a failed attempt is retried by startLazyInitIfNeeded on
     * the next resume.
     */
    private void startInitialization() {

        if (!initialized.get()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (initialized) {
                        initializing = true;

                        SdkInitializer.initialize(context);
                        // Fetched only once per process; a failure leaves it null, so the next
                        // initialization attempt tries again.
                        if (advertisingId == null) {
                            try{
                                advertisingId = AdvertisingIdProvider.getInstance(context).getAdvertisingId();
                            } catch(Exception e) {
                                advertisingId = null;
                                log("could not obtain advertisingId: ");
                            }
                        }

                        try {
                            preferences = new PreferenceStore(AppMessagesManager.this, handler);
                            checkAppUpdate();
                            initialized.set(true);
                        }
                        catch(Exception e) {
                            log(e.toString());
                        }

                        initializing = false;
                        initialized.notifyAll();
                    }
                }
            }).start();
        }
    }

    /**
     * Called before an instance is replaced: closes a message activity that is still showing,
     * drops queued tasks and handler messages, and stops the looper thread.
     */
    private void destroy() {

        try {
            Activity curentActivity = getCurrentActivity();
            if (curentActivity != null && curentActivity instanceof AppMessagesActivity)
                curentActivity.finish();
        } catch (Exception e) {
            // ignored
        }

        pendingTasks.clear();
        handler.removeCallbacksAndMessages(null);
        handlerThread.interrupt();
        handlerThread.quit();
    }

    synchronized protected static AppMessagesManager getInstance() {
        return instance;
    }

    /**
     * Forwards the message activity's result to the handler thread, but only for RESULT_OK with a
     * non-null message. A rate campaign first calls markRated, which clears the event campaigns
     * and stores the current version so isRated becomes true.
     */
    static void dispatchMessage(int resultCode, Message message) {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if (instance != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (message != null) {
                    Bundle data = message.getData();
                    if (data != null) {
                        // Рейтинг
                        CampainHolder holder = data.getParcelable("CampainHolder");
                        if (holder != null && holder.type == MessageType.RATE) {
                            instance.markRated();
                        }
                    }
                    // Sent last: the handler's thread recycles the message, data included.
                    instance.handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Session rule: a different task id, or the same task resumed more than sessionTimeout after
     * the last pause, starts a new session that clears queued messages and posts MSG_APP_START.
     * For example, with a 30000 ms timeout, resuming 10 s after a pause keeps the session and
     * replays queued messages, while resuming after 45 s starts a new one.
     */
    public static void onActivityResumed(Activity activity) {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if (instance != null) {
            instance.log(activity.getClass().getSimpleName() + ": onResume");

            instance.startLazyInitIfNeeded();

            instance.log("onResume: last_task_id=" + instance.lastTaskId);
            instance.log("onResume: activity_task_id=" + activity.getTaskId());
            instance.log("onResume: mPreventNextOpenApp=" + instance.preventNextOpenApp.get());

            synchronized (instance.stateLock) {
                instance.activityRef = new WeakReference<>(activity);
                instance.resumedContextHash = activity.hashCode();

                // The message activity is still stored as the current activity, so showActivity
                // sees it and queues new messages instead of stacking another message activity on
                // top.
                if (activity instanceof AppMessagesActivity) {
                    instance.log("top activity AppMessagesActivity, ignore event");
                } else {
                    boolean isNewSession = false;
                    if (instance.lastTaskId != activity.getTaskId()) {
                        // New Application Instance
                        instance.preventNextOpenApp.set(false);
                        instance.lastTaskId = activity.getTaskId();
                        instance.clearPendingTasks();
                        isNewSession = true;
                    } else {
                        if (SystemClock.elapsedRealtime() - instance.lastPauseTime > instance.getConfig().sessionTimeout) {
                            instance.log("onResume: reset session state");
                            // New session
                            instance.preventNextOpenApp.set(false);
                            instance.clearPendingTasks();
                            isNewSession = true;
                        } else {
                            instance.log("onResume: resume last session");
                        }
                    }
                    if (!instance.preventNextOpenApp.get()) {
                        if (isNewSession) {
                            instance.log("onResume: MSG_APP_START passed");
                            instance.handler.sendEmptyMessage(MessageHandler.MSG_APP_START);
                        } else {
                            instance.log("onResume: if have pendingTasks, show it");
                            instance.showPendingMessage();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads windowFullscreen from the current activity's theme and passes it as the is_full_screen
     * extra so the message activity can match it. Without a current activity nothing happens;
     * failures are swallowed, and the TypedArray is recycled in finally.
     */
    private void startMessageActivity(Intent intent) {

        Activity activity = getCurrentActivity();

        if (activity != null) {
            TypedArray a = null;
            try {
                a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
                boolean isFullScreen = a.getBoolean(0, false);
                intent.setClass(activity, AppMessagesActivity.class);
                intent.putExtra("is_full_screen", isFullScreen);
                activity.startActivity(intent);
            } catch (OutOfMemoryError e) {
                System.gc();
            } catch (Exception ignored) {
            } finally {
                if (a != null)
                    a.recycle();
            }
        }
    }

    /**
     * Events that arrive before initialization has finished are dropped.
     */
    static void addMessageEvent(MessageEvent event) {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if(instance != null && instance.initialized.get()) {
            synchronized (instance.stateLock) {
                instance.messageEvents.add(event);
            }
        }
    }

    /**
     * Public entry point; builds DeviceInfo from the application and delegates.
     */
    public static synchronized void init(SdkConfig config, Application application) {
        initWithDeviceInfo(config, application, new DeviceInfo(application));
    }

    /**
     * Calling this again tears down the previous instance, including its handler thread, before
     * creating a fresh one and starting its initialization.
     */
    synchronized protected static void initWithDeviceInfo(SdkConfig config, Application application, DeviceInfo deviceInfo) {

        if (instance != null) {
            instance.destroy();
            instance = null;
        }

        instance = new AppMessagesManager(config, application, deviceInfo);
        instance.startInitialization();
    }

    /**
     * Callers depend on the result being exactly -1 when a is older and 0 when the two versions
     * are equal.
     */
    private int compareVersions(String a, String b) {

        VersionComparator versionA = new VersionComparator(a);
        VersionComparator versionB = new VersionComparator(b);

        return versionA.compareTo(versionB);
    }

    /**
     * Clearing the weak reference makes showActivity queue messages while nothing is in the
     * foreground; lastPauseTime feeds the session timeout check.
     */
    public static void onActivityPaused(Activity activity) {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if (instance != null) {
            synchronized (instance.stateLock) {

                instance.log(activity.getClass().getSimpleName() + ": onPause");
                instance.log("isFinishing=" + activity.isFinishing());
                instance.log("mPausedContext=" + instance.pausedContextHash);
                instance.log("mResumedContext=" + instance.resumedContextHash);
                instance.log("mActivityContext=" + activity.hashCode());

                instance.resumedContextHash = -1;
                instance.activityRef.clear();
                instance.pausedContextHash = activity.hashCode();
                instance.lastPauseTime = SystemClock.elapsedRealtime();
            }
        }
    }

    /**
     * Increments the persisted per-version event counter before matching. If an app update was
     * flagged, the holder with the smallest eventRuns is shown and the list is cleared so only one
     * message appears. Otherwise every holder whose eventRuns equals the new count is shown; for
     * example, with holders at 3 and 5, the call that moves the counter from 2 to 3 shows the
     * first.
     */
    public static void onEvent() {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if(instance != null && instance.initialized.get()) {

            instance.log("On event called");
            instance.incrementEventRuns();

            synchronized (instance.stateLock) {

                if(instance.campaignHolders.size() == 0) {
                    instance.log("campains evet size = 0");
                } else {

                    int eventRuns = instance.getEventRuns().intValue();

                    instance.log("On event runs: " + eventRuns);

                    if(instance.isEventAppUpdated()) {

                        instance.log("App updated with events");
                        CampainHolder holder = instance.campaignHolders.get(0);
                        for(CampainHolder ch : instance.campaignHolders) {
                            if(holder.eventRuns > ch.eventRuns) {
                                holder = ch;
                            }
                        }
                        instance.campaignHolders.clear();
                        instance.handler.showMessageAsync(holder);
                    } else {

                        instance.log("App not updated with events");
                        Iterator<CampainHolder> iterator = instance.campaignHolders.iterator();
                        while (iterator.hasNext()) {
                            CampainHolder holder = iterator.next();
                            instance.log("search campain: " + holder.eventRuns);
                            if(holder.eventRuns == eventRuns) {
                                instance.log("showMessageAsync");
                                instance.handler.showMessageAsync(holder);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void disableMessages() {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if (instance != null){
            instance.canShowMessages.set(false);
        }
    }

    /**
     * Enabling immediately replays a queued message if an activity is available.
     */
    public static void enableMessages() {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if (instance !=null) {
            instance.canShowMessages.set(true);
            instance.showPendingMessage();
        }
    }

    protected void clearPendingTasks() {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if (instance != null) {
            synchronized (instance.pendingTasks) {
                instance.log("clearPendingtasks");
                instance.pendingTasks.clear();
            }
        }
    }

    /**
     * Acts only when at least one full pair is queued, and only on the first pair: it polls the
     * show task and the activity starter and runs both on a two-thread pool. shutdown lets the two
     * tasks finish while accepting no new ones.
     */
    protected void showPendingMessage() {

        AppMessagesManager instance = AppMessagesManager.getInstance();

        if (instance != null && instance.initialized.get() && instance.canShowMessages.get()) {
            synchronized (instance.pendingTasks) {
                if (instance.pendingTasks.size() >= 2) {
                    instance.log("showMessage: pendingTasks amount: " + instance.pendingTasks.size());
                    ExecutorService es = Executors.newFixedThreadPool(2);
                    es.submit(pendingTasks.poll());
                    es.submit(pendingTasks.poll());
                    es.shutdown();
                }
            }
        }
    }

    protected void preventNextAppOpen() {
        preventNextOpenApp.set(true);
    }

    /**
     * A missing preference defaults to the current time, giving 0 days. The key gains the app
     * version name when byVersion is true. Integer division floors the result, so a start 3.5 days
     * ago gives 302400 s and then 3 days.
     */
    protected int getDaysSinceFirstRun(boolean byVersion) {

        int days = 0;
        synchronized (prefsLock) {
            final String prefName = byVersion ? "firstTime" + deviceInfo.getAppVersion() : "firstTime";
            final long startTime = Long.valueOf(preferences.getString(prefName,
                    String.valueOf(System.currentTimeMillis())));
            final long sec = (System.currentTimeMillis() - startTime) / 1000;
            days = (int) (sec / 3600 / 24);
        }
        return days;
    }

    /**
     * The key is the platform-default encoding of keyStr and must be 16, 24 or 32 bytes for AES.
     * Decrypts in ECB mode with PKCS7 padding and decodes the result as UTF-8; any caught failure
     * returns an empty string.
     */
    protected String decryptAes(byte[] code, String keyStr) {

        String output = "";
        try {

            byte[] raw = keyStr.getBytes();
            SecretKeySpec seckeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, seckeySpec);
            byte[] outByte = cipher.doFinal(code);
            output = new String(outByte, "utf8");

        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        } catch (IllegalBlockSizeException ibse) {
            ibse.printStackTrace();
        } catch (BadPaddingException bpe) {
            bpe.printStackTrace();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (NoSuchPaddingException nspe) {
            nspe.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (InvalidKeyException ike) {
            ike.printStackTrace();
        }

        return output;
    }

    /**
     * Runs only while a network is available. Stores a JSON array of objects holding id and AppVer
     * under showedCompains; an existing id gets its version refreshed, otherwise a new entry is
     * appended.
     */
    protected void markCampaignShown(int compainId) {

        if (deviceInfo.isNetworkAvailable()) {

            JSONArray items = getShownCampaigns();
            boolean isExist = false;

            for (int i = 0; i < items.length(); ++i) {
                JSONObject item = null;
                try {
                    item = items.getJSONObject(i);
                    if (Integer.parseInt(item.getString("id")) == compainId) {
                        isExist = true;
                        item.put("AppVer", deviceInfo.getAppVersion());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!isExist) {
                JSONObject newItem = new JSONObject();

                try {
                    newItem.put("id", compainId);
                    newItem.put("AppVer", deviceInfo.getAppVersion());
                    items.put(newItem);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            preferences.putString("showedCompains", items.toString());
            preferences.commit();
        }
    }

    /**
     * Multiplying by long literals keeps the product in long range; for example, 2 days gives
     * 172800000 ms subtracted from now, and 0 resets the start to now.
     */
    protected void setFirstTimeDaysAgo(int daysAgo, boolean byVersion) {
        synchronized (prefsLock) {

            final String prefName = byVersion ? "firstTime" + deviceInfo.getAppVersion() : "firstTime";
            final long sec = daysAgo * 3600L * 24L * 1000L;
            preferences.putString(prefName, String.valueOf(System.currentTimeMillis() - sec));
            preferences.commit();
        }
    }

    // Sync to stateLock
    protected void showActivity(final Intent intent, final Runnable showTask) {

        log("showActivity called ...");

        // A message is shown at once only if there is a foreground activity, it is not the message
        // activity, and messages are enabled; the show task then runs on a one-thread executor
        // while the activity starts on the caller's thread. Otherwise both steps are queued as a
        // pair in this order, which showPendingMessage relies on.
        synchronized (stateLock) {
            Activity activity = getCurrentActivity();
            if (activity != null && !(activity instanceof AppMessagesActivity) && canShowMessages.get()) {
                log("showActivity: show message");
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.submit(showTask);
                executor.shutdown();
                startMessageActivity(intent);
            } else {
                synchronized (pendingTasks) {
                    log("showActivity: ADD pendingTask");
                    pendingTasks.add(showTask);
                    pendingTasks.add(new Runnable() {
                        @Override
                        public void run() {
                            startMessageActivity(intent);
                        }
                    });
                }
            }
        }
    }

    void log(String s) {

        if (config.debugLogging) {
            Log.d("AppMessagesSDK", s);
        }
    }

    /**
     * Copies into the existing list rather than replacing it; null just empties it.
     */
    protected void setCampaignHolders(ArrayList<CampainHolder> holders) {

        synchronized (stateLock) {
            campaignHolders.clear();
            if (holders != null) {
                campaignHolders.addAll(holders);
            }
        }
    }

    /**
     * Stores each element's string form; items must not be null, and an element that fails to read
     * is skipped.
     */
    protected void setCachedJsonItems(JSONArray items) {

        synchronized (jsonLock) {
            cachedJsonItems.clear();
            if (items.length() > 0) {
                for (int i = 0; i < items.length(); i++) {
                    try {
                        cachedJsonItems.add(items.get(i).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Mirrors decryptAes with the same key derivation and mode; the plaintext uses the platform
     * default encoding, and an empty array is returned on failure.
     */
    protected byte[] encryptAes(String plainText, String keyStr) {

        byte[] cypherText = new byte[0];
        try {
            byte[] raw = keyStr.getBytes();
            SecretKeySpec seckeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, seckeySpec);
            cypherText = cipher.doFinal(plainText.getBytes());
        } catch (IllegalBlockSizeException ibse) {
            ibse.printStackTrace();
        } catch (BadPaddingException bpe) {
            bpe.printStackTrace();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (NoSuchPaddingException nspe) {
            nspe.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (InvalidKeyException ike) {
            ike.printStackTrace();
        }

        return cypherText;
    }

    protected SdkConfig getConfig() {

        return config;
    }

    /**
     * Counters are stored as decimal strings, so a non-numeric value makes Integer.valueOf throw
     * NumberFormatException.
     */
    protected Integer getAppRuns(boolean byVersion) {

        Integer value = 0;
        synchronized (prefsLock) {

            final String prefName = byVersion ? "appRuns" + deviceInfo.getAppVersion() : "appRuns";
            value = Integer.valueOf(preferences.getString(prefName, "0"));
        }

        return value;
    }

    /**
     * Builds the common request envelope. getMacAddress throws UnsupportedOperationException
     * without the Wi-Fi state permission, and catching it simply leaves applicationOpenUDID out. A
     * JSONException replaces everything with an empty object.
     */
    protected JSONObject buildRequest(String method) {

        JSONObject requestData = new JSONObject();

        try {
            requestData.put("method", method);
            requestData.put("platform", "play");
            requestData.put("sdkVersion", deviceInfo.getSdkVersion());
            requestData.put("applicationCode", config.applicationCode);
            requestData.put("applicationVersion", deviceInfo.getAppVersion());
            requestData.put("osVersion", deviceInfo.getOsVersion());
            requestData.put("applicationLocale", deviceInfo.getLocale());
            requestData.put("resolution", deviceInfo.getScreenResolution());
            try {
                requestData.put("applicationOpenUDID", OpenUdidHelper.toOpenUdid(deviceInfo.getMacAddress()));
            } catch (UnsupportedOperationException ignored) {
            }
            if (advertisingId != null) {
                requestData.put("adsIdentifier", advertisingId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            requestData = new JSONObject();
        }

        return requestData;
    }

    /**
     * Rewrites the shown list without the given id; an entry that fails to read is left out as
     * well.
     */
    protected void removeShownCampaign(int id) {

        JSONArray items = getShownCampaigns();
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < items.length(); ++i) {
            JSONObject shownItem = null;
            try {
                shownItem = items.getJSONObject(i);
                if (Integer.parseInt(shownItem.getString("id")) != id) {
                    filtered.put(shownItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        preferences.putString("showedCompains", filtered.toString());
        preferences.commit();
    }

    protected void setAppRuns(int app_runs, boolean byVersion) {
        synchronized (prefsLock) {

            final String prefName = byVersion ? "appRuns" + deviceInfo.getAppVersion() : "appRuns";
            preferences.putString(prefName, String.valueOf(app_runs));
            preferences.commit();
        }
    }

    /**
     * Replaces the reference without copying, so later changes made by the caller's array show
     * through getActiveCampaigns.
     */
    protected void setActiveCampaigns(JSONArray activeCampaigns) {

        synchronized (jsonLock) {
            this.activeCampaigns = activeCampaigns;
        }
    }

    protected DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    protected MessageHandler getHandler() {
        return handler;
    }

    /**
     * Returns "0" when the campaign was never shown; the first entry with a matching id wins.
     */
    protected String getShownCampaignAppVersion(int compainId) {

        String appVer = "0";
        JSONArray items = getShownCampaigns();
        for (int i = 0; i < items.length(); ++i) {
            try {
                JSONObject item = items.getJSONObject(i);
                if (Integer.parseInt(item.getString("id")) == compainId) {
                    appVer = item.getString("AppVer");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return appVer;
    }

    protected void setPendingCampaigns(JSONArray pendingCampaigns) {

        synchronized (jsonLock) {
            this.pendingCampaigns = pendingCampaigns;
        }
    }

    /**
     * Does nothing if the id is already listed; otherwise appends it and persists the list under
     * futureCompains.
     */
    protected void addFutureCampaign(int campaignId) {

        JSONArray items = getFutureCampaigns();
        for (int i = 0; i < items.length(); ++i) {
            try {
                JSONObject item = items.getJSONObject(i);
                if (Integer.parseInt(item.getString("id")) == campaignId) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject newItem = new JSONObject();
        try {
            newItem.put("id", campaignId);
            items.put(newItem);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        preferences.putString("futureCompains", items.toString());
        preferences.commit();
    }

    /**
     * The loop re-checks after every wake-up because a failed initialization also calls notifyAll.
     * Returns false only if the waiting thread is interrupted; while attempts keep failing, it
     * keeps waiting.
     */
    protected boolean waitForInitialization() {
        log("checkIsInitiatedAndWait ...");

        for(;;) {
            synchronized(initialized) {
                if(initialized.get()) {
                    break;
                } else {
                    try {
                        initialized.wait();
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Starts a new attempt only when none has succeeded and none is running.
     */
    protected void startLazyInitIfNeeded() {
        if(!initialized.get() && !initializing) {
            // init or abnormal initialization
            log("onResume: start Lazy Initiate ...");
            startInitialization();
        }
    }

    protected boolean isFutureCampaign(int campaignId) {

        boolean future = false;
        JSONArray items = getFutureCampaigns();
        for (int i = 0; i < items.length(); ++i) {
            try {
                JSONObject item = items.getJSONObject(i);
                if (Integer.parseInt(item.getString("id")) == campaignId) {
                    future = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return future;
    }

    /**
     * Parses a fresh array on each call, so a caller's changes are lost unless written back. A
     * missing or unparsable value yields an empty array.
     */
    protected JSONArray getShownCampaigns() {

        String shownCompains = preferences.getString("showedCompains", null);
        JSONArray items = new JSONArray();
        if (shownCompains != null) {
            try {
                items = new JSONArray(shownCompains);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * The key includes the app version name, so each version counts events from zero.
     */
    protected void setEventRuns(int eventRuns) {
        synchronized (prefsLock) {

            final String prefName = "eventRuns" + deviceInfo.getAppVersion();
            preferences.putString(prefName, String.valueOf(eventRuns));
            preferences.commit();
        }
    }

    protected JSONArray getFutureCampaigns() {

        String futureCompains = preferences.getString("futureCompains", null);
        JSONArray items = new JSONArray();
        if (futureCompains != null) {
            try {
                items = new JSONArray(futureCompains);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * For example, a campaign last shown at 1.2 while the app is 1.3 compares as -1 and is
     * outdated; a campaign never shown returns "0" and is never outdated.
     */
    protected boolean isCampaignOutdated(int compainId) {

        String appVer = getShownCampaignAppVersion(compainId);
        return !appVer.equals("0") && compareVersions(appVer, deviceInfo.getAppVersion()) == -1;
    }

    /**
     * Runs once per initialization. When the stored version is older than the current one, for
     * example 1.0 against 1.1, it resets the per-version first-run time and run count, records the
     * new version, and sets event_app_update if events were last recorded under an older version.
     * The same version or a lower one leaves everything unchanged.
     */
    protected void checkAppUpdate() {

        String appRevision = null;
        synchronized (prefsLock) {
            appRevision = preferences.getString("appRev", "0");
        }

        log("old appRevision: " + appRevision);

        String curAppRevision = deviceInfo.getAppVersion();
        log("current appRevision: " + curAppRevision);

        if (compareVersions(appRevision, curAppRevision) == -1) {

            setFirstTimeDaysAgo(0, true);
            setAppRuns(0, true);

            synchronized (prefsLock) {

                preferences.putString("appRev", curAppRevision);

                String eventAppVer = preferences.getString("event_app_version", null);
                if(eventAppVer != null) {
                    if(compareVersions(eventAppVer, curAppRevision) == -1) {
                        preferences.putString("event_app_update", "1");
                    }
                }

                preferences.commit();
            }
        }
    }

    /**
     * Counts only while a network is available. Each read and write takes prefsLock separately, so
     * a concurrent call can interleave between them.
     */
    protected void incrementRunCounters() {

        if (deviceInfo.isNetworkAvailable()) {
            final int appRuns = getAppRuns(false).intValue();
            setAppRuns(appRuns + 1, false);

            final int appRunsByVer = getAppRuns(true).intValue();
            setAppRuns(appRunsByVer + 1, true);
        }
    }

    /**
     * Clearing the event campaigns stops further event-triggered prompts in this process; rate_rev
     * records the version that was rated.
     */
    protected void markRated() {

        setCampaignHolders(null);
        synchronized (prefsLock) {
            preferences.putString("rate_rev", deviceInfo.getAppVersion());
            preferences.commit();
        }
    }

    /**
     * True only when rate_rev equals the current version, so after an upgrade the app counts as
     * not rated again.
     */
    protected boolean isRated() {

        boolean isRated = false;
        synchronized (prefsLock) {

            String appRevision = preferences.getString("rate_rev", "0");
            isRated = compareVersions(appRevision, deviceInfo.getAppVersion()) == 0 ? true : false;
        }

        return isRated;
    }

    protected Integer getEventRuns() {

        Integer value = Integer.valueOf(0);
        synchronized (prefsLock) {

            final String prefName = "eventRuns" + deviceInfo.getAppVersion();
            value = Integer.valueOf(preferences.getString(prefName, "0"));
        }

        return value;
    }

    protected void markEventAppVersion() {
        synchronized (prefsLock) {
            preferences.putString("event_app_version", deviceInfo.getAppVersion());
            preferences.commit();
        }
    }

    /**
     * Snapshots the version, days since first run and total runs together; the nested prefsLock
     * acquisitions inside the getters work because Java monitors are reentrant.
     */
    protected void saveEventAppState() {

        synchronized (prefsLock) {
            preferences.putString("event_app_version", deviceInfo.getAppVersion());
            preferences.putString("event_app_days", String.valueOf(getDaysSinceFirstRun(false)));
            preferences.putString("event_app_runs", String.valueOf(getAppRuns(false)));

            preferences.commit();
        }
    }

    protected Integer getEventAppRuns() {

        synchronized (prefsLock) {
            return Integer.valueOf(preferences.getString("event_app_runs", "0"));
        }
    }

    protected Integer getEventAppDays() {

        synchronized (prefsLock) {
            return Integer.valueOf(preferences.getString("event_app_days", "0"));
        }
    }

    /**
     * Any stored value other than "0" counts as updated.
     */
    protected boolean isEventAppUpdated() {

        synchronized (prefsLock) {
            String updated = preferences.getString("event_app_update", "0");
            return !updated.equals("0");
        }
    }

    protected boolean isEventAppVersionCurrent() {

        synchronized (prefsLock) {
            String eventAppVer = preferences.getString("event_app_version", "0");
            return compareVersions(eventAppVer, deviceInfo.getAppVersion()) == 0;
        }
    }

    protected void incrementEventRuns() {

        Integer eventRuns = getEventRuns();
        setEventRuns(++eventRuns);
    }

    protected ArrayList<String> getCachedJsonItems() {

        synchronized (jsonLock) {
            return cachedJsonItems;
        }
    }

    protected JSONArray getActiveCampaigns() {

        synchronized (jsonLock) {
            return activeCampaigns;
        }
    }

    protected JSONArray getPendingCampaigns() {

        synchronized (jsonLock) {
            return pendingCampaigns;
        }
    }

    /**
     * Returns null after onActivityPaused or once the activity has been garbage collected.
     */
    protected Activity getCurrentActivity() {

        return activityRef.get();
    }
}
