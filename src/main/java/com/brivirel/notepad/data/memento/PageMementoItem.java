/*
 * Ties a text layer snapshot to a stored page: load replaces the in-memory boxes with those kept
 * for the page's id, and save hands the same list back to NotepadRepository.
 */
package com.brivirel.notepad.data.memento;

import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.NotepadPage;

import java.io.IOException;

/**
 * The text boxes stored for a page, read back when the page opens.
 */
public class PageMementoItem extends TextLayerData {
    private final NotepadPage page;

    public PageMementoItem(NotepadPage page) {
        this.page = page;
    }

    @Override
    public void load() throws IOException {
        // Clearing first keeps repeated loads from duplicating boxes.
        clearItems();
        getItems().addAll(NotepadRepository.loadTextItems(page.getId()));
    }

    /** Stores the boxes the text layer put here when the page was saved. */
    @Override
    public void save() throws IOException {
        NotepadRepository.saveTextItems(page.getId(), getItems());
    }
}
