/*
 * Records the newest wrapper in a static weak reference so refresh can reach it without a handle.
 * Both setters and refresh run apply, which asks the container for the compact scroll bar unless
 * both flags are true.
 */
package com.brivirel.notepad.view;

import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * The editor page's root around its scroll container. While the tool bars may show and do show,
 * the container's scroll bar keeps its own margin; otherwise it takes the compact one. refresh()
 * applies the state to the live wrapper again.
 */
public class LayerWrapper extends FrameLayout {

    /**
     * Weak, so a page that is gone is not kept alive; each new wrapper replaces any earlier one.
     */
    private static WeakReference<LayerWrapper> current = new WeakReference<LayerWrapper>(null);

    private final ScrollableContainer container;
    private boolean allowVisibility = true;
    private boolean visible = true;

    public LayerWrapper(ScrollableContainer container) {
        super(container.getContext());
        this.container = container;
        addView(container, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        current = new WeakReference<LayerWrapper>(this);
    }

    public void setAllowVisibility(boolean allowVisibility) {
        this.allowVisibility = allowVisibility;
        apply();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        apply();
    }

    public static void refresh() {
        LayerWrapper wrapper = current.get();
        if (wrapper != null) {
            wrapper.apply();
        }
    }

    private void apply() {
        // Example: allowVisibility true with visible false gives the compact bar; only true and
        // true together keep the regular margin.
        container.setCompactScrollBar(!(allowVisibility && visible));
    }
}
