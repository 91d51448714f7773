/*
 * Kinds of page layer, stored by name and read back through fromString.
 */
package com.brivirel.notepad.graphics;

public enum LayerType {
    PAINT, SMART_n_IMAGE, TEXT, CUT, UNDEFINED;

    /** Reads back a value stored with toString(); an unknown name gives UNDEFINED. */
    public static LayerType fromString(String name) {
        // A null name matches no constant, because equals(null) is false, so it also gives
        // UNDEFINED.
        for (LayerType type : values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        return UNDEFINED;
    }
}
