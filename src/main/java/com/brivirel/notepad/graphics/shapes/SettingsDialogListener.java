/*
 * Lets a shape view ask its host to open shape settings.
 */
package com.brivirel.notepad.graphics.shapes;

public interface SettingsDialogListener {
    public void showSettingsDialog();
}
