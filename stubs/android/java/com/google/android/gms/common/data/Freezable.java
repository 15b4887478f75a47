// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.common.data;

/**
 * An item of a DataBuffer that can be turned into a copy that outlives the buffer.
 */
public interface Freezable<T>
{
    T freeze();
}
