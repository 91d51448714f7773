/*
 * Detects the on-screen keyboard by comparing the window's visible frame with the root view height
 * on every global layout pass. When the keyboard covers enough of the screen, checkLayout shrinks
 * the content view's layout height to the visible part; otherwise it restores the full height. It
 * then posts a notification to the registered listeners. The listener list and the
 * InputMethodManager are static, so all instances share them, and hideKeyboard can use the manager
 * before any instance exists.
 */
package com.brivirel.notepad.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class KeyboardVisibilityHelper {

    /**
     * Static so that hideKeyboard needs no instance; if no helper has been built yet, it is filled
     * lazily from the view's context.
     */
    private static InputMethodManager inputMethodManager;

    private FrameLayout.LayoutParams params;
    private int lastVisibleHeight;
    private int lastRootHeight;
    private int lastOrientation;
    /**
     * The state last reported to listeners. It changes only in notifyListeners, so a repeat of the
     * same state triggers no callback.
     */
    private boolean keyboardShown;
    private View contentView;

    /**
     * Static and shared by every helper, so a listener added through one instance also hears
     * changes seen by any other, until it is removed.
     */
    private static List<KeyboardListener> listeners = new ArrayList<>();

    public KeyboardVisibilityHelper(Activity activity) {
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        lastOrientation = contentView.getResources().getConfiguration().orientation;

        ViewTreeObserver viewTreeObserver = contentView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkLayout();
            }
        });
        params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    private void checkLayout() {
        int visibleHeight = getVisibleFrameHeight();
        int rootHeight = contentView.getRootView().getHeight();
        // Only a change in either height triggers the check, so layout is not requested again on
        // every pass.
        if (visibleHeight != lastVisibleHeight || rootHeight != lastRootHeight) {
            int keyboardHeight = rootHeight - visibleHeight;
            boolean keyboardShown = false;

            int currentOrientation = contentView.getResources().getConfiguration().orientation;
            // The keyboard counts as shown when it hides more than a fifth of the root view.
            if (keyboardHeight > rootHeight / 5 && (this.keyboardShown || currentOrientation == lastOrientation)) {
                // Example: root 2000 px and visible 1200 px give an 800 px keyboard, which is
                // above 400, so the content is limited to 1200 px. After an orientation change, a
                // keyboard not already shown is treated as hidden.
                params.height = rootHeight - keyboardHeight;
                keyboardShown = true;
            } else {
                params.height = rootHeight;
            }
            lastOrientation = currentOrientation;
            contentView.invalidate();
            contentView.requestLayout();

            final boolean finalKeyboardShown = keyboardShown;
            // Posting runs the callback later on the UI thread instead of inside the layout
            // callback.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(finalKeyboardShown);
                }
            });
            lastVisibleHeight = visibleHeight;
            lastRootHeight = rootHeight;
        }
    }

    public static void hideKeyboard(View v) {
        Timber.d("hideKeyboard");
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    private void notifyListeners(boolean isKeyboardVisible) {
        if (keyboardShown != isKeyboardVisible) {
            for (KeyboardListener listener: listeners) {
                listener.onKeyboardVisibilityChanged(isKeyboardVisible);
            }
            keyboardShown = isKeyboardVisible;
        }
    }

    private int getVisibleFrameHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        // The height of the window area not covered by system windows such as the keyboard.
        return rect.bottom - rect.top;
    }

    public void addListener(KeyboardListener listener) {
        // Duplicates are ignored, so each listener is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(KeyboardListener listener) {
        listeners.remove(listener);
    }

    public interface KeyboardListener {
        void onKeyboardVisibilityChanged(boolean isVisible);
    }
}
