package com.galsalin.driverapp.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.Places;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Adapter that handles Autocomplete requests class.
 */
public class PlaceAutocompleteAdapter
        extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private static final String TAG = "PlaceAutocompleteAdapter";
    /**
     * Current results returned by this adapter.
     */
    private ArrayList<AutocompletePrediction> mResultList;
    /**
     * Checked for a connection before autocomplete requests are made.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The bounds used for Places Geo Data autocomplete API requests.
     */
    private LatLngBounds mBounds;
    /**
     * The autocomplete filter used to restrict queries to a specific set of place types.
     */
    private AutocompleteFilter mPlaceFilter;
    /**
     * Bold style used to highlight the matched parts of a prediction.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    /**
     * Constructor.
     *
     * @param context         Context.
     * @param googleApiClient Client that must be connected for queries to run.
     * @param bounds          Used to specify the search bounds.
     * @param filter          Used to specify place types.
     */
    public PlaceAutocompleteAdapter(Context context, GoogleApiClient googleApiClient, LatLngBounds bounds, AutocompleteFilter filter) {
        // Uses the two-line platform row: getView puts the primary text in text1 and the secondary
        // text in text2.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mGoogleApiClient = googleApiClient;

        mBounds = bounds;
        mPlaceFilter = filter;
    }

    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    /**
     * Returns the number of results received in the last autocomplete query.
     */
    @Override
    public int getCount() {
        // Before the first query, or after a failed one, the list is null and the count is 0.
        return mResultList == null ? 0: mResultList.size();
    }

    /**
     * Returns an item from the last autocomplete query.
     */
    @Override
    public AutocompletePrediction getItem(int position) {
        // Positions past the end return null instead of throwing.
        return mResultList.size() > position ? mResultList.get(position) : null;
    }

    /**
     * Returns the view for an item in the dropdown list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent creates or recycles the row. Matched parts of both lines are set in bold
        // through STYLE_BOLD.
        View row = super.getView(position, convertView, parent);
        AutocompletePrediction item = getItem(position);

        TextView textView1 = row.findViewById(android.R.id.text1);
        TextView textView2 = row.findViewById(android.R.id.text2);

        textView1.setText(item.getPrimaryText(STYLE_BOLD));
        textView2.setText(item.getSecondaryText(STYLE_BOLD));

        return row;
    }

    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // performFiltering runs on the Filter's worker thread, which is why the blocking
                // query in getAutocomplete can run here. The count stays 0 for a null constraint
                // or a failed query.
                FilterResults results = new FilterResults();
                // Skip the autocomplete query if no constraints are given.
                if (constraint != null) {
                    // Query the autocomplete API for the (constraint) search string.
                    ArrayList<AutocompletePrediction> resultList = getAutocomplete(constraint);
                    if (resultList != null) {
                        // The API successfully returned results.
                        results.values = resultList;
                        results.count = resultList.size();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread, which alone replaces mResultList, even with
                // null for a failed query, so getCount falls to 0. It refreshes the list when there
                // are results and invalidates it when there are none.
                if (constraint != null)
                    mResultList = (ArrayList<AutocompletePrediction>) results.values;
                if (results != null && results.count > 0) {
                    // The API returned at least one result, update the data.
                    notifyDataSetChanged();
                } else {
                    // The API did not return any results, invalidate the data set.
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // Passing null gives the full text without styling, which is what the text
                    // field shows once a prediction is picked.
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint) {
        // No request is made unless the client is connected; the method then returns null.
        if (mGoogleApiClient.isConnected()) {
            // Submit the query to the autocomplete API and get a Task that will
            // contain the results when the query completes.
            Task<AutocompletePredictionBufferResponse> results =
                    Places.getGeoDataClient(getContext()).getAutocompletePredictions(constraint.toString(), mBounds, mPlaceFilter);

            // This method should have been called off the main UI thread. Block and wait for at
            // most 60s for a result from the API.
            AutocompletePredictionBufferResponse autocompletePredictionBufferResponse = null;
            try {
                // Blocks for at most 60 seconds. An execution failure, an interrupt or a timeout
                // each leave the response null.
                autocompletePredictionBufferResponse = Tasks.await(results, 60, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            }

            if (autocompletePredictionBufferResponse != null) {
                // The predictions are copied into a list and the buffer is released, so the items
                // stay valid after the buffer is closed.
                return DataBufferUtils.freezeAndClose(autocompletePredictionBufferResponse);

            }
        }
        // null tells performFiltering there are no results.
        return null;
    }

}
