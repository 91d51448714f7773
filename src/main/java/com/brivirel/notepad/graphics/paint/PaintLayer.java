/*
 * Keeps the page's pixels in one ARGB_8888 bitmap with its own canvas, so setCanvasSize must run
 * before loading, drawing or saving. A touch stroke is a smoothed path that is redrawn over a copy
 * of the pixels taken when the stroke began. When the stroke ends, the region it changed goes to
 * the UndoManager, and restoreState later writes such regions back. onDraw maps page coordinates
 * to the screen through the ScrollTransform and paints the paper, the pixels and then the image
 * sub-layers. The synchronized methods keep snapshots, saves and edits from touching the bitmap at
 * the same time.
 */
package com.brivirel.notepad.graphics.paint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.brivirel.notepad.core.Logger;
import com.brivirel.notepad.data.entity.Notepad;
import com.brivirel.notepad.data.memento.MementoAction;
import com.brivirel.notepad.data.memento.PaintMementoItem;
import com.brivirel.notepad.data.memento.UndoManager;
import com.brivirel.notepad.graphics.Layer;
import com.brivirel.notepad.graphics.LayerListener;
import com.brivirel.notepad.graphics.ToolType;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.view.ScrollableContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * The page's drawing: the paper, the pixels drawn with the pen, marker and eraser, and the
 * committed images as sub-layers above them. Each change keeps the pixels it replaced as a
 * PaintMementoItem in the page's undo history.
 */
public class PaintLayer extends View implements Layer {
    /**
     * Sent through LocalBroadcastManager at the end of loadPage, and only while the image layer is
     * enabled.
     */
    public static final String ACTION_FBO_READY = "com.brivirel.notepad.FBO_READY";

    private final LayerListener listener;
    private final String paintData;
    private final Notepad notepad;
    private final ScrollableContainer.ScrollTransform transform = new ScrollableContainer.ScrollTransform();
    private final Paint toolPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * SRC mode replaces the destination pixels, transparent ones included, instead of blending
     * over them. Restoring a stroke's area and undoing both rely on that to remove earlier pixels.
     */
    private final Paint copyPaint = new Paint();
    private final Path path = new Path();
    /**
     * images and imageCenters are parallel lists by index. A removed image becomes null in place,
     * so indices already handed out stay valid.
     */
    private final List<Bitmap> images = new ArrayList<Bitmap>();
    private final List<PointF> imageCenters = new ArrayList<PointF>();
    private UndoManager memento;
    private Bitmap bitmap;
    private Canvas canvas;
    /**
     * Copy of the whole bitmap taken at ACTION_DOWN. It is non-null only while a stroke is in
     * progress, and move and up events are refused without it.
     */
    private Bitmap before;
    private Drawable paper;
    private boolean imageLayerEnabled;
    private boolean imageLockEnabled;
    /**
     * Previous touch point in page coordinates, used as the control point of the next curve
     * segment.
     */
    private float lastX, lastY;

    public PaintLayer(Context context, LayerListener listener, String paintData, Notepad notepad) {
        super(context);
        this.listener = listener;
        this.paintData = paintData;
        this.notepad = notepad;
        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        toolPaint.setStyle(Paint.Style.STROKE);
        toolPaint.setStrokeJoin(Paint.Join.ROUND);
        toolPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Replaces any earlier pixels with a blank bitmap. Every method that uses bitmap or canvas
     * depends on this call coming first.
     */
    public void setCanvasSize(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    /** Prepares the paper under the drawing: the template, or the notepad's own background. */
    public void initSurface() {
        // A custom background that fails to load leaves paper null, and onDraw then draws no
        // paper.
        if (notepad.hasCustomBackground()) {
            Bitmap background = Notepad.loadBackgroundBitmap(notepad.getId());
            paper = background == null ? null : new BitmapDrawable(getResources(), background);
        } else {
            paper = getResources().getDrawable(notepad.getPaperStyle().getBackgroundResource());
        }
        if (paper != null) {
            // The bounds are in page pixels. onDraw scales the whole canvas, so the paper follows
            // the zoom.
            paper.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    /** Reads the page's paint data, reports loaded, and tells the image layer when it may load. */
    public void loadPage() {
        // The file must be exactly width*height*4 bytes, as savePaintData writes it. For a
        // 1000x1500 page that is 6,000,000 bytes. A missing file or one of another size leaves the
        // bitmap unchanged.
        if (paintData != null && new File(paintData).length() == bitmap.getByteCount()) {
            try {
                RandomAccessFile file = new RandomAccessFile(paintData, "r");
                FileChannel channel = file.getChannel();
                bitmap.copyPixelsFromBuffer(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()));
                channel.close();
                file.close();
            } catch (IOException e) {
                Logger.error("PaintLayer", e);
            }
        }
        // Runs even when nothing was read or the read failed, so the page always hears that this
        // layer has loaded.
        listener.onLayerLoaded();
        if (imageLayerEnabled) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ACTION_FBO_READY));
        }
    }

    /** Writes the drawn pixels (without images) as the page's paint data, raw ARGB_8888. */
    public synchronized void savePaintData(String path) throws IOException {
        // The buffer is byteCount bytes, matching the length check in loadPage.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(buffer.array());
        } finally {
            out.close();
        }
    }

    /**
     * All four parts are set before the single invalidate, so the view never draws a half-updated
     * transform.
     */
    public void setTransform(float scale, float pivotX, float pivotY, float offsetX, float offsetY,
                             float translateX, float translateY) {
        transform.setScale(scale);
        transform.setPivot(pivotX, pivotY);
        transform.setOffset(offsetX, offsetY);
        transform.setTranslate(translateX, translateY);
        invalidate();
    }

    public void setTool(ToolType type, int color, int sizeIndex) {
        AppPreferences prefs = AppPreferences.getInstance();
        // CLEAR turns the pixels under the eraser fully transparent. The other tools draw
        // normally.
        toolPaint.setXfermode(type == ToolType.ERASER ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        // The marker keeps the RGB and forces half alpha. For example, 0xFF3366CC becomes
        // 0x803366CC.
        toolPaint.setColor(type == ToolType.MARKER ? (color & 0x00FFFFFF) | 0x80000000 : color);
        // The pen takes its width from the small size table and every other tool from the large
        // one, at the same index.
        toolPaint.setStrokeWidth(type == ToolType.PEN ? prefs.getSmallSize(sizeIndex) : prefs.getLargeSize(sizeIndex));
        toolPaint.setStrokeCap(type == ToolType.MARKER ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the image lock on or no bitmap yet, the event is not consumed, so the rest of that
        // gesture does not reach this view.
        if (imageLockEnabled || bitmap == null) {
            return false;
        }
        // Screen coordinates become bitmap pixels, so the path lines up with the page at any zoom
        // or scroll.
        float x = transform.toLocalX(event.getX());
        float y = transform.toLocalY(event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A stroke left open, for example one that never got an up event, is committed
                // first so that it becomes its own undo step before the new copy is taken.
                commitDrawing();
                before = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                path.reset();
                path.moveTo(x, y);
                // A 0.1-pixel segment gives a tap that never moves a visible mark.
                path.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no stroke in progress, such as one whose down went elsewhere, is
                // refused.
                if (before == null) {
                    return false;
                }
                // The last point is the control point and the midpoint is the end. From (10,10) to
                // (20,30) the curve ends at (15,20), which smooths the line between samples.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
                if (before == null) {
                    return false;
                }
                // The path so far stops at a midpoint, so this line carries it on to the real
                // lift-off point.
                path.lineTo(x, y);
                drawStroke();
                commitDrawing();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps what was drawn and commits it as one undo step.
                commitDrawing();
                return true;
            default:
                return true;
        }
        // Reached only for down and move: the point is stored and the stroke redrawn.
        lastX = x;
        lastY = y;
        drawStroke();
        return true;
    }

    /** Draws the stroke so far over the pixels it started on. */
    private synchronized void drawStroke() {
        // Each frame restores the clean pixels under the stroke and draws the whole path once.
        // Without this, the half-alpha marker would darken where its segments were drawn again.
        Rect bounds = getStrokeBounds();
        canvas.drawBitmap(before, bounds, bounds, copyPaint);
        canvas.drawPath(path, toolPaint);
        invalidate();
    }

    /**
     * Path bounds grown by the stroke width plus 2 on each side, rounded out and clipped to the
     * bitmap. Bounds (100,100)-(150,120) at width 8 become (90,90)-(160,130).
     */
    private Rect getStrokeBounds() {
        RectF area = new RectF();
        path.computeBounds(area, true);
        float inset = -toolPaint.getStrokeWidth() - 2;
        area.inset(inset, inset);
        Rect bounds = new Rect();
        area.roundOut(bounds);
        bounds.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bounds;
    }

    /** Ends the stroke in progress: the pixels it covered become one undo step. */
    public void commitDrawing() {
        if (before != null) {
            Rect bounds = getStrokeBounds();
            // A stroke with an empty area records no undo step but is still cleared below.
            if (!bounds.isEmpty()) {
                // The saved pixels come from before, so undo brings back what the stroke covered.
                pushUndo(capture(before, bounds));
            }
            before.recycle();
            // A null before marks that no stroke is in progress, which makes a second commit do
            // nothing.
            before = null;
            path.reset();
        }
    }

    private PaintMementoItem capture(Bitmap source, Rect rect) {
        // The region's pixels are stored as raw bytes, with a copy of the rect so the caller's
        // rect can change afterwards.
        Bitmap area = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
        ByteBuffer buffer = ByteBuffer.allocate(area.getByteCount());
        area.copyPixelsToBuffer(buffer);
        PaintMementoItem item = new PaintMementoItem();
        item.setData(buffer, new Rect(rect));
        return item;
    }

    private void pushUndo(PaintMementoItem item) {
        // Without an UndoManager, changes are made but not recorded.
        if (memento != null) {
            memento.addToUndoStack(item, true);
        }
    }

    /** Puts back the pixels of an undo or redo step; an undo first keeps the present ones for redo. */
    public synchronized void restoreState(PaintMementoItem item, MementoAction action) {
        ByteBuffer buffer = item.getBuffer();
        Rect rect = item.getRect();
        if (buffer == null || rect == null) {
            return;
        }
        // An undo first saves the present pixels of the same rect for redo. A redo pushes nothing
        // here.
        if (action == MementoAction.MA_UNDO && memento != null) {
            memento.addToRedoStack(capture(bitmap, rect));
        }
        Bitmap area = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        // The buffer may be left at its end by the copy that filled it, and copyPixelsFromBuffer
        // reads from the current position.
        buffer.rewind();
        area.copyPixelsFromBuffer(buffer);
        canvas.drawBitmap(area, rect.left, rect.top, copyPaint);
        area.recycle();
        invalidate();
    }

    private Rect fullRect() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    /** Clears the page as one undo step. */
    public synchronized void clearPage() {
        // An open stroke becomes its own step before the clear, so one undo doesn't revert both.
        commitDrawing();
        // The whole page is captured: width*height*4 bytes in one undo item.
        pushUndo(capture(bitmap, fullRect()));
        bitmap.eraseColor(Color.TRANSPARENT);
        invalidate();
    }

    /**
     * The rect is clipped to the page, and null is given when it lies wholly outside.
     */
    public synchronized Bitmap copyArea(Rect rect) {
        Rect area = new Rect(rect);
        return area.intersect(fullRect()) ? Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height()) : null;
    }

    /**
     * An area wholly outside the page changes nothing and records no undo step.
     */
    public synchronized void clearArea(Rect rect) {
        Rect area = new Rect(rect);
        if (area.intersect(fullRect())) {
            pushUndo(capture(bitmap, area));
            Paint clear = new Paint();
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawRect(area, clear);
            invalidate();
        }
    }

    public synchronized void pasteArea(Bitmap content, Rect rect) {
        mergeBitmap(content, rect);
    }

    /** Draws the bitmap into the page's pixels over rect, as one undo step. */
    public synchronized void mergeBitmap(Bitmap content, Rect rect) {
        Rect area = new Rect(rect);
        // Null content or a rect wholly outside the page changes nothing.
        if (content != null && area.intersect(fullRect())) {
            pushUndo(capture(bitmap, area));
            // The content is scaled into the unclipped rect. Only the clipped part can change, and
            // that is the part captured for undo.
            canvas.drawBitmap(content, null, rect, null);
            invalidate();
        }
    }

    /** Adds an image sub-layer centred on the point and gives its index. */
    public synchronized int insertBitmap(Bitmap image, PointF center) {
        // The centre is copied, so later changes to the caller's point don't move the image. The
        // index given is the one removeLayer takes.
        images.add(image);
        imageCenters.add(new PointF(center.x, center.y));
        invalidate();
        return images.size() - 1;
    }

    public int addLoadedImage(Bitmap image, PointF center) {
        return insertBitmap(image, center);
    }

    public synchronized void removeLayer(int index) {
        // An index out of range is ignored.
        if (index >= 0 && index < images.size()) {
            images.set(index, null);
            invalidate();
        }
    }

    /** Shows the sub-layers as they now are, after an image was lifted out or put back. */
    public void commitLayer() {
        invalidate();
    }

    /**
     * Controls whether onDraw and getSnapshot include the image sub-layers.
     */
    public void setImageLayerEnabled(boolean enabled) {
        imageLayerEnabled = enabled;
        invalidate();
    }

    /**
     * While locked, onTouchEvent ignores touches, so nothing is drawn.
     */
    public void setImageLockEnabled(boolean locked) {
        imageLockEnabled = locked;
    }

    /**
     * Images are drawn in insertion order, so later ones lie on top. A 200x100 image centred at
     * (300,400) has its top-left at (200,350).
     */
    private void drawPage(Canvas target) {
        target.drawBitmap(bitmap, 0, 0, null);
        if (imageLayerEnabled) {
            for (int i = 0; i < images.size(); i++) {
                Bitmap image = images.get(i);
                if (image != null && !image.isRecycled()) {
                    PointF c = imageCenters.get(i);
                    target.drawBitmap(image, c.x - image.getWidth() / 2f, c.y - image.getHeight() / 2f, null);
                }
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas target) {
        super.onDraw(target);
        // Nothing is drawn before setCanvasSize or after the bitmap is recycled.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        target.save();
        // The origin and the unit step are both mapped through the transform. The canvas is then
        // translated to the screen position of 0 and scaled by the distance that one page pixel
        // covers, so page coordinates can be used directly below.
        target.translate(transform.toScreenX(0), transform.toScreenY(0));
        target.scale(transform.toScreenX(1) - transform.toScreenX(0), transform.toScreenY(1) - transform.toScreenY(0));
        if (paper != null) {
            paper.draw(target);
        }
        drawPage(target);
        target.restore();
    }

    /** The page's drawing with its images, without the paper. Safe off the UI thread. */
    @Override
    public synchronized Bitmap getSnapshot() {
        // A new bitmap the size of the page. The paper is left out because only drawPage runs.
        Bitmap snapshot = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawPage(new Canvas(snapshot));
        return snapshot;
    }

    public void onLayerEnter(com.brivirel.notepad.graphics.LayerType previous) {
    }

    /**
     * Leaving this layer commits an open stroke, so its undo step isn't lost.
     */
    public void onLayerLeave() {
        commitDrawing();
    }

    /** Drops the image sub-layers; the pixels stay for a save that may still be running. */
    public synchronized void release() {
        // Indices given out by insertBitmap no longer refer to anything after this.
        images.clear();
        imageCenters.clear();
    }

    @Override
    public void setMemento(UndoManager memento) {
        this.memento = memento;
    }

    @Override
    public void resumeLayer() {
    }

    @Override
    public void pauseLayer() {
    }
}
