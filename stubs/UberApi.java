// Stand-in for the Uber API server. Run: java stubs/UberApi.java PORT NAME=LATITUDE,LONGITUDE ...
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Unlike the Uber API, which requires an Authorization token and gives live driver waits, this
 * stub checks no header and estimates seconds from straight-line distance to command-line car
 * positions at 25 km/h.
 */
public class UberApi {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/v1/estimates/time", exchange -> {
            String query = "&" + exchange.getRequestURI().getQuery() + "&";
            double latitude = coordinate(query, "start_latitude", 90);
            double longitude = coordinate(query, "start_longitude", 180);
            int status = 422;
            String body = "{\"message\":\"bad coordinate\"}";
            if (!Double.isNaN(latitude + longitude)) {
                Map<String, Long> seconds = new LinkedHashMap<>();
                for (int i = 1; i < args.length; i++) {
                    String[] car = args[i].split("[=,]");
                    double north = Math.toRadians(Double.parseDouble(car[1]) - latitude);
                    double east = Math.toRadians(Double.parseDouble(car[2]) - longitude) * Math.cos(Math.toRadians(latitude));
                    seconds.merge(car[0], Math.round(6371000 * Math.hypot(north, east) * 3.6 / 25), Math::min);
                }
                StringJoiner times = new StringJoiner(",", "{\"times\":[", "]}");
                seconds.forEach((name, estimate) -> times.add("{\"display_name\":\"" + name + "\",\"estimate\":" + estimate + "}"));
                status = 200;
                body = times.toString();
            }
            byte[] bytes = body.getBytes();
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    static double coordinate(String query, String name, double limit) {
        try {
            double value = Double.parseDouble(query.split("&" + name + "=")[1].split("&")[0]);
            return Math.abs(value) <= limit ? value : Double.NaN;
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }
}
