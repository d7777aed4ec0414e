// Stand-in for Google Analytics' HitBuilders: builds plain hit maps. Not the real library.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds hit maps keyed by Measurement Protocol parameter names, in insertion order; an unset
 * label adds no &el entry.
 */
public class HitBuilders {

    public static class EventBuilder {

        private final String category;
        private final String action;
        private String label;

        public EventBuilder(String category, String action) {
            this.category = category;
            this.action = action;
        }

        public EventBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("&t", "event");
            hit.put("&ec", category);
            hit.put("&ea", action);
            if (label != null) {
                hit.put("&el", label);
            }
            return hit;
        }
    }

    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
