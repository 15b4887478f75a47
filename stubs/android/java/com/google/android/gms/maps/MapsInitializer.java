// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Nothing needs loading before a map is made here.
 */
public final class MapsInitializer
{
    public static void initialize(Context context)
    {
    }
}
