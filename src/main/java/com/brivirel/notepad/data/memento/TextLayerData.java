/*
 * Keeps a page's text boxes in a plain list under LayerType.TEXT; loading and saving do nothing
 * here and are left to subclasses such as PageMementoItem.
 */
package com.brivirel.notepad.data.memento;

import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.graphics.LayerType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The text boxes of a page at one moment. The items stay in memory.
 */
public class TextLayerData extends MementoItem {

    private final List<TextItem> items = new ArrayList<TextItem>();

    public TextLayerData() {
        super(LayerType.TEXT);
    }

    public List<TextItem> getItems() {
        // Returns the live list, so changes made through it change this memento.
        return items;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(TextItem item) {
        items.add(item);
    }

    @Override
    public boolean isLoaded() {
        // Always true, since nothing here waits on storage.
        return true;
    }

    @Override
    public void load() throws IOException {
    }

    @Override
    public void save() throws IOException {
    }
}
