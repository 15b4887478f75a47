/*
 * Starts GetGoogleDirectionService the way the map does, with a ResultReceiver, waits through Host
 * for the raw JSON, and passes it to DirectionsJSONParser. One test checks a good route end to
 * end; the other checks a bad request and a truncated polyline. Host.reset runs before each test,
 * so each one starts from a fresh host.
 */
package com.galsalin.driverapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.utils.DirectionsJSONParser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

/**
 * The route the map draws: GetGoogleDirectionService asks the Directions API (the replacement
 * server) and DirectionsJSONParser turns the answer into points.
 */
@RunWith(RobolectricTestRunner.class)
public class GetGoogleDirectionServiceTest
{
    @Before
    public void setUp()
    {
        Host.reset();
    }

    /** Runs the service for the two "lat,lng" points as MapFragment does; answers the raw result. */
    private static String directions(String origin, String dest)
    {
        // A one-element array lets the anonymous receiver hand back its result, because it cannot
        // assign to a local variable.
        final String[] result = new String[1];
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, GetGoogleDirectionService.class);
        // With a null Handler, onReceiveResult runs on whichever thread calls send, so the result
        // is set without going through a looper.
        intent.putExtra("RECEIVER", new ResultReceiver(null)
        {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData)
            {
                result[0] = resultData.getString("result");
            }
        });
        intent.putExtra("origin", origin);
        intent.putExtra("dest", dest);
        context.startService(intent);
        // The result comes back as the JSON text of the answer, and null until the service
        // replies.
        Host.waitFor(() -> result[0] != null, 10000);
        return result[0];
    }

    @Test
    public void routeBetweenTwoPointsParsesIntoPointsFromOneToTheOther() throws Exception
    {
        List<List<HashMap<String, String>>> routes = new DirectionsJSONParser().parse(new JSONObject(directions("51.5160,-0.1760", "51.5081,-0.0759")));

        assertEquals(1, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        assertTrue(path.size() > 2);
        // The parser gives coordinates as strings from doubles, so 51.5160 comes back as "51.516".
        assertEquals("51.516", path.get(0).get("lat"));
        assertEquals("-0.176", path.get(0).get("lng"));
        assertEquals("51.5081", path.get(path.size() - 1).get("lat"));
        assertEquals("-0.0759", path.get(path.size() - 1).get("lng"));
        for (HashMap<String, String> point : path)
        {
            double lat = Double.parseDouble(point.get("lat")), lng = Double.parseDouble(point.get("lng"));
            // Every point must lie inside the box spanned by the two ends, so no decoded point
            // lands far off the route.
            assertTrue(point.toString(), lat <= 51.5160 && lat >= 51.5081 && lng >= -0.1760 && lng <= -0.0759);
        }
    }

    @Test
    public void malformedPointGivesNoRouteAndABrokenLineGivesNoPoints() throws Exception
    {
        // The origin has no longitude, so the server answers INVALID_REQUEST. The parser then
        // returns an empty list instead of throwing.
        JSONObject answer = new JSONObject(directions("51.5160", "51.5081,-0.0759"));
        assertEquals("INVALID_REQUEST", answer.getString("status"));
        assertEquals(0, new DirectionsJSONParser().parse(answer).size());

        // A line cut off inside a coordinate parses to nothing.
        String cut = "{\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulL\"}}]}]}]}";
        // Zero means no path at all is returned, not a shortened path for the one route present.
        assertEquals(0, new DirectionsJSONParser().parse(new JSONObject(cut)).size());
    }
}
