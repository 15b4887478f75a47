// Stand-in for the Places SDK compatibility library (Google Play services client) class of this name; own code written from the app's calls.
package com.google.android.libraries.places.compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Predictions come from the device's Geocoder (at most five addresses for the query); the
 * bounds and the filter are not passed on, as the Geocoder takes neither. Place ids hold the
 * whole place, so getPlaceById needs no lookup.
 */
public class GeoDataClient
{
    private static final int MAX_RESULTS = 5;

    final Context context;
    private final Geocoder geocoder;

    GeoDataClient(Context context)
    {
        this.context = context;
        geocoder = new Geocoder(context);
    }

    /**
     * The Geocoder the predictions come from.
     */
    public Geocoder getGeocoder()
    {
        return geocoder;
    }

    public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(final String query, LatLngBounds bounds, AutocompleteFilter filter)
    {
        final TaskCompletionSource<AutocompletePredictionBufferResponse> source = new TaskCompletionSource<>();
        geocoder.getFromLocationName(query, MAX_RESULTS, new Geocoder.GeocodeListener()
        {
            @Override
            public void onGeocode(List<Address> addresses)
            {
                List<AutocompletePrediction> predictions = new ArrayList<>();
                for (Address address : addresses)
                {
                    predictions.add(new AutocompletePrediction(query, Place.fromAddress(address)));
                }
                source.setResult(new AutocompletePredictionBufferResponse(predictions));
            }

            @Override
            public void onError(String errorMessage)
            {
                source.setException(new IOException(errorMessage));
            }
        });
        return source.getTask();
    }

    public Task<PlaceBufferResponse> getPlaceById(String... placeIds)
    {
        TaskCompletionSource<PlaceBufferResponse> source = new TaskCompletionSource<>();
        List<Place> places = new ArrayList<>();
        for (String placeId : placeIds)
        {
            places.add(Place.fromId(placeId));
        }
        source.setResult(new PlaceBufferResponse(places));
        return source.getTask();
    }
}
