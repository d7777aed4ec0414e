package com.selretro.activity;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import com.selretro.haohuashoubiao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnHomeWithThreeTitledPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Popular", pager.getAdapter().getPageTitle(0));
        assertEquals("Home", pager.getAdapter().getPageTitle(1));
        assertEquals("Recent", pager.getAdapter().getPageTitle(2));
    }
}
