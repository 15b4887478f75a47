/*
 * Build-specific settings: the server root is bound to the live URL, and fares are left unrounded
 * by default.
 */
package com.galsalin.driverapp.utils;

public class FlavourConstants {
    public static final String BASE_URL = Constants.LIVE_URL;
    public static final String fileProvider = "com.galsalin.driverapp.fileprovider";
    public static int roundFare = Constants.doNotRoundFare;
}
