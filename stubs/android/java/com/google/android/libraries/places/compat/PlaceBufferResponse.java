// Stand-in for the Places SDK compatibility library (Google Play services client) class of this name; own code written from the app's calls.
package com.google.android.libraries.places.compat;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/**
 * The places found for a getPlaceById call.
 */
public final class PlaceBufferResponse implements DataBuffer<Place>
{
    private final List<Place> places;

    PlaceBufferResponse(List<Place> places)
    {
        this.places = places;
    }

    @Override
    public int getCount()
    {
        return places.size();
    }

    @Override
    public Place get(int position)
    {
        return places.get(position);
    }

    @Override
    public void release()
    {
    }
}
