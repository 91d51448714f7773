/*
 * Hosts a single cut selection tool over a scalable frame. A touch-down replaces the current tool
 * with a fresh one placed at the touch point. enterCutMode with restore rebuilds a tool from the
 * viewport and an initial-size dimension. Both paths go through recreateCutToolView, which hands
 * the old tool's action listener and content to the new one. Scale and configuration changes are
 * passed on to the current tool so its handles and action panel keep up.
 */
package com.brivirel.notepad.graphics.cut;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.memento.UndoManager;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.Layer;
import com.brivirel.notepad.graphics.LayerListener;
import com.brivirel.notepad.graphics.LayerType;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.ScalableFrameLayout;

public class CutLayer extends ScalableFrameLayout implements Layer {

	/**
	 * Set in the constructor and only ever replaced with a new tool, so the methods that use it
	 * without a null check can rely on it.
	 */
	private CutToolView cutToolView;

	public CutLayer(Context context, LayerListener layerListener) {
		super(context);
		setWillNotDraw(false);
		Logger.verbose(CutLayer.class, "CutLayer");
		// This first tool is built but never added; a tool appears only after a touch-down or
		// enterCutMode adds a replacement.
		recreateCutToolView();
		layerListener.onLayerLoaded();
	}
	
	/**
	 * Carries the old tool's listener and content over to the replacement. The new tool is not added here;
	 * callers add it.
	 */
	private void recreateCutToolView(){
		Logger.verbose(CutLayer.class, "reInitCutToolView");
		CutToolView.OnCutToolActionListener listener = null;
		Bitmap content = null;
		if (cutToolView != null) {
			cutToolView.onSelectionCleared();
			listener = cutToolView.listener;
			// The kept pixels go with the paste mode to the new frame.
			content = cutToolView.getContent();
			ViewUtils.removeFromParent(cutToolView);
		}
		cutToolView = new CutToolView(getContext());
		cutToolView.setSnapBounds(ViewUtils.getGlobalRect(this), scale);
		cutToolView.setOnCutToolActionListener(listener);
		if (content != null) {
			cutToolView.setContent(content);
		}
	}

	@Override
	public void resumeLayer() {
		Logger.verbose(CutLayer.class, "resume()");
		if (cutToolView != null) {
			cutToolView.onSelectionCleared();
		}
	}

	@Override
	public void onScaleChanged(float scale, Rect visibleRect) {
		super.onScaleChanged(scale, visibleRect);
		// Moves the action panel and rescales the handles for the new zoom level.
		cutToolView.refreshPanel();
		cutToolView.setZoom(scale);
	}

	@Override
	public void pauseLayer() { }

	@Override
	public void setMemento(UndoManager memento) { }

	public void show(com.brivirel.notepad.graphics.LayerType mode) {
		setVisibility(View.VISIBLE);
	}
	
	public void enterCutMode(boolean restore){
		// Goes through cancelCut, so whether or not restore is set, the shared state returns to
		// Cut/Copy/Delete and the current tool is hidden.
		cutToolView.clearClipboard();
		if (restore) {
			final Resources resources = getResources();
			recreateCutToolView();
			cutToolView.setZoom(getScale());
			cutToolView.computeCenterOffset(viewport, scale, resources.getDimension(R.dimen.cut_tool_initial));
			cutToolView.refreshPanel();
			addView(cutToolView);
			cutToolView.show();
			cutToolView.setItemSelected(true);
		}		
	}

	public void leave() {
		Logger.info(CutLayer.class, "onLayerLeave");
		cutToolView.onSelectionCleared();
		setVisibility(View.GONE);
	}

	public Bitmap getSnapshot() {
		return null;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		Logger.verbose(CutLayer.class, "onConfigurationChanged");
		if(cutToolView != null){
			// A synthetic cancel event ends any drag or resize in progress before the layout
			// changes for the new configuration.
			cutToolView.dispatchTouchEvent(ViewUtils.createCancelEvent());
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Logger.verbose(CutLayer.class, "onTouchEvent");
		boolean result = true;
		// Only the down event is handled here, and returning true for it lets this layer receive
		// the rest of the gesture; every later event goes to the scaling frame's own handling.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Each touch-down starts a new selection, discarding the previous tool but keeping its
			// listener and content.
			recreateCutToolView();
			cutToolView.setStartPositionFrom(event);
			cutToolView.setZoom(getScale());
			addView(cutToolView);
			cutToolView.show();
			cutToolView.setItemSelected(true);
		} else {
			result = super.onTouchEvent(event);	
		}
		return result;
	}
	
	public void setOnCutToolActionListener(CutToolView.OnCutToolActionListener listener){
		// Only the current tool gets the listener; recreateCutToolView copies it onto each
		// replacement.
		cutToolView.setOnCutToolActionListener(listener);
	}
}
