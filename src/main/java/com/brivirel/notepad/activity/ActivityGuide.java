/*
 * Steps through three pictures with their texts. page indexes both arrays, and the button advances
 * it or, on the last page, finishes the activity.
 */
package com.brivirel.notepad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivirel.notepad.free.R;

/**
 * The welcome guide: a few pages stepped through with the button, the last one closes it.
 */
public class ActivityGuide extends Activity {

	/**
	 * PICTURES and TEXTS must stay the same length, since showPage indexes both with page and the
	 * last page is found from PICTURES.length.
	 */
	private static final int[] PICTURES = { R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3 };
	private static final int[] TEXTS = { R.string.guide_page_1, R.string.guide_page_2, R.string.guide_page_3 };

	private int page;

	/**
	 * Opens the guide over the given activity, which it returns to when closed. firstRun is true
	 * when the grid opens it on the first start; the guide is the same either way.
	 */
	public static void start(Activity activity, boolean firstRun) {
		// firstRun does not change the intent.
		activity.startActivity(new Intent(activity, ActivityGuide.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		findViewById(R.id.guide_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three pages the clicks go from 0 to 1 to 2, and the next click closes the
				// guide.
				if (page == PICTURES.length - 1) {
					finish();
				} else {
					page++;
					showPage();
				}
			}
		});
		showPage();
	}

	/**
	 * Also relabels the button, so the last page shows the close text.
	 */
	private void showPage() {
		((ImageView) findViewById(R.id.guide_picture)).setImageResource(PICTURES[page]);
		((TextView) findViewById(R.id.guide_text)).setText(TEXTS[page]);
		((Button) findViewById(R.id.guide_next)).setText(page == PICTURES.length - 1 ? R.string.guide_close : R.string.guide_next);
	}
}
