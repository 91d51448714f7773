/*
 * Base for undo snapshots that are backed by a file named after the item's id. Subclasses
 * implement load and save against getFile, which resolves the file lazily in the given directory
 * or, failing that, in the app's external cache directory. The static block and the constructors
 * fix the default directory and the id. isLoaded, isDiscardable and release are defaults that
 * subclasses override.
 */
package com.brivirel.notepad.data.memento;

import android.os.SystemClock;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.graphics.LayerType;
import com.brivirel.notepad.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MementoItem {

    /**
     * Captured once at class load. If the lookup throws, this stays null and the directory is
     * looked up again when a file is first needed.
     */
    private static String cacheDir = null;

    /**
     * Shared by all items and threads; the atomic increment keeps the id suffix unique.
     */
    private static final AtomicInteger created = new AtomicInteger();

    static {
        try {
            cacheDir = getCacheDirectory();
        } catch (Exception e) {
            cacheDir = null;
        }
    }

    protected final LayerType type;
    protected final String id;

    private String directory;
    private File cacheFile;

    protected MementoItem(LayerType type) {
        this(type, null);
    }

    protected MementoItem(LayerType type, String id) {
        this(type, id, cacheDir);
    }

    protected MementoItem(LayerType type, String id, String dir) {
        this.type = type;
        if (id != null) {
            this.id = id;
        } else {
            // Joins the two clocks as decimal digits; 5000 and 9000 give "50009000". A running count
            // follows, so items created in the same millisecond still get their own id and file.
            this.id = "" + SystemClock.elapsedRealtime() + System.currentTimeMillis() + "_" + created.incrementAndGet();
        }
        this.directory = dir;
    }

    /**
     * Passes the whole external cache directory to FileUtils.deleteRecursive, not just the memento
     * files; failures are reported, not thrown.
     */
    public static void clearCache() {
        try {
            FileUtils.deleteRecursive(getCacheDirectory());
        } catch (Exception e) {
            Logger.reportException(MementoItem.class, e);
        }
    }

    /**
     * Creates the default cache directory even when the item uses another directory. If the lookup
     * throws, for example because getExternalCacheDir returned null, the error is logged and
     * cacheFile stays null, which getFile then returns.
     */
    private void ensureCacheFile() {
        try {
            final File file = new File(getCacheDirectory());
            if (!file.exists()) {
                file.mkdirs();
            }

            if (directory == null) {
                directory = getCacheDirectory();
            }

            cacheFile = new File(directory, id);
        } catch (Exception e) {
            Logger.logException(getClass(), e);
        }
    }

    private static String getCacheDirectory() {
        return NotepadApplication.getInstance().getExternalCacheDir().getAbsolutePath();
    }

    protected File getFile() {
        if (cacheFile == null) {
            ensureCacheFile();
        }
        return cacheFile;
    }

    /**
     * Keeps the file name (the id) and points cacheFile at the new directory. The directory field
     * and any file already on disk are left as they are. If getFile returns null, the exception is
     * logged and nothing changes.
     */
    public void setDirectory(String dir) {
        try {
            cacheFile = new File(dir, getFile().getName());
        } catch (Exception e) {
            Logger.logException(getClass(), e);
        }
    }

    public LayerType getType() {
        return type;
    }

    public abstract void load() throws IOException;

    public abstract void save() throws IOException;

    public boolean isLoaded() {
        return false;
    }

    public boolean isDiscardable() {
        return false;
    }

    public String getId() {
        return id;
    }

    public void release() {
        // EMPTY
    }

}
