/*
 * Builds the seven vertices of a right-pointing arrow, inset 30 pixels from the view edges, for
 * ShapeView to fill and stroke. The vertices are rebuilt whenever the view's size changes.
 */
package com.brivirel.notepad.graphics.shapes2;

import android.content.Context;
import android.graphics.PointF;

import com.brivirel.notepad.graphics.shapes.SmartItem;

public class ArrowShape extends ShapeView {

    public ArrowShape(Context context, SmartItem smartItem) {
        super(context, smartItem);
        initGeometry();
    }

    private void initGeometry() {
        // In the constructor width and height are still 0, so usable coordinates come only from
        // onSizeChanged. For a 300x300 view the shaft spans y 99 to 198 and the tip sits at (270,
        // 150).
        points = new PointF[]{
                new PointF(width * 0.33f, 30),
                new PointF(width * 0.33f, height * 0.33f),
                new PointF(30, height * 0.33f),
                new PointF(30, height * 0.66f),
                new PointF(width * 0.33f, height * 0.66f),
                new PointF( width * 0.33f, height - 30),
                new PointF(width - 30,height / 2)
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
