// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.location;

/**
 * How often and after how much movement location updates are wanted.
 */
public class LocationRequest
{
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long fastestInterval;
    private int priority;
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

    public LocationRequest setFastestInterval(long millis)
    {
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval()
    {
        return fastestInterval;
    }

    public LocationRequest setPriority(int priority)
    {
        this.priority = priority;
        return this;
    }

    public int getPriority()
    {
        return priority;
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
