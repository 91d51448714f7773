/*
 * Keeps at most one tracking module per ModuleId. At application start it instantiates the known
 * factory classes by reflection and stores each module they produce under the id that module
 * reports. A factory that is absent, fails to build or returns null leaves its slot empty, so the
 * getters may return null and callers must check.
 */
package com.brivirel.notepad.xternal.eventtrack;

import android.app.Application;

import com.brivirel.notepad.core.Logger;

import java.util.EnumMap;
import java.util.Map;

/**
 * Loads the event-tracking modules by factory class name; a factory missing from the build
 * leaves its module null.
 */
public class EventTrackExtensionManager {

    public static final String TAG = "EventTrackExtensionManager";

    public enum ModuleId {
        ADJUST,
        FACEBOOK
    }

    private static final Map<ModuleId, EventTrackExtensionModule> sModules = new EnumMap<>(ModuleId.class);

    public static void onApplicationCreate(Application application) {
        // Clearing first makes a repeated call start from an empty map.
        sModules.clear();
        load("com.brivirel.notepad.xternal.AdjustEventTrackExtensionModuleFactory");
        load("com.brivirel.notepad.xternal.FacebookEventTrackExtensionModuleFactory");
    }

    private static void load(String factoryClassName) {
        try {
            EventTrackExtensionModuleFactory factory =
                    (EventTrackExtensionModuleFactory) Class.forName(factoryClassName).newInstance();
            EventTrackExtensionModule module = factory.factory();
            if (module != null) {
                // The key is the id the module reports, not which factory built it.
                sModules.put(module.getModuleId(), module);
            }
        } catch (ClassNotFoundException e) {
            Logger.log(TAG, "Factory [%s] not found, not included in version?", factoryClassName);
        } catch (Exception e) {
            Logger.log(TAG, e.getMessage(), e);
        }
    }

    public static EventTrackExtensionModule getAdjustEventTrackModule() {
        return sModules.get(ModuleId.ADJUST);
    }

    public static EventTrackExtensionModule getFacebookEventTrackModule() {
        return sModules.get(ModuleId.FACEBOOK);
    }
}
