/*
 * Drives ActivityNotePadGrid the way a person does: launched through ActivitySplash, or opened
 * straight with a share or view intent, and then used only through its own views. Notepads are
 * written with NotepadRepository before launch. settle() idles the main looper with real sleeps so
 * that background loads land, and the intents the grid starts are read from its shadow. controller
 * holds the grid opened last, so a test can take it down before launching again or send it a new
 * intent.
 */
package com.brivirel.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadDatabase;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.preferences.sort.SortType;
import com.brivirel.notepad.view.notecreatedialog.NoteCreateDialog;
import com.brivirel.notepad.view.notecreatedialog.PagerSlidingTabStrip;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The notepad grid's jobs, each run from the launcher through the grid's own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
public class ActivityNotePadGridTest {

    private ActivityController<ActivityNotePadGrid> controller;

    @Before
    public void firstRunGuideSeen() {
        // Clears the first-start state before each test; otherwise the first launch would start
        // the guide, and that intent would be the first one nextStarted returns.
        AppPreferences.getInstance().checkAndClearFirstStart(true);
    }

    /** Opens the app from its launcher, as a person does, and returns the grid it starts. */
    private ActivityNotePadGrid launch(String mode) {
        // mode, when given, goes in as the MODE extra; the splash must finish and hand over to the
        // grid, which open() checks.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (mode != null) {
            launcher.putExtra("MODE", mode);
        }
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
        assertTrue(splash.isFinishing());
        return open(Shadows.shadowOf(splash).getNextStartedActivity());
    }

    private ActivityNotePadGrid open(Intent intent) {
        assertEquals(ActivityNotePadGrid.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window, so the grid lays out and has child tile views to find.
        controller = Robolectric.buildActivity(ActivityNotePadGrid.class, intent).setup().visible();
        settle();
        return controller.get();
    }

    private static void settle() {
        // 10 rounds of 30 ms with the main looper idled each round; an interrupt becomes an
        // AssertionError, so callers need not declare it.
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A notepad changed a few ms after the one before (the insert stamps whole seconds only). */
    private static Notepad notepad(String title) throws InterruptedException {
        // The 5 ms sleep and the update after insert give each notepad its own changed time, so
        // date order follows creation order in the sort test.
        Thread.sleep(5);
        Notepad notepad = new Notepad(title, TemplateCatalog.getDefaultTemplate());
        NotepadRepository.insert(notepad);
        NotepadRepository.update(notepad);
        return notepad;
    }

    private static StickyGridHeadersGridView grid(Activity a) {
        return (StickyGridHeadersGridView) a.findViewById(R.id.gridview);
    }

    /** The tiles' titles in grid order; the "+" tile shows none and gives "+". */
    private static List<String> tiles(Activity a) {
        // Only attached children are read. Views without a note_title are skipped, and a hidden
        // title marks the plus tile, so one notepad gives [+, Groceries].
        List<String> titles = new ArrayList<String>();
        StickyGridHeadersGridView grid = grid(a);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.note_title);
            if (title != null) {
                titles.add(title.getVisibility() == View.VISIBLE ? title.getText().toString() : "+");
            }
        }
        return titles;
    }

    private static View tile(Activity a, String title) {
        StickyGridHeadersGridView grid = grid(a);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView t = (TextView) grid.getChildAt(i).findViewById(R.id.note_title);
            // The plus tile is found by its hidden title, and any other tile by comparing its
            // title's text.
            if (t != null && ("+".equals(title) ? t.getVisibility() != View.VISIBLE : title.contentEquals(t.getText()))) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no tile " + title);
    }

    private static void tap(Activity a, String title) {
        View tile = tile(a, title);
        StickyGridHeadersGridView grid = grid(a);
        // performItemClick passes the tile's position and item id, as the grid's click listener
        // receives them from a real tap.
        int position = grid.getPositionForView(tile);
        grid.performItemClick(tile, position, grid.getItemIdAtPosition(position));
        settle();
    }

    private static TextView editButton(Activity a) {
        // The right panel's first child is the edit button; its second child, clicked in the first
        // test, opens help.
        ViewGroup right = (ViewGroup) a.findViewById(R.id.right_panel);
        return (TextView) right.getChildAt(0);
    }

    private static Intent nextStarted(Activity a) {
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    private static int count() {
        // Counts all notepads through the date-sorted query and closes the cursor.
        Cursor c = NotepadRepository.queryNotepads(SortType.ST_DATE);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static File imageFile() throws Exception {
        // An 8 by 8 PNG in a temp file serves as the shared or picked image.
        File file = File.createTempFile("shared", ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The editor is started with the notepad that was created from the image, on its own copy. */
    private static void assertCustomNotepadOpened(Activity grid) {
        // Up to 50 settles, since the notepad is made from the image in the background; peek
        // leaves the intent for nextStarted.
        for (int i = 0; i < 50 && Shadows.shadowOf(grid).peekNextStartedActivity() == null; i++) {
            settle();
        }
        Intent editor = nextStarted(grid);
        assertEquals(ActivityPaint.class.getName(), editor.getComponent().getClassName());
        Notepad notepad = (Notepad) editor.getSerializableExtra("notepad_entity");
        assertTrue(NotepadRepository.getNotepad(notepad.getId()).isCustomTemplate());
        assertTrue(new File(Notepad.getBackgroundPath(notepad.getId())).exists());
        // MODE is present but empty here, while a tile tap sends no MODE at all.
        assertEquals("", editor.getStringExtra("MODE"));
    }

    @Test
    public void showsHeaderSortHeaderPlusTileAndOneTilePerNotepad() throws Exception {
        notepad("Groceries");
        ActivityNotePadGrid grid = launch(null);

        assertEquals(grid.getString(R.string.app_name_full), ((TextView) grid.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, editButton(grid).getVisibility());
        assertEquals(grid.getString(R.string.edit), editButton(grid).getText().toString());
        assertNotNull(grid.findViewById(R.id.sort_order_date));
        // the "+" tile comes first, at position 0, then one tile per notepad with its date
        assertEquals("[+, Groceries]", tiles(grid).toString());
        View tile = tile(grid, "Groceries");
        assertTrue(((TextView) tile.findViewById(R.id.note_creation_date)).getText().length() > 0);
        assertNotNull(tile.findViewById(R.id.thumbnail).getBackground());
        // The adapter returns no item at the plus tile's position.
        assertNull(grid(grid).getItemAtPosition(grid(grid).getPositionForView(tile(grid, "+"))));
        ((ViewGroup) grid.findViewById(R.id.right_panel)).getChildAt(1).performClick();
        assertEquals(ActivityHelpMore.class.getName(), nextStarted(grid).getComponent().getClassName());
    }

    @Test
    public void plusOpensTheCreateDialogAndATemplateCreatesAndOpensTheNotepad() {
        ActivityNotePadGrid grid = launch(null);
        // With no notepads the edit button is hidden.
        assertEquals(View.GONE, editButton(grid).getVisibility());
        tap(grid, "+");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NoteCreateDialog && dialog.isShowing());
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) dialog.findViewById(R.id.pager_tab_strip);
        // The strip's first child holds one tab per template category.
        assertEquals(TemplateCatalog.getCategories().size(), ((ViewGroup) tabs.getChildAt(0)).getChildCount());
        ((EditText) dialog.findViewById(R.id.notepade_title)).setText("Trip");
        // Page 0 is the first category; the second child of its row is the template at index 1,
        // which the stored template id must name.
        ViewGroup page = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.note_category_view_pager)).getChildAt(0);
        ((ViewGroup) page.getChildAt(0)).getChildAt(1).performClick();
        settle();

        assertFalse(dialog.isShowing());
        assertEquals(1, count());
        Intent editor = nextStarted(grid);
        assertEquals(ActivityPaint.class.getName(), editor.getComponent().getClassName());
        Notepad created = (Notepad) editor.getSerializableExtra("notepad_entity");
        assertEquals("Trip", created.getTitle());
        assertEquals(TemplateCatalog.getCategories().get(0).getTemplates().get(1).getName(),
                NotepadRepository.getNotepad(created.getId()).getTemplateId());
    }

    @Test
    public void customTemplatePickerResultBecomesTheBackground() throws Exception {
        ActivityNotePadGrid grid = launch(null);
        tap(grid, "+");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup pager = (ViewGroup) dialog.findViewById(R.id.note_category_view_pager);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.pager_tab_strip)).getChildAt(0);
        // The last tab is the custom-template page, whose first cell starts the image picker.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        settle();
        ViewGroup customPage = (ViewGroup) pager.getChildAt(pager.getChildCount() - 1);
        ((ViewGroup) customPage.getChildAt(0)).getChildAt(0).performClick();

        Intent chooser = nextStarted(grid);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A documents provider's pick: a stream with no file path.
        Uri picked = Uri.parse("content://com.example.documents/document/7");
        // The picked content URI has no file path, so the grid must read it through the content
        // resolver, which here serves the temp image.
        Shadows.shadowOf(grid.getContentResolver()).registerInputStream(picked, new java.io.FileInputStream(imageFile()));
        // Delivers the pick as the result of the chooser request, as onActivityResult would
        // receive it.
        Shadows.shadowOf(grid).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertCustomNotepadOpened(grid);
    }

    @Test
    public void sharedOrViewedImageBecomesANotepadAndAMissingFileEndsInTheToast() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile()))
                .setClassName("com.brivirel.notepad.free", ActivityNotePadGrid.class.getName());
        // open() bypasses the splash: the share intent goes straight to the grid.
        assertCustomNotepadOpened(open(send));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(imageFile()), "image/png")
                .setClassName("com.brivirel.notepad.free", ActivityNotePadGrid.class.getName());
        assertCustomNotepadOpened(open(view));
        assertEquals(2, count());

        Intent missing = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File("/no/such.png")), "image/png")
                .setClassName("com.brivirel.notepad.free", ActivityNotePadGrid.class.getName());
        // A file that does not exist ends in the creating_template_fail toast and adds no notepad,
        // so the count stays at 2.
        assertEquals(open(missing).getString(R.string.creating_template_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(2, count());
    }

    @Test
    public void tapOnATileOpensTheNotepadInTheEditor() throws Exception {
        Notepad notepad = notepad("Diary");
        ActivityNotePadGrid grid = launch(null);
        tap(grid, "Diary");

        Intent editor = nextStarted(grid);
        assertEquals(ActivityPaint.class.getName(), editor.getComponent().getClassName());
        assertEquals(notepad.getId(), ((Notepad) editor.getSerializableExtra("notepad_entity")).getId());
        assertFalse(editor.hasExtra("MODE"));
        // Opening a notepad also records it as the last one used.
        assertEquals(notepad.getId(), AppPreferences.getInstance().getLastNotepadUsed());

        // a page still being saved: the grid waits for the save's end broadcast, then opens
        long pageId = NotepadRepository.getLastPage(notepad.getId()).getId();
        // While the page's save is marked as started, a tap starts nothing. The save is marked
        // finished before the snapshot broadcast, whose note_id names the page, and only then does
        // the grid open the editor.
        NotepadApplication.getInstance().onSaveStarted(pageId);
        tap(grid, "Diary");
        assertNull(nextStarted(grid));
        NotepadApplication.getInstance().onSaveFinished(pageId);
        grid.sendBroadcast(new Intent("com.brivirel.notepad:snapshot_action").putExtra("note_id", pageId));
        settle();
        assertEquals(ActivityPaint.class.getName(), nextStarted(grid).getComponent().getClassName());

        // a locked notepad opens through the passcode screen
        Notepad locked = notepad("Secret");
        NotepadRepository.updatePasscode(locked.getId(), "1234");
        // The grid is reloaded so the new locked notepad gets a tile.
        grid.reloadNotepads();
        settle();
        tap(grid, "Secret");
        Intent passcode = nextStarted(grid);
        assertEquals(ActivityPasscode.class.getName(), passcode.getComponent().getClassName());
        assertTrue(passcode.getBooleanExtra("notepad_open", false));

        // the "+" tile drawn on the recycled view of the locked tile shows no lock cover
        StickyGridHeadersGridView tiles = grid(grid);
        // Draws the plus tile's position into the locked tile's view as convertView, to check that
        // reuse clears the lock cover.
        View plus = tiles.getAdapter().getView(tiles.getPositionForView(tile(grid, "+")), tile(grid, "Secret"), tiles);
        assertNull(plus.findViewById(R.id.thumbnail).getBackground());
    }

    @Test
    public void editModeRenamesDeletesAndEndsOnATouchOutside() throws Exception {
        notepad("Old");
        notepad("Spare");
        ActivityNotePadGrid grid = launch(null);
        editButton(grid).performClick();
        settle();
        assertEquals(grid.getString(R.string.done), editButton(grid).getText().toString());
        assertEquals(View.VISIBLE, tile(grid, "Old").findViewById(R.id.delete_btn).getVisibility());

        // rename by the title
        tile(grid, "Old").findViewById(R.id.text_container).performClick();
        // In edit mode, a tap on a tile's title opens the rename dialog, whose content view is the
        // input.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) Shadows.shadowOf(rename).getView();
        input.setText("  New  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The padded "  New  " shows as New, so the title is trimmed before it is saved.
        assertEquals("[+, New, Spare]", tiles(grid).toString());

        // delete with confirmation
        tile(grid, "Spare").findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, count());
        assertFalse(tiles(grid).contains("Spare"));

        // a touch outside the tiles leaves edit mode
        View title = grid.findViewById(R.id.title);
        // A down event 2 px inside the title's screen position, sent through the decor view as a
        // real touch would be.
        int[] at = new int[2];
        title.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        grid.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
        settle();
        assertEquals(grid.getString(R.string.edit), editButton(grid).getText().toString());
        assertEquals(View.GONE, tile(grid, "New").findViewById(R.id.delete_btn).getVisibility());
    }

    @Test
    public void sortByNameOrDateIsKeptAcrossRestarts() throws Exception {
        for (String title : new String[] { "Beta", "alpha", "Gamma" }) {
            notepad(title);
        }
        ActivityNotePadGrid grid = launch(null);
        grid.findViewById(R.id.sort_order_date).performClick();
        settle();
        assertEquals(SortType.ST_DATE, AppPreferences.getInstance().getSortType());
        // The notepads were made Beta, alpha, Gamma in that order; date order lists the newest
        // first, giving Gamma, alpha, Beta.
        assertEquals("[+, Gamma, alpha, Beta]", tiles(grid).toString());
        grid.findViewById(R.id.sort_order_name).performClick();
        settle();
        assertEquals(SortType.ST_NAME, AppPreferences.getInstance().getSortType());
        // Name order ignores case: a plain code-point sort would give Beta, Gamma, alpha.
        assertEquals("[+, alpha, Beta, Gamma]", tiles(grid).toString());

        // The grid is destroyed before relaunch, so the next launch reads the saved sort type
        // afresh.
        controller.pause().stop().destroy();
        grid = launch(null);
        assertTrue(grid.findViewById(R.id.sort_order_name).isSelected());
        assertEquals("[+, alpha, Beta, Gamma]", tiles(grid).toString());
    }

    @Test
    public void launchModesNewNoteLatestNotesAndNewPage() throws Exception {
        // NEW_NOTE opens the create dialog on launch.
        ActivityNotePadGrid grid = launch("NEW_NOTE");
        assertTrue(ShadowDialog.getLatestDialog() instanceof NoteCreateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();

        Notepad notepad = notepad("Latest");
        // Stored as last used, so both modes open this notepad in the editor and pass their mode
        // along.
        AppPreferences.getInstance().setLastNotepadUsed(notepad.getId());
        for (String mode : new String[] { "LATEST_NOTES", "NEW_PAGE" }) {
            grid = launch(mode);
            Intent editor = nextStarted(grid);
            assertEquals(ActivityPaint.class.getName(), editor.getComponent().getClassName());
            assertEquals(mode, editor.getStringExtra("MODE"));
            assertEquals(notepad.getId(), ((Notepad) editor.getSerializableExtra("notepad_entity")).getId());
            controller.pause().stop().destroy();
        }

        // the single-top grid gets a later launch through onNewIntent
        grid = launch(null);
        assertNull(nextStarted(grid));
        // The new intent reaches the existing grid, which passes NEW_PAGE on to the editor it
        // starts.
        controller.newIntent(new Intent().putExtra("MODE", "NEW_PAGE"));
        assertEquals("NEW_PAGE", nextStarted(grid).getStringExtra("MODE"));
    }
}
