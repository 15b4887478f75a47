// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.location;

/**
 * How often and after how much movement location updates are wanted.
 */
public class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private float smallestDisplacement;

    public LocationRequest setInterval(long millis)
    {
        interval = millis;
        return this;
    }

    public long getInterval()
    {
        return interval;
    }

    /** LocationManager takes no fastest interval; the interval above is the minimum time. */
    public LocationRequest setFastestInterval(long millis)
    {
        return this;
    }

    /** The GPS provider is always the most accurate one. */
    public LocationRequest setPriority(int priority)
    {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters)
    {
        smallestDisplacement = meters;
        return this;
    }

    public float getSmallestDisplacement()
    {
        return smallestDisplacement;
    }
}
