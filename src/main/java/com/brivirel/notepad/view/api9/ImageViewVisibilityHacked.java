/*
 * An image view that, below Honeycomb, draws only while its visibility is VISIBLE. It ignores
 * counter-rotation and turns a scale value into the opposite change in size.
 */
package com.brivirel.notepad.view.api9;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import com.brivirel.notepad.view.BaseReverseScaleImageView;

public class ImageViewVisibilityHacked extends BaseReverseScaleImageView {

    public ImageViewVisibilityHacked(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB || getVisibility() == VISIBLE) super.onDraw(canvas);

    }

    @Override
    public void setCounterRotation(float rotation) {
        // does nothing
    }

    // scales inversely: 1 keeps the size, larger values shrink the view
    @Override
    public void setScale(float scale) {
        // This is a line through (1, 1): scale 0 gives 1.5, scale 2 gives 0.5 and scale 3 gives 0.
        float newScale = (float) (1.5 - 0.5 * scale);
        this.setScaleX(newScale);
        this.setScaleY(newScale);
    }

}
