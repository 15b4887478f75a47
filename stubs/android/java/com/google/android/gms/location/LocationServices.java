// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry points of the location API.
 */
public class LocationServices
{
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
