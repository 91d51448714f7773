/*
 * Drawing tools the paint layer can use, stored by name.
 */
package com.brivirel.notepad.graphics;

public enum ToolType {
    PEN, PENCIL, MARKER, ERASER;

    /** Reads back a value stored with toString(); an unknown name gives PEN. */
    public static ToolType fromString(String name) {
        // A null name gives PEN as well, because equals(null) is false for every constant.
        for (ToolType type : values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        return PEN;
    }
}
