// Stand-in for the Places SDK compatibility library (Google Play services client) class of this name; own code written from the app's calls.
package com.google.android.libraries.places.compat;

/**
 * Restricts predictions to kinds of places; the Geocoder behind GeoDataClient has no kinds, so
 * a filter changes nothing.
 */
public final class AutocompleteFilter
{
}
