/*
 * Wraps the "appmessages" preferences file. Reads go straight to the file, while writes collect in
 * one shared editor that commit applies.
 */
package com.brivirel.appmessages;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The client's saved state (run and event counters, shown campaigns, rated version) in one
 * SharedPreferences file. Puts are gathered until commit().
 */
class PreferenceStore {

    static final String FILE_NAME = "appmessages";

    private final SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    PreferenceStore(AppMessagesManager manager, MessageHandler handler) {
        prefs = manager.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    synchronized void putString(String key, String value) {

        // The editor is made on the first put after a commit, so the puts between commits land in
        // one batch; getString does not see them until commit.
        if (editor == null) {
            editor = prefs.edit();
        }
        editor.putString(key, value);
    }

    synchronized void commit() {

        if (editor != null) {
            // apply writes in the background; clearing the editor makes the next put start a new
            // batch.
            editor.apply();
            editor = null;
        }
    }
}
