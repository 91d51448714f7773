/*
 * Exposes the notepad database read-only through a content provider keyed by seven uri patterns.
 * query maps each matched code to a table, optionally limited to one row by the numeric id at the
 * end of the uri. It runs that through SQLiteQueryBuilder with the caller's projection, selection
 * and sort order, while code 7 runs a fixed join instead. insert, update, delete and getType store
 * or return nothing useful.
 */
package com.brivirel.notepad.data.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.brivirel.notepad.data.NotepadDatabaseHelper;
import com.brivirel.notepad.data.database.NotepadDatabase;
import com.brivirel.notepad.preferences.sort.SortType;

import java.util.Locale;

public class NotepadProvider extends ContentProvider {

    /**
     * Codes 1, 3 and 5 cover whole tables and codes 2, 4 and 6 a single row; # matches only
     * digits, so the id later appended to the where clause is numeric.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.brivirel.notepad.free.provider.notesprovider", "notepad", 1);
        uriMatcher.addURI("com.brivirel.notepad.free.provider.notesprovider", "notepad/#", 2);
        uriMatcher.addURI("com.brivirel.notepad.free.provider.notesprovider", "notepad_page", 3);
        uriMatcher.addURI("com.brivirel.notepad.free.provider.notesprovider", "notepad_page/#", 4);
        uriMatcher.addURI("com.brivirel.notepad.free.provider.notesprovider", "text_item_data", 5);
        uriMatcher.addURI("com.brivirel.notepad.free.provider.notesprovider", "text_item_data/#", 6);
        uriMatcher.addURI("com.brivirel.notepad.free.provider.notesprovider", "notepad_full", 7);
    }

    private NotepadDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Writes are not supported: delete and update report -1, and insert returns the uri
        // without storing anything.
        return -1;
    }

    @Override
    public String getType(Uri uri) {
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return uri;
    }

    @Override
    public boolean onCreate() {
        dbHelper = new NotepadDatabaseHelper(getContext());
        // Always true once the helper is constructed; the database itself opens on the first
        // query.
        return dbHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                qBuilder.setTables("notepad");
                break;
            case 2:
                qBuilder.setTables("notepad");
                // The query builder joins this with any caller selection using AND; for example,
                // notepad/5 with selection name=? becomes _id = 5 and name = ?.
                qBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case 3:
                qBuilder.setTables("notepad_page");
                break;
            case 4:
                qBuilder.setTables("notepad_page");
                qBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case 5:
                qBuilder.setTables("text_item_data");
                break;
            case 6:
                qBuilder.setTables("text_item_data");
                qBuilder.appendWhere("_id = " + uri.getLastPathSegment());
                break;
            case 7:
                // Each notepad joined with its first page
                String query = String.format(Locale.ENGLISH,
                        "SELECT NT._id, NT.name, NT.style, NT.born_time, NT.update_time, NT.template_id, NT.width, NT.height, PT._id, PT.thumbnail, PT.snapshot, (SELECT CASE WHEN passcode IS null THEN 0 ELSE 1 END from notepad WHERE _id=NT._id) AS passcode_enabled, NT.custom_template FROM notepad NT INNER JOIN notepad_page PT ON NT._id=PT.notepad_id WHERE PT._id=(SELECT min(_id) from notepad_page WHERE notepad_id=NT._id) ORDER BY %s %s;",
                        NotepadDatabase.sortOrder(SortType.ST_NAME), "");
                // Projection, selection, selectionArgs and sortOrder are ignored here. Rows are
                // ordered by the name sort order with an empty direction, and passcode_enabled is
                // 1 when a passcode is set and 0 otherwise.
                return db.rawQuery(query, null);
        }

        return qBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return -1;
    }
}
