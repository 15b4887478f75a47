// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.common.data;

/**
 * A list of results that must be released after use.
 */
public interface DataBuffer<T>
{
    int getCount();

    T get(int position);

    void release();
}
