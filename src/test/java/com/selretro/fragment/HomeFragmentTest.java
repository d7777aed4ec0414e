/*
 * Tests the Home page's live-wallpaper preview. They check that a WYGLSurfaceView sits first in
 * root_home, that the script run command appears exactly once in the AwpNative log, and that the
 * engine calls in the WiEngine log follow the surface, the pager page and the activity lifecycle.
 * The logs are read with the logs helper of AwpServiceTest, and the pages are found and rebuilt
 * with helpers from HotFragmentTest. The Director is a process-wide singleton, so it is ended
 * before each test.
 */
package com.selretro.fragment;

import static com.selretro.AwpServiceTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.selretro.Waits;
import com.selretro.activity.MainActivity;
import com.selretro.haohuashoubiao.R;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.opengl.WYGLSurfaceView;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * The exact log line expected when the preview's script runs; each test counts how often it
     * occurs.
     */
    private static final String RUN = "runLwp lwp/adklwp.lwp main true";

    /** The director is process-wide: drop the one (and its listeners) that other tests' activities left. */
    @Before
    public void endLeftDirector() {
        Director.getInstance().end();
    }

    /** GL view behind the page, script run once on the GL thread, music with the surface, director with the page. */
    @Test
    public void previewRunsScriptOnceAndFollowsPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Page 1 is Home, and the GL view must be the first child of its root_home container.
        View surface = ((ViewGroup) HotFragmentTest.page(controller.get(), 1).findViewById(R.id.root_home)).getChildAt(0);
        assertTrue(surface instanceof WYGLSurfaceView);
        Waits.until("script", () -> logs("AwpNative").contains(RUN));
        // Laying the surface out 40 pixels larger in each direction changes its size, and the
        // script still must not run a second time.
        surface.layout(0, 0, surface.getWidth() + 40, surface.getHeight() + 40);
        assertEquals(1, Collections.frequency(logs("AwpNative"), RUN));
        List<String> engine = logs("WiEngine");
        assertTrue(engine.contains("runOnGLThread"));
        // Background music must resume only after the GL surface has been created.
        assertTrue(engine.indexOf("resumeBackgroundMusic") > engine.indexOf("onSurfaceCreated"));

        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        // Leaving Home makes the director pause, and returning makes it resume; each must be the
        // newest engine log line.
        pager.setCurrentItem(0, false);
        assertEquals("pause", last(logs("WiEngine")));
        pager.setCurrentItem(1, false);
        assertEquals("resume", last(logs("WiEngine")));

        // Tearing the activity down pauses the music, and ending the director is the last engine
        // call.
        controller.pause().stop().destroy();
        assertTrue(logs("WiEngine").contains("pauseBackgroundMusic"));
        assertEquals("end", last(logs("WiEngine")));
    }

    /** A page view made again gets the running GL view moved in; the script is not run again. */
    @Test
    public void recreatedViewKeepsTheSurface() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View surface = ((ViewGroup) HotFragmentTest.page(activity, 1).findViewById(R.id.root_home)).getChildAt(0);
        Waits.until("script", () -> logs("AwpNative").contains(RUN));
        // Detaching and reattaching rebuilds the page's view, and the old GL view must be moved
        // into the new root_home.
        HotFragmentTest.recreateView(activity, 1);
        assertSame(surface, ((ViewGroup) HotFragmentTest.page(activity, 1).findViewById(R.id.root_home)).getChildAt(0));
        assertEquals(1, Collections.frequency(logs("AwpNative"), RUN));
    }

    /** A surface that does not fit the requested orientation waits for one that does. */
    @Test
    public void scriptWaitsForSurfaceFittingOrientation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The orientation is requested before start, so the first layout of the surface happens
        // with the request already in force.
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        controller.start().postCreate(null).resume().visible();
        View surface = ((ViewGroup) HotFragmentTest.page(controller.get(), 1).findViewById(R.id.root_home)).getChildAt(0);
        // The test waits until the surface is laid out taller than wide, which does not fit the
        // landscape request.
        Waits.until("laid out", () -> surface.getHeight() > surface.getWidth() && surface.getWidth() > 0);
        assertEquals(0, Collections.frequency(logs("AwpNative"), RUN));
        // An 800x480 layout is wider than tall, which fits landscape, so the script runs now, and
        // only once.
        surface.layout(0, 0, 800, 480);
        assertEquals(1, Collections.frequency(logs("AwpNative"), RUN));
        controller.pause().stop().destroy();
    }

    /**
     * Newest entry of a log list; the list must not be empty.
     */
    private static String last(List<String> msgs) {
        return msgs.get(msgs.size() - 1);
    }
}
