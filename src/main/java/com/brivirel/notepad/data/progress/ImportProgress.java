/*
 * Names the page a progress wait is for; being Serializable, it can be kept in saved state.
 */
package com.brivirel.notepad.data.progress;

import java.io.Serializable;

/**
 * A wait for a page whose files are still being written. SaveProgressActivity keeps it, also
 * across a restart of the activity, until the page's save broadcast arrives.
 */
public class ImportProgress implements Serializable {
    public long pageId;

    public ImportProgress(long pageId) {
        this.pageId = pageId;
    }
}
