/*
 * Holds the app's active extension modules in a static list and forwards application and activity
 * lifecycle calls to them. onApplicationCreate fills the list by loading factories by class name,
 * chosen by market and by the free and premium flags. It must run before the activity hooks, which
 * otherwise loop over an empty list. initializePremiumDependentModules may later remove one ad
 * module for builds that are not free or are premium.
 */
package com.brivirel.notepad.xternal;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.core.Market;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionManager;
import com.brivirel.notepad.xternal.freevariant.FreeVariantExtensionManager;
import com.brivirel.notepad.xternal.multiwindow.MultiWindowExtensionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class ExtensionManager {

    public static final String TAG = "ExtensionManager";

    public enum ModuleId {
        LICENSE_CHECK,
        FACEBOOK,
        ADVERT,
        ADJUST
    }

    /**
     * Shared by every static method; modules run in the order they were loaded.
     */
    private static ArrayList<ExtensionModule> sActiveModules = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static void loadExtension(ArrayList<ExtensionModule> modulesList, String factoryClassName) {
        ExtensionModule module = null;
        Class factoryClass = null;
        ExtensionModuleFactory factory = null;
        try {
            factoryClass = Class.forName(factoryClassName);
            factory = (ExtensionModuleFactory) factoryClass.newInstance();
            module = factory.factory();
        } catch (ClassNotFoundException e) {
            Logger.log(TAG, "Factory [%s] not found, not included in version?", factoryClassName);
        } catch (Exception e) {
            Logger.log(TAG, e.getMessage(), e);
        }
        if (module != null) {
            modulesList.add(module);
        }
    }

    public static void onApplicationCreate(Application application) {
        // Cleared first so that a repeated call does not register the same modules twice.
        sActiveModules.clear();

        // Only the Google market loads Adjust and the ad or license modules, and event tracking is
        // set up before them.
        if (AppConfig.market == Market.GOOGLE) {

            EventTrackExtensionManager.onApplicationCreate(application);

            loadExtension(sActiveModules, "com.brivirel.notepad.xternal.AdjustModuleFactory");

            // Free builds without premium get the advert module and the free-variant manager; all
            // other builds get the license-check factories instead.
            if (AppConfig.isFreeVariant && !AppConfig.isPremium) {
                loadExtension(sActiveModules, "com.brivirel.notepad.xternal.advert.MoPubModuleFActory");
                FreeVariantExtensionManager.onApplicationCreate(application);
            } else {
                loadExtension(sActiveModules, "com.brivirel.notepad.xternal.licensecheck.MoPubModuleFActory");
                loadExtension(sActiveModules, "com.brivirel.notepad.xternal.licensecheck.LicenseModuleFactory");
            }
        }

        if (AppConfig.market == Market.SAMSUNG) {
            MultiWindowExtensionManager.onApplicationCreate(application);
        }

        // Modules are initialised only after the list is complete, in load order.
        for (ExtensionModule m : sActiveModules) {
            m.onApplicationCreate(application);
        }
    }

    public static void initializePremiumDependentModules() {
        if (AppConfig.isFreeVariant && !AppConfig.isPremium) {
            //do not need premium dependencies for free version
            return;
        }

        replaceAdModule();
    }

    /**
     * Removes only the first module whose id is ADVERT or FACEBOOK, using the iterator so the list
     * is not modified inside a for-each, then calls its manualDestroy by reflection.
     * getDeclaredMethod finds only a method declared on the module's own class, and any lookup or
     * invocation error is ignored.
     */
    private static void replaceAdModule() {
        Iterator<ExtensionModule> iterator = sActiveModules.iterator();
        while (iterator.hasNext()) {
            ExtensionModule next = iterator.next();
            if (next.getModuleId() == ModuleId.ADVERT || next.getModuleId() == ModuleId.FACEBOOK) {
                iterator.remove();
                try {
                    Method method = next.getClass().getDeclaredMethod("manualDestroy");
                    method.invoke(next);
                } catch (Exception e) {
                    // modules without manualDestroy are simply removed
                }
                return;
            }
        }
    }

    /**
     * Each lifecycle forwarder calls every active module in load order and does nothing when the
     * list is empty.
     */
    public static void onActivityCreate(Activity activity) {
        for (ExtensionModule m : sActiveModules) {
            m.onActivityCreate(activity);
        }
    }

    public static void onActivityResume(Activity activity) {
        for (ExtensionModule m : sActiveModules) {
            m.onActivityResume(activity);
        }
    }

    public static void onActivityPause(Activity activity) {
        for (ExtensionModule m : sActiveModules) {
            m.onActivityPause(activity);
        }
    }

    public static void onActivityStart(Activity activity) {
        for (ExtensionModule m : sActiveModules) {
            m.onActivityStart(activity);
        }
    }

    public static void onActivityStop(Activity activity) {
        for (ExtensionModule m : sActiveModules) {
            m.onActivityStop(activity);
        }
    }

    public static void onActivityDestroy(Activity activity) {
        for (ExtensionModule m : sActiveModules) {
            m.onActivityDestroy(activity);
        }
    }

    public static void onConfigurationChanged(Activity activity, Configuration config) {
        for (ExtensionModule m : sActiveModules) {
            m.onConfigurationChanged(activity, config);
        }
    }
}
