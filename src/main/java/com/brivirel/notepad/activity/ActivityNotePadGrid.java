/*
 * Shows the user's notepads in a sticky-header grid that a cursor loader fills, with a create tile
 * at position 0, and sends each tap to creating, opening, renaming, locking, deleting or exporting
 * a notepad. Creation goes through noteCreateListener, which inserts a notepad, opens an image
 * picker, or inserts one and copies a template file in the background. Opening goes through
 * openNotepad: locked notepads pass the passcode screen first, and onActivityResult forwards them
 * to the paint screen. Any change to the data is shown by reloadNotepads, whose new cursor arrives
 * asynchronously in onLoadFinished and updateCursor.
 */
package com.brivirel.notepad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivirel.appmessages.AppMessagesManager;
import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.core.AppConfig;
import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Market;
import com.brivirel.notepad.core.analytics.Analytics;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.activity.analytics.DialogFactory;
import com.brivirel.notepad.activity.analytics.ImportDataTask;
import com.brivirel.notepad.activity.analytics.NotepadActionListener;
import com.brivirel.notepad.activity.analytics.NotepadGridAdapter;
import com.brivirel.notepad.activity.analytics.SaveProgressActivity;
import com.brivirel.notepad.activity.analytics.SessionTracker;
import com.brivirel.notepad.export.NotepadExporter;
import com.brivirel.notepad.service.background.BackgroundService;
import com.brivirel.notepad.data.TemplateCatalog.Template;
import com.brivirel.notepad.data.progress.ImportProgress;
import com.brivirel.notepad.data.progress.NotepadPageItem;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.preferences.sort.SortType;
import com.brivirel.notepad.utils.DialogUtils;
import com.brivirel.notepad.utils.FileUtils;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.LayerWrapper;
import com.brivirel.notepad.view.NoteCreation;
import com.brivirel.notepad.view.SortOrderView;
import com.brivirel.notepad.view.notecreatedialog.NoteCreateDialog;
import com.brivirel.notepad.view.toolbar.HeaderBar;
import com.brivirel.notepad.view.utils.TouchOutsiderLayout;
import com.brivirel.notepad.xternal.AdAdapterCallback;
import com.brivirel.notepad.xternal.AdViewCreator;
import com.brivirel.notepad.xternal.advert.MoPubAdLoadedEvent;
import com.brivirel.notepad.xternal.advert.mopub.MoPubManager;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionManager;
import com.brivirel.notepad.xternal.eventtrack.EventTrackExtensionModule;
import com.brivirel.notepad.xternal.freevariant.FreeVariantExtensionManager;
import com.brivirel.notepad.xternal.inter.InterstitialAdManager;
import com.brivirel.notepad.xternal.inter.SessionUtil;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * The one instance is the listener for everything it implements: loader callbacks for the notepad
 * cursor, grid clicks and long clicks, the adapter's delete, lock and rename actions, sort
 * changes, touches outside the grid, and ad-view updates.
 */
@SuppressWarnings("deprecation")
public class ActivityNotePadGrid extends SaveProgressActivity implements LoaderManager.LoaderCallbacks,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, NotepadActionListener,
		SortOrderView.OnSortTypeChangeListener, TouchOutsiderLayout.OnTouchOutsideListener, AdAdapterCallback {

	/**
	 * Request codes for startActivityForResult, which onActivityResult branches on.
	 * REQUEST_CREATE_NOTEPAD is used both for opening the paint screen directly and for forwarding
	 * a notepad that was just unlocked.
	 */
	private static final int REQUEST_OPEN_NOTEPAD = 111;
	private static final int REQUEST_DELETE_NOTEPAD = 112;
	private static final int REQUEST_SET_PASSCODE = 113;
	private static final int REQUEST_CREATE_NOTEPAD = 114;
	private static final int REQUEST_CREATE_CUSTOM = 116;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and shown through
	 * ViewUtils.showDialogSafely.
	 */
	private static final int DIALOG_NOTE_CREATE = 1;
	private static final int DIALOG_WINBACK_PREDICTION = 2;

	/**
	 * Set the first time onResume needs the import and never cleared, so later resumes do not
	 * start a second import.
	 */
	private ImportDataTask freeVersionTask;

	/**
	 * Replaced whenever import progress is enabled; the old dialog is dismissed first.
	 */
	private ProgressDialog importProgressDialog;
	private StickyGridHeadersGridView gridView;
	private NotepadGridAdapter adapter;
	private TextView editButton;
	private TouchOutsiderLayout touchOutsider;
	private AppPreferences gridSettings;
	/**
	 * Read once in onCreate and passed to both the grid and the adapter, so both use the same
	 * width.
	 */
	private int columnWidth;

	/**
	 * Used by the grid's touch listener. Both start false, so the listener passes every event
	 * through unless gridTouchEnabled is set.
	 */
	private boolean scrolling = false;
	private boolean gridTouchEnabled = false;

	/**
	 * Set by onLockClick before the passcode screen opens and cleared by onActivityResult. While
	 * it is true, exitEditMode does nothing.
	 */
	private boolean passcodeRequested = false;

	/**
	 * Three outcomes. A hidden template is copied from its file by createNotepadFromFile. A
	 * visible template named template_custom opens an image picker and stops. Any other visible
	 * template is inserted and opened at once. handleExternalIntent also calls this with a
	 * Template built from an image path.
	 */
	private NoteCreation.OnNoteCreateListener noteCreateListener = new NoteCreation.OnNoteCreateListener() {

		@Override
		public void onNoteCreated(String noteTitle, Template template) {
			if (!template.isHidden()) {
				if ("template_custom".equals(template.getName())) {
					Intent intentPicker = new Intent();
					intentPicker.setType("image/*");
					intentPicker.setAction(Intent.ACTION_GET_CONTENT);
					// The picked image comes back in onActivityResult under REQUEST_CREATE_CUSTOM,
					// which hands it to handleExternalIntent.
					startActivityForResult(Intent.createChooser(intentPicker, "Select Picture"), REQUEST_CREATE_CUSTOM);
					return;
				}
				Analytics.trackTemplate(getText(template.getTitleResId()).toString());
				Notepad notepad = new Notepad(noteTitle, template);
				NotepadRepository.insert(notepad);
				// A null type means the paint screen gets no MODE extra.
				openNotepad(notepad, null);
			} else {
				createNotepadFromFile(noteTitle, template);
			}
		}
	};

	/**
	 * Copies a template image off the main thread for a notepad that is already inserted. The
	 * activity is held weakly, so a pending task does not keep it alive. If the activity is gone
	 * by onPostExecute, the task returns without opening or deleting the notepad.
	 */
	private static class TemplateCopyTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog progressDialog;
		private File file;
		private Notepad notepad;
		private WeakReference<ActivityNotePadGrid> gridRef;

		private TemplateCopyTask(File file, Notepad notepad, ActivityNotePadGrid grid) {
			super();
			this.file = file;
			this.notepad = notepad;
			this.gridRef = new WeakReference<ActivityNotePadGrid>(grid);
		}

		protected Boolean doInBackground(Void... params) {
			// A null return from copyTemplate, or a file that does not exist afterwards, counts as
			// failure.
			File imageFile = FileUtils.copyTemplate(file, notepad.getId());
			return imageFile != null && imageFile.exists();
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ActivityNotePadGrid grid = gridRef.get();
			if (grid == null) {
				return;
			}
			// progressDialog stays null if the activity was already gone in onPreExecute.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result) {
				Analytics.trackTemplate("template_custom");
				// An empty MODE string is passed, unlike the null used for other templates, so
				// ActivityPaint does receive a MODE extra.
				grid.openNotepad(notepad, "");
			} else {
				// The notepad inserted before the copy is removed again, and the user is told the
				// copy failed.
				ViewUtils.deleteNotepad(notepad);
				Toast.makeText(grid, R.string.creating_template_fail, Toast.LENGTH_LONG).show();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			Activity context = gridRef.get();
			if (context == null) {
				return;
			}
			// The dialog is indeterminate and cancelable. Cancelling it only closes the dialog;
			// the copy keeps running.
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.creating_template), true, true);

		}
	}

	/**
	 * Shared by the banner extension view and by both layout views wired up in setupGrid; each one
	 * opens the upgrade dialog.
	 */
	private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFactory.showUpgrade(ActivityNotePadGrid.this);
        }
    };

	/**
	 * A null view, which getCurrentFocus can return, is ignored. Otherwise the keyboard is hidden
	 * for that view's window.
	 */
	public static void hideSoftInput(Context context, View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * add action buttons to the right panel of header bar
	 */
	private void addActionButtons(ViewGroup group) {
		// Starts GONE; updateCursor shows it only when the cursor has rows.
		editButton = new TextView(this);
		editButton.setText(R.string.edit);
		editButton.setTypeface(AppFonts.getInstance().typeface);
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// toggleEditMode returns the new state, so true means edit mode just turned on and
				// the label becomes Done.
				if (adapter.toggleEditMode()) {
					editButton.setText(R.string.done);
				} else {
					editButton.setText(R.string.edit);
					hideSoftInput(ActivityNotePadGrid.this, getCurrentFocus());
				}
				// Makes the grid rebind its tiles in the new mode.
				adapter.notifyDataSetChanged();
			}
		});
		editButton.setTextColor(getResources().getColorStateList(R.color.sl_action_bar_btn_text_color));
		editButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.action_bar_btn_text_size));

		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		int padding = (int) getResources().getDimension(R.dimen.action_bar_btn_text_margin);

		editButton.setPadding(padding, 0, padding, 0);
		editButton.setLayoutParams(textParams);
		editButton.setIncludeFontPadding(false);
		editButton.setGravity(Gravity.CENTER);
		editButton.setVisibility(View.GONE);
		group.addView(editButton);

		// add to TouchOutsiderLayout
		touchOutsider.addInsideView(editButton);

		// Minimum sizes are zeroed so the button takes its size from the image and the shared
		// layout params.
		ImageButton helpButton = new ImageButton(this);
		helpButton.setMinimumHeight(0);
		helpButton.setMinimumWidth(0);

		helpButton.setImageResource(R.drawable.sl_btn_info);
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityNotePadGrid.this, ActivityHelpMore.class);
				startActivity(intent);
			}
		});
		// With no background drawable, only the state-list image is drawn.
		helpButton.setBackgroundDrawable(null);
		helpButton.setLayoutParams(textParams);

		group.addView(helpButton);
	}

	/**
	 * Records the notepad as last used before routing it. Locked notepads go to ActivityPasscode
	 * with notepad_open set; others go straight to ActivityPaint. A null notepad does nothing.
	 */
	private void openNotepad(Notepad notepad, String type) {
		if (notepad != null) {
			gridSettings.setLastNotepadUsed(notepad.getId());
			if (notepad.isLocked()) {
				Intent intent = new Intent(this, ActivityPasscode.class);
				intent.putExtra("notepad_open", true);
				intent.putExtra("notepad_entity", (Serializable) notepad);
				if (type != null) {
					intent.putExtra("MODE", type);
				}
				startActivityForResult(intent, REQUEST_OPEN_NOTEPAD);
			} else {
				Intent intent = new Intent(this, ActivityPaint.class);
				intent.putExtra("notepad_entity", (Serializable) notepad);
				if (type != null) {
					intent.putExtra("MODE", type);
				}
				// onActivityResult answers this code only by calling AppMessagesManager.onEvent.
				startActivityForResult(intent, REQUEST_CREATE_NOTEPAD);
			}
		}
	}

	/**
	 * The notepad is inserted before the copy so that it has an id. The task passes that id to
	 * FileUtils.copyTemplate and deletes the notepad if the copy fails.
	 */
	private void createNotepadFromFile(String noteTitle, Template template) {
		File fileTemplate = new File(template.getFileName());
		Notepad notepad = new Notepad(noteTitle, template);
		// Only the file's name is stored on the notepad, not its full path.
		notepad.setTemplateFileName(fileTemplate.getName());
		notepad.setCustomTemplate(true);
		NotepadRepository.insert(notepad);

		new TemplateCopyTask(fileTemplate, notepad, this).execute();
	}

	/**
	 * Handles the launch mode passed in the MODE extra: NEW_NOTE,
	 * LATEST_NOTES or NEW_PAGE
	 */
	private void handleLaunchMode(Intent data) {
		if (data != null) {
			if ("NEW_NOTE".equals(data.getStringExtra("MODE"))) {
				ViewUtils.showDialogSafely(this, DIALOG_NOTE_CREATE);
			} else if ("LATEST_NOTES".equals(data.getStringExtra("MODE"))) {
				// LATEST_NOTES and NEW_PAGE both reopen the last used notepad and pass the mode
				// on. After that notepad is deleted, its id is reset to -1 in onActivityResult; if
				// no notepad is found, openNotepad does nothing.
				Notepad notepad = NotepadRepository.getNotepad(gridSettings.getLastNotepadUsed());
				openNotepad(notepad, "LATEST_NOTES");
			} else if ("NEW_PAGE".equals(data.getStringExtra("MODE"))) {
				Notepad notepad = NotepadRepository.getNotepad(gridSettings.getLastNotepadUsed());
				openNotepad(notepad, "NEW_PAGE");
			}
		}
	}

	private void checkAppTurboUnlock() {
	}
	
	/**
	 * change EDIT button state and text All changes will apply to adapter and
	 * views will be updated
	 */
	private void exitEditMode() {
		// Does nothing outside edit mode, so onPause and every outside touch can call it freely.
		if (adapter.isEditMode() && !passcodeRequested) {
			adapter.toggleEditMode();
			editButton.setText(R.string.edit);
			hideSoftInput(this, getCurrentFocus());
			adapter.notifyDataSetChanged();
		}
	}

	private void showFirstRunGuide() {
		// The guide starts only when checkAndClearFirstStart reports a first start. This is called
		// from onResume and when the import dialog closes.
		boolean isFirstStart = gridSettings.checkAndClearFirstStart(true);
		if (isFirstStart) {
			ActivityGuide.start(this, true);

			// report event for Facebook
			if (AppConfig.IS_FREE && AppConfig.MARKET == Market.GOOGLE && !AppConfig.TRACKING_DISABLED) {
				// The tracking module may be absent, hence the null check. The event is sent with
				// no extra data.
				EventTrackExtensionModule eventTrackModule = EventTrackExtensionManager.getFacebookEventTrackModule();
				if (eventTrackModule != null)
					eventTrackModule.trackEvent(this, null, null);
			}
		}
	}

	private void setupGrid() {

		// Free builds with banners get the upgrade banner extension inside the grid, when that
		// module exists, and have the layout banner and its button open the upgrade dialog. All
		// other builds hide the layout banner.
		if (AppConfig.IS_FREE && !AppConfig.NO_BANNER) {
			if (FreeVariantExtensionManager.getBannerModule() != null){
				View bannerExtensionView = FreeVariantExtensionManager.getBannerModule().getUpgradeBanner(this, bannerClickListener);
				gridView.setBannerView(bannerExtensionView);
			}
			findViewById(R.id.banner).setOnClickListener(bannerClickListener);
            findViewById(R.id.btn_upgrade_to_banner).setOnClickListener(bannerClickListener);
        } else {
			findViewById(R.id.banner).setVisibility(View.GONE);
		}

		// The sort view starts on the saved sort type and is handed to the adapter; user changes
		// come back through onSortTypeChanged.
		SortOrderView sortView = new SortOrderView(this);
		sortView.setOnSortTypeChangeListener(this);
		sortView.setSortType(gridSettings.getSortType());

		// The adapter starts with no cursor. Its first cursor arrives through onLoadFinished once
		// loader 0 has finished.
		adapter = new NotepadGridAdapter(this, null, columnWidth, this, sortView, gridView, touchOutsider);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);

		// Id 0 is the loader that reloadNotepads reloads.
		getSupportLoaderManager().initLoader(0, null, this);

		ViewUtils.runOnPreDraw(gridView, new Runnable() {

			@Override
			public void run() {
				checkAppTurboUnlock();
			}
		});
	}

	/**
	 * Marks the loader's content as changed, which makes a started loader query again in the
	 * background. The new cursor arrives later in onLoadFinished, so right after this call the
	 * adapter still holds the old data. Does nothing if the loader has not been created yet.
	 */
	public void reloadNotepads() {
		LoaderManager loaderManager = getSupportLoaderManager();
		if (loaderManager != null) {
			Loader<?> loader = loaderManager.getLoader(0);
			if (loader != null) {
				loader.onContentChanged();
			}
		}
	}

	@Override
	protected void onNoteIdReceived(long id) {
		reloadNotepads();
		ImportProgress progress = getProgress();
		if (progress != null) {
			if (progress.pageId == id) {
				clearProgress();
				openNotepad(((NotepadPageItem) progress).notepad, null);
			}
		}
	}

	/**
	 * Turns a shared, viewed or picked image into a new custom-template notepad. Only SEND, VIEW
	 * and GET_CONTENT are handled; any other action, or a null intent, returns silently. Devices
	 * that report no custom template support get a warning dialog instead.
	 */
	public void handleExternalIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			if (AppSettings.getInstance().isCustomTemplateUnsupported()) {
				DialogUtils.createMessageDialog(this, R.string.warning, R.string.no_custom_template_support).show();
			} else {
				String mimeType = intent.getType();
				String imagePath = null;

				// The GET_CONTENT intent built from a picker result in onActivityResult has no
				// type, so it is accepted without the image check. SEND needs an image MIME type.
				if (Intent.ACTION_GET_CONTENT.equals(action) || (Intent.ACTION_SEND.equals(action) && mimeType != null && mimeType.startsWith("image/"))) {
					// handle received image file
					Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					if (fileUri == null) {
						fileUri = intent.getData();
					}
					if (fileUri != null) {
						imagePath = FileUtils.getPath(this, fileUri);
					}
				} else if (Intent.ACTION_VIEW.equals(action) && mimeType != null && mimeType.startsWith("image/")) {
					Uri fileUri = intent.getData();
					// file URIs give their path directly and content URIs go through
					// FileUtils.getPath. Any other scheme leaves imagePath null and ends in the
					// failure toast.
					if (fileUri != null && "file".equalsIgnoreCase(fileUri.getScheme())) {
						imagePath = fileUri.getPath();
					} else if (fileUri != null && "content".equalsIgnoreCase(fileUri.getScheme())) {
						imagePath = FileUtils.getPath(this, fileUri);
					}
				}

				// The path must be non-empty and point to an existing file. Anything else shows
				// the same failure toast as a failed template copy.
				if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
					Template customTemplate = new Template(imagePath, true, "template_custom");
					// Goes through the create listener with the default title, so the same
					// creation branches apply as for the create dialog.
					noteCreateListener.onNoteCreated(getString(R.string.note_default_title), customTemplate);
				} else {
					Toast.makeText(this, R.string.creating_template_fail, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Edit is hidden for a null cursor or one with zero rows, since there are then no notepads to
	 * edit.
	 */
	public void updateCursor(Loader<Cursor> loader, Cursor data) {
		if (data == null || data.getCount() == 0) {
			editButton.setVisibility(View.GONE);
		} else {
			editButton.setVisibility(View.VISIBLE);
		}
		adapter.changeCursor(data);
		checkAppTurboUnlock();
	}

	@Override
	public void onDeleteClick(final Notepad notepad) {
		AlertDialog.Builder questionDeleteNotepad = new AlertDialog.Builder(this);
		questionDeleteNotepad.setMessage(String.format(getString(R.string.notepad_delete_confirmation), notepad.getTitle()))
				.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(ActivityNotePadGrid.this, ActivityPasscode.class);
						intent.putExtra("notepad_open", true);
						intent.putExtra("notepad_entity", (Serializable) notepad);
						if (notepad.isLocked()) {
							startActivityForResult(intent, REQUEST_DELETE_NOTEPAD);
						} else {
							onActivityResult(REQUEST_DELETE_NOTEPAD, Activity.RESULT_OK, intent);
						}
					}
				}).setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = questionDeleteNotepad.create();
		dialog.show();
		((TextView) dialog.findViewById(android.R.id.message)).setTypeface(AppFonts.getInstance().typeface);
	}

	@Override
	public void onSortTypeChanged(SortType sortType) {
		gridSettings.saveSortType(sortType);
		reloadNotepads();
	}

	/**
	 * true replaces any open import dialog with a new, non-cancelable one. false dismisses it and
	 * then shows the first-run guide, which onResume skips while the import is needed. false with
	 * no dialog ever shown does nothing.
	 */
	public void setImportProgress(boolean enable) {
		if (enable) {
			if (importProgressDialog != null) {
				importProgressDialog.dismiss();
			}
			importProgressDialog = ProgressDialog.show(this, "", getString(R.string.importing_documents), true, false);
		} else {
			if (importProgressDialog != null) {
				importProgressDialog.dismiss();
				showFirstRunGuide();
			}
		}
	}

	@Override
	public void onTouchOutside() {
		exitEditMode();
	}

	@Override
	public void onLockClick(Notepad notepad) {
		passcodeRequested = true;
		Intent intent = new Intent(this, ActivityPasscode.class);
		intent.putExtra("notepad_entity", (Serializable) notepad);
		startActivityForResult(intent, REQUEST_SET_PASSCODE);
	}

	@Override
	public void onOpenClick(final Notepad notepad) {

		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		// append places the cursor after the title; selectAllOnFocus then selects the whole title
		// when the field gains focus.
		input.append(notepad.getTitle());
		input.setSelectAllOnFocus(true);
		alert.setView(input);

		alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The keyboard is hidden before the dialog is dismissed, while the field is still
				// attached to a window.
				ActivityNotePadGrid.hideSoftInput(ActivityNotePadGrid.this, input);
				String value = input.getText().toString().trim();
				notepad.setTitle(value);
				NotepadRepository.update(notepad);
				reloadNotepads();
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityNotePadGrid.hideSoftInput(ActivityNotePadGrid.this, input);
				dialog.cancel();
			}
		});

		alert.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the paint screen only notifies AppMessagesManager and skips everything
		// below, including the passcodeRequested reset.
		if (requestCode == REQUEST_CREATE_NOTEPAD) {
			AppMessagesManager.onEvent();
			return;
		}
		// This is cleared for every other request so exitEditMode can leave edit mode again.
		// onLockClick sets it so that the onPause caused by the passcode screen keeps the grid
		// in edit mode.
		passcodeRequested = false;
		// Cancelled or failed results for any request go to the superclass with no further
		// handling.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (requestCode == REQUEST_OPEN_NOTEPAD) {

			// The passcode screen's result intent is reused as the launch intent for
			// ActivityPaint, so whatever extras it returned are passed on.
			data.setClass(this, ActivityPaint.class);

			startActivityForResult(data, REQUEST_CREATE_NOTEPAD);

		} else if (requestCode == REQUEST_DELETE_NOTEPAD) {
			Notepad notepad = (Notepad) data.getExtras().getSerializable("notepad_entity");
			// Clears the last used id so that LATEST_NOTES and NEW_PAGE do not target the deleted
			// notepad.
			if (gridSettings.getLastNotepadUsed() == notepad.getId()) {
				gridSettings.setLastNotepadUsed(-1L);
			}
			try {
				// Files are removed before the database row. An exception from either step is
				// logged and skips the rest of this branch, including the reload.
				Notepad.deleteFiles(notepad.getId());
				NotepadRepository.delete(notepad);
				reloadNotepads();

				// The adapter still holds the cursor from before the delete here, because
				// reloadNotepads only asks the loader to reload in the background.
				if (adapter.getCount() == 2) {
					AppPreferences.getInstance().setLastNotepadUsed(0L);
					startService(new Intent(this, BackgroundService.class));
				}

				checkAppTurboUnlock();
			} catch (Exception e) {
				Logger.logError(ActivityNotePadGrid.class, e);
			}
		} else if (requestCode == REQUEST_SET_PASSCODE) {
			// Reached only when the passcode screen returned RESULT_OK. The notepad and the new
			// passcode are read from its result extras.
			Analytics.trackPasscodeSet();

			Bundle extras = data.getExtras();
			final Notepad notepad = (Notepad) extras.getSerializable("notepad_entity");

			final String passCode = extras.getString("notepad_passcode");

			AlertDialog.Builder questionSendEmail = new AlertDialog.Builder(this);
			questionSendEmail.setTitle(R.string.passcode_on);
			// Yes builds a mail holding the notepad title and its passcode and lets the user pick
			// an app to send it. The body goes through Html.fromHtml so the <br> becomes a line
			// break.
			questionSendEmail.setMessage(R.string.passcode_email_prompt).setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					StringBuilder subject = new StringBuilder(getText(R.string.app_name));
					subject.append(" ").append(getText(R.string.passcode));

					StringBuilder body = new StringBuilder(getText(R.string.notebook)).append(": ").append(notepad.getTitle())
							.append(" <br>");
					body.append(getText(R.string.passcode)).append(": ").append(passCode);

					Intent intentMail = new Intent(Intent.ACTION_SEND);
					intentMail.setType("message/rfc822");
					intentMail.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
					intentMail.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body.toString()));
					intentMail.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intentMail, getString(R.string.send_mail)));
				}
			}).setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = questionSendEmail.create();
			dialog.show();
			((TextView) dialog.findViewById(android.R.id.message)).setTypeface(AppFonts.getInstance().typeface);
		} else if (requestCode == REQUEST_CREATE_CUSTOM) {
			// The picker's URI is wrapped in a GET_CONTENT intent so that handleExternalIntent
			// resolves it like any other image.
			Uri fileUri = data.getData();
			handleExternalIntent(new Intent(Intent.ACTION_GET_CONTENT, fileUri));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of the steps matters. touchOutsider must exist before addActionButtons
		// registers the Edit button with it. gridSettings, gridView and columnWidth must be set
		// before setupGrid builds the adapter and starts the loader.
		super.onCreate(savedInstanceState);

		// start background service
		startService(new Intent(this, BackgroundService.class));

		setContentView(R.layout.activity_notepad_grid);

		touchOutsider = (TouchOutsiderLayout) findViewById(R.id.touch_outsider);
		touchOutsider.setOnTouchOutsideListener(this);

		gridSettings = AppPreferences.getInstance();

		HeaderBar headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.releaseSettings();
		headerBar.setBackEnabled(false);
		headerBar.setIcon(R.drawable.ic_launcher);
		addActionButtons(headerBar.getRightPanel());
		headerBar.setTitle(getString(R.string.app_name_full));

		gridView = (StickyGridHeadersGridView) findViewById(R.id.gridview);
		// Section headers scroll away with the grid instead of staying pinned.
		gridView.setAreHeadersSticky(false);

		columnWidth = AppSettings.getInstance().getColumnWidth();
		gridView.setColumnWidth(columnWidth);

		gridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (gridTouchEnabled) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						scrolling = true;
						return true;
					} else if (scrolling) {
						scrolling = false;
						return true; // eat event
					}
				}
				return false;
			}
		});

		setupGrid();

		// Both handlers run on the launch intent, so a MODE extra and a shared image are each
		// handled.
		handleLaunchMode(getIntent());
		handleExternalIntent(getIntent());
	}

	/**
	 * Managed dialogs are created once per id and then reused; onPrepareDialog runs before each
	 * showing.
	 */
	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_NOTE_CREATE:
			dialog = new NoteCreateDialog(this, noteCreateListener);
			break;
		case DIALOG_WINBACK_PREDICTION:
			dialog = DialogFactory.getInstance().createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Returns a NotesCursorLoader for any id; setupGrid only starts id 0.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new NotesCursorLoader(this);
	}

	@Override
	protected void onDestroy() {
		// Notifies the interstitial manager, which onResume initialises with this activity, before
		// the activity is destroyed.
		InterstitialAdManager.single().onDestroy();
		super.onDestroy();
	}

	/**
	 * Delivered by EventBus only between onStart and onStop, where registration happens. Builds a
	 * filled view for the loaded ad id and hands it to the grid. If no view comes back, the grid
	 * is left unchanged.
	 */
	public void onEvent(MoPubAdLoadedEvent event) {
        Log.e("##ActivityNotePadGrid", "MoPubAdLoadedEvent");
        if (gridView != null) {
            View ad = AdViewCreator.getFilledAdView(this, null, event.getAdId());
            if (ad != null) {
                Log.e("##ActivityNotePadGrid", "mGridView.updateAdView(ad)");
                gridView.updateAdView(ad);
            } else {
                Log.e("##ActivityNotePadGrid", "Achtung!!! No ad!");
            }
        }
        checkAppTurboUnlock();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
		// Position 0 is the create tile. Every other position in range holds a notepad.
		if (position == 0) { // create a new notepad
			NotepadRepository.queryNotepadsByType(gridSettings.getSortType(), 4);
			ViewUtils.showDialogSafely(this, DIALOG_NOTE_CREATE);
		} else if (position >= 0 && position < adapter.getCount()) {
			Notepad notepad = (Notepad) adapter.getItem(position);
			NotepadPage page = NotepadRepository.getLastPage(notepad.getId());
			// If the notepad's last page is still being imported, opening waits: the progress is
			// stored, and onNoteIdReceived opens the notepad when that page id arrives.
			boolean importing = page != null && NotepadApplication.getInstance().isImporting(page.getId());
			if (importing) {
				setProgress(new NotepadPageItem(page.getId(), notepad));
			} else {
					openNotepad(notepad, null);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
		// Export by long press exists only in the free build. It needs the full app installed.
		// Exported ids are kept as strings in a set, so each notepad is exported once. The "+" tile
		// at position 0 holds no notepad.
		if (AppConfig.IS_FREE && position != 0) {
			final Notepad notepad = (Notepad) adapter.getItem(position);
			if (!ViewUtils.isPackageInstalled("com.brivirel.notepad", getApplicationContext())) {
				Toast.makeText(getApplicationContext(), getString(R.string.no_app_to_export), Toast.LENGTH_SHORT).show();
			} else {
				Set<String> exportedAlbums = AppPreferences.getInstance().getExportedAlbums();
				if (exportedAlbums.contains(String.valueOf(notepad.getId()))) {
					Toast.makeText(getApplicationContext(), getString(R.string.note_already_exported), Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(this).setMessage(getString(R.string.export_note)).setCancelable(true)
							.setPositiveButton(getString(R.string.export), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Position bounds are checked again when Export is pressed,
									// not only when the dialog opens.
									if (position != 0 && position >= 0 && position < adapter.getCount()) {
										NotepadExporter.export(getApplicationContext(), notepad.getId());
										// The set is read again at click time rather than reusing
										// the one read before the dialog, and copied: preferences
										// store a set only when it is another instance.
										Set<String> exportedAlbums = new java.util.HashSet<String>(AppPreferences.getInstance().getExportedAlbums());
										exportedAlbums.add(String.valueOf(notepad.getId()));
										AppPreferences.getInstance().setExportedAlbums(exportedAlbums);
										Toast.makeText(getApplicationContext(), getString(R.string.starting_export),
												Toast.LENGTH_SHORT).show();
									}
								}
							}).show();
				}
			}
		}

		// The long press is always consumed, in paid builds and on the create tile as well, so it
		// never also triggers onItemClick.
		return true;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		updateCursor(loader, (Cursor) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleLaunchMode(intent);
	}

	/**
	 * The background service is started both in onCreate and on every pause.
	 */
	@Override
	protected void onPause() {
		// exit edit mode
		exitEditMode();
		// start background service
		startService(new Intent(this, BackgroundService.class));
		super.onPause();
	}

	/**
	 * prepare is called before every showing of the create dialog, since the dialog instance
	 * itself is reused.
	 */
	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_NOTE_CREATE:
			((NoteCreateDialog) dialog).prepare();
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * Reloads on every resume, since notepads can change while other screens are open. A paid
	 * build with the free app installed and the import not done starts ImportDataTask once. In
	 * every other case the first-run guide check runs here.
	 */
	@Override
	protected void onResume() {
        
		super.onResume();

		reloadNotepads();

		if (!AppConfig.IS_FREE && ViewUtils.isPackageInstalled("com.brivirel.notepad.free", this) && !AppPreferences.getInstance().isImportDone()) {
			if (freeVersionTask == null) {
				freeVersionTask = new ImportDataTask(this);
				freeVersionTask.execute();
			}
		} else {
			showFirstRunGuide();
		}
		
		SessionTracker.update();
		LayerWrapper.refresh();
        
        restoreProgress();
        InterstitialAdManager.single().init(this);
        InterstitialAdManager.single().requestLoad();
        
        // The start-app interstitial event is registered only while the shared static flag is
        // false, and the flag is set at once. Later resumes skip it for as long as the flag stays
        // set.
        if(SessionUtil.isOnStartEventHappens == false){
            SessionUtil.isOnStartEventHappens = true;
            Logger.log("#Interstitial", "show onResume()");
            InterstitialAdManager.single().registerEvent(InterstitialAdManager.EventToShowInterstitial.StartApp);
        }
        
        SessionUtil.unlockSession();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registering here and unregistering in onStop keeps onEvent from reaching a stopped
		// activity.
		EventBus.getDefault().register(this);
		MoPubManager.getInstance().loadAd(this, R.id.gridview);
	}

	@Override
	protected void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	/**
	 * Static, so it holds no reference to the activity. It reads the sort type from preferences on
	 * each load, which lets reloadNotepads pick up a sort type saved just before.
	 */
	private static class NotesCursorLoader extends CursorLoader {

		private AppPreferences settings = AppPreferences.getInstance();

		public NotesCursorLoader(Context context) {
			super(context);
		}

		@Override
		public Cursor loadInBackground() {
			return NotepadRepository.queryNotepads(settings.getSortType());
		}
	}

	@Override
	public void updateAdView(View ad) {
		if (gridView != null) {
			gridView.updateAdView(ad);
		}
	}
}
