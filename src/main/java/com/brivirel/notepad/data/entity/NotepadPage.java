/*
 * Holds one page's row: its ids, the active flag and the names of its three files, plus an
 * in-memory changed flag. updateTimestamp gives all three files new names with one shared version
 * before they are written, and getPaintData joins the paint name to the page folder. save stores
 * the row through NotepadRepository and clears the changed flag, which addHistoryItem sets.
 */
package com.brivirel.notepad.data.entity;

import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.memento.MementoItem;

/**
 * A page (table notepad_page). Its files lie in the page folder (Notepad.getPageFolderPath):
 * the page image (column snapshot), the paint data (snapshot_paint) and the thumbnail; their
 * names carry a version that updateTimestamp renews before each write.
 */
public class NotepadPage {

    private long id;
    private long notepadId;
    private boolean active;
    private String thumbnail;
    private String snapshot;
    private String snapshotPaint;
    private boolean changed;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /** Key of the progress shown for this page: its id. */
    public long getGuid() {
        return id;
    }

    public long getNotepadId() {
        return notepadId;
    }

    public void setNotepadId(long notepadId) {
        this.notepadId = notepadId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnailFileName() {
        return getThumbnail();
    }

    /** The thumbnail's current version: its file name, null before the first save. */
    public String getVersion() {
        return getThumbnail();
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getSnapshotName() {
        return getSnapshot();
    }

    public String getImageFileName() {
        return getSnapshot();
    }

    /** Name of the page, from its image file; null (blank) before the first save. */
    public String getName() {
        return getSnapshot();
    }

    public String getSnapshotPaint() {
        return snapshotPaint;
    }

    public void setSnapshotPaint(String snapshotPaint) {
        this.snapshotPaint = snapshotPaint;
    }

    public String getDataFileName() {
        return getSnapshotPaint();
    }

    /** Content of the page, its paint data file; null (blank) before the first save. */
    public String getContent() {
        return getSnapshotPaint();
    }

    /** Path of the paint data file, null before the first save. */
    public String getPaintData() {
        // Notepad 7, page 12 and paint_1000 give <external files>/notepads/7/12/paint_1000; null
        // while no paint file is named.
        return snapshotPaint == null ? null : Notepad.getPageFolderPath(notepadId, id) + snapshotPaint;
    }

    /** New file names for the next write, so caches keyed by name see new content. */
    public void updateTimestamp() {
        // One time value names all three files, so they always belong to the same save: 1000 gives
        // image_1000, paint_1000 and thumb_1000.png. Two calls in the same millisecond produce the
        // same names.
        long version = System.currentTimeMillis();
        snapshot = "image_" + version;
        snapshotPaint = "paint_" + version;
        thumbnail = "thumb_" + version + ".png";
    }

    /** Marks the page changed: it has history not yet saved. */
    public void addHistoryItem(MementoItem item) {
        // The item itself is not kept; only the flag changes.
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    /** Stores the page's file names. */
    public void save() {
        NotepadRepository.updatePage(this);
        // Cleared only after updatePage returns, so if storing throws, the page still counts as
        // changed.
        changed = false;
    }
}
