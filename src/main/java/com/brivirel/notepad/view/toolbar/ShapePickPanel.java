/*
 * Inflates the shape popup layout and sends taps on its image and shape buttons to one shared
 * click listener, which posts a ShapeEvent on the default EventBus. The image button first locks
 * the session through SessionUtil and then posts an event with a null shape. Each shape button
 * posts its matching ShapeType. A tap that comes less than 150 ms after the last accepted tap is
 * dropped, so a double tap posts one event.
 */
package com.brivirel.notepad.view.toolbar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.brivirel.notepad.events.ShapeEvent;
import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.shapes.SmartItem.ShapeType;
import com.brivirel.notepad.xternal.inter.SessionUtil;

public class ShapePickPanel extends FrameLayout {
    public interface ShapePickListener {
    }

    public ShapePickPanel(Context context) {
        super(context);
        buildButtons();
    }

    private void buildButtons() {
        // With a null parent and attachToRoot false, the root is returned unattached and its own
        // layout_ attributes are not applied; addView below attaches it once all buttons are
        // wired.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.smart_obj_popup, null, false);
        root.findViewById(R.id.popup_image).setOnClickListener(shapeClickListener);
        root.findViewById(R.id.popup_button_circle).setOnClickListener(shapeClickListener);
        root.findViewById(R.id.popup_button_square).setOnClickListener(shapeClickListener);
        root.findViewById(R.id.popup_button_triangle).setOnClickListener(shapeClickListener);
        root.findViewById(R.id.popup_button_arrow).setOnClickListener(shapeClickListener);
        root.findViewById(R.id.popup_button_line).setOnClickListener(shapeClickListener);
        addView(root);
    }

    /**
     * A field initializer runs before the constructor body, so this listener is already assigned
     * when buildButtons wires it.
     */
    private OnClickListener shapeClickListener = new OnClickListener() {
        private long lastClickTime;
        private long minIntervalMillis = 150;
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Debounce: a tap counts only if at least 150 ms have passed since the last accepted
            // one. E.g. taps at 1000 and 1100 ms leave lastClickTime at 1000 and drop the second
            // tap. lastClickTime starts at 0, so the first tap passes.
            if (System.currentTimeMillis() - lastClickTime >= minIntervalMillis) {
                lastClickTime = System.currentTimeMillis();
            } else {
                return;
            }

            switch (id) {

                // Only the image choice locks the session, and it sends null instead of a
                // ShapeType.
                case R.id.popup_image:
                    SessionUtil.lockSession();
                    de.greenrobot.event.EventBus.getDefault().post(new ShapeEvent(null));
                    break;
                case R.id.popup_button_circle:
                    de.greenrobot.event.EventBus.getDefault().post(new ShapeEvent(ShapeType.OVAL));
                    break;
                case R.id.popup_button_square:
                    de.greenrobot.event.EventBus.getDefault().post(new ShapeEvent(ShapeType.SQUARE));
                    break;
                case R.id.popup_button_triangle:
                    de.greenrobot.event.EventBus.getDefault().post(new ShapeEvent(ShapeType.TRIANGLE));
                    break;
                case R.id.popup_button_arrow:
                    de.greenrobot.event.EventBus.getDefault().post(new ShapeEvent(ShapeType.ARROW));
                    break;
                case R.id.popup_button_line:
                    de.greenrobot.event.EventBus.getDefault().post(new ShapeEvent(ShapeType.LINE));
                    break;
                default:
                    break;
            }
        }
    };
}
