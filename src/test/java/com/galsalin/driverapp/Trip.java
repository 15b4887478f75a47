package com.galsalin.driverapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galsalin.driverapp.activities.LoginActivity;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.activities.NavigationActivity;
import com.galsalin.driverapp.fragments.MapFragment;
import com.galsalin.driverapp.fragments.NewJobBookingFragment;
import com.galsalin.driverapp.services.ForegroundService;
import com.galsalin.driverapp.services.SignalRService;
import com.galsalin.driverapp.utils.Utilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Takes a signed-in driver onto the home screen, or onto the map and into a job the operator
 * dispatched, the way a driver gets there; reads what the server holds; and plays the end of the
 * app's process, which takes its static state with it but leaves the saved data.
 */
public final class Trip
{
    /** The fix the driver starts from: near the seeded pickup, Paddington Station. */
    public static final double LAT = 51.5160, LNG = -0.1760;

    /** The sign-in screen, paused; it stops once the map has started over it, as on a device. */
    private static ActivityController<LoginActivity> covered;

    private Trip() {
    }

    /**
     * A new process: the services, timers and connection of the old one ended, no start it asked
     * for left pending, the app's static state as at its start.
     */
    public static void restart()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.stopService(new Intent(app, ForegroundService.class));
        Host.runServices();
        Host.reset();
        covered = null;
    }

    /** Before a test: a new process and the server as seeded. */
    public static void reset()
    {
        restart();
        Host.operator("outage", "{\"On\":false}");
        Host.operator("reset", "{}");
    }

    /** Signs the seeded driver in on the sign-in screen and waits until it starts the next screen. */
    public static ActivityController<LoginActivity> login()
    {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.editText_email)).setText("driver@example.com");
        ((EditText) login.get().findViewById(R.id.editText_password)).setText("driver123");
        login.get().findViewById(R.id.button_signIn).performClick();
        Host.waitFor(() -> shadowOf(login.get()).peekNextStartedActivity() != null, 10000);
        return login;
    }

    /** Signs in and opens the home screen the sign-in screen starts. */
    public static NavigationActivity home()
    {
        Intent next = Host.started(login().get(), NavigationActivity.class);
        return Robolectric.buildActivity(NavigationActivity.class, next).setup().get();
    }

    /** Signs in on the sign-in screen, which the home screen then covers; location is granted and fixed. */
    public static void signIn()
    {
        covered = login().pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fix(LAT, LNG);
    }

    /** A fix from the device's GPS, 11 s after the last so that it passes the 10 s minimum time. */
    public static void fix(double lat, double lng)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        at(lat, lng);
    }

    /** A fix from the device's GPS, taken now. */
    public static void at(double lat, double lng)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the map and waits until the driver is online: located, connected to the hub, and with
     * the status the map has (Available, or the saved job's) on the server.
     */
    public static ActivityController<MainActivity> online()
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        if (covered != null)
            covered.stop();
        covered = null;
        Host.waitFor(() -> Utilities.currentPosition != null && SignalRService.connection != null
                && Utilities.getSaveData(main.get(), Utilities.CONNECTION_ID) != null
                && Utilities.mDriverStatus.equals(status()), 10000);
        return main;
    }

    /** The operator dispatches an order (spec as for /operator/dispatch); answers its id. */
    public static String dispatch(String spec)
    {
        return JsonParser.parseString(Host.operator("dispatch", spec)).getAsJsonObject().get("OrderId").getAsString();
    }

    /** The operator dispatches an offer, which the map shows; answers the order id. */
    public static String dispatch(MainActivity main, String spec)
    {
        String orderId = dispatch(spec);
        Host.waitFor(() -> top(main) instanceof NewJobBookingFragment, 10000);
        return orderId;
    }

    /** Dispatches an offer and accepts it: the driver is DrivingToPickup. */
    public static String accept(MainActivity main, String spec)
    {
        String orderId = dispatch(main, spec);
        top(main).getView().findViewById(R.id.button_newJobAccept).performClick();
        Host.waitFor(() -> "DrivingToPickup".equals(Utilities.mDriverStatus), 10000);
        assertEquals("Accept", order(orderId).get("Status").getAsString());
        return orderId;
    }

    /** Arrived at the pickup, then On board: the driver is DrivingToDestination. */
    public static void onBoard(MainActivity main)
    {
        main.findViewById(R.id.button_arrived).performClick();
        main.findViewById(R.id.button_onBoard).performClick();
        Host.waitFor(() -> "DrivingToDestination".equals(Utilities.mDriverStatus), 10000);
    }

    /** The fragment on top of MainActivity's container. */
    public static Fragment top(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout_fragmentContainer);
    }

    public static MapFragment map(MainActivity main)
    {
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
    }

    /** The server's state (GET /operator/state). */
    public static JsonObject server()
    {
        return JsonParser.parseString(Host.operator("state", null)).getAsJsonObject();
    }

    /** The driver's status as the server has it from the pings, or null before the first. */
    public static String status()
    {
        JsonObject driver = server().getAsJsonObject("Driver");
        return driver.has("Status") ? driver.get("Status").getAsString() : null;
    }

    /** The order of that id as the server holds it. */
    public static JsonObject order(String orderId)
    {
        for (JsonElement e : server().getAsJsonArray("Orders"))
            if (e.getAsJsonObject().get("Id").getAsString().equals(orderId))
                return e.getAsJsonObject();
        return null;
    }

    /** The saved job (JOB_BOOKING_JSON) as JSON, or null. */
    public static JsonObject savedJob()
    {
        String json = Utilities.getSaveData(RuntimeEnvironment.getApplication(), "JOB_BOOKING_JSON");
        return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
    }
}
