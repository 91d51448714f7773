/*
 * Four quarter-turn rotations, each carrying a display label, a position index from 0 to 3 and its
 * angle in degrees; next steps through them in index order and wraps around.
 */
package com.brivirel.notepad.utils;

public enum Rotation {
    ROTATION_0("0", 0, 0),
    ROTATION_90("90", 1, 90),
    ROTATION_180("180", 2, 180),
    ROTATION_270("270", 3, 270);

    private String label;
    private int index;
    private int degrees;

    private Rotation(String label, int index, int degrees) {
        this.label = label;
        this.index = index;
        this.degrees = degrees;
    }

    public static Rotation fromIndex(int index) {
        for (Rotation rotation : Rotation.values()) {
            if (rotation.getIndex() == index) {
                return rotation;
            }
        }
        // Any index outside 0 to 3 falls back to no rotation.
        return ROTATION_0;
    }

    public static Rotation next(Rotation rotation) {
        // ROTATION_270 wraps to ROTATION_0; the others advance by one index, e.g. ROTATION_90 to
        // ROTATION_180.
        return rotation.getIndex() == ROTATION_270.getIndex() ? ROTATION_0 : fromIndex(rotation.getIndex() + 1);
    }

    public int getIndex() {
        return index;
    }

    public int getDegrees() {
        return degrees;
    }
    
    @Override
    public String toString() {
    	return label;
    }
}
