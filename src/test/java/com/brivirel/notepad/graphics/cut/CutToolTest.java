package com.brivirel.notepad.graphics.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.LayersAppTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

/** The cut tool (issue 11): a frame over the page's pixels, cut, copy, paste, delete and undo. */
public class CutToolTest extends LayersAppTest {
    private int blue;

    /** Each test starts, and leaves, the panel as a new process has it (the editor is not destroyed). */
    @Before
    @After
    public void resetPanel() throws Exception {
        Field state = CutToolView.class.getDeclaredField("clipboardState");
        state.setAccessible(true);
        state.set(null, 0);
    }

    /** Pen lines at y=50 (x 20 to 200) and x=130 (y 20 to 300), then the cut tool and a tap at (x, y). */
    private CutToolView frameOverLines(float x, float y) throws Exception {
        open();
        blue = activity.getResources().getColor(R.color.pen_blue_dark);
        touch(20, 50, 200, 50);
        touch(130, 20, 130, 300);
        tap(R.id.tool_cut);
        touch(x, y);
        return frame();
    }

    private CutToolView frame() {
        CutToolView frame = find(activity.getWindow().getDecorView(), CutToolView.class);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertTrue(popup().isShowing());
        return frame;
    }

    /** The frame's area on the page: left, top, right, bottom. */
    private static int[] area(CutToolView frame) {
        View content = frame.getContentView();
        float[] c = centre(content);
        int w = content.getWidth(), h = content.getHeight();
        return new int[]{(int) (c[0] - w / 2f), (int) (c[1] - h / 2f), (int) (c[0] + w / 2f), (int) (c[1] + h / 2f)};
    }

    private Button button(String label) {
        for (int id : new int[]{R.id.btn_left, R.id.btn_center, R.id.btn_right}) {
            Button button = (Button) popup().getContentView().findViewById(id);
            if (button.getVisibility() == View.VISIBLE && label.contentEquals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    /** Taps a panel button and lets its delayed work (120 ms) run. */
    private void press(String label) {
        button(label).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private void assertPanel(String... labels) {
        int shown = 0;
        for (int id : new int[]{R.id.btn_left, R.id.btn_center, R.id.btn_right}) {
            shown += popup().getContentView().findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(labels.length, shown);
        for (String label : labels) {
            assertTrue(label, button(label) != null);
        }
    }

    private int pixel(int x, int y) {
        return fragment().getPaintLayer().getSnapshot().getPixel(x, y);
    }

    @Test
    public void aTapOpensAFrameToDragAndResizeAndDeleteClearsItsArea() throws Exception {
        CutToolView frame = frameOverLines(60, 200);
        assertPanel("Cut", "Copy", "Delete");
        int[] a = area(frame);
        // dragged up over the line, then widened by its corner handle
        float[] c = centre(frame.getContentView());
        touch(c[0], c[1], c[0], c[1] - 80, c[0], c[1] - 170);
        int[] moved = area(frame);
        assertEquals(a[1] - 170, moved[1], 2);
        touch(moved[2], moved[3], moved[2] + 30, moved[3], moved[2] + 50, moved[3]);
        int[] b = area(frame);
        assertEquals(moved[2] - moved[0] + 50, b[2] - b[0], 4);
        assertTrue(b[1] < 50 && b[3] > 50);

        press("Delete");
        assertEquals(0, Color.alpha(pixel(b[0] + 5, 50)));
        assertEquals(0, Color.alpha(pixel(b[2] - 5, 50)));
        assertColor(blue, pixel(b[0] - 5, 50));
        assertColor(blue, pixel(b[2] + 5, 50));
        tap(R.id.tool_undo);
        waitFor(() -> Color.alpha(pixel(b[0] + 5, 50)) == 255);
        assertColor(blue, leaveAndReadPage().getPixel(b[2] - 5, 50));
    }

    @Test
    public void copyKeepsThePixelsAndPasteDrawsThemWhereTheFrameIs() throws Exception {
        CutToolView frame = frameOverLines(60, 40);
        int[] a = area(frame);
        press("Copy");
        assertPanel("Paste", "Cancel");
        assertColor(blue, pixel(a[0] + 5, 50));
        float[] c = centre(frame.getContentView());
        touch(c[0], c[1], c[0], c[1] + 100, c[0], c[1] + 200);
        press("Paste");
        assertColor(blue, pixel(a[0] + 5, 250));
        assertColor(blue, pixel(a[0] + 5, 50));
        tap(R.id.tool_undo);
        waitFor(() -> Color.alpha(pixel(a[0] + 5, 250)) == 0);
        Bitmap page = leaveAndReadPage();
        assertColor(blue, page.getPixel(a[0] + 5, 50));
        assertEquals(0, Color.alpha(page.getPixel(a[0] + 5, 250)));
    }

    @Test
    public void cutKeepsThePixelsClearsTheAreaAndPastesThemInTheNextFrame() throws Exception {
        CutToolView frame = frameOverLines(60, 40);
        int[] a = area(frame);
        press("Cut");
        assertPanel("Paste", "Cancel");
        assertEquals(0, Color.alpha(pixel(a[0] + 5, 50)));
        // a tap elsewhere moves the frame, and the kept pixels, there
        touch(60, 240);
        press("Paste");
        assertColor(blue, pixel(a[0] + 5, 250));
        tap(R.id.tool_undo);
        tap(R.id.tool_undo);
        waitFor(() -> Color.alpha(pixel(a[0] + 5, 50)) == 255);
        Bitmap page = leaveAndReadPage();
        assertColor(blue, page.getPixel(a[0] + 5, 50));
        assertEquals(0, Color.alpha(page.getPixel(a[0] + 5, 250)));
    }

    @Test
    public void pasteIsOfferedOnlyAfterCutOrCopyAndCancelDropsTheFrame() throws Exception {
        frameOverLines(60, 40);
        press("Delete");
        touch(60, 40);
        assertPanel("Cut", "Copy", "Delete");
        press("Copy");
        assertPanel("Paste", "Cancel");
        CutToolView frame = frame();
        press("Cancel");
        assertEquals(View.GONE, frame.getVisibility());
        touch(60, 40);
        assertPanel("Cut", "Copy", "Delete");
    }

    @Test
    public void aSecondTapOnTheCutButtonStartsAFreshFrame() throws Exception {
        CutToolView first = frameOverLines(60, 40);
        press("Copy");
        tap(R.id.tool_cut);
        CutToolView fresh = frame();
        assertTrue(fresh != first && fresh.getContent() == null);
        assertPanel("Cut", "Copy", "Delete");
        int[] f = area(fresh);
        assertTrue(f[1] > 60 && f[3] < 290 && f[0] < 130 && f[2] > 130);
        press("Delete");
        assertEquals(0, Color.alpha(pixel(130, f[1] + 5)));
        assertColor(blue, pixel(130, 290));
        tap(R.id.tool_undo);
        waitFor(() -> Color.alpha(pixel(130, f[1] + 5)) == 255);
        assertColor(blue, leaveAndReadPage().getPixel(130, f[3] - 5));
    }
}
