/*
 * Shows the current font on a button; a tap opens an anchored popup listing the sans serif,
 * monospace and serif fonts from FontRegistry. Each button tap first syncs the row check marks
 * with the selected font, then toggles the popup, asking the optional PopShowDelegate before
 * opening. Choosing a row goes through setFontItem, which updates the button and notifies every
 * FontItemListener, then the check marks are refreshed. popupShowing is set on a permitted show
 * and cleared by the dismiss listener.
 */
package com.brivirel.notepad.view.textsettings;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.popup.AnchoredPopup;
import com.brivirel.notepad.view.popup.ListPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel to pick text font.
 */
public class TextSettingsFontPanel extends FrameLayout {
    public interface FontItemListener {
        public void onFontChanged(FontItem fontItem);
    }

    private List<FontItemListener> changeListeners = new ArrayList<FontItemListener>();

    /**
     * True from a permitted show until the popup's dismiss callback fires; it decides whether a
     * button tap opens or closes the popup.
     */
    private boolean popupShowing;

    private Button fontNameButton;

    private FontPickPopup fontPopup;

    private FontListAdapter fontAdapter;

    /**
     * Null until setFontItem is first called. markSelected reads its id, so a font must be set
     * before the button is tapped.
     */
    private FontItem selectedFont;

    private TextSettingsPanelMain.PopShowDelegate popShowDelegate;

    public TextSettingsFontPanel(Context context) {
        super(context);
        initViews();
    }

    public TextSettingsFontPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TextSettingsFontPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void notifyFontChanged() {
        for (FontItemListener listener : changeListeners) {
            listener.onFontChanged(selectedFont);
        }
    }

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            popupShowing = false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The check marks are refreshed before toggling, so an opening popup shows the current
            // font even if it was changed from outside through setFontItem.
            fontPopup.markSelected(selectedFont);

            if (!popupShowing) {
                showPopupIfAllowed();
            } else {
                dismissPopup();
            }
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // setFontItem runs first so that selectedFont is updated before the check marks are
            // recomputed from it. The popup stays open after the choice.
            FontItem f = fontAdapter.getItem(position);
            setFontItem(f);

            fontPopup.markSelected(selectedFont);
        }
    };

    private void showPopupIfAllowed() {
        if (canShowPopup()) {
            fontPopup.show();
            popupShowing = true;
        }
    }

    /**
     * Without a delegate the popup may always open. TextSettingsPanelMain's delegate refuses it
     * while the color panel's popup is open.
     */
    private boolean canShowPopup() {
        return popShowDelegate != null ? popShowDelegate.allowsPopup(this) : true;
    }

    protected void initViews() {
        inflate(getContext(), R.layout.panel_text_font, this);

        fontNameButton = (Button) findViewById(R.id.text_font_name);
        fontNameButton.setOnClickListener(clickListener);

        fontPopup = new FontPickPopup(this);
        fontPopup.setOnDismissListener(dismissListener);

        // The order here is the row order in the popup. Each entry is the shared cached instance
        // from FontRegistry, so its selected flag is shared with every other holder of that id.
        List<FontItem> fonts = new ArrayList<FontItem>();
        fonts.add(FontRegistry.getFont(FontRegistry.ID_SYSTEM_SANS_SERIF));
        fonts.add(FontRegistry.getFont(FontRegistry.ID_SYSTEM_MONOSPACE));
        fonts.add(FontRegistry.getFont(FontRegistry.ID_SYSTEM_SERIF));
        fontAdapter = new FontListAdapter(getContext(), fonts);

        // setAdapter also posts the popup height measurement, so the height only fits the rows
        // once the adapter is set.
        fontPopup.setAdapter(fontAdapter);
        fontPopup.setOnItemClickListener(itemClickListener);
    }

    public void addListener(FontItemListener listener) {
        changeListeners.add(listener);
    }

    public void dismissPopup() {
        fontPopup.dismiss();
    }

    public void removeListener(FontItemListener listener) {
        changeListeners.remove(listener);
    }

    public boolean isPopupShowing() {
        return popupShowing;
    }

    /**
     * Updates a position of visible popup window. Must be called by a container
     * in case of its layout changes.
     */
    public void updatePopupLayout() {
        fontPopup.updatePosition();
    }

    /**
     * Accepts any item, not only the three listed. markSelected then leaves no row checked if the
     * item's id differs from all of them.
     */
    public void setFontItem(FontItem f) {
        selectedFont = f;

        fontNameButton.setText(selectedFont.getDisplayName());
        fontNameButton.setTypeface(selectedFont.getTypeface());

        notifyFontChanged();

    }

    public void setOnPopShowDelegate(TextSettingsPanelMain.PopShowDelegate delegate) {
        popShowDelegate = delegate;
    }

    /**
     * The listener is also installed on the button because the button consumes its own touches, so
     * l would otherwise miss touches that land on it.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        fontNameButton.setOnTouchListener(l);
    }

    private class FontPickPopup extends ListPopup {

        /**
         * Height of the inflated content, measured before any adapter is set. Together with the
         * bottom arrow height and the padding, it forms the fixed part of the popup height.
         */
        private int contentHeight;

        private int availableHeight;

        private int verticalPadding;

        public FontPickPopup(View anchor) {
            super(anchor);

            inflateListLayout();
        }

        private void inflateListLayout() {
            View contentView = View.inflate(getContext(), R.layout.font_pick_layout, null);
            setContentView(contentView);

            setFocusable(false);

            TextView title = (TextView) findViewById(R.id.font_pick_title);
            title.setTypeface(AppFonts.getInstance().defaultTypeface);

            contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            contentHeight = contentView.getMeasuredHeight();
            availableHeight = getArrowBottomHeight();
            verticalPadding = ViewUtils.dpToPx(6.0f);

            setArrowPosition(AnchoredPopup.Placement.TOP);
            setWidthDp(260);
            // Placeholder height, used until the posted measurement in setAdapter replaces it.
            setHeight(ViewUtils.dpToPx(getContext(), 240.0f));
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            super.setAdapter(adapter);

            // The measurement is posted to the panel's message queue so that it runs after the
            // list holds the adapter's rows. The height is content plus list plus arrow plus 6 dp
            // of padding, which replaces the 240 dp placeholder, and updatePosition applies it.
            TextSettingsFontPanel.this.post(new Runnable() {
                private int listHeight;

                @Override
                public void run() {
                    listHeight = measureListHeight(getListView(), 100);
                    setHeight(contentHeight + listHeight + availableHeight + verticalPadding);

                    updatePosition();
                }
            });

        }

        /**
         * Marks only the row with the matching id as selected and clears the rest, then redraws
         * the list so that the row check boxes follow the flags.
         */
        public void markSelected(FontItem selectedItem) {
            int itemCount = fontAdapter.getCount();
            for (int i = 0; i < itemCount; ++i) {
                FontItem f = fontAdapter.getItem(i);
                f.setSelected(f.getId().equals(selectedItem.getId()));
            }

            fontAdapter.notifyDataSetChanged();
        }

        @Override
        public void show() {
            super.show();

            // Runs just before the first draw after showing, when the global rectangles of the
            // arrow and the anchor are known.
            ViewUtils.runOnPreDraw(contentView, new Runnable() {
                @Override
                public void run() {
                    Rect arrowRect = ViewUtils.getGlobalRect(arrowBottom);
                    Rect anchorRect = ViewUtils.getGlobalRect(anchor);

                    // shift by the arrow height when the arrow is away from the anchor
                    int dy = Math.abs(anchorRect.top - arrowRect.bottom);
                    // Example: with an anchor 40 px tall and the arrow bottom 30 px from the
                    // anchor top, 30 > 20, so topOffset becomes the arrow's own height; a distance
                    // of 10 leaves topOffset unchanged.
                    if (dy > anchor.getHeight() / 2) {
                        topOffset = Math.abs(arrowRect.top - arrowRect.bottom);
                    }

                    updatePosition();
                }
            });
        }
    }

    private class FontListAdapter extends ArrayAdapter<FontItem> {

        private LayoutInflater inflater;

        public FontListAdapter(Context context, List<FontItem> objects) {
            super(context, R.layout.font_pick_row, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Rebound on every getView call so that a recycled row forwards its current position, not
         * the one it was first built for. Taps go to whatever item click listener the popup's list
         * holds, here itemClickListener.
         */
        private void bindRowClick(final int position, View row) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ListView list = fontPopup.getListView();
                    AdapterView.OnItemClickListener clickListener = list.getOnItemClickListener();

                    if (clickListener != null) {
                        clickListener.onItemClick(list, v, position, getItemId(position));
                    }

                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;
            if (convertView == null) {
                row = inflater.inflate(R.layout.font_pick_row, null);
            } else {
                row = convertView;
            }

            bindRowClick(position, row);

            TextView fontName = (TextView) row.findViewById(R.id.font_name);
            CheckBox check = (CheckBox) row.findViewById(R.id.check_indicator);

            FontItem f = getItem(position);

            fontName.setText(f.getDisplayName());
            fontName.setTypeface(f.getTypeface());

            check.setChecked(f.isSelected());

            return row;
        }

    }

}
