/*
 * Robolectric tests that reach the paint editor the way the app does. A notepad is stored first;
 * the splash then starts the grid, and a click on the notepad's tile yields the intent that builds
 * the editor. Strokes are sent as touch events to the scroll container, and tool bar buttons are
 * clicked. Results are read from the live paint layer's snapshot or from the raw page file a save
 * writes. The grid controller lives across calls to open(), so one test can leave the editor and
 * reopen it. Work that ends later than the call that starts it is polled with waitFor while the
 * main looper is advanced.
 */
package com.brivirel.notepad.activity.layers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.activity.ActivityPaint;
import com.brivirel.notepad.activity.ActivitySplash;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.memento.MementoAction;
import com.brivirel.notepad.data.memento.MementoItem;
import com.brivirel.notepad.data.memento.MementoListener;
import com.brivirel.notepad.data.memento.PaintMementoItem;
import com.brivirel.notepad.data.memento.TextLayerData;
import com.brivirel.notepad.data.memento.UndoManager;
import com.brivirel.notepad.data.memento.UndoState;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.view.ScrollableContainer;
import com.brivirel.notepad.view.toolbar.ColorSizePickPanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The editor as the grid opens it: a notepad's page is drawn on with touches and the tool bar's
 * own buttons, then the pixels of the page image the save writes are checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityPaintTest {
    private Notepad notepad;
    private long pageId;
    /**
     * Replaced on every open(), so after leaving and reopening it always holds the newest editor.
     */
    private ActivityPaint activity;
    /**
     * Null until the first open(); built once, then paused while the editor is shown and resumed
     * when it is left.
     */
    private ActivityController<ActivityNotePadGrid> grid;

    @Before
    public void createNotepad() {
        notepad = new Notepad("Page", TemplateCatalog.getDefaultTemplate());
        NotepadRepository.insert(notepad);
        // Reads the notepad back by the id insert gave it, so its id, width and height are the
        // stored ones that savedPage later uses.
        notepad = NotepadRepository.getNotepad(notepad.getId());
        pageId = NotepadRepository.getActivePage(notepad.getId()).getId();
    }

    /** Opens the notepad's tile in the grid (the app is started once) and waits for the layers. */
    private void open() throws Exception {
        // Only the first call in a test starts the splash and the grid; later calls reuse the same
        // grid.
        if (grid == null) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
            // The grid is built from the intent the splash started, so it opens as it does from
            // the launcher.
            grid = Robolectric.buildActivity(ActivityNotePadGrid.class, shadowOf(splash).getNextStartedActivity()).setup().visible();
        }
        View tile = tile();
        AdapterView<?> tiles = (AdapterView<?>) grid.get().findViewById(R.id.gridview);
        tiles.performItemClick(tile, tiles.getPositionForView(tile), 0);
        // Runs the work the click posted, which is what starts the editor.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(grid.get()).getNextStartedActivity();
        // Started intents queue up; any that are not for the editor are skipped until the editor's
        // intent comes up.
        while (!ActivityPaint.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(grid.get()).getNextStartedActivity();
        }
        // The grid is paused as it would be when the editor covers it; leaveAndReadPage resumes
        // it.
        grid.pause();
        activity = Robolectric.buildActivity(ActivityPaint.class, intent).setup().visible().get();
        // The pen button turning enabled is taken as the sign that the layers have loaded.
        waitFor(() -> button(R.id.tool_pen).isEnabled());
    }

    /** The notepad's tile in the grid. */
    private View tile() throws Exception {
        ViewGroup tiles = (ViewGroup) grid.get().findViewById(R.id.gridview);
        // A one-slot array, because the polling lambda cannot assign a local variable.
        View[] found = new View[1];
        // Polls because the grid's children may not exist yet; if several tiles are titled "Page",
        // the last one wins.
        waitFor(() -> {
            for (int i = 0; i < tiles.getChildCount(); i++) {
                View title = tiles.getChildAt(i).findViewById(R.id.note_title);
                if (title != null && "Page".contentEquals(((android.widget.TextView) title).getText())) {
                    found[0] = tiles.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Bitmap thumbnail() throws Exception {
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) tile().findViewById(R.id.thumbnail)).getDrawable();
        // Null until the tile has a drawable, which is why callers wait on it.
        return shown == null ? null : shown.getBitmap();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1500 rounds, each sleeping 10 ms of real time and advancing the looper by 20 ms:
        // about 15 s real and 30 s of looper time before the final assert fails.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    private View button(int id) {
        return activity.findViewById(id);
    }

    /** Taps a tool bar button as a person does: taps on one bar come at least 150 ms apart. */
    private void tap(int id) throws Exception {
        // 160 ms keeps successive taps past the 150 ms gap the bar expects.
        Thread.sleep(160);
        button(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that checks the root before its children and returns the first match
        // in child order, or null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A one-finger stroke on the page, through the editor's scroll container. */
    private void stroke(float x1, float y1, float x2, float y2) {
        ScrollableContainer page = find(activity.getWindow().getDecorView(), ScrollableContainer.class);
        long down = SystemClock.uptimeMillis();
        // The touch is ACTION_DOWN, then ten evenly spaced moves 1 ms apart, then ACTION_UP at the
        // end point. For example, 20 to 200 moves 18 px per step, so the first move lands at x =
        // 38.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 11, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private NotepadPage page() {
        return NotepadRepository.getPage(pageId);
    }

    /** Waits for the running save to end and reads the raw page image it wrote. */
    private Bitmap savedPage(String previousImage) throws Exception {
        // Waits until no import is running for the page and its image name differs from
        // previousImage; null accepts any name.
        waitFor(() -> !NotepadApplication.getInstance().isImporting(pageId)
                && page().getImageFileName() != null && !page().getImageFileName().equals(previousImage));
        File file = new File(Notepad.getPageFolderPath(notepad.getId(), pageId) + page().getImageFileName());
        // The file holds raw ARGB_8888 pixels with no header, so it is copied straight into a
        // bitmap of the notepad's size; it must hold width × height × 4 bytes.
        Bitmap image = Bitmap.createBitmap(notepad.getWidth(), notepad.getHeight(), Bitmap.Config.ARGB_8888);
        image.copyPixelsFromBuffer(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
        return image;
    }

    /** Leaves the editor, back to the grid, and reads the page image the save wrote. */
    private Bitmap leaveAndReadPage() throws Exception {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Null accepts whatever image name the save on leaving wrote.
        Bitmap page = savedPage(null);
        // Resumes the grid so that tile() and a later open() act on a running grid.
        grid.resume();
        return page;
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private static void assertColor(int expected, int actual) {
        // Compares the four bytes one by one, each within 3. For example, 0xFF1565C0 and
        // 0xFF1663BF differ by 0, 1, 2 and 1, so they match.
        for (int shift = 0; shift < 32; shift += 8) {
            int e = (expected >>> shift) & 0xFF;
            int a = (actual >>> shift) & 0xFF;
            assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual), Math.abs(e - a) <= 3);
        }
    }

    private ColorSizePickPanel colorSizePanel() {
        // The panel is taken from the most recent popup, which must still be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return find(popup.getContentView(), ColorSizePickPanel.class);
    }

    @Test
    public void pageOpensOnItsTemplateWithTheToolbarEnabled() throws Exception {
        open();
        assertFalse(button(R.id.tool_undo).isEnabled());
        assertFalse(button(R.id.tool_redo).isEnabled());
        assertTrue(button(R.id.tool_pen).isSelected());

        View content = activity.getWindow().getDecorView();
        // Renders the whole window and samples a point 100 px inside the top of the scroll
        // container, where the template's colour should show.
        Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(screen));
        int[] location = new int[2];
        find(content, ScrollableContainer.class).getLocationInWindow(location);
        assertColor(color(R.color.template_color_0), screen.getPixel(100, location[1] + 100));
    }

    @Test
    public void drawsWithPenMarkerAndEraserPicksColourAndSizeAndClearsThePage() throws Exception {
        open();
        // Pen at y = 50, marker at y = 150, then an eraser line at x = 100 from y = 30 to 70 that
        // crosses the pen line.
        stroke(20, 50, 200, 50);
        tap(R.id.tool_marker);
        stroke(20, 150, 200, 150);
        tap(R.id.tool_eraser);
        stroke(100, 30, 100, 70);

        // A second tap on the active pen opens its colour/size panel: red, the largest size.
        tap(R.id.tool_pen);
        tap(R.id.tool_pen);
        ColorSizePickPanel panel = colorSizePanel();
        ((ViewGroup) ((ViewGroup) panel.findViewById(R.id.color_panel)).getChildAt(0)).getChildAt(2).performClick();
        panel.findViewById(R.id.size_panel).findViewById(8).performClick();
        tap(R.id.tool_pen);
        stroke(20, 250, 200, 250);

        Bitmap page = leaveAndReadPage();
        assertColor(color(R.color.pen_blue_dark), page.getPixel(50, 50));
        // Six pixels below the pen line is empty, which bounds the default pen's width; (100, 50)
        // is where the eraser crossed the line.
        assertEquals(0, Color.alpha(page.getPixel(50, 56)));
        assertEquals(0, Color.alpha(page.getPixel(100, 50)));
        int marker = page.getPixel(50, 150);
        // The marker paints at half alpha, 0x80 within 3; its colour is then compared with alpha
        // forced to opaque on both sides.
        assertEquals(0x80, Color.alpha(marker), 3);
        assertColor(color(R.color.marker_green) | 0xFF000000, marker | 0xFF000000);
        // Red reaches 12 px below the line drawn at y = 250, which shows the larger size took
        // effect.
        assertColor(color(R.color.pen_red), page.getPixel(50, 262));

        // The eraser's panel clears the whole page.
        open();
        tap(R.id.tool_eraser);
        tap(R.id.tool_eraser);
        colorSizePanel().findViewById(R.id.btn_clear_screen).performClick();
        page = leaveAndReadPage();
        // Every tenth pixel in each direction must be 0, fully transparent black.
        for (int y = 0; y < page.getHeight(); y += 10) {
            for (int x = 0; x < page.getWidth(); x += 10) {
                assertEquals(0, page.getPixel(x, y));
            }
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void sizeButtonsShowTheirLabelsAtTheirDimensionOnADenseScreen() throws Exception {
        open();
        // One tap opens the panel here because the pen is already the active tool after open().
        tap(R.id.tool_pen);
        Button two = (Button) colorSizePanel().findViewById(R.id.size_panel).findViewById(1);
        // The label's size in pixels must equal the dimension resolved for xhdpi, within 0.5 px.
        assertEquals(activity.getResources().getDimension(R.dimen.paint_size_button_text_size), two.getTextSize(), 0.5f);
    }

    @Test
    public void undoAndRedoFollowTheHistory() throws Exception {
        open();
        stroke(20, 50, 200, 50);
        waitFor(() -> button(R.id.tool_undo).isEnabled());
        assertFalse(button(R.id.tool_redo).isEnabled());

        tap(R.id.tool_undo);
        waitFor(() -> button(R.id.tool_redo).isEnabled());
        assertFalse(button(R.id.tool_undo).isEnabled());
        // Undo is checked on the live paint layer, not on a saved file.
        waitFor(() -> Color.alpha(paintPixel(50, 50)) == 0);

        tap(R.id.tool_redo);
        waitFor(() -> !button(R.id.tool_redo).isEnabled() && button(R.id.tool_undo).isEnabled());
        // After redo, the stroke must also reach the page file written on leaving.
        assertColor(color(R.color.pen_blue_dark), leaveAndReadPage().getPixel(50, 50));
    }

    @Test
    public void historyItemsMadeAtOnceKeepApartAndARestoreAskedForDuringALoadIsKept() throws Exception {
        Set<String> ids = new HashSet<>();
        // Fifty items made back to back must each get an id no other has.
        for (int i = 0; i < 50; i++) {
            assertTrue(ids.add(new PaintMementoItem().getId()));
        }
        List<MementoItem> restored = new ArrayList<>();
        MementoListener listener = new MementoListener() {
            @Override public void onMementoStateChanged(UndoState state) { }
            @Override public void restoreLayerState(MementoItem item, MementoAction action) { restored.add(item); }
        };
        CountDownLatch loading = new CountDownLatch(1), go = new CountDownLatch(1);
        UndoManager history = new UndoManager(page());
        history.setListener(listener);
        TextLayerData first = new TextLayerData() {
            // The first restore blocks inside load() until the latch opens, so the second restore
            // is asked for while a load is running.
            @Override public void load() { loading.countDown(); try { go.await(); } catch (InterruptedException e) { } }
        };
        history.restoreItem(first);
        // Waits until the first load has started before asking for the second restore.
        loading.await();
        TextLayerData second = new TextLayerData();
        history.restoreItem(second);
        go.countDown();
        // Both items must reach the listener; dropping the request made during the load would fail
        // here.
        waitFor(() -> restored.contains(first) && restored.contains(second));
        history.release();
        // Keeps the listener strongly reachable until after release, so it cannot be collected
        // while the manager may still call it.
        Reference.reachabilityFence(listener);
    }

    @Test
    public void aSecondFingerAfterTheFirstHasDrawnEndsItsStrokeForUndo() throws Exception {
        open();
        ScrollableContainer page = find(activity.getWindow().getDecorView(), ScrollableContainer.class);
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 50, 0));
        // The stroke has moved before the second finger arrives, which is the case under test.
        Thread.sleep(20);
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 200, 50, 0));
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        at[0].x = 200;
        at[0].y = at[1].y = 50;
        // ACTION_POINTER_DOWN for pointer index 1, a two-pointer event. The second finger sits at
        // x = 0, y = 50, and the remaining arguments are neutral precision, device, edge and flag
        // values.
        page.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_POINTER_DOWN
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The undo button turns enabled without any ACTION_UP, so the second finger alone ended
        // the stroke.
        waitFor(() -> button(R.id.tool_undo).isEnabled());
    }

    private int paintPixel(int x, int y) {
        LayerFragment fragment = (LayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer_fragment);
        // Reads the paint layer's current snapshot rather than a saved file.
        return fragment.getPaintLayer().getSnapshot().getPixel(x, y);
    }

    @Test
    public void oneUndoAfterClearingThePageStepsBackOverTheWholeClear() throws Exception {
        open();
        stroke(20, 50, 200, 50);
        tap(R.id.tool_eraser);
        tap(R.id.tool_eraser);
        colorSizePanel().findViewById(R.id.btn_clear_screen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The clear has removed the pen stroke from the live layer.
        assertEquals(0, Color.alpha(paintPixel(50, 50)));

        // The clear is two steps (page and text); the locked history undoes both with one tap.
        tap(R.id.tool_undo);
        // Alpha back to 255 at the stroke after a single undo.
        waitFor(() -> Color.alpha(paintPixel(50, 50)) == 255);
        assertColor(color(R.color.pen_blue_dark), leaveAndReadPage().getPixel(50, 50));
    }

    @Test
    public void aSaveAskedForWhileOneRunsStartsNoOther() throws Exception {
        final int[] broadcasts = new int[1];
        // Counts every broadcast with this action in the application, whoever sends it.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("com.brivirel.notepad:snapshot_action"));
        open();
        stroke(20, 50, 200, 50);
        LayerFragment fragment = (LayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer_fragment);
        fragment.saveLayers(true);
        stroke(20, 150, 200, 150);
        // The second save is asked for while the first is still running.
        fragment.saveLayers(true);
        assertColor(color(R.color.pen_blue_dark), savedPage(null).getPixel(50, 50));
        // One save ran (its start and its end); the stroke drawn meanwhile is still to be saved.
        assertEquals(2, broadcasts[0]);
        // The second stroke still counts as unsaved work.
        assertTrue(fragment.hasPendingWork());
    }

    @Test
    public void pagesViewIdleTimerAndLeavingSaveThePageAndItsThumbnail() throws Exception {
        open();
        stroke(20, 50, 200, 50);
        // Opening the pages view starts a save; the second tap below closes it again.
        tap(R.id.pages_button);
        assertColor(color(R.color.pen_blue_dark), savedPage(null).getPixel(50, 50));
        tap(R.id.pages_button);

        // Remembers the current image name, so the next wait needs a newer file.
        String image = page().getImageFileName();
        stroke(20, 150, 200, 150);
        // Seven minutes of looper time lets the idle timer fire its save without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
        assertColor(color(R.color.pen_blue_dark), savedPage(image).getPixel(50, 150));

        stroke(20, 250, 200, 250);
        Bitmap saved = leaveAndReadPage();
        assertColor(color(R.color.pen_blue_dark), saved.getPixel(50, 250));

        // Back in the grid, the tile shows the thumbnail (a quarter of the page).
        waitFor(() -> thumbnail() != null);
        Bitmap tile = thumbnail();
        // The thumbnail is as wide as the app's configured thumbnail size.
        assertEquals(AppSettings.getInstance().getThumbnailSize().x, tile.getWidth());
        // Page coordinates are divided by 4, so (50, 250) becomes (12, 62) in the thumbnail.
        assertColor(color(R.color.pen_blue_dark), tile.getPixel(50 / 4, 250 / 4));

        // Reopened, the page shows the drawing again.
        open();
        // The reopened editor loads both saved strokes into its paint layer.
        assertColor(color(R.color.pen_blue_dark), paintPixel(50, 250));
        assertColor(color(R.color.pen_blue_dark), paintPixel(50, 50));
    }
}
