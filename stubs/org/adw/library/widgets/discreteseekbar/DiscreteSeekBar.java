/*
 * Stand-in for the DiscreteSeekBar widget library (not served by any registry): a plain SeekBar
 * with the library's listener and value transformer names, for the members the app calls.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    /** Turns the progress into the value shown to the user. */
    public static abstract class NumericTransformer {
        public abstract int transform(int value);
    }

    private NumericTransformer transformer;

    public DiscreteSeekBar(Context context) {
        super(context);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The transformer is only stored and never applied here, whereas the library uses it to format
     * the value shown in the bubble over the thumb while dragging.
     */
    public void setNumericTransformer(NumericTransformer transformer) {
        this.transformer = transformer;
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }
}
