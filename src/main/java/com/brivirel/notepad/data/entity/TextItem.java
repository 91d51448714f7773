/*
 * Holds one text box: its text, its bounds in a Rect and its style. The bounds can be read as
 * edges or as x, y, width and height, and changed by moving or resizing, all on the same Rect.
 */
package com.brivirel.notepad.data.entity;

import android.graphics.Rect;

/** A text box of a page (table text_item_data). A width of 0 or less means "not sized yet". */
public class TextItem {

    private long id;
    private long pageId;
    private String text = "";
    /**
     * Final and starting at all zeros, so a new box has width 0, the "not sized yet" case.
     */
    private final Rect rect = new Rect();
    private TextAttributes attributes;

    public TextItem() {
        this(null);
    }

    /** A box with the given style, or a default one when null. */
    public TextItem(TextAttributes attributes) {
        this.attributes = attributes != null ? attributes : new TextAttributes();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getLeft() {
        return rect.left;
    }

    public int getTop() {
        return rect.top;
    }

    public int getRight() {
        return rect.right;
    }

    public int getBottom() {
        return rect.bottom;
    }

    public void setRect(Rect rect) {
        // Copies the four values in, so later changes to the caller's Rect don't move this box.
        this.rect.set(rect);
    }

    public int getX() {
        return rect.left;
    }

    public int getY() {
        return rect.top;
    }

    public int getWidth() {
        return rect.width();
    }

    public int getHeight() {
        return rect.height();
    }

    /** Moves the box, keeping its size. */
    public void setPosition(int x, int y) {
        // A box at (10, 20, 110, 70) moved to (0, 0) becomes (0, 0, 100, 50).
        rect.offsetTo(x, y);
    }

    public void setSize(int width, int height) {
        // Keeps the top-left corner: with left 10, a width of 100 sets right to 110.
        rect.right = rect.left + width;
        rect.bottom = rect.top + height;
    }

    public TextAttributes getAttributes() {
        return attributes;
    }

    public TextAttributes getTextAttributes() {
        return getAttributes();
    }

    public void setAttributes(TextAttributes attributes) {
        this.attributes = attributes;
    }
}
