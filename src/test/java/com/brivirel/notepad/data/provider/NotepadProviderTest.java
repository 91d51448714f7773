/*
 * Covers the data the free build exposes through its content provider, and three flows that use
 * it. A long press on the grid exports a notepad's URI to the full app. ImportDataTask copies the
 * free build's notepads back through the provider. The grid starts a background service that
 * clears the share cache. notepad builds rows and, when asked, the files on disk that export and
 * import look at. query reads the provider through the application's ContentResolver. settleUntil
 * and grid run the main looper until asynchronous results appear. freshInstall resets preferences
 * before each test, so export and import flags do not carry over.
 */
package com.brivirel.notepad.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivirel.notepad.activity.ActivityGuide;
import com.brivirel.notepad.activity.ActivityNotePadGrid;
import com.brivirel.notepad.activity.ActivityPasscodeTest;
import com.brivirel.notepad.activity.analytics.ImportDataTask;
import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.entity.TextAttributes;
import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.preferences.sort.SortType;
import com.brivirel.notepad.service.background.BackgroundService;
import com.brivirel.notepad.utils.FileUtils;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.textsettings.FontRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The provider, export to the full app, import from the free build, the background service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
public class NotepadProviderTest {

    /**
     * Base URI of the provider: each query appends a table name and, optionally, "/" and a row id.
     */
    private static final String CONTENT = "content://com.brivirel.notepad.free.provider.notesprovider/";

    /**
     * A notepad with one page; with files, it has a custom background and its page is saved (a
     * named image in its folder) and holds a text box.
     */
    private static Notepad notepad(String title, boolean withFiles) throws Exception {
        Notepad notepad = new Notepad(title, TemplateCatalog.getDefaultTemplate());
        // The custom-template flag is set only when a background file is written for it below.
        notepad.setCustomTemplate(withFiles);
        NotepadRepository.insert(notepad);
        NotepadPage page = NotepadRepository.getPages(notepad.getId()).get(0);
        if (withFiles) {
            // The snapshot name must match the file written into the page folder further down.
            page.setSnapshot("page.png");
            NotepadRepository.updatePage(page);
            File folder = new File(Notepad.getPagePath(notepad.getId(), page.getId()));
            // mkdirs returns false if the folder already exists, so a folder left over from
            // another run fails the test here.
            assertTrue(folder.mkdirs());
            // The background file is empty; the import test checks only that it exists in the
            // copy.
            new FileOutputStream(Notepad.getBackgroundPath(notepad.getId())).close();
            FileOutputStream out = new FileOutputStream(new File(folder, "page.png"));
            // One byte, so the page image is not an empty file.
            out.write(42);
            out.close();
            TextAttributes attributes = new TextAttributes();
            attributes.setFont(FontRegistry.getFont("system_serif"));
            TextItem text = new TextItem(attributes);
            text.setText(title + " text");
            text.setRect(new Rect(1, 2, 30, 40));
            // This single box is what text_item_data returns and what the import must copy.
            NotepadRepository.insertTextItems(page.getId(), Arrays.asList(text));
        }
        return notepad;
    }

    private static Cursor query(String path) {
        // Null projection, selection and sort order: the provider chooses the columns and row
        // order.
        return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(CONTENT + path), null, null, null, null);
    }

    private static void settleUntil(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds of 20 ms, about four seconds. Main-thread work queued by background
        // threads runs between checks.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle lets any final posted work run, and the test fails if the condition still
        // does not hold.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    private static ActivityNotePadGrid grid() throws Exception {
        // setup runs create, start and resume, and visible attaches the window so that the grid
        // lays out its tile views.
        final ActivityNotePadGrid grid = Robolectric.buildActivity(ActivityNotePadGrid.class).setup().visible().get();
        settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the grid shows more than one tile view, so that notepad tiles have
                // been loaded and are not only a first placeholder.
                return ((AdapterView<?>) grid.findViewById(R.id.gridview)).getChildCount() > 1;
            }
        });
        return grid;
    }

    private static void longPress(ActivityNotePadGrid grid, String title) {
        AdapterView<?> view = (AdapterView<?>) grid.findViewById(R.id.gridview);
        for (int i = 0; i < view.getChildCount(); i++) {
            // Only tiles that currently have views are searched; a notepad without a view makes
            // the test fail below.
            TextView t = (TextView) view.getChildAt(i).findViewById(R.id.note_title);
            if (t != null && title.contentEquals(t.getText())) {
                int position = view.getPositionForView(view.getChildAt(i));
                // Calls the grid's own listener with the tile's position and item id, as a real
                // long press would.
                view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(i), position, view.getItemIdAtPosition(position));
                return;
            }
        }
        fail("no tile " + title);
    }

    @Before
    public void freshInstall() throws Exception {
        ActivityPasscodeTest.freshPreferences();
    }

    @Test
    public void queriesReturnNotepadsPagesAndItemsAndRefuseAnUnknownUri() throws Exception {
        // b has files and a text box; A has neither.
        Notepad b = notepad("b", true);
        Notepad a = notepad("A", false);
        long bPage = NotepadRepository.getPages(b.getId()).get(0).getId();

        Cursor full = query("notepad_full");
        assertEquals(2, full.getCount());
        full.moveToFirst();
        // "A" comes back first although "b" was inserted first, so these rows are not in id order.
        assertEquals("A", full.getString(1));
        full.moveToNext();
        assertEquals("b", full.getString(1));
        // notepad_full joins each notepad with its page: column 8 holds b's page id and column 10
        // its snapshot name.
        assertEquals(bPage, full.getLong(8));
        assertEquals("page.png", full.getString(10));
        assertEquals(2, query("notepad").getCount());
        Cursor one = query("notepad/" + a.getId());
        assertTrue(one.moveToFirst());
        assertEquals("A", one.getString(one.getColumnIndex("name")));
        // Two notepads with one page each.
        assertEquals(2, query("notepad_page").getCount());
        Cursor page = query("notepad_page/" + bPage);
        assertTrue(page.moveToFirst());
        assertEquals(b.getId(), page.getLong(page.getColumnIndex("notepad_id")));
        Cursor texts = query("text_item_data");
        // Only b got a text box.
        assertEquals(1, texts.getCount());
        texts.moveToFirst();
        assertEquals(bPage, texts.getLong(texts.getColumnIndex("notepad_page_id")));
        assertEquals(1, query("text_item_data/" + texts.getLong(texts.getColumnIndex("_id"))).getCount());
        // An id with no row gives an empty cursor, not an error.
        assertEquals(0, query("text_item_data/999").getCount());

        // A path the provider does not match makes the query throw rather than return a cursor.
        try {
            query("image_item_data");
            fail("an unknown uri gave rows");
        } catch (RuntimeException expected) {
            // no table is named for it
        }
    }

    @Test
    public void longPressExportsToTheFullAppOnceAndNeedsItInstalled() throws Exception {
        Notepad notepad = notepad("Trip", true);
        Notepad diary = notepad("Diary", false);
        Application app = RuntimeEnvironment.getApplication();
        ActivityNotePadGrid grid = grid();
        // The loop has no body: it drains every activity start so far, such as the first-run
        // guide, so the next start read later can only be the export.
        while (Shadows.shadowOf(app).getNextStartedActivity() != null) {
            // the first-run guide
        }

        // Without the full app installed, a long press only shows a toast and opens no dialog.
        longPress(grid, "Trip");
        assertEquals(app.getString(R.string.no_app_to_export), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Registers the full app's splash activity with a launcher filter, so that the package
        // manager reports that app as installed.
        ComponentName full = new ComponentName("com.brivirel.notepad", "com.brivirel.notepad.activity.ActivitySplash");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(full);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(full, launcher);
        // A long press on the "+" tile (id -10) is consumed but opens no dialog.
        assertTrue(grid.onItemLongClick(null, null, 0, -10)); // the "+" tile
        assertNull(ShadowDialog.getLatestDialog());
        longPress(grid, "Trip");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming starts the export; idle lets its posted work run.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent sent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(full, sent.getComponent());
        // The intent grants read access to its data URI, which the test then reads through the
        // resolver as the full app would.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Cursor exported = app.getContentResolver().query(sent.getData(), null, null, null, null);
        assertTrue(exported.moveToFirst());
        assertEquals("Trip", exported.getString(exported.getColumnIndex("name")));
        // The exported set stores the notepad's id as a string, and that entry stops a second
        // export.
        assertTrue(AppPreferences.getInstance().getExportedAlbums().contains(String.valueOf(notepad.getId())));
        assertEquals(app.getString(R.string.starting_export), ShadowToast.getTextOfLatestToast());

        // A second long press on the same notepad only shows a toast: the latest dialog is still
        // the old one, and no activity starts.
        longPress(grid, "Trip");
        assertEquals(app.getString(R.string.note_already_exported), ShadowToast.getTextOfLatestToast());
        assertEquals(confirm, ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // A second export is stored too: the preferences file, which a relaunch reads, holds both.
        longPress(grid, "Diary");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Reads the preferences file from disk, so that what a relaunch would load is checked, not
        // the in-memory copy.
        String stored = new String(java.nio.file.Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/com.brivirel.notepad.user.xml").toPath()));
        // Each id must appear as its own element text, which shows the set kept both entries.
        assertTrue(stored.contains(">" + notepad.getId() + "<") && stored.contains(">" + diary.getId() + "<"));
    }

    @Test
    public void importCopiesTheFreeBuildsValidNotepadsThroughTheProvider() throws Exception {
        // Kept is a whole notepad, Blank has no files, and Broken loses its directory before the
        // import.
        Notepad kept = notepad("Kept", true);
        notepad("Blank", false);
        Notepad broken = notepad("Broken", true);
        FileUtils.deleteRecursively(Notepad.getDirectory(broken.getId()).toString());
        // The test runs as the free package, so the import source counts as installed.
        assertTrue(ViewUtils.isPackageInstalled("com.brivirel.notepad.free", RuntimeEnvironment.getApplication()));
        // The grid is only created and started, not resumed, so the import task is the one driving
        // the work.
        ActivityNotePadGrid grid = Robolectric.buildActivity(ActivityNotePadGrid.class).create().start().get();

        new ImportDataTask(grid).execute();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is shown as soon as the task starts.
        assertEquals(grid.getString(R.string.importing_documents), Shadows.shadowOf((ProgressDialog) progress).getMessage().toString());
        settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the preference flag and the dismissed dialog, so the task has
                // fully finished.
                return AppPreferences.getInstance().isImportDone() && !progress.isShowing();
            }
        });

        List<Notepad> notepads = NotepadRepository.queryNotepadsByType(SortType.ST_NAME, 10);
        String names = "";
        for (Notepad n : notepads) {
            names += n.getName() + ",";
        }
        // Blank and Kept appear twice while Broken appears once: a notepad without files is
        // copied, but one whose directory is gone is skipped.
        assertEquals("Blank,Blank,Broken,Kept,Kept,", names);
        // The copy is whichever of the two Kept rows does not carry the original's id.
        Notepad copy = notepads.get(3).getId() == kept.getId() ? notepads.get(4) : notepads.get(3);
        List<NotepadPage> pages = NotepadRepository.getPages(copy.getId());
        assertEquals(1, pages.size());
        assertEquals("page.png", pages.get(0).getSnapshot());
        // The page image was copied into the copy's own page folder, not just referenced.
        assertTrue(new File(Notepad.getPagePath(copy.getId(), pages.get(0).getId()), "page.png").isFile());
        assertEquals("Kept text", NotepadRepository.loadTextItems(pages.get(0).getId()).get(0).getText());
        assertTrue(new File(Notepad.getBackgroundPath(copy.getId())).isFile());
        // After the import the grid starts the guide activity.
        assertEquals(ActivityGuide.class.getName(), Shadows.shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        // a notepad created after the import gets its first page again
        assertEquals(1, NotepadRepository.getPages(notepad("New", false).getId()).size());
    }

    @Test
    public void backgroundServiceStartedByTheGridClearsTheShareCache() throws Exception {
        // setup alone makes the grid start BackgroundService.
        ActivityController<ActivityNotePadGrid> controller = Robolectric.buildActivity(ActivityNotePadGrid.class).setup();
        Intent started = Shadows.shadowOf(controller.get()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Pausing the grid starts the same service again.
        controller.pause();
        assertEquals(started.getComponent(), Shadows.shadowOf(controller.get()).getNextStartedService().getComponent());

        // A file two folders deep under share/, in the app's external files directory.
        final File shared = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "share/1/2/page.png");
        assertTrue(shared.getParentFile().mkdirs() && shared.createNewFile());
        // Runs the service with the grid's own intent; 0 is the flags and 1 the start id.
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
        settleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Three parents up from the file is the share folder itself, so the wait lasts
                // until the whole share tree is gone, not just the file.
                return !shared.getParentFile().getParentFile().getParentFile().exists();
            }
        });
        assertFalse(shared.exists());
    }
}
