/*
 * Lets the user step a text size up or down by 2 with two buttons. The size is clamped to 12
 * through 58, shown without fraction digits, and sent to every SizeListener on each change. Both
 * buttons share one click listener that switches on the view id, and the panel starts at 20.
 */
package com.brivirel.notepad.view.textsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.free.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Panel to set text size.
 */
public class TextSettingsSizePanel extends FrameLayout {

    public interface SizeListener {
        public void onSizeChanged(float newSize);
    }

    private float textSize;

    private Button decreaseButton;

    private Button increaseButton;

    private TextView valueView;

    private DecimalFormat sizeFormat = new DecimalFormat("#");

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_size_dec:
                    decreaseSize();
                    break;
                case R.id.text_size_inc:
                    increaseSize();
                    break;
            }
        }
    };

    private List<SizeListener> listeners = new ArrayList<SizeListener>();

    public TextSettingsSizePanel(Context context) {
        super(context);
        initViews();
    }

    public TextSettingsSizePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TextSettingsSizePanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void notifySizeChanged() {
        for (SizeListener l : listeners) {
            l.onSizeChanged(textSize);
        }
    }

    /**
     * Example: at 58, an increase yields 60, which setTextSize clamps back to 58; listeners are
     * still notified with the unchanged value.
     */
    private void increaseSize() {
        setTextSize(textSize + getStep());
    }

    private void decreaseSize() {
        setTextSize(textSize - getStep());
    }

    private float getStep() {
        return 2.0f;
    }

    protected void initViews() {
        inflate(getContext(), R.layout.panel_text_size, this);

        decreaseButton = (Button)findViewById(R.id.text_size_dec);
        valueView = (TextView)findViewById(R.id.text_size_value);
        valueView.setTypeface(AppFonts.getInstance().defaultTypeface);
        increaseButton = (Button)findViewById(R.id.text_size_inc);

        decreaseButton.setOnClickListener(clickListener);
        increaseButton.setOnClickListener(clickListener);

        // Runs before any listener can be added, so this initial notification reaches no one.
        setTextSize(20.0f);
    }

    public void addListener(SizeListener l) {
        listeners.add(l);
    }

    public void removeListener(SizeListener l) {
        listeners.remove(l);
    }

    /**
     * Any value is accepted and clamped: 10 becomes 12 and 70 becomes 58. The label shows the
     * whole-number form, so 20.0 displays as 20. Listeners always receive the clamped value, even
     * when it did not change.
     */
    public void setTextSize(float newSize) {
        // clamp to the supported range
        textSize = Math.max(Math.min(newSize, 58.0f), 12.0f);

        valueView.setText(sizeFormat.format(textSize));
        notifySizeChanged();
    }
}
