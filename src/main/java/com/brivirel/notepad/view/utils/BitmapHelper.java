/*
 * Holds a source bitmap, a scale and a tint colour. Each getBitmap call renders a new ARGB_8888
 * bitmap at the scaled size, clamped to the maximums, with the tint in place of every pixel's
 * colour and the source's alpha kept. getTintedBitmap stores the colour for later getBitmap calls
 * before it renders.
 */
package com.brivirel.notepad.view.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Keeps a texture and gives it scaled (at most maxWidth x maxHeight) and tinted.
 */
public class BitmapHelper {
    private final Bitmap source;
    private final int maxWidth;
    private final int maxHeight;
    private float scale = 1f;
    /**
     * The tint used by getBitmap; it stays black until getTintedBitmap is called.
     */
    private int color = Color.BLACK;

    public BitmapHelper(Bitmap source, int maxWidth, int maxHeight) {
        this.source = source;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public Bitmap getSourceBitmap() {
        return source;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Bitmap getTintedBitmap(int color) {
        this.color = color;
        return getBitmap();
    }

    public Bitmap getBitmap() {
        // Each side is clamped to at least 1 because createBitmap rejects zero sizes. A 100 px
        // wide source at scale 0.004 rounds to 0 and becomes 1; at scale 3 with maxWidth 256 it
        // becomes 256.
        int width = Math.max(1, Math.min(maxWidth, Math.round(source.getWidth() * scale)));
        int height = Math.max(1, Math.min(maxHeight, Math.round(source.getHeight() * scale)));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps each drawn pixel's alpha and takes its colour from the tint, so the
        // texture's shape is filled with one colour.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        new Canvas(result).drawBitmap(scaled, 0, 0, paint);
        return result;
    }
}
