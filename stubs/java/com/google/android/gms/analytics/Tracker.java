// Stand-in for Google Analytics' Tracker: keeps the hits it is sent, sends nothing. Not the real
// library.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    // Keeps a copy of the hit, stamped with the current screen name under "&cd".
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> kept = new LinkedHashMap<>();
        if (hit != null) {
            kept.putAll(hit);
        }
        if (!kept.containsKey("&cd")) {
            kept.put("&cd", screenName);
        }
        hits.add(Collections.unmodifiableMap(kept));
    }

    // A copy of the kept hits, oldest first.
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
