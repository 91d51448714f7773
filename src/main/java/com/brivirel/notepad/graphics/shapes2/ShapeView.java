/*
 * Base view for the shape classes. It holds the SmartItem that supplies stroke width, stroke
 * color, fill color and fill alpha, and it sets up the two paints. For item types other than OVAL
 * and LINE it fills and strokes a closed polygon through the subclass's points. Subclasses set
 * width, height and points in onSizeChanged. setSmartItem swaps the item and asks for a redraw.
 */
package com.brivirel.notepad.graphics.shapes2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import com.brivirel.notepad.graphics.shapes.SmartItem;

public abstract class ShapeView extends View {

    /**
     * Written only by subclasses in onSizeChanged, so both are 0 until the first layout.
     */
    protected int width;
    protected int height;

    protected Paint linePaint;
    protected Paint fillPaint;

    /**
     * A reused drawable that blendColor uses only to combine a color with an alpha.
     */
    private ColorDrawable colorDrawable;

    protected Path path;

    /**
     * Vertices in view pixels, set by subclasses. The polygon branch reads points[0], so the array
     * must be non-empty whenever that branch runs.
     */
    public PointF[] points;

    protected SmartItem smartItem;

    public ShapeView(Context context, SmartItem smartItem) {
        super(context);
        this.smartItem = smartItem;
        initPaints();
    }

    private void initPaints() {
        colorDrawable = new ColorDrawable();
        path = new Path();

        fillPaint = new Paint();
        // blendColor relies on colorDrawable, which is why the drawable is created at the top of
        // this method.
        fillPaint.setColor(blendColor(smartItem.getFillColor(), smartItem.getFillAlpha()));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setStrokeWidth(smartItem.getStrokeWidth());
        linePaint.setColor(smartItem.getStrokeColor());
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
    }

    /**
     * ColorDrawable scales the color's own alpha by the given 0–255 alpha. For example, an opaque
     * color with alpha 128 comes back at about half opacity.
     */
    protected int blendColor(int color, int alpha) {
        colorDrawable.setColor(color);
        colorDrawable.setAlpha(alpha);
        return colorDrawable.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // OVAL and LINE items are drawn by their own subclasses, so the polygon here is skipped
        // for them.
        if(smartItem.getShapeType() != SmartItem.ShapeType.OVAL && smartItem.getShapeType() != SmartItem.ShapeType.LINE) {
            path.reset();

            // Paints are reloaded from the item on each draw, so an item swapped in through
            // setSmartItem shows on the next invalidate.
            linePaint.setStrokeWidth(smartItem.getStrokeWidth());
            linePaint.setColor(smartItem.getStrokeColor());
            fillPaint.setColor(blendColor(smartItem.getFillColor(), smartItem.getFillAlpha()));

            // The path starts at the first vertex. close() then adds the edge from the last vertex
            // back to the first.
            path.moveTo(points[0].x, points[0].y);
            for(int i = 0, count = points.length; i < count; ++i) {
                path.lineTo(points[i].x, points[i].y);
            }
            path.close();

            // Fill goes first so the stroke is painted over its edge.
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, linePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Only the paints follow the new item. The geometry stays as it is until the next size change.
     */
    public void setSmartItem(SmartItem smartItem) {
        this.smartItem = smartItem;
        invalidate();
    }
}
