/*
 * Supplies the three vertices of an isosceles triangle, inset 30 pixels, for ShapeView's polygon
 * drawing. The vertices are rebuilt whenever the view is resized.
 */
package com.brivirel.notepad.graphics.shapes2;

import android.content.Context;
import android.graphics.PointF;

import com.brivirel.notepad.graphics.shapes.SmartItem;

public class TriangleShape extends ShapeView {

    public TriangleShape(Context context, SmartItem smartItem) {
        super(context, smartItem);
        initGeometry();
    }

    private void initGeometry() {
        // width / 2 is integer division. A 201x200 view puts the apex at (100, 30) and the base
        // from (171, 170) to (30, 170).
        points = new PointF[] {
                new PointF(width / 2, 30),
                new PointF(width - 30, height - 30),
                new PointF(30 , height - 30)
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
