/*
 * Base class for the layer tests, which open the editor as a user would: launcher, then splash,
 * then grid, then the notepad's tile. Before each test it resets preferences and the event bus and
 * stores a fresh notepad whose page ids no earlier test used. A subclass calls open, then drives
 * the editor with touch and tap and reads results through screen, popup or leaveAndReadPage. After
 * each test leaveEditor presses back and waits for the saves to finish. waitFor and idle let
 * background saves and posted work finish by running the paused main looper in short steps.
 */
package com.brivirel.notepad.graphics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.activity.ActivityPasscodeTest;
import com.brivirel.notepad.activity.ActivityPaint;
import com.brivirel.notepad.activity.ActivitySplash;
import com.brivirel.notepad.activity.layers.LayerFragment;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.view.ScrollableContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The editor as the app opens it (launcher, grid, a notepad's tile), with touches on the page and
 * taps on the tool bar, for the tests of the text, image, shape and cut layers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LayersAppTest {
    /**
     * Re-read from the database after insert, so it holds the stored values.
     */
    protected Notepad notepad;
    /**
     * The active page of notepad, which the editor opens and saves.
     */
    protected long pageId;
    protected ActivityPaint activity;
    /**
     * Non-null only while an editor is open; leaveEditor checks it, so a second call does nothing.
     */
    private ActivityController<ActivityPaint> editor;
    private ActivityNotePadGrid grid;
    /**
     * Static, so it counts every test of these classes run in this JVM, and with it the page ids
     * those tests used.
     */
    private static int earlierTests;

    @Before
    public void createNotepad() throws Exception {
        ActivityPasscodeTest.freshPreferences();
        // editors that other test classes left open must not take this test's events
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // the undo history's writers of earlier tests may still store text boxes under their page
        // ids, which a new database hands out again: this test's page gets an id none of them used
        for (int i = 0; i < earlierTests; i++) {
            Notepad used = new Notepad("Used", TemplateCatalog.getDefaultTemplate());
            NotepadRepository.insert(used);
            NotepadRepository.delete(used);
        }
        earlierTests++;
        notepad = new Notepad("Layers", TemplateCatalog.getDefaultTemplate());
        NotepadRepository.insert(notepad);
        notepad = NotepadRepository.getNotepad(notepad.getId());
        pageId = NotepadRepository.getActivePage(notepad.getId()).getId();
    }

    /** Starts the app once, opens the notepad from the grid and waits for the layers. */
    protected void open() throws Exception {
        // The grid is built from the intent that the splash activity starts, not created directly.
        if (grid == null) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
            grid = Robolectric.buildActivity(ActivityNotePadGrid.class, shadowOf(splash).getNextStartedActivity()).setup().visible().get();
        }
        AdapterView<?> tiles = (AdapterView<?>) grid.findViewById(R.id.gridview);
        // A one-element array, because the lambda cannot assign to a local variable.
        View[] tile = new View[1];
        waitFor(() -> {
            for (int i = 0; i < tiles.getChildCount(); i++) {
                TextView title = (TextView) tiles.getChildAt(i).findViewById(R.id.note_title);
                if (title != null && "Layers".contentEquals(title.getText())) {
                    tile[0] = tiles.getChildAt(i);
                }
            }
            return tile[0] != null;
        });
        // A click on the tile opens the notepad; idle runs the work that posts.
        tiles.performItemClick(tile[0], tiles.getPositionForView(tile[0]), 0);
        idle();
        Intent intent;
        // Skips any other activities the grid started, such as a guide, until the ActivityPaint
        // intent appears.
        do {
            intent = shadowOf(grid).getNextStartedActivity();
        } while (!ActivityPaint.class.getName().equals(intent.getComponent().getClassName()));
        editor = Robolectric.buildActivity(ActivityPaint.class, intent).setup().visible();
        activity = editor.get();
        // The pen button turns enabled only once the layers have loaded.
        waitFor(() -> button(R.id.tool_pen).isEnabled());
    }

    /** Leaves the editor as the back key does and reads the page image that the save wrote. */
    protected Bitmap leaveAndReadPage() throws Exception {
        leaveEditor();
        // The page's image file name is set once the save has written it.
        waitFor(() -> page().getImageFileName() != null);
        File file = new File(Notepad.getPageFolderPath(notepad.getId(), pageId) + page().getImageFileName());
        Bitmap image = Bitmap.createBitmap(notepad.getWidth(), notepad.getHeight(), Bitmap.Config.ARGB_8888);
        // The file is read as raw ARGB pixels, width times height times 4 bytes, not as a
        // compressed image.
        image.copyPixelsFromBuffer(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
        return image;
    }

    /** The back key, the save it starts, and the activity's end, as the app's lifecycle runs them. */
    @After
    public void leaveEditor() throws Exception {
        if (editor != null) {
            // Fetched before back is pressed, then checked in the wait below.
            LayerFragment fragment = fragment();
            activity.onBackPressed();
            // Waits until no import is running for the page and the fragment either has no memento
            // or has no pending work.
            waitFor(() -> !NotepadApplication.getInstance().isImporting(pageId) && (fragment.getMemento() == null || !fragment.hasPendingWork()));
            // the history's writer stores its last items within a second
            Thread.sleep(1100);
            // The lifecycle ends only after the saves have settled. Setting editor to null makes
            // the later @After call a no-op when a test already called this.
            editor.pause().stop().destroy();
            editor = null;
        }
    }

    protected com.brivirel.notepad.data.entity.NotepadPage page() {
        return NotepadRepository.getPage(pageId);
    }

    protected LayerFragment fragment() {
        return (LayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer_fragment);
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds, each a 10 ms sleep plus 20 ms of looper time.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    protected static void idle() {
        // Advances the paused main looper's clock by 20 ms, running the tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    protected View button(int id) {
        return activity.findViewById(id);
    }

    /** Taps a tool bar button; taps on the bar come at least 150 ms apart. */
    protected void tap(int id) throws Exception {
        // 160 ms keeps each tap past the 150 ms spacing the bar needs.
        Thread.sleep(160);
        button(id).performClick();
        idle();
    }

    /** A finger on the page: down, moves to each further point, up. Coordinates are page pixels. */
    protected void touch(float... xy) {
        View page = find(activity.getWindow().getDecorView(), ScrollableContainer.class);
        long down = SystemClock.uptimeMillis();
        int n = xy.length;
        // For {x0, y0, x1, y1}, n is 4: i = 0 is down at (x0, y0), i = 2 is a move to (x1, y1),
        // and i = 4 is up at (x1, y1), since min(4, 2) = 2. Each event is i ms after the down. A
        // single point gives a down and an up at that point.
        for (int i = 0; i <= n; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            page.dispatchTouchEvent(event(page, down, down + i, action, xy[Math.min(i, n - 2)], xy[Math.min(i, n - 2) + 1]));
        }
        idle();
    }

    /** An event at a point of the view whose raw coordinates are on the screen, as a finger's are. */
    private static MotionEvent event(View view, long down, long time, int action, float x, float y) {
        int[] screen = new int[2];
        view.getLocationOnScreen(screen);
        // Built at screen coordinates so that the raw coordinates are on the screen;
        // offsetLocation then shifts only the local coordinates back into the view.
        MotionEvent event = MotionEvent.obtain(down, time, action, x + screen[0], y + screen[1], 0);
        event.offsetLocation(-screen[0], -screen[1]);
        return event;
    }

    /** The page position of a view's centre (views of the layers sit on the page at zoom 1). */
    protected static float[] centre(View view) {
        // Adds each parent's offset up to the ScalableFrameLayout, without that layout's own
        // offset.
        float x = view.getX() + view.getWidth() / 2f, y = view.getY() + view.getHeight() / 2f;
        for (View v = (View) view.getParent(); !(v instanceof com.brivirel.notepad.view.ScalableFrameLayout); v = (View) v.getParent()) {
            x += v.getX();
            y += v.getY();
        }
        return new float[]{x, y};
    }

    protected PopupWindow popup() {
        // The popup most recently shown anywhere in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** What the editor shows, drawn as the screen does. */
    protected Bitmap screen(View view) {
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen;
    }

    protected static <T extends View> T find(View root, Class<T> type) {
        // Depth first, including the root, and returns the first match.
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

    protected static void assertColor(int expected, int actual) {
        // Compares the four 8-bit channels, at shifts 0, 8, 16 and 24, allowing a difference of 3
        // in each: 0xFF112233 matches 0xFF112236 but not 0xFF112237.
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual),
                    Math.abs(((expected >>> shift) & 0xFF) - ((actual >>> shift) & 0xFF)) <= 3);
        }
    }
}
