/*
 * Snapshot of paint-layer pixels held in a ByteBuffer, together with the rectangle it covers,
 * moved between memory and its cache file. save writes the buffer and then drops it, unless a
 * caller has asked for it; load maps the file back read-only. Two flags guarded by the object lock
 * coordinate the saver thread with undo and redo. isDiscardable marks the buffer as wanted,
 * getBuffer and load clear that mark, and release frees the buffer only once it has been written
 * to or read from disk.
 */
package com.brivirel.notepad.data.memento;

import android.graphics.Rect;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.graphics.LayerType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PaintMementoItem extends MementoItem {

    private ByteBuffer buffer;

    private Rect rect;

    // Set while the buffer is wanted by a caller and must not be dropped after saving
    private boolean pendingUse;
    // Set once the buffer has been written to or read from its file
    private boolean persisted;

    public PaintMementoItem() {
        super(LayerType.PAINT);

        pendingUse = false;
        persisted = false;
    }

    public PaintMementoItem(String identifier, String dir) {
        super(LayerType.PAINT, identifier, dir);
    }

    public void setData(ByteBuffer buffer, Rect rect) {
        this.buffer = buffer;
        this.rect = rect;
    }

    @Override
    public boolean isLoaded() {
        return buffer != null;
    }

    /**
     * Has a side effect: it marks the buffer as wanted, so a save running meanwhile keeps it.
     * Returns true when the data is only on disk and must be loaded.
     */
    @Override
    public synchronized boolean isDiscardable() {
        pendingUse = true;
        return buffer == null;
    }

    @Override
    public void load() throws IOException {
        RandomAccessFile rf = null;
        FileChannel ch = null;
        try {
            File file = getFile();
            if (file == null || !file.exists()) {
                throw new FileNotFoundException("History file not found: " + id);
            }
            rf = new RandomAccessFile(file, "r"); //$NON-NLS-1$
            ch = rf.getChannel();
            // The mapping stays valid after the channel and file are closed below, so the buffer
            // can still be read later.
            buffer = ch.map(FileChannel.MapMode.READ_ONLY, 0, ch.size());

            synchronized (this) {
                persisted = true;
                pendingUse = false;

            }
        } catch (Exception e) {
            Logger.error("Memento:PaintMementoItem", e.getMessage(), e);
            throw e;
        } finally {
            if (ch != null) {
                ch.close();
            }
            if (rf != null) {
                rf.close();
            }
        }

    }

    @Override
    public void save() throws IOException {
        RandomAccessFile rf = null;
        FileChannel ch = null;
        try {
            File file = getFile();
            if (file == null) {
                throw new FileNotFoundException("History file not found: " + id);
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            rf = new RandomAccessFile(file, "rw");
            ch = rf.getChannel();

            // Maps exactly buffer.capacity() bytes, growing the file if needed; after the rewind,
            // put copies from position 0 up to the buffer's limit. buffer must not be null here,
            // and the saver only calls save when isLoaded is true.
            final ByteBuffer out = ch.map(FileChannel.MapMode.READ_WRITE, 0, buffer.capacity());
            ((Buffer) buffer).position(0);
            out.put(buffer);

            synchronized (this) {
                persisted = true;
                // Frees the memory now that the data is on disk, unless isDiscardable has flagged
                // it as wanted since the last getBuffer or load.
                if (!pendingUse) {
                    buffer = null;
                }

            }
        } finally {
            if (ch != null) {
                ch.close();
            }
            if (rf != null) {
                rf.close();
            }
        }

    }

    @Override
    public synchronized void release() {
        // Dropping a buffer that was never persisted would lose the snapshot, so unsaved data is
        // kept.
        if (persisted) {
            buffer = null;
        }
    }

    public synchronized ByteBuffer getBuffer() {
        pendingUse = false;
        return buffer;
    }

    public Rect getRect() {
        return rect;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("mIdentifier: ").append(id).append(", Rect: ").append(rect); //$NON-NLS-1$ //$NON-NLS-2$
        return builder.toString();
    }

}
