// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Position and image of a marker to add.
 */
public final class MarkerOptions
{
    private LatLng position;

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    /** A plain view draws no marker images. */
    public MarkerOptions icon(BitmapDescriptor icon)
    {
        return this;
    }

    public LatLng getPosition()
    {
        return position;
    }
}
