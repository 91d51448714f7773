/*
 * Holds the style of one text box in five fields, each reachable through several alias getters and
 * setters. Every alias reads or writes the same field, so a value set through setGravityH is what
 * getHorizontalAlign and getAlignmentH return.
 */
package com.brivirel.notepad.data.entity;

import com.brivirel.notepad.view.textsettings.FontItem;

/** Style of a text box: size in dp, color, font and the two alignments (Gravity values). */
public class TextAttributes {

    /**
     * A new instance has size 0, color 0 (fully transparent as an Android ARGB int), a null font
     * and both gravities 0, which is Gravity.NO_GRAVITY.
     */
    private float textSize;
    private int textColor;
    private FontItem font;
    /**
     * The horizontal and vertical alignments are stored apart, not combined into one Gravity flag
     * set.
     */
    private int gravityHorizontal;
    private int gravityVertical;

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getSizeDp() {
        return getTextSize();
    }

    public void setSizeDp(float sizeDp) {
        setTextSize(sizeDp);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getColor() {
        return getTextColor();
    }

    public void setColor(int color) {
        setTextColor(color);
    }

    public FontItem getFont() {
        return font;
    }

    public void setFont(FontItem font) {
        this.font = font;
    }

    public FontItem getFontItem() {
        return getFont();
    }

    public void setFontItem(FontItem font) {
        setFont(font);
    }

    public int getGravityHorizontal() {
        return gravityHorizontal;
    }

    public void setGravityHorizontal(int gravity) {
        this.gravityHorizontal = gravity;
    }

    public int getGravityH() {
        return getGravityHorizontal();
    }

    public void setGravityH(int gravity) {
        setGravityHorizontal(gravity);
    }

    public int getHorizontalAlign() {
        return getGravityHorizontal();
    }

    public void setHorizontalAlign(int gravity) {
        setGravityHorizontal(gravity);
    }

    /**
     * Read-only alias with no matching setter; set the value through one of the other names.
     */
    public int getAlignmentH() {
        return getGravityHorizontal();
    }

    public int getGravityVertical() {
        return gravityVertical;
    }

    public void setGravityVertical(int gravity) {
        this.gravityVertical = gravity;
    }

    public int getGravityV() {
        return getGravityVertical();
    }

    public void setGravityV(int gravity) {
        setGravityVertical(gravity);
    }

    public int getVerticalAlign() {
        return getGravityVertical();
    }

    public void setVerticalAlign(int gravity) {
        setGravityVertical(gravity);
    }

    public int getAlignmentV() {
        return getGravityVertical();
    }
}
