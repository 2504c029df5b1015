/*
 * Tests the widget provider end to end against a local HTTP server that plays the Uber API. Each
 * test sets the status and body the server will give, runs an update through WidgetHost at a fixed
 * location, and checks the text in both widgets. Static fields carry the canned response into the
 * server thread and the last request back out, and Robolectric's captured log shows what was
 * reported.
 */
package com.ixridex.uberwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UberAppWidgetProviderTest {
    /**
     * Estimates are in seconds, and the test expects both 61 and 120 to show as 2 min, so 61 s is
     * rounded up rather than down to 1.
     */
    private static final String TIMES = "{\"times\":[{\"display_name\":\"uberX\",\"estimate\":61},"
            + "{\"display_name\":\"UberBLACK\",\"estimate\":120}]}";
    /**
     * Set by answer before each update and read on the server thread when the provider's request
     * arrives.
     */
    private static int status;
    private static String body;
    private static String request;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server listens on the port of the uber.api address, so the provider must be built to
        // call that same address.
        int port = URI.create(System.getProperty("uber.api")).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestURI().toString();
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
    }

    /**
     * Gives the text of both widgets, or their old text if nothing changed within WidgetHost's
     * wait.
     */
    private static List<String> answer(int status, String body) {
        UberAppWidgetProviderTest.status = status;
        UberAppWidgetProviderTest.body = body;
        return WidgetHost.update(37.775, -122.418);
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    @Test
    public void updateShowsALinePerProductInEveryWidget() {
        String lines = "uberX IN 2 MIN\nUberBLACK IN 2 MIN\n";
        assertEquals(Arrays.asList(lines, lines), answer(200, TIMES));
        assertTrue(request.endsWith("&start_latitude=37.775&start_longitude=-122.418"));
        assertTrue(logged("GoogleAnalytics", "action=update"));
        // The system makes a new provider per update.
        int threads = Thread.activeCount();
        // The thread count is taken before this extra onUpdate and compared after the next update,
        // which checks that provider instances leave no threads running.
        new UberAppWidgetProvider().onUpdate(WidgetHost.app, null, WidgetHost.IDS);
        answer(200, "{}");
        assertEquals(threads, Thread.activeCount());
    }

    @Test
    public void tapOpensThePickupScreen() {
        answer(200, TIMES);
        Intent opened = WidgetHost.tap();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("uber://?action=setPickup&pickup=my_location", opened.getDataString());
    }

    @Test
    public void failedRequestIsLoggedAndTrackedAndKeepsTheText() {
        List<String> shown = answer(200, TIMES);
        // A 500 leaves the text unchanged, so this call runs out WidgetHost's full 5 s wait.
        assertEquals(shown, answer(500, "{}"));
        assertTrue(logged("UberWidget", "ServerError"));
        assertTrue(logged("GoogleAnalytics", "action=failed, label=uber"));
    }

    @Test
    public void missingTimesKeepsTheTextAndEmptyTimesBlanksIt() {
        List<String> shown = answer(200, TIMES);
        assertEquals(shown, answer(200, "{}"));
        // A body without times keeps the old text, while an empty times list clears both widgets
        // to "".
        assertEquals(Arrays.asList("", ""), answer(200, "{\"times\":[]}"));
    }
}
