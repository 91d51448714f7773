/*
 * Hook for an optional multi-window module: the application-create call does nothing, and the
 * getter always returns null, so every caller has to handle having no module.
 */
package com.brivirel.notepad.xternal.multiwindow;

import android.app.Application;

/**
 * The multi-window module of Samsung builds. Samsung's multi-window SDK is not part of this
 * build, so no module is loaded and popups are placed in screen coordinates.
 */
public class MultiWindowExtensionManager {

    public static void onApplicationCreate(Application application) {
    }

    public static MultiWindowExtensionModule getMultiWindowSupportModule() {
        return null;
    }
}
