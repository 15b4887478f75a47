package com.galsalin.driverapp.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;
import com.galsalin.driverapp.utils.SignalRReceiveMessage;
import com.galsalin.driverapp.utils.Utilities;

/**
 * Last screen of a job: shows the fare reached at the end of the trip, the applied fare additions
 * and what the fare rests on, and sends the completion. The fare is the booking's last known price
 * (meter, fixed or timely, as Utilities.calculatePrice set it); the final fare adds the updated
 * prices of the applied fare additions.
 */
public class CompleteJobFragment extends Fragment {
    private static final String ARG_ORDER_JSON = "orderJson";
    private static final String ARG_CURRENCY = "currency";

    private BookingResponsePayload booking;
    private String currency;
    private double fare;
    private double finalFare;

    private OnCompleteJobFragmentInteractionListener mListener;

    TextView textView_finalFare;
    TextView textView_fareAdditions;

    public CompleteJobFragment() {
        // Required empty public constructor
    }

    /**
     * orderJson is the whole SignalRReceiveMessage of the job as JSON; currency is the operator's
     * currency symbol.
     */
    public static CompleteJobFragment newInstance(String orderJson, String currency) {
        CompleteJobFragment fragment = new CompleteJobFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ORDER_JSON, orderJson);
        args.putString(ARG_CURRENCY, currency);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            booking = new Gson().fromJson(getArguments().getString(ARG_ORDER_JSON), SignalRReceiveMessage.class).getPayload();
            currency = getArguments().getString(ARG_CURRENCY);
        }

        fare = booking.getLastKnownPrice();
        finalFare = fare;
        if (Utilities.currentFareAdditions != null) {
            for (int i = 0; i < Utilities.currentFareAdditions.size(); i++) {
                if (Utilities.currentFareAdditions.get(i).isApplied()) {
                    finalFare += Utilities.currentFareAdditions.get(i).getUpdatedPrice();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete_job, container, false);

        textView_finalFare = view.findViewById(R.id.textView_completeJobFinalFare);
        textView_fareAdditions = view.findViewById(R.id.textView_completeJobFareAdditions);
        TextView textView_fare = view.findViewById(R.id.textView_completeJobFare);
        TextView textView_paymentModel = view.findViewById(R.id.textView_completeJobPaymentModel);
        TextView textView_paymentType = view.findViewById(R.id.textView_completeJobPaymentType);
        TextView textView_distance = view.findViewById(R.id.textView_completeJobDistance);
        TextView textView_time = view.findViewById(R.id.textView_completeJobTime);
        TextView textView_waitingTime = view.findViewById(R.id.textView_completeJobWaitingTime);

        textView_fare.setText(currency + Utilities.getFormattedValue(fare));
        textView_paymentModel.setText(booking.getPaymentModel());
        textView_paymentType.setText(booking.getPaymentType());

        // The distance is accumulated in miles and shown in the booking's unit.
        double distance = booking.getLastKnownDistance();
        if (booking.getDistanceUnit().equalsIgnoreCase("Km")) {
            distance = Utilities.convertDistanceFromMilesToKm(distance);
        }
        textView_distance.setText(Utilities.getFormattedValue(distance) + " " + booking.getDistanceUnit());
        textView_time.setText(formatSeconds(booking.getLastKnownTimeInSeconds()));
        textView_waitingTime.setText(formatSeconds(booking.getLastKnownWaitingTimeInSeconds()));
        showFinalFare();

        view.findViewById(R.id.button_completeJobBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // The additions screen adds the applied additions to the fare before them, so it gets the
        // fare without additions.
        view.findViewById(R.id.button_completeJobFareAdditions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.goToFareAdditionsFragment(fare);
            }
        });

        // In MapFragment.completeJob's terms: the final fare is both the price and the customer
        // price, no tip, the distance in miles, and the trip time that the meter prices at the
        // waiting-time fee.
        view.findViewById(R.id.button_completeJobComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.completeJob(finalFare, finalFare, 0, booking.getLastKnownDistance(), booking.getLastKnownTimeInSeconds());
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
     * Called with the fare plus the applied additions once the additions screen applies them.
     */
    public void onFinalFareUpdateFromFareAdditionsFragment(double finalFare) {
        this.finalFare = finalFare;
        showFinalFare();
    }

    private void showFinalFare() {
        textView_finalFare.setText(currency + Utilities.getFormattedValue(finalFare));
        textView_fareAdditions.setText(currency + Utilities.getFormattedValue(finalFare - fare));
    }

    /**
     * For example, 125 gives "2:05" and 3725 gives "62:05".
     */
    private String formatSeconds(long seconds) {
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCompleteJobFragmentInteractionListener) {
            mListener = (OnCompleteJobFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCompleteJobFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnCompleteJobFragmentInteractionListener {
        void onCompleteJobFragmentInteraction(Uri uri);

        /**
         * Arguments as MapFragment.completeJob reads them: final price, customer price, tip,
         * final distance in miles and the time in seconds priced at the waiting-time fee.
         */
        void completeJob(double finalPrice, double customerPrice, double tip, double finalDistance, long finalTimeInSeconds);

        void goToFareAdditionsFragment(double initialFare);
    }
}
