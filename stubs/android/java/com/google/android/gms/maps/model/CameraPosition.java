// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Where a map's camera points and how far it is zoomed in.
 */
public final class CameraPosition
{
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom)
    {
        this.target = target;
        this.zoom = zoom;
    }
}
