package com.galsalin.driverapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;
import com.galsalin.driverapp.services.SignalRService;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Shows a job offer with Accept and Reject and a countdown. When the countdown runs out the offer
 * counts as missed. The countdown only runs while the screen is resumed; its end time is fixed when
 * the offer is created, so time spent in the background still counts.
 */
public class NewJobBookingFragment extends Fragment {
    private static final String ARG_BOOKING_JSON = "bookingJson";

    private BookingResponsePayload booking;

    private OnNewJobBookingFragmentInteractionListener mListener;

    TextView textView_countdown;
    CountDownTimer countDownTimer;
    long countdownEndTime;

    public NewJobBookingFragment() {
        // Required empty public constructor
    }

    /**
     * The booking travels as JSON because it cannot go into the Bundle as an object.
     */
    public static NewJobBookingFragment newInstance(BookingResponsePayload bookingResponsePayload) {
        NewJobBookingFragment fragment = new NewJobBookingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOOKING_JSON, new Gson().toJson(bookingResponsePayload));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            booking = new Gson().fromJson(getArguments().getString(ARG_BOOKING_JSON), BookingResponsePayload.class);
        }

        // The login countdown is in seconds; without a login payload, or with 0, the default
        // alert time applies.
        long countdownMillis = Constants.JobAlertTimeInMilliseconds;
        if (Utilities.lastLoginResponsePayload != null && Utilities.lastLoginResponsePayload.getCountdown() > 0) {
            countdownMillis = Utilities.lastLoginResponsePayload.getCountdown() * 1000L;
        }
        countdownEndTime = SystemClock.elapsedRealtime() + countdownMillis;
    }

    /**
     * The booking's vias, one a line; JobInfoFragment shows them the same way.
     */
    static String viasText(BookingResponsePayload booking) {
        String vias = "";
        for (int i = 0; booking.getViaLocations() != null && i < booking.getViaLocations().size(); i++) {
            if (i > 0)
                vias += "\n";
            vias += booking.getViaLocations().get(i).getLocation();
        }
        return vias;
    }

    /**
     * The pickup time arrives as UTC without a zone suffix and is shown in the device's zone; an
     * unreadable one is shown as it came.
     */
    static String pickupTimeText(String pickupTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,  hh:mm a");
        sdf.setTimeZone(TimeZone.getDefault());
        try {
            return sdf.format(dateFormat.parse(pickupTime));
        } catch (ParseException e) {
            return pickupTime;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_job_booking, container, false);

        TextView textView_passengerName = view.findViewById(R.id.textView_newJobPassengerName);
        TextView textView_pickup = view.findViewById(R.id.textView_newJobPickup);
        TextView textView_vias = view.findViewById(R.id.textView_newJobVias);
        TextView textView_dropoff = view.findViewById(R.id.textView_newJobDropoff);
        TextView textView_pickupTime = view.findViewById(R.id.textView_newJobPickupTime);
        TextView textView_price = view.findViewById(R.id.textView_newJobPrice);
        textView_countdown = view.findViewById(R.id.textView_newJobCountdown);
        Button button_accept = view.findViewById(R.id.button_newJobAccept);
        Button button_reject = view.findViewById(R.id.button_newJobReject);

        textView_passengerName.setText(booking.getClientName());
        textView_pickup.setText(booking.getFromLocation());
        textView_dropoff.setText(booking.getToLocation());

        String vias = viasText(booking);
        if (vias.equals(""))
            view.findViewById(R.id.linearLayout_newJobVias).setVisibility(View.GONE);
        else
            textView_vias.setText(vias);

        textView_pickupTime.setText(pickupTimeText(booking.getPickupTime()));

        // Only a Fixed order has a price up front; Meter and Timely show the payment model.
        if (booking.getPaymentModel().equals("Fixed")) {
            textView_price.setText(Utilities.getSaveData(getActivity(), "operator_currency") + Utilities.getFormattedValue(Double.parseDouble(booking.getPrice())));
        } else {
            textView_price.setText(booking.getPaymentModel());
        }

        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopCountdown();
                mListener.onNewJobBookingFragmentInteraction("Accept");
            }
        });

        button_reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopCountdown();
                mListener.onNewJobBookingFragmentInteraction("Reject");
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).currentFragment = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        long remaining = countdownEndTime - SystemClock.elapsedRealtime();
        if (remaining <= 0) {
            // Ran out while the screen was not in front. The pop is queued because this runs
            // inside the fragment manager's own state change.
            stopCountdown();
            mListener.onMissedJob(false);
            return;
        }
        countDownTimer = new CountDownTimer(remaining, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                textView_countdown.setText(String.valueOf((millisUntilFinished + 999) / 1000));
            }

            @Override
            public void onFinish() {
                textView_countdown.setText("0");
                stopCountdown();
                mListener.onMissedJob(true);
            }
        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopCountdown();
    }

    /**
     * Also stops the offer ringtone that SignalRService starts for an offer received in the
     * background; it keeps playing while this screen shows until the offer is answered or missed.
     */
    private void stopCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        SignalRService.stopSoundTimer();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnNewJobBookingFragmentInteractionListener) {
            mListener = (OnNewJobBookingFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnNewJobBookingFragmentInteractionListener");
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
    public interface OnNewJobBookingFragmentInteractionListener {
        /**
         * "Accept" accepts the offer; any other action rejects it.
         */
        void onNewJobBookingFragmentInteraction(String action);

        /**
         * popImmediately is false when the pop has to be queued.
         */
        void onMissedJob(boolean popImmediately);
    }
}
