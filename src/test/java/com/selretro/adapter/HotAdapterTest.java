/*
 * Checks that HotAdapter picks a row's star drawable from the item's rank. The rows are built with
 * getView, and each row's view is reused for the next one. The drawable is compared by the
 * resource id it was created from.
 */
package com.selretro.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selretro.activity.MainActivity;
import com.selretro.bean.ItemBean;
import com.selretro.haohuashoubiao.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotAdapterTest {

    /** Star image by rank: below 4 start4, 4 up to 4.5 start4_5, 4.5 to 5 start5. */
    @Test
    public void starImageFollowsRank() {
        // Only create() runs, because the adapter just needs the activity as a context and no
        // visible page.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // The values sit in pairs on each side of the cut-offs: 3.99 and 4 around 4, and 4.49 and
        // 4.5 around 4.5. For example, 4.49 must still give start4_5.
        double[] ranks = {0, 3.99, 4, 4.49, 4.5, 5};
        int[] stars = {R.drawable.start4, R.drawable.start4, R.drawable.start4_5, R.drawable.start4_5,
                R.drawable.start5, R.drawable.start5};
        List<ItemBean> items = new ArrayList<>();
        for (double rank : ranks) {
            ItemBean item = new ItemBean();
            item.setRank(rank);
            item.setEname("r" + rank);
            items.add(item);
        }
        HotAdapter adapter = new HotAdapter(activity, null);
        // A do-nothing load-more listener; this test never pages.
        adapter.setOnLoadMoreListener(position -> { });
        adapter.addData(items);
        View row = null;
        for (int i = 0; i < ranks.length; i++) {
            // The previous row is passed back as convertView, so a recycled row must have its star
            // replaced and not keep the old one.
            row = adapter.getView(i, row, new FrameLayout(activity));
            ImageView star = (ImageView) row.findViewById(R.id.star);
            assertEquals("rank " + ranks[i], stars[i], shadowOf(star.getDrawable()).getCreatedFromResId());
        }
    }
}
