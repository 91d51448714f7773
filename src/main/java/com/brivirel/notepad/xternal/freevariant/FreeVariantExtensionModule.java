/*
 * Contract for a module of the free variant only: it reports its id and builds an upgrade banner
 * view for an activity, given a click listener.
 */
package com.brivirel.notepad.xternal.freevariant;

import android.app.Activity;
import android.view.View;

/**
 * A part of the free variant only, such as the upgrade banner.
 */
public interface FreeVariantExtensionModule {

    FreeVariantExtensionManager.ModuleId getModuleId();

    View getUpgradeBanner(Activity activity, View.OnClickListener listener);
}
