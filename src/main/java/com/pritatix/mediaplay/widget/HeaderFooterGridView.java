/*
 * Shows full-width header rows above a grid by wrapping the caller's adapter in HeaderAdapter.
 * Each header fills a whole row of cells. The first cell is the header itself, wrapped in
 * FullWidthLayout so it measures to the grid's inner width. The remaining cells are invisible
 * Placeholders as tall as the header. Item positions are shifted by headers times columns, and the
 * click wrapper shifts them back. Because the column count is known only after measuring,
 * onMeasure updates the wrapper's count and notifies the grid whenever it changes.
 */
package com.pritatix.mediaplay.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView with full-width header rows above the adapter's items. Each header takes one whole
 * row; item-click positions are the adapter's own positions, and header taps are not reported.
 */
public class HeaderFooterGridView extends GridView {
    /** AdapterView's hidden view type for headers: re-attached by the grid, never recycled. */
    private static final int TYPE_HEADER = -2;
    /**
     * The wrapped header rows, in the order they were added; header i fills the cells from i ×
     * columns up to the next row.
     */
    private final List<View> headers = new ArrayList<View>();
    private HeaderAdapter wrapper;

    public HeaderFooterGridView(Context context) {
        super(context);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderFooterGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Before an adapter is set the row only waits in headers; afterwards the notify makes the grid
     * count it at once.
     */
    public void addHeaderView(View view) {
        FrameLayout row = new FullWidthLayout(getContext());
        row.addView(view);
        headers.add(row);
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (wrapper != null) {
            // Detaches from the old inner adapter so its later changes no longer refresh this
            // grid.
            wrapper.release();
        }
        // The grid removes its children now; fresh params make it add the rows again as new.
        for (View row : headers) {
            row.setLayoutParams(new AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // A null adapter leaves the grid empty but keeps the headers for the next setAdapter.
        wrapper = adapter == null ? null : new HeaderAdapter(adapter);
        super.setAdapter(wrapper);
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: 2 headers and 3 columns give 6 header cells, so grid position 7 is item
                // 1. Header and placeholder cells give a negative index and are not reported.
                int index = position - (wrapper == null ? 0 : wrapper.headerCells());
                if (index >= 0) {
                    listener.onItemClick(parent, view, index, id);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only after measuring; the header rows depend on it.
        int columns = Math.max(1, getNumColumns());
        // Example: with 1 header, going from 2 to 4 columns moves the first item from position 2
        // to position 4, so the grid must reload.
        if (wrapper != null && wrapper.columns != columns) {
            wrapper.columns = columns;
            wrapper.notifyDataSetChanged();
        }
    }

    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            HeaderFooterGridView grid = HeaderFooterGridView.this;
            // Before the grid has been measured this width is 0, and the spec given by the grid is
            // kept.
            int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Fills the rest of a header row, as tall as the header. */
    private static class Placeholder extends View {
        /**
         * getView sets this before the placeholder is measured; the placeholder copies the
         * header's last measured height.
         */
        View header;

        Placeholder(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderAdapter extends BaseAdapter {
        final ListAdapter inner;
        /**
         * This starts from the grid's current count, which onMeasure corrects after the first
         * measure.
         */
        int columns = Math.max(1, getNumColumns());
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Forwards the inner adapter's changes so the grid refreshes through the wrapper.
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(observer);
        }

        void release() {
            inner.unregisterDataSetObserver(observer);
        }

        int headerCells() {
            // Every header takes a full row of cells, for example 2 headers × 3 columns = 6.
            return headers.size() * columns;
        }

        @Override
        public int getCount() {
            return headerCells() + inner.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Header cells have no item; their id is -1.
            return position < headerCells() ? null : inner.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : inner.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Any header makes this false, since header cells are disabled.
            return headers.isEmpty() && inner.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= headerCells() && inner.isEnabled(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // There is one extra type for placeholders, numbered inner.getViewTypeCount(), just
            // past the inner types; headers use TYPE_HEADER outside this count.
            return inner.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= headerCells()) {
                return inner.getItemViewType(position - headerCells());
            }
            // Only a row's first cell is the header. With 3 columns, position 3 is header 1 and
            // positions 4 and 5 are its placeholders.
            return position % columns == 0 ? TYPE_HEADER : inner.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return inner.getView(position - headerCells(), convertView, parent);
            }
            // Integer division finds the row: position 4 with 3 columns is header 1.
            View header = headers.get(position / columns);
            if (position % columns == 0) {
                return header;
            }
            // A recycled placeholder is reused; otherwise a new one is made.
            Placeholder placeholder = convertView instanceof Placeholder
                    ? (Placeholder) convertView : new Placeholder(parent.getContext());
            placeholder.header = header;
            return placeholder;
        }
    }
}
