/*
 * Holds one picture's placement on a page as plain fields: the file name, original and real sizes,
 * two separate center pairs, a rotation angle and a Rotation value, a z order and a layer. Many
 * accessors are second names for the same field, so writing through either name changes both.
 * getRect derives bounds from the center and real size, and equals and hashCode compare ids only.
 */
package com.brivirel.notepad.data.entity;

import android.graphics.RectF;

import com.brivirel.notepad.utils.Rotation;

/**
 * An image placed on a page (table image_item_data). Sizes and centers are in page pixels;
 * two items are equal when their ids are.
 */
public class ImageItem {

    /**
     * Zero until the item is stored; NotepadRepository.insertImageItem sets it.
     */
    private long id;
    private long pageId;
    private String fileName;
    /**
     * Not used by getRect; only realWidth and realHeight shape the bounds.
     */
    private float originalHeight;
    private float originalWidth;
    private float realHeight;
    private float realWidth;
    private float rotationAngle;
    private float centerTop;
    private float centerLeft;
    /**
     * A second center pair, read and written through getX/getY and setX/setY; it is independent of
     * centerLeft and centerTop, which getCenterX and getCenterY use.
     */
    private float helperCenterTop;
    private float helperCenterLeft;
    private int order;
    /**
     * Starts at ROTATION_0, so getRotation never returns null for a new item; rotationAngle is a
     * separate float.
     */
    private Rotation rotation = Rotation.ROTATION_0;
    private int layer;
    private boolean selected;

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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Path, file name and image path are all the same stored string.
     */
    public String getImagePath() {
        return getFileName();
    }

    public void setImagePath(String path) {
        setFileName(path);
    }

    public String getPath() {
        return getFileName();
    }

    public float getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(float originalHeight) {
        this.originalHeight = originalHeight;
    }

    public float getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(float originalWidth) {
        this.originalWidth = originalWidth;
    }

    public float getRealHeight() {
        return realHeight;
    }

    public void setRealHeight(float realHeight) {
        this.realHeight = realHeight;
    }

    public float getHeight() {
        return getRealHeight();
    }

    public void setHeight(float height) {
        setRealHeight(height);
    }

    public float getRealWidth() {
        return realWidth;
    }

    public void setRealWidth(float realWidth) {
        this.realWidth = realWidth;
    }

    public float getWidth() {
        return getRealWidth();
    }

    public void setWidth(float width) {
        setRealWidth(width);
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(float rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public float getCenterTop() {
        return centerTop;
    }

    public void setCenterTop(float centerTop) {
        this.centerTop = centerTop;
    }

    public float getCenterY() {
        return getCenterTop();
    }

    public void setCenterY(float y) {
        setCenterTop(y);
    }

    public float getCenterLeft() {
        return centerLeft;
    }

    public void setCenterLeft(float centerLeft) {
        this.centerLeft = centerLeft;
    }

    public float getCenterX() {
        return getCenterLeft();
    }

    public void setCenterX(float x) {
        setCenterLeft(x);
    }

    public float getHelperCenterTop() {
        return helperCenterTop;
    }

    public void setHelperCenterTop(float helperCenterTop) {
        this.helperCenterTop = helperCenterTop;
    }

    public float getY() {
        return getHelperCenterTop();
    }

    public void setY(float y) {
        setHelperCenterTop(y);
    }

    public float getHelperCenterLeft() {
        return helperCenterLeft;
    }

    public void setHelperCenterLeft(float helperCenterLeft) {
        this.helperCenterLeft = helperCenterLeft;
    }

    public float getX() {
        return getHelperCenterLeft();
    }

    public void setX(float x) {
        setHelperCenterLeft(x);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getZOrder() {
        return getOrder();
    }

    public void setZOrder(int order) {
        setOrder(order);
    }

    /** The item's bounds: its size around its center. */
    public RectF getRect() {
        // Half the real size on each side of the center: a center of (100, 50) with size 40 by 20
        // gives left 80, top 40, right 120, bottom 60. The angle and rotation fields play no part.
        return new RectF(centerLeft - realWidth / 2, centerTop - realHeight / 2,
                centerLeft + realWidth / 2, centerTop + realHeight / 2);
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two unsaved items, both with id 0, count as equal, and a set
        // or list lookup cannot tell them apart.
        return o instanceof ImageItem && ((ImageItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, which keeps it in line with
        // equals; id 5 hashes to 5.
        return (int) (id ^ (id >>> 32));
    }
}
