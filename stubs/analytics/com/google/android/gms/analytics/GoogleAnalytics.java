// Stand-in for Google Analytics: sent hits go to the log when dispatched.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    static final List<String> HITS = new ArrayList<>();

    public static GoogleAnalytics getInstance(Context context) {
        // A new object on each call, unlike the library's shared singleton.
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void dispatchLocalHits() {
        for (String hit : HITS) {
            Log.i("GoogleAnalytics", hit);
        }
        HITS.clear();
    }
}
