/*
 * Holds editable text boxes over a zoomable page: a tap on empty space creates a box, and one box
 * is kept selected at a time. Each box reports selection changes to setSelectedItem and
 * updateTextSettingsPanel, which attach the shared settings panel to the focused box only while
 * the soft keyboard is shown. Keyboard events start an auto-scroller that moves the page in steps
 * until the selected box's top is just below the layer's visible top. Box contents are copied into
 * layerData for the undo manager, and getSnapshot waits while the main thread clears the selection
 * and renders the layer into a bitmap.
 */
package com.brivirel.notepad.graphics.text;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.entity.TextAttributes;
import com.brivirel.notepad.data.entity.TextItem;
import com.brivirel.notepad.data.memento.MementoAction;
import com.brivirel.notepad.data.memento.MementoItem;
import com.brivirel.notepad.data.memento.TextLayerData;
import com.brivirel.notepad.data.memento.TextMemento;
import com.brivirel.notepad.data.memento.UndoManager;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.Layer;
import com.brivirel.notepad.graphics.LayerListener;
import com.brivirel.notepad.graphics.LayerType;
import com.brivirel.notepad.utils.KeyboardVisibilityHelper;
import com.brivirel.notepad.utils.NotificationUtils;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.ResizeableViewContainer;
import com.brivirel.notepad.view.ScalableFrameLayout;
import com.brivirel.notepad.view.ScrollDelegate;
import com.brivirel.notepad.view.textsettings.TextSettingsPanelMain;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TextLayerView extends ScalableFrameLayout implements Layer
{
	/**
	 * Obtained in initView and used only to hide the soft keyboard through toggleSoftInput.
	 */
	private InputMethodManager inputMethodManager;

	/**
	 * Kept in step with the child views by addItem and the removeView, removeViewAt and
	 * removeAllViews overrides; saveTextItems reads boxes in this order.
	 */
	private List<TextItemView> itemViews = new ArrayList<TextItemView>();

	/**
	 * Dereferenced without a null check by saveMemento, extractLayerData and performUndo, so
	 * setMemento must come first.
	 */
	private UndoManager memento;

	private TextSettingsPanelMain settingsPanel;

	private KeyboardVisibilityHelper keyboardHelper;

	// data of the last deselected or closed item; its attributes are reused for the next new item
	private TextItem pendingItemData;

	/**
	 * The single selected box, or null; setSelectedItem deselects the previous box whenever it
	 * switches to another.
	 */
	private TextItemView selectedItemView;

	/**
	 * Never reset to null once set, so auto-scroll can still find a box after its selection is
	 * cleared.
	 */
	private TextItemView lastSelectedView;

	/**
	 * Filled by setLayerDataFrom on restore; while it is null, saveTextItems skips copying and
	 * returns null.
	 */
	private TextLayerData layerData;

	/**
	 * Set by edits, taps, redo and extraction, and cleared only by saveMemento.
	 */
	private boolean needSave;

	private LayerListener layerListener;

	private int itemPadding;

	private ScrollDelegate scrollDelegate;

	/**
	 * Updated by the keyboard listener, but hideTextSettingsPanel also clears it when it hides the
	 * keyboard itself.
	 */
	private boolean keyboardVisible;

	/**
	 * Written on the main thread inside getSnapshot's runnable and read by the waiting caller
	 * afterwards.
	 */
	private Bitmap snapshot;

	private KeyboardVisibilityHelper.KeyboardListener keyboardListener = new KeyboardVisibilityHelper.KeyboardListener()
	{
		@Override
		public void onKeyboardVisibilityChanged(boolean visible)
		{
			Timber.d("onKeyboardVisibilityChanged(): visible = " + visible);
			keyboardVisible = visible;
			// With a null previous box, this either attaches the panel (keyboard shown and box
			// focused) or hides it.
			if (selectedItemView != null)
			{
				updateTextSettingsPanel(null, selectedItemView);
			}

			// Scrolling starts 300 ms after the keyboard appears; when it hides, only the scroll
			// delegate is refreshed, 50 ms later.
			if (visible)
			{
				postDelayed(autoScroller, 300);
			}
			else
			{
				postDelayed(scrollCallback, 50);
			}
		}
	};

	private AutoScroller autoScroller = new AutoScroller();

	/**
	 * Assumes setScrollDelegate was called, since scrollDelegate is used without a null check.
	 */
	Runnable scrollCallback = new Runnable()
	{
		@Override
		public void run()
		{
			scrollDelegate.refresh();
		}
	};

	/**
	 * Re-posts itself every 5 ms, moving up to 40 px per step, for as long as the keyboard stays
	 * visible.
	 */
	public class AutoScroller implements Runnable
	{
		public final int stepSize = 40;
		final int minDistance = 0;
		final int edgeThreshold = 60;
		final int scrollDelayMs = 5;
		float lastScrollPosition = 0;
		float lastScrollStep = 0;

		/**
		 * Stops when the target moves less than the previous step. Example: scroll 100, +40 gives
		 * target 140, which is applied and reposted; if the delegate clamps at 140, the next
		 * target 180 is applied but stays at 140, and the step after finds 180 again, a distance
		 * of 0 < 40, so the loop ends.
		 */
		private void scrollBy(int pixels)
		{
			float newScrollPosition = scrollDelegate.getCurrentScroll() + pixels;
			if (Math.abs(newScrollPosition - lastScrollPosition) < lastScrollStep)
			{
				Logger.debug("#Scroll", "Scroll end. Text autoscroll to:" + newScrollPosition);
			}
			else
			{
				lastScrollStep = Math.abs(pixels);
				lastScrollPosition = newScrollPosition;
				Logger.debug("#Scroll", "Make scroll step: " + newScrollPosition);
				scrollDelegate.setCurrentScroll(newScrollPosition);
				postDelayed(autoScroller, scrollDelayMs);
			}
		}

		protected void autoScroll()
		{
			// Falls back to the last selected box, so scrolling still works after the selection is
			// cleared.
			View v = getSelectedItem();
			if (v != null && scrollDelegate != null)
			{
				Rect r = ViewUtils.getGlobalRect(v);
				Rect screenRect = new Rect();
				TextLayerView.this.getGlobalVisibleRect(screenRect);
				// Both distances compare global rects: the box's against the layer's visible part.
				// Example: topDist 200 gives +40, 30 stops, -100 gives -40.
				int topDist = r.top - screenRect.top;
				int bottomDist = r.bottom - screenRect.bottom;
				if (topDist >= 0 && topDist < edgeThreshold)
				{
					Logger.debug("#Scroll", "Scroll end. topDist ");
				}
				else if (topDist > edgeThreshold)
				{
					scrollBy(Math.round(stepSize * 1f));
				}
				else if (topDist >= 0)
				{
					int step = Math.min(r.top - screenRect.top, stepSize);
					step = Math.max(step, 0);
					scrollBy(Math.round(step));
				}
				else if (bottomDist >= 0 && topDist >= 0)
				{
					Logger.debug("#Scroll", "Scroll end. Just end.");
				}
				else
				{
					scrollBy(-stepSize);
				}
			}
		}

		@Override
		public void run()
		{
			// Hiding the keyboard ends the repost chain at the next run.
			if (keyboardVisible)
			{
				autoScroll();
			}
		}
	}

	public TextLayerView(Context context, KeyboardVisibilityHelper helper, LayerListener listener)
	{
		super(context);
		layerListener = listener;
		initView();
		// The keyboard listener is registered only later, in onLayerEnter.
		keyboardHelper = helper;
	}

	/**
	 * Only the template's attributes are copied, not its text. The tap is shifted up and left by
	 * itemPadding scaled from 0.75 to 1.0 and more. Example: padding 20 at scale 1 gives 20, so a
	 * tap at (100,150) places the box at (80,130); at scale 2 the shift is 25.
	 */
	private TextItemView createItemAt(MotionEvent ev, TextItem item, boolean center)
	{
		TextAttributes attributes = item != null ? item.getAttributes() : null;
		TextItem ti = new TextItem(attributes);
		ti.setPosition((int) ev.getX() - (int) (itemPadding * (0.75 + 0.25 * scale)),
				(int) ev.getY() - (int) (itemPadding * (0.75 + 0.25 * scale)));

		return addItem(ti, center);
	}

	private TextItemView addItem(TextItem item, boolean center)
	{
		TextItemView itemView = new TextItemView(getContext());
		// Snap bounds come from the layer's global rect at the moment the box is created.
		itemView.setSnapBounds(ViewUtils.getGlobalRect(this), scale);

		itemView.setOnSelectedStateChangeListener(new TextItemView.OnSelectedStateChangeListener()
		{
			@Override
			public void onSelectedStateChanged(ResizeableViewContainer container, boolean isSelected)
			{
				onSelectedStateChanged((TextItemView) container, isSelected);

			}

			public void onSelectedStateChanged(TextItemView itemView, boolean isSelected)
			{
				setSelectedItem(itemView, isSelected);
			}
		});
		itemView.setOnCloseListener(new TextItemView.OnCloseListener()
		{

			@Override
			public void onClose(ResizeableViewContainer container)
			{
				onClose((TextItemView) container);

			}

			public void onClose(TextItemView itemView)
			{
				// Closing an unselected box while another is selected changes nothing here;
				// otherwise the closed box's data becomes the template for the next new box.
				if (itemView == selectedItemView || selectedItemView == null)
				{
					updateTextSettingsPanel(itemView, null);

					pendingItemData = itemView.getTextItemData();
					selectedItemView = null;
				}
			}
		});
		itemView.setZoom(getScale());
		itemView.setTextItem(item);
		itemView.setTextItemChangeListener(textItemChangeListener);

		itemViews.add(itemView);
		addView(itemView);

		if (center)
		{
			itemView.computeLeftTopOffset(viewport, scale);
		}

		return itemView;
	}

	/**
	 * The loop breaks right after removing, so the for-each iterator is never advanced over the
	 * modified list (which would throw ConcurrentModificationException).
	 */
	private void removeItemView(View childView)
	{
		for (TextItemView item : itemViews)
		{
			if (childView == item)
			{
				itemViews.remove(item);
				item.onBeforeClose();
				break;
			}
		}
	}

	/**
	 * Remembers the last selected item so auto-scroll can still find it after the selection is cleared.
	 */
	private void setLastSelectedView(TextItemView lastSelectedItem)
	{
		if (lastSelectedItem != null)
		{
			this.lastSelectedView = lastSelectedItem;
		}
	}

	/**
	 * The panel is attached only when the keyboard is shown and the current box is
	 * SELECTED_FOCUSED; every other case hides it, which may also hide the keyboard.
	 */
	private void updateTextSettingsPanel(TextItemView prevItem, TextItemView currentItem)
	{
		Timber.d("updateTextSettingsPanelBinding ");

		setLastSelectedView(currentItem);

		if (settingsPanel != null)
		{
			if (prevItem != null)
			{
				prevItem.detachSettingsPanel();
			}

			if (!keyboardVisible)
			{
				if (currentItem != null)
				{
					currentItem.detachSettingsPanel();
					currentItem.clearFocus();
				}

				hideTextSettingsPanel();
			}
			else
			{
				if (currentItem != null && currentItem.getSelectionState() == TextItemView.SelectionState.SELECTED_FOCUSED)
				{
					currentItem.setSettingsPanel(settingsPanel);
					settingsPanel.setVisibility(View.VISIBLE);
				}
				else
				{
					hideTextSettingsPanel();
				}
			}

		}
	}

	/**
	 * Set under the lock on the main thread and read under the same lock by the waiter, so a
	 * notify that comes before wait is still caught.
	 */
	boolean runDone = false;

	// posts the action to the main thread and blocks for up to 5 seconds until it has run
	private synchronized void runOnMainThreadAndWait(final Runnable action)
	{
		Handler mainThreadHandler = new Handler(Looper.getMainLooper());
		final Object lock = new Object();

		runDone = false;

		mainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					action.run();
				}
				catch (Exception e)
				{
					Logger.error(getClass(), e);
				}

				synchronized (lock)
				{
					Timber.d("notify, tID = " + Thread.currentThread().getId());
					lock.notify();
					runDone = true;
				}

			}
		});

		synchronized (lock)
		{
			try
			{
				if (!runDone)
				{
					Timber.d("wait, tID = " + Thread.currentThread().getId());
					lock.wait(5000);
				}
			}
			catch (InterruptedException e)
			{
				Logger.warning(getClass(), e);
			}
		}
	}

	/**
	 * Adds each saved item as an unselected, uncentered box without removing existing boxes.
	 */
	private void restoreItems(TextLayerData data)
	{
		for (TextItem item : data.getItems())
		{
			TextItemView itemView = addItem(item, false);
			itemView.setItemSelected(false);
		}
	}

	private View getSelectedItem()
	{
		return selectedItemView != null ? selectedItemView : getLastSelectedView();
	}

	private View getLastSelectedView()
	{
		return lastSelectedView;
	}

	private void initView()
	{
		itemPadding = (int) getResources().getDimension(R.dimen.text_tool_padding_left_top);

		setWillNotDraw(false);

		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		// The layer takes focus before its boxes and can hold focus in touch mode; the drawing
		// cache is what getSnapshot copies.
		setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		setFocusableInTouchMode(true);

		setDrawingCacheEnabled(true);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		Logger.info("# ZoomScroll", String.format("onSizeChanged| w - %s |  h - %s | oldw - %s| oldh - %s", w, h, oldw, oldh));
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * One second later, re-lays out the selected box if it still has focus.
	 */
	private void scheduleFocusRestore()
	{
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (selectedItemView != null && selectedItemView.getSelectionState() == TextItemView.SelectionState.SELECTED_FOCUSED)
				{
					selectedItemView.layoutSelf();
				}
			}
		}, 1000);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Runs only if the keyboard is still visible when the 450 ms delay ends.
		postDelayed(autoScroller, 450);

		scheduleFocusRestore();
	}

	/**
	 * Rebuilds layerData from the current boxes each call and returns that same object.
	 */
	private TextLayerData saveTextItems()
	{
		if (layerData == null)
		{
			Timber.w("saveTextItems(): mTextMementoItem is null. Skip");
		}
		else
		{
			layerData.clearItems();

			for (TextItemView item : itemViews)
			{
				TextItem itemData = item.getTextItemData();
				layerData.addItem(itemData);
			}

			Timber.d("saveTextItems(): mTextMementoItem filled in: " + layerData);
		}

		return layerData;
	}

	private void saveMemento()
	{
		saveTextItems();
		// The same layerData object is enqueued each time; needSave is cleared even when layerData
		// is null.
		memento.enqueueItem(layerData);
		needSave = false;
	}

	private void hideTextSettingsPanel()
	{
		Timber.d("hideTextSettingsPanel");
		if (settingsPanel != null)
		{
			settingsPanel.setVisibility(View.GONE);
		}
		if (keyboardVisible)
		{
			// hide the keyboard if it is shown
			Timber.d("hideTextSettingsPanel(): toggle keyboard");
			inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			keyboardVisible = false;
		}
	}

	private void showTapToPlaceToast()
	{
		NotificationUtils.showToast(getContext(), getResources().getString(R.string.tap_to_place_textbox_toast));
	}

	/**
	 * Passing true keeps the reference; false also drops it.
	 */
	private void setCurrentItemSelected(boolean value)
	{
		if (selectedItemView != null)
		{
			selectedItemView.setItemSelected(value);
			if (!value)
			{
				selectedItemView = null;
			}
		}
	}

	/**
	 * Boxes are built before the data is emptied, so afterwards the items live only in the views
	 * until saveTextItems refills it.
	 */
	private void setLayerDataFrom(TextLayerData data)
	{
		restoreItems(data);
		layerData = data;
		layerData.clearItems();
		layerListener.onLayerLoaded();
	}

	@Override
	public void resumeLayer()
	{
	}

	@Override
	public void onScaleChanged(float scale, Rect viewport)
	{
		super.onScaleChanged(scale, viewport);

		// Other boxes get the new zoom when they are next selected, in setSelectedItem.
		if (selectedItemView != null)
		{
			selectedItemView.setZoom(scale);
		}
	}

	public void onMementoAction(MementoItem memento, MementoAction action)
	{
		TextLayerData data = (TextLayerData) memento;
		switch (action)
		{
		case MA_UNDO:
			performUndo(data);
			break;
		// The current boxes are appended to this step's data before all views are removed, so a
		// later undo can restore them.
		case MA_REDO:
			// This redoes the clearing: the boxes on the page go back into the undo step.
			for (TextItemView itemView : itemViews)
			{
				data.addItem(itemView.getTextItemData());
			}
			removeAllViews();
			needSave = true;
			break;
		case MA_RESTORE:
			setLayerDataFrom(data);
			break;
		}

	}

	/**
	 * Re-adds the step's boxes, empties the data, and pushes that same object onto the redo stack
	 * for redo to refill.
	 */
	public void performUndo(TextLayerData data)
	{
		Timber.d("performUndo: " + data);
		restoreItems(data);
		data.clearItems();
		memento.addToRedoStack(data);
	}

	public void onLayerEnter(com.brivirel.notepad.graphics.LayerType type)
	{
		keyboardHelper.addListener(keyboardListener);
	}

	protected void setSelectedItem(TextItemView itemView, boolean isSelected)
	{
		// Deselect callbacks and reselecting the same box are ignored; deselection goes through
		// setCurrentItemSelected.
		if (selectedItemView == itemView || !isSelected)
		{
			return;
		}

		TextItemView prevItem = selectedItemView;
		// selectedItemView is reassigned before the previous box is deselected, so that box's
		// deselect callback returns early above.
		selectedItemView = itemView;
		if (prevItem != null)
		{
			prevItem.setItemSelected(false);
		}

		updateTextSettingsPanel(prevItem, itemView);
		itemView.setZoom(getScale());
	}

	public void setSettingsPanel(TextSettingsPanelMain settingsPanel)
	{
		this.settingsPanel = settingsPanel;
	}

	@Override
	public void pauseLayer()
	{
		updateTextSettingsPanel(selectedItemView, null);
		setCurrentItemSelected(false);
	}

	public boolean needsSave()
	{
		Timber.d("mNeedSave = " + needSave);
		return needSave;
	}

	public void onLayerCreated()
	{
	}

	/**
	 * Any change marks the layer as needing a save; the event type and item are ignored.
	 */
	private TextItemView.TextItemChangeListener textItemChangeListener = new TextItemView.TextItemChangeListener()
	{
		@Override
		public void onTextItemChanged(MementoAction.ActionType event, TextItem textItem)
		{
			needSave = true;
			Timber.d("onTextItemChanged: mNeedSave = " + needSave);
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		invalidate();

		boolean rv = super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		// Clears the selection when a down event is consumed neither by a box nor by this layer's
		// onTouchEvent.
		if (!rv && action == MotionEvent.ACTION_DOWN)
		{
			updateTextSettingsPanel(selectedItemView, null);
			setCurrentItemSelected(false);
		}

		return rv;
	}

	/**
	 * Keeps the selected box's data as the template, deselects it, releases the panel from every
	 * box, hides it and stops keyboard events.
	 */
	public void onLayerLeave()
	{
		Timber.d("onLayerLeave ");
		if (selectedItemView != null)
		{
			pendingItemData = selectedItemView.getTextItemData();
		}

		setCurrentItemSelected(false);
		for (TextItemView itemView : itemViews)
		{
			itemView.releaseSettingsPanel();
		}

		updateTextSettingsPanel(null, null);
		keyboardHelper.removeListener(keyboardListener);
	}

	public TextLayerData extractLayerData()
	{
		// Items are captured before the views are removed, because saveTextItems reads itemViews.
		TextMemento textMemento = new TextMemento(saveTextItems());
		removeAllViews();
		itemViews.clear();
		memento.addToUndoStack(textMemento, true);
		needSave = true;
		return textMemento;
	}

	/**
	 * With no boxes, creates a centered box at the synthetic point (10,10) from the pending
	 * template and focuses it; with boxes but no selection, only shows a toast.
	 */
	public void onTextLayerPressed()
	{
		Timber.d("textLayerPressed");

		boolean isLayerEmpty = itemViews.size() == 0;
		if (!isLayerEmpty)
		{
			if (selectedItemView == null)
			{
				showTapToPlaceToast();
			}
		}

		if (isLayerEmpty)
		{
			TextItemView addedItemView = createItemAt(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 10f, 10f, 0), pendingItemData, true);
			addedItemView.setItemSelected(true);
			addedItemView.layoutSelf();
			addedItemView.showKeyboard();

			pendingItemData = null;

			needSave = true;

			postDelayed(autoScroller, 300);
		}
	}


	public Bitmap getSnapshot()
	{
		Timber.d("requestSnapshot(): start");

		// Saving runs on the calling thread; deselection, hiding the panel and keyboard, and
		// rendering happen on the main thread.
		saveMemento();
		runOnMainThreadAndWait(new Runnable()
		{
			@Override
			public void run()
			{
				setLastSelectedView(selectedItemView);

				for (TextItemView itemView : itemViews)
				{
					itemView.setItemSelected(false);
				}

				setCurrentItemSelected(false);
				hideTextSettingsPanel();

				if (keyboardVisible)
				{
					inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				}

				Timber.d("requestSnapshot(): finish");
				buildDrawingCache();
				// The cache is copied into an ARGB_8888 bitmap so it stays valid after
				// destroyDrawingCache.
				snapshot = getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
				// The cache is dropped on the UI thread, which draws the view.
				destroyDrawingCache();

			}
		});

		// Null if the main-thread work did not finish within the 5 s wait; the field is cleared so
		// the bitmap belongs only to the caller.
		Bitmap result = snapshot;
		snapshot = null;
		return result;
	}

	@Override
	public void removeAllViews()
	{
		// Each box gets onBeforeClose directly here instead of going through removeView.
		super.removeAllViews();

		for (TextItemView itemView : itemViews)
		{
			itemView.onBeforeClose();
		}
		itemViews.clear();
	}


	@Override
	public void removeView(View view)
	{
		super.removeView(view);
		removeItemView(view);
	}

	@Override
	public void removeViewAt(int index)
	{
		// The child is looked up before super removes it, because the index no longer points to it
		// afterwards.
		View view = this.getChildAt(index);
		if (view instanceof TextItemView)
		{
			removeItemView(view);
		}
		super.removeViewAt(index);
	}

	public boolean hasItems()
	{
		return !itemViews.isEmpty();
	}

	@Override
	public void setMemento(UndoManager memento)
	{
		this.memento = memento;
	}

	public void setScrollDelegate(ScrollDelegate scrollDelegate)
	{
		this.scrollDelegate = scrollDelegate;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		invalidate();
		boolean rv;
		int action = event.getActionMasked();
		// A down on empty space either deselects the current box, keeping its data as the
		// template, or creates and focuses a new box at the tap. Both mark the layer dirty and
		// consume the event, so the following move and up events also come here.
		if (action == MotionEvent.ACTION_DOWN)
		{
			if (selectedItemView != null)
			{
				updateTextSettingsPanel(selectedItemView, null);
				pendingItemData = selectedItemView.getTextItemData();
				setCurrentItemSelected(false);
			}
			else
			{
				TextItemView addedItemView = createItemAt(event, pendingItemData, false);
				addedItemView.setItemSelected(true);
				addedItemView.layoutSelf();
				addedItemView.showKeyboard();

				pendingItemData = null;
			}

			needSave = true;
			rv = true;
		}
		else
		{
			rv = super.onTouchEvent(event);
		}

		return rv;
	}
}
