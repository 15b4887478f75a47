// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map; remove() takes it off the map's list.
 */
public final class Marker
{
    private final MarkerOptions options;
    private final List<Marker> mapMarkers;

    public Marker(MarkerOptions options, List<Marker> mapMarkers)
    {
        this.options = options;
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition()
    {
        return options.getPosition();
    }

    public void remove()
    {
        mapMarkers.remove(this);
    }
}
