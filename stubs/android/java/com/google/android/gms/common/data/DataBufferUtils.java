// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.common.data;

import java.util.ArrayList;

/**
 * Copies a buffer's items out before releasing it.
 */
public class DataBufferUtils
{
    public static <T, E extends Freezable<T>> ArrayList<T> freezeAndClose(DataBuffer<E> buffer)
    {
        ArrayList<T> items = new ArrayList<>();
        for (int i = 0; i < buffer.getCount(); i++)
        {
            items.add(buffer.get(i).freeze());
        }
        buffer.release();
        return items;
    }
}
