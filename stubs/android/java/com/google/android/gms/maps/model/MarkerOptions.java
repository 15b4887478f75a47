// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * Position and image of a marker to add.
 */
public final class MarkerOptions
{
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position)
    {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.icon = icon;
        return this;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public BitmapDescriptor getIcon()
    {
        return icon;
    }
}
