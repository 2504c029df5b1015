// Stand-in for the Google Analytics tracker: queues each hit until it is dispatched.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
        GoogleAnalytics.HITS.add(params.toString());
    }
}
