/*
 * Draws one horizontal stroke across the middle of the view, inset 30 pixels from each side. It
 * draws here itself because ShapeView skips its polygon drawing when the item's type is LINE.
 */
package com.brivirel.notepad.graphics.shapes2;

import android.content.Context;
import android.graphics.Canvas;

import com.brivirel.notepad.graphics.shapes.SmartItem;

public class LineShape extends ShapeView {

    private float startX;
    private float startY;
    private float endX;
    private float endY;

    public LineShape(Context context, SmartItem smartItem) {
        super(context, smartItem);
        initGeometry();
    }

    private void initGeometry() {
        startX = 30;
        // height / 2 is integer division, so a height of 101 places the line at y 50.
        startY = height / 2;
        endX = width - 30;
        endY = height / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint is reread from the item on every draw, so a new item set through setSmartItem
        // shows on the next redraw.
        linePaint.setStrokeWidth(smartItem.getStrokeWidth());
        linePaint.setColor(smartItem.getStrokeColor());

        canvas.drawLine(startX, startY, endX, endY, linePaint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        initGeometry();
    }
}
