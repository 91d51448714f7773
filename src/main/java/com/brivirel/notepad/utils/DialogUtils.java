/*
 * Builds AlertDialogs from resource ids. Each dialog closes after a button's listener has run, so
 * a null listener just closes it.
 */
package com.brivirel.notepad.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain alert dialogs built from string resources. The caller shows them.
 */
public class DialogUtils {

    /** A title, a message and an OK button that closes the dialog. */
    public static Dialog createMessageDialog(Context context, int titleRes, int msgRes) {
        // The null listener on OK means the button only closes the dialog.
        return new AlertDialog.Builder(context).setTitle(titleRes).setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, null).create();
    }

    /**
     * Two buttons with their own labels and listeners. Either listener may be null, and the dialog
     * closes after any click.
     */
    public static AlertDialog buildDialog(Context context, int titleRes, int msgRes, int posRes,
            DialogInterface.OnClickListener posListener, int negRes, DialogInterface.OnClickListener negListener) {
        return new AlertDialog.Builder(context).setTitle(titleRes).setMessage(msgRes)
                .setPositiveButton(posRes, posListener).setNegativeButton(negRes, negListener).create();
    }
}
