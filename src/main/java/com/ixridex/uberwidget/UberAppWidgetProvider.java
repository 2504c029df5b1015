/*
 * Home-screen widget that, on each update, asks for one fine-accuracy location fix, sends that
 * position to the time-estimates endpoint through a shared Volley queue, and writes one line per
 * returned product into every widget instance. Control runs from onUpdate to the location
 * listener, then to the HTTP callbacks, then to updateTimes and finally updateAppWidgetsWithText.
 * Analytics events are sent on each update and on each failed request through a tracker created on
 * first use. The request queue is static, so all provider instances in the process share it.
 */
package com.ixridex.uberwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class UberAppWidgetProvider extends AppWidgetProvider {
    
    private static final String UBER_SERVER_TOKEN = "YOUR_UBER_SERVER_TOKEN";
    /**
     * The base URL can be overridden with the uber.api system property. The three %s slots take
     * the token, latitude and longitude in that order, matching the format call in
     * onLocationChanged.
     */
    private static final String UBER_API_TIME_ENDPOINT = System.getProperty("uber.api", "https://api.uber.com") + "/v1/estimates/time?server_token=%s&start_latitude=%s&start_longitude=%s";
    
    private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";
    
    /**
     * Static so the queue outlives the provider object, which the system may create anew for each
     * broadcast.
     */
    private static RequestQueue mRequestQueue;
    private Tracker mAnalyticsTracker;
    
    /**
     * Creates the queue on the first call only. Later calls return the same queue whatever context
     * they pass.
     */
    private RequestQueue getRequestQueue(Context context) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(context);
        }
        return mRequestQueue;
    }
    
    /**
     * Synchronized because it lazily creates the tracker and is reached both from onUpdate and
     * from the Volley error callback. dispatchLocalHits asks for queued hits to be sent now rather
     * than on the library's schedule.
     */
    private synchronized void track(Context context, Map<String, String> values) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        if (mAnalyticsTracker == null) {
            mAnalyticsTracker = analytics.newTracker(GA_TRACKING_ID);
        }
        mAnalyticsTracker.send(values);
        analytics.dispatchLocalHits();
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        track(context, new HitBuilders.EventBuilder().setCategory("widget").setAction("update").build());
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);
        crit.setPowerRequirement(Criteria.NO_REQUIREMENT);
        // With a null Looper the single fix is delivered on the calling thread's looper. Only
        // onLocationChanged does any work.
        lm.requestSingleUpdate(crit, new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
            @Override
            public void onProviderEnabled(String provider) {
            }
            @Override
            public void onProviderDisabled(String provider) {
            }
            @Override
            public void onLocationChanged(Location location) {
                // A double passed to %s prints through its string form, so a latitude of 37.77
                // appears as 37.77 in the query.
                String url = String.format(UBER_API_TIME_ENDPOINT, 
                        UBER_SERVER_TOKEN, 
                        location.getLatitude(), 
                        location.getLongitude());
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, 
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            // Widgets change only on a successful response. On an error, the
                            // earlier text stays on screen and only a log line and a failed event
                            // are recorded.
                            updateTimes(context, appWidgetManager, appWidgetIds, response);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.w("UberWidget", error.toString());
                            track(context, new HitBuilders.EventBuilder().setCategory("widget")
                                    .setAction("failed")
                                    .setLabel("uber").build());
                        }
                    });
                getRequestQueue(context).add(req);
            }
        }, null);
    }
    
    private void updateAppWidgetsWithText(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String text) {
        // Every id gets the same text and click target, so all instances show identical content.
        final int N = appWidgetIds.length;
        
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i=0; i<N; i++) {
            int appWidgetId = appWidgetIds[i];
            
            // Get the layout for the App Widget and attach an on-click listener
            // to the widget frame
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.uber_widget);
            views.setTextViewText(R.id.widget_text_content, text);
            
            // Add intent to launch Uber when click is received
            Intent uberIntent = new Intent(Intent.ACTION_VIEW, 
                    Uri.parse("uber://?action=setPickup&pickup=my_location"));
            // Request code and intent are the same for each widget, so every instance shares one
            // launch action for the app's pickup screen.
            PendingIntent pendingUberIntent = PendingIntent.getActivity(context,
                    0 /* no requestCode */, uberIntent, 0 /* no flags */);
            views.setOnClickPendingIntent(android.R.id.widget_frame, pendingUberIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
    
    private void updateTimes(final Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds,
			JSONObject response) {
        StringBuilder sb = new StringBuilder();
        // If the response has no times array, the widgets are left untouched. An empty array
        // writes empty text.
        JSONArray times = response.optJSONArray("times");
        if (times != null) {
            final int N = times.length();
            for (int i = 0; i < N; i++) {
                JSONObject prod = times.optJSONObject(i);
                String displayName = prod.optString("display_name");
                long estimate = prod.optLong("estimate");
                // Estimates are seconds rounded up to whole minutes. For example, 125 gives 2.08,
                // which ceil turns into 3. An estimate of exactly 120 gives 2, and a missing
                // estimate reads as 0.
                long minutes = Math.round(Math.ceil(estimate / 60.0));
                sb.append(String.format("%s IN %s MIN\n", displayName, minutes));
            }
            
            updateAppWidgetsWithText(context, appWidgetManager, appWidgetIds, sb.toString());
        }
	}
    
}
