/*
 * Exercises NotepadRepository against a real SQLite database under Robolectric, the way the
 * screens call it. Each test makes its own notepads through create, which inserts the entity and
 * returns the same object, so the id that insert fills in can be used by the calls that follow.
 * Pages, passcodes, text boxes and image items are then written and read back as stored rows.
 * Sorted lists are read through names, which reduces each row to its title.
 */
package com.brivirel.notepad.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Rect;
import android.view.Gravity;

import com.brivirel.notepad.data.database.NotepadDatabase;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.entity.TextAttributes;
import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.preferences.sort.SortType;
import com.brivirel.notepad.view.textsettings.FontRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The data jobs through NotepadRepository, as the screens call it, on a real SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class NotepadRepositoryTest {

    private static Notepad create(String title, String template) {
        // The template id given here is what getTemplateId must return after the round trip.
        Notepad notepad = new Notepad(title, TemplateCatalog.findTemplate(template));
        // insert sets the new id on this same object; the tests read it from there and never query
        // for it.
        NotepadRepository.insert(notepad);
        return notepad;
    }

    private static List<String> names(SortType sortType) {
        List<String> names = new ArrayList<String>();
        // Rows arrive in the order sortType asks for. The cursor is closed after the walk so that
        // each call releases it.
        Cursor c = NotepadRepository.queryNotepads(sortType);
        while (c.moveToNext()) {
            // Only the title is kept, so whole orderings can be compared as plain string lists.
            names.add(NotepadDatabase.notepadFromCursor(c).getTitle());
        }
        c.close();
        return names;
    }

    @Test
    public void createFromTemplateGetsItsFirstPageFromTheTrigger() {
        // The test inserts no page itself, so the page counted below must come from the database.
        Notepad notepad = create("Groceries", "template9");

        assertTrue(notepad.getId() > 0);
        Notepad stored = NotepadRepository.getNotepad(notepad.getId());
        assertEquals("Groceries", stored.getTitle());
        assertEquals("template9", stored.getTemplateId());
        assertEquals(notepad.getWidth(), stored.getWidth());
        assertFalse(stored.isLocked());
        List<NotepadPage> pages = NotepadRepository.getPages(notepad.getId());
        assertEquals(1, pages.size());
        assertTrue(pages.get(0).isActive());
        // The notepad row points at its one page, and that page is flagged active.
        assertEquals(pages.get(0).getId(), stored.getPageId());
        // An id one past the only notepad gives null rather than an exception.
        assertNull(NotepadRepository.getNotepad(notepad.getId() + 1));
    }

    @Test
    public void listsSortByNameIgnoringCaseAndByLatestUpdate() {
        create("beta", "template1");
        Notepad alpha = create("Alpha", "template1");
        create("gamma", "template1");
        // The insertion order was beta, Alpha, gamma, so this order comes from the sort. "Alpha"
        // sorts ahead of "beta" whatever the case.
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), names(SortType.ST_NAME));

        alpha.setTitle("Alpha 2");
        NotepadRepository.update(alpha); // renaming stamps the update time: first by date
        // gamma was created last, so "Alpha 2" can lead the date order only because update stamped
        // a newer time.
        assertEquals("Alpha 2", names(SortType.ST_DATE).get(0));
        // The limit of 2 cuts the three notepads down to two rows.
        assertEquals(2, NotepadRepository.queryNotepadsByType(SortType.ST_NAME, 2).size());
    }

    @Test
    public void renameAndDelete() {
        Notepad notepad = create("Draft", "template1");
        notepad.setTitle("Final");
        NotepadRepository.update(notepad);
        assertEquals("Final", NotepadRepository.getNotepad(notepad.getId()).getTitle());

        long pageId = NotepadRepository.getLastPage(notepad.getId()).getId();
        // A text box on the page lets the test see that deleting the notepad also removes items of
        // its pages.
        NotepadRepository.saveTextItems(pageId, Arrays.asList(text("x", 0, 0)));
        NotepadRepository.delete(notepad);
        assertNull(NotepadRepository.getNotepad(notepad.getId()));
        // Deleting the notepad leaves no pages behind and, below, no text boxes under the old page
        // id.
        assertEquals(0, NotepadRepository.countPages(notepad.getId()));
        assertTrue(NotepadRepository.loadTextItems(pageId).isEmpty());
    }

    @Test
    public void passcodeIsSetCheckedAndClearedOnlyWhenRight() {
        long id = create("Secret", "template1").getId();
        // Setting a passcode is enough to mark the notepad locked when it is read again.
        NotepadRepository.updatePasscode(id, "1234");
        assertTrue(NotepadRepository.getNotepad(id).isLocked());
        assertTrue(NotepadRepository.checkPasscode(id, "1234"));
        assertFalse(NotepadRepository.checkPasscode(id, "4321"));

        // A wrong code returns false and leaves the lock in place. Only the right code clears it.
        assertFalse(NotepadRepository.clearPasscode(id, "0000"));
        assertTrue(NotepadRepository.getNotepad(id).isLocked());
        assertTrue(NotepadRepository.clearPasscode(id, "1234"));
        assertFalse(NotepadRepository.getNotepad(id).isLocked());
    }

    @Test
    public void addAndListPages() {
        long id = create("Pages", "template1").getId();
        long first = NotepadRepository.getPages(id).get(0).getId();
        // insertEmptyPage returns the id of the new page, which becomes the last one.
        long second = NotepadRepository.insertEmptyPage(id);

        assertEquals(2, NotepadRepository.countPages(id));
        assertEquals(second, NotepadRepository.getLastPage(id).getId());
        // The count runs up to and including the given page: first plus second gives 2.
        assertEquals(2, NotepadRepository.countPagesUpTo(id, second));
        // Adding a page does not move the active flag.
        assertEquals(first, NotepadRepository.getActivePage(id).getId());
        NotepadRepository.setActivePage(id, second);
        // setActivePage moves the flag, so the first page loses it and only one page stays active.
        assertEquals(second, NotepadRepository.getActivePage(id).getId());
        assertFalse(NotepadRepository.getPage(id, first).isActive());

        NotepadPage page = NotepadRepository.getPage(second);
        page.updateTimestamp();
        NotepadRepository.updatePage(page);
        // The thumbnail read back equals the one on the entity that was saved.
        assertEquals(page.getThumbnail(), NotepadRepository.getPage(id, second).getThumbnail());
    }

    /**
     * Builds a box 100 wide and 40 high at (x, y), with attributes set away from their defaults so
     * that each one's round trip can be seen.
     */
    private static TextItem text(String value, int x, int y) {
        TextAttributes attributes = new TextAttributes();
        attributes.setTextSize(18);
        attributes.setTextColor(0xFF112233);
        attributes.setFont(FontRegistry.getFont("system_serif"));
        attributes.setGravityHorizontal(Gravity.RIGHT);
        attributes.setGravityVertical(Gravity.BOTTOM);
        TextItem item = new TextItem(attributes);
        item.setText(value);
        item.setRect(new Rect(x, y, x + 100, y + 40));
        return item;
    }

    @Test
    public void savesAndLoadsTextBoxes() {
        long pageId = NotepadRepository.getPages(create("Text", "template1").getId()).get(0).getId();
        TextItem kept = text("kept", 10, 20);
        TextItem dropped = text("dropped", 0, 0);
        // Both boxes are new, so both are inserted, and they load back in the order they were
        // saved.
        NotepadRepository.saveTextItems(pageId, Arrays.asList(kept, dropped));

        List<TextItem> loaded = NotepadRepository.loadTextItems(pageId);
        assertEquals(2, loaded.size());
        TextItem first = loaded.get(0);
        assertEquals("kept", first.getText());
        assertEquals(10, first.getX());
        // The width comes from Rect(10, 20, 110, 60): 110 - 10 = 100.
        assertEquals(100, first.getWidth());
        assertEquals(0xFF112233, first.getAttributes().getColor());
        assertEquals("system_serif", first.getAttributes().getFont().getId());
        assertEquals(Gravity.BOTTOM, first.getAttributes().getGravityV());

        // a second save updates known boxes, inserts new ones and deletes the missing ones
        first.setText("edited");
        // first carries the id it was loaded with, so it is updated in place. "dropped" is absent
        // from this list, so it is deleted, and the box without an id is inserted.
        NotepadRepository.saveTextItems(pageId, Arrays.asList(first, text("new", 5, 5)));
        loaded = NotepadRepository.loadTextItems(pageId);
        assertEquals(2, loaded.size());
        assertEquals("edited", loaded.get(0).getText());
        // The update keeps the row id and does not make a new row.
        assertEquals(first.getId(), loaded.get(0).getId());
        assertEquals("new", loaded.get(1).getText());
    }

    @Test
    public void savesAndLoadsImageItems() {
        long pageId = NotepadRepository.getPages(create("Images", "template1").getId()).get(0).getId();
        ImageItem image = new ImageItem();
        image.setPageId(pageId);
        image.setImagePath("/images/a.png");
        image.setWidth(200);
        image.setHeight(100);
        image.setCenterX(300);
        image.setCenterY(400);
        // insert fills in the image's id, as it does for notepads.
        NotepadRepository.insertImageItem(image);
        assertTrue(image.getId() > 0);
        // The generated name uses the id after the last inserted image: if insert gave id 5, the
        // name is imported_image6.
        assertEquals("imported_image" + (image.getId() + 1), NotepadRepository.generateImageFileName());

        image.setRotationAngle(90);
        image.setZOrder(3);
        NotepadRepository.updateImageItem(image);
        List<ImageItem> images = NotepadRepository.getImageItems(pageId);
        assertEquals(1, images.size());
        ImageItem loaded = images.get(0);
        assertEquals(image, loaded);
        assertEquals("/images/a.png", loaded.getPath());
        assertEquals(90f, loaded.getRotationAngle(), 0f);
        assertEquals(3, loaded.getZOrder());
        // The stored rect keeps the width of 200 set above.
        assertEquals(200f, loaded.getRect().width(), 0f);

        // Deleting the loaded copy removes the row that the original inserted.
        NotepadRepository.deleteImageItem(loaded);
        assertTrue(NotepadRepository.getImageItems(pageId).isEmpty());
    }
}
