/*
 * Robolectric tests of the list on page 2 of MainActivity. The first test waits for the first 20
 * names, which must match the start of HotFragmentTest.serverNames("date"). It then drags the
 * PullRefreshLayout down with synthetic touch events and checks the list across the refresh. The
 * second test pages the list to its end and recreates the page view. It then expects the first 20
 * items to load again. Page lookup, adapter access, name reading and response counting all come
 * from HotFragmentTest helpers.
 */
package com.selretro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selretro.Waits;
import com.selretro.activity.MainActivity;
import com.selretro.haohuashoubiao.R;
import com.selretro.view.PullRefresh.PullRefreshLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewFragmentTest {

    /** The 20 newest items; pull-to-refresh empties the list after 1 s and loads page 0 again. */
    @Test
    public void recentListRefreshesOnPull() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) HotFragmentTest.page(activity, 2).findViewById(R.id.list);
        ListAdapter items = HotFragmentTest.items(list);
        // The expected names are the first 20 server names, so the list must show exactly one page
        // of 20 before any paging.
        List<String> newest = HotFragmentTest.serverNames("date").subList(0, 20);
        Waits.until("first page", () -> items.getCount() == 20 && list.getChildCount() > 0);
        assertEquals(newest, HotFragmentTest.names(items));

        PullRefreshLayout pull = (PullRefreshLayout) HotFragmentTest.page(activity, 2).findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        // A down at y=10 is followed by moves to 60, 160 and 310, 10 ms apart, which drags the
        // layout 300 px. The up at t+50 releases it, and the assertion requires that this release
        // starts a refresh.
        float[] ys = {10, 60, 160, 310};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, ys[i], 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 310, 0));
        assertTrue(pull.isRefreshing());
        // Advancing the main looper by 900 ms, just short of one second, must still leave the old
        // 20 items in the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(20, items.getCount());

        // A second response recorded under "NewFragment" marks the reload of page 0. After it,
        // refreshing must be over and the order must be the same as before the pull.
        Waits.until("reloaded", () -> HotFragmentTest.responses("NewFragment").size() == 2 && items.getCount() > 0);
        assertFalse(pull.isRefreshing());
        assertEquals(newest, HotFragmentTest.names(items));
    }

    /** After the last page, a page view made again starts over from page 0. */
    @Test
    public void recreatedViewAfterLastPageLoadsAgain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HotFragmentTest.pageToEnd((ListView) HotFragmentTest.page(activity, 2).findViewById(R.id.list), "NewFragment");
        HotFragmentTest.recreateView(activity, 2);
        ListAdapter again = HotFragmentTest.items((ListView) HotFragmentTest.page(activity, 2).findViewById(R.id.list));
        Waits.until("first page again", () -> again.getCount() == 20);
    }
}
