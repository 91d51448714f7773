/*
 * Runs one passcode screen whose behaviour onCreate fixes from two extras: the notepad and the
 * notepad_open flag. Each press of the OK button goes through onPasscodeEntered, which picks one
 * of three flows: check against the stored passcode, clear it, or set a new one in two steps. The
 * firstEntry field carries the first typing from one press to the next in the set flow. Only the
 * success paths finish the activity, and every failure stays on screen with a message in the error
 * view.
 */
package com.brivirel.notepad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.free.R;

import java.io.Serializable;

/**
 * Asks for the passcode of the notepad in the notepad_entity extra.
 * With notepad_open (open or delete a locked notepad) it returns the extras it was given once
 * the passcode is right. Without it, it sets a new passcode, typed twice, and returns it as
 * notepad_passcode; on a locked notepad it removes the passcode once it is entered.
 * A wrong passcode is refused on screen; back returns RESULT_CANCELED.
 */
public class ActivityPasscode extends Activity {

	/**
	 * Precondition: the intent carries notepad_entity, since every flow calls isLocked or getId on
	 * it.
	 */
	private Notepad notepad;
	private boolean open;
	/**
	 * The first typing of a new passcode, or null when the next press is the first of the pair. It
	 * is not written to any saved state, so a restart of the activity begins the pair again.
	 */
	private String firstEntry;

	private TextView prompt;
	private EditText input;
	private TextView error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		notepad = (Notepad) getIntent().getSerializableExtra("notepad_entity");
		open = getIntent().getBooleanExtra("notepad_open", false);

		prompt = (TextView) findViewById(R.id.passcode_prompt);
		input = (EditText) findViewById(R.id.passcode_input);
		error = (TextView) findViewById(R.id.passcode_error);
		// The prompt tests the same things in the same order as onPasscodeEntered, so open wins
		// over the locked state: a locked notepad started with notepad_open asks for entry, not
		// removal.
		prompt.setText(open ? R.string.passcode_enter : notepad.isLocked() ? R.string.passcode_remove : R.string.passcode_new);

		findViewById(R.id.passcode_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPasscodeEntered();
			}
		});
	}

	private void onPasscodeEntered() {
		String passcode = input.getText().toString();
		// The field is emptied on every press, right or wrong, so each attempt starts blank and
		// the confirm step is typed afresh.
		input.setText("");
		// An empty entry is refused before any flow, so it never counts as a first typing and
		// never reaches the repository.
		if (passcode.length() == 0) {
			error.setText(R.string.passcode_empty);
		} else if (open) {
			if (NotepadRepository.checkPasscode(notepad.getId(), passcode)) {
				// The extras (notepad_entity, notepad_open, MODE) go back for the grid to hand on.
				setResult(RESULT_OK, new Intent().putExtras(getIntent()));
				finish();
			} else {
				error.setText(R.string.passcode_wrong);
			}
		} else if (notepad.isLocked()) {
			if (NotepadRepository.clearPasscode(notepad.getId(), passcode)) {
				// No result: the grid reloads on resume, and its OK result announces a passcode set.
				finish();
			} else {
				error.setText(R.string.passcode_wrong);
			}
		} else if (firstEntry == null) {
			// First press of the set flow: typing 1234 keeps it here and asks for confirmation,
			// and nothing is stored yet.
			firstEntry = passcode;
			error.setText("");
			prompt.setText(R.string.passcode_confirm);
		} else if (!firstEntry.equals(passcode)) {
			// A mismatch such as 1234 then 1243 drops the first typing, so the pair starts over.
			firstEntry = null;
			error.setText(R.string.passcode_mismatch);
			prompt.setText(R.string.passcode_new);
		} else {
			// Both typings matched: the passcode is stored under the notepad's id, then the
			// notepad and the typed passcode go back to the caller.
			NotepadRepository.updatePasscode(notepad.getId(), passcode);
			Intent data = new Intent();
			data.putExtra("notepad_entity", (Serializable) notepad);
			data.putExtra("notepad_passcode", passcode);
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
