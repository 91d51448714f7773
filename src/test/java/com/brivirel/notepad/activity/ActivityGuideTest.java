package com.brivirel.notepad.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.brivirel.notepad.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run guide. */
@RunWith(RobolectricTestRunner.class)
public class ActivityGuideTest {

	@Test
	public void stepsThroughItsPagesAndClosesBackToItsOpener() {
		Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityGuide.a(opener, false);
		Intent started = shadowOf(opener).getNextStartedActivity();
		ActivityGuide guide = Robolectric.buildActivity(ActivityGuide.class, started).setup().get();

		Button next = (Button) guide.findViewById(R.id.guide_next);
		TextView text = (TextView) guide.findViewById(R.id.guide_text);
		assertEquals(guide.getString(R.string.guide_page_1), text.getText().toString());
		next.performClick();
		assertEquals(guide.getString(R.string.guide_page_2), text.getText().toString());
		next.performClick();
		assertEquals(guide.getString(R.string.guide_page_3), text.getText().toString());
		assertEquals(guide.getString(R.string.guide_close), next.getText().toString());
		assertFalse(guide.isFinishing());
		next.performClick();
		assertTrue(guide.isFinishing());
		assertFalse(opener.isFinishing());
	}
}
