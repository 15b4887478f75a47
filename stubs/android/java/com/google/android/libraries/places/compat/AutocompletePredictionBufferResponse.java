// Stand-in for the Places SDK compatibility library (Google Play services client) class of this name; own code written from the app's calls.
package com.google.android.libraries.places.compat;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/**
 * The predictions of one query.
 */
public final class AutocompletePredictionBufferResponse implements DataBuffer<AutocompletePrediction>
{
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions)
    {
        this.predictions = predictions;
    }

    @Override
    public int getCount()
    {
        return predictions.size();
    }

    @Override
    public AutocompletePrediction get(int position)
    {
        return predictions.get(position);
    }

    @Override
    public void release()
    {
    }
}
