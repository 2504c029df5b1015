/*
 * Plays the launcher under Robolectric: binds two widget ids to UberAppWidgetProvider, broadcasts
 * an update for them, feeds a GPS fix, then polls the main looper until the widget text changes.
 * The provider test calls update, texts and tap directly, sharing the static app and widget
 * shadow. Run alone, it prints what the widgets show for the fix given on the command line. tap
 * works only after update, because the ids are bound there.
 */
package com.ixridex.uberwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The launcher's part under Robolectric. Run: mvn test -Dtest=WidgetHost -Dfix=LATITUDE,LONGITUDE */
@RunWith(RobolectricTestRunner.class)
public class WidgetHost {
    /**
     * Every update targets both ids, so each list of texts has two entries in this order.
     */
    static final int[] IDS = {1, 2};
    static Application app;
    static ShadowAppWidgetManager widgets;

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        String[] fix = System.getProperty("fix").split(",");
        List<String> texts = update(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
        // A null entry means that widget has never had a view applied.
        System.out.println(texts.contains(null) ? "the widgets did not change"
                : "the widgets show " + texts + "\na tap opens " + tap().toUri(0));
    }

    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int id : IDS) {
            View view = widgets.getViewFor(id);
            // getViewFor gives null until the provider has applied views to that id.
            texts.add(view == null ? null : ((TextView) view.findViewById(R.id.widget_text_content)).getText().toString());
        }
        return texts;
    }

    static List<String> update(double latitude, double longitude) {
        // Robolectric sets up a fresh application for each test, so the ids are bound again
        // whenever the application differs from the cached one.
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            widgets = shadowOf(AppWidgetManager.getInstance(app));
            for (int id : IDS) {
                widgets.bindAppWidgetId(id, new ComponentName(app, UberAppWidgetProvider.class));
            }
        }
        // Snapshot used below to detect when the provider has changed the text.
        List<String> before = texts();
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Enabled before the broadcast so that the GPS provider is available while the widget
        // provider handles the update.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, IDS));
        // Delivers the update broadcast to the provider before the fix is simulated.
        ShadowLooper.idleMainLooper();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager).simulateLocation(location);
        // Polls every 50 ms (50,000,000 ns), idling the main looper so that posted view updates
        // apply, and stops at the first change or after 5 s.
        for (long end = System.currentTimeMillis() + 5000; texts().equals(before) && System.currentTimeMillis() < end; ) {
            LockSupport.parkNanos(50000000);
            ShadowLooper.idleMainLooper();
        }
        return texts();
    }

    static Intent tap() {
        // Clicks the frame of the first widget; the result is null if no activity was started.
        widgets.getViewFor(IDS[0]).findViewById(android.R.id.widget_frame).performClick();
        return shadowOf(app).getNextStartedActivity();
    }
}
