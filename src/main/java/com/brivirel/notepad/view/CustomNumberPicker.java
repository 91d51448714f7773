/*
 * Builds a row of a minus button, a centred value label that takes the spare width, and a plus
 * button. Every change passes through setValue, which clamps to 1..10 and updates the label. Only
 * button taps notify the listener, and only when the value really changes, so setting the value
 * from code stays silent.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A "-  value  +" picker of a whole number from 1 to 10.
 */
public class CustomNumberPicker extends LinearLayout {

    public interface OnValueChangeListener {
        void onValueChange(int value);
    }

    private static final int MIN = 1;
    private static final int MAX = 10;

    private int value = MIN;
    private TextView valueView;
    private OnValueChangeListener listener;

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        addView(createButton("-", -1));
        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(createButton("+", 1));
        valueView.setText(String.valueOf(value));
    }

    private Button createButton(String label, final int step) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: at 10, tapping plus gives min(10, 11) = 10, which equals the current
                // value, so neither the label nor the listener is touched.
                int newValue = Math.max(MIN, Math.min(MAX, value + step));
                if (newValue != value) {
                    setValue(newValue);
                    if (listener != null) {
                        listener.onValueChange(value);
                    }
                }
            }
        });
        return button;
    }

    public void setValue(int value) {
        // Clamps as well, so setValue(0) shows 1 and setValue(42) shows 10.
        this.value = Math.max(MIN, Math.min(MAX, value));
        valueView.setText(String.valueOf(this.value));
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }
}
