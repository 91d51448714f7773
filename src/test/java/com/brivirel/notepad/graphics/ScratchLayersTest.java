package com.brivirel.notepad.graphics;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brivirel.notepad.graphics.text.TextItemView;
import com.brivirel.notepad.graphics.text.TextLayerView;
import com.brivirel.notepad.utils.KeyboardVisibilityHelper;
import com.brivirel.notepad.view.textsettings.TextSettingsPanelMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchLayersTest {
    static MotionEvent ev(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, x, y, 0);
    }

    static android.widget.EditText findEdit(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.widget.EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i)); if (e != null) return e; }
        return null;
    }

    @Test
    public void text() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        TextSettingsPanelMain panel = new TextSettingsPanelMain(a);
        root.addView(panel);
        final int[] loaded = {0};
        TextLayerView layer = new TextLayerView(a, new KeyboardVisibilityHelper(a), () -> loaded[0]++);
        layer.setSettingsPanel(panel);
        root.addView(layer, 0, new FrameLayout.LayoutParams(-1, -1));
        shadowOf(getMainLooper()).idle();
        layer.onLayerEnter(LayerType.TEXT);
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 200));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100, 200));
        shadowOf(getMainLooper()).idle();
        System.out.println("children " + layer.getChildCount() + " has " + layer.hasItems());
        TextItemView item = (TextItemView) layer.getChildAt(0);
        System.out.println("item pos " + item.getX() + "," + item.getY() + " size " + item.getWidth() + "x" + item.getHeight() + " state " + item.getSelectionState());
        android.widget.EditText et = findEdit(item);
        et.getText().append("Hello");
        System.out.println("text " + item.getTextItemData().getText() + " needSave " + layer.needsSave());
        float cx = item.getX() + item.getWidth() / 2f, cy = item.getY() + item.getHeight() / 2f;
        long t0 = System.currentTimeMillis();
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, cx, cy));
        System.out.println("down took " + (System.currentTimeMillis() - t0));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, cx + 20, cy + 20));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, cx + 50, cy + 30));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, cx + 50, cy + 30));
        shadowOf(getMainLooper()).idle();
        System.out.println("after drag pos " + item.getX() + "," + item.getY() + " item " + item.getTextItemData().getX() + "," + item.getTextItemData().getY());
        View h = item.getChildAt(2);
        float hx = item.getX() + h.getX() + h.getWidth() / 2f, hy = item.getY() + h.getY() + h.getHeight() / 2f;
        System.out.println("handle at " + hx + "," + hy + " hsize " + h.getWidth());
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, hx, hy));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, hx - 40, hy + 40));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, hx - 40, hy + 40));
        shadowOf(getMainLooper()).idle();
        System.out.println("after resize pos " + item.getX() + "," + item.getY() + " size " + item.getWidth() + "x" + item.getHeight() + " item " + item.getTextItemData().getWidth() + "x" + item.getTextItemData().getHeight());
        View c = item.getChildAt(1);
        float qx = item.getX() + c.getX() + c.getWidth() / 2f, qy = item.getY() + c.getY() + c.getHeight() / 2f;
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, qx, qy));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, qx, qy));
        shadowOf(getMainLooper()).idle();
        System.out.println("after close children " + layer.getChildCount() + " has " + layer.hasItems());
    }
}
