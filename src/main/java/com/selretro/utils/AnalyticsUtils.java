package com.selretro.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selretro.haohuashoubiao.R;

/**
 * Reports screens and events to Google Analytics through the tracker configured in
 * R.xml.app_tracker.
 */
public class AnalyticsUtils {
    private static Tracker sTracker;

    /**
     * Synchronized, so callers on several threads share one tracker.
     */
    private static synchronized Tracker getTracker(Context context) {
        if (sTracker == null) {
            // Created once and kept for the process.
            sTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
        }
        return sTracker;
    }

    public static void sendScreenView(Context context, String screenName) {
        Tracker tracker = getTracker(context);
        // The screen name stays set on the shared tracker for later hits too.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /** For example category "home", label "facebook", action "share". */
    public static void sendEvent(Context context, String category, String label, String action) {
        // Parameter order differs: this method takes label before action, while EventBuilder takes
        // category, then action.
        getTracker(context).send(new HitBuilders.EventBuilder(category, action).setLabel(label).build());
    }

    /** An event about one item of a list, labelled with the item's package. */
    public static void sendEventItem(Context context, String category, String pkgName, String action) {
        sendEvent(context, category, pkgName, action);
    }
}
