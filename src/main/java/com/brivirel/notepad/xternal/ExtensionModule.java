/*
 * Contract for an optional add-on that ExtensionManager identifies by ModuleId and drives through
 * application and activity lifecycle callbacks, plus a generic action hook that takes an id and a
 * target.
 */
package com.brivirel.notepad.xternal;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

public interface ExtensionModule {

    ExtensionManager.ModuleId getModuleId();

    void onActivityCreate(Activity activity);

    void onApplicationCreate(Application application);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityDestroy(Activity activity);

    void onConfigurationChanged(Activity activity, Configuration config);

    void doAction(String actionId, Object currentTarget);

}
