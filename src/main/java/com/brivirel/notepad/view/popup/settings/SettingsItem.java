/*
 * A settings row that carries an action and sets its background resource from its row type when it
 * is built.
 */
package com.brivirel.notepad.view.popup.settings;

import com.brivirel.notepad.activity.analytics.ShareTarget;
import com.brivirel.notepad.free.R;

public class SettingsItem extends RowItem {
    /**
     * Rows built from a text resource alone keep NO_ACTION and the default HEADER type.
     */
    private Action action = Action.NO_ACTION;

    public static enum Action {
        NO_ACTION, SHARE_MAIL, SHARE_PHOTOS, SHARE_PRINTS, SHARE_MORE_APPS, WELCOME_GUIDE, SETTINGS_OPEN;

        /**
         * Maps the four share actions to analytics targets; every other action returns null.
         */
        public ShareTarget toShareSource() {
            ShareTarget source = null;

            switch (this) {
            case SHARE_MAIL:
                source = ShareTarget.SM_MAIL;
                break;
            case SHARE_MORE_APPS:
                source = ShareTarget.SM_OTHERS;
                break;
            case SHARE_PHOTOS:
                source = ShareTarget.SM_PHOTOS;
                break;
            case SHARE_PRINTS:
                source = ShareTarget.SM_PRINT;
                break;
            default:
                break;
            }
            return source;
        }
    }

    public SettingsItem(int textRes) {
        super(textRes);
        init();
    }

    public SettingsItem(Action action, RowType type, int iconRes, int textRes) {
        super(type, iconRes, textRes);
        this.action = action;
        init();
    }

    public SettingsItem(Action action, RowType type, int textRes) {
        super(type, textRes);
        this.action = action;
        init();
    }

    private void init() {
        applyStyle();
    }

    /**
     * Headers get a dark gray color resource and setting rows a selector drawable. Both are stored
     * as the background resource that the row adapter applies.
     */
    private void applyStyle() {
        switch (getType()) {
        case HEADER:
            setBackgroundRes(R.color.gray_dark);
            break;
        case SETTING:
            setBackgroundRes(R.drawable.selector_settings_item);
            break;
        }
    }

    public Action getAction() {
        return action;
    }

}
