/*
 * Pairs a shape's rendered bitmap with the SmartItem it came from, both fixed at construction, so
 * a receiver can place the image and still know which shape produced it.
 */
package com.brivirel.notepad.events;

import android.graphics.Bitmap;

import com.brivirel.notepad.graphics.shapes.SmartItem;

/**
 * A finished shape, drawn to a bitmap, to be put on the page as an image.
 */
public class SmartObjectWrittenEvent {
    private final Bitmap snapshot;
    private final SmartItem item;

    public SmartObjectWrittenEvent(Bitmap snapshot, SmartItem item) {
        this.snapshot = snapshot;
        this.item = item;
    }

    public Bitmap getSnapshot() {
        return snapshot;
    }

    public SmartItem getItem() {
        return item;
    }
}
