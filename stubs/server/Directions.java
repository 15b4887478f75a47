/*
 * Stand-in for the Google Directions API (GET https://maps.googleapis.com/maps/api/directions/json
 * ?key=..&origin=lat,lng&destination=lat,lng&sensor=false). The route is a straight line from
 * origin to destination cut into four steps, each with an encoded polyline, its distance and a
 * duration at 20 mph. A malformed origin or destination gives status INVALID_REQUEST, no routes.
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the raw query into a map, places evenly spaced points between origin and destination by
 * interpolating latitude and longitude, measures each step with StubServer.miles and adds the
 * steps up for the leg. The overview polyline encodes every point, while each step encodes only
 * its own two ends.
 */
public class Directions
{
    static final int STEPS = 4;
    static final double METRES_PER_SECOND = 20 * 1609.344 / 3600;

    static void handle(HttpExchange ex) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                // The key parameter lands in this map but is never read, so any key, or none,
                // still gets a route. The real Directions API answers REQUEST_DENIED when the key
                // is missing or invalid.
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonObject result = new JsonObject();
        double[] from, to;
        try
        {
            from = StubServer.latLng(params.get("origin"));
            to = StubServer.latLng(params.get("destination"));
        }
        catch (RuntimeException e)
        {
            result.addProperty("status", "INVALID_REQUEST");
            result.add("routes", new JsonArray());
            result.addProperty("error_message", "Invalid request. Missing or malformed origin or destination parameter.");
            System.out.println("directions " + query + " -> INVALID_REQUEST");
            StubServer.reply(ex, 200, StubServer.GSON.toJson(result));
            return;
        }
        JsonArray steps = new JsonArray();
        double totalMetres = 0;
        double[][] all = new double[STEPS + 1][];
        for (int i = 0; i <= STEPS; i++)
        {
            all[i] = new double[] {from[0] + (to[0] - from[0]) * i / STEPS, from[1] + (to[1] - from[1]) * i / STEPS};
        }
        for (int i = 0; i < STEPS; i++)
        {
            double metres = StubServer.miles(all[i][0] + "," + all[i][1], all[i + 1][0] + "," + all[i + 1][1]) * 1609.344;
            totalMetres += metres;
            JsonObject step = new JsonObject();
            step.add("distance", distance(metres));
            step.add("duration", duration(metres));
            step.add("start_location", location(all[i]));
            step.add("end_location", location(all[i + 1]));
            step.addProperty("html_instructions", i == 0 ? "Head towards the destination" : "Continue straight on");
            step.add("polyline", polyline(new double[][] {all[i], all[i + 1]}));
            step.addProperty("travel_mode", "DRIVING");
            steps.add(step);
        }
        JsonObject leg = new JsonObject();
        leg.add("distance", distance(totalMetres));
        leg.add("duration", duration(totalMetres));
        leg.add("start_location", location(from));
        leg.add("end_location", location(to));
        leg.addProperty("start_address", params.get("origin"));
        leg.addProperty("end_address", params.get("destination"));
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.addProperty("summary", "Straight line");
        route.add("legs", legs);
        route.add("overview_polyline", polyline(all));
        JsonArray routes = new JsonArray();
        routes.add(route);
        result.add("routes", routes);
        result.addProperty("status", "OK");
        System.out.println("directions " + query + " -> OK " + Math.round(totalMetres) + " m");
        StubServer.reply(ex, 200, StubServer.GSON.toJson(result));
    }

    static JsonObject distance(double metres)
    {
        JsonObject o = new JsonObject();
        o.addProperty("text", String.format(java.util.Locale.ROOT, "%.1f mi", metres / 1609.344));
        o.addProperty("value", Math.round(metres));
        return o;
    }

    static JsonObject duration(double metres)
    {
        long seconds = Math.round(metres / METRES_PER_SECOND);
        JsonObject o = new JsonObject();
        o.addProperty("text", Math.max(1, Math.round(seconds / 60.0)) + " mins");
        o.addProperty("value", seconds);
        return o;
    }

    static JsonObject location(double[] p)
    {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    /** Google's encoded polyline: each coordinate times 1e5, as deltas, in 5-bit chunks plus 63. */
    static JsonObject polyline(double[][] points)
    {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points)
        {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        JsonObject o = new JsonObject();
        o.addProperty("points", sb.toString());
        return o;
    }

    static void encode(long value, StringBuilder sb)
    {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20)
        {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
