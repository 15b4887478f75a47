// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on a map; remove() takes it off the map's list.
 */
public final class Polyline
{
    private final PolylineOptions options;
    private final List<Polyline> mapPolylines;

    public Polyline(PolylineOptions options, List<Polyline> mapPolylines)
    {
        this.options = options;
        this.mapPolylines = mapPolylines;
    }

    public List<LatLng> getPoints()
    {
        return new ArrayList<>(options.getPoints());
    }

    public float getWidth()
    {
        return options.getWidth();
    }

    public int getColor()
    {
        return options.getColor();
    }

    public void remove()
    {
        mapPolylines.remove(this);
    }
}
