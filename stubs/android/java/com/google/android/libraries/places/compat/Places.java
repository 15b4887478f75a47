// Stand-in for the Places SDK compatibility library (Google Play services client) class of this name; own code written from the app's calls.
package com.google.android.libraries.places.compat;

import android.content.Context;

/**
 * Entry point of the places API. All callers of one application share one client, so its
 * Geocoder is the one they all ask.
 */
public final class Places
{
    private static GeoDataClient geoDataClient;

    public static GeoDataClient getGeoDataClient(Context context)
    {
        Context application = context.getApplicationContext();
        if (geoDataClient == null || geoDataClient.context != application)
        {
            geoDataClient = new GeoDataClient(application);
        }
        return geoDataClient;
    }
}
