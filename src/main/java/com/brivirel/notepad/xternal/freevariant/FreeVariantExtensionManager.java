/*
 * Looks up one optional factory class at application start and keeps its module only when that
 * module reports the UPGRADE_BANNER id. A missing class, a construction error or any other id
 * leaves the banner module null, so callers of getBannerModule must handle null.
 */
package com.brivirel.notepad.xternal.freevariant;

import android.app.Application;

import com.brivirel.notepad.core.Logger;

/**
 * Loads the free variant's modules by factory class name; a factory missing from the build
 * leaves its module null.
 */
public class FreeVariantExtensionManager {

    public static final String TAG = "FreeVariantExtensionManager";

    public enum ModuleId {
        UPGRADE_BANNER
    }

    private static FreeVariantExtensionModule sBannerModule;

    public static void onApplicationCreate(Application application) {
        // Reset first, so a repeat call whose load fails never keeps an earlier module.
        sBannerModule = null;
        try {
            FreeVariantExtensionModuleFactory factory = (FreeVariantExtensionModuleFactory)
                    Class.forName("com.brivirel.notepad.xternal.FreeVariantModuleFactory").newInstance();
            FreeVariantExtensionModule module = factory.factory();
            if (module != null && module.getModuleId() == ModuleId.UPGRADE_BANNER) {
                sBannerModule = module;
            }
        } catch (ClassNotFoundException e) {
            Logger.log(TAG, "Factory not found, not included in version?");
        } catch (Exception e) {
            Logger.log(TAG, e.getMessage(), e);
        }
    }

    public static FreeVariantExtensionModule getBannerModule() {
        return sBannerModule;
    }
}
