/*
 * Shows one TextItem as a movable, resizable and rotatable box around a multi-line EditText.
 * Typing, settings-panel changes, moves, resizes and id or page changes are written into the
 * TextItem and reported to the change listener as UPDATE, and removal from the parent is reported
 * as DELETE. Every style change is also saved to AppPreferences; an item with empty text starts
 * from those saved attributes. selectionState moves from unselected to selected to focused with
 * successive selections, and the editor only takes touches once focused. setSettingsPanel attaches
 * the panel's listener, and detachSettingsPanel or onBeforeClose removes it again.
 */
package com.brivirel.notepad.graphics.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.entity.TextAttributes;
import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.data.memento.MementoAction.ActionType;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.ResizeableViewContainer;
import com.brivirel.notepad.view.textsettings.FontItem;
import com.brivirel.notepad.view.textsettings.TextSettingsPanelMain;
import com.brivirel.notepad.view.textsettings.TextSettingsPanelMain.TextSettingsListener;

import org.xmlpull.v1.XmlPullParser;

public class TextItemView extends ResizeableViewContainer {

    private EditText editor;
    private InputMethodManager inputMethodManager;

    /**
     * Starts as SELECTED_FOCUSED, so a newly built item accepts touches at once;
     * notifySelectedChanged and setItemSelected change it.
     */
    private SelectionState selectionState;

    private TextWatcher textWatcher;
    private TextSettingsListener settingsListener;

    private TextItemChangeListener changeListener;

    private TextSettingsPanelMain settingsPanel;

    private TextItem textItem;

    /**
     * Zoom factor set by setZoom; bindTextItem divides the screen width by it when an item is
     * centered.
     */
    private float scale;

    public enum SelectionState {
        NOT_SELECTED,
        SELECTED_NO_FOCUS,
        SELECTED_FOCUSED,
    }

    public interface TextItemChangeListener {

        public void onTextItemChanged(ActionType actionType, TextItem item);

    }

    public static interface ResizeListener extends OnSelectedStateChangeListener {

    }

    public static interface DragListener extends OnCloseListener {

    }

    //************************************************************************
    // CTORS AND INIT
    //************************************************************************
    public TextItemView(Context context) {
        super(context);
        initialize();
    }

    public TextItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private EditText createEditText(Context context) {

        // Attributes come from the first EditText tag in this layout resource. If no such tag is
        // found, attrs stays null and the editor gets default attributes.
        final int resId = getResources().getIdentifier("edit_text_custom_cursor", "layout",
                getContext().getPackageName());
        XmlPullParser parser = getResources().getXml(resId);
        AttributeSet attrs = null;
        int next = 0;
        do {
            try {
                next = parser.next();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (next == XmlPullParser.START_TAG && parser.getName().equals("EditText")) {
                attrs = Xml.asAttributeSet(parser);
                break;
            }
        } while (next != XmlPullParser.END_DOCUMENT);

        // Returning true marks the touch as consumed, so the editor never sees it while the item
        // is not focused.
        return new EditText(getContext(), attrs) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Swallow touches unless the item is selected and focused.
                if (selectionState != SelectionState.SELECTED_FOCUSED) {
                    return true;
                }
                return super.dispatchTouchEvent(event);
            }

        };

    }

    /**
     * A true call from NOT_SELECTED gives SELECTED_NO_FOCUS, and one from either selected state
     * gives SELECTED_FOCUSED. So the first selection only selects and the second gives focus, and
     * any false call goes straight back to NOT_SELECTED.
     */
    private void notifySelectedChanged(boolean selected) {
        if (!selected) {
            selectionState = SelectionState.NOT_SELECTED;
        } else {

            switch (selectionState) {
                case NOT_SELECTED:
                    selectionState = SelectionState.SELECTED_NO_FOCUS;
                    break;
                default:
                    selectionState = SelectionState.SELECTED_FOCUSED;
                    break;
            }
        }
    }

    /**
     * textItem, the watcher and the settings listener are built before setupEditor, which
     * registers the watcher, and before any text arrives that the watcher would write into
     * textItem.
     */
    private void initialize() {
        scale = 1.0f;
        textItem = new TextItem();
        selectionState = SelectionState.SELECTED_FOCUSED;
        textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit copies the editor's whole text into the item and reports an UPDATE.
                textItem.setText(s.toString());
                notifyItemChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        settingsListener = new TextSettingsListener() {
            @Override
            public void onSizeChanged(float textSize) {
                setTextSize(textSize);
            }

            @Override
            public void onTextColorChanged(int textColor) {
                setTextColor(textColor);
            }

            @Override
            public void onFontChanged(FontItem font) {
                setFontType(font);
            }

            @Override
            public void onVerticalAlignChanged(int gravity) {
                // A vertical change keeps the stored horizontal alignment, and the handler below
                // does the reverse, so the two parts can be set one at a time.
                setAlignment(textItem.getAttributes().getHorizontalAlign(), gravity);
            }

            @Override
            public void onHorizontalAlignChanged(int gravity) {
                setAlignment(gravity, textItem.getAttributes().getVerticalAlign());
            }
        };

        setupEditor();
        setContentView(editor);

        // Used to hide the keyboard when a move or rotation starts and to show it in showKeyboard.
        inputMethodManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);

    }

    private void setupEditor() {
        editor = createEditText(getContext());
        editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editor.setSingleLine(false);
        editor.addTextChangedListener(textWatcher);
        // Only a starting color; bindTextItem applies the item's or the saved color.
        editor.setTextColor(getResources().getColor(android.R.color.black));
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setGravity(Gravity.TOP);
        editor.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    /**
     * Saves the current item's attributes as the app-wide text style; each style setter calls
     * this, so the style last used becomes the start for the next empty item.
     */
    private void persistTextAttributes() {
        AppPreferences appPreferences = AppPreferences.getInstance();
        appPreferences.saveTextAttributes(textItem.getAttributes());
    }

    private void notifyItemChanged() {
        if (changeListener != null) {
            changeListener.onTextItemChanged(ActionType.UPDATE, textItem);
        }
    }

    /**
     * An empty item shows the saved default style in the panel, while an item with text shows its
     * own attributes.
     */
    private void refreshSettingsPanel() {
        if (settingsPanel != null && textItem != null) {
            if (TextUtils.isEmpty(textItem.getText())) {
                AppPreferences appPreferences = AppPreferences.getInstance();
                settingsPanel.applyAttributes(appPreferences.getTextAttributes());
            } else {
                settingsPanel.applyTextItem(textItem);
            }
        }
    }

    //************************************************************************
    // PRIVATE API
    //************************************************************************
    private void bindTextItem() {
        // During binding, setId, setPageId and setText can each report an UPDATE if a change
        // listener is already set.
        setId(textItem.getId());
        setPageId(textItem.getPageId());
        setText(textItem.getText());
        float x = textItem.getX();
        float y = textItem.getY();
        int width = textItem.getWidth();
        // Example: screen width 1080, scale 2 and decor width 40 give width round(1080 / 2) - 40 =
        // 500 and x = round((1080 - 500) / 2 - 40) = 250.
        if (width == -1) { // Centered in page.
            width = Math.round((AppSettings.getInstance().getScreenSize().x / scale))
                    - getDecorWidth();
            x = Math.round((AppSettings.getInstance().getScreenSize().x - width) / 2 - getDecorWidth());
        }

        moveWithinBounds(this, x, y);

        int height = textItem.getHeight();
        // If either stored dimension is zero or negative, the content gets the screen width minus
        // the decor and the default height from resources.
        if ((width > 0) && (height > 0)) {
            setContentSize(width, height);
        } else {
            Resources resources = getResources();
            setContentSize(AppSettings.getInstance().getScreenSize().x - getDecorWidth(),
                    (int) resources.getDimension(R.dimen.text_item_default_height));
        }

        TextAttributes textAttributes;
        // An empty item takes on the saved attributes, so new text starts in the last-used style.
        if (TextUtils.isEmpty(textItem.getText())) {
            textAttributes = AppPreferences.getInstance().getTextAttributes();
            textItem.setAttributes(textAttributes);
        } else {
            textAttributes = textItem.getAttributes();
        }

        // Each of these setters saves the attributes again and reports only the values that differ
        // from what the item held.
        setTextColor(textAttributes.getColor());
        setTextSize(textAttributes.getTextSize());
        setFontType(textAttributes.getFontItem());
        setAlignment(textAttributes.getHorizontalAlign(), textAttributes.getVerticalAlign());
    }

    @Override
    protected void onMoveEnd(float x, float y) {
        Logger.logEvent(this, "onDragFinish");
        editor.setEnabled(true);
        textItem.setPosition((int) x, (int) y);
        notifyItemChanged();
    }

    //************************************************************************
    // PUBLIC API
    //************************************************************************
    public void setTextItem(TextItem item) {
        // Replaces the bound item; the change listener and panel stay attached and now act on the
        // new item.
        textItem = item;
        bindTextItem();
        refreshSettingsPanel();
    }

    public void setSettingsPanel(TextSettingsPanelMain settingsPanel) {
        this.settingsPanel = settingsPanel;
        // The listener is removed again in onBeforeClose and in detachSettingsPanel.
        this.settingsPanel.addListener(settingsListener);
        refreshSettingsPanel();
    }

    @Override
    public void onBeforeClose() {
        setEnabled(false);
        if (settingsPanel != null) {
            settingsPanel.removeListener(settingsListener);
        }
        releaseSettingsPanel();
    }

    public void setAlignment(int hAlign, int vAlign) {
        // The two alignment values are OR-ed into one gravity for the editor.
        final int newGravity = hAlign | vAlign;
        editor.setGravity(newGravity);
        boolean hasFocus = editor.hasFocus();
        editor.clearFocus();
        // Focus is only given back if the editor had it before the gravity change.
        if (hasFocus) {
            editor.requestFocus();
        }

        TextAttributes textAttributes = textItem.getAttributes();

        int prevH = textAttributes.getHorizontalAlign();
        int prevV = textAttributes.getVerticalAlign();

        textAttributes.setHorizontalAlign(hAlign);
        textAttributes.setVerticalAlign(vAlign);

        // Attributes are saved every time, but an UPDATE is sent only if either part changed;
        // setting LEFT and TOP again when they are already stored saves and sends nothing.
        persistTextAttributes();

        if (prevH != hAlign || prevV != vAlign) {
            notifyItemChanged();
        }
    }

    @Override
    protected void onResized(int width, int height) {
        editor.setEnabled(true);
        textItem.setSize(width, height);
        notifyItemChanged();

    }

    @Override
    protected void onMoveStart() {
        editor.setEnabled(false);
        editor.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        Logger.logEvent(this, "onDragBegin");
    }

    public void releaseSettingsPanel() {
        detachSettingsPanel();
    }

    @Override
    protected void onRotationStart() {
        super.onRotationStart();
        editor.setEnabled(false);
        editor.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(editor.getWindowToken(), 0);
    }

    public void layoutSelf() {
        editor.requestFocus();
    }

    @Override
    public int getContentHeight() {
        return textItem.getHeight();
    }

    @Override
    public int getContentWidth() {
        return textItem.getWidth();
    }

    public SelectionState getSelectionState() {
        return selectionState;
    }

    public TextItem getTextItemData() {
        return textItem;
    }

    public void showKeyboard() {
        // Posted, so the request runs on the UI thread after the messages already queued there.
        editor.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(editor, 0);
            }
        });
    }

    @Override
    protected void onRemovedFromParent() {
        if (changeListener != null) {
            changeListener.onTextItemChanged(ActionType.DELETE, textItem);
        }
    }

    public void detachSettingsPanel() {
        if (settingsPanel != null) {
            settingsPanel.removeListener(settingsListener);
            settingsPanel = null;
        }
    }

    /**
     * The font is saved each time, but an UPDATE goes out only when it differs from the previous
     * one by equals.
     */
    public void setFontType(FontItem font) {
        final FontItem previousFont = textItem.getAttributes().getFontItem();
        textItem.getAttributes().setFontItem(font);
        editor.setTypeface(font.getTypeface());
        persistTextAttributes();
        if (!previousFont.equals(font)) {
            notifyItemChanged();
        }
    }

    /**
     * Reports an UPDATE only when the id actually changes.
     */
    public void setId(long id) {
        long prevId = textItem.getId();
        textItem.setId(id);
        if (prevId != id) {
            notifyItemChanged();
        }
    }

    @Override
    public void setItemSelected(boolean isSelected) {
        super.setItemSelected(isSelected);
        notifySelectedChanged(isSelected);

        switch (selectionState) {
            case NOT_SELECTED:
                if (textItem.getText().trim().isEmpty()) {
                    closeButton.performClick();
                }
                // falls through
            case SELECTED_NO_FOCUS:
                editor.dispatchTouchEvent(ViewUtils.createCancelEvent());
                editor.clearFocus();
                break;
            default:
                break;
        }
    }

    public void setPageId(long pageId) {
        long prevPageId = textItem.getPageId();
        textItem.setPageId(pageId);
        if (prevPageId != pageId) {
            notifyItemChanged();
        }
    }

    @Override
    public void setPositionFrom(MotionEvent event) {
        super.setPositionFrom(event);
        Point position = getPosition();

        int prevX = textItem.getX();
        int prevY = textItem.getY();
        textItem.setPosition(position.x, position.y);
        if (prevX != position.x || prevY != position.y) {
            notifyItemChanged();
        }
    }

    public void setText(String text) {
        // editor.setText already fires the watcher, which stores the text and reports it; the
        // lines after store and report it once more.
        editor.setText(text);
        textItem.setText(text);
        notifyItemChanged();
    }

    public void setTextColor(int color) {
        // Applied to the editor and saved every time; an UPDATE goes out only for a new color.
        final int prevColor = textItem.getAttributes().getColor();
        editor.setTextColor(color);
        textItem.getAttributes().setColor(color);
        persistTextAttributes();
        if (prevColor != color) {
            notifyItemChanged();
        }
    }

    public void setTextItemChangeListener(TextItemChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setTextSize(float textSize) {
        final float prevTextSize = textItem.getAttributes().getTextSize();
        // The size is taken in density-independent units, so the same value looks alike on screens
        // of different density.
        editor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        textItem.getAttributes().setTextSize(textSize);
        persistTextAttributes();
        if (prevTextSize != textSize) {
            notifyItemChanged();
        }
    }

    /**
     * Scales the handles and the close button and repositions them; the stored scale is only read
     * again the next time bindTextItem centers an item.
     */
    public void setZoom(float zoom) {
        scale = zoom;
        resizeHandle.setScale(zoom);
        anchorHandle.setScale(zoom);
        closeButton.setScale(zoom);
        updateHandlePositions();
    }
}
