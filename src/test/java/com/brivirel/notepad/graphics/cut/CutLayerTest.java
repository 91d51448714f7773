/*
 * Drives the cut tool through the running editor. Each test opens a page, draws one horizontal pen
 * stroke, enters the cut layer and taps to place a frame. It then presses the buttons on the
 * frame's anchored popup panel and reads pixels back from the paint layer's snapshot and from the
 * frame's kept content. After every press, the helpers wait for both real time and the main
 * looper's clock, so posted work has finished before anything is asserted.
 */
package com.brivirel.notepad.graphics.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.LayersAppTest;
import com.brivirel.notepad.view.ScrollableContainer;
import com.brivirel.notepad.view.popup.AnchoredPopup;

import org.junit.Test;

/** Cut, copy, paste and delete an area on the page's pixels, through the editor. */
public class CutLayerTest extends LayersAppTest {

    /**
     * The stroke's colour, read from resources, which the pixel checks below compare against.
     */
    private int pen;

    /** Opens the page with a pen stroke on row 50 and enters the cut layer. */
    private void openWithStroke() throws Exception {
        open();
        pen = activity.getResources().getColor(R.color.pen_blue_dark);
        // Five points along y = 50, from x = 20 to x = 200, make one drag, so pixels such as
        // (30,50), (80,50), (150,50) and (180,50) all lie on the stroke.
        touch(20, 50, 60, 50, 100, 50, 140, 50, 200, 50);
        // The cut tool is entered only after the stroke, so the stroke is already on the paint
        // layer when a frame takes from it.
        tap(R.id.tool_cut);
    }

    private CutToolView frame() {
        return find(find(activity.getWindow().getDecorView(), CutLayer.class), CutToolView.class);
    }

    private int paint(int x, int y) {
        // Reads the paint layer's snapshot, so checks see what is on the page and not the frame
        // drawn over it.
        return fragment().getPaintLayer().getSnapshot().getPixel(x, y);
    }

    private Button panelButton(int id) throws Exception {
        // The panel shows only after the frame, so this waits until the current popup is a showing
        // AnchoredPopup; the cast below depends on that check.
        waitFor(() -> popup() instanceof AnchoredPopup && popup().isShowing());
        return (Button) ((AnchoredPopup) popup()).getContentView().findViewById(id);
    }

    /** Taps a panel button and lets its delayed work run. */
    private void press(int id) throws Exception {
        panelButton(id).performClick();
        // The real sleep covers delays measured in wall time, and the looper advance runs messages
        // posted with a delay on the main looper's clock.
        Thread.sleep(150);
        idle();
        shadowIdle(200);
    }

    private static void shadowIdle(int ms) {
        // idleFor moves the main looper's clock forward by ms and runs every message that falls
        // due in that window.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    @Test
    public void aTapOpensAFrameWithItsPanelThatIsDraggedAndResized() throws Exception {
        openWithStroke();
        touch(70, 40);
        CutToolView frame = frame();
        assertEquals(View.VISIBLE, frame.getVisibility());
        // A tap at x = 70 gives a frame whose left edge is at 54, so the frame starts 16 px left
        // of the finger.
        assertEquals(54, frame.getX(), 1);
        assertEquals(activity.getString(R.string.action_cut), panelButton(R.id.btn_left).getText().toString());
        assertEquals(activity.getString(R.string.action_copy), panelButton(R.id.btn_center).getText().toString());
        assertEquals(activity.getString(R.string.action_delete), panelButton(R.id.btn_right).getText().toString());

        float[] c = centre(frame.getContentView());
        // Drags from the frame's centre by (50, 100) over three points; only the vertical move is
        // checked, to within 2 px.
        touch(c[0], c[1], c[0] + 30, c[1] + 60, c[0] + 50, c[1] + 100);
        assertEquals(c[1] + 100, centre(frame.getContentView())[1], 2);
        int width = frame.getContentView().getWidth();
        // Child 2 of the frame acts as the resize pin: moving it 40 px right widens the content
        // view by the same 40 px.
        float[] pin = centre(frame.getChildAt(2));
        touch(pin[0], pin[1], pin[0] + 40, pin[1] + 20);
        assertEquals(width + 40, frame.getContentView().getWidth(), 2);
    }

    @Test
    public void copyKeepsThePixelsCutAlsoClearsThemAndDeleteClearsThem() throws Exception {
        openWithStroke();
        touch(70, 40);
        press(R.id.btn_center);
        assertNotNull(frame().getContent());
        // Copy keeps the stroke in the content (pixel (9,9) is pen-coloured) and leaves it on the
        // page at (80,50).
        assertColor(pen, frame().getContent().getPixel(9, 9));
        assertColor(pen, paint(80, 50));

        tap(R.id.tool_cut);
        touch(70, 40);
        press(R.id.btn_left);
        assertColor(pen, frame().getContent().getPixel(9, 9));
        // Cut clears (80,50) while (150,50) keeps its colour, so the frame ends between those two
        // points.
        assertEquals(0, Color.alpha(paint(80, 50)));
        assertColor(pen, paint(150, 50));

        // After a cut, the right button is Cancel, which drops the frame; a new frame at x = 170
        // is then deleted, which clears (180,50) and leaves the stroke's start at (30,50) alone.
        press(R.id.btn_right);
        touch(170, 40);
        press(R.id.btn_right);
        assertEquals(0, Color.alpha(paint(180, 50)));
        assertColor(pen, paint(30, 50));
    }

    @Test
    public void pasteDrawsTheKeptPixelsWhereTheFrameIsAndCancelDropsIt() throws Exception {
        openWithStroke();
        touch(70, 40);
        press(R.id.btn_left);
        // After a cut, the panel changes to Paste, with the centre button gone and Cancel on the
        // right.
        assertEquals(activity.getString(R.string.action_paste), panelButton(R.id.btn_left).getText().toString());
        assertEquals(View.GONE, panelButton(R.id.btn_center).getVisibility());
        assertEquals(activity.getString(R.string.action_cancel), panelButton(R.id.btn_right).getText().toString());

        float[] c = centre(frame().getContentView());
        // The frame is dragged 200 px down before the paste, so the kept pixels land at y = 250
        // while the cut area at y = 50 stays clear.
        touch(c[0], c[1], c[0], c[1] + 100, c[0], c[1] + 200);
        press(R.id.btn_left);
        assertColor(pen, paint(80, 250));
        assertEquals(0, Color.alpha(paint(80, 50)));

        // Cancel drops the frame and the panel goes back to Cut, Copy and Delete.
        touch(70, 300);
        press(R.id.btn_right);
        assertEquals(View.GONE, frame().getVisibility());
        // With the frame gone, a second tap at the same spot places a new frame whose panel is
        // back to Cut, with the centre button shown.
        touch(70, 300);
        assertEquals(activity.getString(R.string.action_cut), panelButton(R.id.btn_left).getText().toString());
        assertEquals(View.VISIBLE, panelButton(R.id.btn_center).getVisibility());
    }

    @Test
    public void pasteAndCancelShowAgainWhenTheFrameComesBackFromUnderTheTopBar() throws Exception {
        openWithStroke();
        touch(70, 40);
        press(R.id.btn_left);
        ScrollableContainer page = find(activity.getWindow().getDecorView(), ScrollableContainer.class);
        // Two fingers spread zoom the page in, so that the frame can scroll under the top bar.
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 40));
        page.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 160));
        // A one-pointer ACTION_UP at (100,200) ends the pinch gesture.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
        // At scroll 50 the zoomed frame sits under the top bar, so both buttons and the divider
        // are INVISIBLE; back at 0 they show again.
        for (int scroll : new int[]{50, 0}) {
            Thread.sleep(110); // the panel follows the frame at most every 100 ms
            page.setCurrentScroll(scroll);
            idle();
            int shown = scroll == 0 ? View.VISIBLE : View.INVISIBLE;
            assertEquals(shown, panelButton(R.id.btn_left).getVisibility());
            assertEquals(shown, panelButton(R.id.btn_right).getVisibility());
            assertEquals(shown, ((AnchoredPopup) popup()).getContentView().findViewById(R.id.divider_1).getVisibility());
        }
    }

    private static MotionEvent pinch(int action, float span) {
        // Two pointers, ids 0 and 1, both at x = 100, spread evenly about y = 200: a span of 40
        // puts them at 180 and 220, and a span of 160 puts them at 120 and 280.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = at[1].x = 100;
        at[0].y = 200 - span / 2;
        at[1].y = 200 + span / 2;
        // Two pointers, no meta or button state, precision 1 on both axes, with device id, edge
        // flags, source and flags all 0.
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aSecondTapOnTheCutButtonStartsAFreshFrame() throws Exception {
        openWithStroke();
        touch(70, 40);
        press(R.id.btn_center);
        tap(R.id.tool_cut);
        CutToolView frame = frame();
        assertEquals(View.VISIBLE, frame.getVisibility());
        // A new tap on the cut tool after a copy gives a visible frame that holds no content yet,
        // with the panel back at Cut.
        assertTrue(frame.getContent() == null);
        assertEquals(activity.getString(R.string.action_cut), panelButton(R.id.btn_left).getText().toString());
    }

    @Test
    public void eachChangeCanBeUndone() throws Exception {
        openWithStroke();
        touch(70, 40);
        press(R.id.btn_right);
        assertEquals(0, Color.alpha(paint(80, 50)));
        tap(R.id.tool_undo);
        // Undo is awaited rather than asserted at once; the stroke's pixel counts as restored once
        // it is fully opaque again.
        waitFor(() -> Color.alpha(paint(80, 50)) == 255);

        touch(70, 40);
        press(R.id.btn_left);
        assertEquals(0, Color.alpha(paint(80, 50)));
        float[] c = centre(frame().getContentView());
        touch(c[0], c[1], c[0], c[1] + 100, c[0], c[1] + 200);
        press(R.id.btn_left);
        assertColor(pen, paint(80, 250));
        // Two undos go back in reverse order: the first takes away the paste at y = 250, and the
        // second brings back the pixels cut at y = 50.
        tap(R.id.tool_undo);
        waitFor(() -> Color.alpha(paint(80, 250)) == 0);
        tap(R.id.tool_undo);
        waitFor(() -> Color.alpha(paint(80, 50)) == 255);
    }
}
