// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Location from the device's own LocationManager (GPS provider). Updates are delivered on the
 * main looper; the caller must hold the location permission.
 */
@SuppressLint("MissingPermission")
public class FusedLocationProviderApi
{
    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager locationManager(GoogleApiClient client)
    {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client)
    {
        return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener)
    {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener()
        {
            @Override
            public void onLocationChanged(Location location)
            {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, forward);
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                request.getSmallestDisplacement(), forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener)
    {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null)
        {
            locationManager(client).removeUpdates(forward);
        }
    }
}
