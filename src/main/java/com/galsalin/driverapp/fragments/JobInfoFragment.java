/*
 * Shows one booking passed in as JSON and routes the driver's actions to the host activity.
 * onCreate rebuilds the booking from its argument and creates the result receiver. onCreateView
 * fills the text fields, wires the buttons, and either reuses the cached passenger picture or
 * starts GetPassengerProfilePictureService. The service and this fragment exchange data through
 * static fields on Utilities, and the receiver reads the response from there, then clears it. The
 * emergency flag is also a Utilities static, so the button shows and changes state that other
 * screens share.
 */
package com.galsalin.driverapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.requestPayloads.GetPassengerProfilePictureRequestPayload;
import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;
import com.galsalin.driverapp.services.GetPassengerProfilePictureService;
import com.galsalin.driverapp.utils.Utilities;

/**
 * Shows the current booking with the passenger's picture, and lets the driver mark a no-show,
 * release the job or toggle the emergency state. The picture is fetched once per job and kept in
 * Utilities.passengerProfileImage, which the map screen clears when the job ends.
 */
public class JobInfoFragment extends Fragment {
    /**
     * Bundle key for the booking JSON written by newInstance and read in onCreate.
     */
    private static final String ARG_BOOKING_JSON = "bookingJson";

    /**
     * Deserialized copy of the booking; every view in onCreateView is filled from it.
     */
    private BookingResponsePayload booking;

    /**
     * Host activity, set in onAttach and cleared in onDetach; No-show, Release and the emergency
     * toggle report through it.
     */
    private OnJobInfoFragmentInteractionListener mListener;

    ImageView imageView_passengerImage;
    Button button_emergency;

    /**
     * Passed to the service in the intent, so the fetched picture comes back to this fragment.
     */
    GetPassengerProfilePictureResultReceiver getPassengerProfilePictureResultReceiver;

    public JobInfoFragment() {
        // Required empty public constructor
    }

    /**
     * The booking travels as JSON because it cannot go into the Bundle as an object.
     */
    public static JobInfoFragment newInstance(BookingResponsePayload bookingResponsePayload) {
        JobInfoFragment fragment = new JobInfoFragment();
        Bundle args = new Bundle();
        // Serialized with Gson here and parsed back into the same class in onCreate, so only the
        // fields Gson maps survive the round trip.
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
        // Created on the main thread, so the reply can touch the views directly.
        getPassengerProfilePictureResultReceiver = new GetPassengerProfilePictureResultReceiver(new Handler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_info, container, false);

        imageView_passengerImage = view.findViewById(R.id.imageView_jobInfoPassengerImage);
        button_emergency = view.findViewById(R.id.button_jobInfoEmergency);
        TextView textView_clientName = view.findViewById(R.id.textView_jobInfoClientName);
        TextView textView_clientMobile = view.findViewById(R.id.textView_jobInfoClientMobile);
        TextView textView_pickupTime = view.findViewById(R.id.textView_jobInfoPickupTime);
        TextView textView_pickup = view.findViewById(R.id.textView_jobInfoPickup);
        TextView textView_vias = view.findViewById(R.id.textView_jobInfoVias);
        TextView textView_dropoff = view.findViewById(R.id.textView_jobInfoDropoff);
        TextView textView_paymentType = view.findViewById(R.id.textView_jobInfoPaymentType);
        TextView textView_paymentModel = view.findViewById(R.id.textView_jobInfoPaymentModel);
        TextView textView_notes = view.findViewById(R.id.textView_jobInfoNotes);
        TextView textView_specialRequests = view.findViewById(R.id.textView_jobInfoSpecialRequests);

        // Plain fields are copied as they are; a null value leaves the view empty.
        textView_clientName.setText(booking.getClientName());
        textView_clientMobile.setText(booking.getClientMobile());
        textView_pickup.setText(booking.getFromLocation());
        textView_dropoff.setText(booking.getToLocation());
        textView_paymentType.setText(booking.getPaymentType());
        textView_paymentModel.setText(booking.getPaymentModel());
        textView_notes.setText(booking.getNotes());
        // Without special requests the view keeps its layout text; otherwise the items are joined
        // as "a, b, c".
        if (booking.getSpecialRequests() != null)
            textView_specialRequests.setText(TextUtils.join(", ", booking.getSpecialRequests()));

        // The vias and pickup time texts come from static helpers on NewJobBookingFragment and are
        // not built here.
        textView_vias.setText(NewJobBookingFragment.viasText(booking));

        textView_pickupTime.setText(NewJobBookingFragment.pickupTimeText(booking.getPickupTime()));

        view.findViewById(R.id.button_jobInfoBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only pops this screen; it changes nothing on the booking.
                getActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.button_jobInfoNoShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These strings are the action codes the host tells apart: "NoShow" for a no-show
                // and "Released" for releasing the job.
                mListener.onJobInfoFragmentInteraction("NoShow");
            }
        });

        view.findViewById(R.id.button_jobInfoRelease).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onJobInfoFragmentInteraction("Released");
            }
        });

        // Same toggle as the home screen's emergency button; the map screen then shows or hides
        // its emergency banner.
        showEmergencyState();
        button_emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first, then the button is restyled, then the host is told,
                // so both the button and the host see the new value.
                Utilities.isEmergency = !Utilities.isEmergency;
                showEmergencyState();
                mListener.onEmergencyStateChanged();
            }
        });

        // The cached bitmap is reused on each opening, so the service runs only while no picture
        // has been cached.
        if (Utilities.passengerProfileImage != null) {
            imageView_passengerImage.setImageBitmap(Utilities.passengerProfileImage);
        } else {
            // The service reads this static payload, so it has to be assigned before startService.
            Utilities.getPassengerProfilePictureRequestPayload = new GetPassengerProfilePictureRequestPayload(
                    Utilities.getSaveData(getActivity(), "operator_user_id"),
                    booking.getClientId());
            // The receiver travels as an intent extra under the key "RECEIVER".
            Intent intent = new Intent(getActivity(), GetPassengerProfilePictureService.class);
            intent.putExtra("RECEIVER", getPassengerProfilePictureResultReceiver);
            getActivity().startService(intent);
        }

        return view;
    }

    /**
     * Two looks: the red_button background with white text while the emergency is on, the
     * red_stroke background with myred text while it is off.
     */
    private void showEmergencyState() {
        if (Utilities.isEmergency) {
            button_emergency.setText(getResources().getString(R.string.emergencyOnButtonTitle));
            button_emergency.setBackground(getResources().getDrawable(R.drawable.red_button));
            button_emergency.setTextColor(getResources().getColor(R.color.white));
        } else {
            button_emergency.setText(getResources().getString(R.string.emergencyOffButtonTitle));
            button_emergency.setBackground(getResources().getDrawable(R.drawable.red_stroke));
            button_emergency.setTextColor(getResources().getColor(R.color.myred));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).currentFragment = this;
    }

    /**
     * A passenger without a picture keeps the placeholder; a failed request is not retried until
     * the screen is opened again.
     */
    class GetPassengerProfilePictureResultReceiver extends ResultReceiver {
        /**
         * Results are delivered through the given handler, so onReceiveResult runs on that
         * handler's thread.
         */
        public GetPassengerProfilePictureResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // A missing "error" entry means success; on an error the picture view is left as it
            // is.
            String error = resultData.getString("error");
            if (error == null) {
                // The service leaves its response in this static field and not in resultData.
                String image = Utilities.getPassengerProfilePictureResponsePayload.getImage();
                // Empty text and the text "null" are both treated as no picture.
                if (image != null && !image.equals("") && !image.equals("null")) {
                    byte[] decodedString = Base64.decode(image, Base64.DEFAULT);
                    // decodeByteArray returns null when the bytes are not an image; the cache then
                    // stays null, so the next opening asks again.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    Utilities.passengerProfileImage = bitmap;
                    imageView_passengerImage.setImageBitmap(bitmap);
                }
            }
            // Cleared on every reply, success or not, so a later request never reads a stale
            // response.
            Utilities.getPassengerProfilePictureResponsePayload = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the callbacks the buttons use.
        if (context instanceof OnJobInfoFragmentInteractionListener) {
            mListener = (OnJobInfoFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnJobInfoFragmentInteractionListener");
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
    public interface OnJobInfoFragmentInteractionListener {
        /**
         * "NoShow" marks a no-show; any other action releases the job.
         */
        void onJobInfoFragmentInteraction(String action);

        /**
         * Called after Utilities.isEmergency has been toggled.
         */
        void onEmergencyStateChanged();
    }
}
