/*
 * Base activity that forwards each lifecycle step and configuration change to ExtensionManager,
 * passing itself. Create, start, pause, resume and configuration changes reach the extensions
 * after the framework call, while stop and destroy reach them before it, so teardown runs in
 * reverse order of setup.
 */
package com.brivirel.notepad.activity.analytics;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivirel.notepad.xternal.ExtensionManager;
import com.brivirel.notepad.xternal.inter.SessionUtil;

/**
 * Reports each pause and resume to SessionUtil after the framework call, and hands the
 * lifecycle to the extension modules.
 */
public class TrackedActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExtensionManager.onActivityCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ExtensionManager.onActivityStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // SessionUtil hears of the pause before the extension modules do.
        SessionUtil.onActivityPause();
        ExtensionManager.onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SessionUtil is told of the resume before the extension modules.
        SessionUtil.onActivityResume();
        ExtensionManager.onActivityResume(this);
    }

    @Override
    protected void onStop() {
        // Extensions are told before super.onStop, the reverse of onStart.
        ExtensionManager.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ExtensionManager.onActivityDestroy(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ExtensionManager.onConfigurationChanged(this, newConfig);
    }
}
