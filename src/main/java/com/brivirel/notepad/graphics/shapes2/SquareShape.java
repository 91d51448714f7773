/*
 * Supplies four vertices of a rectangle, inset 30 pixels from each view edge, for ShapeView's
 * polygon drawing. The vertices are rebuilt on every size change.
 */
package com.brivirel.notepad.graphics.shapes2;

import android.content.Context;
import android.graphics.PointF;

import com.brivirel.notepad.graphics.shapes.SmartItem;

public class SquareShape extends ShapeView {

    public SquareShape(Context context, SmartItem smartItem) {
        super(context, smartItem);
        initGeometry();
    }

    private void initGeometry() {
        // A 200x100 view yields the corners (30, 30), (170, 30), (170, 70) and (30, 70), listed
        // clockwise.
        points = new PointF[] {
                new PointF(30, 30),
                new PointF(width - 30, 30),
                new PointF(width - 30, height - 30),
                new PointF(30, height - 30)
        };
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        initGeometry();
    }
}
