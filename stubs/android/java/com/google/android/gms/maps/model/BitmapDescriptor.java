// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps.model;

/**
 * A marker image; a plain map view draws none.
 */
public final class BitmapDescriptor
{
}
