/*
 * A SQLiteOpenHelper subclass that hands table creation and column upgrades to static helpers in
 * NotepadDatabase. A fresh install runs createTables at version 3 directly, and an older file runs
 * only the upgrade steps it lacks.
 */
package com.brivirel.notepad.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brivirel.notepad.data.database.NotepadDatabase;

/**
 * Opens the notepad database. Version 1 had neither the size columns nor custom templates,
 * version 2 added the sizes, version 3 custom templates with the image and smart item tables.
 * Foreign keys are on, so deleting a notepad deletes its pages and their items.
 */
public class NotepadDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "notepad.db";
    public static final int DATABASE_VERSION = 3;

    public NotepadDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Set in onConfigure, so the constraint is on for the connection before onCreate or
        // onUpgrade runs.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        NotepadDatabase.createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The custom_template column goes first: re-saving the text for the sizes upgrade reads it.
        if (oldVersion < 3) {
            // A version 1 file runs both steps, the custom template step first, while a version 2
            // file runs only this one.
            NotepadDatabase.upgradeCustomTemplate(db);
        }
        if (oldVersion < 2) {
            NotepadDatabase.addSizeColumns(db);
        }
    }
}
