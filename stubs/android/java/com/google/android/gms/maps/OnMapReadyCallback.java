// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps;

/**
 * Receives the map of a MapView.
 */
public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap googleMap);
}
