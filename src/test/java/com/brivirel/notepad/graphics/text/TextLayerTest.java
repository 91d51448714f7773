/*
 * Drives the text layer through the editor. Boxes are TextItemView children of the fragment's text
 * layer, each holding an EditText; the tests tap the text button, type into the editor, and drag
 * the box and its handles. They also use the text settings panel, then check the box's data, the
 * EditText's style, saving, and clear with undo and redo. The soft keyboard is simulated by
 * calling the fragment's helper through reflection.
 */
package com.brivirel.notepad.graphics.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirel.notepad.activity.layers.LayerFragment;
import com.brivirel.notepad.data.entity.TextAttributes;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.LayersAppTest;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.utils.KeyboardVisibilityHelper;
import com.brivirel.notepad.view.popup.AnchoredPopup;
import com.brivirel.notepad.view.textsettings.FontRegistry;
import com.brivirel.notepad.view.textsettings.TextSettingsAlignmentHPanel;
import com.brivirel.notepad.view.textsettings.TextSettingsAlignmentVPanel;
import com.brivirel.notepad.view.textsettings.TextSettingsColorPanel;
import com.brivirel.notepad.view.textsettings.TextSettingsFontPanel;
import com.brivirel.notepad.view.textsettings.TextSettingsPanelMain;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Text boxes: placing, editing, styling, undo and saving, through the editor. */
public class TextLayerTest extends LayersAppTest {

    private TextLayerView layer() {
        return fragment().getTextLayer();
    }

    private TextItemView box(int index) {
        // Looks a box up by its child index in the layer; the cast assumes every child is a
        // TextItemView.
        return (TextItemView) layer().getChildAt(index);
    }

    private static EditText editor(View box) {
        return find(box, EditText.class);
    }

    /** Enters the text layer (its button on an empty layer gives a box), types and leaves the box. */
    private TextItemView typedBox(String text) throws Exception {
        tap(R.id.tool_type_text);
        // Appends to the editor's Editable directly, with no key events.
        editor(box(0)).getText().append(text);
        return box(0);
    }

    /** Robolectric's window never shrinks for a keyboard: the helper is told it did. */
    private void keyboard(boolean shown) throws Exception {
        // Reads LayerFragment's private layerStateSource field and calls
        // KeyboardVisibilityHelper's private notifyListeners(boolean) on its value; renaming
        // either, or storing another type in the field, makes this fail.
        Field source = LayerFragment.class.getDeclaredField("layerStateSource");
        source.setAccessible(true);
        Method notify = KeyboardVisibilityHelper.class.getDeclaredMethod("notifyListeners", boolean.class);
        notify.setAccessible(true);
        notify.invoke(source.get(fragment()), shown);
        idle();
    }

    @Test
    public void theTextButtonPutsABoxOnAnEmptyLayerAndATapOneInTheLastStyle() throws Exception {
        TextAttributes last = AppPreferences.getInstance().getTextAttributes();
        last.setColor(Color.RED);
        last.setTextSize(30);
        // The style is saved before open so the editor starts from it.
        AppPreferences.getInstance().saveTextAttributes(last);
        open();
        tap(R.id.tool_type_text);
        assertEquals(1, layer().getChildCount());
        float[] middle = centre(box(0));
        // The first box is centred across the layer, to within 10 px.
        assertEquals(layer().getWidth() / 2f, middle[0], 10);

        // The first tap beside it ends the empty box, the next one places a box at the finger.
        touch(100, 300);
        assertEquals(0, layer().getChildCount());
        touch(100, 300);
        TextItemView box = box(0);
        // A tap at (100,300) places the box at (80,280), 20 px up and left of the finger.
        assertEquals(80, box.getX(), 1);
        assertEquals(280, box.getY(), 1);
        assertEquals(Color.RED, editor(box).getCurrentTextColor());
        // The size is in sp, so it is checked in pixels: with density 2, for example, 30 becomes
        // 60 px.
        assertEquals(30 * activity.getResources().getDisplayMetrics().density, editor(box).getTextSize(), 0.5f);
        waitFor(() -> shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void aBoxIsTypedInMovedResizedAndDeletedWithItsHandles() throws Exception {
        open();
        TextItemView box = typedBox("Hello");
        assertEquals("Hello", box.getTextItemData().getText());

        float[] c = centre(box);
        touch(c[0], c[1]);
        // Drags the box by about 80 px down; the data's y follows the view's y, cut to an int.
        touch(c[0], c[1], c[0] + 5, c[1] + 40, c[0] + 5, c[1] + 80);
        assertEquals(c[1] + 80, centre(box)[1], 2);
        assertEquals((int) box.getY(), box.getTextItemData().getY());

        int width = box.getWidth(), height = box.getHeight();
        float[] pin = centre(box.getChildAt(2));
        // Moving the corner pin, child 2, by (-60, 50) changes width and height by exactly those
        // amounts, and child 0's width matches the width in the data.
        touch(pin[0], pin[1], pin[0] - 60, pin[1] + 50);
        assertEquals(width - 60, box.getWidth());
        assertEquals(height + 50, box.getHeight());
        assertEquals(box.getTextItemData().getWidth(), box.getChildAt(0).getWidth());

        float[] close = centre(box.getChildAt(1));
        // The close pin, child 1, removes the box and leaves the layer needing a save.
        touch(close[0], close[1]);
        assertEquals(0, layer().getChildCount());
        assertTrue(layer().needsSave());
    }

    @Test
    public void theSettingsPanelStylesTheFocusedBoxAndTheNextOne() throws Exception {
        open();
        TextItemView box = typedBox("Styled");
        keyboard(true);
        TextSettingsPanelMain panel = (TextSettingsPanelMain) activity.findViewById(R.id.text_settings_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // One step up gives the size 20 that is checked below.
        panel.findViewById(R.id.text_size_inc).performClick();
        find(panel, TextSettingsColorPanel.class).getChildAt(0).performClick();
        waitFor(() -> popup() != null && popup().isShowing());
        ViewGroup colors = (ViewGroup) ((AnchoredPopup) popup()).getContentView();
        ((ViewGroup) colors.getChildAt(1)).getChildAt(2).performClick();
        // what a pick in the font list does
        find(panel, TextSettingsFontPanel.class).setFontItem(FontRegistry.getFont(FontRegistry.ID_SYSTEM_SERIF));
        ((ViewGroup) find(panel, TextSettingsAlignmentHPanel.class)).getChildAt(2).performClick();
        ((ViewGroup) find(panel, TextSettingsAlignmentVPanel.class)).getChildAt(1).performClick();

        float density = activity.getResources().getDisplayMetrics().density;
        int blue = activity.getResources().getColor(R.color.text_grid_color_ff0a31b4);
        // The null entry is a marker that makes the loop place a second box and run the same four
        // checks on its editor.
        for (TextView text : new TextView[]{editor(box), null}) {
            if (text == null) {
                // The style is the default of the next box.
                keyboard(false);
                // Two taps are needed: the first ends the focused box and the second places the
                // new one.
                touch(60, 400);
                touch(60, 400);
                text = editor(box(1));
            }
            assertEquals(20 * density, text.getTextSize(), 0.5f);
            assertEquals(blue, text.getCurrentTextColor());
            assertEquals(Typeface.SERIF, text.getTypeface());
            assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, text.getGravity());
        }
    }

    @Test
    public void clearingThePageTakesTheBoxesOffAndUndoAndRedoFollow() throws Exception {
        open();
        typedBox("Keep me");
        // A tap away from the box leaves it; after the two eraser taps, the popup holds the
        // clear-screen button.
        touch(300, 460);
        tap(R.id.tool_eraser);
        tap(R.id.tool_eraser);
        find(popup().getContentView(), View.class).findViewById(R.id.btn_clear_screen).performClick();
        idle();
        assertEquals(0, layer().getChildCount());

        tap(R.id.tool_undo);
        // Undo puts the box back with its text, and the test waits for it.
        waitFor(() -> layer().getChildCount() == 1);
        assertEquals("Keep me", box(0).getTextItemData().getText());

        tap(R.id.tool_redo);
        // The count is awaited after the two redos, not asserted at once.
        tap(R.id.tool_redo);
        waitFor(() -> layer().getChildCount() == 0);
    }

    @Test
    public void boxesAreSavedWithThePageAndComeBack() throws Exception {
        open();
        typedBox("Saved");
        // Blue text makes its ink easy to spot in the saved page: a pixel with blue above 200 and
        // red below 60 in the top-left 200 × 120 area.
        editor(box(0)).setTextColor(Color.BLUE);
        Bitmap page = leaveAndReadPage();
        boolean inked = false;
        for (int y = 0; y < 120 && !inked; y++) {
            for (int x = 0; x < 200 && !inked; x++) {
                inked = Color.blue(page.getPixel(x, y)) > 200 && Color.red(page.getPixel(x, y)) < 60;
            }
        }
        assertTrue(inked);

        open();
        // Boxes come back after the reopen, so the test waits for the child.
        waitFor(() -> layer().getChildCount() == 1);
        assertEquals("Saved", box(0).getTextItemData().getText());
    }

    @Test
    public void theSizeStepsByTwoWithinItsBoundsAndAnUnknownFontIsTheDefault() throws Exception {
        open();
        TextSettingsPanelMain panel = (TextSettingsPanelMain) activity.findViewById(R.id.text_settings_panel);
        TextView value = (TextView) panel.findViewById(R.id.text_size_value);
        TextAttributes attributes = new TextAttributes();
        attributes.setTextSize(57);
        attributes.setFont(FontRegistry.getFont("no_such_font"));
        // 57 + 2 is held at 58 and a further step stays at 58; thirty steps down stop at 12, so
        // the size keeps to the range 12 to 58.
        panel.applyAttributes(attributes);
        assertEquals("57", value.getText().toString());
        panel.findViewById(R.id.text_size_inc).performClick();
        assertEquals("58", value.getText().toString());
        panel.findViewById(R.id.text_size_inc).performClick();
        assertEquals("58", value.getText().toString());
        for (int i = 0; i < 30; i++) {
            panel.findViewById(R.id.text_size_dec).performClick();
        }
        assertEquals("12", value.getText().toString());
        // An unknown font id falls back to the system default font, and the font name label is
        // shown in Typeface.DEFAULT.
        assertEquals(FontRegistry.ID_SYSTEM_DEFAULT, attributes.getFont().getId());
        assertEquals(Typeface.DEFAULT, ((TextView) panel.findViewById(R.id.text_font_name)).getTypeface());
    }
}
