/*
 * An extension factory whose module ties AdvertisingManagerFacebook to the lifecycle of
 * ActivityNotePadGrid. A start creates a manager if none is live, a resume makes it request an ad,
 * and a stop or manualDestroy destroys the ad and drops the manager. Callbacks from every other
 * activity, and all the other lifecycle hooks, do nothing. The manager is held only weakly, so it
 * lives only as long as something else keeps it.
 */
package com.brivirel.notepad.xternal.advert;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.xternal.ExtensionManager;
import com.brivirel.notepad.xternal.ExtensionModule;
import com.brivirel.notepad.xternal.ExtensionModuleFactory;

import java.lang.ref.WeakReference;

public class FacebookModuleFactory implements ExtensionModuleFactory {

    @Override
    public ExtensionModule factory() {

        // Each call builds a new module that has no manager yet.
        return new AdvertModule();

    }

    public static class AdvertModule implements ExtensionModule {

        /**
         * Only a weak reference is held, so nothing here keeps the manager alive. If it is
         * collected, resume does nothing and the next start creates a new one.
         */
        private WeakReference<AdvertisingManagerFacebook> mAdvertManagerRef;

        @Override
        public void onApplicationCreate(Application application) {

        }

        @Override
        public ExtensionManager.ModuleId getModuleId() {

            return ExtensionManager.ModuleId.FACEBOOK;

        }

        @Override
        public void doAction(String action, Object args) {

        }

        @Override
        public void onActivityCreate(Activity activity) {

        }

        @Override
        public void onActivityStart(Activity activity) {
            // An exact class comparison, so subclasses of ActivityNotePadGrid and all other
            // activities are ignored.
            if (activity.getClass() == ActivityNotePadGrid.class) {
                // A manager is created only when none is live, so repeated starts without a stop
                // reuse the same one.
                if (mAdvertManagerRef == null || mAdvertManagerRef.get() == null) {
                    mAdvertManagerRef = new WeakReference<AdvertisingManagerFacebook>(
                            new AdvertisingManagerFacebook((ActivityNotePadGrid) activity));
                }
            }
        }

        @Override
        public void onActivityResume(Activity activity) {
            if (activity.getClass() == ActivityNotePadGrid.class) {
                if (mAdvertManagerRef != null) {
                    AdvertisingManagerFacebook instance = mAdvertManagerRef.get();
                    if (instance != null) {
                        instance.onResume();
                    }
                }
            }
        }

        @Override
        public void onConfigurationChanged(Activity activity, Configuration config) {

        }

        @Override
        public void onActivityPause(Activity activity) {

        }

        @Override
        public void onActivityStop(Activity activity) {
            if (activity.getClass() == ActivityNotePadGrid.class) {
                if (mAdvertManagerRef != null) {
                    AdvertisingManagerFacebook instance = mAdvertManagerRef.get();
                    if (instance != null) {
                        // Stopping destroys the ad and drops the reference, so the next start
                        // builds a fresh manager and the next resume loads a new ad. An already
                        // empty reference is left in place, and start still treats it as absent.
                        instance.onDestroy();

                        mAdvertManagerRef.clear();
                        mAdvertManagerRef = null;
                    }
                }
            }
        }

        /**
         * The same teardown as onActivityStop, but with no activity check, so it applies whichever
         * activity the manager was built for.
         */
        public void manualDestroy() {
            if (mAdvertManagerRef != null) {
                AdvertisingManagerFacebook instance = mAdvertManagerRef.get();
                if (instance != null) {
                    instance.onDestroy();

                    mAdvertManagerRef.clear();
                    mAdvertManagerRef = null;
                }
            }
        }

        @Override
        public void onActivityDestroy(Activity activity) {

        }

    }
}
