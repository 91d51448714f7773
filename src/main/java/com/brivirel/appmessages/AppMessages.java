/*
 * Static entry that hands outside facts to the messages client; each call is queued as a message
 * on the manager's handler thread and is not run on the caller's thread.
 */
package com.brivirel.appmessages;

import android.content.Context;

/**
 * The app's entry for what the messages client is told from outside, such as the install's
 * attribution campaign.
 */
public final class AppMessages {

    private AppMessages() {
    }

    /** Sends the campaign the install came from (or "Organic") to the messages server. */
    public static void trackCampaign(Context context, String campaign) {

        AppMessagesManager manager = AppMessagesManager.getInstance();
        // With no manager instance the campaign is dropped.
        if (manager != null) {
            manager.getHandler().obtainMessage(MessageHandler.MSG_TRACK_CAMPAIGN, campaign).sendToTarget();
        }
    }
}
