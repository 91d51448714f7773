/*
 * Carries the picked shape type to whoever handles it; the field is fixed at construction and may
 * be null.
 */
package com.brivirel.notepad.events;

import com.brivirel.notepad.graphics.shapes.SmartItem;

/**
 * A shape picked in the shape panel; no shape means "insert a picture".
 */
public class ShapeEvent {
    private final SmartItem.ShapeType shapeType;

    public ShapeEvent(SmartItem.ShapeType shapeType) {
        this.shapeType = shapeType;
    }

    public SmartItem.ShapeType getShapeType() {
        return shapeType;
    }
}
