/*
 * Builds, once at class initialization, the shared list of share rows shown by the settings popup.
 */
package com.brivirel.notepad.view.popup.settings;

import android.os.Build;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.popup.settings.RowItem.RowType;
import com.brivirel.notepad.view.popup.settings.SettingsItem.Action;

import java.util.ArrayList;
import java.util.List;

public class ShareItems {
    private static List<SettingsItem> items = new ArrayList<SettingsItem>();

    static {
        // The pro flag is read only here, so the rows reflect its value at class load.
        final boolean isPro = AppSettings.getInstance().isPro();

        // The order is title header, mail, gallery or photos, print, more apps, then welcome
        // guide. Pro users get three rows; others get five or six, depending on the platform
        // version.
        items.add(new SettingsItem(R.string.popup_share_title));
        if (!isPro) {
            items.add(new SettingsItem(Action.SHARE_MAIL, RowType.SETTING, R.drawable.mail,
                    R.string.popup_share_mail));
        }

        int galleryResourceTitle = ViewUtils.isAmazonDevice() ? R.string.popup_share_photos
                : R.string.popup_share_gallery;
        items.add(new SettingsItem(Action.SHARE_PHOTOS, RowType.SETTING, R.drawable.picture_btn,
                galleryResourceTitle));
        if (!isPro) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                items.add(new SettingsItem(Action.SHARE_PRINTS, RowType.SETTING, R.drawable.print_btn,
                        R.string.popup_share_print));
            }
            items.add(new SettingsItem(Action.SHARE_MORE_APPS, RowType.SETTING, R.drawable.empty_btn,
                    R.string.popup_share_more_apps));
        }
        // This row is styled as a header but has an action, so tapping it still reaches the
        // listener.
        items.add(new SettingsItem(Action.WELCOME_GUIDE, RowType.HEADER, R.string.welcome_guide));
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List<SettingsItem> getItems() {
        return items;
    }
}
