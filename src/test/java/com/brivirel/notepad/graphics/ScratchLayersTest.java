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
    static long T = System.currentTimeMillis();
    static void idle() { long t = System.currentTimeMillis(); shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); System.out.println("idle took " + (System.currentTimeMillis() - t) + " at " + (System.currentTimeMillis() - T)); }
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
        idle();
        layer.onLayerEnter(LayerType.TEXT);
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 100, 200));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 100, 200));
        idle();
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
        idle();
        System.out.println("after drag pos " + item.getX() + "," + item.getY() + " item " + item.getTextItemData().getX() + "," + item.getTextItemData().getY());
        View h = item.getChildAt(2);
        float hx = item.getX() + h.getX() + h.getWidth() / 2f, hy = item.getY() + h.getY() + h.getHeight() / 2f;
        System.out.println("handle at " + hx + "," + hy + " hsize " + h.getWidth());
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, hx, hy));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, hx - 40, hy + 40));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, hx - 40, hy + 40));
        idle();
        System.out.println("after resize pos " + item.getX() + "," + item.getY() + " size " + item.getWidth() + "x" + item.getHeight() + " item " + item.getTextItemData().getWidth() + "x" + item.getTextItemData().getHeight());
        View c = item.getChildAt(1);
        float qx = item.getX() + c.getX() + c.getWidth() / 2f, qy = item.getY() + c.getY() + c.getHeight() / 2f;
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, qx, qy));
        layer.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, qx, qy));
        idle();
        System.out.println("after close children " + layer.getChildCount() + " has " + layer.hasItems());
    }

    @Test
    public void cut() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        a.setContentView(root);
        final com.brivirel.notepad.graphics.paint.PaintLayer p = new com.brivirel.notepad.graphics.paint.PaintLayer(a, () -> {}, null, null);
        p.setCanvasSize(320, 470);
        android.graphics.Bitmap red = android.graphics.Bitmap.createBitmap(100, 100, android.graphics.Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        p.pasteArea(red, new android.graphics.Rect(0, 0, 100, 100));
        com.brivirel.notepad.graphics.cut.CutLayer cl = new com.brivirel.notepad.graphics.cut.CutLayer(a, () -> {});
        cl.setOnCutToolActionListener((tool, mode, bounds) -> {
            System.out.println("action " + mode + " " + bounds);
            switch (mode) {
                case COPY: tool.setContent(p.copyArea(bounds)); tool.enablePaste(); break;
                case CUT: tool.setContent(p.copyArea(bounds)); tool.enablePaste(); p.clearArea(bounds); break;
                case DELETE: p.clearArea(bounds); break;
                case PASTE: p.pasteArea(tool.getContent(), bounds); break;
            }
        });
        root.addView(p, new FrameLayout.LayoutParams(-1, -1));
        root.addView(cl, new FrameLayout.LayoutParams(-1, -1));
        idle();
        cl.show(LayerType.CUT);
        cl.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 40, 40));
        cl.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 40, 40));
        idle();
        View tool = cl.getChildAt(0);
        System.out.println("tool " + tool.getX() + "," + tool.getY() + " " + tool.getWidth() + "x" + tool.getHeight() + " vis " + tool.getVisibility());
        android.widget.PopupWindow pw = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("popup " + pw + " showing " + (pw != null && pw.isShowing()));
        View content = ((com.brivirel.notepad.view.popup.AnchoredPopup) pw).getContentView();
        android.widget.Button left = content.findViewById(com.brivirel.notepad.free.R.id.btn_left);
        System.out.println("left " + left.getText());
        left.performClick();
        idle();
        com.brivirel.notepad.view.ImageItemView iv = (com.brivirel.notepad.view.ImageItemView) tool;
        View cv = iv.getContentView();
        System.out.println("cv " + cv + " " + cv.getWidth() + "x" + cv.getHeight() + " measured " + cv.getMeasuredWidth() + " parent " + ((View) cv.getParent()).getWidth() + " content " + iv.getContent() + " attached " + cv.isAttachedToWindow() + " toolvis " + tool.getVisibility());
        System.out.println("after cut pixel " + Integer.toHexString(p.getSnapshot().getPixel(50, 50)) + " left now " + left.getText());
        left.performClick();
        idle();
        System.out.println("after paste pixel " + Integer.toHexString(p.getSnapshot().getPixel(50, 50)) + " left now " + left.getText());
    }
}
