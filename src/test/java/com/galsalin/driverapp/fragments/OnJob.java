package com.galsalin.driverapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.LoginActivity;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.services.SignalRService;
import com.galsalin.driverapp.utils.ActiveActivitiesTracker;
import com.galsalin.driverapp.utils.Utilities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Brings a signed-in driver, with a location fix, onto the map and into a job the operator
 * dispatched, the way a driver gets there; and clears the app's static state between tests.
 */
final class OnJob
{
    /** The fix the driver starts from: near the seeded pickup, Paddington Station. */
    static final double LAT = 51.5160, LNG = -0.1760;

    private OnJob() {
    }

    /** Forgets what the previous test left in the app's static fields and on the server. */
    static void reset()
    {
        stop();
        Host.reset();
        Utilities.mGoogleApiClient = null;
        Utilities.currentPosition = null;
        Utilities.mDriverStatus = "NotAvailable";
        Utilities.signalRReceiveMessage = null;
        Utilities.passengerProfileImage = null;
        Utilities.isOrderUpdatedDialogSeen = true;
        Utilities.isEmergency = false;
        Utilities.currentFareAdditions = null;
        Utilities.isApplicationInForeground = true;
        ActiveActivitiesTracker.activeActivitiesNumber = 0;
        MapFragment.googleMap = null;
        Host.operator("reset", "{}");
    }

    /** Stops the SignalR connection and the timers the app left running. */
    static void stop()
    {
        if (SignalRService.connection != null)
        {
            SignalRService.connection.stop();
            SignalRService.connection = null;
        }
        if (Utilities.mStatusTimer != null)
        {
            Utilities.mStatusTimer.cancel();
            Utilities.mStatusTimer = null;
        }
        if (SignalRService.cancelNotification != null)
        {
            SignalRService.cancelNotification.cancel();
            SignalRService.cancelNotification = null;
        }
        SignalRService.stopSoundTimer();
    }

    /**
     * Signs in through the sign-in screen, grants location and gives the device a fix there. The
     * sign-in screen is left started, as the home screen would be: with no screen in front the app
     * would count as in the background.
     */
    static void signIn()
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editText_email)).setText("driver@example.com");
        ((EditText) login.findViewById(R.id.editText_password)).setText("driver123");
        login.findViewById(R.id.button_signIn).performClick();
        Host.waitFor(() -> Utilities.getSaveData(login, Utilities.DRIVER_ID) != null, 10000);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Opens the map with the driver Available and connected to the hub. */
    static ActivityController<MainActivity> online()
    {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor(() -> Utilities.currentPosition != null && SignalRService.connection != null
                && Utilities.getSaveData(main.get(), "connection_id") != null
                && server().getAsJsonObject("Driver").has("Status")
                && "Available".equals(server().getAsJsonObject("Driver").get("Status").getAsString()), 10000);
        return main;
    }

    /** The operator dispatches an offer (spec as for /operator/dispatch); answers the order id. */
    static String dispatch(MainActivity main, String spec)
    {
        JsonObject pushed = JsonParser.parseString(Host.operator("dispatch", spec)).getAsJsonObject();
        Host.waitFor(() -> top(main) instanceof NewJobBookingFragment, 10000);
        return pushed.get("OrderId").getAsString();
    }

    /** Dispatches an offer and accepts it: the driver is DrivingToPickup. */
    static String accept(MainActivity main, String spec)
    {
        String orderId = dispatch(main, spec);
        top(main).getView().findViewById(R.id.button_newJobAccept).performClick();
        Host.waitFor(() -> "DrivingToPickup".equals(Utilities.mDriverStatus), 10000);
        assertEquals("Accept", order(orderId).get("Status").getAsString());
        return orderId;
    }

    /** Arrived at the pickup, then On board: the driver is DrivingToDestination. */
    static void onBoard(MainActivity main)
    {
        main.findViewById(R.id.button_arrived).performClick();
        main.findViewById(R.id.button_onBoard).performClick();
        Host.waitFor(() -> "DrivingToDestination".equals(Utilities.mDriverStatus), 10000);
    }

    /** The fragment on top of MainActivity's container. */
    static Fragment top(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout_fragmentContainer);
    }

    static MapFragment map(MainActivity main)
    {
        return (MapFragment) main.getSupportFragmentManager().findFragmentByTag("mapFragmentTag");
    }

    /** The server's state (GET /operator/state). */
    static JsonObject server()
    {
        return JsonParser.parseString(Host.operator("state", null)).getAsJsonObject();
    }

    /** The order of that id as the server holds it. */
    static JsonObject order(String orderId)
    {
        for (JsonElement e : server().getAsJsonArray("Orders"))
        {
            if (e.getAsJsonObject().get("Id").getAsString().equals(orderId))
                return e.getAsJsonObject();
        }
        return null;
    }
}
