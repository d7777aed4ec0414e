package com.selretro.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Shows the items of a wrapped adapter several to a row. Each row is a horizontal LinearLayout of
 * equal-weight cells; each cell is a FrameLayout holding the wrapped adapter's view, so the cell
 * view can be handed back to the wrapped adapter for reuse.
 */
public class MultiItemRowListAdapter extends BaseAdapter implements WrapperListAdapter {
    private final Context mContext;
    private final ListAdapter mAdapter;
    private final int mItemsPerRow;
    private final int mCellSpacing;

    /**
     * Registers on the wrapped adapter, so its data changes reach the list through this wrapper.
     */
    public MultiItemRowListAdapter(Context context, ListAdapter adapter, int itemsPerRow, int cellSpacing) {
        mContext = context;
        mAdapter = adapter;
        mItemsPerRow = itemsPerRow;
        mCellSpacing = cellSpacing;
        // This observer is never unregistered, so the wrapped adapter keeps a reference to this
        // wrapper.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

    /**
     * The number of rows: the item count divided by itemsPerRow, rounded up.
     */
    @Override
    public int getCount() {
        // Example: 7 items at 3 per row gives (7 + 2) / 3 = 3 rows, and 0 items gives 0.
        // itemsPerRow must not be 0.
        return (mAdapter.getCount() + mItemsPerRow - 1) / mItemsPerRow;
    }

    /**
     * Returns the first item of the row.
     */
    @Override
    public Object getItem(int row) {
        // The row index is not a wrapped position: row 2 at 3 per row returns item 6.
        return mAdapter.getItem(row * mItemsPerRow);
    }

    @Override
    public long getItemId(int row) {
        // Row ids are the row index, not the wrapped adapter's ids.
        return row;
    }

    @Override
    public View getView(int row, View convertView, ViewGroup parent) {
        LinearLayout rowView;
        // A recycled row is reused only when it has the same cell count; otherwise a fresh one is
        // built.
        if (convertView instanceof LinearLayout
                && ((LinearLayout) convertView).getChildCount() == mItemsPerRow) {
            rowView = (LinearLayout) convertView;
        } else {
            rowView = createRow();
        }

        int count = mAdapter.getCount();
        for (int i = 0; i < mItemsPerRow; i++) {
            FrameLayout cell = (FrameLayout) rowView.getChildAt(i);
            int position = row * mItemsPerRow + i;
            if (position < count) {
                // The cell's previous view goes to the wrapped adapter as its convertView.
                View oldView = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                // Every item of the row is bound, the last one included: the wrapped adapter may
                // start loading more when it binds its last position.
                View cellView = mAdapter.getView(position, oldView, rowView);
                // When the adapter reused oldView, that view is already in this cell and stays
                // there.
                if (cellView != oldView) {
                    cell.removeAllViews();
                    // A view still attached to another parent must be detached first, or addView
                    // throws.
                    ViewGroup oldParent = (ViewGroup) cellView.getParent();
                    if (oldParent != null) {
                        oldParent.removeView(cellView);
                    }
                    cell.addView(cellView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                }
                cell.setVisibility(View.VISIBLE);
            } else {
                // An unused cell of the last row keeps its place (and any old view for later
                // reuse) but shows nothing.
                cell.setVisibility(View.INVISIBLE);
            }
        }
        return rowView;
    }

    private LinearLayout createRow() {
        LinearLayout rowView = new LinearLayout(mContext);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        rowView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        for (int i = 0; i < mItemsPerRow; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) {
                // Spacing goes only between cells, never before the first one.
                lp.leftMargin = mCellSpacing;
            }
            rowView.addView(new FrameLayout(mContext), lp);
        }
        return rowView;
    }
}
