/*
 * Checks that the map screen comes back in the right state after it is taken down. The cases are a
 * process restart with a job saved, a screen turn while a route reply is still pending, and a
 * return from another app, plus the case with no saved job. restartAfter takes the screen through
 * pause, stop, its started services and destroy. It then moves the saved job's two millisecond
 * clocks back by the given minutes and reopens the map, so the new screen counts that time as
 * passed. Results are read from the static Utilities.mDriverStatus, the saved job, and the
 * visibility and text of views.
 */
package com.galsalin.driverapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.services.GetGoogleDirectionService;
import com.galsalin.driverapp.utils.Utilities;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;


/**
 * Runs under Robolectric, so activities, services and the main looper all run in the JVM, and time
 * on the looper only moves when a test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentResumeTest
{
    @Before
    public void setUp()
    {
        // Every test starts from this reset, signed-in state, before any screen is built.
        Trip.reset();
        Trip.signIn();
    }

    @After
    public void tearDown()
    {
        // Also called inside restartAfter after each destroy, so it runs again here for the screen
        // that test reopened.
        Trip.restart();
    }

    /**
     * The map goes to the background, where the service takes over, the app's process ends and
     * the map is opened again the given minutes later: the saved clocks are set back, as if they
     * had been saved that long ago.
     */
    private static ActivityController<MainActivity> restartAfter(ActivityController<MainActivity> main, int minutes)
    {
        Host.runFor(1000);
        // Pause and stop come before the started services are run, so that work queued when the
        // map leaves the foreground runs before the activity is destroyed.
        main.pause().stop();
        Host.runServices();
        main.destroy();
        Trip.restart();
        // The saved job is read only after the restart and written back before Trip.online builds
        // the new screen, so the new screen reads the shifted clocks.
        JsonObject job = Trip.savedJob();
        // Example: for 10 minutes each clock drops by 10 * 60000L = 600000 ms. The long literal
        // keeps the product in long arithmetic, and a missing clock property would make get return
        // null and fail here.
        for (String clock : new String[] {"LastKnownTimeMillis", "LastKnownWaitingTimeMillis"})
            job.getAsJsonObject("Payload").addProperty(clock, job.getAsJsonObject("Payload").get(clock).getAsLong() - minutes * 60000L);
        // Stored under JOB_BOOKING_JSON, the key the tests also check to see whether a job is
        // saved.
        Utilities.saveData(main.get(), "JOB_BOOKING_JSON", job.toString());
        return Trip.online();
    }

    /** Takes the map's route request out of the services the app started, leaving the others to run. */
    private static Intent heldRouteRequest()
    {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> others = new ArrayList<>();
        Intent route = null;
        Intent intent;
        // Drains the queue of started service intents. If more than one route request was queued,
        // the last one is kept.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(GetGoogleDirectionService.class.getName()))
                route = intent;
            else
                others.add(intent);
        // The other intents are started again, so they go back into the queue for Host.runServices
        // and the like.
        for (Intent other : others)
            app.startService(other);
        // Fails the test when the map queued no route request, rather than returning null to the
        // caller.
        assertNotNull(route);
        return route;
    }

    private static boolean shown(MainActivity main, int id)
    {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity main, int id)
    {
        // The cast also covers buttons, which are TextViews, as at R.id.button_arrived below.
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void aTripResumesWithItsControlsAndItsClockCountsTheTimeAway()
    {
        ActivityController<MainActivity> main = Trip.online();
        Trip.accept(main.get(), "{\"Vias\":0}");
        Trip.onBoard(main.get());
        // The trip's seconds before the restart; the clock after resuming is measured against
        // this.
        long before = Trip.savedJob().getAsJsonObject("Payload").get("LastKnownTimeInSeconds").getAsLong();

        MainActivity again = restartAfter(main, 10).get();
        assertEquals("DrivingToDestination", Utilities.mDriverStatus);
        // Driving to the destination, the screen offers End trip and the right toolbar button, and
        // neither Arrived nor On board.
        assertTrue(shown(again, R.id.button_endTrip) && shown(again, R.id.button_toolbarRightButton));
        assertTrue(!shown(again, R.id.button_arrived) && !shown(again, R.id.button_onBoard));
        assertEquals(again.getString(R.string.destinationAddressTitleDropoff), text(again, R.id.textView_destinationAddressTitle));
        assertEquals("Tower of London, London", text(again, R.id.textView_destinationAddress));

        again.findViewById(R.id.button_endTrip).performClick();
        // Runs the work the click posted to the main looper before the top fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Trip.top(again) instanceof CompleteJobFragment);
        long trip = Trip.savedJob().getAsJsonObject("Payload").get("LastKnownTimeInSeconds").getAsLong();
        // The clocks were set 600 s back, so the trip must have gained at least 600 s. The 20 s
        // margin covers the time the test itself spends. Example: before = 42 accepts 642 to 661.
        assertTrue("trip " + trip + " s", trip >= before + 600 && trip < before + 620);
        // The completion screen shows whole minutes, a colon and two-digit seconds: 642 s reads
        // "10:42" and 605 s reads "10:05".
        assertEquals((trip / 60) + ":" + String.format("%02d", trip % 60), text(again, R.id.textView_completeJobTime));
    }

    @Test
    public void aWaitAtThePickupResumesWithItsControlsAndItsClockCountsTheTimeAway()
    {
        ActivityController<MainActivity> main = Trip.online();
        Trip.accept(main.get(), "{\"Vias\":0}");
        // Arriving before the restart makes the saved job a wait at the pickup.
        main.get().findViewById(R.id.button_arrived).performClick();

        MainActivity again = restartAfter(main, 5).get();
        assertEquals("ArrivedAtPickup", Utilities.mDriverStatus);
        assertTrue(shown(again, R.id.button_onBoard) && !shown(again, R.id.button_arrived) && !shown(again, R.id.button_endTrip));
        assertEquals(again.getString(R.string.destinationAddressTitlePickup), text(again, R.id.textView_destinationAddressTitle));
        assertEquals("Paddington Station, Praed Street, London", text(again, R.id.textView_destinationAddress));

        again.findViewById(R.id.button_onBoard).performClick();
        Host.waitFor(() -> "DrivingToDestination".equals(Utilities.mDriverStatus), 10000);
        JsonObject job = Trip.savedJob().getAsJsonObject("Payload");
        long waited = job.get("LastKnownWaitingTimeInSeconds").getAsLong();
        // Five minutes away are 300 s of waiting, with up to 20 s more for the test's own running.
        assertTrue("waited " + waited + " s", waited >= 300 && waited < 320);
    }

    @Test
    public void aTurnOfTheScreenKeepsTheScreenOnTopAndTheViaTheTripHeadsFor()
    {
        ActivityController<MainActivity> main = Trip.online();
        Trip.accept(main.get(), "{\"Vias\":2}");
        Trip.onBoard(main.get());
        // The route request is held back, so no reply reaches the map before the screen is turned.
        Intent route = heldRouteRequest();
        // The right toolbar button opens the job's details above the map.
        main.get().findViewById(R.id.button_toolbarRightButton).performClick();
        Host.waitFor(() -> Trip.top(main.get()) instanceof JobInfoFragment, 5000);

        // Rebuilds the activity as a configuration change does, while the held route request is
        // still unanswered.
        main.recreate();
        // The route to the first via comes back only now, to the map screen the turn took down.
        ServiceController<GetGoogleDirectionService> routes = Robolectric.buildService(GetGoogleDirectionService.class, route).create();
        // Delivers the held request with flags 0 and start id 1 to a service built here, outside
        // the app's own queue.
        routes.get().onStartCommand(route, 0, 1);
        // The service stopping itself is the sign that its reply was handed on.
        Host.waitFor(() -> shadowOf(routes.get()).isStoppedBySelf(), 10000);
        routes.destroy();
        MainActivity again = main.get();
        // The rebuilt activity keeps the details screen on top, not the map.
        assertTrue(Trip.top(again) instanceof JobInfoFragment);
        again.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Trip.top(again) instanceof MapFragment);
        // Route replies are parsed one after another, so the new screen's route comes after the old one's.
        LatLng museum = new LatLng(51.5194, -0.1270);
        // Waits for exactly one route, ending at the first via. With two vias this is the British
        // Museum, so the reply to the turned-down screen left no second line.
        Host.waitFor(() -> MapFragment.googleMap != null && MapFragment.googleMap.getPolylines().size() == 1
                && museum.equals(MapFragmentTest.last(MapFragment.googleMap.getPolylines().get(0).getPoints())), 10000);
        assertTrue(shown(again, R.id.button_arrived) && !shown(again, R.id.button_endTrip));
        assertEquals(again.getString(R.string.arrivedButtonTitleArrivedToFirstVia), text(again, R.id.button_arrived));
        assertEquals(again.getString(R.string.destinationAddressTitleFirstVia), text(again, R.id.textView_destinationAddressTitle));
        assertEquals("British Museum, Great Russell Street, London", text(again, R.id.textView_destinationAddress));
        // Arriving at the first via moves the address bar on to the second via.
        again.findViewById(R.id.button_arrived).performClick();
        assertEquals("St Pauls Cathedral, London", text(again, R.id.textView_destinationAddress));
    }

    @Test
    public void theMeterRunsOnWhenTheDriverComesBackFromAnotherApp()
    {
        ActivityController<MainActivity> main = Trip.online();
        Trip.accept(main.get(), "{\"Vias\":0}");
        Trip.onBoard(main.get());
        // The activity is paused and stopped but not destroyed, so the same screen resumes and the
        // meter must carry on without a saved-job reload.
        main.pause().stop();
        Host.runServices();
        main.start().resume();
        Host.runServices();

        Trip.fix(51.5450, -0.1650);
        // The meter must count distance from the move to the new position after the return. The 13
        // s limit leaves time for the service to process it.
        Host.waitFor(() -> Trip.savedJob().getAsJsonObject("Payload").get("LastKnownDistance").getAsDouble() > 1.5, 13000);
    }

    @Test
    public void withoutASavedJobTheMapOpensAvailable()
    {
        MainActivity main = Trip.online().get();
        // Without a saved job, the map shows only the left toolbar button and none of the job
        // buttons.
        assertEquals("Available", Utilities.mDriverStatus);
        assertTrue(shown(main, R.id.button_toolbarLeftButton) && !shown(main, R.id.button_toolbarRightButton));
        assertTrue(!shown(main, R.id.button_endTrip) && !shown(main, R.id.button_onBoard) && !shown(main, R.id.button_arrived));
    }
}
