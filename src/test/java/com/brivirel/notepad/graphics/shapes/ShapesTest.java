package com.brivirel.notepad.graphics.shapes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.LayersAppTest;
import com.brivirel.notepad.graphics.imagetmp.ImageItemManager;
import com.brivirel.notepad.graphics.shapes.items.SmartShapeView;
import com.brivirel.notepad.graphics.shapes2.ShapeView;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.view.CustomNumberPicker;
import com.brivirel.notepad.view.ResizeableViewContainer;
import com.brivirel.notepad.view.ScrollableContainer;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;

/** Shapes (issue 10): picking, styling, moving, turning and flattening a shape into the page. */
public class ShapesTest extends LayersAppTest {
    private static final int RED = 0xffd91718;
    private static final int BLUE = 0xff098dfc;

    /** The last used style, as the editor stores it when it closes a shape. */
    private static void lastStyle(int line, int width, int fill) {
        SmartItem style = new SmartItem();
        style.setStrokeColor(line);
        style.setStrokeWidth(width);
        style.setFillColor(fill);
        AppPreferences.getInstance().saveShapeObject(style);
    }

    /** Opens the smart button's picker (its second tap once the layer is entered) and taps a button. */
    private void pick(int button) throws Exception {
        tap(R.id.tool_type_smart);
        if (popup() == null || !popup().isShowing()) {
            tap(R.id.tool_type_smart);
        }
        Thread.sleep(160);
        popup().getContentView().findViewById(button).performClick();
        idle();
    }

    private SmartShapeView shape() {
        return find(activity.getWindow().getDecorView(), SmartShapeView.class);
    }

    /** The page position of the drawn shape's centre. */
    private int[] middle() {
        float[] c = centre(find(shape(), ShapeView.class));
        return new int[]{Math.round(c[0]), Math.round(c[1])};
    }

    private View handle(String name) throws Exception {
        java.lang.reflect.Field field = ResizeableViewContainer.class.getDeclaredField(name);
        field.setAccessible(true);
        return (View) field.get(shape());
    }

    /** A finger on the screen, handed on by the window: page positions shifted by the page's place. */
    private void drag(float... xy) {
        int[] at = new int[2];
        find(activity.getWindow().getDecorView(), ScrollableContainer.class).getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, xy[i] + at[0], xy[i + 1] + at[1], 0));
        }
        idle();
    }

    private int shown(int x, int y) {
        return screen(fragment().getView()).getPixel(x, y);
    }

    /**
     * Editors that earlier tests left open stay on the bus and would take this test's picks and
     * finished shapes too: each test starts with a bus of its own.
     */
    @Before
    public void freshBus() throws Exception {
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Test
    public void thePickedShapeComesSelectedInTheLastUsedStyle() throws Exception {
        lastStyle(RED, 8, BLUE);
        open();
        pick(R.id.popup_button_circle);
        SmartItem item = shape().getSmartItem();
        assertTrue(shape().isSelected());
        assertEquals(SmartItem.ShapeType.OVAL, item.getShapeType());
        assertEquals(8, item.getStrokeWidth());
        int[] c = middle();
        assertColor(BLUE, shown(c[0], c[1]));
        // the circle is inset 30 px in the 150 px item: its line runs 45 px from the centre
        assertColor(RED, shown(c[0] + 45, c[1]));
    }

    @Test
    public void theSettingsPinOpensTheStyleDialogWhichRestylesTheShapeAsItChanges() throws Exception {
        lastStyle(Color.BLACK, 5, 0);
        open();
        pick(R.id.popup_button_square);
        handle("settingsButton").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        SmartItem item = shape().getSmartItem();
        int[] c = middle();

        // The picker shows 4 for width 5; each value v gives the width (int) 1.5^v.
        CustomNumberPicker picker = (CustomNumberPicker) dialog.findViewById(R.id.picker_line_size);
        picker.getChildAt(2).performClick();
        assertEquals(7, item.getStrokeWidth());
        picker.getChildAt(2).performClick();
        assertEquals(11, item.getStrokeWidth());

        ViewGroup lines = (ViewGroup) dialog.findViewById(R.id.container_stroke_color);
        ViewGroup fills = (ViewGroup) dialog.findViewById(R.id.container_shape_fill_color);
        lines.getChildAt(2).performClick();
        fills.getChildAt(7).performClick();
        assertColor(RED, shown(c[0] - 45, c[1]));
        assertColor(BLUE, shown(c[0], c[1]));

        // Opacity steps 0..10 give the fill alpha step * 255 / 10.
        ((DiscreteSeekBar) dialog.findViewById(R.id.discrete1)).setProgress(5);
        assertEquals(127, item.getFillAlpha());
        assertColor(0xff85c6fe, shown(c[0], c[1]));

        // The first fill button is "no fill": the page shows through.
        fills.getChildAt(0).performClick();
        assertEquals(0, item.getFillColor());
        assertColor(activity.getResources().getColor(R.color.template_color_0), shown(c[0], c[1]));
    }

    @Test
    public void aMovedResizedTurnedShapeIsFlattenedIntoThePageByATapOutsideAndSaved() throws Exception {
        lastStyle(Color.BLACK, 5, BLUE);
        open();
        pick(R.id.popup_button_arrow);
        SmartItem item = shape().getSmartItem();
        int[] c = middle();
        drag(c[0], c[1], c[0] - 20, c[1] + 30, c[0] - 40, c[1] + 60, c[0] - 40, c[1] + 60);
        assertEquals(c[0] - 40, middle()[0], 1);
        assertEquals(c[1] + 60, middle()[1], 1);

        float[] h = centre(handle("resizeHandle"));
        drag(h[0], h[1], h[0] + 20, h[1] + 20, h[0] + 40, h[1] + 40, h[0] + 40, h[1] + 40);
        assertEquals(190, item.getWidth());
        assertEquals(190, item.getHeight());

        // The turn pin (top right) is dragged a quarter turn clockwise about the centre.
        c = middle();
        h = centre(handle("rotateHandle"));
        float dx = h[0] - c[0], dy = h[1] - c[1];
        drag(h[0], h[1], c[0] + dx * 1.4f, c[1], c[0] - dy, c[1] + dx, c[0] - dy, c[1] + dx);
        assertEquals(90, item.getRotationAngle(), 3);

        drag(20, 20, 20, 20);
        assertNull(shape());
        assertEquals(1, ImageItemManager.getInstance().getItemCount());

        // The arrow, which pointed right, points down: its head below, its shaft above.
        Bitmap page = leaveAndReadPage();
        assertColor(BLUE, page.getPixel(c[0], c[1] + 50));
        assertColor(BLUE, page.getPixel(c[0] + 50, c[1] - 20));
        assertEquals(0, Color.alpha(page.getPixel(c[0] + 50, c[1] - 50)));
    }

    @Test
    public void thePickersPictureButtonAsksForAnImage() throws Exception {
        open();
        pick(R.id.popup_image);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent wanted = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, wanted.getAction());
        assertEquals("image/*", wanted.getType());
    }
}
