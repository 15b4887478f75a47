// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.common.api;

/**
 * Names an API that a GoogleApiClient is built with.
 */
public class Api
{
}
