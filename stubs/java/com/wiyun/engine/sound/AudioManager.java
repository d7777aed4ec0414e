// Stand-in for WiEngine's AudioManager: reports music calls through Log, plays nothing. Not the
// real engine.
package com.wiyun.engine.sound;

import android.util.Log;

public final class AudioManager {

    private static final String TAG = "WiEngine";

    private AudioManager() {
    }

    public static void resumeBackgroundMusic() {
        Log.i(TAG, "resumeBackgroundMusic");
    }

    public static void pauseBackgroundMusic() {
        Log.i(TAG, "pauseBackgroundMusic");
    }
}
