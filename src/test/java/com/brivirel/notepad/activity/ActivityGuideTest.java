/*
 * Checks, from a fresh preference state, that the grid's first start opens ActivityGuide. Its
 * button steps through three pages and then closes only the guide, and a later launch opens
 * nothing.
 */
package com.brivirel.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.brivirel.notepad.free.R;
import com.brivirel.notepad.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The first-run guide, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
public class ActivityGuideTest {

	@Before
	public void freshInstall() throws Exception {
		// Runs before each test so the first-start state is back, which the guide opening depends
		// on.
		ActivityPasscodeTest.freshPreferences();
	}

	@Test
	public void opensOnTheVeryFirstStartOnlyAndClosesBackToTheGrid() {
		ActivityNotePadGrid grid = ActivityPasscodeTest.launch();
		Intent started = shadowOf(grid).getNextStartedActivity();
		assertEquals(ActivityGuide.class.getName(), started.getComponent().getClassName());
		// The grid has already used up the first start, so this check returns false.
		assertFalse(AppPreferences.getInstance().checkAndClearFirstStart(false));

		ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class, started).setup().get();
		Button next = (Button) guide.findViewById(R.id.guide_next);
		TextView text = (TextView) guide.findViewById(R.id.guide_text);
		assertEquals(guide.getString(R.string.guide_page_1), text.getText().toString());
		next.performClick();
		assertEquals(guide.getString(R.string.guide_page_2), text.getText().toString());
		next.performClick();
		assertEquals(guide.getString(R.string.guide_page_3), text.getText().toString());
		// On the third page the button reads close, and only the third click finishes the guide;
		// the grid under it stays.
		assertEquals(guide.getString(R.string.guide_close), next.getText().toString());
		assertFalse(guide.isFinishing());
		next.performClick();
		assertTrue(guide.isFinishing());
		assertFalse(grid.isFinishing());

		// A second launch starts no activity, so the guide is shown once.
		assertNull(shadowOf(ActivityPasscodeTest.launch()).getNextStartedActivity());
	}
}
