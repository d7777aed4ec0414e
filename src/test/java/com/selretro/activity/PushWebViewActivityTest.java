/*
 * Checks that PushWebViewActivity, when started with the intent built by its createIntent for a
 * URL, loads exactly that URL into its WebView, read back through Robolectric's WebView shadow.
 */
package com.selretro.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.selretro.haohuashoubiao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushWebViewActivityTest {

    /** The push page shows its URL in its WebView. */
    @Test
    public void loadsItsUrl() {
        String url = "http://share.example/singleapk/share?package=com.example.lwp.neontide";
        // createIntent puts the URL into the launch intent, and setup runs the activity through
        // create, start and resume.
        PushWebViewActivity activity = Robolectric.buildActivity(PushWebViewActivity.class,
                PushWebViewActivity.createIntent(RuntimeEnvironment.getApplication(), url)).setup().get();
        // getLastLoadedUrl returns the URL most recently passed to the WebView.
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
