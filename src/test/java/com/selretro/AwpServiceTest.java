/*
 * Drives the wallpaper service's engines through their lifecycle under Robolectric and checks the
 * messages logged under the AwpNative and WiEngine tags. Those messages show when the script runs,
 * when it is forced to run again, when it ends, and which touches are forwarded. The engines are
 * counted in a static field of AwpService, and the tests expect the script to start with the first
 * engine and end with the last.
 */
package com.selretro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AwpServiceTest {

    private static final String RUN = "runLwp lwp/adklwp.lwp main true";
    private static final String FORCE_RUN = "forceRunLwp lwp/adklwp.lwp main true";

    /** A failed test must not leave a count behind: the next first engine would wait forever. */
    @After
    public void resetEngineCount() {
        // The count is static and outlives each service instance, so it is cleared after every
        // test.
        AwpService.sRefCount = 0;
    }

    /** The first engine runs the script, touches reach the dispatcher, a DIY change re-runs it on resume, the last engine ends it. */
    @Test
    public void engineRunsScriptForwardsTouchesReRunsOnDiyChangeAndEnds() {
        ServiceController<AwpService> controller = Robolectric.buildService(AwpService.class).create();
        AwpService service = controller.get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        assertEquals(Arrays.asList(RUN), logs("AwpNative"));

        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 12f, 34f, 0));
        // The down event at (12, 34) must reach the dispatcher exactly once, with the same
        // coordinates.
        assertEquals(1, logs("WiEngine").stream().filter(m -> m.equals("touchesBegan 12.0,34.0")).count());

        engine.onVisibilityChanged(true);
        // Showing the engine with no DIY change adds no run command.
        assertEquals(Arrays.asList(RUN), logs("AwpNative"));
        service.sendBroadcast(new Intent(service.getPackageName() + ".ACTION_DIY_CHANGED"));
        // Idling the main looper delivers the broadcast before the next visibility change.
        shadowOf(Looper.getMainLooper()).idle();
        engine.onVisibilityChanged(false);
        // forceRunLwp is logged only after a hide and then a show that follow the change.
        engine.onVisibilityChanged(true);
        assertEquals(Arrays.asList(RUN, FORCE_RUN), logs("AwpNative"));

        engine.onDestroy();
        assertEquals(Arrays.asList(RUN, FORCE_RUN, "endLwp"), logs("AwpNative"));
        controller.destroy();
    }

    /** A second engine shares the running script; only the last engine to go ends it. */
    @Test
    public void secondEngineSharesRunningScriptAndOnlyLastEnds() {
        ServiceController<AwpService> controller = Robolectric.buildService(AwpService.class).create();
        WallpaperService.Engine first = controller.get().onCreateEngine();
        WallpaperService.Engine second = controller.get().onCreateEngine();
        first.onCreate(first.getSurfaceHolder());
        second.onCreate(second.getSurfaceHolder());
        // The second onCreate joins the running script and logs nothing new.
        assertEquals(Arrays.asList(RUN), logs("AwpNative"));

        first.onDestroy();
        // Destroying one of two engines must not end the script.
        assertEquals(Arrays.asList(RUN), logs("AwpNative"));
        second.onDestroy();
        assertEquals(Arrays.asList(RUN, "endLwp"), logs("AwpNative"));
        controller.destroy();
    }

    /** The messages logged under tag, in order. */
    public static List<String> logs(String tag) {
        // The assertions expect this list to hold everything logged under the tag so far in the
        // current test, in order.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
