/*
 * Shows a short toast with the given text in the given context.
 */
package com.brivirel.notepad.utils;

import android.content.Context;
import android.widget.Toast;

public class NotificationUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
