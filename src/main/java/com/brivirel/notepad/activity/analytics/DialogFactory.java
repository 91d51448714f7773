/*
 * Builds the upgrade AlertDialog. showUpgrade is the one-step entry: it fetches the lazily created
 * shared instance and shows a new dialog on the given activity. The factory keeps no state of its
 * own, so every call builds a fresh dialog bound to the activity it is given.
 */
package com.brivirel.notepad.activity.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brivirel.notepad.free.R;

/**
 * The upgrade offer of the free variant (also the winback dialog): its button opens the paid
 * version's store page.
 */
public class DialogFactory {

    /**
     * The store page that opens is this package's, so the value must match the paid build's
     * application id.
     */
    private static final String PAID_PACKAGE = "com.brivirel.notepad";

    private static DialogFactory instance;

    /**
     * Synchronized, so threads that call at the same moment still share one instance, which is
     * created on first use.
     */
    public static synchronized DialogFactory getInstance() {
        if (instance == null) {
            instance = new DialogFactory();
        }
        return instance;
    }

    public static void showUpgrade(Activity activity) {
        getInstance().createDialog(activity).show();
    }

    /**
     * The dialog is only created, not shown, and the caller shows it. The cancel button has no
     * listener, so it only dismisses.
     */
    public Dialog createDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_title)
                .setMessage(R.string.upgrade_message)
                .setPositiveButton(R.string.upgrade_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + PAID_PACKAGE)));
                        } catch (ActivityNotFoundException e) {
                            // Nothing happens when the device has no store app.
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
