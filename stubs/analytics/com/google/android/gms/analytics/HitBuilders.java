// Stand-in for the Google Analytics hit builders: an event hit is a map.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder extends LinkedHashMap<String, String> {
        public EventBuilder setCategory(String category) {
            put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put("label", label);
            return this;
        }

        /**
         * Returns the builder itself, unlike the library, which returns a new map.
         */
        public Map<String, String> build() {
            return this;
        }
    }
}
