/*
 * Hosts HelpFragment, filling the activity's content view.
 */
package com.brivirel.notepad.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.brivirel.help.HelpFragment;

/**
 * The help screen, opened by the grid's Info button: it hosts the help library's HelpFragment.
 */
public class ActivityHelpMore extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds the fragment only on the first creation: after recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HelpFragment()).commit();
		}
	}
}
