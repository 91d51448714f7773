/*
 * Header bar that inflates a layout with an app icon, a back arrow, a title, left, centre and
 * right panels for caller content, and a settings icon that toggles a SettingsPopup. At
 * construction it resolves package info for the hosting activity or the application and fills the
 * icon and title from it; refreshHeader reloads them later from the cached info. Back clicks go to
 * the hosting Activity's onBackPressed. onMeasure forces the content height to the value from
 * AppSettings whenever the measure specs change.
 */
package com.brivirel.notepad.view.toolbar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.view.popup.settings.SettingsPopup;

public class HeaderBar extends FrameLayout {

    private TextView titleView;
    protected ImageView iconView;
    private ViewGroup leftPanel;
    private ViewGroup centerPanel;
    private ViewGroup rightPanel;

    protected ImageView backIcon;
    private ImageView settingsIcon;
    protected SettingsPopup settingsMenu;

    /**
     * Cached at construction so refreshHeader can reload the label and icon without resolving them
     * again.
     */
    private PackageManager packageManager;
    private PackageItemInfo packageInfo;

    public HeaderBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public HeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public HeaderBar(Context context) {
        super(context);
        initViews();
    }

    /**
     * Does nothing when the context is not an Activity, such as a wrapped context.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (getContext() instanceof Activity) {
                Activity activity = (Activity) getContext();
                activity.onBackPressed();
            }
        }
    };

    private View.OnClickListener settingsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            settingsMenu.toggle();
        }
    };

    /**
     * Order matters: setBackEnabled needs iconView and backIcon already found, and refreshHeader
     * needs packageManager, packageInfo and settingsIcon set.
     */
    private void initViews() {
        AppFonts appFonts = AppFonts.getInstance();
        inflate(getContext(), R.layout.header_bar, this);
        iconView = (ImageView) findViewById(R.id.icon);
        backIcon = (ImageView) findViewById(R.id.icon_back);
        setBackEnabled(true);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setTypeface(appFonts.defaultTypeface);
        leftPanel = (ViewGroup) findViewById(R.id.left_panel);
        centerPanel = (ViewGroup) findViewById(R.id.center_panel);
        rightPanel = (ViewGroup) findViewById(R.id.right_panel);

        settingsIcon = (ImageView) findViewById(R.id.settings_icon);
        settingsIcon.setOnClickListener(settingsClickListener);

        // The popup is anchored on the settings icon that toggles it.
        settingsMenu = new SettingsPopup(settingsIcon);

        packageManager = getContext().getPackageManager();
        loadPackageInfo();
        refreshHeader();
    }

    // Uses the hosting activity's info when available, otherwise the application's
    private void loadPackageInfo() {
        Context context = getContext();
        if (getContext() instanceof Activity) {
            // The component is built from the context's runtime class; if the package manager has
            // no such activity, the NameNotFoundException is logged and the application info is
            // used instead.
            ComponentName cmpName = new ComponentName(context, context.getClass());
            try {
                packageInfo = context.getPackageManager().getActivityInfo(cmpName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logException(this, e);
                packageInfo = context.getApplicationInfo();
            }
        } else {
            packageInfo = context.getApplicationInfo();
        }
    }

    public void refreshHeader() {
        // loadIcon and loadLabel fall back to application-level values when the activity declares
        // none; the settings icon is reset to its selector as well.
        setIcon(packageInfo.loadIcon(packageManager));
        setTitle(packageInfo.loadLabel(packageManager));
        settingsIcon.setImageResource(R.drawable.selector_settings_icon);
    }

    /**
     * Removes the settings icon from its parent and drops the popup. settingsIcon is null
     * afterwards, so refreshHeader and setSettingsVisibility must not be called after this.
     */
    public void releaseSettings() {
        settingsMenu = null;
        ((ViewGroup)settingsIcon.getParent()).removeView(settingsIcon);
        settingsIcon = null;
    }

    public ViewGroup getCenterPanel() {
        return centerPanel;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public ViewGroup getLeftPanel() {
        return leftPanel;
    }

    public ViewGroup getRightPanel() {
        return rightPanel;
    }

    /**
     * Specs from the last measure pass, starting at 0, so the height is rewritten only when a spec
     * changes.
     */
    int lastWidthSpec = 0;
    int lastHeightSpec = 0;
    TypedValue typedValue = new TypedValue();

    /**
     * The header height is reapplied only when the width or height spec differs from the previous
     * pass. The height from AppSettings is written into the first child's layout params
     * before super measures it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
            lastWidthSpec = widthMeasureSpec;
            lastHeightSpec = heightMeasureSpec;
            int headerHeight = AppSettings.getInstance().getHeaderHeight();
            // Assumes the inflated layout supplies at least one child; its layout params are
            // changed in place, and super.onMeasure reads the new height right after.
            View contentView = getChildAt(0);
            contentView.getLayoutParams().height = headerHeight;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The same listener goes on both the icon and the arrow; disabling hides the arrow and clears
     * both listeners.
     */
    public void setBackEnabled(boolean enabled) {
        backIcon.setVisibility(enabled ? VISIBLE : GONE);
        if (enabled) {
            iconView.setOnClickListener(backClickListener);
            backIcon.setOnClickListener(backClickListener);
        } else {
            iconView.setOnClickListener(null);
            backIcon.setOnClickListener(null);
        }
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setSettingsVisibility(int visibility) {
        settingsIcon.setVisibility(visibility);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

}
