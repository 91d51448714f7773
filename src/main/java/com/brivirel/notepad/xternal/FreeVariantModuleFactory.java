/*
 * Builds the free-variant upgrade banner. The module inflates the banner layout, applies the
 * shared app typeface to its upgrade button, and sends clicks on the whole banner and on the
 * button to one listener supplied by the caller.
 */
package com.brivirel.notepad.xternal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.xternal.freevariant.FreeVariantExtensionManager;
import com.brivirel.notepad.xternal.freevariant.FreeVariantExtensionModule;
import com.brivirel.notepad.xternal.freevariant.FreeVariantExtensionModuleFactory;

/**
 * Factory of {@link UpgradeBannerModule}
 */
public class FreeVariantModuleFactory implements FreeVariantExtensionModuleFactory {

    @Override
    public FreeVariantExtensionModule factory() {
        return new UpgradeBannerModule();
    }

    public static class UpgradeBannerModule implements FreeVariantExtensionModule {

        @Override
        public FreeVariantExtensionManager.ModuleId getModuleId() {
            return FreeVariantExtensionManager.ModuleId.UPGRADE_BANNER;
        }

        @Override
        public View getUpgradeBanner(Activity activity, View.OnClickListener listener) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated without a parent, so the caller must attach the returned view itself, and
            // the layout parameters of the layout's root are not applied.
            View view = inflater.inflate(R.layout.panel_banner_free, null, false);
            AppFonts appFonts = AppFonts.getInstance();
            Button button = view.findViewById(R.id.btn_upgrade_to_banner);
            button.setTypeface(appFonts.typeface);
            view.setOnClickListener(listener);
            // The button gets the listener too, since a clickable button consumes its own clicks
            // and they would not reach the banner's listener.
            button.setOnClickListener(listener);
            return view;
        }

        public void manualDestroy() {

        }
    }
}
