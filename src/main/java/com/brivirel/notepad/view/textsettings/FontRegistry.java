/*
 * Resolves font identifiers to shared FontItem instances. Items for four system typefaces are
 * built on first request and cached in a static list, so later lookups return the same object.
 * Unknown ids are logged and resolved to the system default item instead.
 */
package com.brivirel.notepad.view.textsettings;

import android.graphics.Typeface;

import com.brivirel.notepad.core.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FontRegistry {

    private static List<FontItem> fonts = new ArrayList<FontItem>();

    public static FontItem defaultFont() {
        return getFont(FontRegistry.ID_SYSTEM_SANS_SERIF);
    }

    /**
     * The cache is checked first. On a miss, one of the four known ids creates and caches an item.
     * Any other id, including null, logs a warning and recurses with the default id, which always
     * reaches a known branch, so the result is never null.
     */
    public static FontItem getFont(String id) {
        FontItem f = findFont(id);

        if (f == null) {
        	if(ID_SYSTEM_DEFAULT.equals(id)) {
	            f = new FontItem(ID_SYSTEM_DEFAULT, "System Default", Typeface.DEFAULT);
        	}else if(ID_SYSTEM_MONOSPACE.equals(id)) {
	            f = new FontItem(ID_SYSTEM_MONOSPACE, "Monospace", Typeface.MONOSPACE);
        	}else if(ID_SYSTEM_SANS_SERIF.equals(id)) {
	        	f = new FontItem(ID_SYSTEM_SANS_SERIF, "Sans Serif", Typeface.SANS_SERIF);	
        	}else if(ID_SYSTEM_SERIF.equals(id)) {
	            f = new FontItem(ID_SYSTEM_SERIF, "Serif", Typeface.SERIF);
        	}
            if(f == null) {
                Logger.warn(FontRegistry.class, "cannot load font for id = " + id + ", revert to default");
                f = getFont(ID_SYSTEM_DEFAULT);
            }else {
                fonts.add(f);
            }
        }

        return f;
    }

    private static FontItem findFont(String id) {
        Iterator<FontItem> it = fonts.iterator();
        while (it.hasNext()) {
            FontItem f = it.next();
            if (f.getId().equals(id)) {
                return f;
            }
        }
        return null;
    }

    public static final String ID_SYSTEM_DEFAULT = "system_default";
    public static final String ID_SYSTEM_MONOSPACE = "system_monospace";
    public static final String ID_SYSTEM_SANS_SERIF = "system_sans_serif";
    public static final String ID_SYSTEM_SERIF = "system_serif";
}
