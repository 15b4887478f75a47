/*
 * Holds one fixed point; the constructor sets both values, the getters only read them, and neither
 * is range-checked.
 */
package com.galsalin.driverapp.objects;

/**
 * A latitude and longitude pair in degrees.
 */
public class Coordinate {
    double Latitude, Longitude;

    public Coordinate(double latitude, double longitude) {
        Latitude = latitude;
        Longitude = longitude;
    }

    public double getLatitude() {
        return Latitude;
    }

    public double getLongitude() {
        return Longitude;
    }
}
