/*
 * Robolectric tests that drive each passcode job through real activities, the way a user would.
 * `launch` opens the splash and builds the grid from the intent the splash started. `tile` finds
 * the notepad's cell, `passcodeScreen` builds the passcode screen from the grid's next started
 * intent, `type` submits one entry, and `close` feeds the screen's result back to the grid.
 * Notepads are put into `NotepadRepository` before `launch`, so the grid lists them. `tile` must
 * run before `passcodeScreen`, because each reads the grid's queue of started intents in turn.
 */
package com.brivirel.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirel.notepad.data.TemplateCatalog;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The passcode jobs, each from the app's start through the grid and the passcode screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
public class ActivityPasscodeTest {

	/** AppPreferences keeps its instance across tests: each test starts on a fresh install. */
	@Before
	public void freshInstall() throws Exception {
		freshPreferences();
	}

	/**
	 * Public and static so that other test classes can reset the preferences the same way before
	 * their own tests.
	 */
	public static void freshPreferences() throws Exception {
		// Reads the private static field named "instance" by reflection; `getDeclaredField` throws
		// `NoSuchFieldException` if that field does not exist, which fails the test.
		Field instance = AppPreferences.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The first null is the receiver, which a static field ignores; the second clears the kept
		// instance so no preferences carry over from an earlier test.
		instance.set(null, null);
	}

	/** Opens the app from its launcher and returns the grid that the splash starts. */
	static ActivityNotePadGrid launch() {
		// A main, launcher-category intent, like the one the home screen sends, so the splash
		// takes its normal start path.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity splash = Robolectric.buildActivity(ActivitySplash.class, launcher).setup().get();
		// Takes the intent the splash started off the shadow's queue; the grid is then built from
		// exactly that intent with its extras.
		Intent intent = shadowOf(splash).getNextStartedActivity();
		// `visible()` attaches the grid's window, so its views are laid out and the tiles can be
		// found and clicked.
		ActivityNotePadGrid grid = Robolectric.buildActivity(ActivityNotePadGrid.class, intent).setup().visible().get();
		settle();
		return grid;
	}

	/**
	 * Runs the main looper ten times with 30 ms of real sleep between runs, about 300 ms in all,
	 * so work finished on other threads can post back and be run.
	 */
	static void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				// An interrupted sleep becomes a test failure, so callers need not declare
				// `InterruptedException`.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Inserts a notepad titled "Secret", the title `tile` searches for; with a null passcode the
	 * notepad stays unlocked.
	 */
	static Notepad notepad(String passcode) {
		Notepad notepad = new Notepad("Secret", TemplateCatalog.getDefaultTemplate());
		NotepadRepository.insert(notepad);
		if (passcode != null) {
			// Sets the passcode by the id the inserted notepad carries, so this must follow
			// `insert`.
			NotepadRepository.updatePasscode(notepad.getId(), passcode);
		}
		return notepad;
	}

	/** The grid's tile of the (one) notepad, in edit mode when asked, past the guide of the first start. */
	static View tile(ActivityNotePadGrid grid, boolean editMode) {
		// The grid's first started activity on a fresh install must be the guide; reading it also
		// drops it from the queue, so a later `getNextStartedActivity` sees the passcode screen's
		// intent.
		assertEquals(ActivityGuide.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());
		if (editMode) {
			((ViewGroup) grid.findViewById(R.id.right_panel)).getChildAt(0).performClick();
			// Lets the grid redraw its tiles in edit mode before they are searched, so their lock
			// and delete buttons can be clicked.
			settle();
		}
		ViewGroup cells = (ViewGroup) grid.findViewById(R.id.gridview);
		// Only laid-out children are seen, which the visible grid and the tall screen qualifiers
		// allow; the first cell whose title reads "Secret" wins.
		for (int i = 0; i < cells.getChildCount(); i++) {
			TextView title = (TextView) cells.getChildAt(i).findViewById(R.id.note_title);
			if (title != null && "Secret".contentEquals(title.getText())) {
				return cells.getChildAt(i);
			}
		}
		throw new AssertionError("no tile");
	}

	/** The passcode screen the grid started, with the grid's intent. */
	static ActivityPasscode passcodeScreen(Activity grid) {
		// Must come after the click that asks for a passcode, and the started intent must target
		// `ActivityPasscode`; the screen gets that intent with the grid's extras.
		Intent intent = shadowOf(grid).getNextStartedActivity();
		assertEquals(ActivityPasscode.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityPasscode.class, intent).setup().get();
	}

	/**
	 * One call is one entry: the text is replaced, not appended, and OK is pressed once.
	 */
	static void type(Activity screen, String passcode) {
		((EditText) screen.findViewById(R.id.passcode_input)).setText(passcode);
		screen.findViewById(R.id.passcode_ok).performClick();
	}

	static String shown(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Hands the screen's result back to the grid, as Android does when it closes. */
	static void close(ActivityNotePadGrid grid, ActivityPasscode screen) {
		// Only a finished screen has a result to hand back. The screen's own intent is passed as
		// the request, so the shadow can match it to the grid's earlier `startActivityForResult`
		// and call the grid's `onActivityResult`.
		assertTrue(screen.isFinishing());
		shadowOf(grid).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	/**
	 * The first entry moves the prompt to the confirm text; the matching second entry finishes
	 * with the passcode as a result extra. The grid then locks the notepad and offers to mail the
	 * passcode.
	 */
	@Test
	public void locksANotepadWithAPasscodeTypedTwice() {
		Notepad notepad = notepad(null);
		ActivityNotePadGrid grid = launch();
		tile(grid, true).findViewById(R.id.lock_btn).performClick();
		ActivityPasscode screen = passcodeScreen(grid);
		assertEquals(screen.getString(R.string.passcode_new), shown(screen, R.id.passcode_prompt));
		type(screen, "1234");
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.passcode_confirm), shown(screen, R.id.passcode_prompt));
		type(screen, "1234");
		assertEquals("1234", shadowOf(screen).getResultIntent().getStringExtra("notepad_passcode"));
		close(grid, screen);

		assertTrue(NotepadRepository.getNotepad(notepad.getId()).isLocked());
		assertTrue(NotepadRepository.checkPasscode(notepad.getId(), "1234"));
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(grid.getString(R.string.passcode_on), shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The started activity is a chooser, and the mail intent it offers is wrapped in its
		// `EXTRA_INTENT`.
		Intent mail = shadowOf(grid).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("1234"));
	}

	/**
	 * A wrong entry keeps the screen open with an error. The right one closes it, and the grid
	 * starts `ActivityPaint` for that notepad with "notepad_open" set.
	 */
	@Test
	public void opensALockedNotepadOnlyWithTheRightPasscode() {
		Notepad notepad = notepad("2468");
		ActivityNotePadGrid grid = launch();
		View tile = tile(grid, false);
		AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.gridview);
		// An item click on the adapter view at the tile's position, as a tap on a tile in normal
		// mode; the id argument 0 is not checked here.
		cells.performItemClick(tile, cells.getPositionForView(tile), 0);
		ActivityPasscode screen = passcodeScreen(grid);
		assertEquals(screen.getString(R.string.passcode_enter), shown(screen, R.id.passcode_prompt));
		type(screen, "1111");
		assertFalse(screen.isFinishing());
		assertEquals(screen.getString(R.string.passcode_wrong), shown(screen, R.id.passcode_error));

		type(screen, "2468");
		close(grid, screen);
		Intent editor = shadowOf(grid).getNextStartedActivity();
		assertEquals(ActivityPaint.class.getName(), editor.getComponent().getClassName());
		assertEquals(notepad.getId(), ((Notepad) editor.getSerializableExtra("notepad_entity")).getId());
		assertTrue(editor.getBooleanExtra("notepad_open", false));
	}

	/**
	 * Deleting asks for a confirmation dialog first; the passcode screen comes only after its
	 * positive button, and the notepad is gone only after the right passcode.
	 */
	@Test
	public void deletesALockedNotepadOnceThePasscodeIsRight() {
		Notepad notepad = notepad("2468");
		ActivityNotePadGrid grid = launch();
		tile(grid, true).findViewById(R.id.delete_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		ActivityPasscode screen = passcodeScreen(grid);
		type(screen, "1111");
		assertFalse(screen.isFinishing());
		type(screen, "2468");
		close(grid, screen);
		assertNull(NotepadRepository.getNotepad(notepad.getId()));
	}

	@Test
	public void removesThePasscodeOfALockedNotepadOnceEntered() {
		Notepad notepad = notepad("2468");
		// A newly inserted notepad already has a first page; giving it a thumbnail shows whether
		// the tile later draws the page or the lock cover.
		NotepadPage saved = NotepadRepository.getPages(notepad.getId()).get(0);
		saved.setThumbnail("thumbnail.png");
		NotepadRepository.updatePage(saved);
		ActivityNotePadGrid grid = launch();
		View tile = tile(grid, true);
		tile.findViewById(R.id.lock_btn).performClick();
		ActivityPasscode screen = passcodeScreen(grid);
		assertEquals(screen.getString(R.string.passcode_remove), shown(screen, R.id.passcode_prompt));
		type(screen, "1111");
		assertFalse(screen.isFinishing());
		assertTrue(NotepadRepository.getNotepad(notepad.getId()).isLocked());

		type(screen, "2468");
		close(grid, screen);
		assertFalse(NotepadRepository.getNotepad(notepad.getId()).isLocked());
		// Back in the grid, the tile shows its paper again behind the page, not the lock cover.
		grid.onResume();
		settle();
		assertEquals(TemplateCatalog.getDefaultTemplate().getPreviewResId(),
				shadowOf(tile.findViewById(R.id.thumbnail).getBackground()).getCreatedFromResId());
		// No "passcode on" offer for a removed passcode.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void passcodesTypedTwiceDifferentlyOrEmptyAreRefused() {
		Notepad notepad = notepad(null);
		// The notepad is read back from the repository, so the extra carries its stored, unlocked
		// state; no grid is involved.
		Intent intent = new Intent().putExtra("notepad_entity", NotepadRepository.getNotepad(notepad.getId()));
		ActivityPasscode screen = Robolectric.buildActivity(ActivityPasscode.class, intent).setup().get();
		// An empty entry is refused with its own error, and the prompt stays on asking for a new
		// passcode.
		type(screen, "");
		assertEquals(screen.getString(R.string.passcode_empty), shown(screen, R.id.passcode_error));
		assertEquals(screen.getString(R.string.passcode_new), shown(screen, R.id.passcode_prompt));

		type(screen, "1234");
		// A confirmation that differs from the first entry shows the mismatch error and drops back
		// to asking for a new passcode.
		type(screen, "4321");
		assertEquals(screen.getString(R.string.passcode_mismatch), shown(screen, R.id.passcode_error));
		assertEquals(screen.getString(R.string.passcode_new), shown(screen, R.id.passcode_prompt));
		// The next entry is a first one again: it does not match the earlier "4321".
		type(screen, "4321");
		assertFalse(screen.isFinishing());
		assertFalse(NotepadRepository.getNotepad(notepad.getId()).isLocked());
	}
}
