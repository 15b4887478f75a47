// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.common;

/**
 * The outcome handed to a failed connection's listener.
 */
public class ConnectionResult
{
}
