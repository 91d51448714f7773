/*
 * Shows a preview of the current stroke: the pen texture tinted with a color and scaled to the
 * width the preferences give for a size index. Only two modes are kept, marker and pen, and any
 * other tool maps to pen. One BitmapHelper, sized to the larger of the two maximum widths, serves
 * both modes, and the view measures at least that size in each direction.
 */
package com.brivirel.notepad.view.toolbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brivirel.notepad.free.R;
import com.brivirel.notepad.graphics.ToolType;
import com.brivirel.notepad.preferences.AppPreferences;
import com.brivirel.notepad.utils.ViewUtils;
import com.brivirel.notepad.view.utils.BitmapHelper;

public class SizeIndicator extends ImageView {

    private ToolType toolType = ToolType.PEN;
    private float penMaxWidth;
    private float markerMaxWidth;

    private BitmapHelper bitmapHelper;

    private AppPreferences paintSettings;

    /**
     * Larger of the pen and marker maximum widths, truncated to int; used for the helper's bitmap
     * size and as the minimum measured size.
     */
    private int maxSize;

    public SizeIndicator(Context context) {
        super(context);
        init();
    }

    public SizeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SizeIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paintSettings = AppPreferences.getInstance();

        penMaxWidth = paintSettings.getMaxSmallSize();
        markerMaxWidth = paintSettings.getMaxLargeSize();

        maxSize = (int)Math.max(penMaxWidth, markerMaxWidth);

        setScaleType(ScaleType.CENTER);
        setBackgroundColor(getResources().getColor(R.color.gray_414141));

        int padding = ViewUtils.dpToPx(getContext(), 3);
        setPadding(padding, padding, padding, padding);

        // The cast requires texture_pen to resolve to a BitmapDrawable.
        Bitmap pen = ((BitmapDrawable) getResources().getDrawable(R.drawable.texture_pen)).getBitmap();

        bitmapHelper = new BitmapHelper(pen, maxSize, maxSize);

        setToolType(ToolType.PEN);
    }
    
    private BitmapHelper getCurrentBitmapHelper() {
        toolType.ordinal();
        return bitmapHelper;
    }
    
    /**
     * Marker uses the large maximum width; every other tool uses the small one.
     */
    private float getCurrentToolMaxWidth() {
        float maxWidth;
        switch (toolType) {
        case MARKER:
            maxWidth = markerMaxWidth;
            break;
        default:
            maxWidth = penMaxWidth;
        }
        return maxWidth;
    }

    public ToolType getCurrentToolType() {
        return toolType;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each spec's size is raised to at least maxSize and its mode kept: with maxSize 40,
        // AT_MOST 30 becomes AT_MOST 40.
        final int minWidth = maxSize;
        final int minHeight = maxSize;
        
        int viewWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec), minWidth);
        int viewHeight = Math.max(MeasureSpec.getSize(heightMeasureSpec), minHeight);
        
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.getMode(widthMeasureSpec)), MeasureSpec.makeMeasureSpec(viewHeight,
                MeasureSpec.getMode(heightMeasureSpec)));
    }
    
    /**
     * Replaces the displayed image with the helper's bitmap tinted with the given color.
     */
    public void setColor(int color) {
        BitmapHelper helper = getCurrentBitmapHelper();
        setImageBitmap(helper.getTintedBitmap(color));
    }
    
    public void setIndicatorSize(int size) {
        float paintSize;
        // The index maps to a stroke width through the large sizes for the marker and the small
        // sizes otherwise.
        switch (toolType) {
        case MARKER:
            paintSize = paintSettings.getLargeSize(size);
            break;
        default:
            paintSize = paintSettings.getSmallSize(size);
        }
        
        // Scale the texture so its width matches the paint size
        BitmapHelper helper = getCurrentBitmapHelper();
        // Scale is stroke width over texture width: a width of 12 on a texture 48 wide gives 0.25.
        helper.setScale(paintSize / helper.getSourceBitmap().getWidth());
        setImageBitmap(helper.getBitmap());
        
        // The image changes size, so a new layout pass is requested.
        requestLayout();
    }
    
    public void setToolType(ToolType toolType) {
        // Any tool other than the marker is treated as the pen, matching getCurrentToolMaxWidth
        // and setIndicatorSize.
        switch (toolType) {
        case MARKER:
            this.toolType = ToolType.MARKER;
            break;
        default:
            this.toolType = ToolType.PEN;
        }
        setImageBitmap(getCurrentBitmapHelper().getBitmap());
    }
    
}
