// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes asked for with FusedLocationProviderApi.requestLocationUpdates.
 */
public interface LocationListener
{
    void onLocationChanged(Location location);
}
