// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The map's view of the world when it was asked for.
 */
public final class Projection
{
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion)
    {
        this.visibleRegion = visibleRegion;
    }

    public VisibleRegion getVisibleRegion()
    {
        return visibleRegion;
    }
}
