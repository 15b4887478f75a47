package com.galsalin.driverapp.objects;

/**
 * One address of an order, such as a via stop. LatLong is held as "lat,lng" text.
 */
public class OrderAddress {
    String Location, LatLong, Postcode;

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getLatLong() {
        return LatLong;
    }

    public void setLatLong(String latLong) {
        LatLong = latLong;
    }

    public void setPostcode(String postcode) {
        Postcode = postcode;
    }
}
