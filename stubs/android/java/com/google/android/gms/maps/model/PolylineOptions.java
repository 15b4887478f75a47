// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points, width and colour of a line to add.
 */
public final class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<>();
    private float width;
    private int color;

    public PolylineOptions addAll(Iterable<LatLng> points)
    {
        for (LatLng point : points)
        {
            this.points.add(point);
        }
        return this;
    }

    public PolylineOptions width(float width)
    {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints()
    {
        return points;
    }

    public float getWidth()
    {
        return width;
    }

    public int getColor()
    {
        return color;
    }
}
