package com.brivirel.notepad.activity;

import com.brivirel.notepad.activity.analytics.SaveProgressActivity;

/**
 * The page editor. Shell: the notepad grid starts it; the editor's issue fills it.
 */
public class ActivityPaint extends SaveProgressActivity {
}
