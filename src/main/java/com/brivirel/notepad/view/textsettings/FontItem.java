/*
 * Holds one font choice for the picker: an identifier, a display label, a ready Typeface and a
 * mutable selected flag that the list rows show as a check mark. Equality and hash code depend
 * only on the identifier, so two items with the same id match even when their labels, typefaces or
 * selection differ.
 */
package com.brivirel.notepad.view.textsettings;

import android.graphics.Typeface;

/**
 * Model class for font list.
 */
public class FontItem {

    /** Font identifier. */
    private String id;

    /** Font display name. */
    private String displayName;

    /** Inflated typeface object. */
    private Typeface typeface;

    /** Font item selected state. */
    private boolean selected;

    public FontItem(String id, String displayName, Typeface typeface) {
        this.id = id;
        this.displayName = displayName;
        this.typeface = typeface;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Changed by the picker popup to drive the row check boxes; the flag takes no part in equals
     * or hashCode.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public String getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass())
            return false;

        FontItem other = (FontItem)o;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
}
