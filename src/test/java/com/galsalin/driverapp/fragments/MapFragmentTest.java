/*
 * Runs whole driver flows on the map screen. These cover going online and offline from home,
 * offers that are accepted, rejected or left to run out, and complete jobs in the Meter, Fixed and
 * Timely payment models. Each job ends with the fare on the completion screen and the order the
 * server records. A job is built from the private helpers in order: pickUp, then drive and arrive
 * for each stop, then endTrip, optional applyAdditions and complete. Each helper checks the screen
 * after its step. Time moves by idling the main looper, positions move by Trip.at and Trip.fix,
 * and Host.waitFor polls asynchronous results up to a timeout in milliseconds.
 */
package com.galsalin.driverapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.activities.NavigationActivity;
import com.galsalin.driverapp.utils.Utilities;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/**
 * Going online, job offers and whole jobs on the map screen, against the replacement server. The
 * app's own packages are instrumented so that their clock (System.currentTimeMillis) is the
 * device's, which the tests move on for waiting and driving time.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest
{
    /** One mile north along the meridian the driver starts on, in degrees of latitude. */
    static final double MILE = 0.01447;
    /**
     * Where the driver starts; going online centres the camera here.
     */
    static final LatLng START = new LatLng(Trip.LAT, Trip.LNG);
    /**
     * Stops that routes must end at: each is checked against the last point of the drawn route and
     * the position of the second marker.
     */
    static final LatLng PADDINGTON = new LatLng(51.5154, -0.1755);
    static final LatLng BRITISH_MUSEUM = new LatLng(51.5194, -0.1270);
    static final LatLng ST_PAULS = new LatLng(51.5138, -0.0984);
    static final LatLng WATERLOO = new LatLng(51.5033, -0.1145);
    static final LatLng TOWER = new LatLng(51.5081, -0.0759);

    /**
     * Set by each test before any helper runs, since every helper reads it.
     */
    MainActivity main;

    @Before
    public void setUp()
    {
        Trip.reset();
        Trip.signIn();
    }

    @After
    public void tearDown()
    {
        // Runs after every test. This class has no controller to close, unlike the tests built on
        // OnTheMap.
        Host.stop();
    }

    @Test
    public void goOnlineFollowsTheDriverAndGoOfflineReturnsHome()
    {
        ActivityController<NavigationActivity> home = Robolectric.buildActivity(NavigationActivity.class).setup();
        // The go-online button is pressed only once the account is known to be active.
        Host.waitFor(() -> Boolean.TRUE.equals(Utilities.isDriverActive), 10000);
        home.get().findViewById(R.id.button_goOnline).performClick();
        Intent next = Host.started(home.get(), MainActivity.class);
        // Home pauses, the map activity is built, then home stops: the order Android follows when
        // one activity starts another.
        home.pause();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        home.stop();
        main = controller.get();
        assertTrue(Trip.top(main) instanceof MapFragment);
        Host.waitFor(() -> MapFragment.googleMap != null && "Available".equals(Trip.status()), 10000);
        assertEquals(START, MapFragment.googleMap.getCameraPosition().target);

        Trip.fix(51.5200, -0.1500);
        // Checked without waiting, so the new position must move the camera on the same call.
        assertEquals(new LatLng(51.5200, -0.1500), MapFragment.googleMap.getCameraPosition().target);

        // The left toolbar button takes the driver offline and finishes the map activity.
        main.findViewById(R.id.button_toolbarLeftButton).performClick();
        assertTrue(main.isFinishing());
        // The reverse handover: the map pauses, home comes back, then the map stops and is
        // destroyed.
        controller.pause();
        home.restart().resume();
        controller.stop().destroy();
        Host.waitFor(() -> "NotAvailable".equals(Trip.status()), 10000);
    }

    @Test
    public void inactiveAccountReportedWhileAvailableSendsTheDriverOffline()
    {
        main = Trip.online().get();
        // The server reports the account inactive with a reason, while the driver is still
        // Available.
        Host.operator("driver", "{\"Active\":false,\"Reason\":\"Licence expired\"}");
        // The next ping of the 10 s status timer brings the account state.
        Host.waitFor(main::isFinishing, 15000);
        assertEquals(Boolean.FALSE, Utilities.isDriverActive);
        assertEquals("Licence expired", Utilities.driverAccountStatusErrorMessage);
    }

    @Test
    public void offerShowsWithTheCountdownAndAcceptDrawsTheRouteToThePickup()
    {
        main = Trip.online().get();
        // Returns the new order's id; the offer screen is then on top.
        String orderId = Trip.dispatch(main, "{\"PaymentModel\":\"Fixed\",\"Price\":24,\"Vias\":2}");
        View offer = Trip.top(main).getView();
        assertEquals("Alex Rider", text(offer, R.id.textView_newJobPassengerName));
        assertEquals("Paddington Station, Praed Street, London", text(offer, R.id.textView_newJobPickup));
        // Vias are listed one per line, in the order of the booking.
        assertEquals("British Museum, Great Russell Street, London\nSt Pauls Cathedral, London", text(offer, R.id.textView_newJobVias));
        assertEquals("Tower of London, London", text(offer, R.id.textView_newJobDropoff));
        // A three-letter month, the day and a comma, two spaces, then a 12-hour time with AM or
        // PM.
        assertTrue(text(offer, R.id.textView_newJobPickupTime).matches("[A-Z][a-z]{2} \\d\\d,  \\d\\d:\\d\\d [AP]M"));
        assertEquals("£24.00", text(offer, R.id.textView_newJobPrice));
        // The countdown starts at 30 and drops by one each second: after 5 s of looper time it
        // reads 25.
        assertEquals("30", text(offer, R.id.textView_newJobCountdown));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("25", text(offer, R.id.textView_newJobCountdown));

        offer.findViewById(R.id.button_newJobAccept).performClick();
        Host.waitFor(() -> "DrivingToPickup".equals(Utilities.mDriverStatus), 10000);
        // The server records the driver's answer as the order's status.
        assertEquals("Accept", Trip.order(orderId).get("Status").getAsString());
        assertStop("Pickup", "Paddington Station, Praed Street, London", PADDINGTON);
    }

    @Test
    public void rejectedOfferLeavesTheDriverAvailableAndAnUnansweredOneIsMissed()
    {
        main = Trip.online().get();
        String rejected = Trip.dispatch(main, "{\"PaymentModel\":\"Meter\"}");
        Trip.top(main).getView().findViewById(R.id.button_newJobReject).performClick();
        // Waits for both the server status and the driver's status, since they arrive separately.
        Host.waitFor(() -> "Reject".equals(Trip.order(rejected).get("Status").getAsString()) && "Available".equals(Utilities.mDriverStatus), 10000);
        assertTrue(Trip.top(main) instanceof MapFragment);
        assertEquals(View.VISIBLE, mapView().findViewById(R.id.button_toolbarLeftButton).getVisibility());

        // The offer stays as long as the login's countdown says.
        Utilities.lastLoginResponsePayload.setCountdown(20);
        String missed = Trip.dispatch(main, "{\"PaymentModel\":\"Meter\"}");
        assertEquals("20", text(Trip.top(main).getView(), R.id.textView_newJobCountdown));
        // At 19 s the offer is still up and at 21 s it is gone, so the 20 s countdown is what ends
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(Trip.top(main) instanceof NewJobBookingFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Trip.top(main) instanceof MapFragment);
        assertEquals("Available", Utilities.mDriverStatus);
        // A missed offer saves no job, and the order stays Dispatched because the driver never
        // answered it.
        assertEquals(null, Utilities.getSaveData(main, "JOB_BOOKING_JSON"));
        assertEquals("Dispatched", Trip.order(missed).get("Status").getAsString());
        Host.waitFor(() -> "Available".equals(Trip.status()), 10000);
    }

    @Test
    public void meterJobWithThreeViasIsMeteredFromFixesAndTime()
    {
        main = Trip.online().get();
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":3}");
        // Waits 180 s at the pickup; this becomes the "3:00" waiting time below.
        pickUp(180);
        assertStop("First via", "British Museum, Great Russell Street, London", BRITISH_MUSEUM);
        assertEquals("Arrived at first via", text(mapView(), R.id.button_arrived));
        // Each leg moves one mile north over 240 s. Three legs make the 3.00 miles and 12:00 of
        // driving time.
        drive(1, 240);
        arrive("Second via", "St Pauls Cathedral, London", ST_PAULS);
        assertEquals("Arrived at second via", text(mapView(), R.id.button_arrived));
        drive(2, 240);
        arrive("Third via", "Waterloo Station, London", WATERLOO);
        drive(3, 240);
        arrive("Drop-off", "Tower of London, London", TOWER);

        // 3 miles: the first at 4.00 and two at 2.00; 12 minutes at 0.30.
        View complete = endTrip("£11.60", "Meter", "3.00 Miles", "12:00", "3:00");
        // Row 0 is Parking at 3.00, which turns the 11.60 meter fare into 14.60.
        applyAdditions(complete, 0);
        assertEquals("£14.60", text(complete, R.id.textView_completeJobFinalFare));
        assertEquals("£3.00", text(complete, R.id.textView_completeJobFareAdditions));
        JsonObject order = complete(complete, orderId, "14.60");
        assertEquals("3.0", order.get("Distance").getAsString());
        assertEquals("8.00", order.get("DistancePrice").getAsString());
        // The server holds the 12 minutes of driving, 720 s, under WaitingSecs, priced 720 / 60 *
        // 0.30 = 3.60. The 3:00 waited at the pickup is not included.
        assertEquals("720", order.get("WaitingSecs").getAsString());
        assertEquals("3.60", order.get("WaitingPrice").getAsString());
        assertEquals("[{\"Name\":\"Parking\",\"Price\":3.0,\"UpdatedPrice\":3.0,\"IsApplied\":true}]", order.get("FareAdditions").toString());
    }

    @Test
    public void fixedJobWithTwoViasKeepsItsPriceAndTakesChangedAdditions()
    {
        main = Trip.online().get();
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Fixed\",\"Price\":24,\"Vias\":2}");
        // One minute at the pickup gives the "1:00" waiting time. The three 300 s legs below give
        // 15:00, and the last leg runs after arriving at the drop-off.
        pickUp(60);
        assertStop("First via", "British Museum, Great Russell Street, London", BRITISH_MUSEUM);
        drive(1, 300);
        arrive("Second via", "St Pauls Cathedral, London", ST_PAULS);
        drive(2, 300);
        arrive("Drop-off", "Tower of London, London", TOWER);
        drive(3, 300);

        // A fixed job shows its booked 24.00 whatever the distance and time.
        View complete = endTrip("£24.00", "Fixed", "3.00 Miles", "15:00", "1:00");
        // Row 1 adds 2.50, making 26.50.
        applyAdditions(complete, 1);
        assertEquals("£26.50", text(complete, R.id.textView_completeJobFinalFare));
        // Clicking row 1 again unticks it and row 2 is ticked. Only Extra luggage at 1.00 remains,
        // giving 25.00.
        applyAdditions(complete, 1, 2);
        assertEquals("£25.00", text(complete, R.id.textView_completeJobFinalFare));
        JsonObject order = complete(complete, orderId, "25.00");
        assertEquals("[{\"Name\":\"Extra luggage\",\"Price\":1.0,\"UpdatedPrice\":1.0,\"IsApplied\":true}]", order.get("FareAdditions").toString());
    }

    @Test
    public void timelyJobWithOneViaIsPricedInBlocksAfterFetchingTheSettings()
    {
        main = Trip.online().get();
        String orderId = Trip.dispatch(main, "{\"PaymentModel\":\"Timely\",\"Vias\":1}");
        // A Timely offer shows its payment model where a price would be.
        assertEquals("Timely", text(Trip.top(main).getView(), R.id.textView_newJobPrice));
        // The 30-minute block comes from the settings fetched when the offer arrived, before it is
        // accepted.
        assertEquals(30, Trip.map(main).signalRReceiveMessage.getPayload().getGetTimelyBookingSettingsResponsePayload().getOperatorTimelyBookingSetting().getBlockDuration());
        Trip.top(main).getView().findViewById(R.id.button_newJobAccept).performClick();
        Host.waitFor(() -> "DrivingToPickup".equals(Utilities.mDriverStatus), 10000);
        // 720 s at the pickup are the 12:00 waited; legs of 2700 s and 1800 s make 4500 s, the
        // 75:00 driven.
        pickUp(720);
        assertStop("Via", "British Museum, Great Russell Street, London", BRITISH_MUSEUM);
        assertEquals("Arrived at via", text(mapView(), R.id.button_arrived));
        drive(1, 2700);
        arrive("Drop-off", "Tower of London, London", TOWER);
        drive(2, 1800);

        // 60 minutes booked in 30-minute blocks at 20.00: 75 minutes driven charge 3 blocks; 12
        // minutes waited are 2 beyond the 10 included, at 0.50; the Estate uplift adds 10 %.
        View complete = endTrip("£67.10", "Timely", "2.00 Miles", "75:00", "12:00");
        JsonObject order = complete(complete, orderId, "67.10");
        // The waiting charge beyond the included minutes is recorded as a fare addition of its
        // own.
        assertEquals("[{\"Name\":\"2 min. extra waiting time\",\"Price\":1.0,\"UpdatedPrice\":1.0,\"IsApplied\":true}]", order.get("FareAdditions").toString());
    }

    /** Arrives at the pickup, waits there for the given seconds and boards; the meter has its first reading. */
    private void pickUp(long waitSeconds)
    {
        // Taken before the clicks, so the later checks read the payload of this same map fragment.
        MapFragment map = Trip.map(main);
        main.findViewById(R.id.button_arrived).performClick();
        assertEquals("ArrivedAtPickup", Utilities.mDriverStatus);
        // Looper time spent here is the waiting time at the pickup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(waitSeconds));
        main.findViewById(R.id.button_onBoard).performClick();
        // Boarding is done only once the status has changed and the meter holds a first position,
        // so the legs that follow are measured from it.
        Host.waitFor(() -> "DrivingToDestination".equals(Utilities.mDriverStatus) && map.signalRReceiveMessage.getPayload().getLastKnownCoords() != null, 10000);
        assertEquals("InProgress", Trip.order(map.signalRReceiveMessage.getOrderId()).get("Status").getAsString());
    }

    /** Drives for the given seconds to the given number of miles north of the start, where a fix comes. */
    private static void drive(int miles, long seconds)
    {
        // Time passes before the new position, so each leg's seconds are counted before its
        // distance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Moves north by whole multiples of MILE along the start's longitude, so the distance is
        // exactly miles.
        Trip.at(Trip.LAT + miles * MILE, Trip.LNG);
    }

    private void arrive(String title, String address, LatLng target)
    {
        main.findViewById(R.id.button_arrived).performClick();
        assertStop(title, address, target);
    }

    /** The address bar names the next stop, and the map marks it and draws the route there from the driver. */
    private void assertStop(String title, String address, LatLng target)
    {
        assertEquals(title, text(mapView(), R.id.textView_destinationAddressTitle));
        assertEquals(address, text(mapView(), R.id.textView_destinationAddress));
        // The map is static on MapFragment, so the check reads whichever fragment set it last.
        GoogleMap map = MapFragment.googleMap;
        // The route can come in after the address bar changes, so only the route is waited for.
        Host.waitFor(() -> map.getPolylines().size() == 1 && last(map.getPolylines().get(0).getPoints()).equals(target), 10000);
        LatLng driver = new LatLng(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude());
        assertEquals(driver, map.getPolylines().get(0).getPoints().get(0));
        List<Marker> markers = map.getMarkers();
        // Exactly two markers, the driver's first and the stop's second; a leftover marker from an
        // earlier stop would fail here.
        assertEquals(2, markers.size());
        assertEquals(driver, markers.get(0).getPosition());
        assertEquals(target, markers.get(1).getPosition());
    }

    /** Ends the trip and checks what the completion screen shows; answers its view. */
    private View endTrip(String fare, String paymentModel, String distance, String time, String waitingTime)
    {
        main.findViewById(R.id.button_endTrip).performClick();
        Host.waitFor(() -> Trip.top(main) instanceof CompleteJobFragment, 10000);
        View complete = Trip.top(main).getView();
        assertEquals(fare, text(complete, R.id.textView_completeJobFare));
        assertEquals(paymentModel, text(complete, R.id.textView_completeJobPaymentModel));
        assertEquals(distance, text(complete, R.id.textView_completeJobDistance));
        assertEquals(time, text(complete, R.id.textView_completeJobTime));
        assertEquals(waitingTime, text(complete, R.id.textView_completeJobWaitingTime));
        return complete;
    }

    /** Opens the fare additions, ticks the rows given and applies them. */
    private void applyAdditions(View complete, int... rows)
    {
        complete.findViewById(R.id.button_completeJobFareAdditions).performClick();
        Host.waitFor(() -> Trip.top(main) instanceof FareAdditionsFragment, 10000);
        View additions = Trip.top(main).getView();
        ViewGroup list = additions.findViewById(R.id.linearLayout_fareAdditionsList);
        for (int row : rows)
            list.getChildAt(row).findViewById(R.id.checkBox_fareAdditionApplied).performClick();
        // The total is read before applying; afterwards the completion screen's final fare must
        // equal it.
        String total = text(additions, R.id.textView_fareAdditionsTotal);
        additions.findViewById(R.id.button_fareAdditionsApply).performClick();
        Host.waitFor(() -> Trip.top(main) instanceof CompleteJobFragment, 10000);
        assertEquals(total, text(complete, R.id.textView_completeJobFinalFare));
    }

    /** Completes the job: the server has it Complete at that price, the driver Available; answers the order. */
    private JsonObject complete(View complete, String orderId, String price)
    {
        complete.findViewById(R.id.button_completeJobComplete).performClick();
        // Both the order's Complete status and the driver's Available status are awaited, since
        // either may come first.
        Host.waitFor(() -> "Complete".equals(Trip.order(orderId).get("Status").getAsString()) && "Available".equals(Utilities.mDriverStatus), 10000);
        assertTrue(Trip.top(main) instanceof MapFragment);
        // Completing clears the saved job.
        assertEquals(null, Utilities.getSaveData(main, "JOB_BOOKING_JSON"));
        Host.waitFor(() -> "Available".equals(Trip.status()), 10000);
        JsonObject order = Trip.order(orderId);
        // TotalPrice is compared as a number within 0.001, while CustomerPrice must match the
        // two-decimal string exactly.
        assertEquals(Double.parseDouble(price), order.get("TotalPrice").getAsDouble(), 0.001);
        assertEquals(price, order.get("CustomerPrice").getAsString());
        return order;
    }

    private View mapView()
    {
        return Trip.map(main).getView();
    }

    private static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Shared with the resume test; an empty list makes get(-1) throw.
     */
    static <T> T last(List<T> list)
    {
        return list.get(list.size() - 1);
    }
}
