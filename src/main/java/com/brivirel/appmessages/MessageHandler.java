/*
 * Does the messages client's network and start-up work on the manager's looper thread.
 * handleMessage waits for the manager's initialization, then dispatches on msg.what. loadCampaigns
 * and the tracking case go through post, which sends the manager's request JSON and returns the
 * parsed reply. loadCampaigns hands both the full campaign list and the ones still to show back to
 * the manager, and showMessageAsync moves display to the main thread.
 */
package com.brivirel.appmessages;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the client's work on the manager's thread: the app-start flow (count the run, fetch the
 * campaigns), a message's result from AppMessagesActivity, and campaign tracking. Requests are the
 * manager's buildRequest JSON, POSTed to SdkConfig.serverUrl; the reply is JSON too.
 */
class MessageHandler extends Handler {

    static final int MSG_APP_START = 1;
    static final int MSG_ACTION = 2;
    static final int MSG_TRACK_CAMPAIGN = 3;

    private final AppMessagesManager manager;
    /**
     * Bound to the main looper so showMessageAsync can reach the UI from this handler's thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    MessageHandler(Looper looper, AppMessagesManager manager) {

        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {

        // When initialization does not succeed, the message is dropped and not retried.
        if (!manager.waitForInitialization()) {
            return;
        }
        try {
            switch (msg.what) {
                case MSG_APP_START:
                    // The run is counted before the campaigns are fetched.
                    manager.incrementRunCounters();
                    loadCampaigns();
                    break;
                case MSG_ACTION:
                    // Without this class loader the bundle cannot create the CampainHolder it
                    // carries.
                    msg.getData().setClassLoader(CampainHolder.class.getClassLoader());
                    CampainHolder holder = msg.getData().getParcelable("CampainHolder");
                    if (holder != null && holder.url.length() > 0) {
                        // NEW_TASK lets the view intent start from a context that is not an
                        // Activity.
                        manager.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(holder.url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    break;
                case MSG_TRACK_CAMPAIGN:
                    JSONObject request = manager.buildRequest("trackCampaign");
                    // msg.obj is the campaign string from AppMessages.trackCampaign; the reply is
                    // not used.
                    request.put("campaign", msg.obj);
                    post(request);
                    break;
            }
        } catch (Exception e) {
            // Any failure, including network and JSON errors, is only logged, so the handler
            // thread keeps taking messages.
            manager.log("request failed: " + e);
        }
    }

    // Campaigns already shown in this version, and RATE ones once this version is rated, are left out.
    private void loadCampaigns() throws IOException, JSONException {

        JSONArray campaigns = post(manager.buildRequest("getCampaigns")).getJSONArray("campaigns");
        ArrayList<CampainHolder> holders = new ArrayList<>();
        for (int i = 0; i < campaigns.length(); i++) {
            CampainHolder holder = new CampainHolder(campaigns.getJSONObject(i));
            // A campaign counts as already shown unless its stored shown version is "0" or
            // isCampaignOutdated says so; a campaign not yet shown is still left out when it is
            // RATE and isRated is true.
            boolean shown = !"0".equals(manager.getShownCampaignAppVersion(holder.id))
                    && !manager.isCampaignOutdated(holder.id);
            if (!shown && !(holder.type == MessageType.RATE && manager.isRated())) {
                holders.add(holder);
            }
        }
        manager.log("campaigns: " + campaigns.length() + ", to show: " + holders.size());
        // The manager gets every campaign from the reply, but only the filtered list as holders to
        // show.
        manager.setActiveCampaigns(campaigns);
        manager.setCampaignHolders(holders);
    }

    private JSONObject post(JSONObject request) throws IOException, JSONException {

        String serverUrl = manager.getConfig().serverUrl;
        if (serverUrl == null || serverUrl.length() == 0) {
            throw new IOException("no messages server set");
        }
        // Both timeouts are 10 s; the body is the request JSON encoded as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status but 200 throws IOException carrying the code, so callers never parse an
            // error body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the stream ends; the whole body is buffered before it is parsed.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // The connection is released even when writing, the status check or parsing throws.
            connection.disconnect();
        }
    }

    // On the main thread: shows the holder in AppMessagesActivity, or keeps it until messages are enabled.
    void showMessageAsync(final CampainHolder holder) {

        // The intent is built here and only posted. The runnable given to showActivity records the
        // campaign as shown and saves the event state, at whatever point showActivity runs it.
        final Intent intent = new Intent().putExtra("CampainHolder", holder);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                manager.showActivity(intent, new Runnable() {
                    @Override
                    public void run() {
                        manager.markCampaignShown(holder.id);
                        manager.saveEventAppState();
                    }
                });
            }
        });
    }
}
