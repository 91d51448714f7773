/*
 * Draws a filled square inside the padding with a grey two-pixel border. The Nope type shows white
 * instead, with a red diagonal from bottom-left to top-right. Selection adds a blue four-pixel
 * ring near the view's edges, ignoring the padding, and both setters redraw at once.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Colour swatch of the shape settings dialog, or the "no fill" button (a red cross), with a ring
 * when selected.
 */
public class ColorButton extends View {

    public enum ButtonType {
        Color, Nope
    }

    private final ButtonType type;
    private int color;
    private boolean selection;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorButton(Context context, ButtonType type) {
        super(context);
        this.type = type;
    }

    public int getColor() {
        // A Nope button reports 0, fully transparent, whatever colour was set, so choosing it
        // means no fill.
        return type == ButtonType.Nope ? 0 : color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public boolean hasSelection() {
        return selection;
    }

    public void setSelection(boolean selection) {
        this.selection = selection;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float l = getPaddingLeft(), t = getPaddingTop();
        float r = getWidth() - getPaddingRight(), b = getHeight() - getPaddingBottom();
        paint.setStyle(Paint.Style.FILL);
        // One paint is shared by every shape, so style, width and colour are set again before each
        // one is drawn.
        paint.setColor(type == ButtonType.Nope ? Color.WHITE : color);
        canvas.drawRect(l, t, r, b, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.GRAY);
        canvas.drawRect(l, t, r, b, paint);
        if (type == ButtonType.Nope) {
            paint.setColor(Color.RED);
            canvas.drawLine(l, b, r, t, paint);
        }
        if (selection) {
            paint.setStrokeWidth(4);
            paint.setColor(0xff1e88e5);
            // Inset by 2 so that the 4-pixel stroke, which is centred on the rect edge, stays
            // inside the view.
            canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, paint);
        }
    }
}
