/*
 * Robolectric tests of the editor's pages view and of sharing pages, with native graphics so that
 * drawn strokes give real pixels to check. `notepad` seeds the repository and sets the `notepad`
 * field, and it must come before `start`. `start` goes from the splash through the grid into
 * `ActivityPaint`, either by a launch mode or by tapping the notepad's tile, and sets the
 * `activity` field. Tests then draw strokes, tap buttons and open the settings popup and page
 * picker, using `waitFor` to poll while saving and loading finish in the background. They check
 * the resulting intents, content provider rows, written files, broadcasts and print jobs.
 */
package com.brivirel.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.activity.layers.LayerFragment;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.provider.GallerySnapshotProvider;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.view.PageSelectionView;
import com.brivirel.notepad.view.ScrollableContainer;
import com.brivirel.notepad.view.popup.settings.SettingsItem;
import com.brivirel.notepad.view.popup.settings.SettingsPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Pages and sharing them, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesAndShareTest {
    /** The default pen's colour (pen_blue_dark). */
    private static final int PEN = 0xFF0D47A1;
    /**
     * Set by `notepad(int)` and read by later steps to look up pages and sizes; `activity` is set
     * by each `start`.
     */
    private Notepad notepad;
    private ActivityPaint activity;

    /** Android's print manager, which Robolectric has no service for: it keeps the jobs asked. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static, so it outlives one test; the printing test clears it first. Each entry holds the
         * job's name at index 0 and its adapter at index 1.
         */
        static final List<Object[]> jobs = new ArrayList<Object[]>();

        /**
         * Records the name and adapter and drops the attributes; the calling code receives null
         * instead of a job.
         */
        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(new Object[] { name, adapter });
            return null;
        }
    }

    @Before
    public void freshInstall() throws Exception {
        // The same reflective reset as the passcode tests, so the last-used notepad and
        // first-start state do not leak between tests.
        ActivityPasscodeTest.freshPreferences();
    }

    /** A notepad on a picture paper ("template2") with the given number of pages; the first is active. */
    private List<NotepadPage> notepad(int pages) {
        // The title "Pages" is what `start` looks for among the tiles.
        notepad = new Notepad("Pages", TemplateCatalog.findTemplate("template2"));
        NotepadRepository.insert(notepad);
        // Starts at 1 because inserting the notepad already gives it its first page: `notepad(3)`
        // inserts two more pages for three in all, while 0 or 1 adds none.
        for (int i = 1; i < pages; i++) {
            NotepadRepository.insertEmptyPage(notepad.getId());
        }
        // Marking the notepad as last used lets the launch modes of `start` open it without a tap.
        AppPreferences.getInstance().setLastNotepadUsed(notepad.getId());
        return NotepadRepository.getPages(notepad.getId());
    }

    /** Starts the app with the given launch mode, or else taps the notepad's tile, into the editor. */
    private void start(String mode) throws Exception {
        // The "MODE" extra carries the launch mode; with null the grid is shown and the tile is
        // tapped instead.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtra("MODE", mode);
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        ActivityController<ActivityNotePadGrid> controller =
                Robolectric.buildActivity(ActivityNotePadGrid.class, shadowOf(splash).getNextStartedActivity()).setup().visible();
        Activity grid = controller.get();
        if (mode == null) {
            AdapterView<?> tiles = (AdapterView<?>) grid.findViewById(R.id.gridview);
            View[] tile = new View[1];
            // Tiles appear only once the grid has loaded, so this polls; a one-element array lets
            // the lambda hand back the tile it found.
            waitFor(() -> {
                for (int i = 0; i < tiles.getChildCount(); i++) {
                    TextView title = (TextView) tiles.getChildAt(i).findViewById(R.id.note_title);
                    // Keeps the last matching cell, or the earlier find when this cell does not
                    // match.
                    tile[0] = title != null && "Pages".contentEquals(title.getText()) ? tiles.getChildAt(i) : tile[0];
                }
                return tile[0] != null;
            });
            tiles.performItemClick(tile[0], tiles.getPositionForView(tile[0]), 0);
            // Runs the click's posted work, so the editor's intent is queued before it is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = shadowOf(grid).getNextStartedActivity();
        // Skips the other screens the grid started, such as the first-start guide, up to the
        // editor's intent.
        while (!ActivityPaint.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(grid).getNextStartedActivity();
        }
        // Moves the grid to the background, as when the editor covers it on a device.
        controller.pause().stop();
        activity = Robolectric.buildActivity(ActivityPaint.class, intent).setup().visible().get();
        // The pen tool being enabled is the sign the editor has loaded its page and accepts
        // drawing.
        waitFor(() -> activity.findViewById(R.id.tool_pen).isEnabled());
        // A person takes a while before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Drains every activity and service started so far with an empty loop body, so later
        // checks see only what the test's own actions start.
        while (shadowOf(activity).getNextStartedActivity() != null
                || shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the screens and services started before the editor
        }
    }

    /**
     * Polls up to 400 times, sleeping 10 ms of real time and advancing the looper 20 ms each try,
     * so about 4 s of real time. The condition is called once more at the end, and the test fails
     * if it is still false.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.call());
    }

    private void tap(int id) throws Exception {
        // Waits 160 ms of real time before each tap, like a person between taps, then runs what
        // the click posted.
        Thread.sleep(160);
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AdapterView<?> list, int position) {
        // Passes the adapter's own item id for that position, as a real tap would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private LayerFragment editor() {
        return (LayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layer_fragment);
    }

    /** A pen stroke along y. */
    private void draw(int y) throws Exception {
        // Strokes go to the first `ScrollableContainer` found in the window's view tree.
        ScrollableContainer page = find(activity.getWindow().getDecorView(), ScrollableContainer.class);
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 18 px apart, 1 ms apart: for i = 10 the move reaches x = 20 + 180 = 200,
            // where the up event ends. So `draw(50)` leaves a straight line from (20, 50) to (200,
            // 50), through the point (50, 50) the tests check.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 20 + 18 * i, y, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, 200, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForSave() throws Exception {
        // The page id is read once, before waiting, so the wait stays on the page that was being
        // saved even if the editor moves on.
        final long pageId = editor().getPage().getId();
        // Saving counts as done only when the application is not importing that page and the
        // editor reports no pending work.
        waitFor(() -> !NotepadApplication.getInstance().isImporting(pageId) && !editor().hasPendingWork());
    }

    /**
     * Searches depth-first in child order and returns the first view of the type, or null when
     * none is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private GridView pages() {
        return (GridView) activity.findViewById(R.id.pages_list);
    }

    private static void assertPen(int color) {
        // Compares the colour one byte at a time (blue, green, red, then alpha) with a tolerance
        // of 3, so small rounding from scaling or compositing still passes. For `PEN` 0xFF0D47A1
        // the expected bytes are A1, 47, 0D and FF.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(color), (PEN >>> shift) & 0xFF, (color >>> shift) & 0xFF, 3);
        }
    }

    // Pages

    @Test
    public void pagesButtonSavesThePageAndListsThePagesNumberedWithTheActiveOneMarked() throws Exception {
        // The second of three pages is made active before the start, so the editor must open on
        // it.
        List<NotepadPage> list = notepad(3);
        NotepadRepository.setActivePage(notepad.getId(), list.get(1).getId());
        start(null);
        assertEquals(list.get(1).getId(), editor().getPage().getId());
        draw(50);
        tap(R.id.pages_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pages_view).getVisibility());
        waitForSave();
        // Opening the pages view saved the drawn page, so it now has an image file.
        assertTrue(NotepadRepository.getPage(list.get(1).getId()).getImageFileName() != null);

        waitFor(() -> pages().getChildCount() == 3);
        for (int i = 0; i < 3; i++) {
            // Labels count from 1 over the total, for example "2 / 3" at position 1, and only the
            // active page's cell is activated.
            assertEquals((i + 1) + " / 3", ((TextView) pages().getChildAt(i).findViewById(R.id.indexTxt)).getText().toString());
            assertEquals(i == 1, pages().getChildAt(i).isActivated());
        }
        // Once saved, the active page's thumbnail shows the stroke.
        waitFor(() -> thumbnail(1) != null);
        // Maps the stroke point (50, 50) from notepad coordinates into the thumbnail's size. For
        // example, with a notepad 800 wide and a thumbnail 200 wide, x = 50 * 200 / 800 = 12;
        // multiplying before dividing keeps the integer result from truncating to 0.
        assertPen(thumbnail(1).getPixel(50 * thumbnail(1).getWidth() / notepad.getWidth(), 50 * thumbnail(1).getHeight() / notepad.getHeight()));

        // A second tap closes the pages view and hands the tools back.
        tap(R.id.pages_button);
        assertEquals(View.GONE, activity.findViewById(R.id.pages_view).getVisibility());
        assertTrue(activity.findViewById(R.id.tool_pen).isEnabled());
        // the pen is selected again, the pages button no longer
        assertTrue(activity.findViewById(R.id.tool_pen).isSelected());
        assertFalse(activity.findViewById(R.id.pages_button).isSelected());
    }

    private Bitmap thumbnail(int position) {
        // Returns null until the cell's image has a drawable, which is why callers wait on it.
        android.widget.ImageView image = (android.widget.ImageView) pages().getChildAt(position).findViewById(R.id.thumbnailImg);
        return image.getDrawable() == null ? null : ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void addPageInsertsABlankPageAndOpensIt() throws Exception {
        // Adding a page from the pages view makes the new page the active one and opens it, so the
        // pen is waited on again.
        List<NotepadPage> list = notepad(1);
        start(null);
        tap(R.id.pages_button);
        tap(R.id.add_page_btn);
        waitFor(() -> activity.findViewById(R.id.tool_pen).isEnabled());
        NotepadPage added = NotepadRepository.getLastPage(notepad.getId());
        assertEquals(2, NotepadRepository.countPages(notepad.getId()));
        // The new page is a different one, and it has no image file yet because nothing was drawn
        // on it.
        assertTrue(added.getId() != list.get(0).getId() && added.getImageFileName() == null);
        assertEquals(added.getId(), editor().getPage().getId());
        assertEquals(added.getId(), NotepadRepository.getActivePage(notepad.getId()).getId());
        assertEquals(View.GONE, activity.findViewById(R.id.pages_view).getVisibility());
    }

    @Test
    public void tappingAPageSavesTheCurrentOneAndOpensTheTappedOneWhichStaysActive() throws Exception {
        // Drawing first means that leaving the first page must save it, which the wait on its
        // image file checks.
        List<NotepadPage> list = notepad(2);
        start(null);
        draw(50);
        tap(R.id.pages_button);
        waitFor(() -> pages().getChildCount() == 2);
        click(pages(), 1);
        waitFor(() -> activity.findViewById(R.id.tool_pen).isEnabled());
        assertEquals(list.get(1).getId(), editor().getPage().getId());
        assertEquals(list.get(1).getId(), NotepadRepository.getActivePage(notepad.getId()).getId());
        waitFor(() -> NotepadRepository.getPage(list.get(0).getId()).getImageFileName() != null);

        // Tapping the open page only closes the view; it stays the active page.
        tap(R.id.pages_button);
        waitFor(() -> pages().getChildCount() == 2);
        click(pages(), 1);
        assertEquals(View.GONE, activity.findViewById(R.id.pages_view).getVisibility());
        assertEquals(list.get(1).getId(), NotepadRepository.getActivePage(notepad.getId()).getId());

        // Reopened, the notepad opens on its active page.
        activity.onBackPressed();
        start(null);
        assertEquals(list.get(1).getId(), editor().getPage().getId());
    }

    @Test
    public void launchModesOpenTheLastNotepadOnANewPageOrOnItsActivePage() throws Exception {
        // LATEST_NOTES opens the last-used notepad on its active page without adding pages;
        // NEW_PAGE opens it on a newly added third page, which becomes active.
        List<NotepadPage> list = notepad(2);
        NotepadRepository.setActivePage(notepad.getId(), list.get(0).getId());
        start("LATEST_NOTES");
        assertEquals(list.get(0).getId(), editor().getPage().getId());
        assertEquals(2, NotepadRepository.countPages(notepad.getId()));
        activity.onBackPressed();

        start("NEW_PAGE");
        NotepadPage added = NotepadRepository.getLastPage(notepad.getId());
        assertEquals(3, NotepadRepository.countPages(notepad.getId()));
        assertEquals(added.getId(), editor().getPage().getId());
        assertEquals(added.getId(), NotepadRepository.getActivePage(notepad.getId()).getId());
    }

    // Sharing pages from the settings menu

    /** Opens the settings menu and picks the row of the action. */
    private void settings(SettingsItem.Action action) throws Exception {
        // Opens the settings popup from the editor's page settings button.
        tap(R.id.page_settings);
        waitFor(() -> {
            // The popup opens on the next frame; Robolectric draws one on a layout request.
            activity.getWindow().getDecorView().requestLayout();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The popup must belong to this activity, so a popup left from an editor of an earlier
            // `start` is not taken.
            return popup instanceof SettingsPopup && ((SettingsPopup) popup).getContext() == activity && popup.isShowing();
        });
        ListView rows = ((SettingsPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (((SettingsItem) rows.getItemAtPosition(i)).getAction() == action) {
                // The row's position doubles as its id here; the loop returns after the first row
                // whose action matches.
                rows.performItemClick(rows.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row in the popup has the action.
        fail("no row " + action);
    }

    /** Picks the share row, then in the page picker either the current page alone or all pages. */
    private void share(SettingsItem.Action action, boolean allPages) throws Exception {
        settings(action);
        // Picking a share row saves the page first, and the picker is checked only after that save
        // ends.
        waitForSave();
        PageSelectionView picker = (PageSelectionView) activity.findViewById(R.id.page_selection);
        assertEquals(View.VISIBLE, picker.getVisibility());
        GridView list = (GridView) picker.findViewById(R.id.share_pages_list);
        // The picker lists one cell per page, so it is waited on until the count matches the
        // repository's.
        waitFor(() -> list.getChildCount() == NotepadRepository.countPages(notepad.getId()));
        CheckBox all = (CheckBox) picker.findViewById(R.id.all_pages_checkbox);
        // The all-pages box starts checked only when there is a single page.
        assertEquals(list.getCount() == 1, all.isChecked());
        if (allPages) {
            // Checks all pages, then toggles the first page off and on to show that the box
            // follows the selection.
            all.performClick();
            // Deselecting one page clears the box; selecting it again fills it.
            click(list, 0);
            assertFalse(all.isChecked());
            click(list, 0);
            assertTrue(all.isChecked());
        }
        picker.findViewById(R.id.share_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing share hides the picker.
        assertEquals(View.GONE, picker.getVisibility());
    }

    /** The picture paper's colour (a plain placeholder image). */
    private int paper() {
        // Reads the corner pixel of `R.drawable.template5`, the colour expected wherever a shared
        // image shows paper with no stroke.
        return BitmapFactory.decodeResource(activity.getResources(), R.drawable.template5).getPixel(0, 0);
    }

    /**
     * A single share carries one `EXTRA_STREAM` uri; any other action must be
     * `ACTION_SEND_MULTIPLE` with a list of them.
     */
    private static List<Uri> streams(Intent send) {
        if (Intent.ACTION_SEND.equals(send.getAction())) {
            List<Uri> one = new ArrayList<Uri>();
            one.add((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
            return one;
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** A notepad of two pages with a stroke on the first, open in the editor. */
    private void openDrawnNotepad() throws Exception {
        // The stroke from `draw(50)` lies on the first of two pages; the second page stays blank.
        notepad(2);
        start(null);
        draw(50);
    }

    @Test
    public void mailSendsThePagesAsPngImagesThroughTheFileProvider() throws Exception {
        // Shares twice in the same editor: first the current page alone, then all pages.
        openDrawnNotepad();
        for (boolean allPages : new boolean[] { false, true }) {
            share(SettingsItem.Action.SHARE_MAIL, allPages);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/png", send.getType());
            List<Uri> uris = streams(send);
            assertEquals(allPages ? 2 : 1, uris.size());
            for (int i = 0; i < uris.size(); i++) {
                // A mail app asks for the name, size and type, then reads the image.
                Cursor c = activity.getContentResolver().query(uris.get(i), new String[] { MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE }, null, null, null);
                assertTrue(c.moveToFirst());
                // Each uri's last path segment is the shared file's display name.
                assertEquals(uris.get(i).getLastPathSegment(), c.getString(0));
                assertEquals("image/png", c.getString(2));
                Bitmap image = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uris.get(i)));
                // The reported size must equal the length of the file with that name under the
                // app's external files directory in "share/".
                assertEquals(c.getLong(1), new File(activity.getExternalFilesDir(null), "share/" + c.getString(0)).length());
                // Shared images have the notepad's full width, not a thumbnail's.
                assertEquals(notepad.getWidth(), image.getWidth());
                if (i == 0) {
                    assertPen(image.getPixel(50, 50));
                }
                // On the first page, (50, 150) lies below the stroke; the second page is blank, so
                // (50, 50) shows paper there too.
                assertEquals(paper(), image.getPixel(50, i == 0 ? 150 : 50));
            }
        }
    }

    @Test
    public void shareUrisThatNameNoPageOpenNothing() throws Exception {
        notepad(1);
        start(null);
        // Two paths are tried: one names a page the notepad does not have, and one names no
        // notepad or page at all.
        for (String path : new String[] { "share/note" + notepad.getId() + "/page999/x.png", "share/x.png" }) {
            Uri uri = Uri.parse("content://com.brivirel.notepad.free.fileprovider/" + path);
            // Such a uri yields an empty cursor rather than an error, while opening it throws
            // `FileNotFoundException`.
            assertEquals(0, activity.getContentResolver().query(uri, null, null, null, null).getCount());
            try {
                activity.getContentResolver().openInputStream(uri);
                fail(path);
            } catch (FileNotFoundException expected) {
                // the page is not there
            }
        }
    }

    @Test
    public void galleryWritesEachPageAsPngWithItsPixelsAndReportsProgress() throws Exception {
        openDrawnNotepad();
        // The gallery pages are written into a "Notepad" folder under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Notepad");
        for (boolean allPages : new boolean[] { false, true }) {
            share(SettingsItem.Action.SHARE_PHOTOS, allPages);
            // Sharing to the gallery starts `GallerySnapshotProvider` as a service instead of an
            // activity.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(GallerySnapshotProvider.class.getName(), service.getComponent().getClassName());
            // The folder keeps the files from the first round, so the second round counts only
            // what it adds.
            int before = folder.exists() ? folder.list().length : 0;
            // Runs the intent service's work synchronously in the test thread.
            Robolectric.buildIntentService(GallerySnapshotProvider.class, service).create().handleIntent();
            File[] files = folder.listFiles();
            assertEquals(before + (allPages ? 2 : 1), files.length);
            // After sorting by path, `files[before]` is taken as the first image written this
            // round, which must show the stroke and the paper.
            java.util.Arrays.sort(files);
            byte[] png = java.nio.file.Files.readAllBytes(files[before].toPath());
            Bitmap first = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertPen(first.getPixel(50, 50));
            assertEquals(paper(), first.getPixel(50, 150));
        }
        // Progress is reported through at least one posted notification.
        assertFalse(shadowOf((android.app.NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        int done = 0;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts the "gallery_upload" broadcasts whose "command" extra is 2; the two rounds
            // must send exactly two.
            if ("com.brivirel.notepad:gallery_upload".equals(sent.getAction()) && sent.getIntExtra("command", 0) == 2) {
                done++;
            }
        }
        assertEquals(2, done);
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printStartsAPrintJobWithASheetPerPage() throws Exception {
        // The recorded jobs are static, so they are cleared first.
        RecordingPrintManager.jobs.clear();
        openDrawnNotepad();
        for (boolean allPages : new boolean[] { false, true }) {
            share(SettingsItem.Action.SHARE_PRINTS, allPages);
            // Takes the job this round asked for; the job's name is the notepad's title.
            Object[] job = RecordingPrintManager.jobs.remove(0);
            assertEquals("Pages", job[0]);
            final PrintDocumentInfo[] info = new PrintDocumentInfo[1];
            ((PrintDocumentAdapter) job[1]).onLayout(null, new PrintAttributes.Builder().build(), null,
                    new PrintDocumentAdapter.LayoutResultCallback() {
                        @Override
                        public void onLayoutFinished(PrintDocumentInfo result, boolean changed) {
                            info[0] = result;
                        }
                    }, null);
            assertEquals(allPages ? 2 : 1, info[0].getPageCount());
        }
    }

    /**
     * "More apps" starts a view intent on a "market" uri, and "welcome guide" starts
     * `ActivityGuide`.
     */
    @Test
    public void moreAppsOpensTheStoreAndWelcomeGuideTheGuide() throws Exception {
        notepad(1);
        start(null);
        settings(SettingsItem.Action.SHARE_MORE_APPS);
        Intent store = shadowOf(activity).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        settings(SettingsItem.Action.WELCOME_GUIDE);
        assertEquals(ActivityGuide.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
