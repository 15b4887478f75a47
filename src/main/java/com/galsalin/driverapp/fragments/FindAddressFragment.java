package com.galsalin.driverapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.adapters.PlaceAutocompleteAdapter;
import com.galsalin.driverapp.utils.Utilities;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Address search with autocomplete predictions biased to the map's visible region. A chosen
 * prediction is turned into a Place and handed to the listener given to newInstance; Cancel hands
 * over nothing. The listener decides whether the screen is closed.
 */
public class FindAddressFragment extends Fragment {

    private OnResultAddressSelectedListener listener;
    private LatLngBounds bounds;

    private OnFindAddressFragmentInteractionListener mListener;

    AutoCompleteTextView autoCompleteTextView_findAddress;
    PlaceAutocompleteAdapter placeAutocompleteAdapter;

    public FindAddressFragment() {
        // Required empty public constructor
    }

    /**
     * The listener and the bounds are kept in fields, not in the arguments, so they do not
     * survive a recreation of the fragment.
     */
    public static FindAddressFragment newInstance(OnResultAddressSelectedListener listener, LatLngBounds bounds) {
        FindAddressFragment fragment = new FindAddressFragment();
        fragment.listener = listener;
        fragment.bounds = bounds;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_address, container, false);

        autoCompleteTextView_findAddress = view.findViewById(R.id.autoCompleteTextView_findAddress);
        // No filter, so every place type is offered.
        placeAutocompleteAdapter = new PlaceAutocompleteAdapter(getActivity(), Utilities.mGoogleApiClient, bounds, null);
        autoCompleteTextView_findAddress.setAdapter(placeAutocompleteAdapter);

        autoCompleteTextView_findAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AutocompletePrediction prediction = placeAutocompleteAdapter.getItem(position);
                getPlace(prediction.getPlaceId());
            }
        });

        view.findViewById(R.id.button_findAddressCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                listener.OnResultAddressSelected(false, null);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).currentFragment = this;
    }

    /**
     * The place details query blocks, so it runs on its own thread; the listener is called on the
     * UI thread and the buffer is released after it has used the place.
     */
    private void getPlace(final String placeId) {
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlaceBufferResponse placeBufferResponse = null;
                try {
                    Task<PlaceBufferResponse> placeTask = Places.getGeoDataClient(activity).getPlaceById(placeId);
                    placeBufferResponse = Tasks.await(placeTask, 60, TimeUnit.SECONDS);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (TimeoutException e) {
                    e.printStackTrace();
                }

                final PlaceBufferResponse places = placeBufferResponse;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (places != null && places.getCount() > 0) {
                            hideKeyboard();
                            listener.OnResultAddressSelected(true, places.get(0));
                        } else {
                            Toast.makeText(activity, activity.getResources().getString(R.string.findAddressFailed), Toast.LENGTH_SHORT).show();
                        }
                        if (places != null)
                            places.release();
                    }
                });
            }
        }).start();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(autoCompleteTextView_findAddress.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFindAddressFragmentInteractionListener) {
            mListener = (OnFindAddressFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFindAddressFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Receives the search result: isSelected is false, and place null, when the search was
     * cancelled.
     */
    public interface OnResultAddressSelectedListener {
        void OnResultAddressSelected(boolean isSelected, Place place);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFindAddressFragmentInteractionListener {
        void updateDestinationAddress(boolean isSelected, Place place);
    }
}
