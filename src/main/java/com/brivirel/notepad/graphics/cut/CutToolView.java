/*
 * Shows a resizable selection frame with a floating action panel offering Cut, Copy and Delete, or
 * Paste and Cancel after a cut, a copy or enablePaste. The panel's mode lives in static fields, so
 * it is shared by every tool instance and outlives the layer's replacement of its tool. A click
 * reads the action from the button's tag and reports it to the listener with the content's
 * unscaled rectangle. It then updates the shared state, and Delete, Cancel and Paste finish after
 * a short delay by clearing the content or hiding the tool.
 */
package com.brivirel.notepad.graphics.cut;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivirel.notepad.core.AppFonts;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.ImageItemView;
import com.brivirel.notepad.view.popup.AnchoredPopup;

public class CutToolView extends ImageItemView {

	/**
	 * Set by Cut and Copy; performPasteLogic reads it to decide whether the panel stays in paste
	 * mode after a paste.
	 */
	private static boolean clipboardFilled = false;
	/**
	 * 0 selects the Cut/Copy/Delete buttons and any other value selects Paste/Cancel; being
	 * static, a change shows on any tool's panel at its next updateButtons.
	 */
	private static int clipboardState;

	public enum CutToolAction {
		CUT,
		COPY,
		DELETE,
		PASTE,
		CANCEL
	}

	public static interface OnCutToolActionListener {
		void onCutToolAction(CutToolView tool, CutToolAction action, Rect anchorRect);
	}

	public CutToolView(Context context) {
		super(context);
	}

	public CutToolView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Package-visible so CutLayer can hand it to a replacement tool.
	 */
	CutToolView.OnCutToolActionListener listener;
	private CutActionPanel panel;
	/**
	 * Distance by which a new tool's corner is placed up and to the left of the touch point.
	 */
	private int paddingLeftTop;
	private long lastUpdateTime;

	private boolean autoDismiss = true;

	private void notifyAction(CutToolAction action, Rect anchorRect) {
		if (listener != null) {
			listener.onCutToolAction(this, action, anchorRect);
		}
	}

	@Override
	protected void initViews() {
		super.initViews();
		panel = new CutActionPanel(this);
		refreshSize();
		paddingLeftTop = (int) getResources().getDimension(R.dimen.cut_tool_padding_left_top);

		setCloseViewVisible(false);
		int borderWidth = (int) getBorderWidth();
		this.setContentPadding(borderWidth, borderWidth, borderWidth, borderWidth);
	}

	@Override
	protected void onContentSizeChanged(int newW, int newH) {
		panel.updatePosition();
	}

	@Override
	protected void updateDecorSizes() {
		super.updateDecorSizes();
		setExtraPadding(new Rect(-paddingLeft, -paddingTop, -paddingRight, -paddingBottom));
	}

	@Override
	protected void onContainerSizeChanged(int changedW, int changedH) {
		super.onContainerSizeChanged(changedW, changedH);
		panel.updatePosition();
	}

	@Override
	public int getContentHeight() {
		return contentHeight;
	}

	@Override
	public int getContentWidth() {
		return contentWidth;
	}

	private void resetContentSize() {
		contentWidth = ViewUtils.dpToPx(60.0F);
		contentHeight = ViewUtils.dpToPx(60.0F);
	}

	public void refreshSize() {
		// A nonpositive width or height, such as 0 before any content, falls back to the 60 dp
		// default; a set size is kept.
		if (contentHeight <= 0 || contentWidth <= 0) {
			resetContentSize();
		}
		setContentSize(contentWidth, contentHeight);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The panel is shown only after attachment, through a posted callback, and is dismissed on
		// detach so no popup stays anchored to a removed view.
		showPanelDeferred();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		panel.dismiss();
	}

	@Override
	public void onSelectionCleared() {
		// Clearing the selection also hides the frame and its panel; setItemSelected(false),
		// cancelCut and performPasteLogic all end here.
		super.onSelectionCleared();
		panel.dismiss();
		setVisibility(GONE);
	}

	public void show() {
		// Posted before the visibility change but run later, so the callback's check already sees
		// VISIBLE.
		showPanelDeferred();
		setVisibility(VISIBLE);
		updateHandlePositions();
		requestLayout();
	}

	private void showPanelDeferred() {
		// Posting defers the popup until after the current message, and the check at run time
		// skips it if the tool was hidden in the meantime.
		post(new Runnable() {
			@Override
			public void run() {
				if (getVisibility() == View.VISIBLE) {
					panel.show();
				}
			}
		});
	}

	/** Switches the panel to Paste and Cancel. */
	public void enablePaste() {
		// Only this tool's panel is refreshed now; other tools pick up the shared state on their
		// next updateButtons.
		clipboardState = 1;
		panel.updateButtons();
	}

	public void refreshPanel() {
		panel.updatePosition();
	}

	public void clearClipboard() {
		Logger.debug("#Cut", "cleanCutBuffer");
		if (panel != null) {
			// cancelCut also drops the content and hides the tool, not just the paste mode.
			panel.cancelCut();
		}
	}

	public void setAutoDismiss(boolean autoDismiss) {
		this.autoDismiss = autoDismiss;
	}

	@Override
	public void setContent(Bitmap imageBitmap) {
		super.setContent(imageBitmap);
		// Clearing the content also resets the stored size to the 60 dp default.
		if (imageBitmap == null) {
			resetContentSize();
		}
	}

	public void setOnCutToolActionListener(CutToolView.OnCutToolActionListener listener) {
		this.listener = listener;
	}

	private void updatePanelPosition() {
		Rect rect = ViewUtils.getGlobalRect(this);
		// not laid out yet: try again before the next draw
		if (rect.bottom == 0 && rect.right == 0) {
			ViewUtils.runOnPreDraw(this, new Runnable() {
				@Override
				public void run() {
					updatePanelPosition();
				}
			});
		} else {
			// Runs at most once per 100 ms, and only while the frame's bottom is on or below the
			// top edge; a call within 100 ms of the last accepted one is dropped, not queued.
			if (System.currentTimeMillis() - lastUpdateTime > 100 && rect.bottom >= 0) {
				lastUpdateTime = System.currentTimeMillis();
				// With no room above, the panel goes below: with a 50 px top bar and a 40 px
				// panel, a frame whose top is under 100 px gets BOTTOM.
				if (rect.top < AppSettings.getInstance().getTopBarHeight() + 10 + panel.getHeight()) {
					panel.setArrowPosition(AnchoredPopup.Placement.BOTTOM);
				} else {
					panel.setArrowPosition(AnchoredPopup.Placement.TOP);
				}
				// A frame whose bottom lies above the top bar's lower edge is covered, so its
				// buttons are hidden.
				if (rect.bottom - AppSettings.getInstance().getTopBarHeight() < 0) {
					panel.setButtonsVisibility(View.INVISIBLE);
				} else {
					panel.updateButtons();
				}
			}
		}
	}

	@Override
	public void setPositionFrom(MotionEvent event) {
		super.setPositionFrom(event);
		panel.updatePosition();
	}

	public void setStartPositionFrom(MotionEvent event) {
		int eventX = (int) event.getX();
		int eventY = (int) event.getY();
		// With a padding of 24 px, a touch at (200,300) puts the corner at (176,276), which
		// moveWithinBounds then keeps inside the bounds.
		super.moveWithinBounds(this, eventX - paddingLeftTop, eventY - paddingLeftTop);
		panel.updatePosition();
	}

	public void setZoom(float zoom) {
		anchorHandle.setScale(zoom);
		resizeHandle.setScale(zoom);
		closeButton.setScale(zoom);
		updateHandlePositions();
	}

	@Override
	public void setItemSelected(boolean selected) {
		super.setItemSelected(selected);
		if (!selected) {
			onSelectionCleared();
		}
	}

	/**
	 * Popup anchored to this tool; each button's tag holds the action its click reports.
	 */
	private class CutActionPanel extends AnchoredPopup {

		private Button cutButton;
		private Button copyButton;
		private Button deleteButton;
		private ImageView leftDivider;
		private ImageView rightDivider;
		private int panelWidth;
		private Resources resources;

		public CutActionPanel(View anchor) {
			super(anchor);
			setArrowEnabled(false);
			setOffsetsDp(0, 0);

			resources = getContext().getResources();

			buildPanelViews();
			// Compares the measured pixel width with 220: at most 220 gives a 220 dp panel,
			// otherwise the measured width is used, e.g. widest label 90 px gives 270 px.
			if (panelWidth <= 220) {
				setWidthDp(220);
			} else {
				setWidth(panelWidth);
			}

			setHeightDp(40);
			setOutsideTouchable(false);
			setFocusable(false);
			setArrowPosition(AnchoredPopup.Placement.TOP);

			setContentBackgroundRes(android.R.color.transparent);

			updatePanelPosition();
		}

		private void buildPanelViews() {
			setContentView(LayoutInflater.from(getContext()).inflate(R.layout.cut_action_panel, null, false));

			cutButton = (Button) this.findViewById(R.id.btn_left);
			copyButton = (Button) this.findViewById(R.id.btn_center);
			deleteButton = (Button) this.findViewById(R.id.btn_right);

			cutButton.setOnClickListener(actionClickListener);
			copyButton.setOnClickListener(actionClickListener);
			deleteButton.setOnClickListener(actionClickListener);

			cutButton.setTypeface(AppFonts.getInstance().typeface);
			copyButton.setTypeface(AppFonts.getInstance().typeface);
			deleteButton.setTypeface(AppFonts.getInstance().typeface);

			leftDivider = (ImageView) this.findViewById(R.id.divider_2);
			rightDivider = (ImageView) this.findViewById(R.id.divider_1);

			updateButtons();

			computePanelWidth();

			updatePanelPosition();
		}

		/**
		 * Measures a detached button with the panel's padding and text size for each label, and
		 * makes the panel three times the widest so three buttons of that width fit.
		 */
		private void computePanelWidth() {
			Button fakeButton = new Button(getContext());
			int padding = (int) (resources.getDimension(R.dimen.cut_panel_padding_left_right));
			fakeButton.setPadding(padding, padding, padding, padding);
			fakeButton.setIncludeFontPadding(false);
			fakeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.cut_panel_text_size));
			fakeButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			fakeButton.setText(getCutText());
			// A spec of 0 is UNSPECIFIED, so the button reports its natural width for the text.
			fakeButton.measure(0, 0);
			int firstWidth = fakeButton.getMeasuredWidth();
			fakeButton.setText(getCopyText());
			fakeButton.measure(0, 0);
			int secondWidth = fakeButton.getMeasuredWidth();
			fakeButton.setText(getDeleteText());
			fakeButton.measure(0, 0);
			int thirdWidth = fakeButton.getMeasuredWidth();
			int biggest = Math.max(firstWidth, secondWidth);
			biggest = Math.max(biggest, thirdWidth);
			panelWidth = 3 * biggest;
		}

		private String getCutText() {
			return resources.getString(R.string.action_cut);
		}

		private String getCopyText() {
			return resources.getString(R.string.action_copy);
		}

		private String getDeleteText() {
			return resources.getString(R.string.action_delete);
		}

		/**
		 * Adjusting the panel buttons according to clipboard state
		 */
		private void updateButtons() {
			if (clipboardState == 0) {
				cutButton.setText(getCutText());
				cutButton.setTag(CutToolView.CutToolAction.CUT);
				cutButton.setVisibility(VISIBLE);

				copyButton.setText(getCopyText());
				copyButton.setTag(CutToolView.CutToolAction.COPY);

				deleteButton.setText(getDeleteText());
				deleteButton.setTag(CutToolView.CutToolAction.DELETE);
				deleteButton.setVisibility(VISIBLE);

				copyButton.setVisibility(VISIBLE);
				leftDivider.setVisibility(VISIBLE);
			} else {
				// Paste reuses the left button and Cancel the right; the centre button is hidden
				// and its tag cleared, so a click on it does nothing.
				cutButton.setText(resources.getString(R.string.action_paste));
				cutButton.setTag(CutToolView.CutToolAction.PASTE);
				cutButton.setVisibility(VISIBLE);

				deleteButton.setText(resources.getString(R.string.action_cancel));
				deleteButton.setTag(CutToolView.CutToolAction.CANCEL);
				deleteButton.setVisibility(VISIBLE);

				copyButton.setVisibility(GONE);
				copyButton.setTag(null);
				leftDivider.setVisibility(GONE);
			}
			// The divider after the first button shows in both modes.
			rightDivider.setVisibility(VISIBLE);
		}

		private View.OnClickListener actionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final CutToolAction action = (CutToolAction) v.getTag();
				// A null tag, as on the hidden centre button in paste mode, means no action.
				if (action != null) {
					final Rect anchorRect = getAnchorRect();
					// The listener hears the action before the shared state changes.
					notifyAction(action, anchorRect);
					switch (action) {
						case CUT:
							clipboardFilled = true;
							clipboardState = 1;
							break;
						case COPY:
							clipboardFilled = true;
							clipboardState = 1;
							break;
						case DELETE:
						case CANCEL:
							// Runs 120 ms later, after this handler has returned, resetting to
							// Cut/Copy/Delete and hiding the tool.
							postDelayed(new Runnable() {

								@Override
								public void run() {
									cancelCut();
								}
							}, 120);
							break;
						case PASTE:
							postDelayed(new Runnable() {
								@Override
								public void run() {
									performPasteLogic();
								}
							}, 120);
							break;
						default:
							break;
					}
					// Relabels at once for Cut and Copy; the delayed actions call it again when
					// they run.
					updateButtons();
				}
			}
		};

		private void performPasteLogic() {
			// Content kept from a cut or copy leaves the panel in paste mode; otherwise the panel
			// returns to Cut/Copy/Delete and the content is dropped. Either way the tool is
			// hidden.
			if (clipboardFilled) {
				clipboardState = 1;
			} else {
				clipboardState = 0;
				CutToolView.this.setContent(null);
			}
			CutToolView.this.onSelectionCleared();
			updateButtons();
		}

		/**
		 * Converts the content's rectangle, taken relative to the parent group, into unscaled
		 * coordinates.
		 */
		protected Rect getAnchorRect() {
			View contentView = CutToolView.this.getContentView();
			ViewGroup parentGroup = ViewUtils.getParentGroup(CutToolView.this);
			Rect rect = ViewUtils.getRelativeRect(parentGroup, contentView);

			// undo the scaling of this view and each of its ancestors
			View currentView = CutToolView.this;
			// Each level divides the corners by that view's scale, so scale 2 turns
			// (100,40,300,140) into (50,20,150,70); right and bottom use the old left and top, so
			// they must be computed before those are overwritten.
			while (currentView != null) {
				float invScaleX = 1.f / currentView.getScaleX();
				float invScaleY = 1.f / currentView.getScaleY();

				rect.right = (int) (rect.left * invScaleX + (rect.right - rect.left) * invScaleX);
				rect.bottom = (int) (rect.top * invScaleY + (rect.bottom - rect.top) * invScaleY);
				rect.left = (int) (rect.left * invScaleX);
				rect.top = (int) (rect.top * invScaleY);
				currentView = ViewUtils.getParentGroup(currentView);
			}
			return rect;
		}

		/**
		 * Used when the frame is behind the top bar; updateButtons restores the mode's layout.
		 */
		public void setButtonsVisibility(int visibility) {
			copyButton.setVisibility(visibility);
			cutButton.setVisibility(visibility);
			deleteButton.setVisibility(visibility);
			leftDivider.setVisibility(visibility);
			rightDivider.setVisibility(visibility);
		}

		public void cancelCut() {
			Logger.debug("#Cut", "performCancelLogic");
			// Used by Delete, Cancel and clearClipboard: resets the shared state to
			// Cut/Copy/Delete, drops the content and hides the tool.
			clipboardState = 0;
			CutToolView.this.setContent(null);
			CutToolView.this.onSelectionCleared();
			updateButtons();
		}

		@Override
		public void updatePosition() {
			super.updatePosition();
			// After the popup moves, recomputes its placement and button visibility from the
			// frame's on-screen rectangle.
			updatePanelPosition();
		}
	}
}
