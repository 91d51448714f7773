/*
 * Holds the drawing toolbar's current settings: pen and marker colors, size indexes for pen,
 * marker and eraser, the active tool and the active layer. It offers plain getters and setters and
 * a toString for logging.
 */
package com.brivirel.notepad.data;

import com.brivirel.notepad.graphics.LayerType;
import com.brivirel.notepad.graphics.ToolType;

public class ToolBarData {
    /**
     * Public defaults with the same values as the field initializers below.
     */
    public static final LayerType DEFAULT_LAYER_MODE = LayerType.PAINT;
    public static final ToolType DEFAULT_TOOL_TYPE = ToolType.PEN;

    private int penColor;
    /**
     * An index, not a width; nothing in this class checks its range. The marker and eraser indexes
     * follow the same rule.
     */
    private int penSizeIndex;

    private int markerColor;
    private int markerSizeIndex;

    private int eraserSizeIndex;

    /**
     * The only constructor overwrites both fields, so these initial values never survive
     * construction, and a null passed in stays null.
     */
    private LayerType layerMode = LayerType.PAINT;
    private ToolType toolType = ToolType.PEN;

    public ToolBarData(int penColor, int penSizeIndex, int markerColor, int markerSizeIndex, int eraserSizeIndex, ToolType toolType, LayerType layerMode) {
        this.penColor = penColor;
        this.penSizeIndex = penSizeIndex;

        this.markerColor = markerColor;
        this.markerSizeIndex = markerSizeIndex;

        this.eraserSizeIndex = eraserSizeIndex;

        this.toolType = toolType;
        this.layerMode = layerMode;
    }

    public int getPenColor() {
        return penColor;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public void setLayerMode(LayerType layerMode) {
        this.layerMode = layerMode;
    }

    public void setToolType(ToolType toolType) {
        this.toolType = toolType;
    }

    public int getPenSizeIndex() {
        return penSizeIndex;
    }

    public void setPenSizeIndex(int penSizeIndex) {
        this.penSizeIndex = penSizeIndex;
    }

    public int getMarkerColor() {
        return markerColor;
    }

    public void setMarkerColor(int markerColor) {
        this.markerColor = markerColor;
    }

    public int getMarkerSizeIndex() {
        return markerSizeIndex;
    }

    public void setMarkerSizeIndex(int markerSizeIndex) {
        this.markerSizeIndex = markerSizeIndex;
    }

    public int getEraserSizeIndex() {
        return eraserSizeIndex;
    }

    public void setEraserSizeIndex(int eraserSizeIndex) {
        this.eraserSizeIndex = eraserSizeIndex;
    }

    public LayerType getLayerMode() {
        return layerMode;
    }

    public ToolType getToolType() {
        return toolType;
    }

    @Override
    public String toString() {
        // The labels use an "m" prefix that the field names lack; the string is only for reading.
        return "ToolBarData{" +
                "mPenColor=" + penColor +
                ", mPenSizeIndex=" + penSizeIndex +
                ", mMarkerColor=" + markerColor +
                ", mMarkerSizeIndex=" + markerSizeIndex +
                ", mEraserSizeIndex=" + eraserSizeIndex +
                ", mLayerMode=" + layerMode +
                ", mToolType=" + toolType +
                '}';
    }
}
