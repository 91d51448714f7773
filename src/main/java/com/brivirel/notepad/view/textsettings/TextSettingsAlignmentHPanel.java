/*
 * Builds a row of three equally wide buttons, one per horizontal gravity, and keeps at most one of
 * them selected to match the current alignment. A button click and a direct call to setAlignment
 * take the same path: they update the selection and then notify every registered AlignmentListener
 * with the chosen Gravity constant. GRAVITIES, LABELS and the buttons array are index-aligned, so
 * position i in each refers to the same choice.
 */
package com.brivirel.notepad.view.textsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brivirel.notepad.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel to set the horizontal alignment of the text: three buttons, the current one selected.
 */
public class TextSettingsAlignmentHPanel extends LinearLayout {

    /**
     * Called on every setAlignment run, even when the value has not changed; a click delivers
     * LEFT, CENTER_HORIZONTAL or RIGHT.
     */
    public interface AlignmentListener {
        public void onHorizontalAlignChanged(int gravity);
    }

    private static final int[] GRAVITIES = {Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT};
    private static final int[] LABELS = {R.string.align_left, R.string.align_center, R.string.align_right};

    /**
     * Listeners are called in the order they were added, and adding the same one twice makes it
     * fire twice.
     */
    private List<AlignmentListener> listeners = new ArrayList<AlignmentListener>();
    private Button[] buttons = new Button[GRAVITIES.length];

    public TextSettingsAlignmentHPanel(Context context) {
        super(context);
        initViews();
    }

    public TextSettingsAlignmentHPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Both constructors call this, so a panel built from code and one inflated from XML get the
     * same buttons.
     */
    private void initViews() {
        for (int i = 0; i < GRAVITIES.length; ++i) {
            // Copied into a final local so each click listener captures its own gravity rather
            // than the loop index.
            final int gravity = GRAVITIES[i];
            buttons[i] = new Button(getContext());
            buttons[i].setText(LABELS[i]);
            buttons[i].setTextSize(12);
            buttons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAlignment(gravity);
                }
            });
            // A width of 0 with weight 1 splits the row's width evenly among the three buttons.
            addView(buttons[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /** Marks the button of this gravity and tells the listeners. */
    public void setAlignment(int gravity) {
        // Selection compares the whole gravity value. A value matching none of the three, such as
        // Gravity.CENTER, leaves every button unselected, but the listeners are still notified.
        for (int i = 0; i < GRAVITIES.length; ++i) {
            buttons[i].setSelected(GRAVITIES[i] == gravity);
        }
        // Iterating over a copy lets a listener add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (AlignmentListener listener : new ArrayList<AlignmentListener>(listeners)) {
            listener.onHorizontalAlignChanged(gravity);
        }
    }

    public void addListener(AlignmentListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AlignmentListener listener) {
        listeners.remove(listener);
    }
}
