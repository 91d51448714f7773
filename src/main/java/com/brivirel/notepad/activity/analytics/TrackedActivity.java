package com.brivirel.notepad.activity.analytics;

import android.support.v4.app.FragmentActivity;

import com.brivirel.notepad.xternal.inter.SessionUtil;

/**
 * Reports each pause and resume to SessionUtil after the framework call.
 */
public class TrackedActivity extends FragmentActivity {
    @Override
    protected void onPause() {
        super.onPause();
        SessionUtil.onActivityPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionUtil.onActivityResume();
    }
}
