/*
 * Checks that the hot and new list URLs carry their expected paths and pass the given offset as
 * the skip query value. It then calls CommonUtil.gotoMarketAd and inspects the activity start it
 * records. That start must be a VIEW intent for the market details URI, with the package as id and
 * the app's own package inside the referrer.
 */
package com.selretro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** The list URLs page by skip; gotoMarketAd opens the market page of the package. */
    @Test
    public void listUrlsPageBySkipAndMarketAdTargetsPackage() {
        Application app = RuntimeEnvironment.getApplication();
        Uri hot = Uri.parse(C.getHotUrl(app, 40));
        Uri recent = Uri.parse(C.getNewUrl(app, 20));
        assertEquals("/v1/singleapk/hot", hot.getPath());
        assertEquals("40", hot.getQueryParameter("skip"));
        assertEquals("/v1/singleapk/new", recent.getPath());
        assertEquals("20", recent.getQueryParameter("skip"));

        CommonUtil.gotoMarketAd(app, "com.example.lwp.neontide", app.getPackageName());
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Clearing the query leaves scheme and path, so the base URI is compared apart from the id
        // and referrer values.
        assertEquals("market://details", market.getData().buildUpon().clearQuery().build().toString());
        assertEquals("com.example.lwp.neontide", market.getData().getQueryParameter("id"));
        assertTrue(market.getData().getQueryParameter("referrer").contains(app.getPackageName()));
    }
}
