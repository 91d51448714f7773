/*
 * Copies a layer's box list into its own, so later list changes leave this step unchanged.
 */
package com.brivirel.notepad.data.memento;

import com.brivirel.notepad.data.entity.TextItem;

/**
 * Undo step of the text layer: a copy of the box list taken off the page.
 */
public class TextMemento extends TextLayerData {

    public TextMemento(TextLayerData data) {
        // Null gives an empty step.
        if (data != null) {
            for (TextItem item : data.getItems()) {
                addItem(item);
            }
        }
    }
}
