package com.selretro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the main looper until background work (HTTP, image loading) has reported back. */
public final class Waits {

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        // Twenty seconds of wall time, because HTTP and image loading run on real threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Moves the clock a frame on, so layout passes run as well as posted callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Lets those threads work before the looper is idled again.
            Thread.sleep(20);
        }
    }
}
