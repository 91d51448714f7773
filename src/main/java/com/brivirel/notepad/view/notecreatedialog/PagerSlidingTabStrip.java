/*
 * Scrollable row of text tabs built from a ViewPager's adapter. setViewPager builds one tab per
 * page and registers a page listener. updateTabs reapplies text size, typeface and the selected
 * state to every tab and requests a redraw; it runs after each setter and after each page change,
 * so styling may be set before or after the pager. onDraw paints the indicator bitmap centred
 * under the current tab at the bottom edge.
 */
package com.brivirel.notepad.view.notecreatedialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of a ViewPager, titled by the adapter's page titles. A tap on a tab shows its
 * page; the selected tab is marked by the indicator bitmap under its middle.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private final LinearLayout tabs;
    private ViewPager pager;
    private int textSize;
    private Typeface typeface;
    private int typefaceStyle;
    private Bitmap indicator;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; this turns it on so the indicator gets painted.
        setWillNotDraw(false);
        tabs = new LinearLayout(context);
        addView(tabs);
    }

    public void setTextSize(int textSizePx) {
        textSize = textSizePx;
        updateTabs();
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        typefaceStyle = style;
        updateTabs();
    }

    public void setIndicatorBitmap(int drawableRes) {
        indicator = BitmapFactory.decodeResource(getResources(), drawableRes);
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Tabs are built from the adapter's count at this moment, so later changes to the
        // adapter's pages show only after setViewPager runs again.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs();
            }
        });
        tabs.removeAllViews();
        // 12 dp in pixels: at density 2 that is 24 px, giving 24 px on each side, 12 px above and
        // 24 px below the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding / 2, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabs.addView(tab);
        }
        updateTabs();
    }

    private void updateTabs() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            // Zero means no size was set, so the tab keeps its default text size.
            if (textSize > 0) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            tab.setTypeface(typeface, typefaceStyle);
            // Once a pager is set, exactly one tab is marked selected; before that, none is.
            tab.setSelected(pager != null && pager.getCurrentItem() == i);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (indicator == null || pager == null) {
            return;
        }
        View tab = tabs.getChildAt(pager.getCurrentItem());
        if (tab != null) {
            // Example: a 200 px tab at left 300 with a 40 px indicator gives 300 + 80 = 380.
            float left = tab.getLeft() + (tab.getWidth() - indicator.getWidth()) / 2f;
            // Drawn in the strip's scrolled content coordinates, so it moves with the tabs, with
            // its bottom on the strip's bottom edge.
            canvas.drawBitmap(indicator, left, getHeight() - indicator.getHeight(), null);
        }
    }
}
