package com.selretro.view.JazzyListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;

/**
 * A ListView whose rows slide in as they come into view by scrolling. The list listens to its own
 * scroll and forwards every scroll call to the listener set with setOnScrollListener.
 */
public class JazzyListView extends ListView {
    /** The slide-in effect, the only one that is animated. */
    public static final int SLIDE_IN = 14;

    private static final long DURATION = 300;

    /**
     * Keyed by adapter position rather than by view, because the list reuses row views for other
     * positions.
     */
    private final Set<Integer> mShownPositions = new HashSet<Integer>();
    private OnScrollListener mClientListener;
    private int mTransitionEffect;
    private boolean mOnlyAnimateNewItems;

    // The visible range and first row top seen by the last onScroll; -1 while nothing is shown.
    private int mFirstVisible = -1;
    private int mLastVisible = -1;
    private int mFirstTop;

    public JazzyListView(Context context) {
        super(context);
        // Goes through super because this class's setOnScrollListener only stores the caller's
        // listener.
        super.setOnScrollListener(new ScrollHandler());
    }

    public JazzyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(new ScrollHandler());
    }

    /**
     * Keeps the caller's listener, replacing the one set before; the list itself stays the
     * listener of its scroll.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mClientListener = l;
    }

    /**
     * Sets the effect for rows coming into view. Only SLIDE_IN animates.
     */
    public void setTransitionEffect(int effect) {
        mTransitionEffect = effect;
    }

    /**
     * With true, a position that was shown once is not animated again.
     */
    public void setShouldOnlyAnimateNewItems(boolean onlyNew) {
        mOnlyAnimateNewItems = onlyNew;
    }

    private void onListScroll(int firstVisibleItem, int visibleItemCount) {
        // With no rows the range goes back to -1, so the next scroll that has rows counts as a
        // first layout and animates nothing.
        if (visibleItemCount <= 0 || getChildCount() == 0) {
            mFirstVisible = -1;
            mLastVisible = -1;
            return;
        }
        // For example, first 5 and count 4 give last 8.
        int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
        int firstTop = getChildAt(0).getTop();
        // Only a real scroll animates: not the first layout, and not a layout that keeps the rows
        // where they were (for example after new data arrives).
        boolean scrolled = mFirstVisible != -1
                && (firstVisibleItem != mFirstVisible || firstTop != mFirstTop);
        for (int position = firstVisibleItem; position <= lastVisibleItem; position++) {
            // Compared with the previous range: with 5..8 before and 6..9 now, only 9 came into
            // view.
            boolean cameIntoView = position < mFirstVisible || position > mLastVisible;
            boolean shownBefore = mOnlyAnimateNewItems && mShownPositions.contains(position);
            if (scrolled && cameIntoView && !shownBefore && mTransitionEffect == SLIDE_IN) {
                // The child index is counted from the first visible position, so position 9 with
                // first 6 is child 3.
                View row = getChildAt(position - firstVisibleItem);
                if (row != null) {
                    // Rows past the old last row came in from below; the rest came in from above.
                    slideIn(row, position > mLastVisible);
                }
            }
            // Recorded even when nothing was animated, so rows from the first layout count as
            // shown.
            mShownPositions.add(position);
        }
        mFirstVisible = firstVisibleItem;
        mLastVisible = lastVisibleItem;
        mFirstTop = firstTop;
    }

    /**
     * Moves the row half its height towards the edge it came from, then back to its place.
     */
    private void slideIn(View row, boolean fromBottom) {
        // A row 120 pixels high starts 60 pixels below or above its place.
        float offset = row.getHeight() / 2f;
        // Cancels any slide still running, so a reused row starts again from the new offset.
        row.animate().cancel();
        row.setTranslationY(fromBottom ? offset : -offset);
        row.animate().translationY(0).setDuration(DURATION);
    }

    /**
     * The list's own scroll listener: runs the effect, then forwards the call to the caller's
     * listener.
     */
    private class ScrollHandler implements OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mClientListener != null) {
                mClientListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            onListScroll(firstVisibleItem, visibleItemCount);
            if (mClientListener != null) {
                mClientListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }
}
