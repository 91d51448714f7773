/*
 * A popup listing the ShareItems rows. A tap on a row with an action reports that action to the
 * listener and dismisses the popup. Before toggle opens it, the listener receives SETTINGS_OPEN.
 */
package com.brivirel.notepad.view.popup.settings;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.popup.settings.SettingsItem.Action;
import com.brivirel.notepad.xternal.inter.InterstitialAdManager;

public class SettingsPopup extends SettingsListPopup {

    public static interface SettingListener {
        public void onSettingSelected(Action action);
    }
    
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Every adapter item is assumed to be a SettingsItem, which holds for the
            // SettingsAdapter set in the constructor.
            SettingsItem item = (SettingsItem) getAdapter().getItem(position);
            SettingsItem.Action action = item.getAction();

            // An interstitial event is registered for every action except SHARE_PHOTOS,
            // WELCOME_GUIDE, SHARE_MORE_APPS and NO_ACTION; among the listed rows that leaves
            // SHARE_MAIL and SHARE_PRINTS.
            if (action != Action.SHARE_PHOTOS && action != Action.WELCOME_GUIDE &&
                action != Action.SHARE_MORE_APPS && action != Action.NO_ACTION){
                InterstitialAdManager.single().registerEvent(InterstitialAdManager.EventToShowInterstitial.ShareImage);
            }

            // Rows with NO_ACTION, such as the title header, do nothing and leave the popup open.
            if (action != Action.NO_ACTION) {
                if (listener != null) listener.onSettingSelected(action);
                dismiss();
            }
        }
    };

    private SettingListener listener;



    public SettingsPopup(View parent) {
        // Starts with an empty list, which the adapter below replaces. The overridden setAdapter
        // re-measures the height.
        super(parent, null);
        setAdapter(new SettingsAdapter(getContext()));
        setOnItemClickListener(itemClickListener);

        Resources res = getContext().getResources();
        setWidth((int) res.getDimension(R.dimen.paint_settings_popup_width));
        // When positionAt runs, this height is replaced by the measured list height, since
        // getPopupHeight returns that value.
        setHeight((int) res.getDimension(R.dimen.paint_settings_popup_height));

        ListView lv = getListView();
        lv.setDividerHeight(ViewUtils.dpToPx(1));
        // Measured again, as the height counts the dividers.
        setAdapter(getAdapter());

        @SuppressWarnings("deprecation")
        Drawable lineBackground = lv.getDivider();
        // Multiplying with a transparent color hides the divider while keeping its height.
        lineBackground.setColorFilter(0, PorterDuff.Mode.MULTIPLY);

        int popupContentBackgroundColor = getContext().getResources().getColor(R.color.gray_4c4c4c);
        setContentBackgroundColor(popupContentBackgroundColor);
    }

    public void setListener(SettingListener listener) {
        this.listener = listener;
    }


    @Override
    public void toggle() {
        // SETTINGS_OPEN is sent and the position recomputed only while the popup is hidden and a
        // listener is set.
        if (!isShowing()) {
            if (listener != null) {
                listener.onSettingSelected(Action.SETTINGS_OPEN);
                updatePosition();
            }
        }

        super.toggle();
    }

    /**
     * Binds the static list from ShareItems, so every instance works on the same row objects,
     * checked state included.
     */
    public static class SettingsAdapter extends SettingsListPopup.RowAdapter<SettingsItem> {

        public SettingsAdapter(Context context) {
            super(context, R.layout.settings_popup_row, ShareItems.getItems());
        }
    }
}
