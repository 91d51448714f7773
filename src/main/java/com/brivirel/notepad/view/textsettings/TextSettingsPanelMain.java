/*
 * Hosts the color, font, size and two alignment sub-panels inflated from one layout. Each
 * TextSettingsListener is fanned out to all five, so one listener hears every kind of change. A
 * shared PopShowDelegate keeps the font and color popups from being open at the same time.
 * onLayout repositions any open popup, hiding the panel dismisses both popups, and the apply
 * methods push stored text attributes into every sub-panel.
 */
package com.brivirel.notepad.view.textsettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.brivirel.notepad.data.entity.TextAttributes;
import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.free.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Container panel for text settings.
 */
public class TextSettingsPanelMain extends FrameLayout {

    /**
     * Combines every sub-panel's callback type, so a single object can be registered with all five
     * panels.
     */
    public static interface TextSettingsListener extends TextSettingsAlignmentHPanel.AlignmentListener,
            TextSettingsAlignmentVPanel.AlignmentListener, TextSettingsColorPanel.ColorListener,
            TextSettingsFontPanel.FontItemListener, TextSettingsSizePanel.SizeListener {

    }

    public interface PopShowDelegate {
        public boolean allowsPopup(View initiator);
    }

    private List<TextSettingsListener> listeners = new ArrayList<TextSettingsListener>();

    private TextSettingsColorPanel colorPanel;

    private TextSettingsFontPanel fontPanel;

    private TextSettingsSizePanel sizePanel;

    private TextSettingsAlignmentHPanel alignHPanel;

    private TextSettingsAlignmentVPanel alignVPanel;

    public TextSettingsPanelMain(Context context) {
        super(context);
        initViews();
    }

    public TextSettingsPanelMain(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TextSettingsPanelMain(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.panel_text_settings, this);

        colorPanel = (TextSettingsColorPanel) findViewById(R.id.panel_color);
        fontPanel = (TextSettingsFontPanel) findViewById(R.id.panel_font);
        sizePanel = (TextSettingsSizePanel) findViewById(R.id.panel_size);
        alignHPanel = (TextSettingsAlignmentHPanel) findViewById(R.id.panel_alignment_h);
        alignVPanel = (TextSettingsAlignmentVPanel) findViewById(R.id.panel_alignment_v);

        // setup delegates
        fontPanel.setOnPopShowDelegate(popShowDelegate);
        colorPanel.setOnPopShowDelegate(popShowDelegate);
    }

    /**
     * This field is already set when initViews runs, because field initializers execute after the
     * super constructor and before the constructor body. Both panels therefore receive a non-null
     * delegate.
     */
    private PopShowDelegate popShowDelegate = new PopShowDelegate() {
        @Override
        public boolean allowsPopup(View initiator) {
            boolean result = true;

            // Example: with the font popup open, a tap on the color panel gets false. A request
            // from any other view is always allowed.
            if (initiator == colorPanel && fontPanel.isPopupShowing()) {
                result = false;
            } else if (initiator == fontPanel && colorPanel.isPopupShowing()) {
                result = false;
            }

            return result;
        }
    };

    /**
     * Null attributes leave every sub-panel unchanged. The font and size setters notify their
     * listeners, so registered listeners receive callbacks while the attributes are applied.
     */
    public void applyAttributes(TextAttributes textAttrs) {
        if (textAttrs != null) {
            sizePanel.setTextSize(textAttrs.getTextSize());
            colorPanel.setTextColor(textAttrs.getTextColor());
            fontPanel.setFontItem(textAttrs.getFont());
            alignHPanel.setAlignment(textAttrs.getAlignmentH());
            alignVPanel.setAlignment(textAttrs.getAlignmentV());
        }
    }

    /**
     * Works like applyAttributes but reads the attributes from the item; only a null item is
     * skipped.
     */
    public void applyTextItem(TextItem textItem) {
        if (textItem != null) {
            TextAttributes textAttrs = textItem.getTextAttributes();
            sizePanel.setTextSize(textAttrs.getTextSize());
            colorPanel.setTextColor(textAttrs.getTextColor());
            fontPanel.setFontItem(textAttrs.getFont());
            alignHPanel.setAlignment(textAttrs.getAlignmentH());
            alignVPanel.setAlignment(textAttrs.getAlignmentV());
        }
    }

    public void addListener(TextSettingsListener listener) {
        // The contains check stops a second registration from making each sub-panel deliver the
        // same change twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);

            colorPanel.addListener(listener);
            fontPanel.addListener(listener);
            sizePanel.addListener(listener);
            alignHPanel.addListener(listener);
            alignVPanel.addListener(listener);
        }
    }

    /**
     * Removal is forwarded to every sub-panel even when the listener was never registered here.
     */
    public void removeListener(TextSettingsListener listener) {
        listeners.remove(listener);

        colorPanel.removeListener(listener);
        fontPanel.removeListener(listener);
        sizePanel.removeListener(listener);
        alignHPanel.removeListener(listener);
        alignVPanel.removeListener(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The popups are anchored inside this container, so after a layout pass an open popup is
        // repositioned to follow its anchor.
        if (fontPanel.isPopupShowing()) {
            fontPanel.updatePopupLayout();
        }

        if (colorPanel.isPopupShowing()) {
            colorPanel.updatePopupLayout();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Both popups are closed before any hide, so neither stays on screen without its anchor.
        if (visibility != VISIBLE) {
            colorPanel.dismissPopup();
            fontPanel.dismissPopup();
        }

        super.setVisibility(visibility);
    }
}
