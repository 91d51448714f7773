/*
 * Stand-in for the app's own modified StickyGridHeadersGridView, which no registry serves. The
 * served com.tonicartos:stickygridheaders:1.0.1 lacks setBannerView(View) and updateAdView(View)
 * (the banner slot and the ad put into it) and draws its headers on the canvas, so a header's
 * buttons get no touches. This class takes the jar's place under the same name and uses the jar's
 * StickyGridHeadersSimpleAdapter.
 * The header of position 0 and the banner slot under it form one full-width row above the items,
 * made of real child views; item positions passed to the listeners are the adapter's own.
 */
package com.tonicartos.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class StickyGridHeadersGridView extends GridView {

    private final TopRow topRow;
    private final FrameLayout headerHolder;
    private final FrameLayout bannerSlot;
    private StickyGridHeadersSimpleAdapter headerAdapter;
    private Wrapper wrapper;
    /** Cells taken by the top row: the number of columns, or 0 without a header adapter. */
    private int topCells;

    public StickyGridHeadersGridView(Context context) {
        this(context, null);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        topRow = new TopRow(context);
        headerHolder = new FrameLayout(context);
        bannerSlot = new FrameLayout(context);
        topRow.addView(headerHolder);
        topRow.addView(bannerSlot);
    }

    /** Headers here scroll with the items. */
    public void setAreHeadersSticky(boolean sticky) {
    }

    /** Puts a view (the banner) into the slot under the header. */
    public void setBannerView(View banner) {
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        bannerSlot.removeAllViews();
        bannerSlot.addView(banner);
    }

    /** Replaces what the slot holds by a loaded ad view. */
    public void updateAdView(View ad) {
        setBannerView(ad);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (wrapper != null) {
            wrapper.release();
            wrapper = null;
        }
        if (adapter instanceof StickyGridHeadersSimpleAdapter) {
            headerAdapter = (StickyGridHeadersSimpleAdapter) adapter;
            topCells = Math.max(1, getNumColumns());
            wrapper = new Wrapper(adapter);
            super.setAdapter(wrapper);
        } else {
            headerAdapter = null;
            topCells = 0;
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int columns = getNumColumns();
        if (wrapper != null && columns > 0 && columns != topCells) {
            topCells = columns;
            wrapper.notifyDataSetChanged();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= topCells) {
                    listener.onItemClick(parent, view, position - topCells, id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(final OnItemLongClickListener listener) {
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return position >= topCells && listener.onItemLongClick(parent, view, position - topCells, id);
            }
        });
    }

    /** The header row: as wide as the grid's content, laid out from the first column. */
    private class TopRow extends LinearLayout {
        TopRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = StickyGridHeadersGridView.this.getMeasuredWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
                    - StickyGridHeadersGridView.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    /** The other cells of the header row: empty, as tall as the row. */
    private class Filler extends View {
        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), topRow.getMeasuredHeight());
        }
    }

    private class Wrapper extends BaseAdapter {
        private final ListAdapter inner;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        Wrapper(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(observer);
        }

        void release() {
            inner.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return topCells + inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < topCells ? null : inner.getItem(position - topCells);
        }

        @Override
        public long getItemId(int position) {
            return position < topCells ? -1 - position : inner.getItemId(position - topCells);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return inner.getViewTypeCount();
            }
            return position < topCells ? inner.getViewTypeCount() + 1 : inner.getItemViewType(position - topCells);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= topCells && inner.isEnabled(position - topCells);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= topCells) {
                return inner.getView(position - topCells, convertView, parent);
            }
            if (position > 0) {
                return convertView != null ? convertView : new Filler(parent.getContext());
            }
            View current = headerHolder.getChildCount() > 0 ? headerHolder.getChildAt(0) : null;
            // Only the header of position 0 is ever built, shown once above all items, whereas the
            // library shows a header above each group of items that share a header id.
            View header = headerAdapter.getHeaderView(0, current, StickyGridHeadersGridView.this);
            if (header != current) {
                headerHolder.removeAllViews();
                if (header.getParent() instanceof ViewGroup) {
                    ((ViewGroup) header.getParent()).removeView(header);
                }
                headerHolder.addView(header);
            }
            return topRow;
        }
    }
}
