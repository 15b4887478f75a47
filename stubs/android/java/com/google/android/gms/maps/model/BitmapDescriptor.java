// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A marker image, kept as the drawable resource it comes from.
 */
public final class BitmapDescriptor
{
    private final int resourceId;

    BitmapDescriptor(int resourceId)
    {
        this.resourceId = resourceId;
    }

    public int getResourceId()
    {
        return resourceId;
    }
}
