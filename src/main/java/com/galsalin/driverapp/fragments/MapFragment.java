/*
 * Runs the driver's map screen and carries one booking from offer to completion: accepted, driving
 * to pickup, arrived, on board, through up to three via points, and ended. The booking lives in
 * signalRReceiveMessage and is kept as JSON under "JOB_BOOKING_JSON". The driver's stage lives in
 * the shared static Utilities.mDriverStatus, and together they let restoreUI and onCreate rebuild
 * the screen after a restart. Each job step sets currentJobStatus and calls sendOrderProgress, and
 * SendOrderProgressResultReceiver switches on that same status to move the stage, buttons and map
 * forward. Routes go from drawMarkersAndRouteLine to GetGoogleDirectionService, then
 * GetGoogleDirectionsResultReceiver, then ParserTask, which draws the polyline. Two timers run
 * beside this: Utilities.mStatusTimer reports driver status every 10 s, and jobProgressTimer runs
 * the meter during a trip.
 */
package com.galsalin.driverapp.fragments;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.compat.Place;
import com.google.gson.Gson;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.application.DriverApplication;
import com.galsalin.driverapp.objects.FareAddition;
import com.galsalin.driverapp.requestPayloads.GetTimelyBookingSettingsRequestPayload;
import com.galsalin.driverapp.requestPayloads.SendOrderProgressRequestPayload;
import com.galsalin.driverapp.requestPayloads.UpdateOrderRequestPayload;
import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;
import com.galsalin.driverapp.responsePayloads.LoginResponsePayload;
import com.galsalin.driverapp.services.GetGoogleDirectionService;
import com.galsalin.driverapp.services.GetTimelyBookingSettingsService;
import com.galsalin.driverapp.services.SendOrderProgressService;
import com.galsalin.driverapp.services.SignalRService;
import com.galsalin.driverapp.services.UpdateOrderService;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.DirectionsJSONParser;
import com.galsalin.driverapp.utils.SignalRReceiveMessage;
import com.galsalin.driverapp.utils.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import microsoft.aspnet.signalr.client.ConnectionState;

import org.json.JSONObject;

public class MapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Progress dialog shown while an order-progress request is out; both
     * SendOrderProgressResultReceiver and SendDriverStatusResultReceiver dismiss it when a reply
     * arrives.
     */
    ProgressDialog dlg;
    /**
     * The one cancelled-job or updated-order dialog on screen; each show method dismisses the
     * previous one before creating the next, so two never stack.
     */
    AlertDialog dialog;
    /**
     * The reply receivers are made in onCreateView, and also in onCreate for an advanced booking,
     * because acceptJob sends its request before the view exists; onCreateView later replaces them
     * with fresh ones.
     */
    SendDriverStatusResultReceiver sendDriverStatusResultReceiver;
    SendOrderProgressResultReceiver sendOrderProgressResultReceiver;
    UpdateOrderResultReceiver updateOrderResultReceiver;
    GetGoogleDirectionsResultReceiver getGoogleDirectionsResultReceiver;
    GetTimelyBookingSettingsResultReceiver getTimelyBookingSettingsResultReceiver;
    /**
     * Host of the map; this fragment forwards onCreate (in onActivityCreated), onResume,
     * onSaveInstanceState, onDestroy and onLowMemory to it.
     */
    MapView mapView;
    /**
     * Read by initializeMap together with googleMap to decide whether a map still has to be
     * requested.
     */
    private boolean mapsSupported = true;
    /**
     * Whether a "new_coords" broadcast moves the camera to the driver; a map gesture clears it, an
     * API animation sets it, and onDestroyView resets it to true.
     */
    boolean animateToMyLocation = true;
    /**
     * True gives zoom 16 when following the driver; the first API-driven camera move sets it
     * false, after which following keeps the zoom the user chose.
     */
    boolean animateToMyLocationWithDefaultZoomLevel = true;
    /**
     * Static, so it is shared across fragment instances; onMapReady sets it and onDestroyView and
     * onDestroy null it, which is why the drawing code checks it for null.
     */
    public static GoogleMap googleMap;
    /**
     * Despite the names, pickupLocationMarker is placed at the driver's current position and
     * dropoffLocationMarker at the point now being driven to: pickup, a via point or the
     * destination.
     */
    Marker pickupLocationMarker;
    Marker dropoffLocationMarker;
    /**
     * Route line drawn by ParserTask; it is removed before each new line is added so only one
     * route shows.
     */
    Polyline fromToPolyline;
    PolylineOptions lineOptions;
    /**
     * Job status last sent to the server; SendOrderProgressResultReceiver switches on its value
     * when the reply arrives, so it must keep that value until then. It holds only string
     * literals: "AcceptLaterJob", "Accept", "Reject", "Released", "NoShow", "InProgress" or
     * "Complete".
     */
    private String currentJobStatus;
    /**
     * Host activity, set in onAttach and nulled in onDetach; every navigation and dialog step goes
     * through it.
     */
    private OnMapFragmentInteractionListener mListener;
    /**
     * The current booking, or null when the driver has no job; the meter timer replaces it every
     * 10 s on its own thread with the message Utilities.calculateDistanceAndPrice returns.
     */
    SignalRReceiveMessage signalRReceiveMessage;
    Timer jobProgressTimer;
    /** Runs the view's connectivity check. */
    Handler connectivityCheckHandler;

    /**
     * Driver position recorded by onBoardJob when the passenger boards.
     */
    double mLastLat;
    double mLastLong;


    TextView textView_noInternetConnection, textView_emergency, textView_destinationAddressTitle, textView_destinationAddress, textView_pickupDatetime;

    LinearLayout linearLayout_destinationAddressBar;
    LinearLayout linearLayout_startNavigation;
    LinearLayout linearLayout_destinationAddress;
    LinearLayout linearLayout_pickupDatetime;
    Button button_arrived, button_onBoard, button_endTrip, button_toolbarGoOffline, button_toolbarJobInfo;

    /**
     * Sent as the ETA field of every order-progress request and reset to 0 when a completion is
     * confirmed.
     */
    int ETA = 0;
    /**
     * Zeroed by recoverJob and by the Complete reply; onBoardJob also zeroes Distance.
     */
    double Distance = 0;
    double Price = 0;

    /**
     * Copied from the saved booking when a job is restored, and zeroed on completion.
     */
    double LastKnownDistance = 0;
    long LastKnownTimeInSeconds = 0;

    /**
     * Final figures that completeJob fills in and sendOrderProgress sends; all stay 0 before
     * completion, and the Complete reply zeroes them again. A zero FinalPrice makes
     * sendOrderProgress fall back to the booked fixed or Timely price.
     */
    double Tip = 0;
    double FinalDistance = 0;
    double FinalPrice = 0;
    double CustomerPrice = 0;
    double FinalMeterPrice = 0;
    double FinalTimeInSeconds = 0;
    double FinalWaitingTimePrice = 0;


    /**
     * Created in onCreateView, since they need a context; showJobCancelledDialog and
     * showOrderUpdatedDialog use them, so those two must run after the view exists.
     */
    AlertDialog.Builder jobCancelledAlertDialogBuilder;
    AlertDialog.Builder orderUpdatedAlertDialogBuilder;
    AlertDialog.Builder resumeJobAlertDialogBuilder;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MapFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MapFragment.
     */
    public static MapFragment newInstance() {
        // Passes an empty argument bundle; all state comes from the activity intent or from saved
        // data.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the booking along one of three paths. If the intent carries JOB_BOOKING_JSON, it is a
     * new offer: an advanced booking is accepted at once, and any other booking goes to the offer
     * screen. If the intent has extras but no JSON, the saved booking is reloaded and a trip under
     * way resumes. If the intent has no extras, the saved booking also sets
     * Utilities.mDriverStatus; a trip resumes, or the pickup waiting time catches up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells onStart to reload the booking from storage; the intent path clears it so the next
        // onStart keeps the intent's message instead, and onStart then sets it back.
        readSignalRReceiveMessageFromSavedData = true;
        // SignalRService keeps this timer in a static field; it is cancelled and nulled whenever
        // this screen starts, and onStart does the same.
        if (SignalRService.cancelNotificationTimer != null) {
            SignalRService.cancelNotificationTimer.cancel();
            SignalRService.cancelNotificationTimer = null;
        }
        if (getActivity().getIntent().getExtras() != null) {

            if (getActivity().getIntent().getExtras().getString("JOB_BOOKING_JSON") != null) {
                // Clearing the shared pending offer keeps onStart's Available branch from offering
                // the same booking a second time.
                Utilities.signalRReceiveMessage = null;
                Gson gson = new Gson();
                signalRReceiveMessage = gson.fromJson(getActivity().getIntent().getExtras().getString("JOB_BOOKING_JSON"), SignalRReceiveMessage.class);
                readSignalRReceiveMessageFromSavedData = false;
                // A message with no payload is ignored, which leaves the screen idle.
                if (signalRReceiveMessage != null && signalRReceiveMessage.getPayload() != null) {
                    if (getActivity().getIntent().getExtras().getBoolean("isAdvancedBooking")) {
                        sendDriverStatusResultReceiver = new SendDriverStatusResultReceiver(new Handler());
                        sendOrderProgressResultReceiver = new SendOrderProgressResultReceiver(new Handler());
                        updateOrderResultReceiver = new UpdateOrderResultReceiver(new Handler());
                        getGoogleDirectionsResultReceiver = new GetGoogleDirectionsResultReceiver(new Handler());
                        // Sends "AcceptLaterJob"; acceptJob then switches currentJobStatus to
                        // "Accept" so the reply is handled as an acceptance.
                        acceptJob(true);
                    } else {
                        // Non-advanced bookings go to the offer screen first instead of being
                        // accepted here. A Timely one fetches its settings first, and their reply
                        // needs its receiver now, as acceptJob's do above.
                        getTimelyBookingSettingsResultReceiver = new GetTimelyBookingSettingsResultReceiver(new Handler());
                        goToNewJobBookingFragment();
                    }
                }
            } else {
                // Extras without a booking: the saved booking is used, and the null check below
                // covers the case where nothing was saved.
                Utilities.signalRReceiveMessage = null;
                Gson gson = new Gson();
                signalRReceiveMessage = gson.fromJson(Utilities.getSaveData(getContext(), "JOB_BOOKING_JSON"), SignalRReceiveMessage.class);
                if (signalRReceiveMessage != null) {
                    LastKnownDistance = signalRReceiveMessage.getPayload().getLastKnownDistance();
                    LastKnownTimeInSeconds = signalRReceiveMessage.getPayload().getLastKnownTimeInSeconds();
                    Utilities.saveData(getActivity(), "OrderId", signalRReceiveMessage.getOrderId());
                    // This path keeps the driver status already held in memory, unlike the
                    // no-extras path below, which restores it from the booking.
                    if (Utilities.mDriverStatus.equals("DrivingToDestination")) {
                        resumeTrip();
                    }
                }
            }
        } else {
            // Without intent extras, the stage itself comes from the saved booking's last known
            // driver status.
            Gson gson = new Gson();
            SignalRReceiveMessage lastSignalRReceiveMessage = gson.fromJson(Utilities.getSaveData(getContext(), "JOB_BOOKING_JSON"), SignalRReceiveMessage.class);
            if (lastSignalRReceiveMessage != null) {
                // Parsed a second time from the same saved JSON, so the field gets its own object,
                // separate from the one just checked.
                signalRReceiveMessage = gson.fromJson(Utilities.getSaveData(getContext(), "JOB_BOOKING_JSON"), SignalRReceiveMessage.class);
                Utilities.mDriverStatus = signalRReceiveMessage.getPayload().getLastKnownDriverStatus();
                Utilities.saveData(getActivity(), "OrderId", signalRReceiveMessage.getOrderId());
                if (Utilities.mDriverStatus.equals("DrivingToDestination")) {
                    resumeTrip();
                } else if (Utilities.mDriverStatus.equals("ArrivedAtPickup")) {
                    // Waiting time catches up for the time the app was away: the whole seconds
                    // since the stored millis are added. Example: 120 s stored and a stamp taken
                    // 90,500 ms ago give 90,500 / 1000 = 90 in long division, so 210 s.
                    waitingTimeStartTime = System.currentTimeMillis();
                    signalRReceiveMessage.getPayload().setLastKnownWaitingTimeInSeconds(signalRReceiveMessage.getPayload().getLastKnownWaitingTimeInSeconds() + (Math.round((waitingTimeStartTime - signalRReceiveMessage.getPayload().getLastKnownWaitingTimeMillis()) / 1000)));
                    // The stamp is renewed so the next catch-up counts only from now, not again
                    // from the old stamp.
                    signalRReceiveMessage.getPayload().setLastKnownWaitingTimeMillis(System.currentTimeMillis());
                }

            }
        }
        Utilities.getPendingHttpRequests(getContext());
    }

    /**
     * Resumes the saved trip to the destination: the trip clock catches up and the meter runs on.
     */
    private void resumeTrip() {
        // The fields take the booking's values before the catch-up below, so
        // LastKnownTimeInSeconds holds the time without the gap.
        LastKnownDistance = signalRReceiveMessage.getPayload().getLastKnownDistance();
        LastKnownTimeInSeconds = signalRReceiveMessage.getPayload().getLastKnownTimeInSeconds();
        drivingToDestinationStartTime = System.currentTimeMillis();
        // Trip time catches up in the same way as waiting time. Example: 600 s stored and a stamp
        // taken 30,000 ms ago give 630 s, and the new stamp on the next line stops the gap from
        // being counted twice.
        signalRReceiveMessage.getPayload().setLastKnownTimeInSeconds(signalRReceiveMessage.getPayload().getLastKnownTimeInSeconds() + (Math.round((drivingToDestinationStartTime - signalRReceiveMessage.getPayload().getLastKnownTimeMillis()) / 1000)));
        signalRReceiveMessage.getPayload().setLastKnownTimeMillis(System.currentTimeMillis());
        // The same flag values onBoardJob sets, so Utilities.calculateDistanceAndPrice runs the
        // same way whether the meter starts on boarding or on resume.
        Utilities.applyLastKnownLocationFromBookingResponsePayload = false;
        Utilities.applyLastKnownTimeInSecondsFromBookingResponsePayload = true;

        // Restarts the meter on resume. It runs at once and then every 10 s on the
        // Timer thread, replacing signalRReceiveMessage with the recalculated message.
        // onStop, onDestroy, recoverJob, completeJob and cancelJob cancel it; onStart calls this
        // again after onStop.
        jobProgressTimer = new Timer();
        jobProgressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                signalRReceiveMessage = Utilities.calculateDistanceAndPrice(getContext(), signalRReceiveMessage);
            }
        }, 0, 10000L);
    }

    /**
     * One-shot switch between onCreate and onStart; see its uses in those two methods.
     */
    boolean readSignalRReceiveMessageFromSavedData = true;

    /**
     * Marks this fragment as MainActivity's current one, makes sure SignalR, the Google API client
     * and the location request are up, and restarts the status timer. It then either shows a
     * pending offer while Available or reloads the booking and shows the cancelled or updated
     * dialog. Finally it clears the new-job and update-job notifications.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).currentFragment = MapFragment.this;

        if (SignalRService.cancelNotificationTimer != null) {
            SignalRService.cancelNotificationTimer.cancel();
            SignalRService.cancelNotificationTimer = null;
        }

        // The connection is started only when it is missing or not yet connected, so repeated
        // starts do not open a second one.
        if (SignalRService.connection == null || SignalRService.connection.getState() != ConnectionState.Connected) {
            SignalRService.startActionConnect(getActivity());
        }
        // The client and the location request are created on first use and shared across the app
        // through Utilities.
        if (Utilities.mGoogleApiClient == null) {
            Utilities.initializeGoogleApiClient(DriverApplication.getInstance());
        }
        if (Utilities.mLocationRequest == null) {
            Utilities.initializeLocationRequest();
        }
        // When the client still has to connect, Utilities.currentPosition keeps its old value;
        // many methods here read it, so it must be set before the job steps run.
        if (!Utilities.mGoogleApiClient.isConnected()) {
            Utilities.mGoogleApiClient.connect();
        } else {
            Utilities.currentPosition = LocationServices.FusedLocationApi
                    .getLastLocation(Utilities.mGoogleApiClient);
        }
        // Any earlier status timer is cancelled first so only one runs. The new one fires after 1
        // s and then every 10 s on the Timer thread, which is why it posts its view changes to the
        // UI thread and checks that an activity is still attached.
        if (Utilities.mStatusTimer != null) {
            Utilities.mStatusTimer.cancel();
            Utilities.mStatusTimer = null;
        }
        Utilities.mStatusTimer = new Timer();
        Utilities.mStatusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.i("/api/driver/status", "main trying...");
                Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
                if (Utilities.isEmergency) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                textView_emergency.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                textView_emergency.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }

        }, 1000, 10000);


        // While Available, an offer that arrived elsewhere waits in
        // Utilities.signalRReceiveMessage; it moves into this fragment and is cleared, so it is
        // offered once.
        if (Utilities.mDriverStatus.equals("Available")) {
            if (Utilities.signalRReceiveMessage != null) {
                signalRReceiveMessage = Utilities.signalRReceiveMessage;
                Utilities.signalRReceiveMessage = null;
                Log.d("LCycle", "MapFragment: Line 400");
                goToNewJobBookingFragment();
            }
        } else {

            // Reloads the saved booking unless onCreate has just set it from the intent, in which
            // case the switch is only reset for the next start.
            if(readSignalRReceiveMessageFromSavedData)
                signalRReceiveMessage = new Gson().fromJson(Utilities.getSaveData(getContext(), "JOB_BOOKING_JSON"), SignalRReceiveMessage.class);
            else
                readSignalRReceiveMessageFromSavedData = true;

            // onStop stopped the meter of a trip under way; it runs on from the saved trip.
            if (Utilities.mDriverStatus.equals("DrivingToDestination") && jobProgressTimer == null && signalRReceiveMessage != null)
                resumeTrip();

            // Any pending offer is dropped while a job is under way.
            Utilities.signalRReceiveMessage = null;
            if (signalRReceiveMessage != null && signalRReceiveMessage.getPayload() != null) {

                // The cancel flag is the string "true", not a boolean.
                if (signalRReceiveMessage.getPayload().getCancelJob() != null && signalRReceiveMessage.getPayload().getCancelJob().equals("true")) {
                    showJobCancelledDialog();

                } else {
                    // The shared seen flag lets the updated-order dialog show once until it is
                    // reset elsewhere.
                    if (!Utilities.isOrderUpdatedDialogSeen) {
                        showOrderUpdatedDialog();
                        Utilities.isOrderUpdatedDialogSeen = true;
                    }
                }
            }
        }

        // Both job notifications are cleared because the driver is now looking at the job on this
        // screen.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Constants.NEW_JOB_NOTIFICATION_ID);
        notificationManager.cancel(Constants.UPDATE_JOB_NOTIFICATION_ID);
    }

    /**
     * Timely bookings first fetch the operator's Timely settings, and
     * GetTimelyBookingSettingsResultReceiver opens the offer screen once they have arrived. Other
     * payment models open it at once. The method needs a booking with a payload.
     */
    public void goToNewJobBookingFragment() {
        if (signalRReceiveMessage.getPayload().getPaymentModel().equals("Timely")) {
            getTimelyBookingSettings();
        } else {
            mListener.goToNewJobBookingFragment(signalRReceiveMessage.getPayload());
        }
    }


    /**
     * Always throws an Exception with the message "Forced Crash!".
     */
    public void forceCrash(View view) throws Exception {
        throw new Exception("Forced Crash!");
    }

    /**
     * Returns to the map, then shows a dialog that neither Back nor an outside tap can close; its
     * OK button, set in onCreateView, runs cancelJob, so the job is cleared only when the driver
     * confirms.
     */
    public void showJobCancelledDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        mListener.returnBackToMapFragment();
        jobCancelledAlertDialogBuilder.setMessage(getResources().getString(R.string.jobCancelledDialogMessage));
        dialog = jobCancelledAlertDialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Like showJobCancelledDialog, but its OK redraws markers and the route for the changed
     * addresses. The message set here replaces the cancelled-job text the builder gets in
     * onCreateView.
     */
    public void showOrderUpdatedDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        mListener.returnBackToMapFragment();
        orderUpdatedAlertDialogBuilder.setMessage(getResources().getString(R.string.jobUpdatedDialogMessage));
        dialog = orderUpdatedAlertDialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Finds the views, wires every button, creates fresh reply receivers, requests the map,
     * rebuilds the stage from the booking with restoreUI, starts the connectivity check and builds
     * the two dialog builders.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LCycle", "MapFragment: OnCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // The left toolbar button takes the driver offline, and the right one opens the job
        // details; restoreUI shows only one of the two, depending on whether a booking exists.
        button_toolbarGoOffline = view.findViewById(R.id.button_toolbarLeftButton);
        button_toolbarGoOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.goOffline();
            }
        });
        button_toolbarJobInfo = view.findViewById(R.id.button_toolbarRightButton);
        button_toolbarJobInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Needs a booking, which holds because restoreUI shows this button only when one
                // exists.
                mListener.goToJobInfoFragment(signalRReceiveMessage.getPayload());
            }
        });
        // Fresh receivers for every new view; a reply still running against an older receiver
        // reaches this same fragment.
        sendDriverStatusResultReceiver = new SendDriverStatusResultReceiver(new Handler());
        sendOrderProgressResultReceiver = new SendOrderProgressResultReceiver(new Handler());
        updateOrderResultReceiver = new UpdateOrderResultReceiver(new Handler());
        getGoogleDirectionsResultReceiver = new GetGoogleDirectionsResultReceiver(new Handler());
        getTimelyBookingSettingsResultReceiver = new GetTimelyBookingSettingsResultReceiver(new Handler());
        mapView = view.findViewById(R.id.mapView);
        // onMapReady runs when the map is ready; initializeMap can ask once more from
        // onActivityCreated if googleMap is still null by then.
        mapView.getMapAsync(this);

        linearLayout_destinationAddressBar = view.findViewById(R.id.linearLayout_destinationAddressBar);
        linearLayout_startNavigation = view.findViewById(R.id.linearLayout_startNavigation);
        linearLayout_destinationAddress = view.findViewById(R.id.linearLayout_destinationAddress);
        linearLayout_pickupDatetime = view.findViewById(R.id.linearLayout_pickupDatetime);
        textView_destinationAddressTitle = view.findViewById(R.id.textView_destinationAddressTitle);
        textView_destinationAddress = view.findViewById(R.id.textView_destinationAddress);
        textView_pickupDatetime = view.findViewById(R.id.textView_pickupDatetime);
        textView_noInternetConnection = view.findViewById(R.id.textView_noInternetConnection);

        textView_emergency = view.findViewById(R.id.textView_emergency);
        button_arrived = view.findViewById(R.id.button_arrived);
        button_onBoard = view.findViewById(R.id.button_onBoard);
        button_endTrip = view.findViewById(R.id.button_endTrip);

        textView_emergency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.isEmergency = false;
                textView_emergency.setVisibility(View.GONE);
            }
        });

        // All job controls start hidden, and restoreUI or the reply receivers reveal those the
        // current stage needs.
        linearLayout_destinationAddressBar.setVisibility(View.GONE);
        button_arrived.setVisibility(View.GONE);
        button_onBoard.setVisibility(View.GONE);
        button_endTrip.setVisibility(View.GONE);

        // Builds a Google Maps intent and a Waze intent for the current target and offers both in
        // a chooser. The target is the pickup while driving to it or waiting there; when the
        // Arrived button shows during the trip, it is the via point its label names; otherwise it
        // is the destination. An "Unknown" destination opens the address search instead.
        linearLayout_startNavigation.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<Intent> intentList = new ArrayList<>();

                        //Google Maps Intent
                        Uri gmmIntentUri = null;
                        if (Utilities.mDriverStatus.equals("DrivingToPickup")) {
                            gmmIntentUri = Uri.parse("google.navigation:q=" + signalRReceiveMessage.getPayload().getFromLocationLatLong() + "&mode=d");
                        } else if (button_arrived.getVisibility() == View.VISIBLE) {
                            if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToFirstVia))) {
                                // Via points are looked up by list position: index 0, 1 and 2 for
                                // the first, second and third.
                                gmmIntentUri = Uri.parse("google.navigation:q=" + signalRReceiveMessage.getPayload().getViaLocations().get(0).getLatLong() + "&mode=d");
                            } else if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToSecondVia))) {
                                gmmIntentUri = Uri.parse("google.navigation:q=" + signalRReceiveMessage.getPayload().getViaLocations().get(1).getLatLong() + "&mode=d");

                            } else if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToThirdVia))) {
                                gmmIntentUri = Uri.parse("google.navigation:q=" + signalRReceiveMessage.getPayload().getViaLocations().get(2).getLatLong() + "&mode=d");
                            } else {
                                // Any other label, such as the one for a single via, means the
                                // first via point.
                                gmmIntentUri = Uri.parse("google.navigation:q=" + signalRReceiveMessage.getPayload().getViaLocations().get(0).getLatLong() + "&mode=d");
                            }
                        } else if (Utilities.mDriverStatus.equals("ArrivedAtPickup")) {
                            gmmIntentUri = Uri.parse("google.navigation:q=" + signalRReceiveMessage.getPayload().getFromLocationLatLong() + "&mode=d");
                        } else {
                            // With no destination yet, the driver picks one in the address search,
                            // bounded by the visible map region, and no navigation starts.
                            if (signalRReceiveMessage.getPayload().getToLocation().equals("Unknown")) {
                                mListener.goToFindAddressFragment(googleMap.getProjection().getVisibleRegion().latLngBounds);
                                return;
                            }
                            gmmIntentUri = Uri.parse("google.navigation:q=" + signalRReceiveMessage.getPayload().getToLocationLatLong() + "&mode=d");
                        }

                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Limiting the package makes the intent open only the Google Maps app.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        intentList.add(mapIntent);

                        //Waze Intent
                        Uri uriWazeMaps = null;
                        if (Utilities.mDriverStatus.equals("DrivingToPickup")) {
                            uriWazeMaps = Uri.parse("waze://?ll=" + signalRReceiveMessage.getPayload().getFromLocationLatLong() + "&navigate=yes");
                        } else if (button_arrived.getVisibility() == View.VISIBLE) {
                            if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToFirstVia))) {
                                uriWazeMaps = Uri.parse("waze://?ll=" + signalRReceiveMessage.getPayload().getViaLocations().get(0).getLatLong() + "&navigate=yes");
                            } else if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToSecondVia))) {

                                uriWazeMaps = Uri.parse("waze://?ll=" + signalRReceiveMessage.getPayload().getViaLocations().get(1).getLatLong() + "&navigate=yes");
                            } else if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToThirdVia))) {

                                uriWazeMaps = Uri.parse("waze://?ll=" + signalRReceiveMessage.getPayload().getViaLocations().get(2).getLatLong() + "&navigate=yes");
                            } else {
                                uriWazeMaps = Uri.parse("waze://?ll=" + signalRReceiveMessage.getPayload().getViaLocations().get(0).getLatLong() + "&navigate=yes");
                            }
                        } else if (Utilities.mDriverStatus.equals("ArrivedAtPickup")) {
                            uriWazeMaps = Uri.parse("waze://?ll=" + signalRReceiveMessage.getPayload().getFromLocationLatLong() + "&navigate=yes");
                        } else if (!signalRReceiveMessage.getPayload().getToLocation().equals("Unknown")) {
                            uriWazeMaps = Uri.parse("waze://?ll=" + signalRReceiveMessage.getPayload().getToLocationLatLong() + "&navigate=yes");
                        }

                        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, uriWazeMaps);
                        intentList.add(wazeIntent);

                        Intent openInApp = null;
                        // From Android M on, the chooser gets an empty intent and both apps as
                        // initial choices. Earlier versions make the Google Maps intent the
                        // chooser target, leaving Waze as the single extra, so each app is listed
                        // once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            openInApp = new Intent();
                        } else {
                            openInApp = intentList.get(0);
                            intentList.remove(0);
                        }
                        Intent chooserIntent = Intent.createChooser(openInApp, "Select navigation app");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[intentList.size()]));
                        startActivity(chooserIntent);
                    }
                });

        // The destination can be changed only during the trip to the destination; in other stages
        // a tap does nothing.
        linearLayout_destinationAddress.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        if (Utilities.mDriverStatus.equals("DrivingToDestination")) {
                            mListener.goToFindAddressFragment(googleMap.getProjection().getVisibleRegion().latLngBounds);
                        }
                    }
                });
        // The same button reports arrival at the pickup while driving to it and at the next via
        // point during the trip; other stages ignore it.
        button_arrived.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        if (Utilities.mDriverStatus.equals("DrivingToPickup")) {
                            arrivedToPickup();
                        } else if (Utilities.mDriverStatus.equals("DrivingToDestination")) {
                            arrivedToVia();
                        }
                    }
                });
        button_onBoard.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        onBoardJob();
                    }
                });
        // Takes one more meter reading on the UI thread, then hands the booking as JSON and the
        // operator's currency to the completion screen.
        button_endTrip.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        signalRReceiveMessage = Utilities.calculateDistanceAndPrice(getContext(), signalRReceiveMessage);
                        mListener.goToCompleteJobFragment(new Gson().toJson(signalRReceiveMessage), Utilities.getSaveData(getActivity(), "operator_currency"));
                    }
                });


        // Runs after every view is found, since restoreUI sets their text and visibility from the
        // booking loaded in onCreate or onStart.
        restoreUI();

        // Checks connectivity every 5 s; the runnable posts itself again on each run, until
        // onDestroyView removes it.
        connectivityCheckHandler = new Handler();
        connectivityCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Utilities.isNetworkAvailable(getContext())) {
                    textView_noInternetConnection.setVisibility(View.VISIBLE);
                } else {
                    textView_noInternetConnection.setVisibility(View.GONE);
                }
                // Reposting from inside the runnable is what makes the check repeat every 5 s.
                connectivityCheckHandler.postDelayed(this, 5000);
            }
        }, 5000);


        // The OK button returns to the map, then clears the job locally with cancelJob.
        jobCancelledAlertDialogBuilder = new AlertDialog.Builder(getContext());
        jobCancelledAlertDialogBuilder.setMessage(getResources().getString(R.string.jobCancelledDialogMessage));
        jobCancelledAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                mListener.returnBackToMapFragment();
                cancelJob();
            }
        });

        orderUpdatedAlertDialogBuilder = new AlertDialog.Builder(getContext());
        // Starts with the cancelled-job text; showOrderUpdatedDialog sets the updated-order text
        // before each show.
        orderUpdatedAlertDialogBuilder.setMessage(getResources().getString(R.string.jobCancelledDialogMessage));
        orderUpdatedAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                mListener.returnBackToMapFragment();
                // The addresses may have changed, so the old markers go and new ones are drawn
                // along with a new directions request.
                removeMarkersAndRouteLine();
                drawMarkersAndRouteLine();
            }
        });

        return view;
    }

    /**
     * Rebuilds the screen from the booking and Utilities.mDriverStatus alone, with no network
     * call, so a recreated view shows the same stage as before. With no booking, only the
     * go-offline button shows.
     */
    public void restoreUI() {
        if (signalRReceiveMessage != null && signalRReceiveMessage.getPayload() != null) {
            Log.d("LCycle", "restoreUI");
            button_toolbarGoOffline.setVisibility(View.INVISIBLE);
            button_toolbarJobInfo.setVisibility(View.VISIBLE);
            if (Utilities.mDriverStatus.equals("Available")) { //do nothing
            } else {
                if (Utilities.mDriverStatus.equals("DrivingToPickup")) {
                    textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitlePickup));
                    textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getFromLocation());


                    // The pickup time arrives as "yyyy-MM-dd'T'HH:mm:ss" in UTC and is shown in
                    // the device's time zone as month, day, and 12-hour time with AM or PM. A
                    // parse failure leaves the old text in place.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,  hh:mm a");
                    sdf.setTimeZone(TimeZone.getDefault());
                    try {
                        String formattedTime = sdf.format(dateFormat.parse(signalRReceiveMessage.getPayload().getPickupTime()));
                        textView_pickupDatetime.setText(formattedTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    linearLayout_destinationAddressBar.setVisibility(View.VISIBLE);
                    linearLayout_pickupDatetime.setVisibility(View.VISIBLE);

                    button_arrived.setVisibility(View.VISIBLE);
                } else if (Utilities.mDriverStatus.equals("ArrivedAtPickup")) {
                    textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitlePickup));
                    textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getFromLocation());

                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,  hh:mm a");
                    sdf.setTimeZone(TimeZone.getDefault());
                    try {
                        String formattedTime = sdf.format(dateFormat.parse(signalRReceiveMessage.getPayload().getPickupTime()));
                        textView_pickupDatetime.setText(formattedTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    linearLayout_destinationAddressBar.setVisibility(View.VISIBLE);
                    linearLayout_pickupDatetime.setVisibility(View.VISIBLE);
                    button_onBoard.setVisibility(View.VISIBLE);
                } else if (Utilities.mDriverStatus.equals("DrivingToDestination")) {
                    // nextViaLocationIndex is one more than the via still ahead, as arrivedToVia
                    // keeps it; that via shows with the titles the InProgress reply and
                    // arrivedToVia give it.
                    int next = signalRReceiveMessage.getPayload().getNextViaLocationIndex();
                    if (next > 0 && next <= signalRReceiveMessage.getPayload().getViaLocations().size()) {
                        // Example: three vias and nextViaLocationIndex 2 give index 1, so the
                        // second-via labels and address show. One via and index 1 gives index 0
                        // with the plain "via" labels. Index 2 with one via fails the range check,
                        // so the drop-off and End trip show instead.
                        int via = Math.min(next, 3) - 1;
                        boolean single = signalRReceiveMessage.getPayload().getViaLocations().size() == 1;
                        int[] buttons = {R.string.arrivedButtonTitleArrivedToFirstVia, R.string.arrivedButtonTitleArrivedToSecondVia, R.string.arrivedButtonTitleArrivedToThirdVia};
                        int[] titles = {R.string.destinationAddressTitleFirstVia, R.string.destinationAddressTitleSecondVia, R.string.destinationAddressTitleThirdVia};
                        button_arrived.setText(getResources().getString(single ? R.string.arrivedButtonTitleArrivedToVia : buttons[via]));
                        textView_destinationAddressTitle.setText(getResources().getString(single ? R.string.destinationAddressTitleVia : titles[via]));
                        textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getViaLocations().get(via).getLocation());
                        button_arrived.setVisibility(View.VISIBLE);
                    } else {
                        textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleDropoff));
                        textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getToLocation());
                        button_endTrip.setVisibility(View.VISIBLE);
                    }


                    textView_pickupDatetime.setText("");

                    linearLayout_destinationAddressBar.setVisibility(View.VISIBLE);
                    // INVISIBLE, not GONE, so the empty row keeps its space in the layout.
                    linearLayout_pickupDatetime.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            button_toolbarGoOffline.setVisibility(View.VISIBLE);
            button_toolbarJobInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The maps library is set up before the MapView gets its saved state; the map is then
     * requested if it is not there yet.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MapsInitializer.initialize(getActivity());
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }
        initializeMap();
    }

    private void initializeMap() {
        // Asks again only when no map has arrived yet.
        if (googleMap == null && mapsSupported) {
            mapView.getMapAsync(this);
        }
    }

    /**
     * The host activity must implement the listener; any other host fails at once with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnMapFragmentInteractionListener) {
            mListener = (OnMapFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMapFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    /**
     * Sets 90 dp of padding above and below, for example 180 px at a density of 2.0, so the map's
     * own controls clear the top and bottom bars. It then draws the route when a job is accepted
     * or under way, and otherwise centres on the driver.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMapReference) {
        googleMap = googleMapReference;
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                90, getResources().getDisplayMetrics());

        googleMap.setPadding(0, pixels, 0, pixels);
        // Lint's permission check is suppressed for this method, so location permission must
        // already have been granted.
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMyLocationButtonClickListener(this);
        googleMap.setOnCameraMoveStartedListener(onCameraMoveStartedListener);

        // && binds tighter than ||, so the test reads as (non-null and "Accept") or "InProgress".
        // == compares references, which match because currentJobStatus is only ever assigned
        // string literals and equal literals share one instance.
        if (currentJobStatus != null && currentJobStatus == "Accept" || currentJobStatus == "InProgress") {
            removeMarkersAndRouteLine();
            drawMarkersAndRouteLine();
        } else {
            animateToMyLocation();
        }

    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false leaves the event unconsumed, so the map still runs its own my-location
        // behaviour.
        return false;
    }

    /**
     * Does nothing until a location is known. While a booking exists, every call also redraws the
     * markers and starts a new directions request, so each followed location update refreshes the
     * route.
     */
    public void animateToMyLocation() {
        if (Utilities.currentPosition != null) {
            LatLng myLocation = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
            CameraUpdate cameraUpdate;

            if (animateToMyLocationWithDefaultZoomLevel) {
                cameraUpdate = CameraUpdateFactory.newLatLngZoom(myLocation, 16);
                Log.i("animatedtomylocation", "default zoom");
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLng(myLocation);
                Log.i("animatedtomylocation", "current zoom");
            }
            googleMap.animateCamera(cameraUpdate);


            if (signalRReceiveMessage != null && signalRReceiveMessage.getPayload() != null) {
                drawMarkersAndRouteLine();
            }

        }
    }

    /**
     * Decides whether the camera keeps following the driver. A gesture stops following. An API
     * animation, such as the my-location button, resumes following at the current zoom. A move
     * made by this app keeps following only while the driver is Available.
     */
    private GoogleMap.OnCameraMoveStartedListener onCameraMoveStartedListener = new GoogleMap.OnCameraMoveStartedListener() {
        @Override
        public void onCameraMoveStarted(int reason) {
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                Log.i("CameraMoveStartedReason", "The user gestured on the map.");
                animateToMyLocation = false;
            } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                Log.i("CameraMoveStartedReason", "The user tapped something (like MyLocation button) on the map.");
                animateToMyLocationWithDefaultZoomLevel = false;
                animateToMyLocation = true;

            } else if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                Log.i("CameraMoveStartedReason", "The app moved the camera.");
                if (Utilities.mDriverStatus == "Available") {
                    animateToMyLocation = true;
                } else {
                    animateToMyLocation = false;

                }
            } else {
                // Any other reason resumes following.
                Log.i("CameraMoveStartedReason", "Some other reason: " + reason);
                animateToMyLocation = true;
            }
        }
    };


    /**
     * Posts to the UI thread, so callers on any thread may use it.
     */
    public void onEmergencyStateChanged() {
        if (Utilities.isEmergency) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    textView_emergency.setVisibility(View.VISIBLE);
                }
            });

        } else {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    textView_emergency.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Without a network it only shows a toast and changes nothing. Advanced bookings are sent as
     * "AcceptLaterJob", but currentJobStatus becomes "Accept" right after sending, so the reply
     * always takes the Accept branch. The request itself has already been built with the earlier
     * value.
     */
    public void acceptJob(boolean isAdvancedBooking) {
        if (!Utilities.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), "No internet connection to accept the job.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isAdvancedBooking) {
            currentJobStatus = "AcceptLaterJob";
        } else {
            currentJobStatus = "Accept";
        }
        sendOrderProgress();
        currentJobStatus = "Accept";
        signalRReceiveMessage.getPayload().setLastKnownJobStatus(currentJobStatus);
        dlg = new ProgressDialog(getContext());
        dlg.setTitle("Please wait.");
        dlg.setMessage("Updating order status...");
        dlg.show();
    }


    /**
     * The intent carries only the reply receiver; the request payload, built from the operator id,
     * is left in Utilities.getTimelyBookingSettingsRequestPayload.
     */
    public void getTimelyBookingSettings() {
        Utilities.getTimelyBookingSettingsRequestPayload = new GetTimelyBookingSettingsRequestPayload(Utilities.getSaveData(getActivity(), "operator_user_id"));
        Intent intent = new Intent(getActivity(), GetTimelyBookingSettingsService.class);
        intent.putExtra("RECEIVER", getTimelyBookingSettingsResultReceiver);
        getActivity().startService(intent);
    }


    /**
     * The Reject reply clears the stored booking and returns the driver to Available.
     */
    public void rejectJob() {
        currentJobStatus = "Reject";
        signalRReceiveMessage.getPayload().setLastKnownJobStatus(currentJobStatus);
        sendOrderProgress();
        dlg = new ProgressDialog(getContext());
        dlg.setTitle("Please wait.");
        dlg.setMessage("Updating order status...");
        dlg.show();
    }

    /**
     * Sends "Released"; the totals and the meter stop here, and the reply clears the booking.
     */
    public void recoverJob() {
        currentJobStatus = "Released";
        signalRReceiveMessage.getPayload().setLastKnownJobStatus(currentJobStatus);
        sendOrderProgress();
        dlg = new ProgressDialog(getContext());
        dlg.setTitle("Please wait.");
        dlg.setMessage("Updating order status...");
        dlg.show();

        Price = 0;
        Distance = 0;

        if (jobProgressTimer != null) {
            jobProgressTimer.cancel();
            jobProgressTimer = null;
        }
    }

    /**
     * Sends "NoShow"; the reply clears the booking just as a rejection does.
     */
    public void noShowJob() {
        currentJobStatus = "NoShow";
        signalRReceiveMessage.getPayload().setLastKnownJobStatus(currentJobStatus);
        sendOrderProgress();
        dlg = new ProgressDialog(getContext());
        dlg.setTitle("Please wait.");
        dlg.setMessage("Updating order status...");
        dlg.show();
    }

    /**
     * Changes only the local stage and tells the server the driver status; no order progress is
     * sent. The waiting-time start is saved in the booking so a restart can add the time spent
     * away.
     */
    public void arrivedToPickup() {
        Utilities.mDriverStatus = "ArrivedAtPickup";
        signalRReceiveMessage.getPayload().setLastKnownDriverStatus(Utilities.mDriverStatus);
        waitingTimeStartTime = System.currentTimeMillis();
        signalRReceiveMessage.getPayload().setLastKnownWaitingTimeMillis(waitingTimeStartTime);
        Utilities.saveBooking(getContext(), signalRReceiveMessage);
        Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
        button_arrived.setVisibility(View.GONE);
        button_onBoard.setVisibility(View.VISIBLE);
    }

    /**
     * Steps to the next via point or to the destination. nextViaLocationIndex is one past the via
     * just reached. Example with three vias: after boarding it is 1, and a tap shows the second
     * via and makes it 2; a tap shows the third and makes it 3; then 3 equals the size, so the
     * destination and End trip show and it becomes 4. Later taps fail the range check and do
     * nothing.
     */
    public void arrivedToVia() {
        if (signalRReceiveMessage.getPayload().getNextViaLocationIndex() > 0 && signalRReceiveMessage.getPayload().getNextViaLocationIndex() <= signalRReceiveMessage.getPayload().getViaLocations().size()) {
            if (signalRReceiveMessage.getPayload().getNextViaLocationIndex() < signalRReceiveMessage.getPayload().getViaLocations().size()) {
                if (signalRReceiveMessage.getPayload().getNextViaLocationIndex() == 1) { //index 0 is first via
                    button_arrived.setText(getResources().getString(R.string.arrivedButtonTitleArrivedToSecondVia));
                    textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleSecondVia));
                    textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getViaLocations().get(1).getLocation());
                } else {
                    button_arrived.setText(getResources().getString(R.string.arrivedButtonTitleArrivedToThirdVia));
                    textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleThirdVia));
                    textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getViaLocations().get(2).getLocation());
                }
                button_toolbarGoOffline.setVisibility(View.GONE);
                button_toolbarJobInfo.setVisibility(View.VISIBLE);
                linearLayout_destinationAddressBar.setVisibility(View.VISIBLE);
                button_arrived.setVisibility(View.VISIBLE);
                button_onBoard.setVisibility(View.GONE);
                button_endTrip.setVisibility(View.GONE);
            } else {
                // An unknown destination shows a prompt; tapping the bar then opens the address
                // search.
                if (!signalRReceiveMessage.getPayload().getToLocation().equals("Unknown")) {
                    textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleDropoff));
                    textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getToLocation());
                } else {
                    textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleDropoff));
                    textView_destinationAddress.setText("Click here to set destination address");
                }

                button_toolbarGoOffline.setVisibility(View.GONE);
                button_toolbarJobInfo.setVisibility(View.VISIBLE);
                linearLayout_destinationAddressBar.setVisibility(View.VISIBLE);
                button_arrived.setVisibility(View.GONE);
                button_onBoard.setVisibility(View.GONE);
                button_endTrip.setVisibility(View.VISIBLE);
            }

            // Saved at once so a restart resumes at the same via point.
            signalRReceiveMessage.getPayload().setNextViaLocationIndex(signalRReceiveMessage.getPayload().getNextViaLocationIndex() + 1);
            Utilities.saveBooking(getContext(), signalRReceiveMessage);


            // The target has changed, so markers and route are redrawn for it.
            removeMarkersAndRouteLine();
            drawMarkersAndRouteLine();
        }

    }

    /**
     * Stamps in milliseconds for the start of waiting at pickup and of the trip; they feed the
     * catch-up sums in onCreate, resumeTrip and onBoardJob.
     */
    long waitingTimeStartTime, drivingToDestinationStartTime;

    /**
     * Sends "InProgress", and the reply switches the stage and buttons. Here it zeroes Distance,
     * records the boarding position, folds the wait into the total, stamps the trip start and
     * starts the meter, which runs at once and then every 10 s. Utilities.currentPosition must be
     * known.
     */
    public void onBoardJob() {
        currentJobStatus = "InProgress";
        signalRReceiveMessage.getPayload().setLastKnownJobStatus(currentJobStatus);
        sendOrderProgress();
        dlg = new ProgressDialog(getContext());
        dlg.setTitle("Please wait.");
        dlg.setMessage("Updating order status...");
        dlg.show();


        Distance = 0;
        mLastLat = Utilities.currentPosition.getLatitude();
        mLastLong = Utilities.currentPosition.getLongitude();
        Utilities.applyLastKnownLocationFromBookingResponsePayload = false;
        Utilities.applyLastKnownTimeInSecondsFromBookingResponsePayload = true;


        waitingTimeStartTime = System.currentTimeMillis();
        // Example: 0 s stored and waiting since 45,300 ms ago give 45 s of waiting time, counted
        // in whole seconds.
        signalRReceiveMessage.getPayload().setLastKnownWaitingTimeInSeconds(signalRReceiveMessage.getPayload().getLastKnownWaitingTimeInSeconds() + (Math.round((waitingTimeStartTime - signalRReceiveMessage.getPayload().getLastKnownWaitingTimeMillis()) / 1000)));


        drivingToDestinationStartTime = System.currentTimeMillis();


        // The trip clock starts here; resumeTrip later counts from this stamp.
        signalRReceiveMessage.getPayload().setLastKnownTimeMillis(drivingToDestinationStartTime);
        jobProgressTimer = new Timer();
        jobProgressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                signalRReceiveMessage = Utilities.calculateDistanceAndPrice(getContext(), signalRReceiveMessage);
            }
        }, 0, 10000L);
    }

    /**
     * Stores the final figures from the completion screen, derives the meter and waiting-time
     * prices, and for Timely bookings adds charges for extra waiting and distance. It then keeps
     * only the applied fare additions, sends "Complete" and stops the meter.
     */
    public void completeJob(double finalPrice, double customerPrice, double tip, double finalDistance, long finalTimeInSeconds) {
        FinalPrice = finalPrice;
        CustomerPrice = customerPrice;
        Tip = tip;
        FinalDistance = finalDistance;
        FinalMeterPrice = Utilities.calculateMeterPrice(signalRReceiveMessage.getPayload(), FinalDistance);
        FinalTimeInSeconds = finalTimeInSeconds;
        FinalWaitingTimePrice = Utilities.calculateTimePrice(FinalTimeInSeconds, Double.parseDouble(signalRReceiveMessage.getPayload().getDriverMeterString().getWaitingTimeFee()));


        currentJobStatus = "Complete";
        signalRReceiveMessage.getPayload().setLastKnownJobStatus(currentJobStatus);


        if (signalRReceiveMessage.getPayload().getPaymentModel().equals("Timely")) {
            // Whole blocks by integer division. Example: 90 minutes booked with 60-minute blocks
            // gives 1 block. The booked minutes must parse as an integer, which the job_booking
            // broadcast handler makes sure of.
            int minutesBooked = Integer.parseInt(signalRReceiveMessage.getPayload().getTimelyMinutesBooked());
            int blocksBooked = minutesBooked / signalRReceiveMessage.getPayload().getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getBlockDuration();


            //calculate extra waiting time and extra distance
            int waitingTimeMinutes = (int) signalRReceiveMessage.getPayload().getLastKnownWaitingTimeInSeconds() / 60;
            // Waiting minutes round up. Example: 125 s gives 2 minutes with 5 s left over, so 3.
            if (signalRReceiveMessage.getPayload().getLastKnownWaitingTimeInSeconds() % 60 != 0) {
                waitingTimeMinutes++;
            }
            double extraWaitingTimePrice = 0;

            int extraWaitingMinutes = 0;


            // Only minutes beyond the operator's inclusive waiting time are charged.
            // extraWaitingMinutes also labels the fare addition below. Example: 3 minutes waited,
            // 2 inclusive and 0.50 per minute give 1 extra minute at 0.50.
            if (waitingTimeMinutes > signalRReceiveMessage.getPayload().getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getInclusiveWaitingTime()) {
                extraWaitingMinutes = waitingTimeMinutes - signalRReceiveMessage.getPayload().getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getInclusiveWaitingTime();
                extraWaitingTimePrice = extraWaitingMinutes * signalRReceiveMessage.getPayload().getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerMinuteWaitingTimePrice();
            }

            double extraDistance = 0;
            double extraDistancePrice = 0;


            // Allowed distance is the per-block allowance times the blocks. Example: 10 per block,
            // 2 blocks and 23 driven give 3 extra, and at 1.5 per mile that costs 4.5.
            if (signalRReceiveMessage.getPayload().getLastKnownDistance() > (signalRReceiveMessage.getPayload().getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerBlockAllowedDistance() * blocksBooked)) {
                extraDistance = signalRReceiveMessage.getPayload().getLastKnownDistance() - (signalRReceiveMessage.getPayload().getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerBlockAllowedDistance() * blocksBooked);
                extraDistancePrice = signalRReceiveMessage.getPayload().getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getPerMileDistancePrice() * extraDistance;
            }


            // A fare addition is made only for a positive charge and is already marked applied;
            // the shared list is created on first use.
            if (extraWaitingTimePrice > 0) {
                FareAddition extraWaitingTimeAddition = new FareAddition();
                extraWaitingTimeAddition.setName(extraWaitingMinutes + " min. extra waiting time");
                extraWaitingTimeAddition.setApplied(true);
                extraWaitingTimeAddition.setPrice(extraWaitingTimePrice);
                extraWaitingTimeAddition.setUpdatedPrice(extraWaitingTimePrice);
                if (Utilities.currentFareAdditions == null) {
                    Utilities.currentFareAdditions = new ArrayList<>();
                }
                Utilities.currentFareAdditions.add(extraWaitingTimeAddition);
            }
            if (extraDistancePrice > 0) {
                FareAddition extraDistanceAddition = new FareAddition();
                extraDistanceAddition.setName(Utilities.getFormattedValue(extraDistance) + "M extra distance");
                extraDistanceAddition.setApplied(true);
                extraDistanceAddition.setPrice(extraDistancePrice);
                extraDistanceAddition.setUpdatedPrice(extraDistancePrice);

                if (Utilities.currentFareAdditions == null) {
                    Utilities.currentFareAdditions = new ArrayList<>();
                }
                Utilities.currentFareAdditions.add(extraDistanceAddition);
            }
        }

        if(Utilities.currentFareAdditions!=null){
            // Removes additions not applied and sets each kept one's price to its updated price.
            // The i-- re-checks the element that moved into the removed slot. Example: [A not
            // applied, B applied] removes A, then looks at B at index 0 again.
            for (int i = 0; i < Utilities.currentFareAdditions.size(); i++) {
                if(!Utilities.currentFareAdditions.get(i).isApplied()){
                    Utilities.currentFareAdditions.remove(i);
                    i--;
                }else{
                    Utilities.currentFareAdditions.get(i).setPrice(Utilities.currentFareAdditions.get(i).getUpdatedPrice());
                }
            }
        }

        sendOrderProgress();
        // Cleared only after sendOrderProgress has built its payload with the list.
        Utilities.currentFareAdditions = null;
        dlg = new ProgressDialog(getContext());
        dlg.setTitle("Please wait.");
        dlg.setMessage("Updating order status...");
        dlg.show();
        if (jobProgressTimer != null) {
            jobProgressTimer.cancel();
            jobProgressTimer = null;
        }
    }

    /**
     * Clears the job on this device only, with no order progress sent: stored booking and order
     * id, passenger image and fare additions go, the driver is reported Available, the idle
     * controls show, and the map and meter stop.
     */
    public void cancelJob() {
        Utilities.removeData(getActivity(), "JOB_BOOKING_JSON");
        signalRReceiveMessage = null;
        Utilities.removeData(getActivity(), "OrderId");
        Utilities.passengerProfileImage = null;
        Utilities.mDriverStatus = "Available";
        Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
        button_toolbarGoOffline.setVisibility(View.VISIBLE);
        button_toolbarJobInfo.setVisibility(View.GONE);
        linearLayout_destinationAddressBar.setVisibility(View.GONE);
        button_arrived.setVisibility(View.GONE);
        button_onBoard.setVisibility(View.GONE);
        button_endTrip.setVisibility(View.GONE);
        removeMarkersAndRouteLine();
        Utilities.currentFareAdditions = null;

        if (jobProgressTimer != null) {
            jobProgressTimer.cancel();
            jobProgressTimer = null;
        }
    }

    /**
     * Clears the stored booking and shows the idle controls as cancelJob does, without touching
     * the map, the fare additions or the meter timer.
     */
    public void missedJob() {
        Utilities.removeData(getActivity(), "JOB_BOOKING_JSON");
        signalRReceiveMessage = null;
        Utilities.removeData(getActivity(), "OrderId");
        Utilities.passengerProfileImage = null;
        Utilities.mDriverStatus = "Available";
        Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
        button_toolbarGoOffline.setVisibility(View.VISIBLE);
        button_toolbarJobInfo.setVisibility(View.GONE);
        linearLayout_destinationAddressBar.setVisibility(View.GONE);
        button_arrived.setVisibility(View.GONE);
        button_onBoard.setVisibility(View.GONE);
        button_endTrip.setVisibility(View.GONE);
    }

    /**
     * Turns a chosen place into an address line. It sets that address on the via point now
     * targeted when the Arrived button shows, or on the destination otherwise. A new destination
     * is also sent to the server, and a Fixed fare becomes Meter. The booking is saved either way.
     */
    public void updateDestinationAddress(Place place) {
        Address toAddress = null;

        if (place != null) {
            toAddress = new Address(place.getLocale());
            toAddress.setLatitude(place.getLatLng().latitude);
            toAddress.setLongitude(place.getLatLng().longitude);
            String mainText = place.getName().toString();
            String secondaryText = place.getAddress().toString();

            // The place name is dropped when the address already contains it, so it does not
            // appear twice.
            if (secondaryText.contains(mainText))
                mainText = "";
            String toLocation = secondaryText;


            // Blanks any later word that is contained in an earlier one. Example: "Park Road,
            // Park" splits into three words, the third is blanked, and the rebuilt line is "Park
            // Road,  " with a trailing space after every word. Containment is by substring, so a
            // later "5" also goes after an earlier "15".
            String[] toLocationWords = toLocation.split(" ");
            if (toLocationWords.length > 1) {
                for (int i = 0; i < toLocationWords.length - 1; i++) {
                    for (int j = i + 1; j < toLocationWords.length; j++) {
                        if (!toLocationWords[j].equals("") && toLocationWords[i].contains(toLocationWords[j])) {
                            toLocationWords[j] = "";
                        }
                    }
                }

                toLocation = "";
                for (int k = 0; k < toLocationWords.length; k++) {
                    toLocation += toLocationWords[k] + " ";
                }
            }
            if (!mainText.equals(""))
                toAddress.setAddressLine(0, mainText + ", " + toLocation);
            else
                toAddress.setAddressLine(0, toLocation);


            toAddress.setPhone(place.getPhoneNumber() != null ? place.getPhoneNumber().toString() : null);
        }

        // The via point to change is picked by the Arrived button's label, the same way as for
        // navigation.
        if (button_arrived.getVisibility() == View.VISIBLE) {
            if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToFirstVia))) {
                signalRReceiveMessage.getPayload().getViaLocations().get(0).setLocation(toAddress.getAddressLine(0));
                signalRReceiveMessage.getPayload().getViaLocations().get(0).setLatLong(toAddress.getLatitude() + "," + toAddress.getLongitude());
                if (toAddress.getPostalCode() != null) {
                    signalRReceiveMessage.getPayload().getViaLocations().get(0).setPostcode(toAddress.getPostalCode());
                } else {
                    signalRReceiveMessage.getPayload().getViaLocations().get(0).setPostcode("");
                }
                textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleFirstVia));
                textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getViaLocations().get(0).getLocation());
                removeMarkersAndRouteLine();
                drawMarkersAndRouteLine();
            } else if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToSecondVia))) {
                signalRReceiveMessage.getPayload().getViaLocations().get(1).setLocation(toAddress.getAddressLine(0));
                signalRReceiveMessage.getPayload().getViaLocations().get(1).setLatLong(toAddress.getLatitude() + "," + toAddress.getLongitude());
                if (toAddress.getPostalCode() != null) {
                    signalRReceiveMessage.getPayload().getViaLocations().get(1).setPostcode(toAddress.getPostalCode());
                } else {
                    signalRReceiveMessage.getPayload().getViaLocations().get(1).setPostcode("");
                }
                textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleSecondVia));
                textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getViaLocations().get(1).getLocation());
                removeMarkersAndRouteLine();
                drawMarkersAndRouteLine();
            } else if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToThirdVia))) {
                signalRReceiveMessage.getPayload().getViaLocations().get(2).setLocation(toAddress.getAddressLine(0));
                signalRReceiveMessage.getPayload().getViaLocations().get(2).setLatLong(toAddress.getLatitude() + "," + toAddress.getLongitude());
                if (toAddress.getPostalCode() != null) {
                    signalRReceiveMessage.getPayload().getViaLocations().get(2).setPostcode(toAddress.getPostalCode());
                } else {
                    signalRReceiveMessage.getPayload().getViaLocations().get(2).setPostcode("");
                }
                textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleThirdVia));
                textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getViaLocations().get(2).getLocation());
                removeMarkersAndRouteLine();
                drawMarkersAndRouteLine();
            } else {
                signalRReceiveMessage.getPayload().getViaLocations().get(0).setLocation(toAddress.getAddressLine(0));
                signalRReceiveMessage.getPayload().getViaLocations().get(0).setLatLong(toAddress.getLatitude() + "," + toAddress.getLongitude());
                if (toAddress.getPostalCode() != null) {
                    signalRReceiveMessage.getPayload().getViaLocations().get(0).setPostcode(toAddress.getPostalCode());
                } else {
                    signalRReceiveMessage.getPayload().getViaLocations().get(0).setPostcode("");
                }
                textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleVia));
                textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getViaLocations().get(0).getLocation());
                removeMarkersAndRouteLine();
                drawMarkersAndRouteLine();
            }
        } else {
            signalRReceiveMessage.getPayload().setToLocation(toAddress.getAddressLine(0));
            signalRReceiveMessage.getPayload().setToLocationLatLong(toAddress.getLatitude() + "," + toAddress.getLongitude());
            if (toAddress.getPostalCode() != null) {
                signalRReceiveMessage.getPayload().setToLocationPostcode(toAddress.getPostalCode());
            } else {
                signalRReceiveMessage.getPayload().setToLocationPostcode("");
            }
            textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleDropoff));
            textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getToLocation());
            removeMarkersAndRouteLine();
            drawMarkersAndRouteLine();
            // Only a destination change is sent to the server; via changes stay local until the
            // booking is saved below.
            Utilities.updateOrderRequestPayload = new UpdateOrderRequestPayload(Utilities.getSaveData(getContext(), "operator_user_id"),
                    signalRReceiveMessage.getPayload().getToLocation(),
                    signalRReceiveMessage.getPayload().getToLocationLatLong(),
                    signalRReceiveMessage.getPayload().getToLocationPostcode());
            // A changed destination turns a Fixed fare into Meter, both in the booking and in the
            // update request.
            if (signalRReceiveMessage.getPayload().getPaymentModel().equals("Fixed")) {
                signalRReceiveMessage.getPayload().setPaymentModel("Meter");
                Utilities.updateOrderRequestPayload.setPaymentModel("Meter");
            }


            // The reply goes to UpdateOrderResultReceiver, which acts only on an error.
            Intent intent = new Intent(getActivity(), UpdateOrderService.class);
            intent.putExtra("RECEIVER", updateOrderResultReceiver);
            intent.putExtra("OrderId", signalRReceiveMessage.getOrderId());
            getActivity().startService(intent);


        }

        Utilities.saveBooking(getActivity(), signalRReceiveMessage);


    }

    /**
     * Sends currentJobStatus with the current position and the totals. Before completion
     * FinalPrice is 0, so a Fixed booking sends its booked price and a Timely one sends
     * Utilities.calculateTimelyPrice, for both final and customer price; Meter sends 0. Example:
     * Fixed at "12.50" sends 12.5 twice. Utilities.currentPosition must be known.
     */
    private void sendOrderProgress() {
        double finalPrice = FinalPrice, customerPrice = CustomerPrice;
        if (FinalPrice == 0 && (signalRReceiveMessage.getPayload().getPaymentModel().equals("Fixed") || signalRReceiveMessage.getPayload().getPaymentModel().equals("Timely"))) {
            if (signalRReceiveMessage.getPayload().getPaymentModel().equals("Fixed")) {
                finalPrice = Double.parseDouble(signalRReceiveMessage.getPayload().getPrice());
                customerPrice = finalPrice;
            } else {
                finalPrice = Utilities.calculateTimelyPrice(signalRReceiveMessage.getPayload());
                customerPrice = finalPrice;
            }
        }

        // The payload goes into a static Utilities field; the intent itself carries only the reply
        // receiver and the OrderId.
        Utilities.sendOrderProgressRequestPayload = new SendOrderProgressRequestPayload("OrderProgress",
                Utilities.getSaveData(getContext(), "operator_user_id"),
                Utilities.getSaveData(getContext(), "driver_id"),
                currentJobStatus, Utilities.currentPosition.getLatitude() + "," + Utilities.currentPosition.getLongitude(),
                String.valueOf(ETA),
                Utilities.getFormattedValue(finalPrice),
                Utilities.getFormattedValue(customerPrice),
                String.valueOf(Tip),
                String.valueOf(FinalDistance),
                Utilities.getFormattedValue(FinalMeterPrice),
                String.valueOf((int) FinalTimeInSeconds),
                Utilities.getFormattedValue(FinalWaitingTimePrice),
                Utilities.currentFareAdditions
        );


        Intent intent = new Intent(getContext(), SendOrderProgressService.class);
        intent.putExtra("RECEIVER", sendOrderProgressResultReceiver);
        intent.putExtra("OrderId", signalRReceiveMessage.getOrderId());
        getActivity().startService(intent);
    }

    /**
     * Removes both markers and the route line. While the driver is Available and a map exists, it
     * also recentres on the driver at zoom 16.
     */
    private void removeMarkersAndRouteLine() {
        if (pickupLocationMarker != null) {
            pickupLocationMarker.remove();
            pickupLocationMarker = null;
        }
        if (dropoffLocationMarker != null) {
            dropoffLocationMarker.remove();
            dropoffLocationMarker = null;
        }
        if (fromToPolyline != null) {
            fromToPolyline.remove();
            lineOptions = null;
        }
        if (Utilities.mDriverStatus.equals("Available") && googleMap != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude()), 16);
            googleMap.animateCamera(cameraUpdate);
        }
    }

    /**
     * Replaces both markers and asks for a route from the driver's position to the current target.
     * The target is the pickup while driving to it or waiting there, the via point named by the
     * Arrived button during the trip, or else the destination. An "unknown" destination, in any
     * letter case, draws nothing, and a null one gets only the driver's marker. The directions
     * reply reaches ParserTask, which draws the line.
     */
    private void drawMarkersAndRouteLine() {
        if (pickupLocationMarker != null) {
            pickupLocationMarker.remove();
            pickupLocationMarker = null;
        }
        if (dropoffLocationMarker != null) {
            dropoffLocationMarker.remove();
            dropoffLocationMarker = null;
        }

        if (Utilities.mDriverStatus.equals("DrivingToPickup") || Utilities.mDriverStatus.equals("ArrivedAtPickup")) {
            textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getFromLocation());
            Intent intent = new Intent(getActivity(), GetGoogleDirectionService.class);
            intent.putExtra("RECEIVER", getGoogleDirectionsResultReceiver);
            intent.putExtra("origin", Utilities.currentPosition.getLatitude() + "," + Utilities.currentPosition.getLongitude());
            intent.putExtra("dest", signalRReceiveMessage.getPayload().getFromLocationLatLong());
            getActivity().startService(intent);


            LatLng newPickupLocation = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
            LatLng newDropoffLocation = Utilities.latLongStringToLatLng(signalRReceiveMessage.getPayload().getFromLocationLatLong());

            if (googleMap != null) {

                pickupLocationMarker = googleMap.addMarker(new MarkerOptions().position(newPickupLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
                // When the target's lat,long string gives no LatLng, only the driver's marker is
                // placed.
                if (newDropoffLocation != null) {
                    dropoffLocationMarker = googleMap.addMarker(new MarkerOptions().position(newDropoffLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin)));
                }
            }
        } else if (Utilities.mDriverStatus.equals("DrivingToDestination")) {
            if (button_arrived.getVisibility() == View.VISIBLE) {
                Intent intent = new Intent(getActivity(), GetGoogleDirectionService.class);
                intent.putExtra("RECEIVER", getGoogleDirectionsResultReceiver);
                intent.putExtra("origin", Utilities.currentPosition.getLatitude() + "," + Utilities.currentPosition.getLongitude());

                LatLng newPickupLocation = null;
                LatLng newDropoffLocation = null;
                if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToFirstVia))) {
                    newPickupLocation = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
                    newDropoffLocation = Utilities.latLongStringToLatLng(signalRReceiveMessage.getPayload().getViaLocations().get(0).getLatLong());
                    intent.putExtra("dest", signalRReceiveMessage.getPayload().getViaLocations().get(0).getLatLong());
                } else if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToSecondVia))) {
                    newPickupLocation = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
                    newDropoffLocation = Utilities.latLongStringToLatLng(signalRReceiveMessage.getPayload().getViaLocations().get(1).getLatLong());
                    intent.putExtra("dest", signalRReceiveMessage.getPayload().getViaLocations().get(1).getLatLong());
                } else if (button_arrived.getText().equals(getResources().getString(R.string.arrivedButtonTitleArrivedToThirdVia))) {
                    newPickupLocation = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
                    newDropoffLocation = Utilities.latLongStringToLatLng(signalRReceiveMessage.getPayload().getViaLocations().get(2).getLatLong());
                    intent.putExtra("dest", signalRReceiveMessage.getPayload().getViaLocations().get(2).getLatLong());
                } else {
                    // Any other label, such as the one for a single via, targets the first via
                    // point.
                    newPickupLocation = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
                    newDropoffLocation = Utilities.latLongStringToLatLng(signalRReceiveMessage.getPayload().getViaLocations().get(0).getLatLong());
                    intent.putExtra("dest", signalRReceiveMessage.getPayload().getViaLocations().get(0).getLatLong());
                }
                getActivity().startService(intent);


                if (googleMap != null) {

                    pickupLocationMarker = googleMap.addMarker(new MarkerOptions().position(newPickupLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
                    if (newDropoffLocation != null) {
                        dropoffLocationMarker = googleMap.addMarker(new MarkerOptions().position(newDropoffLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin)));
                    }
                }
            } else {
                if (signalRReceiveMessage.getPayload().getToLocation() != null) {
                    if (!signalRReceiveMessage.getPayload().getToLocation().equalsIgnoreCase("unknown")) {
                        textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getToLocation());
                        Intent intent = new Intent(getActivity(), GetGoogleDirectionService.class);
                        intent.putExtra("RECEIVER", getGoogleDirectionsResultReceiver);
                        intent.putExtra("origin", Utilities.currentPosition.getLatitude() + "," + Utilities.currentPosition.getLongitude());
                        intent.putExtra("dest", signalRReceiveMessage.getPayload().getToLocationLatLong());
                        getActivity().startService(intent);

                        LatLng newPickupLocation = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
                        LatLng newDropoffLocation = Utilities.latLongStringToLatLng(signalRReceiveMessage.getPayload().getToLocationLatLong());


                        if (googleMap != null) {

                            pickupLocationMarker = googleMap.addMarker(new MarkerOptions().position(newPickupLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
                            if (newDropoffLocation != null) {
                                dropoffLocationMarker = googleMap.addMarker(new MarkerOptions().position(newDropoffLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.dropoff_pin)));
                            }
                        }
                    }
                } else {
                    LatLng newPickupLocation = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
                    if (googleMap != null) {
                        pickupLocationMarker = googleMap.addMarker(new MarkerOptions().position(newPickupLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.pickup_pin)));
                    }
                }


            }
        }
    }

    /**
     * Parses the directions JSON off the UI thread into routes, each a list of points keyed "lat"
     * and "lng", and draws one of them. Any parse failure returns null and nothing is drawn. The
     * loop keeps only the last route's points and options, so a reply with several routes shows
     * its last one.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
            List<List<HashMap<String, String>>> routes = null;
            try {
                JSONObject jsonObject = new JSONObject(jsonData[0]);
                DirectionsJSONParser parser = new DirectionsJSONParser();
                routes = parser.parse(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return routes;
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> result) {
            // The old line is removed before any early return, so a failed parse still clears a
            // stale route.
            if (fromToPolyline != null) {
                fromToPolyline.remove();
                lineOptions = null;
            }


            lineOptions = null;

            // A map screen that has left its activity, as after a turn of the screen, draws nothing.
            if (result == null || getActivity() == null) {
                return;
            }
            ArrayList<LatLng> points = null;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (int i = 0; i < result.size(); i++) {
                points = new ArrayList<LatLng>();

                lineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = result.get(i);
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }
                lineOptions.addAll(points);
                // Width is in pixels, so the line looks thinner on denser screens.
                lineOptions.width(15);
                lineOptions.color(ContextCompat.getColor(getActivity(), R.color.blue));
            }

            if (fromToPolyline != null) {
                fromToPolyline.remove();
            }
            try {
                fromToPolyline = googleMap.addPolyline(lineOptions);
                for (LatLng point : points) {
                    builder.include(point);
                }
                // The camera fits the drawn route with 150 px of padding. The catch below absorbs
                // a NullPointerException, for example when onDestroyView has nulled googleMap
                // before the parse finished.
                CameraUpdate mapPadding = CameraUpdateFactory.newLatLngBounds(builder.build(), 150);
                googleMap.animateCamera(mapPadding);
            } catch (NullPointerException e) {

            }
        }
    }

    /**
     * Forwards the state so the MapView can restore its camera after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("LCycle", "MapFragment: onSaveInstanceState");
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Resumes the map and registers one receiver for three actions, each with its own filter; not
     * exported, so only this app's broadcasts reach it. A NotAvailable driver becomes Available
     * again and reports it.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("LCycle", "MapFragment: OnResume");
        mapView.onResume();
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("new_coords"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("job_booking"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, new IntentFilter("order_update"), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (Utilities.mDriverStatus.equals("NotAvailable")) {
            Utilities.mDriverStatus = "Available";
            Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
        }
    }


    //The initialization of the BroadcastReceiver
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Runs on the main thread. "new_coords" follows the driver when following is on.
        // "job_booking" replaces the booking and opens the offer screen. "order_update" applies a
        // cancellation or new pickup and destination fields to the current booking and saves it,
        // and is ignored when no booking exists.
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "new_coords":
                    if (googleMap != null && animateToMyLocation == true) {
                        animateToMyLocation();
                    }
                    break;
                case "job_booking":
                    Gson gson = new Gson();

                    signalRReceiveMessage = gson.fromJson(intent.getExtras().getString("JOB_BOOKING_JSON"), SignalRReceiveMessage.class);
                    // completeJob parses the booked minutes for Timely fares, so a value that is
                    // not an integer, or null, is stored as "0" here.
                    try {
                        Integer.parseInt(signalRReceiveMessage.getPayload().getTimelyMinutesBooked());
                    } catch (Exception e) {
                        signalRReceiveMessage.getPayload().setTimelyMinutesBooked("0");
                        e.printStackTrace();
                    }

                    goToNewJobBookingFragment();
                    break;
                case "order_update":
                    if (signalRReceiveMessage != null) {
                        gson = new Gson();
                        SignalRReceiveMessage signalRReceiveMessageTemp = gson.fromJson(intent.getExtras().getString("UPDATE_JOB_BOOKING_JSON"), SignalRReceiveMessage.class);

                        // Written as "true".equals so a missing cancel flag counts as false
                        // instead of throwing.
                        if ("true".equals(signalRReceiveMessageTemp.getPayload().getCancelJob())) {
                            signalRReceiveMessage.getPayload().setCancelJob("true");
                            showJobCancelledDialog();
                        } else {
                            // Only the pickup and destination fields are copied; via points and
                            // prices in the update are not taken.
                            signalRReceiveMessage.getPayload().setFromLocation(signalRReceiveMessageTemp.getPayload().getFromLocation());
                            signalRReceiveMessage.getPayload().setFromLocationLatLong(signalRReceiveMessageTemp.getPayload().getFromLocationLatLong());
                            signalRReceiveMessage.getPayload().setFromLocationPostcode(signalRReceiveMessageTemp.getPayload().getFromLocationPostcode());

                            signalRReceiveMessage.getPayload().setToLocation(signalRReceiveMessageTemp.getPayload().getToLocation());
                            signalRReceiveMessage.getPayload().setToLocationLatLong(signalRReceiveMessageTemp.getPayload().getToLocationLatLong());
                            signalRReceiveMessage.getPayload().setToLocationPostcode(signalRReceiveMessageTemp.getPayload().getToLocationPostcode());

                            if (!Utilities.isOrderUpdatedDialogSeen) {
                                showOrderUpdatedDialog();
                                Utilities.isOrderUpdatedDialogSeen = true;
                            }
                        }
                        Utilities.saveBooking(getContext(), signalRReceiveMessage);
                    }

                    break;

            }

        }
    };

    @Override
    public void onStop() {
        super.onStop();
        Log.d("LCycle", "MapFragment: onStop");
        // Unregistering throws IllegalArgumentException if the receiver was never registered, as
        // when onStop follows a start without a resume; it is caught and logged.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }


        // The meter timer stops with the fragment. onStart starts it again when a trip is
        // resumed.
        if (jobProgressTimer != null) {
            jobProgressTimer.cancel();
            jobProgressTimer = null;
        }

        if (Utilities.mDriverStatus.equals("DrivingToDestination")) {
            // One last meter reading brings signalRReceiveMessage up to date as the fragment
            // stops.
            signalRReceiveMessage = Utilities.calculateDistanceAndPrice(getContext(), signalRReceiveMessage);
        }
    }


    /**
     * Clears the shared map so no code draws on a dead view, resets following, and removes every
     * pending callback on the connectivity handler, which ends its 5-second loop.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("LCycle", "MapFragment: OnDestroyView");
        googleMap = null;
        animateToMyLocation = true;
        connectivityCheckHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Releases the map and stops the meter in case onStop did not run first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("LCycle", "MapFragment: OnDestroy");
        mapView.onDestroy();
        googleMap = null;

        if (jobProgressTimer != null) {
            jobProgressTimer.cancel();
            jobProgressTimer = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnMapFragmentInteractionListener {
        /**
         * Opens the offer screen for a booking payload.
         */
        void goToNewJobBookingFragment(BookingResponsePayload bookingResponsePayload);

        void goOffline();

        /**
         * Receives the visible map bounds to limit the address search.
         */
        void goToFindAddressFragment(LatLngBounds viewPortBoundary);

        /**
         * Receives the booking as JSON and the operator's currency.
         */
        void goToCompleteJobFragment(String orderJson, String currency);

        /**
         * Called before each dialog so it shows over this map screen.
         */
        void returnBackToMapFragment();

        void goToJobInfoFragment(BookingResponsePayload bookingResponsePayload);

    }


    /**
     * Handles replies to Utilities.sendDriverStatus. Errors are ignored; on success it reads the
     * response left in Utilities.sendDriverStatusResponsePayload, records whether the driver is
     * active and saves the last document-expiry check. An inactive driver who is Available while
     * the app is in front is taken offline.
     */
    class SendDriverStatusResultReceiver extends ResultReceiver {
        public SendDriverStatusResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (dlg != null) {
                dlg.dismiss();
            }

            String error = resultData.getString("error");

            if (error != null) {

            } else {

                Utilities.isDriverActive = Utilities.sendDriverStatusResponsePayload.isActive();
                // The inactive-account message is kept only when the server sent a non-empty one.
                if(!Utilities.isDriverActive && !Utilities.sendDriverStatusResponsePayload.getMessage().equals("")){
                    Utilities.driverAccountStatusErrorMessage = Utilities.sendDriverStatusResponsePayload.getMessage();
                }
                Utilities.saveData(getContext(), "driver_document_last_expiry_check_datetime", Utilities.sendDriverStatusResponsePayload.getLastDocumentExpiryCheck());
                if (!Utilities.isDriverActive && Utilities.mDriverStatus.equals("Available") && Utilities.isApplicationInForeground) {
                    mListener.goOffline();
                }
            }
        }
    }

    /**
     * Shows only errors; a successful destination update needs no further step.
     */
    class UpdateOrderResultReceiver extends ResultReceiver {
        public UpdateOrderResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // The server did not take the changed address.
            if (resultData.getString("error") != null && getActivity() != null)
                Toast.makeText(getActivity(), resultData.getString("error"), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * On success, attaches the operator's Timely settings to the booking, saves it and opens the
     * offer screen; completeJob later reads these settings for the block and extra charges. On
     * error, it shows a toast and opens nothing.
     */
    class GetTimelyBookingSettingsResultReceiver extends ResultReceiver {
        public GetTimelyBookingSettingsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            String error = resultData.getString("error");
            if (error == null) {
                signalRReceiveMessage.getPayload().setGetTimelyBookingSettingsResponsePayload(Utilities.getTimelyBookingSettingsResponsePayload);
                Utilities.saveBooking(getContext(), signalRReceiveMessage);
                mListener.goToNewJobBookingFragment(signalRReceiveMessage.getPayload());
            } else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Acts on the reply to sendOrderProgress according to currentJobStatus at reply time. Only the
     * Accept branch reads the error; the others go ahead whatever the result. Reject, NoShow and
     * Released clear the job, InProgress starts the trip stage, and Complete clears the job and
     * zeroes every total.
     */
    class SendOrderProgressResultReceiver extends ResultReceiver {
        public SendOrderProgressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (dlg != null) {
                dlg.dismiss();
            }

            switch (currentJobStatus) {
                case "Accept":
                    String error = resultData.getString("error");
                    if (error == null) {
                        // The booking is saved at once, then again below after its driver status
                        // becomes DrivingToPickup, so a restart resumes in the pickup stage.
                        Utilities.saveBooking(getActivity(), signalRReceiveMessage);
                        Utilities.saveData(getActivity(), "OrderId", signalRReceiveMessage.getOrderId());
                        Utilities.mDriverStatus = "DrivingToPickup";
                        signalRReceiveMessage.getPayload().setLastKnownDriverStatus(Utilities.mDriverStatus);
                        Utilities.saveBooking(getContext(), signalRReceiveMessage);

                        Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
                        button_toolbarGoOffline.setVisibility(View.INVISIBLE);
                        button_toolbarJobInfo.setVisibility(View.VISIBLE);
                        textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitlePickup));
                        textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getFromLocation());

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,  hh:mm a");
                        sdf.setTimeZone(TimeZone.getDefault());
                        try {
                            String formattedTime = sdf.format(dateFormat.parse(signalRReceiveMessage.getPayload().getPickupTime()));
                            textView_pickupDatetime.setText(formattedTime);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        linearLayout_pickupDatetime.setVisibility(View.VISIBLE);
                        linearLayout_destinationAddressBar.setVisibility(View.VISIBLE);
                        button_arrived.setVisibility(View.VISIBLE);
                        button_onBoard.setVisibility(View.GONE);
                        button_endTrip.setVisibility(View.GONE);

                        button_arrived.setText(getResources().getString(R.string.arrivedButtonTitleArrivedToPickup));
                        // The route is drawn only once a map exists; otherwise onMapReady draws it
                        // later.
                        if (googleMap != null) {
                            removeMarkersAndRouteLine();
                            drawMarkersAndRouteLine();

                        }
                    } else {
                        Toast.makeText(getActivity(), "Sorry, something went wrong while accepting the job", Toast.LENGTH_SHORT).show();
                        button_toolbarGoOffline.setVisibility(View.VISIBLE);
                        button_toolbarJobInfo.setVisibility(View.GONE);
                    }
                    break;
                case "Reject":
                    Utilities.removeData(getActivity(), "JOB_BOOKING_JSON");
                    signalRReceiveMessage = null;
                    Utilities.removeData(getActivity(), "OrderId");
                    Utilities.passengerProfileImage = null;
                    Utilities.mDriverStatus = "Available";
                    Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
                    button_toolbarGoOffline.setVisibility(View.VISIBLE);
                    button_toolbarJobInfo.setVisibility(View.GONE);
                    linearLayout_destinationAddressBar.setVisibility(View.GONE);
                    button_arrived.setVisibility(View.GONE);
                    button_onBoard.setVisibility(View.GONE);
                    button_endTrip.setVisibility(View.GONE);
                    removeMarkersAndRouteLine();
                    break;
                case "NoShow":
                    Utilities.removeData(getActivity(), "JOB_BOOKING_JSON");
                    signalRReceiveMessage = null;
                    Utilities.removeData(getActivity(), "OrderId");
                    Utilities.passengerProfileImage = null;
                    Utilities.mDriverStatus = "Available";
                    Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
                    button_toolbarGoOffline.setVisibility(View.VISIBLE);
                    button_toolbarJobInfo.setVisibility(View.GONE);
                    linearLayout_destinationAddressBar.setVisibility(View.GONE);
                    button_arrived.setVisibility(View.GONE);
                    button_onBoard.setVisibility(View.GONE);
                    button_endTrip.setVisibility(View.GONE);
                    removeMarkersAndRouteLine();
                    break;
                case "Released":
                    Utilities.removeData(getActivity(), "JOB_BOOKING_JSON");
                    signalRReceiveMessage = null;
                    Utilities.removeData(getActivity(), "OrderId");
                    Utilities.passengerProfileImage = null;
                    Utilities.mDriverStatus = "Available";
                    Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
                    button_toolbarGoOffline.setVisibility(View.VISIBLE);
                    button_toolbarJobInfo.setVisibility(View.GONE);
                    linearLayout_destinationAddressBar.setVisibility(View.GONE);
                    button_arrived.setVisibility(View.GONE);
                    button_onBoard.setVisibility(View.GONE);
                    button_endTrip.setVisibility(View.GONE);
                    removeMarkersAndRouteLine();
                    break;
                case "InProgress":
                    Utilities.mDriverStatus = "DrivingToDestination";
                    signalRReceiveMessage.getPayload().setLastKnownDriverStatus(Utilities.mDriverStatus);
                    Utilities.saveBooking(getContext(), signalRReceiveMessage);
                    Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);

                    // nextViaLocationIndex is 0 here for a new trip. Example: two vias show the
                    // first via and then raise it to 1, which arrivedToVia reads as "first via
                    // reached next". With no vias, 0 is not below 0, so the destination and End
                    // trip show at once.
                    if (signalRReceiveMessage.getPayload().getNextViaLocationIndex() < signalRReceiveMessage.getPayload().getViaLocations().size()) {
                        if (signalRReceiveMessage.getPayload().getViaLocations().size() == 1) {
                            button_arrived.setText(getResources().getString(R.string.arrivedButtonTitleArrivedToVia));
                            textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleVia));
                        } else {
                            button_arrived.setText(getResources().getString(R.string.arrivedButtonTitleArrivedToFirstVia));
                            textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleFirstVia));
                        }
                        textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getViaLocations().get(0).getLocation());
                        button_toolbarGoOffline.setVisibility(View.GONE);
                        button_toolbarJobInfo.setVisibility(View.VISIBLE);
                        linearLayout_destinationAddressBar.setVisibility(View.VISIBLE);
                        button_arrived.setVisibility(View.VISIBLE);
                        button_onBoard.setVisibility(View.GONE);
                        button_endTrip.setVisibility(View.GONE);
                    } else {
                        if (!signalRReceiveMessage.getPayload().getToLocation().equals("Unknown")) {
                            textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleDropoff));
                            textView_destinationAddress.setText(signalRReceiveMessage.getPayload().getToLocation());
                        } else {
                            textView_destinationAddressTitle.setText(getResources().getString(R.string.destinationAddressTitleDropoff));
                            textView_destinationAddress.setText("Click here to set destination address");
                        }

                        button_toolbarGoOffline.setVisibility(View.GONE);
                        button_toolbarJobInfo.setVisibility(View.VISIBLE);
                        linearLayout_destinationAddressBar.setVisibility(View.VISIBLE);
                        button_arrived.setVisibility(View.GONE);
                        button_onBoard.setVisibility(View.GONE);
                        button_endTrip.setVisibility(View.VISIBLE);
                    }

                    textView_pickupDatetime.setText("");
                    linearLayout_pickupDatetime.setVisibility(View.INVISIBLE);
                    signalRReceiveMessage.getPayload().setNextViaLocationIndex(signalRReceiveMessage.getPayload().getNextViaLocationIndex() + 1);

                    if (googleMap != null) {
                        removeMarkersAndRouteLine();
                        drawMarkersAndRouteLine();
                    }


                    // The fare additions for this trip are cloned one by one into a fresh list
                    // from the last login response, or from the saved "login_payload" when none is
                    // in memory. completeJob later filters and reprices that list.
                    if (Utilities.lastLoginResponsePayload != null && Utilities.lastLoginResponsePayload.getFareAdditions() != null) {
                        Utilities.currentFareAdditions = new ArrayList<FareAddition>();
                        for (FareAddition fareAddition : Utilities.lastLoginResponsePayload.getFareAdditions()) {
                            Utilities.currentFareAdditions.add(fareAddition.clone());
                        }
                    } else {
                        Utilities.lastLoginResponsePayload = new Gson().fromJson(Utilities.getSaveData(getActivity(), "login_payload"), LoginResponsePayload.class);
                        if (Utilities.lastLoginResponsePayload != null && Utilities.lastLoginResponsePayload.getFareAdditions() != null) {
                            Utilities.currentFareAdditions = new ArrayList<FareAddition>();
                            for (FareAddition fareAddition : Utilities.lastLoginResponsePayload.getFareAdditions()) {
                                Utilities.currentFareAdditions.add(fareAddition.clone());
                            }
                        }
                    }

                    break;
                // Clears the job and zeroes every total, so the next booking's sendOrderProgress
                // again starts with FinalPrice at 0.
                case "Complete":
                    Utilities.removeData(getActivity(), "JOB_BOOKING_JSON");
                    signalRReceiveMessage = null;
                    Utilities.removeData(getActivity(), "OrderId");
                    Utilities.passengerProfileImage = null;
                    Utilities.mDriverStatus = "Available";
                    Utilities.sendDriverStatus(getActivity(), sendDriverStatusResultReceiver);
                    ETA = 0;
                    Distance = 0;
                    Price = 0;
                    LastKnownDistance = 0;
                    LastKnownTimeInSeconds = 0;
                    Tip = 0;
                    FinalPrice = 0;
                    FinalDistance = 0;
                    CustomerPrice = 0;
                    FinalMeterPrice = 0;
                    FinalTimeInSeconds = 0;
                    FinalWaitingTimePrice = 0;
                    button_toolbarGoOffline.setVisibility(View.VISIBLE);
                    button_toolbarJobInfo.setVisibility(View.GONE);
                    linearLayout_destinationAddressBar.setVisibility(View.GONE);
                    button_arrived.setVisibility(View.GONE);
                    button_onBoard.setVisibility(View.GONE);
                    button_endTrip.setVisibility(View.GONE);
                    removeMarkersAndRouteLine();
                    break;
            }
        }
    }


    /**
     * Hands the raw directions response to a new ParserTask. A missing result simply fails the
     * parse, which ParserTask catches, and nothing is drawn.
     */
    class GetGoogleDirectionsResultReceiver extends ResultReceiver {
        public GetGoogleDirectionsResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String result = resultData.getString("result");
            ParserTask parserTask = new ParserTask();
            parserTask.execute(result);


        }
    }

}
