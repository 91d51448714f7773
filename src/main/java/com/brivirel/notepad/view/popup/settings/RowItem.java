/*
 * A list row model holding a type, a text resource, an icon resource, a background resource and a
 * checked flag. Text and icon are resolved through the application instance.
 */
package com.brivirel.notepad.view.popup.settings;

import android.graphics.drawable.Drawable;

import com.brivirel.notepad.NotepadApplication;

public class RowItem {

    private Drawable icon;

    /**
     * A row is a header unless its constructor passes another type.
     */
    private RowType type = RowType.HEADER;

    public enum RowType {
        HEADER, SETTING;
    }

    private int textRes;

    private int iconRes;

    private int backgroundRes;

    /**
     * Using for setting check box state
     */
    private boolean checked;

    public RowItem(int textRes) {
        setTextRes(textRes);
    }

    public RowItem(RowType type, int textRes) {
        this.type = type;
        setTextRes(textRes);
    }

    public RowItem(RowType type, int iconRes, int textRes) {
        this.type = type;
        this.iconRes = iconRes;
        setTextRes(textRes);
    }

    public void setTextRes(int textRes) {
        this.textRes = textRes;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getText() {
        // The string is looked up again on every call.
        return NotepadApplication.getInstance().getString(textRes);
    }

    public void setBackgroundRes(int backgroundRes) {
        this.backgroundRes = backgroundRes;
    }

    public boolean isChecked() {
        return checked;
    }

    public RowType getType() {
        return type;
    }

    public Drawable getIcon() {
        // An iconRes of 0 or less means no icon, and null is returned; otherwise the drawable is
        // loaded once and cached.
        if (icon == null && iconRes > 0) {
            icon = NotepadApplication.getInstance().getResources().getDrawable(iconRes);
        }
        return icon;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

}
