/*
 * Gives the app's screens one static entry point to the notepad database: every public method gets
 * a writable SQLiteDatabase through db() and passes it to the matching NotepadDatabase routine.
 * The only extra steps here are small ones, such as turning cursors into page lists or copying a
 * new image id back onto its item. The open helper is shared state held in two static fields and
 * rebuilt whenever the application instance changes. Methods that return a Cursor leave closing it
 * to the caller, while the list-returning ones close their cursors themselves.
 */
package com.brivirel.notepad.data.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.data.NotepadDatabaseHelper;
import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.preferences.sort.SortType;

import java.util.ArrayList;
import java.util.List;

/** The screens' static access to the notepad database (NotepadDatabase over one open helper). */
public class NotepadRepository {

    private static NotepadDatabaseHelper helper;
    /**
     * The application object the current helper was built for; when NotepadApplication.getInstance
     * returns a different object, db() builds a new helper.
     */
    private static NotepadApplication helperApp;

    /**
     * Synchronized so two threads can't both see a null helper and each build one. The helper is
     * made on first use, and again whenever getInstance returns another object than helperApp.
     * SQLiteOpenHelper keeps the database open after its first getWritableDatabase call, so
     * calling db() for every statement reuses that connection instead of reopening the file.
     */
    private static synchronized SQLiteDatabase db() {
        NotepadApplication app = NotepadApplication.getInstance();
        if (helper == null || helperApp != app) {
            helper = new NotepadDatabaseHelper(app);
            helperApp = app;
        }
        return helper.getWritableDatabase();
    }

    /**
     * Reads every row of a fresh cursor, starting before the first row and going to the end; an
     * empty cursor gives an empty list. The finally closes the cursor even if a row fails to
     * convert, so callers must not touch it afterwards.
     */
    private static List<NotepadPage> pages(Cursor c) {
        List<NotepadPage> pages = new ArrayList<NotepadPage>();
        try {
            while (c.moveToNext()) {
                pages.add(NotepadDatabase.pageFromCursor(c));
            }
        } finally {
            c.close();
        }
        return pages;
    }

    /** Inserts the notepad and sets its id; the database adds its first page. */
    public static void insert(Notepad notepad) {
        NotepadDatabase.insertNotepad(db(), notepad);
    }

    /** Off while an import inserts notepads with their own pages, so no blank first page is added. */
    public static void setNewPageTrigger(boolean enabled) {
        if (enabled) {
            NotepadDatabase.createPageTrigger(db());
        } else {
            NotepadDatabase.dropTrigger(db(), "create_page_in_new_note");
        }
    }

    /** The notepad with its first page's id and files, null if there is none. */
    public static Notepad getNotepad(long id) {
        return NotepadDatabase.queryNotepad(db(), id);
    }

    /** Stores the name (the only field a notepad changes) and the update time. */
    public static void update(Notepad notepad) {
        NotepadDatabase.updateNotepadName(db(), notepad);
    }

    /** Deletes the notepad with its pages and their items. */
    public static void delete(Notepad notepad) {
        NotepadDatabase.deleteNotepad(db(), notepad);
    }

    /** Every notepad with its first page, in the given order. */
    public static Cursor queryNotepads(SortType sortType) {
        // The caller owns the returned cursor and must close it.
        return NotepadDatabase.queryNotepads(db(), sortType);
    }

    /** The first count notepads in the given order. */
    public static List<Notepad> queryNotepadsByType(SortType sortType, int count) {
        ArrayList<Notepad> notepads = new ArrayList<Notepad>();
        // loadNotepads fills the list passed in, and a fresh list per call means two callers never
        // share one result.
        NotepadDatabase.loadNotepads(db(), sortType, count, notepads);
        return notepads;
    }

    public static void updatePasscode(long notepadId, String passcode) {
        NotepadDatabase.updatePasscode(db(), notepadId, passcode);
    }

    public static boolean checkPasscode(long notepadId, String passcode) {
        return NotepadDatabase.checkPasscode(db(), notepadId, passcode);
    }

    /** Removes the passcode if the given one is right; false otherwise. */
    public static boolean clearPasscode(long notepadId, String passcode) {
        return NotepadDatabase.clearPasscode(db(), notepadId, passcode);
    }

    public static long insertPage(NotepadPage page) {
        return NotepadDatabase.insertPage(db(), page);
    }

    /** Adds a blank page at the end of the notepad, returns its id. */
    public static long insertEmptyPage(long notepadId) {
        return NotepadDatabase.insertEmptyPage(db(), notepadId);
    }

    public static NotepadPage getPage(long notepadId, long pageId) {
        return NotepadDatabase.queryPage(db(), notepadId, pageId);
    }

    public static NotepadPage getPage(long pageId) {
        // Looks the page up by primary key alone, without its notepad; at most one row matches,
        // and an unknown id gives null.
        List<NotepadPage> pages = pages(db().query("notepad_page", null, "_id=?",
                new String[] { String.valueOf(pageId) }, null, null, null));
        return pages.isEmpty() ? null : pages.get(0);
    }

    public static NotepadPage getLastPage(long notepadId) {
        // Sorted by _id descending and limited to "1", so the page with the highest id is
        // returned; null when the notepad has no pages.
        List<NotepadPage> pages = pages(db().query("notepad_page", null, "notepad_id=?",
                new String[] { String.valueOf(notepadId) }, null, null, "_id DESC", "1"));
        return pages.isEmpty() ? null : pages.get(0);
    }

    /** The active page, else any page of the notepad. */
    public static NotepadPage getActivePage(long notepadId) {
        return NotepadDatabase.queryActivePage(db(), notepadId);
    }

    public static void setActivePage(long notepadId, long pageId) {
        NotepadDatabase.setActivePage(db(), notepadId, pageId);
    }

    /** The pages in order, as a cursor for the page list. */
    public static Cursor queryPages(long notepadId) {
        // The caller must close this cursor; getPages does so through pages().
        return NotepadDatabase.queryPages(db(), notepadId);
    }

    public static List<NotepadPage> getPages(long notepadId) {
        return pages(queryPages(notepadId));
    }

    public static int countPages(long notepadId) {
        return NotepadDatabase.countPages(db(), notepadId);
    }

    /** The page's 1-based position in its notepad. */
    public static int countPagesUpTo(long notepadId, long pageId) {
        return NotepadDatabase.countPagesUpTo(db(), notepadId, pageId);
    }

    public static void updatePage(NotepadPage page) {
        NotepadDatabase.updatePage(db(), page);
    }

    public static void insertTextItems(long pageId, List<TextItem> items) {
        NotepadDatabase.insertTextItems(db(), pageId, items);
    }

    /** Stores the page's text boxes: updates known ones, inserts new ones, deletes the rest. */
    public static void saveTextItems(long pageId, List<TextItem> items) {
        NotepadDatabase.saveTextItems(db(), pageId, items);
    }

    public static List<TextItem> loadTextItems(long pageId) {
        return NotepadDatabase.loadTextItems(db(), pageId);
    }

    /** Inserts the image and sets its id. */
    public static long insertImageItem(ImageItem item) {
        long id = NotepadDatabase.insertImage(db(), item);
        // Writing the id back matters because ImageItem equality and hashing use only the id:
        // until this line every new item has id 0 and equals every other unsaved item.
        item.setId(id);
        return id;
    }

    public static void updateImageItem(ImageItem item) {
        NotepadDatabase.updateImage(db(), item);
    }

    public static void deleteImageItem(ImageItem item) {
        NotepadDatabase.deleteImage(db(), item);
    }

    /**
     * Overload beside delete(Notepad) that does exactly what deleteImageItem does.
     */
    public static void delete(ImageItem item) {
        deleteImageItem(item);
    }

    public static List<ImageItem> getImageItems(long pageId) {
        return NotepadDatabase.queryImages(db(), pageId);
    }

    public static String generateImageFileName() {
        return NotepadDatabase.nextImageName(db());
    }

    /** Sub-folder of a page's cache folder for downloaded images. */
    public static String getImagesFolderName() {
        // Joined to Notepad.getPageCachePath it gives, for page 12 of notepad 7, <external
        // files>/notepads/7/12/cache/images.
        return "images";
    }
}
