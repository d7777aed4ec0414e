// Stand-in for WiEngine's SelectorManager: keeps selectors by name; nothing calls them. Not the
// real engine.
package com.wiyun.engine.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class SelectorManager {

    private static final String TAG = "WiEngine";

    private static SelectorManager sInstance;

    private final Map<String, TargetSelector> selectors = new HashMap<>();

    private SelectorManager() {
    }

    public static synchronized SelectorManager getInstance() {
        if (sInstance == null) {
            sInstance = new SelectorManager();
        }
        return sInstance;
    }

    public synchronized void setSelector(String name, TargetSelector selector) {
        selectors.put(name, selector);
        Log.i(TAG, "setSelector " + name);
    }
}
