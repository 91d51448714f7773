/*
 * Extends the resizable box so that its content layer holds a FIT_XY image view, which stretches
 * the bitmap to the box size. initViews marks the box as an image item before the base setup runs,
 * then installs the image view. setContent keeps the bitmap in content for subclasses.
 * getContentView returns the image view, while getSuperContentView still reaches the base content
 * layer.
 */
package com.brivirel.notepad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Movable box whose content is a bitmap: base of the image tool and of the cut frame.
 */
public class ImageItemView extends ResizeableViewContainer {

    // These have no initialisers: subclasses set them while the base constructor runs initViews.
    protected int contentWidth;
    protected int contentHeight;
    protected Bitmap content;
    private ImageView imageView;

    public ImageItemView(Context context) {
        super(context);
    }

    public ImageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initViews() {
        // Set before super.initViews so the flag is already in place while the base setup runs.
        setIsImageItemView(true);
        super.initViews();
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        setContentView(imageView);
    }

    /**
     * Shows the bitmap in an image view filling the content layer; null clears it.
     */
    public void setContent(Bitmap bitmap) {
        content = bitmap;
        imageView.setImageBitmap(bitmap);
        // This box lays itself out (requestLayout stays local), so the image gets its size now.
        requestLayout();
    }

    public Bitmap getContent() {
        return content;
    }

    /** Returns the image view inside the content layer's padding. */
    @Override
    public View getContentView() {
        return imageView;
    }

    public View getSuperContentView() {
        return super.getContentView();
    }

    /** Lays the box out again around its content and centre. */
    public void refreshItem() {
        performResizeGesture();
    }
}
