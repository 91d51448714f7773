/*
 * Holds the model of one drawn shape: its kind, its bounding rectangle in pixels, stroke width and
 * color, fill color and alpha, rotation angle and pivot. Every constructor builds a rectangle at
 * the origin sized from the default width and height dimensions, so the application instance must
 * exist before any item is created. The size setters move only the right or bottom edge, while
 * moveTo and setLocation shift the whole rectangle and keep its size. ShapeType.fromName turns a
 * stored name back into an enum constant.
 */
package com.brivirel.notepad.graphics.shapes;

import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.free.R;

public class SmartItem {

    private long itemId = -1;
    private long secondaryId = -1;
    private Rect itemRect;
    private int strokeWidth = 5;
    /**
     * ARGB int; the default is opaque black.
     */
    private int strokeColor = 0xff000000;
    /**
     * A fill color of zero is what the settings dialog in SmartItemView shows as no fill.
     */
    private int fillColor = 0;
    /**
     * Alpha on the 0..0xff scale; the default is fully opaque.
     */
    private int fillAlpha = 0xff;
    private float rotationAngle = 0;
    private ShapeType shapeType = ShapeType.SQUARE;
    /**
     * Null until setPivot is called.
     */
    private PointF pivot;


    public SmartItem(ShapeType type) {
        itemRect = createDefaultRect();
        this.shapeType = type;
    }

    public SmartItem() {
        itemRect = createDefaultRect();
    }

    /**
     * Copies only the style: stroke color, stroke width, fill color and fill alpha. The shape type
     * goes back to SQUARE, rotation to 0 and pivot to null, and the rectangle is a fresh default
     * one, so callers set the type afterwards, as SmartItemView.onEvent does.
     */
    public SmartItem(SmartItem copy) {
        strokeColor = copy.getStrokeColor();
        strokeWidth = copy.getStrokeWidth();
        fillColor = copy.getFillColor();
        fillAlpha = copy.getFillAlpha();
        itemRect = createDefaultRect();
    }

    private Rect createDefaultRect() {
        // getDimension returns pixels as a float and the casts below truncate them, so 120.7
        // becomes 120.
        final Resources res = NotepadApplication.getInstance().getResources();
        int defaultWidth = (int) res
                .getDimension(R.dimen.smart_item_default_width);
        int defaultHeight = (int) res
                .getDimension(R.dimen.smart_item_default_height);
        return new Rect(0, 0, defaultWidth, defaultHeight);
    }




    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setFillAlpha(int fillAlpha) {
        this.fillAlpha = fillAlpha;
    }






    /**
     * Returns the live rectangle, not a copy, so changing it changes this item.
     */
    public Rect getItemRect() {
        return itemRect;
    }

    public void setRotationAngle(float rotation) {
        rotationAngle = rotation;
    }

    /**
     * Keeps the left edge and moves the right one; with left 30, width 100 gives right 130.
     */
    public void setWidth(int width) {
        itemRect.right = itemRect.left + width;
    }

    /**
     * offsetTo keeps the size: a 100x50 rect moved to (10, 20) becomes (10, 20, 110, 70).
     */
    public void moveTo(int x, int y) {
        itemRect.offsetTo(x, y);
    }

    public void setPivot(PointF pivot) {
        this.pivot = pivot;
    }

    public void setShapeType(ShapeType type) {
        this.shapeType = type;
    }

    public void setShapeTypeByName(String type) {
        this.shapeType = ShapeType.fromName(type);
    }


    public float getLeft() {
        return itemRect.left;
    }

    /**
     * Keeps the top edge and moves the bottom one.
     */
    public void setHeight(int height) {
        itemRect.bottom = itemRect.top + height;
    }

    /**
     * Same effect as moveTo.
     */
    public void setLocation(int left, int top) {
        itemRect.offsetTo(left, top);
    }

    public float getTop() {
        return itemRect.top;
    }

    public int getWidth() {
        return itemRect.width();
    }

    public int getHeight() {
        return itemRect.height();
    }

    public ShapeType getShapeType() {
        return shapeType;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public int getFillAlpha() {
        return fillAlpha;
    }

    /**
     * Builds a new point on each call, so callers may change it freely.
     */
    public PointF getTopLeft() {
        return new PointF(getLeft(), getTop());
    }

    public PointF getPivot() {
        return pivot;
    }

    @Override
    public String toString() {
        return "\nmId=" + itemId + '\n' +
                ", mItemRect=" + itemRect + '\n' +
                ", mRotationAngle=" + rotationAngle + '\n' +
                ", type=" + shapeType + '\n' +
                ", width=" + itemRect.width() + '\n' +
                ", height=" + itemRect.height() +
                '}';
    }

    public static enum ShapeType {
        SQUARE("SQUARE"),
        OVAL("OVAL"),
        TRIANGLE("TRIANGLE"),
        ARROW("ARROW"),
        LINE("LINE");

        private final String label;

        ShapeType(String label) {
            this.label = label;
        }

        /**
         * Matches exact, case-sensitive names and returns null for any other string; a null name
         * throws NullPointerException from the string switch.
         */
        public static ShapeType fromName(String name) {
            switch (name) {
                case "SQUARE":
                    return SQUARE;
                case "OVAL":
                    return OVAL;
                case "TRIANGLE":
                    return TRIANGLE;
                case "ARROW":
                    return ARROW;
                case "LINE":
                    return LINE;
                default:
                    return null;
            }
        }
    }
}
