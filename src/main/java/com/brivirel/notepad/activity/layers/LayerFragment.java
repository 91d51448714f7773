/*
 * Hosts the editing surface for one notepad page: an image layer, a smart-object layer, a paint
 * layer, a cut layer and a text layer, stacked in a fixed-size LayerContainer inside a zoomable
 * ScrollableContainer. Tool header callbacks change currentLayer and send leave and enter calls to
 * the affected layers, while two touch listeners route events to the paint layer, the scroll
 * container or the active overlay layer. While layers load, a placeholder image covers the page;
 * the fourth onLayerLoaded call schedules its removal and enables the header. One UndoManager is
 * shared by every added layer, and saves run in a single background SnapshotTask guarded by
 * saveLock. The page id must be set before onCreate, and onCreateView builds nothing unless a tool
 * header was set.
 */
package com.brivirel.notepad.activity.layers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivirel.notepad.NotepadApplication;
import com.brivirel.notepad.activity.ActivityPaint;
import com.brivirel.notepad.activity.analytics.IdleTimer;
import com.brivirel.notepad.activity.analytics.SaveProgressActivity;
import com.brivirel.notepad.core.AppSettings;
import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.core.types.Orientation;
import com.brivirel.notepad.data.database.NotepadRepository;
import com.brivirel.notepad.data.entity.ImageItem;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.entity.NotepadPage;
import com.brivirel.notepad.data.memento.MementoAction;
import com.brivirel.notepad.data.memento.MementoItem;
import com.brivirel.notepad.data.memento.MementoListener;
import com.brivirel.notepad.data.memento.PageMementoItem;
import com.brivirel.notepad.data.memento.PaintMementoItem;
import com.brivirel.notepad.data.memento.UndoManager;
import com.brivirel.notepad.data.memento.UndoState;
import com.brivirel.notepad.events.CutEvent;
import com.brivirel.notepad.events.ShapeEvent;
import com.brivirel.notepad.events.SmartObjectWrittenEvent;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.Layer;
import com.brivirel.notepad.graphics.LayerListener;
import com.brivirel.notepad.graphics.LayerType;
import com.brivirel.notepad.graphics.ToolType;
import com.brivirel.notepad.graphics.cut.CutLayer;
import com.brivirel.notepad.graphics.cut.CutToolView;
import com.brivirel.notepad.graphics.imagetmp.ImageItemManager;
import com.brivirel.notepad.graphics.imagetmp.ImageLayerView;
import com.brivirel.notepad.graphics.imagetmp.ImageToolView;
import com.brivirel.notepad.graphics.paint.PaintLayer;
import com.brivirel.notepad.graphics.shapes.SmartItemView;
import com.brivirel.notepad.graphics.text.TextLayerView;
import com.brivirel.notepad.utils.FileUtils;
import com.brivirel.notepad.utils.ImageDecodeTask;
import com.brivirel.notepad.utils.ImageDownloadTask;
import com.brivirel.notepad.utils.ImageSaveTask;
import com.brivirel.notepad.utils.KeyboardVisibilityHelper;
import com.brivirel.notepad.utils.ScreenshotTask;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.FixedDimensLayout;
import com.brivirel.notepad.view.LayerWrapper;
import com.brivirel.notepad.view.ScrollDelegate;
import com.brivirel.notepad.view.ScrollableContainer;
import com.brivirel.notepad.view.textsettings.TextSettingsPanelMain;
import com.brivirel.notepad.view.toolbar.ToolHeaderBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class LayerFragment extends Fragment implements MementoListener, LayerListener {
    /**
     * Initial value of longPressTimeout, in milliseconds: while a popup panel is open, a buffered
     * touch arriving more than 10 ms after its ACTION_DOWN ends the buffering in
     * containerTouchListener.
     */
    private static final long DEFAULT_LONG_PRESS_TIMEOUT = 10;
    /**
     * Doubles as the loading flag: it is non-null from addBackgroundView until onSnapshotFinished,
     * and while it is set containerTouchListener reports every touch as unhandled.
     */
    private ImageView backgroundView;
    /**
     * Filled in onCreate from the stored orientation setting and only read by the log line in
     * onConfigurationChanged.
     */
    private int orientation;
    private FboReadyReceiver fboReceiver;
    /**
     * Screen size from AppSettings, read once in onCreate; it sizes the LayerContainer and the
     * paint canvas.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Every layer passed through addLayer, in insertion order; onPause, onResume and
     * onSnapshotFinished walk it and skip paintLayer.
     */
    private List<Layer> layers;
    private IdleTimer idleTimer;
    private LayerWrapper layerWrapper;
    private TextSettingsPanelMain textSettingsPanel;
    private ToolHeaderBar toolHeader;
    private ImageLayerView imageLayer;
    private SmartItemView smartObjectLayer;
    private CutLayer cutLayer;
    private ScrollableContainer scrollContainer;
    private TextLayerView textLayer;
    private PaintLayer paintLayer;
    /**
     * Created per page in onCreate and shared with each layer by addLayer; a save with keepSession
     * false releases it and sets it to null, which is why hasPendingWork and SnapshotTask test it
     * for null.
     */
    private UndoManager memento;
    private Notepad notepad;
    private NotepadPage page;
    private KeyboardVisibilityHelper layerStateSource;
    private LayerContainer layerContainer;
    /**
     * Set by registerFboReceiver; unregisterFboReceiver only calls LocalBroadcastManager when it
     * is true.
     */
    private boolean receiverRegistered;
    private OpenStateListener openListener;
    private AppSettings settings;
    /**
     * Counts onLayerLoaded calls; only the call that brings it to exactly 4 finishes loading, so a
     * fifth call does nothing more.
     */
    private volatile int loadedLayerCount = 0;
    /**
     * Delay in milliseconds before the work posted by scheduleRefresh runs.
     */
    private static final int SNAPSHOT_DELAY = 500;
    /**
     * Set by onPanelDismissed and cleared by redo, by resetAfterTool and by any touch that reaches
     * the page; while it is set, one undo press performs two undo steps.
     */
    protected boolean historyLocked;
    /**
     * Starts as UNDEFINED, in which containerTouchListener drops page touches and
     * layerTouchListener forwards nothing.
     */
    protected LayerType currentLayer = LayerType.UNDEFINED;
    // saving operation related stuff
    private final Object saveLock = new Object();
    /**
     * Non-null while a SnapshotTask runs; it is set in saveLayers and cleared in onTaskResult,
     * both under saveLock, so at most one save is in flight.
     */
    private SnapshotTask saveTask = null;
    /**
     * Posted by onLayerLoaded once the fourth layer reports in, and removed again by
     * detachFromHeader if the page is left before it fires.
     */
    private Runnable finishLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            onSnapshotFinished();
        }
    };
    /**
     * Forwards every zoom or pan of the scroll container: the paint layer gets the full transform,
     * the other layers only the scale and the current container rectangle.
     */
    private ScrollableContainer.TransformListener scrollListener = new ScrollableContainer.TransformListener() {
        @Override
        public void onTransformChanged(float scale, float dx, float dy, float x, float y,
                                       float focusX, float focusY) {
            paintLayer.setTransform(scale, dx, dy, x, y, focusX, focusY);
            cutLayer.onScaleChanged(scale, scrollContainer.getContainerRect());
            imageLayer.onScaleChanged(scale, scrollContainer.getContainerRect());
            textLayer.onScaleChanged(scale, scrollContainer.getContainerRect());
            smartObjectLayer.onScaleChanged(scale, scrollContainer.getContainerRect());
        }
    };
    private ToolHeaderBar.ToolHeaderListener toolHeaderListener = new ToolHeaderBar.ToolHeaderListener() {
        /**
         * Undo event handler
         */
        @Override
        public void onUndo() {
            memento.undo();
            // After the undo, resetAfterTool undoes one more step when history is locked, then
            // unlocks it.
            resetAfterTool();
        }

        @Override
        public void onLayerModeChanged(LayerType mode) {
            // Leave and enter run only on a real change; currentLayer is assigned afterwards so
            // notifyLayerEnter receives the previous mode as lastLayerMode. Choosing the same mode
            // again still reapplies toolbar visibility.
            if (mode != currentLayer) {
                notifyLeaveLayer(currentLayer);
                notifyLayerEnter(mode, currentLayer);
            }
            currentLayer = mode;
            updateToolVisibility();
        }

        @Override
        public void onToolChanged(ToolType mode, int color, int size) {
            paintLayer.setTool(mode, color, size);
        }

        @Override
        public void onPagesStateChanged(ToolHeaderBar.PagesViewState state) {
            // Opening the pages view first closes the smart-object and image layers when they are
            // active, then starts a save that keeps the undo history.
            if (state == ToolHeaderBar.PagesViewState.OPENED) {
                if (currentLayer == LayerType.SMART_n_IMAGE) {
                    imageLayer.hideLayer();
                    smartObjectLayer.saveAndClose();
                }
                saveLayers(true);
            }
            // The open listener is optional and hears every pages-view state, not only OPENED.
            if (openListener != null) {
                openListener.onStateChanged(state);
            }
        }

        /**
         * Redo event handler
         */
        @Override
        public void onRedo() {
            memento.redo();
            // A redo ends the locked state without the extra undo step that resetAfterTool would
            // add.
            unlockHistory();
        }

        @Override
        public void onPanelDismissed() {
            // Dismissing the panel clears the paint page and extracts the text layer's data, then
            // locks history so the next undo press also reverts one more step.
            paintLayer.clearPage();
            textLayer.extractLayerData();
            lockHistory();
        }

        @Override
        public void onSmartMode() {
            // Smart mode reuses the image tool's INSERT_IMAGE action, which opens the image
            // chooser.
            imageToolListener.onToolAction(ImageToolView.ToolMode.INSERT_IMAGE, null);
        }

        @Override
        public void onPanelOpened() {
            // Opening a panel leaves the image layer and commits any open smart object before the
            // panel covers the page.
            imageLayer.leaveLayer();
            smartObjectLayer.saveAndClose();
        }

        @Override
        public void onTextMode() {
            textLayer.onTextLayerPressed();
        }
    };
    /**
     * COPY and CUT both store the area's pixels in the tool and enable paste, and CUT then clears
     * the area; DELETE clears without copying; PASTE draws the stored content into the given
     * bounds.
     */
    private CutToolView.OnCutToolActionListener cutListener = new CutToolView.OnCutToolActionListener() {
        @Override
        public void onCutToolAction(CutToolView cutToolView, CutToolView.CutToolAction mode, Rect bounds) {
            switch (mode) {
                case COPY:
                    cutToolView.setContent(paintLayer.copyArea(bounds));
                    cutToolView.enablePaste();
                    break;
                case CUT:
                    cutToolView.setContent(paintLayer.copyArea(bounds));
                    cutToolView.enablePaste();
                    paintLayer.clearArea(bounds);
                    break;
                case DELETE:
                    paintLayer.clearArea(bounds);
                    break;
                case PASTE:
                    paintLayer.pasteArea(cutToolView.getContent(), bounds);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * INSERT_IMAGE leaves the image layer and starts a chooser with request code 1, the code
     * onActivityResult looks for; ROTATE and MERGE act on the selected item, and bounds is not
     * read.
     */
    private ImageToolView.OnToolActionListener imageToolListener = new ImageToolView.OnToolActionListener() {
        @Override
        public void onToolAction(ImageToolView.ToolMode mode, Rect bounds) {
            switch (mode) {
                case INSERT_IMAGE:
                    imageLayer.leaveLayer();
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    Intent chooser = Intent.createChooser(intent, getString(R.string.select_image_source));
                    startActivityForResult(chooser, 1);
                    break;
                case ROTATE:
                    imageLayer.rotateSelectedItem();
                    break;
                case MERGE:
                    imageLayer.confirmMerge();
                    break;
                default:
                    break;

            }
        }
    };
    /**
     * Whether the layer wrapper is shown, recomputed by updateToolVisibility; false until then.
     */
    private boolean toolbarVisible = false;
    /**
     * In SMART_n_IMAGE mode a gesture is bound at ACTION_DOWN to the smart layer when it starts
     * inside the selected object, else to the image layer when an image item lies under it, and
     * keeps that target until ACTION_UP or ACTION_CANCEL. TEXT and CUT modes pass events straight
     * to their layer.
     */
    private View.OnTouchListener layerTouchListener = new View.OnTouchListener() {
        // -1 means no target; it is set on ACTION_DOWN and reset on ACTION_UP or ACTION_CANCEL.
        private int touchTarget = -1;
        private final int smartTarget = 1;
        private final int imageTarget = 2;
        // Target of the previous event, so the image layer is left only when touches switch to the
        // smart layer from another target or from none.
        private int lastTarget = -1;

        private void updateTouchTarget(MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The selected smart object wins over an image item lying beneath it; a down
                    // touching neither leaves the target at -1.
                    if (smartObjectLayer.isTouchInsideSelected(ev)) {
                        touchTarget = smartTarget;
                        Logger.debug("#Touch", "SMART ");
                    } else if (ImageItemManager.getInstance().findItemAt(ev) != null) {
                        touchTarget = imageTarget;
                        Logger.debug("#Touch", "IMAGE ");
                    }
                    break;
                // ACTION_UP and ACTION_CANCEL fall through to default after clearing the target,
                // so the next gesture starts unassigned.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    Logger.debug("#Touch", "release lock ");
                    touchTarget = -1;
                default:
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (currentLayer) {
                case SMART_n_IMAGE:
                    updateTouchTarget(event);
                    // Example: a down inside the selected smart object sets the target to 1; that
                    // down and the following moves go only to smartObjectLayer, and the image
                    // layer is left once, on the first of them.
                    if (touchTarget == smartTarget) {
                        Logger.debug("#Touch", "mSmartObjLayer");
                        if (lastTarget != smartTarget) {
                            imageLayer.leaveLayer();
                        }
                        lastTarget = smartTarget;
                        smartObjectLayer.dispatchTouchEvent(event);
                    } else if (touchTarget == imageTarget) {
                        lastTarget = imageTarget;
                        Logger.debug("#Touch", "mImageLayer");
                        imageLayer.dispatchTouchEvent(event);
                        // While the image layer owns the gesture, each event also commits and
                        // drops the smart selection.
                        smartObjectLayer.saveAndRemoveSelected();
                    } else {
                        // With no target both the image and smart layers receive the event.
                        lastTarget = -1;
                        Logger.debug("#Touch", "No one in touch area!");
                        imageLayer.dispatchTouchEvent(event);
                        smartObjectLayer.dispatchTouchEvent(event);
                    }
                    break;
                case TEXT:
                    textLayer.dispatchTouchEvent(event);
                    break;
                case CUT:
                    cutLayer.dispatchTouchEvent(event);
                    break;
            }
            // Returning true for every mode, PAINT and UNDEFINED included, consumes the event, so
            // LayerContainer's own onTouchEvent does not run.
            return true;
        }
    };
    /**
     * Only single-tap-up is reported, so onTouchEvent returns true just for a quick tap. The
     * detector is built at field initialisation, before any activity is attached, so it uses the
     * application instance as context.
     */
    private GestureDetector gestureDetector = new GestureDetector(NotepadApplication.getInstance(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    });
    /**
     * Copies of touches held back while a popup panel is open; MotionEvent.obtain makes each copy,
     * since the framework reuses the event object it passes in.
     */
    private Queue<MotionEvent> pendingTouchEvents = new LinkedBlockingQueue<>();
    /**
     * Time of the last buffered ACTION_DOWN, in System.currentTimeMillis milliseconds.
     */
    long lastTouchTime = -1;
    long longPressTimeout = DEFAULT_LONG_PRESS_TIMEOUT;
    /**
     * Three states: while backgroundView exists the layers are loading and the event is returned
     * unhandled; while a header panel is open touches are buffered; otherwise history is unlocked
     * and the event goes to the paint layer in PAINT mode, is dropped in UNDEFINED, and goes to
     * the scroll container in every other mode.
     */
    private View.OnTouchListener containerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean handled = true;
            if (backgroundView != null) { // layers are still loading
                handled = false;
            } else if (toolHeader.isPanelOpen()) {
                int action = motionEvent.getActionMasked();
                // A single tap closes the popups and discards the buffered events, so a tap that
                // dismisses a popup never reaches the page.
                if (gestureDetector.onTouchEvent(motionEvent)) {
                    toolHeader.hidePopups();
                    pendingTouchEvents.clear();
                } else {
                    // Example with the 10 ms timeout: DOWN at 1000 is buffered, MOVE at 1006 is
                    // buffered, MOVE at 1015 is buffered and, being 15 ms after the down, closes
                    // the popups and replays all three in order; an UP or CANCEL replays at once.
                    pendingTouchEvents.add(MotionEvent.obtain(motionEvent));
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastTouchTime = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() - lastTouchTime > longPressTimeout ||
                            action == MotionEvent.ACTION_UP ||
                            action == MotionEvent.ACTION_CANCEL) {
                        toolHeader.hidePopups();
                        replayPendingTouches();
                    }
                }
            } else {
                // Any touch that reaches the page ends the locked history state set by
                // onPanelDismissed.
                unlockHistory();
                switch (currentLayer) {
                    case PAINT:
                        paintLayer.dispatchTouchEvent(motionEvent);
                        break;
                    case UNDEFINED:
                        break;
                    default:
                        // Every mode other than PAINT and UNDEFINED hands the event to the scroll
                        // container's dispatchToProcessLayout.
                        scrollContainer.dispatchToProcessLayout(motionEvent);
                        break;
                }
            }
            return handled;
        }
    };
    /**
     * While the keyboard is shown the scroll bar is compact; when it hides, a refresh is scheduled
     * SNAPSHOT_DELAY ms later.
     */
    private KeyboardVisibilityHelper.KeyboardListener stateListener = new KeyboardVisibilityHelper.KeyboardListener() {
        @Override
        public void onKeyboardVisibilityChanged(boolean visible) {
            if (scrollContainer != null) {
                scrollContainer.setCompactScrollBar(visible);
                if (!visible) {
                    scheduleRefresh();
                }
            }
        }
    };
    /**
     * Registered by onCreateView for PaintLayer.ACTION_FBO_READY, and only when the page has image
     * items, so image loading waits for that broadcast.
     */
    BroadcastReceiver snapshotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The image load starts once and the receiver then unregisters itself.
            imageLayer.loadImages();
            unregisterFboReceiver();
        }
    };

    /**
     * Adds child layer
     *
     * @param layer Layer instance
     */
    private void addLayer(Layer layer) {
        // The layer gets the shared undo manager before it is added; layerContainer.addView places
        // it, filling its parent, in the fixed-size content rather than in the container itself.
        layer.setMemento(memento);
        layers.add(layer);
        FrameLayout.LayoutParams layerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layerContainer.addView((View) layer, layerParams);
    }

    private NotepadPage loadActivePage() {
        // Reads the id stored by setActivePageId; without that call getArguments returns null and
        // this lookup fails.
        long activePageId = getArguments().getLong("key_active_page_id");
        return NotepadRepository.getPage(activePageId);
    }

    private void onOrientationChanged() {
        Logger.debug("#CONFIG", "NPF.onOrientationChanged()");
        // Only the smart-object layer reacts to orientation changes.
        smartObjectLayer.onOrientationChanged();
    }

    private void showPaintActivityBars() {
        // The busy indicator is shown only when the host is an ActivityPaint; any other host is
        // left alone.
        if (getActivity() instanceof ActivityPaint) {
            ((ActivityPaint) getActivity()).showBusyIndicator();
        }
    }

    private void hidePaintActivityBars() {
        if (getActivity() instanceof ActivityPaint) {
            ((ActivityPaint) getActivity()).hideBusyIndicator();
        }
    }

    private void scheduleHideBars() {
        // Hides the indicator after 6 seconds even if loading has not finished; onSnapshotFinished
        // hides it as well when loading ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hidePaintActivityBars();
            }
        }, 6000L);
    }

    /**
     * Builds the placeholder shown while layers load: the paper style or the notepad's custom
     * background as view background, with the page's saved image, under the same file name
     * SnapshotTask writes the full snapshot to, set as its content.
     */
    private void addBackgroundView() {
        backgroundView = new ImageView(getActivity());
        try {
            // An OutOfMemoryError while building the background leaves the placeholder without
            // one; loading goes on.
            if (!notepad.hasCustomBackground()) {
                backgroundView.setBackgroundResource(notepad.getPaperStyle().getBackgroundResource());
            } else {
                Bitmap bitmap = Notepad.loadBackgroundBitmap(notepad.getId());
                BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), bitmap);
                // setBackground exists from API 16, so older devices use the older setter.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    backgroundView.setBackgroundDrawable(drawable);
                } else {
                    backgroundView.setBackground(drawable);
                }
            }
        } catch (OutOfMemoryError error) {
            // ignored
        }

        String fileName = page.getImageFileName();
        if (fileName != null) {
            String path = Notepad.getPageFilePath(page.getNotepadId(), page.getId(), fileName);
            // The saved image is decoded synchronously on the calling thread, sized to the screen,
            // before the view is attached.
            Point size = AppSettings.getInstance().getScreenSize();
            ImageSize imageSize = new ImageSize(size.x, size.y);
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(path, imageSize);
            backgroundView.setImageBitmap(bitmap);
        }

        // Added after all layers, so it is the last child of the fixed content until
        // onSnapshotFinished removes it.
        layerContainer.addView(backgroundView);
        // The grid colour fills the scroll content during loading and is set back to transparent
        // in onSnapshotFinished.
        scrollContainer.setContentBackgroundColor(getResources().getColor(R.color.notepads_grid_bg));
    }

    /**
     * Runs through finishLoadingRunnable once all four layers have loaded: removes the
     * placeholder, enables the header, reloads its tool data, and resumes every layer except
     * paintLayer.
     */
    private void onSnapshotFinished() {
        hidePaintActivityBars();
        layerContainer.removeView(backgroundView);
        scrollContainer.setContentBackgroundColor(Color.TRANSPARENT);
        backgroundView = null;
        toolHeader.setEnabledWithChildren(true);
        toolHeader.reloadToolData();
        // Both calls are needed because each state value sets only one button; together they sync
        // undo and redo with the restored history.
        onMementoStateChanged(memento.getUndoState());
        onMementoStateChanged(memento.getRedoState());
        for (Layer layer : layers) {
            if (layer != paintLayer) {
                layer.resumeLayer();
            }
        }
    }

    /**
     * Posts on a Handler of the calling thread: after 500 ms it refreshes the scroll container,
     * tells the host, which the cast requires to be an ActivityPaint, and repositions the paint
     * settings.
     */
    private void scheduleRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return; // Another page was opened meanwhile and this one's layers are released.
                }
                if (scrollContainer != null) {
                    scrollContainer.refresh();
                }
                if (getActivity() != null) {
                    ((ActivityPaint) getActivity()).onLayersRefreshed();
                }
                toolHeader.updatePaintSettingsPosition();
            }
        }, SNAPSHOT_DELAY);
    }

    /**
     * Called right after an undo; if onPanelDismissed locked the history it undoes one more step,
     * and either way history ends unlocked.
     */
    private void resetAfterTool() {
        if (historyLocked) {
            memento.undo();
        }
        unlockHistory();
    }

    /**
     * Drains the buffer in arrival order through containerTouchListener, passing null as the view,
     * which that listener never reads.
     */
    private void replayPendingTouches() {
        while (!pendingTouchEvents.isEmpty()) {
            MotionEvent nextEvent = pendingTouchEvents.remove();
            containerTouchListener.onTouch(null, nextEvent);
        }
    }

    private void detachLayerStateSource() {
        if (layerStateSource != null) {
            // Keeps an earlier helper from calling this fragment after a new one is set or the
            // page is left.
            layerStateSource.removeListener(stateListener);
        }
    }

    private void registerFboReceiver() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // A local broadcast registration, so only senders inside this app reach
            // snapshotReceiver.
            LocalBroadcastManager.getInstance(activity).registerReceiver(snapshotReceiver, new IntentFilter(PaintLayer.ACTION_FBO_READY));
            receiverRegistered = true;
        }
    }

    private void unregisterFboReceiver() {
        FragmentActivity activity = getActivity();
        // Without an activity or a prior registration there is nothing to unregister.
        if (activity != null && receiverRegistered) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(snapshotReceiver);
        }
    }

    /**
     * Layer loaded
     */
    @Override
    public void onLayerLoaded() {
        // Called by the layers as each finishes loading. On the fourth call the end of loading is
        // posted after the configured delay and a LayersLoadedEvent goes out on the default
        // EventBus.
        Logger.debug("#INV", "onLayerLoaded - mLayersLoadedAmount: " + loadedLayerCount);
        loadedLayerCount++;
        if (4 == loadedLayerCount) {
            layerContainer.postDelayed(finishLoadingRunnable, settings.getLayersShowDelay());
            EventBus.getDefault().post(new LayersLoadedEvent());
        }
    }

    /**
     * Sets fragment`s active page
     *
     * @param pageId long
     */
    public void setActivePageId(long pageId) {
        // Replaces any earlier arguments with a bundle holding only the page id, under the key
        // loadActivePage reads.
        Bundle args = new Bundle();
        args.putLong("key_active_page_id", pageId);
        super.setArguments(args);
    }

    public void setOpenListener(OpenStateListener openListener) {
        // May be null; onPagesStateChanged checks before calling it.
        this.openListener = openListener;
    }

    @Override
    public void restoreLayerState(MementoItem mementoItem, MementoAction action) {
        Logger.debug("#INV", "restoreLayerState Fragm");
        switch (mementoItem.getType()) {
            case PAINT:
                paintLayer.restoreState((PaintMementoItem) mementoItem, action);
                break;
            case SMART_n_IMAGE:
                smartObjectLayer.onDataLoaded(null, null);
                break;
            case TEXT:
                textLayer.onMementoAction(mementoItem, action);
                break;
        }
    }

    @Override
    public void onMementoStateChanged(UndoState state) {
        Logger.debug("#INV", "onMementoStateChanged Fragm");
        switch (state) {
            case MS_UNDO_AVAILABLE:
                toolHeader.setUndoEnabled(true);
                break;
            case MS_UNDO_UNAVAILABLE:
                toolHeader.setUndoEnabled(false);
                break;
            case MS_REDO_AVAILABLE:
                toolHeader.setRedoEnabled(true);
                break;
            case MS_REDO_UNAVAILABLE:
                toolHeader.setRedoEnabled(false);
                break;
        }
    }

    /**
     * Tells the layer of the given mode it is being left; for smart-and-image the open smart
     * object is committed before images are hidden. UNDEFINED has no case.
     */
    protected void notifyLeaveLayer(LayerType layerType) {
        Logger.debug("#INV", "notifyLeaveLayer Fragm");
        switch (layerType) {
            case PAINT:
                paintLayer.onLayerLeave();
                break;
            case SMART_n_IMAGE:
                smartObjectLayer.saveAndClose();
                imageLayer.hideLayer();
                break;
            case TEXT:
                textLayer.onLayerLeave();
                break;
            case CUT:
                cutLayer.leave();
                break;
        }
    }

    /**
     * Tells the layer of the new mode it is entered, passing the mode being left; for
     * smart-and-image the image layer is shown before the smart layer is entered.
     */
    protected void notifyLayerEnter(LayerType type, LayerType lastLayerMode) {
        Logger.debug("#INV", "notifyLayerEnter Fragm");
        switch (type) {
            case PAINT:
                paintLayer.onLayerEnter(lastLayerMode);
                break;
            case SMART_n_IMAGE:
                imageLayer.showLayer(lastLayerMode);
                smartObjectLayer.onLayerEnter(lastLayerMode);
                break;
            case TEXT:
                textLayer.onLayerEnter(lastLayerMode);
                break;
            case CUT:
                cutLayer.show(lastLayerMode);
                break;
        }
    }

    /**
     * Detaches from any earlier helper first so only one helper calls stateListener; stateSource
     * must not be null.
     */
    public void setLayerStateSource(KeyboardVisibilityHelper stateSource) {
        detachLayerStateSource();
        layerStateSource = stateSource;
        layerStateSource.addListener(stateListener);
    }

    /**
     * Attaches UI parts to the core
     *
     * @param panel Panel instance
     */
    public void setTextSettingsPanel(TextSettingsPanelMain panel) {
        textSettingsPanel = panel;
    }

    public void setToolHeader(ToolHeaderBar toolHeader) {
        this.toolHeader = toolHeader;
    }

    /**
     * Sends signal to save all the layers
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public void saveLayers(boolean keepSession) {
        Logger.debug("#INV", "saveLayer Fragm");
        if (hasPendingWork()) {
            synchronized (saveLock) {
                if (saveTask == null) {
                    paintLayer.commitDrawing();
                    textLayer.onLayerCreated();
                    saveTask = new SnapshotTask(keepSession);
                    // From API 11 plain execute runs AsyncTasks one at a time, so the thread pool
                    // keeps a save from waiting behind other tasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                    } else {
                        saveTask.execute((Void) null);
                    }
                } else {
                    return;
                }
            }
            // Reached only when a new task was started; a dropped request has already returned, so
            // the idle timer keeps running.
            if (!keepSession) {
                idleTimer.stop();
            }
        }
    }

    protected void lockHistory() {
        historyLocked = true;
    }

    protected void unlockHistory() {
        historyLocked = false;
    }

    /**
     * The layer wrapper is shown only in modes other than SMART_n_IMAGE, TEXT and CUT, and never
     * when settings hide it; both the allowed flag and the current visibility are set.
     */
    protected void updateToolVisibility() {
        switch (currentLayer) {
            case SMART_n_IMAGE:
            case TEXT:
            case CUT:
                toolbarVisible = false;
                break;
            default:
                toolbarVisible = true;
                break;
        }
        if (AppSettings.getInstance().isLayerWrapperHidden()) {
            toolbarVisible = false;
        }
        if (layerWrapper != null) {
            layerWrapper.setAllowVisibility(toolbarVisible);
            layerWrapper.setVisible(toolbarVisible);
        }

    }

    /**
     * Sets the mode back to UNDEFINED and leaves the text and cut layers; the paint and smart
     * layers get no leave call here.
     */
    public void resetLayer() {
        currentLayer = LayerType.UNDEFINED;
        textLayer.onLayerLeave();
        cutLayer.leave();
    }

    public boolean hasUnsavedChanges() {
        // Also true when the page record is flagged changed or the text layer holds any items,
        // even with no pending work.
        return page.isChanged() || hasPendingWork() || textLayer.hasItems();
    }

    /**
     * Checks if some jobs are still in progress. E.g. there are some actions not written to the storage.
     *
     * @return boolean
     */
    public boolean hasPendingWork() {
        // The null checks allow calls before onCreateView has built the layers and after a closing
        // save has released the undo manager.
        return (memento != null && !memento.isLastActionCurrent()) ||
                (textLayer != null && textLayer.needsSave()) ||
                (imageLayer != null && imageLayer.isNeedSave()) ||
                (smartObjectLayer != null && smartObjectLayer.isNeedSave());
    }

    /**
     * Unhooks this fragment from the shared header and keyboard helper, stores the header's tool
     * data, cancels a pending end of loading, and leaves the current layer; the header listener is
     * added again only by onCreateView.
     */
    public void detachFromHeader() {
        if (toolHeader != null) {
            toolHeader.removeListener(toolHeaderListener);
            toolHeader.saveToolData();
        }
        if (layerContainer != null) {
            layerContainer.removeCallbacks(finishLoadingRunnable);
        }
        detachLayerStateSource();
        notifyLeaveLayer(currentLayer);
    }

    public UndoManager getMemento() {
        return memento;
    }

    public Notepad getNotepad() {
        return notepad;
    }

    public NotepadPage getPage() {
        return page;
    }

    public TextLayerView getTextLayer() {
        return textLayer;
    }

    public PaintLayer getPaintLayer() {
        return paintLayer;
    }

    /**
     * Receive the result from a previous call to
     * {@link #startActivityForResult(Intent, int)}.  This follows the
     * related Activity API as described there in
     * {Activity#onActivityResult(int, int, Intent)}.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("#INV", "onActivityResult  Fragm");
        // Only request code 1 from the image chooser with a returned URI is handled; everything
        // else goes to the superclass.
        if (requestCode == 1 && data != null && data.getData() != null) {
            Uri result = data.getData();
            String srcPath = null;
            ParcelFileDescriptor fd = null;
            String scheme = result.getScheme();
            // file-scheme URIs give their path directly, content-provider URIs are opened as a
            // read-only descriptor, and other URIs are resolved to a path by FileUtils.
            if (!TextUtils.isEmpty(scheme) && scheme.startsWith(ContentResolver.SCHEME_FILE)) {
                srcPath = result.getPath();
            } else {
                if (FileUtils.isContentProviderUri(getActivity(), result)) {
                    try {
                        fd = getActivity().getContentResolver().openFileDescriptor(result, "r");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    srcPath = FileUtils.getPath(getActivity(), result);
                }
            }
            URL srcUrl = null;
            // A path without a protocol, such as /sdcard/a.jpg, makes the URL constructor throw,
            // and such sources are decoded locally; a path with a protocol is fetched through
            // ImageLoader.
            try {
                srcUrl = new URL(srcPath);
            } catch (MalformedURLException ignored) {
                // It's OK here. Trying to detect URL
            }
            if (srcUrl == null) {
                // is not URL
                new ImageDecodeTask(srcPath, imageLayer, fd, notepad, page, getActivity()).execute();
            } else {
                // is URL
                ImageLoader loader = ImageLoader.getInstance();
                // Network downloads are turned on for the shared loader before this load.
                loader.denyNetworkDownloads(false);
                String cacheDir = null;
                try {
                    cacheDir = Notepad.getPageCachePath(notepad.getId(), page.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Downloaded images go under the page's cache path plus the repository's images
                // folder name.
                File dir = new File(cacheDir + NotepadRepository.getImagesFolderName());
                loader.loadImage(srcPath, new ImageDownloadTask(imageLayer, getActivity(), dir));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("#CONFIG", "Old orientation:" + orientation + " new orientation: " + newConfig.orientation);
        onOrientationChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: the page supplies the notepad id, and the undo manager is built on the
        // page.
        page = loadActivePage();
        notepad = NotepadRepository.getNotepad(page.getNotepadId());
        memento = new UndoManager(page);
        // After 420000 ms, seven minutes, the idle timer saves the page while keeping the undo
        // history; onResume starts it, and onPause and closing saves stop it.
        idleTimer = new IdleTimer(420000L) {
            @Override
            public void onTimeout() {
                saveLayers(true);
            }
        };
        settings = AppSettings.getInstance();
        Point size = settings.getScreenSize();
        screenWidth = size.x;
        screenHeight = size.y;
        // The undo manager reports back through restoreLayerState and onMementoStateChanged.
        memento.setListener(this);
        layers = new ArrayList<Layer>();
        fboReceiver = new FboReadyReceiver();
        Orientation orientation = settings.getOrientation();
        // Maps the app's Orientation setting onto Configuration constants; anything but PORTRAIT
        // counts as landscape.
        this.orientation = orientation == Orientation.PORTRAIT ?
                Configuration.ORIENTATION_PORTRAIT :
                Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null, building nothing, when no tool header was set or when any step throws; the
        // exception is only printed.
        View result = null;
        if (toolHeader != null) {
            try {
                showPaintActivityBars();
                scheduleHideBars();
                // Measures the header with unspecified size before the layers are built.
                toolHeader.measure(0, 0);
                layerContainer = new LayerContainer(getActivity(), screenWidth, screenHeight);
                List<ImageItem> items = NotepadRepository.getImageItems(page.getId());
                // The FBO receiver is registered only when there are image items to load once the
                // paint surface is ready.
                if (items.size() > 0) {
                    registerFboReceiver();
                }
                scrollContainer = new ScrollableContainer(getActivity());
                scrollContainer.setScrollEnabled(true, true);
                scrollContainer.addTransformListener(scrollListener);
                ScrollDelegate delegate = scrollContainer.getScrollDelegate();
                // The image layer is created and added first, hidden until SMART_n_IMAGE mode
                // shows it.
                imageLayer = new ImageLayerView(getActivity(), this, items);
                paintLayer = new PaintLayer(getActivity(), this, page.getPaintData(), notepad);
                // The paint layer learns whether this page has any image items.
                paintLayer.setImageLayerEnabled(items.size() > 0);
                paintLayer.setBackgroundColor(getResources().getColor(R.color.notepads_grid_bg));
                paintLayer.setCanvasSize(screenWidth, screenHeight);
                smartObjectLayer = new SmartItemView(getActivity());
                imageLayer.setCurrentNotepadPage(page);
                imageLayer.setPaintLayer(paintLayer);
                imageLayer.setOnToolActionListener(imageToolListener);
                imageLayer.setVisibility(View.GONE);
                addLayer(imageLayer);
                textLayer = new TextLayerView(getActivity(), layerStateSource, this);
                textLayer.setSettingsPanel(textSettingsPanel);

                // The page's own history item is restored into the undo manager before the paint
                // surface is set up.
                PageMementoItem mementoItem = new PageMementoItem(page);
                memento.restoreItem(mementoItem);


                cutLayer = new CutLayer(getActivity(), this);
                cutLayer.setOnCutToolActionListener(cutListener);
                cutLayer.setVisibility(View.GONE);
                textLayer.setScrollDelegate(delegate);
                // The surface is initialised before the page data is loaded into it.
                paintLayer.initSurface();
                paintLayer.loadPage();
                // Add order into the fixed content: image, smart, paint, cut, text; paintLayer is
                // then moved out to be the scroll container's back content, while staying in
                // layers and keeping the shared undo manager.
                addLayer(smartObjectLayer);
                addLayer(paintLayer);
                ViewUtils.removeFromParent(paintLayer);
                scrollContainer.addBackContentView(paintLayer);
                addLayer(cutLayer);
                addLayer(textLayer);
                toolHeader.addListener(toolHeaderListener);
                // The header stays disabled until onSnapshotFinished enables it.
                toolHeader.setEnabledWithChildren(false);
                // LayerContainer intercepts every touch, so its children get events only as
                // forwarded by layerTouchListener.
                layerContainer.setOnTouchListener(layerTouchListener);
                scrollContainer.setCustomOnTouchListener(containerTouchListener);
                scrollContainer.addView(layerContainer);
                // The placeholder is added after the container is in the scroll view, with the
                // layers already inside it.
                addBackgroundView();
                // The wrapper around the scroll container is the fragment's view; toolbarVisible
                // is still false here unless a mode was chosen earlier.
                layerWrapper = new LayerWrapper(scrollContainer);
                layerWrapper.setAllowVisibility(toolbarVisible);
                layerWrapper.setVisible(toolbarVisible);
                result = layerWrapper;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onDestroy() {
        Logger.debug("#IMAGE_IMPORT", "onDestroy Fragment");
        // Releases the paint layer and the wrapper's view resources, then turns cut mode off and
        // leaves the cut layer before dropping it.
        if (paintLayer != null) {
            paintLayer.release();
            paintLayer.destroyDrawingCache();
            ViewUtils.releaseViewResources(layerWrapper);
        }
        if (cutLayer != null) {
            cutLayer.enterCutMode(false);
            cutLayer.leave();
            cutLayer = null;
        }
        super.onDestroy();
    }

    /**
     * EventBus delivers these handlers on the main thread, and only between the register call in
     * onResume and the unregister call in onPause.
     */
    public void onEventMainThread(CutEvent ev) {
        cutLayer.enterCutMode(true);
    }

    public void onEventMainThread(ShapeEvent event) {
        // A shape with a type goes to the smart layer and leaves the image layer; a null type only
        // switches the header to smart mode.
        if (event.getShapeType() != null) {
            smartObjectLayer.onEvent(event);
            imageLayer.leaveLayer();
        } else {
            toolHeader.setSmartMode();
        }
    }

    public void onEventMainThread(SmartObjectWrittenEvent event) {
        Logger.debug("#IMAGE_IMPORT", "onEventMainThread  SmartObjectWrittenToStorage");
        // Each written smart object snapshot is stored as an image item of the current page by an
        // ImageSaveTask.
        new ImageSaveTask(event.getSnapshot(), event.getItem(), imageLayer, getActivity(), notepad, page).execute();
    }

    @Override
    public void onPause() {
        Logger.debug("#IMAGE_IMPORT", "onPause Fragment");
        // The open smart object is committed and the idle timer stopped before the save starts;
        // then events are unregistered and every layer but paintLayer is paused.
        smartObjectLayer.saveAndClose();
        idleTimer.stop();
        saveLayers(true);
        super.onPause();
        EventBus.getDefault().unregister(this);
        for (Layer layer : layers) {
            if (layer != paintLayer) {
                layer.pauseLayer();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: events are registered, layers except paintLayer resumed, a refresh
        // scheduled 500 ms out, and the idle timer restarted.
        EventBus.getDefault().register(this);
        for (Layer layer : layers) {
            if (layer != paintLayer) {
                layer.resumeLayer();
            }
        }
        scheduleRefresh();
        idleTimer.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the FBO registration when the fragment stops.
        unregisterFboReceiver();
    }

    public interface OpenStateListener {
        /**
         * Receives each pages-view state change forwarded from the tool header.
         */
        void onStateChanged(ToolHeaderBar.PagesViewState state);
    }

    /**
     * Sent when all dependencies of all layers are loaded
     */
    public static final class LayersLoadedEvent {

    }

    /**
     * A background task that writes the page snapshot and its thumbnail to storage
     */
    private class SnapshotTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Each layer snapshot is held here only between drawing it onto the composite and
         * recycling it.
         */
        private Bitmap paintSnapshot;
        private Bitmap textSnapshot;
        private Bitmap smartSnapshot;
        /**
         * false marks a closing save: the undo history is cleared before the snapshot and released
         * afterwards.
         */
        private boolean keepSession;

        /**
         * Runs on the thread that creates the task: it updates the undo manager's last action,
         * tells the application a save of this page began, and broadcasts
         * SaveProgressActivity.ACTION_SNAPSHOT with the page id.
         */
        private SnapshotTask(boolean keepSession) {
            this.keepSession = keepSession;
            if (memento != null) {
                memento.updateLastAction();
            }
            NotepadApplication.getInstance().onSaveStarted(page.getId());
            broadcastSnapshotAction(page.getId());
        }

        private void broadcastSnapshotAction(long pageId) {
            // The same action and note_id extra go out at start and at finish; onSaveStarted and
            // onSaveFinished bracket the two.
            Intent doneSaveIntent = new Intent(SaveProgressActivity.ACTION_SNAPSHOT);
            doneSaveIntent.putExtra("note_id", pageId);
            NotepadApplication.getInstance().sendBroadcast(doneSaveIntent);
        }

        /**
         * Deletes each regular file in the page folder whose name is not the page's image, data or
         * thumbnail file name; subfolders and their contents stay.
         */
        private void deleteStaleFiles(NotepadPage page) {
            File pageFolder = new File(Notepad.getPageFolderPath(page.getNotepadId(), page.getId()));
            if (pageFolder.exists()) {
                String[] valid = {
                        page.getImageFileName(),
                        page.getDataFileName(),
                        page.getThumbnailFileName()
                };
                for (String currentFileName : pageFolder.list()) {
                    if (!containsName(valid, currentFileName)) {
                        File file = new File(pageFolder, currentFileName);
                        if (file != null && file.exists() && !file.isDirectory()) {
                            //noinspection ResultOfMethodCallIgnored
                            file.delete();
                        }
                    }
                }
            }
        }

        private boolean containsName(String[] names, String entry) {
            // null names never match, so a page missing one of the names protects only the others.
            boolean contains = false;
            for (String name : names) {
                //noinspection ConstantConditions
                if (name != null && name.equals(entry)) {
                    contains = true;
                    break;
                }
            }
            return contains;
        }

        /**
         * An actual saving operation
         *
         * @param params parameters
         * @return Boolean
         */
        protected Boolean createSnapshot(Void... params) {
            // Runs on the worker thread. The paint, text and smart-object snapshots are drawn at
            // 0,0 in that order onto one ARGB_8888 bitmap of the notepad's size, so later ones
            // cover earlier ones; the composite and a thumbnail are written as raw pixels, the
            // page row is updated, and stale files are removed.
            Bitmap screenshot = null;
            Bitmap thumbnail = null;
            Logger.debug("SnapshoteTask", ">>>> SnapshoteTask: doInBackground");
            boolean result = true;
            try {
                if (!keepSession) {
                    // A closing save starts by clearing the undo history.
                    if (memento != null) {
                        memento.clear();
                    }
                }
                // Example: an 800 by 1280 notepad needs 800 * 1280 * 4 = 4,096,000 bytes here,
                // which is why each layer snapshot is recycled right after it is drawn.
                screenshot = Bitmap.createBitmap(notepad.getWidth(), notepad.getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(screenshot);
                final Paint paint = new Paint();
                File fileFolder = new File(Notepad.getPageFolderPath(page.getNotepadId(), page.getId()));
                // mkdirs creates missing parent folders as well.
                if (!fileFolder.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    fileFolder.mkdirs();
                }
                page.updateTimestamp();
                Logger.debug("SnapshoteTask", ">>>> SnapshoteTask: mPaintLayer getSnapshot");
                paintSnapshot = paintLayer.getSnapshot();
                canvas.drawBitmap(paintSnapshot, 0, 0, paint);
                // Paint data is written into the page's paint-data object after the snapshot is
                // taken.
                paintLayer.savePaintData(page.getPaintData());
                paintSnapshot.recycle();
                paintSnapshot = null;
                Logger.debug("SnapshoteTask", "<<<< SnapshoteTask: mPaintLayer getSnapshot");
                imageLayer.setNeedSave(false);
                Logger.debug("SnapshoteTask", ">>>> SnapshoteTask: mTextLayer requestSnapshot");
                // The timings only feed the debug log.
                long startTime = SystemClock.elapsedRealtime();
                textSnapshot = textLayer.getSnapshot();
                canvas.drawBitmap(textSnapshot, 0, 0, paint);
                textSnapshot.recycle();
                textSnapshot = null;
                long endTime = SystemClock.elapsedRealtime();
                Logger.debug("SnapshoteTask", "mTextLayer:" + (endTime - startTime));
                Logger.debug("SnapshoteTask", "<<<< SnapshoteTask: mTextLayer requestSnapshot");

                Logger.debug("SnapshoteTask", ">>>> ScreenShoteTask: mTextLayer requestSnapshot");
                startTime = SystemClock.elapsedRealtime();
                smartSnapshot = smartObjectLayer.getSnapshot();
                canvas.drawBitmap(smartSnapshot, 0, 0, paint);
                smartSnapshot.recycle();
                smartSnapshot = null;
                endTime = SystemClock.elapsedRealtime();
                Logger.debug("SnapshoteTask", "mTextLayer:" + (endTime - startTime));
                Logger.debug("SnapshoteTask", "<<<< ScreenShoteTask: mTextLayer requestSnapshot");

                File targetFullFile = new File(fileFolder, page.getImageFileName());
                // The target is deleted and recreated so it starts empty before writeBitmapToFile
                // maps the bitmap's byte count onto it.
                if (targetFullFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    targetFullFile.delete();
                    //noinspection ResultOfMethodCallIgnored
                    targetFullFile.createNewFile();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    targetFullFile.createNewFile();
                }
                writeBitmapToFile(screenshot, targetFullFile);


                // create target file for thumbnail
                File targetThumbFile = new File(fileFolder, page.getThumbnailFileName());
                if (targetThumbFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    targetThumbFile.delete();
                    //noinspection ResultOfMethodCallIgnored
                    targetThumbFile.createNewFile();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    targetThumbFile.createNewFile();
                }
                // The full image written above has no custom background; only the thumbnail gets
                // it.
                Point size = AppSettings.getInstance().getThumbnailSize();
                if (notepad.hasCustomBackground()) {
                    // combine background
                    Bitmap back = Notepad.loadBackgroundBitmap(notepad.getId());
                    // Draws the page over the notepad background and uses that combined bitmap for
                    // the thumbnail, recycling the original composite.
                    Canvas tCanvas = new Canvas(back);
                    tCanvas.drawBitmap(screenshot, 0, 0, null);
                    screenshot.recycle();
                    screenshot = back;
                }
                // Scaled without filtering straight to the settings size, ignoring aspect ratio;
                // e.g. 800x1280 to 200x300 shrinks the width by 4 and the height by about 4.27.
                thumbnail = Bitmap.createScaledBitmap(screenshot, size.x, size.y, false);
                writeBitmapToFile(thumbnail, targetThumbFile);

                screenshot.recycle();
                screenshot = null;
                thumbnail.recycle();
                thumbnail = null;
                // The page row is updated only after both files are written, and stale files are
                // removed last.
                NotepadRepository.updatePage(page);
                deleteStaleFiles(page);
            } catch (OutOfMemoryError error) {
                // On an OutOfMemoryError or any other exception the result is false and the undo
                // manager's last action is reset.
                System.gc();
                result = false;
                if (memento != null) {
                    memento.resetLastAction();
                }
            } catch (Exception e) {
                Logger.error("SnapshoteTask", e);
                result = false;
                if (memento != null) {
                    memento.resetLastAction();
                }
            } finally {
                // A closing save releases and drops the undo manager whether or not it succeeded,
                // ignoring errors from release; bitmaps still held after a failure are recycled.
                if (!keepSession) {
                    try {
                        if (memento != null) {
                            memento.release();
                            memento = null;
                        }
                    } catch (Exception r) {
                    }
                }
                if (screenshot != null) {
                    screenshot.recycle();
                }
                if (thumbnail != null) {
                    thumbnail.recycle();
                }
                System.gc();
            }
            Logger.debug("SnapshoteTask", "<<<< SnapshoteTask: doInBackground");
            return result;
        }

        @SuppressLint("NewApi")
        public void writeBitmapToFile(Bitmap screenshot, File output) throws IOException {
            FileChannel fileChannel = null;
            RandomAccessFile file = null;
            try {
                if (!output.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    output.createNewFile();
                }
                file = new RandomAccessFile(output, "rw");
                fileChannel = file.getChannel();
                int sizeInBytes;
                // getByteCount exists from API 12; before it the size is row bytes times height.
                // Example for 800 by 1280 ARGB_8888: 3200 row bytes times 1280 rows = 4,096,000.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    sizeInBytes = screenshot.getRowBytes() * screenshot.getHeight();
                } else {
                    sizeInBytes = screenshot.getByteCount();
                }
                MappedByteBuffer out = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, sizeInBytes);
                screenshot.copyPixelsToBuffer(out);
            } finally {
                if (fileChannel != null) {
                    fileChannel.close();
                }
                if (file != null) {
                    file.close();
                }
            }
        }

        protected void onTaskResult(Boolean result) {
            // Runs on the main thread through onPostExecute; saveTask is cleared under saveLock so
            // the next saveLayers call can start a task, whatever the result.
            super.onPostExecute(result);
            NotepadApplication.getInstance().onSaveFinished(page.getId());
            broadcastSnapshotAction(page.getId());
            synchronized (saveLock) {
                saveTask = null;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The background work is all in createSnapshot.
            return createSnapshot(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onTaskResult(aBoolean);
        }
    }

    /**
     * A layer container which supports fixed-scale view
     */
    private class LayerContainer extends RelativeLayout {
        /**
         * Child of the inflated layer_container layout, held at the screen size; addView and
         * removeView send children into it once it is set.
         */
        private FixedDimensLayout fixedContent;
        private int padding;
        /**
         * Precomputed EXACTLY specs: the plain pair for the screen size and the expanded pair,
         * with padding added, for wider parents.
         */
        private int widthSpec;
        private int heightSpec;
        private int expandedWidthSpec;
        private int expandedHeightSpec;
        private int containerWidth;
        private int containerHeight;

        public LayerContainer(Context context, int width, int height) {
            super(context);
            // inflate attaches the layout to this view before fixedContent is assigned, so the
            // null checks in addView and removeView send that first child to the RelativeLayout
            // itself.
            inflate(getContext(), R.layout.layer_container, this);
            fixedContent = (FixedDimensLayout) findViewById(R.id.content);
            fixedContent.setFixedSize(width, height);
            setWillNotDraw(false);
            containerWidth = width;
            containerHeight = height;
            // Padding of 4 dp; at density 2.0 that is 8 px.
            padding = ViewUtils.dpToPx(4.0F);
            expandedWidthSpec = MeasureSpec.makeMeasureSpec(width + padding, MeasureSpec.EXACTLY);
            expandedHeightSpec = MeasureSpec.makeMeasureSpec(height + padding, MeasureSpec.EXACTLY);
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Centred horizontally and pinned to the top of its parent.
            p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            setLayoutParams(p);
        }

        @Override
        public void addView(View child) {
            if (fixedContent == null) {
                super.addView(child);
            } else {
                fixedContent.addView(child);
            }
        }

        @Override
        public void addView(View child, ViewGroup.LayoutParams params) {
            if (fixedContent == null) {
                super.addView(child, params);
            } else {
                fixedContent.addView(child, params);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Intercepting every event sends all touches to this container's own listener,
            // layerTouchListener, so child layers receive events only through its dispatch calls.
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Example with width 1080 and padding 8: a parent offering 1200 px measures this to
            // 1088 by height + 8 and shifts it up by 4 px; a parent offering 1080 or less measures
            // it exactly to the screen size with no shift.
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (measuredWidth > containerWidth) {
                setTranslationY(-padding / 2);
                super.onMeasure(expandedWidthSpec, expandedHeightSpec);
            } else {
                setTranslationY(0);
                super.onMeasure(widthSpec, heightSpec);
            }
        }

        @Override
        public void removeView(View child) {
            if (fixedContent == null) {
                super.removeView(child);
            } else {
                fixedContent.removeView(child);
            }
        }
    }

    /**
     * Saves the layers and starts a screenshot task
     */
    class FboReadyReceiver extends BroadcastReceiver {
        /**
         * Saves the page keeping the session, commits paint strokes again, and starts a
         * ScreenshotTask for this fragment, on the thread pool from API 11.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            saveLayers(true);
            paintLayer.commitDrawing();
            ScreenshotTask task = new ScreenshotTask(LayerFragment.this, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else {
                task.execute((Void) null);
            }
        }
    }
}
