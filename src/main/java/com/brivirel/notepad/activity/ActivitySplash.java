/*
 * Forwards its own launch intent, extras included, to the notepad grid by copying it and changing
 * only the target class, then finishes so that back never returns to it.
 */
package com.brivirel.notepad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: it opens the notepad grid with what it was started with (a MODE extra, for
 * instance) and closes.
 */
public class ActivitySplash extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent grid = new Intent(getIntent());
        grid.setClass(this, ActivityNotePadGrid.class);
        startActivity(grid);
        finish();
    }
}
