package com.brivirel.notepad.xternal.multiwindow;

import android.app.Application;

import com.brivirel.notepad.core.Logger;

/**
 * Loads the multi-window module of Samsung builds by class name; without it popups are placed
 * in screen coordinates.
 */
public class MultiWindowExtensionManager {

    public static final String TAG = "MultiWindowExtensionManager";

    private static MultiWindowExtensionModule sModule;

    public static void onApplicationCreate(Application application) {
        try {
            sModule = (MultiWindowExtensionModule)
                    Class.forName("com.brivirel.notepad.xternal.MultiWindowSupportModule").newInstance();
        } catch (Exception e) {
            Logger.log(TAG, "Multi-window module not included in version");
        }
    }

    public static MultiWindowExtensionModule getMultiWindowSupportModule() {
        return sModule;
    }
}
