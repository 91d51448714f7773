/*
 * Draws a filled and outlined ellipse inside a box inset 30 pixels from each view edge. ShapeView
 * skips its polygon drawing for OVAL items, so this class paints the ellipse itself. The box is
 * rebuilt on each size change.
 */
package com.brivirel.notepad.graphics.shapes2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.brivirel.notepad.graphics.shapes.SmartItem;

public class OvalShape extends ShapeView{

    private RectF bounds;

    public OvalShape(Context context, SmartItem smartItem) {
        super(context, smartItem);
        initGeometry();
    }

    private void initGeometry() {
        // A 200x100 view gives the box (30, 30, 170, 70). At construction the size is still 0, so
        // the real box comes from onSizeChanged.
        bounds = new RectF(30, 30, width - 30, height - 30);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        path.reset();

        linePaint.setStrokeWidth(smartItem.getStrokeWidth());
        linePaint.setColor(smartItem.getStrokeColor());
        fillPaint.setColor(blendColor(smartItem.getFillColor(), smartItem.getFillAlpha()));

        // The fill is drawn first so that the outline stays fully visible on top of it.
        canvas.drawOval(bounds, fillPaint);
        canvas.drawOval(bounds, linePaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        initGeometry();
    }
}
