/*
 * Stores notepads, pages, text items and image items in SQLite through static helpers that each
 * take an open SQLiteDatabase. createTables builds the schema and its triggers: inserting a
 * notepad adds a first active page, and any page insert, update or delete refreshes the owning
 * notepad's update_time. Notepad queries join each notepad to its lowest-id page and map rows
 * through notepadFromCursor, while text is written as hex of DesCipher output and read back
 * through decryptString. saveTextItems reconciles a page's stored text rows with a new list in one
 * transaction; addSizeColumns and upgradeCustomTemplate migrate older schemas. Passcodes are
 * stored only as salted hashes and compared inside SQL.
 */
package com.brivirel.notepad.data.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;

import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.entity.TextAttributes;
import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.preferences.sort.SortType;
import com.brivirel.notepad.utils.DesCipher;
import com.brivirel.notepad.view.textsettings.FontRegistry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NotepadDatabase {

    /**
     * Linear search by id rather than object identity, so a freshly loaded copy matches an edited
     * instance; returns -1 when no id matches.
     */
    private static int indexOfItem(List<TextItem> items, TextItem item) {
        for(int i = 0, size = items.size(); i < size; i++) {
            if(items.get(i).getId() == item.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Every statement uses "if not exists", so calling this on a database that already has the
     * schema changes nothing. The three child tables declare ON DELETE CASCADE to their parent
     * row, which SQLite applies when foreign key enforcement is on.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("create table if not exists notepad(_id integer primary key autoincrement, name text not null, passcode text default null, style integer default null, born_time TIMESTAMP not null, update_time TIMESTAMP not null, template_id text not null, width integer default 0, height integer default 0,custom_template integer default 0);");
        db.execSQL("create table if not exists notepad_page(_id integer primary key autoincrement, notepad_id integer not null, active_page integer not null default 0, thumbnail text default null, snapshot text default null, snapshot_paint text default null, snapshot_text text default null, FOREIGN KEY (notepad_id) REFERENCES notepad (_id) ON DELETE CASCADE);");
        db.execSQL("create table if not exists text_item_data (_id integer primary key autoincrement, notepad_page_id integer not null, text text default '', text_rect_left integer, text_rect_top integer, text_rect_right integer, text_rect_bottom integer, text_size real, text_color integer, text_font_name text, text_gravity_h integer, text_gravity_v integer, FOREIGN KEY (notepad_page_id) REFERENCES notepad_page (_id) ON DELETE CASCADE);");
        db.execSQL("create table if not exists image_item_data (_id integer primary key autoincrement, notepad_page_id integer not null, file_name text default '', original_height real, original_width real, real_height real, real_width real, rotation_angle real, center_top real, center_left real, helper_center_top real, helper_center_left real, image_order integer, FOREIGN KEY (notepad_page_id) REFERENCES notepad_page (_id) ON DELETE CASCADE);");
        db.execSQL("create table if not exists smart_item_data (_id integer primary key autoincrement, notepad_page_id integer not null, smart_item_type text default 'square', smart_rect_left integer, smart_rect_top integer, smart_rect_right integer, smart_rect_bottom integer, smart_line_color integer, smart_shape_color integer, smart_shape_color_alpha integer, smart_line_width integer, smart_item_rotation_angle REAL, FOREIGN KEY (notepad_page_id) REFERENCES notepad_page (_id) ON DELETE CASCADE);");

        // This trigger must exist before any notepad is inserted, because insertNotepad relies on
        // it to create the notepad's first page, marked active.
        createPageTrigger(db);

        // strftime('%s000') appends three zeros to the epoch seconds, giving milliseconds with a
        // zero remainder, the same unit updateNotepadName writes from System.currentTimeMillis;
        // for example 5 seconds becomes "5000".
        db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS update_note_modification_time_1 " +
                        "AFTER INSERT ON notepad_page " +
                        "BEGIN " +
                        "UPDATE notepad SET update_time=strftime('%s000', 'now') WHERE _id=NEW.notepad_id; " +
                        "END;");

        db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS update_note_modification_time_2 " +
                        "AFTER UPDATE ON notepad_page " +
                        "BEGIN " +
                        "UPDATE notepad SET update_time=strftime('%s000', 'now') WHERE _id=NEW.notepad_id; " +
                        "END;");

        // Uses OLD.notepad_id because a deleted row has no NEW values.
        db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS update_note_modification_time_3 " +
                        "AFTER DELETE ON notepad_page " +
                        "BEGIN " +
                        "UPDATE notepad SET update_time=strftime('%s000', 'now') WHERE _id=OLD.notepad_id; " +
                        "END;");

    }

    /**
     * Leaves snapshot_text out, so that column keeps its default null; returns the new row id, or
     * -1 when SQLiteDatabase.insert fails.
     */
    static long insertPage(SQLiteDatabase db, NotepadPage page) {
        ContentValues pageValues = new ContentValues(5);
        pageValues.put("notepad_id", page.getNotepadId());
        pageValues.put("active_page", page.isActive() ? 1 : 0);
        pageValues.put("thumbnail", page.getThumbnail());
        pageValues.put("snapshot", page.getSnapshot());
        pageValues.put("snapshot_paint", page.getSnapshotPaint());

        return db.insert("notepad_page", null, pageValues);
    }

    static long insertImage(SQLiteDatabase db, ImageItem image) {
        ContentValues values = imageItemValues(image);
        return db.insert("image_item_data", null, values);
    }

    /**
     * The text goes through cipherToHex, so the column holds hex digits unless encryption throws,
     * in which case the raw text is stored. The font is saved by its id, which textItemFromCursor
     * later resolves through FontRegistry.
     */
    private static ContentValues textItemValues(TextItem item) {
        ContentValues itemValues = new ContentValues();
        itemValues.put("notepad_page_id", item.getPageId());
        itemValues.put("text", cipherToHex(item.getText()));

        itemValues.put("text_rect_left", item.getLeft());
        itemValues.put("text_rect_top", item.getTop());
        itemValues.put("text_rect_right", item.getRight());
        itemValues.put("text_rect_bottom", item.getBottom());

        TextAttributes style = item.getAttributes();
        itemValues.put("text_size", style.getTextSize());
        itemValues.put("text_color", style.getTextColor());
        itemValues.put("text_font_name", style.getFont().getId());
        itemValues.put("text_gravity_h", style.getGravityHorizontal());
        itemValues.put("text_gravity_v", style.getGravityVertical());

        return itemValues;
    }

    /**
     * Column order here does not matter for writing, but imageFromCursor reads image_item_data
     * positionally, so the table definition fixes the read order.
     */
    private static ContentValues imageItemValues(ImageItem item) {
        ContentValues values = new ContentValues(12);
        values.put("notepad_page_id", item.getPageId());
        values.put("file_name", item.getFileName());
        values.put("original_height", item.getOriginalHeight());
        values.put("original_width", item.getOriginalWidth());
        values.put("real_height", item.getRealHeight());
        values.put("real_width", item.getRealWidth());
        values.put("rotation_angle", item.getRotationAngle());
        values.put("center_top", item.getCenterTop());
        values.put("center_left", item.getCenterLeft());
        values.put("helper_center_top", item.getHelperCenterTop());
        values.put("helper_center_left", item.getHelperCenterLeft());
        values.put("image_order", item.getOrder());
        return values;
    }

    /**
     * Each notepad appears once, joined to its page with the smallest _id; notepads with no page
     * rows drop out of the inner join. passcode_enabled is 1 when a hash is stored and 0 when the
     * passcode column is null. The 13 selected columns match the positions notepadFromCursor
     * reads, and the caller owns and must close the returned cursor.
     */
    static Cursor queryNotepads(SQLiteDatabase db, SortType sortType) {
        String sortOrder = sortOrder(sortType);
        String query = String.format(Locale.ENGLISH,
                "SELECT NT._id, NT.name, NT.style, NT.born_time, NT.update_time, NT.template_id, NT.width, NT.height, PT._id, PT.thumbnail, PT.snapshot, (SELECT CASE WHEN passcode IS null THEN 0 ELSE 1 END from notepad WHERE _id=NT._id) AS passcode_enabled, NT.custom_template FROM notepad NT INNER JOIN notepad_page PT ON NT._id=PT.notepad_id WHERE PT._id=(SELECT min(_id) from notepad_page WHERE notepad_id=NT._id) ORDER BY %s %s;",
                sortOrder, "");
        return db.rawQuery(query, null);
    }

    /**
     * Reads by position, so the cursor must follow the column order of the notepad join queries.
     * custom_template is read only when a 13th column exists; otherwise the Notepad keeps its own
     * default for that flag.
     */
    public static Notepad notepadFromCursor(Cursor c) {
        Notepad notepad = new Notepad();
        notepad.setId(c.getLong(0));
        notepad.setName(c.getString(1));
        notepad.setStyle(c.getInt(2));
        notepad.setBornTime(c.getLong(3));
        notepad.setUpdateTime(c.getLong(4));
        notepad.setTemplateId(c.getString(5));
        notepad.setWidth(c.getInt(6));
        notepad.setHeight(c.getInt(7));

        notepad.setPageId(c.getLong(8));
        notepad.setThumbnail(c.getString(9));
        notepad.setSnapshot(c.getString(10));

        notepad.setPasscodeEnabled(c.getInt(11) == 1);

        if(c.getColumnCount() == 13) {
            notepad.setCustomTemplate(c.getInt(12) == 1);
        }

        return notepad;
    }

    /**
     * The id filter sits inside the min(_id) subquery, so only the requested notepad's first page
     * can satisfy the WHERE clause. Returns null when nothing matches, for example a notepad with
     * no pages.
     */
    static Notepad queryNotepad(SQLiteDatabase db, long id) {
        String query = String.format(Locale.ENGLISH,
                "SELECT NT._id, NT.name, NT.style, NT.born_time, NT.update_time, NT.template_id, NT.width, NT.height, PT._id, PT.thumbnail, PT.snapshot, (SELECT CASE WHEN passcode IS null THEN 0 ELSE 1 END from notepad WHERE _id=NT._id) AS passcode_enabled, NT.custom_template FROM notepad NT INNER JOIN notepad_page PT ON NT._id=PT.notepad_id WHERE PT._id=(SELECT min(_id) from notepad_page WHERE notepad_id=NT._id AND NT._id=%d) LIMIT 1;",
                id);

        Notepad notepad = null;

        Cursor c = db.rawQuery(query, null);
        try {
            if(c.moveToFirst()) {
                notepad = notepadFromCursor(c);
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return notepad;
    }

    /**
     * Requires both ids to agree, so a page id from another notepad yields null.
     */
    static NotepadPage queryPage(SQLiteDatabase db, long notepadId, long pageId) {
        Cursor c = db.rawQuery(
                String.format(Locale.ENGLISH,
                        "SELECT * from notepad_page WHERE notepad_id=%d AND _id=%d LIMIT 1;",
                        notepadId, pageId), null);
        try {
            if(c.moveToFirst()) {
                return pageFromCursor(c);
            } else {
                return null;
            }
        } finally {
            c.close();
        }
    }

    /**
     * Looks columns up by name, so it works with the SELECT * rows of queryTextItems regardless of
     * column order. The boolean is passed to decryptString as its isPlainText flag: true returns
     * the stored text unchanged, false runs hex decoding and decryption.
     */
    public static TextItem textItemFromCursor(Cursor c, boolean isPasscodeEntered) {
        TextItem item = new TextItem();

        TextAttributes style = new TextAttributes();
        Rect rect = new Rect();

        rect.left = c.getInt(c.getColumnIndex("text_rect_left"));
        rect.top = c.getInt(c.getColumnIndex("text_rect_top"));
        rect.right = c.getInt(c.getColumnIndex("text_rect_right"));
        rect.bottom = c.getInt(c.getColumnIndex("text_rect_bottom"));

        style.setTextSize(c.getFloat(c.getColumnIndex("text_size")));
        style.setTextColor(c.getInt(c.getColumnIndex("text_color")));
        style.setFont(FontRegistry.getFont(c.getString(c.getColumnIndex("text_font_name"))));
        style.setGravityHorizontal(c.getInt(c.getColumnIndex("text_gravity_h")));
        style.setGravityVertical(c.getInt(c.getColumnIndex("text_gravity_v")));

        item.setId(c.getLong(c.getColumnIndex("_id")));

        item.setPageId(c.getLong(c.getColumnIndex("notepad_page_id")));
        item.setText(decryptString(c.getString(c.getColumnIndex("text")), isPasscodeEntered));

        item.setRect(rect);
        item.setAttributes(style);

        return item;
    }

    /**
     * Produces the ORDER BY expression for the notepad queries: newest update first, or
     * case-insensitive name order. Any SortType constant other than these two leaves the result
     * null.
     */
    public static String sortOrder(SortType sortType) {
        String sortOrder = null;

        switch(sortType) {
            case ST_DATE:
                sortOrder = "update_time DESC ";
                break;
            case ST_NAME:
                sortOrder = "LOWER(name) ASC ";
                break;
        }

        return sortOrder;
    }

    /**
     * When isPlainText is false the stored hex is turned back into bytes and decrypted. Any
     * exception, from bad hex through to decryption failure, is swallowed and the stored value is
     * returned as it was, so text that never went through the cipher still reads back.
     */
    private static String decryptString(String value, boolean isPlainText) {
        String out = value;
        if(!isPlainText) {
            try {
                byte[] key = {};
                byte[] encrypted = hexToBytes(value);
                out = (String) new DesCipher(key, new byte[]{}).decrypt(encrypted);
            } catch(Exception e1) {
                //no-op
            }
        }
        return out;
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first; the & 0xF masks away the sign
     * extension of negative bytes, so byte -1 gives "FF" and 0x3A gives "3A".
     */
    private static String bytesToHex(byte[] bytes) {
        String hex = "";
        for(int i = 0; i < bytes.length; i++) {
            hex += "0123456789ABCDEF".charAt((bytes[i] >> 4) & 0xF);
            hex += "0123456789ABCDEF".charAt((bytes[i]) & 0xF);
        }
        return hex;
    }

    /**
     * Returns an empty list when the page has no text rows; the cursor is closed even if mapping a
     * row throws.
     */
    private static List<TextItem> queryTextItems(SQLiteDatabase db, long pageId, boolean isPasscodeEntered) {
        Cursor c = null;
        List<TextItem> textItems = new ArrayList<TextItem>();
        try {
            c = db.rawQuery(String.format(Locale.ENGLISH, "SELECT * FROM text_item_data WHERE notepad_page_id=%d", pageId), null);

            if(c.moveToFirst()) {
                do {
                    textItems.add(textItemFromCursor(c, isPasscodeEntered));
                } while(c.moveToNext());
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return textItems;
    }

    /**
     * Inverse of bytesToHex: "3AFF" becomes {0x3A, (byte) 0xFF}. The input must hold an even
     * number of characters, since an odd length makes charAt(i + 1) run past the end and throw.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for(int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Only notepad_id is set, so active_page falls back to its default 0 and the new page is not
     * active.
     */
    static long insertEmptyPage(SQLiteDatabase db, long id) {
        ContentValues values = new ContentValues(1);
        values.put("notepad_id", id);
        return db.insert("notepad_page", null, values);
    }

    /**
     * Reads by position and expects the notepad_page column order _id, notepad_id, active_page,
     * thumbnail, snapshot, snapshot_paint; snapshot_text is not read.
     */
    public static NotepadPage pageFromCursor(Cursor c) {
        NotepadPage page = new NotepadPage();
        page.setId(c.getLong(0));
        page.setNotepadId(c.getLong(1));
        page.setActive(c.getInt(2) == 1);
        page.setThumbnail(c.getString(3));
        page.setSnapshot(c.getString(4));
        page.setSnapshotPaint(c.getString(5));
        return page;
    }

    /**
     * The stored form is the hex of a SHA-1 digest followed by the hex of an MD5 digest, both over
     * passcode plus salt, giving 40 + 32 = 72 characters. A null passcode returns null, which
     * clears the column when written.
     */
    private static String hashPasscode(String passcode) {
        String out = null;
        byte[] hashBytes = null;

        if(passcode != null) {
            /**
             * Passcode hashing
             */
            String salt = Long.toHexString(8567945825964740518L);

            String encodeMethod = null;
            try {
                String stringToEncode = passcode + salt;
                // getBytes() uses the platform default charset, so the hash of non-ASCII passcodes
                // depends on that charset.
                byte[] bytesToEncode = stringToEncode.getBytes();

                encodeMethod = "SHA-1";
                byte[] SHA_1_Hash = MessageDigest.getInstance("SHA-1")
                        .digest(bytesToEncode);

                encodeMethod = "MD5";
                byte[] secondHash = MessageDigest.getInstance("MD5")
                        .digest(bytesToEncode);

                String result = bytesToHex(SHA_1_Hash) +
                        bytesToHex(secondHash);
                hashBytes = result.getBytes();
            } catch(NoSuchAlgorithmException e) {
                Logger.d("SecureException", "Failed to encode string because of missing algorithm: " + encodeMethod);
            }
            out = new String(hashBytes);
        }
        return out;
    }

    /**
     * Migration: the new columns are filled with the current screen size for all notepads, then
     * every text item is read and written back. The columns must exist before resaveAllPages runs,
     * since its notepad query selects NT.width and NT.height.
     */
    public static void addSizeColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE notepad ADD COLUMN width integer default 0");
        db.execSQL("ALTER TABLE notepad ADD COLUMN height integer default 0");

        Point size = AppSettings.getInstance().getScreenSize();

        ContentValues values = new ContentValues(2);
        values.put("width", size.x);
        values.put("height", size.y);
        db.update("notepad", values, null, null);

        resaveAllPages(db);
    }

    /**
     * Flips the active flag in one statement: rows that are active but not pageId go to 0, and
     * pageId goes to 1 when it was 0. Example: pages 4 (active) and 7, call with 7; the WHERE
     * picks both rows, 4 becomes 0 and 7 becomes 1.
     */
    static void setActivePage(SQLiteDatabase db, long noteId, long pageId) {
        String switchQuery = String.format(Locale.ENGLISH,
                "UPDATE notepad_page SET " +
                        "active_page = CASE " +
                        "WHEN (active_page = 1 AND _id != %d) THEN 0 " +
                        "WHEN (active_page = 0 AND _id = %d) THEN 1 " +
                        "ELSE 0 " +
                        "END " +
                        "WHERE notepad_id = %d AND " +
                        "(active_page = 1 OR _id = %d);",
                pageId, pageId, noteId, pageId);
        db.execSQL(switchQuery);
    }

    /**
     * Each item is tagged with pageId and receives its generated row id, so callers see ids on the
     * same objects they passed in. When called inside saveTextItems the transaction nests in the
     * outer one.
     */
    static void insertTextItems(SQLiteDatabase db, long pageId, List<TextItem> items) {
        db.beginTransaction();
        try {
            for(TextItem item : items) {
                item.setPageId(pageId);
                long id = db.insert("text_item_data", null, textItemValues(item));
                item.setId(id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes the first row the query returns, with no ORDER BY, and stores -1 when the notepad has
     * no pages.
     */
    static void loadFirstPageId(SQLiteDatabase db, Notepad notepad) {
        Cursor c = db.query("notepad_page", new String[] { "_id" }, "notepad_id=?", new String[] { String.valueOf(notepad.getId()) }, null, null, null);
        notepad.setPageId(c.moveToFirst() ? c.getInt(0) : -1L);
        c.close();
    }

    /**
     * Rewrites the three image columns of one page by id; through the update trigger this also
     * refreshes the notepad's update_time.
     */
    static void updatePage(SQLiteDatabase db, NotepadPage page) {
        ContentValues values = new ContentValues(2);
        values.put("thumbnail", page.getThumbnail());
        values.put("snapshot", page.getSnapshot());
        values.put("snapshot_paint", page.getSnapshotPaint());
        db.update("notepad_page", values, "_id=?", new String[] { String.valueOf(page.getId()) });
    }

    static void updateImage(SQLiteDatabase db, ImageItem image) {
        ContentValues values = imageItemValues(image);
        db.update("image_item_data", values, "_id=?", new String[] { String.valueOf(image.getId()) });
    }

    /**
     * Reconciles stored text rows with the given list: matching ids are updated, unknown ids are
     * inserted and stored rows missing from the list are deleted. The class lock serialises
     * concurrent saves, and the helper transactions nest inside this one, so a failure in any step
     * rolls back the whole save.
     */
    static void saveTextItems(SQLiteDatabase db, long pageId, List<TextItem> items) {
        synchronized(NotepadDatabase.class) {
            db.beginTransaction();
            try {
                List<TextItem> updateTextItems = new ArrayList<TextItem>();
                List<TextItem> insertTextItems = new ArrayList<TextItem>();
                List<TextItem> deleteTextItems = new ArrayList<TextItem>();
                splitTextItems(db, pageId, items, insertTextItems, updateTextItems, deleteTextItems);
                updateTextItems(db, updateTextItems);
                insertTextItems(db, pageId, insertTextItems);
                deleteTextItems(db, deleteTextItems);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Only clears the hash when the given passcode hashes to the stored value; returns false when
     * the id is unknown or the passcode does not match.
     */
    static boolean clearPasscode(SQLiteDatabase db, long id, String passcode) {
        ContentValues values = new ContentValues(1);
        values.putNull("passcode");

        int updatedCount = db.update("notepad", values, "_id=? AND passcode=?", new String[] { String.valueOf(id), hashPasscode(passcode) });

        return updatedCount == 1;
    }

    /**
     * Counts pages of the notepad whose id is at most pageId, which is the page's 1-based position
     * because ids grow on insert. Example: page ids 3, 5 and 9, pageId 5 gives 2.
     */
    static int countPagesUpTo(SQLiteDatabase db, long notepadId, long pageId) {
        Cursor cursor = db.rawQuery(
                String.format(Locale.ENGLISH,
                        "SELECT count(*) from notepad_page WHERE notepad_id=%d AND _id<=%d;",
                        notepadId, pageId), null);
        if(cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } else {
            throw new SQLException("Empty note");
        }
    }

    /**
     * Ordered by ascending id, the same order countPagesUpTo counts in; the caller must close the
     * cursor.
     */
    static Cursor queryPages(SQLiteDatabase db, long notepadId) {
        return db.rawQuery(
                String.format(Locale.ENGLISH,
                        "SELECT * from notepad_page WHERE notepad_id=%d ORDER BY _id ASC;",
                        notepadId), null);
    }

    /**
     * Positional reads follow the image_item_data column order from createTables, _id first and
     * image_order last.
     */
    public static ImageItem imageFromCursor(Cursor c) {
        ImageItem item = new ImageItem();
        item.setId(c.getLong(0));
        item.setPageId(c.getLong(1));
        item.setFileName(c.getString(2));
        item.setOriginalHeight(c.getFloat(3));
        item.setOriginalWidth(c.getFloat(4));
        item.setRealHeight(c.getFloat(5));
        item.setRealWidth(c.getFloat(6));
        item.setRotationAngle(c.getFloat(7));
        item.setCenterTop(c.getFloat(8));
        item.setCenterLeft(c.getFloat(9));
        item.setHelperCenterTop(c.getFloat(10));
        item.setHelperCenterLeft(c.getFloat(11));
        item.setOrder(c.getInt(12));
        return item;
    }

    /**
     * Encrypts, then hex-encodes with bytesToHex; if anything throws, the input is returned
     * unchanged and ends up stored as plain text.
     */
    private static String cipherToHex(String in) {
        String out = in;
        try {
            byte[] key = {};
            out = bytesToHex(new DesCipher(key, new byte[]{}).encrypt(in));
        } catch(Exception e1) {
            //no-op
        }
        return out;
    }

    /**
     * Migration: adds custom_template, sets it to 0 on all rows, and creates the image and smart
     * item tables with the same definitions as createTables.
     */
    public static void upgradeCustomTemplate(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE notepad ADD COLUMN custom_template integer default 0");

        ContentValues values = new ContentValues(1);
        values.put("custom_template", 0);
        db.update("notepad", values, null, null);

        db.execSQL("create table if not exists image_item_data (_id integer primary key autoincrement, notepad_page_id integer not null, file_name text default '', original_height real, original_width real, real_height real, real_width real, rotation_angle real, center_top real, center_left real, helper_center_top real, helper_center_left real, image_order integer, FOREIGN KEY (notepad_page_id) REFERENCES notepad_page (_id) ON DELETE CASCADE);");
        db.execSQL("create table if not exists smart_item_data (_id integer primary key autoincrement, notepad_page_id integer not null, smart_item_type text default 'square', smart_rect_left integer, smart_rect_top integer, smart_rect_right integer, smart_rect_bottom integer, smart_line_color integer, smart_shape_color integer, smart_shape_color_alpha integer, smart_line_width integer, smart_item_rotation_angle REAL, FOREIGN KEY (notepad_page_id) REFERENCES notepad_page (_id) ON DELETE CASCADE);");
    }

    /**
     * Stores the salted hash, never the passcode; a null passcode writes null, which makes
     * passcode_enabled read 0 in the notepad queries.
     */
    static void updatePasscode(SQLiteDatabase db, long notepadId, String passcode) {
        ContentValues values = new ContentValues(1);
        values.put("passcode", hashPasscode(passcode));
        db.update("notepad", values, "_id=?", new String[] { String.valueOf(notepadId) });
    }

    /**
     * Existing rows start in the delete list and are moved out as matches are found. Example:
     * stored ids 1, 2, 3 and incoming ids 2, 3 plus an unsaved item give update {2, 3}, insert
     * {new}, delete {1}. Incoming ids must be unique, since a repeat no longer appears in delete
     * and indexOfItem then returns -1.
     */
    private static void splitTextItems(SQLiteDatabase db, long pageId, List<TextItem> items, List<TextItem> insert, List<TextItem> update, List<TextItem> delete) {
        List<TextItem> deleteTextItems = loadTextItems(db, pageId);
        delete.addAll(deleteTextItems);

        for(TextItem item : items) {
            if(containsItem(deleteTextItems, item)) {
                update.add(item);
                delete.remove(indexOfItem(delete, item));
            } else {
                insert.add(item);
            }
        }
    }

    /**
     * Passes false as the isPlainText flag, so each text value goes through hex decoding and
     * decryption.
     */
    static List<TextItem> loadTextItems(SQLiteDatabase db, long pageId) {
        return queryTextItems(db, pageId, false);
    }

    /**
     * The id returned by insert is written back into the notepad. Through the
     * create_page_in_new_note trigger this insert also creates the notepad's first page, marked
     * active.
     */
    static void insertNotepad(SQLiteDatabase db, Notepad notepad) {
        ContentValues notepadValues = new ContentValues(5);

        notepadValues.put("name", notepad.getName());
        notepadValues.put("style", notepad.getStyle());
        notepadValues.put("born_time", notepad.getBornTime());
        notepadValues.put("update_time", notepad.getUpdateTime());
        notepadValues.put("template_id", notepad.getTemplateId());
        notepadValues.put("width", notepad.getWidth());
        notepadValues.put("height", notepad.getHeight());
        notepadValues.put("custom_template", notepad.isCustomTemplate() ? 1 : 0);

        long noteId = db.insert("notepad", null, notepadValues);

        notepad.setId(noteId);
    }

    /**
     * Appends at most pageSize notepads to the supplied list without clearing it; the LIMIT clause
     * and the counter both cap the count, and pageSize 0 adds nothing.
     */
    static void loadNotepads(SQLiteDatabase db, SortType sortType, int pageSize, ArrayList<Notepad> notepads) {
        Cursor c = null;
        String sortOrder = sortOrder(sortType);
        String limit = String.format(Locale.ENGLISH, "LIMIT %d", pageSize);
        int i = 0;
        try {
            c = db.rawQuery(String.format(Locale.ENGLISH,
                            "SELECT NT._id, NT.name, NT.style, NT.born_time, NT.update_time, NT.template_id, NT.width, NT.height, PT._id, PT.thumbnail, PT.snapshot, (SELECT CASE WHEN passcode IS null THEN 0 ELSE 1 END from notepad WHERE _id=NT._id) AS passcode_enabled, NT.custom_template FROM notepad NT INNER JOIN notepad_page PT ON NT._id=PT.notepad_id WHERE PT._id=(SELECT min(_id) from notepad_page WHERE notepad_id=NT._id) ORDER BY %s %s;",
                            sortOrder, limit),
                    null);

            while(c.moveToNext() && i++ < pageSize) {
                notepads.add(notepadFromCursor(c));
            }

        } finally {
            if(c != null) {
                c.close();
            }
        }
    }

    /**
     * The name is placed directly into the SQL text, so it must be a plain trigger identifier.
     */
    static void dropTrigger(SQLiteDatabase db, String name) {
        db.execSQL("DROP TRIGGER IF EXISTS " + name + ";");
    }

    private static void deleteTextItems(SQLiteDatabase db, List<TextItem> items) {
        db.beginTransaction();
        try {
            for(TextItem item : items) {
                db.delete("text_item_data", "_id=?", new String[] { String.valueOf(item.getId()) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the notepad row is deleted here; its pages and their items go through the ON DELETE
     * CASCADE foreign keys.
     */
    static void deleteNotepad(SQLiteDatabase db, Notepad notepad) {
        db.delete("notepad", "_id=?", new String[] { String.valueOf(notepad.getId()) });
    }

    /**
     * count(*) returns one row, so the normal path reads the number and returns it; the finally
     * block closes the cursor on every path.
     */
    static int countPages(SQLiteDatabase db, long notepadId) {
        Cursor cursor = db.rawQuery(String.format(Locale.ENGLISH, "SELECT count(*) from notepad_page WHERE notepad_id=%d;", notepadId), null);
        try {
            if(cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            } else {
                throw new SQLException("Empty note");
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Sets update_time from System.currentTimeMillis, in milliseconds, the same unit the page
     * triggers write.
     */
    static void updateNotepadName(SQLiteDatabase db, Notepad notepad) {
        ContentValues notepadValues = new ContentValues(1);
        notepadValues.put("name", notepad.getName());
        notepadValues.put("update_time", System.currentTimeMillis());
        db.update("notepad", notepadValues, "_id=?", new String[] { String.valueOf(notepad.getId()) });
    }

    /**
     * Builds the name from the highest image row id plus one: a top id of 41 gives
     * "imported_image42". With no image rows the bare prefix is returned.
     */
    static String nextImageName(SQLiteDatabase db) {
        Cursor cursor = null;
        String prefix = "imported_image";
        try {
            cursor = db.rawQuery("SELECT _id FROM image_item_data ORDER BY _id desc limit 1", null);
            if(cursor.moveToFirst()) {
                prefix += (cursor.getInt(0) + 1);
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return prefix;
    }

    static void deleteImage(SQLiteDatabase db, ImageItem item) {
        db.delete("image_item_data", "_id=?", new String[] { String.valueOf(item.getId()) });
    }

    /**
     * The comparison is done in SQL against the hash of the given passcode, so the stored hash
     * never leaves the database; true means the row exists with that hash.
     */
    static boolean checkPasscode(SQLiteDatabase db, long noteId, String passcode) {
        Cursor c = db.query("notepad", new String[] { "_id" }, "_id=? AND passcode=?",
                new String[] { String.valueOf(noteId), hashPasscode(passcode) }, null, null, null);
        boolean exists = c.moveToFirst();
        c.close();
        return exists;
    }

    /**
     * Separate from createTables so the trigger can be recreated on its own, for example after
     * dropTrigger.
     */
    static void createPageTrigger(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TRIGGER IF NOT EXISTS create_page_in_new_note " +
                        "AFTER INSERT ON notepad " +
                        "BEGIN " +
                        "INSERT INTO notepad_page(notepad_id, active_page) VALUES (NEW._id, 1); " +
                        "END;"
        );
    }

    /**
     * Returns an empty list when the page has no images; rows are in query order, not image_order.
     */
    protected static List<ImageItem> queryImages(SQLiteDatabase db, long pageId) {
        Cursor c = null;
        List<ImageItem> imagesItems = new ArrayList<ImageItem>();
        try {
            c = db.rawQuery(String.format(Locale.ENGLISH, "SELECT * FROM image_item_data WHERE notepad_page_id=%d", pageId), null);
            if(c.moveToFirst()) {
                do {
                    imagesItems.add(imageFromCursor(c));
                } while(c.moveToNext());
            }
        } finally {
            if(c != null) {
                c.close();
            }
        }
        return imagesItems;
    }

    /**
     * Matches by id only, the same rule indexOfItem uses.
     */
    private static boolean containsItem(List<TextItem> items, TextItem search) {
        for(TextItem item : items) {
            if(item.getId() == search.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the page flagged active; when none is flagged, falls back to whichever page row the
     * unordered query returns first, and null when the notepad has no pages.
     */
    static NotepadPage queryActivePage(SQLiteDatabase db, long id) {
        NotepadPage page = null;
        Cursor c = db.rawQuery(
                String.format(Locale.ENGLISH,
                        "SELECT * from notepad_page WHERE notepad_id=%d AND active_page=1 LIMIT 1;",
                        id), null);
        if(c.moveToFirst()) {
            page = pageFromCursor(c);
        }
        c.close();
        if(page == null) {
            Cursor c2 = db.rawQuery(
                    String.format(Locale.ENGLISH,
                            "SELECT * from notepad_page WHERE notepad_id=%d LIMIT 1;",
                            id), null);
            if(c2.moveToFirst()) {
                page = pageFromCursor(c2);
            }
            c2.close();
        }
        return page;
    }

    /**
     * Walks every notepad from the date-sorted join and each of its pages in id order, reading the
     * stored text unchanged and saving it back through saveTextItems, which passes it through
     * cipherToHex again.
     */
    private static void resaveAllPages(SQLiteDatabase db) {
        Cursor c = queryNotepads(db, SortType.ST_DATE);
        if(c.moveToFirst()) {
            do {
                Cursor pagesCursor = queryPages(db, notepadFromCursor(c).getId());
                if(pagesCursor.moveToFirst()) {
                    do {
                        NotepadPage page = pageFromCursor(pagesCursor);
                        List<TextItem> items = loadDecryptedTextItems(db, page.getId());
                        saveTextItems(db, page.getId(), items);
                    } while(pagesCursor.moveToNext());
                }
                pagesCursor.close();

            } while(c.moveToNext());
        }
        c.close();
    }

    /**
     * Each write goes through textItemValues, so the text is re-encrypted and the rectangle and
     * style columns are rewritten along with it.
     */
    private static void updateTextItems(SQLiteDatabase db, List<TextItem> items) {
        db.beginTransaction();
        try {
            for(TextItem item : items) {
                ContentValues values = textItemValues(item);
                db.update("text_item_data", values, "_id=?", new String[] { String.valueOf(item.getId()) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Passes true as the isPlainText flag, so decryptString returns each stored text value exactly
     * as it is in the column.
     */
    private static List<TextItem> loadDecryptedTextItems(SQLiteDatabase db, long pageId) {
        return queryTextItems(db, pageId, true);
    }

}
